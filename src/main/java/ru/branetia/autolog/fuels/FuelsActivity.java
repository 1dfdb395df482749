/*
 * Shows the fuel records for the car currently selected in shared preferences, or for all cars
 * when that id is 1. onCreate reads the preference id_car, builds parallel lists of car names and
 * ids from scars, titles the screen and the second drawer item with the chosen car, restores a
 * saved scroll position and fills the RecyclerView. SelectAllFuels runs one joined query and maps
 * each row to a Fuels object through cursorToFuels. The options menu can add a record, switch the
 * car (saved to preferences, then the activity is relaunched), open monthly statistics or go home.
 * A banner ad loads when a resource flag allows it.
 */
package ru.branetia.autolog.fuels;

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

import java.util.ArrayList;
import java.util.List;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;
import ru.branetia.autolog.stat.StatFuelsActivity;

public class FuelsActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Passed to the ad view as its block id.
     */
    private static final String BLOCK_ID = "YANDEX_ADS_BLOCK_ID";
    private com.yandex.mobile.ads.AdView mAdView;

    Button btnAdd;
    TextView text_titleBox;
    ScrollView mainScrollView;

    Cursor recordCursor;
    DatabaseHelper sqlHelper;
    SQLiteDatabase db;

    /**
     * Parallel lists: aCar.get(i) is the name shown for aCarId.get(i). Ids are stored as Strings,
     * so lookups must use String.valueOf.
     */
    List<String> aCar = new ArrayList<String>();
    ArrayList aCarId =  new ArrayList();
    /**
     * 1 means "all cars". The default is replaced by the stored preference in onCreate.
     */
    Integer id_car=1;
    String name_car="";
    /**
     * Filled from preferences by SelectAllFuels.
     */
    Integer fuels_last_view_id=0;

    RecyclerView recyclerView;
    ArrayList<Fuels> fuelsArrayList;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuels);

        setTitle(this.getResources().getString(R.string.rs_fuels));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The second drawer item gets an extra action view, and its title is later replaced by the
        // car name when a specific car is selected.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);


        text_titleBox=(TextView) findViewById(R.id.text_title);


        mainScrollView=(ScrollView) findViewById(R.id.scroll);
        mainScrollView.smoothScrollTo(0, 0);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getReadableDatabase();

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        id_car = sharedPref.getInt("id_car", id_car);

        // Index 0 is the "all cars" entry paired with id "1". It keeps the dialog and the lookups
        // below aligned with the ids.
        aCar.add(this.getResources().getString(R.string.rs_all_cars));
        aCarId.add("1");

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getReadableDatabase();

        // Car 1 is excluded here because it is already represented by the "all cars" entry.
        recordCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name",null);
        if(recordCursor != null && recordCursor.getCount()>0){
            for(recordCursor.moveToFirst();!recordCursor.isAfterLast();recordCursor.moveToNext()){
                aCar.add(recordCursor.getString(recordCursor.getColumnIndex("name")));
                aCarId.add(recordCursor.getString(recordCursor.getColumnIndex("_id")));
            }
        }
        recordCursor.close();

        // id_car must be one of the loaded ids. Otherwise indexOf gives -1 and aCar.get(-1) throws
        // IndexOutOfBoundsException.
        name_car=aCar.get(aCarId.indexOf(String.valueOf(id_car)));

        if(id_car>1){
            text_titleBox.setText(name_car);

            navigationView.getMenu().getItem(1).setTitle(name_car);
        }
        btnAdd=(Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), FuelsEditActivity.class);
                startActivity(intent);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //прокрутка экрана после возврата из карточки
        Integer lastScrollPosition=sharedPref.getInt("fuels_position",0);
        recyclerView.scrollToPosition(lastScrollPosition);
        // The stored position is reset to 0 right after use, so only the first open after it was
        // saved scrolls. Later opens start at the top.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("fuels_position", 0);
        editor.commit();

        setFuelsListAdapter();



        // The banner is configured and loaded only when the isReklamaVisible resource equals
        // "yes". Otherwise mAdView stays null.
        if(this.getResources().getString(R.string.isReklamaVisible).equals("yes")) {
            mAdView = (com.yandex.mobile.ads.AdView) findViewById(R.id.banner_view);
            mAdView.setBlockId(BLOCK_ID);
            mAdView.setAdSize(AdSize.BANNER_320x50);
            // Создание объекта таргетирования рекламы.
            final AdRequest adRequest = new AdRequest.Builder().build();
            // Регистрация слушателя для отслеживания событий, связанных с загрузкой объявления.
            mAdView.setAdEventListener(new AdEventListener.SimpleAdEventListener() {
                @Override
                public void onAdLoaded() {
                    // Метод вызывается при успешной загрузке объявления.
                }
            });
            mAdView.loadAd(adRequest);
        }

    }

    /**
     * Replaces the list and builds a new adapter on each call. Nothing updates an existing
     * adapter.
     */
    private void setFuelsListAdapter(){

        fuelsArrayList= SelectAllFuels();
        FuelsAdapter adapter = new FuelsAdapter(fuelsArrayList, this);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Builds the list in date-descending order. For example, with id_car 5 the query gets " WHERE
     * id_car=5 ", and with id_car 1 it has no WHERE clause, so all cars' records are returned.
     */
    public ArrayList<Fuels> SelectAllFuels() {


        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Read and then immediately stored back as 0, so the value survives only one call.
        fuels_last_view_id = sharedPref.getInt("fuels_last_view_id",0);

        editor.putInt("fuels_last_view_id", 0);
        editor.commit();

        String prepareCondition="";
        if (id_car>1) {
            prepareCondition=" WHERE "+"id_car"+"="+String.valueOf(id_car)+" ";
        }

        // In SQLite, substr with start 0 returns one character fewer than the given length. So
        // substr(cost,0,LENGTH(cost)-2) drops the last three characters ("1250.00" becomes
        // "1250"), and consum_comp loses its last character. d_fuel keeps its first ten
        // characters. Left joins keep fuel rows whose car, brand or station is missing.
        String sqlAll="select fuels."
                +"_id, sbrands.name || ' ' || sazs.name as azs, substr(d_fuel,0, 11) as d_fuel,t_fuel"
                +",substr(v_fuel,0,LENGTH(v_fuel)-2) as v_fuel,case when level_fuel=1 then '*' else '' end as is_fulltank,price,"
                + "substr(cost,0,LENGTH(cost)-2) as cost,probeg"
                +",consum_fact,substr(consum_comp,0,LENGTH(consum_comp)) as consum_comp,speed,bonus,account,"
                + "case when scars._id!=1 then scars.name else '' end as car"+",d_fuel as dt_fuel,photo_count from fuels"
                + " LEFT JOIN scars ON fuels.id_car=scars._id"
                + " left join sbrands on fuels.id_brand=sbrands._id"
                + " left join sazs on fuels.id_azs=sazs._id"
                +prepareCondition
                + " ORDER BY fuels.d_fuel DESC";

        Cursor c = db.rawQuery(sqlAll, null);

        ArrayList<Fuels> fuelsArrayList = new ArrayList<>();
        // An empty result leaves the list empty, and the adapter receives zero items.
        if ( c.moveToFirst() ) {
            do  {
                Fuels fuels = cursorToFuels(c);
                fuelsArrayList.add(fuels);
            } while (c.moveToNext());
        }
        return fuelsArrayList;
    }
    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the query above loses one of these
     * aliases. The long _id is narrowed to int.
     */
    private Fuels cursorToFuels(Cursor cursor) {
        Fuels fuels = new Fuels();

        fuels.setId((int)cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        fuels.setCost(cursor.getString(cursor.getColumnIndexOrThrow("cost")));
        fuels.setV_fuel(cursor.getString(cursor.getColumnIndexOrThrow("v_fuel")));
        fuels.setIs_fulltank(cursor.getString(cursor.getColumnIndexOrThrow("is_fulltank")));
        fuels.setPrice(cursor.getString(cursor.getColumnIndexOrThrow("price")));
        fuels.setD_fuel(cursor.getString(cursor.getColumnIndexOrThrow("d_fuel")));
        fuels.setAzs(cursor.getString(cursor.getColumnIndexOrThrow("azs")));
        fuels.setConsum_fact(cursor.getString(cursor.getColumnIndexOrThrow("consum_fact")));
        fuels.setConsum_comp(cursor.getString(cursor.getColumnIndexOrThrow("consum_comp")));
        fuels.setProbeg(cursor.getString(cursor.getColumnIndexOrThrow("probeg")));
        fuels.setCar(cursor.getString(cursor.getColumnIndexOrThrow("car")));
        fuels.setT_fuel(cursor.getString(cursor.getColumnIndexOrThrow("t_fuel")));
        fuels.setPhoto_count(cursor.getInt(cursor.getColumnIndexOrThrow("photo_count")));
        return fuels;
    }

    /**
     * Items 1, 2 and 7 are matched by these numeric ids in onOptionsItemSelected. The statistics
     * title is a literal string, not a resource.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fuels, menu);
        menu.add(0, 1, 1, this.getResources().getString(R.string.rs_select_car));
        menu.add(0, 2, 2, "Статистика по месяцам");
        menu.add(0, 7, 7, this.getResources().getString(R.string.rs_home));
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer itemSelected = item.getItemId();
        if (itemSelected == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), FuelsEditActivity.class);
            startActivity(intent);
            return true;
        }else if (itemSelected==1){
            // Pre-checks the current car in the dialog. The index comes from the same parallel
            // lists, so it matches aCar's order.
            int selectedCar=aCarId.indexOf(String.valueOf(id_car));
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.rs_select_car))
                    .setSingleChoiceItems(
                            aCar.toArray(new String[aCar.size()]),
                            selectedCar,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // пользователь выбрал вариант из списка
                                    // его можно получить из аргумента which
                                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    // Maps the tapped row back to its car id and commits the
                                    // preference change before relaunching. The new FuelsActivity
                                    // then reads the new id in onCreate.
                                    clearCarPrefs(editor,Integer.valueOf(aCarId.get(which).toString()));
                                    editor.commit();
                                    Intent intent = new Intent(getApplicationContext(), FuelsActivity.class);
                                    startActivity(intent);
                                }
                            }
                    )
                    .setNegativeButton(getResources().getString(R.string.rs_cancel),null);
            AlertDialog alert=builder.create();
            alert.show();
            return true;

        }else if (itemSelected==2){

                // The car id is passed as a String together with the name of this screen.
                startActivity(StatFuelsActivity.newIntent(this,Integer.toString(id_car),"FuelsActivity"));

            return true;

        }else if (itemSelected==7){

            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Nav nav = new Nav();

        // The exit item finishes this task's activity stack. Every other item id is passed to Nav.
        if (id == R.id.nav_exit) {
            this.finishAffinity();
        } else {
            nav.navigationItemSelected(id, this);
        }

        return true;
    }
}
