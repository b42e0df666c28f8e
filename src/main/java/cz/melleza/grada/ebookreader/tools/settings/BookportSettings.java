/*
 * Persists the app's settings in one private SharedPreferences file, with a static getter and
 * setter pair per key. Each getter opens the file and reads a single key with a fallback default.
 * Each setter writes through an editor and calls commit(), which stores synchronously before
 * returning. UserInfo and AzureQueueInfo are kept as JSON built by the shared GsonFactory Gson,
 * and the RSA public key as a Base64 string of its encoded bytes. Storing an access key also
 * stamps the refresh time read by getLatAccesKeyRefresh, so the two stay in step only when
 * setAccessKey is used.
 */
package cz.melleza.grada.ebookreader.tools.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;

import cz.melleza.grada.ebookreader.rest.entities.AzureQueueInfo;
import cz.melleza.grada.ebookreader.rest.entities.UserInfo;
import cz.melleza.grada.ebookreader.rest.gson.GsonFactory;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.GregorianCalendar;

/**
 * Settings class for Shared preferences manipulation
 */

public class BookportSettings {

    /**
     * Every getter and setter opens the file under this name, so changing it leaves values stored
     * under the old name unreachable.
     */
    public static final String SETTINGS_NAME = "cz.melleza.grada.ebookreader";

    /**
     * These strings are the persisted key names; renaming one makes the value already stored under
     * it invisible to the getters.
     */
    public static final String ACCESS_KEY_NAME = "accessKey";
    public static final String PUBLIC_KEY_NAME = "publicKey";
    public static final String USER_NAME_NAME = "userName";
    public static final String AZURE_QUEUE_INFO_NAME = "azureQueueInfo";
    public static final String LAST_ACCESS_KEY_REFRESH = "lastAccessKeyRefres";
    public static final String ICON_CREATED_NAME = "iconCreated";
    public static final String KEY_SECURE = "keyPwd";
    public static final String LAST_BOOK_ID = "lastBookId";
    public static final String LAST_REVIEW_DATE = "lastReviewDate";
    public static final String WAS_BOOK_READ_FOR_WHOLE_INTERVAL = "wasBookReadForWholeInterval";
    public static final String HAS_BEEN_LOGGEDOUT_DUE_NEW_DEVICE_ID = "hasBeenLoggedOutDueNewDeviceId";
    public static final String API_URL_NAME = "apiUrl";
    public static final String LOGIN_URL_NAME = "loginUrl";

    /**
     * Boxes the stored long, giving 0 when no review date has been saved yet.
     */
    public static Long getLastReviewDate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getLong(LAST_REVIEW_DATE, 0);
    }

    public static void setLastReviewDate(Context context, long time) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        settings.edit().putLong(LAST_REVIEW_DATE, time).commit();
    }

    /**
     * Defaults to false until the setter has stored a value.
     */
    public static boolean wasBookReadForWholeInterval(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(WAS_BOOK_READ_FOR_WHOLE_INTERVAL, false);
    }

    public static void setWasBookReadForWholeInterval(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(WAS_BOOK_READ_FOR_WHOLE_INTERVAL, value).commit();
    }

    /**
     * Defaults to false, so a fresh install reads as not logged out.
     */
    public static boolean getHasBeenLoggedoutDueNewDeviceId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(HAS_BEEN_LOGGEDOUT_DUE_NEW_DEVICE_ID, false);
    }

    public static void setHasBeenLoggedoutDueNewDeviceId(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(HAS_BEEN_LOGGEDOUT_DUE_NEW_DEVICE_ID, value).commit();
    }

    /**
     * Returns null when nothing has been stored under this key.
     */
    public static String getKeyPwd(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getString(KEY_SECURE, null);
    }

    public static void setKeyPwd(Context context, String keyPwd) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        settings.edit().putString(KEY_SECURE, keyPwd).commit();
    }

    public static boolean isIconCreated(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(ICON_CREATED_NAME, false);
    }

    public static void setIconCreated(Context context, boolean created) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(ICON_CREATED_NAME, created).commit();
    }

    /**
     * Returns null when no access key is stored.
     */
    public static String getAccessKey(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getString(ACCESS_KEY_NAME, null);
    }

    /**
     * Uses two separate edits, each committed on its own, so the key is written before its refresh
     * time.
     */
    public static void setAccessKey(Context context, String accessKey) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        settings.edit().putString(ACCESS_KEY_NAME, accessKey).commit();
        // TextUtils.isEmpty is true for null and "", so clearing the key records 0, the same value
        // getLatAccesKeyRefresh returns when nothing is stored. Any non-empty key records the
        // current time in milliseconds.
        settings.edit().putLong(LAST_ACCESS_KEY_REFRESH, TextUtils.isEmpty(accessKey) ? 0 : GregorianCalendar.getInstance().getTimeInMillis()).commit();
    }

    /**
     * Returns time of latest access key refresh
     * @param context Context - to gain access to sharedPreferences
     * @return unixtimestamp in MS of last time when AuthKey was refreshd
     */
    public static long getLatAccesKeyRefresh(Context context) {
        // Gives 0 both when no key was ever stored and after it was cleared.
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getLong(LAST_ACCESS_KEY_REFRESH, 0);
    }

    /**
     * The user info is stored as a JSON string, and a missing entry yields null without calling
     * Gson.
     */
    public static UserInfo getUserInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        String result = settings.getString(USER_NAME_NAME, null);
        if (result == null) return null;
        Gson gson = GsonFactory.getGson();
        return gson.fromJson(result, UserInfo.class);
    }

    /**
     * A null info removes the entry, after which getUserInfo returns null. Otherwise the object is
     * replaced by its JSON form.
     */
    public static void setUserInfo(Context context, UserInfo info) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (info == null) {
            if (settings.contains(USER_NAME_NAME))
                editor.remove(USER_NAME_NAME);
        } else {
            Gson gson = GsonFactory.getGson();
            String result = gson.toJson(info);
            editor.putString(USER_NAME_NAME, result);
        }
        // One commit covers either the removal or the put, and does nothing when null was passed
        // and no entry existed.
        editor.commit();
    }

    /**
     * Rebuilds the key from the Base64 string written by setPublicKey, returning null if none is
     * stored. Malformed bytes surface as InvalidKeySpecException, and a missing RSA provider as
     * NoSuchAlgorithmException.
     */
    public static RSAPublicKey getPublicKey(Context context) throws InvalidKeySpecException, NoSuchAlgorithmException {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        String result = settings.getString(PUBLIC_KEY_NAME, null);
        if (result == null) return null;
        // The NO_WRAP flag matches the encoding in setPublicKey, so the string has no line breaks
        // to strip.
        byte[] byteStr = Base64.decode(result, Base64.NO_WRAP);
        X509EncodedKeySpec ks = new X509EncodedKeySpec(byteStr);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        // The cast relies on the RSA KeyFactory producing an RSAPublicKey.
        return (RSAPublicKey)kf.generatePublic(ks);
    }

    public static void setPublicKey(Context context, RSAPublicKey key) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (key == null) {
            if (settings.contains(PUBLIC_KEY_NAME))
                editor.remove(PUBLIC_KEY_NAME);
        } else {
            // getEncoded gives the key's encoded bytes, which getPublicKey reads back through an
            // X509EncodedKeySpec.
            String result = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
            editor.putString(PUBLIC_KEY_NAME, result);
        }
        editor.commit();
    }

    /**
     * Follows the same JSON pattern as getUserInfo, returning null when no entry is stored.
     */
    public static AzureQueueInfo getAzureQueueInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        String result = settings.getString(AZURE_QUEUE_INFO_NAME, null);
        if (result == null) return null;
        Gson gson = GsonFactory.getGson();
        return gson.fromJson(result, AzureQueueInfo.class);
    }

    /**
     * A null info removes the stored entry; otherwise the object is replaced by its JSON form,
     * with a single commit.
     */
    public static void setAzureQueueInfo(Context context, AzureQueueInfo info) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (info == null) {
            if (settings.contains(AZURE_QUEUE_INFO_NAME))
                editor.remove(AZURE_QUEUE_INFO_NAME);
        } else {
            Gson gson = GsonFactory.getGson();
            String result = gson.toJson(info);
            editor.putString(AZURE_QUEUE_INFO_NAME, result);
        }
        editor.commit();
    }

    /**
     * Returns -1 when no book id has been stored, which lets callers tell that no book was opened.
     */
    public static int getLastReadBook(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(LAST_BOOK_ID, -1);
    }

    public static void setLastReadBook(Context context, int bookId) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        settings.edit().putInt(LAST_BOOK_ID, bookId).commit();
    }

    /**
     * Falls back to the built-in API address until setApiUrl stores another one.
     */
    public static String getApiUrl(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getString(API_URL_NAME, "https://www.library-api.example/");
    }

    /**
     * Passing null removes the entry in SharedPreferences, so getApiUrl returns the default again.
     */
    public static void setApiUrl(Context context, String url) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        settings.edit().putString(API_URL_NAME, url).commit();
    }

    /**
     * The default ends in an empty deviceId query value, so an identifier must be appended to
     * complete the URL.
     */
    public static String getLoginUrl(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getString(LOGIN_URL_NAME, "https://www.reader-portal.example/Account/DeviceLogin?deviceId=");
    }

    /**
     * As with setApiUrl, passing null removes the entry and restores the default.
     */
    public static void setLoginUrl(Context context, String url) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        settings.edit().putString(LOGIN_URL_NAME, url).commit();
    }
}
