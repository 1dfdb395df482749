/*
 * Shows income records one per page in a swipeable pager, starting at the record whose id arrived
 * in the launching intent. On create it loads every matching record id, newest begin time first
 * and filtered by the car saved in preferences, into a static list. Page indexes map into that
 * list. Swiping updates the id of the record being viewed. Going back or choosing the toolbar
 * action saves that id and its list position to preferences, then returns to the income list. The
 * navigation drawer delegates all items except exit to Nav.
 */
package ru.branetia.autolog.incomes;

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

public class IncomeCardActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    ViewPager pager;
    PagerAdapter pagerAdapter;
    NavigationView navigationView;

    SQLiteDatabase db;
    DatabaseHelper sqlHelper;
    Cursor recordCursor;

    /**
     * Stays 1 when the query returns no rows; otherwise set to the row count.
     */
    int pageCount = 1;
    int currentRecordId;
    /**
     * Static, so it outlives any single instance; it is cleared and refilled on each create and
     * maps a page index to a record _id.
     */
    static ArrayList aRecords = new ArrayList<Integer>();

    /**
     * Id of the record on screen: seeded from the intent, updated on each page change, and saved
     * by goHome.
     */
    Long idForSaveFromMenu = new Long(0);
    /**
     * The chosen car from preferences; 1 (all cars) applies no car filter.
     */
    Integer id_car = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_income_card);
        setTitle(getResources().getString(R.string.rs_income));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Sets an action view on the second drawer menu item.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image); // установить картинку у пункта меню
        navigationView.setNavigationItemSelectedListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read as a long to match the Long extra put by the adapter; without extras it stays
            // 0.
            idForSaveFromMenu = extras.getLong("id");
        }

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        // Falls back to 1 when no car is saved, which adds no filter.
        id_car = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).getInt("id_car", id_car);
        String qIncomeFilters = "";
        if (id_car > 1) {
            // For a saved car 3 this appends " AND incomes.id_car=3 ".
            qIncomeFilters = qIncomeFilters + " AND incomes.id_car=" + id_car + " ";
        }

        String qIncomes = "select _id";
        // Sorting d_begin as text follows date order for values in the yyyy/MM/dd HH:mm layout the
        // adapter parses.
        qIncomes = qIncomes + " from incomes WHERE _id > 0" + qIncomeFilters + " ORDER BY incomes.d_begin DESC";

        recordCursor = db.rawQuery(qIncomes, null);

        // Needed because the static list still holds ids from any earlier instance.
        aRecords.clear();
        if (recordCursor != null && recordCursor.getCount() > 0) {
            pageCount = recordCursor.getCount();
            recordCursor.moveToFirst();
            do {
                aRecords.add(recordCursor.getInt(recordCursor.getColumnIndex("_id")));
            } while (recordCursor.moveToNext());
        }
        recordCursor.close();

        // Kept as int so indexOf boxes it to an Integer, which equals the stored elements; a Long
        // would never match.
        currentRecordId = idForSaveFromMenu.intValue();

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new CardFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // If the id is not in the list, indexOf returns -1.
        pager.setCurrentItem(aRecords.indexOf(currentRecordId)); // id из массива строки, с которого открываем карточку записи

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                // The list is raw, so its element is turned back into a number through its text
                // form.
                idForSaveFromMenu = Long.parseLong(aRecords.get(page).toString());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    /**
     * вернуться к списку с сохранением последней просмотренной записи
     */
    public void goHome() {
        db.close();

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        // Unboxing to int lets indexOf match the stored Integer ids; an id that is not in the list
        // gives -1.
        int rowpos = aRecords.indexOf(idForSaveFromMenu.intValue());
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("income_last_view_id", idForSaveFromMenu.intValue());
        editor.putInt("income_position", rowpos);
        // commit writes synchronously, so the values are stored before the list activity starts.
        editor.commit();

        Intent rec = new Intent(this, IncomesActivity.class);
        startActivity(rec);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_income_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings action works as a return to the list, saving the viewed record like the
            // back button.
            goHome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only a second press leaves the screen.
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
        if (id == R.id.nav_exit) {
            // Exit closes this activity and those below it that share its affinity.
            finishAffinity();
            return true;
        } else {
            // Every other drawer item is handled by Nav with this activity as context.
            nav.navigationItemSelected(id, this);
        }

        return true;
    }

    private class CardFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public CardFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Passes the page index, not a record id; aRecords holds the id for that index.
            return IncomeCardPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are 1-based, so page 0 gets the record label followed by 1.
            return getResources().getString(R.string.rs_record) + (position + 1);
        }

    }
}
