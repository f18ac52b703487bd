/*
 * Base for every ad network implementation: it keeps the AdBuilder given at construction, the
 * Context given to create, and the consent flag and time set by setConsent. Subclasses implement
 * loading, readiness checks and showing for banner, interstitial and rewarded ads; a caller loads
 * first, checks the matching is method, then shows.
 */
package com.talbenia.ads;

import android.content.Context;
import android.view.ViewGroup;

public abstract class AdDesign {

	private AdBuilder adBuilder;
	private boolean useConsent;
	private long timeConsent;
	private Context context;

	protected AdDesign(AdBuilder ad) {
		adBuilder = ad;
	}

	/**
	 * Overrides must call super, so that getContext returns this context afterwards.
	 */
	protected void create(Context context) {
		this.context = context;
	}

	protected abstract void loadBanner(AdCallback callback);

	protected abstract void loadInterstitial(AdCallback callback);

	protected abstract void loadRewarded(AdCallback callback);

	protected abstract boolean isBanner();

	protected abstract boolean isInterstitial();

	protected abstract boolean isRewarded();

	protected abstract void showBanner(ViewGroup banner);

	protected abstract void showInterstitial();

	protected abstract void showRewarded();

	protected void destroy() {
	}

	protected static boolean empty(String text) {
		return text == null || text.trim().length() == 0;
	}

	// region Getter Setter

	protected final void setConsent(boolean useConsent, long timeConsent) {
		this.useConsent = useConsent;
		this.timeConsent = timeConsent;
	}

	protected final AdBuilder getAd() {
		return adBuilder;
	}

	protected final boolean isUseConsent() {
		return useConsent;
	}

	protected final long getTimeConsent() {
		return timeConsent;
	}

	protected final Context getContext() {
		return context;
	}

	// endregion
}
