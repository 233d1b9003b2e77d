-- Bundled database of app.norreLia, built by: sqlite3 target/assets/norreLia_fts.png < src/main/sql/norreLia_fts.sql
-- The app copies it to files/norreLia_fts.sqlite and opens it read-only (DB.java).
-- Only tables/columns read by the in-build queries are kept. Every value the code reads is NOT NULL:
-- the screens call .equals/.split/.length/Integer.parseInt on the column strings.
-- Sample data is invented (plain English + Traditional Chinese), with no real institution or product names.
PRAGMA foreign_keys = ON;
BEGIN;

CREATE TABLE area_study (area_study_id INTEGER PRIMARY KEY, area_study_name_en TEXT NOT NULL DEFAULT '',
  area_study_name_tc TEXT NOT NULL DEFAULT '', row_status_id INTEGER NOT NULL DEFAULT 1);
-- source_id = 1: listed on the institution screen (SearchInstitutionFragment shows only these).
CREATE TABLE institution (institution_id INTEGER PRIMARY KEY, institution_code TEXT NOT NULL DEFAULT '',
  institution_name_en TEXT NOT NULL DEFAULT '', institution_name_tc TEXT NOT NULL DEFAULT '',
  source_id INTEGER NOT NULL DEFAULT 1, row_status_id INTEGER NOT NULL DEFAULT 1);
CREATE TABLE source (source_id INTEGER PRIMARY KEY, source_name_en TEXT NOT NULL DEFAULT '');
CREATE TABLE level_study (level_study_id INTEGER PRIMARY KEY,
  level_study_name_en TEXT NOT NULL DEFAULT '', level_study_name_tc TEXT NOT NULL DEFAULT '');
CREATE TABLE delivery_mode (delivery_mode_id INTEGER PRIMARY KEY,
  delivery_mode_name_en TEXT NOT NULL DEFAULT '', delivery_mode_name_tc TEXT NOT NULL DEFAULT '');
CREATE TABLE academic_year (academic_year_id INTEGER PRIMARY KEY, academic_year_name TEXT NOT NULL DEFAULT '');
CREATE TABLE course (
  course_id INTEGER PRIMARY KEY,
  source_id INTEGER NOT NULL REFERENCES source(source_id), -- 1,3 degree/sub-degree | 2 QR | 4 Yi Jin
  institution_id INTEGER NOT NULL REFERENCES institution(institution_id),
  level_study_id INTEGER NOT NULL DEFAULT 0,  -- 2 bachelor | 1 higher diploma, 3 associate (0 for QR/Yi Jin)
  delivery_mode_id INTEGER NOT NULL DEFAULT 1 REFERENCES delivery_mode(delivery_mode_id),
  academic_year_id INTEGER NOT NULL DEFAULT 1 REFERENCES academic_year(academic_year_id),
  area_study_id INTEGER NOT NULL DEFAULT 0, other_area_study_id INTEGER NOT NULL DEFAULT 0,
  course_code TEXT NOT NULL CHECK (course_code <> ''),  -- charAt(0); unique per institution (detail/bookmark GROUP BY code)
  course_name_en TEXT NOT NULL DEFAULT '', course_name_tc TEXT NOT NULL DEFAULT '',
  course_name_en2 TEXT NOT NULL DEFAULT '', course_name_tc2 TEXT NOT NULL DEFAULT '',
  course_name_en_link TEXT NOT NULL DEFAULT '', course_name_tc_link TEXT NOT NULL DEFAULT '',
  exitaward_en TEXT NOT NULL DEFAULT '', exitaward_tc TEXT NOT NULL DEFAULT '',
  exitaward_link_en TEXT NOT NULL DEFAULT '', exitaward_link_tc TEXT NOT NULL DEFAULT '',  -- QR: the link the list opens
  level_qf INTEGER NOT NULL DEFAULT 0 CHECK (source_id <> 2 OR level_qf BETWEEN 1 AND 7),
  duration_en TEXT NOT NULL DEFAULT '', duration_tc TEXT NOT NULL DEFAULT '',
  tution_fee REAL NOT NULL DEFAULT 0,
  tution_fee_text_en TEXT NOT NULL DEFAULT '', tution_fee_text_tc TEXT NOT NULL DEFAULT '',
  is_publicityfunded INTEGER NOT NULL DEFAULT 0,  -- level-of-study screen: 1 publicly funded, 0 self-financing
  is_self_financing INTEGER NOT NULL DEFAULT 0,   -- detail screens: Integer.parseInt
  relevant_link_en TEXT NOT NULL DEFAULT '', relevant_link_tc TEXT NOT NULL DEFAULT '',
  show_statistics INTEGER NOT NULL DEFAULT 0, statistics_id INTEGER NOT NULL DEFAULT 0,
  lupdate TEXT NOT NULL DEFAULT '', create_date TEXT NOT NULL DEFAULT '',
  course_lupdate TEXT NOT NULL DEFAULT '2024-01-01 00:00:00',  -- 'YYYY-MM-DD HH:MM:SS' (strftime('%s'))
  course_keyword TEXT NOT NULL DEFAULT '',      -- English words, ", "-separated (keyword search)
  search_htmlunicode TEXT NOT NULL DEFAULT '',  -- Chinese text, matched as a substring by Chinese keywords
  row_status_id INTEGER NOT NULL DEFAULT 1, course_status_id INTEGER NOT NULL DEFAULT 2);  -- listed when 1 and IN (2,3,4)
CREATE TABLE course_requirement (           -- <= 1 row per course (list/bookmark queries LEFT JOIN it)
  course_id INTEGER NOT NULL UNIQUE REFERENCES course(course_id),
  requirement_en TEXT NOT NULL DEFAULT '', requirement_tc TEXT NOT NULL DEFAULT '',
  remark_en TEXT NOT NULL DEFAULT '', remark_tc TEXT NOT NULL DEFAULT '',
  elective_module_en TEXT NOT NULL DEFAULT '', elective_module_tc TEXT NOT NULL DEFAULT '',
  exitaward_remarks_en TEXT NOT NULL DEFAULT '', exitaward_remarks_tc TEXT NOT NULL DEFAULT '');
CREATE TABLE course_govt_subsidy (          -- one row for every source 1/3 course (the detail screen calls .equals on it)
  course_id INTEGER NOT NULL UNIQUE REFERENCES course(course_id),
  govt_subsidy_en TEXT NOT NULL DEFAULT '', govt_subsidy_tc TEXT NOT NULL DEFAULT '',
  govt_subsidy_url_en TEXT NOT NULL DEFAULT '', govt_subsidy_url_tc TEXT NOT NULL DEFAULT '',
  govt_subsidy_url_sc TEXT NOT NULL DEFAULT '');
CREATE TABLE statistics (statistics_id INTEGER PRIMARY KEY,
  statistics_category_en TEXT NOT NULL DEFAULT '', statistics_category_tc TEXT NOT NULL DEFAULT '',
  statistics_title_en TEXT NOT NULL DEFAULT '', statistics_title_tc TEXT NOT NULL DEFAULT '',
  statistics_desc_en TEXT NOT NULL DEFAULT '', statistics_desc_tc TEXT NOT NULL DEFAULT '',
  actual_value TEXT NOT NULL DEFAULT '', row_status_id INTEGER NOT NULL DEFAULT 1);
CREATE TABLE admission_title (admission_title_id INTEGER PRIMARY KEY,
  admission_title_en TEXT NOT NULL DEFAULT '', admission_title_tc TEXT NOT NULL DEFAULT '',
  row_status_id INTEGER NOT NULL DEFAULT 1);
CREATE TABLE admission_name (admission_name_id INTEGER PRIMARY KEY,
  admission_title_id INTEGER NOT NULL REFERENCES admission_title(admission_title_id),
  admission_name_en TEXT NOT NULL DEFAULT '', admission_name_tc TEXT NOT NULL DEFAULT '',
  row_status_id INTEGER NOT NULL DEFAULT 1);
CREATE TABLE admission (admission_id INTEGER PRIMARY KEY,     -- <= 1 active row per course
  course_id INTEGER NOT NULL REFERENCES course(course_id),
  group_admission_name_id TEXT NOT NULL DEFAULT '',   -- '1,2,3' admission_name ids (pasted into IN (...))
  group_admission_grade TEXT NOT NULL DEFAULT '',     -- '1.5,1.5,3' parallel list, shown as "name : grade"
  admission_remark_en TEXT NOT NULL DEFAULT '', admission_remark_tc TEXT NOT NULL DEFAULT '',
  admission_related_link TEXT NOT NULL DEFAULT '', row_status_id INTEGER NOT NULL DEFAULT 1);
-- HKDSE. category_id: 1 core (ids 1 Chinese, 3 English, 4 Maths, 7 Liberal Studies, 5/6 Maths M1/M2 are fixed
-- in HKDSEResult), 2 elective, 3 applied learning, 4 other language (ids 64-68 have grade labels in the app).
CREATE TABLE subjects (subjects_id INTEGER PRIMARY KEY,
  category_id INTEGER NOT NULL, sub_category_id INTEGER NOT NULL DEFAULT 0,  -- 1 = maths extended part
  subjects_name_en TEXT NOT NULL DEFAULT '', subjects_name_tc TEXT NOT NULL DEFAULT '',
  row_status_id INTEGER NOT NULL DEFAULT 1);
CREATE TABLE subjects_level (subjects_level_id INTEGER PRIMARY KEY,   -- higher id = better; id 2 is level '2'
  subjects_level_name TEXT NOT NULL DEFAULT '',
  subjects_level_app_name TEXT NOT NULL DEFAULT '', subjects_level_app_cname TEXT NOT NULL DEFAULT '',  -- non-empty: offered for applied learning
  row_status_id INTEGER NOT NULL DEFAULT 1);
CREATE TABLE subjects_grade (subjects_grade_id INTEGER PRIMARY KEY,   -- other languages; higher id = better
  subjects_grade_name TEXT NOT NULL DEFAULT '', row_status_id INTEGER NOT NULL DEFAULT 1);  -- 'A'..'E' or ''
-- Matching (HKDSEResult.checkIsCourseMatch): every coursereq_core row must pass (subject >= level; when both
-- level ids are > 0, subjects_id OR subjects_id2 will do); then, if the course has coursereq_elective rows, at
-- least one row must pass: all group_att subjects at their levels, and at least num_of_subject of the
-- group_req subjects ('0' = none). Lists are comma-separated ids, levels parallel (subjects_level ids, or
-- subjects_grade ids for other languages).
CREATE TABLE coursereq_core (course_id INTEGER NOT NULL REFERENCES course(course_id),
  subjects_id INTEGER NOT NULL DEFAULT 0, subjects_level_id INTEGER NOT NULL DEFAULT 0,
  subjects_id2 INTEGER NOT NULL DEFAULT 0, subjects_level_id2 INTEGER NOT NULL DEFAULT 0,
  row_status_id INTEGER NOT NULL DEFAULT 1, CHECK (subjects_level_id > 0 OR subjects_level_id2 > 0));
CREATE TABLE coursereq_elective (course_id INTEGER NOT NULL REFERENCES course(course_id),
  group_att_subjects_id TEXT NOT NULL DEFAULT '0', group_att_subjects_level_id TEXT NOT NULL DEFAULT '0',
  group_req_subjects_id TEXT NOT NULL DEFAULT '0' CHECK (group_req_subjects_id <> ''),
  group_subjects_level_id TEXT NOT NULL DEFAULT '0',
  num_of_subject INTEGER NOT NULL DEFAULT 0, row_status_id INTEGER NOT NULL DEFAULT 1);
-- "Essential information" screen (EssentialInformationFragment)
CREATE TABLE essential_calendar (essential_calendar_id INTEGER PRIMARY KEY, year INTEGER NOT NULL, month INTEGER NOT NULL,
  activity_en TEXT NOT NULL DEFAULT '', activity_tc TEXT NOT NULL DEFAULT '');
CREATE TABLE essential_contact (essential_contact_id INTEGER PRIMARY KEY,
  group_name_en TEXT NOT NULL DEFAULT '', group_name_tc TEXT NOT NULL DEFAULT '',
  group_description_en TEXT NOT NULL DEFAULT '', group_description_tc TEXT NOT NULL DEFAULT '',
  contact_name_en TEXT NOT NULL DEFAULT '', contact_name_tc TEXT NOT NULL DEFAULT '',
  contact_phone TEXT NOT NULL DEFAULT '');

-- ===== Sample data =====
INSERT INTO area_study (area_study_id, area_study_name_en, area_study_name_tc) VALUES
 (1, 'Computing and Information Technology', '電腦及資訊科技'), (2, 'Health and Nursing', '健康及護理');
INSERT INTO institution (institution_id, institution_code, institution_name_en, institution_name_tc) VALUES
 (10, 'EU', 'Example University', '範例大學'), (20, 'SC', 'Sample College', '樣本學院');
INSERT INTO source VALUES (1, 'Joint admissions'), (2, 'Qualifications register'), (3, 'Direct admissions'), (4, 'Yi Jin');
INSERT INTO level_study VALUES (1, 'Higher Diploma', '高級文憑'), (2, 'Bachelor''s Degree', '學士學位'), (3, 'Associate Degree', '副學士學位');
INSERT INTO delivery_mode VALUES (1, 'Full-time', '全日制'), (2, 'Part-time', '兼讀制');
INSERT INTO academic_year VALUES (1, '2024/25');
-- 101-104 publicly funded (source 1), 105-108 self-financing (source 3); level 2 bachelor, 1 HD, 3 AD.
-- 201-204 QR (source 2, QF 4 and 3); 301-302 Yi Jin (source 4).
INSERT INTO course (course_id, source_id, institution_id, level_study_id, delivery_mode_id, area_study_id, other_area_study_id,
  course_code, course_name_en, course_name_tc, course_name_en_link, course_name_tc_link,
  exitaward_en, exitaward_tc, exitaward_link_en, exitaward_link_tc, level_qf, duration_en, duration_tc,
  tution_fee, tution_fee_text_en, tution_fee_text_tc, is_publicityfunded, is_self_financing,
  relevant_link_en, relevant_link_tc, show_statistics, statistics_id, course_lupdate, course_keyword, search_htmlunicode) VALUES
 (101,1,10,2,1,2,0,'EU1001','Bachelor of Nursing','護理學學士','https://eu.example/en/101','https://eu.example/tc/101',
  'Bachelor of Nursing','護理學學士','https://eu.example/en/101/award','https://eu.example/tc/101/award',5,'4 years','4年',
  42100,'per year','每年',1,0,'https://eu.example/en/nursing','https://eu.example/tc/nursing',1,1,'2024-05-02 00:00:00',
  'nursing, patient care, clinical practice','護理學學士'),
 (102,1,20,2,1,1,0,'SC2001','Bachelor of Computer Science','電腦科學學士','https://sc.example/en/102','https://sc.example/tc/102',
  'Bachelor of Computer Science','電腦科學學士','','',5,'4 years','4年',
  42100,'per year','每年',1,0,'https://sc.example/en/cs','https://sc.example/tc/cs',0,0,'2024-05-03 00:00:00',
  'programming, algorithms, computing','電腦科學學士'),
 (103,1,10,1,1,2,0,'EU1002','Higher Diploma in Health Care Practice','健康護理實務高級文憑','https://eu.example/en/103','https://eu.example/tc/103',
  'Higher Diploma in Health Care Practice','健康護理實務高級文憑','','',4,'2 years','2年',
  31570,'per year','每年',1,0,'https://eu.example/en/hd','https://eu.example/tc/hd',0,0,'2024-04-15 00:00:00',
  'health care, elderly care','健康護理實務高級文憑'),
 (104,1,20,3,1,1,0,'SC2002','Associate Degree in Information Technology','資訊科技副學士','https://sc.example/en/104','https://sc.example/tc/104',
  'Associate Degree in Information Technology','資訊科技副學士','','',4,'2 years','2年',
  31570,'per year','每年',1,0,'https://sc.example/en/ad','https://sc.example/tc/ad',0,0,'2024-04-16 00:00:00',
  'networking, databases','資訊科技副學士'),
 (105,3,10,2,1,2,1,'EU3001','Bachelor of Health Informatics','健康資訊學學士','https://eu.example/en/105','https://eu.example/tc/105',
  'Bachelor of Health Informatics','健康資訊學學士','','',5,'4 years','4年',
  78000,'per year','每年',0,1,'https://eu.example/en/hi','https://eu.example/tc/hi',0,0,'2024-03-20 00:00:00',
  'health records, data analysis','健康資訊學學士'),
 (106,3,20,2,1,1,0,'SC3001','Bachelor of Software Engineering','軟件工程學士','https://sc.example/en/106','https://sc.example/tc/106',
  'Bachelor of Software Engineering','軟件工程學士','','',5,'4 years','4年',
  80500,'per year','每年',0,1,'https://sc.example/en/se','https://sc.example/tc/se',0,0,'2024-03-21 00:00:00',
  'software, testing, programming','軟件工程學士'),
 (107,3,10,1,2,2,0,'EU3002','Higher Diploma in Nursing Support','護理支援高級文憑','https://eu.example/en/107','https://eu.example/tc/107',
  'Higher Diploma in Nursing Support','護理支援高級文憑','','',4,'3 years','3年',
  45000,'per year','每年',0,1,'https://eu.example/en/ns','https://eu.example/tc/ns',0,0,'2024-02-10 00:00:00',
  'nursing support, patient care','護理支援高級文憑'),
 (108,3,20,3,1,1,0,'SC3002','Associate Degree in Computing','電腦學副學士','https://sc.example/en/108','https://sc.example/tc/108',
  'Associate Degree in Computing','電腦學副學士','','',4,'2 years','2年',
  52000,'per year','每年',0,1,'https://sc.example/en/ac','https://sc.example/tc/ac',0,0,'2024-02-11 00:00:00',
  'computing, web design','電腦學副學士'),
 (201,2,10,0,2,2,0,'QR-24-0001','Certificate in Elderly Care Services','長者護理服務證書','','',
  'Certificate in Elderly Care Services','長者護理服務證書','https://qr.example/en/0001','https://qr.example/tc/0001',4,'6 months','6個月',
  0,'','',0,1,'','',0,0,'2024-01-10 00:00:00','','長者護理服務證書'),
 (202,2,20,0,1,1,0,'QR-24-0002','Diploma in Network Administration','網絡管理文憑','','',
  'Diploma in Network Administration','網絡管理文憑','https://qr.example/en/0002','https://qr.example/tc/0002',4,'1 year','1年',
  0,'','',0,1,'','',0,0,'2024-01-11 00:00:00','','網絡管理文憑'),
 (203,2,10,0,2,2,0,'QR-24-0003','Certificate in Health Care Support','健康護理支援證書','','',
  'Certificate in Health Care Support','健康護理支援證書','https://qr.example/en/0003','https://qr.example/tc/0003',3,'4 months','4個月',
  0,'','',0,1,'','',0,0,'2024-01-12 00:00:00','','健康護理支援證書'),
 (204,2,20,0,2,1,0,'QR-24-0004','Certificate in Office Software','辦公室軟件證書','','',
  'Certificate in Office Software','辦公室軟件證書','https://qr.example/en/0004','https://qr.example/tc/0004',3,'3 months','3個月',
  0,'','',0,1,'','',0,0,'2024-01-13 00:00:00','','辦公室軟件證書'),
 (301,4,10,0,1,2,0,'YJ-EU-01','Yi Jin Diploma (Health Care Stream)','毅進文憑（健康護理範疇）','https://eu.example/en/yj','https://eu.example/tc/yj',
  'Yi Jin Diploma','毅進文憑','','',3,'1 year','1年',
  0,'Tuition is subsidised','學費獲資助',0,1,'https://eu.example/en/yj/info','https://eu.example/tc/yj/info',0,0,'2024-06-01 00:00:00',
  'health care, foundation','毅進文憑（健康護理範疇）'),
 (302,4,20,0,1,1,0,'YJ-SC-01','Yi Jin Diploma (Information Technology Stream)','毅進文憑（資訊科技範疇）','https://sc.example/en/yj','https://sc.example/tc/yj',
  'Yi Jin Diploma','毅進文憑','','',3,'1 year','1年',
  0,'Tuition is subsidised','學費獲資助',0,1,'https://sc.example/en/yj/info','https://sc.example/tc/yj/info',0,0,'2024-06-02 00:00:00',
  'information technology, foundation','毅進文憑（資訊科技範疇）');
INSERT INTO course_requirement (course_id, requirement_en, requirement_tc, remark_en, remark_tc,
  elective_module_en, elective_module_tc, exitaward_remarks_en, exitaward_remarks_tc) VALUES
 (101,'Level 3 in Chinese Language and English Language','中國語文及英國語文第3級','An interview may be arranged.','或需面試。','','','',''),
 (102,'Level 3 in Chinese Language, Level 4 in English Language, Level 3 in Mathematics (or Level 2 in Module 2), plus Level 4 in Information and Communication Technology or two of Module 1, Module 2, Physics, Economics at Level 3',
  '中國語文第3級、英國語文第4級、數學第3級（或單元二第2級），另資訊及通訊科技第4級，或單元一、單元二、物理、經濟其中兩科第3級','','','','','',''),
 (103,'Level 2 in Chinese Language and English Language','中國語文及英國語文第2級','','','','','',''),
 (104,'Level 2 in Chinese Language and English Language','中國語文及英國語文第2級','','','','','',''),
 (105,'Level 2 in Chinese Language and English Language, plus Level 2 in Biology or Chemistry, or grade C in French or Japanese',
  '中國語文及英國語文第2級，另生物或化學第2級，或法語或日語C級','','','','','',''),
 (106,'Level 2 in Chinese Language and English Language','中國語文及英國語文第2級','','','','','',''),
 (107,'Level 2 in Chinese Language and English Language','中國語文及英國語文第2級','Part-time evening classes.','夜間兼讀課程。','','','',''),
 (108,'Level 2 in Chinese Language and English Language','中國語文及英國語文第2級','','','','','',''),
 (301,'Completed Secondary 6, or aged 21 or above','完成中六課程，或年滿21歲','','','Health Care Module, First Aid Module','健康護理單元, 急救單元',
  'Recognised as equivalent to five HKDSE subjects at Level 2','等同香港中學文憑考試五科第2級'),
 (302,'Completed Secondary 6, or aged 21 or above','完成中六課程，或年滿21歲','','','Programming Module, Office Computing Module','編程單元, 辦公室電腦應用單元',
  'Recognised as equivalent to five HKDSE subjects at Level 2','等同香港中學文憑考試五科第2級');
INSERT INTO course_govt_subsidy (course_id, govt_subsidy_en, govt_subsidy_tc, govt_subsidy_url_en, govt_subsidy_url_tc, govt_subsidy_url_sc) VALUES
 (101,'Study Subsidy for Priority Sectors','重點界別學習資助','https://gov.example/subsidy/en','https://gov.example/subsidy/tc','https://gov.example/subsidy/sc'),
 (102,'','','','',''), (103,'','','','',''), (104,'','','','',''), (105,'','','','',''),
 (106,'','','','',''), (107,'','','','',''), (108,'','','','','');
INSERT INTO statistics (statistics_id, statistics_category_en, statistics_category_tc, statistics_title_en, statistics_title_tc,
  statistics_desc_en, statistics_desc_tc, actual_value) VALUES
 (1,'Admission','收生','Median admission score','收生分數中位數','Best five subjects, last intake','上一屆收生最佳五科','24');
INSERT INTO admission_title (admission_title_id, admission_title_en, admission_title_tc) VALUES
 (1,'Subject weighting','科目比重'), (2,'Minimum level','最低等級');
INSERT INTO admission_name (admission_name_id, admission_title_id, admission_name_en, admission_name_tc) VALUES
 (1,1,'Chinese Language','中國語文'), (2,1,'English Language','英國語文'), (3,2,'Biology','生物');
INSERT INTO admission (admission_id, course_id, group_admission_name_id, group_admission_grade,
  admission_remark_en, admission_remark_tc, admission_related_link) VALUES
 (1,101,'1,2,3','1.5,1.5,3','Scores are counted from the best five subjects.','以最佳五科計算分數。','https://eu.example/en/101/admission');
INSERT INTO subjects (subjects_id, category_id, sub_category_id, subjects_name_en, subjects_name_tc) VALUES
 (1,1,0,'Chinese Language','中國語文'), (3,1,0,'English Language','英國語文'), (4,1,0,'Mathematics','數學'),
 (7,1,0,'Liberal Studies','通識教育'), (5,1,1,'Mathematics Module 1','數學延伸部分單元一'), (6,1,1,'Mathematics Module 2','數學延伸部分單元二'),
 (10,2,0,'Biology','生物'), (11,2,0,'Chemistry','化學'), (12,2,0,'Physics','物理'), (13,2,0,'Economics','經濟'),
 (14,2,0,'Information and Communication Technology','資訊及通訊科技'), (15,2,0,'Geography','地理'),
 (40,3,0,'Applied Computing Practice','應用電腦實務'), (41,3,0,'Health Care Practice','健康護理實務'),
 (64,4,0,'French','法語'), (65,4,0,'Japanese','日語'), (68,4,0,'Urdu','烏爾都語');
INSERT INTO subjects_level (subjects_level_id, subjects_level_name, subjects_level_app_name, subjects_level_app_cname) VALUES
 (1,'1','',''), (2,'2','Attained','達標'), (3,'3','Attained with Distinction (I)','達標並表現優異(I)'),
 (4,'4','Attained with Distinction (II)','達標並表現優異(II)'), (5,'5','',''), (6,'5*','',''), (7,'5**','','');
INSERT INTO subjects_grade (subjects_grade_id, subjects_grade_name) VALUES (1,''), (2,'E'), (3,'D'), (4,'C'), (5,'B'), (6,'A');
-- 101 easy: Chinese >= 3 and English >= 3 (elective row needs 0 subjects). 102 hard, 105 medium, the rest Chinese/English >= 2.
INSERT INTO coursereq_core (course_id, subjects_id, subjects_level_id, subjects_id2, subjects_level_id2) VALUES
 (101,1,3,0,0), (101,3,3,0,0),
 (102,1,3,0,0), (102,3,4,0,0), (102,4,3,6,2),
 (103,1,2,0,0), (103,3,2,0,0), (104,1,2,0,0), (104,3,2,0,0),
 (105,1,2,0,0), (105,3,2,0,0), (106,1,2,0,0), (106,3,2,0,0),
 (107,1,2,0,0), (107,3,2,0,0), (108,1,2,0,0), (108,3,2,0,0);
INSERT INTO coursereq_elective (course_id, group_att_subjects_id, group_att_subjects_level_id, group_req_subjects_id, group_subjects_level_id, num_of_subject) VALUES
 (101,'0','0','0','0',0),
 (102,'14','4','0','0',0),
 (102,'0','0','5,6,12,13,40','3,3,3,3,3',2),
 (105,'0','0','10,11,64,65','2,2,4,4',1);
INSERT INTO essential_calendar (essential_calendar_id, year, month, activity_en, activity_tc) VALUES
 (1,2024,9,'Programme information days begin','課程資訊日開始'),
 (2,2024,11,'Online applications open','網上申請開始'),
 (3,2024,11,'Deadline for changing programme choices (first round)','第一輪更改課程選擇截止'),
 (4,2025,7,'Examination results released','公佈考試成績'),
 (5,2025,7,'Offer results announced','公佈取錄結果'),
 (6,2025,8,'Registration with institutions','向院校辦理註冊');
INSERT INTO essential_contact (essential_contact_id, group_name_en, group_name_tc, group_description_en, group_description_tc,
  contact_name_en, contact_name_tc, contact_phone) VALUES
 (1,'Admissions enquiries','入學查詢','Questions about applications and offers','有關申請及取錄的查詢','Example University Admissions Office','範例大學入學事務處','2000 0001'),
 (2,'Admissions enquiries','入學查詢','Questions about applications and offers','有關申請及取錄的查詢','Sample College Admissions Office','樣本學院入學事務處','2000 0002'),
 (3,'Financial support','經濟資助','Grants and loans for students','學生資助及貸款','Student Finance Hotline','學生資助熱線','2000 0003'),
 (4,'Financial support','經濟資助','Grants and loans for students','學生資助及貸款','Tuition Subsidy Enquiries','學費資助查詢','2000 0004');
COMMIT;
