// Stand-in for the library's server (not the real service): sign-in page, device API, read-report queue and covers, in memory.
package cz.melleza.grada.ebookreader.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.melleza.grada.ebookreader.rest.BookportConstants;
import cz.melleza.grada.ebookreader.rest.entities.AzureQueueInfo;
import cz.melleza.grada.ebookreader.rest.entities.BookInfo;
import cz.melleza.grada.ebookreader.rest.entities.BookPreference;
import cz.melleza.grada.ebookreader.rest.entities.Bookmark;
import cz.melleza.grada.ebookreader.rest.entities.DeviceInfo;
import cz.melleza.grada.ebookreader.rest.entities.EPubHilight;
import cz.melleza.grada.ebookreader.rest.entities.EPubNote;
import cz.melleza.grada.ebookreader.rest.entities.EPubNoteGroup;
import cz.melleza.grada.ebookreader.rest.entities.EPubUserDataResponse;
import cz.melleza.grada.ebookreader.rest.entities.PdfHilight;
import cz.melleza.grada.ebookreader.rest.entities.PdfNote;
import cz.melleza.grada.ebookreader.rest.entities.PdfNoteGroup;
import cz.melleza.grada.ebookreader.rest.entities.PdfUserDataResponse;
import cz.melleza.grada.ebookreader.rest.entities.PublicKeyInfo;
import cz.melleza.grada.ebookreader.rest.entities.ReadInfoBody;
import cz.melleza.grada.ebookreader.rest.entities.UserInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The library's server for tests and the start example: JDK HttpServer on the loopback address
 * and a free port, with its users, devices, keys, borrowed books, user data and read reports kept
 * in memory. Every endpoint of IBookportProxy is served under baseUrl(), the sign-in page under
 * loginUrl(), the queue under the address in the token, and the covers under covers/.
 * All state is guarded by this object's lock; tests read it through the public members.
 */
public class LibraryServer {
    /**
     * The sample account; the constructor borrows every catalogue book for it, so a fresh server
     * already has a full book list.
     */
    public static final String SAMPLE_USER = "jan.novak";
    public static final String SAMPLE_PASSWORD = "tajneheslo";
    /**
     * ExceptionType names for error bodies; NOT_FOUND reuses the app's own constant, so the app
     * recognises it.
     */
    public static final String NOT_FOUND = BookportConstants.OBJECT_NOT_FOUND_EXCEPTION;
    public static final String UNAUTHORIZED = "System.UnauthorizedAccessException";
    public static final String FORBIDDEN = "System.Security.SecurityException";
    public static final String BAD_REQUEST = "System.ArgumentException";
    /**
     * Shared with BookFiles, so request and response JSON use the same UpperCamelCase names, date
     * format and Base64 byte arrays as the book file headers.
     */
    static final Gson GSON = BookFiles.GSON;
    /**
     * Source of the access keys and queue-token signatures.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A library account, stored in users under its userName. Its fields are public and mutable, so
     * tests can change limits or dates between requests; borrows holds current loans and returned
     * holds those given back through DELETE booklibrary.
     */
    public static class User {
        public final int id;
        public final String userName;
        public String password;
        public String givenName;
        public String surName;
        public String organizationName = "Městská knihovna Ukázkov";
        public Date subscriptionExpiryDate;
        public int maxLeases = 5;
        public int activeOfflineBorrowsSoftUserLimit = 3;
        public final List<Borrow> borrows = new ArrayList<>();
        public final List<Borrow> returned = new ArrayList<>();
        /** Per book id: an EPubUserDataResponse or a PdfUserDataResponse, as the user-data call sends it. */
        public final Map<Integer, Object> userData = new LinkedHashMap<>();

        User(int id, String userName, String password, String givenName, String surName) {
            this.id = id;
            this.userName = userName;
            this.password = password;
            this.givenName = givenName;
            this.surName = surName;
            // The subscription runs one year from the moment the user is made.
            subscriptionExpiryDate = inDays(365);
        }
    }

    public static class Borrow {
        public final int borrowId;
        public final int bookId;
        /**
         * Each loan lasts 30 days from its creation; content() writes this date into the book's
         * metadata as the lease expiry.
         */
        public Date leaseExpiryDate = inDays(30);

        Borrow(int borrowId, int bookId) {
            this.borrowId = borrowId;
            this.bookId = bookId;
        }
    }

    /**
     * A device, stored in devices under the deviceId string the sign-in page got; id is the
     * server's own number, which userinfo reports.
     */
    public static class Device {
        public final int id;
        /** The deviceId the sign-in page was opened with. */
        public final String deviceId;
        public User user;
        /** The working key; null after deregistration. */
        public String accessKey;
        public DeviceInfo info;
        /**
         * publicKeyXml keeps the XML as sent, and publicKey holds the key parsed from it; book and
         * metadata downloads need publicKey.
         */
        public String publicKeyXml;
        public PublicKey publicKey;

        Device(int id, String deviceId) {
            this.id = id;
            this.deviceId = deviceId;
        }
    }

    /**
     * Maps keyed by userName and by deviceId; LinkedHashMap keeps insertion order, so book lists
     * and scans run in a fixed order.
     */
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    /**
     * The decoded body of each accepted queue message, in arrival order.
     */
    public final List<ReadInfoBody> readReports = new ArrayList<>();
    /** Queue token signatures and their expiry. */
    public final Map<String, Date> queueTokens = new HashMap<>();
    /**
     * One counter for users, devices, borrows, note groups, notes, highlights and bookmarks, so
     * ids are unique across kinds. Pre-increment makes the sample user 5001; then the borrow of
     * book 101 is 5002 and its note group 5003, book 102 gives 5004 and 5005, and book 103 gives
     * 5006 and 5007.
     */
    private int nextId = 5000;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * Only builds the state; baseUrl(), loginUrl() and bookInfo() read the bound address, so they
     * need start() first.
     */
    public LibraryServer() {
        User user = addUser(SAMPLE_USER, SAMPLE_PASSWORD, "Jan", "Novák");
        for (int bookId : BookFiles.CATALOGUE.keySet()) {
            borrow(user, bookId);
        }
    }

    /**
     * Port 0 lets the system pick a free port, and backlog 0 takes the system default. The cached
     * pool gives each exchange a thread, but handle() locks this object, so only one request is
     * routed at a time. Daemon threads keep the pool from holding the JVM open.
     */
    public synchronized LibraryServer start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "library-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        // A single root context sends every path to handle(), which routes by method and path.
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /**
     * Calling stop() again does nothing. stop(0) waits for no exchange to finish, and
     * shutdownNow() interrupts the pool's threads.
     */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The API's base address, e.g. http://127.0.0.1:40123/ (what BookportSettings.setApiUrl takes). */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + address.getPort() + "/";
    }

    /** The sign-in page address the device id is appended to (what BookportSettings.setLoginUrl takes). */
    public String loginUrl() {
        // The app appends its device id; both the GET and the POST of the page read it back from
        // the deviceId query value.
        return baseUrl() + "Account/DeviceLogin?deviceId=";
    }

    /**
     * A repeated user name replaces the earlier User in users, with a new id.
     */
    public synchronized User addUser(String userName, String password, String givenName, String surName) {
        User user = new User(++nextId, userName, password, givenName, surName);
        users.put(userName, user);
        return user;
    }

    public synchronized User user(String userName) {
        return users.get(userName);
    }

    /** The user's borrow of the book, made now if there is none. */
    public synchronized Borrow borrow(User user, int bookId) {
        // Calling this again for the same book returns the existing loan. An unknown book throws
        // ApiError, which reaches the caller directly when a test calls this outside a request.
        Borrow borrow = findBorrow(user, bookId);
        if (borrow == null) {
            if (!BookFiles.CATALOGUE.containsKey(bookId)) {
                throw new ApiError(404, NOT_FOUND, "Kniha " + bookId + " neexistuje.");
            }
            borrow = new Borrow(++nextId, bookId);
            user.borrows.add(borrow);
            // User data is made as soon as a book is borrowed, so userdata calls never find it
            // missing.
            userData(user, bookId);
        }
        return borrow;
    }

    public synchronized Device deviceByKey(String accessKey) {
        for (Device device : devices.values()) {
            // A null header never matches, and neither does a deregistered device, whose key is
            // null.
            if (accessKey != null && accessKey.equals(device.accessKey)) {
                return device;
            }
        }
        return null;
    }

    /** What the sign-in page does after a right password: a new key for that device. */
    public synchronized String issueAccessKey(User user, String deviceId) {
        // A second sign-in with the same deviceId reuses the Device entry but replaces its key and
        // user, so the previous key stops working at once.
        Device device = devices.get(deviceId);
        if (device == null) {
            device = new Device(++nextId, deviceId);
            devices.put(deviceId, device);
        }
        // 24 random bytes give a 32-character Base64 key with no padding; it can contain '+' and
        // '/'.
        byte[] key = new byte[24];
        RANDOM.nextBytes(key);
        device.user = user;
        device.accessKey = Base64.getEncoder().encodeToString(key);
        return device.accessKey;
    }

    public synchronized EPubUserDataResponse epubUserData(User user, int bookId) {
        // The cast throws ClassCastException for a PDF book, so callers must match this method to
        // the book's format, as with pdfUserData.
        return (EPubUserDataResponse) userData(user, bookId);
    }

    public synchronized PdfUserDataResponse pdfUserData(User user, int bookId) {
        return (PdfUserDataResponse) userData(user, bookId);
    }

    /** The user's data of a book, made with an empty own note group on first use. */
    synchronized Object userData(User user, int bookId) {
        // The book id must be in the catalogue, or the isPdf() call fails; borrow() and borrowed()
        // make sure of that before calling.
        Object data = user.userData.get(bookId);
        if (data == null) {
            // Each book starts with one empty group that the user owns and may write to, with its
            // id from the shared counter.
            String name = "Moje poznámky";
            if (BookFiles.CATALOGUE.get(bookId).isPdf()) {
                PdfNoteGroup group = new PdfNoteGroup();
                group.setId(++nextId);
                group.setName(name);
                group.setOwner(true);
                group.setCanWriteNew(true);
                group.setNotes(new ArrayList<>());
                PdfUserDataResponse pdf = new PdfUserDataResponse();
                pdf.setBookmarks(new ArrayList<>());
                pdf.setNotes(new ArrayList<>(List.of(group)));
                pdf.setHighlights(new ArrayList<>());
                data = pdf;
            } else {
                EPubNoteGroup group = new EPubNoteGroup();
                group.setId(++nextId);
                group.setName(name);
                group.setOwner(true);
                group.setCanWriteNew(true);
                group.setNotes(new ArrayList<>());
                EPubUserDataResponse epub = new EPubUserDataResponse();
                epub.setBookmarks(new ArrayList<>());
                epub.setNotes(new ArrayList<>(List.of(group)));
                epub.setHighlights(new ArrayList<>());
                data = epub;
            }
            user.userData.put(bookId, data);
        }
        return data;
    }

    /** The book-list entry of a borrow, with the length of the file this device would get. */
    public synchronized BookInfo bookInfo(Borrow borrow, Device device) {
        BookInfo template = BookFiles.CATALOGUE.get(borrow.bookId).info;
        // A JSON round trip copies the catalogue's BookInfo, so the per-borrow changes below leave
        // the shared template untouched.
        BookInfo info = GSON.fromJson(GSON.toJson(template), BookInfo.class);
        info.setBookBorrowId(borrow.borrowId);
        info.setCoverUrl(baseUrl() + "covers/cover-" + borrow.bookId + ".png");
        try {
            PublicKey key = device != null && device.publicKey != null ? device.publicKey : BookFiles.signingKey().getPublic();
            // The book is packed in full just to measure it, with a new AES key and IV, and this
            // runs for every borrow on every booklibrary request.
            info.setFileLength(bookFile(borrow, key).file().length);
        } catch (java.security.GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
        return info;
    }

    /** The book file of a borrow as the download endpoint sends it, for the given device key. */
    public synchronized BookFiles.Packed bookFile(Borrow borrow, PublicKey deviceKey) {
        // Each call packs anew with a fresh AES key and IV, so two downloads of one book differ
        // byte for byte.
        return BookFiles.pack(BookFiles.content(BookFiles.CATALOGUE.get(borrow.bookId), borrow.leaseExpiryDate), deviceKey);
    }

    /** The book's metadata file: the same format, with only the "metadata" file in its payload. */
    public synchronized BookFiles.Packed metadataFile(Borrow borrow, PublicKey deviceKey) {
        // The whole content is built, PDF pages and search index included, but only the metadata
        // entry is packed; it is encrypted like any file outside the UNENCRYPTED pattern.
        Map<String, byte[]> content = BookFiles.content(BookFiles.CATALOGUE.get(borrow.bookId), borrow.leaseExpiryDate);
        return BookFiles.pack(Map.of("metadata", content.get("metadata")), deviceKey);
    }

    /**
     * Does a person's part on the sign-in page: opens the page at loginPageUrl, submits the form
     * with the user name and password, and returns where the page redirects (http://success?... or
     * http://fail).
     */
    public static String submitLogin(String loginPageUrl, String userName, String password) throws IOException {
        // Static and free of server state, so it works with any page that carries a form action.
        HttpURLConnection page = (HttpURLConnection) new URL(loginPageUrl).openConnection();
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
        if (!action.find()) {
            throw new IOException("The sign-in page has no form");
        }
        // The action is relative, so it resolves against the page address:
        // "DeviceLogin?deviceId=abc" against ".../Account/DeviceLogin?deviceId=abc" keeps the same
        // path and query. The &amp; escape written into the HTML is turned back into '&'.
        URL target = new URL(new URL(loginPageUrl), action.group(1).replace("&amp;", "&"));
        HttpURLConnection post = (HttpURLConnection) target.openConnection();
        // The redirect must not be followed, since its target host exists only as a marker; the
        // Location header is the result.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "UserName=" + URLEncoder.encode(userName, StandardCharsets.UTF_8)
                + "&Password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Sends the request and waits for the status; the header read next is null when the reply
        // has no Location.
        post.getResponseCode();
        return post.getHeaderField("Location");
    }

    /**
     * Carries an HTTP status and a .NET-style exception type name; handle() turns it into the JSON
     * error body.
     */
    static class ApiError extends RuntimeException {
        final int status;
        final String type;

        ApiError(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Routing runs under this object's lock, the one the synchronized methods take, so a
            // test reading state through them never sees a request half applied.
            synchronized (this) {
                route(ex);
            }
        } catch (ApiError error) {
            // The error body BookportProxy reads: HavitApiError's ExceptionType.
            JsonObject body = new JsonObject();
            body.addProperty("ExceptionType", error.type);
            body.addProperty("Message", error.getMessage());
            send(ex, error.status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException error) {
            JsonObject body = new JsonObject();
            body.addProperty("ExceptionType", "System.Exception");
            body.addProperty("Message", String.valueOf(error));
            send(ex, 500, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            // The exchange is closed whatever happens; an IOException still propagates after this.
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        // Method plus raw, undecoded path, without the query, e.g. "GET
        // /api/devices/booklibrary/101/metadata".
        String request = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath();
        Matcher m;

        // The sign-in page, the covers and the queue need no access key; only /api/ paths check
        // one.
        if ((m = match(request, "(GET|POST) /Account/DeviceLogin")) != null) {
            signInPage(ex, m.group(1).equals("POST"));
        } else if ((m = match(request, "GET /covers/cover-(\\d+)\\.png")) != null) {
            // book() checks the id against the catalogue first; a known book without a cover
            // resource ends as a 500.
            send(ex, 200, "image/png", BookFiles.resource("covers/cover-" + book(m.group(1)) + ".png"));
        } else if (match(request, "POST /bookportread/messages") != null) {
            queueMessage(ex);
        } else if (request.startsWith("GET /api/") || request.startsWith("POST /api/") || request.startsWith("PUT /api/") || request.startsWith("DELETE /api/")) {
            // device() runs before the path is checked, so a missing or unknown key gives 401 even
            // on an unknown /api/ path.
            api(ex, request, device(ex));
        } else {
            throw new ApiError(404, NOT_FOUND, "Neznámá adresa " + request);
        }
    }

    /**
     * match() needs the whole request line to match, so "GET /api/devices/booklibrary" and "GET
     * /api/devices/booklibrary/101" never take each other's branch.
     */
    private void api(HttpExchange ex, String request, Device device) throws IOException {
        User user = device.user;
        Matcher m;

        if (match(request, "GET /api/devices/userinfo") != null) {
            UserInfo info = new UserInfo();
            info.setUserName(user.userName);
            info.setOrganizationName(user.organizationName);
            info.setSubscriptionExpiryDate(user.subscriptionExpiryDate);
            info.setMaxLeases(user.maxLeases);
            // The server's own device number, not the deviceId string the sign-in page got.
            info.setDeviceId(device.id);
            info.setActiveOfflineBorrowsSoftUserLimit(user.activeOfflineBorrowsSoftUserLimit);
            json(ex, info);
        } else if (match(request, "POST /api/devices/deviceinfo") != null) {
            // Replaces any DeviceInfo sent earlier.
            device.info = body(ex, DeviceInfo.class);
            empty(ex);
        } else if (match(request, "POST /api/devices/key") != null) {
            PublicKeyInfo key = body(ex, PublicKeyInfo.class);
            // Only the XML key format is accepted; any other format gives 400 and leaves the
            // device as it was.
            if (!BookportConstants.XML_KEY_FORMAT.equals(key.getKeyFormat())) {
                throw new ApiError(400, BAD_REQUEST, "Nepodporovaný formát klíče " + key.getKeyFormat());
            }
            // The key is parsed before either field is set, so a bad key throws ApiError and keeps
            // the previous key in place.
            device.publicKey = rsaKeyValue(key.getKey());
            device.publicKeyXml = key.getKey();
            empty(ex);
        } else if (match(request, "POST /api/devices/deregister") != null) {
            // The device entry stays, but its key is cleared: the next request with it gets 401,
            // and signing in again with the same deviceId issues a new key.
            device.accessKey = null;
            empty(ex);
        } else if (match(request, "GET /api/devices/refreshtoken") != null) {
            // The new key goes out as a JSON string, quotes included, and the key of this request
            // stops working at once.
            json(ex, issueAccessKey(user, device.deviceId));
        } else if (match(request, "GET /api/devices/booklibrary") != null) {
            // One entry per current loan; returned books are left out.
            List<BookInfo> books = new ArrayList<>();
            for (Borrow borrow : user.borrows) {
                books.add(bookInfo(borrow, device));
            }
            json(ex, books);
        } else if ((m = match(request, "GET /api/devices/booklibrary/(\\d+)(/metadata)?")) != null) {
            Borrow borrow = borrowed(user, m.group(1));
            // The book's AES key is encrypted for the device's public key, so POST
            // /api/devices/key must come first.
            if (device.publicKey == null) {
                throw new ApiError(400, "System.InvalidOperationException", "Zařízení nemá veřejný klíč.");
            }
            BookFiles.Packed packed = m.group(2) == null ? bookFile(borrow, device.publicKey) : metadataFile(borrow, device.publicKey);
            send(ex, 200, "application/octet-stream", packed.file());
        } else if ((m = match(request, "DELETE /api/devices/booklibrary/(\\d+)")) != null) {
            Borrow borrow = borrowed(user, m.group(1));
            // The loan moves to returned, but the user's notes and highlights stay in userData;
            // borrowing the book again makes a new loan that finds them again.
            user.borrows.remove(borrow);
            user.returned.add(borrow);
            empty(ex);
        } else if (match(request, "GET /api/devices/readreport/sastoken") != null) {
            byte[] signature = new byte[16];
            RANDOM.nextBytes(signature);
            // Unsigned BigInteger in hex drops leading zeros, so the sig has at most 32 hex
            // digits.
            String sig = new BigInteger(1, signature).toString(16);
            AzureQueueInfo info = new AzureQueueInfo();
            // Tokens are valid for one hour from issue.
            info.setExpiryDate(new Date(System.currentTimeMillis() + 60 * 60 * 1000));
            // The token is a full queue address; the client posts to its bookportread/messages
            // path, which route() sends to queueMessage(), and only sig is checked there.
            info.setToken(baseUrl() + "bookportread?sv=2018-03-28&sp=a&sig=" + sig);
            queueTokens.put(sig, info.getExpiryDate());
            json(ex, info);
        } else if ((m = match(request, "GET /api/devices/userdata/(\\d+)")) != null) {
            json(ex, userData(user, borrowed(user, m.group(1)).bookId));
        } else if ((m = match(request, "POST /api/devices/userdata/prefs/(\\d+)")) != null) {
            // The preferences are replaced whole with the body; nothing is merged.
            Object data = userData(user, borrowed(user, m.group(1)).bookId);
            BookPreference preference = body(ex, BookPreference.class);
            if (data instanceof PdfUserDataResponse) {
                ((PdfUserDataResponse) data).setPreferences(preference);
            } else {
                ((EPubUserDataResponse) data).setPreferences(preference);
            }
            empty(ex);
        } else if ((m = match(request, "POST /api/devices/userdata/(bookmark|note-epub|note-pdf|highlight-epub|highlight-pdf)/(\\d+)")) != null) {
            // The kind and the book id come from the path; create() checks the kind against the
            // book's format.
            create(ex, user, m.group(1), userData(user, borrowed(user, m.group(2)).bookId));
        } else if ((m = match(request, "PUT /api/devices/userdata/(note-epub|note-pdf)/(\\d+)")) != null) {
            // The number in the path is a note id, not a book id; updateNote() searches all of the
            // user's books for it.
            updateNote(ex, user, m.group(1).equals("note-pdf"), Integer.parseInt(m.group(2)));
        } else if ((m = match(request, "DELETE /api/devices/userdata/(note|highlight|bookmark)/(\\d+)")) != null) {
            // The id is searched across all of the user's books; ids are unique because of the
            // shared counter.
            delete(user, m.group(1), Integer.parseInt(m.group(2)));
            empty(ex);
        } else {
            throw new ApiError(404, NOT_FOUND, "Neznámá adresa " + request);
        }
    }

    private void create(HttpExchange ex, User user, String kind, Object data) throws IOException {
        boolean pdf = data instanceof PdfUserDataResponse;
        // A bookmark fits either format; any other kind must end in -pdf exactly when the book is
        // a PDF, so "note-pdf" on an EPUB book gives 400.
        if (!kind.equals("bookmark") && kind.endsWith("-pdf") != pdf) {
            throw new ApiError(400, BAD_REQUEST, "Formát knihy neodpovídá " + kind);
        }
        Date now = new Date();
        if (kind.equals("bookmark")) {
            Bookmark bookmark = body(ex, Bookmark.class);
            // The id always comes from the shared counter, replacing any id in the body; created
            // is kept when the client sent one.
            bookmark.setId(++nextId);
            if (bookmark.getCreated() == null) bookmark.setCreated(now);
            (pdf ? ((PdfUserDataResponse) data).getBookmarks() : ((EPubUserDataResponse) data).getBookmarks()).add(bookmark);
            json(ex, bookmark);
        } else if (kind.equals("highlight-epub")) {
            EPubHilight hilight = body(ex, EPubHilight.class);
            hilight.setId(++nextId);
            if (hilight.getCreated() == null) hilight.setCreated(now);
            ((EPubUserDataResponse) data).getHighlights().add(hilight);
            json(ex, hilight);
        } else if (kind.equals("highlight-pdf")) {
            PdfHilight hilight = body(ex, PdfHilight.class);
            hilight.setId(++nextId);
            if (hilight.getCreated() == null) hilight.setCreated(now);
            ((PdfUserDataResponse) data).getHighlights().add(hilight);
            json(ex, hilight);
        } else if (kind.equals("note-epub")) {
            EPubNote note = body(ex, EPubNote.class);
            EPubNoteGroup group = null;
            for (EPubNoteGroup g : ((EPubUserDataResponse) data).getNotes()) {
                // The loop runs on to the end; with unique group ids at most one group matches.
                if (g.getId() == note.getBookNoteCollectionId()) group = g;
            }
            // An unknown group gives 404 before the write check could give 403.
            checkGroup(group != null, group != null && group.isCanWriteNew(), note.getBookNoteCollectionId());
            note.setId(++nextId);
            // Owner fields come from the signed-in user and replace whatever the body held, and
            // the owner may always modify and delete the note.
            note.setOwnerId(user.id);
            note.setOwnerGivenName(user.givenName);
            note.setOwnerSurName(user.surName);
            note.setCanModify(true);
            note.setCanDelete(true);
            if (note.getCreated() == null) note.setCreated(now);
            // group is not null here, because checkGroup() throws otherwise.
            group.getNotes().add(note);
            json(ex, note);
        } else {
            PdfNote note = body(ex, PdfNote.class);
            PdfNoteGroup group = null;
            for (PdfNoteGroup g : ((PdfUserDataResponse) data).getNotes()) {
                if (g.getId() == note.getBookNoteCollectionId()) group = g;
            }
            checkGroup(group != null, group != null && group.isCanWriteNew(), note.getBookNoteCollectionId());
            note.setId(++nextId);
            note.setOwnerId(user.id);
            note.setOwnerGivenName(user.givenName);
            note.setOwnerSurName(user.surName);
            note.setCanModify(true);
            note.setCanDelete(true);
            if (note.getCreated() == null) note.setCreated(now);
            group.getNotes().add(note);
            json(ex, note);
        }
    }

    private static void checkGroup(boolean exists, boolean canWrite, int groupId) {
        if (!exists) throw new ApiError(404, NOT_FOUND, "Skupina poznámek " + groupId + " neexistuje.");
        if (!canWrite) throw new ApiError(403, FORBIDDEN, "Do skupiny poznámek " + groupId + " nelze psát.");
    }

    /** PUT note-epub|note-pdf/{noteId}: the text, related text and position of one of the user's notes. */
    private void updateNote(HttpExchange ex, User user, boolean pdf, int noteId) throws IOException {
        // Only books of the matching format are searched; a note id from the other format ends as
        // 404.
        for (Object data : user.userData.values()) {
            if (pdf && data instanceof PdfUserDataResponse) {
                for (PdfNoteGroup group : ((PdfUserDataResponse) data).getNotes()) {
                    for (PdfNote note : group.getNotes()) {
                        if (note.getId() == noteId) {
                            // The body is read only once the note is found, so an unknown id gives
                            // 404 without reading it.
                            PdfNote change = body(ex, PdfNote.class);
                            if (!note.isCanModify()) throw new ApiError(403, FORBIDDEN, "Poznámku nelze upravit.");
                            note.setNoteText(change.getNoteText());
                            note.setRelatedText(change.getRelatedText());
                            // Only text, related text and position change. A null text in the body
                            // clears the old one, while a null position keeps it; id, group and
                            // owner are never touched.
                            if (change.getPosition() != null) note.setPosition(change.getPosition());
                            json(ex, note);
                            return;
                        }
                    }
                }
            } else if (!pdf && data instanceof EPubUserDataResponse) {
                for (EPubNoteGroup group : ((EPubUserDataResponse) data).getNotes()) {
                    for (EPubNote note : group.getNotes()) {
                        if (note.getId() == noteId) {
                            EPubNote change = body(ex, EPubNote.class);
                            if (!note.isCanModify()) throw new ApiError(403, FORBIDDEN, "Poznámku nelze upravit.");
                            note.setNoteText(change.getNoteText());
                            note.setRelatedText(change.getRelatedText());
                            if (change.getPosition() != null) note.setPosition(change.getPosition());
                            json(ex, note);
                            return;
                        }
                    }
                }
            }
        }
        throw new ApiError(404, NOT_FOUND, "Poznámka " + noteId + " neexistuje.");
    }

    /** DELETE note|highlight|bookmark/{id} among all the user's books, EPUB and PDF alike. */
    private void delete(User user, String kind, int id) {
        // Books are scanned in userData order; the first book where something is removed ends the
        // call.
        for (Object data : user.userData.values()) {
            boolean pdf = data instanceof PdfUserDataResponse;
            PdfUserDataResponse p = pdf ? (PdfUserDataResponse) data : null;
            EPubUserDataResponse e = pdf ? null : (EPubUserDataResponse) data;
            if (kind.equals("bookmark")) {
                // Bookmarks and highlights are removed without any permission check; removeIf
                // drops every entry of that book with the id.
                if ((pdf ? p.getBookmarks() : e.getBookmarks()).removeIf(b -> b.getId() == id)) return;
            } else if (kind.equals("highlight")) {
                if (pdf ? p.getHighlights().removeIf(h -> h.getId() == id) : e.getHighlights().removeIf(h -> h.getId() == id)) return;
            } else if (pdf) {
                for (PdfNoteGroup group : p.getNotes()) {
                    for (PdfNote note : group.getNotes()) {
                        if (note.getId() == id) {
                            if (!note.isCanDelete()) throw new ApiError(403, FORBIDDEN, "Poznámku nelze smazat.");
                            // Removing inside the for-each is fine only because the method returns
                            // at once, before the iterator moves on.
                            group.getNotes().remove(note);
                            return;
                        }
                    }
                }
            } else {
                for (EPubNoteGroup group : e.getNotes()) {
                    for (EPubNote note : group.getNotes()) {
                        if (note.getId() == id) {
                            if (!note.isCanDelete()) throw new ApiError(403, FORBIDDEN, "Poznámku nelze smazat.");
                            group.getNotes().remove(note);
                            return;
                        }
                    }
                }
            }
        }
        throw new ApiError(404, NOT_FOUND, "Položka " + kind + " " + id + " neexistuje.");
    }

    /** The sign-in page: GET shows the form, POST checks it and redirects to success or fail. */
    private void signInPage(HttpExchange ex, boolean submitted) throws IOException {
        // The deviceId comes from the query on both GET and POST; the form action carries it from
        // the first to the second.
        String deviceId = queryParameter(ex.getRequestURI().getRawQuery(), "deviceId");
        if (!submitted) {
            // URLEncoder turns '+', '/' and '=' into %2B, %2F and %3D, so a Base64 id survives the
            // round trip through the form action.
            String action = "DeviceLogin?deviceId=" + URLEncoder.encode(deviceId == null ? "" : deviceId, StandardCharsets.UTF_8);
            String html = "<!DOCTYPE html>\n<html lang=\"cs\"><head><meta charset=\"utf-8\"/>"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/><title>Přihlášení</title></head>\n"
                    + "<body><h1>Přihlášení do knihovny</h1>\n"
                    + "<form method=\"post\" action=\"" + action.replace("&", "&amp;") + "\">\n"
                    + "<p><label for=\"UserName\">Uživatelské jméno</label><br/><input id=\"UserName\" name=\"UserName\" type=\"text\"/></p>\n"
                    + "<p><label for=\"Password\">Heslo</label><br/><input id=\"Password\" name=\"Password\" type=\"password\"/></p>\n"
                    + "<p><button type=\"submit\">Přihlásit</button></p>\n</form></body></html>\n";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        User user = users.get(formValue(form, "UserName"));
        String location = "http://fail";
        if (user != null && user.password.equals(formValue(form, "Password")) && deviceId != null && !deviceId.isEmpty()) {
            // The key is placed in the query raw, not URL-encoded.
            location = "http://success?access_key=" + issueAccessKey(user, deviceId);
        }
        ex.getResponseHeaders().set("Location", location);
        // A 302 with an empty body; the app reads only the Location.
        send(ex, 302, null, new byte[0]);
    }

    /** The read-report queue: a QueueMessage whose MessageText is Base64 of a ReadInfoBody's JSON. */
    private void queueMessage(HttpExchange ex) throws IOException {
        String sig = queryParameter(ex.getRequestURI().getRawQuery(), "sig");
        // A missing, unknown or expired sig gives the 403 XML error and stores nothing.
        Date expiry = sig == null ? null : queueTokens.get(sig);
        if (expiry == null || expiry.before(new Date())) {
            send(ex, 403, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>AuthenticationFailed</Code></Error>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String xml = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // DOTALL with a greedy group: the text runs from the first <MessageText> to the last
        // </MessageText>, across line breaks.
        Matcher text = Pattern.compile("<MessageText>(.*)</MessageText>", Pattern.DOTALL).matcher(xml);
        if (!text.find()) {
            send(ex, 400, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>InvalidXmlDocument</Code></Error>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Bad Base64 throws IllegalArgumentException, which handle() turns into a 500.
        String json = new String(Base64.getDecoder().decode(text.group(1).trim()), StandardCharsets.UTF_8);
        readReports.add(GSON.fromJson(json, ReadInfoBody.class));
        // 201 Created with an empty message list, once the report is stored.
        send(ex, 201, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><QueueMessagesList/>".getBytes(StandardCharsets.UTF_8));
    }

    private Device device(HttpExchange ex) {
        // The access key travels in the app's own auth header, named by BookportConstants.
        Device device = deviceByKey(ex.getRequestHeaders().getFirst(BookportConstants.BOOKPORT_AUTH_HEADER));
        if (device == null) {
            throw new ApiError(401, UNAUTHORIZED, "Neplatný přístupový klíč.");
        }
        return device;
    }

    private Borrow borrowed(User user, String bookId) {
        // The path regex allows only digits, but a number too big for int makes parseInt throw,
        // which ends as a 500.
        Borrow borrow = findBorrow(user, Integer.parseInt(bookId));
        if (borrow == null) {
            throw new ApiError(404, NOT_FOUND, "Kniha " + bookId + " není vypůjčena.");
        }
        return borrow;
    }

    private static Borrow findBorrow(User user, int bookId) {
        for (Borrow borrow : user.borrows) {
            if (borrow.bookId == bookId) return borrow;
        }
        return null;
    }

    /**
     * Validates a cover's book id, giving 404 for books outside the catalogue.
     */
    private static int book(String id) {
        int bookId = Integer.parseInt(id);
        if (!BookFiles.CATALOGUE.containsKey(bookId)) throw new ApiError(404, NOT_FOUND, "Kniha " + id + " neexistuje.");
        return bookId;
    }

    /** The RSAKeyValue XML CryptographyHelper writes: unsigned big-endian Base64 modulus and exponent. */
    static PublicKey rsaKeyValue(String xml) {
        // A null key is matched as an empty string, so it gives the 400 below instead of a
        // NullPointerException.
        Matcher modulus = Pattern.compile("<Modulus>([^<]+)</Modulus>").matcher(xml == null ? "" : xml);
        Matcher exponent = Pattern.compile("<Exponent>([^<]+)</Exponent>").matcher(xml == null ? "" : xml);
        if (!modulus.find() || !exponent.find()) {
            throw new ApiError(400, BAD_REQUEST, "Klíč není RSAKeyValue.");
        }
        try {
            // Signum 1 reads the bytes as unsigned, so a modulus whose top bit is set does not
            // become negative; "AQAB" decodes to 01 00 01, the exponent 65537.
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Base64.getDecoder().decode(modulus.group(1))),
                    new BigInteger(1, Base64.getDecoder().decode(exponent.group(1)))));
        } catch (Exception error) {
            throw new ApiError(400, BAD_REQUEST, "Neplatný klíč: " + error);
        }
    }

    private static Matcher match(String request, String pattern) {
        // The pattern is compiled on every call, and it must match the whole request line, not
        // just a part of it.
        Matcher m = Pattern.compile(pattern).matcher(request);
        return m.matches() ? m : null;
    }

    /** A query value, percent-decoded with '+' kept (the app puts Base64 device ids in unencoded). */
    private static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                // '+' is turned into %2B before decoding, so it stays '+' instead of becoming a
                // space: "deviceId=ab+c%3D" gives "ab+c=". The first pair with the name wins; a
                // pair without '=' or with an empty name is ignored.
                return URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String formValue(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                // Unlike queryParameter, '+' decodes to a space here, as form encoding requires;
                // submitLogin sends a real '+' as %2B.
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static <T> T body(HttpExchange ex, Class<T> type) throws IOException {
        // Gson gives null for an empty body, which becomes 400; malformed JSON throws
        // JsonSyntaxException and ends as a 500.
        T value = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), type);
        if (value == null) throw new ApiError(400, BAD_REQUEST, "Chybí tělo požadavku.");
        return value;
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        // Always status 200; a bare string is sent as a quoted JSON string.
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void empty(HttpExchange ex) throws IOException {
        send(ex, 200, null, new byte[0]);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        // HttpExchange takes -1 as "no body"; 0 would mean a chunked body of unknown length.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static Date inDays(int days) {
        // Counts from now in the default time zone and keeps the time of day: inDays(30) falls 30
        // calendar days later at the same clock time.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }
}
