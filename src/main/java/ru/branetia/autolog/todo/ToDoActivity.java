package ru.branetia.autolog.todo;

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
import android.text.Html;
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

public class ToDoActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Block id handed to the banner view in onCreate.
     */
    private static final String BLOCK_ID = "YOUR_YANDEX_BLOCK_ID";

    TextView text_titleBox;
    TextView probeg_currentBox;
    ScrollView mainScrollView;
    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    Cursor recordCursor;
    Cursor sprCursor;
    /**
     * Parallel with aPrioritetId: the same index pairs a display name with its id string. Index 0
     * is the synthetic all-priorities entry with id "1".
     */
    ArrayList aPrioritet = new ArrayList();
    ArrayList aPrioritetId = new ArrayList();
    /**
     * Parallel with aStatusId; index 0 is all tasks (id "0") and index 1 is unfinished (id "1"),
     * followed by rows from stodo_status.
     */
    ArrayList aStatus = new ArrayList();
    ArrayList aStatusId = new ArrayList();
    /**
     * Parallel with aCarId; index 0 is the all-cars label with id "1". Ids are stored as strings,
     * so lookups use String.valueOf(id_car).
     */
    List <String> aCar = new ArrayList<>();
    ArrayList aCarId = new ArrayList();
    /**
     * 1 stands for all cars; any value above 1 restricts the list to that car. The value is
     * replaced by the saved preference in onCreate.
     */
    Integer id_car = 1;
    String name_car = "";
    ArrayAdapter<String> adapterPrioritetFilter;
    ArrayAdapter<String> adapterStatusFilter;
    RecyclerView recyclerView;
    ArrayList<ToDo> todoArrayList;
    Button btnAdd;
    Spinner prioritetFilterBox;
    Spinner statusFilterBox;
    /**
     * "1" means no priority filter. For status, "1" means unfinished (id_status < 4), "0" means
     * all, and any other value is an exact id_status. Both values are concatenated into SQL in
     * SelectAllToDo.
     */
    String prioritetFilter = "1";
    String statusFilter = "1";

    /**
     * A spinner reports a selection once after its adapter and initial position are set. These
     * flags swallow that first callback so the activity does not restart itself immediately.
     */
    Integer isInitPrioritetFilterBox = 1;
    Integer isInitStatusFilterBox = 1;

    private AdView mAdView;
    /**
     * Loaded from preferences in SelectAllToDo. A positive insert id makes that task appear at the
     * top of the list.
     */
    Integer todo_last_insert_id = 0;
    Integer todo_last_view_id = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_do);

        setTitle(getResources().getString(R.string.rs_todos));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Menu item 1 gets an image action view here, and its title is replaced by the car name
        // further down when a single car is selected.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        text_titleBox = (TextView) findViewById(R.id.text_title);
        probeg_currentBox = (TextView) findViewById(R.id.probeg_current);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        // A writable database kept in a field for the activity's lifetime; the list and lookup
        // methods query it, so it must be opened before getPrioritetList, getStatusList and
        // SelectAllToDo.
        db = sqlHelper.getWritableDatabase();

        mainScrollView = (ScrollView)findViewById(R.id.scroll);
        mainScrollView.smoothScrollTo(0,0);

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        id_car = sharedPref.getInt("id_car", id_car);
        prioritetFilter = sharedPref.getString("todo_prioritet_filter", prioritetFilter);
        statusFilter = sharedPref.getString("todo_status_filter", statusFilter);

        // The synthetic first car entry uses id "1", the same value that id_car defaults to for
        // all cars.
        aCar.add(getResources().getString(R.string.rs_all_cars));
        aCarId.add("1");

        getPrioritetList();
        prioritetFilterBox = (Spinner) findViewById(R.id.prioritet);
        adapterPrioritetFilter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, aPrioritet);
        adapterPrioritetFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prioritetFilterBox.setAdapter(adapterPrioritetFilter);
        // The saved id string is looked up in aPrioritetId, so the spinner opens on the position
        // of the filter that was last chosen.
        int prioritetFilterSelectedNum = aPrioritetId.indexOf(prioritetFilter);
        prioritetFilterBox.setSelection(prioritetFilterSelectedNum);
        prioritetFilterBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected id is written with commit, which writes synchronously, before the
                // activity restarts, so the new instance reads the new filter in onCreate.
                if (isInitPrioritetFilterBox == 0) {
                    prioritetFilter = (String) aPrioritetId.get(prioritetFilterBox.getSelectedItemPosition());
                    Intent intent = new Intent(getApplicationContext(), ToDoActivity.class);
                    SharedPreferences sharedPref = ToDoActivity.this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("todo_prioritet_filter", prioritetFilter);
                    editor.commit();
                    startActivity(intent);
                } else
                    isInitPrioritetFilterBox = 0;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        getStatusList();
        statusFilterBox = (Spinner) findViewById(R.id.status);
        adapterStatusFilter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, aStatus);
        adapterStatusFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusFilterBox.setAdapter(adapterStatusFilter);
        int statusFilterSelectedNum = aStatusId.indexOf(statusFilter);
        statusFilterBox.setSelection(statusFilterSelectedNum);
        statusFilterBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isInitStatusFilterBox == 0) {
                    statusFilter = (String) aStatusId.get(statusFilterBox.getSelectedItemPosition());
                    Intent intent = new Intent(getApplicationContext(), ToDoActivity.class);
                    SharedPreferences sharedPref = ToDoActivity.this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("todo_status_filter", statusFilter);
                    editor.commit();
                    startActivity(intent);
                } else
                    isInitStatusFilterBox = 0;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Заполняем списки
        String sql = "SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name";
        recordCursor = db.rawQuery(sql, null);
        if ((recordCursor != null) && (recordCursor.getCount() > 0)) {
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {
                aCar.add(recordCursor.getString(recordCursor.getColumnIndex("name")));
                aCarId.add(recordCursor.getString(recordCursor.getColumnIndex("_id")));
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();
        // The saved car id is mapped to its label, for example id 1 maps to index 0, the all-cars
        // text. The header and the menu title change only for a specific car.
        int selectedNum = aCarId.indexOf(String.valueOf(id_car));
        name_car = aCar.get(selectedNum);
        if (id_car > 1) {
            text_titleBox.setText(name_car);
            navigationView.getMenu().getItem(1).setTitle(name_car);
        }

        btnAdd = (Button)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ToDoEditActivity.class);
                startActivity(intent);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

//восстанавливаем позицию прокрутки
        Integer todo_position = sharedPref.getInt("todo_position", 0);
        recyclerView.scrollToPosition(todo_position);
//и сразу же обнуляем
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("todo_position", 0);
        editor.commit();

        // Must run after the car id and both filters have been loaded, because SelectAllToDo
        // builds its WHERE clause from them.
        setToDoListAdapter();

        getCurrentProbeg();

        // Получение объявления.
        if (getResources().getString(R.string.isReklamaVisible).equals("yes")) {
            mAdView = (AdView) findViewById(R.id.banner_view);
            mAdView.setBlockId(BLOCK_ID);
            mAdView.setAdSize(AdSize.BANNER_320x50);
            final AdRequest adRequest = new AdRequest.Builder().build();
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
        getMenuInflater().inflate(R.menu.menu_to_do, menu);
        // Item ids 1 and 7 are assigned here in code, and onOptionsItemSelected compares against
        // these literal values.
        menu.add(0, 1, 1, getResources().getString(R.string.rs_select_car));
        menu.add(0, 7, 7, getResources().getString(R.string.rs_home));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), ToDoEditActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == 1) {//Выбор автомобиля
            // Preselects the current car in the single-choice dialog. Picking an entry passes that
            // car's id, parsed from its string in aCarId, to clearCarPrefs, commits, and restarts
            // this activity.
            int selectedNum = aCarId.indexOf(String.valueOf(id_car));
            AlertDialog.Builder selectCarDialog = new AlertDialog.Builder(this);
            selectCarDialog.setTitle(getResources().getString(R.string.rs_select_car));
            selectCarDialog.setSingleChoiceItems(aCar.toArray(new String[aCar.size()]), selectedNum, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPref = ToDoActivity.this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    clearCarPrefs(editor, Integer.valueOf(aCarId.get(which).toString()));
                    editor.commit();
                    Intent intent = new Intent(getApplicationContext(), ToDoActivity.class);
                    startActivity(intent);
                }
            });
            selectCarDialog.setNegativeButton(getResources().getString(R.string.rs_cancel), null);
            selectCarDialog.create().show();
            return true;
        }

        if (id == 7) {//Перейти на главную
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the drawer if it is open; otherwise it starts MainActivity instead of passing the
     * event to the default back handling.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    //ToDo
    private void setToDoListAdapter() {
        // Replaces the adapter with a freshly queried list; the adapter receives both the list and
        // this activity.
        todoArrayList = SelectAllToDo();
        ToDoAdapter objAdapter = new ToDoAdapter(todoArrayList, ToDoActivity.this);
        recyclerView.setAdapter(objAdapter);
    }

    // Метод возвращает список задач
    public ArrayList<ToDo> SelectAllToDo(){
        ArrayList<ToDo> todoArrayList = new ArrayList<ToDo>();
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        Cursor cursor;

        todo_last_insert_id = sharedPref.getInt("todo_last_insert_id", 0);
        todo_last_view_id = sharedPref.getInt("todo_last_view_id", 0);

//сбрасываем значение
        editor.putInt("todo_last_view_id", 0);
        editor.commit();

        // The insert id is cleared once it is consumed, so the next build lists tasks in normal
        // order.
        if (todo_last_insert_id > 0) {
            editor.putInt("todo_last_insert_id", 0);
            editor.commit();
//todo_last_insert_id нужно выбрать отдельно что бы он всегда был первым в списке
            String sql = "select  todo._id,  case when id_car > 1 then scars.name else \"\" end as car,  title, stodo_status.name as status, stodo_prioritet.name as prioritet, d_begin, probeg_begin, d_end, probeg_end, id_status, id_prioritet, photo_count,is_expanded  from todo  left join scars on todo.id_car=scars._id  left join stodo_status on todo.id_status=stodo_status._id  left join stodo_prioritet on todo.id_prioritet=stodo_prioritet._id  WHERE todo._id=" + todo_last_insert_id;
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    ToDo cmt = cursorToToDo(cursor);
                    todoArrayList.add(cmt);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        String condition = "";
        if (id_car > 1)
            condition = " WHERE id_car=" + id_car + " ";
        //Приоритет
        if (!prioritetFilter.equals("1")) {
            if (condition.isEmpty())
                condition = " WHERE id_prioritet=" + prioritetFilter + " ";
            else
                condition = condition + " AND id_prioritet=" + prioritetFilter + " ";
        }
        //Статус
        if (statusFilter.equals("1")) {
            if (condition.isEmpty())
                condition = " WHERE id_status < 4 ";
            else
                condition = condition + " AND id_status < 4 ";
        } else if (!statusFilter.equals("0")) {
            if (condition.isEmpty())
                condition = " WHERE id_status=" + statusFilter + " ";
            else
                condition = condition + " AND id_status=" + statusFilter + " ";
        }

//Исключаем последнюю вставку, если она установлена
        if (!condition.isEmpty()) {
            condition = condition + " and ";
        } else {
            condition = " WHERE ";
        }
        condition = condition + " todo._id!=" + todo_last_insert_id;

        String sql = "select  todo._id,  case when id_car > 1 then scars.name else \"\" end as car,  title, stodo_status.name as status, stodo_prioritet.name as prioritet, d_begin, probeg_begin, d_end, probeg_end, id_status, id_prioritet, photo_count,is_expanded  from todo  left join scars on todo.id_car=scars._id  left join stodo_status on todo.id_status=stodo_status._id  left join stodo_prioritet on todo.id_prioritet=stodo_prioritet._id " + condition + " ORDER BY stodo_prioritet.nsort, todo._id DESC";
        cursor = db.rawQuery(sql, null);

//Если последняя вставка установлена, то она всегда выводится самой первой
        if (cursor.moveToFirst()){
            do{
                ToDo cmt = cursorToToDo(cursor);
                todoArrayList.add(cmt);
            }
            while (cursor.moveToNext());
        }

        return todoArrayList;
    }

    // Метод читает данные из выборки
    private ToDo cursorToToDo(Cursor cursor) {
        ToDo todo = new ToDo();
        todo.setId((int) cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        todo.setCar(cursor.getString(cursor.getColumnIndexOrThrow("car")));
        todo.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        todo.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
        todo.setPrioritet(cursor.getString(cursor.getColumnIndexOrThrow("prioritet")));
        todo.setD_begin(cursor.getString(cursor.getColumnIndexOrThrow("d_begin")));
        todo.setProbeg_begin(cursor.getString(cursor.getColumnIndexOrThrow("probeg_begin")));
        todo.setD_end(cursor.getString(cursor.getColumnIndexOrThrow("d_end")));
        todo.setProbeg_end(cursor.getString(cursor.getColumnIndexOrThrow("probeg_end")));
        todo.setId_status(cursor.getInt(cursor.getColumnIndexOrThrow("id_status")));
        todo.setId_prioritet(cursor.getInt(cursor.getColumnIndexOrThrow("id_prioritet")));
        todo.setPhoto_count(cursor.getInt(cursor.getColumnIndexOrThrow("photo_count")));
        todo.setIs_expanded(cursor.getInt(cursor.getColumnIndexOrThrow("is_expanded")));
        return todo;
    }

    /**
     * Appends to the lists rather than replacing them, so it is meant to run once, in onCreate.
     * Only ids above 1 come from the table, because id "1" is reserved for the all entry that
     * SelectAllToDo treats as no filter.
     */
    public void getPrioritetList() {
        aPrioritet.add(getResources().getString(R.string.rs_importance_all));
        aPrioritetId.add("1");

        String sql = "SELECT _id, name FROM stodo_prioritet WHERE _id > 1 ORDER BY nsort";
        sprCursor = db.rawQuery(sql, null);
        if ((sprCursor != null) && (sprCursor.getCount() > 0)) {
            sprCursor.moveToFirst();
            while (!sprCursor.isAfterLast()) {
                aPrioritet.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                aPrioritetId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                sprCursor.moveToNext();
            }
        }
        sprCursor.close();
    }

    /**
     * Ids "0" and "1" are synthetic: all tasks and unfinished, which SelectAllToDo turns into
     * id_status < 4. Every loaded status except id 4 gets a "  -  " prefix, so those statuses
     * appear indented in the dropdown.
     */
    public void getStatusList() {
        aStatus.add(getResources().getString(R.string.rs_tasks_all));
        aStatusId.add("0");
        aStatus.add(getResources().getString(R.string.rs_unfinished));
        aStatusId.add("1");

        String sql = "SELECT _id, name FROM stodo_status WHERE _id > 1 ORDER BY nsort";
        sprCursor = db.rawQuery(sql, null);
        if ((sprCursor != null) && (sprCursor.getCount() > 0)) {
            sprCursor.moveToFirst();
            while (!sprCursor.isAfterLast()) {
                String tab = "";
                if (sprCursor.getInt(sprCursor.getColumnIndex("_id")) != 4) {
                    tab = "  -  ";
                }
                aStatus.add(tab + sprCursor.getString(sprCursor.getColumnIndex("name")));
                aStatusId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                sprCursor.moveToNext();
            }
        }
        sprCursor.close();
    }

    //==== Выводим информацию по текущему пробегу
    private void getCurrentProbeg() {
        getCurrProbegInfo(id_car);
        if (currentProbeg > 0) {
            String text = "<b>" + String.format("%,d", currentProbeg) + "</b> <small>" + getResources().getString(R.string.rs_ei_distance) + "</small>";
            probeg_currentBox.setText(Html.fromHtml(text));
            probeg_currentBox.setVisibility(View.VISIBLE);
        } else {
            probeg_currentBox.setVisibility(View.GONE);
        }
    }

    //====== Navigation
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // nav_exit is handled here with finishAffinity; every other item is passed to
        // Nav.navigationItemSelected together with this activity.
        Nav nav = new Nav();

        if (id == R.id.nav_exit) {
            this.finishAffinity();
            return true;
        }

        nav.navigationItemSelected(id, ToDoActivity.this);

        return true;
    }

}
