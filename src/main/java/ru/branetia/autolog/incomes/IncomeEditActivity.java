/*
 * Edits one row of the incomes table, or creates one, through a form with car and client spinners,
 * begin and end date and time fields, start and end mileage, cost and notes. onCreate looks up and
 * wires the widgets, fills the spinner lists from the scars and scontractors tables, and then
 * calls getFieldsFromDatabase, which loads the row named by the "id" extra or, for a new row,
 * preselects the last used car and stamps the current date and time. saveFieldsToDatabase turns
 * the form back into column values, inserts or updates, remembers the car and any new id in shared
 * preferences, and leaves through goHome. Both pickers share the myYear to myMinute fields, and
 * idForSaveFromMenu carries the record id, or the id just inserted, to the menu, back-press,
 * delete and navigation paths.
 */
package ru.branetia.autolog.incomes;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.TimePicker;

import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;

/**
 * Activity holding the open database handle for its lifetime; goHome and the cancel path close it
 * before starting the next screen.
 */
public class IncomeEditActivity extends BaseActivity {

    EditText costBox, probegBeginBox, probegEndBox, notesBox;
    TextView dBeginBox, timeBeginBox, dEndBox, timeEndBox;
    ScrollView mainScrollView;
    Spinner carBox, clientBox;
    RelativeLayout block_client, block_d_begin, block_time_begin, block_d_end, block_time_end;
    TextView label_d_begin, label_time_begin, label_d_end, label_time_end;
    ImageButton client_editButton, d_begin_button, time_begin_button, d_begin_clear, d_end_button, time_end_button, d_end_clear;
    Button saveButton, delButton, cancelButton;
    SQLiteDatabase db;
    DatabaseHelper sqlHelper;
    /**
     * sprCursor is reused by both list loaders and closed at the end of each; recordCursor keeps
     * the single row read in getFieldsFromDatabase.
     */
    Cursor recordCursor, sprCursor;
    ArrayAdapter<String> adapterCars, adapterClients;
    /**
     * Seeded with the current moment in onCreate and then read and overwritten by both pickers, so
     * a picker opened on an empty field starts from whatever value was last chosen or parsed.
     */
    int myYear, myMonth, myDay, myHour, myMinute;
    /**
     * ret_to comes from EXTRA_RET_TO and may be null when the extra is absent; when it is
     * non-empty, Cancel opens MainActivity instead of calling goHome.
     */
    String myDate, myTime, ret_to = "";
    /**
     * aCars and aCarsId are parallel lists: the label at position i belongs to the id at position
     * i, and position 0 is a blank entry mapped to id 1.
     */
    ArrayList aCars = new ArrayList<>();
    ArrayList aCarsId = new ArrayList<>();
    /**
     * aClients and aClientsId are parallel for the real clients, but getClientsList appends two
     * extra labels to aClients with no matching ids, so aClients is always two entries longer.
     */
    ArrayList aClients = new ArrayList<>();
    ArrayList aClientsId = new ArrayList<>();
    /**
     * Choosing this separator or ITEM_ADD in the client spinner opens the insert dialog instead of
     * selecting a client.
     */
    private static final String ITEM_DELIMITER = "____________";
    /**
     * Built from a string resource in onCreate before getClientsList appends it to the client
     * list.
     */
    private static String ITEM_ADD;
    /**
     * Static, so it lives as long as the process: it holds the ids of clients inserted through the
     * dialog, and only those clients get a Delete button in update mode.
     */
    static ArrayList<String> aClientsInsertedId = new ArrayList<String>();
    /**
     * Starts as the id from the launching intent, 0 for a new row, and becomes the inserted row id
     * after a first save; a value above 0 hides nothing and shows the menu.
     */
    Long idForSaveFromMenu = 0L;

    public static final String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";

    /**
     * Only ret_to is put here; onCreate reads the record id from a separate long "id" extra and
     * treats 0 as a new record.
     */
    public static Intent newIntent(Context packageContext, String ret_to) {
        Intent intent = new Intent(packageContext, IncomeEditActivity.class);
        intent.putExtra(EXTRA_RET_TO, ret_to);
        return intent;
    }

    /**
     * The order matters: the database is opened before the lists are filled, the lists are filled
     * before their adapters wrap them, and the record is loaded last so spinner positions already
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_income_edit);

        // Must run before getClientsList below, which appends this label to the client list.
        ITEM_ADD = "+ " + getResources().getString(R.string.rs_add);

        ret_to = getIntent().getStringExtra(EXTRA_RET_TO);

        // Bundle.getLong returns 0 when the "id" key is missing, so an intent carrying only ret_to
        // also opens a blank form for a new record.
        final long recordId;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            recordId = extras.getLong("id");
        else
            recordId = 0;

        setTitle(getResources().getString(R.string.rs_income));

        // The current moment seeds both pickers and the default begin date and time of a new
        // record.
        Calendar c = Calendar.getInstance();
        myYear = c.get(Calendar.YEAR);
        myMonth = c.get(Calendar.MONTH);
        myDay = c.get(Calendar.DAY_OF_MONTH);
        myHour = c.get(Calendar.HOUR_OF_DAY);
        myMinute = c.get(Calendar.MINUTE);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        // подключаемся к базе
        db = sqlHelper.getWritableDatabase();

        mainScrollView = (ScrollView) findViewById(R.id.scroll);

//CAR
        getCarsList();
        // The adapter wraps aCars itself rather than a copy, which is why getCarsList runs just
        // before it.
        carBox = (Spinner) findViewById(R.id.car_spinner);
        adapterCars = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aCars);
        adapterCars.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carBox.setAdapter(adapterCars);
//COST
        costBox = (EditText) findViewById(R.id.cost);
//CLIENT
        getClientsList();
        block_client = (RelativeLayout) findViewById(R.id.block_client);
        clientBox = (Spinner) findViewById(R.id.client);
        // adapterClients wraps the aClients list that getClientsList clears and refills in place,
        // so a later reload only needs notifyDataSetChanged.
        adapterClients = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aClients);
        adapterClients.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        clientBox.setAdapter(adapterClients);
        clientBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the blank no-client entry, which has nothing to edit.
                if (position == 0) {
                    client_editButton.setVisibility(View.GONE);
                } else {
                    client_editButton.setVisibility(View.VISIBLE);
                }

                // Matched by label text, so choosing either trailing entry, the separator or the
                // add item, opens the insert dialog.
                if (clientBox.getSelectedItem().toString().equals(ITEM_ADD) || clientBox.getSelectedItem().toString().equals(ITEM_DELIMITER)) {
                    sprClientsDialog("insert");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Opens the dialog prefilled with the selected client's name, in update mode.
        client_editButton = (ImageButton) findViewById(R.id.client_edit);
        client_editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sprClientsDialog("update");
            }
        });
//D BEGIN
        block_d_begin = (RelativeLayout) findViewById(R.id.block_d_begin);

        label_d_begin = (TextView) findViewById(R.id.label_d_begin);
        // The label, the text field and the icon button each open the same date picker, which
        // writes into dBeginBox.
        label_d_begin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(dBeginBox, "begin");
            }
        });

        dBeginBox = (TextView) findViewById(R.id.d_begin);
        dBeginBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(dBeginBox, "begin");
            }
        });
        d_begin_button = (ImageButton) findViewById(R.id.d_begin_button);
        d_begin_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(dBeginBox, "begin");
            }
        });
//TIME BEGIN
        block_time_begin = (RelativeLayout) findViewById(R.id.block_time_begin);

        label_time_begin = (TextView) findViewById(R.id.label_time_begin);
        // The label, the text field and the icon button each open the same time picker, which
        // writes into timeBeginBox.
        label_time_begin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker(timeBeginBox, "begin");
            }
        });

        timeBeginBox = (TextView) findViewById(R.id.time_begin);
        timeBeginBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker(timeBeginBox, "begin");
            }
        });
        time_begin_button = (ImageButton) findViewById(R.id.time_begin_button);
        time_begin_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker(timeBeginBox, "begin");
            }
        });

        // Clears the time together with the date, since saveFieldsToDatabase writes d_begin as an
        // empty string whenever the date field is empty, whatever the time field holds.
        d_begin_clear = (ImageButton) findViewById(R.id.d_begin_clear);
        d_begin_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dBeginBox.setText("");
                timeBeginBox.setText("");
            }
        });

        probegBeginBox = (EditText) findViewById(R.id.probeg_begin);
//D END
        block_d_end = (RelativeLayout) findViewById(R.id.block_d_end);

        label_d_end = (TextView) findViewById(R.id.label_d_end);
        // The end date and time block mirrors the begin block but writes into dEndBox and
        // timeEndBox.
        label_d_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(dEndBox, "end");
            }
        });

        dEndBox = (TextView) findViewById(R.id.d_end);
        dEndBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(dEndBox, "end");
            }
        });
        d_end_button = (ImageButton) findViewById(R.id.d_end_button);
        d_end_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(dEndBox, "end");
            }
        });
//TIME END
        block_time_end = (RelativeLayout) findViewById(R.id.block_time_end);

        label_time_end = (TextView) findViewById(R.id.label_time_end);
        label_time_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker(timeEndBox, "end");
            }
        });

        timeEndBox = (TextView) findViewById(R.id.time_end);
        timeEndBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker(timeEndBox, "end");
            }
        });
        time_end_button = (ImageButton) findViewById(R.id.time_end_button);
        time_end_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker(timeEndBox, "end");
            }
        });

        d_end_clear = (ImageButton) findViewById(R.id.d_end_clear);
        // Clears the end time together with the end date, for the same reason as the begin clear
        // button.
        d_end_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dEndBox.setText("");
                timeEndBox.setText("");
            }
        });

        probegEndBox = (EditText) findViewById(R.id.probeg_end);
        notesBox = (EditText) findViewById(R.id.notes);

        // getFieldsFromDatabase hides this button for a new record.
        delButton = (Button) findViewById(R.id.delete);
        delButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteDialog();
            }
        });
        saveButton = (Button) findViewById(R.id.save);
        // Uses the recordId captured when the activity was created; for a new row that stays 0
        // here, while confirmChangesDialog saves through idForSaveFromMenu instead.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveFieldsToDatabase(recordId);
            }
        });
        cancelButton = (Button) findViewById(R.id.cancel);
        // With ret_to set, the database is closed here before MainActivity starts; otherwise
        // goHome closes it and opens either the record card or the list.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ret_to != null && !ret_to.isEmpty()) {
                    db.close();
                    Intent MainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(MainActivityIntent);
                } else {
                    goHome();
                }
            }
        });

        // Set before the form loads, so onCreateOptionsMenu, which is called after onCreate, sees
        // 0 for a new record and shows no menu.
        idForSaveFromMenu = recordId;

        getFieldsFromDatabase(recordId);
    }

    /**
     * For a positive id it copies one incomes row into the widgets; otherwise it prepares a new
     * entry with defaults and hides Delete.
     */
    public void getFieldsFromDatabase(Long recordId) {
        if (recordId > 0) {
            // Row ids are concatenated into the SQL, which only works because recordId is a long;
            // the cursor is assumed to hold exactly one row, as moveToFirst is not checked.
            recordCursor = db.rawQuery("select * from incomes where _id=" + recordId, null);
            recordCursor.moveToFirst();

            // aCarsId holds the ids read with getString, so the stored id is fetched as a string
            // to look up its spinner position.
            this.carBox.setSelection(aCarsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_car")))));

            // A cost of 0 shows as an empty field, and saving an empty field writes 0, so the two
            // forms map to the same stored value.
            if (recordCursor.getInt(recordCursor.getColumnIndex("cost")) > 0)
                this.costBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("cost"))));
            else
                this.costBox.setText("");

            // Same string lookup as for the car, against the client id list.
            this.clientBox.setSelection(aClientsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_client")))));

            // Dates are stored as yyyy/MM/dd HH:mm, 16 characters, as built by
            // saveFieldsToDatabase: characters 0 to 10 hold the date and 11 to 16 the time after
            // the space. Any other length, such as the empty string saved for no date, leaves both
            // fields blank.
            String d = recordCursor.getString(recordCursor.getColumnIndex("d_begin"));

            if (d.length() == 16) {
                String t = recordCursor.getString(recordCursor.getColumnIndex("d_begin")).substring(11, 16);
                dBeginBox.setText(dateNumberToABC(d.substring(0, 10)));
                timeBeginBox.setText(t);
            }

            // Mileage follows the same rule as cost: 0 is shown as an empty field.
            if (recordCursor.getInt(recordCursor.getColumnIndex("probeg_begin")) > 0)
                this.probegBeginBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("probeg_begin"))));
            else
                this.probegBeginBox.setText("");

            d = recordCursor.getString(recordCursor.getColumnIndex("d_end"));
            if (d.length() == 16) {
                String t = recordCursor.getString(recordCursor.getColumnIndex("d_end")).substring(11, 16);
                dEndBox.setText(dateNumberToABC(d.substring(0, 10)));
                timeEndBox.setText(t);
            }

            if (recordCursor.getInt(recordCursor.getColumnIndex("probeg_end")) > 0)
                this.probegEndBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("probeg_end"))));
            else
                this.probegEndBox.setText("");

            notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));
        } else {
            // For a new row, the car saved by the last save is preselected; id 1 is used when no
            // save has run yet.
            SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            Integer id_car = sPref.getInt("id_car", 1);
            carBox.setSelection(aCarsId.indexOf(String.valueOf(id_car)));

            // Calendar months are zero-based, so 1 is added; %02d pads, so month index 3 becomes
            // "04" and day 7 becomes "07".
            myDate = myYear + "/" + String.format("%02d", (myMonth + 1)) + "/" + String.format("%02d", myDay);
            dBeginBox.setText(dateNumberToABC(myDate));
            // Red marks a value filled in automatically; showDatePicker and showTimePicker turn
            // the text black once the user picks a value. Only the begin fields get this default.
            dBeginBox.setTextColor(Color.parseColor("#FFCC0000"));

            myTime = String.format("%02d", myHour) + ":" + String.format("%02d", myMinute);
            timeBeginBox.setText(myTime);
            timeBeginBox.setTextColor(Color.parseColor("#FFCC0000"));

            delButton.setVisibility(View.GONE);

            // The analytics event is sent only when the isYandexMetrica string resource equals
            // "yes".
            if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("Insert", "");
                YandexMetrica.reportEvent(this.getClass().getSimpleName(), eventAttributes);
            }
        }
    }

    /**
     * Every column is put into the ContentValues, so an update overwrites all of them. Ends by
     * calling goHome, which closes the database.
     */
    public void saveFieldsToDatabase(Long recordId) {

        // These locals refer to the same spinners as the fields.
        Spinner carBox = this.carBox;
        Spinner clientBox = this.clientBox;

        ContentValues cv = new ContentValues();

        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        // The chosen car is written both to the row and to the "id_car" preference that a new form
        // reads. The blank position 0 writes id 1 to both.
        if (carBox.getSelectedItemPosition() > 0) {
            cv.put("id_car", Integer.valueOf((String) aCarsId.get(carBox.getSelectedItemPosition())));
            ed.putInt("id_car", Integer.valueOf((String) aCarsId.get(carBox.getSelectedItemPosition())));
            ed.commit();
        } else {
            cv.put("id_car", 1);
            ed.putInt("id_car", 1);
            ed.commit();
        }
        // Empty or non-positive cost is stored as 0. Integer.valueOf throws NumberFormatException
        // on text that is not an int, such as a value above 2147483647.
        if (!costBox.getText().toString().isEmpty() && Integer.valueOf(costBox.getText().toString()) > 0) {
            cv.put("cost", Integer.valueOf(costBox.getText().toString()));
        } else {
            cv.put("cost", 0);
        }
        // Position 0, the blank entry, stores client id 1, the same id that getClientsList pairs
        // with the blank label and leaves out of its query.
        if (clientBox.getSelectedItemPosition() > 0) {
            cv.put("id_client", Integer.valueOf((String) aClientsId.get(clientBox.getSelectedItemPosition())));
        } else {
            cv.put("id_client", 1);
        }
        // Stored as the numeric date plus a space plus the time, with 00:00 when the time field is
        // empty; an empty date stores an empty string, which the loader's length check shows as
        // blank.
        if (!dBeginBox.getText().toString().isEmpty()) {
            String time = "00:00";
            if (!timeBeginBox.getText().toString().isEmpty())
                time = timeBeginBox.getText().toString();
            cv.put("d_begin", dateABCToNumber(dBeginBox.getText().toString()) + " " + time);
        } else {
            cv.put("d_begin", "");
        }
        // Mileage uses the same empty-or-non-positive-becomes-0 rule as cost.
        if (!probegBeginBox.getText().toString().isEmpty() && Integer.valueOf(probegBeginBox.getText().toString()) > 0) {
            cv.put("probeg_begin", Integer.valueOf(probegBeginBox.getText().toString()));
        } else {
            cv.put("probeg_begin", 0);
        }
        if (!dEndBox.getText().toString().isEmpty()) {
            String time = "00:00";
            if (!timeEndBox.getText().toString().isEmpty())
                time = timeEndBox.getText().toString();
            cv.put("d_end", dateABCToNumber(dEndBox.getText().toString()) + " " + time);
        } else {
            cv.put("d_end", "");
        }
        if (!probegEndBox.getText().toString().isEmpty() && Integer.valueOf(probegEndBox.getText().toString()) > 0) {
            cv.put("probeg_end", Integer.valueOf(probegEndBox.getText().toString()));
        } else {
            cv.put("probeg_end", 0);
        }
        if (!notesBox.getText().toString().isEmpty()) {
            cv.put("notes", notesBox.getText().toString());
        } else {
            cv.put("notes", "");
        }
        // SQLiteDatabase.insert returns the new row id, or -1 on error. Keeping it in
        // idForSaveFromMenu makes goHome open the card of the new row; -1 fails the check there,
        // so the list opens instead.
        if (recordId > 0) {
            db.update("incomes", cv, "_id=" + recordId, null);
        } else {
            idForSaveFromMenu = db.insert("incomes", null, cv);
            ed.putInt("income_last_insert_id", idForSaveFromMenu.intValue());
            ed.commit();
        }

        // The event carries the label of the selected car.
        if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
            Map<String, Object> eventAttributes = new HashMap<>();
            eventAttributes.put("Save", aCars.get(carBox.getSelectedItemPosition()).toString());
            YandexMetrica.reportEvent(this.getClass().getSimpleName(), eventAttributes);
        }

        goHome();
    }

    /**
     * Position 0 is a blank label paired with id 1, followed by the cars with _id above 1 ordered
     * by name. The lists are not cleared first, so this is meant to run once, from onCreate.
     */
    public void getCarsList() {
        this.aCars.add("");
        this.aCarsId.add(1);
        sprCursor = this.db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);
        if (sprCursor != null) {
            if (sprCursor.getCount() > 0) {
                sprCursor.moveToFirst();
                while (!sprCursor.isAfterLast()) {
                    this.aCars.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                    this.aCarsId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                    sprCursor.moveToNext();
                }
            }
        }
        sprCursor.close();
    }

    /**
     * Clears and refills in place so it can run again after the dialog inserts, renames or deletes
     * a client. Clients are ordered by lower(name), so case does not affect the order, and the
     * separator and add labels are appended after them.
     */
    public void getClientsList() {
        this.aClients.clear();
        this.aClientsId.clear();
        this.aClients.add("");
        this.aClientsId.add("1");
        sprCursor = this.db.rawQuery("SELECT _id, name FROM scontractors WHERE _id > 1 ORDER BY lower(name)", null);
        if (sprCursor != null) {
            if (sprCursor.getCount() > 0) {
                sprCursor.moveToFirst();
                while (!sprCursor.isAfterLast()) {
                    this.aClients.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                    this.aClientsId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                    sprCursor.moveToNext();
                }
            }
        }
        sprCursor.close();
        this.aClients.add(ITEM_DELIMITER);
        this.aClients.add(ITEM_ADD);
    }

    /**
     * mode is "insert" or "update". The dialog has a single text field; saving writes to
     * scontractors, reloads the list and selects the entry whose label matches the typed name.
     */
    public void sprClientsDialog(final String mode) {

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText inputBox = new EditText(this);
        inputBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        inputBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inputBox.requestFocus();

        layout.addView(inputBox);

        String title = "";
        final String idSpr;

        // In insert mode idSpr is only a placeholder; the rows it would address are never written
        // in that mode.
        if (mode == "insert") {
            title = getResources().getString(R.string.rs_add);
            idSpr = "1";
        } else {
            title = getResources().getString(R.string.rs_update);
            // The id and current name come from the spinner's selected position, which is a real
            // client because the edit button is hidden at position 0.
            idSpr = aClientsId.get(clientBox.getSelectedItemPosition()).toString();
            inputBox.setText(clientBox.getSelectedItem().toString());
        }

        final ContentValues cv = new ContentValues();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title)
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty input is saved as an empty name.
                        if (!inputBox.getText().toString().isEmpty()) {
                            cv.put("name", inputBox.getText().toString());
                        } else {
                            cv.put("name", "");
                        }
                        // A new id is recorded in aClientsInsertedId, which later enables the
                        // Delete button for that client in update mode.
                        if (mode == "insert") {
                            long id = db.insert("scontractors", null, cv);
                            aClientsInsertedId.add(String.valueOf(id));
                        } else {
                            db.update("scontractors", cv, "_id=" + idSpr, null);
                        }
                        aClientsId.get(0).toString();
                        // Reloads before selecting, because the list positions change after an
                        // insert or a rename. indexOf returns the first label that matches, so
                        // with duplicate names the first one in sorted order is selected, and an
                        // empty name matches the blank entry at 0.
                        getClientsList();
                        adapterClients.notifyDataSetChanged();
                        clientBox.setSelection(aClients.indexOf(inputBox.getText().toString()));
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Moves off the separator or add item in insert mode, otherwise the
                        // spinner would stay on it; in update mode it reselects the edited client
                        // by id.
                        if (mode == "insert") {
                            clientBox.setSelection(0);
                        } else {
                            clientBox.setSelection(aClientsId.indexOf(idSpr));
                        }
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back press or a tap outside the dialog resets the spinner the same way
                        // as the Cancel button.
                        if (mode == "insert") {
                            clientBox.setSelection(0);
                        } else {
                            clientBox.setSelection(aClientsId.indexOf(idSpr));
                        }
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                });

        // Delete is offered only for clients inserted through this dialog while the process is
        // alive, since aClientsInsertedId is static and starts empty.
        if (mode != "insert" && aClientsInsertedId.indexOf(idSpr) >= 0) {
            alert.setNeutralButton(getResources().getString(R.string.rs_delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes the row, forgets its id, reloads the list and falls back to the
                    // blank entry.
                    db.delete("scontractors", "_id=" + idSpr, null);
                    aClientsInsertedId.remove(idSpr);
                    getClientsList();
                    adapterClients.notifyDataSetChanged();
                    clientBox.setSelection(0);
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                }
            });
        }

        // The keyboard is forced open because the input field requested focus; each dialog button
        // hides it again.
        alert.show();

        InputMethodManager inputMgr = (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The field holds the display form of the date, so it is converted with dateABCToNumber and
     * read at fixed offsets: year 0–4, month 5–7, day 8–10. The month is reduced by 1 because
     * DatePickerDialog months are zero-based. p is not read.
     */
    public void showDatePicker(final TextView inputBox, String p) {

        hideKeyboard();

        String dt = inputBox.getText().toString();
        if (!dt.isEmpty()) {
            dt = dateABCToNumber(dt);
            myYear = getIntFromString(dt.substring(0, 4));
            myMonth = getIntFromString(dt.substring(5, 7)) - 1;
            myDay = getIntFromString(dt.substring(8, 10));
        }

        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myYear = year;
                myMonth = monthOfYear;
                myDay = dayOfMonth;
                myDate = myYear + "/" + String.format("%02d", (myMonth + 1)) + "/" + String.format("%02d", myDay);
                inputBox.setText(dateNumberToABC(myDate));
                inputBox.setTextColor(Color.parseColor("#000000"));
            }
        }, myYear, myMonth, myDay);

        dpd.show();
    }

    /**
     * Reads HH:mm at fixed offsets, hours 0–2 and minutes 3–5, and opens a 24-hour picker. An
     * empty field starts from the shared myHour and myMinute. p is not read.
     */
    public void showTimePicker(final TextView inputBox, String p) {

        String tm = inputBox.getText().toString();
        if (!tm.isEmpty()) {
            myHour = getIntFromString(tm.substring(0, 2));
            myMinute = getIntFromString(tm.substring(3, 5));
        }

        TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                myHour = hour;
                myMinute = minute;
                myTime = String.format("%02d", myHour) + ":" + String.format("%02d", myMinute);
                inputBox.setText(myTime);
                inputBox.setTextColor(Color.parseColor("#000000"));
            }
        }, myHour, myMinute, true);

        tpd.show();
    }

    /**
     * Closes the database and then opens the record card when an id above 0 is known, either the
     * edited row or one just inserted; otherwise it opens the incomes list. For example,
     * cancelling a new form still at 0 opens the list.
     */
    public void goHome() {
        db.close();
        Intent intent;
        if (idForSaveFromMenu > 0) {
            intent = new Intent(this, IncomeCardActivity.class);
            intent.putExtra("id", idForSaveFromMenu);
            startActivity(intent);
        } else {
            Intent IncomesActivityIntent = new Intent(this, IncomesActivity.class);
            startActivity(IncomesActivityIntent);
        }
    }

    /**
     * Deletes the row by idForSaveFromMenu using a bound argument and then opens the incomes list;
     * the button is hidden for new records.
     */
    public void deleteDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.rs_confirm_delete))
                .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        db.delete("incomes", "_id = ?", new String[]{String.valueOf(idForSaveFromMenu)});
                        Intent IncomesActivityIntent = new Intent(getApplicationContext(), IncomesActivity.class);
                        startActivity(IncomesActivityIntent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_no), null)
                .show();
    }

    /**
     * A new record, where idForSaveFromMenu is 0, gets no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (idForSaveFromMenu == 0)
            return true;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_income_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The item with id action_settings opens the confirm-changes dialog.
        if (id == R.id.action_settings) {
            confirmChangesDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back never leaves directly; it always goes through the save, discard or cancel dialog.
     */
    @Override
    public void onBackPressed() {
        confirmChangesDialog();
    }

    /**
     * Yes saves through idForSaveFromMenu, so a form that is still new inserts a row and one
     * already saved updates it; No leaves without saving through goHome; the neutral Cancel button
     * only closes the dialog.
     */
    public void confirmChangesDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.rs_confirm_changes))
                .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveFieldsToDatabase(idForSaveFromMenu);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goHome();
                    }
                })
                .setNeutralButton(getResources().getString(R.string.rs_cancel), null)
                .show();
    }
}
