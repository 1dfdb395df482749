/*
 * Shows to-do records one per page in a ViewPager, using the car, priority and status filters that
 * the list screen keeps in the preference file. onCreate loads the matching record ids into
 * aRecords, sets pageCount and opens the page of the id passed in the intent. A page listener
 * keeps idForSaveFromMenu on the visible record. Back and the settings menu item both go through
 * goHome, which closes the database, stores the last viewed id and its position, then starts the
 * list screen.
 */
package ru.branetia.autolog.todo;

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

public class ToDoCardActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    NavigationView navigationView;
    private class CardFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public CardFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override public Fragment getItem(int position) {
            return ToDoCardPageFragment.newInstance(position);
        }
        @Override public int getCount() {
            return pageCount;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles are 1-based, so position 0 is titled with 1.
            return getResources().getString(R.string.rs_record) + (position + 1);
        }
    }
    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    Cursor recordCursor;
    ViewPager pager;
    PagerAdapter pagerAdapter;
    int pageCount = 1;
    /**
     * Static, so one list is shared by every instance of this class; onCreate clears it before
     * refilling it with Integer record ids.
     */
    static ArrayList aRecords = new ArrayList();
    /**
     * Id of the record on screen; it starts as the intent id and follows page changes.
     */
    Long idForSaveFromMenu = new Long(0);
    /**
     * 1 means no car filter; only values above 1 add a condition on id_car.
     */
    Integer id_car = 1;
    String prioritetFilter = "1"; //  1 - все; 2 ... 3... фильтр для запроса
    String statusFilter = "1";    // 1 - все не выполненные; 0 - все; 3 ... 4... фильтр для запроса
    int currentRecordId;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_do_card);

        setTitle(getResources().getString(R.string.rs_todo));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        Long idCard = 0L;
        // Если есть параметры, то получить их
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getLong gives 0 when the key is absent, so idCard 0 means no record was chosen.
            idCard = extras.getLong("id");
        }
        idForSaveFromMenu = idCard;
        // открываем подключение к бд
        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        id_car = sharedPref.getInt("id_car", 1);
        prioritetFilter = sharedPref.getString("todo_prioritet_filter", "1");
        statusFilter = sharedPref.getString("todo_status_filter", "1");

        // Example: id_car 5, priority filter "2" and status filter "1" give WHERE id_car=5 AND
        // id_prioritet=2 AND id_status < 4.
        String cond="";
        if (id_car>1) cond = " WHERE id_car=" + id_car +" ";
        if (!prioritetFilter.equals("1")) {
            if (cond.isEmpty()) cond = " WHERE id_prioritet=" + prioritetFilter + " "; else cond = cond + " AND id_prioritet=" + prioritetFilter + " ";
        }
        if (statusFilter.equals("1")) {
            if (cond.isEmpty()) cond = " WHERE id_status < 4 "; else cond = cond + " AND id_status < 4 ";
        } else if (!statusFilter.equals("0")) {
            if (cond.isEmpty()) cond = " WHERE id_status=" + statusFilter + " "; else cond = cond + " AND id_status=" + statusFilter + " ";
        }
        // Если выбрана карта, то добавить к ней условие сет (карта может и не подходить по условем, но будет выбрана)
        if (idCard>0) {
            // AND binds tighter than OR in SQL, so the chosen id is OR-ed with the whole filter,
            // not just its last condition.
            if (cond.isEmpty()) cond = " WHERE 1 OR todo._id=" + idCard + " "; else cond = cond + " OR todo._id=" + idCard + " ";
        }

        // The left join is used to sort by the priority's nsort; within one priority, higher ids
        // come first.
        String selectQuery = "select todo._id " +
                " from todo  left join stodo_prioritet on todo.id_prioritet=stodo_prioritet._id " + cond +
                "  ORDER BY stodo_prioritet.nsort, todo._id DESC";

        // получаем данные в курсор
        recordCursor = db.rawQuery(selectQuery, null);
        aRecords.clear();
        // With no rows, aRecords stays empty and pageCount keeps its initial 1.
        if (recordCursor != null && recordCursor.getCount() > 0) {
            pageCount = recordCursor.getCount();
            recordCursor.moveToFirst();

            do {
                // getInt results are boxed as Integer, which is why later indexOf calls pass an
                // int and not a Long.
                aRecords.add(recordCursor.getInt(recordCursor.getColumnIndex("_id")));
            } while (recordCursor.moveToNext());
        }
        recordCursor.close();
        currentRecordId = idForSaveFromMenu.intValue();

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new CardFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Перейти на нужную страницу, соответсвующую id aRecords - пика может случиться, что нужной записи может и не быть (не выбранной)
        int pos = this.aRecords.indexOf(currentRecordId);
        // indexOf returns -1 when the id is not among the loaded records.
        pager.setCurrentItem(pos);

        // Запоминать активный элемент пейджера, а при выходе из редакции переходить на активный
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                // The element is an Integer, and going through toString turns it into the Long
                // that idForSaveFromMenu holds.
                idForSaveFromMenu = Long.parseLong(aRecords.get(position).toString());

            }
            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Called when the scroll state changes:
            // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        getCurrProbegInfo(id_car);

    }

    public void goHome() { // переходим в общий список
        // The database is closed first because this activity no longer needs it once the list
        // screen starts.
        db.close();
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("todo_last_view_id", idForSaveFromMenu.intValue()); // Записать что был открыт
        // intValue makes indexOf look for an Integer like the stored elements. A Long would never
        // match, and -1 would be stored.
        editor.putInt("todo_position", this.aRecords.indexOf(idForSaveFromMenu.intValue()));
        editor.commit();

        Intent intent = new Intent(this, ToDoActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_to_do_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item works as a return to the list, the same as Back.
        if (item.getItemId() == R.id.action_settings) {
            goHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and returns to the list only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            goHome();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Nav nav = new Nav();
        // nav_exit finishes this activity and those below it in the task, and every other item is
        // handled by Nav.
        if (id == R.id.nav_exit) {
            finishAffinity();
            return true;
        } else {
            // Открываем в зависимости от выбора
            nav.navigationItemSelected(id, this);
            return true;
        }
    }
}
