// Stand-in for the Google Mobile Ads SDK (its API is not served here): only the members this app calls,
// written from its callers. No ad is ever loaded or shown; every load reports "no fill".
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return domain + " " + code + ": " + message;
    }
}
