/*
 * Holds the search criteria shared across screens in one lazily created instance. These are
 * filters such as area, institution and keywords, plus the category, funding flag and course IDs
 * that a result row hands to the next screen.
 */
package app.norreLia;

import android.text.TextUtils;

import java.util.ArrayList;

public class SearchManager
{
    private static SearchManager _sharedManager = null;

    public ArrayList<String> areaOfStudyIDs;

    public ArrayList<String> institutionIDs;
    public int qrLevel;

    public String keywords = null;

    public int courseInstitutionID;

    public String courseCode = null;

    public String courseIDs = null;

    public int courseID = 0;

    SearchResultCategory searchResultCategory;

    public boolean isPubliclyFunded;

    /**
     * The keywords without the empty tokens and short letter-only words that the searches skip,
     * joined by single spaces, so that splitting them gives only the words searched.
     */
    static String keptKeywords(String keywords)
    {
        if (keywords == null)
            return null;
        ArrayList<String> kept = new ArrayList<String>();
        for (String keyword : keywords.split(" ")) {
            // Drops empty tokens and letter-only words shorter than four characters. The pattern
            // needs at least two characters, so "art" is dropped, while "arts", "3D" and a lone
            // "a" are kept.
            if (keyword.length() > 0 && !(keyword.matches("^[a-zA-Z][a-zA-Z\\s]+$") && keyword.length() < 4))
                kept.add(keyword);
        }
        return TextUtils.join(" ", kept);
    }

    /**
     * Clears the area, institution and course criteria. Keywords, category, funding flag and the
     * other fields keep their values.
     */
    public void resetCriteri()
    {
        areaOfStudyIDs = null;
        institutionIDs = null;
        courseCode = null;
        courseIDs = null;
        courseID = 0;
    }

    public static SearchManager sharedManager()
    {
        synchronized(SearchManager.class)
        {
            if(_sharedManager == null)
            {
                _sharedManager = new SearchManager();
            }

            return _sharedManager;
        }
    }

}
