package cz.melleza.grada.ebookreader.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipTools {
    /**
     * Extracts every entry of source into destination with names unchanged, without
     * FileTools.unpackZip's lowercasing. The zip stream is closed at the end, before rejecting an
     * entry and when an entry fails to extract.
     */
    public static void unzipForm(File source, File destination) throws IOException {
        byte[] buf = new byte[16384];
        FileInputStream is = new FileInputStream(source);
        ZipInputStream zis = new ZipInputStream(is);
        // The trailing separator stops a sibling directory sharing the prefix from passing the
        // check.
        String destinationRoot = destination.getCanonicalPath() + File.separator;

        ZipEntry entry = zis.getNextEntry();
        while( entry != null )
        {
            String name = entry.getName();

            if(!entry.isDirectory()) {
                File targetFile = new File(destination, name);
                String path = targetFile.getCanonicalPath();
                // reject entries that would be written outside the destination directory
                if (!path.startsWith(destinationRoot)) {
                    zis.close();
                    throw new IOException("Zip entry outside of target directory: " + name);
                }
                // Splitting on "/" relies on the Unix separator Android uses.
                String tempName = path.substring(path.lastIndexOf("/") + 1);
                String tempPath = path.substring(0, path.lastIndexOf("/"));

                File directory = new File(tempPath);
                directory.mkdirs();
                File file = new File(tempPath, tempName);
                file.createNewFile();

                try (FileOutputStream targetOutputStream = new FileOutputStream(new File(directory, tempName))) {
                    int n;
                    while ((n = zis.read(buf)) > 0) {
                        targetOutputStream.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    zis.close();
                    throw e;
                }
            }
            else {
                // mkdir makes a single level only. Missing parents of files are created by mkdirs
                // above.
                File directory = new File(destination, entry.getName());
                directory.mkdir();
            }
            // get the next entry
            entry = zis.getNextEntry();
        }
        zis.close();
    }
}
