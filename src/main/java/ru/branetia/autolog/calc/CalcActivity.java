/*
 * Runs a fuel calculator screen where the user picks a car, a calculation mode, a fuel price and a
 * consumption figure, and types a distance or a fuel volume; the screen then shows a computed
 * cost, volume, distance or consumption. onCreate reads the car list and the saved car id, wires
 * the spinners and tap targets, then fills price and consumption from the fuels table through
 * getPrice and getConsum. A change of car or mode, a typed value, or a price or consumption loaded
 * from the database ends in calcAction, which reparses the four input views and rewrites the
 * result block. One cursor field serves every query, and each query closes it before returning. A
 * native ad banner loads only when a string resource switches it on.
 */
package ru.branetia.autolog.calc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.yandex.mobile.ads.nativeads.NativeImageAd;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import java.util.ArrayList;
import java.util.Locale;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;
import ru.branetia.autolog.incomes.IncomesActivity;

/**
 * Also acts as the navigation drawer's item listener, so drawer taps arrive in
 * onNavigationItemSelected.
 */
public class CalcActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Intent extra key; its value tells onBackPressed which screen to open.
     */
    public static final String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";
    /**
     * Filled from the launching intent only when back is pressed, so it can be null for an intent
     * built without newIntent.
     */
    String ret_to = "";

    DatabaseHelper sqlHelper;
    /**
     * Shared by getCarList, getPrice and getConsum; each assigns it, reads it and closes it before
     * returning.
     */
    Cursor recordCursor;
    /**
     * Each spinner position indexes the matching display array and its parallel id array.
     */
    Spinner carBox, price_calcBox, consum_calcBox, what_calcBox;
    TextView distanceBox, v_fuelBox, priceBox, consum100Box;
    TextView tvDistance, tvDistanceEI, tvVFuel, tvVFuelEI, tvPriceEI, tvConsum100EI;
    TextView tvResultTitle, tvResult, tvResultEI, tvResult1, tvResult1EI, tvResult1Title;
    LinearLayout llResult;
    ArrayAdapter<String> adapterCar, adapterWhatCalc, adapterPrice, adapterConsum;
    /**
     * Parallel lists filled by getCarList: aCar holds the names and aCarId the _id values as
     * strings, at the same index as the car spinner position.
     */
    ArrayList aCar = new ArrayList(), aCarId = new ArrayList();
    SQLiteDatabase db;
    /**
     * Starts at 1 and is replaced by the saved "id_car" preference in getCarList; every fuels
     * query filters on this value.
     */
    Integer id_car = 1;
    /**
     * Display and id arrays come in pairs of the same order, so position n in a spinner maps to
     * aXxxID[n], whose value drives the logic.
     */
    String[] aWhatCalc, aWhatCalcID, aPrice, aPriceID, aConsum, aConsumID;
    /**
     * Current mode id; calcAction and the visibility switch compare it against the literals
     * calc_cost, calc_consum, calc_distance and calc_consum100.
     */
    String whatCalc = "calc_cost";
    ImageButton ibPrice, ibConsum;
    View vResultDelimiter;
    Integer isInitFocus = 1;


    //Начало блока Яндекс.РИБ
    private static final String BLOCK_ID = "R-M-XXXXXX-X"; //ID своего рекламного блока
    /**
     * Created only when ads are enabled; refreshNativeAd depends on it, so ads must be created
     * before they are refreshed.
     */
    private NativeAdLoader mNativeAdLoader;
    /**
     * Looked up in both branches at the end of onCreate; it is hidden until an ad binds.
     */
    private NativeBannerView mNativeBannerView;

    //конец блока Яндекс.РИБ

    public static Intent newIntent(Context packageContext, String param_ret_to) {
        // Explicit intent for this screen; param_ret_to is read back by onBackPressed to pick the
        // return screen.
        Intent intent = new Intent(packageContext, CalcActivity.class);
        intent.putExtra(EXTRA_RET_TO, param_ret_to);
        return intent;
    }



    /**
     * Builds the whole screen, and the order of steps matters: the car list and the saved id are
     * read before the car spinner selects an entry, and the result views are inflated before the
     * first getPrice, getConsum and calcAction calls touch them.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        // The six string arrays form three display/id pairs, and the spinner adapters below need
        // them.
        this.aWhatCalc = this.getResources().getStringArray(R.array.ra_calc_what);
        this.aWhatCalcID = this.getResources().getStringArray(R.array.ra_calc_what_id);
        this.aPrice = this.getResources().getStringArray(R.array.ra_calc_price);
        this.aPriceID = this.getResources().getStringArray(R.array.ra_calc_price_id);
        this.aConsum = this.getResources().getStringArray(R.array.ra_calc_consum);
        this.aConsumID = this.getResources().getStringArray(R.array.ra_calc_consum_id);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calc);
        this.setTitle(getResources().getString(R.string.rs_fuels_calculator));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // The second drawer item gets an extra action view; its title is replaced with the chosen
        // car's name further down.
        MenuItem MenuItemCar = navigationView.getMenu().getItem(1);
        MenuItemCar.setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);



        sqlHelper = new DatabaseHelper(getApplicationContext());
        // Every query in this screen is a SELECT, so a readable database is enough.
        db = sqlHelper.getReadableDatabase();

        //выбор автомобиля
        this.getCarList();
        carBox = (Spinner) findViewById(R.id.car_spinner);
        adapterCar = new ArrayAdapter(this, R.layout.spinner_item_large, this.aCar);
        adapterCar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carBox.setAdapter(adapterCar);
        // Selects the position of the saved id in aCarId; positions line up because both lists
        // were filled in the same loop.
        carBox.setSelection(aCarId.indexOf(String.valueOf(id_car)));
        // Switching the car resets distance and fuel, reloads price from position 1 and
        // consumption from position 2 for the new car, and recalculates. It relies on distanceBox
        // and the other views assigned further down in onCreate being set by the time a selection
        // is delivered.
        carBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id comes back as the string stored by getCarList and is converted with
                // getIntFromString.
                id_car = getIntFromString((String)aCarId.get(position));
                SharedPreferences pref = getSharedPreferences(getString(R.string.preference_file_key),MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // clearCarPrefs receives the editor and the new id; commit then writes the
                // preferences synchronously.
                clearCarPrefs(editor, id_car);
                editor.commit();

                distanceBox.setText(getResources().getString(R.string.ds_val_0000));
                v_fuelBox.setText(getResources().getString(R.string.ds_val_000_00));
                getPrice(1);
                // Moving the spinners to the same positions that were just loaded keeps the
                // visible choice in step with the values shown.
                price_calcBox.setSelection(1);
                getConsum(2);
                consum_calcBox.setSelection(2);
                calcAction();
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //что посчитать
        what_calcBox = (Spinner) findViewById(R.id.what_calc_spinner);
        adapterWhatCalc = new ArrayAdapter(this, R.layout.spinner_item_large, this.aWhatCalc);
        adapterWhatCalc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        what_calcBox.setAdapter(adapterWhatCalc);
        // Shows only the inputs each mode reads in calcAction: calc_cost and calc_consum use
        // distance and hide the fuel volume; calc_distance uses the fuel volume and hides
        // distance; calc_consum100 uses both and hides the consumption controls. The price row
        // stays visible in every mode.
        what_calcBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                whatCalc = aWhatCalcID[position];

                if (whatCalc.equals("calc_cost") || whatCalc.equals("calc_consum")) {
                    tvDistance.setVisibility(View.VISIBLE);
                    distanceBox.setVisibility(View.VISIBLE);
                    tvDistanceEI.setVisibility(View.VISIBLE);

                    tvVFuel.setVisibility(View.GONE);
                    v_fuelBox.setVisibility(View.GONE);
                    tvVFuelEI.setVisibility(View.GONE);

                    price_calcBox.setVisibility(View.VISIBLE);
                    priceBox.setVisibility(View.VISIBLE);
                    tvPriceEI.setVisibility(View.VISIBLE);

                    ibConsum.setVisibility(View.VISIBLE);
                    consum_calcBox.setVisibility(View.VISIBLE);
                    consum100Box.setVisibility(View.VISIBLE);
                    tvConsum100EI.setVisibility(View.VISIBLE);
                }

                if (whatCalc.equals("calc_distance")) {
                    tvDistance.setVisibility(View.GONE);
                    distanceBox.setVisibility(View.GONE);
                    tvDistanceEI.setVisibility(View.GONE);

                    tvVFuel.setVisibility(View.VISIBLE);
                    v_fuelBox.setVisibility(View.VISIBLE);
                    tvVFuelEI.setVisibility(View.VISIBLE);

                    price_calcBox.setVisibility(View.VISIBLE);
                    priceBox.setVisibility(View.VISIBLE);
                    tvPriceEI.setVisibility(View.VISIBLE);

                    ibConsum.setVisibility(View.VISIBLE);
                    consum_calcBox.setVisibility(View.VISIBLE);
                    consum100Box.setVisibility(View.VISIBLE);
                    tvConsum100EI.setVisibility(View.VISIBLE);

                }

                if (whatCalc.equals("calc_consum100")) {
                    tvDistance.setVisibility(View.VISIBLE);
                    distanceBox.setVisibility(View.VISIBLE);
                    tvDistanceEI.setVisibility(View.VISIBLE);

                    tvVFuel.setVisibility(View.VISIBLE);
                    v_fuelBox.setVisibility(View.VISIBLE);
                    tvVFuelEI.setVisibility(View.VISIBLE);

                    price_calcBox.setVisibility(View.VISIBLE);
                    priceBox.setVisibility(View.VISIBLE);
                    tvPriceEI.setVisibility(View.VISIBLE);

                    ibConsum.setVisibility(View.GONE);
                    consum_calcBox.setVisibility(View.GONE);
                    consum100Box.setVisibility(View.GONE);
                    tvConsum100EI.setVisibility(View.GONE);
                }

                // Typed distance and fuel are reset on every mode change, while price and
                // consumption are kept.
                distanceBox.setText(getResources().getString(R.string.ds_val_0000));
                v_fuelBox.setText(getResources().getString(R.string.ds_val_000_00));

                calcAction();
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //пробег км
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvDistance.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setInputDialog(distanceBox, getResources().getString(R.string.rs_distance_with_ei));
            }
        });
        distanceBox = (TextView) findViewById(R.id.distance);
        distanceBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setInputDialog(distanceBox, getResources().getString(R.string.rs_distance_with_ei));
            }
        });
        tvDistanceEI = (TextView) findViewById(R.id.tvDistanceEI);
        tvDistanceEI.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setInputDialog(distanceBox, getResources().getString(R.string.rs_distance_with_ei));
            }
        });

        //топлива литры
        tvVFuel = (TextView) findViewById(R.id.tvVFuel);
        tvVFuel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setInputDialog(v_fuelBox, getResources().getString(R.string.rs_fueled_with_ei));
            }
        });
        v_fuelBox = (TextView) findViewById(R.id.v_fuel);
        v_fuelBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setInputDialog(v_fuelBox, getResources().getString(R.string.rs_fueled_with_ei));
            }
        });
        tvVFuelEI = (TextView) findViewById(R.id.tvVFuelEI);
        tvVFuelEI.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setInputDialog(v_fuelBox, getResources().getString(R.string.rs_fueled_with_ei));
            }
        });

        //выбор цены или ручной ввод
        ibPrice = (ImageButton) findViewById(R.id.price_ib);
        // The icon only opens the price spinner's dropdown.
        ibPrice.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                price_calcBox.performClick();
            }
        });
        price_calcBox = (Spinner) findViewById(R.id.price_spinner);
        adapterPrice = new ArrayAdapter(this, R.layout.spinner_item_medium, this.aPrice);
        adapterPrice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        price_calcBox.setAdapter(adapterPrice);
        // getPrice acts only for the last_price and avg_price ids; for any other position it does
        // nothing, so a typed price stays in place.
        price_calcBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getPrice(position);
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // A tap opens manual entry; after confirmation, setInputDialog moves the price spinner to
        // position 0.
        priceBox = (TextView) findViewById(R.id.price);
        priceBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setInputDialog(priceBox, getResources().getString(R.string.rs_fuel_price_with_currency));
            }
        });
        tvPriceEI = (TextView) findViewById(R.id.tvPriceEI);
        tvPriceEI.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setInputDialog(priceBox, getResources().getString(R.string.rs_fuel_price_with_currency));
            }
        });

        //выбор расхода или ручной ввод
        ibConsum = (ImageButton) findViewById(R.id.consum_ib);
        // Opens the consumption dropdown, like the price icon.
        ibConsum.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                consum_calcBox.performClick();
            }
        });
        consum_calcBox = (Spinner) findViewById(R.id.consum_spinner);
        adapterConsum = new ArrayAdapter(this, R.layout.spinner_item_medium, this.aConsum);
        adapterConsum.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        consum_calcBox.setAdapter(adapterConsum);
        // getConsum reacts only to last_consum and avg_consum ids; other positions leave
        // consum100Box untouched.
        consum_calcBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getConsum(position);
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // After a manual entry here, setInputDialog moves the consumption spinner to position 0.
        consum100Box = (TextView) findViewById(R.id.consum100);
        consum100Box.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setInputDialog(consum100Box, getResources().getString(R.string.rs_fuel_consum_with_ei));
            }
        });
        tvConsum100EI = (TextView) findViewById(R.id.consum100EI);
        tvConsum100EI.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setInputDialog(consum100Box, getResources().getString(R.string.rs_fuel_consum_with_ei));
            }
        });

        //блок результат
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            llResult = (LinearLayout) findViewById(R.id.llResultPortrait);
        } else {
            llResult = (LinearLayout) findViewById(R.id.llResultLand);
        }


        // Inflated without a parent and then added to the chosen container, so the same result
        // layout serves both orientations.
        View vResult = LayoutInflater.from(CalcActivity.this).inflate(R.layout.activity_calc_result, null, false);

        vResultDelimiter = vResult.findViewById(R.id.result_delimiter);
        tvResultTitle = (TextView) vResult.findViewById(R.id.result_title);
        tvResultTitle.setText("");
        tvResult = (TextView) vResult.findViewById(R.id.result);
        tvResult.setText("");
        tvResultEI = (TextView) vResult.findViewById(R.id.resultEI);
        tvResultEI.setText("");
        tvResult1Title = (TextView) vResult.findViewById(R.id.result_title);
        tvResult1 = (TextView) vResult.findViewById(R.id.result1);
        tvResult1.setText("");
        tvResult1EI = (TextView) vResult.findViewById(R.id.result1EI);
        tvResult1EI.setText("");

        llResult.addView(vResult);

        // Initial defaults: price from position 1 and consumption from position 2 of their id
        // arrays, matching the positions the car listener uses.
        getPrice(1);
        getConsum(2);

        // Runs once more so the result reflects both loaded values even when one of the loaders
        // matched no id.
        calcAction();

        // Only real cars (ids above 1, the range getCarList loads) that exist in the list rename
        // the drawer item.
        if (this.id_car > 1 && aCarId.indexOf(String.valueOf(id_car)) != -1) {
            navigationView.getMenu().getItem(1).setTitle(aCar.get(aCarId.indexOf(String.valueOf(id_car))).toString());
        }

        //Яндекс.РИБ
        if (this.getResources().getString(R.string.isReklamaVisible).equals("yes")) {
            mNativeBannerView = (NativeBannerView) findViewById(R.id.native_template);
            createNativeAdLoader();
            refreshNativeAd();
        } else {
            mNativeBannerView = (NativeBannerView) findViewById(R.id.native_template);
            mNativeBannerView.setVisibility(View.GONE);
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calc, menu);
        return true;
    }

    /**
     * Only the menu's back action is handled here; it follows the same path as the hardware back
     * key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_back) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes an open drawer first. Otherwise it starts IncomesActivity when the intent extra is
     * exactly "IncomesActivity", and MainActivity in every other case, including a missing extra.
     * This screen itself is not finished here.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            this.ret_to = getIntent().getStringExtra(CalcActivity.EXTRA_RET_TO);
            if (this.ret_to != null && this.ret_to.equals("IncomesActivity")) {
                Intent intent = new Intent(getApplicationContext(), IncomesActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        }
    }

    //цена последней заправки или средняя цена
    public void getPrice(Integer price_pos) {
        String s = "";

        if (aPriceID[price_pos].equals("last_price")) {
            // Latest refuel by d_fuel date: ORDER BY d_fuel DESC with LIMIT 0,1 keeps one row.
            recordCursor = db.rawQuery("SELECT _id, \n" +
                    "price, \n" +
                    "d_fuel\n" +
                    " from fuels WHERE price > 1 and id_car=" + Integer.toString(id_car) + " \n" +
                    "ORDER BY d_fuel desc\n" +
                    "limit 0,1", null);

            s = "00.00";
            if (recordCursor != null && recordCursor.getCount() > 0) {
                recordCursor.moveToFirst();
                s = String.format(Locale.ENGLISH, "%.2f", recordCursor.getFloat(
                        recordCursor.getColumnIndex("price")));
            }
            priceBox.setText(s);
            recordCursor.close();
            calcAction();
        }

        //средняя цена
        if (aPriceID[price_pos].equals("avg_price")) {
            // AVG without GROUP BY collapses all matching refuels into a single row, so the
            // average spans every row with price above 1 for this car; ORDER BY and LIMIT 0,10 act
            // on that one result row. The query yields one row even when nothing matches, so the
            // count check below passes in that case too.
            recordCursor = db.rawQuery("SELECT _id, \n" +
                    "AVG(price) as price, \n" +
                    "d_fuel\n" +
                    " from fuels WHERE price > 1 and id_car=" + Integer.toString(id_car) + " \n" +
                    "ORDER BY d_fuel desc\n" +
                    "limit 0,10", null);

            s = "00.00";
            if (recordCursor != null && recordCursor.getCount() > 0) {
                recordCursor.moveToFirst();
                s = String.format(Locale.ENGLISH, "%.2f", recordCursor.getFloat(
                        recordCursor.getColumnIndex("price")));
            }
            priceBox.setText(s);
            recordCursor.close();
            calcAction();
        }
    }

    //расход последней заправки или средний расход
    public void getConsum(Integer consum_pos) {
        String s = "";

        if (aConsumID[consum_pos].equals("last_consum")) {
            recordCursor = db.rawQuery("SELECT _id, \n" +
                    "consum_fact as consum, \n" +
                    "d_fuel\n" +
                    " from fuels WHERE consum_fact > 1 and id_car=" + Integer.toString(id_car) + " \n" +
                    "ORDER BY d_fuel desc\n" +
                    "limit 0,1", null);

            s = "00.0";
            if (recordCursor != null && recordCursor.getCount() > 0) {
                recordCursor.moveToFirst();
                s = String.format(Locale.ENGLISH, "%.1f",
                        recordCursor.getFloat(recordCursor.getColumnIndex("consum")));
            }
            consum100Box.setText(s);
            recordCursor.close();
            calcAction();
        }

        //средний расход
        if (aConsumID[consum_pos].equals("avg_consum")) {
            recordCursor = db.rawQuery("SELECT _id, \n" +
                    "AVG(consum_fact) as consum, \n" +
                    "d_fuel\n" +
                    " from fuels WHERE consum_fact > 1 and id_car=" + Integer.toString(id_car) + " \n" +
                    "ORDER BY d_fuel desc\n" +
                    "limit 0,10", null);

            s = "00.0";
            if (recordCursor != null && recordCursor.getCount() > 0) {
                recordCursor.moveToFirst();
                s = String.format(Locale.ENGLISH, "%.1f", recordCursor.getFloat(
                        recordCursor.getColumnIndex("consum")));
            }
            consum100Box.setText(s);

            recordCursor.close();
            calcAction();
        }
    }

    /**
     * 1 shows the whole result block; any other value hides it.
     */
    public void toggleResult(Integer iVisibility) { // выводим или скрываем результат
        Integer iNewVisibility = View.GONE;
        if (iVisibility==1) {
            iNewVisibility = View.VISIBLE;
        }

        vResultDelimiter.setVisibility(iNewVisibility);
        tvResultTitle.setVisibility(iNewVisibility);
        tvResult.setVisibility(iNewVisibility);
        tvResultEI.setVisibility(iNewVisibility);
        tvResult1Title.setVisibility(iNewVisibility);
        tvResult1.setVisibility(iNewVisibility);
        tvResult1EI.setVisibility(iNewVisibility);
    }

    /**
     * Clears and hides the result first, then shows it again only when the current mode has the
     * inputs it needs. Blank input views count as 0, so a mode whose checks fail leaves the block
     * hidden. Results are formatted with Locale.ENGLISH.
     */
    public void calcAction() {
        //переменные
        Integer iHowCalc = 1;
        Float fDistance = new Float(0), fVFuel = new Float(0), fPrice = new Float(0),
                fConsum100 = new Float(0), fHundred = new Float(100),
                fResult = new Float(0), fResult1 = new Float(0), fResult2 = new Float(0);
        String sResultTitle = "";


        tvResultTitle.setText(sResultTitle);
        tvResult.setText(sResultTitle);
        tvResultEI.setText(sResultTitle);
        tvResult1.setText(sResultTitle);
        tvResult1EI.setText(sResultTitle);

        this.toggleResult(0);

        // Landscape leaves the title empty; portrait uses the rs_result string.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            sResultTitle = getResources().getString(R.string.rs_result);
        }

        if (!(distanceBox.getText().toString().isEmpty())) {
            fDistance = getFloatFromString(distanceBox.getText().toString());
        }

        if (!(v_fuelBox.getText().toString().isEmpty())) {
            fVFuel = getFloatFromString(v_fuelBox.getText().toString());
        }

        if (!(priceBox.getText().toString().isEmpty())) {
            fPrice = getFloatFromString(priceBox.getText().toString());
        }

        if (!(consum100Box.getText().toString().isEmpty())) {
            fConsum100 = getFloatFromString(consum100Box.getText().toString());
        }

        if (iHowCalc == 1) {
            //сколько обошлось
            if (whatCalc.equals("calc_cost")) {
                if(fDistance > 0 && fConsum100 > 0 && fPrice> 0) {
                    // For 250 km at 8.0 per 100 and price 50: 250 / 100 * 8 = 20 litres, then 20 *
                    // 50 = 1000; cost goes in the main line and volume in the second.
                    fResult = fDistance / fHundred * fConsum100 * fPrice;
                    fResult1 = fDistance / fHundred * fConsum100;

                    tvResultTitle.setText(sResultTitle);
                    tvResult.setText(String.format(Locale.ENGLISH, "%.0f", fResult));
                    tvResultEI.setText("руб.");
                    tvResult1.setText(String.format(Locale.ENGLISH, "%.0f", fResult1));
                    tvResult1EI.setText("л.");

                    this.toggleResult(iHowCalc);
                }
            }

            //сколько топлива израсходовано
            if (whatCalc.equals("calc_consum")) {
                if(fDistance > 0 && fConsum100 > 0 && fPrice > 0) {
                    fResult = fDistance / fHundred * fConsum100 * fPrice;
                    fResult1 = fDistance / fHundred * fConsum100;

                    tvResultTitle.setText(sResultTitle);
                    tvResult.setText(String.format(Locale.ENGLISH, "%.0f", fResult1));
                    tvResultEI.setText(getResources().getString(R.string.rs_ei_volume));
                    tvResult1.setText(String.format(Locale.ENGLISH, "%.0f", fResult));
                    tvResult1EI.setText(getResources().getString(R.string. rs_ei_currency));

                    this.toggleResult(iHowCalc);
                }
            }

            //пробег на израсходованные литры
            if (whatCalc.equals("calc_distance")) {
                // Price is not required here: 40 litres at 8.0 per 100 gives 40 * 100 / 8 = 500
                // km, and with price 0 the cost line shows 0.
                if( fConsum100 > 0 && fVFuel > 0) {
                    fResult = fVFuel * 100 / fConsum100;
                    fResult1 = fPrice * fVFuel;

                    tvResultTitle.setText(sResultTitle);
                    tvResult.setText(String.format(Locale.ENGLISH, "%.0f", fResult));
                    tvResultEI.setText(getResources().getString(R.string.rs_ei_distance));
                    tvResult1.setText(String.format(Locale.ENGLISH, "%.0f", fResult1));
                    tvResult1EI.setText(getResources().getString(R.string.rs_ei_currency));

                    this.toggleResult(iHowCalc);
                }
            }

            //расход на 100 км
            if (whatCalc.equals("calc_consum100")) {
                if(fDistance > 0 && fVFuel > 0) {
                    // 20 litres over 250 km gives 20 * 100 / 250 = 8.00 per 100; the cost per
                    // distance, 20 / 250 * 50 = 4.00, is shown only when a price is set, otherwise
                    // the second line stays empty from the clearing at the top.
                    fResult = fVFuel * 100 / fDistance;

                    tvResultTitle.setText(sResultTitle);
                    tvResult.setText(String.format(Locale.ENGLISH, "%.2f", fResult));
                    tvResultEI.setText(getResources().getString(R.string.rs_ei_volume_per_distance));

                    if(fPrice > 0) {
                        fResult1 = fVFuel / fDistance * fPrice;

                        tvResult1.setText(String.format(Locale.ENGLISH, "%.2f", fResult1));
                        tvResult1EI.setText(getResources().getString(R.string. rs_ei_currency_per_distance));
                    }

                    this.toggleResult(iHowCalc);

                }
            }
        }

    }

    //получение списка машин
    public void getCarList(){
        recordCursor= db.rawQuery("SELECT _id, name /*||  \" \" || gosnumber as name*/ FROM scars WHERE _id > 1 ORDER BY name", null);

        if (recordCursor!= null && recordCursor.getCount()>0) {
            recordCursor.moveToFirst();
            while (recordCursor.isAfterLast() == false) {
                this.aCar.add(recordCursor.getString(recordCursor.getColumnIndex("name")));
                this.aCarId.add(recordCursor.getString(recordCursor.getColumnIndex("_id")));
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();

        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key),MODE_PRIVATE);
        this.id_car = sPref.getInt("id_car", this.id_car);
    }

    /**
     * Opens a decimal-number dialog prefilled with the target's current text. Confirming copies
     * the text, hides the keyboard and recalculates. No cancel handler is set, so dismissing
     * leaves the field unchanged.
     */
    public void setInputDialog(final TextView targetField, String title) {
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Combined with the prefill, the old value is selected, so typing replaces it.
        input.setSelectAllOnFocus(true);
        input.setText(targetField.getText());

        input.requestFocus();
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(getResources().getString(R.string.rs_set), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        targetField.setText(input.getText());

                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(input.getWindowToken() ,
                                InputMethodManager.RESULT_UNCHANGED_SHOWN);

                        calcAction();

                        Integer iResourcePos = getResources().getResourceName(targetField.getId()).indexOf("price");
                        // The target is identified by its view id's resource name: any name
                        // containing "price" switches the price spinner to position 0, so the
                        // typed price is not replaced by a loaded one.
                        if (getResources().getResourceName(targetField.getId()).indexOf("price") != -1) {
                            price_calcBox.setSelection(0);
                        }

                        // The same check on "consum100" moves the consumption spinner to position
                        // 0 for the consumption field.
                        if (getResources().getResourceName(targetField.getId()).indexOf("consum100") != -1) {
                            consum_calcBox.setSelection(0);
                        }


                    }
                }).show();

        // Forces the soft keyboard open once the dialog is showing, so the user can type at once.
        InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Exit ends the whole task through finishAffinity; every other item is handed to Nav with this
     * activity. Returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Nav nav = new Nav();
        if ((id == R.id.nav_exit)) {
            finishAffinity();
        } else {
            nav.navigationItemSelected(id, this);
        }

        return true;
    }

    //NativeAdLoadClickListener
    private View.OnClickListener mNativeAdLoadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshNativeAd();
        }
    };

    /**
     * Builds the loader from BLOCK_ID with medium image sizes and attaches the load listener; the
     * listener field is initialised at construction, so it is already set here.
     */
    private void createNativeAdLoader() {
        final NativeAdLoaderConfiguration configuration = new NativeAdLoaderConfiguration.Builder(
                BLOCK_ID,
                true
        ).setImageSizes(
                "medium"
        ).build();
        mNativeAdLoader = new NativeAdLoader(this, configuration);
        mNativeAdLoader.setNativeAdLoadListener(mNativeAdLoadListener);
    }

    //NativeAdLoadListener implementation
    private NativeAdLoader.OnImageAdLoadListener mNativeAdLoadListener = new NativeAdLoader.OnImageAdLoadListener() {
        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
            bindNativeAd(nativeAppInstallAd);
        }

        @Override
        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
            bindNativeAd(nativeContentAd);
        }

        @Override
        public void onImageAdLoaded(NativeImageAd nativeImageAd) {
            bindNativeAd(nativeImageAd);
        }

        @Override
        public void onAdFailedToLoad(AdRequestError error) {

        }
    };

    /**
     * The banner is hidden until a new ad arrives, so an old ad is not shown while the next one
     * loads.
     */
    private void refreshNativeAd() {
        mNativeBannerView.setVisibility(View.GONE);
        mNativeAdLoader.loadAd(AdRequest.builder().build());
    }

    /**
     * Showing the view only after setAd ensures it never appears empty.
     */
    private void bindNativeAd(NativeGenericAd nativeAd) {
        mNativeBannerView.setAd(nativeAd);
        mNativeBannerView.setVisibility(View.VISIBLE);

    }
}
