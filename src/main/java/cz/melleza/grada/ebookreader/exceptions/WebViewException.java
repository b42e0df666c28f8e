/*
 * Checked exception with no fields of its own, built with or without a message.
 */
package cz.melleza.grada.ebookreader.exceptions;

public class WebViewException extends Exception {

    public WebViewException() {
        super();
    }

    public WebViewException(String message) {
        super(message);
    }
}
