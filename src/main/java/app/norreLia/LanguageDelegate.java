/*
 * Callback that receives the new navigator language when the app's language changes.
 */
package app.norreLia;

public interface LanguageDelegate {
    void languageUpdate(norreLiaLocalization.NavigatorLanguage language);
}
