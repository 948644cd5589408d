package com.garnevia.laguiwanfalsoffline;

public final class StorageHelper {
    private StorageHelper() {
    }

    public static boolean isStorageAvailable() {
        return false;
    }
}
