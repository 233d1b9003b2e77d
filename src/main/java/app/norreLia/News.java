/*
 * Holds one news item: a date string and per-language title and content arrays, each indexed by
 * NavigatorLanguage ordinal and sized to the number of languages.
 */
package app.norreLia;

import app.norreLia.norreLiaLocalization.NavigatorLanguage;

public class News {

	public String strDate;
	
	public String[] strTitles = new String[NavigatorLanguage.values().length];
	public String[] strContents = new String[NavigatorLanguage.values().length];
	
	News() {
	}
}
