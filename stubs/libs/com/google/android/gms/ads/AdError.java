// Stand-in for play-services-ads' AdError: takes the code, message and domain; nothing reads them, so
// none is kept.
package com.google.android.gms.ads;

public class AdError {

    public AdError(int code, String message, String domain) {
    }
}
