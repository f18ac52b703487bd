/*
 * Gives a ViewDesign a banner strip plus a FrameLayout that fills the rest of the space, with ads
 * driven by a TalbeniaAds instance created in initialize from the view's XML attributes. onCreate
 * builds and places both containers, then loads the banner, interstitial and rewarded ads. A
 * configuration change reloads them, and detaching destroys the ads object. The two callbacks
 * chain the ad types: closing an interstitial can open the rewarded dialog, and completing a
 * reward clears the banner.
 */
package com.talbenia.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talbenia.ads.AdCallback;
import com.talbenia.ads.TalbeniaAds;
import com.talbenia.sdk.Helper;

public abstract class ViewDesignAd extends ViewDesign {
    private TalbeniaAds ads;
    private FrameLayout frame;
    private RelativeLayout bannerContainer;
    /**
     * After an interstitial closes, the rewarded dialog is offered if rewarded ads are enabled.
     */
    private AdCallback interstitialCallback = new AdCallback() {
        @Override public void onClosed() {
            if (ads.isRewarded()) ads.showRewardedDialog();
        }
    };
    private AdCallback rewardedCallback = new AdCallback() {
        @Override public void onCompleted() {
            // Clears the banner container once a reward is completed.
            bannerContainer.removeAllViews();
        }
    };

    public ViewDesignAd(Context context) {
        super(context);
    }

    public ViewDesignAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewDesignAd(Context context, int defStyleAttr) {
        super(context, defStyleAttr);
    }

    @Override protected void initialize(AttributeSet attrs, int defStyleAttr) {
        // Assigned here, during the superclass constructor, which is why ads has no field
        // initializer.
        ads = new TalbeniaAds(getContext());
        ads.setXml(attrs, defStyleAttr);
    }

    public TalbeniaAds ads() {
        return ads;
    }

    protected FrameLayout getFrame() {
        return frame;
    }

    @Override protected void onCreate() {
        super.onCreate();
        if (getId() == 0) Helper.assignId(this);
        frame = new FrameLayout(getContext());
        bannerContainer = new RelativeLayout(getContext());
        bannerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        ads.create(getContext());
        ads.loadBanner(null);
        if (ads.isBanner()) {
            bannerContainer.setBackgroundColor(ads.getBannerColor());
            ads.showBanner(bannerContainer);
        }
        // The container needs an id before the frame's BELOW or ABOVE rule can refer to it.
        Helper.assignId(bannerContainer);

        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        if (ads.getBannerGravity() == Gravity.TOP) bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        else bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(bannerContainer, bannerParams);

        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        // The frame takes the side opposite the banner; e.g. a top banner puts the frame below it,
        // stretched down to the parent's bottom.
        if (ads.getBannerGravity() == Gravity.TOP) {
            frameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            frameParams.addRule(RelativeLayout.BELOW, bannerContainer.getId());
        } else {
            frameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            frameParams.addRule(RelativeLayout.ABOVE, bannerContainer.getId());
        }
        addView(frame, frameParams);

        // Loaded after both containers are added, with callbacks that act on bannerContainer.
        ads.loadInterstitial(interstitialCallback);
        ads.loadRewarded(rewardedCallback);
    }

    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner is loaded and shown again after a configuration change such as rotation.
        if (ads.isBanner()) {
            ads.loadBanner(null);
            ads.showBanner(bannerContainer);
        }
        ads.loadInterstitial(interstitialCallback);
        ads.loadRewarded(rewardedCallback);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        ads.destroy();
    }
}
