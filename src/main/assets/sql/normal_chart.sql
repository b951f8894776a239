SELECT _id, substr(date, 1, 16) AS date, glucose, NULL AS carbohydrate, NULL AS insulin, NULL AS duration
  FROM GLUCOSE
 WHERE deleted = 0 AND ketone = 0
   AND substr(date, 1, 16) >= '{startdate}' AND substr(date, 1, 16) < '{stopdate}'
UNION ALL
SELECT _id, substr(date, 1, 16), NULL, carbohydrate, NULL, NULL
  FROM CARBOHYDRATE
 WHERE deleted = 0
   AND substr(date, 1, 16) >= '{startdate}' AND substr(date, 1, 16) < '{stopdate}'
UNION ALL
SELECT _id, substr(date, 1, 16), NULL, NULL, insulin, NULL
  FROM INSULIN
 WHERE deleted = 0
   AND substr(date, 1, 16) >= '{startdate}' AND substr(date, 1, 16) < '{stopdate}'
UNION ALL
SELECT _id, substr(date, 1, 16), NULL, NULL, NULL, duration
  FROM SPORT
 WHERE deleted = 0
   AND substr(date, 1, 16) >= '{startdate}' AND substr(date, 1, 16) < '{stopdate}'
 ORDER BY date
