SELECT COUNT(CASE WHEN glucose < {low} THEN 1 END) AS low,
       COUNT(CASE WHEN glucose >= {low} AND glucose <= {high} THEN 1 END) AS good,
       COUNT(CASE WHEN glucose > {high} THEN 1 END) AS high
  FROM GLUCOSE
 WHERE deleted = 0 AND ketone = 0 AND post_meal = 1
   AND glucose IS NOT NULL
   AND substr(date, 1, 16) >= '{startdate}' AND substr(date, 1, 16) < '{stopdate}'
   AND substr(date, 12, 5) || ':00' >= '{start}' AND substr(date, 12, 5) || ':00' <= '{end}'
