/*
 * Holds shared values for the REST layer: HTTP header names, timeouts, the server exception type
 * that BookportProxy maps to HavitObjectNotFoundException, and format strings.
 */
package cz.melleza.grada.ebookreader.rest;

public class BookportConstants {
    /**
     * 600 * 1000 ms is 10 minutes, the same as the read and write timeouts; the connect timeout of
     * 60 * 1000 ms is one minute.
     */
    public static final long READ_REVIEW_INTERVAL_MS = 600 * 1000;
    public static final String BOOKPORT_AUTH_HEADER = "X-BookportAuth";
    public static final String BOOKPORT_APP_HEADER = "X-BookportApp";
    public static final String BOOKPORT_VERSION_HEADER = "X-OfflineAppVersion";
    public static final long DEFAULT_API_CONNECT_TIMEOUT_MS = 60 * 1000;
    public static final long DEFAULT_API_READ_TIMEOUT_MS = 600 * 1000;
    public static final long DEFAULT_API_WRITE_TIMEOUT_MS = 600 * 1000;
    public static final String JS_INTERFACE = "NativeAppIface";
    public static final String ENCRYPTED_PDF_IMAGE_SCHEME = "encrypted";
    public static final String XML_KEY_FORMAT = "xml";
    public static final String OBJECT_NOT_FOUND_EXCEPTION = "Havit.Data.Patterns.Exceptions.ObjectNotFoundException";
    public static final String METADATA_FILE_NAME = "metadata.json";
    public static final String PDF_BOOK_FORMAT = "0";
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
}
