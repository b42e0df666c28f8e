// Stand-in for the library server's book files (not the real service): the sample catalogue and the packing of a book file.
package cz.melleza.grada.ebookreader.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import cz.melleza.grada.ebookreader.rest.BookportConstants;
import cz.melleza.grada.ebookreader.rest.entities.BookInfo;
import cz.melleza.grada.ebookreader.rest.entities.BookMetadata;
import cz.melleza.grada.ebookreader.rest.entities.EpubMetadata;
import cz.melleza.grada.ebookreader.rest.entities.TextDocument;
import cz.melleza.grada.ebookreader.rest.entities.ToCItem;
import cz.melleza.grada.ebookreader.tools.entities.SearchIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The books the stand-in lends and the book files it sends. A book file is a 4-byte little-endian
 * length, the BookMetadata JSON (AES key encrypted for the device's public key, IV, signature of
 * the payload) and the zip payload whose files are AES/CBC encrypted, except those EPubService
 * reads unencrypted. The signature is made with this stand-in's own key, so the app's check
 * against the real server's key refuses it.
 */
public class BookFiles {
    public static final int EPUB_BOOK_ID = 101;
    public static final int PDF_BOOK_ID = 102;
    public static final int SHORT_EPUB_BOOK_ID = 103;

    /** The server's JSON: the same conventions the app's GsonFactory reads, without Android classes. */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .setDateFormat(BookportConstants.DATE_FORMAT)
            .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                @Override
                public void write(JsonWriter out, byte[] value) throws IOException {
                    out.value(Base64.getEncoder().encodeToString(value));
                }

                @Override
                public byte[] read(JsonReader in) throws IOException {
                    return Base64.getDecoder().decode(in.nextString());
                }
            }.nullSafe())
            .create();

    /** The files EPubService serves without decrypting (its isBookFileUnencrypted pattern). */
    static final Pattern UNENCRYPTED = Pattern.compile("(styles/.+)|(fonts/.+)|(images/ic_hilight.png)|(images/ic_note.png)|(images/ic_search.png)|(images/ic_share.png)");

    private static final SecureRandom RANDOM = new SecureRandom();
    private static KeyPair signingKey;

    /** A catalogue entry: its book-list data and its content under stubdata/book-ID/. */
    public static class Book {
        public final BookInfo info;
        final List<String> files;

        Book(int id, String format, String title, String subtitle, String authors, String isbn, int year, String annotation, String... files) {
            info = new BookInfo();
            info.setId(id);
            info.setEBookFormat(format);
            info.setTitle(title);
            info.setSubtitle(subtitle);
            info.setOriginalTitle(title);
            info.setAuthors(authors);
            info.setIsbn(isbn);
            info.setPublisher("Nakladatelství Ukázka");
            info.setBrand("Ukázka");
            info.setPublishDate(new GregorianCalendar(year, 2, 1).getTime());
            info.setShortAnnotation(annotation);
            this.files = List.of(files);
        }

        public boolean isPdf() {
            return BookportConstants.PDF_BOOK_FORMAT.equals(info.getEBookFormat());
        }
    }

    public static final Map<Integer, Book> CATALOGUE = new LinkedHashMap<>();

    static {
        add(new Book(EPUB_BOOK_ID, "1", "Cesta na Sněžku", "Povídka pro malé turisty", "Eliška Horáková", "978-80-000-0101-1", 2021,
                "<p>Tereza s dědečkem vyrážejí z mlhavého údolí na <b>nejvyšší horu</b>.</p>",
                "text/chapter-1.html", "text/chapter-2.html", "text/chapter-3.html", "styles/book.css"));
        add(new Book(PDF_BOOK_ID, BookportConstants.PDF_BOOK_FORMAT, "Hvězdná obloha", "Malý atlas", "Pavel Kratochvíl", "978-80-000-0102-8", 2019,
                "<p>Souhvězdí, která uvidíte i z města.</p>"));
        add(new Book(SHORT_EPUB_BOOK_ID, "1", "Kocour na střeše", null, "Marie Veselá", "978-80-000-0103-5", 2022,
                "<p>Krátká povídka o kocourovi Bubákovi.</p>",
                "text/chapter-1.html", "styles/book.css"));
    }

    private static void add(Book book) {
        CATALOGUE.put(book.info.getId(), book);
    }

    /** A packed book file: its JSON header and its zip payload. */
    public static class Packed {
        public final BookMetadata metadata;
        public final byte[] header;
        public final byte[] payload;

        Packed(BookMetadata metadata, byte[] payload) {
            this.metadata = metadata;
            this.header = GSON.toJson(metadata).getBytes(StandardCharsets.UTF_8);
            this.payload = payload;
        }

        /** The bytes the app downloads: little-endian header length, header, payload. */
        public byte[] file() {
            ByteBuffer bb = ByteBuffer.allocate(4 + header.length + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            return bb.putInt(header.length).put(header).put(payload).array();
        }
    }

    public static byte[] resource(String path) {
        try (InputStream in = BookFiles.class.getResourceAsStream("/stubdata/" + path)) {
            if (in == null) {
                throw new IllegalArgumentException("No sample file " + path);
            }
            return in.readAllBytes();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The plain files of a book's payload, its "metadata" (and "searchindex" of a PDF) included. */
    public static Map<String, byte[]> content(Book book, Date leaseExpiryDate) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        EpubMetadata metadata = new EpubMetadata();
        metadata.setName(book.info.getTitle());
        metadata.setLeaseExpiryDate(leaseExpiryDate);
        metadata.setTextDocuments(new ArrayList<>());
        metadata.setToC(new ArrayList<>());
        String dir = "book-" + book.info.getId() + "/";

        if (book.isPdf()) {
            // Pages are 0-based indexes into textDocuments, as the PDF reader counts them: the
            // page images in order, a ToC entry naming each page's image, and a search index of
            // the words on each page. The images are numbered from 1 (page-1.png is page 0).
            String[] pages = new String(resource(dir + "pages.txt"), StandardCharsets.UTF_8).split("(?m)^---\\s*$");
            HashMap<String, List<Integer>> index = new HashMap<>();
            for (int page = 0; page < pages.length; page++) {
                String name = "pages/page-" + (page + 1) + ".png";
                files.put(name, resource(dir + name));
                metadata.getTextDocuments().add(textDocument(name, page, page));
                String text = pages[page].trim();
                metadata.getToC().add(tocItem(text.split("\n")[0], name, 1));
                for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                    if (word.length() > 1) {
                        List<Integer> wordPages = index.computeIfAbsent(word, w -> new ArrayList<>());
                        if (!wordPages.contains(page)) {
                            wordPages.add(page);
                        }
                    }
                }
            }
            SearchIndex searchIndex = new SearchIndex();
            searchIndex.setIndex(index);
            files.put("searchindex", GSON.toJson(searchIndex).getBytes(StandardCharsets.UTF_8));
        } else {
            // Segment ranges and ToC come from the documents: <h1> starts a chapter entry, <h2> a
            // child entry aimed at the segment that follows it.
            Pattern parts = Pattern.compile("<h([12])[^>]*>(.*?)</h\\1>|id=\"segment-(\\d+)\"");
            for (String name : book.files) {
                byte[] data = resource(dir + name);
                files.put(name, data);
                if (!name.startsWith("text/")) {
                    continue;
                }
                TreeSet<Integer> segments = new TreeSet<>();
                ToCItem pendingChild = null;
                Matcher m = parts.matcher(new String(data, StandardCharsets.UTF_8));
                while (m.find()) {
                    if (m.group(3) != null) {
                        segments.add(Integer.parseInt(m.group(3)));
                        if (pendingChild != null) {
                            pendingChild.setTarget(name + "#segment-" + m.group(3));
                            pendingChild = null;
                        }
                    } else if (m.group(1).equals("1")) {
                        metadata.getToC().add(tocItem(m.group(2), name, 1));
                    } else {
                        List<ToCItem> chapters = metadata.getToC();
                        pendingChild = tocItem(m.group(2), name, 2);
                        chapters.get(chapters.size() - 1).getChildren().add(pendingChild);
                    }
                }
                metadata.getTextDocuments().add(textDocument(name, segments.first(), segments.last()));
            }
        }
        files.put("metadata", GSON.toJson(metadata).getBytes(StandardCharsets.UTF_8));
        return files;
    }

    private static TextDocument textDocument(String name, int min, int max) {
        TextDocument document = new TextDocument();
        document.setName(name);
        document.setMinSegment(min);
        document.setMaxSegment(max);
        return document;
    }

    private static ToCItem tocItem(String name, String target, int level) {
        ToCItem item = new ToCItem();
        item.setName(name);
        item.setTarget(target);
        item.setLevel(level);
        item.setChildren(new ArrayList<>());
        return item;
    }

    /**
     * Encrypts the files with a new AES key and IV, zips them under lower-case names, signs the
     * zip and encrypts the AES key for the device's public key (RSA/PKCS1).
     */
    public static Packed pack(Map<String, byte[]> files, PublicKey deviceKey) {
        try {
            byte[] aesKey = new byte[32];
            byte[] iv = new byte[16];
            RANDOM.nextBytes(aesKey);
            RANDOM.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");

            ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    String name = file.getKey().toLowerCase();
                    byte[] data = file.getValue();
                    if (!UNENCRYPTED.matcher(name).find()) {
                        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
                        data = aes.doFinal(data);
                    }
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(data);
                    zip.closeEntry();
                }
            }
            byte[] payload = zipBytes.toByteArray();

            Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initSign(signingKey().getPrivate());
            signature.update(payload);

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, deviceKey);

            BookMetadata metadata = new BookMetadata();
            metadata.setEncryptedSymetricalKey(rsa.doFinal(aesKey));
            metadata.setIV(iv);
            metadata.setSignature(signature.sign());
            return new Packed(metadata, payload);
        } catch (GeneralSecurityException | IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** This stand-in's own signing key, made once per process; the app has no copy of it. */
    public static synchronized KeyPair signingKey() throws GeneralSecurityException {
        if (signingKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = generator.generateKeyPair();
        }
        return signingKey;
    }
}
