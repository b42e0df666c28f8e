/*
 * Helpers for app storage: a private preview-images directory, recursive deletion, stream copying,
 * and zip extraction into a directory.
 */
package cz.melleza.grada.ebookreader.tools;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileTools {

    private static final String PREVIEW_IMAGES_FOLDER = "PreviewImages";

    /**
     * Context.getDir creates the directory when it does not exist yet.
     */
    public File getPreviewImagesFolder(Context context) {
        return context.getDir(PREVIEW_IMAGES_FOLDER, Context.MODE_PRIVATE);
    }

    public void deleteImagePreview(Context context, String fileName) {
        File toDelete = new File(getPreviewImagesFolder(context), fileName);

        toDelete.delete();
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; the results of delete are not checked.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Reads until end of stream and returns the byte count; neither stream is flushed or closed
     * here.
     */
    public long copy(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[0x1000]; // 4K
        long total = 0;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    /**
     * Entry names are lowercased, so Images/A.PNG is written as images/a.png, and existing files
     * are overwritten. Returns true or throws, and both the zip stream and the caller's stream are
     * closed in either case.
     */
    public boolean unpackZip(InputStream is, File targetDirectory) throws IOException {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(is);
            // The trailing separator keeps a sibling such as /data/out2 from passing the prefix
            // check for /data/out.
            String targetRoot = targetDirectory.getCanonicalPath() + File.separator;
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName().toLowerCase();

                if (!entry.isDirectory()) {
                    File targetFile = new File(targetDirectory, name);

                    String path = targetFile.getCanonicalPath();
                    // reject entries that would be written outside the target directory
                    if (!path.startsWith(targetRoot))
                        throw new IOException("Zip entry outside of target directory: " + name);
                    // Splits the canonical path at its last slash, so /data/out/images/a.png gives
                    // directory /data/out/images and name a.png.
                    String tempName = path.substring(path.lastIndexOf("/") + 1);
                    String tempPath = path.substring(0, path.lastIndexOf("/"));

                    File directory = new File(tempPath);
                    directory.mkdirs();
                    File file = new File(tempPath, tempName);
                    file.createNewFile();

                    try (FileOutputStream targetOutputStream = new FileOutputStream(new File(directory, tempName))) {
                        byte[] buffer = new byte[16384];
                        int n;
                        while ((n = zis.read(buffer)) > 0) {
                            targetOutputStream.write(buffer, 0, n);
                        }
                    }
                } else {
                    File directory = new File(targetDirectory, name);
                    directory.mkdir();
                }
            }
            return true;
        } finally {
            if (zis != null)
                zis.close();

            if (is != null)
                is.close();
        }
    }
}
