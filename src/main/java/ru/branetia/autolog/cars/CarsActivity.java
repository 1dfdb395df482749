/*
 * Lists the cars stored in the SQLite table "scars" in a RecyclerView and gives a navigation
 * drawer, two ways to add a car, and an optional native ad banner. onCreate opens the database
 * before building the adapter, because SelectAllCars reads through the shared db field. Each row
 * is bound by CarsAdapter, which also reads navigationView to retitle a drawer item. When ads are
 * enabled, the loader is created first; refreshNativeAd then hides the banner and starts a load,
 * and the listener shows the banner again only when an ad arrives.
 */
package ru.branetia.autolog.cars;

import android.content.Intent;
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
import android.widget.Button;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.yandex.mobile.ads.nativeads.NativeImageAd;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import java.util.ArrayList;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;

public class CarsActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Opened once in onCreate and used by SelectAllCars for every query.
     */
    SQLiteDatabase db;
    DatabaseHelper sqlHelper;
    Button btnAdd;
    ArrayList<Cars> carsArrayList;
    RecyclerView recyclerView;
    /**
     * Package-visible because CarsAdapter sets the title of menu item 1 to the selected car's
     * name.
     */
    NavigationView navigationView;

    private static final String SAMPLE_TAG = "NativeTemplatesExample";
    private static final String BLOCK_ID = "R-M-474627-4";
    // UI elements for native templates.
    private NativeBannerView mNativeBannerView;

    // Loader for native templates.
    private NativeAdLoader mNativeAdLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cars);
        this.setTitle(getResources().getString(R.string.rs_my_cars));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Index 1 is the item whose title CarsAdapter replaces, so the extra action view sits on
        // the same entry.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        btnAdd = (Button)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), CarsEditActivity.class);
                startActivity(myIntent);
            }
        });

        recyclerView = findViewById(R.id.recyclerview);
        // The layout manager is set before setCarsAdapter so the list can lay out as soon as the
        // adapter arrives.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        sqlHelper = new DatabaseHelper(getApplicationContext());
        // Must come before setCarsAdapter, since SelectAllCars queries db and would fail on a null
        // field.
        db = sqlHelper.getWritableDatabase();
        setCarsAdapter();

        // Ads are switched on only when the string resource reads exactly "yes". Any other value
        // hides the banner view and never creates a loader.
        if(getResources().getString(R.string.isReklamaVisible).equals("yes")) {
            mNativeBannerView = findViewById(R.id.native_template);
            // The loader is created before refreshNativeAd, which calls loadAd on it.
            createNativeAdLoader();
            refreshNativeAd();
        } else
        {
            mNativeBannerView = findViewById(R.id.native_template);
            mNativeBannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cars, menu);
        // The item gets group 1, id 1 and order 1, and onOptionsItemSelected matches it by the
        // bare id 1.
        menu.add(1, 1, 1, getResources().getString(R.string.rs_add));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(myIntent);
            return true;
        }
        if (id == 1) {
            Intent myIntent = new Intent(getApplicationContext(), CarsEditActivity.class);
            startActivity(myIntent);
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
            Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(myIntent);
        }
    }

    /**
     * Rebuilds the list from the database each time it is called and replaces any earlier adapter.
     */
    private void setCarsAdapter(){
        carsArrayList = SelectAllCars();
        CarsAdapter carsAdapter = new CarsAdapter(carsArrayList, this);
        recyclerView.setAdapter(carsAdapter);
    }

    //выбрать все автомобили
    public ArrayList<Cars> SelectAllCars()
    {
        String[] includedColumns = new String[] { "_id", "name", "gosnumber", "vin", "n_certificate" };
        // Only rows with a positive _id are selected, in ascending _id order, so the car with id 1
        // comes first if it exists.
        Cursor c = db.query("scars", includedColumns, "_id > 0", null, null, null, "_id");
        ArrayList<Cars> carsList = new ArrayList<>();

        // moveToFirst is false for an empty table, and the method then returns an empty list.
        if (c.moveToFirst()) {
            do {
                carsList.add(cursorToCars(c));
            } while (c.moveToNext());
        }
        // The cursor is closed only after every row has been copied into Cars objects.
        c.close();
        return carsList;
    }

    //заполнение информации по автомобилю
    private Cars cursorToCars(Cursor cursor) {
        Cars cars = new Cars();
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing. _id is
        // read as a long and narrowed to int.
        cars.setId((int) cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        cars.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        cars.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("gosnumber")));
        cars.setVIN(cursor.getString(cursor.getColumnIndexOrThrow("vin")));
        cars.setN_certificate(cursor.getString(cursor.getColumnIndexOrThrow("n_certificate")));
        return cars;
    }

    //указание действий для title в меню
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Nav nav = new Nav();

        // Exit closes every activity below this one in the task. All other ids are passed to Nav,
        // and the event is always reported as handled.
        if (id == R.id.nav_exit) {
            finishAffinity();
            return true;
        }

        nav.navigationItemSelected(id, this);
        return true;
    }

    //Nativeyandex
    private void createNativeAdLoader() {
        // Creating a native ad loader configuration.
        NativeAdLoaderConfiguration nativeAdLoaderConfiguration = new NativeAdLoaderConfiguration
                .Builder(BLOCK_ID, true)
                .setImageSizes("medium")
                .build();
        // Creating a native ad loader.
        mNativeAdLoader = new NativeAdLoader(this, nativeAdLoaderConfiguration);
        // mNativeAdLoadListener is a field initializer, so it is already set when onCreate reaches
        // this line.
        mNativeAdLoader.setNativeAdLoadListener(mNativeAdLoadListener);
    }

    /**
     * Tapping the banner would trigger another load. Not attached to any view.
     */
    private View.OnClickListener mNativeAdLoadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshNativeAd();
        }
    };

    private void refreshNativeAd() {
        // The banner is hidden before each load, so a failed load leaves it hidden.
        mNativeBannerView.setVisibility(View.GONE);
        // Loading the native ad.
        mNativeAdLoader.loadAd(AdRequest.builder().build());
    }


    /**
     * All three ad types reach bindNativeAd through the shared NativeGenericAd supertype. A
     * failure does nothing, so the banner stays hidden as refreshNativeAd left it.
     */
    private NativeAdLoader.OnImageAdLoadListener mNativeAdLoadListener = new NativeAdLoader.OnImageAdLoadListener() {
        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
            bindNativeAd(nativeAppInstallAd);
        }

        @Override
        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
            bindNativeAd(nativeContentAd);
        }

        @Override
        public void onImageAdLoaded(NativeImageAd nativeImageAd) {
            bindNativeAd(nativeImageAd);
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
        }
    };

    private void bindNativeAd(NativeGenericAd nativeGenericAd) {
        // The ad is attached before the banner is made visible.
        mNativeBannerView.setAd(nativeGenericAd);
        mNativeBannerView.setVisibility(View.VISIBLE);
    }
}
