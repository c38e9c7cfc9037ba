/*
 * Base for command setups whose helper attaches data to a request, keeping any data of the same
 * class already attached.
 */
package se.tortevio.pricerlabel.cmd;

import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.request.PLRequestTypeData;

public abstract class CommandSetupImpl implements CommandSetup {

    protected void addCommandData(PLRequest plRequest, PLRequestTypeData commandData) {
        if (!plRequest.commandDataExists(commandData.getClass())) {
            plRequest.setCommandData(commandData);
        }
    }
}
