/*
 * Edits one row of the fuels table, or creates a new one, through a retained PlaceholderFragment
 * hosted in this activity. The fragment opens the database and fills the car, brand and sazs
 * spinners. It then either loads the row whose id came in the "id" extra or fills in defaults from
 * preferences and the latest row. A scanned receipt reaches the activity's onActivityResult, which
 * writes date, time, cost and fn into the fragment's views. Saving writes the row, recomputes
 * consum_fact and moves on to the card or list screen.
 */
package ru.branetia.autolog.fuels;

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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.xw.repo.BubbleSeekBar;
import com.yandex.metrica.YandexMetrica;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;
import ru.branetia.autolog.scan.ScanBillActivity;

/**
 * The activity holds no form state itself. It hosts one PlaceholderFragment in R.id.container and
 * reaches into it for the options menu, back handling and scan results. Each of these handlers
 * looks the fragment up again with findFragmentById, so they depend on onCreate having added it.
 */
public class FuelsEditActivity extends BaseActivity {

        /**
         * Intent extra keys read by the fragment in onCreateView. A non-empty EXTRA_RET_TO makes
         * the cancel button open MainActivity, and a non-empty EXTRA_IS_SCAN starts the receipt
         * scanner as soon as the form is built.
         */
        public static final String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";
        public static final String EXTRA_IS_SCAN = "ru.branetia.autolog.extra_is_scan";

        /**
         * The row id is not set here, so the fragment reads id 0 and prepares a new record unless
         * the caller also puts a long "id" extra.
         */
        public static Intent newIntent(Context packageContext, String ret_to, String is_scan) {
            Intent i = new Intent(packageContext, FuelsEditActivity.class);
            i.putExtra(EXTRA_RET_TO, ret_to);
            i.putExtra(EXTRA_IS_SCAN, is_scan);
            return i;
        }

        /**
         * The inserted-id lists are static fields of the fragment, so they are copied into the
         * bundle here to outlive the process. They decide which brand and sazs rows get a Delete
         * button in the edit dialogs.
         */
        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            savedInstanceState.putStringArrayList("aBrandsInsertedId", PlaceholderFragment.aBrandsInsertedId);
            savedInstanceState.putStringArrayList("aAZSesInsertedId", PlaceholderFragment.aAZSesInsertedId);
            super.onSaveInstanceState(savedInstanceState);
        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            // After the lists are restored, isStart is set to 1 so that the first brand selection
            // callback after recreation keeps the restored sazs selection instead of resetting it
            // to position 0.
            super.onRestoreInstanceState(savedInstanceState);
            PlaceholderFragment.aBrandsInsertedId = savedInstanceState.getStringArrayList("aBrandsInsertedId");
            PlaceholderFragment.aAZSesInsertedId = savedInstanceState.getStringArrayList("aAZSesInsertedId");
            PlaceholderFragment.isStart = 1;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_fuels_edit);

            setTitle(getResources().getString(R.string.rs_fuel));

            Bundle extras = getIntent().getExtras();
            // A missing extras bundle and a missing "id" key both give 0, which the fragment
            // treats as a new record.
            long idRow = extras != null ? extras.getLong("id") : 0;

            // The fragment is added only on a fresh start. After a configuration change the
            // FragmentManager brings it back, and because it calls setRetainInstance(true) the
            // same instance returns with its fields, so adding it again would stack a second copy
            // in the container.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, PlaceholderFragment.newInstance(idRow)).commit();
            }

            // Arms the one-shot isStart flag. The first brand onItemSelected after the form is
            // filled consumes it and leaves the loaded sazs selection in place.
            PlaceholderFragment.isStart = 1;

        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // The menu is inflated only when the fragment's idForSaveFromMenu is non-zero, that
            // is, when an existing row is being edited or this instance has already inserted one.
            // For a brand-new record the menu stays empty.
            PlaceholderFragment fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment.idForSaveFromMenu == 0) {
                return true;
            }
            getMenuInflater().inflate(R.menu.menu_fuels_edit, menu);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The item with id action_settings opens the save-confirmation dialog rather than any
            // settings screen.
            int id = item.getItemId();
            if (id == R.id.action_settings) {
                confirmChangesDialog();

                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onBackPressed() {
            // Back does not leave the screen directly; it goes through the same three-way
            // confirmation as the menu item.
            confirmChangesDialog();
        }

        /**
         * Yes saves with idForSaveFromMenu, so a row this instance already inserted is updated
         * instead of being inserted twice, while 0 still inserts. No calls goHome, which closes
         * the database and opens the card or list screen without writing anything. The neutral
         * button only dismisses the dialog.
         */
        public void confirmChangesDialog() {
            final PlaceholderFragment fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.rs_confirm_changes))
                    .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.saveFieldsToDatabase(fragment.idForSaveFromMenu);
                        }

                    })
                    .setNegativeButton(getResources().getString(R.string.rs_no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.goHome();
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.rs_cancel), null)
                    .show();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // parseActivityResult returns null for request codes the scanner integration did not
            // start, and those results go on to super. A scan that ends without contents changes
            // nothing. The scan was started with the activity, not the fragment, which is why its
            // result lands here.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                if (scanResult.getContents() != null) {
                    PlaceholderFragment fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                    String receipt = scanResult.getContents();
                    String[] pairs = receipt.split("&");
                    // Only a payload with at least two "&"-separated parts is treated as a
                    // receipt. A single-part payload gets the "not responded" dialog instead. In
                    // each part the key is the text before "=" and the value is the text after it;
                    // a part without "=" is skipped.
                    if (pairs.length > 1) {
                        // The tinted blocks mark the fields a receipt is expected to fill. The
                        // brand and sazs blocks are tinted only after a successful fn lookup
                        // below.
                        fragment.block_d_fuel.setBackgroundColor(getResources().getColor(R.color.lightGreen));
                        fragment.block_time_fuel.setBackgroundColor(getResources().getColor(R.color.lightGreen));
                        fragment.block_cost.setBackgroundColor(getResources().getColor(R.color.lightGreen));
                        for (String pair : pairs) {
                            int index = pair.indexOf("=");
                            if (index < 0) continue;
                            // A t value is split on "T" into a digit date and a digit time. With
                            // t=12345678T0930, a "/" is inserted after the fourth character and
                            // after the seventh character of the grown buffer, giving
                            // "1234/56/78". The time becomes "09:30", then "09:30:00", and only
                            // its first five characters are kept. The length check skips values
                            // too short for these inserts, which would otherwise throw
                            // StringIndexOutOfBoundsException.
                            if (pair.substring(0, index).equals("t")) {
                                String[] dateTime = pair.substring(index + 1).split("T");
                                if (dateTime.length < 2 || dateTime[0].length() < 8 || dateTime[1].length() < 4) continue;

                                StringBuffer date = new StringBuffer(dateTime[0]);
                                date.insert(4, "/").insert(7, "/");
                                fragment.d_fuelBox.setText(dateNumberToABC(date.toString()));
                                // Black text marks the date as set, unlike the highlight colour a
                                // new record's untouched current date gets in
                                // getFieldsFromDatabase.
                                fragment.d_fuelBox.setTextColor(Color.BLACK);

                                StringBuffer time = new StringBuffer(dateTime[1]);
                                time.insert(2, ":");
                                // A six-digit time gets a second colon after the minutes, and a
                                // shorter one gets ":00" appended. In both cases the substring
                                // below keeps only HH:mm, so seconds never reach the field.
                                if (dateTime[1].length() == 6) {
                                    time.insert(5, ":");
                                } else {
                                    time.insert(5, ":00");
                                }
                                fragment.time_fuelBox.setText(time.substring(0, 5));
                                fragment.time_fuelBox.setTextColor(Color.BLACK);
                            } else if (pair.substring(0, index).equals("s")) {
                                // The s value goes into the cost field unchanged; it is parsed
                                // only when saving.
                                fragment.costBox.setText(pair.substring(index + 1));
                            } else if (pair.substring(0, index).equals("fn")) {
                                // The fn text is kept in fnBox so that saving can link it to the
                                // chosen sazs row in sazs_fn. Here it is first looked up in that
                                // link table.
                                fragment.fnBox.setText(pair.substring(index + 1));

                                Cursor rawCursor = fragment.db.rawQuery("select sazs._id, sazs.id_brand \n" +
                                        "from sazs\n" +
                                        "inner join sazs_fn on sazs._id=sazs_fn.id_azs\n" +
                                        "where sazs_fn.name=?", new String[]{pair.substring(index + 1)});
                                // Only the first matching link row is used. Selecting the brand
                                // updates getSelectedItemPosition at once, so getAZSes reloads the
                                // sazs list for that brand before the sazs row is selected by id.
                                // isStart is set so that the brand listener, which fires later,
                                // does not reset this sazs selection to 0.
                                if (rawCursor.moveToFirst()) {
                                    fragment.brandBox.setSelection(fragment.aBrandsId.indexOf(rawCursor.getString(rawCursor.getColumnIndex("id_brand"))));
                                    fragment.getAZSes();
                                    fragment.adapterAZSes.notifyDataSetChanged();
                                    fragment.azsBox.setSelection(fragment.aAZSesId.indexOf(rawCursor.getString(rawCursor.getColumnIndex("_id"))));
                                    fragment.block_brand.setBackgroundColor(getResources().getColor(R.color.lightGreen));
                                    fragment.block_azs.setBackgroundColor(getResources().getColor(R.color.lightGreen));
                                    fragment.isStart = 1;
                                }
                                rawCursor.close();
                            }
                        }

                        // The analytics event is sent only when the isYandexMetrica string
                        // resource equals "yes". It counts every multi-part scan, whichever fields
                        // it actually carried.
                        if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                            Map<String, Object> eventAttributes = new HashMap<String, Object>();
                            eventAttributes.put("Success", "");
                            YandexMetrica.reportEvent("ScanBillActivity", eventAttributes);
                        }
                    } else {
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getString(R.string.rs_bill_not_responsed))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                }
            }
            else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }

        /**
         * Holds the whole form: views, spinner data, the database handle and the values behind the
         * level dialog. It is retained across configuration changes, so its instance fields
         * survive rotation while its views are rebuilt.
         */
        public static class PlaceholderFragment extends Fragment {

            /**
             * The delimiter and ITEM_ADD are appended as the last two entries of the brand and
             * sazs name lists. Selecting either one opens the insert dialog.
             */
            private static final String ITEM_DELIMITER = "____________";
            /**
             * Built from a string resource in mapFields, which runs before getBrands and getAZSes,
             * so the add entry already has its text when the lists are filled.
             */
            private static String ITEM_ADD;

            /**
             * One-shot flag shared by every instance. While it is 1, the next brand selection
             * callback reloads the sazs list, keeps the current sazs selection and clears the
             * flag. While it is 0, each brand change also resets the sazs spinner to position 0.
             */
            static Integer isStart = 1;

            /**
             * String ids of the sazs and brand rows inserted through this screen's dialogs; only
             * these rows get a Delete button in the update dialogs. Being static, they outlive a
             * single fragment and are saved by the activity.
             */
            static ArrayList<String> aAZSesInsertedId = new ArrayList<String>();
            static ArrayList<String> aBrandsInsertedId = new ArrayList<String>();

            String ret_to = "", is_scan;

            /**
             * isNewBrand is set to 1 after a brand insert so that the selection callback caused by
             * selecting the new brand skips its own sazs reload; that callback then clears it.
             * isDialogOpened gates the sazs spinner's touch handler.
             */
            Integer isNewBrand = 0, isDialogOpened = 0;

            /**
             * Spinner data is kept in parallel lists: aBrands with aBrandsId, aAZSes with
             * aAZSesId, and the four car lists, each sharing positions. The brand and sazs name
             * lists are two entries longer than their id lists because of the delimiter and add
             * entries. Adapters wrap these exact list objects, so the loaders clear and refill
             * them in place rather than replacing them.
             */
            ArrayList aBrands = new ArrayList<String>();
            ArrayList aBrandsId = new ArrayList<String>();
            ArrayList aAZSes = new ArrayList<String>();
            ArrayList aAZSesId = new ArrayList<String>();
            ArrayList aCar = new ArrayList<String>();
            ArrayList aCarId = new ArrayList<String>();
            ArrayList aCarYear = new ArrayList<String>();
            ArrayList aCarVTank = new ArrayList<String>();

            /**
             * Row id of the record on screen: 0 for a new record until saveFieldsToDatabase
             * inserts it, then the new row id. The menu, the confirmation dialog, delete and
             * goHome all read it.
             */
            Long idForSaveFromMenu = new Long(0);

            ArrayAdapter<String> adapterCar, adapterBrands, adapterAZSes;
            ArrayAdapter<CharSequence> adapterT_Fuel, adapterAccount;

            ImageButton d_fuel_button, time_fuel_button, brand_editButton, azs_editButton, level_fuel_editButton;
            Button cancelButton, delButton, saveButton, scan_bill_button;
            TextView label_d_fuelBox, label_time_fuelBox, label_level_fuelBox, d_fuelBox, time_fuelBox, fnBox, level_fuelBox;
            CheckBox is_fulltankCheckBox;
            Spinner carBox, brandBox, azsBox, t_fuelBox, accountBox;
            EditText v_fuelBox, costBox, bonusBox, probegBox, consum_compBox, speedBox, notesBox;
            RelativeLayout block_d_fuel, block_time_fuel, block_cost, block_brand, block_azs;

            /**
             * db is opened in onCreateView and shared by every query and write here; goHome and
             * the cancel button close it.
             */
            Cursor recordCursor, carCursor, brandsCursor, azsCursor;
            DatabaseHelper sqlHelper;
            SQLiteDatabase db;

            /**
             * Start values for the date and time pickers. They begin at the current moment, and
             * myMonth is zero-based, as Calendar returns it.
             */
            int myYear, myMonth, myDay, myHour, myMinute;
            String myDate, myTime;

            /**
             * vTank is the tank volume of the selected car, 0 when unknown. levelFuel is the fill
             * level after refuelling as a fraction, with 1 meaning full, and is the value saved.
             * levelFuelDialog holds the unsaved seekbar value and kFuelLevel the seekbar maximum.
             */
            Integer vTank = 0;
            Float levelFuel = 0.0f, levelFuelDialog = 0.0f, kFuelLevel = 1.0f;


            public PlaceholderFragment() {
            }

            /**
             * The row id travels in the arguments bundle so that it survives recreation; 0 means a
             * new record.
             */
            public static PlaceholderFragment newInstance(long idRow) {
                PlaceholderFragment fragment = new PlaceholderFragment();
                Bundle args = new Bundle();
                args.putLong("id", idRow);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Retaining the instance keeps the lists, the adapters and the db handle across
                // rotation. The activity relies on this, since it adds the fragment only once.
                setRetainInstance(true);

                sqlHelper = new DatabaseHelper(getActivity());
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View rootView = inflater.inflate(R.layout.activity_fuels_fragment_edit, container, false);

                // ret_to and is_scan are read again from the activity's intent each time the view
                // is built.
                ret_to = getActivity().getIntent().getStringExtra(EXTRA_RET_TO);
                is_scan = getActivity().getIntent().getStringExtra(EXTRA_IS_SCAN);

                // The order below matters. The database must be open before the car list loads,
                // getSpr must build the adapters before mapFields attaches them to the spinners,
                // and mapFields must find the views before getFieldsFromDatabase writes into them.
                db = sqlHelper.getReadableDatabase();

                getCarList();
                getSpr();

                final Calendar c = Calendar.getInstance();
                myYear = c.get(Calendar.YEAR);
                myMonth = c.get(Calendar.MONTH);
                myDay = c.get(Calendar.DAY_OF_MONTH);

                myHour = c.get(Calendar.HOUR_OF_DAY);
                myMinute = c.get(Calendar.MINUTE);

                mapFields(rootView);

                long idRow = 0;
                if (getArguments() != null) {
                    idRow = getArguments().getLong("id");
                }

                // Swaps in a writable handle from the same helper before any save, insert or
                // delete can run.
                db = sqlHelper.getWritableDatabase();

                scan_bill_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scanBill();
                    }
                });

                // Captured for the save button, which keeps using the original id. The menu and
                // back path use idForSaveFromMenu instead, which changes after an insert.
                final long id = idRow;

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        db.close();
                        // A non-empty ret_to sends the user to MainActivity; otherwise goHome
                        // picks between the card and the list screen.
                        if (ret_to != null && !ret_to.isEmpty()) {
                            Intent goHome = new Intent(getActivity(), MainActivity.class);
                            startActivity(goHome);
                        } else {
                            goHome();
                        }
                    }
                });

                delButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog();
                    }
                });

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveFieldsToDatabase(id);
                    }
                });

                // Set before the fields load, so that the menu and the confirmation dialog act on
                // this row.
                idForSaveFromMenu = id;

                getFieldsFromDatabase(id);

                // With the scan extra set, the scanner opens straight away. Its result comes back
                // through the activity's onActivityResult after the form has already been filled.
                if (is_scan != null && !is_scan.isEmpty()) {
                    scanBill();
                }

                return rootView;
            }

            /**
             * Binds the views, attaches the adapters and installs every listener. ITEM_ADD is set
             * first because getBrands and getAZSes, called here before their spinners get
             * adapters, append it to their lists.
             */
            public void mapFields(View v) {
                ITEM_ADD = "+ " + getResources().getString(R.string.rs_add);

                block_d_fuel = (RelativeLayout) v.findViewById(R.id.block_d_fuel);
                block_time_fuel = (RelativeLayout) v.findViewById(R.id.block_time_fuel);
                block_cost = (RelativeLayout) v.findViewById(R.id.block_cost);
                block_brand = (RelativeLayout) v.findViewById(R.id.block_brand);
                block_azs = (RelativeLayout) v.findViewById(R.id.block_azs);

                scan_bill_button = (Button) v.findViewById(R.id.scan_bill);

                label_d_fuelBox = (TextView) v.findViewById(R.id.label_d_fuel);
                d_fuelBox = (TextView) v.findViewById(R.id.d_fuel);
                d_fuel_button = (ImageButton) v.findViewById(R.id.d_fuel_button);
                label_time_fuelBox = (TextView) v.findViewById(R.id.label_time_fuel);
                time_fuelBox = (TextView) v.findViewById(R.id.time_fuel);
                time_fuel_button = (ImageButton) v.findViewById(R.id.time_fuel_button);

                carBox = (Spinner) v.findViewById(R.id.cars_spinner);
                carBox.setAdapter(adapterCar);

                getBrands();
                brandBox = (Spinner) v.findViewById(R.id.brand_spinner);
                brandBox.setPadding(0, 0, 10, 0);
                brandBox.setAdapter(adapterBrands);
                brand_editButton = (ImageButton) v.findViewById(R.id.brand_edit);

                getAZSes();
                azsBox = (Spinner) v.findViewById(R.id.azs_spinner);
                azsBox.setPadding(0, 0, 10, 0);
                azsBox.setAdapter(adapterAZSes);
                azs_editButton = (ImageButton) v.findViewById(R.id.azs_edit);

                t_fuelBox = (Spinner) v.findViewById(R.id.t_fuel_spinner);
                t_fuelBox.setAdapter(adapterT_Fuel);

                v_fuelBox = (EditText) v.findViewById(R.id.v_fuel);
                label_level_fuelBox = (TextView) v.findViewById(R.id.label_level_fuel);
                level_fuelBox = (TextView) v.findViewById(R.id.level_fuel);
                level_fuel_editButton = (ImageButton) v.findViewById(R.id.level_fuel_edit);
                is_fulltankCheckBox = (CheckBox) v.findViewById(R.id.is_fulltankCheckBox);
                costBox = (EditText) v.findViewById(R.id.cost);
                accountBox = (Spinner) v.findViewById(R.id.accounts_spinner);
                accountBox.setAdapter(adapterAccount);
                bonusBox = (EditText) v.findViewById(R.id.bonus);
                probegBox = (EditText) v.findViewById(R.id.probeg);
                consum_compBox = (EditText) v.findViewById(R.id.consum_comp);
                speedBox = (EditText) v.findViewById(R.id.speed);
                notesBox = (EditText) v.findViewById(R.id.notes);

                fnBox = (TextView) v.findViewById(R.id.fn);

                delButton = (Button) v.findViewById(R.id.delete);
                saveButton = (Button) v.findViewById(R.id.save);
                cancelButton = (Button) v.findViewById(R.id.cancel);

                // The date text, its label and its button all open the same date picker, and the
                // three time views below share the time picker in the same way.
                d_fuelBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker();
                    }
                });
                label_d_fuelBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker();
                    }
                });
                d_fuel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker();
                    }
                });

                time_fuelBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimePicker();
                    }
                });
                label_time_fuelBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimePicker();
                    }
                });
                time_fuel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimePicker();
                    }
                });

                // Position 0 is the empty brand placeholder, so the edit button is disabled and
                // blank there. Choosing the delimiter or the add entry opens the insert dialog.
                // The code below still runs, and because those positions lie beyond aBrandsId, it
                // reloads the sazs list with the no-brand filter.
                brandBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        hideKeyboard();
                        if (position == 0) {
                            brand_editButton.setImageResource(R.drawable.spacer32);
                            brand_editButton.setEnabled(false);
                        } else {
                            brand_editButton.setImageResource(R.drawable.edit32);
                            brand_editButton.setEnabled(true);
                        }
                        if (brandBox.getSelectedItem().toString().equals(ITEM_ADD) || brandBox.getSelectedItem().toString().equals(ITEM_DELIMITER)) {
                            inputBrandDialog("insert");
                        }
                        // Skipped right after a brand insert, because set_afterBrandDialog has
                        // already reloaded the sazs list and chosen its selection.
                        if (isNewBrand == 0) {
                            getAZSes();
                            // With isStart at 0 this is a brand change by the user, so the old
                            // sazs choice no longer fits and is reset. With isStart at 1 this is
                            // the callback from filling the form, which keeps the selection and
                            // clears the flag.
                            if (isStart == 0) {
                                azsBox.setSelection(0);
                            } else {
                                isStart = 0;
                            }
                        }

                        isNewBrand = 0;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });


                brand_editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputBrandDialog("update");
                    }

                });

                // Follows the same placeholder and add-entry rules as the brand spinner, but does
                // not reload any list.
                azsBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            azs_editButton.setImageResource(R.drawable.spacer32);
                            azs_editButton.setEnabled(false);
                        } else {
                            azs_editButton.setImageResource(R.drawable.edit32);
                            azs_editButton.setEnabled(true);
                        }
                        if (azsBox.getSelectedItem().toString().equals(ITEM_ADD) || azsBox.getSelectedItem().toString().equals(ITEM_DELIMITER)) {
                            inputAZSDialog("insert");
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Controls how the sazs spinner opens. On release with a real sazs chosen, it
                // opens the dropdown itself unless isDialogOpened is non-zero, in which case the
                // flag is cleared instead. ArrayAdapter ids equal positions, so an item id of 0
                // means no brand is chosen; releasing then opens the brand spinner and consumes
                // the event. When the adapter holds exactly two entries, a press opens the insert
                // dialog. Otherwise returning false leaves the default handling in place.
                azsBox.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        hideKeyboard();
                        if (azsBox.getSelectedItemPosition() != 0 && event.getAction() == MotionEvent.ACTION_UP) {
                            if (isDialogOpened == 0) {
                                azsBox.performClick();
                            } else {
                                isDialogOpened = 0;
                            }
                        }
                        if (brandBox.getSelectedItemId() == 0 && event.getAction() == MotionEvent.ACTION_UP) {
                            brandBox.performClick();
                            return true;
                        } else if (adapterAZSes.getCount() == 2 && event.getAction() == MotionEvent.ACTION_DOWN) {
                            inputAZSDialog("insert");
                            return true;
                        } else return false;
                    }
                });

                azs_editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputAZSDialog("update");
                    }

                });

                // Recomputes vTank for the chosen car and refreshes the level text. The amount is
                // vTank times levelFuel cut to a whole number, so a 60-unit tank at level 0.5
                // shows 30. The bracket shows the full-tank string when levelFuel is exactly 1 and
                // otherwise the level with three decimals, such as 0.500. With vTank 0 the amount
                // reads --.--.
                carBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        vTank = getIntFromString(aCarVTank.get(carBox.getSelectedItemPosition()).toString());
                        String fulltank_expl = getResources().getString(R.string.rs_full);
                        if (levelFuel.floatValue() != (float) 1) {
                            fulltank_expl = String.format(Locale.ENGLISH, "%.3f", levelFuel);
                        }

                        String v = "--.--";

                        if (vTank.intValue() > 0) {
                            v = String.valueOf((int) (vTank * levelFuel));
                        }
                        level_fuelBox.setText(Html.fromHtml(v + "<small> " + getResources().getString(R.string.rs_ei_volume) + "</small> <small>(" + fulltank_expl + ")</small>"));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                label_level_fuelBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The level can be edited only for a real car, not the all-cars entry at
                        // position 0. An unknown tank volume is asked for first, and
                        // inputVTankDialog then opens the level dialog itself.
                        if (carBox.getSelectedItemPosition() > 0) {
                            if (vTank.intValue() == 0) {
                                inputVTankDialog();
                            } else {
                                inputLevelFuelDialog();
                            }
                        }
                    }
                });

                level_fuelBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (carBox.getSelectedItemPosition() > 0) {
                            if (vTank.intValue() == 0) {
                                inputVTankDialog();
                            } else {
                                inputLevelFuelDialog();
                            }
                        }
                    }
                });

                level_fuel_editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (carBox.getSelectedItemPosition() > 0) {
                            if (vTank.intValue() == 0) {
                                inputVTankDialog();
                            } else {
                                inputLevelFuelDialog();
                            }
                        }
                    }
                });

                // Checking the box sets the level to exactly 1 and shows the full-tank text.
                // Unchecking leaves levelFuel as it is and opens a dialog, whose cancel paths
                // check the box again if the level is still 1. On the all-cars entry the box
                // toggles but levelFuel does not change.
                is_fulltankCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (carBox.getSelectedItemPosition() > 0) {
                            if (is_fulltankCheckBox.isChecked()) {
                                levelFuel = (float) 1;

                                level_fuelBox.setText(Html.fromHtml(String.valueOf((int) (vTank.intValue() * levelFuel)) + "<small> " + getResources().getString(R.string.rs_ei_volume) + "</small> <small>(" + getResources().getString(R.string.rs_full) + ")</small>"));
                            } else {
                                if (vTank.intValue() == 0) {
                                    inputVTankDialog();
                                } else {
                                    inputLevelFuelDialog();
                                }
                            }
                        }
                    }

                });
            }

            /**
             * For id > 0 it copies one fuels row into the form; otherwise it prepares a new
             * record. Spinner positions are found with indexOf on the id lists. The brand must be
             * selected before getAZSes reloads the sazs list in which the sazs id is then looked
             * up.
             */
            public void getFieldsFromDatabase(Long id) {
                if (id > 0) {
                    recordCursor = db.rawQuery("select * from fuels where _id=" + id, null);
                    recordCursor.moveToFirst();

                    // The stored d_fuel holds the date in its first ten characters. With 16
                    // characters it also holds HH:mm at positions 11 to 15, in the form
                    // saveFieldsToDatabase writes; a shorter value leaves the time field empty.
                    String d_fuel_full = recordCursor.getString(recordCursor.getColumnIndex("d_fuel")), time_fuel = "";

                    d_fuelBox.setText(dateNumberToABC(d_fuel_full.substring(0, 10)));

                    if (d_fuel_full.length() == 16) {
                        time_fuel = recordCursor.getString(recordCursor.getColumnIndex("d_fuel")).substring(11, 16);
                    }
                    time_fuelBox.setText(time_fuel);

                    carBox.setSelection(aCarId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_car")))));
                    brandBox.setSelection(aBrandsId.indexOf(recordCursor.getString(recordCursor.getColumnIndex("id_brand"))));

                    getAZSes();
                    adapterAZSes.notifyDataSetChanged();

                    azsBox.setSelection(aAZSesId.indexOf(recordCursor.getString(recordCursor.getColumnIndex("id_azs"))));

                    // t_fuel and account are matched to the resource arrays by their text, so the
                    // spinner shows the entry whose label equals the stored string.
                    String t_fuel = String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("t_fuel")));
                    if (!t_fuel.equals(null)) {
                        int spinnerPosition = adapterT_Fuel.getPosition(t_fuel);
                        t_fuelBox.setSelection(spinnerPosition);
                    }

                    v_fuelBox.setText(String.valueOf(recordCursor.getFloat(recordCursor.getColumnIndex("v_fuel"))));
                    // A stored level of exactly 1 checks the full-tank box; any other level leaves
                    // the box in its layout state.
                    levelFuel = recordCursor.getFloat(recordCursor.getColumnIndex("level_fuel"));
                    if (levelFuel.floatValue() == 1) {
                        is_fulltankCheckBox.setChecked(true);
                    }

                    costBox.setText(String.valueOf(recordCursor.getFloat(recordCursor.getColumnIndex("cost"))));

                    String account = String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("account")));
                    if (!account.equals(null)) {
                        int spinnerPosition = adapterAccount.getPosition(account);
                        accountBox.setSelection(spinnerPosition);
                    }

                    bonusBox.setText(String.valueOf(recordCursor.getFloat(recordCursor.getColumnIndex("bonus"))));
                    probegBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("probeg"))));
                    consum_compBox.setText(String.valueOf(recordCursor.getFloat(recordCursor.getColumnIndex("consum_comp"))));
                    speedBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("speed"))));
                    notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));

                    recordCursor.close();
                } else {
                    // For a new record the current time and date are shown in a highlight colour
                    // until the user picks them, when the pickers turn the text black.
                    // Zero-padding gives HH:mm and yyyy/MM/dd, with the zero-based month raised by
                    // one, so month 2 is written as 03.
                    myTime = String.format("%02d", myHour) + ":" + String.format("%02d", myMinute);
                    // установка тек даты
                    myDate = myYear + "/" + String.format("%02d", (myMonth + 1)) + "/" + String.format("%02d", myDay);

                    d_fuelBox.setText(dateNumberToABC(myDate));
                    d_fuelBox.setTextColor(Color.parseColor("#FFCC0000"));

                    time_fuelBox.setText(myTime);
                    time_fuelBox.setTextColor(Color.parseColor("#FFCC0000"));

                    // Fuel type and account are copied from the row with the latest d_fuel. The
                    // car comes from the id_car preference written on save. A stored 1, meaning
                    // the all-cars entry was saved, falls back to the latest row's car. A missing
                    // key gives the default 2, which is then looked up like any other id.
                    recordCursor = db.rawQuery("SELECT * FROM fuels ORDER BY d_fuel DESC LIMIT 0,1", null);
                    if (recordCursor != null && recordCursor.getCount() > 0) {
                        recordCursor.moveToFirst();
                        Integer id_car = 2, cur_id_car = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).getInt("id_car", id_car);
                        if (cur_id_car > 1) {
                            carBox.setSelection(aCarId.indexOf(String.valueOf(cur_id_car)));
                        } else {
                            carBox.setSelection(aCarId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("id_car")))));
                        }

                        String t_fuel = String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("t_fuel")));
                        if (!t_fuel.equals(null)) {
                            int spinnerPosition = adapterT_Fuel.getPosition(t_fuel);
                            t_fuelBox.setSelection(spinnerPosition);
                        }

                        String account = String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("account")));
                        if (!account.equals(null)) {
                            int spinnerPosition = adapterAccount.getPosition(account);
                            accountBox.setSelection(spinnerPosition);
                        }
                    } else {
                        // With an empty fuels table the default is 1, so a car is selected only
                        // when a real car was saved before.
                        Integer id_car = 1, cur_id_car = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).getInt("id_car", id_car);
                        if (cur_id_car > 1) {
                            carBox.setSelection(aCarId.indexOf(String.valueOf(cur_id_car)));
                        }
                    }
                    recordCursor.close();

                    // Default texts for a new record; saving parses them back through
                    // getFloatFromString and getIntFromString.
                    v_fuelBox.setText("0.0");
                    costBox.setText("0.00");
                    bonusBox.setText("0.00");
                    probegBox.setText("0");
                    consum_compBox.setText("0.0");
                    speedBox.setText("0");
                    notesBox.setText("");

                    // A record without a row has nothing to delete.
                    delButton.setVisibility(View.GONE);

                    // Counts opened insert forms when the analytics resource is set to "yes".
                    if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                        Map<String, Object> eventAttributes = new HashMap<String, Object>();
                        eventAttributes.put("Insert", "");
                        YandexMetrica.reportEvent("FuelsEditActivity", eventAttributes);
                    }
                }
            }

            /**
             * Builds one ContentValues from the form and inserts or updates by id. It then links
             * fn to the chosen sazs row, recomputes consumption and leaves the screen. Decimals
             * are formatted with Locale.ENGLISH, so a point is stored whatever the device locale.
             * An empty field stores an empty string instead of a number.
             */
            public void saveFieldsToDatabase(Long id) {
                Spinner carBox = this.carBox, brandBox = this.brandBox, azsBox = this.azsBox, accountBox = this.accountBox,
                        t_fuelBox = this.t_fuelBox;
                String car_ins = "";

                ContentValues cv = new ContentValues();
                cv.put("price", calcPrice());
                carBox.getSelectedItem();
                cv.put("id_car", Integer.valueOf(aCarId.get(carBox.getSelectedItemPosition()).toString()));

                // Remembers the chosen car for the next new record, storing the all-cars entry and
                // any id of 1 or below as 1. car_ins, name plus year, is used only as the
                // analytics attribute.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                        getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                if (Integer.valueOf(aCarId.get(carBox.getSelectedItemPosition()).toString()) > 1) {
                    editor.putInt("id_car", Integer.valueOf(aCarId.get(carBox.getSelectedItemPosition()).toString()));
                    car_ins = aCar.get(carBox.getSelectedItemPosition()).toString() + " " + aCarYear.get(carBox.getSelectedItemPosition()).toString();
                } else {
                    editor.putInt("id_car", 1);
                }
                editor.commit();

                // Rebuilds the stored form: converted date, a space, then the HH:mm text, which
                // getFieldsFromDatabase splits apart again.
                cv.put("d_fuel", dateABCToNumber(d_fuelBox.getText().toString()) + " " + time_fuelBox.getText().toString());

                // Position 0 is the placeholder and is stored as id 1, the same id the loaders
                // give every placeholder entry.
                if (brandBox.getSelectedItemPosition() > 0) {
                    cv.put("id_brand", Integer.valueOf(aBrandsId.get(brandBox.getSelectedItemPosition()).toString()));
                } else {
                    cv.put("id_brand", 1);
                }

                if (azsBox.getSelectedItemPosition() > 0) {
                    cv.put("id_azs", Integer.valueOf(aAZSesId.get(azsBox.getSelectedItemPosition()).toString()));
                } else {
                    cv.put("id_azs", 1);
                }

                // ArrayAdapter ids equal positions, so the first entry of each resource array is
                // stored as an empty string rather than as its text.
                if (t_fuelBox.getSelectedItemId() > 0) {
                    cv.put("t_fuel", t_fuelBox.getSelectedItem().toString());
                } else {
                    cv.put("t_fuel", "");
                }

                if (!v_fuelBox.getText().toString().isEmpty()) {
                    cv.put("v_fuel", String.format(Locale.ENGLISH, "%.2f", getFloatFromString(v_fuelBox.getText().toString())));
                } else {
                    cv.put("v_fuel", "");
                }

                cv.put("level_fuel", levelFuel);

                if (!costBox.getText().toString().isEmpty()) {
                    cv.put("cost", String.format(Locale.ENGLISH, "%.2f", getFloatFromString(costBox.getText().toString())));
                } else {
                    cv.put("cost", "");
                }

                if (accountBox.getSelectedItemId() > 0) {
                    cv.put("account", accountBox.getSelectedItem().toString());
                } else {
                    cv.put("account", "");
                }

                if (!bonusBox.getText().toString().isEmpty()) {
                    cv.put("bonus", String.format(Locale.ENGLISH, "%.2f", getFloatFromString(bonusBox.getText().toString())));
                } else {
                    cv.put("bonus", "");
                }

                if (!probegBox.getText().toString().isEmpty()) {
                    cv.put("probeg", getIntFromString(probegBox.getText().toString()));
                } else {
                    cv.put("probeg", "");
                }

                if (!consum_compBox.getText().toString().isEmpty()) {
                    cv.put("consum_comp", String.format(Locale.ENGLISH, "%.2f", getFloatFromString(consum_compBox.getText().toString())));
                } else {
                    cv.put("consum_comp", "");
                }

                if (!speedBox.getText().toString().isEmpty()) {
                    cv.put("speed", getIntFromString(speedBox.getText().toString()));
                } else {
                    cv.put("speed", "");
                }

                if (!notesBox.getText().toString().isEmpty()) {
                    cv.put("notes", notesBox.getText().toString());
                } else {
                    cv.put("notes", "");
                }

                // This row's consum_fact is cleared whenever a probeg is entered; the consumption
                // step below may write it again.
                if (!probegBox.getText().toString().isEmpty()) {
                    cv.put("consum_fact", "");
                }

                // SQLiteDatabase.insert returns the new row id, or -1 on failure. Storing it lets
                // goHome open the new row's card, while -1 falls through to the list screen.
                if (id > 0) {
                    db.update("fuels", cv, "_id=" + id, null);
                } else {
                    idForSaveFromMenu = db.insert("fuels", null, cv);
                }

                // Links the receipt's fn value to the chosen sazs row, so that a later scan with
                // the same fn preselects this brand and sazs. replace overwrites an existing row
                // when a constraint conflicts.
                if (!fnBox.getText().toString().isEmpty() && azsBox.getSelectedItemPosition() > 0) {
                    cv = new ContentValues();
                    cv.put("name", fnBox.getText().toString());
                    cv.put("id_azs", Integer.valueOf(aAZSesId.get(azsBox.getSelectedItemPosition()).toString()));
                    db.replace("sazs_fn", null, cv);
                }

                // With a known tank volume, FuelsConsumUpdate handles the recalculation for the
                // whole car. Otherwise calcConsumDependent updates only the rows after the nearest
                // earlier full tank.
                if (vTank.intValue() > 0) {
                    FuelsConsumUpdate fcu = new FuelsConsumUpdate(Integer.valueOf(aCarId.get(carBox.getSelectedItemPosition()).toString()));
                    fcu.calcConsum(getActivity());
                } else {
                    calcConsumDependent();
                }

                // goHome closes db, so no database work may follow it; the analytics call below
                // uses only resources.
                goHome();

                if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                    Map<String, Object> eventAttributes = new HashMap<String, Object>();
                    eventAttributes.put("Save", car_ins);
                    YandexMetrica.reportEvent("FuelsEditActivity", eventAttributes);
                }
            }

            /**
             * Opens the card of the current row when idForSaveFromMenu is positive, and the fuels
             * list otherwise. It closes the shared database first, so callers must not touch db
             * afterwards.
             */
            public void goHome() {
                db.close();

                if (idForSaveFromMenu > 0) {
                    Intent goHome = new Intent(getActivity(), FuelsCardActivity.class);
                    goHome.putExtra("id", idForSaveFromMenu);
                    startActivity(goHome);
                } else {
                    Intent goHome = new Intent(getActivity(), FuelsActivity.class);
                    startActivity(goHome);
                }
            }

            /**
             * Position 0 is the all-cars entry with id "1". The query skips _id 1, so that id
             * appears only once. Each result row adds one entry to all four lists, keeping them
             * aligned with the spinner positions.
             */
            public void getCarList() {
                aCar.clear();
                aCarId.clear();
                aCarYear.clear();
                aCarVTank.clear();
                aCar.add(getResources().getString(R.string.rs_all_cars));
                aCarId.add("1");
                aCarYear.add("");
                aCarVTank.add("");
                carCursor = db.rawQuery("SELECT _id, name, d_vipusk, v_tank FROM scars WHERE _id > 1 ORDER BY name", null);
                if (carCursor != null && carCursor.getCount() > 0) {
                    carCursor.moveToFirst();
                    while (!carCursor.isAfterLast()) {
                        aCar.add(carCursor.getString(carCursor.getColumnIndex("name")));
                        aCarId.add(carCursor.getString(carCursor.getColumnIndex("_id")));
                        aCarYear.add(carCursor.getString(carCursor.getColumnIndex("d_vipusk")));
                        aCarVTank.add(String.valueOf(carCursor.getInt(carCursor.getColumnIndex("v_tank"))));
                        carCursor.moveToNext();
                    }
                }
                carCursor.close();
            }

            /**
             * Same layout as the car list: a placeholder at 0 with id 1, the brands sorted
             * ignoring case, then the delimiter and add entries, which have no ids. Three brand
             * rows give six names and four ids.
             */
            public void getBrands() {
                aBrands.clear();
                aBrandsId.clear();
                aBrands.add("");
                aBrandsId.add(1);
                brandsCursor = db.rawQuery("SELECT _id, name FROM sbrands WHERE _id > 1 ORDER BY lower(name)", null);
                if (brandsCursor != null && brandsCursor.getCount() > 0) {
                    brandsCursor.moveToFirst();

                    while (!brandsCursor.isAfterLast()) {
                        aBrands.add(brandsCursor.getString(brandsCursor.getColumnIndex("name")));
                        aBrandsId.add(brandsCursor.getString(brandsCursor.getColumnIndex("_id")));
                        brandsCursor.moveToNext();
                    }

                }
                brandsCursor.close();

                aBrands.add(ITEM_DELIMITER);
                aBrands.add(ITEM_ADD);
            }

            /**
             * Loads only the sazs rows of the selected brand. The bounds check keeps the
             * placeholder, delimiter and add positions from indexing aBrandsId. For those
             * positions, and while brandBox is null, the filter id_brand=-1 is used, which keeps
             * only rows stored with that brand id.
             */
            public void getAZSes() {
                aAZSes.clear();
                aAZSesId.clear();
                aAZSes.add("");
                aAZSesId.add(1);

                String addWhere = "";
                if (brandBox != null && brandBox.getSelectedItemPosition() > 0 && brandBox.getSelectedItemPosition() < aBrandsId.size()) {
                    addWhere = " and id_brand=" + aBrandsId.get(brandBox.getSelectedItemPosition()) + " ";
                } else {
                    addWhere = " and id_brand=-1";
                }

                azsCursor = db.rawQuery("SELECT _id, name FROM sazs WHERE _id > 1" + addWhere + " ORDER BY lower(name)", null);
                if (azsCursor != null && azsCursor.getCount() > 0) {
                    azsCursor.moveToFirst();

                    while (!azsCursor.isAfterLast()) {
                        aAZSes.add(azsCursor.getString(azsCursor.getColumnIndex("name")));
                        aAZSesId.add(azsCursor.getString(azsCursor.getColumnIndex("_id")));
                        azsCursor.moveToNext();
                    }

                }
                azsCursor.close();

                aAZSes.add(ITEM_DELIMITER);
                aAZSes.add(ITEM_ADD);
            }

            /**
             * The adapters wrap the lists by reference, so later in-place reloads show up after
             * notifyDataSetChanged. The brand and sazs adapters use the dropdown item layout for
             * the closed spinner as well and set no separate dropdown view.
             */
            public void getSpr() {
                adapterCar = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, aCar);
                adapterCar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                adapterBrands = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, aBrands);

                adapterAZSes = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, aAZSes);

                adapterAccount = ArrayAdapter.createFromResource(getActivity(), R.array.accounts_array, android.R.layout.simple_spinner_item);
                adapterAccount.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                adapterT_Fuel = ArrayAdapter.createFromResource(getActivity(), R.array.t_fuel_array, android.R.layout.simple_spinner_item);
                adapterT_Fuel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }

            /**
             * One dialog handles both insert and update of a brand. For an update, the current
             * name is prefilled and the brand id and the currently selected sazs id are captured,
             * for the save and for restoring the sazs selection. The soft keyboard is forced open
             * after the dialog shows, and each exit path hides it.
             */
            public void inputBrandDialog(String action) {
                LinearLayout ll = new LinearLayout(getActivity());
                ll.setOrientation(LinearLayout.VERTICAL);

                final EditText inputBrand = new EditText(getActivity());
                inputBrand.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                inputBrand.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                inputBrand.requestFocus();

                String alertTitle, idBrand = "", idAZS = "0";

                if (action == "insert") {
                    alertTitle = getResources().getString(R.string.rs_add_azs);
                } else {
                    alertTitle = getResources().getString(R.string.rs_update);
                    inputBrand.setText(brandBox.getSelectedItem().toString());
                    idBrand = aBrandsId.get(brandBox.getSelectedItemPosition()).toString();
                    idAZS = aAZSesId.get(azsBox.getSelectedItemPosition()).toString();
                }

                final String finalIdBrand = idBrand, finalIdAZS = idAZS;

                ll.addView(inputBrand);

                final ContentValues cv = new ContentValues();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(alertTitle)
                        .setView(ll)
                        .setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // An empty input is saved as an empty name.
                                if (!inputBrand.getText().toString().isEmpty()) {
                                    cv.put("name", inputBrand.getText().toString());
                                } else {
                                    cv.put("name", "");
                                }

                                // New brand ids are recorded so that the brand can be deleted
                                // later from its update dialog. isNewBrand tells the pending
                                // selection callback to skip its sazs reload.
                                if (action == "insert") {
                                    long newId = db.insert("sbrands", null, cv);
                                    aBrandsInsertedId.add(String.valueOf(newId));
                                    isNewBrand = 1;
                                } else {
                                    db.update("sbrands", cv, "_id=" + finalIdBrand, null);
                                }
                                set_afterBrandDialog(inputBrand, finalIdAZS);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling an insert moves the spinner off the delimiter or add
                                // entry back to the placeholder. Cancelling an update reloads and
                                // reselects just as a save does.
                                if (action == "insert") {
                                    brandBox.setSelection(0);
                                } else {
                                    set_afterBrandDialog(inputBrand, finalIdAZS);
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (action == "insert") {
                                    brandBox.setSelection(0);
                                } else {
                                    set_afterBrandDialog(inputBrand, finalIdAZS);
                                }
                            }
                        });

                // Delete is offered only for brands inserted from this screen. It removes the
                // brand and every sazs row of that brand, then resets both spinners to their
                // placeholders.
                if ((action != "insert") && (aBrandsInsertedId.indexOf(finalIdBrand) >= 0)) {
                    alertDialog.setNeutralButton(getResources().getString(R.string.rs_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            db.delete("sbrands", "_id=" + finalIdBrand, null);
                            db.delete("sazs", "id_brand=" + finalIdBrand, null);
                            aBrandsInsertedId.remove(finalIdBrand);
                            InputMethodManager imm1 = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm1.hideSoftInputFromWindow(inputBrand.getWindowToken(), 0);
                            getBrands();
                            adapterBrands.notifyDataSetChanged();
                            brandBox.setSelection(0);
                            getAZSes();
                            adapterAZSes.notifyDataSetChanged();
                            azsBox.setSelection(0);
                        }
                    });
                }

                alertDialog.show();

                InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            }

            /**
             * After the brand lists reload, the brand is selected again by its name text. An empty
             * name matches the placeholder at 0, and among duplicate names the first match wins.
             * The sazs list is then reloaded for that brand and the captured sazs id selected
             * again.
             */
            public void set_afterBrandDialog(EditText inputBrand, String finalIdAZS) {
                InputMethodManager imm1 = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm1.hideSoftInputFromWindow(inputBrand.getWindowToken(), 0);
                getBrands();
                adapterBrands.notifyDataSetChanged();
                brandBox.setSelection(aBrands.indexOf(inputBrand.getText().toString()));
                getAZSes();
                adapterAZSes.notifyDataSetChanged();
                azsBox.setSelection(aAZSesId.indexOf(finalIdAZS));
            }

            /**
             * Follows the brand dialog's pattern for a sazs row of the selected brand. finalIdAZS
             * starts at "1", the placeholder id, and keeps it for inserts.
             */
            public void inputAZSDialog(String action) {
                LinearLayout ll = new LinearLayout(getActivity());
                ll.setOrientation(LinearLayout.VERTICAL);

                final EditText inputAZS = new EditText(getActivity());
                inputAZS.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                inputAZS.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                inputAZS.requestFocus();

                String alertTitle, finalIdAZS = "1";

                if (action == "insert") {
                    alertTitle = getResources().getString(R.string.rs_add_azs_address) + " " + brandBox.getSelectedItem().toString();
                } else {
                    alertTitle = getResources().getString(R.string.rs_update_azs_address) + " " + brandBox.getSelectedItem().toString();
                    inputAZS.setText(azsBox.getSelectedItem().toString());
                    finalIdAZS = aAZSesId.get(azsBox.getSelectedItemPosition()).toString();
                }

                final String finalIdAZS1 = finalIdAZS;

                ll.addView(inputAZS);

                final ContentValues cv = new ContentValues();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(alertTitle)
                        .setView(ll)
                        .setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The new or edited row is tied to the brand selected at save
                                // time, not when the dialog opened.
                                cv.put("id_brand", aBrandsId.get(brandBox.getSelectedItemPosition()).toString());
                                if (!inputAZS.getText().toString().isEmpty()) {
                                    cv.put("name", inputAZS.getText().toString());
                                } else {
                                    cv.put("name", "");
                                }

                                if (action == "insert") {
                                    long newId = db.insert("sazs", null, cv);
                                    aAZSesInsertedId.add(String.valueOf(newId));
                                } else {
                                    db.update("sazs", cv, "_id=" + finalIdAZS1, null);
                                }
                                InputMethodManager imm1 = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm1.hideSoftInputFromWindow(inputAZS.getWindowToken(), 0);
                                getAZSes();
                                adapterAZSes.notifyDataSetChanged();
                                // The new row is selected by its name text after the reload, so
                                // among duplicate names the first match wins.
                                azsBox.setSelection(aAZSes.indexOf(inputAZS.getText().toString()));

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel returns to the placeholder for an insert, or to the row
                                // being edited for an update.
                                if (action == "insert") {
                                    azsBox.setSelection(0);
                                } else {
                                    azsBox.setSelection(aAZSesId.indexOf(finalIdAZS1));
                                }
                                InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(inputAZS.getWindowToken(), 0);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (action == "insert") {
                                    azsBox.setSelection(0);
                                } else {
                                    azsBox.setSelection(aAZSesId.indexOf(finalIdAZS1));
                                }
                                InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(inputAZS.getWindowToken(), 0);
                            }
                        });

                // Delete is offered only for sazs rows inserted from this screen and removes just
                // that one row.
                if ((action != "insert") && (aAZSesInsertedId.indexOf(finalIdAZS1) >= 0)) {
                    alertDialog.setNeutralButton(getResources().getString(R.string.rs_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            db.delete("sazs", "_id=" + finalIdAZS1, null);
                            aAZSesInsertedId.remove(finalIdAZS1);
                            InputMethodManager imm1 = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm1.hideSoftInputFromWindow(inputAZS.getWindowToken(), 0);
                            getAZSes();
                            adapterAZSes.notifyDataSetChanged();
                            azsBox.setSelection(0);
                        }
                    });
                }

                alertDialog.show();

                InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            }

            /**
             * Asks for the tank volume only while it is unknown. A saved number is written to
             * scars for the selected car, and the car list is reloaded from the database; an empty
             * input stores 0. Every exit, including cancel, goes on to the level dialog, which
             * uses the percent scale if the volume is still 0.
             */
            public void inputVTankDialog() {

                if (vTank.intValue() == 0) {
                    LinearLayout ll1 = new LinearLayout(getActivity());
                    ll1.setOrientation(LinearLayout.VERTICAL);
                    ll1.setPadding(40, 20, 20, 20);

                    LinearLayout ll = new LinearLayout(getActivity());
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    TextView units = new TextView(getActivity());
                    // Unit label shown to the right of the number field inside the horizontal row.
                    units.setText(" ,"+getResources().getString(R.string.rs_ei_volume));
                    units.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);

                    final EditText vTankBox = new EditText(getActivity());
                    vTankBox.setHint(getResources().getString(R.string.rs_for_calc_consum));
                    vTankBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    vTankBox.setInputType(InputType.TYPE_CLASS_NUMBER);

                    ll.addView(vTankBox);
                    ll.addView(units);
                    ll1.addView(ll);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getResources().getString(R.string.rs_volume_tank))
                            .setView(ll1)
                            .setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (!vTankBox.getText().toString().isEmpty()) {
                                        vTank = getIntFromString(vTankBox.getText().toString());
                                    } else {
                                        vTank = 0;
                                    }
                                    String sql = "update scars set v_tank = " +  vTank.toString() + " where _id = " + aCarId.get(carBox.getSelectedItemPosition()).toString();
                                    db.execSQL(sql);
                                    getCarList();

                                    InputMethodManager imm1 = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm1.hideSoftInputFromWindow(vTankBox.getWindowToken(), 0);

                                    inputLevelFuelDialog();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(vTankBox.getWindowToken(), 0);

                                    inputLevelFuelDialog();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(vTankBox.getWindowToken(), 0);

                                    inputLevelFuelDialog();
                                }
                            });

                    alertDialog.show();

                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }

            /**
             * Shows a seekbar for the fill level. With a known tank volume, the bar runs from 0 to
             * vTank and the level is progress divided by vTank. Without one, it runs from 0 to 100
             * and the level is a hundredth of the progress. levelFuel changes only on Save.
             */
            public void inputLevelFuelDialog() {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_fuels_fragment_edit_level_fuel, null, false);

                TextView v_tankBox =  (TextView) view.findViewById(R.id.v_tank_tv);
                final TextView value_fuelBox =  (TextView) view.findViewById(R.id.value_fuel);
                final TextView levelFuelBox =  (TextView) view.findViewById(R.id.level_fuel);
                BubbleSeekBar level_fuel_seekbar = (BubbleSeekBar) view.findViewById(R.id.level_fuel_seekbar);

                // A working copy, so that cancelling leaves levelFuel untouched.
                levelFuelDialog = levelFuel;

                if (vTank.intValue() > 0) {
                    kFuelLevel = (float) vTank;

                    v_tankBox.setText(String.valueOf(vTank));
                } else {
                    kFuelLevel = 100.0f;
                }

                level_fuel_seekbar.getConfigBuilder()
                        .min(0)
                        .max(kFuelLevel)
                        .floatType()
                        .hideBubble()
                        .build();

                // Text labels are placed at section indexes 0, 2, 4, 6 and 8, marking empty, the
                // quarters and full.
                level_fuel_seekbar.setCustomSectionTextArray(new BubbleSeekBar.CustomSectionTextArray() {
                    @Override
                    public SparseArray<String> onCustomize(int sectionCount, SparseArray<String> array) {
                        array.clear();
                        array.put(0, "0");
                        array.put(2, "1/4");
                        array.put(4, "1/2");
                        array.put(6, "3/4");
                        array.put(8, getResources().getString(R.string.rs_full));
                        return array;
                    }
                });


                level_fuel_seekbar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {

                    @Override
                    public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                        int color;
                        // The colour follows the quarter of the range. With vTank 60, progress up
                        // to 15, up to 30, up to 45 and above 45 get four different colours.
                        if (progress <= kFuelLevel*0.25)
                            color = ContextCompat.getColor(getActivity(), R.color.color_red);
                        else if (progress <= kFuelLevel*0.5)
                            color = ContextCompat.getColor(getActivity(), R.color.color_red_light);
                        else if (progress <= kFuelLevel*0.75)
                            color = ContextCompat.getColor(getActivity(), R.color.color_blue);
                        else
                            color = ContextCompat.getColor(getActivity(), R.color.color_green);

                        // Integer progress is used on this path, so levels move in whole units:
                        // progress 45 on a 60-unit tank shows 45.0 and 0.750. Without a tank
                        // volume, progressFloat 37.5 gives 0.375.
                        if (vTank.intValue() > 0) {
                            levelFuelDialog = (float) progress;

                            value_fuelBox.setText(String.valueOf(levelFuelDialog));

                            levelFuelBox.setText(String.format(Locale.ENGLISH, "%.3f", levelFuelDialog/kFuelLevel));
                        } else {
                            levelFuelDialog = 0.01f * progressFloat;

                            levelFuelBox.setText(String.format(Locale.ENGLISH, "%.3f", levelFuelDialog));

                        }

                        bubbleSeekBar.setSecondTrackColor(color);
                        bubbleSeekBar.setThumbColor(color);
                        bubbleSeekBar.setBubbleColor(color);

                    }
                });

                // Starts the bar at the current level: level 0.5 gives 30 on a 60-unit tank, or 50
                // without a tank volume.
                level_fuel_seekbar.setProgress(levelFuelDialog*kFuelLevel);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getResources().getString(R.string.rs_level_after_fuel))
                        .setView(view)
                        .setPositiveButton(getResources().getString(R.string.rs_save), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Turns the dialog value back into a fraction of the tank. The
                                // full-tank box is checked only when the result is exactly 1.
                                if (vTank.intValue() > 0) {
                                    levelFuel = levelFuelDialog/kFuelLevel;
                                } else {
                                    levelFuel = levelFuelDialog;
                                }

                                BigDecimal newFuel = new BigDecimal(levelFuel);
                                newFuel.setScale(3, RoundingMode.HALF_UP);
                                levelFuel = newFuel.floatValue();

                                String fulltank_expl = getResources().getString(R.string.rs_full);
                                if (levelFuel.floatValue() != (float) 1) {
                                    fulltank_expl = String.format(Locale.ENGLISH, "%.3f", levelFuel);
                                    is_fulltankCheckBox.setChecked(false);
                                } else {
                                    is_fulltankCheckBox.setChecked(true);
                                }

                                // With vTank 0 the shown amount is 0.
                                level_fuelBox.setText(Html.fromHtml(String.valueOf((int)(vTank * levelFuel)) +"<small> "+getResources().getString(R.string.rs_ei_volume)+"</small> <small>("+fulltank_expl+")</small>"));

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel keeps levelFuel but brings the checkbox back in line with
                                // it, since unchecking the box may be what opened this dialog.
                                if (levelFuel.floatValue() != (float) 1) {
                                    is_fulltankCheckBox.setChecked(false);
                                } else {
                                    is_fulltankCheckBox.setChecked(true);
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (levelFuel.floatValue() != (float) 1) {
                                    is_fulltankCheckBox.setChecked(false);
                                } else {
                                    is_fulltankCheckBox.setChecked(true);
                                }
                            }
                        });
                alertDialog.show();
            }

            /**
             * Price per unit is cost divided by volume, to two decimals: cost 1500 and volume 30
             * give "50.00". An empty, zero or negative value in either field gives "0.00".
             */
            public String calcPrice() {
                String s;
                if (!v_fuelBox.getText().toString().isEmpty() && !costBox.getText().toString().isEmpty()
                        && getFloatFromString(v_fuelBox.getText().toString()) > 0 && getFloatFromString(costBox.getText().toString()) > 0) {
                    Float price = getFloatFromString(costBox.getText().toString()) / getFloatFromString(v_fuelBox.getText().toString());
                    s = String.format(Locale.ENGLISH, "%.2f", price);
                } else {
                    s = "0.00";
                }

                return s;
            }

            /**
             * Recomputes consum_fact for rows of the same car and fuel type after the latest
             * full-tank row before this record. From that row's probeg, each later row's v_fuel is
             * summed. At a full-tank row with positive probeg, consumption is the sum times 100
             * over the distance, and other rows get an empty consum_fact. Example: from probeg
             * 10000, a partial 20 and a full 30 at 10500 give 50 over 500, which is 10.00.
             */
            public void calcConsumDependent() {
                String fullTankDate = "", filter = "";
                Integer lastIdFuel = 0, lastIdCar = 0, countFulltank = 1;
                Integer lastProbeg = 0;
                Integer idFuel;
                Float litresSinceFullTank = new Float(0), fConsum = new Float(0);

                Integer probeg = 0;

                // Fuel type is matched by the spinner's text, and the car by the id at the spinner
                // position.
                filter = " and id_car=" + aCarId.get(carBox.getSelectedItemPosition()) +
                        " and t_fuel=\"" + t_fuelBox.getSelectedItem().toString() + "\" ";

                String sql = "SELECT * " +
                        "FROM fuels WHERE " +
                        "d_fuel < '" + dateABCToNumber(d_fuelBox.getText().toString()) + " "+time_fuelBox.getText().toString()+"' " +
                        "and level_fuel=1 "+
                        filter+"ORDER BY d_fuel DESC LIMIT 0,1";
                Cursor csr = db.rawQuery(sql, null);

                // With no earlier full tank, a full current record becomes the starting point
                // itself. Otherwise fullTankDate stays empty and no row is updated.
                if (csr != null && csr.getCount() > 0) {
                    csr.moveToFirst();

                    fullTankDate = csr.getString(csr.getColumnIndex("d_fuel"));
                    lastProbeg = getIntFromString(csr.getString(csr.getColumnIndex("probeg")));
                } else if (levelFuel.floatValue() == (float) 1) {
                    fullTankDate = dateABCToNumber(d_fuelBox.getText().toString()) + " " + time_fuelBox.getText().toString();
                    lastProbeg = getIntFromString(probegBox.getText().toString());
                }
                csr.close();

                // Only rows strictly after the starting point are read, so the starting row's own
                // volume is never summed.
                sql = "SELECT _id, v_fuel, probeg, level_fuel " +
                        "FROM fuels WHERE " +
                        "d_fuel > '" + fullTankDate + "'" +
                        filter+"ORDER BY d_fuel";
                csr = db.rawQuery(sql, null);

                if (!fullTankDate.isEmpty()) {
                    if (csr != null && csr.getCount() > 0) {
                        csr.moveToFirst();
                        // цикл по всем записям выборки из таблицы fuels
                        while (!csr.isAfterLast()) {
                            idFuel = getIntFromString(csr.getString(csr.getColumnIndex("_id")));

                            // A volume saved as an empty string adds nothing to the sum.
                            if (!csr.getString(csr.getColumnIndex("v_fuel")).isEmpty()) {
                                litresSinceFullTank += getFloatFromString(csr.getString(csr.getColumnIndex("v_fuel")));
                            }

                            // если предыдущая запись бак заполнил полностью
                            if (!csr.getString(csr.getColumnIndex("probeg")).isEmpty() && getIntFromString(csr.getString(csr.getColumnIndex("probeg"))) > 0
                                    && getFloatFromString(csr.getString(csr.getColumnIndex("level_fuel"))) == (float) 1) {
                                // Distance since the previous full tank. A distance of 0 makes the
                                // float division give Infinity or NaN rather than throw, and that
                                // text is what gets formatted and stored.
                                probeg = getIntFromString(csr.getString(csr.getColumnIndex("probeg"))) - lastProbeg;

                                fConsum = (litresSinceFullTank * 100) / probeg;

                                sql = "UPDATE fuels SET consum_fact='" + String.format(Locale.ENGLISH, "%.2f",fConsum) + "' " +
                                        "WHERE " +
                                        "_id = '" + idFuel + "'";
                                db.execSQL(sql);

                                // The first full tank after the start closes one interval and
                                // starts the next. When a second full tank is reached it is
                                // written too, and then the walk stops.
                                if (countFulltank != 1) {
                                    break;
                                }

                                // The closing full-tank row becomes the start of the next
                                // interval, with its probeg as the base and the sum reset.
                                lastProbeg = getIntFromString(csr.getString(csr.getColumnIndex("probeg")));
                                litresSinceFullTank = new Float(0);
                                countFulltank++;
                            }
                            else {
                                // иначе запись не бак заполнил полностью

                                sql = "UPDATE fuels SET consum_fact='" + "" + "' " +
                                        "WHERE " +
                                        "_id = '" + idFuel + "'";
                                db.execSQL(sql);
                            }
                            csr.moveToNext();
                        }
                    }
                }
                csr.close();
            }

            /**
             * Opens at the last chosen date, or the current date at first. DatePicker months are
             * zero-based, so month 2 is written as "03".
             */
            public void showDatePicker(){
                DatePickerDialog picker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        myYear = year;
                        myMonth = month;
                        myDay = day;

                        myDate = myYear + "/" + String.format("%02d", (myMonth + 1)) + "/" + String.format("%02d", myDay);

                        d_fuelBox.setText(dateNumberToABC(myDate));
                        d_fuelBox.setTextColor(Color.BLACK);
                    }
                }, myYear, myMonth, myDay);
                picker.show();
            }

            /**
             * A 24-hour picker. The chosen time is zero-padded to HH:mm, so 9 and 5 give "09:05".
             */
            public void showTimePicker(){
                TimePickerDialog picker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        myHour = hour;
                        myMinute = minute;

                        myTime = String.format("%02d", myHour) + ":" + String.format("%02d", myMinute);

                        time_fuelBox.setText(myTime);
                        time_fuelBox.setTextColor(Color.BLACK);
                    }
                }, myHour, myMinute, true);
                picker.show();
            }

            /**
             * Hides the soft keyboard only when some view currently has focus.
             */
            public void hideKeyboard() {
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            /**
             * The integrator is built with the activity, so the scan result goes to
             * FuelsEditActivity.onActivityResult rather than to this fragment. ScanBillActivity
             * serves as the capture screen.
             */
            public void scanBill() {
                IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity());
                intentIntegrator.setCaptureActivity(ScanBillActivity.class);
                intentIntegrator.initiateScan();
            }

            /**
             * Deletes the row with idForSaveFromMenu, passed as a bound argument, and opens the
             * fuels list. The delete button is hidden for new records, so the id here belongs to a
             * loaded row.
             */
            public void deleteDialog() {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.rs_confirm_delete))
                        .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                db.delete("fuels", "_id = ?", new String[] {String.valueOf(idForSaveFromMenu)});
                                Intent goHome = new Intent(getActivity(), FuelsActivity.class);
                                startActivity(goHome);
                            }

                        })
                        .setNegativeButton(getResources().getString(R.string.rs_no), null)
                        .show();
            }

        }

    }
