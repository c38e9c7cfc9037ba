package se.tortevio.textfileadaptor;

/**
 * This is a checked exception carrying only a message.
 */
public class InvalidConfigurationException extends Exception
{

    // The generated version id
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     */
    public InvalidConfigurationException(String message)
    {
        super(message);
    }

}
