/*
 * Names each Quartz scheduler the program uses and the property file that SchedulerStoreImpl
 * initializes it from.
 */
package se.tortevio.quartz;

public enum Schedulers {

	Default("default_scheduler.properties"),
	Roam("roam_scheduler.properties"),
	Job("job_scheduler.properties");
	
	private final String propertyFile;
	
	Schedulers(String propertyFile) {
		this.propertyFile = propertyFile;
	}

	public String getPropertyFile() {
		return propertyFile;
	}
}
