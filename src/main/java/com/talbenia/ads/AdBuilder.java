/*
 * Holds the settings for one ad network entry: which AdDesign subclass to build, how many rotation
 * slots it gets, and the app, data and placement id strings. Each setter returns the same builder,
 * so a whole entry is set in one chained expression, and TalbeniaAds later passes the builder to
 * the chosen design's constructor.
 */
package com.talbenia.ads;

public class AdBuilder {

	/**
	 * TalbeniaAds creates this class by reflection through a constructor taking one AdBuilder, so
	 * the class needs one.
	 */
	private Class<? extends AdDesign> adsClass;
	private int adsRatio;
	private String appId;
	private String appData;
	private String bannerId;
	private String interstitialId;
	private String rewardedId;

	public AdBuilder() {
		// The defaults are AppLovinAds with weight 1. adsRatio is the number of rotation slots
		// TalbeniaAds.add gives this entry, so zero or less adds none.
		adsClass = AppLovinAds.class;
		adsRatio = 1;
	}

	public Class<? extends AdDesign> getAdsClass() {
		return adsClass;
	}

	public AdBuilder setAdsClass(Class<? extends AdDesign> adsClass) {
		this.adsClass = adsClass;
		return this;
	}

	public int getAdsRatio() {
		return adsRatio;
	}

	public AdBuilder setAdsRatio(int adsRatio) {
		this.adsRatio = adsRatio;
		return this;
	}

	public String getAppId() {
		return appId;
	}

	public AdBuilder setAppId(String appId) {
		this.appId = appId;
		return this;
	}

	public String getAppData() {
		return appData;
	}

	public AdBuilder setAppData(String appData) {
		this.appData = appData;
		return this;
	}

	public String getBannerId() {
		return bannerId;
	}

	public AdBuilder setBannerId(String bannerId) {
		this.bannerId = bannerId;
		return this;
	}

	public String getInterstitialId() {
		return interstitialId;
	}

	public AdBuilder setInterstitialId(String interstitialId) {
		this.interstitialId = interstitialId;
		return this;
	}

	public String getRewardedId() {
		return rewardedId;
	}

	public AdBuilder setRewardedId(String rewardedId) {
		this.rewardedId = rewardedId;
		return this;
	}
}
