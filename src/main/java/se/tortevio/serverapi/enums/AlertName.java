/*
 * Alert categories, each tied to a dotted message key such as alert.name.backup.
 */
package se.tortevio.serverapi.enums;

public enum AlertName {	
	Infrastructure("alert.name.infrastructure"), 
	Stickers("alert.name.stickers"), 
	Poster("alert.name.poster"),
	FailESL("alert.name.fail.esl"), 
	Backup("alert.name.backup"),
	EslLowBattery("alert.name.battery"), 
	License("alert.name.license"), 
	Security("alert.name.security"), 
	Statistics("alert.name.statistics"),
	ESLRoamingLevel("alert.name.roaming.level"),
	StoreConfiguration("alert.name.storeConfiguration"),
	LabRelease("alert.name.labRelease"),
	ScheduledJob("alert.name.scheduledJob");
	
	private final String name;

	AlertName(String s) {
        name = s;
    }

    /**
     * This returns the message key rather than the constant name. String concatenation therefore
     * yields the key, while name() and valueOf still use names like Backup.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
