package se.tortevio.pricerlabel.cmd;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.pricerlabel.PricerLabel;

/**
 * Command that does not read state of display during Link or Unlink procedures.
 */
public abstract class NonDisplayCommand extends AbstractCommand {

    /**
     * Adds no state or behaviour; it only forwards both arguments to AbstractCommand.
     */
    protected NonDisplayCommand(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }
}
