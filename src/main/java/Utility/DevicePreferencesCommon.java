/*
 * Wraps SharedPreferences to store a first-open flag, a first-permission flag and an upload date
 * with its isTomorrow flag. Every method reopens its file from the stored Context and keeps it in
 * the sharedPreferences field, so that field reflects only the latest call; writes use commit,
 * which blocks until the value is stored.
 */
package Utility;

import android.content.Context;
import android.content.SharedPreferences;

public class DevicePreferencesCommon {
    private static final String EXPIRE_DATETIME_TABLE = "EXPIRE_DATETIME";
    private static final String ICON_TABLE = "ICON_TABLE";
    private Context context;
    private SharedPreferences sharedPreferences;

    /**
     * This and Permission_Table hold the same file name, so the first-open and first-permission
     * flags live in one preferences file under different keys.
     */
    private static String Icon_Data_Preferences_Table = "FirstOpenApp";
    private static String Permission_Table = "FirstOpenApp";
    private static String Checked_Upload = "CKU";
    private static final String UPLOAD_TABLE = "UPLOAD_TABLE";

    public DevicePreferencesCommon(Context context) {
        this.context = context;
    }

    public boolean getFirstOpenApp() {
        sharedPreferences = context.getSharedPreferences(Icon_Data_Preferences_Table, 0);
        // Reads true until setFirstOpenApp stores a value; mode 0 is Context.MODE_PRIVATE.
        return sharedPreferences.getBoolean("isFirstOpenPermission", true);
    }

    public boolean getFirstPermission() {
        sharedPreferences = context.getSharedPreferences(Permission_Table, 0);
        return sharedPreferences.getBoolean("isFirstPermission", true);
    }

    public void setFirstOpenApp(boolean isFirstOpenPermission) {
        sharedPreferences = context.getSharedPreferences(Icon_Data_Preferences_Table, 0);
        sharedPreferences.edit().putBoolean("isFirstOpenPermission", isFirstOpenPermission).commit();
    }

    public void setFirstPermission(boolean isFirstPermission) {
        sharedPreferences = context.getSharedPreferences(Permission_Table, 0);
        sharedPreferences.edit().putBoolean("isFirstPermission", isFirstPermission).commit();
    }

    public void setCHU(String settime,boolean istom) {
        sharedPreferences = context.getSharedPreferences(UPLOAD_TABLE, 0);
        // The flag and the date go in two separate edits, each committed on its own, one after the
        // other.
        sharedPreferences.edit().putBoolean("isTomorrow", istom).commit();
        sharedPreferences.edit().putString("date", settime).commit();
    }
    public String  getCHU_isTomorrow() {
        String  str = "";
        sharedPreferences = context.getSharedPreferences(UPLOAD_TABLE, 0);
        // Returns the saved date only while isTomorrow is true; otherwise, or when no date was
        // saved, the result is the empty string.
        if(sharedPreferences.getBoolean("isTomorrow", false)){
            str = sharedPreferences.getString("date","");
        }
        return str;
    }

}
