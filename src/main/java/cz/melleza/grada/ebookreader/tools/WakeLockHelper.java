/*
 * Acquires a partial CPU wake lock or a full-mode Wi-Fi lock and returns it held; the caller must
 * hand it to the matching release method.
 */
package cz.melleza.grada.ebookreader.tools;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class WakeLockHelper {
    public static PowerManager.WakeLock RequestCPUWakeLock(Context context, String name){
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off, and with no
        // timeout it stays held until released.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
        wakeLock.acquire();
        return wakeLock;
    }

    /**
     * The isHeld check avoids the exception thrown when releasing a lock that is not held.
     */
    public static void ReleaseCPUWakeLock(PowerManager.WakeLock wakeLock){
        if(wakeLock.isHeld())
            wakeLock.release();
    }

    public static WifiManager.WifiLock RequestWiFiWakeLock(Context context, String name){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, name);
        wifiLock.acquire();
        return wifiLock;
    }

    public static void ReleaseWiFiWakeLock(WifiManager.WifiLock wifiLock){
        if(wifiLock.isHeld())
            wifiLock.release();
    }
}
