/*
 * Wraps a context so its resources use the app's chosen language and text size in place of the
 * device settings. The base resources are updated once at construction and again on every
 * getResources call, so a change in the shared localization settings applies from the next lookup.
 */
package app.norreLia;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

class LocalizationContextWrapper extends ContextWrapper {
    public LocalizationContextWrapper(Context base) {
        super(init(base));
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        updateResources(res);
        return res;
    }
    private static Context init(Context context) {
        updateResources(context.getResources());
        return context;
    }
    private static void updateResources(Resources res) {
        norreLiaLocalization.NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
        norreLiaLocalization.NavigatorTextSize textSize= norreLiaLocalization.sharedLocalization().getTextSize();
        Configuration config = res.getConfiguration();
        config.fontScale = textSize.getScale();
        config.locale = language.getLocale();
        config.setLocale(language.getLocale());
        // Also changes the JVM default locale, which affects locale-sensitive formatting across
        // the process.
        Locale.setDefault(language.getLocale());
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
