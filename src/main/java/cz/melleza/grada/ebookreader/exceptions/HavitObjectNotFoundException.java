package cz.melleza.grada.ebookreader.exceptions;

import java.io.IOException;

/**
 * Exception for situation when requested object is not found
 */
public class HavitObjectNotFoundException extends IOException {

    /**
     * Extends IOException, so any code that catches IO failures also catches a missing object.
     */
    public HavitObjectNotFoundException() {
        super();
    }

    public HavitObjectNotFoundException(String message) {
        super(message);
    }
}
