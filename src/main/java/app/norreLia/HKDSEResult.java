/*
 * Holds one candidate's HKDSE results as subject/level pairs in four fixed-size groups: six core
 * slots, three elective, two applied learning and one other language. It checks those results
 * against course entry requirements read from a database. encode flattens every slot into a map
 * keyed by group name plus index, and decode reads the same keys back; copy chains the two to
 * build a result that shares no pairs with this one. checkIsCourseMatch first requires every core
 * requirement row to be met, then requires at least one elective requirement row to be met when
 * any exist. checkIsCourseMatchWithCourseCode applies that test to each course found by code.
 */
package app.norreLia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HKDSEResult {
    /**
     * Six core slots, one per CORE_SUBJECTS constant; the constructor's mapping loop gives a
     * subject ID only to indices that match one of the enum's six ordinals.
     */
    static final int CORE_SUBJECT_COUNT = 4+2;
    static final int ELECTIVE_SUBJECT_COUNT = 3;
    static final int APPLIED_LEARNING_SUBJECT_COUNT = 2;
    static final int OTHER_LANGUAGE_SUBJECT_COUNT = 1;

    public final static int CoreSubjectsID = 1;
    public final static int ElectiveSubjectsID = 2;
    public final static int AppliedLearningSubjectsID = 3;
    public final static int OtherLanguagesSubjectsID = 4;

    /**
     * Subject IDs written into the core slots by the constructor; requirement rows are matched
     * against these values, so they must agree with the database's subject IDs.
     */
    public final static int ChineseLanguageID = 1;
    public final static int EnglishLanguageID = 3;
    public final static int MathematicsID = 4;
    public final static int LiberalStudiesID = 7;
    public final static int Module1ID = 5;
    public final static int Module2ID = 6;

    private static final String TAG = "MyActivity";

    /**
     * Each constant's ordinal is its slot index in arySubjectCore, e.g. MATHS_EXTENDED_MODULE1 is
     * index 4 and receives Module1ID 5.
     */
    enum  CORE_SUBJECTS {
        CHINESE_LANUGAGE,
        ENGLISH_LANGUAGE,
        MATHEMATHICS,
        LIBERAL_STUDIES,
        MATHS_EXTENDED_MODULE1,
        MATHS_EXTENDED_MODULE2
    }

    /**
     * One result slot: a subject ID and the level achieved, both 0 on construction. As a
     * non-static inner class, each pair belongs to an enclosing HKDSEResult instance.
     */
    class SubjectGradePair {
        public int subjectID;
        public int levelID;

        SubjectGradePair() {
            subjectID = 0;
            levelID = 0;
        }
        /**
         * Returns a new pair with the same two values, so encode's map never holds this result's
         * own pair objects.
         */
        SubjectGradePair copy() {
            SubjectGradePair cpy = new SubjectGradePair();
            cpy.subjectID = this.subjectID;
            cpy.levelID = this.levelID;

            return cpy;
        }
    }

    /**
     * The pass checks read these arrays directly by index, so every slot up to each group's count
     * must hold a pair.
     */
    public SubjectGradePair arySubjectCore[];
    public SubjectGradePair arySubjectElective[];
    public SubjectGradePair arySubjectAppliedLearning[];
    public SubjectGradePair arySubjectOtherLanguage[];

    public HKDSEResult() {
        arySubjectCore = new SubjectGradePair[CORE_SUBJECT_COUNT];
        arySubjectElective = new SubjectGradePair[ELECTIVE_SUBJECT_COUNT];
        arySubjectAppliedLearning = new SubjectGradePair[APPLIED_LEARNING_SUBJECT_COUNT];
        arySubjectOtherLanguage = new SubjectGradePair[OTHER_LANGUAGE_SUBJECT_COUNT];

        for (int i=0;i<CORE_SUBJECT_COUNT;i++) {
            arySubjectCore[i] = new SubjectGradePair();
        }
        for (int i=0;i<ELECTIVE_SUBJECT_COUNT;i++) {
            arySubjectElective[i] = new SubjectGradePair();
        }
        for (int i=0;i<APPLIED_LEARNING_SUBJECT_COUNT;i++) {
            arySubjectAppliedLearning[i] = new SubjectGradePair();
        }
        // The single other-language slot starts at level -1 rather than 0; its subject ID stays 0,
        // which the pass checks reject before comparing levels.
        arySubjectOtherLanguage[0] = new SubjectGradePair();
        arySubjectOtherLanguage[0].levelID = -1;

        for (int i=0;i<CORE_SUBJECT_COUNT;i++) {
            if (i==CORE_SUBJECTS.CHINESE_LANUGAGE.ordinal()) {arySubjectCore[i].subjectID = ChineseLanguageID;}
            else if (i==CORE_SUBJECTS.ENGLISH_LANGUAGE.ordinal()) {arySubjectCore[i].subjectID = EnglishLanguageID;}
            else if (i==CORE_SUBJECTS.MATHEMATHICS.ordinal()) {arySubjectCore[i].subjectID = MathematicsID;}
            else if (i==CORE_SUBJECTS.LIBERAL_STUDIES.ordinal()) {arySubjectCore[i].subjectID = LiberalStudiesID;}
            else if (i==CORE_SUBJECTS.MATHS_EXTENDED_MODULE1.ordinal()) {arySubjectCore[i].subjectID = Module1ID;}
            else if (i==CORE_SUBJECTS.MATHS_EXTENDED_MODULE2.ordinal()) {arySubjectCore[i].subjectID = Module2ID;}
        }
    }

    /**
     * Replaces each slot with the map entry under the key encode writes. The map's pair objects
     * are stored as they are, so the map and this result then share them.
     */
    void decode(HashMap<String, SubjectGradePair> aData) {
        for (int i=0;i<CORE_SUBJECT_COUNT;i++) {
            // Keys run "arySubjectCore0" to "arySubjectCore5", matching encode's keys exactly.
            String n = String.format("arySubjectCore%d",i);
            arySubjectCore[i] = aData.get(n);
        }
        for (int i=0;i<ELECTIVE_SUBJECT_COUNT;i++) {
            String n = String.format("arySubjectElective%d",i);
            arySubjectElective[i] = aData.get(n);
        }
        for (int i=0;i<APPLIED_LEARNING_SUBJECT_COUNT;i++) {
            String n = String.format("arySubjectAppliedLearning%d",i);
            arySubjectAppliedLearning[i] = aData.get(n);
        }
        for (int i=0;i<OTHER_LANGUAGE_SUBJECT_COUNT;i++) {
            String n = String.format("arySubjectOtherLanguage%d",i);
            arySubjectOtherLanguage[i] = aData.get(n);
        }
    }

    /**
     * Builds a map with one copied pair per slot, twelve entries in all. Later changes to the
     * map's pairs do not reach this result.
     */
    HashMap<String, SubjectGradePair> encode() {
        HashMap<String, SubjectGradePair> aData = new HashMap<>();

        for (int i=0;i<CORE_SUBJECT_COUNT;i++) {
            String n = String.format("arySubjectCore%d",i);
            SubjectGradePair data = arySubjectCore[i].copy();

            aData.put(n,data);
        }
        for (int i=0;i<ELECTIVE_SUBJECT_COUNT;i++) {
            String n = String.format("arySubjectElective%d",i);
            SubjectGradePair data = arySubjectElective[i].copy();

            aData.put(n,data);
        }
        for (int i=0;i<APPLIED_LEARNING_SUBJECT_COUNT;i++) {
            String n = String.format("arySubjectAppliedLearning%d",i);
            SubjectGradePair data = arySubjectAppliedLearning[i].copy();

            aData.put(n,data);
        }
        for (int i=0;i<OTHER_LANGUAGE_SUBJECT_COUNT;i++) {
            String n = String.format("arySubjectOtherLanguage%d",i);
            SubjectGradePair data = arySubjectOtherLanguage[i].copy();

            aData.put(n,data);
        }

        return aData;
    }

    /**
     * encode copies every pair and decode stores those copies, so the new result shares nothing
     * with this one; the constructor's default slots in cpy are all overwritten.
     */
    HKDSEResult copy() {
        HKDSEResult cpy = new HKDSEResult();

        HashMap<String, SubjectGradePair> aData = encode();
        cpy.decode(aData);

        return cpy;
    }
    /**
     * True when some core slot holds subjectID at a level of at least subjectGrade. With English
     * stored at level 4, a requirement of (3,3) passes because 3 > 4 is false, while (3,5) fails
     * because 5 > 4. IDs of 0 or below return false at once, so a requirement can never match an
     * empty slot.
     */
    public boolean isPassCoreSubject(int subjectID, int subjectGrade) {
        if (subjectID<=0) {return false;}

        for (int i=0;i<CORE_SUBJECT_COUNT;i++) {
            if (subjectID != arySubjectCore[i].subjectID) {continue;}
            if (subjectGrade > arySubjectCore[i].levelID) {continue;}

            return true;
        }

        return false;
    }
    /**
     * Applies the same level test to the elective slots, then the applied learning slots, then the
     * other-language slot, stopping at the first match.
     */
    public boolean isPassElectiveSubject(int subjectID, int subjectGrade) {
        if (subjectID<=0) {return false;}

        boolean bFound = false;
        for (int i=0;i<ELECTIVE_SUBJECT_COUNT;i++) {
            if (subjectID != arySubjectElective[i].subjectID) {continue;}
            if (subjectGrade > arySubjectElective[i].levelID) {continue;}

            bFound = true;
            break;
        }

        if (!bFound) {
            for (int i=0;i<APPLIED_LEARNING_SUBJECT_COUNT;i++) {
                if (subjectID != arySubjectAppliedLearning[i].subjectID) {continue;}
                if (subjectGrade > arySubjectAppliedLearning[i].levelID) {continue;}

                bFound = true;
                break;
            }
        }

        if (!bFound) {
            for (int i=0;i<OTHER_LANGUAGE_SUBJECT_COUNT;i++) {
                if (subjectID != arySubjectOtherLanguage[i].subjectID) {continue;}
                if (subjectGrade > arySubjectOtherLanguage[i].levelID) {continue;}

                bFound = true;
                break;
            }
        }

        return bFound;
    }

    /**
     * The ordinals give column positions in the coursereq_core SELECT, so the order here must
     * match that query's column list.
     */
    enum CoreRequirementColumns {
        subjects_id,
        subjects_level_id,
        subjects_id2,
        subjects_level_id2
    }
    /**
     * The ordinals give column positions in the coursereq_elective SELECT; reordering either the
     * constants or the query's columns would read the wrong values.
     */
    enum ElectiveRequirementColumns {
        group_att_subjects_id,
        group_att_subjects_level_id,
        group_req_subjects_id,
        group_subjects_level_id,
        num_of_subject,
    }
    /**
     * Looks up active courses whose course_code matches through LIKE. It returns true as soon as
     * one of them passes checkIsCourseMatch, and false when none is found or none passes.
     */
    public boolean checkIsCourseMatchWithCourseCode(String courseCode) {
        boolean isMatched = false;
        ArrayList<ArrayList<String>> results = null;

        // Escape quotes so the course code stays a single SQL literal
        String safeCourseCode = (courseCode != null) ? courseCode.replace("'", "''") : null;

        String query = String.format("SELECT course_id FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id IN (1,3)%s"
                ,String.format(" AND course_code LIKE '%s'",safeCourseCode));

        results = DBManager.sharedManager().execQuery(query);

        if (results.size()>0) {
            for (ArrayList<String> coursedataRow:results) {
                // Column 0 is course_id, the only selected column.
                String courseID = coursedataRow.get(0);

                isMatched = checkIsCourseMatch(courseID);
                if (isMatched) {
                    break;
                }
            }
        }

        return isMatched;
    }
    /**
     * A courseID that does not parse as a number returns false before any query runs.
     */
    public boolean checkIsCourseMatch(String courseID) {
        long courseIDValue;
        try {
            courseIDValue = Long.parseLong(courseID);
        } catch (NumberFormatException e) {
            return false;
        }
        // The parsed number, not the raw string, goes into the filter shared by the core and
        // elective queries.
        String rowFilter = String.format(" AND course_id = %d", courseIDValue);
        String query = String.format("SELECT subjects_id, subjects_level_id, subjects_id2, subjects_level_id2 FROM coursereq_core WHERE row_status_id = 1 %s",rowFilter);
        ArrayList<ArrayList<String>> results = DBManager.sharedManager().execQuery(query);
        // Starts true, so a course with no core requirement rows passes the core stage.
        boolean isMatched = true;
        if (results.size()>0) {
            for (ArrayList<String> coursedataRow:results) {
                int subjects_id = Integer.parseInt(coursedataRow.get(CoreRequirementColumns.subjects_id.ordinal()));
                int subjects_level_id = Integer.parseInt(coursedataRow.get(CoreRequirementColumns.subjects_level_id.ordinal()));
                int subjects_id2 = Integer.parseInt(coursedataRow.get(CoreRequirementColumns.subjects_id2.ordinal()));
                int subjects_level_id2 = Integer.parseInt(coursedataRow.get(CoreRequirementColumns.subjects_level_id2.ordinal()));

                boolean isThisRowMatched = false;
                // With both levels positive, either subject satisfies the row. With one positive,
                // only that subject counts. With neither positive, the row stays unmatched and the
                // course fails.
                if ( (subjects_level_id > 0) && (subjects_level_id2 > 0) ) {
                    // Core1Requirement & Core2Requirement
                    isThisRowMatched = (isPassCoreSubject(subjects_id,subjects_level_id) || isPassCoreSubject(subjects_id2,subjects_level_id2));
                } else if (subjects_level_id > 0) {
                    // Core1Requirement
                    isThisRowMatched = isPassCoreSubject(subjects_id,subjects_level_id);
                } else if (subjects_level_id2 > 0) {
                    // Core2Requirement
                    isThisRowMatched = isPassCoreSubject(subjects_id2,subjects_level_id2);
                }

                // Core rows combine with AND: the first unmet row fails the course and skips the
                // elective stage.
                if (!isThisRowMatched) {
                    isMatched = false;
                    break;
                }
            }
        } // if (results.size()>0)

        if (isMatched) {
            // The elective rows are queried only after every core row has been met.
            String electiveQuery = String.format("SELECT group_att_subjects_id, group_att_subjects_level_id, group_req_subjects_id, group_subjects_level_id, num_of_subject FROM coursereq_elective WHERE row_status_id = 1 %s",rowFilter);
            ArrayList<ArrayList<String>> electiveResults = DBManager.sharedManager().execQuery(electiveQuery);

            // One fully met elective requirement row is enough
            boolean isAnyRowMatched = false;
            for (ArrayList<String> electiveRow:electiveResults) {
                boolean isThisRowMatched = true;

                // The attended list holds comma-separated subject IDs paired by position with
                // levels. Every listed subject with a positive ID must pass either a core or an
                // elective check, or this row is skipped. For example, "3,7" with levels "4,3"
                // needs English at level 4 and subject 7 at level 3.
                String group_att_subjects_id = electiveRow.get(ElectiveRequirementColumns.group_att_subjects_id.ordinal());
                if ( (group_att_subjects_id.length()>0) && !group_att_subjects_id.equals("0") ) {
                    String group_att_subjects_level_id = electiveRow.get(ElectiveRequirementColumns.group_att_subjects_level_id.ordinal());

                    String subjectIDs[] = group_att_subjects_id.split(",");
                    String levelIDs[] = group_att_subjects_level_id.split(",");
                    // Pairs are taken up to the shorter list, so extra IDs or levels are ignored.
                    int length = Math.min(subjectIDs.length,levelIDs.length);
                    for (int i=0;i<length;i++) {
                        int subjects_id = Integer.parseInt(subjectIDs[i]);
                        int subjects_level_id = Integer.parseInt(levelIDs[i]);

                        if (subjects_id <= 0) {continue;}
                        if (isPassCoreSubject(subjects_id,subjects_level_id)) {continue;}
                        if (isPassElectiveSubject(subjects_id,subjects_level_id)) {continue;}

                        isThisRowMatched = false;
                        break;
                    }
                }

                if (!isThisRowMatched) {continue;}

                String num_of_subject = electiveRow.get(ElectiveRequirementColumns.num_of_subject.ordinal());
                String group_req_subjects_id = electiveRow.get(ElectiveRequirementColumns.group_req_subjects_id.ordinal());
                int numPassedSubject = 0;
                // An empty or "0" required list counts zero passes, so such a row is met only when
                // num_of_subject is 0 or less.
                if ((group_req_subjects_id.length()==0) || group_req_subjects_id.equals("0")) {
                    numPassedSubject = 0;
                } else {
                    String group_subjects_level_id = electiveRow.get(ElectiveRequirementColumns.group_subjects_level_id.ordinal());

                    String subjectIDs[] = group_req_subjects_id.split(",");
                    String levelIDs[] = group_subjects_level_id.split(",");
                    int length = Math.min(subjectIDs.length,levelIDs.length);
                    // Counts the listed subjects that pass. With "10,11,12" at levels "3,3,3" and
                    // num_of_subject 2, passing 10 and 12 gives a count of 2, and the row is met.
                    for (int i=0;i<length;i++) {
                        int subjects_id = Integer.parseInt(subjectIDs[i]);
                        int subjects_level_id = Integer.parseInt(levelIDs[i]);

                        if (subjects_id <= 0) {continue;}
                        boolean isThisSubjectPassed = (isPassCoreSubject(subjects_id,subjects_level_id) || isPassElectiveSubject(subjects_id,subjects_level_id));
                        if (isThisSubjectPassed) {
                            numPassedSubject ++;
                        }
                    }
                }

                // The row is met when the count reaches num_of_subject.
                isThisRowMatched = !(numPassedSubject < Integer.parseInt(num_of_subject));

                if (isThisRowMatched) {
                    isAnyRowMatched = true;
                    break;
                }
            }

            // A course with no elective rows passes; otherwise one met row is required.
            isMatched = (electiveResults.size() <= 0) || isAnyRowMatched;
        } // if (isMatched)

        return isMatched;
    }
}
