/*
 * Checked text view that takes the same approach as the app's button. It is built on the localized
 * context and records the font scale of the context passed in. While attached, it keeps a weak
 * reference to itself in its own static list. readjustSize rescales the pixel text size by new
 * over recorded scale and then records the new scale. Text changes are mirrored into the content
 * description.
 */
package app.norreLia.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import app.norreLia.norreLiaLocalization;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class norreLiaAppCompatCheckedTextView extends AppCompatCheckedTextView implements IAppFontAdjustableView {
    /**
     * This list belongs to this class only. Entries are removed by the identical WeakReference
     * instance, since WeakReference compares by identity.
     */
    public static final ArrayList<WeakReference<IAppFontAdjustableView>> iAppFontAdjustableView = new ArrayList<>();

    public static ArrayList<WeakReference<IAppFontAdjustableView>> getIAppFontAdjustableView() {
        return iAppFontAdjustableView;
    }

    public WeakReference<IAppFontAdjustableView> weakReference = null;
    /**
     * The font scale the current text size corresponds to. It is a plain field with no locking,
     * and readjustSize is not synchronized here.
     */
    private float originalFontScale = 1.0f;

    public norreLiaAppCompatCheckedTextView(final Context context) {
        this(context, null);
    }

    public norreLiaAppCompatCheckedTextView(final Context context, final AttributeSet attrs) {
        // Default style attribute is the platform text view style.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public norreLiaAppCompatCheckedTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(norreLiaLocalization.sharedLocalization().getLocalizedContext(context), attrs, defStyle);
        this.weakReference = new WeakReference<>(this);
        this.originalFontScale = context.getResources().getConfiguration().fontScale;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        norreLiaAppCompatCheckedTextView.iAppFontAdjustableView.add(this.weakReference);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        norreLiaAppCompatCheckedTextView.iAppFontAdjustableView.remove(this.weakReference);
    }

    @Override
    public void readjustSize() {
        final float fNewFontSizeRatio = this.getContext().getResources().getConfiguration().fontScale;
        final float fNewFontSize = 1.0f * fNewFontSizeRatio;
        final float fOldFontSize = this.originalFontScale;
        float fTextSize = this.getTextSize();
        // Ratio of new to old scale: a 20 px text recorded at 1.15, with a new scale of 1.0,
        // becomes about 17.4 px.
        fTextSize *= (fNewFontSize / fOldFontSize);
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
        // Without this update, the next call would apply the same ratio again.
        this.originalFontScale = fNewFontSizeRatio;
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        super.setText(text, type);
        // Runs for each setText overload that routes through this one, so the description never
        // lags the text.
        this.setContentDescription(text);
    }
}
