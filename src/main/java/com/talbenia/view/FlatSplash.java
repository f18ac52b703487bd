/*
 * Builds a splash screen that shows the app icon, name and version, or a full-screen image in
 * their place. A bottom panel asks the user to agree to a EULA and privacy policy on first run,
 * and a second panel offers personalized or non-personalized ads on later runs. ViewDesign's
 * constructor calls initialize, which creates the TalbeniaView holding every child view, then the
 * TalbeniaData that reads XML attributes and writes settings onto those views, then the Actions
 * listeners. onCreate lays the views out once the splash is attached to a window. A first-run flag
 * in the default SharedPreferences picks which bottom panel shows, and the agree button clears it.
 * Consent choices go to TalbeniaAds.initialize and then to the Callback held in TalbeniaData,
 * which also receives taps on the policy links.
 */
package com.talbenia.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbenia.ads.TalbeniaAds;
import com.talbenia.lib.R;
import com.talbenia.sdk.Helper;
import com.talbenia.sdk.Theme;

public class FlatSplash extends ViewDesign {
    /**
     * Preference key for the first-run flag, built from the class name; reads default to true
     * until agree stores false, so renaming or moving this class makes every install look like a
     * first run again.
     */
    private static final String firstRunKey = FlatSplash.class.getName() + ".first";
    /**
     * Created in initialize and shared with the nested classes, which reach its private views
     * directly.
     */
    private TalbeniaView viewHolder;
    private TalbeniaData dataHolder;
    /**
     * Its listeners read dataHolder and viewHolder only when they fire, so they always see the
     * current settings.
     */
    private Actions actions;

    public FlatSplash(Context context) {
        super(context);
    }

    public FlatSplash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlatSplash(Context context, int defStyleAttr) {
        super(context, defStyleAttr);
    }

    /**
     * Order matters because TalbeniaData's constructor reads viewHolder, so the views must exist
     * first. The background set here is replaced by setSplashColor inside that constructor.
     */
    @Override protected void initialize(AttributeSet attrs, int defStyleAttr) {
        setBackgroundColor(Theme.getColorPrimaryDark(getContext()));
        viewHolder = new TalbeniaView(this);
        dataHolder = new TalbeniaData(this, attrs, defStyleAttr);
        // Must exist before data().setCallback is used, because setCallback can fire these
        // listeners straight away on later runs.
        actions = new Actions();
    }

    /**
     * Called from onAttachedToWindow, so settings applied through data() before attachment are
     * already on the views by the time they are placed here.
     */
    @Override protected void onCreate() {
        super.onCreate();
        RelativeLayout.LayoutParams splashParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Centres the icon, name and version block in the splash.
        splashParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(viewHolder.splashWrapper, splashParams);
        // Added after splashWrapper so the full-screen image draws over it. TalbeniaData keeps
        // only one of the two visible.
        addView(viewHolder.splashImage, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams policyParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        policyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(viewHolder.policyWrapper, policyParams);

        RelativeLayout.LayoutParams consentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        consentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(viewHolder.consentWrapper, consentParams);

        // 10dp in pixels, reused as padding for both panels and the policy text.
        int spacing = Helper.dpToPx(getContext(), 10);

        viewHolder.splashWrapper.addView(viewHolder.appIcon, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.splashWrapper.addView(viewHolder.appName, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.splashWrapper.addView(viewHolder.appVersion, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.splashWrapper.setGravity(Gravity.CENTER);
        viewHolder.splashWrapper.setOrientation(LinearLayout.VERTICAL);

        // The icon is held to a 128dp square by giving it the same minimum and maximum size.
        int iconSize = Helper.dpToPx(getContext(), 128);
        viewHolder.appIcon.setMinimumWidth(iconSize);
        viewHolder.appIcon.setMinimumHeight(iconSize);
        viewHolder.appIcon.setMaxWidth(iconSize);
        viewHolder.appIcon.setMaxHeight(iconSize);
        viewHolder.appIcon.setImageDrawable(Helper.getApplicationIcon(getContext()));
        viewHolder.appName.setTextSize(18);
        viewHolder.appName.setTypeface(viewHolder.appName.getTypeface(), Typeface.BOLD);
        viewHolder.appName.setTextColor(Color.WHITE);
        viewHolder.appName.setText(Helper.getApplicationName(getContext()));
        viewHolder.appName.setTop(spacing);
        viewHolder.appVersion.setTextSize(14);
        viewHolder.appVersion.setTextColor(Color.WHITE);
        viewHolder.appVersion.setText(Helper.getVersionName(getContext()));

        // Same store and key that the agree listener writes and setCallback reads.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

        viewHolder.policyWrapper.addView(viewHolder.policy,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.policyWrapper.addView(viewHolder.agree,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.policyWrapper.setPadding(spacing, spacing, spacing, spacing);
        viewHolder.policyWrapper.setOrientation(LinearLayout.VERTICAL);
        // Shown when the flag is missing or true, which means agree has not yet been pressed on
        // this install.
        viewHolder.policyWrapper.setVisibility(preferences.getBoolean(firstRunKey, true) ? VISIBLE : GONE);
        viewHolder.policyWrapper.setClipToPadding(false);
        viewHolder.policy.setPadding(spacing, spacing, spacing, spacing);
        viewHolder.policy.setTextSize(14);
        viewHolder.policy.setTextColor(Color.WHITE);
        viewHolder.policy.setLinkTextColor(Color.WHITE);
        // A transparent highlight keeps a tapped link from being left with a coloured selection
        // behind it.
        viewHolder.policy.setHighlightColor(Color.TRANSPARENT);
        viewHolder.policy.setGravity(Gravity.CENTER);
        viewHolder.policy.setTypeface(null, Typeface.ITALIC);
        // Sends link taps to the Callback instead of letting LinkMovementMethod handle the URLSpan
        // itself.
        viewHolder.policy.setMovementMethod(actions.linkMovementHandler);
        viewHolder.agree.setTextColor(Theme.getColorPrimaryDark(getContext()));
        viewHolder.agree.setOnClickListener(actions.agreeListener);

        viewHolder.consentWrapper.addView(viewHolder.personalizedAds,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.consentWrapper.addView(viewHolder.nonPersonalizedAds,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.consentWrapper.setPadding(spacing, spacing, spacing, spacing);
        viewHolder.consentWrapper.setOrientation(LinearLayout.VERTICAL);
        // After the first run the consent panel shows whatever the consent setting is.
        viewHolder.consentWrapper.setVisibility(preferences.getBoolean(firstRunKey, true) ? GONE : VISIBLE);
        viewHolder.consentWrapper.setClipToPadding(false);
        viewHolder.personalizedAds.setTextColor(Theme.getColorPrimaryDark(getContext()));
        viewHolder.personalizedAds.setOnClickListener(actions.consentAcceptListener);
        viewHolder.nonPersonalizedAds.setTextColor(Theme.getColorPrimaryDark(getContext()));
        viewHolder.nonPersonalizedAds.setOnClickListener(actions.consentDeclineListener);
    }

    public TalbeniaView view() {
        return viewHolder;
    }

    /**
     * Settings such as URLs, labels, consent and the callback are changed through this object;
     * each setter updates the views immediately.
     */
    public TalbeniaData data() {
        return dataHolder;
    }

    /**
     * onEula and onPrivacy get the label and URL of a tapped link, onAgree fires on the agree
     * button, and onConsent fires after TalbeniaAds.initialize, including when setCallback replays
     * a stored choice.
     */
    public interface Callback {
        void onEula(String langEula, String urlEula);
        void onPrivacy(String langPrivacy, String urlPrivacy);
        void onAgree();
        void onConsent(boolean personalized);
    }

    /**
     * Inner class, so every listener reaches the splash's context and holders.
     */
    private class Actions {
        final OnClickListener agreeListener = new OnClickListener() {
            @Override public void onClick(View view) {
                // apply() writes in the background; from now on the consent panel shows and
                // setCallback replays the stored consent.
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                        .edit().putBoolean(firstRunKey, false).apply();
                // Only CONSENT_ASK swaps the policy panel for the consent buttons; with a preset
                // choice the lines below apply it at once, after onAgree.
                if (dataHolder.consent == TalbeniaAds.CONSENT_ASK) {
                    viewHolder.policyWrapper.setVisibility(GONE);
                    viewHolder.consentWrapper.setVisibility(VISIBLE);
                }
                if (dataHolder.callback != null) dataHolder.callback.onAgree();
                // Calls the listeners directly, so a preset consent follows exactly the same path
                // as pressing the matching button.
                if (dataHolder.consent == TalbeniaAds.CONSENT_YES) consentAcceptListener.onClick(viewHolder.personalizedAds);
                else if (dataHolder.consent == TalbeniaAds.CONSENT_NO) consentDeclineListener.onClick(viewHolder.nonPersonalizedAds);
            }
        };
        final OnClickListener consentAcceptListener = new OnClickListener() {
            @Override public void onClick(View view) {
                // Starts the ads library in personalized mode before telling the callback.
                TalbeniaAds.initialize(getContext(), TalbeniaAds.CONSENT_YES);
                if (dataHolder.callback != null) dataHolder.callback.onConsent(true);
            }
        };
        final OnClickListener consentDeclineListener = new OnClickListener() {
            @Override public void onClick(View view) {
                // Same as above but in non-personalized mode, reported as onConsent(false).
                TalbeniaAds.initialize(getContext(), TalbeniaAds.CONSENT_NO);
                if (dataHolder.callback != null) dataHolder.callback.onConsent(false);
            }
        };
        final LinkMovementMethod linkMovementHandler = new LinkMovementMethod() {
            @Override public boolean onTouchEvent(TextView textView, Spannable textBuffer, MotionEvent event) {
                // Only the finger-up event is handled here; down and move events go to the default
                // handling.
                if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(textView, textBuffer, event);
                // Converts the touch point into text-layout coordinates, e.g. a touch at x=60 with
                // 10px of left padding and no scroll gives x=50.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= textView.getTotalPaddingLeft();
                y -= textView.getTotalPaddingTop();
                x += textView.getScrollX();
                y += textView.getScrollY();
                Layout layout = textView.getLayout();
                int line = layout.getLineForVertical(y);
                // Character offset under the finger, found from the line at y and then the
                // position across that line at x.
                int off = layout.getOffsetForHorizontal(line, x);
                // URLSpans covering that offset; only the first one is used.
                URLSpan[] links = textBuffer.getSpans(off, off, URLSpan.class);
                if (links.length != 0) {
                    String address = links[0].getURL();
                    if (address != null && dataHolder.callback != null) {
                        // These are two separate checks, so if the EULA and privacy URLs are
                        // identical both callbacks fire.
                        if (address.equals(dataHolder.urlEula)) dataHolder.callback.onEula(dataHolder.langEula, address);
                        if (address.equals(dataHolder.urlPrivacy)) dataHolder.callback.onPrivacy(dataHolder.langPrivacy, address);
                    }
                }
                // The up event is consumed without calling super, so LinkMovementMethod never runs
                // the URLSpan's own click, which would open the link.
                return true;
            }
        };
    }

    /**
     * Holds the splash settings and writes each one to the views as soon as it is set; URLs and
     * labels are also kept so the policy text can be rebuilt.
     */
    public static class TalbeniaData extends com.talbenia.data.TalbeniaData {
        private FlatSplash splash;
        private Context context;
        private Callback callback;
        private String urlEula;
        private String urlPrivacy;
        /**
         * Compared against TalbeniaAds.CONSENT_ASK, CONSENT_YES and CONSENT_NO when agree is
         * pressed and when setCallback runs.
         */
        private int consent;
        private String langPolicy;
        private String langEula;
        private String langPrivacy;

        /**
         * Hides the full-screen image so the icon block shows unless a splash image is set later.
         */
        private TalbeniaData(FlatSplash splash, AttributeSet attrs, int defStyleAttr) {
            this.splash = splash;
            context = splash.getContext();
            splash.viewHolder.splashImage.setVisibility(GONE);
            setSplashColor(Theme.getColorPrimaryDark(context));
            // Without attributes the three labels stay null, so the policy text stays empty until
            // setLangPolicy, setLangEula and setLangPrivacy have all been called.
            if (Theme.available(attrs, defStyleAttr)) readAttributes(attrs, defStyleAttr);
        }

        private void readAttributes(AttributeSet attrs, int defStyleAttr) {
            Theme theme = new Theme(context, attrs, defStyleAttr, R.styleable.FlatSplash, R.styleable.FlatSplash_flatSplash);
            setSplashColor(
                    theme.getColor(R.styleable.FlatSplash_splashColor, Theme.getColorPrimaryDark(context))
            );
            // Runs after the splash colour is set, so the transparent panels from
            // setSplashImage(int) are not coloured over again.
            if (theme.hasValue(R.styleable.FlatSplash_splashImage))
                setSplashImage(theme.getResourceId(R.styleable.FlatSplash_splashImage, 0));
            if (theme.hasValue(R.styleable.FlatSplash_urlEula))
                setUrlEula(theme.getString(R.styleable.FlatSplash_urlEula));
            if (theme.hasValue(R.styleable.FlatSplash_urlPrivacy))
                setUrlPrivacy(theme.getString(R.styleable.FlatSplash_urlPrivacy));
            // If the XML asks for CONSENT_ASK or gives no consent, the last stored consent is
            // used; e.g. XML CONSENT_ASK with a stored CONSENT_YES resolves to CONSENT_YES, so the
            // prompt appears only while nothing has been decided.
            int lastConsent = TalbeniaAds.lastConsent(context);
            int themeConsent = theme.getInt(R.styleable.FlatSplash_consent, lastConsent);
            setConsent(themeConsent == TalbeniaAds.CONSENT_ASK ? lastConsent : themeConsent);
            // The policy text is first built when setLangPrivacy runs, the last of the three
            // labels to be set, and it includes the URLs that were read above.
            setLangPolicy(theme.getString(R.styleable.FlatSplash_langPolicy, context.getString(R.string.flat_splash_policy)));
            setLangEula(theme.getString(R.styleable.FlatSplash_langEula, context.getString(R.string.flat_splash_eula)));
            setLangPrivacy(theme.getString(R.styleable.FlatSplash_langPrivacy, context.getString(R.string.flat_splash_privacy)));
            setLangAgree(theme.getString(R.styleable.FlatSplash_langAgree, context.getString(R.string.flat_splash_agree)));
            setLangPersonalizedAds(theme.getString(R.styleable.FlatSplash_langPersonalizedAds, context.getString(R.string.flat_splash_personalized_ads)));
            setLangNonPersonalizedAds(theme.getString(R.styleable.FlatSplash_langNonPersonalizedAds, context.getString(R.string.flat_splash_non_personalized_ads)));
            // The Theme must not be read after this point.
            theme.recycle();
        }

        /**
         * On later runs the stored consent is replayed as soon as a callback is set. This fires
         * TalbeniaAds.initialize and onConsent, so setConsent must come before this call. On first
         * run, nothing happens until agree is pressed.
         */
        public void setCallback(Callback callback) {
            this.callback = callback;
            boolean firstRun = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getBoolean(firstRunKey, true);
            // On first run the stored consent is applied only when agree is pressed.
            if (firstRun) return;
            if (consent == TalbeniaAds.CONSENT_YES) splash.actions.consentAcceptListener.onClick(splash.viewHolder.personalizedAds);
            else if (consent == TalbeniaAds.CONSENT_NO) splash.actions.consentDeclineListener.onClick(splash.viewHolder.nonPersonalizedAds);
        }

        /**
         * Swaps the icon block for the image; unlike the resource overload, it leaves the panel
         * backgrounds unchanged.
         */
        public void setSplashImage(Drawable image) {
            splash.viewHolder.splashImage.setVisibility(VISIBLE);
            splash.viewHolder.splashWrapper.setVisibility(GONE);
            splash.viewHolder.splashImage.setImageDrawable(image);
        }

        public void setSplashImage(int resId) {
            splash.viewHolder.splashImage.setVisibility(VISIBLE);
            splash.viewHolder.splashWrapper.setVisibility(GONE);
            splash.viewHolder.splashImage.setImageResource(resId);
            // Transparent panels let the full-screen image show behind the policy and consent
            // buttons.
            splash.viewHolder.policyWrapper.setBackgroundColor(Color.TRANSPARENT);
            splash.viewHolder.consentWrapper.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Also recolours both panels, so calling this after setSplashImage(int) covers the image
         * behind them again.
         */
        public void setSplashColor(int color) {
            splash.setBackgroundColor(color);
            splash.viewHolder.policyWrapper.setBackgroundColor(color);
            splash.viewHolder.consentWrapper.setBackgroundColor(color);
        }

        /**
         * Stops until all three labels are set. For example, with a valid urlEula, the policy text
         * "Read [EULA]" becomes "Read " followed by an anchor to urlEula around langEula, and then
         * fromHtml turns it into a tappable link.
         */
        private void updatePolicyText() {
            if (langPolicy == null || langEula == null || langPrivacy == null) return;
            // A null URL, or one that URLUtil rejects, leaves the plain label with no link, so
            // tapping it fires no callback.
            String eulaText = (urlEula != null && URLUtil.isValidUrl(urlEula)) ? "<a href=\"" + urlEula + "\">" + langEula + "</a>" : langEula;
            String privacyText = (urlPrivacy != null && URLUtil.isValidUrl(urlPrivacy)) ? "<a href=\"" + urlPrivacy + "\">" + langPrivacy + "</a>" : langPrivacy;
            splash.viewHolder.policy.setText(Helper.fromHtml(langPolicy.replace("[EULA]", eulaText).replace("[PRIVACY]", privacyText)));
        }

        public void setUrlEula(String url) {
            urlEula = url;
            updatePolicyText();
        }

        public void setUrlPrivacy(String url) {
            urlPrivacy = url;
            updatePolicyText();
        }

        /**
         * Only stores the value; it takes effect when agree is pressed or when setCallback runs.
         */
        public void setConsent(int consent) {
            this.consent = consent;
        }

        public void setLangPolicy(String text) {
            langPolicy = text;
            updatePolicyText();
        }

        public void setLangEula(String text) {
            langEula = text;
            updatePolicyText();
        }

        public void setLangPrivacy(String text) {
            langPrivacy = text;
            updatePolicyText();
        }

        /**
         * Button labels are set directly and do not go through updatePolicyText.
         */
        public void setLangAgree(String text) {
            splash.viewHolder.agree.setText(text);
        }

        public void setLangPersonalizedAds(String text) {
            splash.viewHolder.personalizedAds.setText(text);
        }

        public void setLangNonPersonalizedAds(String text) {
            splash.viewHolder.nonPersonalizedAds.setText(text);
        }
    }

    /**
     * Creates every child view unattached; FlatSplash.onCreate adds them to the layout and styles
     * them.
     */
    public static class TalbeniaView extends com.talbenia.view.TalbeniaView {
        private Context context;
        private LinearLayout splashWrapper;
        private ImageView appIcon;
        private TextView appName;
        private TextView appVersion;
        private ImageView splashImage;
        private LinearLayout policyWrapper;
        private TextView policy;
        private Button agree;
        private LinearLayout consentWrapper;
        private Button personalizedAds;
        private Button nonPersonalizedAds;

        private TalbeniaView(FlatSplash splash) {
            context = splash.getContext();
            splashWrapper = new LinearLayout(context);
            appIcon = new ImageView(context);
            appName = new TextView(context);
            appVersion = new TextView(context);
            splashImage = new ImageView(context);
            policyWrapper = new LinearLayout(context);
            policy = new TextView(context);
            agree = new Button(context);
            consentWrapper = new LinearLayout(context);
            personalizedAds = new Button(context);
            nonPersonalizedAds = new Button(context);
        }

        /**
         * The getters give callers the raw views so they can restyle them.
         */
        public LinearLayout getSplashWrapper() {
            return splashWrapper;
        }

        public ImageView getAppIcon() {
            return appIcon;
        }

        public TextView getAppName() {
            return appName;
        }

        public TextView getAppVersion() {
            return appVersion;
        }

        public ImageView getSplashImage() {
            return splashImage;
        }

        public LinearLayout getPolicyWrapper() {
            return policyWrapper;
        }

        public TextView getPolicy() {
            return policy;
        }

        public Button getAgree() {
            return agree;
        }

        public LinearLayout getConsentWrapper() {
            return consentWrapper;
        }

        public Button getPersonalizedAds() {
            return personalizedAds;
        }

        public Button getNonPersonalizedAds() {
            return nonPersonalizedAds;
        }
    }
}
