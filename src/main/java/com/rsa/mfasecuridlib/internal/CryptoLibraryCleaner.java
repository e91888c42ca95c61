/*
 * Removes a fixed set of native libraries, jar and dex files, plus libcryptocme.sig, from the
 * app's private files directory, skipping any that are absent.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import java.io.File;

public final class CryptoLibraryCleaner {

    public static final String[] cryptoLibraryFiles = {
        "libccme_asym.so",
        "libccme_base.so",
        "libcryptocme.so",
        "libncm_fips140.so",
        "jcmandroidfips.jar",
        "jcmandroidfips.dex",
    };

    public static void deleteCryptoLibraries(Context context) {
        for (String filename : cryptoLibraryFiles) {
            deleteFile(context, filename);
        }
        deleteFile(context, "libcryptocme.sig");
    }

    public static boolean deleteFile(Context context, String filename) {
        File file = new File(context.getFilesDir().getAbsolutePath(), filename);
        // true means the file was present and a delete was attempted; false means nothing was
        // there.
        if (file.exists()) {
            file.delete();
            return true;
        } else {
            return false;
        }
    }
}
