/*
 * Lets the user create or edit one car row in the scars table and delete it. The id extra picks
 * the mode: 0 starts an empty form, any other value loads that row into the fields. Save builds
 * ContentValues from every field, then inserts or updates the row. If the tank volume differs from
 * the loaded value, it recalculates fuel consumption for the car. Delete first checks the child
 * tables and only then asks for confirmation. One database handle, opened in onCreate, serves
 * every handler until goHome closes it.
 */
package ru.branetia.autolog.cars;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.R;
import ru.branetia.autolog.fuels.FuelsConsumUpdate;

public class CarsEditActivity extends BaseActivity {

    EditText nameBox, gosnumberBox, vinBox, d_vipuskBox, v_tankBox, probeg_buyBox, cost_car_beginBox, n_certificateBox, notesBox;
    TextView d_carBox, d_certificateBox, tvVINLen;
    RelativeLayout block_vin_len;
    ImageButton d_car_button, d_car_clear, d_certificate_button, d_certificate_clear;
    TextView label_d_car, label_d_certificate;
    Button saveButton, cancelButton, delButton;
    Cursor recordCursor;

    SQLiteDatabase db;
    DatabaseHelper sqlHelper;
    /**
     * Holds the car's row id: the incoming id, or the new row id after an insert. goHome,
     * deleteDialog and the consumption recalculation all read it.
     */
    Long idForSaveFromMenu = Long.valueOf(0);
    /**
     * Tank volume as loaded from the database, 0 for a new car; save compares it with vTank to
     * decide whether consumption needs recalculating.
     */
    Integer vTank0 = 0;
    /**
     * Tank volume taken on save, updated only when a positive number is entered, so clearing the
     * field leaves it at 0.
     */
    Integer vTank = 0;

    /**
     * Start date for the date pickers: today at first, then whatever date was last picked, so the
     * next picker reopens there.
     */
    int myYear, myMonth, myDay;
    String myDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pull our Layout from XML
        setContentView(R.layout.activity_cars_edit);
        setTitle(getResources().getString(R.string.rs_automobile));

        // Set the current date
        final Calendar c = Calendar.getInstance();
        myYear = c.get(Calendar.YEAR);
        myMonth = c.get(Calendar.MONTH);
        myDay = c.get(Calendar.DATE);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        // Without extras the id stays 0, which every later branch treats as a new record.
        Bundle extras = getIntent().getExtras();
        long id = 0;
        if (extras != null) {
            id = extras.getLong("id");
        }

        idForSaveFromMenu = Long.valueOf(id);

        nameBox = (EditText) findViewById(R.id.name);
        gosnumberBox = (EditText) findViewById(R.id.gosnumber);
        vinBox = (EditText) findViewById(R.id.vin);
        // The watcher uses block_vin_len and tvVINLen, which are assigned just below. That only
        // works because it fires on a later text change, from user typing or the record load at
        // the end of onCreate. Typing 17 characters, for example, shows "( 17 " plus the length
        // label and " )".
        vinBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (block_vin_len.getVisibility() == View.GONE) {
                    block_vin_len.setVisibility(View.VISIBLE);
                }
                tvVINLen.setText("( " + String.valueOf(s.length()) + " " + getResources().getString(R.string.rs_vin_len) + " )");
            }
        });
        block_vin_len = (RelativeLayout) findViewById(R.id.block_vin_len);
        tvVINLen = (TextView) findViewById(R.id.vin_len);
        d_vipuskBox = (EditText) findViewById(R.id.d_vipusk);
        v_tankBox = (EditText) findViewById(R.id.v_tank);

        // The label, the date text and the calendar button all open the same picker for the
        // purchase date. The clear button empties it, and saving then stores the conversion of an
        // empty string.
        label_d_car = (TextView) findViewById(R.id.label_d_car);
        label_d_car.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(d_carBox);
            }
        });
        d_carBox = (TextView) findViewById(R.id.d_car);
        d_carBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(d_carBox);
            }
        });
        d_car_button = (ImageButton) findViewById(R.id.d_car_button);
        d_car_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(d_carBox);
            }
        });
        d_car_clear = (ImageButton) findViewById(R.id.d_car_clear);
        d_car_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d_carBox.setText("");
            }
        });
        probeg_buyBox = (EditText) findViewById(R.id.probeg_buy);
        cost_car_beginBox = (EditText) findViewById(R.id.cost_car_begin);

        label_d_certificate = (TextView) findViewById(R.id.label_d_certificate);
        label_d_certificate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(d_certificateBox);
            }
        });
        d_certificateBox = (TextView) findViewById(R.id.d_certificate);
        d_certificateBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(d_certificateBox);
            }
        });
        d_certificate_button = (ImageButton) findViewById(R.id.d_certificate_button);
        d_certificate_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(d_certificateBox);
            }
        });
        d_certificate_clear = (ImageButton) findViewById(R.id.d_certificate_clear);
        d_certificate_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d_certificateBox.setText("");
            }
        });

        n_certificateBox = (EditText) findViewById(R.id.n_certificate);
        notesBox = (EditText) findViewById(R.id.notes);

        delButton = (Button) findViewById(R.id.delete);
        // A final copy of id so the click listeners can capture it; it stays 0 for a new car even
        // after the insert.
        final long finalId = id;
        delButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer ok_delete = 1;

                // Deletion is refused if any child table still has a row for this car. Each query
                // that finds rows sets ok_delete to 0; insurances are matched on id_object, the
                // rest on id_car.
                recordCursor = db.rawQuery("select _id from consums where id_car=" + String.valueOf(finalId), null);
                if (recordCursor != null) if (recordCursor.getCount() > 0) ok_delete = 0;
                recordCursor.close();

                recordCursor = db.rawQuery("select _id from fuels where id_car=" + String.valueOf(finalId), null);
                if (recordCursor != null) if (recordCursor.getCount() > 0) ok_delete = 0;
                recordCursor.close();

                recordCursor = db.rawQuery("select _id from insurances where id_object=" + String.valueOf(finalId), null);
                if (recordCursor != null) if (recordCursor.getCount() > 0) ok_delete = 0;
                recordCursor.close();

                recordCursor = db.rawQuery("select _id from oils where id_car=" + String.valueOf(finalId), null);
                if (recordCursor != null) if (recordCursor.getCount() > 0) ok_delete = 0;
                recordCursor.close();

                recordCursor = db.rawQuery("select _id from todo where id_car=" + String.valueOf(finalId), null);
                if (recordCursor != null) if (recordCursor.getCount() > 0) ok_delete = 0;
                recordCursor.close();

                recordCursor = db.rawQuery("select _id from incomes where id_car=" + String.valueOf(finalId), null);
                if (recordCursor != null) if (recordCursor.getCount() > 0) ok_delete = 0;
                recordCursor.close();

                // Car id 2 can never be deleted and gets its own read-only message instead of the
                // child-records one.
                if (finalId == Long.valueOf(2)) ok_delete = 0;

                if (ok_delete == 1) {
                    deleteDialog();
                } else {
                    if (finalId == Long.valueOf(2)) {
                        new AlertDialog.Builder(CarsEditActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.rs_denied_delete_default_car))
                                .setMessage(getResources().getString(R.string.rs_readonly))
                                .setPositiveButton(getResources().getString(R.string.rs_ok), null).show();
                    } else {
                        new AlertDialog.Builder(CarsEditActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.rs_denied_delete_record))
                                .setMessage(getResources().getString(R.string.rs_delete_car_childrecords))
                                .setPositiveButton(getResources().getString(R.string.rs_ok), null).show();
                    }
                }
            }
        });

        saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ContentValues cv = new ContentValues();
                cv.put("name", nameBox.getText().toString());
                cv.put("gosnumber", gosnumberBox.getText().toString().trim());
                cv.put("vin", vinBox.getText().toString());
                cv.put("d_vipusk", d_vipuskBox.getText().toString());
                // An empty tank field or a value of 0 or less is stored as 0, for example "-5"
                // becomes 0; text that is not an integer makes Integer.valueOf throw.
                if (v_tankBox.getText().toString().isEmpty() || Integer.valueOf(v_tankBox.getText().toString()) <= 0) {
                    cv.put("v_tank", Integer.valueOf(0));
                } else {
                    cv.put("v_tank", Integer.valueOf(v_tankBox.getText().toString()));
                    vTank = Integer.valueOf(v_tankBox.getText().toString());
                }
                // Dates are shown in display form and passed through dateABCToNumber before
                // storing; the load path reverses this with dateNumberToABC.
                cv.put("d_car", dateABCToNumber(d_carBox.getText().toString()));
                // Same rule as the tank volume: empty or non-positive mileage at purchase is
                // stored as 0.
                if (probeg_buyBox.getText().toString().isEmpty() || Integer.valueOf(probeg_buyBox.getText().toString()) <= 0) {
                    cv.put("probeg_buy", Integer.valueOf(0));
                } else {
                    cv.put("probeg_buy", Integer.valueOf(probeg_buyBox.getText().toString()));
                }
                cv.put("cost_car_begin", cost_car_beginBox.getText().toString());
                cv.put("d_certificate", dateABCToNumber(d_certificateBox.getText().toString()));
                cv.put("n_certificate", n_certificateBox.getText().toString());
                cv.put("notes", notesBox.getText().toString());

                // A new car is inserted and its row id kept in idForSaveFromMenu, so the
                // recalculation and goHome use it; an existing car is updated by _id.
                if (finalId == Long.valueOf(0)) {
                    idForSaveFromMenu = db.insert("scars", null, cv);
                } else {
                    db.update("scars", cv, "_id=" + String.valueOf(finalId), null);
                }

                // A changed tank volume, for example loaded 50 and saved 60, triggers a
                // consumption recalculation for this car through FuelsConsumUpdate.
                if (vTank != vTank0) {
                    FuelsConsumUpdate consumUpdate = new FuelsConsumUpdate(Integer.valueOf(idForSaveFromMenu.intValue()));
                    consumUpdate.calcConsum(CarsEditActivity.this);
                }

                // Both save and cancel end in goHome, which also closes db.
                goHome();
            }
        });
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goHome();
            }
        });

        // Car id 1 never shows a delete button, so the delete checks never run for it.
        if (id == Long.valueOf(1)) {
            delButton.setVisibility(Button.GONE);
        }

        if (id != Long.valueOf(0)) {
            // Loads the existing row and copies each column into its field; moveToFirst assumes
            // the id exists.
            recordCursor = db.rawQuery("select * from scars where _id=" + String.valueOf(id), null);
            recordCursor.moveToFirst();
            nameBox.setText(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("name"))));
            gosnumberBox.setText(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("gosnumber"))));
            vinBox.setText(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("vin"))));
            // VIN length is computed here because the watcher is not what sets the label on load.
            Integer vinLength = String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("vin"))).length();
            tvVINLen.setText("( " + vinLength + " " + getResources().getString(R.string.rs_vin_len) + " )");
            // The label text always contains at least "( ", so for an existing record the length
            // block is always made visible.
            if (!tvVINLen.getText().toString().isEmpty()) block_vin_len.setVisibility(View.VISIBLE);
            d_vipuskBox.setText(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("d_vipusk"))));
            v_tankBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("v_tank"))));
            // Saves the stored tank volume so a later save can tell whether it changed.
            vTank0 = recordCursor.getInt(recordCursor.getColumnIndex("v_tank"));
            d_carBox.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_car"))));
            probeg_buyBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("probeg_buy"))));
            cost_car_beginBox.setText(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("cost_car_begin"))));
            d_certificateBox.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_certificate"))));
            n_certificateBox.setText(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("n_certificate"))));
            notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));
            recordCursor.close();
        } else {
            // A new record hides the VIN length block until the first character is typed.
            block_vin_len.setVisibility(View.GONE);
            // Opening the form for a new car is reported to Yandex Metrica only when the
            // isYandexMetrica resource reads "yes".
            if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                Map<String, Object> eventAttributes = new HashMap<String, Object>();
                eventAttributes.put("Insert", "");
                YandexMetrica.reportEvent(this.getClass().getSimpleName(), eventAttributes);
            }
        }
    }

    /**
     * Opens a date dialog at myYear/myMonth/myDay and writes the chosen date into inputBox in
     * display form. The same method serves both the purchase date and the certificate date.
     */
    public void showDatePicker(final TextView inputBox) {
        hideKeyboard();
        // show Date Picker
        DatePickerDialog dialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        myYear = year;
                        myMonth = monthOfYear;
                        myDay = dayOfMonth;
                        // Builds a year/month/day string with a one-based, zero-padded month and a
                        // zero-padded day; month index 0 with day 5 gives "/01/05" after the year.
                        myDate = myYear + "/" + String.format("%02d", (myMonth + 1)) + "/" + String.format("%02d", myDay);
                        inputBox.setText(dateNumberToABC(myDate));
                        // The date text is set to black once a date has been picked.
                        inputBox.setTextColor(Color.BLACK);
                    }
                }, myYear, myMonth, myDay);
        dialog.show();
    }

    /**
     * Closes the shared database, then opens the car card when a positive id exists or the car
     * list otherwise. A failed insert returns -1, so it falls to the list, as do cancel on a new
     * car and a save whose insert failed.
     */
    public void goHome() {
        // Closing here means no handler may touch db after goHome.
        db.close();
        if (idForSaveFromMenu > Long.valueOf(0)) {
            Intent intent = new Intent(this, CarsCardActivity.class);
            intent.putExtra("id", idForSaveFromMenu);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, CarsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Asks for confirmation, then deletes the car by idForSaveFromMenu and opens the car list. If
     * the car being deleted is the one stored as id_car in preferences, it first resets the car
     * preferences to car 1.
     */
    public void deleteDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.rs_confirm_delete))
                .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        // id_car defaults to 1 when unset, so a missing preference only matches
                        // when the deleted id is 1.
                        if (settings.getInt("id_car", 1) == idForSaveFromMenu.longValue()) {
                            SharedPreferences.Editor edit = settings.edit();
                            clearCarPrefs(edit, Integer.valueOf(1));
                            edit.commit();
                        }
                        // The delete uses a bound argument, and it runs after the preference reset
                        // is committed.
                        db.delete("scars", "_id = ?", new String[]{String.valueOf(idForSaveFromMenu)});
                        Intent intent = new Intent(getApplicationContext(), CarsActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_no), null)
                .show();
    }

}
