package app.norreLia;

import java.util.ArrayList;

/**
 * Process-wide holder for the search criteria and the last chosen result category, shared across
 * search screens.
 */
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
     * Clears the area, institution and course selections only. Keywords, qrLevel, category and
     * funding flag are kept.
     */
    public void resetCriteri()
    {
        areaOfStudyIDs = null;
        institutionIDs = null;
        courseCode = null;
        courseIDs = null;
        courseID = 0;
    }

    /**
     * Lazily created singleton. Creation is synchronized, but the fields are not.
     */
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
