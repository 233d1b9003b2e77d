-- Database version 131 = src/main/sql/norreLia_fts.sql (version 130) + this file.
-- Adds one publicly funded bachelor's degree (course 109) in the first area of study (1, Computing and
-- Information Technology) at the first institution (10, Example University), with the rows a listed
-- course needs: course_govt_subsidy (the detail screen reads it), course_requirement and coursereq_core.
BEGIN;
INSERT INTO course (course_id, source_id, institution_id, level_study_id, delivery_mode_id, area_study_id, other_area_study_id,
  course_code, course_name_en, course_name_tc, course_name_en_link, course_name_tc_link,
  exitaward_en, exitaward_tc, level_qf, duration_en, duration_tc, tution_fee, tution_fee_text_en, tution_fee_text_tc,
  is_publicityfunded, is_self_financing, relevant_link_en, relevant_link_tc, course_lupdate, course_keyword, search_htmlunicode) VALUES
 (109,1,10,2,1,1,0,'EU1009','Bachelor of Data Science','數據科學學士','https://eu.example/en/109','https://eu.example/tc/109',
  'Bachelor of Data Science','數據科學學士',5,'4 years','4年',42100,'per year','每年',
  1,0,'https://eu.example/en/datascience','https://eu.example/tc/datascience','2024-09-02 00:00:00',
  'data science, statistics, machine learning','數據科學學士');
INSERT INTO course_govt_subsidy (course_id) VALUES (109);
INSERT INTO course_requirement (course_id, requirement_en, requirement_tc) VALUES
 (109,'Level 3 in Chinese Language, English Language and Mathematics','中國語文、英國語文及數學第3級');
INSERT INTO coursereq_core (course_id, subjects_id, subjects_level_id) VALUES (109,1,3), (109,3,3), (109,4,3);
COMMIT;
