package ru.branetia.autolog.stat;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;

public class StatConsumsActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    DatabaseHelper sqlHelper;
    /**
     * Opened in onCreate and again in InitializeInitialData, which closes it when done;
     * fillContent and getProbegInfo are called only inside that window.
     */
    SQLiteDatabase db;

    /**
     * Доступные автомобили
     */
    List<String> aCar  = new ArrayList<String>();
    /**
     * ID доступных автомобилей
     */
    ArrayList aCarId = new ArrayList();
    /**
     * ID текущего автомобиля
     */
    Integer id_car = 1;
    String car_filter;
    /**
     * Stays empty unless a car with id above 1 is chosen; it is shown as the title and as the
     * drawer label.
     */
    String name_car = "";

    /**
     * Доступные периоды
     */
    List<String> aPeriods = new ArrayList<String>();
    /**
     * Keys parallel to aPeriods by position; the key, not the label, is saved as
     * stat_consums_period and matched when the filters are built.
     */
    List<String> aPeriodsId = new ArrayList<String>();
    /**
     * Saved period key, defaulting to all, which adds no date filter.
     */
    String stat_consums_period;

    /**
     * Year and 0-based Calendar month of the period start, set while the filters are built.
     */
    int myYear;
    int myMonth;
    int myDay;
    /**
     * Starts with WHERE so query text can append AND clauses straight after it; stays empty when
     * no car is chosen.
     */
    String car_filterExpr  = "";
    /**
     * Date clauses, each starting with AND, or empty for the all period; getProbegInfo rewrites
     * the consums form for each table's date column.
     */
    String consum_period_filterExpr = "";
    String fuels_period_filterExpr = "";

    /**
     * Cursor shared by InitializeInitialData and fillContent; each use closes it.
     */
    Cursor recordCursor;

    private TableLayout contentTable;
    private TableLayout contentHeaderTable;
    /**
     * Rows for the table: row 0 is the header, then the data rows, then a totals row; the last
     * entry of each row is an _id that is not displayed. It is built by fillContent.
     */
    ArrayList<String[]> content;
    LinearLayout block_title;
    TextView text_titleBox;
    ImageButton periodButton;
    TextView info_date_deltaBox;
    TextView info_probeg_deltaBox;
    TextView info_rub_per_kmBox;

    Integer probeg_delta;
    /**
     * Sum of the row costs, added to by fillContent and read afterwards for cost per distance; it
     * restarts at 0 because recreate builds a new instance.
     */
    Integer s_cost_total = 0;
    Integer s_cost = 0;
    /**
     * Mileage bounds for the period; their difference is the distance shown.
     */
    Integer probeg_max = 0;
    Integer probeg_min = 0;

    Typeface font;

    /**
     * Views are looked up before InitializeInitialData runs because it writes the period, mileage
     * and cost texts into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_consums);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The second drawer item gets an extra action view and, when a car is set, the car's name
        // as its title.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);

        navigationView.setNavigationItemSelectedListener(this);

        block_title     = (LinearLayout) findViewById(R.id.block_title);
        text_titleBox   = (TextView) findViewById(R.id.text_title);
        info_date_deltaBox = (TextView) findViewById(R.id.info_date_delta);
        // Tapping the period text or its button opens the same period picker.
        info_date_deltaBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                periodDialog();
            }
        });
        // Cleared so the boxes stay blank when InitializeInitialData leaves them unset, as it does
        // when no car is set or a value is not positive.
        info_date_deltaBox.setText("");
        periodButton = (ImageButton) findViewById(R.id.period_button);
        periodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                periodDialog();
            }
        });
        info_probeg_deltaBox = (TextView) findViewById(R.id.info_probeg_delta);
        info_probeg_deltaBox.setText("");

        info_rub_per_kmBox = (TextView) findViewById(R.id.info_rub_per_km);
        info_rub_per_kmBox.setText("");

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        InitializeInitialData();

        // Without a saved id, id_car stays 1; only ids above 1 count as cars, matching the scars
        // query, so 1 or less means no car.
        if (id_car > 1) {
            text_titleBox.setText(name_car);
            navigationView.getMenu().getItem(1).setTitle(name_car);
            //Вызов populate():
            //отметим вспомогательную таблицу заголовка
            contentHeaderTable = (TableLayout) findViewById(R.id.contentTableHeader);
            //единственная таблица, в которой и заголовки и данные:
            contentTable       = (TableLayout) findViewById(R.id.contentTable);
            //заполняем первыми данными:
            PopulateMainTable(content);
        } else {
            // Without a car, the title block is hidden and the picker opens; choosing a car
            // triggers recreate, which runs onCreate again.
            block_title.setVisibility(View.GONE);
            //Выбор автомобиля
            selectCar();
        }
    }

    /**
     * Инициализация данных
     */
    @SuppressLint("ApplySharedPref")
    protected void InitializeInitialData() {
        // The five labels and their keys are added in the same order, so one index links a label
        // to its key in both the picker and the lookups.
        aPeriods.add(getResources().getString(R.string.rs_month_current));
        aPeriodsId.add("curr_month");

        aPeriods.add(getResources().getString(R.string.rs_month_prev));
        aPeriodsId.add("prev_month");

        aPeriods.add(getResources().getString(R.string.rs_year_current));
        aPeriodsId.add("curr_year");

        aPeriods.add(getResources().getString(R.string.rs_year_prev));
        aPeriodsId.add("prev_year");

        aPeriods.add(getResources().getString(R.string.rs_all_time));
        aPeriodsId.add("all");

        String prefs = getString(R.string.preference_file_key);
        SharedPreferences sp = getSharedPreferences(prefs, MODE_PRIVATE);
        // The field's current value, 1, is the default when no car has been saved.
        id_car = sp.getInt("id_car", id_car);
        car_filter = Integer.toString(id_car);
        stat_consums_period = sp.getString ("stat_consums_period", "all");

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getReadableDatabase();
        // Only cars with _id above 1 are listed, ordered by name; ids are read as strings, so
        // later lookups use String.valueOf.
        recordCursor= db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);
        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {
                aCar.add(recordCursor.getString(recordCursor.getColumnIndex("name")));
                aCarId.add(recordCursor.getString(recordCursor.getColumnIndex("_id")));
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();

        // With no car chosen, nothing can be filtered or counted, so the connection is closed and
        // setup stops here.
        if (id_car <= 1) {
            db.close();
            return;
        }
        // aCar and aCarId were filled in the same loop, so the id's index in aCarId gives the
        // car's name in aCar.
        name_car = aCar.get(aCarId.indexOf(String.valueOf(id_car)));
        car_filterExpr = " WHERE id_car="+id_car+" ";

        // The saved key's position in aPeriodsId gives the label shown in the period text below.
        String stat_consums_periodName = aPeriods.get(aPeriodsId.indexOf(stat_consums_period));
        if (!stat_consums_period.equals("all")) {
            Calendar cal = Calendar.getInstance();
            // Example: with Calendar month index 2, the month becomes 03 after adding 1 and
            // padding, and SQLite substr from 0 with length 8 takes the first seven characters of
            // the date to compare with year/03.
            if (stat_consums_period.equals("curr_month")) {
                myYear  = cal.get(Calendar.YEAR);
                myMonth = cal.get(Calendar.MONTH);
                myDay   = 1;
                fuels_period_filterExpr  = " AND substr(d_fuel,0, 8)=\""+myYear+"/"+String.format("%02d", myMonth+1)+"\"";
                consum_period_filterExpr = " AND substr(d_consum,0, 8)=\""+myYear+"/"+String.format("%02d", myMonth+1)+"\"";
            }
            if (stat_consums_period.equals("prev_month")) {
                // Calendar.add also rolls the year back, so stepping back from the first month
                // gives the last month of the year before.
                cal.add(Calendar.MONTH, -1);
                myYear  = cal.get(Calendar.YEAR);
                myMonth = cal.get(Calendar.MONTH);
                myDay   = 1;
                fuels_period_filterExpr  = " AND substr(d_fuel,0, 8)=\""+myYear+"/"+String.format("%02d", myMonth+1)+"\"";
                consum_period_filterExpr = " AND substr(d_consum,0, 8)=\""+myYear+"/"+String.format("%02d", myMonth+1)+"\"";
            }
            if (stat_consums_period.equals("curr_year")) {
                myYear  = cal.get(Calendar.YEAR);
                myMonth = 0;
                myDay   = 1;
                // substr from 0 with length 5 takes the first four characters, the year.
                fuels_period_filterExpr  = " AND substr(d_fuel,0, 5)=\""+myYear+"\"";
                consum_period_filterExpr = " AND substr(d_consum,0, 5)=\""+myYear+"\"";
            }
            if (stat_consums_period.equals("prev_year")) {
                cal.add(Calendar.YEAR, -1);
                myYear  = cal.get(Calendar.YEAR);
                myMonth = 0;
                myDay   = 1;
                fuels_period_filterExpr  = " AND substr(d_fuel,0, 5)=\""+myYear+"\"";
                consum_period_filterExpr = " AND substr(d_consum,0, 5)=\""+myYear+"\"";
            }
        }
        // Must run before the cost line below, because fillContent is where s_cost_total is
        // summed; in this class it does nothing, so the cost line stays blank.
        fillContent();

        //по данному автомобилю посчитаем пробег:
        getCurrProbegInfo(id_car);

        // For periods that end now (all, the current month, the current year), the top of the
        // range is currentProbeg, read after the getCurrProbegInfo call above; past periods use
        // the highest mileage recorded within the period.
        if (stat_consums_period.equals("all") || stat_consums_period.equals("curr_month") || stat_consums_period.equals("curr_year")) {
            probeg_max  = currentProbeg;
        } else {
            probeg_max  = getProbegInfo(id_car, "DESC",consum_period_filterExpr);
        }
        // The trailing space in "ASC " is needed: getProbegInfo compares sortOrder with exactly
        // that string to choose the minimum rule.
        probeg_min      = getProbegInfo(id_car, "ASC ",consum_period_filterExpr);

        // Example: records at 41,000 and 43,500 give a distance of 2,500; a distance of 0 or less
        // leaves the mileage and cost texts blank.
        probeg_delta = probeg_max - probeg_min;
        info_date_deltaBox.setText(Html.fromHtml(getResources().getString(R.string.rs_consums)+": <b>"+stat_consums_periodName+"</b>"));
        if (probeg_delta>0) {
            info_probeg_deltaBox.setText( Html.fromHtml(getResources().getString(R.string.rs_probeg)+": <b>" + String.format("%,d", probeg_delta)+"</b> <small>" + getResources().getString(R.string.rs_ei_distance)+"</small>") );
        }
        // Integer division truncates: 9,000 in costs over a distance of 2,500 shows 3. The
        // s_cost_total check skips the line when fillContent found no costs.
        if (probeg_delta>0 && s_cost_total>0) {
            info_rub_per_kmBox.setText( Html.fromHtml(getResources().getString(R.string.rs_trip_cost)+": <b>"+String.format("%,d", s_cost_total / probeg_delta) + "</b> <small>" + getResources().getString(R.string.rs_ei_currency_per_distance) + "</small>") );
        }
        // Closed once content and mileage are read; PopulateMainTable later works only from
        // content.
        db.close();
    }

    /**
     * Доп информация
     */
    public int getProbegInfo(Integer car_id, String sortOrder, String period_filter) {
        // A value of 0 means no mileage has been found yet, so when sorting ascending the first
        // positive mileage from any table replaces it.
        Integer probeg_value = 0;

        // period_filter is written for consums.d_consum, so each table gets a copy with that
        // column replaced by its own date column; an empty filter leaves all four additions empty.
        String add_rquestFuel = "";
        if (!period_filter.isEmpty()) {
            add_rquestFuel = period_filter.replace("d_consum","d_fuel");
        }
        // fuels is queried first and its value becomes the starting point; only positive mileages
        // count, and LIMIT keeps the single extreme row for sortOrder.
        Cursor recordCursor = db.rawQuery("SELECT d_fuel, probeg from fuels  WHERE id_car="+car_id+"  AND cast(probeg as numeric) > 0"+add_rquestFuel+" ORDER BY cast(probeg as numeric) "+sortOrder+" LIMIT 0,1", null);
        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            probeg_value = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
        }
        recordCursor.close();

        String add_rquestConsums = add_rquestFuel;
        if (!period_filter.isEmpty()) {
            add_rquestConsums = period_filter;
        }
        recordCursor = db.rawQuery("SELECT d_consum, probeg from consums  WHERE id_car="+car_id+"  AND cast(probeg as numeric) > 0"+add_rquestConsums+" ORDER BY cast(probeg as numeric) "+sortOrder+" LIMIT 0,1", null);
        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            // For the minimum, 0 means nothing found yet, so any value replaces it, and after that
            // the smaller value wins; any sortOrder other than "ASC " keeps the larger value.
            if (sortOrder.equals("ASC ")) {
                if (probeg_value == 0 || recordCursor.getInt(recordCursor.getColumnIndex("probeg"))<probeg_value) {
                    probeg_value = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
                }
            } else {
                if (recordCursor.getInt(recordCursor.getColumnIndex("probeg"))>probeg_value) {
                    probeg_value = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
                }
            }
        }
        recordCursor.close();


        String add_rquestOils = add_rquestFuel;
        if (!period_filter.isEmpty()) {
            add_rquestOils = period_filter.replace("d_consum","d_operation");
        }
        recordCursor = db.rawQuery("SELECT d_operation, probeg, operation from oils  WHERE id_car="+car_id+"  AND cast(probeg as numeric) > 0"+add_rquestOils+" ORDER BY cast(probeg as numeric) "+sortOrder+" LIMIT 0,1", null);
        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            if (sortOrder.equals("ASC ")) {
                if (probeg_value == 0 || recordCursor.getInt(recordCursor.getColumnIndex("probeg"))<probeg_value) {
                    probeg_value = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
                }
            } else {
                if (recordCursor.getInt(recordCursor.getColumnIndex("probeg"))>probeg_value) {
                    probeg_value = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
                }
            }
        }
        recordCursor.close();


        String add_rquestTodo = add_rquestFuel;
        if (!period_filter.isEmpty()) {
            add_rquestTodo = period_filter.replace("d_consum","d_end");
        }
        recordCursor = db.rawQuery("SELECT d_end, probeg_end from todo  WHERE id_car="+car_id+"  AND cast(probeg_end as numeric) > 0"+add_rquestTodo+" ORDER BY cast(probeg_end as numeric) "+sortOrder+" LIMIT 0,1", null);
        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            if (sortOrder.equals("ASC ")) {
                if (probeg_value == 0 || recordCursor.getInt(recordCursor.getColumnIndex("probeg_end"))<probeg_value) {
                    probeg_value = recordCursor.getInt(recordCursor.getColumnIndex("probeg_end"));
                }
            } else {
                if (recordCursor.getInt(recordCursor.getColumnIndex("probeg_end"))>probeg_value) {
                    probeg_value = recordCursor.getInt(recordCursor.getColumnIndex("probeg_end"));
                }
            }
        }
        recordCursor.close();

        return probeg_value;
    }

    /**
     * Заполняет контент
    */
    public void fillContent(){}
    /**
     * Adds one TableRow per entry of arrays to contentTable; contentHeaderTable only gets its
     * background here. onCreate looks up both tables just before calling this method.
     */
    protected void PopulateMainTable(ArrayList<String[]> arrays) {
        //Цвет фона таблиц
        contentHeaderTable.setBackgroundResource(R.color.tableBorder);
        contentTable.setBackgroundResource(R.color.tableBorder);

        //Объявляем параметры для строк
        TableLayout.LayoutParams rowParams= new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        //Значения выставим исходя из нужных нам отсупов
        rowParams.setMargins(0,0,0,0);

        //В цикле по нашему массиву объявляем и добавляем строки с содержанием
        for (int i = 0; i < arrays.size(); i++) {
            // Создаем новую строку и задаем все атрибуты
            TableRow tableRow = new TableRow(this);
            tableRow.setBackgroundResource(R.color.tableRows);
            // One rowParams object is shared by every row.
            tableRow.setLayoutParams(rowParams);

            //Добавляем колонки с содержанием в строку
            //По нашему массиву проходимся по длинне нулевой строки без последней колонки (_id)
            for (int currentColumn = 0; currentColumn < arrays.get(0).length-1; currentColumn++) {
                // The column count comes from row 0, the header, and the last column, the _id, is
                // skipped. Row 0 is bold, and so is the last row when there is more than one: with
                // a header, two data rows and a total, rows 0 and 3 are bold.
                TextView textView = new TextView(this);
                textView.setBackgroundResource(R.color.tableRows);
                textView.setBackgroundResource(R.drawable.cell_shape);
                //Задаем свойства для отображаемого текса
                textView.setTextColor(getResources().getColor(R.color.textBlack));
                textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                //Заголовок и итоговая строка жирным, остальные обычным
                if (i == 0 || (arrays.size() > 1 && i == arrays.size()-1)) textView.setTypeface(font, Typeface.BOLD);
                else textView.setTypeface(font, Typeface.NORMAL);
                //вывод первой колонки
                if (currentColumn == 0) {
                    // выравниваем текст влево
                    textView.setGravity(Gravity.LEFT);
                } else {

                    // выравниваем текст вправо
                    textView.setGravity(Gravity.RIGHT);
                }
                //setPadding in pixels
                textView.setPadding(20, 5, 20, 5);
                textView.setText(arrays.get(i)[currentColumn]);
                textView.setMaxLines(1);//обрезание
                tableRow.addView(textView);
            }

            //Добавляем созданую строку в таблицу:
            contentTable.addView(tableRow);
        }
    }


    /**
     * Lists cars by name with the current one checked; indexOf returns -1 when id_car is not among
     * them, which leaves nothing checked.
     */
    public void selectCar() {
        int id_car_key = aCarId.indexOf(String.valueOf(id_car));
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(getResources().getString(R.string.rs_select_car));

        String[] pushes =  aCar.toArray(new String[aCar.size()]);
        bld.setSingleChoiceItems ( pushes, id_car_key, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String prefs = getString(R.string.preference_file_key);
                SharedPreferences sp = getSharedPreferences(prefs, MODE_PRIVATE);
                SharedPreferences.Editor spEditor = sp.edit();
                // The chosen position maps to the car id through aCarId, which is parsed back to
                // an integer for clearCarPrefs.
                BaseActivity.clearCarPrefs(spEditor, Integer.valueOf(aCarId.get(which).toString()));
                // commit writes synchronously, so the choice is saved before recreate reads it
                // again in InitializeInitialData.
                spEditor.commit();
                dialog.dismiss();
                recreate();
            }
        });
        bld.setNegativeButton(getResources().getString(R.string.rs_cancel), null);
        AlertDialog dialog = bld.create();
        dialog.show();
    }

    public void periodDialog() {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        // Items follow the order of aPeriods, so which indexes the matching key in aPeriodsId.
        String[] pushes =  aPeriods.toArray(new String[aPeriods.size()]);
        bld.setItems ( pushes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String prefs = getString(R.string.preference_file_key);
                SharedPreferences sp = getSharedPreferences(prefs, MODE_PRIVATE);
                SharedPreferences.Editor spEditor = sp.edit();
                spEditor.putString("stat_consums_period", aPeriodsId.get(which).toString());
                spEditor.commit();
                // Recreating rebuilds every list and filter from preferences, and totals such as
                // s_cost_total restart at 0 in the new instance.
                recreate();
            }
        });
        AlertDialog dialog = bld.create();
        //Дополнительно:
        ListView listView = dialog.getListView();
        // Rows are separated by 2-pixel lines in the table border color.
        ColorDrawable border = new ColorDrawable(getResources().getColor(R.color.tableBorder));
        listView.setDivider(border);
        listView.setDividerHeight(2);

        dialog.show();
    }

    /**
     * Only item 1, the car picker, is added here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add options menu
        menu.add(0, 1, 1, getResources().getString(R.string.rs_select_car));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_back) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == 1) {
            selectCar();
            return true;
        }
        // Ids 2 to 7 open other statistics screens for the current car; id 2 looks up the car id
        // in aCarId, which gives the same string as id_car.
        if (id == 2) {
            int id_car_key = aCarId.indexOf(String.valueOf(id_car));
            Intent intent = StatFuelsActivity.newIntent(getApplicationContext(), aCarId.get(id_car_key).toString(), "MainActivity");
            startActivity(intent);
        }
        else if (id == 3) {
            Intent intent = new Intent(getApplicationContext(), StatFuelsBrandsActivity.class);
            startActivity(intent);
        }
        else if (id == 4) {
            Intent intent = new Intent(getApplicationContext(), StatConsumsGroupsActivity.class);
            startActivity(intent);
        }
        else if (id == 5) {
            Intent intent = new Intent(getApplicationContext(), StatConsumsContractorsActivity.class);
            startActivity(intent);
        }
        else if (id == 6) {
            Intent intent = StatConsumsMonthActivity.newIntent(getApplicationContext(), Integer.toString(id_car), "MainActivity");
            startActivity(intent);
        }
        else if (id == 7) {
            Intent intent = StatConsumsMonthGraphActivity.newIntent(getApplicationContext(), Integer.toString(id_car), "MainActivity");
            startActivity(intent);
        }
        // Every item not returned above reaches the superclass, including ids 2 to 7 after they
        // start their screens.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; otherwise it starts MainActivity instead of finishing
        // this screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Nav nav = new Nav();
        // Exit finishes every activity in this task's affinity; any other item is passed to Nav
        // with this activity, and both paths report the item as handled.
        if (id == R.id.nav_exit) {
            finishAffinity();
            return true;
        } else {
            nav.navigationItemSelected(id, this);
            return true;
        }

    }
}
