/*
 * Opens files of one borrowed book from its directory as streams, decrypting all but a few EPub
 * assets. The constructor reads the book's metadata JSON and decrypts its encrypted symmetric key
 * with the device private key from CryptographyHelper. That key and the metadata IV then drive the
 * book file streams. EPub requests arrive as file URIs or Files, are reduced to a lowercased path
 * relative to the book directory, checked to stay inside it, and returned raw or through
 * decryptedBookStream. The metadata stream prefers a separate metadata directory that has its own
 * key and IV.
 */
package cz.melleza.grada.ebookreader.services;

import android.content.Context;

import com.google.gson.stream.JsonReader;

import cz.melleza.grada.ebookreader.rest.entities.BookMetadata;
import cz.melleza.grada.ebookreader.rest.gson.GsonFactory;
import cz.melleza.grada.ebookreader.tools.CryptographyHelper;
import cz.melleza.grada.ebookreader.rest.BookportConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EPubService
{
    Context cntx;
    /**
     * Parsed once in the constructor; its IV pairs with aesKey for every PDF and EPub file
     * decryption.
     */
    BookMetadata metadata;
    /**
     * Decrypted once in the constructor; getMetadataStream may use another key locally but never
     * replaces this one.
     */
    byte[] aesKey;
    int bookId;

    /**
     * The metadata read and the key decryption both happen here, so their errors surface at
     * construction instead of on the first stream request.
     */
    public EPubService(Context cntx, int bookId)
            throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchPaddingException
    {
        this.cntx = cntx;
        this.bookId = bookId;

        try (JsonReader reader = new JsonReader(new FileReader(new File(BorrowedBooksService.getBookDirectory(cntx, bookId),BookportConstants.METADATA_FILE_NAME))))
        {
            metadata = GsonFactory.getGson().fromJson(reader, BookMetadata.class);
        }

        Key privateKey = CryptographyHelper.getPrivateKey(cntx);

        aesKey = CryptographyHelper.decryptRSASymettricalKey(metadata.getEncryptedSymetricalKey(), privateKey);
    }

    public InputStream getEPubFileStream(File file) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidAlgorithmParameterException, SignatureException, NoSuchProviderException, URISyntaxException {
        String uri = file.getAbsoluteFile().toString()
                .replace(BorrowedBooksService.getBookDirectory(cntx, bookId).getAbsolutePath(), "file://book/");
        return getEPubFileStream(uri);
    }

    /**
     * Takes a name relative to the book directory, not a URI; no scheme is stripped and the file
     * is always decrypted.
     */
    public InputStream getPDFFileStream(String uri) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidAlgorithmParameterException, SignatureException, NoSuchProviderException, URISyntaxException
    {
        File bookDir = BorrowedBooksService.getBookDirectory(cntx, bookId);
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(resolveInBookDirectory(bookDir, uri)));
        return CryptographyHelper.decryptedBookStream(aesKey, metadata.getIV(), bis);
    }

    public InputStream getEPubFileStream(String uri) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidAlgorithmParameterException, SignatureException, NoSuchProviderException, URISyntaxException
    {
        String fileName = getUriWithoutScheme(uri);
        String normalizedFileName = fileName.replaceFirst("^book/", "");

        File bookDir = BorrowedBooksService.getBookDirectory(cntx, bookId);

        File bookFile = resolveInBookDirectory(bookDir, normalizedFileName);

        // The asset check looks at the URI, not the resolved file, so matching styles, fonts and
        // listed icons skip decryption.
        if(isBookFileUnencrypted(uri))
           return new FileInputStream(bookFile);

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(bookFile));
        return CryptographyHelper.decryptedBookStream(aesKey, metadata.getIV(), bis);
    }

    public InputStream getMetadataStream()
            throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidAlgorithmParameterException, SignatureException, NoSuchProviderException, URISyntaxException
    {
        File bookDir = BorrowedBooksService.getBookDirectory(cntx, bookId);
        File bookMetadataDir = BorrowedBooksService.getBookMetadataDirectory(cntx, bookId);
        File fileName = new File(bookMetadataDir,"metadata");
        // Locals shadow the fields so a separate metadata key cannot overwrite the book key the
        // other methods use.
        byte[] aesKey = this.aesKey;
        BookMetadata metadata = this.metadata;

        // Metadata in the separate metadata directory comes with its own key
        if (fileName.exists())
        {
            // The JSON here supplies the separate copy's encrypted key and IV; the file decrypted
            // below is the "metadata" file beside it.
            try (JsonReader reader = new JsonReader(new FileReader(new File(BorrowedBooksService.getBookMetadataDirectory(cntx, bookId),BookportConstants.METADATA_FILE_NAME))))
            {
                metadata = GsonFactory.getGson().fromJson(reader, BookMetadata.class);
            }

            Key privateKey = CryptographyHelper.getPrivateKey(cntx);
            aesKey = CryptographyHelper.decryptRSASymettricalKey(metadata.getEncryptedSymetricalKey(), privateKey);
        }
        else
        {
            // Otherwise the book directory's "metadata" file is decrypted with the constructor's
            // key and IV.
            fileName = new File(bookDir,"metadata");
        }

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName));
        return CryptographyHelper.decryptedBookStream(aesKey, metadata.getIV(), bis);
    }

    /**
     * Returns bookDir/name only when its canonical path is bookDir itself or lies beneath it, else
     * throws IOException: "../8/a" under books/7 becomes books/8/a and is refused. Adding the
     * separator stops a sibling such as books/70 from passing the prefix test for books/7.
     */
    private static File resolveInBookDirectory(File bookDir, String name) throws IOException {
        File file = new File(bookDir, name);
        String basePath = bookDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();

        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator))
            throw new IOException("File is outside of the book directory: " + name);

        return file;
    }

    private String getUriWithoutScheme(String uri) throws URISyntaxException {
        String uriWithoutScheme = new URI(uri).getSchemeSpecificPart();

        if(uriWithoutScheme.startsWith("//"))
           uriWithoutScheme = uriWithoutScheme.substring(2);
        else if(uriWithoutScheme.startsWith("//"))
            uriWithoutScheme = uriWithoutScheme.substring(1);

        return uriWithoutScheme.toLowerCase();
    }

    // Styles, fonts and reader UI icons are stored without encryption
    public boolean isBookFileUnencrypted(String uri) throws URISyntaxException {
        String uriWithoutScheme = getUriWithoutScheme(uri);

        Pattern pattern = Pattern.compile("(styles/.+)|(fonts/.+)|(images/ic_hilight.png)|(images/ic_note.png)|(images/ic_search.png)|(images/ic_share.png)");

        Matcher matcher = pattern.matcher(uriWithoutScheme);

        return matcher.find();
    }

    /**
     * Returns the folder's direct entries as absolute paths in listFiles order, which is
     * unspecified; each can be passed to getEPubFileStream(File).
     */
    public List<String> getEpubFolderFiles(String folderName) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidAlgorithmParameterException, SignatureException, NoSuchProviderException, URISyntaxException {

        File folder = resolveInBookDirectory(BorrowedBooksService.getBookDirectory(cntx, bookId), folderName);

        List<String> fileNames = new ArrayList<>();
        File[] files = folder.listFiles();

        // A folder that does not exist, or a file in its place, has no entries.
        if(files == null)
        {
            return fileNames;
        }

        for(File file : files)
        {
            fileNames.add(file.getAbsolutePath());
        }

        return fileNames;
    }
}
