/*
 * Checks how TalbeniaAds keeps the ad consent choice in the default shared preferences, and that
 * its constructor refuses to run under this test manifest. The preference keys are read directly
 * with the class name as prefix, so the tests depend on the exact key names ".consent.time" and
 * ".ad.count".
 */
package com.talbenia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalbeniaAdsTest {
    /**
     * Prefix of every preference key TalbeniaAds writes: its fully qualified class name.
     */
    private static final String KEY = TalbeniaAds.class.getName();
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void initializeKeepsTheConsentTimeUntilTheChoiceChanges() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Robolectric gives each test fresh preferences, so with nothing stored the answer reads
        // back as CONSENT_ASK.
        assertEquals(TalbeniaAds.CONSENT_ASK, TalbeniaAds.lastConsent(context));
        TalbeniaAds.initialize(context, TalbeniaAds.CONSENT_YES);
        // Planting 42 as the consent time lets the next call show whether it rewrote the time.
        preferences.edit().putLong(KEY + ".consent.time", 42).commit();

        // The same choice again must leave the planted time at 42.
        TalbeniaAds.initialize(context, TalbeniaAds.CONSENT_YES);
        assertEquals(42, preferences.getLong(KEY + ".consent.time", 0));

        // A changed choice rewrites the time and stores the new answer.
        TalbeniaAds.initialize(context, TalbeniaAds.CONSENT_NO);
        assertNotEquals(42, preferences.getLong(KEY + ".consent.time", 0));
        assertEquals(TalbeniaAds.CONSENT_NO, TalbeniaAds.lastConsent(context));
        // The three initialize calls in this test leave the count at 3.
        assertEquals(3, preferences.getInt(KEY + ".ad.count", 0));
    }

    @Test
    public void theLicenceCheckRefusesAnotherKey() {
        // Building an instance runs the licence check against the manifest key, which differs
        // here, so the constructor throws.
        IllegalStateException refusal = assertThrows(IllegalStateException.class, () -> new TalbeniaAds(context));
        assertEquals("You are not allowed to replace applovin.sdk.key in AndroidManifest.xml", refusal.getMessage());
    }
}
