/*
 * Shows a form for creating, editing, copying or deleting one row of the consums table. onCreate
 * opens a single writable database that every method shares, fills the car, group, subgroup and
 * contractor lists from their tables, wires the widgets, and then calls getFieldsFromDatabase to
 * fill the form from the stored row or from defaults. saveFieldsToDatabase turns the widgets into
 * ContentValues, updates or inserts the row, and hands off to goHome, which closes the database
 * and opens the record card or the list. The group and contractor spinners end in entries that
 * open small dialogs for adding, renaming or deleting reference rows, and a ZXing receipt scan can
 * fill the date, sum and contractor.
 */
package ru.branetia.autolog.consums;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;
import ru.branetia.autolog.scan.ScanBillActivity;

/**
 * Each spinner position is turned into a database id through a pair of lists that share the same
 * index. A change that reorders or filters one list of a pair must do the same to the other.
 */
public class ConsumEditActivity extends BaseActivity {

    /**
     * Read from EXTRA_RET_TO. Only the cancel button looks at it: when it is null or empty, cancel
     * goes through goHome; otherwise cancel closes the database and opens MainActivity.
     */
    String ret_to = "";
    public static final String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";
    /**
     * Comes from the "action" extra and defaults to "". The value "copy" changes the title, shows
     * the date in red, hides the delete button, and makes the save insert a new row even though an
     * id was passed.
     */
    String action = "";
    Integer isDialogOpened = 0;

    /**
     * Index 0 of each id list is the blank "not chosen" entry with id 1. For groups, subgroups and
     * contractors the name list also ends with ITEM_DELIMITER and ITEM_ADD, which have no id
     * entries. A name list therefore has two more entries than its id list.
     */
    ArrayList aCars = new ArrayList();
    ArrayList aCarsId =  new ArrayList();
    ArrayList aGroups = new ArrayList();
    ArrayList aGroupsId =  new ArrayList();
    ArrayList aSubGroups = new ArrayList();
    ArrayList aSubGroupsId =  new ArrayList();
    ArrayList aContractors = new ArrayList();
    ArrayList aContractorsId =  new ArrayList();

    ScrollView mainScrollView;
    ImageButton d_consum_button, group_editButton, subgroup_editButton, contractor_editButton;
    /**
     * Holds the fn value taken from a scanned receipt. When it is not empty, saving also stores a
     * link from this fn to the chosen contractor.
     */
    TextView label_d_consum, d_consumBox, fnBox;
    RelativeLayout block_d_consum, block_cost, block_contractor;
    EditText probegBox, notesBox, costBox;
    Spinner carBox, groupBox, subgroupBox, contractorBox, accountBox;

    /**
     * The date is kept as year, zero-based month and day, the form DatePickerDialog expects.
     * myDate is the slash-joined text, e.g. 2021, month index 2, day 7 gives "2021/03/07".
     */
    String myDate;
    int myYear, myMonth, myDay;

    SQLiteDatabase db;
    DatabaseHelper sqlHelper;
    /**
     * These cursor fields are reassigned by each query and closed once that query's rows have been
     * read.
     */
    Cursor recordCursor, sprCursor;
    ArrayAdapter<CharSequence> adapterAccount;
    ArrayAdapter<String> adapterCars, adapterGroups, adapterSubGroups, adapterContractors;
    Button cancelButton, delButton, saveButton, scan_bill_button;

    /**
     * Starts as the incoming record id and is replaced by the new row id after an insert. goHome
     * uses it to choose between the card and the list, deleteDialog deletes by it, menu and back
     * saves pass it, and onCreateOptionsMenu inflates the menu only when it is nonzero.
     */
    Long idForSaveFromMenu = 0L;

    // структура для вставленных через "добавить" записей
    static ArrayList<String> aGroupsInsertedId = new ArrayList<>();
    /**
     * These lists are static, so their ids last as long as the process, across instances of this
     * activity. Ids are stored as strings so that indexOf against the string ids in aGroupsId and
     * aContractorsId can match them.
     */
    static ArrayList<String> aContractorsInsertedId = new ArrayList<>();
    /**
     * A separator entry appended at the end of the group, subgroup and contractor lists. Selecting
     * it in the group or contractor spinner opens the insert dialog, just like ITEM_ADD.
     */
    private static final String ITEM_DELIMITER = "____________";
    /**
     * Set in onCreate from a resource string. It must be set before the get*List methods run,
     * because they append it to the lists.
     */
    private static String ITEM_ADD;

    /**
     * Builds an intent that carries only ret_to. Without "id" and "action" extras, the form opens
     * as a new record.
     */
    public static Intent newIntent(Context packageContext, String ret_to) {
        Intent i = new Intent(packageContext, ConsumEditActivity.class);
        i.putExtra(EXTRA_RET_TO, ret_to);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters: ITEM_ADD and the database are set up before the lists are
        // built, and the lists are built before the adapters that wrap them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consum_edit);

        // For example, if rs_add is "Add", the item reads "+ Add". Listeners compare the selected
        // text against this exact string.
        ITEM_ADD = "+ " + getResources().getString(R.string.rs_add);

        // получаем ret_to
        ret_to = getIntent().getStringExtra(EXTRA_RET_TO);

        // получаем id записи и action из intent
        long id = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getLong returns 0 when the key is missing, and 0 means a new record throughout the
            // class.
            id = extras.getLong("id");
            action = extras.getString("action", "");
        }

        // устанавливаем title формы
        setTitle(getResources().getString(R.string.rs_consum));
        if (action.equals("copy")) setTitle(getResources().getString(R.string.rs_consum_copy));

        // получаем текущую дату
        Calendar c = Calendar.getInstance();
        // Today's date is the picker's starting point and the default date of a new record.
        // getFieldsFromDatabase overwrites it when a row is loaded.
        myYear = c.get(Calendar.YEAR);
        myMonth = c.get(Calendar.MONTH);
        myDay = c.get(Calendar.DAY_OF_MONTH);

        // открываем подключение
        sqlHelper = new DatabaseHelper(getApplicationContext());
        // This one connection is used by every query in the class and is closed only in goHome or
        // in the cancel branch that opens MainActivity.
        db = sqlHelper.getWritableDatabase();

        mainScrollView =  (ScrollView) findViewById(R.id.scroll);

        // кнопка "распознать чек"
        scan_bill_button = (Button) findViewById(R.id.scan_bill);
        scan_bill_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                scanBill();
            }
        });

        // Бложок Автомобиль
        fnBox = (TextView) findViewById(R.id.fn);
        getCarsList();
        carBox = (Spinner) findViewById(R.id.car_spinner);
        // The adapter wraps the aCars list object itself. Changing that list and calling
        // notifyDataSetChanged updates the spinner.
        adapterCars = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, aCars);
        adapterCars.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carBox.setAdapter(adapterCars);

        // Блок Дата и Пробег
        block_d_consum = (RelativeLayout) findViewById(R.id.block_d_consum);
        label_d_consum = (TextView)findViewById(R.id.label_d_consum);
        label_d_consum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDatePicker(d_consumBox);
            }
        });
        d_consumBox = (TextView)findViewById(R.id.d_consum);
        // A copied record keeps the source date in red, as a new record's default date does, until
        // a date is picked, which turns it black.
        if (action.equals("copy")) d_consumBox.setTextColor(Color.parseColor("#FFCC0000"));
        d_consumBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDatePicker(d_consumBox);
            }
        });
        d_consum_button = (ImageButton) findViewById(R.id.d_consum_button);
        d_consum_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDatePicker(d_consumBox);
            }
        });
        probegBox = (EditText)findViewById(R.id.probeg);

        // Блок Группа и Примечание
        getGroupsList();
        groupBox = (Spinner) findViewById(R.id.group);
        adapterGroups = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, aGroups);
        adapterGroups.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupBox.setAdapter(adapterGroups);

        // Position 0 is the blank entry, so it gets no edit button. Picking the delimiter or the
        // add entry, which are the last two positions, opens the insert dialog.
        groupBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // показываем кнопку редактирования
                if (i == 0) {
                    group_editButton.setVisibility(View.GONE);
                } else {
                    group_editButton.setVisibility(View.VISIBLE);
                }

                // запускаем диалог добавления группы
                if (groupBox.getSelectedItem().toString().equals(ITEM_ADD) || groupBox.getSelectedItem().toString().equals(ITEM_DELIMITER)) {
                    // The insert dialog's cancel paths move the selection back to position 0, so
                    // the delimiter or add entry is not left selected.
                    sprGroupsDialog("insert");
                }
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        group_editButton = (ImageButton) findViewById(R.id.group_edit);
        group_editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the rename dialog for the group that is currently selected.
                sprGroupsDialog("update");
            }
        });

        getSubGroupsList();
        subgroupBox = (Spinner) findViewById(R.id.subgroup);

        notesBox = (EditText)findViewById(R.id.notes);

        // Блок Подрядчик и Цена
        getContractorsList();
        block_contractor = (RelativeLayout) findViewById(R.id.block_contractor);
        contractorBox = (Spinner) findViewById(R.id.contractor);
        // The adapter is bound to aContractors itself, so sprContractorsDialog can rebuild the
        // list in place and then notify the adapter.
        adapterContractors = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, aContractors);
        adapterContractors.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        contractorBox.setAdapter(adapterContractors);

        contractorBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // показываем кнопку редактирования
                if (i == 0) {
                    contractor_editButton.setVisibility(View.GONE);
                } else {
                    contractor_editButton.setVisibility(View.VISIBLE);
                }

                // запускаем диалог добавления подрядчика
                if (contractorBox.getSelectedItem().toString().equals(ITEM_ADD) || contractorBox.getSelectedItem().toString().equals(ITEM_DELIMITER)) {
                    // Same flow as the group spinner, but against the contractors table.
                    sprContractorsDialog("insert");
                }
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        contractor_editButton = (ImageButton) findViewById(R.id.contractor_edit);
        contractor_editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sprContractorsDialog("update");
            }
        });

        // Блок Сумма и Счет
        block_cost = (RelativeLayout) findViewById(R.id.block_cost);
        costBox = (EditText)findViewById(R.id.cost);
        accountBox = (Spinner) findViewById(R.id.account);
        // Account choices come from the accounts_array resource. The row stores the chosen text,
        // and loading finds the position again by that text.
        adapterAccount = ArrayAdapter.createFromResource(this, R.array.accounts_array,
                android.R.layout.simple_spinner_item);
        adapterAccount.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountBox.setAdapter(adapterAccount);

        // кнопка "удалить"
        delButton = (Button)findViewById(R.id.delete);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteDialog();
            }
        });

        // кнопка "сохранить"
        final long finalId = id;
        saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveFieldsToDatabase(finalId);
            }
        });

        // кнопка "отмена"
        cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty ret_to leaves through goHome. Otherwise the database is closed here,
                // because goHome, which would normally close it, is not called.
                if (ret_to == null || ret_to.isEmpty()) {
                    goHome();
                } else {
                    db.close();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                }
            }
        });

        // читаем данные из БД и выводим на экран
        idForSaveFromMenu = id;
        getFieldsFromDatabase(id);
    }

    // получаем текущие данные из БД
    public void getFieldsFromDatabase(Long id) {

        // When id > 0, the form is filled from that consums row. Otherwise it gets defaults: the
        // last saved car, today's date, the current mileage, and no delete button.
        if (id > 0) {
            // формируем запрос
            recordCursor = db.rawQuery("select * from consums where _id=" + id, null);
            recordCursor.moveToFirst();

            // заполняем поля
                // Блок Автомобиль
                carBox.setSelection(aCarsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_car")))));

                // Блок Дата и Пробег
                d_consumBox.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_consum"))));
                // для вызова календаря вытягиваем из даты год, месяц, день
                dateToInt_Y_M_D(recordCursor.getString(recordCursor.getColumnIndex("d_consum")));

                // A mileage of zero or less is shown as an empty field rather than "0". The cost
                // field below follows the same rule.
                if (recordCursor.getInt(recordCursor.getColumnIndex("probeg")) > 0) {
                    probegBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("probeg"))));
                } else {
                    probegBox.setText("");
                }

                // Блок Группа и Примечание
                groupBox.setSelection(aGroupsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_group")))));
                subgroupBox.setSelection(aSubGroupsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_subgroup")))));
                notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));

                // Блок Подрядчик и Цена
                contractorBox.setSelection(aContractorsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_contractor")))));
                if (recordCursor.getInt(recordCursor.getColumnIndex("cost")) > 0) {
                    costBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("cost"))));
                }
                else {
                    costBox.setText("");
                }

                // Блок Счет
                String spinnerValue = String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("account")));
                if (!spinnerValue.equals(null)) {
                    // getPosition looks for the stored text in accounts_array and returns -1 when
                    // the text is not there.
                    int spinnerPosition = adapterAccount.getPosition(spinnerValue);
                    accountBox.setSelection(spinnerPosition);
                }

            recordCursor.close();

            // A copy is saved as a new row, so deleting the source record from this form is not
            // offered.
            if (action.equals("copy")) delButton.setVisibility((View.GONE));
        }
        else {
            // автомобиль по умолчанию

            Integer id_default_car = 1;
            // "id_car" is written on every save, so a new record starts with the car used last.
            // When the preference has never been written, it falls back to 1.
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            Integer id_car = sharedPref.getInt("id_car", id_default_car);

            carBox.setSelection(aCarsId.indexOf(String.valueOf(id_car)));

            // дата по умолчанию - сегодня
            myDate = myYear + "/" +  String.format("%02d", myMonth + 1) + "/" + String.format("%02d", myDay);
            // For example, myMonth 0 and myDay 5 in 2021 give "2021/01/05". That text is passed to
            // dateNumberToABC for display.
            d_consumBox.setText(dateNumberToABC(myDate));
            // Red marks a date that was filled in automatically. showDatePicker and a receipt scan
            // set it back to black.
            d_consumBox.setTextColor(Color.parseColor("#FFCC0000"));

            delButton.setVisibility((View.GONE)); // не показываем кнопку удалить

            // подставляем текущий пробег для выбранного авто
            getCurrProbegInfo(id_car);
            // currentProbeg is read after getCurrProbegInfo(id_car) and is copied into the mileage
            // field only when it is positive.
            if (currentProbeg > 0) {
                probegBox.setText(String.valueOf(currentProbeg));
            }

            // The analytics event is sent only when the isYandexMetrica resource equals "yes". It
            // is named after this class, with an "Insert" parameter.
            if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                Map<String, Object> eventParameters = new HashMap<>();
                eventParameters.put("Insert", "");
                YandexMetrica.reportEvent(getClass().getSimpleName(), eventParameters);
            }
        }
    }

    // сохраняем данные из формы в БД
    public void saveFieldsToDatabase(Long id) {

        // Builds one ContentValues from the widgets. Each reference column falls back to id 1 when
        // the blank position is chosen, and id_subgroup is always written as 1. The method ends by
        // calling goHome.
        Spinner car = carBox;
        Spinner group = groupBox;
        Spinner subgroup = subgroupBox;
        Spinner contractor = contractorBox;
        Spinner account = accountBox;

        ContentValues cv = new ContentValues();

        // сохраняем выбранный автомобиль в SharedPreferences
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key),Context.MODE_PRIVATE);
        // Each commit() below writes the preferences synchronously before the code continues.
        SharedPreferences.Editor editor = sharedPref.edit();
 
            // обязательное поле. Если авто не выбрали - пишем id 1
            if (car.getSelectedItemPosition() > 0) {
                // For example, position 3 takes aCarsId.get(3), parses it to an int, and stores it
                // both in the row and as the default car.
                cv.put("id_car", Integer.valueOf(aCarsId.get(car.getSelectedItemPosition()).toString()));
                editor.putInt("id_car", Integer.valueOf(aCarsId.get(car.getSelectedItemPosition()).toString()));
                editor.commit();
            } else {
                // The blank position, 0, is saved as car id 1, and 1 also becomes the stored
                // default car.
                cv.put("id_car", 1);
                editor.putInt("id_car", 1);
                editor.commit();
            }

            // дата расхода
            cv.put("d_consum", dateABCToNumber(d_consumBox.getText().toString()));
           
            // пробег
            cv.put("probeg", probegBox.getText().toString()); 

            // группа
            if (group.getSelectedItemPosition() > 0) {
                // For example, with groups at positions 1 to 3, choosing position 2 saves the id
                // at index 2 of aGroupsId.
                cv.put("id_group", Integer.valueOf(aGroupsId.get(group.getSelectedItemPosition()).toString()));
            } else {
                cv.put("id_group", 1);
            }

            // подгруппа
            cv.put("id_subgroup", 1);

            // примечание
            cv.put("notes", notesBox.getText().toString());

            // подрядчик
            if (contractor.getSelectedItemPosition() > 0) {
                // Same position-to-id lookup as for the group; position 0 is saved as 1.
                cv.put("id_contractor", Integer.valueOf(aContractorsId.get(contractor.getSelectedItemPosition()).toString()));
            } else {
                cv.put("id_contractor", 1);
            }

            // цена
            cv.put("cost", costBox.getText().toString());

            // счет
            if(account.getSelectedItemId() > 0) {
                // For an ArrayAdapter, getSelectedItemId equals the position, so choosing the
                // first entry of accounts_array saves an empty string.
                cv.put("account", account.getSelectedItem().toString());
            } else {
                cv.put("account", "");
            }

            // обновляем или пишем новую запись
            if (id > 0 && !action.equals("copy")) {
                // An existing row is updated only when it is not being copied. A copy or a new
                // record goes to the insert branch below.
                db.update("consums", cv, "_id=" + id, null);
            } else {
                // получаем идентификатор записи
                idForSaveFromMenu = db.insert("consums", null, cv);

                // сохранение id вставленной записи и открытие карточки записи
                editor.putInt("consum_last_insert_id", idForSaveFromMenu.intValue());
                // The new row id is kept in "consum_last_insert_id" and in idForSaveFromMenu, so
                // goHome opens the card of that row. If the insert returns -1, goHome opens the
                // list instead.
                editor.commit();
            }

        // связку фн-подрядчик сохраняем
        if (!fnBox.getText().toString().isEmpty()) {
            // The fn link is stored only when a contractor other than the blank one is chosen.
            // db.replace overwrites a row that conflicts with the table's unique constraints
            // instead of failing.
            if (contractor.getSelectedItemPosition() > 0) {
                ContentValues cvsf = new ContentValues();
                cvsf.put("name", fnBox.getText().toString());
                cvsf.put("id_contractor", Integer.valueOf(aContractorsId.get(contractor.getSelectedItemPosition()).toString()));
                db.replace("scontractors_fn", null, cvsf);
            }
        }

        // Sends a "Save" analytics event under the same flag check as the insert event.
        if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
            Map<String, Object> eventParameters = new HashMap<>();
            eventParameters.put("Save", "");
            YandexMetrica.reportEvent(getClass().getSimpleName(), eventParameters);
        }

        goHome();
    }

    // получаем список авто
    public void getCarsList() {
        // добавляем пустой признак как "не выбран"
        aCars.add("");
        // The blank entry stands for "no car", with id 1. The query skips _id 1, so that row is
        // not listed twice.
        aCarsId.add(1);

        // получаем данные
        sprCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);
        if (sprCursor != null ) {
            if (sprCursor.getCount() > 0) {
                sprCursor.moveToFirst();
                while (!sprCursor.isAfterLast()) {
                    aCars.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                    aCarsId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                    sprCursor.moveToNext();
                }
            }
        }
        // The cursor is closed after the loop, whatever the row count was.
        sprCursor.close();
    }

    // получаем список групп
    public void getGroupsList() {
        // The lists are cleared because this method runs again after each group dialog change. The
        // adapter keeps pointing at the same list objects.
        aGroups.clear(); aGroupsId.clear();

        // добавляем пустой признак и опцию "+ добавить" в отдельную группу
        aGroups.add("");
        // The blank group entry maps to id 1, the value saved when no group is chosen.
        aGroupsId.add("1");


        // получаем данные
        sprCursor = db.rawQuery("SELECT _id, name FROM sconsum_groups WHERE _id > 1 ORDER BY lower(name)", null);
        if (sprCursor != null ) {
            if (sprCursor.getCount() > 0) {
                sprCursor.moveToFirst();
                while (!sprCursor.isAfterLast()) {
                    aGroups.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                    aGroupsId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                    sprCursor.moveToNext();
                }
            }
        }
        sprCursor.close();

        // These two entries come after all database rows. For example, with three groups the
        // positions are 0 blank, 1 to 3 groups, 4 delimiter and 5 add.
        aGroups.add(ITEM_DELIMITER);
        aGroups.add(ITEM_ADD);
    }

    // получаем список подгрупп
    public void getSubGroupsList() {
        // Built the same way as the group list, with the blank entry, the database rows, then the
        // delimiter and add entries.
        aSubGroups.clear(); aSubGroupsId.clear();

        // добавляем пустой признак и опцию "+ добавить" в отдельную группу
        aSubGroups.add("");
        aSubGroupsId.add(1);

        // получаем данные
        sprCursor = db.rawQuery("SELECT _id, name FROM sconsum_subgroups WHERE _id > 1 ORDER BY lower(name)", null);
        if (sprCursor != null ) {
            if (sprCursor.getCount() > 0) {
                sprCursor.moveToFirst();
                while (!sprCursor.isAfterLast()) {
                    aSubGroups.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                    aSubGroupsId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                    sprCursor.moveToNext();
                }
            }
        }
        sprCursor.close();

        aSubGroups.add(ITEM_DELIMITER);
        aSubGroups.add(ITEM_ADD);
    }

    // получаем список контрагентов
    public void getContractorsList() {
        // Cleared and rebuilt in place, like the group list, so that adapterContractors sees the
        // contractor dialogs' changes after notifyDataSetChanged.
        aContractors.clear(); aContractorsId.clear();

        // добавляем пустой признак и опцию "+ добавить" в отдельную группу
        aContractors.add("");
        aContractorsId.add("1");

        // получаем данные
        sprCursor = db.rawQuery("SELECT _id, name FROM scontractors WHERE _id > 1 ORDER BY lower(name)", null);
        if (sprCursor != null ) {
            if (sprCursor.getCount() > 0) {
                sprCursor.moveToFirst();
                while (!sprCursor.isAfterLast()) {
                    aContractors.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                    aContractorsId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                    sprCursor.moveToNext();
                }
            }
        }
        sprCursor.close();

        // The delimiter and add entries are always the last two contractor positions and have no
        // id entries.
        aContractors.add(ITEM_DELIMITER);
        aContractors.add(ITEM_ADD);
    }

    // функции работы со справочниками

        // группы
            public void sprGroupsDialog(String type) {

                // Shows a dialog with one text field. "insert" adds a group; any other type
                // renames the selected one. Save writes to sconsum_groups, rebuilds the list and
                // selects the new entry by name. Cancel or back restores the earlier selection.
                // Delete is offered only for ids listed in aGroupsInsertedId.
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);

                //Add EditText
                final EditText inputBox = new EditText(this);
                // Stops the keyboard from opening its full-screen edit mode.
                inputBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                inputBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                inputBox.requestFocus();
                layout.addView(inputBox);

                String dialogTitle;
                // "1" is only a starting value. In update mode it is replaced by the selected
                // group's id, which the update, cancel and delete handlers use.
                String spinnerId = "1";

                if (type == "insert") {
                    dialogTitle = getResources().getString(R.string.rs_add);
                } else {
                    dialogTitle = getResources().getString(R.string.rs_update);

                    inputBox.setText(groupBox.getSelectedItem().toString()); // текущее наиминование
                    // The selected position is mapped to its id through the paired list, e.g.
                    // position 2 gives aGroupsId.get(2).
                    spinnerId = aGroupsId.get(groupBox.getSelectedItemPosition()).toString(); // id из списка
                }

                final String finalType = type;
                final String finalSpinnerId = spinnerId;
                ContentValues cv = new ContentValues();
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(dialogTitle)
                   .setView(layout)
                   .setPositiveButton(getResources().getString(R.string.rs_save),
                   new DialogInterface.OnClickListener() {

                               public void onClick(DialogInterface dialog, int which) {

                                   // Empty input is saved as an empty name rather than skipped.
                                   if (!inputBox.getText().toString().isEmpty())
                                       cv.put("name", inputBox.getText().toString());
                                   else
                                       cv.put("name", "");

                                   long lastInsId = 0;
                                   if (finalType == "insert") {
                                       // The new row id is recorded as a string so that the delete
                                       // button can be offered when this row is later edited in
                                       // the update dialog.
                                       lastInsId = db.insert("sconsum_groups", null, cv);
                                       aGroupsInsertedId.add(String.valueOf(lastInsId)); // добавляем в массив вставленных записей
                                   }
                                   else {
                                       db.update("sconsum_groups", cv, "_id=" + finalSpinnerId, null);
                                   }

                                   // переносим курсор на вставленную запись
                                   aGroupsId.get(0).toString();
                                   // The list is rebuilt from the database and the adapter
                                   // notified, so renamed or added entries show at their place in
                                   // name order.
                                   getGroupsList();
                                   adapterGroups.notifyDataSetChanged();

                                   // The entry is found by name, so the first entry with that text
                                   // wins. An empty name matches the blank entry and selects
                                   // position 0.
                                   groupBox.setSelection(aGroups.indexOf(inputBox.getText().toString()));

                                   InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                   // The keyboard is forced open after show(), so each way of
                                   // closing the dialog hides it again.
                                   inputManager.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                               }
                   })
                    .setNegativeButton(getResources().getString(R.string.rs_cancel),
                    new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    if (finalType == "insert") {
                                        // After an insert is cancelled, the spinner moves back to
                                        // the blank entry so the add item does not stay selected.
                                        groupBox.setSelection(0); // переносим курсор на первую запись
                                    } else {
                                        // After a rename is cancelled, the original group is
                                        // selected again by its id.
                                        groupBox.setSelection(aGroupsId.indexOf(finalSpinnerId));
                                    }

                                    InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                                }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    // Dismissing with back or by tapping outside restores the
                                    // selection the same way the cancel button does.
                                    if (finalType == "insert") {
                                        groupBox.setSelection(0); // переносим курсор на первую запись
                                    } else {
                                        groupBox.setSelection(aGroupsId.indexOf(finalSpinnerId));
                                    }

                                    InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                                }

                    });

                     // кнопка "удалить" только для записей, добавленных в этой сессии
                    if (finalType != "insert" && aGroupsInsertedId.indexOf(spinnerId) >= 0) {

                        // aGroupsInsertedId is static, so a group added in an earlier instance of
                        // this activity within the same process also qualifies.
                        adb.setNeutralButton(getResources().getString(R.string.rs_delete),
                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        db.delete("sconsum_groups", "_id=" + finalSpinnerId, null);
                                        // remove(Object) drops the entry whose string equals the
                                        // deleted id.
                                        aGroupsInsertedId.remove(finalSpinnerId); // стираем удаленную запись из массива вставленных

                                        getGroupsList();
                                        adapterGroups.notifyDataSetChanged();
                                        // The deleted entry is gone from the list, so the
                                        // selection returns to the blank entry.
                                        groupBox.setSelection(0);

                                        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                                    }
                        });
                    }
                    adb.show();

                    // показываем клавиатуру
                    InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard for the field at once. Every close handler
                    // above hides it.
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

        // подрядчики
            public void sprContractorsDialog(String type) {

                // Same dialog flow as sprGroupsDialog, run against scontractors, aContractors,
                // aContractorsId and aContractorsInsertedId.
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);

                //Add EditText
                final EditText inputBox = new EditText(this);
                inputBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                inputBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                inputBox.requestFocus();
                layout.addView(inputBox);

                String dialogTitle;
                String spinnerId = "1";

                if (type == "insert") {
                    dialogTitle = getResources().getString(R.string.rs_add);
                } else {
                    dialogTitle = getResources().getString(R.string.rs_update);

                    inputBox.setText(contractorBox.getSelectedItem().toString()); // текущее наиминование
                    spinnerId = aContractorsId.get(contractorBox.getSelectedItemPosition()).toString(); // id из списка
                }

                final String finalType = type;
                final String finalSpinnerId = spinnerId;
                ContentValues cv = new ContentValues();
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(dialogTitle)
                        .setView(layout)
                        .setPositiveButton(getResources().getString(R.string.rs_save),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        if (!inputBox.getText().toString().isEmpty())
                                            cv.put("name", inputBox.getText().toString());
                                        else
                                            cv.put("name", "");

                                        long lastInsId = 0;
                                        if (finalType == "insert") {
                                            // The new contractor id is recorded as a string, which
                                            // makes the delete button available when this
                                            // contractor is edited later.
                                            lastInsId = db.insert("scontractors", null, cv);
                                            aContractorsInsertedId.add(String.valueOf(lastInsId)); // добавляем в массив вставленных записей
                                        } else {
                                            db.update("scontractors", cv, "_id=" + finalSpinnerId, null);
                                        }

                                        // переносим курсор на вставленную запись
                                        aContractorsId.get(0).toString();
                                        getContractorsList();
                                        adapterContractors.notifyDataSetChanged();

                                        // Selects the saved contractor by name, taking the first
                                        // entry with that text.
                                        contractorBox.setSelection(aContractors.indexOf(inputBox.getText().toString()));

                                        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.rs_cancel),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        if (finalType == "insert") {
                                            contractorBox.setSelection(0); // переносим курсор на первую запись
                                        } else {
                                            contractorBox.setSelection(aContractorsId.indexOf(finalSpinnerId));
                                        }

                                        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface arg0) {
                                        if (finalType == "insert") {
                                            contractorBox.setSelection(0); // переносим курсор на первую запись
                                        } else {
                                            contractorBox.setSelection(aContractorsId.indexOf(finalSpinnerId));
                                        }

                                        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                                    }

                                });

                // кнопка "удалить" только для записей, добавленных в этой сессии
                if (finalType != "insert" && aContractorsInsertedId.indexOf(spinnerId) >= 0) {

                    adb.setNeutralButton(getResources().getString(R.string.rs_delete),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Deletes by the id captured when the dialog opened, then
                                    // rebuilds the list and selects the blank entry.
                                    db.delete("scontractors", "_id=" + finalSpinnerId, null);
                                    aContractorsInsertedId.remove(finalSpinnerId); // стираем удаленную запись из массива вставленных

                                    getContractorsList();
                                    adapterContractors.notifyDataSetChanged();
                                    contractorBox.setSelection(0);

                                    InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                                }
                            });
                }
                adb.show();

                // показываем клавиатуру
                InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

    // диалог календаря
    public void showDatePicker(TextView date){
        // закрываем клавиатуру
        hideKeyboard();

        // call DatePicker
        DatePickerDialog dialog = new DatePickerDialog(ConsumEditActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {

                // The picker gives a zero-based month. It is stored as given, and 1 is added only
                // when formatting, e.g. y 2021, m 0, d 5 gives "2021/01/05".
                myYear = y;
                myMonth = m;
                myDay = d;
                myDate = myYear + "/" +  String.format("%02d", myMonth + 1) + "/" + String.format("%02d", myDay);
                date.setText(dateNumberToABC(myDate));
                date.setTextColor(Color.BLACK);

            }
        }, myYear, myMonth, myDay);
        // The picker opens at myYear, myMonth and myDay, which are today's date, the loaded row's
        // date, or the last date picked.
        dialog.show();
    }

    // для вызова календаря вытягиваем из даты год, месяц, день
    public void dateToInt_Y_M_D(String dateString) {
        // Expects the date at fixed positions, "yyyy?MM?dd": for example "2021/03/07" gives 2021,
        // month index 2 and day 7. An empty string leaves today's values.
        if (!dateString.isEmpty()) {
            myYear = getIntFromString(dateString.substring(0, 4));
            myMonth = getIntFromString(dateString.substring(5, 7)) - 1;
            myDay = getIntFromString(dateString.substring(8, 10));
        }
    }

    // переход на главную
    public void goHome(){
        // Closes the shared database first. A positive idForSaveFromMenu opens the card with that
        // "id" extra; 0 or -1 opens the list.
        db.close();
        // если есть id записи - карточка, иначе - обзор
        if (idForSaveFromMenu > 0) {
            Intent intent = new Intent(this, ConsumCardActivity.class);
            intent.putExtra("id", idForSaveFromMenu);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ConsumsActivity.class);
            startActivity(intent);
        }
    }

    // диалог удаления записи
    public void deleteDialog() {
        // Deletes the row whose _id equals idForSaveFromMenu, passed as a bound argument, then
        // opens the list. The button is hidden for new and copied records.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.rs_confirm_delete))
                .setPositiveButton(getResources().getString(R.string.rs_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                db.delete("consums", "_id = ?", new String[] { String.valueOf(idForSaveFromMenu) });

                                Intent intent = new Intent(getApplicationContext(), ConsumsActivity.class);
                                startActivity(intent);
                            }})
                .setNegativeButton(getResources().getString(R.string.rs_no), null).show();
    }

    // функции сканирования QR-кода

        public void scanBill() {

            // подключаем api для QR
            IntentIntegrator integrator = new IntentIntegrator(this);
            // Starts a ZXing scan using ScanBillActivity as the capture screen. The scanned text
            // arrives in onActivityResult.
            integrator.setCaptureActivity(ScanBillActivity.class);
            integrator.initiateScan();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {

            // The menu is inflated only when a record id is known at the time the menu is created.
            if (idForSaveFromMenu == 0) {
                return true;
            } else {
                // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.menu_consum_edit, menu);
                return true;
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            // Handle item selection
            switch (item.getItemId()) {
                // This item opens the save-or-discard dialog.
                case R.id.action_settings:

                    confirmChangesDialog();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        @Override
        public void onBackPressed() {

            // Back always asks first and does not call super. Yes saves, No leaves through goHome,
            // and the neutral button dismisses the dialog and stays on the form.
            confirmChangesDialog();
        }

        public void confirmChangesDialog() {
            // Yes saves with idForSaveFromMenu. For a copy, that is the source id, but action
            // "copy" still makes the save an insert.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.rs_confirm_changes))
                    .setPositiveButton(getResources().getString(R.string.rs_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // сохраняем, выходим в обзор
                                    saveFieldsToDatabase(idForSaveFromMenu);

                                }})
                    .setNegativeButton(getResources().getString(R.string.rs_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // выходим в обзор без сохранения
                                    goHome();
                                }})
                    .setNeutralButton(getResources().getString(R.string.rs_cancel), null).show();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

            // parseActivityResult gives null for results that are not from the scanner, and those
            // go to super. Null contents mean the scan returned no text.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if(result!=null) {
                if(result.getContents() != null) {

                    // The scanned text is split on "&" into key=value pairs, e.g.
                    // "t=20210307T1530&s=250.00&fn=ABC". With only one part, the alert below is
                    // shown.
                    String[] aBillParams = result.getContents().split("&");

                    // разбирается, только если параметров больше одного
                    if (aBillParams.length > 1) {

                        // заливаем фоном
                        block_d_consum.setBackgroundColor(getResources().getColor(R.color.lightGreen));
                        // The date and cost blocks are highlighted before the parameters are
                        // parsed. The contractor block is highlighted only when a linked
                        // contractor is found.
                        block_cost.setBackgroundColor(getResources().getColor(R.color.lightGreen));

                        for (String aBillParam : aBillParams) {
                            int i = aBillParam.indexOf("=");
                            // параметр без "=" пропускаем
                            if (i < 0) continue;
                            // The key is the text before the first "=", and the value is
                            // everything after it.
                            if (aBillParam.substring(0, i).equals("t")) {
                                // дата
                                String[] aBillDT = aBillParam.substring(i + 1).split("T");
                                // A date part shorter than 8 characters, a time part shorter than
                                // 4, or a missing "T" skips this parameter.
                                if (aBillDT.length < 2 || aBillDT[0].length() < 8 || aBillDT[1].length() < 4) continue;
                                // For example, "20210307" becomes "2021/0307" and then
                                // "2021/03/07". Only the field text changes; myYear, myMonth and
                                // myDay keep their values.
                                StringBuffer date = new StringBuffer(aBillDT[0]);
                                date.insert(4, "/");
                                date.insert(7, "/");
                                d_consumBox.setText(dateNumberToABC(date.toString()));
                                d_consumBox.setTextColor(Color.BLACK);

                                // время
                                StringBuffer time = new StringBuffer(aBillDT[1]);
                                // For example, "1530" becomes "15:30:00" and "153012" becomes
                                // "15:30:12".
                                time.insert(2, ":");
                                if (aBillDT[1].length() == 6) {
                                    time.insert(5, ":");
                                } else {
                                    time.insert(5, ":00");
                                }
                            } else if (aBillParam.substring(0, i).equals("s")) {
                                // сумма
                                costBox.setText(aBillParam.substring(i + 1));

                            } else if (aBillParam.substring(0, i).equals("fn")) {
                                // подрядчик
                                fnBox.setText(aBillParam.substring(i + 1));

                                // Looks up the contractor linked to this fn through
                                // scontractors_fn, with the fn bound as a parameter. The first
                                // matching row's id is selected through aContractorsId.
                                Cursor recordCursor = db.rawQuery("select scontractors._id\n" +
                                        "from scontractors\n" +
                                        "inner join scontractors_fn on scontractors._id=scontractors_fn.id_contractor\n" +
                                        "where scontractors_fn.name=?", new String[] { aBillParam.substring(i + 1) });
                                if (recordCursor.moveToFirst()) {
                                    contractorBox.setSelection(aContractorsId.indexOf(recordCursor.getString(recordCursor.getColumnIndex("_id"))));
                                    block_contractor.setBackgroundColor(getResources().getColor(R.color.lightGreen)); // выделяем
                                }
                                recordCursor.close();
                            }
                        }

                        // A "Success" analytics event is reported under a fixed name whenever a
                        // receipt with more than one parameter was parsed.
                        if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                            Map<String, Object> eventParameters = new HashMap<>();
                            eventParameters.put("Success", "");
                            YandexMetrica.reportEvent("ScanBillActivityConsum", eventParameters);
                        }

                    } else {
                        // не получилось считать QR
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getString(R.string.rs_bill_not_responsed))
                                .setPositiveButton(getResources().getString(R.string.rs_ok), null).show();
                    }
                }
            }
            else {
                // Results the scanner does not recognise are passed to the base class.
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }

}
