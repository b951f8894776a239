/*
 * Maps annotated Java classes to SQLite tables through reflection, and keeps one shared open
 * database for whichever user file was selected last. Public fields marked with SqlColumn, sorted
 * by their order value, drive three things: table creation in create, row writing through
 * contentValuesFromObject into insert and update, and row reading through ObjectFromCursor into
 * ListFromCursor and ArrayFromCursor. Date fields are stored as dateTimeDb text, and int arrays
 * are stored as Gson JSON text. selectUser must run first to set the context and open the file,
 * because most instance methods use the database field directly. The nested helper creates the
 * tables of sixteen classes for a new file, and on upgrade it rebuilds five tables, keeping only
 * their unsynchronized rows.
 */
package hu.e77.droid.enaplo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;
import hu.e77.droid.enaplo.datatype.UserInfo;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.KetonMeasurement;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.PatientMedicines;
import hu.e77.droid.enaplo.endpoint.jsontypes.ConsumedNutrition;
import hu.e77.droid.enaplo.endpoint.jsontypes.DailyInfo;
import hu.e77.droid.enaplo.endpoint.jsontypes.DefaultComment;
import hu.e77.droid.enaplo.endpoint.jsontypes.DiabetesType;
import hu.e77.droid.enaplo.endpoint.jsontypes.GlucoseRanges;
import hu.e77.droid.enaplo.endpoint.jsontypes.MealTimeType;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.endpoint.jsontypes.Medicine;
import hu.e77.droid.enaplo.endpoint.jsontypes.PatientSport;
import hu.e77.droid.enaplo.endpoint.jsontypes.Sport;
import hu.e77.droid.enaplo.endpoint.jsontypes.SportIntensity;
import hu.e77.droid.enaplo.endpoint.jsontypes.TherapeuticData;
import hu.e77.droid.enaplo.endpoint.jsontypes.UsedMedicine;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DataBaseManager {

    /**
     * Passed to every DataBaseHelper: a new file gets onCreate, and a file stored with a lower
     * version gets onUpgrade when it is opened.
     */
    public static final int DATABASE_VERSION = 16;

    /**
     * Set only by selectUser; open throws while it is null.
     */
    private Context mContext = null;

    /**
     * Created lazily by getInstance; all callers share this one object and its open database.
     */
    private static DataBaseManager instance = null;

    /**
     * Writable handle from dataBaseHelper, null after close; create, insert, update, select, query
     * and AttachCommonDB use it without opening, so selectUser or getDataBase must have opened it
     * first.
     */
    private SQLiteDatabase database;
    private DataBaseHelper dataBaseHelper;

    /**
     * Joined to mDataBaseName with no separator in open, so this value must end with its own path
     * separator.
     */
    private String mDataBasePath;
    private String mDataBaseName;

    private DataBaseManager(){
    }

    /**
     * The first call builds the instance, and later calls return that same object; there is no
     * locking.
     */
    public static DataBaseManager getInstance(){
        if (instance == null){
            instance = new DataBaseManager();
        }
        return instance;
    }

    /**
     * Both null input and a ParseException give null, so a malformed stored date reads back as a
     * null field instead of throwing.
     */
    private static Date StringToDate(String s){
        try {
            return s == null ? null : DateTimeFormat.dateTimeDb.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Uses the same dateTimeDb pattern that StringToDate parses, so written values read back; a
     * null Date stays null and is stored as SQL NULL.
     */
    private static String DateToString(Date d){
        return d == null ? null : DateTimeFormat.dateTimeDb.format(d);
    }

    /**
     * Osztály tábla megadja
     */
    private static String getTableName(Class c){
        String name = null;
        // A class with no SqlTable, or with an empty name, throws instead of returning null, so no
        // SQL is ever built with a missing table name.
        if (!c.isAnnotationPresent(SqlTable.class)) throw new RuntimeException("Nincs SqlTable Annotation");

        name = ((SqlTable)c.getAnnotation(SqlTable.class)).name();
        if (name == null || name.isEmpty()) throw new RuntimeException("Nincs SqlTable name");
        return name;
    }

    /**
     * Copies only the row the cursor is already on, keeping each column's storage class: INTEGER
     * becomes Long, FLOAT becomes Double, STRING becomes String, BLOB becomes byte[], and NULL
     * becomes putNull.
     */
    private static ContentValues cursorRowToContentValues(Cursor cursor) {
        ContentValues values     = new ContentValues();
        String[]      columnNames = cursor.getColumnNames();
        int           length      = columnNames.length;
        for (int i = 0; i < length; i++) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(columnNames[i]);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(columnNames[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(columnNames[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(columnNames[i], cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(columnNames[i], cursor.getBlob(i));
                    break;

            }
        }
        return values;
    }

    /**
     * getFields returns public fields only, inherited ones included, so non-public annotated
     * fields are never mapped. Sorting by order makes the column order in CREATE TABLE and in
     * ContentValues independent of reflection order.
     */
    private static List<Field> getColumnFieldsSorted(Class c){
        List<Field> list = new ArrayList<Field>();
        for (Field field: c.getFields()) {
            if (field.isAnnotationPresent(SqlColumn.class)){
                list.add(field);
            }
        }
        Collections.sort(list, fieldComparator);
        return list;
    }

    /**
     * Gives the declared column type used by create; both array types map to TEXT because their
     * values are stored as JSON strings.
     */
    private static String getSqliteType(Class c){
        String sType = null;
        if  (c.equals(String.class) || c.equals(int[].class) || c.equals(Integer[].class)){
            sType = "TEXT";
        } else if
            ( c.equals(byte.class) || c.equals(short.class) || c.equals(int.class) || c.equals(long.class) || c.equals(Byte.class) || c.equals(Short.class) || c.equals(Integer.class) || c.equals(Long.class) ){
            sType = "INTEGER";
        } else if
                (c.equals(boolean.class) || c.equals(Boolean.class))
        {
            sType = "BOOLEAN";
        } else if
                (c.equals(float.class) || c.equals(double.class) || c.equals(Float.class) || c.equals(Double.class))
        {
            sType = "REAL";
        } else if
                (c.equals(Date.class))
        {
            sType = "DATETIME";
        } else
        {
            // Any other field type throws here, so adding such a field to an annotated class
            // breaks create; contentValuesFromObject and ObjectFromCursor throw on it too.
            throw new RuntimeException("Nem támogatott típus: " + c.getName());
        }

        return sType;
    }

    /**
     * Reads each sorted SqlColumn field and puts it under its column name. With withAutoIncrements
     * false, a column whose typeModifier contains AUTOINCREMENT in any case is skipped: for a
     * field declared "_id" with modifier "PRIMARY KEY AUTOINCREMENT", no _id is put, so SQLite
     * assigns it on insert and update leaves it alone.
     */
    public static ContentValues contentValuesFromObject( Object object, boolean withAutoIncrements) {
        List<Field> fields = getColumnFieldsSorted(object.getClass());

        try {
            ContentValues values = new ContentValues();

            for(Field field : fields) {

                SqlColumn column = field.getAnnotation(SqlColumn.class);
                String dbfName = column.name();

                if (!withAutoIncrements && column.typeModifier().toUpperCase().contains("AUTOINCREMENT")){
                    continue;
                }

                Class ft = field.getType();


                // Matches the declared field type exactly, so the order of the branches does not
                // matter; a subclass type falls through to the throw.
                if ( ft.equals(String.class) ) {
                    values.put(dbfName, (String) field.get(object));
                } else if ( ft.equals(byte.class) ) {
                    values.put(dbfName, field.getByte(object));
                } else if ( ft.equals(short.class) ) {
                    values.put(dbfName, field.getShort(object));
                } else if ( ft.equals(int.class) ) {
                    values.put(dbfName, field.getInt(object));
                } else if ( ft.equals(long.class) ) {
                    values.put(dbfName, field.getLong(object));
                } else if ( ft.equals(boolean.class) ) {
                    // SQLite stores a Boolean put here as 1 or 0, which matches the nonzero test
                    // used when reading it back.
                    values.put(dbfName, field.getBoolean(object));
                } else if ( ft.equals(float.class) ) {
                    values.put(dbfName, field.getFloat(object));
                } else if ( ft.equals(double.class) ) {
                    values.put(dbfName, field.getDouble(object));
                } else if ( ft.equals(Date.class) ) {
                    // A Date becomes dateTimeDb text, or SQL NULL when the field is null.
                    values.put(dbfName, DateToString((Date) field.get(object)));
                } else if ( ft.equals(Byte.class) ) {
                    // For the boxed types, a null field value is put as SQL NULL; this is unlike
                    // the primitive branches, which always write a value.
                    values.put(dbfName, (Byte) field.get(object));
                } else if ( ft.equals(Short.class) ) {
                    values.put(dbfName, (Short) field.get(object));
                } else if ( ft.equals(Integer.class) ) {
                    values.put(dbfName, (Integer) field.get(object));
                } else if ( ft.equals(Long.class) ) {
                    values.put(dbfName, (Long) field.get(object));
                } else if ( ft.equals(Boolean.class) ) {
                    values.put(dbfName, (Boolean) field.get(object));
                } else if ( ft.equals(Float.class) ) {
                    values.put(dbfName, (Float) field.get(object));
                } else if ( ft.equals(Double.class) ) {
                    values.put(dbfName, (Double) field.get(object));
                } else if ( ft.equals(int[].class) ) {
                    // The array becomes JSON text, so {3, 5} is stored as "[3,5]". A null array
                    // becomes the text "null", and Gson parses that back to null when the row is
                    // read.
                    values.put(dbfName, gson.toJson(field.get(object)));
                } else if ( ft.equals(Integer[].class) ){
                    values.put(dbfName, gson.toJson(field.get(object)));
                } else {
                    throw new RuntimeException("Nem támogatott típus: " + field.getType().getName());
                }
            }

            return values;

        } catch (IllegalAccessException e)
        {
            // Reflection access failures are rethrown unchecked, so callers see a RuntimeException
            // and not a checked one.
            throw new RuntimeException("A mezőnek nem sikerült lekérni az értékét " + e.getMessage());
        }
    }


    /**
     * Fills the fields of an existing object from the cursor's current row; the caller must have
     * moved the cursor onto a row first.
     */
    public static void ObjectFromCursor(Object o, Cursor cursor){
        for (Field f: o.getClass().getFields()) {
            if (f.isAnnotationPresent(SqlColumn.class)){
                SqlColumn column = f.getAnnotation(SqlColumn.class);
                int columnIndex = cursor.getColumnIndex(column.name());
                // Columns absent from the result are skipped, so a narrower SELECT leaves the
                // other fields at their current values.
                if (columnIndex < 0) continue;

                try {
                    Class ft = f.getType();

                    if ( ft.equals(String.class) ) {
                        f.set(o, cursor.getString(columnIndex));
                    } else if ( ft.equals(Date.class) ) {
                        // Text that fails to parse sets the field to null through StringToDate.
                        f.set(o, StringToDate(cursor.getString(columnIndex)));
                    } else if ( ft.equals(byte.class) ) {
                        f.setByte(o, (byte)cursor.getInt(columnIndex));
                    } else if ( ft.equals(short.class) ) {
                        f.setShort(o, cursor.getShort(columnIndex));
                    } else if ( ft.equals(int.class) ) {
                        f.set(o, cursor.getInt(columnIndex));
                    } else if ( ft.equals(long.class) ) {
                        f.setLong(o, cursor.getLong(columnIndex));
                    } else if ( ft.equals(float.class) ) {
                        f.setFloat(o, cursor.getFloat(columnIndex));
                    } else if ( ft.equals(double.class) ) {
                        f.setDouble(o, cursor.getDouble(columnIndex));
                    } else if ( ft.equals(boolean.class) ) {
                        // Any nonzero integer reads as true, so both the stored 1 and other
                        // nonzero values map to true.
                        f.setBoolean(o, cursor.getInt(columnIndex) != 0);
                    } else if ( ft.equals(Byte.class) ) {
                        // Boxed types check isNull first, so SQL NULL becomes a Java null.
                        // Primitive branches have no such check.
                        f.set(o, cursor.isNull(columnIndex) ? null : (byte)cursor.getInt(columnIndex));
                    } else if ( ft.equals(Short.class) ) {
                        f.set(o, cursor.isNull(columnIndex) ? null : cursor.getShort(columnIndex));
                    } else if ( ft.equals(Integer.class) ) {
                        f.set(o, cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex));
                    } else if ( ft.equals(Long.class) ) {
                        f.set(o, cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex));
                    } else if ( ft.equals(Float.class) ) {
                        f.set(o, cursor.isNull(columnIndex) ? null : cursor.getFloat(columnIndex));
                    } else if ( ft.equals(Double.class) ) {
                        f.set(o, cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex));
                    } else if ( ft.equals(Boolean.class) ) {
                        f.set(o, cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex) != 0);
                    } else if ( ft.equals(int[].class) || ft.equals(Integer[].class) ) {
                        // Passing the field's own type to Gson makes "[3,5]" become an int[] or an
                        // Integer[] to match the declaration.
                        f.set(o, cursor.isNull(columnIndex) ? null : gson.fromJson(cursor.getString(columnIndex), ft));
                    } else {
                        throw new RuntimeException("Nem támogatott típus: " + ft.getName());
                    }



                } catch (IllegalAccessException e)
                {
                    throw new RuntimeException("A mezőnek nem sikerült értéket adni " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads from the cursor's current position onward, so a fresh cursor at -1 yields every row;
     * each class needs an accessible no-argument constructor for newInstance.
     */
    private static <T> void ListFromCursor(List<T> lis, Class<T> c, Cursor cursor){
        try {
            while(cursor.moveToNext()){
                T t = c.newInstance();
                ObjectFromCursor(t, cursor);
                lis.add(t);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("gebasz");
        } catch (InstantiationException e) {
            throw new RuntimeException("gebasz");
        }

    }

    /**
     * Sizes the array from getCount and advances once per element, so it assumes the cursor starts
     * before the first row; a fresh cursor over 3 rows gives 3 filled objects.
     */
    public static <T> T[] ArrayFromCursor(Class<T> c, Cursor cursor){
        try {
            int count = cursor.getCount();
            // Array.newInstance is needed because a generic T[] cannot be created directly.
            T[] t = (T[])Array.newInstance(c, count);
            for (int i = 0; i < count; i++) {
                cursor.moveToNext();
                t[i] = c.newInstance();
                ObjectFromCursor(t[i], cursor);
            }
            return t;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("gebasz");
        } catch (InstantiationException e) {
            throw new RuntimeException("gebasz");
        }
    }

    /**
     * Logs the column names, then every row as comma-joined text, with null shown as empty. It
     * then restores the caller's position, so it can be called partway through an iteration.
     */
    public static void DumpCursor(Cursor cursor){
        int position = cursor.getPosition();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            sb.append(cursor.getColumnName(i)).append(", ");
        }
        Log.i("DBManager", sb.toString());
        sb.setLength(0);
        // Moving to -1 makes the loop start at the first row, wherever the caller left the cursor.
        cursor.moveToPosition(-1);
        while(cursor.moveToNext()){
            sb.setLength(0);
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String str = cursor.getString(i);
                if (str == null)
                    str = "";
                sb.append(str).append(", ");
            }
            Log.i("DBManager", sb.toString());
            sb.setLength(0);
        }
        cursor.moveToPosition(position);
    }

    public Context getContext(){ return mContext;}

    /**
     * Unlike the other instance methods, this one reopens the file first if close has run, so its
     * result is always a live handle.
     */
    public SQLiteDatabase getDataBase(){
        open();
        return database;
    }

    /**
     * Switches to another user's file. The previous database is closed first, and the new one is
     * opened only when the context, path and name are all non-null.
     */
    public void selectUser(Context context, String dataBasePath, String dataBaseName){
        close();

        mContext= context;
        mDataBasePath = dataBasePath;
        mDataBaseName = dataBaseName;

        if (context != null && mDataBasePath != null && mDataBaseName != null){
            open();
        }
    }

    public void open(){

        // Without a context the helper cannot be built, so this throws instead of failing later
        // inside SQLiteOpenHelper.
        if (mContext == null){
            throw new RuntimeException("Nincs context beállítva!");
        }

        // Repeat calls do nothing while both references are set. getWritableDatabase is the point
        // where onCreate or onUpgrade runs.
        if (dataBaseHelper == null || database == null) {
            // The path is plain concatenation, so a path of "dbs/" and a name of "u1.db" open
            // "dbs/u1.db".
            dataBaseHelper = new DataBaseHelper(mContext,mDataBasePath+ mDataBaseName);
            database = dataBaseHelper.getWritableDatabase();
        }
    }

    /**
     * The finally block clears both references even when the helper's close throws, so the next
     * open always builds a fresh helper.
     */
    public void close(){
        try {
            if (dataBaseHelper != null)
                dataBaseHelper.close();
        } finally {
            dataBaseHelper = null;
            database = null;
        }
    }


    /**
     * Builds one column per sorted field as name, type and typeModifier: an int field "_id" with
     * modifier "PRIMARY KEY AUTOINCREMENT" yields "_id INTEGER PRIMARY KEY AUTOINCREMENT". IF NOT
     * EXISTS leaves an existing table unchanged, so columns added later are not created by this
     * method.
     */
    public void create(Class clazz){
        List<Field> list = getColumnFieldsSorted(clazz);

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableName(clazz)).append(" ( ");
        Field field;
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(" , ");
            field = list.get(i);
            SqlColumn colfield = field.getAnnotation(SqlColumn.class);
            sb.append(colfield.name()).append(" ").append(getSqliteType(field.getType())).append(" ").append(colfield.typeModifier());
        }
        sb.append(")");
        Log.d("sss", database.getPath());
        Log.d("sss", sb.toString());
        database.execSQL(sb.toString());
    }

    /**
     * Autoincrement columns are left out, so SQLite assigns the key; the row id or -1 that
     * database.insert returns is dropped.
     */
    public void insert(Object object){
        String table = getTableName(object.getClass());
        ContentValues contentValues = contentValuesFromObject(object, false);
        database.insert(table, null, contentValues);
    }


    /**
     * conflictAlgorithm takes one of the SQLiteDatabase CONFLICT_ constants, for example
     * CONFLICT_REPLACE, and it decides what happens when a unique or primary key already exists.
     */
    public void insertWithOnConflict(Object object, String[] columns, int conflictAlgorithm){
        String table = getTableName(object.getClass());
        ContentValues contentValues = contentValuesFromObject(object, false);
        database.insertWithOnConflict(table, null, contentValues, conflictAlgorithm);
    }


    /**
     * Writes every non-autoincrement column, so a field left at its default overwrites the stored
     * value. Placeholders marked ? in selection are bound from selectionArgs, and a null selection
     * updates every row.
     */
    public void update(Object object, String selection, String[] selectionArgs){
        String table = getTableName(object.getClass());
        ContentValues contentValues = contentValuesFromObject(object, false);
        database.update(table, contentValues, selection, selectionArgs);
    }

    /**
     * The selection text is appended as is after the table name, so it must be a whole clause such
     * as "WHERE deleted = 0 ORDER BY date". The caller owns the returned cursor and must close it.
     */
    public Cursor select(Class objectClass, String selection){
        SqlTable annotation = (SqlTable)objectClass.getAnnotation(SqlTable.class);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append(annotation.name()).append(selection == null ? "" : (" " + selection));
        return database.rawQuery(sb.toString(), null);
    }

    public Cursor query(String query){
        return database.rawQuery(query, null);
    }

    /**
     * Makes the tables of common.db reachable as common.<table> on this connection; SQLite refuses
     * a second ATTACH under the same alias while the first is still attached.
     */
    public void AttachCommonDB(){
        database.execSQL("ATTACH DATABASE 'common.db' AS common");
    }

    /**
     * One shared Gson instance does the JSON conversion for both array field types.
     */
    private static Gson gson = new Gson();

    private static FieldComparator fieldComparator = new FieldComparator();
    /**
     * Sorts ascending by SqlColumn.order: fields with orders 2, 0 and 1 come out as 0, 1, 2. Ties
     * return 0, and Collections.sort keeps them in their incoming order.
     */
    private static class FieldComparator implements Comparator<Field>{
        @Override
        public int compare(Field f1, Field f2) {
            int i1 = f1.getAnnotation(SqlColumn.class).order();
            int i2 = f2.getAnnotation(SqlColumn.class).order();
            if (i1 < i2)
                return  - 1;
            else if(i1 > i2)
                return 1;
            else
                return 0;
        }
    }

    /**
     * An inner, non-static class, so onCreate can set the outer database field and call the outer
     * create method.
     */
    public class DataBaseHelper extends SQLiteOpenHelper {

        public DataBaseHelper(Context context, String name){
            // A null cursor factory selects SQLite's default cursors, and DATABASE_VERSION decides
            // whether onCreate or onUpgrade runs.
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            try {
                database = sqLiteDatabase;

                create(Measurement.class);
                create(KetonMeasurement.class);
                create(UsedMedicine.class);
                create(PatientMedicines.class);
                create(PatientSport.class);
                create(UserInfo.class);

                create(Medicine.class);
                create(DefaultComment.class);
                create(DailyInfo.class);
                create(MealTimeType.class);
                create(TherapeuticData.class);
                create(GlucoseRanges.class);

                create(ConsumedNutrition.class);
                create(Sport.class);
                create(SportIntensity.class);
                create(DiabetesType.class);
            } finally {
                database = null;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("KKQ", "onUpgrade started");
            if (newVersion > oldVersion) {
                Log.i("KKQ", "onUpgrade newVersion started");
                // A táblák újraépítése, csak a nem szinkronizált sorok maradnak meg
                db.beginTransaction();
                // The new table is built under a temporary name so the old rows can be copied
                // before the original is dropped.
                db.execSQL(
                      "CREATE TABLE IF NOT EXISTS CARBOHYDRATE_BACKUP ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL "+
                            ", device_id LONG  "+
                            ", consumed_nutrition_id INTEGER  "+
                            ", date TEXT  "+
                            ", carbohydrate DOUBLE"+
                            ", note TEXT"+
                            ", measured_by_device BOOLEAN  "+
                            ", sync_time TEXT  "+
                            ", server_entry_id INTEGER  "+
                            ", deleted BOOLEAN DEFAULT 0)"
                );
                // Each copied row gets an empty sync_time and a server_entry_id of 0; rows with
                // synchronized not equal to 0 are not copied and disappear at the drop that
                // follows.
                db.execSQL("INSERT INTO CARBOHYDRATE_BACKUP (" +
                        "_id ,device_id , consumed_nutrition_id, "+
                        " date ,carbohydrate, note,  "+
                        " measured_by_device ,  sync_time   , server_entry_id   , deleted) " +
                        "SELECT _id, device_id, consumed_nutrition_id, date, carbohydrate, note, measured_by_device,"+
                        " '', 0, deleted " +
                        " FROM CARBOHYDRATE WHERE synchronized = 0");
                // The drop must come after the copy, because doing it first would lose the rows
                // being kept; renaming then gives the new table the old name.
                db.execSQL("DROP TABLE CARBOHYDRATE");
                db.execSQL("ALTER TABLE CARBOHYDRATE_BACKUP RENAME TO CARBOHYDRATE");
                db.execSQL("CREATE TABLE IF NOT EXISTS GLUCOSE_BACKUP ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
                        ", device_id LONG  " +
                        ", measurement_id INTEGER  " +
                        ", glucose REAL  " +
                        ", date TEXT  " +
                        ", measured_by_device BOOLEAN  " +
                        ", marked BOOLEAN  " +
                        ", blood_plazma BOOLEAN  " +
                        ", low BOOLEAN  " +
                        ", high BOOLEAN  " +
                        ", normal BOOLEAN  " +
                        ", result_validity INTEGER  " +
                        ", transfer_id INTEGER  " +
                        ", hypo BOOLEAN  " +
                        ", sport BOOLEAN  " +
                        ", post_meal BOOLEAN  " +
                        ", pre_meal BOOLEAN  " +
                        ", fasting BOOLEAN  " +
                        ", ketone BOOLEAN  " +
                        ", sync_time TEXT  " +
                        ", server_entry_id INTEGER  " +
                        ", deleted BOOLEAN DEFAULT 0)");
                // Unlike the other columns, normal and result_validity are not copied: every kept
                // row gets the literal values 1 and 2.
                db.execSQL("INSERT INTO GLUCOSE_BACKUP (" +
                        "_id ,device_id , measurement_id,"+
                        "  glucose , date , measured_by_device , marked  , blood_plazma  , low " +
                        "  , high   , normal   , result_validity   , transfer_id   , hypo   , sport " +
                        "  , post_meal   , pre_meal   , fasting   , ketone   , sync_time   , server_entry_id " +
                        "  , deleted) " +
                        "SELECT _id, device_id, measurement_id, glucose,date,  measured_by_device,marked, " +
                        "blood_plazma,  low, high, "+
                        "  1," +
                        "  2, " +
                        "transfer_id, hypo, sport, post_meal,pre_meal,  fasting, ketone, " +
                        "'', 0, deleted " +
                        " FROM GLUCOSE WHERE synchronized = 0");
                // Same drop-then-rename step as for CARBOHYDRATE, now for GLUCOSE.
                db.execSQL("DROP TABLE GLUCOSE");
                db.execSQL("ALTER TABLE GLUCOSE_BACKUP RENAME TO GLUCOSE");
                db.execSQL("CREATE TABLE IF NOT EXISTS SPORT_BACKUP ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
                                ", patient_sport_id INTEGER" +
                                ", sport_id INTEGER  " +
                                ", sport_intensity_id INTEGER  " +
                                ", date TEXT  " +
                                ", duration DOUBLE  " +
                                ", sync_time TEXT  " +
                                ", server_entry_id INTEGER  " +
                                ", deleted BOOLEAN DEFAULT 0)"
                );
                // Copies only the unsynchronized sport rows, keeping their ids and foreign keys,
                // with the same empty sync_time and zero server_entry_id.
                db.execSQL("INSERT INTO SPORT_BACKUP ( _id  , patient_sport_id" +
                        ", sport_id  , sport_intensity_id   , date   , duration " +
                        "  , sync_time   , server_entry_id   , deleted " +
                        ") " +
                        "SELECT _id  , patient_sport_id, " +
                        "sport_id  , sport_intensity_id   , date   , duration   , " +
                        " '', 0" +
                        ", deleted " +
                        " FROM SPORT WHERE synchronized = 0");
                db.execSQL("DROP TABLE SPORT");
                db.execSQL("ALTER TABLE SPORT_BACKUP RENAME TO SPORT");
                db.execSQL("CREATE TABLE IF NOT EXISTS DAILYINFO_BACKUP ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
                                ", daily_info_id INTEGER" +
                                ", date TEXT  " +
                                ", default_comment_ids TEXT  " +
                                ", comment_text TEXT" +
                                ", value DOUBLE" +
                                ", sync_time TEXT  " +
                                ", server_entry_id INTEGER  " +
                                ", deleted BOOLEAN DEFAULT 0)"
                );
                // default_comment_ids is copied as text, so any JSON arrays stored there keep
                // their exact form.
                db.execSQL("INSERT INTO DAILYINFO_BACKUP ( _id  , daily_info_id" +
                        ",  date, default_comment_ids  , comment_text   , value " +
                        "  , sync_time   , server_entry_id   , deleted " +
                        ") " +
                        "SELECT  _id  , daily_info_id,  date, default_comment_ids  , " +
                        "comment_text   , value   , " +
                        " '', 0" +
                        ", deleted " +
                        " FROM DAILYINFO WHERE synchronized = 0");
                db.execSQL("DROP TABLE DAILYINFO");
                db.execSQL("ALTER TABLE DAILYINFO_BACKUP RENAME TO DAILYINFO");
                db.execSQL("CREATE TABLE IF NOT EXISTS INSULIN_BACKUP ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
                                ", device_id LONG," +
                                "used_medicine_id INTEGER, " +
                                " ttt INT, " +
                                "date TEXT  " +
                                ", insulin DOUBLE  " +
                                ",   measured_by_device BOOLEAN " +
                                ", sync_time TEXT  " +
                                ", server_entry_id INTEGER  " +
                                ", deleted BOOLEAN DEFAULT 0)"
                );
                // The ttt column is copied as it is; only sync_time, server_entry_id and the
                // dropped synchronized column change.
                db.execSQL("INSERT INTO INSULIN_BACKUP ( _id  , device_id, " +
                        " used_medicine_id, ttt, date, insulin, " +
                        "measured_by_device, sync_time   , server_entry_id   , deleted " +
                        ") " +
                        "SELECT  _id  , device_id, used_medicine_id, ttt, date, insulin  , " +
                        "measured_by_device, '', 0, deleted " +
                        " FROM INSULIN WHERE synchronized = 0");
                db.execSQL("DROP TABLE INSULIN");
                db.execSQL("ALTER TABLE INSULIN_BACKUP RENAME TO INSULIN");
                // Marking the transaction successful before ending it commits all five rebuilds
                // together; ending it without this mark rolls every one of them back.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }



    }
}
