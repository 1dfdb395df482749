/*
 * Shows monthly refuelling statistics for one car, one list row per month and fuel type. onCreate
 * loads the car list from scars, then either opens the car picker (when no concrete car was passed
 * in) or shows the chosen car's name, and finally fills the RecyclerView from SelectAllStatFuels.
 * The car filter and the return target travel in the launching Intent, and choosing a car restarts
 * this same screen through newIntent with the new id. The Back menu item, the back key and
 * cancelling the picker all lead to MainActivity or FuelsActivity, depending on ret_to.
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
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;
import ru.branetia.autolog.fuels.FuelsActivity;

/**
 * Screen that owns the database handle and the car lists that the picker dialog and the SQL query
 * both rely on.
 */
public class StatFuelsActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    Cursor recordCursor;
    TextView text_titleBox;
    /**
     * Parallel lists: aCar holds car names and aCarId holds the matching _id values as strings,
     * both in the name order of the query, so index i in one matches index i in the other.
     */
    List<String> aCar = new ArrayList<>();
    ArrayList aCarId = new ArrayList<>();
    Integer id_car = 1;
    String car_filter;
    String name_car = "";
    String ret_to;
    /**
     * Extra keys read back in onCreate; car_filter is a car _id as a string, and ret_to is
     * "MainActivity" or anything else, which means FuelsActivity.
     */
    public static String EXTRA_CAR_FILTER = "ru.branetia.autolog.car_filter";
    public static final String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";

    DatabaseHelper sqlHelper;
    SQLiteDatabase db ;
    ScrollView mainScrollView;
    ArrayList<StatFuels> statFuelsArrayList;
    RecyclerView recyclerView ;

    /**
     * Builds the only Intent shape onCreate understands; selectCar also uses it to reopen this
     * screen for a newly picked car.
     */
    public static Intent newIntent(Context packageContext, String car_filter, String ret_to) {
        Intent intent = new Intent(packageContext, StatFuelsActivity.class);
        intent.putExtra(EXTRA_CAR_FILTER, car_filter);
        intent.putExtra(EXTRA_RET_TO, ret_to);
        return intent;
    }
    /**
     * The order matters here: the car lists must be loaded before selectCar or the name lookup
     * runs, and car_filter must be read before setStatFuelsAdapter builds the query.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_fuels);
        setTitle(getResources().getString(R.string.rs_fuels_by_month));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The second drawer item gets an extra right-side view and, further down, the car's name
        // as its title.
        navigationView.getMenu().getItem(1)
                .setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);
        text_titleBox = (TextView) findViewById(R.id.text_title);
        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();
        mainScrollView = (ScrollView) findViewById(R.id.scroll);
        mainScrollView.smoothScrollTo(0,0);

        car_filter = getIntent().getStringExtra(EXTRA_CAR_FILTER);
        ret_to = getIntent().getStringExtra(EXTRA_RET_TO);

        // names and ids of all cars except the one with _id 1
        recordCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);
        if(recordCursor != null && recordCursor.getCount()>0){
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {
                aCar.add(recordCursor.getString(recordCursor.getColumnIndex("name")));
                aCarId.add(recordCursor.getString(recordCursor.getColumnIndex("_id")));
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();

        // without a concrete car the user has to pick one first
        if(car_filter.isEmpty() || getIntFromString(car_filter) == 1){
            selectCar();
        } else {
            name_car = aCar.get(aCarId.indexOf(String.valueOf(car_filter)));
            text_titleBox.setText(name_car);
            navigationView.getMenu().getItem(1).setTitle(name_car);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Runs the statistics query at once and hands its rows to a new adapter.
        setStatFuelsAdapter();
    }
    private void setStatFuelsAdapter(){
        statFuelsArrayList = SelectAllStatFuels();
        StatFuelsAdapter statFuelsAdapter = new StatFuelsAdapter(statFuelsArrayList,this);
        recyclerView.setAdapter(statFuelsAdapter);
    }
    /**
     * Returns one StatFuels per month and fuel type for the filtered car, newest month first, or
     * an empty list when no rows match.
     */
    public ArrayList<StatFuels> SelectAllStatFuels()
    {
        ArrayList<StatFuels> statfuellArrayList = new ArrayList<StatFuels>();
        String whereCar="a.id_car=?";
        String carId = "1";
        // Falls back to car 1 when the filter is empty or is "1", the same rule onCreate uses to
        // decide whether to show the picker.
        if(!car_filter.isEmpty() && !car_filter.equals("1")) { carId = car_filter; }
        // With d_fuel in YYYY-MM-DD form, SQLite's SUBSTR(x,0,n) yields the first n-1 characters,
        // so y_fuel is YYYY, my_fuel is YYYY-MM and d_fuel is YYYY-MM-DD, while SUBSTR(x,6,2)
        // takes characters 6 and 7, giving MM. Rows are grouped by month and fuel type and only
        // rows with cost above 1 are counted. The min and max mileage subqueries cover the whole
        // month for the car and ignore fuel type, so every fuel-type row of a month gets the same
        // mileage range. cnt_fulltank counts rows whose consum_fact is above 1.0, and the adapter
        // later divides by it.
        String sql = "" +
                "SELECT a._id, \n" +
                "SUBSTR(a.d_fuel,6, 2) AS m_fuel,\n" +
                "SUBSTR(a.d_fuel,0, 5) AS y_fuel,\n" +
                "a.t_fuel,\n" +
                "SUM(a.v_fuel) AS s_fuel,\n" +
                "SUM(a.cost) AS s_cost,\n" +
                "COUNT(a._id) AS cnt_fuel,\n" +
                "AVG(a.price) AS avg_price,\n" +
                "(\n" +
                "select \n" +
                "MIN( cast(probeg as numeric) )\n" +
                "from fuels b\n" +
                "where SUBSTR(b.d_fuel,0, 8)=SUBSTR(a.d_fuel,0, 8)\n" +
                "and b.probeg > 0 and b.id_car=a.id_car /*and b.t_fuel=a.t_fuel*/\n" +
                ") AS min_probeg,\n" +
                "(\n" +
                "select \n" +
                "MAX( cast(probeg as numeric) )\n" +
                "from fuels b\n" +
                "where SUBSTR(b.d_fuel,0, 8)=SUBSTR(a.d_fuel,0, 8)\n" +
                "and b.probeg > 0 and b.id_car=a.id_car /*and b.t_fuel=a.t_fuel*/\n" +
                ") AS max_probeg,\n" +
                "SUM(a.consum_fact) AS sum_consum_fact,\n" +
                "SUM(case when a.consum_fact > '1.0' then 1 else 0 end) as cnt_fulltank," +
                "SUBSTR(a.d_fuel,0, 8) AS my_fuel," +
                "SUBSTR(a.d_fuel,0, 11) AS d_fuel from fuels a\n" +
                " WHERE a.cost > 1 AND " + whereCar + "\n" +
                "GROUP BY my_fuel, t_fuel\n" +
                "ORDER BY my_fuel DESC,t_fuel";
        // The car id is passed as a bound parameter to the single placeholder in whereCar.
        Cursor cursor = db.rawQuery(sql, new String[]{carId});
        StatFuels statfuels;
        if (cursor.moveToFirst()) {
            do {
                statfuels = cursorStatFuels(cursor);
                statfuellArrayList.add(statfuels);
            } while (cursor.moveToNext());
        }
        return statfuellArrayList;
    }

    /**
     * Copies one grouped row into a StatFuels, looking up each column by its SQL alias;
     * getColumnIndexOrThrow fails if an alias in the query is renamed without updating it here.
     */
    private StatFuels cursorStatFuels(Cursor cursor) {
        StatFuels statFuels = new StatFuels();
        long lValue;
        // The group's _id comes from one row of that group, since it is not aggregated.
        lValue = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        statFuels.setId((int) lValue);
        statFuels.setM_fuel(cursor.getString(cursor.getColumnIndexOrThrow("m_fuel")));
        statFuels.setT_fuel(cursor.getString(cursor.getColumnIndexOrThrow("t_fuel")));
        statFuels.setMin_probeg(cursor.getInt(cursor.getColumnIndexOrThrow("min_probeg")));
        statFuels.setMax_probeg(cursor.getInt(cursor.getColumnIndexOrThrow("max_probeg")));
        statFuels.setS_cost(cursor.getFloat(cursor.getColumnIndexOrThrow("s_cost")));
        statFuels.setAvg_price(cursor.getFloat(cursor.getColumnIndexOrThrow("avg_price")));
        statFuels.setY_fuel(cursor.getString(cursor.getColumnIndexOrThrow("y_fuel")));
        statFuels.setS_fuel(cursor.getFloat(cursor.getColumnIndexOrThrow("s_fuel")));
        statFuels.setCnt_fuel(cursor.getInt(cursor.getColumnIndexOrThrow("cnt_fuel")));
        statFuels.setSum_consum_fact(cursor.getFloat(cursor.getColumnIndexOrThrow("sum_consum_fact")));
        statFuels.setCnt_fulltank(cursor.getFloat(cursor.getColumnIndexOrThrow("cnt_fulltank")));
        return statFuels;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_stat_fuels, menu);
        return true;
    }

    /**
     * Back returns to the screen named by ret_to, and Car reopens the picker for the current car.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_back) {
            if(ret_to.equals("MainActivity")) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), FuelsActivity.class);
                startActivity(intent);
            }
            return true;
        }
        else if (id == R.id.action_car) {
            selectCar();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An open drawer is closed first; otherwise the screen named by ret_to is started.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if(ret_to.equals("MainActivity")) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), FuelsActivity.class);
                startActivity(intent);
            }
        }
    }
    /**
     * Shows a single-choice list of the cars. Picking a car stores it in shared preferences
     * through clearCarPrefs and restarts this screen filtered to that car.
     */
    public void selectCar() {
        // Gives -1 when no car is selected yet, which leaves the dialog with no preselected item.
        int selectedCar = aCarId.indexOf(car_filter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.rs_select_car));
        builder.setSingleChoiceItems(aCar.toArray(new String[aCar.size()]), selectedCar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sharedPref.edit();
                clearCarPrefs(ed, Integer.valueOf(aCarId.get(which).toString()));
                // commit writes the preferences synchronously, so they are saved before the new
                // screen starts.
                ed.commit();
                Intent intent = StatFuelsActivity.newIntent(StatFuelsActivity.this,String.valueOf(aCarId.get(which)),ret_to);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                // Leaving is needed only while no concrete car is selected; with a car already
                // shown, cancelling simply keeps the current list.
                if(car_filter.isEmpty() || car_filter.equals("1")) {
                    if (ret_to.equals("MainActivity")) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), FuelsActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        // Covers dismissal by the back key or a tap outside the dialog, with the same rule as the
        // Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(car_filter.isEmpty() || car_filter.equals("1")) {
                    if (ret_to.equals("MainActivity")) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), FuelsActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Nav nav = new Nav();
        // Exit closes every activity in this task; all other items are handled by Nav.
        if(id == R.id.nav_exit) {
            finishAffinity();
            return true;
        }
        nav.navigationItemSelected(id, this);
        return true;
    }

}
