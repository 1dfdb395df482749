/*
 * Shows a car's spending and odometer range per month or per year as a list, read from the fuels,
 * consums and oils tables. onCreate first settles which car to show: the intent extra, else the
 * saved id_car, else a picker dialog. It then restores the group and period filters from shared
 * preferences, fills both spinners and builds the list through setStatConsumsMonthAdapter.
 * SelectAllStatConsumsMonth runs one grouped SQL query, and cursorStatConsumsMonth turns each row
 * into a StatConsumsMonth, merging the three mileage ranges. A filter or car change never updates
 * the list in place; the choice is committed to preferences and the activity is started again
 * through newIntent, so the new instance rereads everything.
 */
package ru.branetia.autolog.stat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;

public class StatConsumsMonthActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    DatabaseHelper sqlHelper;
    /**
     * Opened once in onCreate and shared by the car query, getGroupList and
     * SelectAllStatConsumsMonth, so those must run after onCreate has set it.
     */
    SQLiteDatabase db;
    Cursor recordCursor;

    RecyclerView recyclerView;

    /**
     * Parallel lists from scars: aCar holds names and aCarId the matching _id values as strings at
     * the same index, so indexOf on a string id gives the position of its name.
     */
    List<String> aCar = new ArrayList<String>();
    ArrayList aCarId = new ArrayList();

    ScrollView mainScrollView;

    /**
     * Selected car id as a string. Empty or "1" means no car has been chosen yet. It is
     * concatenated into the SQL text of getGroupList and SelectAllStatConsumsMonth.
     */
    String car_filter;
    public static String EXTRA_CAR_FILTER="ru.branetia.autolog.car_filter";
    public static final String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";
    /**
     * Carried unchanged into every restart of this screen.
     */
    String ret_to;

    /**
     * Set from the saved id_car preference only when the intent brought no usable car; otherwise
     * it keeps its default of 1.
     */
    Integer id_car = 1;
    String name_car="";
    TextView text_titleBox;

    ArrayList<StatConsumsMonth> statConsumsMonthArrayList;

    /**
     * Parallel group lists. Position 0 is the "all expenses" entry with id "1", "f" stands for
     * fuel fills, and the rest are sconsum_groups ids; groupFilter holds one of these ids.
     */
    ArrayList aGroup = new ArrayList();
    ArrayList aGroupId = new ArrayList();
    Spinner groupFilterBox;

    ArrayAdapter<String> adapterGroupFilter;
    String groupFilter = "1";
    /**
     * The Spinner fires onItemSelected once on its own after the adapter and selection are set.
     * This flag lets that first call only reset itself to 0, so restoring the saved choice does
     * not restart the activity.
     */
    Integer isInitGroupFilterBox = 1;

    ArrayList aPeriod;
    /**
     * Ids in the same order as the labels in aPeriod (year first, then month), because one spinner
     * position indexes both lists.
     */
    ArrayList aPeriodId = new ArrayList(Arrays.asList(PERIOD_Year, PERIOD_MONTH));
    Spinner periodFilterBox;

    ArrayAdapter<String> adapterPeriod;
    String periodFilter = PERIOD_Year;
    public static final String PERIOD_Year = "0";
    public static final String PERIOD_MONTH = "1";
    Integer isInitPeriodFilterBox = 1;

    /**
     * Builds the intent used for every restart. onCreate calls isEmpty on the car extra, so the
     * car argument must not be null.
     */
    public static Intent newIntent(Context packageContext, String car, String ret) {
        Intent i = new Intent(packageContext, StatConsumsMonthActivity.class);
        i.putExtra(EXTRA_CAR_FILTER, car);
        i.putExtra(EXTRA_RET_TO, ret);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stat_consums_month);

        setTitle(getResources().getString(R.string.rs_consums_in_table));

        // Labels come from resources, so they are built here rather than in a field initialiser;
        // their order must match aPeriodId.
        aPeriod = new ArrayList(Arrays.asList(
            getResources().getString(R.string.rs_per_year),
            getResources().getString(R.string.rs_per_month)
        ));

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        Menu navigationMenu = navigationView.getMenu();
        // Item 1 of the drawer menu gets an extra view, and below it also shows the current car's
        // name as its title.
        navigationMenu.getItem(1).setActionView(R.layout.menu_right_image);

        navigationView.setNavigationItemSelectedListener(this);

        text_titleBox = findViewById(R.id.text_title);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        mainScrollView = (ScrollView) findViewById(R.id.scroll);
        mainScrollView.smoothScrollTo(0, 0);

        car_filter = getIntent().getStringExtra(EXTRA_CAR_FILTER);
        ret_to = getIntent().getStringExtra(EXTRA_RET_TO);

        SharedPreferences sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The defaults are the field values: "1" for all expenses and PERIOD_Year.
        groupFilter = sharedPref.getString("stat_consum_month_group_filter", groupFilter);
        periodFilter = sharedPref.getString("stat_consum_month_period_filter", periodFilter);

        //region READ cars
        recordCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name",null);
        // Only ids above 1 are listed, because id 1 is the value the rest of the screen treats as
        // no car chosen.
        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();

            while (!recordCursor.isAfterLast()) {
                aCar.add( recordCursor.getString( recordCursor.getColumnIndex("name") ) );
                aCarId.add( recordCursor.getString( recordCursor.getColumnIndex("_id") ) );
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();
        //endregion

        if (car_filter.isEmpty() || getIntFromString(car_filter) == 1) {
            // No usable car in the intent, so the code falls back to the last saved id_car and
            // asks the user if that is also 1. onCreate keeps running with car_filter "1" while
            // the dialog is open, so the list underneath is built for id_car=1.
            id_car = sharedPref.getInt("id_car", 1);
            car_filter = String.valueOf(id_car);
            if(id_car == 1) {
                selectCar();
            }
            else {
                // The saved id must be one of the cars read above for indexOf to give a valid
                // position into aCar.
                int ic_current = aCarId.indexOf( String.valueOf(car_filter) );
                name_car = aCar.get(ic_current);
                text_titleBox.setText(name_car);
                navigationMenu.getItem(1).setTitle(name_car);
            }
        }
        else {
            // Same lookup for a car that came with the intent.
            int ic_current = aCarId.indexOf( String.valueOf(car_filter) );
            name_car = aCar.get(ic_current);
            text_titleBox.setText(name_car);
            navigationMenu.getItem(1).setTitle(name_car);
        }

        //region Группы расходов
        getGroupList();
        // The getGroupList call just above depends on car_filter, so it must stay after the car is
        // resolved.
        groupFilterBox = (Spinner) findViewById(R.id.group);
        adapterGroupFilter = new ArrayAdapter<>(
            this,
            android.R.layout.simple_spinner_item,
            aGroup
        );
        adapterGroupFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupFilterBox.setAdapter(adapterGroupFilter);
        // The selection is restored by id rather than position, because the group list differs per
        // car and is ordered by name.
        groupFilterBox.setSelection( aGroupId.indexOf(groupFilter) );
        groupFilterBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isInitGroupFilterBox == 0) {
                    // The value is committed synchronously before startActivity, so the new
                    // instance reads it from preferences in its onCreate.
                    groupFilter = (String) aGroupId.get(groupFilterBox.getSelectedItemPosition());
                    Intent i_mainact = StatConsumsMonthActivity.newIntent(StatConsumsMonthActivity.this, car_filter, ret_to);

                    SharedPreferences sharedPref = getSharedPreferences(
                            getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("stat_consum_month_group_filter", groupFilter);
                    editor.commit();

                    // A new instance starts with the same car and return target; this instance is
                    // not finished here.
                    startActivity(i_mainact);
                }
                else {
                    isInitGroupFilterBox = 0;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //endregion


        periodFilterBox = (Spinner) findViewById(R.id.period);
        adapterPeriod = new ArrayAdapter<>(
            this,
            android.R.layout.simple_spinner_item,
            aPeriod
        );
        adapterPeriod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodFilterBox.setAdapter(adapterPeriod);
        // Same pattern as the group spinner: restore by id, skip the first automatic callback,
        // then save and restart on real changes.
        periodFilterBox.setSelection( aPeriodId.indexOf(periodFilter) );
        periodFilterBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isInitPeriodFilterBox == 0) {
                    periodFilter = (String) aPeriodId.get(periodFilterBox.getSelectedItemPosition());

                    SharedPreferences sharedPref = getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE
                    );

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("stat_consum_month_period_filter", periodFilter);
                    // commit rather than apply, so the value is written before the restarted
                    // activity reads it.
                    editor.commit();

                    Intent i_mainact = StatConsumsMonthActivity.newIntent(StatConsumsMonthActivity.this, car_filter, ret_to);
                    startActivity(i_mainact);
                }
                else {
                    isInitPeriodFilterBox = 0;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        setStatConsumsMonthAdapter();

    }

    private void setStatConsumsMonthAdapter() {
        // Rebuilt in full on every start; filter changes reach the list only through a restart.
        statConsumsMonthArrayList = SelectAllStatConsumsMonth();
        StatConsumsMonthAdapter adapter = new StatConsumsMonthAdapter(statConsumsMonthArrayList, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds three per-period sub-queries (fills, expenses, oil operations) with the same column
     * layout, picks which ones to UNION from groupFilter, and sums them per period in an outer
     * query. Each result row becomes one StatConsumsMonth.
     */
    public ArrayList<StatConsumsMonth> SelectAllStatConsumsMonth() {
        ArrayList<StatConsumsMonth> arrayList = new ArrayList<>();

        String query;

        // length of the date prefix to group by: year-month, or only the year
        Integer iMonth = 8;
        // SQLite's substr treats a start of 0 as one place before the first character, so
        // SUBSTR(d,0,8) returns 7 characters and SUBSTR(d,0,5) returns 4. For a date like
        // '2021-03-15' the period key is '2021-03' by month or '2021' by year.
        if(periodFilter.equals(PERIOD_Year))
            iMonth = 5;

        String carFilter = "";
        String groupFuelsProbegExtraWhere = "";
        // Empty and "1" both filter on id_car=1; any other id is inserted as it stands.
        if (car_filter.isEmpty() || car_filter.equals("1"))
            carFilter = " AND a.id_car=1 ";
        else
            carFilter = " AND a.id_car=" + car_filter + " ";

        String groupFilterStr = "";
        // "f" keeps all fuels rows and limits the expense branch to id_group = -1. A real group id
        // limits expenses to that group, and then only the expense branch is queried below.
        if (groupFilter.equals("f")) {
            groupFilterStr = " AND a.id_group = -1 ";
        }
        else if (!groupFilter.equals("1")) {
            groupFilterStr = " AND a.id_group = "+groupFilter+" ";
            groupFuelsProbegExtraWhere = " AND a._id=-1 ";
        }

        // One row per period from fuels, where s_cost and s_cost_fuel both carry the fill total.
        // Two correlated subqueries take the lowest and highest positive probeg of the same car in
        // the same period. Rows with cost 1 or less are left out, and columns owned by the other
        // tables are 0 so the UNION branches line up. m_fuel takes characters 6 and 7, e.g. '03'
        // from '2021-03-15'.
        String queryFuels = "SELECT\n"+
        "a._id, \n" +
        "SUBSTR(a.d_fuel,6, 2) AS m_fuel,\n" +
        "SUBSTR(a.d_fuel,0, 5) AS y_fuel,\n" +
        "SUM(a.cost) AS s_cost,\n" +
        "SUM(a.cost) AS s_cost_fuel,\n" +
        "(\n" +
        "select \n" +
        "MIN( cast(probeg as numeric) )\n" +
            "from fuels b\n" +
            "where SUBSTR(b.d_fuel,0,  "+ iMonth +")=SUBSTR(a.d_fuel,0,  "+ iMonth +")\n" +
            "and b.probeg > 0 and b.id_car=a.id_car\n" +
            ") AS min_probeg_fuels,\n" +
            "(\n" +
            "select \n" +
            "MAX( cast(probeg as numeric) )\n" +
            "from fuels b\n" +
            "where SUBSTR(b.d_fuel,0,  "+ iMonth +")=SUBSTR(a.d_fuel,0,  "+ iMonth +")\n" +
            "and b.probeg > 0 and b.id_car=a.id_car \n" +
        ") AS max_probeg_fuels,\n" +
        "0 as min_probeg_consums,\n" +
        "0 as max_probeg_consums,\n" +
        "0 as min_probeg_oils,\n" +
        "0 as max_probeg_oils,\n" +
        "SUBSTR(a.d_fuel,0, "+ iMonth +") AS my_fuel\n" +
        " from fuels a\n" +
        "WHERE cast(a.cost as numeric) > 1 " + groupFuelsProbegExtraWhere + carFilter +
        "\nGROUP BY my_fuel\n";

        // Same layout for expenses, which add to s_cost only, so s_cost_fuel stays the fuel part
        // of the total.
        String queryConsums = "SELECT\n"+
        "a._id, \n" +
        "SUBSTR(a.d_consum,6, 2) AS m_fuel,\n" +
        "SUBSTR(a.d_consum,0, 5) AS y_fuel,\n" +
        "SUM(a.cost) AS s_cost,\n" +
        "0 AS s_cost_fuel,\n" +
        "0 as min_probeg_fuels,\n" +
        "0 as max_probeg_fuels,\n" +
        "(\n" +
        "select \n" +
        "MIN( cast(probeg as numeric) )\n" +
        "from consums b\n" +
        "where SUBSTR(b.d_consum,0,  "+ iMonth +")=SUBSTR(a.d_consum,0,  "+ iMonth +")\n" +
        "and b.probeg > 0 and b.id_car=a.id_car \n" +
        ") AS min_probeg_consums,\n" +
        "(\n" +
        "select \n" +
        "MAX( cast(probeg as numeric) )\n" +
        "from consums b\n" +
        "where SUBSTR(b.d_consum,0,  "+ iMonth +")=SUBSTR(a.d_consum,0,  "+ iMonth +")\n" +
        "and b.probeg > 0 and b.id_car=a.id_car \n" +
        ") AS max_probeg_consums,\n" +
        "0 as min_probeg_oils,\n" +
        "0 as max_probeg_oils,\n" +
        "SUBSTR(a.d_consum,0, "+ iMonth +") AS my_fuel\n" +
        " from consums a\n" +
        "WHERE cast(a.cost as numeric) > 1 " + groupFilterStr + carFilter +
        "\nGROUP BY my_fuel\n";


        // Oil operations add only a mileage range. Their rows have no cost condition, and both
        // cost columns are 0.
        String queryOils = "SELECT\n"+
        "a._id, \n" +
        "SUBSTR(a.d_operation,6, 2) AS m_fuel,\n" +
        "SUBSTR(a.d_operation,0, 5) AS y_fuel,\n" +
        "0 AS s_cost,\n" +
        "0 AS s_cost_fuel,\n" +
        "0 as min_probeg_fuels,\n" +
        "0 as max_probeg_fuels,\n" +
        "0 as min_probeg_consums,\n" +
        "0 as max_probeg_consums,\n" +
        "(\n" +
        "select \n" +
        "MIN( cast(probeg as numeric) )\n" +
        "from oils b\n" +
        "where SUBSTR(b.d_operation,0,  "+ iMonth +")=SUBSTR(a.d_operation,0,  "+ iMonth +")\n" +
        "and b.probeg > 0 and b.id_car=a.id_car \n" +
        ") AS min_probeg_oils,\n" +
        "(\n" +
        "select \n" +
        "MAX( cast(probeg as numeric) )\n" +
        "from oils b\n" +
        "where SUBSTR(b.d_operation,0,  "+ iMonth +")=SUBSTR(a.d_operation,0,  "+ iMonth +")\n" +
        "and b.probeg > 0 and b.id_car=a.id_car \n" +
        ") AS max_probeg_oils,\n" +
        "SUBSTR(a.d_operation,0, "+ iMonth +") AS my_fuel\n" +
        " from oils a\n" +
        "WHERE 1 " + carFilter +
        "\nGROUP BY my_fuel\n";


        String queryUnion = "";

        // With "all" or "f" all three sources are combined; a specific expense group uses the
        // expense branch alone.
        if(groupFilter.equals("1") || groupFilter.equals("f"))
            queryUnion = queryFuels + "UNION\n" +
                    queryConsums + "UNION\n" +
                    queryOils;
        else
            queryUnion = queryConsums;

        // Sums the branches per period; since each column is non-zero in one branch only, SUM
        // merges them into one row. _id is a bare column beside GROUP BY, so SQLite takes it from
        // one row of the group. Sorting the key text descending puts the newest period first, e.g.
        // '2021-03' before '2021-02'.
        query = "SELECT\n"+
        " _id, \n" +
        "m_fuel,\n" +
        "y_fuel,\n" +
        "SUM(s_cost) AS s_cost,\n" +
        "SUM(s_cost_fuel) AS s_cost_fuel,\n" +
        "SUM(min_probeg_fuels) AS min_probeg_fuels,\n" +
        "SUM(max_probeg_fuels) AS max_probeg_fuels,\n" +
        "SUM(min_probeg_consums) AS min_probeg_consums,\n" +
        "SUM(max_probeg_consums) AS max_probeg_consums,\n" +
        "SUM(min_probeg_oils) AS min_probeg_oils,\n" +
        "SUM(max_probeg_oils) AS max_probeg_oils,\n" +
        "my_fuel\n" +
        "FROM (" + queryUnion + ") GROUP BY my_fuel ORDER BY my_fuel DESC";

        Cursor cursor = db.rawQuery(query, null);
        // An empty result makes moveToFirst return false, and the method returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                StatConsumsMonth statConsumsMonth = cursorStatConsumsMonth(cursor);
                arrayList.add(statConsumsMonth);
            } while (cursor.moveToNext());
        }
        return arrayList;
    }

    /**
     * Maps one row of the outer query. It merges the fill, expense and oil mileage ranges into one
     * min and max, and copies the two cost sums.
     */
    private StatConsumsMonth cursorStatConsumsMonth(Cursor cursor) {
        StatConsumsMonth statConsumsMonth = new StatConsumsMonth();

        statConsumsMonth.setId((int) cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        statConsumsMonth.setM_fuel(cursor.getString(cursor.getColumnIndexOrThrow("m_fuel")));
        statConsumsMonth.setY_fuel(cursor.getString(cursor.getColumnIndexOrThrow("y_fuel")));
        statConsumsMonth.setMy_fuel(cursor.getString(cursor.getColumnIndexOrThrow("my_fuel")));

        // In the merges below, a value of 0 or less counts as no reading.
        Integer min_probeg_fuels    = cursor.getInt(cursor.getColumnIndexOrThrow("min_probeg_fuels"));
        Integer max_probeg_fuels    = cursor.getInt(cursor.getColumnIndexOrThrow("max_probeg_fuels"));
        Integer min_probeg_consums  = cursor.getInt(cursor.getColumnIndexOrThrow("min_probeg_consums"));
        Integer max_probeg_consums  = cursor.getInt(cursor.getColumnIndexOrThrow("max_probeg_consums"));
        Integer min_probeg_oils     = cursor.getInt(cursor.getColumnIndexOrThrow("min_probeg_oils"));
        Integer max_probeg_oils     = cursor.getInt(cursor.getColumnIndexOrThrow("max_probeg_oils"));

        // Fill readings are the starting point, and expense readings replace them only under the
        // conditions below.
        Integer min_probeg_all = min_probeg_fuels;
        Integer max_probeg_all = max_probeg_fuels;

        // Both minimums count only when they are within 1000 of each other, and then the lower one
        // wins. Fills 45200 and expenses 44800 give 44800, while fills 45200 and expenses 12000
        // differ by 33200 and keep 45200.
        if(min_probeg_fuels > 0 && min_probeg_consums > 0 && Math.abs(min_probeg_fuels-min_probeg_consums) < 1000) {
            if(min_probeg_fuels > min_probeg_consums)
                min_probeg_all = min_probeg_consums;
        }
        else if(min_probeg_fuels <= 0 && min_probeg_consums > 0) {
            min_probeg_all = min_probeg_consums;
        }

        // Same rule for the maximum, where the higher one wins. Fills 46100 and expenses 46500
        // give 46500, while expenses 90000 are more than 1000 away and 46100 stays.
        if(max_probeg_fuels > 0 && max_probeg_consums > 0 && Math.abs(max_probeg_fuels-max_probeg_consums) < 1000) {
            if(max_probeg_fuels < max_probeg_consums)
                max_probeg_all = max_probeg_consums;
        }
        else if(max_probeg_fuels <= 0 && max_probeg_consums > 0) {
            max_probeg_all = max_probeg_consums;
        }

        // Oil readings can only widen the range. A positive oil minimum lowers the minimum, or
        // sets it where fills and expenses have no reading (0).
        if(max_probeg_oils > max_probeg_all)
            max_probeg_all = max_probeg_oils;
        if((min_probeg_oils < min_probeg_all || min_probeg_all <= 0) && min_probeg_oils > 0)
            min_probeg_all = min_probeg_oils;

        statConsumsMonth.setMin_probeg(min_probeg_all);
        statConsumsMonth.setMax_probeg(max_probeg_all);

        // s_cost is fills plus expenses, and s_cost_fuel is the fill part only.
        statConsumsMonth.setS_cost(cursor.getFloat(cursor.getColumnIndexOrThrow("s_cost")));
        statConsumsMonth.setS_cost_fuel(cursor.getFloat(cursor.getColumnIndexOrThrow("s_cost_fuel")));

        return statConsumsMonth;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only one item, id 1, is added here; onOptionsItemSelected matches it by that literal id.
        menu.add(0, 1, 1, getResources().getString(R.string.rs_select_car));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar back action opens the main screen.
        if (id == R.id.action_back) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            return true;
        } else if (id == 1) { // Id для "Выбора авто"
            selectCar();
            return true;
        } else if (id == 2) { // История заправок
            Intent i = StatFuelsActivity.newIntent(
                    getApplicationContext(),
                    car_filter,
                    "MainActivity"
            );
            startActivity(i);
        } else if (id == 3) { // Статистика заправок
            Intent i = new Intent(getApplicationContext(), StatFuelsBrandsActivity.class);
            startActivity(i);
        } else if (id == 4) { // Статистика расходов
            Intent i = new Intent(getApplicationContext(), StatConsumsGroupsActivity.class);
            startActivity(i);
        } else if (id == 5) { // Статистика по контрагентам
            Intent i = new Intent(getApplicationContext(), StatConsumsContractorsActivity.class);
            startActivity(i);
        } else if (id == 6) { // Графики расходов
            Intent i = StatConsumsMonthGraphActivity.newIntent(
                getApplicationContext(),
                Integer.toString(id_car),
                "MainActivity"
            );
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first. Otherwise the main screen is started, and super is not
        // called, so the back key does not finish this activity itself.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Nav nav = new Nav();

        // nav_exit ends every activity of this task through finishAffinity. Other items are handed
        // to Nav with this activity, and true is always returned.
        if (id == R.id.nav_exit) {
            finishAffinity();
        } else {
            nav.navigationItemSelected(id, this);
        }
        return true;
    }

    public void selectCar() {
        // sc is -1 when car_filter is not among the listed cars, for example "1", and the dialog
        // then shows no item checked.
        int sc = aCarId.indexOf(car_filter);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( getResources().getString(R.string.rs_select_car) );
        builder.setSingleChoiceItems(
                aCar.toArray(new String[aCar.size()]),
                sc,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences sharedPref = getSharedPreferences(
                                getString(R.string.preference_file_key),
                                Context.MODE_PRIVATE
                        );

                        SharedPreferences.Editor editor = sharedPref.edit();
                        // The group filter is reset to "1" because the ids listed by getGroupList
                        // belong to the previous car.
                        clearCarPrefs(editor, Integer.valueOf((String) aCarId.get(which)));
                        editor.putString("stat_consum_month_group_filter", "1");
                        editor.commit();


                        // Restarts the screen with the chosen id, which onCreate then finds in
                        // aCarId.
                        Intent i_act = StatConsumsMonthActivity.newIntent(
                                StatConsumsMonthActivity.this,
                                (String) aCarId.get(which),
                                ret_to
                        );
                        startActivity(i_act);
                    }
                }
        );

        builder.setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling with no real car chosen leaves nothing to show, so the main screen
                // opens. With a car already shown, the dialog just closes.
                if (car_filter.isEmpty() || car_filter.equals("1")) {
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(i);
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Same rule when the dialog is dismissed by the back key or an outside touch.
                if (car_filter.isEmpty() || car_filter.equals("1")) {
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(i);
                }
            }
        });

        builder.create().show();

    }

    /**
     * Fills the parallel group lists: first the fixed "all expenses" entry with id "1", then the
     * query rows. It only appends, so a second call would repeat entries.
     */
    public void getGroupList() {
        aGroup.add("Все расходы");
        aGroupId.add("1");

        // INNER JOIN keeps only groups with at least one expense of the current car, and GROUP BY
        // collapses them to one row per group. A synthetic "f" row for fuel fills is added. ORDER
        // BY name sorts the whole UNION, so the fuel entry is placed among the groups by name.
        String query = "SELECT " +
                "sconsum_groups._id as _id, " +
                "sconsum_groups.name as name " +
                "FROM sconsum_groups INNER JOIN consums ON  sconsum_groups._id=consums.id_group " +
                "WHERE sconsum_groups._id > 1 " +
                "AND consums.id_car="+car_filter + "\n" +
                "GROUP BY sconsum_groups._id UNION\n" +
                "SELECT \"f\" as _id, \"Заправки\" as name\n" +
                "ORDER BY name";

        Cursor cursor = db.rawQuery(query,null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                aGroup.add(cursor.getString(cursor.getColumnIndex("name")));
                // Ids are read as strings, so "f" and numeric ids share one list, and
                // indexOf(groupFilter) in onCreate can match either.
                aGroupId.add(cursor.getString(cursor.getColumnIndex("_id")));
                cursor.moveToNext();
            }
        }
        cursor.close();

    }

}
