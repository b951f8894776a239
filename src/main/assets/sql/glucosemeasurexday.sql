SELECT glucose, substr(date, 1, 16) AS date, post_meal, pre_meal
  FROM GLUCOSE
 WHERE deleted = 0 AND ketone = 0
   AND glucose IS NOT NULL
   AND substr(date, 1, 16) >= '{startdate}'
 ORDER BY date
