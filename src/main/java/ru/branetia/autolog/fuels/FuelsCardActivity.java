/*
 * Builds a ViewPager of fuel-fill cards. onCreate reads the opened id from the intent and the car
 * from shared preferences. It then queries the matching fuels ids, newest first, into the static
 * aRecords list, and the pager gets one FuelsCardPageFragment per id, which finds its own id by
 * position. The id of the page on screen is kept in idForSaveFromMenu: it starts at the opened id
 * and changes on each page selection. Leaving through the settings item, or through back with the
 * drawer closed, runs goHome. goHome closes the database, stores that id and its list index in
 * preferences and starts FuelsActivity.
 */
package ru.branetia.autolog.fuels;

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

import java.util.ArrayList;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;

/**
 * Swipeable card view across the fuel fills of the list (the car saved in preferences, newest
 * first by d_fuel), opened at the record id passed in the "id" extra.
 */
public class FuelsCardActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    Cursor recordCursor;
    /**
     * Static so the page fragments can reach the id list by position; it is cleared and refilled
     * on every onCreate.
     */
    static ArrayList aRecords = new ArrayList();
    /**
     * The opened record's id as an int, used only to find its page. The int boxes to an Integer in
     * indexOf, which matches the list's elements.
     */
    int currentRecordId;

    NavigationView navigationView;
    ViewPager pager;
    PagerAdapter pagerAdapter;
    /**
     * Page count given to the adapter. It becomes the row count when the query returns rows and
     * otherwise stays 1.
     */
    int pageCount = 1;

    /**
     * Id of the record on the visible page. It starts as the intent's id, and goHome saves it.
     */
    Long idForSaveFromMenu = new Long(0);
    /**
     * Fallback car id when preferences hold none. Only a value above 1 narrows the list to one
     * car.
     */
    Integer id_car = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fuels_card);
        setTitle(getResources().getString(R.string.rs_fuel));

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
        id_car = sharedPref.getInt("id_car", id_car);

        //
        // список ids записей - тот же фильтр и порядок, что и в FuelsActivity
        //
        String query = "";
        // Example: id_car 3 and opened id 17 give "WHERE _id > 0 AND fuels.id_car=3 OR
        // fuels._id=17". AND binds tighter than OR in SQLite, so this lists every fill of car 3
        // plus record 17. With id_car 1 or less, every fill is listed.
        if (id_car > 1) {
            query = query + " AND fuels.id_car=" + id_car + " ";
        }
        // The opened record stays in the pager even when the car filter would exclude it.
        if (id > 0) {
            query = query + " OR fuels._id=" + id + " ";
        }

        String selectQuery = "select _id from fuels WHERE _id > 0 " +
                query +
                " ORDER BY fuels.d_fuel DESC";
        recordCursor = db.rawQuery(selectQuery, null);
        aRecords.clear();
        // Each id is added as a boxed Integer. The fragments cast the elements back to Integer,
        // and indexOf lookups must pass Integer values to match.
        if (recordCursor != null && (recordCursor.getCount() > 0)) {
            pageCount = recordCursor.getCount();
            recordCursor.moveToFirst();
            do {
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

    private class CardFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public CardFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments receive only their position and resolve it against aRecords.
            return FuelsCardPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are 1-based: position 0 shows rs_record followed by 1.
            return getResources().getString(R.string.rs_record) + (position + 1);
        }
    }

    public void goHome() {
        // Only this activity's own handle is closed. Each page fragment opens its own
        // DatabaseHelper.
        db.close();

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores the visible record's id and its index in aRecords. The index is -1 if the id is
        // absent from the list.
        editor.putInt("fuels_last_view_id", idForSaveFromMenu.intValue());
        // intValue so indexOf matches the Integer elements of aRecords.
        editor.putInt("fuels_position", aRecords.indexOf(idForSaveFromMenu.intValue()));
        // commit writes synchronously, so both values are stored before FuelsActivity starts.
        editor.commit();

        Intent intent = new Intent(FuelsCardActivity.this, FuelsActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fuels_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings action item serves as the way back to the list here and opens no settings.
        if (item.getItemId() == R.id.action_settings) {
            goHome();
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
            goHome();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Nav nav = new Nav();

        // Exit is caught before Nav: finishAffinity closes this activity and those below it in the
        // task that share its affinity.
        if (id == R.id.nav_exit) {
            finishAffinity();
            return true;
        }

        nav.navigationItemSelected(id, this);

        return true;
    }

}
