/*
 * One fragment class serves three screens, chosen by its fragment tag. Untagged, it is a two-row
 * menu; under TAG_CALENDAR or TAG_CONTACT it is a page. onCreateView inflates the matching layout,
 * and on the menu a row click pushes this same class again under the tag for that row.
 * languageUpdate fills the content: it reads the _en or _tc database columns, builds HTML from
 * localized format strings, and loads it into the page's WebView. Simplified Chinese reads the _tc
 * columns and converts the text.
 */
package app.norreLia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the important dates and the contact list; pushed again under the tag of one of them, it
 * shows that page, built from the bundled database in the current language.
 */
public class EssentialInformationFragment extends BaseFragment {
    /**
     * These tags both name the fragment and select the screen in onCreateView, updateTitle and
     * languageUpdate.
     */
    static final String TAG_CALENDAR = "EssentialCalendar";
    static final String TAG_CONTACT = "EssentialContact";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (TAG_CALENDAR.equals(getTag())) {
            initRootView(R.layout.essential_calender, inflater, container);
        } else if (TAG_CONTACT.equals(getTag())) {
            initRootView(R.layout.essential_contact, inflater, container);
        } else {
            initRootView(R.layout.essential_information, inflater, container);
            ((ListView) findViewById(R.id.essential_listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is "Important Dates", matching the order of items in
                    // languageUpdate; any other position opens the contact list.
                    norreLia.sharedMainActivity().pushContentFragment(position == 0 ? TAG_CALENDAR : TAG_CONTACT, EssentialInformationFragment.class);
                }
            });
        }
        // The title is set before the view is returned, so it is ready when the screen appears.
        updateTitle();
        return rootView;
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        if (TAG_CALENDAR.equals(getTag())) {
            title = getLocalizedString(R.string.ImportantDates);
        } else if (TAG_CONTACT.equals(getTag())) {
            title = getLocalizedString(R.string.ContactList);
        } else {
            title = getLocalizedString(R.string.EssentialInformation);
        }
    }

    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
        updateTitle();
        // Only English reads the _en columns. Traditional and simplified Chinese both read _tc,
        // and localized converts the text for simplified.
        String lang = language == norreLiaLocalization.NavigatorLanguage.ENGLISH ? "_en" : "_tc";
        if (TAG_CALENDAR.equals(getTag())) {
            StringBuilder html = new StringBuilder(getLocalizedString(R.string.Essential_Calendar_front));
            String year = null, month = null;
            // Sorting by year and then month keeps each group together, so each heading is written
            // once; the id breaks ties and keeps entries in their stored order.
            for (ArrayList<String> row : DBManager.sharedManager().execQuery("SELECT year, month, activity" + lang + " FROM essential_calendar ORDER BY year, month, essential_calendar_id")) {
                // year starts as null, so the first row always opens a year heading. Resetting
                // month means a new year repeats the month heading: rows (2024, 12, A) then (2025,
                // 12, B) give a 2025 heading and a new month-12 heading.
                if (!row.get(0).equals(year)) {
                    year = row.get(0);
                    month = null;
                    html.append(String.format(getLocalizedString(R.string.Essential_Calendar_year_format), year));
                }
                if (!row.get(1).equals(month)) {
                    month = row.get(1);
                    // The first activity of a month is written together with its month label;
                    // later activities in the same month use the plain activity format. The month
                    // column must parse as an int.
                    html.append(String.format(getLocalizedString(R.string.Essential_Calendar_first_activity_format),
                            String.format(getLocalizedString(R.string.Essential_Calendar_month_format), Integer.parseInt(month)), localized(row.get(2), language)));
                } else {
                    html.append(String.format(getLocalizedString(R.string.Essential_Calendar_activity_format), localized(row.get(2), language)));
                }
            }
            // The page is the front text, then the body, then the end text.
            loadPage(R.id.essentialCalenderWebView, html.append(getLocalizedString(R.string.Essential_Calendar_end)));
        } else if (TAG_CONTACT.equals(getTag())) {
            StringBuilder html = new StringBuilder(getLocalizedString(R.string.Essential_Contact_front));
            String group = null;
            // Groups are sorted by their English name in every language, so the group order never
            // changes with the language. Each group's description comes from its first row.
            for (ArrayList<String> row : DBManager.sharedManager().execQuery("SELECT group_name" + lang + ", group_description" + lang + ", contact_name" + lang + ", contact_phone FROM essential_contact ORDER BY group_name_en, essential_contact_id")) {
                if (!row.get(0).equals(group)) {
                    group = row.get(0);
                    html.append(String.format(getLocalizedString(R.string.Essential_Contact_group_format), localized(group, language)));
                    html.append(String.format(getLocalizedString(R.string.Essential_Contact_group_description_format), localized(row.get(1), language)));
                }
                // The phone number is written as stored and is never converted.
                html.append(String.format(getLocalizedString(R.string.Essential_Contact_item_format), localized(row.get(2), language), row.get(3)));
            }
            loadPage(R.id.essentialContactWebView, html.append(getLocalizedString(R.string.Essential_Contact_end)));
        } else {
            // The order of these items must match the position check in the click handler.
            String[] items = {getLocalizedString(R.string.ImportantDates), getLocalizedString(R.string.ContactList)};
            ((ListView) findViewById(R.id.essential_listview)).setAdapter(
                    new ArrayAdapter<String>(getActivity(), R.layout.essential_listitem, R.id.essentialItemDesc, items));
        }
    }

    /**
     * Only simplified Chinese is converted; text in the other languages comes back unchanged.
     */
    private String localized(String text, norreLiaLocalization.NavigatorLanguage language) {
        return language == norreLiaLocalization.NavigatorLanguage.SIMPLIFIED_CHINESE ? TC2SCManager.sharedManager().scStringWithTCString(text) : text;
    }

    /**
     * The HTML is passed as a string with no base URL, and declared as UTF-8.
     */
    private void loadPage(int webViewId, StringBuilder html) {
        ((WebView) findViewById(webViewId)).loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
    }
}
