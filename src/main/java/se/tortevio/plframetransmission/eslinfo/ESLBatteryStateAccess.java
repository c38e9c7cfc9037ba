/*
 * Declares reading and updating an ESL battery state; the update returns the accessor so calls can
 * be chained.
 */
package se.tortevio.plframetransmission.eslinfo;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;

public interface ESLBatteryStateAccess {
	
	ESLBatteryStateAccess updateEslBatteryState(ESLBatteryState state);
	ESLBatteryState getEslBatteryState();

}
