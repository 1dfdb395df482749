/*
 * Shows one car's income totals grouped by month in a RecyclerView. onCreate reads the car filter
 * and return target from the launching Intent and loads the selectable cars from scars. With no
 * car chosen (empty filter or id 1) it opens the car chooser; otherwise it titles the screen with
 * the car's name. SelectAllStatIncomes then runs one grouped query over incomes, cursorStatIncomes
 * turns each row into a StatIncome, and StatIncomesAdapter renders the list. Picking a car in
 * selectCar restarts this activity with the new filter, and back navigation starts MainActivity or
 * IncomesActivity depending on ret_to.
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
import ru.branetia.autolog.incomes.IncomesActivity;

public class StatIncomesActivity
        extends BaseActivity
        implements android.support.design.widget.NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Intent extra naming the screen to return to; only the value "MainActivity" is tested, and
     * any other value leads to IncomesActivity.
     */
    public static final String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";
    public static String EXTRA_CAR_FILTER = "ru.branetia.autolog.car_filter";
    SQLiteDatabase db;
    DatabaseHelper sqlHelper;
    /**
     * Parallel to aCarId: index i in both lists belongs to the same scars row, because both are
     * filled in the same cursor pass.
     */
    List<String> aCar = new ArrayList();
    /**
     * Holds the ids as strings read with getString, so lookups in it must pass a String, as the
     * indexOf calls with car_filter do.
     */
    ArrayList aCarId = new ArrayList();
    Cursor recordCursor;
    Integer id_car = 1;
    String name_car = "";
    /**
     * Car id as a string taken from the Intent; empty or "1" is handled as no car chosen.
     */
    String car_filter;
    String ret_to;
    ArrayList<StatIncome> statIncomesArrayList;
    RecyclerView recyclerView;
    ScrollView mainScrollView;
    TextView text_titleBox;

    /**
     * Builds the Intent for this screen; selectCar uses it too, restarting the activity with the
     * chosen car and the same return target.
     */
    public static Intent newIntent(Context packageContext, String car_filter, String ret_to) {
        Intent i = new Intent(packageContext, StatIncomesActivity.class);
        i.putExtra(EXTRA_CAR_FILTER, car_filter);
        i.putExtra(EXTRA_RET_TO, ret_to);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_incomes);
        setTitle(getResources().getString(R.string.rs_incomes_by_month));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Drawer item 1 gets an extra image view; the same item's title is later set to the chosen
        // car's name.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);

        navigationView.setNavigationItemSelectedListener(this);

        text_titleBox = (TextView) findViewById(R.id.text_title);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        mainScrollView = (ScrollView) findViewById(R.id.scroll);
        mainScrollView.smoothScrollTo(0, 0);
        car_filter = getIntent().getStringExtra(EXTRA_CAR_FILTER);
        ret_to = getIntent().getStringExtra(EXTRA_RET_TO);

        // Rows with _id 1 are never offered in the chooser, matching the checks below that treat
        // filter "1" like an empty filter.
        String query = "SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name";
        recordCursor = db.rawQuery(query, null);

        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {
                aCar.add(recordCursor.getString(recordCursor.getColumnIndex("name")));
                aCarId.add(recordCursor.getString(recordCursor.getColumnIndex("_id")));
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();

        int car_index = 0;
        // When no usable car is given, the chooser opens on top of this screen; the list below is
        // still built, with the query falling back to id_car=1.
        if(car_filter.isEmpty() || getIntFromString(car_filter)==1){
            selectCar();
        }else {
            // car_filter must be one of the ids loaded above. Its position in aCarId picks the
            // name at the same position in aCar.
            car_index = aCarId.indexOf(String.valueOf(car_filter));
            name_car = aCar.get(car_index);
            text_titleBox.setText(name_car);
            navigationView.getMenu().getItem(1).setTitle(name_car);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Runs even while the chooser is showing, because show does not block and a choice only
        // takes effect by starting a new instance.
        setStatIncomesAdapter();
    }

    /**
     * Creates a new adapter on each call, so the list is a fresh snapshot of the query result.
     */
    private void setStatIncomesAdapter(){
        statIncomesArrayList = SelectAllStatIncomes();
        StatIncomesAdapter statincomesAdapter = new StatIncomesAdapter(statIncomesArrayList, this);
        recyclerView.setAdapter(statincomesAdapter);
    }

    /**
     * Returns one StatIncome per year-month of d_begin for the filtered car, newest month first,
     * counting only incomes with cost above 0. The list is empty when nothing matches.
     */
    public ArrayList<StatIncome> SelectAllStatIncomes(){
        ArrayList<StatIncome> statincomesArrayList = new ArrayList<>();
        String query;
        String aquery = "";
        String[] args = null;

        // A real car id goes in as a bound argument. The fallback writes the literal 1 into the
        // SQL, so args stays null and rawQuery gets no bindings.
        if(!car_filter.isEmpty() && !car_filter.equals("1")){
            aquery = " AND a.id_car=? ";
            args = new String[]{car_filter};
        }else{
            aquery = " AND a.id_car=1 ";
        }

        // SQLite's substr with start 0 returns one character fewer than the given length. For a
        // d_begin of "2020/05/13 08:30", m_income is "05", y_income is "2020", my_income (the
        // group key) is "2020/05" and d_income is "2020/05/13". probeg sums end minus begin
        // readings only where both are positive and end is larger. time_elapsed sums end minus
        // begin in seconds after slashes become dashes for strftime. Both subqueries match the
        // month and car but not the cost filter, and SUM yields NULL when no row qualifies; a._id
        // comes from one row of each group.
        query = "SELECT a._id, \n" +
                "SUBSTR(a.d_begin,6, 2) AS m_income,\n" +
                "SUBSTR(a.d_begin,0, 5) AS y_income,\n" +
                "SUM(a.cost) AS s_cost,\n" +
                "COUNT(a._id) AS cnt_income,\n" +
                "(\n" +
                "select \n" +
                "SUM(probeg_end-probeg_begin)\n" +
                "from incomes b\n" +
                "where SUBSTR(b.d_begin,0, 8)=SUBSTR(a.d_begin,0, 8) and b.id_car=a.id_car\n" +
                "and b.probeg_begin > 0 and b.probeg_end > 0 and b.probeg_end > b.probeg_begin\n" +
                ") AS probeg,\n" +
                "(\n" +
                "select \n" +
                "SUM(cast( strftime('%s',replace(d_end,'/','-'))-strftime('%s',replace(d_begin,'/','-')) as integer))\n" +
                "from incomes b\n" +
                "where SUBSTR(b.d_begin,0, 8)=SUBSTR(a.d_begin,0, 8) and b.id_car=a.id_car\n" +
                "and b.d_begin > ' ' and b.d_end > ' '\n" +
                ") AS time_elapsed,\n" +
                "SUBSTR(a.d_begin,0, 8) AS my_income,\n" +
                "SUBSTR(a.d_begin,0, 11) AS d_income from incomes a\n WHERE a.cost > 0 "+aquery+"\n" +
                "GROUP BY my_income\n" +
                "ORDER BY my_income DESC";

        // The cursor is walked from the first row, so an empty result leaves the list empty.
        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            do {
                statincomesArrayList.add(cursorStatIncomes(cursor));
            } while (cursor.moveToNext());
        }
        return statincomesArrayList;
    }

    /**
     * Copies one grouped row into a new StatIncome by column alias; getColumnIndexOrThrow throws
     * if the query no longer produces any of these aliases.
     */
    private StatIncome cursorStatIncomes(Cursor cursor){
        StatIncome statincomes = new StatIncome();
        // _id is read as long and narrowed to int.
        statincomes.setId((int) cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        statincomes.setM_income(cursor.getString(cursor.getColumnIndexOrThrow("m_income")));
        statincomes.setY_income(cursor.getString(cursor.getColumnIndexOrThrow("y_income")));
        statincomes.setS_cost(cursor.getInt(cursor.getColumnIndexOrThrow("s_cost")));
        statincomes.setCnt_income(cursor.getInt(cursor.getColumnIndexOrThrow("cnt_income")));
        statincomes.setProbeg(cursor.getInt(cursor.getColumnIndexOrThrow("probeg")));
        statincomes.setTime_elapsed(cursor.getLong(cursor.getColumnIndexOrThrow("time_elapsed")));
        return statincomes;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stat_incomes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Starts the return screen as a new activity rather than finishing this one.
        if (id == R.id.action_back) {
            if(ret_to.equals("MainActivity")){
                Intent mainActivity = new Intent(getApplicationContext(),MainActivity.class);
                startActivity(mainActivity);
            }else{
                Intent incomesActivity = new Intent(getApplicationContext(),IncomesActivity.class);
                startActivity(incomesActivity);
            }
            return true;
        }
        // Reopens the chooser so the user can switch to another car.
        if (id == R.id.action_car) {
            selectCar();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first; only the next press leaves the screen, going to the same
        // target as the back action.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if(ret_to.equals("MainActivity")){
                Intent mainActivity = new Intent(getApplicationContext(),MainActivity.class);
                startActivity(mainActivity);
            }else{
                Intent incomesActivity = new Intent(getApplicationContext(),IncomesActivity.class);
                startActivity(incomesActivity);
            }
        }
    }

    public void selectCar(){
        // Index of the current car in aCarId, or -1 when car_filter is not among the loaded ids
        // (for example empty or "1"); -1 shows the list with nothing checked.
        int checkedItem = aCarId.indexOf(car_filter);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.rs_select_car));
        builder.setSingleChoiceItems(aCar.toArray(new String[aCar.size()]), checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking an item passes the editor and the chosen id to clearCarPrefs and writes
                // with commit, which is synchronous. Only then does it start a new
                // StatIncomesActivity for that car with the same ret_to.
                SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Parses the chosen id, which aCarId holds as text.
                int car = Integer.valueOf((String)aCarId.get(which));
                clearCarPrefs(editor, car);
                editor.commit();

                Intent stat = newIntent(StatIncomesActivity.this, String.valueOf(aCarId.get(which)), ret_to);
                startActivity(stat);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The screen is left only when no car is shown yet. With a car already chosen,
                // cancelling just closes the dialog and keeps the current list.
                if(car_filter.isEmpty() || car_filter.equals("1")){
                    if(ret_to.equals("MainActivity")){
                        Intent mainActivity = new Intent(getApplicationContext(),MainActivity.class);
                        startActivity(mainActivity);
                    }else{
                        Intent incomesActivity = new Intent(getApplicationContext(),IncomesActivity.class);
                        startActivity(incomesActivity);
                    }
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Same rule when the dialog is dismissed with back or an outside tap.
                if(car_filter.isEmpty() || car_filter.equals("1")){
                    if(ret_to.equals("MainActivity")){
                        Intent mainActivity = new Intent(getApplicationContext(),MainActivity.class);
                        startActivity(mainActivity);
                    }else{
                        Intent incomesActivity = new Intent(getApplicationContext(),IncomesActivity.class);
                        startActivity(incomesActivity);
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Nav nav = new Nav();
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity. Every other item is handed to Nav with this activity as context.
        if(id == R.id.nav_exit){
            finishAffinity();
            return true;
        }
        nav.navigationItemSelected(id, this);
        return true;
    }
}
