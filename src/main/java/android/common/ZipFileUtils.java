/*
 * Streams a zip file entry by entry into a folder, creating folders as needed and logging rather
 * than throwing on read or write errors.
 */
package android.common;

import android.common.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFileUtils {
    /** Extracts every entry that resolves inside destDir, keeping the entries' folders; failures are logged. */
    public static void unzip(File zipFile, File destDir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                // Skips entries whose canonical path is not inside destDir, such as names using
                // "../"; the added separator also rejects a sibling folder whose name begins with
                // destDir's.
                if (!target.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int length;
                    // ZipInputStream.read returns -1 at the end of the current entry, not the
                    // archive.
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                }
            }
        } catch (IOException e) {
            Logger.error("ZipFileUtils", "Failed to unzip " + zipFile, e);
        }
    }
}
