/*
 * Static file helpers for a local database directory, for moving a directory's files, for
 * URL-encoding names and for recursive deletion. moveDirectory calls the private moveFile once per
 * entry of the source directory. Copy failures are logged through Logger rather than thrown, so a
 * caller gets no signal that a move was partial.
 */
package com.renreria.cloud.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CloudUtils {

    /**
     * Resets a LOCK file inside the given directory: it deletes any existing one, creates the
     * directory tree and then creates a fresh empty LOCK. It returns the absolute path of the
     * directory. IO errors are only printed, so the path is returned even when the lock could not
     * be created.
     */
    public static String getCloudDbName(String dbPathName) {

        File db = new File(dbPathName);
        // The leading slash is still resolved as a child of db, giving dbPathName/LOCK.
        File lockFile = new File(db, "/LOCK");

        if (lockFile.exists()) {
            lockFile.delete();
        }


        try {
            db.mkdirs();
            lockFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return db.getAbsolutePath();

    }

    /**
     * Copies the file in 1 KB chunks and then deletes the source. Open or copy failures are only
     * logged, and the source is then kept.
     */
    private static void moveFile(String inputPath, String inputFile, String outputPath) {

        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;

        try {
            //create output directory if it doesn't exist
            File dir = new File(outputPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }


            in = new FileInputStream(inputPath + File.separator + inputFile);
            out = new FileOutputStream(outputPath + File.separator + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            copied = true;
        } catch (FileNotFoundException e) {
            Logger.loge(CloudUtils.class, e.getMessage());
        } catch (IOException e) {
           Logger.loge(CloudUtils.class, e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                // A close failure clears the flag, so the source is kept whenever the written data
                // may be incomplete.
                copied = false;
            }

            // delete the original file
            if (copied) {
                new File(inputPath + File.separator + inputFile).delete();
            }
        }
    }

    /**
     * Handles only the top level: each name from src.list is passed to moveFile, and src itself is
     * not removed. A src that is not a directory does nothing. mkdir creates only the last level
     * of dest.
     */
    public static void moveDirectory(File src, File dest) {
        if (src.isDirectory()) {

            //if directory not exists, create it
            if (!dest.exists()) {
                dest.mkdir();
            }

            //list all the directory contents
            String files[] = src.list();

            for (int i = 0; i < files.length; i++) {
                CloudUtils.moveFile(src.getAbsolutePath(), files[i], dest.getAbsolutePath());
            }
        }
    }

    /**
     * Encodes with UTF-8 as URLEncoder does for form data, so "my file.db" becomes "my+file.db".
     * UTF-8 is always supported by the platform, so the catch is not reached in practice.
     */
    public static String encodeFilename(String toEncode) {
        try {
            return URLEncoder.encode(toEncode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 is an unknown encoding!?");
        }
    }

    /**
     * Deletes children depth-first and then the path itself. It returns only the result of that
     * final delete, which is false if the path did not exist or a child could not be removed. A
     * plain file also works, since listFiles returns null for it.
     */
    public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files != null) {
                for(File file: files) {
                    if(file.isDirectory()) {
                        deleteDirectory(file);
                    }
                    else {
                        file.delete();
                    }
                }
            }
        }
        return(path.delete());
    }

}
