/*
 * Edits one insurance-policy row. onCreate binds every form view and fills the object,
 * insurance-type, company and reminder spinners from lookup tables. It then calls
 * getFieldsFromDatabase, which either loads the row whose id came in the intent or sets defaults
 * for a new record. Each spinner keeps two parallel lists, display names and ids, whose indexes
 * must stay aligned, with a blank placeholder standing for lookup id 1 at index 0. Small dialogs
 * insert, rename or delete lookup entries and reload their lists in place. saveFieldsToDatabase
 * turns the form back into one row and inserts or updates it, and goHome closes the shared
 * database handle and opens the card or list screen.
 */
package ru.branetia.autolog.insurances;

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
import android.provider.BaseColumns;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.R;

/**
 * The date conversion, number parsing and keyboard helpers called without a receiver are
 * inherited. The database handle db is opened once in onCreate and shared by every query, dialog
 * and save until goHome closes it.
 */
public class InsurancesEditActivity extends BaseActivity {

    /**
     * Separator appended after the lookup entries. Selecting it is treated like selecting the add
     * or customize item, so it opens the matching dialog.
     */
    private static final String ITEM_DELIMITER = "____________";
    /**
     * Built from a string resource in onCreate before any list builder appends it, so the list
     * builders and selection listeners must not run earlier.
     */
    private static String ITEM_ADD;
    /**
     * Ends only the reminder list. Selecting it opens customizeRememberValueDialog.
     */
    private static String ITEM_CUSTOMIZE;

    /**
     * Static, so these lists outlive the activity instance and keep ids of lookup rows inserted
     * through the dialogs for the life of the process. The insurance and company dialogs offer
     * Delete only for ids found here.
     */
    static ArrayList<String> aInsurancesInsertedId = new ArrayList<>();
    static ArrayList<String> aCompaniesInsertedId = new ArrayList<>();
    static ArrayList<String> aRememberValuesInsertedId = new ArrayList<>();

    DatabaseHelper sqlHelper;
    /**
     * Opened writable in onCreate and closed in goHome. Every query, insert, update and delete in
     * this activity goes through it.
     */
    SQLiteDatabase db;
    /**
     * Opened and closed inside getFieldsFromDatabase for the record being edited.
     */
    Cursor recordCursor;
    /**
     * Reused by each list builder, and each one closes it before returning.
     */
    Cursor sprCursor;

    /**
     * Set to 1 by the long-press runnable, so the following ACTION_UP skips opening the dropdown.
     * That same ACTION_UP then resets it to 0.
     */
    Integer isDialogOpened = 0;

    TextView label_d_polisBox;
    TextView d_polisBox;
    ImageButton d_polis_button;
    EditText num_polisBox;
    TextView label_d_beginBox;
    TextView d_beginBox;
    ImageButton d_begin_button;
    TextView label_d_endBox;
    TextView d_endBox;
    ImageButton d_end_button;
    ImageButton insurance_editButton;
    ImageButton company_editButton;

    RadioGroup rgObjectType;
    RadioButton rbCar;
    RadioButton rbOther;
    Spinner objectBox;
    ArrayAdapter<String> adapterObjects;
    EditText other_objectBox;
    Spinner insuranceBox;
    /**
     * The dialogs refill aInsurances in place and call notifyDataSetChanged on this adapter
     * instead of building a new one. The same pattern holds for the company list.
     */
    ArrayAdapter<String> adapterInsurances;
    Spinner companyBox;
    ArrayAdapter<String> adapterCompanies;
    EditText costBox;
    EditText num_of_payBox;
    EditText cost_beginBox;
    EditText cost_endBox;
    EditText notesBox;
    EditText franchiseBox;
    EditText conditionsBox;
    EditText contactsBox;
    Spinner remember_valueBox;
    ArrayAdapter<String> adapterRememberValues;

    /**
     * Parallel lists: the name at index i belongs to the id at index i. For insurances and
     * companies, the delimiter and add items at the end have no id, so those id lists are two
     * entries shorter. The reminder list stores empty ids for its delimiter and customize items
     * instead.
     */
    ArrayList aObjects = new ArrayList<String>();
    ArrayList aObjectsId = new ArrayList<String>();
    ArrayList aInsurances = new ArrayList<String>();
    ArrayList aInsurancesId = new ArrayList<String>();
    ArrayList aCompanies = new ArrayList<String>();
    ArrayList aCompaniesId = new ArrayList<String>();
    ArrayList aRememberValues = new ArrayList<String>();
    ArrayList aRememberValuesId = new ArrayList<String>();

    Button delButton;
    Button saveButton;
    Button cancelButton;

    /**
     * Id of the record being edited, 0 for a new one, until the insert in saveFieldsToDatabase
     * replaces it with the new row id. goHome, deleteDialog, the options menu and the back-button
     * confirmation all read it.
     */
    Long idForSaveFromMenu = new Long(0);

    /**
     * Holds the date last picked in either date dialog and seeds the next one, so the end-date
     * picker opens on the begin date just chosen. Starts at today.
     */
    int myYear;
    int myMonth;
    int myDay;
    /**
     * Year/month/day text with zero-padded parts, built from the three fields above before
     * conversion for display.
     */
    String myDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_insurances_edit);

        // Must be read here, before getInsurancesList, getCompaniesList and getRememberValuesList
        // append these items further down in onCreate.
        ITEM_ADD = "+ " + getResources().getString(R.string.rs_add);
        ITEM_CUSTOMIZE = "+ " + getResources().getString(R.string.rs_customize);

        setTitle(getResources().getString(R.string.rs_insurance_policy));

        // Определение переданного параметра id
        long id = 0;
        // A missing extra leaves id at 0, which every later step treats as creating a new record.
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            id = extras.getLong("id");
        }

        // Установить текущую дату
        Calendar cal = Calendar.getInstance();
        // Today seeds both date pickers until the user picks a date.
        myYear = cal.get(Calendar.YEAR);
        myMonth = cal.get(Calendar.MONTH);
        myDay = cal.get(Calendar.DAY_OF_MONTH);

        // Обращение к БД
        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        // Дата оформления
        label_d_polisBox = (TextView) findViewById(R.id.label_d_polis);
        // The label, the value text and the calendar button all open the same picker, which writes
        // into d_polisBox. The end-date views below follow the same pattern.
        label_d_polisBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(d_polisBox);
            }
        });
        d_polisBox = (TextView) findViewById(R.id.d_polis);
        d_polisBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(d_polisBox);
            }
        });
        d_polis_button = (ImageButton) findViewById(R.id.d_polis_button);
        d_polis_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(d_polisBox);
            }
        });

        // Номер полиса
        num_polisBox = (EditText) findViewById(R.id.num_polis);

        // Дата начала
        label_d_beginBox = (TextView) findViewById(R.id.label_d_begin);
        label_d_beginBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The begin date has its own picker, which also fills an empty end date.
                showDatePickerDBegin(d_beginBox);
            }
        });
        d_beginBox = (TextView) findViewById(R.id.d_begin);
        d_beginBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDBegin(d_beginBox);
            }
        });
        d_begin_button = (ImageButton) findViewById(R.id.d_begin_button);
        d_begin_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDBegin(d_beginBox);
            }
        });

        // Дата окончания
        label_d_endBox = (TextView) findViewById(R.id.label_d_end);
        label_d_endBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(d_endBox);
            }
        });
        d_endBox = (TextView) findViewById(R.id.d_end);
        d_endBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(d_endBox);
            }
        });
        d_end_button = (ImageButton) findViewById(R.id.d_end_button);
        d_end_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(d_endBox);
            }
        });

        // Радио-кнопки (Объект страхования)
        rgObjectType = (RadioGroup)findViewById(R.id.rgObjectType);
        // Toggles which input describes the insured object: the car spinner or the free-text
        // field. The listener uses objectBox and other_objectBox, which are assigned later in
        // onCreate; it first fires when getFieldsFromDatabase checks a radio button, after both
        // exist.
        rgObjectType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.rbCar:
                        objectBox.setVisibility(View.VISIBLE);
                        other_objectBox.setVisibility(View.GONE);
                        break;

                    case R.id.rbOther:
                        objectBox.setVisibility(View.GONE);
                        other_objectBox.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        rbCar = (RadioButton)findViewById(R.id.rbCar);
        rbOther = (RadioButton)findViewById(R.id.rbOther);

        // Список объектов страхования для спиннера
        getObjectsList();
        // getObjectsList must fill aObjects before the adapter is built. This list has no
        // delimiter or add item and is not reloaded afterwards.
        objectBox = (Spinner)findViewById(R.id.object_spinner);
        adapterObjects = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aObjects);
        adapterObjects.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        objectBox.setAdapter(adapterObjects);

        // Поле ввода объекта страхования
        other_objectBox = (EditText) findViewById(R.id.other_object);

        // Список видов страхования для спиннера
        getInsurancesList();
        insuranceBox = (Spinner)findViewById(R.id.insurance_spinner);
        adapterInsurances = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aInsurances);
        adapterInsurances.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        insuranceBox.setAdapter(adapterInsurances);

        // Also runs after setSelection calls that change the position. Position 0 is the blank
        // placeholder with nothing to rename, so the edit button is hidden. Choosing the delimiter
        // or the add item at the end opens the insert dialog.
        insuranceBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                if (position == 0) {
                    insurance_editButton.setVisibility(View.GONE);
                } else {
                    insurance_editButton.setVisibility(View.VISIBLE);
                }

                if (insuranceBox.getSelectedItem().toString().equals(ITEM_ADD) || insuranceBox.getSelectedItem().toString().equals(ITEM_DELIMITER)) {
                    sprInsuranceDialog("insert");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Assigned after the listener above is registered. The listener only uses it when a
        // selection event arrives, after onCreate has finished.
        insurance_editButton = (ImageButton) findViewById(R.id.insurance_edit);
        insurance_editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the rename dialog for the currently selected insurance type.
                sprInsuranceDialog("update");
            }
        });

        // Список страховых компаний для спиннера
        getCompaniesList();
        companyBox = (Spinner)findViewById(R.id.company_spinner);
        adapterCompanies = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aCompanies);
        adapterCompanies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companyBox.setAdapter(adapterCompanies);

        companyBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                if (position == 0) {
                    company_editButton.setVisibility(View.GONE);
                } else {
                    company_editButton.setVisibility(View.VISIBLE);
                }

                if (companyBox.getSelectedItem().toString().equals(ITEM_ADD) || companyBox.getSelectedItem().toString().equals(ITEM_DELIMITER)) {
                    sprCompaniesDialog("insert");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        company_editButton = (ImageButton) findViewById(R.id.company_edit);
        company_editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sprCompaniesDialog("update");
            }
        });

        // Long-press action for the company spinner. It raises the flag so the pending ACTION_UP
        // knows the dialog has already opened.
        final Runnable runnableCompany = new Runnable()
        {
            @Override
            public void run()
            {
                isDialogOpened = 1;
                sprCompaniesDialog("update");
            }
        };

        // Долгий клик
        companyBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are handled by hand so that holding for one second opens the rename
                // dialog, while a short tap still opens the dropdown.
                hideKeyboard();

                // With the blank item selected there is nothing to rename. The timing branch is
                // then skipped, and the event reaches the final check, which returns false, so the
                // spinner handles the touch itself.
                if (companyBox.getSelectedItemPosition() != 0) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Consuming ACTION_DOWN stops the spinner's own handling, so the release
                        // below has to open the dropdown with performClick. A release before 1000
                        // ms removes the pending runnable, and the dialog never opens.
                        companyBox.postDelayed(runnableCompany, 1000);
                        return true;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        companyBox.removeCallbacks(runnableCompany);

                        if (isDialogOpened == 0) {  // Для того чтобы после sprCompaniesDialog не срабатывало бы companyBox.performClick()
                            // Раскрываем выпадающий список
                            companyBox.performClick();
                        }
                        else {
                            // приводим в начальное состояние isDialogOpened
                            isDialogOpened = 0;
                        }
                    }
                }

                // Если спиннер пустой то запускаем диалог по одиночному клику
                if ((adapterCompanies.getCount() == 2) && (event.getAction() == MotionEvent.ACTION_DOWN))
                {
                    // Fires only when the adapter holds exactly two entries. The press then opens
                    // the insert dialog directly and is consumed.
                    sprCompaniesDialog("insert");
                    return true;
                }
                else
                    return false;
            }
        });

        // Стоимость
        costBox = (EditText) findViewById(R.id.cost);

        // Количество платежей в год
        num_of_payBox = (EditText) findViewById(R.id.num_of_pay);

        cost_beginBox = (EditText) findViewById(R.id.cost_begin);

        cost_endBox = (EditText) findViewById(R.id.cost_end);

        // Примечания
        notesBox = (EditText) findViewById(R.id.notes);

        // Франшиза
        franchiseBox = (EditText) findViewById(R.id.franchise);

        // Условия
        conditionsBox = (EditText) findViewById(R.id.conditions);

        // Контакты
        contactsBox = (EditText) findViewById(R.id.contacts);

        // Список rememberValues
        getRememberValuesList();
        remember_valueBox = (Spinner) findViewById(R.id.remember_value);
        adapterRememberValues = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aRememberValues);
        adapterRememberValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        remember_valueBox.setAdapter(adapterRememberValues);

        remember_valueBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // Selecting the delimiter or the customize item opens the custom day-count dialog.
                // Every button of that dialog moves the selection off those items again.
                if (remember_valueBox.getSelectedItem().toString().equals(ITEM_CUSTOMIZE) || remember_valueBox.getSelectedItem().toString().equals(ITEM_DELIMITER)) {
                    customizeRememberValueDialog();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Кнопка Удалить
        delButton = (Button) findViewById(R.id.delete);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog();
            }
        });

        // Кнопка Сохранить
        saveButton = (Button) findViewById(R.id.save);
        // Copy of the intent id for the listener; 0 makes saveFieldsToDatabase insert a new row.
        final Long finalId = id;
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFieldsToDatabase(finalId);
            }
        });

        // Кнопка Отмена
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving. goHome closes the database handle on the way out.
                goHome();
            }
        });

        // Для сохранения по нажатию на кнопку меню и кнопку Назад
        idForSaveFromMenu = id;

        // Заполнение полей из базы данных
        getFieldsFromDatabase(id);
    }

    // Заполнение полей из базы данных
    public void getFieldsFromDatabase(Long id) {

        // A positive id loads that row, and 0 applies the new-record defaults instead. This must
        // run after every view and adapter in onCreate exists, because both branches set
        // selections, texts and visibility.
        if (id > 0) {

            // The long id is appended to the SQL text. moveToFirst positions the cursor on the row
            // matched by _id.
            recordCursor = db.rawQuery("select * from insurances where " + BaseColumns._ID + "=" + id, null);
            recordCursor.moveToFirst();

            // Dates are stored in numeric form and converted for display. saveFieldsToDatabase
            // applies the reverse conversion.
            d_polisBox.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_polis"))));
            num_polisBox.setText(recordCursor.getString(recordCursor.getColumnIndex("num_polis")));
            d_beginBox.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_begin"))));
            d_endBox.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_end"))));

            // Spinner positions are found by looking up the stored id in the id list, whose
            // indexes match the name list.
            objectBox.setSelection(aObjectsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_object")))));
            other_objectBox.setText(recordCursor.getString(recordCursor.getColumnIndex("object_name")));

            insuranceBox.setSelection(aInsurancesId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_insurance")))));

            companyBox.setSelection(aCompaniesId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_company")))));

            // An empty money column leaves the field blank. Otherwise the value is shown rounded
            // to a whole number: a stored 1234.5 displays as 1235.
            if (!recordCursor.getString(recordCursor.getColumnIndex("cost")).isEmpty()) {
                costBox.setText(String.format(Locale.ENGLISH, "%.0f", recordCursor.getFloat(recordCursor.getColumnIndex("cost"))));
            }
            // Read as an integer, so SQLite turns an empty or non-numeric column into 0.
            num_of_payBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("num_of_pay"))));
            if (!recordCursor.getString(recordCursor.getColumnIndex("cost_begin")).isEmpty()) {
                cost_beginBox.setText(String.format(Locale.ENGLISH, "%.0f", recordCursor.getFloat(recordCursor.getColumnIndex("cost_begin"))));
            }
            if (!recordCursor.getString(recordCursor.getColumnIndex("cost_end")).isEmpty()) {
                cost_endBox.setText(String.format(Locale.ENGLISH, "%.0f", recordCursor.getFloat(recordCursor.getColumnIndex("cost_end"))));
            }
            notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));
            if (!recordCursor.getString(recordCursor.getColumnIndex("franchise")).isEmpty()) {
                franchiseBox.setText(String.format(Locale.ENGLISH, "%.0f", recordCursor.getFloat(recordCursor.getColumnIndex("franchise"))));
            }
            conditionsBox.setText(recordCursor.getString(recordCursor.getColumnIndex("conditions")));
            contactsBox.setText(recordCursor.getString(recordCursor.getColumnIndex("contacts")));

            // A stored day count that is neither preset nor already appended is added as an extra
            // item, with its id at the same index, so the selection below can find it. For
            // example, a stored 30 adds the item "30 дн." with id "30".
            if (aRememberValuesId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("remember_value")))) < 0) {
                aRememberValues.add(recordCursor.getString(recordCursor.getColumnIndex("remember_value")) + " дн.");
                aRememberValuesId.add(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("remember_value"))));
                adapterRememberValues.notifyDataSetChanged();
            }
            // An empty column selects position 0, the no-reminder item.
            if (!recordCursor.getString(recordCursor.getColumnIndex("remember_value")).isEmpty()) {
                remember_valueBox.setSelection(aRememberValuesId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("remember_value")))));
            } else {
                remember_valueBox.setSelection(0);
            }

            // object_type 1 selects the car spinner, and any other value shows the free-text
            // object. Checking the radio button also fires the visibility listener registered in
            // onCreate.
            if (getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("object_type"))) == 1) {
                rbCar.setChecked(true);
                other_objectBox.setVisibility(View.GONE);
            } else {
                rbOther.setChecked(true);
                objectBox.setVisibility(View.GONE);
            }

            recordCursor.close();

        } // id>0
        else {
            // Defaults for a new record: one payment per year, car object, no delete button.
            num_of_payBox.setText("1");
            rbCar.setChecked(true);
            other_objectBox.setVisibility(View.GONE);
            // Position 4 holds id "7" in the list built by getRememberValuesList.
            remember_valueBox.setSelection(4); // Значение по умолчанию, за 7 дней
            // Nothing can be deleted until the row exists.
            delButton.setVisibility(View.GONE);

            // Яндекс Метрика
            if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                // Sends an analytics event only when the isYandexMetrica resource equals "yes".
                // The event is keyed by this class's simple name, and the same check guards the
                // Save event.
                Map<String, Object> yandexMetricaEvent = new HashMap<>();
                yandexMetricaEvent.put("Insert", "");
                YandexMetrica.reportEvent(getClass().getSimpleName(), yandexMetricaEvent);
            }
        }
    }

    // Сохранение внесенных данных в базу
    public void saveFieldsToDatabase(Long id) {

        // Builds one full row from the form. Every column is written, empty text included, so an
        // update overwrites all stored values.
        ContentValues cv = new ContentValues();

        // Displayed dates are converted back to the stored numeric form.
        cv.put("d_polis", dateABCToNumber(d_polisBox.getText().toString()));
        cv.put("num_polis", num_polisBox.getText().toString());
        cv.put("d_begin", dateABCToNumber(d_beginBox.getText().toString()));
        cv.put("d_end", dateABCToNumber(d_endBox.getText().toString()));
        // Both buttons belong to rgObjectType, so only one of these puts runs. If neither were
        // checked, object_type would be left out of the row.
        if (rbCar.isChecked())
            cv.put("object_type", 1);
        if (rbOther.isChecked())
            cv.put("object_type", 2);

        // Position 0 is the blank placeholder and is saved as id 1. Any other position stores the
        // id at the same index as the selected name, parsed to an integer.
        if (objectBox.getSelectedItemPosition() > 0)
            cv.put("id_object", Integer.valueOf((String) aObjectsId.get(objectBox.getSelectedItemPosition())));
        else
            cv.put("id_object", 1);

        // The object id and the free-text name are both saved, whichever of the two is visible.
        cv.put("object_name", other_objectBox.getText().toString());

        if (insuranceBox.getSelectedItemPosition() > 0)
            cv.put("id_insurance", Integer.valueOf((String) aInsurancesId.get(insuranceBox.getSelectedItemPosition())));
        else
            cv.put("id_insurance", 1);

        if (companyBox.getSelectedItemPosition() > 0)
            cv.put("id_company", Integer.valueOf((String) aCompaniesId.get(companyBox.getSelectedItemPosition())));
        else
            cv.put("id_company", 1);

        // Money values are stored as whole-number text: 1234.6 entered is stored as "1235". An
        // empty field is stored as an empty string.
        if (!costBox.getText().toString().isEmpty()) {
            cv.put("cost", String.format(Locale.ENGLISH, "%.0f", getFloatFromString(costBox.getText().toString())));
        } else {
            cv.put("cost", "");
        }

        // Integer.valueOf throws NumberFormatException for text that is not a plain integer. An
        // empty field is saved as one payment.
        if (!num_of_payBox.getText().toString().isEmpty()) {
            cv.put("num_of_pay", Integer.valueOf(num_of_payBox.getText().toString()));
        } else {
            cv.put("num_of_pay", 1);
        }

        // Yearly cost is the cost multiplied by the number of payments and then rounded: cost 5000
        // with 2 payments gives "10000". It stays empty when either field is empty.
        if (!costBox.getText().toString().isEmpty() && !num_of_payBox.getText().toString().isEmpty()) {
            Float cost_year = getFloatFromString(costBox.getText().toString())*getFloatFromString(num_of_payBox.getText().toString());
            cv.put("cost_year", String.format(Locale.ENGLISH, "%.0f", cost_year));
        } else {
            cv.put("cost_year", "");
        }

        if (!cost_beginBox.getText().toString().isEmpty()) {
            cv.put("cost_begin", String.format(Locale.ENGLISH, "%.0f", getFloatFromString(cost_beginBox.getText().toString())));
        } else {
            cv.put("cost_begin", "");
        }
        if (!cost_endBox.getText().toString().isEmpty()) {
            cv.put("cost_end", String.format(Locale.ENGLISH, "%.0f", getFloatFromString(cost_endBox.getText().toString())));
        } else {
            cv.put("cost_end", "");
        }
        cv.put("notes", notesBox.getText().toString());
        if (!franchiseBox.getText().toString().isEmpty()) {
            cv.put("franchise", String.format(Locale.ENGLISH, "%.0f", getFloatFromString(franchiseBox.getText().toString())));
        } else {
            cv.put("franchise", "");
        }
        cv.put("conditions", conditionsBox.getText().toString());
        cv.put("contacts", contactsBox.getText().toString());

        // Position 0 (no reminder) saves 0. Other positions save the day count stored at the same
        // index; for example, position 5 saves 14.
        if (remember_valueBox.getSelectedItemPosition() > 0)
            cv.put("remember_value", Integer.valueOf((String) aRememberValuesId.get(remember_valueBox.getSelectedItemPosition())));
        else {
            cv.put("remember_value", 0);
        }

        // An existing record is updated in place. A new one is inserted, and its row id replaces
        // idForSaveFromMenu, so goHome opens the card of the new record.
        if (id > 0) {
            db.update("insurances", cv, BaseColumns._ID + "=" + id, null);

        } else {
            // SQLiteDatabase.insert returns -1 on failure; goHome then sees a non-positive id and
            // opens the list screen.
            idForSaveFromMenu = db.insert("insurances", null, cv);

            // Запись значения idForSaveFromMenu в настройки
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The new id is stored as an int under insurances_last_insert_id in the private
            // preference file. commit writes it synchronously before navigation.
            editor.putInt("insurances_last_insert_id", idForSaveFromMenu.intValue());
            editor.commit();
        }

        // Navigation runs before the analytics event. Nothing after this call touches the
        // database, which goHome closes.
        goHome();

        // Яндекс Метрика
        if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
            Map<String, Object> yandexMetricaEvent = new HashMap<>();
            yandexMetricaEvent.put("Save", "");
            YandexMetrica.reportEvent(getClass().getSimpleName(), yandexMetricaEvent);
        }
    }

    // Заполнение спинера с видом объекта страхования
    public void getObjectsList() {
        // Index 0 is the blank placeholder. Rows with _id 1 are excluded by the query, so the
        // placeholder is the only entry for that id.
        aObjects.add("");
        aObjectsId.add(1);

        // Sorted by name. Unlike the other builders this one does not clear its lists first, and
        // it is called only from onCreate.
        sprCursor = db.rawQuery("SELECT " + BaseColumns._ID + ", name FROM scars WHERE _id > 1 ORDER BY name", null);

        if (sprCursor != null && sprCursor.getCount() > 0) {
            sprCursor.moveToFirst();
            while ( ! sprCursor.isAfterLast() ) {
                aObjects.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                aObjectsId.add(sprCursor.getString(sprCursor.getColumnIndex(BaseColumns._ID)));
                sprCursor.moveToNext();
            }
        }
        sprCursor.close();
    }

    // Заполнение спинера с видом страхования
    public void getInsurancesList() {
        // Cleared first because the dialogs call this again after each insert, rename or delete,
        // and the adapter keeps showing these same lists.
        aInsurances.clear();
        aInsurancesId.clear();

        aInsurances.add("");
        aInsurancesId.add(1);

        sprCursor = db.rawQuery("SELECT " + BaseColumns._ID + ", name FROM sinsurance WHERE _id > 1 ORDER BY name", null);

        if (sprCursor != null && sprCursor.getCount() > 0) {
            sprCursor.moveToFirst();
            while ( ! sprCursor.isAfterLast() ) {
                aInsurances.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                aInsurancesId.add(sprCursor.getString(sprCursor.getColumnIndex(BaseColumns._ID)));
                sprCursor.moveToNext();
            }
        }
        sprCursor.close();

        // The delimiter and add items get no id, so aInsurancesId stays two entries shorter than
        // aInsurances.
        aInsurances.add(ITEM_DELIMITER);
        aInsurances.add(ITEM_ADD);
    }

    // Заполнение спинера со страховыми компаниями
    public void getCompaniesList() {
        aCompanies.clear();
        aCompaniesId.clear();

        aCompanies.add("");
        aCompaniesId.add(1);

        // Companies come from the scontractors table, ordered case-insensitively through
        // lower(name). The list layout matches getInsurancesList.
        sprCursor = db.rawQuery("SELECT " + BaseColumns._ID + ", name FROM scontractors WHERE _id > 1 ORDER BY lower(name)", null);

        if (sprCursor != null && sprCursor.getCount() > 0) {
            sprCursor.moveToFirst();
            while ( ! sprCursor.isAfterLast() ) {
                aCompanies.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                aCompaniesId.add(sprCursor.getString(sprCursor.getColumnIndex(BaseColumns._ID)));
                sprCursor.moveToNext();
            }
        }
        sprCursor.close();

        aCompanies.add(ITEM_DELIMITER);
        aCompanies.add(ITEM_ADD);
    }

    // Заполнение спинера со списком rememberValues
    public void getRememberValuesList() {
        aRememberValues.clear();

        // Each label is paired with its day count as id: 0 means no reminder, then 1, 2, 3, 7 and
        // 14 days. The delimiter and customize items carry empty ids. Custom values are appended
        // after these eight entries.
        aRememberValues.add(getResources().getString(R.string.rs_remeber_no)); aRememberValuesId.add("0");
        aRememberValues.add(getResources().getString(R.string.rs_1_day)); aRememberValuesId.add("1");
        aRememberValues.add(getResources().getString(R.string.rs_2_day)); aRememberValuesId.add("2");
        aRememberValues.add(getResources().getString(R.string.rs_3_day)); aRememberValuesId.add("3");
        aRememberValues.add(getResources().getString(R.string.rs_1_week)); aRememberValuesId.add("7");
        aRememberValues.add(getResources().getString(R.string.rs_2_week)); aRememberValuesId.add("14");
        aRememberValues.add(ITEM_DELIMITER); aRememberValuesId.add("");
        aRememberValues.add(ITEM_CUSTOMIZE); aRememberValuesId.add("");
    }

    /**
     * Shared picker for the policy date and the end date. It opens on the last picked date and
     * writes the choice into the given view.
     */
    public void showDatePicker(final TextView inputBox) {
        hideKeyboard();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myYear = year;
                myMonth = monthOfYear;
                myDay = dayOfMonth;

                // myMonth is zero-based, so it is incremented, and month and day are zero-padded:
                // month index 2 with day 5 yields .../03/05 before conversion for display.
                myDate = myYear + "/" + String.format("%02d",(myMonth+1)) + "/" + String.format("%02d",myDay);
                inputBox.setText(dateNumberToABC(myDate));
                // Text colour is set to black once a date is chosen.
                inputBox.setTextColor(Color.parseColor("#000000"));
            }
        }, myYear, myMonth, myDay).show();
    }

    // Дата начала
    public void showDatePickerDBegin(final TextView inputBox) {

        // Same as showDatePicker, plus one step: when the end date is still empty, it is filled
        // with the begin date plus 364 days.
        hideKeyboard();

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myYear = year;
                myMonth = monthOfYear;
                myDay = dayOfMonth;

                myDate = myYear + "/" + String.format("%02d", (myMonth + 1)) + "/" + String.format("%02d", myDay);
                inputBox.setText(dateNumberToABC(myDate));
                inputBox.setTextColor(Color.parseColor("#000000"));

                // Устанавливаем конечную дату, если она не указана
                if (d_endBox.getText().toString().isEmpty()) {

                    // The displayed begin text is parsed with the dd/MM/yy pattern. If parsing
                    // fails, the stack trace is printed and the end date stays empty.
                    SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yy", new Locale("RU"));

                    Date beginDate = null;
                    try {
                        beginDate = fmt.parse(d_beginBox.getText().toString());
                        // 364 whole days in milliseconds (364 × 86 400 000), so a policy beginning
                        // on the first day of a 365-day year ends on its last day. The long
                        // literal keeps the product, about 31.4 billion, from overflowing int.
                        Date endDate = new Date(beginDate.getTime() + 364L * 24 * 3600 * 1000);
                        d_endBox.setText(fmt.format(endDate.getTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, myYear, myMonth, myDay).show();
    }

    // Диалог для Insurance спиннера
    public void sprInsuranceDialog(String updateMode){

        // создаем разметку диалога
        LinearLayout ll = new LinearLayout(this);
        // Builds and shows a one-field dialog that adds a new insurance type or renames the
        // selected one, depending on updateMode, then reloads the spinner.
        ll.setOrientation(LinearLayout.VERTICAL);

        // создаем текстовое поле
        final EditText inputBox = new EditText(this);
        // The no-extract flag keeps the dialog visible in landscape instead of switching to a
        // full-screen editor; the input type capitalises the first letter of sentences.
        inputBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        inputBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inputBox.requestFocus();
        ll.addView(inputBox);

        final String finalIdSpr;
        String dialogHeader;

        // insert или update?
        if (updateMode == "insert") {
            dialogHeader = getResources().getString(R.string.rs_add);
            // Insert mode has no row yet. The placeholder id "1" only reaches branches that insert
            // mode skips.
            finalIdSpr = "1";
        }
        else {
            dialogHeader = getResources().getString(R.string.rs_update);

            inputBox.setText(insuranceBox.getSelectedItem().toString());
            // Update mode reads the id at the selected index, so it needs the selection to be a
            // real row; the edit button is hidden at position 0.
            finalIdSpr = aInsurancesId.get(insuranceBox.getSelectedItemPosition()).toString();
        }

        final ContentValues cv = new ContentValues();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(dialogHeader).setView(ll);

        dialog.setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // An empty name is still written, as an empty string.
                if (!inputBox.getText().toString().isEmpty()) {
                    cv.put("name", inputBox.getText().toString());
                } else {
                    cv.put("name", "");
                }

                if (updateMode == "insert") {
                    // Ids of rows inserted here are kept in the static list so that a later rename
                    // dialog can offer Delete for them.
                    long rowID = db.insert("sinsurance", null, cv);

                    // Добавление запиcи insurance в массив aInsurancesInsertedId
                    aInsurancesInsertedId.add(String.valueOf(rowID));
                }
                else {
                    db.update("sinsurance", cv, BaseColumns._ID + "=" + finalIdSpr, null);
                }

                // Reload, notify, then reselect by name. indexOf returns the first entry with that
                // text, so with duplicate names the first one in sort order is selected.
                getInsurancesList();
                adapterInsurances.notifyDataSetChanged();
                insuranceBox.setSelection(aInsurances.indexOf(inputBox.getText().toString()));

                // Закрываем клавиатуру
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard forced open when the dialog appeared is hidden again on every exit
                // path.
                imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
            }
        })
                .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Cancel restores the earlier choice: the placeholder after an aborted
                        // insert, otherwise the row that was being renamed. This keeps the spinner
                        // off the delimiter and add items.
                        if (updateMode == "insert")
                            insuranceBox.setSelection(0);
                        else
                            insuranceBox.setSelection(aInsurancesId.indexOf(finalIdSpr));

                        // Закрываем клавиатуру
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Back or a tap outside the dialog behaves like Cancel.
                        if (updateMode == "insert")
                            insuranceBox.setSelection(0);
                        else
                            insuranceBox.setSelection(aInsurancesId.indexOf(finalIdSpr));

                        // Закрываем клавиатуру
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                });
        // Delete is offered only when renaming a row whose id is in aInsurancesInsertedId, that
        // is, one added through this dialog earlier in the same process.
        if ((updateMode != "insert") && (aInsurancesInsertedId.indexOf(finalIdSpr) >= 0)) {
            dialog.setNeutralButton(getResources().getString(R.string.rs_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Удаляем запись из таблицы Insurance
                    db.delete("sinsurance", BaseColumns._ID + "=" + finalIdSpr, null);

                    // Удаляем запись из массива aInsurancesInsertedId
                    aInsurancesInsertedId.remove(finalIdSpr);

                    // After the delete the list is rebuilt and the placeholder selected, since the
                    // removed row no longer has a position.
                    getInsurancesList();
                    adapterInsurances.notifyDataSetChanged();
                    insuranceBox.setSelection(0);

                    // Закрываем клавиатуру
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                }
            });
        }
        dialog.show();

        InputMethodManager inputMgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard right away for the new text field; each button handler
        // hides it again.
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // Диалог для Company спиннера
    public void sprCompaniesDialog(String updateMode){

        // создаем разметку диалога
        LinearLayout ll = new LinearLayout(this);
        // Same flow as sprInsuranceDialog, applied to the scontractors table, companyBox and
        // aCompaniesInsertedId.
        ll.setOrientation(LinearLayout.VERTICAL);

        // создаем текстовое поле
        final EditText inputBox = new EditText(this);
        inputBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        inputBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inputBox.requestFocus();
        ll.addView(inputBox);

        final String finalIdSpr;
        String dialogHeader;

        // insert или update?
        if (updateMode == "insert") {
            dialogHeader = getResources().getString(R.string.rs_add);
            finalIdSpr = "1";
        }
        else {
            dialogHeader = getResources().getString(R.string.rs_update);

            inputBox.setText(companyBox.getSelectedItem().toString());
            finalIdSpr = aCompaniesId.get(companyBox.getSelectedItemPosition()).toString();
        }

        final ContentValues cv = new ContentValues();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(dialogHeader).setView(ll);

        dialog.setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (!inputBox.getText().toString().isEmpty()) {
                    cv.put("name", inputBox.getText().toString());
                } else {
                    cv.put("name", "");
                }

                if (updateMode == "insert") {
                    // The row id is kept as text to match the string ids held in aCompaniesId.
                    long rowID = db.insert("scontractors", null, cv);

                    // Добавление запиcи company в массив aCompaniesInsertedId
                    aCompaniesInsertedId.add(String.valueOf(rowID));
                }
                else {
                    db.update("scontractors", cv, BaseColumns._ID + "=" + finalIdSpr, null);
                }

                getCompaniesList();
                adapterCompanies.notifyDataSetChanged();
                // Selects the saved name. The list is sorted by lower(name), so a new entry can
                // land at any position.
                companyBox.setSelection(aCompanies.indexOf(inputBox.getText().toString()));

                // Закрываем клавиатуру
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
            }
        })
                .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if (updateMode == "insert")
                            companyBox.setSelection(0);
                        else
                            companyBox.setSelection(aCompaniesId.indexOf(finalIdSpr));

                        // Закрываем клавиатуру
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (updateMode == "insert")
                            companyBox.setSelection(0);
                        else
                            companyBox.setSelection(aCompaniesId.indexOf(finalIdSpr));

                        // Закрываем клавиатуру
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                });
        // Delete appears only for companies created through this dialog in the current process.
        if ((updateMode != "insert") && (aCompaniesInsertedId.indexOf(finalIdSpr) >= 0)) {
            dialog.setNeutralButton(getResources().getString(R.string.rs_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Удаляем запись из таблицы Companies
                    db.delete("scontractors", BaseColumns._ID + "=" + finalIdSpr, null);

                    // Удаляем запись из массива aCompaniesInsertedId
                    aCompaniesInsertedId.remove(finalIdSpr);

                    getCompaniesList();
                    adapterCompanies.notifyDataSetChanged();
                    companyBox.setSelection(0);

                    // Закрываем клавиатуру
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                }
            });
        }
        dialog.show();

        InputMethodManager inputMgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // Диалог для настраиваемой напоминалки
    public void customizeRememberValueDialog(){

        // создаем разметку диалога
        LinearLayout ll = new LinearLayout(this);
        // Asks for a custom reminder day count, which becomes an extra spinner item labelled as
        // the number followed by " дн.".
        ll.setOrientation(LinearLayout.VERTICAL);

        // создаем текстовое поле
        final EditText inputBox = new EditText(this);
        inputBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Number-only input, so the text holds digits or is empty.
        inputBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputBox.requestFocus();
        ll.addView(inputBox);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.rs_customize_remeber)).setView(ll);

        dialog.setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (!inputBox.getText().toString().isEmpty()) {
                    // A count already in the list, preset or custom, is not added twice; either
                    // way the item with that id is selected. For example, entering 7 selects the
                    // one-week preset, while entering 30 appends "30 дн." with id "30".
                    if (aRememberValuesId.indexOf(inputBox.getText().toString()) < 0) {
                        aRememberValues.add(inputBox.getText().toString()+" дн."); aRememberValuesId.add(inputBox.getText().toString());
                        aRememberValuesInsertedId.add(inputBox.getText().toString());
                        adapterRememberValues.notifyDataSetChanged();
                    }
                    remember_valueBox.setSelection(aRememberValuesId.indexOf(inputBox.getText().toString()));
                } else {
                    // Saving an empty field falls back to position 0, no reminder.
                    remember_valueBox.setSelection(0);
                }

                // Закрываем клавиатуру
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
            }
        })
                .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Cancelling moves the selection off the customize item to no reminder;
                        // the earlier choice is not restored.
                        remember_valueBox.setSelection(0);

                        // Закрываем клавиатуру
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        remember_valueBox.setSelection(0);

                        // Закрываем клавиатуру
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                });
        dialog.show();

        InputMethodManager inputMgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Closes the shared database handle, then opens the card of the current record when
     * idForSaveFromMenu is positive, or the policy list otherwise.
     */
    public void goHome () {
        // закрываем подключение к бд
        db.close();

        // переход в зависимости от id
        if (idForSaveFromMenu > 0) {
            Intent intent = new Intent(this, InsurancesCardActivity.class);
            // The id travels as a long extra under "id", the same key onCreate reads.
            intent.putExtra("id", idForSaveFromMenu);
            this.startActivity(intent);
        } else {
            Intent homeIntent = new Intent(getApplicationContext(), InsurancesActivity.class);
            startActivity(homeIntent);
        }
    }

    // Диалоговое окно подтверждения действия Удалить
    public void deleteDialog() {
        // Asks for confirmation. Yes deletes the row for idForSaveFromMenu through a bound
        // parameter and opens the list screen; No only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.rs_confirm_delete))
                .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        db.delete("insurances", BaseColumns._ID + " = ?", new String[]{String.valueOf(idForSaveFromMenu)});
                        Intent intent = new Intent(getApplicationContext(), InsurancesActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_no), null)
                .show();
    }

    // Методы отвечающие за кнопку Меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Если ввод новых данных, не делаем запись сохранения в меню
        if (idForSaveFromMenu == 0)
            return true;
        else {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_insurance_edit, menu);
            // Both branches return true, so the menu is shown either way; for a new record it
            // simply has no items.
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action_settings item acts as save-with-confirmation for an existing record.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            confirmChangesDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Диалоговое окно подтверждения изменения
    @Override
    public void onBackPressed() {
        // Back never leaves directly; it always goes through the save-or-discard confirmation.
        confirmChangesDialog();
    }

    /**
     * Three-way choice. Yes saves through saveFieldsToDatabase with the current id, which inserts
     * when it is 0. No leaves through goHome without saving. Cancel closes the dialog and stays on
     * the form.
     */
    public void confirmChangesDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.rs_confirm_changes))
                .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both the Yes and No paths end in goHome, which closes db.
                        saveFieldsToDatabase(idForSaveFromMenu);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        goHome();
                    }
                })
                .setNeutralButton(getResources().getString(R.string.rs_cancel), null)
                .show();
    }

}
