package android.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtility {
    /** Joins a folder and a name with exactly one separator. */
    public static String combinePath(String dir, String name) {
        if (dir.endsWith(File.separator)) {
            dir = dir.substring(0, dir.length() - 1);
        }
        if (name.startsWith(File.separator)) {
            name = name.substring(1);
        }
        return dir + File.separator + name;
    }

    public static void copyFile(File src, File dst) throws IOException {
        copyFile(new FileInputStream(src), dst);
    }

    /** Writes the stream into the file, making its folder, and closes the stream. */
    public static void copyFile(InputStream in, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
    }

    /** Deletes the file; a missing file is not an error. */
    public static void deleteFile(String path) throws IOException {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + path);
        }
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void deleteFileOrDirectory(String path) throws IOException {
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDirectory(child.getPath());
            }
        }
        deleteFile(path);
    }

    /** The file's bytes, or null when it cannot be read. */
    public static byte[] getFileBytes(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveFile(String path, InputStream in) throws IOException {
        copyFile(in, new File(path));
    }

    public static void saveFile(String path, byte[] data) throws IOException {
        copyFile(new ByteArrayInputStream(data), new File(path));
    }

    /** Reads the stream as UTF-8 text and closes it. */
    public static String convertInputStreamToString(InputStream in) throws IOException {
        try (InputStream input = in) {
            return StreamUtility.readStream(input);
        }
    }
}
