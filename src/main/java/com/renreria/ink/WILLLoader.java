package com.renreria.ink;

import android.util.Log;

/**
 * Loads WILL libraries to the java runtime.
 */
public class WILLLoader {
    /**
     * System property key to customize from which location WILL should be loaded.
     */
    public static final String WILL_LIBRARY_PATH = "will.library.path";

    /**
     * Sets path which should be used for loading WILL.
     * @param fullLibraryPath Path used for loading WILL.
     */
    public static void setLibraryPath(String fullLibraryPath){
        System.setProperty(WILL_LIBRARY_PATH, fullLibraryPath);
    }

    /**
     * Uses the path in the system property if it is set; otherwise loads "InkingEngine" by library
     * name. It must run before any native method of WILL is called.
     */
    public static void loadLibrary(){
        boolean libLoaded = false;

        String libraryPath = System.getProperty(WILL_LIBRARY_PATH);
        if (libraryPath != null) {
            // a custom location, once set, is not followed by the default library even if it fails
            libLoaded = true;
            try{
                Runtime.getRuntime().load(libraryPath);
            } catch (UnsatisfiedLinkError e) {
                Log.e("WILL", "Failed to load WILL from custom location: " + libraryPath);
                e.printStackTrace();
            }
        }

        if (!libLoaded) {
            Log.i("WILL", "Loading InkingEngine...");
            // Unlike the custom path, a failure here throws UnsatisfiedLinkError to the caller, so
            // the success line is logged only after a real load.
            Runtime.getRuntime().loadLibrary("InkingEngine");
            Log.i("WILL", "Loading InkingEngine... success.");
        }
    }
}
