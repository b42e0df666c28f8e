/*
 * Serves Picasso image loads from files in a cache directory, each named by the last segment of
 * the URI path. load returns the cached file when it exists; otherwise it fetches the URI with
 * OkHttp, writes the body to that file, then opens the file. Two URIs ending in the same file name
 * share one cache file.
 */
package cz.melleza.grada.ebookreader.tools;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

public class PicasoDiskCacheDownloader implements Downloader {

    private final OkHttpClient mClient;
    private final File mCacheDir;

    public PicasoDiskCacheDownloader(OkHttpClient client, File cacheDir) {
        mClient = client;
        mCacheDir = cacheDir;
    }

    protected final OkHttpClient getClient() {
        return mClient;
    }

    /**
     * A path of /covers/123.jpg uses the file 123.jpg. Status 300 and above throws
     * ResponseException after the body is closed; networkPolicy is only passed into that
     * exception.
     */
    @Override
    public Response load(Uri uri, int networkPolicy)
            throws IOException {
        String uriPath = uri.getPath();

        String[] uriParts = uriPath.split("/");

        String fileName = uriParts[uriParts.length-1];
        if(isImageCached(fileName)){
            return createResponseFromCachedImage(fileName);
        }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(uri.toString());

        okhttp3.Response response = mClient.newCall(builder.build()).execute();
        int responseCode = response.code();
        if (responseCode >= 300) {
            response.body().close();
            throw new ResponseException(responseCode + " " + response.message(), networkPolicy,
                    responseCode);
        }

        try {
            cacheImage(response, fileName);
        } finally {
            response.body().close();
        }

        return createResponseFromFirstlyCachedImage(fileName);
    }

    /**
     * Writes only when the file is absent, so an existing file is kept unchanged.
     */
    private void cacheImage(okhttp3.Response response, String fileName) throws IOException {
        File cacheFile = new File(mCacheDir, fileName);
        // The cache directory may not exist yet, so it is created before the file.
        cacheFile.getParentFile().mkdirs();

        if(!cacheFile.exists()) {
            cacheFile.createNewFile();
            OutputStream output = new FileOutputStream(cacheFile);
            ResponseBody body = response.body();
            try {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = (body.byteStream().read(buffer))) != -1) {
                    output.write(buffer, 0, length);
                }
            } catch (IOException e) {
                // A download cut off midway leaves no file, so the next load fetches it again.
                cacheFile.delete();
                throw e;
            } finally {
                output.flush();
                output.close();
            }
        }
    }

    private Response createResponseFromFirstlyCachedImage(String fileName) throws FileNotFoundException {
        return createResponseFromCachedImage(fileName, true);
    }

    private Response createResponseFromCachedImage(String fileName) throws FileNotFoundException {
        return createResponseFromCachedImage(fileName, false);
    }

    /**
     * The second Response argument is the from-cache flag, true only when no network fetch
     * happened, and the content length is the file size.
     */
    private Response createResponseFromCachedImage(String fileName, boolean wasLoadedFromNetwork) throws FileNotFoundException {
        File imageFile = new File(mCacheDir, fileName);
        FileInputStream inputStream = new FileInputStream(imageFile);
        return new Response(inputStream, !wasLoadedFromNetwork, imageFile.length());
    }

    private boolean isImageCached(String fileName) {
        File imageFile = new File(mCacheDir, fileName);
        return imageFile.exists();
    }

    /**
     * Nothing is released here; the OkHttp client is left open.
     */
    @Override
    public void shutdown() {
    }
}
