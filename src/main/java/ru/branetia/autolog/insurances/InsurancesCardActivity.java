/*
 * Shows insurance policies one per page in a ViewPager, starting at the policy whose id arrives in
 * the "id" extra. onCreate reads the saved date and object filters from shared preferences and
 * turns them into SQL conditions. It loads the matching ids, in d_end order, into the static
 * aRecords list; CardFragmentPagerAdapter pages over that list and InsurancesCardPageFragment
 * reads it by position. The page change listener keeps idForSaveFromMenu on the id of the visible
 * page. goHome writes that id and its index back to preferences before opening InsurancesActivity,
 * and both the settings menu action and Back with the drawer closed end in goHome.
 */
package ru.branetia.autolog.insurances;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;

/**
 * Swipeable card view across the insurance policies matching the list's saved date and object
 * filters, ordered by d_end as the list is, and opened at the record id passed in the "id" extra.
 */
public class InsurancesCardActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * objectFilter value that restricts the pager to rows with object_type 2.
     */
    private static final String ITEM_OTHER_ID = "_other";

    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    Cursor recordCursor;
    /**
     * Static so the page fragments can reach the id list by position; it is cleared and refilled
     * on every onCreate.
     */
    static ArrayList aRecords = new ArrayList();
    /**
     * Id the pager opens on: the "id" extra as an int, or 0 when no extra arrives.
     */
    int currentRecordId;

    NavigationView navigationView;
    ViewPager pager;
    PagerAdapter pagerAdapter;
    /**
     * Page count the adapter reports; it is set to the number of ids the query returns.
     */
    int pageCount = 1;

    /**
     * Id of the record on screen. onPageSelected keeps it current and goHome saves it; it starts
     * as the "id" extra.
     */
    Long idForSaveFromMenu = new Long(0);
    /**
     * Used when preferences hold no filter: 1 keeps policies ending today or later, and "0"
     * applies no object filter.
     */
    Integer dateFilter = 1;
    String objectFilter = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_insurances_card);
        setTitle(getResources().getString(R.string.rs_insurance_policy));

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // навигация
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The second drawer item gets the menu_right_image layout as its action view.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        // идентификатор выбранной записи
        Long id = new Long(0);
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            id = arguments.getLong("id");
        }
        idForSaveFromMenu = id;

        // открываем базу
        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Stored filter values replace the defaults set on the fields.
        dateFilter = sharedPref.getInt("insurances_date_filter", dateFilter);
        objectFilter = sharedPref.getString("insurances_object_filter", objectFilter);

        //
        // список ids записей - те же фильтры и порядок, что и в InsurancesActivity.SelectAllInsurances
        //
        SimpleDateFormat ft = new SimpleDateFormat("yyyy/MM/dd");
        Date dNow = new Date();

        String query = "";
        // dateFilter 1 keeps policies ending today or later, 2 keeps those ending from today up to
        // five days ahead, and 3 keeps those already ended. Any other value adds no date
        // condition.
        if (dateFilter == 1) {
            query = query + " AND d_end >=\"" + ft.format(dNow) + "\" ";
        } else if (dateFilter == 2) {
            // Five days is 1000*60*60*24*5 = 432,000,000 ms, which still fits in an int before it
            // is added to the long time.
            query = query + " AND d_end >=\"" + ft.format(dNow) + "\" and d_end <= \"" + ft.format(new Date(dNow.getTime() + (1000 * 60 * 60 * 24 * 5))) + "\" ";
        } else if (dateFilter == 3) {
            query = query + " AND d_end < \"" + ft.format(dNow) + "\" ";
        }

        // "0" means all objects. ITEM_OTHER_ID and "1" select by object_type, and any other value
        // is used as an id_object and appended unquoted.
        if (!objectFilter.equals("0")) {
            if (objectFilter.equals(ITEM_OTHER_ID)) {
                query = query + " AND object_type=2 ";
            } else if (objectFilter.equals("1")) {
                query = query + " AND object_type=1 ";
            } else {
                query = query + " AND id_object=" + objectFilter + " ";
            }
        }
        // The OR comes after the AND filters, so the opened record stays in the pager even when
        // the filters would exclude it.
        if (id > 0) {
            query = query + " OR insurances._id=" + id + " ";
        }

        String selectQuery = "select _id from insurances WHERE _id > 0 " +
                query +
                " ORDER BY d_end";
        // Only _id is selected; each page loads its own fields by id.
        recordCursor = db.rawQuery(selectQuery, null);
        aRecords.clear();
        if (recordCursor != null && (recordCursor.getCount() > 0)) {
            pageCount = recordCursor.getCount();
            recordCursor.moveToFirst();
            do {
                // Ids are stored as Integer, so every lookup into aRecords passes an int rather
                // than the Long id.
                aRecords.add(recordCursor.getInt(recordCursor.getColumnIndex("_id")));
            } while (recordCursor.moveToNext());
        }
        recordCursor.close();

        // запоминаем текущую запись
        currentRecordId = idForSaveFromMenu.intValue();
        // Запускаем viewPager
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new CardFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // открытие страницы выбранной записи
        pager.setCurrentItem(aRecords.indexOf(currentRecordId));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Заносим в переменную id выбранной записи
                idForSaveFromMenu = Long.parseLong(aRecords.get(position).toString());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * FragmentStatePagerAdapter may drop off-screen page fragments and later rebuild them through
     * getItem.
     */
    private class CardFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public CardFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments receive only their position and resolve it against aRecords.
            return InsurancesCardPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are 1-based: position 0 gives the rs_record string followed by 1.
            return getResources().getString(R.string.rs_record) + (position + 1);
        }
    }

    /**
     * Stores the last viewed id and its position so the list can scroll back to it, then reopens
     * the list screen.
     */
    public void goHome() {
        // The database opened in onCreate is closed before leaving the screen.
        db.close();

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("insurances_last_view_id", idForSaveFromMenu.intValue());
        // intValue so indexOf matches the Integer elements of aRecords.
        editor.putInt("insurances_position", aRecords.indexOf(idForSaveFromMenu.intValue()));
        // commit writes synchronously, so both values are stored before InsurancesActivity starts.
        editor.commit();

        Intent intent = new Intent(InsurancesCardActivity.this, InsurancesActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_insurances_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action_settings item leads back to the list through goHome.
        if (item.getItemId() == R.id.action_settings) {
            goHome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only a Back with the drawer closed leaves through
        // goHome.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            goHome();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Nav nav = new Nav();

        // Exit finishes this activity and those below it in the task that share its affinity;
        // every other item is handed to Nav.
        if (id == R.id.nav_exit) {
            finishAffinity();
            return true;
        }

        nav.navigationItemSelected(id, this);

        return true;
    }

}
