// Test helper for the library-server stand-in (not app code): points the app at it, signs in, places books as a valid download leaves them.
package cz.melleza.grada.ebookreader.stub;

import android.content.Context;

import com.google.gson.Gson;
import com.jaredrummler.android.device.DeviceName;

import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookInfo;
import cz.melleza.grada.ebookreader.rest.BookportConstants;
import cz.melleza.grada.ebookreader.rest.BookportProxy;
import cz.melleza.grada.ebookreader.rest.entities.BookMetadata;
import cz.melleza.grada.ebookreader.rest.entities.DeviceInfo;
import cz.melleza.grada.ebookreader.rest.entities.PublicKeyInfo;
import cz.melleza.grada.ebookreader.rest.gson.GsonFactory;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.tools.CryptographyHelper;
import cz.melleza.grada.ebookreader.tools.FileTools;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

/**
 * What tests and the start example do around the app with the stand-in server. Calls go over
 * HTTP through the app's own BookportProxy, so run them where the app may do network work.
 */
public final class StandInApp {
    public static final String DEVICE_ID = "robolectric-device";

    private StandInApp() {
    }

    /** Points the app's API and sign-in page settings at the stand-in. */
    public static void pointAt(Context context, LibraryServer server) {
        BookportSettings.setApiUrl(context, server.baseUrl());
        BookportSettings.setLoginUrl(context, server.loginUrl());
    }

    /**
     * Leaves the app signed in as LoginActivity does after the page's success redirect: the key
     * the sign-in page issues for DEVICE_ID, the user info, the device info, and a new key pair
     * whose public half is uploaded and whose private half the app stores.
     */
    public static void signIn(Context context, LibraryServer server, String userName) throws Exception {
        pointAt(context, server);
        BookportSettings.setAccessKey(context, server.issueAccessKey(server.user(userName), DEVICE_ID));
        BookportProxy proxy = new BookportProxy(context);
        BookportSettings.setUserInfo(context, proxy.getUserInfo().execute().body());

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setApplicationVersion("0.2.0");
        deviceInfo.setName(DeviceName.getDeviceName());
        deviceInfo.setPlatform("Android");
        proxy.setDeviceInfo(deviceInfo).execute();

        KeyPair keyPair = CryptographyHelper.generateRSAKeyPair();
        PublicKeyInfo keyInfo = new PublicKeyInfo();
        keyInfo.setKeyFormat(BookportConstants.XML_KEY_FORMAT);
        keyInfo.setKey(CryptographyHelper.getXMLPublicRSAKey(keyPair));
        proxy.uploadPublicKey(keyInfo).execute();
        CryptographyHelper.savePrivateKey(keyPair, context);
        BookportSettings.setPublicKey(context, (RSAPublicKey) keyPair.getPublic());
        BookportSettings.setHasBeenLoggedoutDueNewDeviceId(context, true);
    }

    /**
     * Places a book of the signed-in user behind the signature check, as the app leaves it after
     * a valid one: metadata.json (the key encrypted for the app's stored key pair) and the
     * unpacked payload in the book's directory, then the DBBookInfo row and the book's user data
     * as the book list sync stores them. The lease date is the borrow's (Borrow.leaseExpiryDate).
     */
    public static void placeBook(Context context, LibraryServer server, int bookId) throws Exception {
        RSAPublicKey publicKey = BookportSettings.getPublicKey(context);
        LibraryServer.Device device = server.deviceByKey(BookportSettings.getAccessKey(context));
        if (publicKey == null || device == null) {
            throw new IllegalStateException("Sign in first (StandInApp.signIn)");
        }
        LibraryServer.Borrow borrow = server.borrow(device.user, bookId);
        BookFiles.Packed packed = server.bookFile(borrow, publicKey);

        Gson gson = GsonFactory.getGson();
        BookMetadata metadata = gson.fromJson(new String(packed.header, StandardCharsets.UTF_8), BookMetadata.class);
        File bookDir = BorrowedBooksService.getBookDirectory(context, bookId);
        try (Writer writer = new FileWriter(new File(bookDir, BookportConstants.METADATA_FILE_NAME))) {
            gson.toJson(metadata, writer);
        }
        new FileTools().unpackZip(new ByteArrayInputStream(packed.payload), bookDir);

        DbOpenHelper db = DbOpenHelper.getInstance(context);
        db.getBookInfoDao().createOrUpdate(new DBBookInfo(server.bookInfo(borrow, device)));
        BorrowedBooksService service = new BorrowedBooksService(context, new BookportProxy(context), null);
        if (BookFiles.CATALOGUE.get(bookId).isPdf()) {
            service.downloadAndSavePdfUserInfo(db, bookId);
        } else {
            service.downloadAndSaveEPubUserInfo(db, bookId);
        }
    }
}
