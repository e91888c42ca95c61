// Stand-in for the crypto toolkit's AndroidFips140Loader (the toolkit is not on any registry).
// The real one loads the native FIPS module shipped as a raw resource; that module can't be had,
// so this reads the resource (it must be there) and marks the module loaded.
package com.rsa.jsafe.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class AndroidFips140Loader {

    private static boolean loaded;

    private AndroidFips140Loader() {
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }

    public static synchronized void load(Context context, int rawResId) {
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // the whole module is read, as a loader would
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the FIPS module resource", e);
        }
        loaded = true;
    }
}
