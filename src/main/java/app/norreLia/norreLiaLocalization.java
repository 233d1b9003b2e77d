/*
 * Stores the chosen UI language and text-size scale in private SharedPreferences as enum ordinals,
 * and serves them through one lazily created shared instance. Each setter writes its preference
 * first. Only when that commit succeeds does it change the application's Configuration and then
 * notify the main activity (for language) or every live font-adjustable view (for text size). Each
 * getter reads the stored ordinal back and clamps it into range. String and drawable lookups go
 * through the main activity when it exists and otherwise through the application context.
 */
package app.norreLia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import app.norreLia.Common.IAppFontAdjustableView;
import app.norreLia.Common.norreLiaAppCompatButton;
import app.norreLia.Common.norreLiaAppCompatCheckedTextView;
import app.norreLia.Common.norreLiaAppCompatTextView;
import app.norreLia.Common.norreLiaWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class norreLiaLocalization {
	// Keys
	private static final String LANG_PREF_KEY = "curIdx";
	private static final String TEXT_SIZE_KEY = "TEXT_SIZE";
	/**
	 * Both values are stored as enum ordinals under these keys, so reordering or inserting enum
	 * constants changes what already-saved preferences mean.
	 */
	private static final String PREFS_NAME = "norreLiaLocalization";

	// Shared Preferences
	private SharedPreferences sharedPreferences;
	
	public enum NavigatorTextSize {
		DEFAULT_SIZE(1.0f),
		LARGER(1.25f),
		LARGEST(1.5f);
		
		/**
		 * Multiplier that setTextSize writes to Configuration.fontScale; 1.0 is the unscaled size.
		 */
		private final float scale;
		NavigatorTextSize(float scale) {
			this.scale = scale;
		}
		
		public float getScale() {
			return scale;
		}
	}

	// Language enumeration
	public enum NavigatorLanguage {
		ENGLISH(Locale.ENGLISH),
		TRADITIONAL_CHINESE(Locale.TRADITIONAL_CHINESE),
		SIMPLIFIED_CHINESE(Locale.SIMPLIFIED_CHINESE);

		private final Locale locale;

		private NavigatorLanguage(Locale locale) {
			this.locale = locale;
		}

		public Locale getLocale() {
			return locale;
		}
	}

	// Shared localization
	private static norreLiaLocalization _sharedLocalization;
	/**
	 * Lazily creates the single instance under the class lock, so concurrent first calls share one
	 * object; the constructor needs Application.getInstance() to be ready.
	 */
	public static norreLiaLocalization sharedLocalization() {
		synchronized (norreLiaLocalization.class) {
			if (null == _sharedLocalization) {
				_sharedLocalization = new norreLiaLocalization();
			}
			return _sharedLocalization;
		}
	}
	norreLiaLocalization() {
		this.sharedPreferences = Application.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// Get Language
	public NavigatorLanguage getLanguage() {
		int curLang = sharedPreferences.getInt(LANG_PREF_KEY, 0);
		// Clamps the stored ordinal into 0..2: a missing key gives 0 (ENGLISH), a stored 7 becomes
		// 2 (SIMPLIFIED_CHINESE) and a stored -1 becomes 0.
		curLang = Math.min(curLang, NavigatorLanguage.values().length - 1);
		curLang = Math.max(curLang, 0);
		
		return NavigatorLanguage.values()[curLang];
	}

	// Set Language
	public void setLanguage(NavigatorLanguage language) {
		boolean didCommit = this.sharedPreferences.edit().putInt(LANG_PREF_KEY, language.ordinal()).commit();
		// The locale and the main activity are touched only after the preference write succeeds,
		// so a failed commit leaves them unchanged.
		if (didCommit) {
			Context application  = Application.getInstance();
	        Resources res = application.getResources();
	        Configuration conf = res.getConfiguration();
	        Locale.setDefault(language.getLocale());
	        conf.setLocale(language.getLocale());

	        norreLia.sharedMainActivity().languageUpdate(language);
		}
	}

	// Get Text Size
	public NavigatorTextSize getTextSize() {
		int txtSize = sharedPreferences.getInt(TEXT_SIZE_KEY, 0);
		// Same clamp as getLanguage, bounding the index to 0..2, which covers the three text
		// sizes; a stored 5, for example, yields LARGEST.
		txtSize = Math.min(txtSize, NavigatorLanguage.values().length - 1);
		txtSize = Math.max(txtSize, 0);
		
		return NavigatorTextSize.values()[txtSize];
	}
	
	// Set Text Size
	public void setTextSize(NavigatorTextSize tsize) {
		boolean didCommit = this.sharedPreferences.edit().putInt(TEXT_SIZE_KEY, tsize.ordinal()).commit();
		if (didCommit) {
			Context application  = Application.getInstance();
	        Resources res = application.getResources();
	        Configuration conf = res.getConfiguration();
	        conf.fontScale = tsize.getScale();
	        
	        // Notify all font adjustable views to readjust their size
	        ArrayList<WeakReference<IAppFontAdjustableView>> adjustableViews = new ArrayList<WeakReference<IAppFontAdjustableView>>();
	        adjustableViews.addAll(norreLiaWebView.getIAppFontAdjustableView());
	        adjustableViews.addAll(norreLiaAppCompatCheckedTextView.getIAppFontAdjustableView());
	        adjustableViews.addAll(norreLiaAppCompatTextView.getIAppFontAdjustableView());
	        adjustableViews.addAll(norreLiaAppCompatButton.getIAppFontAdjustableView());
	        // Views are held weakly, so a reference whose view has already been collected returns
	        // null and is skipped.
	        for (WeakReference<IAppFontAdjustableView> viewObj : adjustableViews) {
	        	IAppFontAdjustableView view = viewObj.get();
	        	if (null != view) {
	        		view.readjustSize();
	        	}
	        }
		}
	}

	public ContextWrapper getLocalizedContext(Context context) {
		return new LocalizationContextWrapper(context);
	}

	public String getLocalizedString(int id) {
		// Prefers the main activity's resources when it exists and otherwise uses the
		// application's, so lookups still work before the activity is available.
		if (null != norreLia.sharedMainActivity()) {
			return norreLia.sharedMainActivity().getString(id);
		} else {
			return Application.getInstance().getString(id);
		}
	}

	/**
	 * Context.getDrawable(int) needs API level 21, hence the Lollipop target.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Drawable getLocalizedDrawable(int id) {
		if (null != norreLia.sharedMainActivity()) {
			return norreLia.sharedMainActivity().getDrawable(id);
		} else {
            return Application.getInstance().getDrawable(id);
		}
	}
}
