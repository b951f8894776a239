SELECT _id, substr(date, 1, 16) AS date,
       marked, pre_meal, post_meal, fasting, sport, ketone,
       low, high, normal, result_validity, measured_by_device,
       glucose, _id AS glucose_id,
       NULL AS insulin, NULL AS insulin_id,
       NULL AS carbohydrate, NULL AS carbohydrate_id,
       NULL AS duration, NULL AS sport_id,
       NULL AS daily_comment, NULL AS default_comment_ids, NULL AS daily_info_id,
       NULL AS carbohydrate_comment
  FROM GLUCOSE
 WHERE deleted = 0
UNION ALL
SELECT _id, substr(date, 1, 16),
       NULL, NULL, NULL, NULL, NULL, NULL,
       NULL, NULL, NULL, NULL, measured_by_device,
       NULL, NULL,
       insulin, _id,
       NULL, NULL,
       NULL, NULL,
       NULL, NULL, NULL,
       NULL
  FROM INSULIN
 WHERE deleted = 0
UNION ALL
SELECT _id, substr(date, 1, 16),
       NULL, NULL, NULL, NULL, NULL, NULL,
       NULL, NULL, NULL, NULL, measured_by_device,
       NULL, NULL,
       NULL, NULL,
       carbohydrate, _id,
       NULL, NULL,
       NULL, NULL, NULL,
       note
  FROM CARBOHYDRATE
 WHERE deleted = 0
UNION ALL
SELECT _id, substr(date, 1, 16),
       NULL, NULL, NULL, NULL, NULL, NULL,
       NULL, NULL, NULL, NULL, NULL,
       NULL, NULL,
       NULL, NULL,
       NULL, NULL,
       duration, _id,
       NULL, NULL, NULL,
       NULL
  FROM SPORT
 WHERE deleted = 0
UNION ALL
SELECT _id, substr(date, 1, 16),
       NULL, NULL, NULL, NULL, NULL, NULL,
       NULL, NULL, NULL, NULL, NULL,
       NULL, NULL,
       NULL, NULL,
       NULL, NULL,
       NULL, NULL,
       comment_text, default_comment_ids, _id,
       NULL
  FROM DAILYINFO
 WHERE deleted = 0
 ORDER BY date DESC, _id DESC
