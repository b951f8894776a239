SELECT COALESCE(m.type, '') AS type,
       CASE WHEN length(t.meal_time_begin) >= 5 THEN t.meal_time_begin END AS "begin",
       CASE WHEN length(t.meal_time_end) >= 5 THEN t.meal_time_end END AS "end",
       t.carbohydrate AS carbohydrate,
       t.insulin AS insulin
  FROM THERAPEUTICDATA t
  JOIN MEALTIMETYPE m ON m._id = t.meal_time_type_id
 WHERE t.deleted = 0 AND m.deleted = 0
 ORDER BY m._id, t._id
