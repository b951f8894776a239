/*
 * Singleton that persists its own public fields into one private SharedPreferences file by
 * reflection, so a new public field is saved and loaded with no further code. Fields marked with
 * User are keyed with the current lastUserId as a suffix, and the others by their bare name, so
 * several accounts can share the file. setContext must be called before saveAll or loadAll, and
 * lastUserId must be set before a user pass or user fields are skipped. Strings and primitive int,
 * boolean and float use native preference types; arrays and other class types are stored as Gson
 * JSON.
 */
package hu.e77.droid.enaplo.preferencesmanagement;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.MedicineItem;
import hu.e77.droid.enaplo.MedicineReminderItem;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.ReminderItem;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;

import java.lang.reflect.Field;

public class Preferences {
    static final String PREFERENCE_FILE_KEY = "preferences";

    private static Preferences instance = null;

    private Context context;

    @User public int sportTypeId;
    public String sportTypeName;
    @User public int sportIntensityId;
    public String sportIntensityName;
    @User public int usedGeneralMedicineTTT;
    public int usedMedicineTTT;
    public String pin2Code;

    public String lastSyncDate;
    @User public String importId;
    public MedicineItem[] medicineItems;
    public MedicineReminderItem[] medicineReminderItems;


    public String diabetesTypeName;
    public String diabetesType;
    public int insulinReminderMinute;
    public int glucoseReminderMinute;
    public int carbohydrateReminderMinute;
    public String lastUsedGlucoseDevice = "";
    public String lastUsedGlucoseDeviceAddress = "";

    public ReminderItem[] reminderItems;
    public boolean autoSync = true;
    public boolean bleRequest = true;



    public String glucoseMeterName;
    public String glucoseMeterAddress;
    public String glucoseMeterSerialNumber;
    public String insulinReminderTime;
    public String glucoseReminderTime;
    public String carbohydrateReminderTime;

    public UserProfile userProfilePref;

    public String usedMedicineName;
    public String usedGeneralMedicineName;

    //az utolsó login usernév
    public String lastUserName;
    //az utolsó sikeres autherizációs token
    public String lastTokenAuthorization;
    //az utolsó sikeres során kapott userId. Ezzel fűzzük a menteni kívántat
    public String lastUserId;
    //az orvosi admin-e az
    public boolean lastUserIsDocor;
    public boolean mobilNet;
    public boolean fullSyncDone = false;
    public boolean isMedicineSnycedFirstTime = false;

    public String nyilatkozat = "";
    public boolean nyilatkozatAcceptedNow = false;

    @User public boolean nyilatkozatElfogadva = false;

    /**
     * Declared as the Boolean wrapper rather than boolean, so it falls to the JSON branch and is
     * stored as the text false or true, not as a preference boolean.
     */
    public Boolean newAppUsed = false;
    public int reminderId = 0;

    public static Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    /**
     * Reads the context from the singleton and assigns it back unchanged, so the net effect is a
     * full save of both shared and user fields.
     */
    public static void ReInstance(){
        Context c = getInstance().context;
        getInstance().context = c;
        getInstance().saveAll();
    }

    private Preferences() {}

    /**
     * Returns the same instance so calls can be chained, as in setContext(ctx).loadAll(false).
     */
    public Preferences setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Returns the key for a field in the given pass, or null to skip it. With lastUserId "42",
     * importId gives "importId___42" in the user pass and null in the shared pass, while
     * lastSyncDate gives "lastSyncDate" in the shared pass and null in the user pass. A null
     * lastUserId makes every field null in the user pass.
     */
    String getFieldName(Field f, boolean forUser)
    {
        String s = f.getName();
        boolean annotPresent = f.isAnnotationPresent(User.class);
        return forUser && annotPresent && this.lastUserId != null ? s + "___" + this.lastUserId :  (!forUser && !annotPresent ? s : null);
    }

    /**
     * Shared fields are written first, then user fields; each pass commits on its own.
     */
    public void saveAll()
    {
        this.saveAll(false);
        this.saveAll(true);
    }

    public void saveAll(boolean forUser){

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_KEY, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        try {
            // getFields returns only public fields, so the private context field and the
            // non-public statics are never visited.
            Field[] fields = Preferences.class.getFields();
            for (Field f: fields)
            {
                String name = this.getFieldName(f, forUser);
                if (name != null && name != "context") {
                    Class type = f.getType();
                    if (type.equals(String.class))
                        editor.putString(name, (String) f.get(Preferences.this));
                    else if (type.equals(int.class))
                        editor.putInt(name, f.getInt(Preferences.this));
                    else if (type.equals(boolean.class))
                        editor.putBoolean(name, f.getBoolean(Preferences.this));
                    else if (type.equals(float.class))
                        editor.putFloat(name, f.getFloat(this));
                    else if (type.isArray()) {
                        // A null array is written as Gson's text "null".
                        editor.putString(name, new Gson().toJson(f.get(Preferences.this)));
                    }
                    else
                    {
                        Class ct = type;

                        // Walks to the top of the superclass chain. A class type reaches Object
                        // and is accepted. An interface, or a primitive other than int, boolean or
                        // float, has no superclass and stops at itself, so it is rejected; a long
                        // field would throw here.
                        for (; ct.getSuperclass() != null; ct = ct.getSuperclass());

                        if(!ct.equals(Object.class))
                        {
                            throw new RuntimeException(context.getResources().getString(R.string.not_support_type) + ": " + type.getName());
                        }

                        editor.putString(name, new Gson().toJson(f.get(Preferences.this)));

                    }
                }

            }
        }catch (IllegalAccessException e)
        {
            throw new RuntimeException(context.getResources().getString(R.string.the_value_of_field_could_not_get) + e.getMessage());
        }

        editor.commit();
    }

    /**
     * Mirrors saveAll(boolean) with the same key rules, so a shared pass must load lastUserId
     * before a user pass can find the user keys.
     */
    public Preferences loadAll(boolean forUser) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_KEY, context.MODE_PRIVATE);

        try {
            Field[] fields = Preferences.class.getFields();
            for (Field f: fields) {
                String name = this.getFieldName(f, forUser);
                if (name != null && name != "context") {
                    Class type = f.getType();
                    // For String and primitive fields the current value is the default, so a
                    // missing key leaves the field unchanged.
                    if (type.equals(String.class))
                        f.set(this, preferences.getString(name, (String) f.get(this)));
                    else if (type.equals(int.class))
                        f.setInt(this, preferences.getInt(name, f.getInt(this)));
                    else if (type.equals(boolean.class))
                        f.setBoolean(this, preferences.getBoolean(name, f.getBoolean(this)));
                    else if (type.equals(float.class))
                        f.setFloat(this, preferences.getFloat(name, f.getFloat(this)));
                    else if (type.isArray()) {
                        // A missing key yields the empty string, which Gson turns into null, so an
                        // unsaved array or object field is reset to null rather than kept.
                        f.set(this, new Gson().fromJson(preferences.getString(name, ""), type));
                    }
                    else {
                        Class ct = type;

                        for (; ct.getSuperclass() != null; ct = ct.getSuperclass()) ;

                        if (!ct.equals(Object.class)) {
                            throw new RuntimeException(context.getResources().getString(R.string.not_support_type) + ": " + type.getName() + " " + ct.getName());
                        }

                        f.set(this, new Gson().fromJson(preferences.getString(name, ""), type));
                    }
                }
            }
            return this;
        }catch (IllegalAccessException e)
        {
            throw new RuntimeException(context.getResources().getString(R.string.the_field_could_not_give_value) + " " + e.getMessage());
        }
    }

}
