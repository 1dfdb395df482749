/*
 * Shows the income records of the selected car, or of all cars, in a scrolling list, and links to
 * adding an income, the trip calculator, monthly income statistics and car selection. onCreate
 * opens the database, reads the chosen car id from shared preferences and builds parallel lists of
 * car names and ids. It then fills the RecyclerView through setIncomeListAdapter, which calls
 * SelectAllIncomes and cursorToIncome. id_car and the car lists are shared by onCreate, the
 * car-selection dialog and the statistics menu item. Choosing another car writes preferences and
 * starts a new IncomesActivity, so all filtering is done again in onCreate.
 */
package ru.branetia.autolog.incomes;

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

import java.util.ArrayList;
import java.util.List;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;
import ru.branetia.autolog.calc.CalcActivity;
import ru.branetia.autolog.stat.StatIncomesActivity;

public class IncomesActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    Button btnAdd;
    Button btnCalc;


    TextView text_titleBox;
    ScrollView mainScrollView;

    RecyclerView recyclerView;
    ArrayList<Income> incomeArrayList;


    /** DBhelper */
    DatabaseHelper sqlHelper;
    SQLiteDatabase db;

    Cursor sprCursor;

    /**
     * Car id read from preferences. 1 stands for the "all cars" entry, so only values above 1 turn
     * on per-car filtering and per-car titles.
     */
    Integer id_car = 1;

    /**
     * Parallel lists: aCar holds display names and aCarId holds the matching _id as strings at the
     * same index, with the "all cars" entry at index 0. Lookups therefore convert id_car with
     * String.valueOf before indexOf.
     */
    List<String> aCar = new ArrayList<>();
    String name_car = "";
    ArrayList aCarId = new ArrayList();
    Cursor recordCursor;

    //иделнтификаторы
    Integer income_last_insert_id = 0;
    /**
     * Together with income_last_insert_id above, this is read from preferences in SelectAllIncomes
     * each time the list is built. Both keys are reset to 0 there, so each stored value takes
     * effect only once.
     */
    Integer income_last_view_id = 0;


    // Идентификатор рекламного блока
    private static final String BLOCK_ID = "R-M-000000-0";
    // Рекламный баннер
    private com.yandex.mobile.ads.AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incomes);
        setTitle(getResources().getString(R.string.rs_incomes));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);


        // Устанавливаем кастомную вью для пункта меню с авто
        MenuItem menuItem_car = navigationView.getMenu().getItem(1);
        // The second drawer item gets a custom action view. Its title is later replaced with the
        // selected car's name.
        menuItem_car.setActionView(R.layout.menu_right_image);

        navigationView.setNavigationItemSelectedListener(this);

        text_titleBox = (TextView) findViewById(R.id.text_title);

        // прокручиваем форму в начало
        mainScrollView = (ScrollView) findViewById(R.id.scroll);
        mainScrollView.smoothScrollTo(0, 0);

        /**
         * Получаем дескриптор базы данных, база также создается при
         * первом создании таблицы
         */
        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        // получаем id автомобиля из настроек
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Falls back to 1, all cars, when no car has been chosen yet.
        id_car = sharedPref.getInt("id_car", id_car);


        /**
         * Получаем список автомобилей
         */
        aCar.add(getResources().getString(R.string.rs_all_cars));
        // Index 0 pairs the "all cars" label with id "1". The query below skips _id 1, so that id
        // is not listed twice.
        aCarId.add("1");

        recordCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY " + "name", null);

        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();

            while (!recordCursor.isAfterLast()) {
                aCar.add(recordCursor.getString(
                        recordCursor.getColumnIndex("name")));
                aCarId.add(recordCursor.getString(
                        recordCursor.getColumnIndex("_id")));

                recordCursor.moveToNext();
            }
        }
        recordCursor.close();
        // Maps the stored id to its name through the parallel lists. For example, aCarId
        // ["1","3","5"] with id_car 5 gives index 2 and that car's name. This relies on id_car
        // being 1 or the id of an existing car.
        name_car = aCar.get(aCarId.indexOf(String.valueOf(id_car)));

        // With a specific car selected, both the header text and the drawer car item show its
        // name; otherwise their defaults stay.
        if(id_car > 1) {
            text_titleBox.setText(name_car);
            navigationView.getMenu().getItem(1).setTitle(name_car);
        }

        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), IncomeEditActivity.class);
                startActivity(intent);
            }
        });

        btnCalc = (Button) findViewById(R.id.btnCalc);
        btnCalc.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        btnCalc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runCalc();
            }
        });



        //Список доходов
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // восстанавливаем значение скроллинга
        Integer savedRecyclerLayoutState = sharedPref.getInt("income_position", 0);
        // Restores the list position saved under income_position, then resets the key to 0, so the
        // position is applied only once.
        recyclerView.scrollToPosition(savedRecyclerLayoutState);

        // чистим предыдущий скроллинг
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("income_position", 0);
        editor.commit();

        setIncomeListAdapter();


        // Инициализация рекламы
        if (getResources().getString(R.string.isReklamaVisible).equals("yes")) {
            mAdView = (com.yandex.mobile.ads.AdView) findViewById(R.id.banner_view);
            mAdView.setBlockId(BLOCK_ID);
            mAdView.setAdSize(com.yandex.mobile.ads.AdSize.BANNER_320x50);

            // Создание запроса рекламы
            final AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.setAdEventListener(new AdEventListener.SimpleAdEventListener() {
                @Override
                public void onAdLoaded() {
                }
            });

            mAdView.loadAd(adRequest);

        }

    }



    /**
     * Rebuilds the list from the database and replaces the adapter, so every call runs the queries
     * in SelectAllIncomes again.
     */
    private void setIncomeListAdapter(){
        incomeArrayList = SelectAllIncomes();

        IncomeAdapter adapter = new IncomeAdapter(incomeArrayList, this);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Returns the incomes to show. If preferences hold a just-inserted id, that row is fetched
     * alone and placed at index 0. All other rows follow, sorted by d_begin descending and
     * filtered by id_car when it is above 1. Example: insert id 42 and id_car 3 give row 42 first,
     * then the rows with _id != 42 and id_car = 3. The pinned row is not filtered by car.
     */
    public ArrayList<Income> SelectAllIncomes() {
        ArrayList<Income> list = new ArrayList<>();

        // получаем идентификаторы
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        income_last_insert_id = sharedPref.getInt("income_last_insert_id", 0);
        income_last_view_id = sharedPref.getInt("income_last_view_id", 0);

        // чистим идентификатор просматриваемой записи
        editor.putInt("income_last_view_id", 0);
        // The view id is cleared before any query, so a later call reads 0.
        editor.commit();

        String query = "";
        if(income_last_insert_id > 0) {
            // чистим идентификатор вновь добавленной записи
            editor.putInt("income_last_insert_id", 0);
            // Clearing the key before querying means the row is pinned to the top only for this
            // load.
            editor.commit();

            query = "select scars.name as car, scontractors.name as client, incomes.* " +
                    "from incomes " +
                    " left join scars on incomes.id_car=scars._id " +
                    " LEFT JOIN scontractors ON incomes.id_client=scontractors._id " +
                    " WHERE incomes._id=" + income_last_insert_id;
            Cursor cur = db.rawQuery(query, null);

            if (cur.moveToFirst()) {
                do {
                    list.add(cursorToIncome(cur));
                } while (cur.moveToNext());
            }
            cur.close();
        }

        query = "select scars.name as car, scontractors.name as client, incomes.* " +
                "from incomes " +
                " left join scars on incomes.id_car=scars._id " +
                " LEFT JOIN scontractors ON incomes.id_client=scontractors._id ";

        // With no new record the id is 0, so this condition excludes only a row whose _id is 0.
        String query_where = " WHERE incomes._id!=" + income_last_insert_id;

        if(id_car > 1) {
            query_where = query_where + " AND incomes.id_car=" + id_car + " ";
        }

        query = query + query_where + " ORDER BY incomes.d_begin DESC";

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {

                Income item = cursorToIncome(cursor);

                list.add(item);
            } while (cursor.moveToNext());
        }

        return list;
    }


    /**
     * Maps the current cursor row to an Income. The car and client columns come from the aliases
     * given to the joined scars and scontractors names, so both queries above must keep those
     * aliases. getColumnIndexOrThrow throws IllegalArgumentException when a column is missing.
     */
    private Income cursorToIncome(Cursor cursor) {

        Income item = new Income();

        // _id is read as a long and narrowed to int.
        item.setId((int) cursor.getLong(cursor
                .getColumnIndexOrThrow("_id")));

        item.setD_begin(cursor.getString(cursor
                .getColumnIndexOrThrow("d_begin")));

        item.setProbeg_begin(cursor.getInt(cursor
                .getColumnIndexOrThrow("probeg_begin")));

        item.setCost(cursor.getInt(cursor
                .getColumnIndexOrThrow("cost")));

        item.setClient(cursor.getString(cursor
                .getColumnIndexOrThrow("client")));

        item.setCar(cursor.getString(cursor
                .getColumnIndexOrThrow("car")));

        item.setD_end(cursor.getString(cursor
                .getColumnIndexOrThrow("d_end")));

        item.setProbeg_end(cursor.getInt(cursor
                .getColumnIndexOrThrow("probeg_end")));

        return item;
    }




    /**
     * Запускаем калькулятор трат и доходов
     * */
    public void runCalc() {

        // The second argument passes the label "IncomesActivity" to CalcActivity.newIntent.
        startActivity(CalcActivity.newIntent(IncomesActivity.this, "IncomesActivity"));

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu;
        getMenuInflater().inflate(R.menu.menu_incomes, menu);

        // Items with ids 1, 2, 3 and 7 are added in code after the XML menu is inflated.
        // onOptionsItemSelected dispatches on these same numbers, so both places must change
        // together.
        menu.add(0, 1, 1, getResources().getString(R.string.rs_select_car));
        menu.add(0, 2, 2, getResources().getString(R.string.rs_calc_trip));
        menu.add(0, 3, 3, getResources().getString(R.string.rs_stat_per_month));
        menu.add(0, 7, 7, getResources().getString(R.string.rs_home));

        return true;
    }


    /**
     * Переход по меню
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final Integer id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(), IncomeEditActivity.class));
            return true;

        } else if (id == 1) {

            // центрируем список автомобилей на текущем выбранном элементе
            int listPosition = aCarId.indexOf(String.valueOf(id_car));

            AlertDialog.Builder ad;
            final String[] cars = aCar.toArray(new String[aCar.size()]);

            ad = new AlertDialog.Builder(this);
            ad.setTitle(getResources().getString(R.string.rs_select_car)); // заголовок

            // The dialog preselects listPosition, the current car's index. Tapping an item stores
            // the matching id from aCarId through clearCarPrefs, commits it, and starts a new
            // IncomesActivity, so onCreate reloads the names, title and list for that car. For
            // example, which 0 selects id 1, all cars.
            ad.setSingleChoiceItems(cars, listPosition, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    SharedPreferences sharedPref = getSharedPreferences(
                            getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    BaseActivity.clearCarPrefs(editor, Integer.valueOf(aCarId.get(which).toString()));
                    editor.commit();

                    Intent intent = new Intent(getApplicationContext(), IncomesActivity.class);
                    startActivity(intent);
                }
            });

            ad.setNegativeButton(getResources().getString(R.string.rs_cancel), null); // кнопка отмены
            AlertDialog alert = ad.create();
            alert.show();
            return true;

            // Калькулятор
        } else if (id == 2) {
            runCalc();

            // Статистика по доходам
        } else if (id == 3) {

            // id_car is passed as a string, where 1 means all cars.
            startActivity(StatIncomesActivity.newIntent(IncomesActivity.this, Integer.toString(id_car), "IncomesActivity"));
            return true;

        } else if (id == 7) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            return true;
        }


        return super.onOptionsItemSelected(item);

    }

    
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. Otherwise it opens MainActivity instead of using the
        // default back behaviour.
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

        // Пока закрываем приложение
        if (id == R.id.nav_exit) {
            // finishAffinity finishes this activity and the activities below it in the task that
            // share its affinity.
            finishAffinity();
            return true;
        }

        // Every other drawer item is handed to Nav with this activity as its context. The handler
        // returns true in all cases.
        nav.navigationItemSelected(id, IncomesActivity.this);

        return true;
    }


}
