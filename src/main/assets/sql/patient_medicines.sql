SELECT used_medicine_id, name
  FROM PATIENTMEDICINES
 WHERE deleted = 0
 ORDER BY name
