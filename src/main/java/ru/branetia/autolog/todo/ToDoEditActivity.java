package ru.branetia.autolog.todo;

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

import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;

public class ToDoEditActivity extends BaseActivity {
    /**
     * Intent extra key for the return target. Only its emptiness matters: the cancel button checks
     * it to choose between MainActivity and goHome.
     */
    public final static String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";
    /**
     * Holds the EXTRA_RET_TO value read in onCreate. It becomes null when the extra is absent,
     * which is why the cancel handler tests for null before calling isEmpty.
     */
    String ret_to = "";

    /**
     * Builds the launch intent carrying retTo. A record id, if any, is put separately by the
     * caller under the "id" extra, which onCreate reads with getLong and which defaults to 0 for a
     * new task.
     */
    public static Intent newIntent(Context packageContext, String retTo) {
        Intent intent = new Intent(packageContext, ToDoEditActivity.class);
        intent.putExtra(EXTRA_RET_TO, retTo);
        return intent;
    }

    Spinner sprCars;
    Spinner sprContractors;
    Spinner sprSellers;
    Spinner sprPrioritet;
    Spinner sprStatus;
    Spinner sprRememberValue;

    EditText inpTitle;
    EditText inpNotesBegin;
    EditText inpCostWork;
    EditText inpCostMaterial;
    EditText inpNotesEnd;
    EditText inpProbegBegin;
    EditText inpProbegEnd;

    TextView labelDateFromTV;
    TextView labelDateToTV;

    TextView dateFromTV;
    TextView dateToTV;
    /**
     * Last date string built in year/month/day form, with month and day zero-padded to two digits,
     * before it is passed through dateNumberToABC for display.
     */
    String myDate;

    ImageButton beginSelectButton;
    ImageButton endSelectButton;
    /**
     * Calendar fields used to open the date picker. onCreate sets them to today; each date set in
     * the picker overwrites them, so both date fields share the last picked date as their starting
     * point.
     */
    int myYear;
    int myMonth;
    int myDay;

    ImageButton beginClearButton;
    ImageButton endClearButton;
    ImageButton editSellerButton;
    ImageButton editContractorButton;

    TextView sectionDecision;
    TextView sectionWork;
    TextView sectionParts;
    TextView labelAlert;

    RelativeLayout blockDateEnd;
    RelativeLayout blockProbegEnd;
    RelativeLayout blockCostWork;
    RelativeLayout blockContractor;
    RelativeLayout blockCostMaterial;
    RelativeLayout blockSeller;

    ScrollView mainScrollView;

    Button delButton;
    Button saveButton;
    Button cancelButton;

    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    Cursor recordCursor, sprCursor;

    /**
     * Spinner sentinel labels, built in onCreate by prefixing "+ " to localized strings. Because
     * they are static, every instance shares the latest value, and listeners compare the selected
     * label against them to open the add or customize dialog.
     */
    private static String ITEM_ADD;
    private static String ITEM_CUSTOMIZE;
    /**
     * Separator label placed before the add and customize items. Selecting it opens the same
     * dialog as the item below it.
     */
    private static final String ITEM_DELIMITER = "____________";

    /**
     * Static, so these ids survive across instances of this activity within one process.
     * Contractor ids are added when a dialog inserts a row, and only ids found here get the Delete
     * button in the edit dialogs; rows loaded from the table otherwise cannot be deleted from this
     * screen.
     */
    static ArrayList<String> aContractorsInsertedId = new ArrayList<>();
    static ArrayList<String> aRememberValuesInsertedId = new ArrayList<>();

    Integer idDialogCloseOrCancel = 0;

    /**
     * Car labels and ids are index-aligned with the spinner positions. Position 0 pairs an empty
     * label with id 1, which is also the id saved when nothing is chosen.
     */
    ArrayList aCars = new ArrayList();
    ArrayList aCarsId = new ArrayList();
    ArrayAdapter<String> adapterCars;

    ArrayList aPrioritet = new ArrayList();
    ArrayList aPrioritetId = new ArrayList();
    ArrayAdapter<String> adapterPrioritet;

    ArrayList aStatus = new ArrayList();
    ArrayList aStatusId = new ArrayList();
    ArrayAdapter<String> adapterStatus;

    /**
     * Reminder labels and ids; an id is a day count as text, such as "7" for the one-week label.
     * The delimiter and customize entries carry empty ids, and custom values are appended after
     * them.
     */
    ArrayList aRememberValues = new ArrayList();
    ArrayList aRememberValuesId = new ArrayList();
    ArrayAdapter<String> adapterRememberValues;

    /**
     * Toggle flags: 0 means the next toggle call hides the block, 1 means it shows it.
     * getFieldsFromDatabase also sets them to 1 to signal that the hidden fields hold data.
     */
    Integer sectionDecisionVisible = 0;
    Integer sectionWorkVisible = 0;
    /**
     * Contractor labels and ids. The label list also backs the seller spinner and ends with the
     * delimiter and add items, which have no id, so it is two entries longer than the id list.
     */
    ArrayList aContractors = new ArrayList();
    ArrayList aContractorsId = new ArrayList();
    ArrayAdapter<String> adapterContractors;
    ArrayAdapter<String> adapterSellers;

    Integer sectionPartsVisible = 0;

    /**
     * Status id of the loaded record, or 0 for a new one. The status listener reads it so that the
     * end date is filled in automatically only when the task was not already in status 4.
     */
    Integer statusOnInit = 0;

    /**
     * Id of the record on screen. It starts as the id from the intent and is replaced by the new
     * row id after an insert. goHome, the delete dialog, the menu and confirmChangesDialog all
     * read it.
     */
    Long idForSaveFromMenu = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_to_do_edit);

        // Sentinel labels must be set before getRememberValuesList and getContractorsList run,
        // since both add them to the spinner lists.
        ITEM_ADD = "+ " + getResources().getString(R.string.rs_add);
        ITEM_CUSTOMIZE = "+ " + getResources().getString(R.string.rs_customize);
        Intent intent = getIntent();
        ret_to = intent.getStringExtra(EXTRA_RET_TO);

        this.setTitle("Задача");

        // A missing extras bundle or a missing "id" key both leave id at 0, and 0 means a new task
        // throughout this class.
        long id = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id = extras.getLong("id");
        }

        // Today's date seeds the picker fields, the default start date of a new task, and the end
        // date filled in automatically when the status changes.
        final Calendar c = Calendar.getInstance();
        myYear = c.get(Calendar.YEAR);
        myMonth = c.get(Calendar.MONTH);
        myDay = c.get(Calendar.DAY_OF_MONTH);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        // One writable connection serves all queries and dialogs on this screen until goHome or
        // the cancel handler closes it.
        db = sqlHelper.getWritableDatabase();
        mainScrollView = (ScrollView) findViewById(R.id.scroll);

        // Each list must be filled before its adapter is built, because the adapter wraps the same
        // ArrayList instance and is refreshed later with notifyDataSetChanged.
        getCarsList();
        sprCars = (Spinner) findViewById(R.id.car_spinner);
        adapterCars = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aCars);
        adapterCars.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprCars.setAdapter(adapterCars);

        inpTitle = (EditText) findViewById(R.id.title);
        inpNotesBegin = (EditText) findViewById(R.id.notes_begin);

        getPrioritetList();
        sprPrioritet = (Spinner) findViewById(R.id.prioritet);
        adapterPrioritet = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aPrioritet);
        adapterPrioritet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprPrioritet.setAdapter(adapterPrioritet);

        getStatusList();
        sprStatus = (Spinner) findViewById(R.id.status);
        adapterStatus = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aStatus);
        adapterStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprStatus.setAdapter(adapterStatus);

        // При переходе в статус 4 подставляется текущая дата завершения
        sprStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 has the Integer id 1 while the other positions hold strings, so
                // toString normalizes both before parsing.
                Integer selectedStatusID = Integer.valueOf(aStatusId.get(position).toString());
                // Example: a task loaded in status 2 with no end date, switched to the status with
                // id 4, gets today's date as its end date in red. If the record was loaded in
                // status 4, or an end date is already shown, nothing changes. Red marks a date
                // filled in by code; the picker sets black.
                if(statusOnInit != 4 && selectedStatusID == 4 && dateToTV.getText().toString().isEmpty()){
                    myDate = String.valueOf(myYear)
                            +'/'+ String.format("%02d", (myMonth+1))
                            +'/'+ String.format("%02d", myDay);
                    dateToTV.setText(dateNumberToABC(myDate));
                    dateToTV.setTextColor(Color.parseColor("#FFCC0000"));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        labelDateFromTV = (TextView) findViewById(R.id.label_d_begin);
        // The label, the date text and the calendar button all open the same picker bound to the
        // start date view.
        labelDateFromTV.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { showDatePicker(dateFromTV); }});

        dateFromTV = (TextView) findViewById(R.id.d_begin);
        dateFromTV.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { showDatePicker(dateFromTV); }});

        beginSelectButton = (ImageButton) findViewById(R.id.d_begin_button);
        beginSelectButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { showDatePicker(dateFromTV); }});

        beginClearButton = (ImageButton) findViewById(R.id.d_begin_clear);
        // Clearing leaves an empty text, which saveFieldsToDatabase passes to dateABCToNumber as
        // the start date.
        beginClearButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { dateFromTV.setText("");}});

        getRememberValuesList();
        sprRememberValue = (Spinner) findViewById(R.id.remember_value);
        adapterRememberValues = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aRememberValues);
        adapterRememberValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprRememberValue.setAdapter(adapterRememberValues);
        sprRememberValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
                // Choosing the delimiter or the customize entry opens the custom-days dialog. That
                // dialog always moves the selection off these entries, to the new value or to
                // position 0.
                if(sprRememberValue.getSelectedItem().toString().equals(ITEM_CUSTOMIZE)
                        ||sprRememberValue.getSelectedItem().toString().equals(ITEM_DELIMITER)) {
                    customizeRememberValueDialog();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> arg) { }
        });

        inpProbegBegin = (EditText) findViewById(R.id.probeg_begin);

        sectionDecision = (TextView) findViewById(R.id.toogle_decision);

        blockDateEnd = (RelativeLayout) findViewById(R.id.block_d_end);

        labelDateToTV = (TextView) findViewById(R.id.label_d_end);
        labelDateToTV.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { showDatePicker(dateToTV); }});

        dateToTV = (TextView) findViewById(R.id.d_end);
        dateToTV.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { showDatePicker(dateToTV); }});

        endSelectButton = (ImageButton) findViewById(R.id.d_end_button);
        endSelectButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { showDatePicker(dateToTV); }});

        endClearButton = (ImageButton) findViewById(R.id.d_end_clear);
        endClearButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { dateToTV.setText("");}});

        blockProbegEnd = (RelativeLayout) findViewById(R.id.block_probeg_end);

        inpProbegEnd = (EditText) findViewById(R.id.probeg_end);
        inpNotesEnd = (EditText) findViewById(R.id.notes_end);

        sectionWork = (TextView) findViewById(R.id.toogle_work);
        sectionWork.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { toggleWork();}});

        blockCostWork = (RelativeLayout) findViewById(R.id.block_cost_work);

        inpCostWork = (EditText) findViewById(R.id.cost_work);

        blockContractor = (RelativeLayout) findViewById(R.id.block_contractor);
        getContractorsList();
        sprContractors = (Spinner) findViewById(R.id.contractor);
        adapterContractors = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aContractors);
        adapterContractors.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprContractors.setAdapter(adapterContractors);
        sprContractors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
                // Position 0 is the empty contractor and has nothing to edit, so the edit button
                // is hidden. Every other position shows it, including the delimiter and add items,
                // which open the insert dialog instead.
                if (position == 0) {
                    editContractorButton.setVisibility(View.GONE);
                } else {
                    editContractorButton.setVisibility(View.VISIBLE);
                }
                // Comparing labels rather than positions works because the sentinel items are
                // always the last two entries after getContractorsList rebuilds the list.
                if (sprContractors.getSelectedItem().toString().equals(ITEM_ADD)
                        || sprContractors.getSelectedItem().toString().equals(ITEM_DELIMITER)) {
                    sprContractorsDialog("insert");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg) { }
        });
        // The listener above refers to this button. It is assigned here, before the spinner
        // delivers its first selection callback.
        editContractorButton = (ImageButton) findViewById(R.id.contractor_edit);
        editContractorButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v){sprContractorsDialog("update");}});

        sectionParts = (TextView) findViewById(R.id.toogle_parts);
        sectionParts.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { toggleParts();}});

        blockCostMaterial = (RelativeLayout) findViewById(R.id.block_cost_material);

        inpCostMaterial = (EditText) findViewById(R.id.cost_material);

        blockSeller = (RelativeLayout) findViewById(R.id.block_seller);

        sprSellers = (Spinner) findViewById(R.id.seller);
        // The seller adapter wraps the same aContractors list as the contractor adapter, so
        // sellers are picked from scontractors rows and seller ids are looked up in
        // aContractorsId.
        adapterSellers = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aContractors);
        adapterSellers.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprSellers.setAdapter(adapterSellers);
        sprSellers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
                // The same rule as the contractor spinner: position 0 hides the edit button, and
                // the sentinel labels open the insert dialog.
                if (position == 0) {
                    editSellerButton.setVisibility(View.GONE);
                } else {
                    editSellerButton.setVisibility(View.VISIBLE);
                }
                if (sprSellers.getSelectedItem().toString().equals(ITEM_ADD)
                        || sprSellers.getSelectedItem().toString().equals(ITEM_DELIMITER)) {
                    sprSellersDialog("insert");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg) { }
        });
        editSellerButton = (ImageButton) findViewById(R.id.seller_edit);
        editSellerButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {sprSellersDialog("update");}});


        labelAlert = (TextView) findViewById(R.id.label_alert);
        // Starts hidden; it is shown below only when the loaded record has work or parts data that
        // this screen keeps hidden.
        labelAlert.setVisibility(View.GONE);

        delButton = (Button) findViewById(R.id.delete);
        delButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { deleteDialog(); }});

        saveButton = (Button) findViewById(R.id.save);
        // id is reassigned above, so a final copy is needed for the anonymous listener. For a new
        // task this stays 0 even after a save elsewhere sets idForSaveFromMenu.
        final long finalId = id;
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFieldsToDatabase(finalId);
            }
        });
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // With a return target, the screen closes the database and opens MainActivity
                // directly. Otherwise goHome picks the card or the list based on
                // idForSaveFromMenu.
                if(ret_to != null && !ret_to.isEmpty()) {
                    db.close();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                }else{
                    goHome();
                }

            }
        });

        idForSaveFromMenu = id;
        // Must run after every spinner and view above exists, because it selects spinner positions
        // and fills text fields.
        getFieldsFromDatabase(id);

        // Если в скрываемых блоках есть данные, показываем предупреждение
        if (sectionWorkVisible == 1 || sectionPartsVisible == 1) {
            // Flags are reset to 0 after the alert check so that the toggle calls below hide the
            // blocks no matter what was loaded.
            labelAlert.setVisibility(View.VISIBLE);
            sectionWorkVisible = 0;
            sectionPartsVisible = 0;
        }

        // With the section headers gone, the toggles cannot be clicked, so after onCreate the work
        // and parts blocks always stay hidden.
        sectionWork.setVisibility(View.GONE);
        sectionParts.setVisibility(View.GONE);

        // Both flags are 0 here, so each call hides its block and leaves its flag at 1.
        toggleWork();
        toggleParts();

    }

    public void toggleDecision() {
        // Flag 0 hides the end date, end mileage and end notes, then sets the flag to 1; flag 1
        // shows them again and resets it to 0.
        if (sectionDecisionVisible == 0) {
            blockDateEnd.setVisibility(View.GONE);
            blockProbegEnd.setVisibility(View.GONE);
            inpNotesEnd.setVisibility(View.GONE);
            sectionDecisionVisible = 1;
        } else {
            blockDateEnd.setVisibility(View.VISIBLE);
            blockProbegEnd.setVisibility(View.VISIBLE);
            inpNotesEnd.setVisibility(View.VISIBLE);
            sectionDecisionVisible = 0;
        }
    }

    /**
     * This follows the same inverted flag rule as toggleDecision, for the work cost block.
     */
    public void toggleWork() {
        // Example: onCreate calls this with the flag at 0, which hides the work cost block and
        // sets the flag to 1.
        if (sectionWorkVisible == 0) {
            blockCostWork.setVisibility(View.GONE);
            sectionWorkVisible = 1;
        } else {
            blockCostWork.setVisibility(View.VISIBLE);
            sectionWorkVisible = 0;
        }
    }

    public void toggleParts() {
        // Flag 0 hides both the parts cost and the seller blocks; flag 1 shows them and scrolls to
        // the bottom.
        if (sectionPartsVisible == 0) {
            blockCostMaterial.setVisibility(View.GONE);
            blockSeller.setVisibility(View.GONE);
            sectionPartsVisible = 1;
        } else {
            blockCostMaterial.setVisibility(View.VISIBLE);
            blockSeller.setVisibility(View.VISIBLE);
            // Прокрутка вниз к открытому блоку
            Runnable scrollDown;
            // The scroll is posted so it runs after the newly visible blocks are laid out;
            // scrolling right away would use the old content height.
            scrollDown = new Runnable(){@Override public void run(){mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);}};
            mainScrollView.post(scrollDown);
            sectionPartsVisible = 0;
        }
    }

    public void getFieldsFromDatabase(Long id) {
        if (id > 0) {
            // moveToFirst is not checked, so an id with no matching row is not handled here.
            recordCursor = db.rawQuery("select * from todo where _id=" + id, null);
            recordCursor.moveToFirst();

            // Spinner positions come from looking up the stored id, as text, in the id list. An id
            // that is not in the list yields -1.
            sprCars.setSelection(aCarsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_car")))));
            inpTitle.setText(recordCursor.getString(recordCursor.getColumnIndex("title")));
            inpNotesBegin.setText(recordCursor.getString(recordCursor.getColumnIndex("notes_begin")));
            sprPrioritet.setSelection(aPrioritetId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_prioritet")))));
            sprStatus.setSelection(aStatusId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_status")))));
            // Recorded before the status listener first fires, so that listener can tell whether
            // the loaded record already had status 4.
            statusOnInit = getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("id_status")));

            dateFromTV.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_begin"))));

            // A mileage of 0 is shown as an empty field rather than "0".
            if (recordCursor.getInt(recordCursor.getColumnIndex("probeg_begin")) > 0) {
                inpProbegBegin.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("probeg_begin"))));
            } else {
                inpProbegBegin.setText("");
            }

            // A stored reminder day count missing from the preset ids is appended as a new entry.
            // Example: a value of 10 becomes the label "10 дн." with id "10", placed after the
            // customize item.
            if(aRememberValuesId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("remember_value")))) < 0 ) {
                aRememberValues.add(recordCursor.getString(recordCursor.getColumnIndex("remember_value"))+" дн.");
                aRememberValuesId.add(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("remember_value"))));
                adapterRememberValues.notifyDataSetChanged();
            }

            // A non-empty stored value selects its entry, which may have just been appended.
            // Example: "0" selects position 0, the no-reminder entry.
            if(!recordCursor.getString(recordCursor.getColumnIndex("remember_value")).isEmpty() ) {
                sprRememberValue.setSelection(aRememberValuesId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("remember_value")))));
            }else{
                sprRememberValue.setSelection(0);
            }

            // Any end date, end mileage or end notes set sectionDecisionVisible to 1.
            dateToTV.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_end"))));
            if (!recordCursor.getString(recordCursor.getColumnIndex("d_end")).isEmpty()) {
                sectionDecisionVisible = 1;
            }
            if (recordCursor.getInt(recordCursor.getColumnIndex("probeg_end")) > 0) {
                inpProbegEnd.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("probeg_end"))));
                sectionDecisionVisible = 1;
            } else {
                inpProbegEnd.setText("");
            }
            inpNotesEnd.setText(recordCursor.getString(recordCursor.getColumnIndex("notes_end")));
            if (!recordCursor.getString(recordCursor.getColumnIndex("notes_end")).isEmpty()) {
                sectionDecisionVisible = 1;
            }

            // A positive work cost sets sectionWorkVisible, which onCreate turns into the visible
            // alert.
            if (recordCursor.getInt(recordCursor.getColumnIndex("cost_work")) > 0) {
                inpCostWork.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("cost_work"))));
                sectionWorkVisible = 1;
            } else {
                inpCostWork.setText("");
            }
            sprContractors.setSelection(aContractorsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_contractor")))));

            if (recordCursor.getInt(recordCursor.getColumnIndex("cost_material")) > 0) {
                inpCostMaterial.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("cost_material"))));
                sectionPartsVisible = 1;
            } else {
                inpCostMaterial.setText("");
            }

            // Sellers are looked up in the shared contractor id list. Any seller other than
            // position 0 also counts as parts data for the alert.
            sprSellers.setSelection(aContractorsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_seller")))));
            if (sprSellers.getSelectedItemPosition() > 0 ) {
                sectionPartsVisible = 1;
            }

            recordCursor.close();

        } else {
            // The last saved car id comes from shared preferences, defaulting to 1 when none has
            // been stored.
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            Integer id_car = sharedPref.getInt("id_car", 1);
            sprCars.setSelection(aCarsId.indexOf(String.valueOf(id_car)));

            myDate = String.valueOf(myYear)
                    +'/'+ String.format("%02d", (myMonth+1))
                    +'/'+ String.format("%02d", myDay);
            dateFromTV.setText(dateNumberToABC(myDate));
            dateFromTV.setTextColor(Color.parseColor("#FFCC0000"));

            // New tasks start at priority position 2 and status position 1, counted in the nsort
            // order of the lookup queries.
            sprPrioritet.setSelection(2);
            // On a new task statusOnInit stays 0, so a later switch to status 4 fills in the end
            // date.
            sprStatus.setSelection(1);

            // Если можем, добавляем текущий пробег
            getCurrProbegInfo(id_car);
            if (currentProbeg > 0) {
                inpProbegBegin.setText(String.valueOf(currentProbeg));
            }

            // A new task has no row to delete, so the delete button is hidden.
            delButton.setVisibility(View.GONE);

            // Если это новое событие
            if(getResources().getString(R.string.isYandexMetrica).equals("yes")){
                // The analytics event is sent only when the isYandexMetrica resource equals "yes";
                // it is named after this class with an empty Insert attribute.
                final Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("Insert", "");
                YandexMetrica.reportEvent(this.getClass().getSimpleName(), eventAttributes);
            }

        }
    }

    /**
     * Builds a ContentValues from every field and updates row id when id is above 0, or inserts a
     * new row otherwise, then leaves through goHome. Unselected spinners (position 0) store id 1
     * for car, priority, status, contractor and seller, and 0 for the reminder.
     */
    public void saveFieldsToDatabase(Long id) {
        Spinner sprCars = this.sprCars;
        Spinner sprContractors = this.sprContractors;
        Spinner sprSellers = this.sprSellers;
        Spinner sprPrioritet = this.sprPrioritet;
        Spinner sprStatus = this.sprStatus;

        ContentValues cv = new ContentValues();
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The chosen car id is also written to the "id_car" preference, which
        // getFieldsFromDatabase reads as the default car for the next new task.
        if (sprCars.getSelectedItemPosition() > 0) {
            cv.put("id_car", Integer.valueOf(aCarsId.get(sprCars.getSelectedItemPosition()).toString()));
            editor.putInt("id_car", Integer.valueOf(aCarsId.get(sprCars.getSelectedItemPosition()).toString()));
            editor.commit();
        } else {
            cv.put("id_car", 1);
            editor.putInt("id_car", 1);
            editor.commit();
        }

        // Text fields are stored exactly as typed. A blank mileage or cost is stored as an empty
        // string, not as 0.
        cv.put("title", inpTitle.getText().toString());
        cv.put("notes_begin", inpNotesBegin.getText().toString());
        if (sprPrioritet.getSelectedItemPosition() > 0) {
            cv.put("id_prioritet", Integer.valueOf(aPrioritetId.get(sprPrioritet.getSelectedItemPosition()).toString()));
        } else {
            cv.put("id_prioritet", 1);
        }
        if (sprStatus.getSelectedItemPosition() > 0) {
            cv.put("id_status", Integer.valueOf(aStatusId.get(sprStatus.getSelectedItemPosition()).toString()));
        } else {
            cv.put("id_status", 1);
        }
        // Dates on screen are in display form, so they go back through dateABCToNumber before
        // being stored.
        cv.put("d_begin", dateABCToNumber(dateFromTV.getText().toString()));

        Spinner sprRememberValue = this.sprRememberValue;
        // The reminder is stored as a whole number of days from the id list. Example: the one-week
        // entry stores 7. Position 0 stores 0.
        if (sprRememberValue.getSelectedItemPosition() > 0) {
            cv.put("remember_value", Integer.valueOf(aRememberValuesId.get(sprRememberValue.getSelectedItemPosition()).toString()));
        } else {
            cv.put("remember_value", 0);
        }

        cv.put("probeg_begin", inpProbegBegin.getText().toString());

        cv.put("d_end", dateABCToNumber(dateToTV.getText().toString()));
        cv.put("probeg_end", inpProbegEnd.getText().toString());

        cv.put("cost_work", inpCostWork.getText().toString());
        if (sprContractors.getSelectedItemPosition() > 0) {
            cv.put("id_contractor", Integer.valueOf(aContractorsId.get(sprContractors.getSelectedItemPosition()).toString()));
        } else {
            cv.put("id_contractor", 1);
        }

        cv.put("cost_material", inpCostMaterial.getText().toString());
        if (sprSellers.getSelectedItemPosition() > 0) {
            cv.put("id_seller", Integer.valueOf(aContractorsId.get(sprSellers.getSelectedItemPosition()).toString()));
        } else {
            cv.put("id_seller", 1);
        }

        cv.put("notes_end", inpNotesEnd.getText().toString());


        // The update uses the id passed in. For a new task the listeners pass 0 or
        // idForSaveFromMenu, and those stay 0 until an insert here sets it.
        if (id > 0) {
            db.update("todo", cv, "_id=" + id, null);
        } else {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure. Storing it lets
            // goHome open the card for the new task; -1 sends it to the list instead.
            idForSaveFromMenu = db.insert("todo", null, cv);
            // Сохраняем идентификатор последнего добавленного события
            editor.putInt("todo_last_insert_id", idForSaveFromMenu.intValue());
            editor.commit();
        }

        // goHome closes the database, so nothing after this line may query it; the analytics block
        // below only reads the views.
        goHome();

        if(getResources().getString(R.string.isYandexMetrica).equals("yes")){
            Map<String, Object> eventAttributes = new HashMap<>();
            String strTitle = inpTitle.getText().toString();
            // Example: a title of 101 characters is sent whole, and one of 102 is cut to its first
            // 100 characters.
            if (strTitle.length() > 101) {
                strTitle = strTitle.substring(0, 100);
            }
            eventAttributes.put("Save", aCars.get(sprCars.getSelectedItemPosition()).toString() + ' ' + strTitle);
            YandexMetrica.reportEvent(this.getClass().getSimpleName(), eventAttributes);
        }


    }

    /**
     * Appends, without clearing, an empty entry with id 1 followed by every car row except id 1,
     * sorted by name. It runs once, from onCreate.
     */
    public void getCarsList() {
        aCars.add("");
        aCarsId.add(1);

        // Row 1 is left out because the empty entry at position 0 already stands for id 1.
        sprCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);
        if (sprCursor != null) {
            if (sprCursor.getCount() > 0) {
                sprCursor.moveToFirst();
                while (sprCursor.isAfterLast() == false) {
                    aCars.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                    aCarsId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                    sprCursor.moveToNext();
                }
            }
        }
        sprCursor.close();
    }

    /**
     * Same pattern as getCarsList for priorities, sorted by the table's nsort column instead of by
     * name.
     */
    public void getPrioritetList() {
        aPrioritet.add("");
        aPrioritetId.add(1);

        sprCursor = db.rawQuery("SELECT _id, name FROM stodo_prioritet WHERE _id > 1 ORDER BY nsort", null);
        if (sprCursor != null) {
            if (sprCursor.getCount() > 0) {
                sprCursor.moveToFirst();
                while (sprCursor.isAfterLast() == false) {
                    aPrioritet.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                    aPrioritetId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                    sprCursor.moveToNext();
                }
            }
        }
        sprCursor.close();
    }

    /**
     * Same pattern for statuses, sorted by nsort. The listener and getFieldsFromDatabase rely on
     * position i matching aStatusId at i.
     */
    public void getStatusList() {
        aStatus.add("");
        aStatusId.add(1);

        sprCursor = db.rawQuery("SELECT _id, name FROM stodo_status WHERE _id > 1 ORDER BY nsort", null);
        if (sprCursor != null) {
            if (sprCursor.getCount() > 0) {
                sprCursor.moveToFirst();
                while (sprCursor.isAfterLast() == false) {
                    aStatus.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                    aStatusId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                    sprCursor.moveToNext();
                }
            }
        }
        sprCursor.close();
    }

    /**
     * Labels are cleared but ids are not, so calling this a second time would misalign the two
     * lists; onCreate calls it once.
     */
    public void getRememberValuesList() {
        aRememberValues.clear();
        // Each preset pairs a localized label with its day count as id: 0, 1, 2, 3, 7 and 14.
        aRememberValues.add(getResources().getString(R.string.rs_remeber_no));    aRememberValuesId.add("0");
        aRememberValues.add(getResources().getString(R.string.rs_1_day));    aRememberValuesId.add("1");
        aRememberValues.add(getResources().getString(R.string.rs_2_day));    aRememberValuesId.add("2");
        aRememberValues.add(getResources().getString(R.string.rs_3_day));    aRememberValuesId.add("3");
        aRememberValues.add(getResources().getString(R.string.rs_1_week));   aRememberValuesId.add("7");
        aRememberValues.add(getResources().getString(R.string.rs_2_week));   aRememberValuesId.add("14");
        // The two trailing entries carry empty ids, so saving never stores them: the customize
        // dialog always moves the selection away from them.
        aRememberValues.add(ITEM_DELIMITER);      aRememberValuesId.add("");
        aRememberValues.add(ITEM_CUSTOMIZE);          aRememberValuesId.add("");
    }

    /**
     * Asks for a number of days and selects it in the reminder spinner, appending it first if that
     * value is new. Saving blank input, cancelling, or dismissing the dialog all return the
     * spinner to position 0.
     */
    public void customizeRememberValueDialog() {
        LinearLayout layout= new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText inputBox = new EditText(this);
        inputBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Numeric input only, so the value can later be parsed with Integer.valueOf when saving.
        inputBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputBox.requestFocus();
        layout.addView(inputBox);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(getResources().getString(R.string.rs_customize_remeber))
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Entered text is used as the id exactly as typed. Example: "07" does not
                        // match the preset "7" and is added as its own entry.
                        if (!inputBox.getText().toString().isEmpty()) {
                            //  Если нет в массиве
                            if(aRememberValuesId.indexOf(inputBox.getText().toString()) < 0) {
                                aRememberValues.add(inputBox.getText().toString()+" дн.");
                                aRememberValuesId.add(inputBox.getText().toString());
                                aRememberValuesInsertedId.add(inputBox.getText().toString());
                                adapterRememberValues.notifyDataSetChanged();
                            }
                            // Reached for both new and existing values, so entering 14 selects the
                            // two-week preset without adding anything.
                            sprRememberValue.setSelection(aRememberValuesId.indexOf(inputBox.getText().toString()));
                        }else{
                            sprRememberValue.setSelection(0);
                        }
                        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Falling back to position 0 keeps the spinner off the delimiter and
                        // customize entries, which would otherwise reopen the dialog on the next
                        // selection.
                        sprRememberValue.setSelection(0);
                        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sprRememberValue.setSelection(0);
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
            }
        });
        builder.show();
        // The keyboard is forced open after show so the numeric field can be typed into at once.
        // Every close path hides it again using the field's window token.
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput (InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * Rebuilds the shared contractor lists from scratch: the empty entry with id "1", every row
     * except id 1 sorted case-insensitively by name, and then the delimiter and add labels. Both
     * contractor and seller adapters wrap these lists and must be refreshed afterwards.
     */
    public void getContractorsList() {
        // Clearing both lists keeps labels and ids aligned across repeated calls from the dialogs.
        aContractors.clear();
        aContractorsId.clear();

        aContractors.add("");
        aContractorsId.add("1");

        sprCursor = db.rawQuery("SELECT _id, name FROM scontractors WHERE _id > 1 ORDER BY lower(name)", null);
        if (sprCursor != null) {
            if (sprCursor.getCount() > 0) {
                sprCursor.moveToFirst();
                while (sprCursor.isAfterLast() == false) {
                    aContractors.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
                    aContractorsId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                    sprCursor.moveToNext();
                }
            }
        }
        sprCursor.close();
        // The sentinels are added only to the label list, so aContractorsId has no entry for these
        // two positions.
        aContractors.add(ITEM_DELIMITER);
        aContractors.add(ITEM_ADD);
    }

    /**
     * mode is "insert" for a new contractor or "update" for the one selected in the contractor
     * spinner. Saving writes the name to scontractors, rebuilds the shared list, and reselects by
     * label; the seller spinner keeps its id across the rebuild.
     */
    public void sprContractorsDialog(final String mode){
        final ContentValues cv = new ContentValues();

        LinearLayout layout= new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText inputBox = new EditText(this);
        inputBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        inputBox.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inputBox.requestFocus();
        layout.addView(inputBox);
        String dialogTitle = "";
        final String finalIdSpr;
        // Insert mode uses "1" as a placeholder id; it is only compared in the cancel paths and is
        // never written.
        if(mode == "insert"){
            dialogTitle = getResources().getString(R.string.rs_add);
            finalIdSpr = "1";
        }else{
            dialogTitle = getResources().getString(R.string.rs_update);
            inputBox.setText(sprContractors.getSelectedItem().toString());
            // Update mode prefills the current label and captures the selected row's id for the
            // update, cancel and delete handlers.
            finalIdSpr = aContractorsId.get(sprContractors.getSelectedItemPosition()).toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(dialogTitle)
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Empty input still saves, writing an empty name.
                        if (!inputBox.getText().toString().isEmpty()) {
                            cv.put("name", inputBox.getText().toString());
                        }else{
                            cv.put("name", "");
                        }
                        // Ids of rows inserted here are recorded in the static list, which is what
                        // later enables their Delete button.
                        if(mode == "insert") {
                            Long idInsertedRecord = db.insert("scontractors", null, cv);
                            aContractorsInsertedId.add(String.valueOf(idInsertedRecord));
                        }else {
                            db.update("scontractors", cv, "_id="+finalIdSpr, null);
                        }

                        // Сохранение доп спинера
                        Integer sprSellersPos = sprSellers.getSelectedItemPosition() > 0
                                ? sprSellers.getSelectedItemPosition() : 0;
                        // The seller's id is read before the rebuild because sorting may move a
                        // new or renamed name in front of it. Example: adding a name that sorts
                        // first shifts the seller's position by one, so it is restored by id
                        // rather than by position.
                        String sprSellersId = aContractorsId.get(sprSellersPos).toString();

                        // The rebuild runs after the write, so the new or renamed row is loaded
                        // with its sorted position.
                        getContractorsList();
                        adapterContractors.notifyDataSetChanged();
                        // Selects by label, so with duplicate names the first match in sorted
                        // order wins.
                        sprContractors.setSelection(aContractors.indexOf(inputBox.getText().toString()));
                        adapterSellers.notifyDataSetChanged();

                        // Вернем значение доп спинера
                        sprSellers.setSelection(aContractorsId.indexOf(sprSellersId));

                        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel in insert mode returns to the empty entry; in update mode it
                        // reselects the edited row by its id.
                        if(mode == "insert"){
                            sprContractors.setSelection(0);
                        }else{
                            sprContractors.setSelection(aContractorsId.indexOf(finalIdSpr));
                        }
                        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mode == "insert"){
                    sprContractors.setSelection(0);
                }else{
                    sprContractors.setSelection(aContractorsId.indexOf(finalIdSpr));
                }
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
            }
        });

        // Delete is offered only when editing a row that was inserted through these dialogs while
        // the static list held its id.
        if(mode != "insert" && aContractorsInsertedId.indexOf(finalIdSpr) >= 0){
            builder.setNeutralButton(getResources().getString(R.string.rs_delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The row is removed from the table and from the static list before the shared
                    // lists are rebuilt without it.
                    db.delete("scontractors", "_id="+finalIdSpr, null);
                    aContractorsInsertedId.remove(finalIdSpr);

                    // Сохранение доп спинера
                    String sprSellersId = aContractorsId.get(sprSellers.getSelectedItemPosition()).toString();

                    // Both adapters wrap the rebuilt list, so both must be notified; the
                    // contractor spinner then falls back to the empty entry.
                    getContractorsList();
                    adapterContractors.notifyDataSetChanged();
                    adapterSellers.notifyDataSetChanged();
                    sprContractors.setSelection(0);

                    // Сбросим доп спинер, если в нём была удалённая запись
                    if (sprSellersId == finalIdSpr) {
                        sprSellers.setSelection(0);
                    }

                    InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                }
            });
        }

        builder.show();
        // Forces the keyboard open for the name field; each close path hides it again.
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput (InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * Mirror of sprContractorsDialog driven by the seller spinner, writing to the same
     * scontractors table and sharing the same inserted-id list.
     */
    public void sprSellersDialog(final String mode){
        final ContentValues cv = new ContentValues();

        LinearLayout layout= new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText inputBox = new EditText(this);
        inputBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        inputBox.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        layout.addView(inputBox);
        String dialogTitle = "";
        final String finalIdSpr;
        if(mode == "insert"){
            dialogTitle = getResources().getString(R.string.rs_add);
            finalIdSpr = "1";
        }else{
            dialogTitle = getResources().getString(R.string.rs_update);
            inputBox.setText(sprSellers.getSelectedItem().toString());
            // The selected seller's id comes from aContractorsId, the list shared with
            // contractors.
            finalIdSpr = aContractorsId.get(sprSellers.getSelectedItemPosition()).toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(dialogTitle)
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!inputBox.getText().toString().isEmpty()) {
                            cv.put("name", inputBox.getText().toString());
                        }else{
                            cv.put("name", "");
                        }
                        // Inserted sellers are added to aContractorsInsertedId, so they can be
                        // deleted from either dialog.
                        if(mode == "insert") {
                            Long idInsertedRecord = db.insert("scontractors", null, cv);
                            aContractorsInsertedId.add(String.valueOf(idInsertedRecord));
                        }else {
                            db.update("scontractors", cv, "_id="+finalIdSpr, null);
                        }

                        Integer sprSellersPos = sprSellers.getSelectedItemPosition() > 0
                                ? sprSellers.getSelectedItemPosition() : 0;
                        // The seller position is read before the rebuild, and position 0 maps to
                        // the empty entry's id "1".
                        String sprSellersId = aContractorsId.get(sprSellersPos).toString();

                        // The rebuild refreshes both spinners' data, since both adapters wrap the
                        // same list.
                        getContractorsList();
                        adapterContractors.notifyDataSetChanged();
                        sprContractors.setSelection(aContractors.indexOf(Integer.valueOf(aContractorsId.indexOf(sprSellersId))));
                        adapterSellers.notifyDataSetChanged();
                        // The seller spinner is reselected by label, so duplicate names resolve to
                        // the first match.
                        sprSellers.setSelection(aContractors.indexOf(inputBox.getText().toString()));

                        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                }).setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(mode == "insert") {
                    sprSellers.setSelection(0);
                }else{
                    sprSellers.setSelection(aContractorsId.indexOf(finalIdSpr));
                }
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mode == "insert") {
                    sprSellers.setSelection(0);
                }else{
                    sprSellers.setSelection(aContractorsId.indexOf(finalIdSpr));
                }
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
            }
        });

        // Delete appears under the same rule as in the contractor dialog: update mode only, for
        // ids in the static inserted list.
        if(mode != "insert" && aContractorsInsertedId.indexOf(finalIdSpr) >= 0){
            builder.setNeutralButton(getResources().getString(R.string.rs_delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    db.delete("scontractors", "_id="+finalIdSpr, null);
                    aContractorsInsertedId.remove(finalIdSpr);

                    // Сохранение доп спинера
                    String sprContractorsId = aContractorsId.get(sprContractors.getSelectedItemPosition()).toString();

                    getContractorsList();
                    adapterContractors.notifyDataSetChanged();
                    adapterSellers.notifyDataSetChanged();

                    // Сбросим доп спинер, если в нём была удалённая запись
                    if (sprContractorsId == finalIdSpr) {
                        sprContractors.setSelection(0);
                    }
                    // After a delete the seller spinner always returns to the empty entry.
                    sprSellers.setSelection(0);

                    InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                }
            });
        }

        builder.show();
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput (InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * Opens a date picker starting at the last picked date (today until one is picked) and writes
     * the choice, in display form and black, into the given view. Both date fields use it, so
     * opening the end picker after choosing a start date begins at that start date.
     */
    public void showDatePicker(final TextView inputBox) {
        // The keyboard is hidden first so it does not cover the picker dialog.
        hideKeyboard();

        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The shared fields are updated before formatting. Example: month index 0 and day
                // 5 become "01" and "05", because Calendar months start at 0.
                myYear = year;
                myMonth = monthOfYear;
                myDay = dayOfMonth;
                myDate = String.valueOf(myYear)
                        +'/'+ String.format("%02d", (myMonth+1))
                        +'/'+ String.format("%02d", myDay);
                inputBox.setText(dateNumberToABC(myDate));
                // Black marks a date the user chose, against the red used for dates filled in by
                // code.
                inputBox.setTextColor(Color.parseColor("#000000"));
            }
        }, myYear, myMonth, myDay);
        dpd.show();
    }

    /**
     * Closes the database and opens the task card for idForSaveFromMenu when it is above 0, or the
     * task list otherwise. Callers must finish all queries first.
     */
    public void goHome(){
        db.close();

        Intent intent;
        // A new task that was never saved, or whose insert returned -1, has no card to open, so
        // the list is opened instead.
        if(idForSaveFromMenu > 0) {
            intent = new Intent(this, ToDoCardActivity.class);
            intent.putExtra("id", idForSaveFromMenu);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, ToDoActivity.class));
        }
    }

    /**
     * After the user confirms, deletes the row named by idForSaveFromMenu and opens the task list.
     * Choosing no leaves the screen unchanged.
     */
    public void deleteDialog() {
        new  AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.rs_confirm_delete))
                .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The id is passed as a bound argument rather than concatenated into the
                        // where clause.
                        db.delete("todo", "_id = ?", new String[]{String.valueOf(idForSaveFromMenu)});
                        Intent intent = new Intent(getApplicationContext(), ToDoActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_no), null).show();
    }

    /**
     * Returning true without inflating keeps the menu empty for a new task, whose id is still 0.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Создание меню
        if (idForSaveFromMenu == 0) return true;
        // The inflated menu holds action_settings, which onOptionsItemSelected routes to
        // confirmChangesDialog.
        getMenuInflater().inflate(R.menu.menu_to_do_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Обработка щелчков кнопок в Панели действий
        switch(item.getItemId()){
            // This item does not save directly; it goes through the same yes, no or cancel prompt
            // as the back button.
            case R.id.action_settings:
                confirmChangesDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back does not finish the activity directly; it always asks whether to save first.
     */
    @Override
    public void onBackPressed() {
        confirmChangesDialog();
    }

    /**
     * Three outcomes: yes saves the form and leaves, no leaves without saving, and the neutral
     * button only dismisses the prompt and keeps the screen open.
     */
    public void confirmChangesDialog() {
        AlertDialog.Builder builder = new  AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.rs_confirm_changes))
                .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Saves under idForSaveFromMenu, which is 0 for a new task, so
                        // saveFieldsToDatabase inserts it.
                        saveFieldsToDatabase(idForSaveFromMenu);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Leaves without writing; goHome still closes the database and opens the
                        // card or the list.
                        goHome();
                    }
                })
                .setNeutralButton(getResources().getString(R.string.rs_cancel), null)
                .show();
    }

}
