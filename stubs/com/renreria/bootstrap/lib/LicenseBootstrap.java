// Stand-in for the licence library the app sets up before using the smart-pad library. No licence
// is ever accepted: initLicense always refuses. readFully reads a stream to its end.
package com.renreria.bootstrap.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicenseBootstrap {

    public static void initLicense(Context context, byte[] license) throws LicenseTokenException {
        throw new LicenseTokenException("Licence refused");
    }

    public static byte[] readFully(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = input.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
