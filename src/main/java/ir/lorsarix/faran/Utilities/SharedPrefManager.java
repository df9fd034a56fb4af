/*
 * Thin static wrappers that read and write string values in a single private SharedPreferences
 * file, which here holds each feed's last server date.
 */
package ir.lorsarix.faran.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {

    public static String SHARED_PREF_NAME = "SharedPrefName";
    public static String DATE_VLNAME = "date";

    public static void PutString(Context context, String vlName, String value) {

        SharedPreferences sharedPreferences = context.getSharedPreferences
                (SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously and blocks the calling thread until the value is on disk.
        sharedPreferences.edit().putString(vlName, value).commit();
    }

    public static String GetString(Context context, String vlName, String defualtValue) {

        SharedPreferences sharedPreferences = context.getSharedPreferences
                (SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(vlName, defualtValue);
    }
}
