/*
 * Provides the add and edit form for one row of the oils table. onCreate wires the spinners, date
 * picker and buttons, then getFieldsFromDatabase either loads the row named by the "id" intent
 * extra or fills defaults for a new row, and setLevelOptions hides the fields that a control-type
 * operation does not use. Car and contractor spinners are backed by parallel lists of names and
 * ids, where index 0 is a blank entry with id 1, so a spinner position picks its id by the same
 * index. saveFieldsToDatabase turns the widgets into ContentValues, updates or inserts, and hands
 * over to goHome, which closes the shared database and opens the record card or the list. The Back
 * key and the menu item both go through a confirm dialog that saves, leaves without saving, or
 * stays.
 */
package ru.branetia.autolog.oils;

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
import android.widget.Spinner;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.R;

/**
 * Holds one writable database handle for its whole life; goHome closes it, so nothing may touch db
 * after navigating away.
 */
public class OilsEditActivity extends BaseActivity {

    TextView label_d_operationBox;
    TextView d_operationBox;
    /**
     * Date text in year/MM/dd form with zero-padded month and day, e.g. month index 2 and day 7
     * give ".../03/07"; it is converted for display by dateNumberToABC.
     */
    String myDate;
    /**
     * myYear, myMonth and myDay seed the date picker and are overwritten by each picked date;
     * myMonth is zero-based as Calendar returns it, hence the +1 when formatting.
     */
    int myYear;
    int myMonth;
    int myDay;
    Spinner carBox;
  	ArrayAdapter<String> adapterCars;
  	/**
  	 * aCars and aCarsId are parallel: the name at spinner position i belongs to the id at index i.
  	 */
  	ArrayList aCars = new ArrayList();
  	ArrayList aCarsId = new ArrayList();
    Spinner operationBox;
    ArrayAdapter<CharSequence> adapterOperations;
    EditText v_addBox;
    EditText probegBox;
    TextView tvLevelBegin;
    Spinner level_beginBox;
    ArrayAdapter<CharSequence> adapterLevelBegin;
    TextView tvLevelEnd;
    Spinner level_endBox;
    ArrayAdapter<CharSequence> adapterLevelEnd;
    Spinner contractorBox;
    ArrayAdapter<String> adapterContractors;
  	/**
  	 * Parallel to aContractorsId for the real entries, but aContractors also ends with the
  	 * delimiter and the add item, which have no id.
  	 */
  	ArrayList aContractors = new ArrayList();
  	ArrayList aContractorsId = new ArrayList();
  	/**
  	 * Static, so it is shared by every instance of this activity in the process; holds ids, as
  	 * strings, of contractors inserted through the dialog, and only these are offered for
  	 * deletion.
  	 */
  	static ArrayList<String> aContractorsInsertedId = new ArrayList<>();
    /**
     * Filled in onCreate from resources and compared as text in the contractor listener to detect
     * the add item.
     */
    private static String ITEM_ADD;
    /**
     * Also compared as text; picking the delimiter is treated like picking the add item.
     */
    private static final String ITEM_DELIMITER = "____________";
    EditText oil_nameBox;
    EditText oil_codeBox;
    EditText notesBox;

    ImageButton d_operation_button;
    ImageButton contractor_editButton;
    RelativeLayout block_v_add;
    RelativeLayout block_contractor;
    RelativeLayout block_level_begin;
    RelativeLayout block_level_end;
    RelativeLayout block_oil_name;
    RelativeLayout block_oil_code;
    
    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    Cursor recordCursor;
    Cursor sprCursor;

    Button saveButton;
    Button cancelButton;
    Button delButton;

    Integer isDialogOpened = 0; 
    /**
     * Хранит id записи для сохранения из меню.
     * При сохранении новой записи получает id вставленной записи.
     */    
    Long idForSaveFromMenu = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oils_edit);

        //Получаем расшифровку пунтка Добавить
        ITEM_ADD = "+ " + getResources().getString(R.string.rs_add);

        setTitle(getResources().getString(R.string.rs_oils));

        // 0 means a new record; Bundle.getLong also returns 0 when the "id" key is absent.
        Long recordID = 0L;
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            recordID = extras.getLong("id");
        }

        // Текущая дата по умолчанию
        Calendar c = Calendar.getInstance();
        // Today's date is the default for a new record and the starting date of the picker.
        myYear = c.get(Calendar.YEAR);
        myMonth = c.get(Calendar.MONTH);
        myDay = c.get(Calendar.DAY_OF_MONTH);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        // The single writable handle used by every query, insert, update and delete in this
        // activity.
        db = sqlHelper.getWritableDatabase();

        //---------------------
        //Вставка автомобиля
        //
        getCarsList();
        carBox = (Spinner) findViewById(R.id.car_spinner);
        // The adapter wraps the same aCars list object, so it must already be filled by
        // getCarsList.
        adapterCars = new ArrayAdapter(this, android.R.layout.simple_spinner_item, aCars);
        adapterCars.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carBox.setAdapter(adapterCars);
        //
        //---------------------
        		
        //---------------------
        //Вставка Даты выполнения
        //
        label_d_operationBox = findViewById(R.id.label_d_operation);
        // The label, the date text and the image button all open the same picker writing into
        // d_operationBox.
        label_d_operationBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(d_operationBox);
            }
        });

        d_operationBox = findViewById(R.id.d_operation);
        d_operationBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(d_operationBox);
            }
        });

        d_operation_button = (ImageButton) findViewById(R.id.d_operation_button);
        d_operation_button.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	showDatePicker(d_operationBox);
	        }
        });
        //
        //---------------------
        
        //---------------------
        //Вставка Операции
        //
        operationBox = (Spinner) findViewById(R.id.operation);
        adapterOperations = ArrayAdapter.createFromResource(this, R.array.oils_operations_array, android.R.layout.simple_spinner_item);
        adapterOperations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operationBox.setAdapter(adapterOperations);
        // Every change of operation re-runs setLevelOptions so the visible fields match the chosen
        // operation.
        operationBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                setLevelOptions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        //
        //---------------------

        //---------------------
        //Добавленный объем
        //
        block_v_add = findViewById(R.id.block_v_add);
        v_addBox = findViewById(R.id.v_add);
        //
        //---------------------

        //---------------------
        //Пробег
        //
        probegBox = findViewById(R.id.probeg);
        //
        //---------------------

        //---------------------
        //Начальный уровень
        //
        block_level_begin = findViewById(R.id.block_level_begin);
        tvLevelBegin = findViewById(R.id.tvLevelBegin);
        level_beginBox = (Spinner) findViewById(R.id.level_begin);
        adapterLevelBegin = ArrayAdapter.createFromResource(this, R.array.oils_levels_array, android.R.layout.simple_spinner_item);
        adapterLevelBegin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        level_beginBox.setAdapter(adapterLevelBegin);
        //
        //---------------------

        //---------------------
        //Уровень после операции
        //
        block_level_end = findViewById(R.id.block_level_end);
        tvLevelEnd = findViewById(R.id.tvLevelEnd);
        level_endBox = (Spinner) findViewById(R.id.level_end);
        adapterLevelEnd = ArrayAdapter.createFromResource(this, R.array.oils_levels_array, android.R.layout.simple_spinner_item);
        adapterLevelEnd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        level_endBox.setAdapter(adapterLevelEnd);
        //
        //---------------------

        //---------------------
        //Вставка контрагента
        //
        block_contractor = findViewById(R.id.block_contractor);
        // Builds the contractor lists before the adapter is created over aContractors; later
        // rebuilds clear and refill the same list so this adapter stays attached.
        getContractorsList();
        contractorBox = (Spinner) findViewById(R.id.contractor);
        adapterContractors = new ArrayAdapter(this, android.R.layout.simple_spinner_item, aContractors);
        adapterContractors.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        contractorBox.setAdapter(adapterContractors);
        contractorBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the blank entry with id 1, which has nothing to rename, so the
                // edit button is hidden for it.
                if (position == 0) {
                    contractor_editButton.setVisibility(View.GONE);
                } else {
                    contractor_editButton.setVisibility(View.VISIBLE);
                }
                // The last two items are not contractors; choosing either opens the insert dialog,
                // which on save or cancel moves the selection off them.
                if (
						contractorBox.getSelectedItem().toString().equals(ITEM_ADD) ||
						contractorBox.getSelectedItem().toString().equals(ITEM_DELIMITER)
				) {
                    sprContractorsDialog("insert");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        contractor_editButton = (ImageButton) findViewById(R.id.contractor_edit);
        contractor_editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sprContractorsDialog("update");
            }
        });
        //
        //---------------------

        //---------------------
        //Вставка названия масла
        //
        block_oil_name = findViewById(R.id.block_oil_name);
        oil_nameBox = findViewById(R.id.oil_name);
        //
        //---------------------

        //---------------------
        //Код масла
        //
        block_oil_code = findViewById(R.id.block_oil_code);
        oil_codeBox = findViewById(R.id.oil_code);
        //
        //---------------------

        //---------------------
        //Примечания
        //
        notesBox = findViewById(R.id.notes);
        //
        //---------------------

        //---------------------
        //Удалить запись
        //
        delButton = (Button) findViewById(R.id.delete);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog();
            }
        });
        //
        //---------------------

        //---------------------
        //Сохранить запись
        //
        saveButton = (Button) findViewById(R.id.save);
        // recordID is reassigned above, so the anonymous listener cannot capture it directly; this
        // final copy carries the id into the click handler.
        final Long id_tmp = recordID;
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFieldsToDatabase(id_tmp);
            }
        });
        //
        //---------------------

        //---------------------
        //Отменить
        //
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
        //
        //---------------------

        idForSaveFromMenu = recordID;
        getFieldsFromDatabase(recordID);
        // Runs after the fields are loaded so visibility follows the stored operation; for a
        // control operation it also clears the hidden fields.
        setLevelOptions();

    }

	/**
	 * Проверяем передали ли нам данные
	 * Если нет, то считаем, что пользователь хочет добавить новую запись и выставляем значения по умолчанию.
	 * Если да, то заполняем информацию на экране данными из БД по указанному id
	 * 
	 *
	 */
    public void getFieldsFromDatabase(Long id_tmp) {
        // A positive id loads that row into the widgets; otherwise the form is set up for a new
        // record.
        if (id_tmp > 0) {
            recordCursor = db.rawQuery("select * from oils where _id=" + id_tmp, null);
            // Reading columns below relies on this row existing.
            recordCursor.moveToFirst();
            // Car ids are stored in aCarsId as strings for real cars, so the stored id_car is
            // turned into a string before indexOf finds its spinner position.
            carBox.setSelection(aCarsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_car")))) );
            // The stored date is converted to display form; dateABCToNumber reverses this when
            // saving.
            d_operationBox.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_operation"))));
    		String operation = String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("operation")));
    		if (!operation.equals(null)) {
                // Finds the stored operation text in the resource array so the spinner shows the
                // same label.
                int operationPosition = adapterOperations.getPosition(operation);
                operationBox.setSelection(operationPosition);
    		}
            // The volume is read as a float, so e.g. a stored 1.5 is shown as "1.5".
            v_addBox.setText(String.valueOf(recordCursor.getFloat(recordCursor.getColumnIndex("v_add"))));
            // A blank mileage stays blank, not "0", so saving does not turn it into a change at 0 km.
            if (recordCursor.getInt(recordCursor.getColumnIndex("probeg")) > 0) {
                probegBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("probeg"))));
            }
    		// Levels are matched by their text against the same levels array the spinners use.
    		String level_begin = String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("level_begin")));
    		if (!level_begin.equals(null)) {
                int level_beginPosition = adapterLevelBegin.getPosition(level_begin);
                level_beginBox.setSelection(level_beginPosition);
    		}
    		String level_end = String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("level_end")));
    		if (!level_end.equals(null)) {
                int level_endPosition = adapterLevelEnd.getPosition(level_end);
                level_endBox.setSelection(level_endPosition);
    		}
            // Contractor ids are looked up as strings in aContractorsId to get the spinner
            // position.
            contractorBox.setSelection(aContractorsId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_contractor"))) ));
            oil_nameBox.setText(recordCursor.getString(recordCursor.getColumnIndex("oil_name")));
            oil_codeBox.setText(recordCursor.getString(recordCursor.getColumnIndex("oil_code")));
            notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));
            // Cursor is closed once all columns are copied into the widgets.
            recordCursor.close();
        } else {
            //Вытаскиваем id_car по умолчанию и передаем его в форму
            SharedPreferences sharedPref = getSharedPreferences(
                    getString(R.string.preference_file_key), MODE_PRIVATE);
            // The last car saved is kept in preferences; 1 is the id of the blank entry used when
            // none was stored.
            Integer id_car = sharedPref.getInt("id_car", 1);

            carBox.setSelection(aCarsId.indexOf(String.valueOf(id_car)));

            // Today's date in the stored year/MM/dd form, e.g. month index 0 becomes "01".
            myDate = myYear + "/" + String.format("%02d",(myMonth+1)) + "/" + String.format("%02d",myDay);
            d_operationBox.setText(dateNumberToABC(myDate));
            //установить цвет текста для d_operation в красный
            d_operationBox.setTextColor(Color.parseColor("#FFCC0000"));

            // New records start on the control operation, which setLevelOptions then reduces to
            // the level and mileage fields.
            operationBox.setSelection(adapterOperations.getPosition(getResources().getString(R.string.rs_control)));

            // There is no row yet, so the delete button is hidden.
            delButton.setVisibility(View.GONE);

			// getCurrProbegInfo is called for the default car, and currentProbeg is read
			// afterwards to prefill mileage only when it is positive.
			getCurrProbegInfo(id_car);
			if (currentProbeg > 0) {
				probegBox.setText(String.valueOf(currentProbeg));
			}
            
            // Events are sent to the metrics library only when the isYandexMetrica resource is
            // "yes".
            if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
            	//Yandex Metrika
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("Insert", "");
                YandexMetrica.reportEvent(this.getClass().getSimpleName(), attributes);
            }
        }
    }

	/**
	 * Устанавливаем видимость полей ввода значения для типов событий, которые не требуют их ввода.
    */
    public void setLevelOptions() {
		// A control operation only records the level, so the volume, start level, contractor and
		// oil name and code blocks are hidden and reset; saving then writes empty text or the
		// blank contractor id 1 for them.
		if (operationBox.getSelectedItem().toString().equals(getResources().getString(R.string.rs_control))) {
			block_v_add.setVisibility(View.GONE);
            v_addBox.setText("");
            // The end-level label is reused as the plain level label for a control record.
            tvLevelEnd.setText(getResources().getString(R.string.rs_level));
            block_level_begin.setVisibility(View.GONE);
            level_beginBox.setSelection(0);
			block_contractor.setVisibility(View.GONE);
			contractorBox.setSelection(0);
			block_oil_name.setVisibility(View.GONE);
            oil_nameBox.setText("");
			block_oil_code.setVisibility(View.GONE);
            oil_codeBox.setText("");
		} else {
			// Switching back shows the blocks again but does not restore values cleared by an
			// earlier control selection.
			block_v_add.setVisibility(View.VISIBLE);
            tvLevelEnd.setText(getResources().getString(R.string.rs_level_after));
            block_level_begin.setVisibility(View.VISIBLE);
			block_contractor.setVisibility(View.VISIBLE);
			block_oil_name.setVisibility(View.VISIBLE);
			block_oil_code.setVisibility(View.VISIBLE);
		}
    }
    
	/**
	 * Сохраняем данные пользователя в БД
	 * 
	 *
	 */
    public void saveFieldsToDatabase(Long id_tmp) {
        // Locals refer to the same spinner objects as the fields.
        Spinner carBox = this.carBox;
        Spinner operationBox = this.operationBox;
        Spinner level_beginBox = this.level_beginBox;
        Spinner level_endBox = this.level_endBox;
		Spinner contractorBox = this.contractorBox;
        
        ContentValues cv = new ContentValues();
        
        //Открываем настройки
        SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Position 0 is the blank car; any other position gives its id, which is also stored in
        // preferences so the next new record defaults to this car.
        if (carBox.getSelectedItemPosition() > 0) {
            cv.put("id_car", Integer.valueOf((String) aCarsId.get(carBox.getSelectedItemPosition())));
            //Сохраняем id_car в настройках
            editor.putInt("id_car", Integer.valueOf((String) aCarsId.get(carBox.getSelectedItemPosition())));
            editor.commit();
        } else {
            // No car chosen: the blank entry's id 1 is written.
            cv.put("id_car", 1);
            //Сохраняем id_car в настройках
            editor.putInt("id_car", 1);
            cv.put("id_car", 1);
        }

        // Converts the displayed date back to the stored form.
        cv.put("d_operation", dateABCToNumber(d_operationBox.getText().toString()));
		// For an ArrayAdapter the item id equals the position, so the first array entry is stored
		// as empty text.
		if (operationBox.getSelectedItemId() > 0) {
			cv.put("operation", operationBox.getSelectedItem().toString());
		} else {
            cv.put("operation", "");
		}
		if (!v_addBox.getText().toString().isEmpty()) {
            // Locale.ENGLISH keeps a dot as decimal separator whatever the device locale; a value
            // of 1.5 is stored as "1.50".
            cv.put("v_add", String.format(Locale.ENGLISH, "%.2f", getFloatFromString(v_addBox.getText().toString())));
		} else {
            cv.put("v_add", "");
		}
        // Mileage is stored as typed, so an empty field stays empty.
        cv.put("probeg", probegBox.getText().toString());
		if (level_beginBox.getSelectedItemId() > 0) {
			cv.put("level_begin", level_beginBox.getSelectedItem().toString());
		} else {
            cv.put("level_begin", "");
        }
		// Same rule as the start level: the first levels entry is stored as empty text.
		if (level_endBox.getSelectedItemId() > 0) {
			cv.put("level_end", level_endBox.getSelectedItem().toString());
		} else {
            cv.put("level_end", "");
		}
        // Position 0 is the blank contractor and falls back to id 1.
        if (contractorBox.getSelectedItemPosition() > 0) {
            cv.put("id_contractor", Integer.valueOf((String) aContractorsId.get(contractorBox.getSelectedItemPosition())));
        } else {
            cv.put("id_contractor", 1);
        }
        cv.put("oil_name", oil_nameBox.getText().toString());
        cv.put("oil_code", oil_codeBox.getText().toString());
        cv.put("notes", notesBox.getText().toString());

        
        // Existing rows are updated; otherwise the insert returns the new row id, which goHome
        // then uses to open the new record's card.
        if (id_tmp > 0) {
            db.update("oils", cv, "_id=" + id_tmp, null);
        } else {
            idForSaveFromMenu = db.insert("oils", null, cv);
		}

        // goHome closes db, so no database calls may follow; only the metrics event is sent after
        // it.
        goHome();
        
        if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
            //Yandex Metrika
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("Save", "");
            YandexMetrica.reportEvent(this.getClass().getSimpleName(), attributes);
        }
        
    }

    
	/**
	 * Формируем список Авто
	 * 
	 *
	 */
    public void getCarsList() {
        // Index 0 is a blank car with id 1; the query skips _id 1 so that row is not listed twice.
        aCars.add("");
        aCarsId.add(1);
        // Cars are listed by name, so spinner order follows names, not ids.
        sprCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);
        if (sprCursor != null && sprCursor.getCount() > 0) {
            sprCursor.moveToFirst();
            while (!sprCursor.isAfterLast()) {
            	aCars.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
            	aCarsId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                sprCursor.moveToNext();
            }
        }
        // Closed after both lists are filled.
        sprCursor.close();
	}

    /**
     * Формируем список контрагентов
     * 
     *
     */
    public void getContractorsList() {
        // Clears in place rather than replacing the lists, because adapterContractors holds these
        // exact objects and is refreshed with notifyDataSetChanged after each rebuild.
        aContractors.clear();
        aContractorsId.clear();
        aContractors.add("");
        aContractorsId.add("1");
        // lower(name) sorts contractors without regard to letter case.
        sprCursor = db.rawQuery("SELECT _id, name FROM scontractors WHERE _id > 1 ORDER BY lower(name)", null);
        if (sprCursor != null && sprCursor.getCount() > 0) {
            sprCursor.moveToFirst();
            while (!sprCursor.isAfterLast()) {
            	aContractors.add(sprCursor.getString(sprCursor.getColumnIndex("name")));
            	aContractorsId.add(sprCursor.getString(sprCursor.getColumnIndex("_id")));
                sprCursor.moveToNext();
            }
        }
        sprCursor.close();
        //разделитель
        aContractors.add(ITEM_DELIMITER);
        //элемент меню Добавить
        aContractors.add(ITEM_ADD);
	}

	/**
	 * Справочник контрагентов
	 * Диалог редактирования записи
	 *
	 */
    public void sprContractorsDialog (final String mode) {
    	
        // The dialog view is a vertical layout holding one text field for the contractor name.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText inputBox = new EditText(this);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to full-screen text entry, so
        // the dialog stays visible while typing.
        inputBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        inputBox.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        inputBox.requestFocus();
        layout.addView(inputBox);

		final String sprId;
        final String title;
        final ContentValues cv = new ContentValues();
        
        // Insert opens an empty field with placeholder id "1"; update prefills the selected
        // contractor's name and takes its id from the same spinner position.
        if (mode == "insert") {
            title = getResources().getString(R.string.rs_add);
        	sprId = "1";
        } else {
            title = getResources().getString(R.string.rs_update);
            inputBox.setText(contractorBox.getSelectedItem().toString());
        	sprId = aContractorsId.get(contractorBox.getSelectedItemPosition()).toString();
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title).setView(layout)
                .setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
						// An empty field is saved as an empty name rather than being rejected.
						if (!inputBox.getText().toString().isEmpty()) {
	                        cv.put("name", inputBox.getText().toString());
						} else {
	                        cv.put("name", "");
						}
                        if (mode == "insert") {
                            // The new id is remembered so this contractor can later be deleted
                            // from the update dialog.
                            long insertedId = db.insert("scontractors", null, cv);
                            aContractorsInsertedId.add(String.valueOf(insertedId));
                        } else {
                        	db.update("scontractors", cv, "_id=" + sprId, null);
                        }
                        // The list is rebuilt and the adapter notified, then the spinner selects
                        // the saved name; with duplicate names indexOf picks the first match.
                        getContractorsList();
                        adapterContractors.notifyDataSetChanged();
                    	contractorBox.setSelection(aContractors.indexOf(inputBox.getText().toString()));
                        
                        //hide the keyboard
                    	InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    	imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling an insert returns to the blank entry so the add item or
                        // delimiter is not left selected; cancelling an update reselects the
                        // contractor that was being edited.
                        if (mode == "insert") {
                        	contractorBox.setSelection(0);
                        } else {
                        	contractorBox.setSelection(aContractorsId.indexOf(sprId));
                        }
                        //hide the keyboard
                    	InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    	imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog by Back or outside touch resets the selection in the
                    // same way as the cancel button.
                    public void onCancel(DialogInterface dialog) {
                        if (mode == "insert") {
                            contractorBox.setSelection(0);
                        } else {
                            contractorBox.setSelection(aContractorsId.indexOf(sprId));
                        }
                        //hide the keyboard
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                    }
                });
        
        // Deletion is offered only for ids found in the static aContractorsInsertedId list.
        if (mode != "insert") {
        	//allow deleting only records inserted during this particular Edit window
        	if (aContractorsInsertedId.indexOf(sprId) >= 0) {
	            b.setNeutralButton(getResources().getString(R.string.rs_delete), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// After deleting, the id is removed from the list, the spinner rebuilt,
	                	// and the blank entry selected because the deleted contractor is gone.
	                	db.delete("scontractors", "_id="+sprId, null);
	                	aContractorsInsertedId.remove(sprId);
	                	getContractorsList();
	                	adapterContractors.notifyDataSetChanged();
	                	contractorBox.setSelection(0);
	                    //hide the keyboard
	                	InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                	imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
	                }
	            });
        	}
        }
        // The keyboard is forced open after showing the dialog so the name can be typed at once.
        b.show();

    	InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    	
    }

    public void showDatePicker(final TextView inputBox){
        // Hides any open keyboard before the picker appears.
        hideKeyboard();

        // The picker starts at the stored date fields, so reopening it shows the last picked date
        // or today.
        DatePickerDialog datePickerDialog = new DatePickerDialog(OilsEditActivity.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myYear = year;
                myMonth = monthOfYear;
                myDay = dayOfMonth;

                // Same year/MM/dd building as for the default date, then converted for display.
                myDate = myYear + "/" + String.format("%02d",(myMonth+1)) + "/" + String.format("%02d",myDay);
                inputBox.setText(dateNumberToABC(myDate));
                // Black marks the date as chosen by the user, replacing the red default colour.
                inputBox.setTextColor(Color.parseColor("#000000"));
            }
        }, myYear, myMonth , myDay);
        datePickerDialog.show();
	}

	/**
	 * Переход домашнюю активность или на деталь
	 */
    public void goHome() {
        // Closes the shared handle before leaving; this instance cannot query afterwards.
        db.close();

        // A positive id, loaded or returned by the insert, opens that record's card; otherwise the
        // oils list is shown.
        if (idForSaveFromMenu > 0) {
            Intent intent = new Intent(this, OilsCardActivity.class);
            intent.putExtra("id", idForSaveFromMenu);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, OilsActivity.class));
        }
    }

	/** окно подтверждения удаления записи */
    public void deleteDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getResources().getString(R.string.rs_confirm_delete))
            .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // Removes the row whose id is in idForSaveFromMenu; the delete button is
                    // hidden for new records, so this is an existing row.
                    db.delete("oils", "_id = ?", new String[]{String.valueOf(idForSaveFromMenu)});
                    Intent recordIntent = new Intent(getApplicationContext(), OilsActivity.class);
                    startActivity(recordIntent);
                }

            })
            .setNegativeButton(getResources().getString(R.string.rs_no), null);

        b.show();
    }

    /** Вызываем меню */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only when the form has a record id; both branches return true.
		if (idForSaveFromMenu != 0) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.menu_oil_edit, menu);
	        return true;
		} else {
			return true;
		}
    }

    /** Обрабатываем выбор в меню.
     * Если выбран пункт action_settings, то вызываем диалог подтверждения изменений.
     * Иначе, возвращаемся к родительскому варианту
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_settings) {
        	// The action_settings item opens the save confirmation rather than saving directly.
        	confirmChangesDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

	/** Вызов подтверждения внесения изменений при нажатии "Назад" */
    @Override
    public void onBackPressed () {

        // super is not called, so Back never just closes the form; it always asks whether to save.
        confirmChangesDialog();

    }

	/** Диалог подтверждения внесения изменений */
    public void confirmChangesDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getResources().getString(R.string.rs_confirm_changes))
            .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
					// Saves with idForSaveFromMenu: 0 for a new record inserts, a positive id
					// updates that row.
					saveFieldsToDatabase(idForSaveFromMenu);
                }

            })
            .setNegativeButton(getResources().getString(R.string.rs_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Leaves without saving; goHome still closes the database and navigates.
                    goHome();
                }
            })
            .setNeutralButton(getResources().getString(R.string.rs_cancel), null);

            // The neutral cancel button has no listener, so it only dismisses the dialog and keeps
            // the form open.
            b.show();
	}

}
