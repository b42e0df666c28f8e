package cz.melleza.grada.ebookreader.enums;

/**
 * Possible actions that can be during simple or more advance dialogs in case od error
 */
public enum ErrorAction {
    /**
     * Nothing done
     */
    None,
    /**
     * In case of created activity, finish activity
     */
    Finish,
    /**
     * Show dialog with error information (as simple text toast)
     */
    Toast,
    /**
     * Show dialog with error information (as simple text toast) and than finish activity when it is possible
     */
    ToastAndFinish
}
