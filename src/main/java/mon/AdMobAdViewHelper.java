package mon;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jalrovan.worldstockmarket.gf.R;

/**
 * Puts one banner AdView into the given container and forwards the host's lifecycle to it.
 */
public class AdMobAdViewHelper {

    private final Context context;
    private final ViewGroup container;
    private AdView adView;

    public AdMobAdViewHelper(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    /**
     * Replaces the container's content with a new banner and loads an ad into it.
     */
    public void refresh() {
        if (adView != null) adView.destroy();
        adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(context.getString(R.string.admob_banner_ad_unit_id));
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void pause() {
        if (adView != null) adView.pause();
    }

    public void resume() {
        if (adView != null) adView.resume();
    }

    public void destroy() {
        if (adView != null) adView.destroy();
    }
}
