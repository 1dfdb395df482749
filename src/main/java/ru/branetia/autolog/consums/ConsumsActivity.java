/*
 * Shows the expense records stored in the local SQLite database, narrowed by the car and expense
 * group saved in shared preferences. onCreate restores those filters and the scroll position. It
 * fills the group spinner and the car list from reference tables, then builds the RecyclerView
 * through setConsumListAdapter and SelectAllConsums. Choosing another group in the spinner, or
 * another car in the options dialog, writes the choice to preferences and starts this activity
 * again, so filters take effect only in a fresh onCreate. A record id saved under
 * "consum_last_insert_id" is listed first and then cleared, and a banner ad loads only when a
 * string resource says "yes".
 */
package ru.branetia.autolog.consums;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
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

public class ConsumsActivity extends BaseActivity   implements NavigationView.OnNavigationItemSelectedListener {
    // Reklama
    private AdView mAdView;
    /**
     * Ad block id handed to the banner view in onCreate.
     */
    private static final String BLOCK_ID = "R-M-XXXXXX-X";

    // initialize database helper
    DatabaseHelper sqlHelper;
    /**
     * Opened once in onCreate and used by every query in this class.
     */
    SQLiteDatabase db;
    /**
     * Used only while loading the car list in onCreate.
     */
    Cursor recordCursor;
    /**
     * Shared by getGroupList and getSubGroupList, each of which closes it after reading.
     */
    Cursor sprCursor;

    // group list
    ArrayList aGroup  = new ArrayList();
    /**
     * Group ids as strings, index-aligned with aGroup; index 0 holds "1", the all-groups entry, so
     * a spinner position maps straight to an id here.
     */
    ArrayList aGroupId  = new ArrayList();

    // subgroup list
    ArrayList aSubGroup  = new ArrayList();
    /**
     * Index-aligned with aSubGroup; index 0 holds "1", the all-subgroups entry.
     */
    ArrayList aSubGroupId  = new ArrayList();

    // car list
    List<String> aCar  = new ArrayList<String>();
    /**
     * Index-aligned with aCar; id "1" at index 0 stands for all cars, which is why the car query
     * skips _id 1.
     */
    ArrayList aCarId  = new ArrayList();

    // selected car
    Integer id_car = 1;
    String name_car = "";

    /**
     * A sconsum_groups id kept as a string; "1" means no group condition, and any other value is
     * spliced into the SQL in SelectAllConsums.
     */
    String groupFilter = "1";
    String subgroupFilter = "1";
    // 1 until the group spinner has fired its initial selection
    Integer isInitGroupFilterBox = 1;


    // 1 until the subgroup spinner has fired its initial selection
    Integer isInitSubGroupFilterBox = 1;

    RecyclerView recyclerView;
    Spinner groupFilterBox;
    Spinner subgroupFilterBox;
    ArrayAdapter<String> adapterGroupFilter;
    ArrayAdapter<String> adapterSubGroupFilter;

    /**
     * Id of a just-saved record read from preferences; that record is listed first and left out of
     * the main query.
     */
    Integer consum_last_insert_id = 0;
    /**
     * Read from preferences and reset to 0 each time SelectAllConsums runs.
     */
    Integer consum_last_view_id = 0;
    /**
     * Rebuilt by each setConsumListAdapter call and handed to ConsumAdapter.
     */
    ArrayList<Consum> consumArrayList;

    // Заголовок окна
    TextView text_titleBox;
    // Кнопка добавления записи
    Button btnAdd;
    // Основная панедь окна
    ScrollView mainScrollView;

    /**
     * Основная функция запуска Активности
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consums);

        setTitle(getResources().getString(R.string.rs_consums));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Navigation menu; item 1 later gets the car name as its title
        final Menu menu = navigationView.getMenu();

        // Добавляем соданные вьюхи
        MenuItem item = menu.getItem(1);
        // Menu item 1 gets a custom action view; its title is later replaced by the car name when
        // one particular car is selected.
        item.setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);
        text_titleBox = (TextView) findViewById(R.id.text_title);

        mainScrollView = (ScrollView) findViewById(R.id.scroll);
        mainScrollView.smoothScrollTo(0, 0);

        // создаем объект для создания и управления версиями БД
        sqlHelper = new DatabaseHelper(getApplicationContext());
        // A writable database kept in db for the whole life of the activity.
        db = sqlHelper.getWritableDatabase();

        final SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Missing preferences fall back to the field defaults: car 1 (all cars) and group "1" (all
        // groups).
        id_car = sharedPref.getInt("id_car", id_car);
        groupFilter = sharedPref.getString("consum_group_filter", groupFilter);
        subgroupFilter = sharedPref.getString("consum_subgroup_filter", subgroupFilter);

        // The all-cars entry must sit at index 0 with id "1" so the car dialog and the name lookup
        // below find it.
        aCar.add(getResources().getString(R.string.rs_all_cars));
        aCarId.add("1");

        // Fills aGroup before the adapter wraps it, so the spinner shows every group on first
        // layout.
        getGroupList();
        groupFilterBox = (Spinner) findViewById(R.id.group);
        adapterGroupFilter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aGroup);
        adapterGroupFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Применяем адаптер к элементу spinner
        groupFilterBox.setAdapter(adapterGroupFilter);
        // The stored id is located in aGroupId; for example, if groupFilter is "5" and aGroupId is
        // ["1","3","5"], index 2 is selected.
        groupFilterBox.setSelection(aGroupId.indexOf(groupFilter));
        groupFilterBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports its initial selection once after setup; the flag swallows
                // that first call so only a real user choice restarts the screen.
                if(isInitGroupFilterBox == 0) {
                    // Converts the selected position back to a group id through the aligned id
                    // list.
                    groupFilter = (String)aGroupId.get(groupFilterBox.getSelectedItemPosition());
                    Intent intent = new Intent(getApplicationContext(), ConsumsActivity.class);
                    SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                    editor.putString("consum_group_filter", groupFilter);
                    // The subgroup filter goes back to "1" because subgroups belong to a group and
                    // the old one may not fit the new group.
                    editor.putString("consum_subgroup_filter", "1");
                    // commit writes synchronously, so the new instance's onCreate already reads
                    // the new filter.
                    editor.commit();
                    // Starts a new instance of this activity with the new filter; this instance is
                    // not finished here.
                    startActivity(intent);
                }
                else{
                    isInitGroupFilterBox = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        subgroupFilterBox = (Spinner) findViewById(R.id.subgroup);
        // The subgroup spinner stays hidden, and the record query applies no subgroup condition.
        subgroupFilterBox.setVisibility(View.GONE);

        // _id 1 is skipped because the all-cars entry with id "1" was added by hand above.
        recordCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);
        if (recordCursor != null && recordCursor.getCount() > 0){
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()){
                aCar.add(recordCursor.getString(recordCursor.getColumnIndex("name")));
                aCarId.add(recordCursor.getString(recordCursor.getColumnIndex("_id")));
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();

        // Looks up the name through the id list; for id 1 this gives the all-cars label.
        name_car = aCar.get(aCarId.indexOf(String.valueOf(id_car)));
        // The title and menu item change only when one particular car is chosen.
        if (id_car > 1){
            text_titleBox.setText(name_car);
            menu.getItem(1).setTitle(name_car);
        }

        // Биндим кнопку добавления новой записи расхода
        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor with no extras, for entering a new record.
                Intent intent = new Intent(getApplicationContext(), ConsumEditActivity.class);
                startActivity(intent);
            }
        });

        // Получаем список записей
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Restores a list position saved under "consum_position", then resets it to 0 so a later
        // plain open starts at the top.
        Integer consum_position = sharedPref.getInt("consum_position", 0);
        recyclerView.scrollToPosition(consum_position);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("consum_position", 0);
        editor.commit();

        // Runs after the car and group filters are loaded, because SelectAllConsums reads id_car
        // and groupFilter.
        setConsumListAdapter();

        // The banner is set up only when this resource string is exactly "yes"; otherwise mAdView
        // stays null.
        if(getResources().getString(R.string.isReklamaVisible).equals("yes")) {
            // create the ad view
            mAdView = (AdView) findViewById(R.id.banner_view);

            // Задаем ID баннера
            mAdView.setBlockId(BLOCK_ID);

            // Задаем размер баннера (в данный показываем очень маленький: 320 х 50)
            mAdView.setAdSize(AdSize.BANNER_320x50);

            // create an ad request to load the banner
            AdRequest adRequest = new AdRequest.Builder().build();

            // Добавляем событие загрузки баннера
            mAdView.setAdEventListener(new AdEventListener.SimpleAdEventListener() {
                @Override
                public void onAdLoaded() {
                    // Реклама успешно загружена и показана
                }
            });

            // Запрашиваем
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Requeries all records and replaces the adapter, so the list reflects the current filters and
     * database contents.
     */
    private void setConsumListAdapter() {
        consumArrayList = SelectAllConsums();
        ConsumAdapter adapter = new ConsumAdapter(consumArrayList, ConsumsActivity.this);
        recyclerView.setAdapter(adapter);
    }

    //выборка записей
    public ArrayList<Consum> SelectAllConsums() {
        // Builds the list in two steps: the just-saved record (if any) first, then the filtered
        // rest, newest first.
        ArrayList<Consum> consumlist = new ArrayList<>();

        final SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        consum_last_insert_id = sharedPref.getInt("consum_last_insert_id", 0);
        consum_last_view_id = sharedPref.getInt("consum_last_view_id", 0);
        // The view id is cleared on every call, whether or not a record was just saved.
        editor.putInt("consum_last_view_id", 0);
        editor.commit();
        // Example: with insert id 42, the first query selects record 42 alone, and the main query
        // adds "_id!=42" so it is not listed twice; with 0 this block is skipped.
        if (consum_last_insert_id > 0) {
            editor.putInt("consum_last_insert_id", 0);
            editor.commit();

            // The just-saved record is selected by id alone, so it shows even if it doesn't match
            // the car or group filter; the left joins keep a record whose references are missing,
            // with null names.
            String selectQuery = "select sconsum_groups.name as group_name, sconsum_subgroups.name as subgroup_name, scars.name as car, scontractors.name as contractor, consums.* from consums "+
                    " left join scars on consums.id_car=scars._id "+
                    " LEFT JOIN scontractors ON consums.id_contractor=scontractors._id "+
                    " LEFT JOIN sconsum_groups ON consums.id_group=sconsum_groups._id "+
                    " LEFT JOIN sconsum_subgroups ON consums.id_subgroup=sconsum_subgroups._id "+
                    " WHERE consums._id="+consum_last_insert_id;

            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Consum consum = cursorToConsum(cursor);

                    consumlist.add(consum);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }


        // With consum_last_insert_id 0, this condition excludes only a row whose id is 0.
        String where = " WHERE consums._id!="+consum_last_insert_id;

        // Car id 1 means all cars, so no car condition is added.
        if (id_car > 1){
            where=where+" AND consums.id_car="+id_car+" ";
        }

        // A group filter of "1" (all groups) adds no condition; for example, "4" adds "AND
        // consums.id_group=4".
        if (getIntFromString(groupFilter)>1){
            where=where+" AND consums.id_group="+groupFilter+" ";
        }

        // Same joins and aliases as the first query, so cursorToConsum can read rows from both.
        String selectQuery = "select sconsum_groups.name as group_name, sconsum_subgroups.name as subgroup_name, scars.name as car, scontractors.name as contractor, consums.* from consums "+
                " left join scars on consums.id_car=scars._id "+
                " LEFT JOIN scontractors ON consums.id_contractor=scontractors._id "+
                " LEFT JOIN sconsum_groups ON consums.id_group=sconsum_groups._id "+
                " LEFT JOIN sconsum_subgroups ON consums.id_subgroup=sconsum_subgroups._id "+
                " "+where+" ORDER BY consums.d_consum DESC";

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Consum consum = cursorToConsum(cursor);

                consumlist.add(consum);
            } while (cursor.moveToNext());
        }

        return consumlist;
    }

    /**
     * Переводим записи БД в объект
     */
    private Consum cursorToConsum(Cursor cursor) {
        // Columns are read by name, so the aliases group_name, subgroup_name, car and contractor
        // must appear in every query passed here; getColumnIndexOrThrow throws if one is missing.
        Consum consum = new Consum();

        // The _id column is read as a long and narrowed to int.
        consum.setId((int) cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        consum.setId_group(cursor.getInt(cursor.getColumnIndexOrThrow("id_group")));
        consum.setGroup(cursor.getString(cursor.getColumnIndexOrThrow("group_name")));
        consum.setSubgroup(cursor.getString(cursor.getColumnIndexOrThrow("subgroup_name")));
        consum.setNotes(cursor.getString(cursor.getColumnIndexOrThrow("notes")));
        consum.setD_consum(cursor.getString(cursor.getColumnIndexOrThrow("d_consum")));
        consum.setCost(cursor.getInt(cursor.getColumnIndexOrThrow("cost")));
        consum.setProbeg(cursor.getInt(cursor.getColumnIndexOrThrow("probeg")));
        consum.setId_contractor(cursor.getInt(cursor.getColumnIndexOrThrow("id_contractor")));
        consum.setContractor(cursor.getString(cursor.getColumnIndexOrThrow("contractor")));
        consum.setCar(cursor.getString(cursor.getColumnIndexOrThrow("car")));
        consum.setPhoto_count(cursor.getInt(cursor.getColumnIndexOrThrow("photo_count")));

        return consum;
    }

    /**
     * Appends to aGroup and aGroupId without clearing them; a second call would add every entry
     * again.
     */
    public void getGroupList() {
        aGroup.add(getResources().getString(R.string.rs_consums_all));
        aGroupId.add("1");

        sprCursor = db.rawQuery("SELECT _id, name FROM sconsum_groups WHERE _id > 1 ORDER BY name", null);
        if (sprCursor != null && sprCursor.getCount() > 0){
            sprCursor.moveToFirst();
            while (!sprCursor.isAfterLast()){
                aGroup.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                aGroupId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                sprCursor.moveToNext();
            }
        }
        sprCursor.close();
    }

    public void getSubGroupList() {
        aSubGroup.add(getResources().getString(R.string.rs_subcategory_all));
        aSubGroupId.add("1");

        // Loads only the subgroups of the current groupFilter, skipping id 1, which is represented
        // by the hand-added all-subgroups entry.
        sprCursor = db.rawQuery("SELECT _id, name FROM sconsum_subgroups WHERE _id > 1  and id_group="+groupFilter+" ORDER BY name", null);
        if (sprCursor != null && sprCursor.getCount() > 0){
            sprCursor.moveToFirst();
            while (!sprCursor.isAfterLast()){
                aSubGroup.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                aSubGroupId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                sprCursor.moveToNext();
            }
        }
        sprCursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_consums, menu);
        // Добавялем пункт в наше меню
        menu.add(Menu.NONE, 1, 1, getResources().getString(R.string.rs_select_car));
        // Ids 1 and 7 are the ones matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 7, 7, getResources().getString(R.string.rs_home));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings action opens the editor for a new record, the same as the add button.
            Intent intent = new Intent(getApplicationContext(), ConsumEditActivity.class);
            startActivity(intent);
            return true;
        }
        // Выбор авто
        else if (id == 1) {
            // Preselects the current car in the dialog by its index in aCarId.
            int checkedItem = aCarId.indexOf(String.valueOf(id_car));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.rs_select_car));

            builder.setSingleChoiceItems(aCar.toArray(new String[aCar.size()]), checkedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                    // The chosen index maps to a car id through aCarId; clearCarPrefs receives the
                    // editor and that id, and the commit below persists what it wrote before the
                    // restart.
                    clearCarPrefs(editor, Integer.valueOf((String) aCarId.get(item)));

                    editor.commit();

                    // Starts a new instance so onCreate reloads the list for the chosen car.
                    Intent intent = new Intent(getApplicationContext(), ConsumsActivity.class);
                    startActivity(intent);
                }
            });

            // A null listener means Cancel just dismisses the dialog.
            builder.setNegativeButton(getResources().getString(R.string.rs_cancel), null);

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        }
        else if (id == 7) {
            // Goes to the home screen.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; otherwise it starts MainActivity instead of finishing
        // this activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Выбор пунктов меню
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every item except exit is passed to Nav with this activity as context.
        Nav n = new Nav();

        if (id == R.id.nav_exit) {
            // Exit closes every activity in the task.
            finishAffinity();
            return true;
        }
        n.navigationItemSelected(id, this);

        return true;
    }
}
