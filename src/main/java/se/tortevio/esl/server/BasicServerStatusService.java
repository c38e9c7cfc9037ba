/*
 * Declares a single getter for a BasicServerStatus, with no parameters.
 */
package se.tortevio.esl.server;

import se.tortevio.basesupport.pojo.general.BasicServerStatus;

public interface BasicServerStatusService {

	BasicServerStatus getBasicServerStatus();
}
