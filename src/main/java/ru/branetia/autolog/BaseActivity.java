/*
 * Gives the app's screens shared behaviour: analytics reporting on resume and pause, a mileage
 * lookup across several SQLite tables, a fines-check browser launcher, and static helpers for date
 * formats, lenient number parsing and per-car preference resets. The analytics code runs only when
 * the isYandexMetrica resource is "yes", matching the check in Application. getCurrProbegInfo
 * writes its result into the public fields currentProbeg and currentDate, so callers read those
 * fields after calling it.
 */
package ru.branetia.autolog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.yandex.metrica.YandexMetrica;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    /**
     * Holds the largest mileage found by getCurrProbegInfo; nothing resets it between calls, so
     * only the unconditional fuels step replaces a value left from an earlier call.
     */
    public Integer currentProbeg = 0;
    /**
     * Date string of the row that supplied currentProbeg, kept exactly as stored in its table.
     */
    public String  currentDate = "";

    public BaseActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The builder has no detections enabled, so this replaces any VM policy already set for
        // the process with one that checks nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
            Map<String, Object> eventAttributes = new HashMap<String, Object>();
            eventAttributes.put("Start", "");
            // The event is named after the concrete subclass, so each screen is counted
            // separately.
            YandexMetrica.reportEvent(this.getClass().getSimpleName(), eventAttributes);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                YandexMetrica.resumeSession(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                YandexMetrica.pauseSession(this);
            }
        }
    }

    public void getCurrProbegInfo(Integer idCar) {
        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor;

        // The fuels row is taken without comparison, so it overwrites any value already in the
        // fields; the numeric cast makes "10000" sort above "9000".
        cursor = db.rawQuery("SELECT d_fuel, probeg from fuels  WHERE id_car=" + idCar + "  ORDER BY cast(probeg as numeric) DESC LIMIT 0,1", null);
        if (cursor!=null)
            if ( cursor.getCount()>0 ){
                cursor.moveToFirst();
                currentDate = cursor.getString(cursor.getColumnIndex("d_fuel"));
                currentProbeg = cursor.getInt(cursor.getColumnIndex("probeg"));
            }
        cursor.close();
        // Ordered by the date string rather than by mileage, so the row chosen is the latest by
        // text order and its mileage may not be the table's largest.
        cursor = db.rawQuery("SELECT d_operation, probeg, operation from oils  WHERE id_car=" + idCar + "  ORDER BY d_operation DESC LIMIT 0,1", null);
        if (cursor!=null)
            if ( cursor.getCount()>0 ){
                cursor.moveToFirst();
                if (cursor.getInt(cursor.getColumnIndex("probeg")) > currentProbeg) {
                    currentProbeg = cursor.getInt(cursor.getColumnIndex("probeg"));
                    currentDate = cursor.getString(cursor.getColumnIndex("d_operation"));
                }
            }
        cursor.close();
        cursor = db.rawQuery("SELECT d_consum, probeg from consums  WHERE id_car=" + idCar + "  ORDER BY cast(probeg as numeric) DESC LIMIT 0,1", null);
        if (cursor!=null)
            if ( cursor.getCount()>0 ){
                cursor.moveToFirst();
                if (cursor.getInt(cursor.getColumnIndex("probeg")) > currentProbeg) {
                    currentProbeg = cursor.getInt(cursor.getColumnIndex("probeg"));
                    currentDate = cursor.getString(cursor.getColumnIndex("d_consum"));
                }
            }
        cursor.close();
        cursor = db.rawQuery("SELECT d_end, probeg_end from todo  WHERE id_car=" + idCar + "  ORDER BY cast(probeg_end as numeric) DESC LIMIT 0,1", null);
        if (cursor!=null)
            if ( cursor.getCount()>0 ){
                cursor.moveToFirst();
                if (cursor.getInt(cursor.getColumnIndex("probeg_end")) > currentProbeg) {
                    currentProbeg = cursor.getInt(cursor.getColumnIndex("probeg_end"));
                    // The date changes only if d_end is non-empty, so a larger mileage can end up
                    // paired with an earlier table's date.
                    if (!cursor.getString(cursor.getColumnIndex("d_end")).isEmpty())
                        currentDate = cursor.getString(cursor.getColumnIndex("d_end"));
                }
            }
        cursor.close();
        cursor = db.rawQuery("SELECT d_begin, probeg_begin from incomes  WHERE id_car=" + idCar + "  ORDER BY probeg_begin DESC LIMIT 0,1", null);
        if (cursor!=null)
            if ( cursor.getCount()>0 ){
                cursor.moveToFirst();
                if (cursor.getInt(cursor.getColumnIndex("probeg_begin")) > currentProbeg) {
                    currentProbeg = cursor.getInt(cursor.getColumnIndex("probeg_begin"));
                    currentDate = cursor.getString(cursor.getColumnIndex("d_begin"));
                }
            }
        cursor.close();
        cursor = db.rawQuery("SELECT d_end, probeg_end from incomes  WHERE id_car=" + idCar + "  ORDER BY probeg_end DESC LIMIT 0,1", null);
        if (cursor!=null)
            if ( cursor.getCount()>0 ){
                cursor.moveToFirst();
                if (cursor.getInt(cursor.getColumnIndex("probeg_end")) > currentProbeg) {
                    currentProbeg = cursor.getInt(cursor.getColumnIndex("probeg_end"));
                    if (!cursor.getString(cursor.getColumnIndex("d_end")).isEmpty())
                        currentDate = cursor.getString(cursor.getColumnIndex("d_end"));
                }
            }
        cursor.close();
        db.close();
    }

    /**
     * Builds a "#series+number" fragment, appends it to the fines-check address, and opens the
     * result in a browser. Example: series " a123bc77 " and number "12 34" give "#A123BC+77+1234".
     */
    public void checkTickets(String series, String number, String intent) {
        series = series.trim();
        number = number.trim();

        if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
            Map<String, Object> eventAttributes = new HashMap<String, Object>();
            eventAttributes.put("Start", intent);
            YandexMetrica.reportEvent("Check Tickets", eventAttributes);
        }

        String query = "";

        if (!series.isEmpty()) {
            // For "a123bc77", splitting on digits gives ["a","bc"] and splitting on non-digits
            // gives ["","123","77"]. Only that letters-digits-letters-digits shape passes the
            // length check.
            String[] one = series.split("\\d+");
            String[] two = series.split("\\D+");
            if ((one.length == 2) && (two.length == 3)) {
                series = one[0]+two[1]+one[1];
                // Uppercases the letter-digit part and separates the trailing digits with "+".
                series = new SpannableString(series.toUpperCase()) + "+" + two[2];
            }
            query = series;
        }

        // The number is used only together with a non-empty series, and all its non-digits are
        // stripped; with an empty series the fragment is just "#".
        if (!series.isEmpty() && !number.isEmpty())
            query = query + "+" + number.replaceAll("[^0-9]", "");
        query = "#" + query;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://гибдд.рф/check/fines" + query));
        startActivity(browserIntent);
    }

    /**
     * Converts yyyy/MM/dd to dd/MM/yy and returns "" when parsing fails. SimpleDateFormat is
     * lenient by default, so an out-of-range day rolls into the next month instead of failing.
     */
    public static String dateNumberToABC(String date) {
        SimpleDateFormat dateFormatNumber = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat dateFormatABC    = new SimpleDateFormat("dd/MM/yy", new Locale("RU"));
        try {
            date = dateFormatABC.format(dateFormatNumber.parse(date));
        }
        catch (ParseException e) {
            e.printStackTrace();
            date = "";
        }
        return date;
    }

    /**
     * Same as dateNumberToABC, but keeps the four-digit year.
     */
    public static String dateNumberToABCFull(String date) {
        SimpleDateFormat dateFormatNumber = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat dateFormatABC    = new SimpleDateFormat("dd/MM/yyyy", new Locale("RU"));
        try {
            date = dateFormatABC.format(dateFormatNumber.parse(date));
        }
        catch (ParseException e) {
            e.printStackTrace();
            date = "";
        }
        return date;
    }

    /**
     * Reverses dateNumberToABC. SimpleDateFormat places a two-digit year within 80 years before
     * and 20 years after the current date.
     */
    public static String dateABCToNumber(String date) {
        SimpleDateFormat dateFormatNumber = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat dateFormatABC = new SimpleDateFormat("dd/MM/yy", new Locale("RU"));
        try {
            date = dateFormatNumber.format(dateFormatABC.parse(date));
        }
        catch (ParseException e) {
            e.printStackTrace();
            date = "";
        }
        return date;
    }

    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns 0 for null or non-integer text such as "12.5", so a parsed "0" cannot be told apart
     * from a failure.
     */
    public static int getIntFromString(String str) {
        Integer integer = 0;
        try {
            integer = Integer.parseInt(str);
        }
        catch(NumberFormatException nfe) {
        }
        return integer;
    }

    /**
     * Returns 0 when the text is not a valid float, e.g. "abc"; "12.5" gives 12.5.
     */
    public static float getFloatFromString(String str) {
        Float Float = 0f;
        try {
            Float = Float.parseFloat(str);
        }
        catch(NumberFormatException nfe) {
        }
        return Float;
    }

    /**
     * On failure, retries once with every comma replaced by a dot. "12,5" becomes 12.5, while
     * "1,234.5" becomes "1.234.5", fails again and yields 0.
     */
    public static double getDoubleFromString(String str) {
        Double Double = 0d;
        try {
            Double = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe) {
            if (str.contains(",")) {
                try {
                    Double = Double.parseDouble(str.replace(",","."));
                }
                catch (NumberFormatException nfei){
                }
            }
        }
        return Double;
    }

    public static void clearCarPrefs(SharedPreferences.Editor mSettingsEditor, Integer idCar) {
        mSettingsEditor.putInt("id_car", idCar);
        mSettingsEditor.putInt("consum_position", 0);
        mSettingsEditor.putInt("consum_last_view_id", 0);
        mSettingsEditor.putInt("consum_last_insert_id", 0);

        mSettingsEditor.putInt("fuels_position", 0);
        mSettingsEditor.putInt("fuels_last_view_id", 0);
        mSettingsEditor.putInt("fuels_last_insert_id", 0);

        mSettingsEditor.putInt("income_position", 0);
        mSettingsEditor.putInt("income_last_view_id", 0);
        mSettingsEditor.putInt("income_last_insert_id", 0);

        mSettingsEditor.putInt("insurances_position", 0);
        mSettingsEditor.putInt("insurances_last_view_id", 0);
        mSettingsEditor.putInt("insurances_last_insert_id", 0);

        mSettingsEditor.putInt("oils_position", 0);
        mSettingsEditor.putInt("oils_last_view_id", 0);
        mSettingsEditor.putInt("oils_last_insert_id", 0);

        mSettingsEditor.putInt("todo_position", 0);
        mSettingsEditor.putInt("todo_last_view_id", 0);
        mSettingsEditor.putInt("todo_last_insert_id", 0);
    }
}
