/*
 * Shows oil consumption statistics for one car chosen in shared preferences, and lets the user
 * pick that car and set its oil volume range. onCreate loads the car list from scars, then either
 * shows the chosen car's figures or opens the car picker. Both dialogs save the choice and start a
 * fresh instance of this activity, which reads the data again. SelectAllStatOils reads the car's
 * oils records in date order, folds them into one row per oil change in the temporary table
 * oils_temp, and returns those rows newest first as StatOils for StatOilsAdapter. db, id_car and
 * v_oil_range must be set in onCreate before the list is built.
 */
package ru.branetia.autolog.stat;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;

public class StatOilsActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Writable handle opened in onCreate; the range update and SelectAllStatOils both use it,
     * including the temporary table that SelectAllStatOils creates.
     */
    SQLiteDatabase db;
    DatabaseHelper sqlHelper;
    Cursor cur;
    ScrollView scroll_main;

    TextView text_titleBox;
    TextView v_oil_rangeBox;

    /**
     * Car names and their _id values, kept as parallel lists so index i in one matches index i in
     * the other; ids are stored as strings, so lookups use String.valueOf(id_car).
     */
    List<String> aCar = new ArrayList<>();
    ArrayList aCarId = new ArrayList();
    /**
     * Selected car id from preferences; the car query skips _id 1, so a value of 1 means no listed
     * car is chosen and the picker opens.
     */
    Integer id_car = 1;
    String name_car = "";
    /**
     * Full oil volume of the chosen car, loaded from scars; level labels are scaled by it, and it
     * stays 1 if the car row is not found.
     */
    Float v_oil_range = 1f;

    ArrayList<StatOils> statOilsArrayList;
    RecyclerView recyclerView;

    public Integer num_operation = 0;

    public  ArrayList aOilsReplaceId = new ArrayList();
    public  ArrayList aOilsReplaceProbeg = new ArrayList();
    public  ArrayList aOilsReplaceData = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_oils);

        this.setTitle(getResources().getString(R.string.rs_oil_consum_long));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Item 1 gets an extra action view, and later shows the chosen car's name as its title.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        text_titleBox = findViewById(R.id.text_title);

        scroll_main = findViewById(R.id.scroll);
        scroll_main.smoothScrollTo(0, 0);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Falls back to the field's default of 1 when nothing is stored.
        id_car = sharedPref.getInt("id_car", id_car);

        // Row _id 1 is left out and names are sorted, so the picker lists cars alphabetically.
        cur = db.rawQuery("SELECT _id, name, v_oil_range FROM scars WHERE _id > 1 ORDER BY name", null);

        if(cur!=null && cur.getCount()>0) {
            cur.moveToFirst();
            while (cur.isAfterLast() == false) {

                aCar.add(cur.getString(cur.getColumnIndex("name")));
                aCarId.add(cur.getString(cur.getColumnIndex("_id")));

                // Only the chosen car's range is kept; the other cars are listed, but their ranges
                // are ignored.
                if (cur.getInt(cur.getColumnIndex("_id")) == id_car) {
                    v_oil_range = cur.getFloat(cur.getColumnIndex("v_oil_range"));
                }
                cur.moveToNext();
            }
        }
        cur.close();

        // Both checks are needed: a stored id that matches no listed row sends the user to the
        // picker instead of the statistics.
        if(id_car>1 && aCarId.contains(String.valueOf(id_car))) {

            // The stored id_car belongs to a listed car here, so indexOf finds it.
            name_car = aCar.get(aCarId.indexOf(String.valueOf(id_car)));
            text_titleBox.setText(name_car);
            navigationView.getMenu().getItem(1).setTitle(name_car);


            v_oil_rangeBox = findViewById(R.id.v_oil_range);

            // Shows the range with two decimals, so 4 becomes 4.00; the decimal mark follows the
            // default locale.
            v_oil_rangeBox.setText(String.format(
                    getResources().getString(R.string.rs_oil_volume_range_set),
                    String.format("%.2f",v_oil_range),
                    getResources().getString(R.string.rs_ei_volume)));

            v_oil_rangeBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vOilRangeDialog();
                }
            });

            recyclerView = findViewById(R.id.recyclerview);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);

            setStatOilsListAdapter();
        }
        else
        {
            selectCar();
        }
    }


    /**
     * Single-choice car picker; checkedItem is -1 when id_car is not in the list, which leaves no
     * item preselected. Choosing a car passes its id to clearCarPrefs and commits synchronously
     * before a new StatOilsActivity starts, so the new instance reads the new id in onCreate. The
     * cancel button restarts this activity with no change, and dismissing the dialog goes to
     * MainActivity; none of these paths finishes this instance.
     */
    public void selectCar(){

        final int checkedItem = aCarId.indexOf(String.valueOf(id_car));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.rs_select_car));
        builder.setSingleChoiceItems(aCar.toArray(new String[aCar.size()]), checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // aCarId holds strings, so the chosen id is parsed back to an Integer.
                clearCarPrefs(editor, Integer.valueOf(aCarId.get(item).toString()));

                editor.commit();

                Intent intent = new Intent(getApplicationContext(), StatOilsActivity.class);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Intent intent = new Intent(getApplicationContext(), StatOilsActivity.class);
                startActivity(intent);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Prompts for a new oil volume range, prefilled with the current one, and saves it to the
     * car's scars row. The keyboard is forced open after show, and each way out hides or toggles
     * it again. Saving restarts the activity, so the title and statistics are rebuilt with the new
     * range.
     */
    public void vOilRangeDialog() {
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(layoutParams);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setSelectAllOnFocus(true);
        // Prefilled with two decimals; select-all on focus lets the user overwrite it at once.
        input.setText(String.format("%.2f",v_oil_range));
        input.requestFocus();
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.rs_oil_volume_range))
                .setView(input)
                .setPositiveButton(getResources().getString(R.string.rs_set), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        String sqlQuery = "update scars set v_oil_range = ? where _id = ?";
                        // The comma is swapped for a dot because the text may be typed or
                        // prefilled with a locale comma, so 4,50 is stored as 4.50; the value is
                        // bound as a parameter rather than concatenated.
                        db.execSQL(sqlQuery, new Object[]{input.getText().toString().replace(",", "."), id_car});
                        Intent intent = new Intent(getApplicationContext(), StatOilsActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Dismissing with back or an outside tap toggles the keyboard that was
                        // forced open below.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                })
                .show();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open for the input as soon as the dialog appears.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * Rebuilds the list from the database and replaces the adapter; recyclerView must already have
     * its layout manager from onCreate.
     */
    private void setStatOilsListAdapter(){

        statOilsArrayList = SelectAllStatOils();

        ru.branetia.autolog.stat.StatOilsAdapter statOilsAdapter = new ru.branetia.autolog.stat.StatOilsAdapter(statOilsArrayList, this);

        recyclerView.setAdapter(statOilsAdapter);
    }

    /**
     * Builds one StatOils per oil change of the chosen car, or of all cars when id_car is 1 or
     * less. Records are read oldest first; records before the first change are skipped, and
     * top-ups after a change are summed into v_add until the next change closes the interval. Each
     * change writes one oils_temp row that pairs it with the previous change: start date, level,
     * distance and id come from the earlier change, end values from this one. Returns an empty
     * list when there are no records or no change.
     */
    public ArrayList<StatOils> SelectAllStatOils () {

        String where = "";

        if (id_car > 1) {
            where = " WHERE id_car=" + id_car + " ";
        } else {
            where = "";
        }

        Cursor cursor = db.rawQuery("select " +
                " oils._id, " +
                " operation," +
                " d_operation," +
                " oil_name," +
                " v_add, " +
                " case when id_car > 1 then scars.name else \"\" end as car, " +
                " probeg," +
                " level_begin, " +
                " level_end " +
                "" +
                " from oils " +
                " left join scars on oils.id_car=scars._id " +
                " " + where + " " +
                " ORDER BY d_operation", null);

        ArrayList<StatOils> myObjects = new ArrayList<>();

        // With no records, the temporary table is not created and the empty list is returned.
        if (cursor.moveToFirst()) {

            // These carry values from the previous change into the next row; all start at 0, so
            // the first change's row has no start level, distance or id.
            Float level_begin = 0.0f;
            Float level_end = 0.0f;
            Float v_add = 0.0f;
            Integer probeg_begin = 0;
            Integer id_begin = 0;

            Integer i = 0;
            Integer sizeOil = cursor.getCount();

            // str_d_prew holds the previous change date and stays empty until the first change;
            // str_operation becomes non-empty at the first change and from then on lets every
            // later record through.
            String str_d_prew = "";
            String str_operation = "";

            // Parallel lists that map a level label to its share of the full volume; a label must
            // be one of these five, since indexOf on one list gives the index into the other.
            List<String> str_level = new ArrayList<>(Arrays.asList("max", "3/4", "1/2", "1/4", "min"));
            List<Float> level_fraction = new ArrayList<>(Arrays.asList(1f, 0.75f, 0.5f, 0.25f, 0.0f));

            // Dropped and recreated on each call, so rows from an earlier build never mix in and
            // the first inserted row gets _id 1.
            db.execSQL("DROP TABLE IF EXISTS oils_temp");
            db.execSQL("CREATE TEMPORARY TABLE oils_temp (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "operation TEXT DEFAULT \"\"," +
                    "d_operation TEXT DEFAULT \"\"," +
                    "d_prev TEXT DEFAULT \"\"," +
                    "level_begin NUMERIC DEFAULT 0," +
                    "level_end NUMERIC DEFAULT 0," +
                    "v_add NUMERIC DEFAULT 0.00," +
                    "probeg_begin INTEGER DEFAULT 0," +
                    "probeg_end NUMERIC DEFAULT 0," +
                    "id_begin INTEGER DEFAULT 0," +
                    "id_end INTEGER DEFAULT 0" +
                    ");");

            // One ContentValues is reused for every insert and cleared at the top of each pass.
            ContentValues row = new ContentValues();

            do {

                i++;
                row.clear();

                // Records before the first change are skipped entirely, so top-ups recorded before
                // it are not counted.
                if (!str_operation.equals("") || cursor.getString(cursor.getColumnIndexOrThrow("operation")).equals(getResources().getString(R.string.rs_change))) {

                    if (cursor.getString(cursor.getColumnIndexOrThrow("operation")).equals(getResources().getString(R.string.rs_change))) {

                        if (i != sizeOil) {
                            str_operation = getResources().getString(R.string.rs_change);
                        } else {
                            str_operation = cursor.getString(cursor.getColumnIndexOrThrow("operation"));
                        }

                        row.put("operation", str_operation);
                        row.put("d_prev", str_d_prew);
                        row.put("d_operation", cursor.getString(cursor.getColumnIndexOrThrow("d_operation")));
                        str_d_prew = cursor.getString(cursor.getColumnIndexOrThrow("d_operation"));

                        // The start level is the level left after the previous change, computed on
                        // that pass, or 0 for the first change.
                        row.put("level_begin", level_begin);

                        String cur_level_end = cursor.getString(cursor.getColumnIndexOrThrow("level_end"));

                        if (!cur_level_end.isEmpty()) {
                            // The level after this change becomes the start of the next interval;
                            // with a 4.0 range, "3/4" gives 0.75 * 4.0 = 3.0. An empty label keeps
                            // the previous value.
                            level_begin = level_fraction.get(str_level.indexOf(cur_level_end)) * v_oil_range;
                        }

                        String cur_level_begin = cursor.getString(cursor.getColumnIndexOrThrow("level_begin"));

                        if (!cur_level_begin.isEmpty()) {
                            // The level seen before this change ends the current interval; if the
                            // label is empty, the column keeps its default 0.
                            row.put("level_end", level_fraction.get(str_level.indexOf(cur_level_begin)) * v_oil_range);
                        }

                        // Oil added since the previous change; it is reset after the insert, so
                        // the next interval starts from zero.
                        row.put("v_add", v_add);
                        row.put("probeg_begin", probeg_begin);

                        // Distance and id rotate the same way as the level: the old value starts
                        // this row, and the current reading ends it and starts the next row.
                        probeg_begin = cursor.getInt(cursor.getColumnIndexOrThrow("probeg"));
                        row.put("probeg_end", probeg_begin);

                        row.put("id_begin", id_begin);

                        id_begin = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        row.put("id_end", id_begin);

                        db.insert("oils_temp", null, row);
                        v_add = 0.0f;
                    } else {
                        if (!cursor.getString(cursor.getColumnIndexOrThrow("v_add")).isEmpty()) {
                            // Top-ups between changes accumulate, so 0.5 and 0.3 give v_add 0.8 on
                            // the next change row; empty amounts are skipped.
                            v_add += getFloatFromString(cursor.getString(cursor.getColumnIndexOrThrow("v_add")));
                        }
                    }
                }
            } while (cursor.moveToNext());
            cursor.close();

            // Rows are read back newest first, so the list shows the latest interval at the top.
            cursor = db.rawQuery("select * from oils_temp  ORDER BY d_operation DESC", null);

            if (cursor.moveToFirst()) {
                do {
                    myObjects.add(cursorToStatOils(cursor));
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return myObjects;
    }

    /**
     * Maps one oils_temp row to StatOils; probeg_end fills both the probeg and probeg_end fields,
     * so getProbeg in the adapter is the interval's end distance.
     */
    private StatOils cursorToStatOils(Cursor cursor) {
        StatOils statOils = new StatOils();
        statOils.setId((int) cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        statOils.setOperation(cursor.getString(cursor.getColumnIndexOrThrow("operation")));
        statOils.setD_operation(cursor.getString(cursor.getColumnIndexOrThrow("d_operation")));
        statOils.setD_prev(cursor.getString(cursor.getColumnIndexOrThrow("d_prev")));
        statOils.setV_add(cursor.getFloat(cursor.getColumnIndexOrThrow("v_add")));
        statOils.setLevel_begin(cursor.getFloat(cursor.getColumnIndexOrThrow("level_begin")));
        statOils.setLevel_end(cursor.getFloat(cursor.getColumnIndexOrThrow("level_end")));
        statOils.setProbeg(cursor.getInt(cursor.getColumnIndexOrThrow("probeg_end")));
        statOils.setProbeg_begin(cursor.getInt(cursor.getColumnIndexOrThrow("probeg_begin")));
        statOils.setProbeg_end(cursor.getInt(cursor.getColumnIndexOrThrow("probeg_end")));
        return statOils;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Nav nav = new Nav();

        // Exit closes every activity in this task; other items go to Nav, and every item is
        // reported as handled.
        if (id == R.id.nav_exit) {
            this.finishAffinity();
            return true;
        }
        else
        {
            nav.navigationItemSelected(id, this);
            return true;
        }

    }

}
