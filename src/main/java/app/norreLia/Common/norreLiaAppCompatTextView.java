/*
 * Text view built on the localized context that records the font scale of the context passed in.
 * While attached, it sits in a static list of weak references, so readjustSize can rescale it by
 * the ratio of the current scale to the recorded one. Its content description follows the text on
 * every setText and is refreshed again on attach.
 */
package app.norreLia.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import app.norreLia.norreLiaLocalization;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class norreLiaAppCompatTextView extends AppCompatTextView implements IAppFontAdjustableView {

    /**
     * Entries are added on attach and removed on detach by the same WeakReference instance, which
     * compares by identity.
     */
    public static final ArrayList<WeakReference<IAppFontAdjustableView>> iAppFontAdjustableView = new ArrayList<>();

    public static ArrayList<WeakReference<IAppFontAdjustableView>> getIAppFontAdjustableView() {
        return iAppFontAdjustableView;
    }

    public WeakReference<IAppFontAdjustableView> weakReference = null;

    /**
     * The scale the current pixel text size already reflects; readjustSize replaces it after each
     * resize.
     */
    private float originalFontScale = 1.0f;

    public norreLiaAppCompatTextView(final Context context) {
        this(context, null);
    }

    public norreLiaAppCompatTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public norreLiaAppCompatTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(norreLiaLocalization.sharedLocalization().getLocalizedContext(context), attrs, defStyle);
        this.weakReference = new WeakReference<>(this);
        this.originalFontScale = context.getResources().getConfiguration().fontScale;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        norreLiaAppCompatTextView.iAppFontAdjustableView.add(this.weakReference);
        // Refreshes the description from whatever text is present at attach time, as a String
        // copy.
        final CharSequence charSequence = this.getText();
        if (charSequence!=null){
            this.setContentDescription(charSequence.toString());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        norreLiaAppCompatTextView.iAppFontAdjustableView.remove(this.weakReference);
    }

    @Override
    public synchronized void readjustSize() {
        final float fNewFontSizeRatio = this.getContext().getResources().getConfiguration().fontScale;
        final float fNewFontSize = 1.0f * fNewFontSizeRatio;
        final float fOldFontSize = this.originalFontScale;
        float fTextSize = this.getTextSize();
        // Example: 14 px at a recorded 1.0 with a current scale of 2.0 becomes 28 px.
        fTextSize *= (fNewFontSize / fOldFontSize);
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
        // Recording the applied scale makes a repeat call with an unchanged configuration a no-op.
        this.originalFontScale = fNewFontSizeRatio;
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        super.setText(text, type);
        // The content description receives the same CharSequence as the text.
        this.setContentDescription(text);
    }
}
