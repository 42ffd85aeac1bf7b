/*
 * Places one banner view over the current activity's content and keeps it positioned. preparedView
 * stores the view, its ad size and a position code, and hides it. attachWindow adds the view to
 * the activity with FrameLayout parameters built from the position gravity, the configured margins
 * and the display-cutout safe insets, and installs a root layout listener that recomputes those
 * parameters whenever the window's layout bounds change. detachWindow hides and removes the view,
 * and destroy also drops the listener and the view. The mHidden flag, shared by these methods and
 * the listener, blocks repositioning while the banner is detached.
 */
package com.zenvano.max.mediation.library;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.zenvano.utils.KiwiUtils;

import java.util.Locale;

final class BannerLayoutHelper {
    private View mBannerView;
    private View.OnLayoutChangeListener mLayoutChangeListener;

    /**
     * One of the PluginUtils position codes; any other value makes building layout parameters
     * throw.
     */
    private int mPositionCode;
    /**
     * Ad size as given to preparedView, passed through KiwiUtils.transformAdSize; only the
     * resulting height sizes the view, since the width is always WRAP_CONTENT.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Raw comma-separated margin string from setMargins, read as left, top, right and bottom in
     * that order and parsed lazily by getLatestMargins.
     */
    private String marginValues;
    private Margins mMargins = new Margins();
    /**
     * True after detachWindow and false after attachWindow; while true, the layout listener and
     * updatePosition leave the view's parameters untouched.
     */
    private boolean mHidden;

    private static class PluginUtils {
        public static final int POSITION_TOP = 0;
        public static final int POSITION_BOTTOM = 1;
        public static final int POSITION_TOP_LEFT = 2;
        public static final int POSITION_TOP_RIGHT = 3;
        public static final int POSITION_BOTTOM_LEFT = 4;
        public static final int POSITION_BOTTOM_RIGHT = 5;
        public static final int POSITION_CENTER = 6;

        /**
         * Maps a position code to FrameLayout gravity; for example, code 4 gives BOTTOM | LEFT.
         * Codes outside 0 to 6 throw IllegalArgumentException.
         */
        public static int getLayoutGravityForPositionCode(int positionCode)
        {
            switch (positionCode) {
                case POSITION_TOP:
                    return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                case POSITION_BOTTOM:
                    return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                case POSITION_CENTER:
                    return Gravity.CENTER;
                case POSITION_TOP_LEFT:
                    return Gravity.TOP | Gravity.LEFT;
                case POSITION_TOP_RIGHT:
                    return Gravity.TOP | Gravity.RIGHT;
                case POSITION_BOTTOM_LEFT:
                    return Gravity.BOTTOM | Gravity.LEFT;
                case POSITION_BOTTOM_RIGHT:
                    return Gravity.BOTTOM | Gravity.RIGHT;
                default:
                    throw new IllegalArgumentException("Attempted to position ad with invalid ad position.");
            }
        }
    }

    /**
     * Removes the view from its parent if it has one; a null view or a view with no parent is left
     * as is. The cast assumes the parent is a ViewGroup.
     */
    private static void detachView(View view)
    {
        if (view != null) {
            ViewGroup parentView = (ViewGroup) view.getParent();
            if (parentView != null) {
                parentView.removeView(view);
            }
        }
    }

    /**
     * Parses marginValues into pixel margins only when the string is non-empty and differs from
     * the string the cached values came from; otherwise the cached object is returned unchanged,
     * so a null or empty string keeps the previous margins, which start at zero. For example,
     * after one call with "8,0,8,0", a second call with the same string skips parsing. The string
     * needs at least four comma-separated integers, or the indexing or parseInt throws.
     */
    private Margins getLatestMargins(){
       if(!TextUtils.isEmpty(marginValues) && !mMargins.toString().equals(marginValues)){
            String[] strValues = marginValues.split(",");
            mMargins.left = (int)KiwiUtils.convertDpToPixel(Integer.parseInt(strValues[0]));
            mMargins.top = (int)KiwiUtils.convertDpToPixel(Integer.parseInt(strValues[1]));
            mMargins.right = (int)KiwiUtils.convertDpToPixel(Integer.parseInt(strValues[2]));
            mMargins.bottom = (int)KiwiUtils.convertDpToPixel(Integer.parseInt(strValues[3]));
            // Recorded so the next call can tell that the pixel values are already current.
            mMargins.values = marginValues;
       }
    	 return mMargins;
    }

    /**
     * Width wraps content, height is the ad height converted to pixels and rounded up, gravity
     * comes from the position code, and each margin is the cutout safe inset plus the configured
     * margin on that side. For example, an 80 px top inset and a 10 px top margin give topMargin
     * 90.
     */
    private FrameLayout.LayoutParams getLayoutParams()
    {
        AdSize adSize = KiwiUtils.transformAdSize(mWidth, mHeight);
        KiwiMaxAdsManager.log("Banner", String.format(Locale.ENGLISH,"BannerLayoutHelper AdSizeInDp:%d_%d,AdSizeInPx:%.1f_%.1f,", adSize.getWidth(), adSize.getHeight(),
                KiwiUtils.convertDpToPixel(adSize.getWidth()),
                KiwiUtils.convertDpToPixel(adSize.getHeight())));

        int lastHeight = (int) Math.ceil(KiwiUtils.convertDpToPixel(adSize.getHeight()));
        // A zero or negative height falls back to WRAP_CONTENT so the view can still size itself.
        if (lastHeight <= 0) {
            lastHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, lastHeight);
        layoutParams.gravity = PluginUtils.getLayoutGravityForPositionCode(mPositionCode);
        layoutParams.setMargins(0, 0, 0, 0);
        Margins marginParams = getLatestMargins();
        Insets insets = getSafeInsets();
        layoutParams.leftMargin = insets.left + marginParams.left;
        layoutParams.topMargin = insets.top + marginParams.top;
        layoutParams.rightMargin = insets.right + marginParams.right;
        layoutParams.bottomMargin = insets.bottom + marginParams.bottom;
        return layoutParams;
    }

    /**
     * Returns all zeros below Android P, where DisplayCutout is unavailable, or whenever the
     * activity, window, root insets or cutout is missing, such as before the decor view is
     * attached.
     */
    private Insets getSafeInsets(){
		Insets insets = new Insets();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
			return insets;
		}
        Activity activity = KiwiUtils.getActivity();
        if (KiwiUtils.invalidActivity(activity)) {
            return insets;
		}
		Window window = activity.getWindow();
		if(window == null){
			return insets;
		}
		WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
		if(windowInsets == null){
			return insets;
		}
		DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if(displayCutout == null){
            return insets;
		}
		insets.top = displayCutout.getSafeInsetTop();
		insets.left = displayCutout.getSafeInsetLeft();
		insets.bottom = displayCutout.getSafeInsetBottom();
		insets.right = displayCutout.getSafeInsetRight();
	    return insets;
    }

    /**
     * Reapplies fresh layout parameters on the UI thread, only while a view is held and not
     * hidden; called by the layout listener and by attachWindow when the view already has a
     * parent.
     */
    private void updatePosition()
    {
        if (mBannerView != null && !mHidden) {
            Activity activity = KiwiUtils.getActivity();
            if (KiwiUtils.invalidActivity(activity)) {
                return;
            }
            runOnUiThread(() -> {
                mBannerView.setLayoutParams(getLayoutParams());
            });
        }
    }

    /**
     * With no valid activity this does nothing; with no view it only clears the hidden flag.
     * Otherwise it registers the listener once, adds or repositions the view, then makes it
     * visible.
     */
    void attachWindow()
    {
        Activity activity = KiwiUtils.getActivity();
        if (KiwiUtils.invalidActivity(activity)) {
            return;
        }
        mHidden = false;
        if (mBannerView == null) {
            return;
        }

        // The listener is registered once and kept across detach and attach cycles; only destroy
        // removes it.
        if (mLayoutChangeListener == null) {
            mLayoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Only a real change of bounds, such as after a rotation or window resize,
                // triggers repositioning, so layout passes that keep the same bounds do no work.
                boolean hasChanged = left != oldLeft || right != oldRight || bottom != oldBottom || top != oldTop;
                if (!hasChanged){
                    return;
                }
                if (!mHidden){
                    updatePosition();
                }
            };

            activity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener(mLayoutChangeListener);
        }
        // A view with no parent was never added or was removed by detachWindow, so it is added
        // with fresh parameters; a view that still has a parent only needs new parameters.
        if (mBannerView.getParent() == null) {
            activity.addContentView(mBannerView, getLayoutParams());
        }else{
            updatePosition();
        }
        mBannerView.setVisibility(View.VISIBLE);
    }

    /**
     * Detaches the view, unregisters the listener and forgets both, so a later preparedView and
     * attachWindow start over. With no valid activity it returns before clearing anything.
     */
    void destroy()
    {
        Activity activity = KiwiUtils.getActivity();
        if (KiwiUtils.invalidActivity(activity)) {
            return;
        }
        detachWindow();
        if(mLayoutChangeListener!=null) {
            activity.getWindow().getDecorView().getRootView().removeOnLayoutChangeListener(mLayoutChangeListener);
        }
        mLayoutChangeListener = null;
        mBannerView = null;
    }

    /**
     * Marks the banner hidden first so a pending layout callback skips it, then hides the view and
     * removes it from its parent; the view itself is kept for the next attachWindow.
     */
    void detachWindow()
    {
        mHidden = true;
        if (mBannerView == null) {
            return;
        }
        mBannerView.setVisibility(View.GONE);
        detachView(mBannerView);
    }

    /**
     * The previous view is removed from its parent; the new one is stored with its size and
     * position code and kept GONE until attachWindow. Expects a non-null view.
     */
    void preparedView(View bannerView, int width, int height, int positionCode){
        detachView(this.mBannerView);
        this.mBannerView = bannerView;
        this.mWidth = width;
        this.mHeight = height;
        this.mPositionCode = positionCode;
        this.mBannerView.setVisibility(View.GONE);
    }

    /**
     * When there is no valid activity, the action is dropped without running.
     */
    void runOnUiThread(Runnable action) {
        Activity activity = KiwiUtils.getActivity();
        if (KiwiUtils.invalidActivity(activity)) {
            return;
        }
        activity.runOnUiThread(action);
    }

    void setMargins(String margins){
       marginValues = margins;
    }
    /**
     * Cached pixel margins together with the string they came from; toString returns that string
     * so getLatestMargins can compare it to marginValues.
     */
    private static class Margins{
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // The dp string the pixel values above were converted from.
        String values = "0,0,0,0";
        
        @Override
        public String toString(){
			return values;
        }
    }

    /**
     * Per-side safe insets in pixels, all zero when no cutout applies.
     */
    private static class Insets{
		int top = 0;
		int bottom = 0;
		int left = 0;
		int right = 0;
    }
}
