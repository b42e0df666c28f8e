/*
 * Checks and requests the runtime permissions in requiredPermissions through ActivityCompat, using
 * the construction context for checks and the supplied activity for the request.
 */
package cz.melleza.grada.ebookreader.services;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionService
{
    private Context cntx;

    private final String[] requiredPermissions =
            {
            };

    public PermissionService(Context cntx)
    {
        this.cntx = cntx;
    }

    /**
     * Stops at the first permission not granted; with no entries in the list it returns true.
     */
    public boolean areAllPermissionsGranted()
    {
        for (String permission : requiredPermissions)
        {
            if(ActivityCompat.checkSelfPermission(cntx,permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }

    public void requestPermissons(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, requiredPermissions, requestCode);
    }
}
