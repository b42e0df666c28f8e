package cz.melleza.grada.ebookreader.tools.logging;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Logs errors for the app
 */

public class Logger {

    public static final String TAG = "EBookReader";

    /**
     * Logs error and displays messages if possible
     *
     * @param className name of class, where error occured
     * @param methodName name of method where error occured
     * @param ex exception to be reported
     * @param toastMessage message to display in toast
     * @param activity activity needed to run a toast on - can be null if toastMessage is also null
     */
    public static void LogError(String className, String methodName, Throwable ex, String toastMessage, Activity activity) {
        // When ex is null nothing is printed, logged, reported or shown, even if a toast message
        // is given.
        if (ex != null) {
            ex.printStackTrace();
            if (toastMessage != null && activity != null) {
                // Toasts must be shown on the UI thread, so callers can log from background
                // threads.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
            
            // The exception goes to both logcat and Crashlytics whether or not a toast was shown.
            Log.e(TAG, className + " : " + methodName, ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Logs error and displays messages if possible
     *
     * @param className name of class, where error occured
     * @param methodName name of method where error occured
     * @param ex exception to be reported
     * @param toastMessageId identificator of message to display in toast
     * @param activity activity needed to run a toast on - can be null if toastMessage is also null
     */
    public static void LogError(String className, String methodName, Throwable ex, int toastMessageId, Activity activity) {
        // -1 means no toast. Any other id dereferences activity, so activity must then be
        // non-null.
        if (toastMessageId != -1) {
            LogError(className, methodName, ex, activity.getResources().getString(toastMessageId), activity);
        } else LogError(className, methodName, ex, null ,activity);
    }

    /**
     * Logs error without message displays
     * @param className name of class, where error occured
     * @param methodName name of method where error occured
     * @param ex exception to be reported
     */
    public static void LogError(String className, String methodName, Throwable ex) {
        // Passing -1 skips the toast lookup, so the null activity is never dereferenced.
        LogError(className, methodName, ex, -1, null);
    }
}
