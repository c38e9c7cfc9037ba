/*
 * A parse failure for a record, reported as a ParseException whose error offset is always zero.
 */
package se.tortevio.textfileadaptor;

import java.text.ParseException;

public class IllegalRecordFormatException extends ParseException
{

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     */
    public IllegalRecordFormatException(String message, Exception exception)
    {
        super(message, 0);
    }

}
