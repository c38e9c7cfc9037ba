/*
 * Declares reading and updating a low-battery Date; the update returns the accessor so calls can
 * be chained.
 */
package se.tortevio.plframetransmission.eslinfo;

import java.util.Date;

public interface EslLowBatteryDateAccess {
	
	EslLowBatteryDateAccess updateEslLowBatteryDate(Date date);
	Date getEslLowBatteryDate();

}
