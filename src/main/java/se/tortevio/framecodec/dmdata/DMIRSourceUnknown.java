/*
 * Represents bytes that match no DM command: the provider is ignored and getCommand returns null.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.IRSource;

/**
 * Equality covers no fields, so all instances are equal and share one hash code.
 */
@EqualsAndHashCode(of = {})
public class DMIRSourceUnknown implements IRSource<DMIRCommand> {
    public DMIRSourceUnknown(IRBytesProvider provider) {
    }

    @Override
    public DMIRCommand getCommand() {
        return null;
    }

    @Override
    public String toString() {
        return "The data provided can not be parsed as a DM IR Command.";
    }
}
