/*
 * Shows expense records one per page in a ViewPager, starting at the record whose id arrives in
 * the "id" extra. onCreate reads the car and group filters from shared preferences and queries the
 * matching record ids, newest date first, into the static aRecords list. Each pager page then
 * creates a ConsumCardPageFragment by position, and a page listener keeps idForSaveFromMenu on the
 * id of the page shown. Back, or the toolbar menu item, runs goHome, which closes the database,
 * saves that id and its list position to preferences and starts ConsumsActivity.
 */
package ru.branetia.autolog.consums;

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

public class ConsumCardActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    Cursor recordCursor;
    /**
     * Static, so it is shared by every instance. It is cleared and refilled in each onCreate and
     * holds Integer ids in page order.
     */
    static ArrayList aRecords = new ArrayList();
    int currentRecordId;

    NavigationView navigationView;
    ViewPager pager;
    PagerAdapter pagerAdapter;
    /**
     * Stays 1 when the query finds no rows.
     */
    int pageCount = 1;

    Long idForSaveFromMenu = new Long(0);
    Integer id_car = 1;
    String groupFilter = "1";
    String subgroupFilter = "1";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consum_card);
        setTitle(getResources().getString(R.string.rs_consum));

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
        Menu menu = navigationView.getMenu();
        // Requires the navigation menu to have at least two items, or getItem(1) throws.
        MenuItem menuItem = menu.getItem(1);
        menuItem.setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        // идентификатор выбранной записи
        Long id = new Long(0);
        Bundle arguments = getIntent().getExtras();
        if(arguments!=null) {
            // Read with getLong, so the sender must put a long; without the extra, id stays 0.
            id = arguments.getLong("id");
        }
        idForSaveFromMenu = id;

        // открываем базу
        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE
        );
        id_car = sharedPref.getInt("id_car", id_car);
        groupFilter = sharedPref.getString("consum_group_filter", groupFilter);
        subgroupFilter = sharedPref.getString("consum_subgroup_filter", subgroupFilter);


        //
        // список ids записей
        //
        String query = "";
        // A value of 1 means no filter, so only ids above 1 add a condition.
        if(id_car > 1) {
            query = query + " AND consums.id_car=" + id_car + " ";
        }
        if(getIntFromString(groupFilter) > 1) {
            query = query + " AND consums.id_group=" + groupFilter + " ";
        }
        // SQL binds AND tighter than OR, so the opened record is listed even when it fails the
        // filters. With car 3, group 5 and id 42, the clause reads "_id > 0 AND consums.id_car=3
        // AND consums.id_group=5 OR consums._id=42".
        if(id > 0) {
            query = query + " OR consums._id=" + id + " ";
        }

        String selectQuery = "select _id from consums WHERE _id > 0 " +
                query +
                " ORDER BY consums.d_consum DESC";
        recordCursor = db.rawQuery(selectQuery, null);
        aRecords.clear();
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
            // событие при переключении страниц
            public void onPageSelected(int position) {
                // Заносим в глобальную переменную id выбранной записи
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

            // Pages are created by position only, so page order is the aRecords order.
            return ConsumCardPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {

            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages are numbered from 1, so position 0 is titled with the record label followed by
            // 1.
            String pageTitle = getResources().getString(R.string.rs_record) + (position + 1);
            return pageTitle;
        }
    }

    public void goHome() {
        // The database is closed first, so this activity must not query it after goHome.
        db.close();

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE
        );
        SharedPreferences.Editor sEditor1;
        sEditor1 = sharedPref.edit();
        sEditor1.putInt("consum_last_view_id", idForSaveFromMenu.intValue());
        // The int is boxed to an Integer to match the stored ids; -1 is saved if the id is not in
        // the list.
        sEditor1.putInt("consum_position", aRecords.indexOf(idForSaveFromMenu.intValue()));
        sEditor1.commit();

        Intent i = new Intent(ConsumCardActivity.this, ConsumsActivity.class);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_consum_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This menu item returns to the list rather than opening settings.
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
            // super.onBackPressed is not called, so back with the drawer closed always goes
            // through goHome.
            goHome();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Nav navigation = new Nav();

        if (id == R.id.nav_exit) {
            // finishAffinity finishes this activity and those below it in the task that share its
            // affinity.
            finishAffinity();
            return true;
        }

        // All other items are handled by Nav, with this activity passed in.
        navigation.navigationItemSelected(id, this);

        return true;
    }

}
