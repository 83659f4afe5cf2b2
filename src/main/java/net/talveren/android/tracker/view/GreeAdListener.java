package net.talveren.android.tracker.view;

import net.talveren.android.tracker.utility.GreeApiRequest;

/**
 * Told when an ad view has its ad ready, or why it has none.
 */
public interface GreeAdListener {

    void onLoadAdSuccess(GreeAdView adView);

    /**
     * The reason comes as a GreeApiRequest.ErrorCode.
     */
    void onLoadAdFail(GreeAdView adView, GreeApiRequest.ErrorCode errorCode);
}
