SELECT _id, substr(date, 1, 16) AS date, glucose
  FROM GLUCOSE
 WHERE deleted = 0 AND ketone = 0
   AND glucose IS NOT NULL
   AND substr(date, 1, 16) >= '{startdate}' AND substr(date, 1, 16) < '{stopdate}'
 ORDER BY date
