// Stand-in for play-services-ads' AdSize: the sizes the app asks for; nothing is shown in them.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    @Deprecated
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
