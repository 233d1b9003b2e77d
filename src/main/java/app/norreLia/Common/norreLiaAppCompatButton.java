/*
 * Button that builds itself on the localized context from norreLiaLocalization and records the
 * font scale of the context it was given. While attached to a window it keeps a weak reference to
 * itself in a static list, so readjustSize can reach it. readjustSize multiplies the current pixel
 * text size by new scale over recorded scale, then stores the new scale. Each setText also copies
 * the text into the content description.
 */
package app.norreLia.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import app.norreLia.norreLiaLocalization;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class norreLiaAppCompatButton extends AppCompatButton implements IAppFontAdjustableView {
    /**
     * Shared by all buttons of this class. Removal on detach finds the entry by identity, because
     * WeakReference keeps Object.equals, so the same reference object created in the constructor
     * must be used for both add and remove.
     */
    public static final ArrayList<WeakReference<IAppFontAdjustableView>> iAppFontAdjustableView = new ArrayList<>();

    public static ArrayList<WeakReference<IAppFontAdjustableView>> getIAppFontAdjustableView() {
        return iAppFontAdjustableView;
    }

    public WeakReference<IAppFontAdjustableView> weakReference = null;
    /**
     * Holds the font scale the current text size already reflects; the constructor and
     * readjustSize update it under a lock on this object.
     */
    private final transient AtomicReference<Float> originalFontScale = new AtomicReference<>(1.0f);

    public norreLiaAppCompatButton(final Context context) {
        this(context, null);
    }

    public norreLiaAppCompatButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public norreLiaAppCompatButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(norreLiaLocalization.sharedLocalization().getLocalizedContext(context), attrs, defStyle);
        this.weakReference = new WeakReference<>(this);
        synchronized (this.originalFontScale) {
            // The scale is read from the context argument, not from the localized context passed
            // to super.
            this.originalFontScale.set(context.getResources().getConfiguration().fontScale);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        iAppFontAdjustableView.add(this.weakReference);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        iAppFontAdjustableView.remove(this.weakReference);
    }

    @Override
    public synchronized void readjustSize() {
        final float fNewFontSizeRatio = this.getContext().getResources().getConfiguration().fontScale;
        final float fNewFontSize = 1.0f * fNewFontSizeRatio;
        float fOldFontSize;
        synchronized (this.originalFontScale) {
            fOldFontSize = this.originalFontScale.get();
        }
        Log.w("AppFontAdjustableB", String.format(" %f / %f ", fNewFontSizeRatio, fOldFontSize));
        float fTextSize = this.getTextSize();
        // Example: 30 px text recorded at 1.0 with a new scale of 1.3 becomes 39 px; a second call
        // at 1.3 multiplies by 1.0 and changes nothing.
        fTextSize *= (fNewFontSize / fOldFontSize);
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
        synchronized (this.originalFontScale) {
            // Storing the new scale is what keeps repeated calls from compounding the resize.
            this.originalFontScale.set(fNewFontSizeRatio);
        }
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        super.setText(text, type);
        // Keeps the accessibility label identical to the visible text on every text change.
        super.setContentDescription(text);
    }
}
