/*
 * Returns an id for the app installation. On the first call it writes a random UUID to a file, and
 * it reads the file back and caches the value after that. The id lasts across restarts but not
 * past cleared app data or a reinstall, which remove the file.
 */
package com.torbelor.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

// A random id made on the first call after install and kept in the file INSTALLATION of the app's files dir.
public class InstallationIdentifier {

    private static final String INSTALLATION = "INSTALLATION";
    /**
     * Caches the id for the process; it is filled once by id().
     */
    private static String sID = null;

    /**
     * The method is synchronized, so two first calls cannot both create the file.
     */
    public static synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                // The file is written only when absent, so an existing id is never replaced.
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sID = readInstallationFile(installation);
            } catch (IOException e) {
                // Any I/O failure surfaces as an unchecked RuntimeException that wraps the
                // IOException.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        FileInputStream in = new FileInputStream(installation);
        try {
            // Sized from the file length; a UUID written by this class is 36 bytes.
            byte[] bytes = new byte[(int) installation.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                // Stops at end of file and decodes only the bytes actually read.
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, "UTF-8");
        } finally {
            in.close();
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            // Stores the 36-character text form of a random UUID, for example 8-4-4-4-12 hex
            // groups with dashes.
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
