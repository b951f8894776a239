SELECT COALESCE(m.type, '') AS type
  FROM THERAPEUTICDATA t
  JOIN MEALTIMETYPE m ON m._id = t.meal_time_type_id
 WHERE t.deleted = 0 AND m.deleted = 0
 ORDER BY m._id, t._id
