/*
 * Wraps one chosen AdDesign and adds persisted rotation, consent and frequency rules. Each call to
 * the static initialize stores consent, increments an ad counter and resets the other counters. An
 * instance collects weighted entries through add or setXml, then create picks a design from that
 * counter, with every fifth value going to the AppLovin fallback, and the load, is and show
 * methods delegate to it. Once a rewarded ad is completed, a stored flag makes every is method
 * return false until the next initialize.
 */
package com.talbenia.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.talbenia.lib.R;
import com.talbenia.sdk.Helper;
import com.talbenia.sdk.Theme;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class TalbeniaAds extends AdDesign {

	/**
	 * All state lives in the default shared preferences under keys prefixed with this class name,
	 * so it survives restarts and is shared by every instance.
	 */
	private static final String consentUseKey = TalbeniaAds.class.getName() + ".consent.use";
	private static final String consentTimeKey = TalbeniaAds.class.getName() + ".consent.time";
	private static final String adCountKey = TalbeniaAds.class.getName() + ".ad.count";
	private static final String interstitialCountKey = TalbeniaAds.class.getName() + ".ad.interstitial.count";
	private static final String interstitialShownKey = TalbeniaAds.class.getName() + ".ad.interstitial.shown";
	private static final String rewardedCompletedKey = TalbeniaAds.class.getName() + ".ad.rewarded.completed";
	/**
	 * Only CONSENT_NO turns consent off for the active design, so CONSENT_ASK counts as consent.
	 */
	public static final int CONSENT_ASK = 0;
	public static final int CONSENT_YES = 1;
	public static final int CONSENT_NO = 2;

	private final Context themedContext;
	private final SharedPreferences preferences;
	/**
	 * A shared AppLovinAds with no builder, used on the fallback turns of selectDesign.
	 */
	private final AdDesign fallbackDesign;
	/**
	 * One element per rotation slot: an AdBuilder with ratio 3 appears three times in a row.
	 */
	private final List<AdBuilder> builders;
	/**
	 * Null until create, and it stays null when no entry is registered or construction fails;
	 * every delegating method then does nothing or returns false.
	 */
	private AdDesign activeDesign;

	private int bannerColor;
	private int bannerGravity;
	private int interstitialEvery;
	private String langAvailable;
	private String langUnavailable;

	public TalbeniaAds(Context context) {
		super(new AdBuilder());
		fallbackDesign = new AppLovinAds();
		builders = new ArrayList<>();
		themedContext = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		try {
			// Hashes the manifest's applovin.sdk.key with Helper.md5 and compares the result with
			// a fixed value; a different key makes the constructor throw, while a package that
			// cannot be found is ignored.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (!"FuinJVWMhwEYRIMvljBOCA".equals(Helper.md5(appInfo.metaData.getString("applovin.sdk.key"))))
				throw new IllegalStateException("You are not allowed to replace applovin.sdk.key in AndroidManifest.xml");
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		bannerColor = Color.BLACK;
		bannerGravity = Gravity.BOTTOM;
		interstitialEvery = 10;
		langAvailable = context.getString(R.string.talbenia_ads_available); // rewarded ad language
		langUnavailable = context.getString(R.string.talbenia_ads_unavailable);
	}

	public void setXml(AttributeSet attrs, int defStyleAttr) {
		if (Theme.available(attrs, defStyleAttr)) {
			Theme theme = new Theme(themedContext, attrs, defStyleAttr, R.styleable.TalbeniaAds, R.styleable.TalbeniaAds_talbeniaAds);
			setBannerColor(theme.getColor(R.styleable.TalbeniaAds_bannerColor, bannerColor));
			setBannerGravity(theme.getInteger(R.styleable.TalbeniaAds_bannerGravity, bannerGravity));
			setInterstitialEvery(theme.getInteger(R.styleable.TalbeniaAds_interstitialEvery, interstitialEvery));

			// A single inline entry with ratio 1 unless one is given; any failure, such as a
			// missing or unknown class name, is printed and only that entry is skipped.
			if (theme.hasValue(R.styleable.TalbeniaAds_adsClass)) {
				try {
					Class<? extends AdDesign> adsClass = (Class<? extends AdDesign>) Class.forName(resolveClassName(theme.getString(R.styleable.TalbeniaAds_adsClass)));

					add(new AdBuilder()
							.setAdsClass(adsClass)
							.setAdsRatio(theme.getInt(R.styleable.TalbeniaAds_adsRatio, 1))
							.setAppId(theme.getString(R.styleable.TalbeniaAds_appId))
							.setAppData(theme.getString(R.styleable.TalbeniaAds_appData))
							.setBannerId(theme.getString(R.styleable.TalbeniaAds_bannerId))
							.setInterstitialId(theme.getString(R.styleable.TalbeniaAds_interstitialId))
							.setRewardedId(theme.getString(R.styleable.TalbeniaAds_rewardedId)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (theme.hasValue(R.styleable.TalbeniaAds_adsList)) {
				// adsList is an array of style resources, each read with the same TalbeniaAds
				// attributes as the inline entry; a zero resource id is skipped.
				TypedArray items = theme.obtainTypedArray(R.styleable.TalbeniaAds_adsList, 0);
				for (int i = 0; i < items.length(); i++) {
					int itemId = items.getResourceId(i, 0);
					if (itemId != 0) {
						TypedArray item = themedContext.obtainStyledAttributes(itemId, R.styleable.TalbeniaAds);
						try {
							Class<? extends AdDesign> adsClass = (Class<? extends AdDesign>) Class.forName(resolveClassName(item.getString(R.styleable.TalbeniaAds_adsClass)));

							add(new AdBuilder()
									.setAdsClass(adsClass)
									.setAdsRatio(item.getInt(R.styleable.TalbeniaAds_adsRatio, 1))
									.setAppId(item.getString(R.styleable.TalbeniaAds_appId))
									.setAppData(item.getString(R.styleable.TalbeniaAds_appData))
									.setBannerId(item.getString(R.styleable.TalbeniaAds_bannerId))
									.setInterstitialId(item.getString(R.styleable.TalbeniaAds_interstitialId))
									.setRewardedId(item.getString(R.styleable.TalbeniaAds_rewardedId)));
						} catch (Exception e) {
							e.printStackTrace();
						}
						item.recycle();
					}
				}
				items.recycle();
			}

			// Text is replaced only when the attribute exists; otherwise the string resources
			// stay.
			if (theme.hasValue(R.styleable.TalbeniaAds_langAvailable))
				setLangAvailable(theme.getString(R.styleable.TalbeniaAds_langAvailable, langAvailable));
			if (theme.hasValue(R.styleable.TalbeniaAds_langUnavailable))
				setLangUnavailable(theme.getString(R.styleable.TalbeniaAds_langUnavailable, langUnavailable));

			theme.recycle();
		}
	}

	/**
	 * A leading dot is relative to com.talbenia, not to this package: ".ads.AppLovinAds" becomes
	 * "com.talbenia.ads.AppLovinAds".
	 */
	private String resolveClassName(String cls) {
		if (cls == null) return null;
		if (cls.startsWith(".")) return "com.talbenia" + cls;
		return cls;
	}

	public void add(AdBuilder ad) {
		if (ad == null) return;
		// The same object is added ratio times, so an entry's share of turns is its slot count
		// over builders.size(): ratios 2 and 1 give two thirds and one third of the non-fallback
		// turns.
		for (int i = 0; i < ad.getAdsRatio(); i++)
			builders.add(ad);
	}

	private AdDesign selectDesign() {
		// With no entries there are no ads at all, not even the fallback.
		if (builders.size() == 0) return null;
		int adCount = preferences.getInt(adCountKey, 0);
		// Counter values 0, 5, 10 and so on use the AppLovin fallback.
		if (adCount % 5 == 0) return fallbackDesign;
		// Subtracting adCount / 5 skips the fallback turns, so the slot advances by one per
		// non-fallback count: counts 4 and 6 map to 4 and 5, which with three slots pick slots 1
		// and 2.
		AdBuilder builder = builders.get((adCount - adCount / 5) % builders.size());
		try {
			// Each design class needs a constructor taking one AdBuilder; setAccessible allows
			// package-private ones such as AppLovinAds. Any failure leaves no active design.
			Constructor<?> adConstructor = builder.getAdsClass().getDeclaredConstructor(AdBuilder.class);
			adConstructor.setAccessible(true);
			return (AdDesign) adConstructor.newInstance(builder);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void create(Context context) {
		super.create(context);
		activeDesign = selectDesign();
		if (activeDesign == null) return;
		// Consent is set before the design's create, which may read it; the time is 0 when none
		// was stored.
		activeDesign.setConsent(lastConsent(context) != CONSENT_NO, preferences.getLong(consentTimeKey, 0));
		activeDesign.create(context);
	}

	@Override
	public void loadBanner(final AdCallback callback) {
		if (activeDesign == null) return;
		// Each event is passed on unchanged to the caller's callback, which may be null.
		activeDesign.loadBanner(new AdCallback() {
			@Override
			public void onLoaded() {
				super.onLoaded();
				if (callback != null) callback.onLoaded();
			}

			@Override
			public void onClicked() {
				super.onClicked();
				if (callback != null) callback.onClicked();
			}

			@Override
			public void onError(String message) {
				super.onError(message);
				if (callback != null) callback.onError(message);
			}

			@Override
			public void onCompleted() {
				super.onCompleted();
				if (callback != null) callback.onCompleted();
			}

			@Override
			public void onClosed() {
				super.onClosed();
				if (callback != null) callback.onClosed();
			}
		});
	}

	@Override
	public void loadInterstitial(final AdCallback callback) {
		if (activeDesign == null) return;
		activeDesign.loadInterstitial(new AdCallback() {
			@Override
			public void onLoaded() {
				super.onLoaded();
				if (callback != null) callback.onLoaded();
			}

			@Override
			public void onClicked() {
				super.onClicked();
				if (callback != null) callback.onClicked();
			}

			@Override
			public void onError(String message) {
				super.onError(message);
				if (callback != null) callback.onError(message);
			}

			@Override
			public void onCompleted() {
				super.onCompleted();
				if (callback != null) callback.onCompleted();
			}

			@Override
			public void onClosed() {
				super.onClosed();
				if (callback != null) callback.onClosed();
			}
		});
	}

	@Override
	public void loadRewarded(final AdCallback callback) {
		if (activeDesign == null) return;
		// The same forwarding as the other loads, except that onCompleted first stores the
		// completion flag.
		activeDesign.loadRewarded(new AdCallback() {
			@Override
			public void onLoaded() {
				super.onLoaded();
				if (callback != null) callback.onLoaded();
			}

			@Override
			public void onClicked() {
				super.onClicked();
				if (callback != null) callback.onClicked();
			}

			@Override
			public void onError(String message) {
				super.onError(message);
				if (callback != null) callback.onError(message);
			}

			@Override
			public void onCompleted() {
				super.onCompleted();
				// Written before the caller hears of completion, so a caller checking
				// isRewardedCompleted inside onCompleted already sees true.
				preferences.edit().putBoolean(rewardedCompletedKey, true).apply();
				if (callback != null) callback.onCompleted();
			}

			@Override
			public void onClosed() {
				super.onClosed();
				if (callback != null) callback.onClosed();
			}
		});
	}

	@Override
	public boolean isBanner() {
		if (activeDesign == null) return false;
		// A completed rewarded ad hides banners, interstitials and further rewarded ads until
		// initialize clears the flag.
		return activeDesign.isBanner() && !isRewardedCompleted();
	}

	@Override
	public boolean isInterstitial() {
		if (activeDesign == null) return false;
		return activeDesign.isInterstitial() && !isRewardedCompleted();
	}

	@Override
	public boolean isRewarded() {
		if (activeDesign == null) return false;
		return activeDesign.isRewarded() && !isRewardedCompleted();
	}

	/**
	 * Read from preferences, so it holds across instances and restarts until the next initialize.
	 */
	public boolean isRewardedCompleted() {
		return preferences.getBoolean(rewardedCompletedKey, false);
	}

	@Override
	public void showBanner(ViewGroup banner) {
		if (activeDesign == null) return;
		activeDesign.showBanner(banner);
	}

	@Override
	public void showInterstitial() {
		if (activeDesign == null) return;
		activeDesign.showInterstitial();
	}

	public void showInterstitialEvery() {
		if (!isInterstitial()) return;
		// The counter grows only on calls where an interstitial is ready; with interstitialEvery
		// 10, the calls that bring it to 10, 20 and so on show one. initialize resets it to 0.
		int counter = preferences.getInt(interstitialCountKey, 0) + 1;
		if (counter % interstitialEvery == 0) showInterstitial();
		preferences.edit().putInt(interstitialCountKey, counter).apply();
	}

	@Override
	public void showRewarded() {
		if (activeDesign == null) return;
		activeDesign.showRewarded();
	}

	public void showRewardedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
		// The message, and whether an OK button appears, depend on readiness at the moment the
		// dialog is built.
		if (isRewarded()) {
			builder.setMessage(langAvailable);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showRewarded();
				}
			});
		} else {
			builder.setMessage(langUnavailable);
		}
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	@Override
	public void destroy() {
		super.destroy();
		// The fallback instance is destroyed only when it is the active design.
		if (activeDesign == null) return;
		activeDesign.destroy();
	}

	public static int lastConsent(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Defaults to CONSENT_ASK when nothing has been stored.
		return sp.getInt(consentUseKey, CONSENT_ASK);
	}

	public static void initialize(Context context) {
		initialize(context, CONSENT_ASK);
	}

	public static void initialize(Context context, int consent) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		int lastConsent = lastConsent(context);
		// The consent time changes only when the new consent differs from the stored one, so
		// storing CONSENT_YES twice keeps the first time. adCount advances the rotation while the
		// interstitial counter and the rewarded flag start over.
		sp.edit()
				.putInt(consentUseKey, consent)
				.putLong(consentTimeKey, lastConsent == consent ? sp.getLong(consentTimeKey, 0) : System.currentTimeMillis())
				.putInt(adCountKey, sp.getInt(adCountKey, 0) + 1)
				.putInt(interstitialCountKey, 0)
				.putBoolean(interstitialShownKey, false)
				.putBoolean(rewardedCompletedKey, false)
				.apply();
	}

	// region Getter Setter

	public int getBannerColor() {
		return bannerColor;
	}

	public void setBannerColor(int bannerColor) {
		this.bannerColor = bannerColor;
	}

	public int getBannerGravity() {
		return bannerGravity;
	}

	public void setBannerGravity(int bannerGravity) {
		this.bannerGravity = bannerGravity;
	}

	public void setInterstitialEvery(int interstitialEvery) {
		// Must be positive, because it is the divisor in showInterstitialEvery.
		this.interstitialEvery = interstitialEvery;
	}

	public void setLangAvailable(String langAvailable) {
		this.langAvailable = langAvailable;
	}

	public void setLangUnavailable(String langUnavailable) {
		this.langUnavailable = langUnavailable;
	}

	// endregion

}
