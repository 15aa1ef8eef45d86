package com.obletix.client.platform.json;

/**
 * Exception thrown in case of any problem occurring during conversion.
 * 
 * 
 */
public class JsonException extends Throwable {

    /** Serial. */
    private static final long serialVersionUID = 5982758252666636385L;

    /**
     * Constructor
     * 
     * @param message
     *            the message corresponding to the exception.
     */
    public JsonException(final String message) {
        super(message);
    }

    /**
     * Returns the message.
     * 
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        // Behaves exactly like the inherited method.
        return super.getMessage();
    }

}
