package com.garnevia.laguiwanfalsoffline;

/**
 * Stand-in for the analytics service, which is not part of this app: events are dropped. The
 * app's calls stay, so a real service can be put in its place.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
    }

    public static void trackEvent(String category, String action, String label) {
    }

    public static void trackUserAction(String category, String action, String label) {
    }
}
