/*
 * WebView that keeps a weak reference to itself in a private static list while attached. Unlike
 * the text views, it is built on the context passed in, not the localized one. readjustSize sets
 * the page text zoom from norreLiaLocalization's current text size. It also applies three
 * settings: password saving, file access and JavaScript are all switched off.
 */
package app.norreLia.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import app.norreLia.norreLiaLocalization;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class norreLiaWebView extends WebView implements IAppFontAdjustableView {
    /**
     * The list is private, but the public getter returns the list itself.
     */
    private static final ArrayList<WeakReference<IAppFontAdjustableView>> iAppFontAdjustableView = new ArrayList<>();

    public static ArrayList<WeakReference<IAppFontAdjustableView>> getIAppFontAdjustableView() {
        return iAppFontAdjustableView;
    }

    public WeakReference<IAppFontAdjustableView> weakReference = null;

    private float originalFontScale = 1.0f;

    public norreLiaWebView(final Context context) {
        this(context, null);
    }

    public norreLiaWebView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public norreLiaWebView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }

    public norreLiaWebView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        // All shorter constructors funnel here with zero for any style arguments not supplied.
        super(context, attrs, defStyle, defStyleRes);
        this.weakReference = new WeakReference<>(this);
        this.originalFontScale = context.getResources().getConfiguration().fontScale;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        norreLiaWebView.iAppFontAdjustableView.add(this.weakReference);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        norreLiaWebView.iAppFontAdjustableView.remove(this.weakReference);
    }

    @Override
    public synchronized void readjustSize() {
        final norreLiaLocalization.NavigatorTextSize textSize = norreLiaLocalization.sharedLocalization().getTextSize();
        // Text zoom is a percentage: a scale of 1.25 gives 125, and Math.round turns 1.333 into
        // 133.
        this.getSettings().setTextZoom(Math.round(100f*textSize.getScale()));
        // This class sets these three settings only here, so they take effect once readjustSize
        // has run.
        this.getSettings().setSavePassword(false);
        this.getSettings().setAllowFileAccess(false);
        this.getSettings().setJavaScriptEnabled(false);
    }
}
