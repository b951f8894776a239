SELECT COUNT(g.glucose) AS count,
       AVG(g.glucose) AS average,
       AVG((g.glucose - a.average) * (g.glucose - a.average)) AS variance
  FROM GLUCOSE g,
       (SELECT AVG(glucose) AS average
          FROM GLUCOSE
         WHERE deleted = 0 AND ketone = 0
           AND glucose BETWEEN {low} AND {high}
           AND substr(date, 1, 16) >= '{startdate}' AND substr(date, 1, 16) < '{stopdate}') a
 WHERE g.deleted = 0 AND g.ketone = 0
   AND g.glucose BETWEEN {low} AND {high}
   AND substr(g.date, 1, 16) >= '{startdate}' AND substr(g.date, 1, 16) < '{stopdate}'
