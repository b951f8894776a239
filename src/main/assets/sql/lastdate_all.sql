SELECT MAX(date) AS date
  FROM (SELECT substr(date, 1, 16) AS date FROM GLUCOSE WHERE deleted = 0
        UNION ALL
        SELECT substr(date, 1, 16) FROM INSULIN WHERE deleted = 0
        UNION ALL
        SELECT substr(date, 1, 16) FROM CARBOHYDRATE WHERE deleted = 0
        UNION ALL
        SELECT substr(date, 1, 16) FROM SPORT WHERE deleted = 0
        UNION ALL
        SELECT substr(date, 1, 16) FROM DAILYINFO WHERE deleted = 0)
