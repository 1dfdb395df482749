/*
 * Shows a car's fuel statistics for a chosen period as a table, grouped either by fuel brand or by
 * brand and station. On create, shared preferences supply the car, period and grouping.
 * InitializeInitialData loads the car list, builds a date filter and calls fillContent.
 * fillContent rebuilds a temporary table that pairs each fill-up with the next newer record's
 * mileage and consumption, then aggregates it into rows of strings that PopulateMainTable turns
 * into views. Each change of car, period or grouping is saved to preferences and the activity is
 * recreated, so every change runs through the same load path.
 */
package ru.branetia.autolog.stat;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;

public class StatFuelsBrandsActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * InitializeInitialData replaces this handle with a readable one and closes it once
     * fillContent has run, so every table query happens inside that call.
     */
    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    Cursor recordCursor;

    /**
     * Car names and their ids, as strings, are filled in the same order from one query, so an
     * index in one list points to the matching entry in the other.
     */
    List<String> aCar = new ArrayList<>();
    ArrayList aCarId = new ArrayList();
    /**
     * Car id read from preferences; 1 is the default and the car query skips id 1, so only values
     * above 1 count as a chosen car.
     */
    Integer id_car = 1;

    String name_car = "";
    /**
     * SQL fragment appended to the fuels query; it stays empty for the "all" period.
     */
    String fuels_period_filterExpr = "";
    /**
     * Period labels and period ids sit at matching indexes; the id is what goes into preferences.
     */
    List<String> aPeriods = new ArrayList<>();
    List<String> aPeriodsId = new ArrayList<>();
    String car_filterExpr = "";

    /**
     * Stored period id and grouping flag; grouping "1" groups by brand only, and any other value
     * groups by brand and station.
     */
    String stat_fuels_brands_period;
    String stat_fuels_brands_grouping;

    TextView text_titleBox;
    TextView info_date_deltaBox;
    CheckBox isGroupBox;
    LinearLayout block_title;

    ImageButton periodButton;

    Typeface font;

    String car_filter;
    int myYear;
    int myMonth;
    int myDay;

    private TableLayout contentTable;

    /**
     * Table rows as arrays of eight strings, filled by fillContent and drawn by PopulateMainTable.
     */
    ArrayList<String[]> content;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_fuels_brands);
        setTitle(getResources().getString(R.string.rs_fuels_by_brands));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Menu item at index 1 gets an extra action view and, for a chosen car, shows that car's
        // name.
        MenuItem item = navigationView.getMenu().getItem(1);
        item.setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        block_title = (LinearLayout) findViewById(R.id.block_title);
        text_titleBox = (TextView) findViewById(R.id.text_title);
        info_date_deltaBox = (TextView) findViewById(R.id.info_date_delta);
        // The period text and the period button both open the same period dialog.
        info_date_deltaBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                periodDialog();
            }
        });
        info_date_deltaBox.setText("");

        periodButton = (ImageButton) findViewById(R.id.period_button);
        periodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                periodDialog();
            }
        });

        isGroupBox = (CheckBox) findViewById(R.id.isGroup);
        // The box's own checked state is never read; groupingToggle flips the stored flag and the
        // next onCreate checks the box from it.
        isGroupBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupingToggle();
            }
        });

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();
        // Loads preferences and, for a chosen car, fills content before any of the view work
        // below.
        InitializeInitialData();

        // contentTable is looked up only in this branch, so PopulateMainTable can only run once a
        // car is chosen.
        if (id_car > 1) {
            text_titleBox.setText(name_car);
            item = navigationView.getMenu().getItem(1);
            item.setTitle(name_car);
            contentTable = (TableLayout) findViewById(R.id.contentTable);
            PopulateMainTable(content);
        } else {
            block_title.setVisibility(View.GONE);
            selectCar();
        }

        // The default flag "1" means a first visit shows the box checked.
        if (stat_fuels_brands_grouping.equals("1")) {
            isGroupBox.setChecked(true);
        }

    }

    /**
     * Builds the period lists, reads the stored choices and loads the cars; when a car is chosen
     * it also sets the period filter and fills content. The database is closed at the end, so
     * fillContent has to run inside this method.
     */
    protected void InitializeInitialData() {

        // Labels and ids are added in step, so indexOf on an id gives the index of its label.
        aPeriods.add(getResources().getString(R.string.rs_month_current));
        aPeriodsId.add("curr_month");

        aPeriods.add(getResources().getString(R.string.rs_month_prev));
        aPeriodsId.add("prev_month");

        aPeriods.add(getResources().getString(R.string.rs_year_current));
        aPeriodsId.add("curr_year");

        aPeriods.add(getResources().getString(R.string.rs_year_prev));
        aPeriodsId.add("prev_year");

        aPeriods.add(getResources().getString(R.string.rs_all_time));
        aPeriodsId.add("all");

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The current id_car of 1 serves as the fallback when no car is stored.
        id_car = sharedPref.getInt("id_car", id_car);
        car_filter = Integer.toString(id_car);
        stat_fuels_brands_period = sharedPref.getString("stat_fuels_brands_period", "all");
        stat_fuels_brands_grouping = sharedPref.getString("stat_fuels_brands_grouping", "1");

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getReadableDatabase();

        // Ids are read as strings, so later lookups compare String.valueOf(id_car) against them.
        recordCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);
        if ((recordCursor != null) && (recordCursor.getCount() > 0)) {
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {
                aCar.add(recordCursor.getString(recordCursor.getColumnIndex("name")));
                aCarId.add(recordCursor.getString(recordCursor.getColumnIndex("_id")));
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();

        // The stored car id must be in the loaded list and the stored period must be one of the
        // five ids, because their indexes pick the car name and the period label.
        if (id_car > 1) {
            name_car = aCar.get(aCarId.indexOf(String.valueOf(id_car)));
            car_filterExpr = " WHERE id_car=" + id_car + " ";
            String period_name = aPeriods.get(aPeriodsId.indexOf(stat_fuels_brands_period));
            if (!(stat_fuels_brands_period.equals("all"))) {
                Calendar rightNow = Calendar.getInstance();

                // Calendar months run from 0, so 1 is added and the result padded; month index 2
                // gives "03". SQLite substr with start 0 returns one character fewer than the
                // length given, so length 8 takes the seven-character year/month prefix of d_fuel
                // and length 5 takes the four-digit year.
                if (stat_fuels_brands_period.equals("curr_month")) {
                    myYear = rightNow.get(Calendar.YEAR);
                    myMonth = rightNow.get(Calendar.MONTH);
                    myDay = 1;
                    fuels_period_filterExpr = " AND substr(d_fuel,0, 8)=\"" + myYear + "/" + String.format("%02d", (myMonth + 1)) + "\"";
                }

                if (stat_fuels_brands_period.equals("prev_month")) {
                    // Stepping back one month through Calendar also rolls the year, so the
                    // previous month of January is December of the year before.
                    rightNow.add(Calendar.MONTH, -1);
                    myYear = rightNow.get(Calendar.YEAR);
                    myMonth = rightNow.get(Calendar.MONTH);
                    myDay = 1;
                    fuels_period_filterExpr = " AND substr(d_fuel,0, 8)=\"" + myYear + "/" + String.format("%02d", (myMonth + 1)) + "\"";
                }

                if (stat_fuels_brands_period.equals("curr_year")) {
                    myYear = rightNow.get(Calendar.YEAR);
                    myMonth = 0;
                    myDay = 1;
                    fuels_period_filterExpr = " AND substr(d_fuel,0, 5)=\"" + myYear + "\"";
                }

                if (stat_fuels_brands_period.equals("prev_year")) {
                    // Subtracting one year keeps the filter a plain four-digit year match, with
                    // the month and day fields reset to the start of the year.
                    rightNow.add(Calendar.YEAR, -1);
                    myYear = rightNow.get(Calendar.YEAR);
                    myMonth = 0;
                    myDay = 1;
                    fuels_period_filterExpr = " AND substr(d_fuel,0, 5)=\"" + myYear + "\"";
                }
            }
            // The period filter must be set before this call, since fillContent appends it to its
            // query.
            fillContent();
            // Html.fromHtml renders the period name in bold after the screen title.
            info_date_deltaBox.setText(Html.fromHtml(getResources().getString(R.string.rs_fuels_by_brands) + ": <b>" + period_name + "</b>"));
        }
        db.close();
    }

    /**
     * Builds content as a header row, one row per brand or brand-station group, a totals row and
     * the header again. The last cell of every row is "_id" and is never drawn.
     */
    public void fillContent() {

        content = new ArrayList<String[]>();
        String param0 = "АЗС";
        String param1 = "Расх";
        String param2 = "Цена";
        String param3 = "Запр";
        String param4 = "Проб";
        String param5 = "Сумма";
        String param6 = "Цена,км";
        String param7 = "_id";

        // These locals carry the previous cursor row into the next insert; their zero and empty
        // starting values make the first inserted row a placeholder.
        Integer id_brand = 0;
        Integer id_azs = 0;
        Float consm = 0f;
        String name_azs;
        String d_fuel = "";
        Float v_fuel = 0f;
        Float price = 0f;
        Float cost = 0f;
        Float costPerDist = 0f;
        Integer distance = 0;
        Integer probeg_beg = 0;
        Integer probeg_end = 0;

        String[] header = new String[8];
        header[0] = param0;
        header[1] = param1;
        header[2] = param2;
        header[3] = param3;
        header[4] = param4;
        header[5] = param5;
        header[6] = param6;
        header[7] = param7;
        content.add(header);

        // The temp table is dropped and created afresh on each call, so its AUTOINCREMENT ids
        // start at 1 and the placeholder row gets _id 1.
        db.execSQL("DROP TABLE IF EXISTS fuels_temp");
        db.execSQL("CREATE TEMPORARY TABLE fuels_temp (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "d_fuel TEXT DEFAULT \"\"," +
                "id_brand INTEGER DEFAULT 1," +
                "id_azs INTEGER DEFAULT 1," +
                "v_fuel NUMERIC DEFAULT 0.00," +
                "price NUMERIC DEFAULT 0.00," +
                "cost NUMERIC DEFAULT 0.00," +
                "consum_fact NUMERIC DEFAULT 0.00," +
                "probeg_beg INTEGER DEFAULT 0," +
                "probeg_end NUMERIC DEFAULT 0);");

        // Records come newest first, so the probeg_end of each inserted row is the mileage of a
        // newer fill-up than its probeg_beg.
        recordCursor = db.rawQuery("SELECT d_fuel, id_brand, id_azs, v_fuel, price, cost, consum_fact, probeg " +
                "FROM fuels WHERE id_car =" + id_car + fuels_period_filterExpr + " ORDER BY d_fuel DESC", null);
        if ((recordCursor != null) && (recordCursor.getCount() > 0)) {
            ContentValues cv = new ContentValues();
            recordCursor.moveToFirst();

            // Each temp row pairs a fill-up with the mileage and consumption of the next newer record
            while (!recordCursor.isAfterLast()) {
                // Trace with records A (newest), B and C: the first pass inserts the zero
                // placeholder, keeps A's consumption and mileage and loads B. The second pass
                // inserts B with its end mileage and consumption taken from A, and the third
                // inserts C with values from B. A never becomes a row of its own, so N records
                // give N-1 real rows and a single record gives none.
                cv.put("d_fuel", d_fuel);
                cv.put("id_brand", id_brand);
                cv.put("id_azs", id_azs);
                cv.put("v_fuel", v_fuel);
                cv.put("price", price);
                cv.put("cost", cost);
                cv.put("probeg_beg", probeg_beg);
                cv.put("consum_fact", consm);
                // Read after the put, so the row being inserted keeps the consumption of the
                // record before it.
                consm = recordCursor.getFloat(recordCursor.getColumnIndex("consum_fact"));
                cv.put("probeg_end", probeg_end);
                probeg_end = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
                // The same ContentValues is reused, but every key is put again on each pass, so no
                // value carries over from an older row.
                db.insert("fuels_temp", null, cv);
                recordCursor.moveToNext();

                // After the last record nothing is loaded, and the loop ends without inserting
                // that record.
                if (!recordCursor.isAfterLast()) {
                    d_fuel = recordCursor.getString(recordCursor.getColumnIndex("d_fuel"));
                    id_brand = recordCursor.getInt(recordCursor.getColumnIndex("id_brand"));
                    id_azs = recordCursor.getInt(recordCursor.getColumnIndex("id_azs"));
                    v_fuel = recordCursor.getFloat(recordCursor.getColumnIndex("v_fuel"));
                    price = recordCursor.getFloat(recordCursor.getColumnIndex("price"));
                    cost = recordCursor.getFloat(recordCursor.getColumnIndex("cost"));
                    probeg_beg = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
                }
            }
        }
        recordCursor.close();

        // Consumption and price are averaged per row, while volume, cost and distance are summed;
        // each row's distance is probeg_end minus probeg_beg.
        String sel_mn = "AVG(consum_fact) as consum_fact,AVG(price) as price,SUM(v_fuel) as v_fuel,SUM(cost) as cost,SUM(probeg_end - probeg_beg) as probeg";

        // WHERE _id > 1 drops the placeholder row, and ORDER BY 2 sorts the groups by average
        // consumption, lowest first.
        if (stat_fuels_brands_grouping.equals("1")) recordCursor = db.rawQuery("select " +
                "sbrands.name as name, " + sel_mn + " from fuels_temp " +
                " left join sbrands on fuels_temp.id_brand=sbrands._id" +
                " WHERE fuels_temp._id > 1 " +
                " GROUP BY fuels_temp.id_brand " +
                " ORDER BY 2", null);
        else recordCursor = db.rawQuery("select " +
                "sbrands.name || ' ' || sazs.name as name, " + sel_mn + " from fuels_temp " +
                " left join sbrands on fuels_temp.id_brand=sbrands._id " +
                " left join sazs on fuels_temp.id_azs=sazs._id " +
                " WHERE fuels_temp._id > 1 " +
                " GROUP BY fuels_temp.id_brand, fuels_temp.id_azs " +
                " ORDER BY 2", null);
        if ((recordCursor != null) && (recordCursor.getCount() > 0)) {
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {
                name_azs = recordCursor.getString(recordCursor.getColumnIndex("name"));
                consm = recordCursor.getFloat(recordCursor.getColumnIndex("consum_fact"));
                price = recordCursor.getFloat(recordCursor.getColumnIndex("price"));
                v_fuel = recordCursor.getFloat(recordCursor.getColumnIndex("v_fuel"));
                distance = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
                cost = recordCursor.getFloat(recordCursor.getColumnIndex("cost"));
                // Cost per km is guarded against zero distance: a cost of 3000 over 600 km gives
                // 5.00, and 0 km gives 0.00.
                costPerDist = distance > 0 ? cost / distance : 0f;

                // Consumption of zero or less shows as "----". Volume and cost are cut to whole
                // numbers by intValue, so 45.7 becomes 45, and are grouped with the default
                // locale's separator.
                String param01 = consm > 0 ? String.format(Locale.ENGLISH, "%.2f", consm) : "----";
                String param11 = String.format(Locale.ENGLISH, "%.2f", price);
                String param21 = String.format("%,d", v_fuel.intValue());
                String param31 = String.format("%,d", distance);
                String param41 = String.format("%,d", cost.intValue());
                String param51 = String.format(Locale.ENGLISH, "%.2f", costPerDist);
                String[] row = new String[8];
                row[0] = name_azs;
                row[1] = param01;
                row[2] = param11;
                row[3] = param21;
                row[4] = param31;
                row[5] = param41;
                row[6] = param51;
                row[7] = "_id";
                content.add(row);
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();

        // Same aggregates over all real rows with no GROUP BY, so this query yields a single
        // totals row.
        recordCursor = db.rawQuery("select sbrands.name, " + sel_mn + " from fuels_temp " +
                " left join sbrands on fuels_temp.id_brand=sbrands._id " +
                " WHERE fuels_temp._id > 1 ", null);
        if ((recordCursor != null) && (recordCursor.getCount() > 0)) {
            recordCursor.moveToFirst();
            consm = recordCursor.getFloat(recordCursor.getColumnIndex("consum_fact"));
            price = recordCursor.getFloat(recordCursor.getColumnIndex("price"));
            v_fuel = recordCursor.getFloat(recordCursor.getColumnIndex("v_fuel"));
            distance = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
            cost = recordCursor.getFloat(recordCursor.getColumnIndex("cost"));
            costPerDist = distance > 0 ? cost / distance : 0f;

            // Unlike the group rows, the totals row shows consumption as a number even when it is
            // zero.
            String param12 = String.format(Locale.ENGLISH, "%.2f", consm);
            String param22 = String.format(Locale.ENGLISH, "%.2f", price);
            String param32 = String.format("%,d", v_fuel.intValue());
            String param42 = String.format("%,d", distance);
            String param52 = String.format("%,d", cost.intValue());
            String param62 = String.format(Locale.ENGLISH, "%.2f", costPerDist);
            String[] row = new String[8];
            row[0] = "Итого";
            row[1] = param12;
            row[2] = param22;
            row[3] = param32;
            row[4] = param42;
            row[5] = param52;
            row[6] = param62;
            row[7] = "_id";
            content.add(row);
        }
        recordCursor.close();

        // The header is appended again after the totals, which is why PopulateMainTable bolds the
        // second-to-last row.
        content.add(header);
    }

    /**
     * Adds one TableRow per content entry, holding one TextView per cell except the last.
     */
    protected void PopulateMainTable(ArrayList<String[]> content) {

        contentTable.setBackgroundResource(R.color.tableBorder);
        TableLayout.LayoutParams tp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        tp.setMargins(0, 0, 0, 0);

        for (int i = 0; i < content.size(); i++) {
            TableRow row = new TableRow(this);
            row.setBackgroundResource(R.drawable.cell_shape);
            row.setLayoutParams(tp);

            // The column count comes from the first row minus one, which leaves out the trailing
            // "_id" cell; every row is assumed to have the same number of cells.
            for (int j = 0; j < (content.get(0).length - 1); j++) {
                TextView tv = new TextView(this);
                tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                // Bold goes to the opening header and to the totals row just before the closing
                // header. With two groups, content has five rows, rows 0 and 3 are bold, and the
                // closing header stays normal.
                if ((i == 0) || (( content.size() > 1) && ( i == (content.size()-2) ))) {
                    tv.setTypeface(font, Typeface.BOLD);
                } else {
                    tv.setTypeface(font, Typeface.NORMAL);
                }
                // The first column holds names, left aligned and cut with an ellipsis; the number
                // columns are right aligned.
                if (j == 0) {
                    tv.setGravity(Gravity.LEFT);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    tv.setGravity(Gravity.RIGHT);
                }
                tv.setPadding(20, 5, 20, 5);
                tv.setText(content.get(i)[j]);
                tv.setMaxLines(2);
                // Only the consumption column uses the primary dark color.
                if (j != 1) {
                    tv.setTextColor(getResources().getColor(R.color.textBlack));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }
                row.addView(tv);
            }
            contentTable.addView(row);
        }
    }

    public void selectCar() {
        // This is -1 when the current id is not among the cars, and the list then opens with
        // nothing checked.
        int carpos = aCarId.indexOf(String.valueOf(id_car));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.rs_select_car));
        builder.setSingleChoiceItems(aCar.toArray(new String[aCar.size()]), carpos, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                SharedPreferences sharedPref = getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Ids in aCarId are strings, so the picked one is parsed back to an Integer for
                // clearCarPrefs, which gets the editor before the commit.
                clearCarPrefs(editor, Integer.valueOf(aCarId.get(item).toString()));
                // commit writes synchronously, so the recreated activity reads the new values in
                // onCreate.
                editor.commit();
                dialog.dismiss();
                recreate();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.rs_cancel), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void periodDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(aPeriods.toArray(new String[aPeriods.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                SharedPreferences sharedPref = getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Stores the id at the tapped index, which matches the label order built in
                // InitializeInitialData.
                editor.putString("stat_fuels_brands_period", aPeriodsId.get(item).toString());
                editor.commit();
                // Recreating reruns onCreate, which rebuilds the period filter and the table from
                // the stored id.
                recreate();
            }
        });
        AlertDialog dialog = builder.create();
        // The list view is taken from the created dialog to draw 2-pixel dividers in the table
        // border color.
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.tableBorder)));
        listView.setDividerHeight(2);
        dialog.show();
    }

    /**
     * Flips the stored flag between "1" and "0", with any value other than "1" becoming "1", then
     * recreates the activity to apply it.
     */
    public void groupingToggle() {
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (stat_fuels_brands_grouping.equals("1")) {
            editor.putString("stat_fuels_brands_grouping", "0");
        } else {
            editor.putString("stat_fuels_brands_grouping", "1");
        }
        editor.commit();
        recreate();
    }

    /**
     * Closes an open drawer first; otherwise starts MainActivity rather than finishing this one.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single item with id 1, which onOptionsItemSelected maps to selectCar.
        menu.add(0, 1, 1, getResources().getString(R.string.rs_select_car));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The back action and id 1 return true at once; the other ids start a statistics screen
        // and still fall through to the superclass call.
        int id = item.getItemId();
        if (id == R.id.action_back) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            return true;
        }
        if (id == 1) {
            selectCar();
            return true;
        }
        if (id == 2) {
            // For id 2 the current car is looked up in aCarId and its string id is passed on.
            int carpos = aCarId.indexOf(String.valueOf(id_car));
            startActivity(StatFuelsActivity.newIntent(getApplicationContext(), aCarId.get(carpos).toString(), "MainActivity"));
        }
        if (id == 3) {
            startActivity(new Intent(getApplicationContext(), StatConsumsGroupsActivity.class));
        }
        if (id == 4) {
            startActivity(new Intent(getApplicationContext(), StatConsumsContractorsActivity.class));
        }
        if (id == 5) {
            startActivity(StatConsumsMonthActivity.newIntent(getApplicationContext(), Integer.toString(id_car), "MainActivity"));
        }
        if (id == 6) {
            startActivity(StatConsumsMonthGraphActivity.newIntent(getApplicationContext(), Integer.toString(id_car), "MainActivity"));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Nav nav = new Nav();
        // The exit item finishes every activity in the task; all other items are handed to Nav
        // along with this activity.
        if (id == R.id.nav_exit) {
            finishAffinity();
            return true;
        }
        nav.navigationItemSelected(id, this);
        return true;
    }
}
