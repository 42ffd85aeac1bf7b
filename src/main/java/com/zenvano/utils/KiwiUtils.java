/*
 * Gathers static helpers for an ad-mediation layer that runs inside a Unity host: the current
 * Activity is fetched by reflection from UnityPlayer, and most other helpers depend on it. The
 * consent getters read IAB Transparency and Consent Framework values from that Activity's default
 * SharedPreferences, and getHumanReadableTCString joins them into one debug string. The dialog
 * helpers build AlertDialogs on that Activity and report button presses through DialogCallback.
 * The privacy dialog's clickable phrases call openWebView, which starts KiwiWebViewActivity for a
 * result. The ad-size helpers map screen metrics, fixed dimensions or a MAX ad format to the
 * library's AdSize.
 */
package com.zenvano.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.zenvano.max.mediation.library.AdSize;
import com.zenvano.max.mediation.library.KiwiMaxAdsManager;
import com.zenvano.view.KiwiWebViewActivity;
import com.safedk.android.utils.Logger;

import java.lang.reflect.Method;
import java.util.Locale;

public class KiwiUtils
{
    private static DialogCallback mDialogCallback = null;
    /**
     * Request code passed with every web view launch from openWebView, so a result handler can
     * tell those results apart from others.
     */
    private static final int REQUEST_CODE_WEB_VIEW = 1001;

    /**
     * Uses the system display density, not a Context-specific one; at density 2.75, 16 dp becomes
     * 44 px.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Inverse of convertDpToPixel: at density 2.75, 44 px becomes 16 dp.
     */
    public static float convertPixelsToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Reads the static UnityPlayer.currentActivity field by reflection, so the library compiles
     * without a Unity dependency; the argument to get is ignored because the field is static.
     */
    public static Activity getActivity() {
        Activity activity = null;
        try {
            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
            activity = (Activity) c.getDeclaredField("currentActivity").get(c);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (NoSuchFieldException e) {
            return null;
        }
        return activity;
    }

    /**
     * Computes the screen width in dp and asks Google Mobile Ads, by reflection, for the anchored
     * adaptive banner size at that width in the current orientation.
     */
    public static AdSize getAdaptiveAdSize(Context context) {
        DisplayMetrics displayMetrics;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Falls back to the Resources metrics when no WindowManager is available, so a width can
        // still be computed.
        if (windowManager != null) {
            displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        } else {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        // Truncates to whole dp: 1080 px at density 2.625 is 411.43, so 411 is passed.
        int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        try {
            Class<?> adSize = Class.forName("com.google.android.gms.ads.AdSize");
            Method getCurrentOrientationAnchoredAdaptiveBannerAdSize =  adSize.getMethod("getCurrentOrientationAnchoredAdaptiveBannerAdSize", Context.class, int.class);
            Method getWidth = adSize.getMethod("getWidth");
            Method getHeight = adSize.getMethod("getHeight");
            // Static method, so the invoke target is null; the returned object's width and height
            // are then read by reflection and copied into the library's AdSize.
            Object adSizeInstance = getCurrentOrientationAnchoredAdaptiveBannerAdSize.invoke(null, context, adWidth);
            return new AdSize((Integer) getWidth.invoke(adSizeInstance), (Integer) getHeight.invoke(adSizeInstance));
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Like the other int consent getters, returns -1 when the key is not stored, so an absent
     * value can be told apart from a stored 0.
     */
    public static int getCmpSdkID() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getInt("IABTCF_CmpSdkID", -1);
    }

    public static int getCmpSdkVersion() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getInt("IABTCF_CmpSdkVersion", -1);
    }

    public static int getGDPRApplies() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getInt("IABTCF_gdprApplies", -1);
    }

    public static String getHumanReadableTCString() {
        // Entries are appended with no separator between them. Restrictions are reported only for
        // purpose id 1, the first purpose.
        return String.format(Locale.ENGLISH, "IABTCF_CmpSdkID: %d", getCmpSdkID()) +
                String.format(Locale.ENGLISH, "IABTCF_CmpSdkVersion: %d", getCmpSdkVersion()) +
                String.format(Locale.ENGLISH, "IABTCF_PolicyVersion: %d", getPolicyVersion()) +
                String.format(Locale.ENGLISH, "IABTCF_gdprApplies: %d", getGDPRApplies()) +
                String.format(Locale.ENGLISH, "IABTCF_PublisherCC: %s", getPublisherCC()) +
                String.format(Locale.ENGLISH, "IABTCF_PurposeOneTreatment: %d", getPurposeOneTreatment()) +
                String.format(Locale.ENGLISH, "IABTCF_UseNonStandardTexts: %d", getUseNonStandardTexts()) +
                String.format(Locale.ENGLISH, "IABTCF_TCString: %s", getTCFConsentString()) +
                String.format(Locale.ENGLISH, "IABTCF_VendorConsents: %s", getVendorConsents()) +
                String.format(Locale.ENGLISH, "IABTCF_VendorLegitimateInterests: %s", getVendorLegitimateInterests()) +
                String.format(Locale.ENGLISH, "IABTCF_PurposeConsents: %s", getPurposeConsents()) +
                String.format(Locale.ENGLISH, "IABTCF_PurposeLegitimateInterests: %s", getPurposeLegitimateInterests()) +
                String.format(Locale.ENGLISH, "IABTCF_SpecialFeaturesOptIns: %s", getSpecialFeaturesOptIns()) +
                String.format(Locale.ENGLISH, "IABTCF_PublisherRestrictions: %s", getPublisherRestrictions(1)) +
                String.format(Locale.ENGLISH, "IABTCF_PublisherConsent: %s", getPublisherConsent()) +
                String.format(Locale.ENGLISH, "IABTCF_PublisherLegitimateInterests: %s", getPublisherLegitimateInterests()) +
                String.format(Locale.ENGLISH, "IABTCF_PublisherCustomPurposesConsents: %s", getPublisherCustomPurposesConsents()) +
                String.format(Locale.ENGLISH, "IABTCF_PublisherCustomPurposesLegitimateInterests: %s", getPublisherCustomPurposesLegitimateInterests());
    }

    public static int getPolicyVersion() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getInt("IABTCF_PolicyVersion", -1);
    }

    /**
     * String consent getters return an empty string when the key is not stored.
     */
    public static String getPublisherCC() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_PublisherCC", "");
    }

    public static String getPublisherConsent() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_PublisherConsent", "");
    }

    public static String getPublisherCustomPurposesConsents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_PublisherCustomPurposesConsents", "");
    }

    public static String getPublisherCustomPurposesLegitimateInterests() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_PublisherCustomPurposesLegitimateInterests", "");
    }

    public static String getPublisherLegitimateInterests() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_PublisherLegitimateInterests", "");
    }

    /**
     * The key is built by appending the id directly, so purpose 1 reads
     * IABTCF_PublisherRestrictions1.
     */
    public static String getPublisherRestrictions(int purposeId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_PublisherRestrictions" + purposeId, "");
    }

    public static String getPurposeConsents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_PurposeConsents", "");
    }

    public static String getPurposeLegitimateInterests() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_PurposeLegitimateInterests", "");
    }

    /**
     * Unlike the other int getters, this and getUseNonStandardTexts default to 0 rather than -1
     * when the key is absent.
     */
    public static int getPurposeOneTreatment() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getInt("IABTCF_PurposeOneTreatment", 0);
    }

    public static String getSpecialFeaturesOptIns() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_SpecialFeaturesOptIns", "");
    }

    public static String getTCFConsentString() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_TCString", "");
    }

    public static int getUseNonStandardTexts() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getInt("IABTCF_UseNonStandardTexts", 0);
    }

    public static String getVendorConsents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_VendorConsents", "");
    }

    public static String getVendorLegitimateInterests() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return preferences.getString("IABTCF_VendorLegitimateInterests", "");
    }

    /**
     * True when there is no Activity or it is finishing or destroyed, the states in which UI such
     * as dialogs should not be shown on it.
     */
    public static boolean invalidActivity(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Requires an exact match of both dimensions with one of the two constants; any other size,
     * even one close to them, returns false.
     */
    public static boolean isBannerOrLeaderBoard(int width, int height) {
        return (width == AdSize.BANNER.getWidth() && height == AdSize.BANNER.getHeight()) ||
                (width == AdSize.LEADERBOARD.getWidth() && height == AdSize.LEADERBOARD.getHeight());
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The intent is built and started on the UI thread via runOnUiThread; isPrivate travels as an
     * extra for KiwiWebViewActivity to read.
     */
    public static void openWebView(String url, boolean isPrivate) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, KiwiWebViewActivity.class);
            intent.putExtra(KiwiWebViewActivity.EXTRA_URL, url);
            intent.putExtra(KiwiWebViewActivity.PRIVATE, isPrivate);
            safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, intent, REQUEST_CODE_WEB_VIEW);
        });
    }

    /**
     * Logs a fixed message through Logger, then starts the activity for result only when the
     * intent is non-null; a null intent is silently ignored.
     */
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int i) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        activity.startActivityForResult(intent, i);
    }

    public static void setResultListener() {
    }

    /**
     * Each button is added only when its text is non-empty, so with both texts empty the dialog
     * has no buttons. The message is parsed as HTML, so anchor tags in it become link spans.
     */
    public static void showDialog(final String message, final String okText, final DialogCallback okCallback, final String cancelText, final DialogCallback cancelCallback) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (!isNullOrEmpty(message))
            builder.setMessage(Html.fromHtml(message));

        if (!isNullOrEmpty(okText)) {
            // The callback receives a fixed event name before the dialog is dismissed; a null
            // callback just dismisses it.
            builder.setPositiveButton(okText, (dialog, which) -> {
                if (okCallback != null) okCallback.onEvent("OnPositiveButtonClicked");
                dialog.dismiss();
            });
        }

        if (!isNullOrEmpty(cancelText)) {
            // Mirrors the positive button with the event name OnNegativeButtonClicked.
            builder.setNegativeButton(cancelText, (dialog, which) -> {
                if (cancelCallback != null) cancelCallback.onEvent("OnNegativeButtonClicked");
                dialog.dismiss();
            });
        }

        // The message view is looked up only after show(), because AlertDialog builds its content
        // views when it is first shown.
        final AlertDialog dialog = builder.create();
        dialog.show();

        // make links in the message clickable
        TextView messageTextView = dialog.findViewById(android.R.id.message);
        // Without LinkMovementMethod the HTML links would render but not react to taps.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Builds a fixed consent message around title, makes its two phrases clickable and styled, and
     * shows a non-cancelable dialog whose only button reports OnPositiveButtonClicked to callback.
     */
    public static void showPrivacyDialog(final String title, final String termsUrl, final String privacyPolicy, final DialogCallback callback) {
        KiwiMaxAdsManager.log("KiwiUtils", "showPrivacyDialog Start");

        Activity activity = getActivity();

        String message = String.format(Locale.ENGLISH, "To use %s you must agree to our Terms & Conditions and affirm you have reviewed our Privacy Policy.\n\nPlease press \"Continue\" if you choose to start using our app.", title);
        final String termsSpan = "Terms & Conditions";
        final String privacySpan = "Privacy Policy";
        // indexOf takes the first match in the formatted text. With title Kiwi, the prefix To use
        // Kiwi you must agree to our is 34 characters, so termsStart is 34 and termsEnd is 52. A
        // title containing either phrase would move that span into the title.
        final int termsStart = message.indexOf(termsSpan);
        final int termsEnd = termsStart + termsSpan.length();
        final int privacyStart = message.indexOf(privacySpan);
        final int privacyEnd = privacyStart + privacySpan.length();

        SpannableString spannableString = new SpannableString(message);
        // Terms open with isPrivate false, while the privacy policy span below opens with
        // isPrivate true.
        ClickableSpan termsClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openWebView(termsUrl, false);
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at either edge.
        spannableString.setSpan(termsClickableSpan, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openWebView(privacyPolicy, true);
            }
        };
        spannableString.setSpan(privacyPolicyClickableSpan, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Underline
        spannableString.setSpan(new UnderlineSpan(), termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Bold
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Color
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Uses the device-default light alert theme, against which the spans are colored black.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(spannableString);
        // AlertDialog closes itself after a button click by default, so no explicit dismiss is
        // needed here.
        builder.setPositiveButton("CONTINUE", (dialog, which) -> {
            callback.onEvent("OnPositiveButtonClicked");
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Makes back presses and outside touches leave the dialog open, so CONTINUE is the only
        // way out.
        dialog.setCancelable(false);

        // make links in the message clickable
        TextView messageTextView = dialog.findViewById(android.R.id.message);
        // Required for the ClickableSpans to receive taps; it must follow show() for the same
        // reason as in showDialog.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        KiwiMaxAdsManager.log("KiwiUtils", "showPrivacyDialog End");
    }

    /**
     * Wraps explicit dimensions in the library's AdSize without validation.
     */
    public static AdSize transformAdSize(int width, int height) {
        return new AdSize(width, height);
    }

    public static AdSize transformAdSize(MaxAdFormat adFormat) {
        // Only BANNER maps to AdSize.BANNER; every other format, not only LEADERBOARD, maps to
        // AdSize.LEADERBOARD.
        return adFormat == MaxAdFormat.BANNER ? AdSize.BANNER : AdSize.LEADERBOARD;
    }

    /**
     * Receiver for dialog button events; in this code only the one-argument form is called, with
     * the names OnPositiveButtonClicked or OnNegativeButtonClicked.
     */
    public interface DialogCallback {
        void onEvent(String event);
        void onEvent(String event, String result);
    }
}
