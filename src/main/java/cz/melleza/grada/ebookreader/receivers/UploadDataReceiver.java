/*
 * Starts an upload of all not-yet-uploaded data whenever this receiver gets a broadcast. The work
 * goes to UploadDataIntentService with the application context, which outlives the onReceive call.
 */
package cz.melleza.grada.ebookreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.melleza.grada.ebookreader.services.intent.UploadDataIntentService;
import cz.melleza.grada.ebookreader.tools.logging.Logger;

public class UploadDataReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(Logger.TAG,"UploadDataReceiver - onReceive");

        UploadDataIntentService.uploadAllUnuploaded(context.getApplicationContext());
    }
}
