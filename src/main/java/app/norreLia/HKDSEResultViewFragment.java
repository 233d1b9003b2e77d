/*
 * Lets the user enter HKDSE subject results and keeps them in a working copy of the shared result
 * until the Done action writes them back. Subject and level lists are read from the local database
 * once by loadSelectOption, and updateUI turns the working copy into button texts and
 * accessibility descriptions. Tapping a button records which category, row and kind of choice is
 * meant in three fields, then showChoiceDialog builds a list of choice records and opens a
 * ChoiceDialog that edits the same working copy. Closing the dialog calls back into updateUI. A
 * static SharedPreferences entry keeps the list position last picked for the Liberal Studies row,
 * because two of its choices store the same level ID.
 */
package app.norreLia;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.norreLia.Common.norreLiaAppCompatTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment behind the result input screen; it is its own click listener for every subject and
 * level button except Reset and Statistics, which get their own listeners.
 */
public class HKDSEResultViewFragment extends BaseFragment implements View.OnClickListener{
    @Override
    protected void updateTitle() {
        // Sets the localized title before the base class applies it, so the base sees the new
        // text.
        title = getLocalizedString(R.string.InputHKDSEResults);
        super.updateTitle();
    }

    /**
     * Column order of the subjects query in loadSelectOption; each constant's ordinal is the index
     * into a result row, so the enum and the SELECT list must keep the same order.
     */
    enum RowColumns1 {
        subjects_id,
        category_id,
        sub_category_id,
        subjects_name_en,
        subjects_name_tc
    }

    /**
     * Column order of the subjects_level query; ordinals index rows of arySubjectLevelName and
     * aryAppliedLearningSubjectLevelName.
     */
    enum RowColumns2 {
        subjects_level_id,
        subjects_level_name,
        subjects_level_app_name,
        subjects_level_app_cname
    }

    /**
     * Column order of the subjects_grade query; ordinals index rows of
     * aryOtherLanguageSubjectLevelName.
     */
    enum RowColumns3 {
        subjects_grade_id,
        subjects_grade_name
    }
    /**
     * Fixed labels of the six core rows, four core subjects and two extended parts; updateUI reads
     * their text to build each core level button's spoken description.
     */
    TextView txtCore1, txtCore2, txtCore3, txtCore4, txtMath1, txtMath2;

    norreLiaAppCompatTextView txtApplied, txtOther, txtCoreSubject, txtMathExtend, txtElective;
    /**
     * Each array is [row][column], column 0 being the subject button and column 1 the level
     * button; for core rows only column 1 is filled because the core subjects are fixed labels.
     */
    Button[][] btnCore;
    Button[][]  btnElective;
    Button[][] btnApplied;
    Button[][] btnOther;

    Button btnReset;
    Button btnStatistics;

    /**
     * Working copy edited by this screen and by ChoiceDialog; the shared manager's result changes
     * only when Done is chosen.
     */
    HKDSEResult hkdseResult;

    /**
     * Subject rows from the database grouped by category_id; a category with no rows leaves its
     * list null.
     */
    ArrayList<ArrayList<String>> aryResultCore, aryResultElective, aryResultOtherLanguage, aryResultAppliedLearning;
    /**
     * Lookups from database ID to the full query row, used by updateUI to turn stored IDs back
     * into names.
     */
    HashMap<Integer, ArrayList<String>> mapSubjectForID, mapSubjectLevelForID, mapSubjectGradeForID;
    /**
     * Level choices: all active levels, the subset with an applied learning name, and the grade
     * rows offered for other languages.
     */
    ArrayList<ArrayList<String>> arySubjectLevelName, aryAppliedLearningSubjectLevelName,
    aryOtherLanguageSubjectLevelName;
    /**
     * Placeholder names shown for an empty subject slot, indexed by row; three entries cover the
     * three elective rows and are reused for the applied learning and other language rows.
     */
    int[] defaultName = {R.string.Subject1, R.string.Subject2, R.string.Subject3};

    /**
     * selectedCategory is 0 core, 1 elective, 2 applied learning, 3 other language; these values
     * differ from the database category IDs below, which run from 1 to 4.
     */
    int selectedCategory;
    int selectedRow;
    /**
     * selectedType is 0 when a subject button was tapped and 1 when a level button was tapped.
     */
    int selectedType;
    Dialog dgbox;
    /**
     * Kept static so the web dialog's OK listener reads the URL of the latest showWebDialog call.
     */
    static String dgurl;

    /**
     * category_id values in the subjects table; loadSelectOption sorts rows into the four lists by
     * them.
     */
    final static int CoreSubjectsID = 1;
    final static int ElectiveSubjectsID = 2;
    final static int AppliedLearningSubjectsID = 3;
    final static int OtherLanguagesSubjectsID = 4;
    private MenuItem doneItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initRootView(R.layout.hkdse_result_view, inflater, container);
        setHasOptionsMenu(true);

        // A copy is edited so that leaving without Done discards the changes; only the Done action
        // copies it back to the manager.
        hkdseResult = HKDSEResultManager.sharedManager().result.copy();

        // Row counts come from HKDSEResult, and the fixed findViewById calls below fill six core,
        // three elective, two applied and one other language row.
        btnCore = new Button[HKDSEResult.CORE_SUBJECT_COUNT][2];
        btnElective = new Button[HKDSEResult.ELECTIVE_SUBJECT_COUNT][2];
        btnApplied = new Button[HKDSEResult.APPLIED_LEARNING_SUBJECT_COUNT][2];
        btnOther = new Button[HKDSEResult.OTHER_LANGUAGE_SUBJECT_COUNT][2];

        txtCore1 = (TextView) findViewById(R.id.btnCore1);
        txtCore2 = (TextView) findViewById(R.id.btnCore2);
        txtCore3 = (TextView) findViewById(R.id.btnCore3);
        txtCore4 = (TextView) findViewById(R.id.btnCore4);
        txtMath1 = (TextView) findViewById(R.id.btnMath1);
        txtMath2 = (TextView) findViewById(R.id.btnMath2);

        // Core rows get only a level button; the subject is fixed, so column 0 stays null for
        // these rows.
        btnCore[0][1] = (Button) findViewById(R.id.btnCoreScore1);
        btnCore[0][1].setOnClickListener(this);
        btnCore[1][1] = (Button) findViewById(R.id.btnCoreScore2);
        btnCore[1][1].setOnClickListener(this);
        btnCore[2][1] = (Button) findViewById(R.id.btnCoreScore3);
        btnCore[2][1].setOnClickListener(this);
        btnCore[3][1] = (Button) findViewById(R.id.btnCoreScore4);
        btnCore[3][1].setOnClickListener(this);
        btnCore[4][1] = (Button) findViewById(R.id.btnMathScore1);
        btnCore[4][1].setOnClickListener(this);
        btnCore[5][1] = (Button) findViewById(R.id.btnMathScore2);
        btnCore[5][1].setOnClickListener(this);

        btnElective[0][0] = (Button) findViewById(R.id.btnElective1);
        btnElective[0][0].setOnClickListener(this);
        btnElective[0][1] = (Button) findViewById(R.id.btnElectiveScore1);
        btnElective[0][1].setOnClickListener(this);
        btnElective[1][0] = (Button) findViewById(R.id.btnElective2);
        btnElective[1][0].setOnClickListener(this);
        btnElective[1][1] = (Button) findViewById(R.id.btnElectiveScore2);
        btnElective[1][1].setOnClickListener(this);
        btnElective[2][0] = (Button) findViewById(R.id.btnElective3);
        btnElective[2][0].setOnClickListener(this);
        btnElective[2][1] = (Button) findViewById(R.id.btnElectiveScore3);
        btnElective[2][1].setOnClickListener(this);

        btnApplied[0][0] = (Button) findViewById(R.id.btnApplied1);
        btnApplied[0][0].setOnClickListener(this);
        btnApplied[0][1] = (Button) findViewById(R.id.btnAppliedScore1);
        btnApplied[0][1].setOnClickListener(this);
        btnApplied[1][0] = (Button) findViewById(R.id.btnApplied2);
        btnApplied[1][0].setOnClickListener(this);
        btnApplied[1][1] = (Button) findViewById(R.id.btnAppliedScore2);
        btnApplied[1][1].setOnClickListener(this);

        btnOther[0][0] = (Button) findViewById(R.id.btnOther1);
        btnOther[0][0].setOnClickListener(this);
        btnOther[0][1] = (Button) findViewById(R.id.btnOtherScore1);
        btnOther[0][1].setOnClickListener(this);

        btnReset = (Button) findViewById(R.id.btnReset);
        btnStatistics = (Button) findViewById(R.id.btnStatistics);
        // Hidden until the statistics request answers; setShowStatistics decides the visibility
        // then.
        btnStatistics.setVisibility(View.GONE);

        txtCoreSubject = (norreLiaAppCompatTextView) findViewById(R.id.txtCoreSubject);
        txtMathExtend = (norreLiaAppCompatTextView) findViewById(R.id.txtMathExtend);
        txtElective = (norreLiaAppCompatTextView) findViewById(R.id.txtElective);
        txtApplied = (norreLiaAppCompatTextView) findViewById(R.id.txtApplied);
        txtOther = (norreLiaAppCompatTextView) findViewById(R.id.txtOther);

        // Fetch Statistics Button Action
        HKDSEResultStatisticsManager.sharedManager().sendPostRequest(new HKDSEResultStatisticsManager.HKDSEResultStatisticsRequestDelegate() {
            @Override
            public void onResult(boolean showResultStatistics) {
                // The request result decides whether the statistics button is shown and also
                // installs its click listener.
                setShowStatistics(showResultStatistics);
            }
        }, getContext());


        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset replaces the working copy with a fresh, default result; nothing reaches
                // the manager unless Done follows.
                hkdseResult = new HKDSEResult();
                updateUI();
            }
        });

        // Must run before updateUI, which looks up names in the maps this method fills.
        loadSelectOption();

        // string update
        if (doneItem != null) {
            // doneItem is created in onCreateOptionsMenu and may not exist yet on the first pass,
            // hence the null check.
            doneItem.setTitle(getString(R.string.Done));
        }

        btnReset.setText(getString(R.string.Reset));
        btnStatistics.setText(getString(R.string.StatisticsOfHKDSEResults));

        txtCoreSubject.setText(getString(R.string.CoreSubjects));
        txtMathExtend.setText(getString(R.string.MathematicsExtendedPart));
        txtElective.setText(getString(R.string.ElectiveSubjects));
        txtApplied.setText(getString(R.string.AppliedLearningSubjects));
        txtOther.setText(getString(R.string.OtherLanguages));
        // Shows the working copy's subjects and levels using the maps loaded above.
        updateUI();
        txtCore1.setText(getString(R.string.ChineseLanguage));
        txtCore2.setText(getString(R.string.EnglishLanguage));
        txtCore3.setText(getString(R.string.Mathematics));
        txtCore4.setText(getString(R.string.LiberalStudies));
        txtMath1.setText(getString(R.string.MathsExtendedPart1));
        txtMath2.setText(getString(R.string.MathsExtendedPart2));

        // Assigned here into a static field so the static ChoiceDialog can write the Liberal
        // Studies position; until this line runs on first creation, updateUI sees null and takes
        // its no-preference branches.
        preferences = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the topmost fragment adds the Done item, so a fragment under another one does not
        // put its own action in the bar.
        if (menu != null && isTopmostFragment()) {
            int doneTitleResId = R.string.Done;

            // The item ID is what onOptionsItemSelected matches to save and close.
            doneItem = menu.add(Menu.NONE, R.id.hkdseResultDone, Menu.NONE, norreLia.sharedMainActivity().getString(doneTitleResId));
            doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Spoken label is the Done text followed by the localized word for button.
            menu.findItem(R.id.hkdseResultDone).setContentDescription
                    (norreLia.sharedMainActivity().getString(doneTitleResId) + norreLia.sharedMainActivity().getString(R.string.AccessibilityButton));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.hkdseResultDone) {
            if (isTopmostFragment()) {
                // Close the Fragment
                HKDSEResultManager.sharedManager().result = hkdseResult.copy();
                HKDSEResultManager.sharedManager().saveResult();

                // Leaves the screen through the activity's back handling after saving.
                getActivity().onBackPressed(); // Pop the Fragment
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage lang) {
        // Re-applies every fixed label in the new language, then updateUI re-resolves subject and
        // level names, which depend on the current language.
        updateTitle();

        // string update
        if (doneItem != null) {
            doneItem.setTitle(getString(R.string.Done));
        }

        btnReset.setText(getString(R.string.Reset));
        btnStatistics.setText(getString(R.string.StatisticsOfHKDSEResults));

        txtCoreSubject.setText(getString(R.string.CoreSubjects));
        txtMathExtend.setText(getString(R.string.MathematicsExtendedPart));
        txtElective.setText(getString(R.string.ElectiveSubjects));
        txtApplied.setText(getString(R.string.AppliedLearningSubjects));
        txtOther.setText(getString(R.string.OtherLanguages));
        txtCore1.setText(getString(R.string.ChineseLanguage));
        txtCore2.setText(getString(R.string.EnglishLanguage));
        txtCore3.setText(getString(R.string.Mathematics));
        txtCore4.setText(getString(R.string.LiberalStudies));
        txtMath1.setText(getString(R.string.MathsExtendedPart1));
        txtMath2.setText(getString(R.string.MathsExtendedPart2));
        updateUI();
    }


    /**
     * Reads subjects, levels and grades with row_status_id 1 and builds the grouped lists and ID
     * maps; it replaces every list and map, so calling it again starts from scratch.
     */
    public void loadSelectOption() {
        // ORDER BY 4 sorts by the fourth selected column, subjects_name_en, so the dialog lists
        // are in English name order.
        ArrayList<ArrayList<String>> rows = DBManager.sharedManager()
                .execQuery("SELECT subjects_id, category_id, sub_category_id, subjects_name_en, subjects_name_tc FROM subjects WHERE row_status_id = 1 ORDER BY 4 ASC");

        mapSubjectForID = new HashMap<>();
        // Clears all four lists so a category without rows stays null rather than keeping rows
        // from an earlier load.
        aryResultCore = aryResultElective = aryResultAppliedLearning = aryResultOtherLanguage = null;
        for (ArrayList<String> r : rows) {
            // Database values arrive as strings; a non-numeric category_id throws
            // NumberFormatException here.
            int categoryID = Integer.parseInt(r.get(RowColumns1.category_id.ordinal()));

            // A category_id outside 1 to 4 matches no case; the row is still added to
            // mapSubjectForID below.
            switch (categoryID) {
                case CoreSubjectsID:
                    if (aryResultCore == null) {
                        aryResultCore = new ArrayList<>();
                    }

                    aryResultCore.add(r);
                    break;
                case ElectiveSubjectsID:
                    if (aryResultElective == null) {
                        aryResultElective = new ArrayList<>();
                    }

                    aryResultElective.add(r);
                    break;

                case AppliedLearningSubjectsID:
                    if (aryResultAppliedLearning == null) {
                        aryResultAppliedLearning = new ArrayList<>();
                    }

                    aryResultAppliedLearning.add(r);
                    break;
                case OtherLanguagesSubjectsID:
                    if (aryResultOtherLanguage == null) {
                        aryResultOtherLanguage = new ArrayList<>();
                    }

                    aryResultOtherLanguage.add(r);
                    break;
            }

            // Every row is keyed by subjects_id; a repeated ID keeps the last row read.
            int subjectID = Integer.parseInt(r.get(RowColumns1.subjects_id.ordinal()));
            mapSubjectForID.put(subjectID, r);
        }

        // Ascending ID order is the order levels appear in the dialog list.
        arySubjectLevelName = DBManager.sharedManager()
                .execQuery("SELECT subjects_level_id, subjects_level_name, subjects_level_app_name, subjects_level_app_cname FROM subjects_level WHERE row_status_id = 1 ORDER BY subjects_level_id ASC;");

        aryAppliedLearningSubjectLevelName = new ArrayList<>();

        mapSubjectLevelForID= new HashMap<>();
        for (ArrayList<String> r : arySubjectLevelName) {
            // levels with an applied learning name are also offered for Applied Learning subjects
            if (r.get(RowColumns2.subjects_level_app_name.ordinal()) != null && r.get(RowColumns2.subjects_level_app_name.ordinal()).length() > 1) {
                // A level is kept for applied learning only when subjects_level_app_name has more
                // than one character; a null or one-character name leaves it out of that list but
                // it stays in the map.
                aryAppliedLearningSubjectLevelName.add(r);
            }

            // The map holds every active level, including those not offered for applied learning,
            // so any stored level ID can be named.
            int subjectLevelID = Integer.parseInt(r.get(RowColumns2.subjects_level_id.ordinal()));
            mapSubjectLevelForID.put(subjectLevelID, r);
        }
        // Grades are read in descending ID order, which is the order the other language dialog
        // lists them.
        aryOtherLanguageSubjectLevelName = DBManager.sharedManager()
                .execQuery("SELECT subjects_grade_id, subjects_grade_name FROM subjects_grade WHERE row_status_id = 1 ORDER BY subjects_grade_id DESC;");

        mapSubjectGradeForID = new HashMap<>();
        // Keyed by grade ID, the value stored in the other language row's levelID.
        for (ArrayList<String> r : aryOtherLanguageSubjectLevelName) {
            int subjectGradeID = Integer.parseInt(r.get(RowColumns3.subjects_grade_id.ordinal()));
            mapSubjectGradeForID.put(subjectGradeID, r);
        }
    }

    /**
     * Rebuilds the text and spoken description of every subject and level button from the working
     * copy; call it after any change to hkdseResult or to the language.
     */
    public void updateUI() {
        // Core
        for (int i = 0; i < HKDSEResult.CORE_SUBJECT_COUNT; i++) {
            // The row's fixed label, taken from the text views, goes into the spoken description
            // because core rows have no subject button.
            String defTxt = "";
            if (i == 0) {
                defTxt = (String)txtCore1.getText();
            } else if (i == 1) {
                defTxt = (String)txtCore2.getText();
            } else if (i == 2) {
                defTxt = (String)txtCore3.getText();
            } else if (i == 3) {
                defTxt = (String)txtCore4.getText();
            } else if (i == 4) {
                defTxt = (String)txtMath1.getText();
            } else if (i == 5) {
                defTxt = (String)txtMath2.getText();
            }

            // A negative level is skipped here; only the Liberal Studies row handles -1 below.
            if (hkdseResult.arySubjectCore[i].levelID >= 0) {
                // Levels 0 and 8 are both shown as "-"; any other level is looked up by ID and
                // shown by its subjects_level_name.
                if (hkdseResult.arySubjectCore[i].levelID == 0 || hkdseResult.arySubjectCore[i].levelID == 8) { // Default value
                    btnCore[i][1].setText("-");
                } else {
                    // The level ID must exist in mapSubjectLevelForID, which holds only levels
                    // loaded with row_status_id 1.
                    ArrayList<String> c = mapSubjectLevelForID.get(hkdseResult.arySubjectCore[i].levelID);
                    btnCore[i][1].setText(c.get(RowColumns2.subjects_level_name.ordinal()));
                }
            }

            // Row 3 is Liberal Studies, whose two extra choices reuse stored values -1 and 2, so
            // their text is decided here after the general case.
            if (i == 3) {
                if (hkdseResult.arySubjectCore[i].levelID == -1) {
                    // -1 shows the localized score-0 text instead of a level name.
                    btnCore[i][1].setText(getString(R.string.LiberalStudiesScore0));
                }

                // Liberal Studies: the saved list position decides how level 2 is shown
                if (preferences != null && preferences.contains("levelIndex")) {
                    // Level 2 first shows the score-1 text; a saved levelIndex of 3 means the
                    // plain level row was picked instead, so it is shown as "2".
                    if (hkdseResult.arySubjectCore[i].levelID == 2) {
                        btnCore[i][1].setText(getString(R.string.LiberalStudiesScore1));

                        if (preferences != null && preferences.contains("levelIndex")) {
                            // -2 is only a fallback; contains() was checked just above.
                            int savedLevelIndex = preferences.getInt("levelIndex", -2);

                            if (savedLevelIndex == 3) {
                                btnCore[i][1].setText("2");
                            }
                        }
                    }
                } else {
                    // Without a saved levelIndex the row shows "-", whatever was set for it above.
                    btnCore[i][1].setText("-");
                }
            }

            // "5**" and "5*" are shown with spaces and described with a dedicated spoken string;
            // for example "5**" becomes the text "5 * *" and a description of that string plus the
            // row label plus the result word.
            if (btnCore[i][1].getText().equals("5**")){
                btnCore[i][1].setText("5 * *");
                btnCore[i][1].setContentDescription(getLocalizedString(R.string.Accessibility5starstar) + defTxt + getString(R.string.AccessibilityResult));
            } else if (btnCore[i][1].getText().equals("5*")) {
                btnCore[i][1].setText("5 *");
                btnCore[i][1].setContentDescription(getLocalizedString(R.string.Accessibility5star) + defTxt + getString(R.string.AccessibilityResult));
            } else {
                if (btnCore[i][1].getText().equals("-")) { // if no value
                    btnCore[i][1].setContentDescription(defTxt  + getString(R.string.AccessibilityResult));
                } else {
                    btnCore[i][1].setContentDescription(btnCore[i][1].getText() + defTxt  + getString(R.string.AccessibilityResult));
                }
            }
        }
        // Read once and used by every subject and applied level name below.
        norreLiaLocalization.NavigatorLanguage lang
                = norreLiaLocalization.sharedLocalization().getLanguage();

        // Elective
        for (int i = 0; i < HKDSEResult.ELECTIVE_SUBJECT_COUNT; i++) {
            // subjectID 0 marks an empty slot, shown with the row's placeholder name.
            if (hkdseResult.arySubjectElective[i].subjectID == 0) { // Default value
                btnElective[i][0].setText(getString(defaultName[i]));
            } else {
                // English uses the English name, Traditional Chinese the TC name, and any other
                // language the TC name converted to Simplified Chinese.
                ArrayList<String> s = mapSubjectForID.get(hkdseResult.arySubjectElective[i].subjectID);

                String text;
                if (lang == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
                    text = s.get(RowColumns1.subjects_name_en.ordinal());
                }
                else if (lang == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
                    text = s.get(RowColumns1.subjects_name_tc.ordinal());
                }
                else {
                    text = TC2SCManager.sharedManager().scStringWithTCString(s.get(RowColumns1.subjects_name_tc.ordinal()));
                }
                btnElective[i][0].setText(text);
            }

            // For electives the level button uses subjects_level_name in every language, unlike
            // applied learning below.
            if (hkdseResult.arySubjectElective[i].levelID == 0) { // Default value
                btnElective[i][1].setText("-");
            } else {
                // The level must be one loaded into mapSubjectLevelForID.
                ArrayList<String> c = mapSubjectLevelForID.get(hkdseResult.arySubjectElective[i].levelID);
                btnElective[i][1].setText(c.get(RowColumns2.subjects_level_name.ordinal()));
            }

            if (btnElective[i][1].getText().equals("5**")){
                btnElective[i][1].setText("5 * *");
                btnElective[i][1].setContentDescription( getLocalizedString(R.string.Accessibility5starstar) +  btnElective[i][0].getText()+ getString(R.string.AccessibilityResult));
            } else if (btnElective[i][1].getText().equals("5*")) {
                btnElective[i][1].setText("5 *");
                btnElective[i][1].setContentDescription(getLocalizedString(R.string.Accessibility5star) +  btnElective[i][0].getText() + getString(R.string.AccessibilityResult));
            } else {
                if (btnElective[i][1].getText().equals("-")) { // if no value
                    btnElective[i][1].setContentDescription(btnElective[i][0].getText()+ getString(R.string.AccessibilityResult));
                } else {
                    btnElective[i][1].setContentDescription(btnElective[i][1].getText() +  (String)btnElective[i][0].getText()+ getString(R.string.AccessibilityResult));
                }
            }



        }

        // Applied Learning
        for (int i = 0; i < HKDSEResult.APPLIED_LEARNING_SUBJECT_COUNT; i++) {
            // Same placeholder and name rules as the elective rows, one entry per applied learning
            // row.
            if (hkdseResult.arySubjectAppliedLearning[i].subjectID == 0) { // Default value
                btnApplied[i][0].setText(getString(defaultName[i]));
            } else {
                ArrayList<String> s = mapSubjectForID.get(hkdseResult.arySubjectAppliedLearning[i].subjectID);
                String text = null;
                if (lang == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
                    text = s.get(RowColumns1.subjects_name_en.ordinal());
                }
                else if (lang == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
                    text = s.get(RowColumns1.subjects_name_tc.ordinal());
                }
                else {
                    text = TC2SCManager.sharedManager().scStringWithTCString(s.get(RowColumns1.subjects_name_tc.ordinal()));
                }

                btnApplied[i][0].setText(text);
            }

            // Applied learning levels are shown by their app names, English or Chinese, with
            // Simplified Chinese converted from the Chinese app name.
            if (hkdseResult.arySubjectAppliedLearning[i].levelID == 0) { // Default value
                btnApplied[i][1].setText("-");
            } else {
                // Level IDs here come from aryAppliedLearningSubjectLevelName, whose rows are also
                // in mapSubjectLevelForID.
                ArrayList<String> c = mapSubjectLevelForID.get(hkdseResult.arySubjectAppliedLearning[i].levelID);
                String ctext;
                if (lang == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
                    ctext = c.get(RowColumns2.subjects_level_app_name.ordinal());
                }
                else if (lang == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
                    ctext = c.get(RowColumns2.subjects_level_app_cname.ordinal());
                }
                else {
                    ctext = TC2SCManager.sharedManager().scStringWithTCString(c.get(RowColumns2.subjects_level_app_cname.ordinal()));
                }

                btnApplied[i][1].setText(ctext);
            }

            if (btnApplied[i][1].getText().equals("5**")){
                btnApplied[i][1].setText("5 * *");
                btnApplied[i][1].setContentDescription(getLocalizedString(R.string.Accessibility5starstar) + btnApplied[i][0].getText()  + getString(R.string.AccessibilityResult));
            } else if (btnApplied[i][1].getText().equals("5*")) {
                btnApplied[i][1].setText("5 *");
                btnApplied[i][1].setContentDescription( getLocalizedString(R.string.Accessibility5star) +  btnApplied[i][0].getText()  + getString(R.string.AccessibilityResult));
            } else {
                if (btnApplied[i][1].getText().equals("-")) { // if no value
                    btnApplied[i][1].setContentDescription(btnApplied[i][0].getText()  + getString(R.string.AccessibilityResult));
                } else {
                    btnApplied[i][1].setContentDescription(btnApplied[i][1].getText() + (String)btnApplied[i][0].getText()  + getString(R.string.AccessibilityResult));
                }
            }


        }
        // Other Languages
        if (hkdseResult.arySubjectOtherLanguage[0].subjectID == 0) { // Default value
            // The single other language row shares the first placeholder name with the other
            // categories.
            btnOther[0][0].setText(getString(defaultName[0]));
        } else {
            ArrayList<String> s = mapSubjectForID.get(hkdseResult.arySubjectOtherLanguage[0].subjectID);
            String text = "";
            if (lang == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
                text = s.get(RowColumns1.subjects_name_en.ordinal());
            }
            else if (lang == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
                text = s.get(RowColumns1.subjects_name_tc.ordinal());
            }
            else {
                text = TC2SCManager.sharedManager().scStringWithTCString(s.get(RowColumns1.subjects_name_tc.ordinal()));
            }

            btnOther[0][0].setText(text);
        }

        // This row uses -1 as its empty level, because its values are grade IDs rather than level
        // IDs.
        if (hkdseResult.arySubjectOtherLanguage[0].levelID == -1) { // Default value
            btnOther[0][1].setText("-");
        } else {

            // The grade row's name is passed through map_lang_grade, so the same grade shows a
            // different label depending on the chosen language subject.
            ArrayList<String> c = mapSubjectGradeForID.get(hkdseResult.arySubjectOtherLanguage[0].levelID);
            String gradeName = c.get(RowColumns3.subjects_grade_name.ordinal());
            // "" + subjectID turns the int into the string form map_lang_grade compares against.
            String subjectLevelNameString = map_lang_grade("" + hkdseResult.arySubjectOtherLanguage[0].subjectID, gradeName );
            btnOther[0][1].setText(subjectLevelNameString);

        }

        // The same spaced "5**" and "5*" display rule is applied to this row as to the others.
        if (btnOther[0][1].getText().equals("5**")){
            btnOther[0][1].setText("5 * *");
            btnOther[0][1].setContentDescription(getLocalizedString(R.string.Accessibility5starstar) + btnOther[0][0].getText() + getString(R.string.AccessibilityResult));
        } else if (btnOther[0][1].getText().equals("5*")) {
            btnOther[0][1].setText("5 *");
            btnOther[0][1].setContentDescription( getLocalizedString(R.string.Accessibility5star) +  btnOther[0][0].getText() + getString(R.string.AccessibilityResult));
        } else {
            if (btnOther[0][1].getText().equals("-")) { // if no value
                btnOther[0][1].setContentDescription(btnOther[0][0].getText()  + getString(R.string.AccessibilityResult));
            } else {
                btnOther[0][1].setContentDescription(btnOther[0][1].getText()  + (String)btnOther[0][0].getText() + getString(R.string.AccessibilityResult));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Compares the clicked view against every known button; a match records category, row and
        // type before showChoiceDialog reads them, and updateUI runs at the end for any click.
        for (int i = 0; i < HKDSEResult.CORE_SUBJECT_COUNT; i++) {
            if (v == btnCore[i][1]) {
                // Core level buttons open the dialog without a subject check because the core
                // subject is fixed.
                selectedCategory = 0;
                selectedRow = i;
                selectedType = 1;
                showChoiceDialog();
            }
        }
        for (int i = 0; i < HKDSEResult.ELECTIVE_SUBJECT_COUNT; i++) {
            // A level button for an elective opens nothing while its row has no subject, since the
            // level list would have nothing to attach to.
            if (v == btnElective[i][1]) {
                selectedCategory = 1;
                selectedRow = i;
                selectedType = 1;
                if (hkdseResult.arySubjectElective[selectedRow].subjectID != 0) { // only when a subject is chosen
                    showChoiceDialog();
                }
            }
        }
        for (int i = 0; i < HKDSEResult.APPLIED_LEARNING_SUBJECT_COUNT; i++) {
            if (v == btnApplied[i][1]) {
                selectedCategory = 2;
                selectedRow = i;
                selectedType = 1;
                if (hkdseResult.arySubjectAppliedLearning[selectedRow].subjectID != 0) {
                    showChoiceDialog();
                }
            }
        }
        // Other language level choices depend on the chosen subject through map_lang_grade, so a
        // subject is required first.
        if (v == btnOther[0][1]) {
            selectedCategory = 3;
            selectedRow = 0;
            selectedType = 1;
            if (hkdseResult.arySubjectOtherLanguage[selectedRow].subjectID != 0) {
                showChoiceDialog();
            }
        }

        // Subject buttons always open the dialog, even for an empty row.
        for (int i = 0; i < HKDSEResult.ELECTIVE_SUBJECT_COUNT; i++) {
            if (v == btnElective[i][0]) {
                selectedCategory = 1;
                selectedRow = i;
                selectedType = 0;
                showChoiceDialog();
            }
        }
        for (int i = 0; i < HKDSEResult.APPLIED_LEARNING_SUBJECT_COUNT; i++) {
            if (v == btnApplied[i][0]) {
                selectedCategory = 2;
                selectedRow = i;
                selectedType = 0;
                showChoiceDialog();
            }
        }
        // Tapping the other language subject button resets its grade to -1 straight away, before
        // any choice is made in the dialog.
        if (v == btnOther[0][0]) { // LanguageButton Other
            selectedCategory = 3;
            selectedRow = 0;
            selectedType = 0;
            showChoiceDialog();

            hkdseResult.arySubjectOtherLanguage[0].levelID = -1; // 清0"-"
        }
        // Runs right after the dialog is opened, so it reflects changes made in onClick itself;
        // dialog choices are shown through the dismiss callback instead.
        updateUI();
    }

    /**
     * True when any of the three elective rows, the row being edited included, holds the given
     * subject ID; it checks exactly three rows regardless of ELECTIVE_SUBJECT_COUNT.
     */
    boolean checkSelectedElective(int subjectID) {
        if (hkdseResult.arySubjectElective[0].subjectID == subjectID) {
            return true;
        }
        if (hkdseResult.arySubjectElective[1].subjectID == subjectID) {
            return true;
        }
        if (hkdseResult.arySubjectElective[2].subjectID == subjectID) {
            return true;
        }
        return false;
    }

    /**
     * Builds the choice records for the current category, row and type into the records field,
     * then opens a ChoiceDialog over them and the working copy.
     */
    void showChoiceDialog() {
        // A new list each time, since the dialog keeps a reference to the list it was given.
        records = new ArrayList<>();

        norreLiaLocalization.NavigatorLanguage lang
                = norreLiaLocalization.sharedLocalization().getLanguage();

        // Core has no subject choice, so type 0 with category 0 leaves the list empty.
        if (selectedType == 0) { // subject
            if (selectedCategory == 1) { // elective
                for (ArrayList<String> c : aryResultElective) {
                    String text;
                    if (lang == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
                        text = c.get(RowColumns1.subjects_name_en.ordinal());
                    } else if (lang == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
                        text = c.get(RowColumns1.subjects_name_tc.ordinal());
                    } else {
                        text = TC2SCManager.sharedManager().scStringWithTCString(c.get(RowColumns1.subjects_name_tc.ordinal()));
                    }

                    // The subject ID is kept as the record index; the dialog writes it straight
                    // into the result when picked.
                    int index = Integer.parseInt(c.get(RowColumns1.subjects_id.ordinal()));
                    boolean selected = false;
                    // Marks the subject already held by the row being edited.
                    if (index == hkdseResult.arySubjectElective[selectedRow].subjectID) {
                        selected = true;
                    }

                    // column 1
                    boolean enable = true;
                    // check dup
                    if (checkSelectedElective(16)) {
                        // Each block below disables candidates that conflict with a subject
                        // already held in any elective row; a candidate is never enabled again
                        // except by the selected rule at the end. Example: with 16 chosen, 19, 20
                        // and 71 are disabled.
                        if (index != 19) {
                            enable = true;
                        } else {
                            enable = false;
                        }
                        if (index == 20) {
                            enable = false;
                        }
                        if (index == 71) {
                            enable = false;
                        }
                    }

                    // column 2
                    if (checkSelectedElective(17)) {
                        // With 17 chosen, 19, 20 and 73 are disabled.
                        if (index == 19) {
                            enable = false;
                        }
                        if (index == 20) {
                            enable = false;
                        }
                        if (index == 73) {
                            enable = false;
                        }
                    }

                    // column3
                    if (checkSelectedElective(18)) {
                        // With 18 chosen, 19, 71 and 73 are disabled.
                        if (index == 19) {
                            enable = false;
                        }
                        if (index == 71) {
                            enable = false;
                        }
                        if (index == 73) {
                            enable = false;
                        }
                    }

                    // column4
                    if (checkSelectedElective(19)) {
                        // 19 excludes the most: with it chosen, 16, 17, 18, 20, 71 and 73 are all
                        // disabled.
                        if (index == 16) {
                            enable = false;
                        }
                        if (index == 17) {
                            enable = false;
                        }
                        if (index == 18) {
                            enable = false;
                        }
                        if (index == 20) {
                            enable = false;
                        }
                        if (index == 71) {
                            enable = false;
                        }
                        if (index == 73) {
                            enable = false;
                        }
                    }

                    // column5
                    if (checkSelectedElective(20) || checkSelectedElective(71)) {
                        // With 20 or 71 chosen, 19 and 16 are disabled, and each of 20 and 71
                        // disables the other.
                        if (index == 19) {
                            enable = false;
                        }
                        if (index == 16) {
                            enable = false;
                        }
                        // These two checks keep a chosen subject from disabling itself; only the
                        // other one of the pair is disabled.
                        if (checkSelectedElective(20) && index == 71) {
                            enable = false;
                        }
                        if (checkSelectedElective(71) && index == 20) {
                            enable = false;
                        }
                    }

                    // column6
                    if (checkSelectedElective(20) || checkSelectedElective(73)) {
                        // With 20 or 73 chosen, 19 and 17 are disabled, and 20 and 73 exclude each
                        // other.
                        if (index == 19) {
                            enable = false;
                        }
                        if (index == 17) {
                            enable = false;
                        }
                        if (checkSelectedElective(20) && index == 73) {
                            enable = false;
                        }
                        if (checkSelectedElective(73) && index == 20) {
                            enable = false;
                        }
                    }

                    // column7
                    if (checkSelectedElective(71) || checkSelectedElective(73)) {
                        // With 71 or 73 chosen, 19 and 18 are disabled, and 71 and 73 exclude each
                        // other. Example: rows holding 71 and 73 disable 19, 18 and, through the
                        // block above, 16 and 17 as well.
                        if (index == 19) {
                            enable = false;
                        }
                        if (index == 18) {
                            enable = false;
                        }
                        if (checkSelectedElective(71) && index == 73) {
                            enable = false;
                        }
                        if (checkSelectedElective(73) && index == 71) {
                            enable = false;
                        }
                    }

                    // The current selection always stays enabled
                    if (selected) {
                        // Because checkSelectedElective also sees the edited row, its own subject
                        // could be disabled by a rule above; this keeps it pickable.
                        enable = true;
                    }

                    // current dialog's state
                    hkdseResultChoiceRecord r = new hkdseResultChoiceRecord(text, selected, index, enable);
                    // Records follow the English name order of the database query.
                    records.add(r);
                }

            } else if (selectedCategory == 2) { // Applied Learning
                // Applied learning subjects carry no exclusion rules, so every record is enabled.
                for (ArrayList<String> c : aryResultAppliedLearning) {
                    String text;
                    if (lang == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
                        text = c.get(RowColumns1.subjects_name_en.ordinal());
                    } else if (lang == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
                        text = c.get(RowColumns1.subjects_name_tc.ordinal());
                    } else {
                        text = TC2SCManager.sharedManager().scStringWithTCString(c.get(RowColumns1.subjects_name_tc.ordinal()));
                    }

                    int index = Integer.parseInt(c.get(RowColumns1.subjects_id.ordinal()));
                    boolean selected = false;
                    if (index == hkdseResult.arySubjectAppliedLearning[selectedRow].subjectID) {
                        selected = true;
                    }

                    // current dialog's state
                    hkdseResultChoiceRecord r = new hkdseResultChoiceRecord(text, selected, index, true);
                    // Picking the same applied subject as another row is handled in the dialog by
                    // clearing that other row.
                    records.add(r);
                }
            } else if (selectedCategory == 3) { // Other Languages
                // Other language subjects are all enabled; the grade list depends on which one is
                // picked.
                for (ArrayList<String> c : aryResultOtherLanguage) {
                    String text;
                    if (lang == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
                        text = c.get(RowColumns1.subjects_name_en.ordinal());
                    } else if (lang == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
                        text = c.get(RowColumns1.subjects_name_tc.ordinal());
                    } else {
                        text = TC2SCManager.sharedManager().scStringWithTCString(c.get(RowColumns1.subjects_name_tc.ordinal()));
                    }

                    int index = Integer.parseInt(c.get(RowColumns1.subjects_id.ordinal()));
                    boolean selected = false;
                    if (index == hkdseResult.arySubjectOtherLanguage[selectedRow].subjectID) {
                        selected = true;
                    }

                    // current dialog's state
                    hkdseResultChoiceRecord r = new hkdseResultChoiceRecord(text, selected, index, true);
                    records.add(r);
                }
            }
        }

        if (selectedType == 1) { // This is for level
            if (selectedCategory == 0 || selectedCategory == 1) { // Core or Elective
                // Liberal Studies gets two extra entries ahead of the database levels, so list
                // positions 0 and 1 are score 1 and score 0 and the level rows start at position
                // 2.
                if (selectedCategory == 0 && selectedRow == 3) { // LS
                    // Score 1 is stored as level 2.
                    String text = getString(R.string.LiberalStudiesScore1);

                    // Score 1 shares level ID 2 with a database level row, so the stored ID alone
                    // cannot tell which was picked.
                    boolean state1 = false;
                    if (hkdseResult.arySubjectCore[selectedRow].levelID == 2) {
                        // selected only if the first list entry was the last choice
                        if (preferences != null && preferences.contains("levelIndex")) {
                            int levelIndex = preferences.getInt("levelIndex", -2);
                            // Only a saved position of 0, the score-1 entry, marks it selected.
                            if (levelIndex == 0) {
                                state1 = true;
                            }
                        }
                    }

                    // Picking this record stores level 2 and, in the dialog, saves position 0.
                    hkdseResultChoiceRecord r = new hkdseResultChoiceRecord(text, state1,2, true);
                    records.add(r);

                    // Score 0 is stored as level -1.
                    text = getString(R.string.LiberalStudiesScore0);
                    // Score 0 is the only choice stored as -1, so its selection can be read from
                    // the level alone.
                    boolean state0 = false;
                    if (hkdseResult.arySubjectCore[selectedRow].levelID == -1) {
                        state0 = true;
                    }
                    // Picking it stores -1, which updateUI shows as the score-0 text.
                    hkdseResultChoiceRecord r0 = new hkdseResultChoiceRecord(text, state0,-1, true);
                    records.add(r0);
                }

                // Level rows are shown by subjects_level_name in every language for core and
                // elective rows.
                for (ArrayList<String> c : arySubjectLevelName) {
                    String text = c.get(RowColumns2.subjects_level_name.ordinal());
                    int index = Integer.parseInt(c.get(RowColumns2.subjects_level_id.ordinal()));
                    boolean selected = false;
                    if (selectedCategory == 0) { // Core
                        // On the Liberal Studies row the level-2 row is selected only when the
                        // saved position is 3, so it is not marked at the same time as the score-1
                        // entry.
                        if (selectedRow == 3 && index == 2) {

                            if (preferences != null && preferences.contains("levelIndex")) {
                                int levelIndex = preferences.getInt("levelIndex", -2);
                                // Positions count the two extra entries first, so 3 is the second
                                // database level row.
                                if (levelIndex == 3) {
                                    selected = true;
                                } else {
                                    selected = false;
                                }
                            }
                        } else if (index == hkdseResult.arySubjectCore[selectedRow].levelID) {
                            selected = true;
                        }
                    } else {  // Elective
                        // Elective rows select by level ID alone.
                        if (index == hkdseResult.arySubjectElective[selectedRow].levelID) {
                            selected = true;
                        }
                    }
                    // current dialog's state
                    hkdseResultChoiceRecord r = new hkdseResultChoiceRecord(text, selected, index, true);
                    records.add(r);
                }
            } else if (selectedCategory == 2) { // Applied
                // Only levels with an applied learning name are offered, labelled by that name in
                // the current language.
                for (ArrayList<String> c : aryAppliedLearningSubjectLevelName) {
                    String text;
                    if (lang == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
                        text = c.get(RowColumns2.subjects_level_app_name.ordinal());
                    } else if (lang == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
                        text = c.get(RowColumns2.subjects_level_app_cname.ordinal());
                    } else {
                        text = TC2SCManager.sharedManager().scStringWithTCString(c.get(RowColumns2.subjects_level_app_cname.ordinal()));
                    }

                    int index = Integer.parseInt(c.get(RowColumns2.subjects_level_id.ordinal()));
                    boolean selected = false;
                    if (index == hkdseResult.arySubjectAppliedLearning[selectedRow].levelID) {
                        selected = true;
                    }
                    hkdseResultChoiceRecord r = new hkdseResultChoiceRecord(text, selected, index, true);
                    records.add(r);
                }
            } else if (selectedCategory == 3) { // Other
                // One record per grade, labelled through map_lang_grade for the row's current
                // subject.
                for (ArrayList<String> c : aryOtherLanguageSubjectLevelName) {
                    String gradeName = c.get(RowColumns3.subjects_grade_name.ordinal());

                    int index = Integer.parseInt(c.get(RowColumns3.subjects_grade_id.ordinal()));
                    boolean selected = false;
                    if (index == hkdseResult.arySubjectOtherLanguage[selectedRow].levelID) {
                        selected = true;
                    }

                    // The subject is read from the row, which is why the level button stays
                    // inactive until a subject is set.
                    String subjectLevelNameString = map_lang_grade("" + hkdseResult.arySubjectOtherLanguage[selectedRow].subjectID, gradeName );

                    // grades mapped to "/" are not offered for this language
                    if (!subjectLevelNameString.equals("/")) {
                        // A grade whose mapped label is "/" is left out of the list for that
                        // subject.
                        hkdseResultChoiceRecord r = new hkdseResultChoiceRecord(subjectLevelNameString, selected, index, true);
                        records.add(r);
                    }


                }
            }
        }

        // The dialog gets the same hkdseResult object, so its edits land directly in this
        // fragment's working copy.
        dgChoicebox = new ChoiceDialog(records, selectedType, selectedRow, selectedCategory, hkdseResult);
        dgChoicebox.setDismissCallback(new ChoiceDialog.DismissCallback() {
            @Override
            public void onDialogDismiss(ChoiceDialog dialog) {
                // Refreshes the buttons after any way of closing the dialog: a pick, Clear or the
                // hide button.
                updateUI();
            }
        });
        // Shown with the fragment manager and no tag.
        dgChoicebox.show(getFragmentManager(), null);
    }

    /**
     * Rebuilt on every showChoiceDialog call and handed to the dialog.
     */
    ArrayList<hkdseResultChoiceRecord> records;
    ChoiceDialog dgChoicebox;

    /**
     * Modal list of choices for one row; a click writes the record's index into the shared result
     * as a subject or level ID, Clear resets the row, and every close goes through onDismiss.
     */
    public static class ChoiceDialog extends AppCompatDialogFragment {
        /**
         * Lets the owner react once the dialog is gone, whatever closed it.
         */
        public interface DismissCallback {
            void onDialogDismiss(ChoiceDialog dialog);
        }

        private final ArrayList<hkdseResultChoiceRecord> records;
        private final int selectedRow;
        private final int selectedType;

        private final int selectedCategory;
        /**
         * Held by reference; the dialog edits this object rather than a copy.
         */
        private final HKDSEResult hkdseResult;

        private DismissCallback dismissCallback;  // 存储对外部接口的引用

        public void setDismissCallback(DismissCallback callback) {
            dismissCallback = callback;
        }

        /**
         * Stores the list, type, row and category that showChoiceDialog set up for this one
         * choice.
         */
        public ChoiceDialog(ArrayList<hkdseResultChoiceRecord> records, int type, int row, int category, HKDSEResult result) {
            this.records = records;
            this.selectedRow = row;
            this.selectedType = type;
            this.selectedCategory = category;
            hkdseResult = result;
        }

        /**
         * The no-argument form the framework uses when it rebuilds the dialog; it starts with an
         * empty list, a new result and no callback.
         */
        public ChoiceDialog() {
            this(new ArrayList<>(), 0, 0, 0, new HKDSEResult());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The adapter wraps the same records list, so position in the list view equals
            // position in records.
            View v = inflater.inflate(R.layout.hkdse_result_choice_list, container, false);

            ListView list = (ListView) v.findViewById(R.id.hkdseResultChoice_listview);
            ArrayAdapter<hkdseResultChoiceRecord> adapter = new hkdseResultChoiceAdapter(getActivity(),
                    android.R.layout.simple_list_item_1, records);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Disabled records never get here, because the adapter's isEnabled blocks
                    // clicks on them.
                    hkdseResultChoiceRecord r = records.get(position);

                    if (selectedType == 0) { // Subject
                        if (selectedCategory == 1) { // ElectiveSubject
                            // Writes the subject ID into the edited row, then clears any other
                            // elective row that held the same ID.
                            hkdseResult.arySubjectElective[selectedRow].subjectID = r.index;

                            // Handle the situation when table already have the same subject
                            for (int i = 0; i < HKDSEResult.ELECTIVE_SUBJECT_COUNT; i++) {
                                // Example: picking the subject already in row 2 while editing row
                                // 0 sets row 0 to it and resets row 2's subject and level to 0.
                                if (selectedRow != i) {
                                    if (hkdseResult.arySubjectElective[selectedRow].subjectID == hkdseResult.arySubjectElective[i].subjectID) {
                                        hkdseResult.arySubjectElective[i].subjectID = 0; // Set to default value
                                        hkdseResult.arySubjectElective[i].levelID = 0; // Set to default value
                                    }
                                }
                            }
                        } else if (selectedCategory == 2) { // ApplyLearning
                            // Applied learning rows follow the same rule: the chosen subject is
                            // cleared from any other row.
                            hkdseResult.arySubjectAppliedLearning[selectedRow].subjectID = r.index;

                            // Handle the situation when table already have the same subject
                            for (int i = 0; i < HKDSEResult.APPLIED_LEARNING_SUBJECT_COUNT; i++) {
                                if (selectedRow != i) {
                                    if (hkdseResult.arySubjectAppliedLearning[selectedRow].subjectID == hkdseResult.arySubjectAppliedLearning[i].subjectID) {
                                        hkdseResult.arySubjectAppliedLearning[i].subjectID = 0; // Set to default value
                                        hkdseResult.arySubjectAppliedLearning[i].levelID = 0; // Set to default value
                                    }
                                }
                            }
                        } else if (selectedCategory == 3) { // OtherLanguage
                            // Only the subject changes here; the grade was already reset to -1
                            // when the subject button was tapped.
                            hkdseResult.arySubjectOtherLanguage[selectedRow].subjectID = r.index;
                        }
                    } else { // Level
                        if (selectedCategory == 0) { // CoreSubject
                            // Stores the record's index as the level; for Liberal Studies that may
                            // be 2 or -1 from the extra entries.
                            hkdseResult.arySubjectCore[selectedRow].levelID = r.index; // Dangerous Code if database is changed


                            // E.G. From MathExt Part1 -> Part2, automatically change
                            if (selectedRow == 4) {
                                // Rows 4 and 5 are the two extended parts, and choosing a level
                                // for one resets the other to 0, so at most one holds a level.
                                hkdseResult.arySubjectCore[5].levelID = 0; // Set to default value
                            }

                            if (selectedRow == 5) {
                                hkdseResult.arySubjectCore[4].levelID = 0; // Set to default value
                            }

                        } else if (selectedCategory == 1) { // ElectiveSubject
                            hkdseResult.arySubjectElective[selectedRow].levelID = r.index; //  Dangerous Code if database is changed
                        } else if (selectedCategory == 2) { // AppliedLearning
                            hkdseResult.arySubjectAppliedLearning[selectedRow].levelID = r.index; //  Dangerous Code if database is changed
                        } else if (selectedCategory == 3) { // OtherLanguage
                            hkdseResult.arySubjectOtherLanguage[selectedRow].levelID = r.index; //  Dangerous Code if database is changed
                        }
                    }

                    // For Liberal Studies the list position is saved as well, because score 1 and
                    // the level-2 row store the same value and only the position tells them apart
                    // later.
                    if (selectedCategory == 0 && selectedRow == 3) { // LS: record the chosen list position
                        // Save additional data using SharedPreferences
                        SharedPreferences.Editor editor = preferences.edit();
                        // Position 0 means score 1, 1 means score 0, and 2 onward the database
                        // level rows.
                        editor.putInt("levelIndex", position);
                        editor.apply();
                    }

                    // Dismissing triggers onDismiss and so the owner's updateUI.
                    dismiss();
                }
            });

            Button btnClear = (Button) v.findViewById(R.id.hkdseResultChoiceClear);
            btnClear.setText(getString(R.string.Clear));
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A cleared subject also clears its level; a cleared level leaves the subject
                    // as it is.
                    if (selectedType == 0) { // Subject
                        if (selectedCategory == 1) { // ElectiveSubject
                            hkdseResult.arySubjectElective[selectedRow].subjectID = 0; // Set to default value
                            hkdseResult.arySubjectElective[selectedRow].levelID = 0; // Set to default value
                        } else if (selectedCategory == 2) { // ApplyLearning
                            hkdseResult.arySubjectAppliedLearning[selectedRow].subjectID = 0; // Set to default value
                            hkdseResult.arySubjectAppliedLearning[selectedRow].levelID = 0; // Set to default value
                        } else if (selectedCategory == 3) { // OtherLanguage
                            hkdseResult.arySubjectOtherLanguage[selectedRow].subjectID = 0; // Set to default value
                            // The other language row uses -1 as its empty grade, while the other
                            // categories use 0.
                            hkdseResult.arySubjectOtherLanguage[selectedRow].levelID = -1; // Set to default value
                        }
                    } else { // Level
                        if (selectedCategory == 0) { // CoreSubject
                            hkdseResult.arySubjectCore[selectedRow].levelID = 0; // Set to default value
                        } else if (selectedCategory == 1) { // ElectiveSubject
                            hkdseResult.arySubjectElective[selectedRow].levelID = 0; // Set to default value
                        } else if (selectedCategory == 2) { // AppliedLearning
                            hkdseResult.arySubjectAppliedLearning[selectedRow].levelID = 0; // Set to default value
                        } else if (selectedCategory == 3) { // OtherLanguage
                            hkdseResult.arySubjectOtherLanguage[selectedRow].levelID = -1; // Set to default value
                        }
                    }

                    // Closes after clearing, which refreshes the screen through the callback.
                    dismiss();
                }
            });

            Button btnHide = (Button) v.findViewById(R.id.hkdseResultChoiceHide);
            btnHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes without changing the result.
                    dismiss();

                }
            });

            return v;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Must run before the dialog is shown; the window has no title bar.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Super runs first so the dialog is closed before the owner reacts.
            super.onDismiss(dialog);

            // 通过引用调用外部对象的接口方法
            if (dismissCallback != null) {
                // The callback is absent on a dialog rebuilt through the no-argument constructor.
                dismissCallback.onDialogDismiss(this);
            }
        }
    }

    /**
     * Static so the static ChoiceDialog can reach it; assigned in onCreateView.
     */
    static protected SharedPreferences preferences;

    /**
     * Draws each choice record as a button whose colour shows whether it can be picked and whose
     * background shows whether it is the current choice.
     */
    public static class hkdseResultChoiceAdapter extends ArrayAdapter<hkdseResultChoiceRecord> {
        private ArrayList<hkdseResultChoiceRecord> records;

        public hkdseResultChoiceAdapter(Context context, int textViewResourceId, ArrayList<hkdseResultChoiceRecord> r) {
            super(context, textViewResourceId, r);
            records = r;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list offers one.
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.hkdse_result_choice_listitem, null);
            }

            // The adapter reads from the same list the dialog's click handler uses.
            hkdseResultChoiceRecord r = records.get(position);

            Button t = (Button) view.findViewById(R.id.txthkdseResultChoice);

            // "5**" and "5*" are shown with spaces between the characters
            if (r != null) {
                if (t != null) {
                    // Example: a record "5*" is shown as "5 *" and spoken with the dedicated
                    // five-star string instead of its raw text.
                    if (r.desc.equals("5**")) {
                        t.setText("5 * *");
                        t.setContentDescription(getContext().getString(R.string.Accessibility5starstar));
                    } else if (r.desc.equals("5*")) {
                        t.setText("5 *");
                        t.setContentDescription(getContext().getString(R.string.Accessibility5star));
                    } else {
                        t.setText(r.desc);
                        t.setContentDescription(r.desc);
                    }
                }

                // Disabled records use the light font; isEnabled below also stops clicks on them.
                if (r.enable) {
                    t.setTextColor(getContext().getResources().getColor(R.color.fontDark));
                } else {
                    t.setTextColor(getContext().getResources().getColor(R.color.fontLight));
                }
            }

            RelativeLayout ll = (RelativeLayout) view.findViewById(R.id.hkdseResultChoiceItemBG);
            // Selected rows get a highlight and an extra spoken word saying they are selected.
            if (r.selected == true) {
                ll.setBackgroundResource(R.color.bgSelected);
                t.setContentDescription(t.getContentDescription() + getContext().getString(R.string.AccessibilityButtonSelected));
            } else {
                ll.setBackgroundResource(R.color.bgTransparent);
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Lets the list skip clicks on records the exclusion rules disabled.
            return records.get(position).enable;
        }
    }

    /**
     * One entry in the choice list: the shown text, whether it is the row's current value, the ID
     * written on pick, and whether it can be picked.
     */
    public class hkdseResultChoiceRecord {
        public String desc;
        public boolean selected;
        public int index;
        public boolean enable;

        public hkdseResultChoiceRecord(String desc, boolean selected, int index, boolean enable) {
            this.desc = desc;
            this.selected = selected;
            this.index = index;
            this.enable = enable;
        }
    }

    /**
     * The URL and dialog are kept in fields so the button listeners read the current values. A
     * second call replaces both.
     */
    void showWebDialog(final String url) {
        // Stored in the static field so the OK listener opens this URL.
        dgurl = url;

        // A fresh dialog each call; dgbox then points at the newest one, which the listeners below
        // dismiss.
        dgbox = new AppCompatDialog(getActivity());
        dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dgbox.setContentView(R.layout.dialog_web);
        dgbox.show();

        norreLia.sharedMainActivity();
        TextView t = (TextView) dgbox.findViewById(R.id.DialogURL);
        t.setText(String.format(getString(R.string.OpenInBrowserFormat), dgurl));
        // OK opens the URL in a browser activity; Cancel only closes the dialog.
        Button b = (Button) dgbox.findViewById(R.id.DialogOK);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If no activity can handle the URL the error is printed and the dialog stays
                // open.
                try {
                    Intent viewIntent =
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(dgurl));
                    // Started through the main activity rather than this fragment.
                    norreLia.sharedMainActivity().startActivity(viewIntent);
                    dgbox.dismiss();
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The same variable is reused for the second button.
        b = (Button) dgbox.findViewById(R.id.DialogCancel);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dgbox.dismiss();
            }
        });
    }

    /**
     * Runs when the statistics request answers; it does nothing when the button view does not
     * exist.
     */
    void setShowStatistics(boolean showStatistics) {
        if (btnStatistics != null) {
            // The request result alone decides whether the button is shown or hidden.
            btnStatistics.setVisibility(showStatistics ? View.VISIBLE : View.GONE);
            // The listener is replaced on every call, so only the latest one handles clicks.
            btnStatistics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    norreLiaLocalization.NavigatorLanguage lang = norreLiaLocalization.sharedLocalization().getLanguage();
                    String url;

                    // English and Traditional Chinese have their own URLs, and any other language
                    // uses the Simplified Chinese one.
                    if (lang == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
                        url = HKDSEResultStatisticsManager.statistics_button_url_en;
                    } else if (lang == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
                        url = HKDSEResultStatisticsManager.statistics_button_url_tc;
                    } else {
                        url = HKDSEResultStatisticsManager.statistics_button_url_sc;
                    }

                    // With auto-open on, the browser opens at once; otherwise showWebDialog asks
                    // first.
                    if (AppDataManager.sharedManager().isAutoOpenURL) {
                        try {
                            Intent viewIntent =
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(url));
                            norreLia.sharedMainActivity().startActivity(viewIntent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        showWebDialog(url);
                    }
                }
            });
        }
    }

    /**
     * Turns a grade name into the label shown for one other language subject; the subject ID
     * string picks one of three maps, and any other ID returns the grade name unchanged.
     */
    public String map_lang_grade(String subjects_id, String gradeName) {
        String subjectLevelNameString;

        // All three maps are built on every call, and the UK one uses localized strings, so labels
        // follow the current language.
        Map<String, String> dictionaryUS = new HashMap<>();
        dictionaryUS.put("A", "N1");
        dictionaryUS.put("B", "N2");
        dictionaryUS.put("C", "N3");
        dictionaryUS.put("D", "N4");
        dictionaryUS.put("E", "N5");
        dictionaryUS.put("", "/");

        // Example: for subject "68", grade "A" becomes the localized Grade6 text and "E" the
        // Grade2 text.
        Map<String, String> dictionaryUK = new HashMap<>();
        dictionaryUK.put("A", getLocalizedString(R.string.Grade6));
        dictionaryUK.put("B", getLocalizedString(R.string.Grade5));
        dictionaryUK.put("C", getLocalizedString(R.string.Grade4));
        dictionaryUK.put("D", getLocalizedString(R.string.Grade3));
        dictionaryUK.put("E", getLocalizedString(R.string.Grade2));
        dictionaryUK.put("", getLocalizedString(R.string.Grade1));

        // Example: for subject "64", "66" or "67", grade "C" becomes "B2".
        Map<String, String> dictionaryAus = new HashMap<>();
        dictionaryAus.put("A", "C2");
        dictionaryAus.put("B", "C1");
        dictionaryAus.put("C", "B2");
        dictionaryAus.put("D", "B1");
        dictionaryAus.put("E", "A2");
        dictionaryAus.put("", "A1");

        // Example: for subject "65", grade "B" becomes "N2"; one key in this map yields "/", which
        // showChoiceDialog uses to leave that grade out.
        if (subjects_id.equals("65")) {
            subjectLevelNameString = dictionaryUS.get(gradeName);
        } else if (subjects_id.equals("64") || subjects_id.equals("66") || subjects_id.equals("67")) {
            subjectLevelNameString = dictionaryAus.get(gradeName);
        } else if (subjects_id.equals("68")) {
            subjectLevelNameString = dictionaryUK.get(gradeName);
        } else {
            // Subjects without a map keep the database grade name as their label.
            subjectLevelNameString = gradeName;
        }

        return subjectLevelNameString;
    }



}
