/*
 * Tests FlatSplash, the splash view that the example activity draws for its first menu item,
 * through its data() settings and view() widgets. setUp fixes the app label and version before the
 * activity exists, digs the splash out of the content frame and installs a callback that logs
 * every EULA, privacy, agree and consent call as text. The flow under test runs from the policy
 * text with its two links, through the agree button, to the consent buttons. TalbeniaAds stores
 * the consent choice, and a later splash replays it as soon as its callback is set.
 */
package com.talbenia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbenia.ads.TalbeniaAds;
import com.talbenia.example.ExampleActivity;
import com.talbenia.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlatSplashTest {
    private Activity activity;
    private FlatSplash splash;
    private final List<String> calls = new ArrayList<>();
    private final FlatSplash.Callback callback = new FlatSplash.Callback() {
        @Override public void onEula(String langEula, String urlEula) {
            calls.add("eula " + langEula + " " + urlEula);
        }

        @Override public void onPrivacy(String langPrivacy, String urlPrivacy) {
            calls.add("privacy " + langPrivacy + " " + urlPrivacy);
        }

        @Override public void onAgree() {
            calls.add("agree");
        }

        @Override public void onConsent(boolean personalized) {
            calls.add("consent " + personalized);
        }
    };

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        // The label and version are set before the activity is built, so that the splash shows
        // them.
        application.getApplicationInfo().nonLocalizedLabel = "Notes";
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo("com.talbenia.lib").versionName = "2.0";
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The example draws the menu's first item, the splash, as its content.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The root layout, then its second child, the content frame, then the splash drawn into
        // it.
        splash = (FlatSplash) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getChildAt(0);
        // On a first run no consent is stored, so setting the callback replays nothing.
        splash.data().setCallback(callback);
    }

    /**
     * Legacy graphics measure no glyphs, so a tap cannot aim at one word: each tapped policy is
     * a single link or none.
     */
    private void tap(String policy) {
        // The policy text holds placeholders, and each one becomes its linked label.
        splash.data().setLangPolicy(policy);
        TextView text = splash.view().getPolicy();
        // Measuring and laying out at 500 px wide gives the text a layout, so the movement method
        // can map the touch onto it.
        text.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        text.layout(0, 0, 500, text.getMeasuredHeight());
        // An ACTION_UP at the horizontal centre and half the height is what the movement method
        // treats as a click.
        text.getMovementMethod().onTouchEvent(text, (Spannable) text.getText(),
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, text.getMeasuredHeight() / 2f, 0));
    }

    @Test
    public void showsTheAppInTheItemColour() {
        FlatSplash.TalbeniaView view = splash.view();
        // "Notes" and "2.0" come from setUp.
        assertEquals("Notes", view.getAppName().getText().toString());
        assertEquals("2.0", view.getAppVersion().getText().toString());
        assertNotNull(view.getAppIcon().getDrawable());
        // The policy area takes the splash item's colour from its style.
        assertEquals(0xFF00796B, ((ColorDrawable) view.getPolicyWrapper().getBackground()).getColor());
        // With no splash image set, the image is hidden.
        assertEquals(View.GONE, view.getSplashImage().getVisibility());

        splash.data().setSplashImage(android.R.drawable.ic_menu_info_details);
        // Setting an image shows it in place of the splash wrapper and leaves the consent area
        // transparent.
        assertEquals(View.VISIBLE, view.getSplashImage().getVisibility());
        assertEquals(View.GONE, view.getSplashWrapper().getVisibility());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) view.getConsentWrapper().getBackground()).getColor());
    }

    @Test
    public void firstRunLinksThePolicy() {
        TextView policy = splash.view().getPolicy();
        assertEquals("By using this app you agree to the End User License Agreement and the Privacy Policy.",
                policy.getText().toString());
        // Each of the two documents is named as its own URL span.
        assertEquals(2, ((Spannable) policy.getText()).getSpans(0, policy.length(), URLSpan.class).length);
        // Three taps: privacy, EULA and one with no link; only the first two reach the callback,
        // each with its label and URL.
        tap("[PRIVACY]");
        tap("[EULA]");
        tap("No link");
        assertEquals("[privacy Privacy Policy https://example.com/privacy, "
                + "eula End User License Agreement https://example.com/eula]", calls.toString());
    }

    @Test
    public void agreeShowsTheConsentButtonsThatStoreTheChoice() {
        // At first only the policy part shows.
        assertEquals(View.VISIBLE, splash.view().getPolicyWrapper().getVisibility());
        assertEquals(View.GONE, splash.view().getConsentWrapper().getVisibility());
        // Agreeing swaps the policy part for the consent buttons.
        splash.view().getAgree().performClick();
        assertEquals(View.GONE, splash.view().getPolicyWrapper().getVisibility());
        assertEquals(View.VISIBLE, splash.view().getConsentWrapper().getVisibility());
        splash.view().getNonPersonalizedAds().performClick();
        // Agree is reported before the consent, which is false for non-personalized ads.
        assertEquals("[agree, consent false]", calls.toString());
        assertEquals(TalbeniaAds.CONSENT_NO, TalbeniaAds.lastConsent(activity));

        // A later run shows the consent buttons and replays the stored choice.
        calls.clear();
        // A new splash for the same style finds the stored choice.
        FlatSplash later = new FlatSplash(activity, R.style.ExampleSplash);
        later.data().setCallback(callback);
        // Setting the callback replays only the consent, not the agree.
        assertEquals("[consent false]", calls.toString());
    }

    @Test
    public void presetConsentIsAppliedOnAgree() {
        // A consent set before agreeing means the consent buttons are not needed.
        splash.data().setConsent(TalbeniaAds.CONSENT_YES);
        splash.view().getAgree().performClick();
        assertEquals("[agree, consent true]", calls.toString());
        // With the consent preset, agreeing reports it straight away, and the policy part is not
        // replaced by the buttons.
        assertEquals(View.VISIBLE, splash.view().getPolicyWrapper().getVisibility());
        assertEquals(TalbeniaAds.CONSENT_YES, TalbeniaAds.lastConsent(activity));
    }
}
