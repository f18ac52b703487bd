/*
 * Adapts the AppLovin SDK to the AdDesign contract. create starts the SDK and passes the consent
 * flag, each load call requests one ad and stores what the later show call needs, and each is
 * method reports readiness from that stored state. Interstitial and rewarded callbacks are kept in
 * fields because their click, close and completion events come from listeners attached when the ad
 * is shown, not when it is loaded.
 */
package com.talbenia.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

import java.util.Map;

/**
 * The AppLovin implementation, also used as the TalbeniaAds fallback. The fallback is built with
 * no AdBuilder, so getAd returns null there; a rotation slot passes its AdBuilder.
 */
final class AppLovinAds extends AdDesign {

	/**
	 * Created by loadBanner, then destroyed and replaced on the next banner load or on destroy.
	 */
	private AppLovinAdView appLovinView;
	private AppLovinAd loadedAd;
	private AppLovinIncentivizedInterstitial rewardedAd;
	/**
	 * Set at load time but read by the listeners attached in showInterstitial and showRewarded; a
	 * later load replaces them.
	 */
	private AdCallback interstitialCallback;
	private AdCallback rewardedCallback;

	AppLovinAds() {
		super(null);
	}

	AppLovinAds(AdBuilder ad) {
		super(ad);
	}

	@Override
	protected void create(Context context) {
		super.create(context);
		AppLovinSdk.initializeSdk(context);
		// Reads the consent given through setConsent, so that call must come before create, as
		// TalbeniaAds does.
		AppLovinPrivacySettings.setHasUserConsent(isUseConsent(), context);
	}

	@Override
	protected void loadBanner(final AdCallback callback) {
		// Destroying the old view first keeps at most one banner view live per instance.
		if (appLovinView != null) appLovinView.destroy();
		appLovinView = new AppLovinAdView(AppLovinAdSize.BANNER, getContext());
		appLovinView.setAdLoadListener(new AppLovinAdLoadListener() {
			@Override
			public void adReceived(AppLovinAd appLovinAd) {
				if (callback != null) callback.onLoaded();
			}

			@Override
			public void failedToReceiveAd(int errorCode) {
				if (callback != null) callback.onError("failedToReceiveAd: " + errorCode);
			}
		});
		appLovinView.setAdClickListener(new AppLovinAdClickListener() {
			@Override
			public void adClicked(AppLovinAd ad) {
				if (callback != null) callback.onClicked();
			}
		});
		// The view makes its own request, and the result arrives through the listeners set above.
		appLovinView.loadNextAd();
	}

	@Override
	protected void loadInterstitial(final AdCallback callback) {
		this.interstitialCallback = callback;
		AppLovinSdk.getInstance(getContext()).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
			@Override
			public void adReceived(AppLovinAd appLovinAd) {
				// Only the interstitial load stores its ad here; the banner view renders its own.
				loadedAd = appLovinAd;
				if (callback != null) callback.onLoaded();
			}

			@Override
			public void failedToReceiveAd(int errorCode) {
				if (callback != null) callback.onError("failedToReceiveAd: " + errorCode);
			}
		});
	}

	@Override
	protected void loadRewarded(final AdCallback callback) {
		this.rewardedCallback = callback;
		// Each call creates a fresh rewarded object and drops any earlier preloaded one.
		rewardedAd = AppLovinIncentivizedInterstitial.create(getContext());
		rewardedAd.preload(new AppLovinAdLoadListener() {
			@Override
			public void adReceived(AppLovinAd ad) {
				if (callback != null) callback.onLoaded();
			}

			@Override
			public void failedToReceiveAd(int errorCode) {
				if (callback != null) callback.onError("failedToReceiveAd: " + errorCode);
			}
		});
	}

	@Override
	protected boolean isBanner() {
		// True as soon as loadBanner has created the view, even before adReceived fires.
		return appLovinView != null;
	}

	@Override
	protected boolean isInterstitial() {
		// Cleared after each show, so this is true only between a successful load and the next
		// show.
		return loadedAd != null;
	}

	@Override
	protected boolean isRewarded() {
		// True once preload has delivered an ad that is not shown yet.
		return rewardedAd != null && rewardedAd.isAdReadyToDisplay();
	}

	@Override
	protected void showBanner(ViewGroup banner) {
		if (!isBanner()) return;
		// The caller supplies the container; nothing is added when no banner view exists.
		banner.addView(appLovinView);
	}

	@Override
	protected void showInterstitial() {
		if (!isInterstitial()) return;
		// A new dialog is built for each show, and its listeners report to the callback stored by
		// the last loadInterstitial.
		AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(getContext()), getContext());
		dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
			@Override
			public void adDisplayed(AppLovinAd ad) {
			}

			@Override
			public void adHidden(AppLovinAd ad) {
				// adHidden is the only close signal passed on for interstitials.
				if (interstitialCallback != null) interstitialCallback.onClosed();
			}
		});
		dialog.setAdClickListener(new AppLovinAdClickListener() {
			@Override
			public void adClicked(AppLovinAd ad) {
				if (interstitialCallback != null) interstitialCallback.onClicked();
			}
		});
		dialog.showAndRender(loadedAd);
		// A shown ad is used up; the next interstitial needs a new load.
		loadedAd = null;
	}

	@Override
	protected void showRewarded() {
		if (!isRewarded()) return;
		// Reward outcomes map to callbacks: over quota and failed validation report onError, a
		// rejected reward or a declined ad reports onClosed, and a verified reward reports nothing
		// by itself.
		rewardedAd.show(getContext(), new AppLovinAdRewardListener() {
			@Override
			public void userRewardVerified(AppLovinAd ad, Map<String, String> response) {
			}

			@Override
			public void userOverQuota(AppLovinAd ad, Map<String, String> response) {
				if (rewardedCallback != null) rewardedCallback.onError("userOverQuota: " + ad.getAdIdNumber());
			}

			@Override
			public void userRewardRejected(AppLovinAd ad, Map<String, String> response) {
				if (rewardedCallback != null) rewardedCallback.onClosed();
			}

			@Override
			public void validationRequestFailed(AppLovinAd ad, int responseCode) {
				if (rewardedCallback != null) rewardedCallback.onError("validationRequestFailed: " + responseCode);
			}

			public void userDeclinedToViewAd(AppLovinAd ad) {
				if (rewardedCallback != null) rewardedCallback.onClosed();
			}
		}, new AppLovinAdVideoPlaybackListener() {
			@Override
			public void videoPlaybackBegan(AppLovinAd ad) {
			}

			@Override
			public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
				// Completion is reported only when the video was watched to the end.
				if (fullyWatched && rewardedCallback != null) rewardedCallback.onCompleted();
			}
		}, null, new AppLovinAdClickListener() {
			@Override
			public void adClicked(AppLovinAd ad) {
				if (rewardedCallback != null) rewardedCallback.onClicked();
			}
		});
	}

	@Override
	protected void destroy() {
		super.destroy();
		if (appLovinView != null) appLovinView.destroy();
	}
}
