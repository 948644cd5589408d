package com.garnevia.laguiwanfalsoffline;

public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    public static boolean isNetworkAvailable() {
        return false;
    }
}
