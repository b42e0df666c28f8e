// Stand-in for com.framgia.android.emulator.EmulatorDetector (library not served): checks the device for known emulator signs, only the members the app calls.
package com.framgia.android.emulator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Looks for emulator signs in the Build properties, in the installed packages (known emulator
 * packages plus the ones added) and, when asked, in telephony. The check runs off the main thread
 * and the result reaches the listener on the main thread.
 */
public final class EmulatorDetector {

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private static final String TAG = "EmulatorDetector";

    /**
     * Parts of Build values that only emulator images have.
     */
    private static final String[] BUILD_PARTS = {
            "goldfish", "ranchu", "vbox86", "sdk_gphone", "google_sdk", "android sdk built for",
            "emulator", "genymotion", "bluestacks", "droid4x", "ttvm"
    };

    /**
     * Whole Build values of emulator images.
     */
    private static final List<String> BUILD_VALUES = Arrays.asList("sdk", "sdk_x86", "sdk_google", "nox", "andy");

    /**
     * Start of the values of the SDK's generic images.
     */
    private static final String GENERIC_PREFIX = "generic";

    /**
     * Packages that come with emulators.
     */
    private static final String[] KNOWN_PACKAGES = {
            "com.google.android.launcher.layouts.genymotion",
            "com.bluestacks",
            "com.bignox.app",
            "com.vphone.launcher",
            "com.microvirt.tools",
            "com.kaopu001.tiantianserver",
            "com.android.emulator.smoketests"
    };

    /**
     * Phone numbers of the emulator's modem (15555215554, 15555215556, ... 15555215584).
     */
    private static final String EMULATOR_NUMBER_PREFIX = "155552155";

    private static final List<String> DEVICE_IDS = Arrays.asList(
            "000000000000000", "e2239f6cd68b796a", "012345678912345");

    private final Context context;
    private final List<String> packageNames = new ArrayList<>(Arrays.asList(KNOWN_PACKAGES));
    private boolean checkTelephony;
    private boolean debug;

    private EmulatorDetector(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector(context);
    }

    public EmulatorDetector setCheckTelephony(boolean checkTelephony) {
        this.checkTelephony = checkTelephony;
        return this;
    }

    public EmulatorDetector addPackageName(String packageName) {
        packageNames.add(packageName);
        return this;
    }

    public EmulatorDetector setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public void detect(final OnEmulatorDetectorListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This stub decides only from Build values, installed packages and, when asked,
                // telephony; the public library also looks for emulator files, QEMU drivers and
                // system properties, so a device this stub calls real may still count as an
                // emulator there.
                final boolean isEmulator = checkBuild() || checkPackages() || (checkTelephony && checkTelephony());
                log("emulator: " + isEmulator);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(isEmulator);
                    }
                });
            }
        }, TAG).start();
    }

    private boolean checkBuild() {
        String[] values = {Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.BRAND, Build.DEVICE,
                Build.PRODUCT, Build.HARDWARE, Build.BOARD};
        for (String value : values) {
            if (value == null) {
                continue;
            }
            String lower = value.toLowerCase(Locale.ROOT);
            if (lower.startsWith(GENERIC_PREFIX) || BUILD_VALUES.contains(lower)) {
                log("Build value " + value + " is an emulator's");
                return true;
            }
            for (String part : BUILD_PARTS) {
                if (lower.contains(part)) {
                    log("Build value " + value + " contains " + part);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkPackages() {
        PackageManager pm = context.getPackageManager();
        for (String packageName : packageNames) {
            try {
                pm.getPackageInfo(packageName, 0);
                log("package " + packageName + " is installed");
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    private boolean checkTelephony() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        if ("android".equalsIgnoreCase(tm.getNetworkOperatorName())) {
            log("network operator is Android");
            return true;
        }
        try {
            String number = tm.getLine1Number();
            if (number != null && number.startsWith(EMULATOR_NUMBER_PREFIX)) {
                log("line number " + number);
                return true;
            }
        } catch (SecurityException e) {
            log("line number not readable: " + e.getMessage());
        }
        try {
            @SuppressWarnings("deprecation")
            String deviceId = tm.getDeviceId();
            if (deviceId != null && DEVICE_IDS.contains(deviceId.toLowerCase(Locale.ROOT))) {
                log("device id " + deviceId);
                return true;
            }
        } catch (SecurityException e) {
            log("device id not readable: " + e.getMessage());
        }
        return false;
    }

    private void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
