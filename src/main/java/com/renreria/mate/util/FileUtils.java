package com.renreria.mate.util;

import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {

    private static final long MINIMUM_STORAGE_SPACE = 20 * 1024 * 1024;

    private FileUtils(){

    }

    /**
     * Copies in 1024-byte chunks until the input is exhausted. When the destination does not
     * exist, only its immediate parent directory is created. The input and output streams are both
     * closed in every case, including when the copy throws.
     */
    public static void copy(final InputStream inStream, final File destinationFile) throws IOException {
        OutputStream outStream = null;
        try {
            if (!destinationFile.exists()) {
                File destParent = destinationFile.getParentFile();
                destParent.mkdir();
            }
            outStream = new FileOutputStream(destinationFile);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, count);
            }
            outStream.flush();
        } finally {
            if (inStream != null)
                inStream.close();
            if (outStream != null)
                outStream.close();
        }
    }

    /**
     * Uses the same chunked copy as the file version but writes to any stream. It closes both
     * streams afterwards, including the caller's output stream.
     */
    public static void copy(final InputStream inStream, final OutputStream outStream) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, count);
            }
            outStream.flush();
        } finally {
            if (inStream != null)
                inStream.close();
            if (outStream != null)
                outStream.close();
        }
    }

    /**
     * Creates every missing parent directory and copies from position 0 for the source's full size
     * through FileChannel.transferTo. Close errors are swallowed so they never replace an
     * exception thrown by the copy.
     */
    public static void copy(File src, File dst) throws IOException {
        File dstParent = dst.getParentFile();
        if (dstParent != null)
            dstParent.mkdirs();

        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inStream != null) try {
                inStream.close();
            } catch (IOException e) {
            }
            if (outStream != null) try {
                outStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Holds the whole stream in memory; the buffer grows past its initial capacity as needed, and
     * the input stream is closed by copy.
     */
    public static byte[] readFully(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(10024);
        copy(inStream, outStream);
        return outStream.toByteArray();
    }

    /**
     * Always points to the same temp.jpg at the root of external storage, so each call refers to
     * one shared file.
     */
    public static Uri getTempImageUri() {
        return Uri.fromFile(new File(Environment.getExternalStorageDirectory()
                + File.separator + "temp.jpg"));
    }

    /**
     * Example: for /data/page.png the URI string ends in page.png, and the extension returned is
     * "png".
     */
    public static String getFileExtension(File file) {
        String imageUriString = Uri.fromFile(file).toString();
        return MimeTypeMap.getFileExtensionFromUrl(imageUriString);
    }

    /**
     * The result is null when MimeTypeMap has no entry for the extension; for "png" it is
     * "image/png".
     */
    public static String getFileMimeType(File file) {
        String extension = getFileExtension(file);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
