/*
 * Shows the user's insurance records as a list, narrowed by an end-date filter and an object
 * filter that are both kept in shared preferences. On creation, onCreate reads the saved filters
 * and builds both spinners from them, with getObjectsList supplying the object choices. It then
 * fills the RecyclerView through setInsurancesListAdapter, which calls SelectAllInsurances, which
 * maps rows with cursorToInsurances. A change in either spinner saves the new value and starts a
 * fresh copy of this activity, so the query always runs with filter values read at creation. A
 * record whose id was saved as the last insert is shown first, above the sorted rest.
 */
package ru.branetia.autolog.insurances;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.yandex.metrica.YandexMetrica;
import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.OsagoOnlineActivity;
import ru.branetia.autolog.R;

public class InsurancesActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String BLOCK_ID = "YOUR_AD_BLOCK_ID";
    public static String EXTRA_DATES_FILTER = "ru.branetia.autolog.dates_filter";
    /**
     * Id for the "other objects" entry of the object filter; SelectAllInsurances turns it into
     * object_type=2.
     */
    private static final String ITEM_OTHER_ID="_other";
    RecyclerView recyclerView;
    ArrayList<Insurances> insurancesArrayList;
    SQLiteDatabase db;
    DatabaseHelper sqlHelper;
    ScrollView mainScrollView;
    Spinner d_endFilterBox;
    ArrayAdapter<CharSequence> adapterDEndFilter;
    ArrayAdapter<String> adapterObjects;
    Spinner objectFilterBox;
    Cursor sprCursor;
    /**
     * Parallel lists: the label at index i in aObjects belongs to the filter id at the same index
     * in aObjectsId, so both must always be appended together.
     */
    ArrayList aObjects = new ArrayList<String>();
    ArrayList aObjectsId = new ArrayList<String>();
    /**
     * Spinner position of the end-date filter: 1 keeps records not yet ended, 2 keeps those ending
     * within five days, 3 keeps ended ones, and 0 applies no date condition.
     */
    Integer dateFilter = 1;
    /**
     * "0" means all objects, "1" means automobiles only, ITEM_OTHER_ID means other objects, and
     * any other value is a car id matched against id_object.
     */
    String  objectFilter = "0";
    Button btnAdd;
    Button btnOSAGO;
    /**
     * Set to 1 so that the selection event fired while a spinner is being set up is ignored; only
     * later events count as user choices.
     */
    Integer isInitDEndFilterBox = 1;
    Integer isInitObjectFilterBox = 1;
    /**
     * Id of a just-inserted record to pin at the top; 0 means none.
     */
    Integer insurances_last_insert_id= 0;

    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurances);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        // This relies on nav_car being the second item of the drawer menu.
        MenuItem carItem = nav_Menu.getItem(1);
        carItem.setActionView(R.layout.menu_right_image);

        navigationView.setNavigationItemSelectedListener(this);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        mainScrollView = (ScrollView) findViewById(R.id.scroll);
        // Starts the screen scrolled to the top.
        mainScrollView.smoothScrollTo(0, 0);

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        dateFilter=sharedPref.getInt("insurances_date_filter",dateFilter);
        objectFilter=sharedPref.getString("insurances_object_filter",objectFilter);

        setTitle(getResources().getString(R.string.rs_insurances));

        d_endFilterBox = (Spinner) findViewById(R.id.d_end_filter);

        adapterDEndFilter = ArrayAdapter.createFromResource(this,
                R.array.insurances_end_filter_array, android.R.layout.simple_spinner_item);
        adapterDEndFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        d_endFilterBox.setAdapter(adapterDEndFilter);
        // The saved position is restored before the listener is attached, so this call does not
        // count as a user change.
        d_endFilterBox.setSelection(dateFilter);
        d_endFilterBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first call is the one fired during setup; it only clears the flag. After
                // that, a new choice is saved and the screen is rebuilt by starting this activity
                // again.
                if (isInitDEndFilterBox ==0) {
                    dateFilter = d_endFilterBox.getSelectedItemPosition();
                    SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                    editor.putInt("insurances_date_filter", dateFilter);
                    // commit writes the value at once, so the restarted activity reads the new
                    // filter in its onCreate.
                    editor.commit();

                    Intent mainIntent = new Intent(getApplicationContext(), InsurancesActivity.class);
                    startActivity(mainIntent);
                }
                else {
                    isInitDEndFilterBox=0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Must run before the adapter is built, since the adapter wraps the aObjects list this
        // fills.
        getObjectsList();

        objectFilterBox = (Spinner) findViewById(R.id.object_filter);
        adapterObjects = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aObjects);
        adapterObjects.setDropDownViewResource(android.R.layout.simple_list_item_1);
        objectFilterBox.setAdapter(adapterObjects);
        // A saved id that is no longer in the list, such as a deleted car, falls back to the "all
        // objects" entry at index 0.
        int objectIndex = aObjectsId.indexOf(objectFilter);
        if (objectIndex < 0) {
            objectFilter = "0";
            objectIndex = 0;
        }
        objectFilterBox.setSelection(objectIndex);
        objectFilterBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (isInitObjectFilterBox ==0) {
                    // The chosen spinner position picks the id at the same index of the parallel
                    // id list.
                    objectFilter = (String) aObjectsId.get(objectFilterBox.getSelectedItemPosition());
                    Intent intent = new Intent(getApplicationContext(), InsurancesActivity.class);
                    SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                    editor.putString("insurances_object_filter", objectFilter);
                    editor.commit();
                    startActivity(intent);
                }
                else {
                    isInitObjectFilterBox=0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent storeIntent = new Intent(getApplicationContext(), InsurancesEditActivity.class);
                startActivity(storeIntent);
            }
        });

        btnOSAGO = (Button) findViewById(R.id.btnOSAGO);
        btnOSAGO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is reported only when the string resource isReklamaVisible's
                // sibling flag isYandexMetrica reads "yes".
                if(getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                    Map<String, Object> eventAttributes = new HashMap<String, Object>();
                    eventAttributes.put("Start", "insurances");
                    YandexMetrica.reportEvent("OSAGO On-Line", eventAttributes);
                }
                Intent storeIntent = new Intent(getApplicationContext(), OsagoOnlineActivity.class);
                startActivity(storeIntent);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A saved list position is read once and then reset to 0, so only the next time this
        // screen is built does it start scrolled to that row.
        Integer position = sharedPref.getInt("insurances_position",0);
        recyclerView.scrollToPosition(position);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("insurances_position", 0);
        editor.commit();

        setInsurancesListAdapter();


        // The banner is set up and loaded only when the string resource flag reads "yes";
        // otherwise mAdView stays null.
        if(getResources().getString(R.string.isReklamaVisible).equals("yes")) {
            mAdView = (AdView) findViewById(R.id.banner_view);
            mAdView.setBlockId(BLOCK_ID);
            mAdView.setAdSize(AdSize.BANNER_320x50);
            AdRequest adRequest = new AdRequest.Builder().build();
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
        getMenuInflater().inflate(R.menu.menu_insurances, menu);
        // Adds a "home" entry with item id 7 and order 7; onOptionsItemSelected matches that same
        // literal id.
        menu.add(0, 7, 7, getResources().getString(R.string.rs_home));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), InsurancesEditActivity.class);
            startActivity(intent);
            return true;
        }

        // Id 7 is the home entry added in onCreateOptionsMenu.
        if(id == 7) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; otherwise it starts the main screen instead of
        // returning to whatever came before.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(mainIntent);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        Nav nav = new Nav();
        // Exit closes every activity of this task; every other item is handed to Nav to open its
        // screen.
        if (id == R.id.nav_exit) {
            finishAffinity();
            return true;
        }
        else {
            nav.navigationItemSelected(id, this);
            return true;
        }
    }

    /**
     * Builds a new adapter over a freshly queried list each time it is called.
     */
    private void setInsurancesListAdapter() {

        insurancesArrayList = SelectAllInsurances();
        InsurancesAdapter adapter = new InsurancesAdapter(insurancesArrayList, InsurancesActivity.this);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Runs up to two queries: first the pinned record, if one was saved, and then every record
     * that passes the filters, ordered by d_end. The pinned record is excluded from the second
     * query, so it appears once, at the top.
     */
    public ArrayList<Insurances> SelectAllInsurances() {
        ArrayList<Insurances> insurancesListItems = new ArrayList<>();
        Cursor cursor;
        // LEFT JOINs keep records whose car, insurance type or company has no match. car_name is
        // blank for scars rows with _id 1 or below.
        String sQuery="select insurances._id, d_end,object_type,case when scars._id > 1 then scars.name else '' end as car_name," +
                "object_name,sinsurance.name as insurance_name,scontractors.name as company_name,num_of_pay,cost_year," +
                "cost_begin,franchise,photo_count from insurances  LEFT JOIN scars ON insurances.id_object=scars._id " +
                "LEFT JOIN sinsurance ON insurances.id_insurance=sinsurance._id " +
                "LEFT JOIN scontractors ON insurances.id_company=scontractors._id ";

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        insurances_last_insert_id= sharedPref.getInt("insurances_last_insert_id",0);
        // The saved id is cleared at once, so the record is pinned only on the first load after it
        // was saved.
        if(insurances_last_insert_id > 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("insurances_last_insert_id", 0);
            editor.commit();

            cursor = db.rawQuery(sQuery + " WHERE insurances._id="+insurances_last_insert_id, null);

            if (cursor.moveToFirst()) {
                do {
                    Insurances insurances = cursorToInsurances(cursor);
                    insurancesListItems.add(insurances);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }


        Date dNow;

        Date currentTime = new Date();

        // d_end is compared as text against this zero-padded, year-first form, so a text
        // comparison follows date order when values share the format.
        SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd");

        dNow=currentTime;

        String filter = "";
        if(dateFilter==1) {
            filter = " WHERE d_end >=\"" + ft.format(dNow) + "\" ";
        }
        else if(dateFilter==2) {
            // 1000*60*60*24*5 is 432,000,000 ms, five days, which still fits in an int. The upper
            // bound is the date five days from now, so the range spans today through that day.
            filter = " WHERE d_end >=\"" + ft.format(dNow) + "\" and d_end <= \"" + ft.format(new Date(dNow.getTime() + (1000 * 60 * 60 * 24 * 5))) + "\" ";
        }
        else if(dateFilter==3) {
            filter = " WHERE d_end < \"" + ft.format(dNow) + "\" ";
        }

        // The object condition is joined with " and " after a date condition or starts the WHERE
        // clause if there is none. For example, dateFilter 1 with objectFilter "5" gives " WHERE
        // d_end >="today"  and  id_object=5 ".
        if(!objectFilter.equals("0")) {
            String objectswhere=" WHERE ";
            if(!filter.isEmpty()) {
                objectswhere=filter + " and ";
            }

            if(objectFilter.equals(ITEM_OTHER_ID)) {
                filter = objectswhere + " object_type=2 ";
            }
            else {
                if(objectFilter.equals("1")) {
                    filter = objectswhere + " object_type=1 ";
                } else {
                    filter = objectswhere + " id_object=" + objectFilter + " ";
                }
            }
        }

        // A clause is always appended here, so the query always has a WHERE. With no other filter
        // and no pinned record it is " WHERE  insurances._id!=0".
        if(!filter.isEmpty()) {
            filter=filter + " and ";
        }
        else {
            filter = " WHERE " ;
        }
        filter = filter + " insurances._id!="+insurances_last_insert_id;

        String sQuerySort;
        sQuerySort=sQuery + filter + " ORDER BY d_end";
        cursor = db.rawQuery(sQuerySort, null);


        if (cursor.moveToFirst()) {
            do {
                Insurances insurances = cursorToInsurances(cursor);
                insurancesListItems.add(insurances);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return insurancesListItems;
    }

    /**
     * Maps the current cursor row to an Insurances object by column name; a missing column throws.
     * The two costs are read as integers and stored as their decimal text, so any fraction is
     * dropped.
     */
    private Insurances cursorToInsurances(Cursor cursor) {
        Insurances insurance = new Insurances();
        insurance.setId((int) cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        insurance.setObject_type(cursor.getInt(cursor.getColumnIndexOrThrow("object_type")));
        insurance.setCar_name(cursor.getString(cursor.getColumnIndexOrThrow("car_name")));
        insurance.setObject_name(cursor.getString(cursor.getColumnIndexOrThrow("object_name")));
        insurance.setInsurance_name(cursor.getString(cursor.getColumnIndexOrThrow("insurance_name")));
        insurance.setCompany_name(cursor.getString(cursor.getColumnIndexOrThrow("company_name")));
        insurance.setNum_of_pay(cursor.getInt(cursor.getColumnIndexOrThrow("num_of_pay")));
        insurance.setCost_year(String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("cost_year"))));
        insurance.setCost_begin(String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("cost_begin"))));
        insurance.setD_end(cursor.getString(cursor.getColumnIndexOrThrow("d_end")));
        insurance.setPhoto_count(cursor.getInt(cursor.getColumnIndexOrThrow("photo_count")));
        return insurance;
    }

    /**
     * Appends the object filter choices: "all objects" (id "0"), "automobiles" (id "1"), each car
     * with _id above 1 by name, and then "other objects" last. It appends to the existing lists,
     * so it is meant to run once per activity.
     */
    public void getObjectsList() {
            aObjects.add(getResources().getString(R.string.rs_all_objects));
            aObjectsId.add("0");
            aObjects.add(getResources().getString(R.string.rs_automobiles));
            aObjectsId.add("1");

            sprCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);

            if (sprCursor != null) {
                // The do-while would read a row that does not exist on an empty result, so it runs
                // only when at least one car row came back.
                if (sprCursor.getCount() > 0) {
                    sprCursor.moveToFirst();
                    do {
                        // The dash prefix shows each car as a sub-entry under "automobiles".
                        aObjects.add("  -  " + sprCursor.getString(sprCursor.getColumnIndex("name")));
                        aObjectsId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                        sprCursor.moveToNext();
                    } while (!sprCursor.isAfterLast());
                }
            }
            sprCursor.close();
            aObjects.add(getResources().getString(R.string.rs_other_objects));
            aObjectsId.add(ITEM_OTHER_ID);
    }


}
