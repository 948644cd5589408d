package com.garnevia.laguiwanfalsoffline;

public final class RequestCodeGenerator {
    private static int code;

    private RequestCodeGenerator() {
    }

    public static synchronized int next() {
        return ++code;
    }
}
