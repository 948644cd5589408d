package com.garnevia.laguiwanfalsoffline;

import android.os.Environment;

public final class StorageHelper {
    private StorageHelper() {
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
