/*
 * Shows the oil log as a list, either for one car or for all cars, with a drawer, an options menu
 * for picking the car and an optional ad banner. onCreate reads the selected car id from shared
 * preferences and fills the car picker lists. It then decides whether intervals between oil
 * changes are computed and builds the list through setOilsListAdapter. SelectAllOils reads rows
 * newest first, may prepend a synthetic current-mileage row, and converts each row in
 * cursorToOils, which also fills the public change lists that OilsAdapter reads to show months and
 * distance since the previous change. Picking another car writes preferences and restarts this
 * activity rather than refreshing in place.
 */
package ru.branetia.autolog.oils;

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
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;

public class OilsActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private AdView mAdView;
    /**
     * Ad unit id handed to the banner; it is used only when the isReklamaVisible resource is
     * "yes".
     */
    private static final String BLOCK_ID = "R-M-474627-10";
    TextView text_titleBox;
    ScrollView mainScrollView;
    RecyclerView recyclerView;
    ArrayList<Oils> oilsArrayList;
    SQLiteDatabase db;
    DatabaseHelper sqlHelper;
    Cursor recordCursor;
    Button btnAdd;
    /**
     * Parallel lists for the car picker: index 0 is the all-cars label with id "1", and the rest
     * are cars from scars in name order. Ids are kept as strings, so every lookup goes through
     * String.valueOf.
     */
    List<String> aCar = new ArrayList<String>();
    ArrayList aCarId = new ArrayList();
    /**
     * Selected car: 1 means all cars, and a larger value filters the list to one car. onCreate
     * overwrites it from preferences.
     */
    Integer id_car = 1;
    String name_car = "";
    /**
     * 1 when intervals between changes are computed. onCreate sets it to 0 in the all-cars view
     * when records exist for other car ids, so changes of different cars are not chained in one
     * list.
     */
    public Integer isCalcDelta = 1;
    /**
     * Running count of oil changes seen by cursorToOils while it walks rows newest first; each row
     * is tagged with the count reached at that row.
     */
    public Integer num_operation = 0;
    /**
     * Parallel lists indexed by change order, with the newest change numbered 1: change number,
     * mileage as int and date string. OilsAdapter looks up number n+1 to find the change that
     * precedes a row tagged n.
     */
    public ArrayList aOilsReplaceId = new ArrayList();
    public ArrayList aOilsReplaceProbeg = new ArrayList();
    public ArrayList aOilsReplaceData = new ArrayList();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oils);
        setTitle(getResources().getString(R.string.rs_oils));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer;
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(1);
        item.setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        text_titleBox = findViewById(R.id.text_title);
        mainScrollView = findViewById(R.id.scroll);
        mainScrollView.smoothScrollTo(0, 0);
        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        // The default of 1 keeps the all-cars view when nothing is stored yet.
        id_car = sharedPref.getInt("id_car", id_car);
        //получаем имена автомобилей
        aCar.add(getResources().getString(R.string.rs_all_cars));
        aCarId.add("1");
        // Any record tied to a specific car disables delta calculation, but only while all cars
        // are shown.
        recordCursor = db.rawQuery("SELECT _id FROM oils WHERE id_car > 1", null);
        if( recordCursor!=null && recordCursor.getCount() > 0 && id_car.intValue() == 1 ){
            isCalcDelta = 0;
        }
        recordCursor.close();

        // _id > 1 skips id 1, which stands for all cars and already sits at index 0 of both lists.
        recordCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);

        if( recordCursor!=null && recordCursor.getCount() > 0 ){
            recordCursor.moveToFirst();
            while( !recordCursor.isAfterLast() ){
                aCar.add(recordCursor.getString(recordCursor.getColumnIndex("name")));
                aCarId.add(recordCursor.getString(recordCursor.getColumnIndex("_id")));
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();
        // Finds the display name through the parallel lists; for id 1 this is the all-cars label.
        name_car = aCar.get(aCarId.indexOf(String.valueOf(id_car)));
        // The title and the second drawer item show the car name only when a single car is
        // selected.
        if (id_car.intValue() > 1) {
            text_titleBox.setText(name_car);
            navigationView.getMenu().getItem(1).setTitle(name_car);
        }
        btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OilsEditActivity.class);
                startActivity(intent);
            }
        });
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        //скролимся к позиции (если нужно)
        Integer oils_position = sharedPref.getInt("oils_position", 0);
        // OilsAdapter saves this position before opening a record, so coming back lands on that
        // row.
        recyclerView.scrollToPosition(oils_position);
        //сбрасываем позицию
        SharedPreferences.Editor editor = sharedPref.edit();
        // Resetting to 0 means only the first creation after opening a record restores the
        // position. commit writes synchronously before the list is built.
        editor.putInt("oils_position", 0);
        editor.commit();
        setOilsListAdapter();

        //рекламный баннер
        if (getResources().getString(R.string.isReklamaVisible).equals("yes")) {
            //до запуска загрузки мы можем добавить обработчик, который отслеживает события
            mAdView = findViewById(R.id.banner_view);
            // The banner is set up and loaded only when the resource flag is "yes"; otherwise
            // banner_view is left as inflated.
            mAdView.setBlockId(BLOCK_ID);
            mAdView.setAdSize(AdSize.BANNER_320x50);
            final AdRequest adRequest = new AdRequest.Builder().build();
            // onAdLoaded is empty, so load events have no effect.
            mAdView.setAdEventListener(new AdEventListener.SimpleAdEventListener() {
                @Override
                public void onAdLoaded() {
                }

            });
            mAdView.loadAd(adRequest);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_oils, menu);
        // These items are added in code with ids 1 (car picker) and 7 (home), and
        // onOptionsItemSelected matches those literal ids.
        menu.add(0, 1, 1, getResources().getString(R.string.rs_select_car));
        menu.add(0, 7, 7, getResources().getString(R.string.rs_home));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        Integer id = item.getItemId();
        // action_settings from menu_oils opens the edit screen for a new record, with no id extra.
        if (id == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(), OilsEditActivity.class));
            return true;
        }
        if (id == 1) {
            // Preselects the current car in the dialog; aCarId holds strings, hence
            // String.valueOf.
            int pos = aCarId.indexOf(String.valueOf(id_car));
            //диалог выбор автомобиля
            android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.rs_select_car));
            builder.setSingleChoiceItems(aCar.toArray(new String[aCar.size()]), pos, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //получаем выбранный автомобиль и записываем в настройки
                    SharedPreferences sharedPref = getSharedPreferences(
                            getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Converts the chosen string id back to an Integer and passes it to
                    // clearCarPrefs with the editor. commit stores it before the restart, so the
                    // new OilsActivity reads the chosen car in onCreate, which rebuilds the list,
                    // title and deltas.
                    clearCarPrefs(editor, Integer.valueOf(aCarId.get(which).toString()));
                    editor.commit();
                    //обновляем страницу
                    Intent intent = new Intent(getApplicationContext(), OilsActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.rs_cancel), null);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        if (id == 7) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise it opens MainActivity instead of finishing
        // this screen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Builds a new adapter from a fresh query. The adapter keeps this activity to read id_car and
     * the change lists.
     */
    private void setOilsListAdapter(){
        oilsArrayList = SelectAllOils();
        OilsAdapter adapter = new OilsAdapter(oilsArrayList, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Dates are parsed elsewhere as yyyy/MM/dd, so descending text order on d_operation puts the
     * newest rows first.
     */
    public ArrayList<Oils> SelectAllOils(){
        String where = "";
        // A selected car filters by id_car; id_car is an Integer, so only digits are concatenated
        // into the query.
        if(id_car.intValue() > 1){
            where = " WHERE id_car=" + id_car + " ";
        }
        // car holds the joined name only for rows tied to a specific car. The left join keeps rows
        // whose car has no scars entry.
        Cursor cur = db.rawQuery("select  oils._id,  operation, d_operation,oil_name,v_add, " +
                " case when id_car > 1 then scars.name else \"\" end as car, " +
                " probeg, level_begin, level_end, photo_count " +
                " from oils " +
                " left join scars on oils.id_car=scars._id " + where + " ORDER BY d_operation DESC", null);
        ArrayList<Oils> oilsArrayList = new ArrayList<Oils>();
        // An empty result returns an empty list. Otherwise the cursor sits on the newest row,
        // which currentToOils checks before the loop converts every row.
        if (cur.moveToFirst()) {
            if(isCalcDelta.intValue() == 1){
                currentToOils(oilsArrayList, cur);
            }
            do {
                Oils o = cursorToOils(cur);
                oilsArrayList.add(o);
            } while (cur.moveToNext());
        }
        return oilsArrayList;
    }

    /**
     * Calls getCurrProbegInfo for the selected car and reads currentProbeg and currentDate. If the
     * current mileage is above the newest record's, a synthetic row is added first: a current
     * 125400 against a newest 125000 adds one, while an equal or lower value adds nothing.
     */
    private void currentToOils(ArrayList<Oils> oilsArrayList, Cursor cur){
        Oils curProbegOils = new Oils();
        // A newest record without mileage leaves nothing to compare, so no synthetic row is added.
        if (cur.getString(cur.getColumnIndexOrThrow("probeg")).isEmpty()) return;
        getCurrProbegInfo(id_car);
        if (currentProbeg > getIntFromString(cur.getString(cur.getColumnIndexOrThrow("probeg")))) {
            // Id 0 marks the row as not stored, so the adapter greys it and ignores clicks.
            // num_operation 0 makes it measure from change 1, the newest change.
            curProbegOils.setId(0);
            curProbegOils.setOperation(getResources().getString(R.string.rs_probeg_curr));
            curProbegOils.setD_operation(currentDate);
            curProbegOils.setProbeg(currentProbeg.toString());
            curProbegOils.setNum_operation(0);
            curProbegOils.setCar("");
            curProbegOils.setV_add("0");
            curProbegOils.setLevel_begin("");
            curProbegOils.setLevel_end("");

            oilsArrayList.add(curProbegOils);
        }
    }

    /**
     * Copies one cursor row into an Oils object; with deltas on, it also numbers oil changes.
     */
    private Oils cursorToOils(Cursor cur){
        Oils o = new Oils();
        o.setId((int) cur.getLong(cur.getColumnIndexOrThrow("_id")));
        o.setOperation(cur.getString(cur.getColumnIndexOrThrow("operation")));
        o.setD_operation(cur.getString(cur.getColumnIndexOrThrow("d_operation")));
        o.setOil_name(cur.getString(cur.getColumnIndexOrThrow("oil_name")));
        o.setV_add(cur.getString(cur.getColumnIndexOrThrow("v_add")));
        o.setCar(cur.getString(cur.getColumnIndexOrThrow("car")));
        o.setProbeg(cur.getString(cur.getColumnIndexOrThrow("probeg")));
        o.setLevel_begin(cur.getString(cur.getColumnIndexOrThrow("level_begin")));
        o.setLevel_end(cur.getString(cur.getColumnIndexOrThrow("level_end")));
        if(isCalcDelta.intValue() == 1) {
            // A row counts as a change when its operation text equals rs_change and it has a
            // mileage. Traced newest first: top-up A gets 0, change B gets 1, top-up C gets 1 and
            // change D gets 2. Because the adapter measures from change n+1, A measures from B, B
            // and C from D, and rows older than D have no earlier change.
            if (cur.getString(cur.getColumnIndexOrThrow("operation")).equals(getResources().getString(R.string.rs_change)) &&
                        !cur.getString(cur.getColumnIndexOrThrow("probeg")).isEmpty()) {
                    num_operation = num_operation + 1;
                    aOilsReplaceId.add(num_operation);
                    aOilsReplaceProbeg.add(getIntFromString(o.getProbeg()));
                    aOilsReplaceData.add(o.getD_operation());
                }
            o.setNum_operation(num_operation);
        }
        o.setPhoto_count(cur.getInt(cur.getColumnIndexOrThrow("photo_count")));
        return o;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Nav nav = new Nav();
        // Exit closes every activity of the task via finishAffinity; all other drawer items are
        // passed to Nav with this activity.
        if(id == R.id.nav_exit){
            finishAffinity();
            return true;
        }
        nav.navigationItemSelected(id, this);
        return true;
    }
}
