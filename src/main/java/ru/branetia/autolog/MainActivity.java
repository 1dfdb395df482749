/*
 * Drives the app's home screen. It opens the database, may offer a once-a-day backup prompt, and
 * loads the car whose id is kept in the preferences file, then shows that car's name and split
 * registration plate in a header. A chain of getInfo* methods queries the same open database to
 * fill summary views: planned tasks, current mileage, distance since the last oil change, the
 * latest month's incomes, spending and fuel use, and how long the car has been owned. onCreate
 * closes the database only after all of them have run. Most buttons, list rows, the report dialog
 * and the drawer only start other activities. An id_car above 1 means a chosen car; otherwise the
 * summaries show "no car" texts or stay hidden.
 */
package ru.branetia.autolog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;
import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.branetia.autolog.calc.CalcActivity;
import ru.branetia.autolog.cars.CarsActivity;
import ru.branetia.autolog.cars.CarsCardActivity;
import ru.branetia.autolog.consums.ConsumEditActivity;
import ru.branetia.autolog.consums.ConsumsActivity;
import ru.branetia.autolog.fuels.FuelsActivity;
import ru.branetia.autolog.fuels.FuelsEditActivity;
import ru.branetia.autolog.incomes.IncomesActivity;
import ru.branetia.autolog.insurances.InsurancesActivity;
import ru.branetia.autolog.oils.OilsActivity;
import ru.branetia.autolog.service.MyBackupCreate;
import ru.branetia.autolog.stat.StatConsumsContractorsActivity;
import ru.branetia.autolog.stat.StatConsumsGroupsActivity;
import ru.branetia.autolog.stat.StatConsumsMonthActivity;
import ru.branetia.autolog.stat.StatConsumsMonthGraphActivity;
import ru.branetia.autolog.stat.StatFuelsActivity;
import ru.branetia.autolog.stat.StatFuelsBrandsActivity;
import ru.branetia.autolog.stat.StatFuelsConsums100Activity;
import ru.branetia.autolog.stat.StatIncomesActivity;
import ru.branetia.autolog.stat.StatOilsActivity;
import ru.branetia.autolog.todo.ToDoActivity;
import ru.branetia.autolog.todo.ToDoEditActivity;

/**
 * The activity is its own drawer listener, so taps on drawer items come back to
 * onNavigationItemSelected below.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Block id given to the banner view before the ad request is loaded, used only when ads are
     * enabled by resource.
     */
    private static final String BLOCK_ID = "YOUR_AD_BLOCK_ID";
    ArrayAdapter<String> adapterToDo;
    Button add_consumButton;
    Button add_fuel_qrcodeButton;
    Button add_todoButton;
    LinearLayout block_info_todo;
    Button btnCheckTickets;
    Button btnOSAGO;
    Button calcButton;
    Button carButton;
    String carVIN;
    Button consumButton;
    String d_car;
    /**
     * Readable database opened near the start of onCreate and closed near its end. Every getInfo*
     * method queries it, so they only work while it is open.
     */
    SQLiteDatabase db;
    Button fuelsButton;
    Button incomesButton;
    TextView info_costBox;
    TextView info_fuel_consumBox;
    TextView info_fuel_costBox;
    TextView info_incomesBox;
    TextView info_oilBox;
    TextView info_ownershipBox;
    TextView info_probegBox;
    Button insurancesButton;
    LinearLayout llCar;
    ListView lvToDo;
    private AdView mAdView;
    MainActivity mainActivity;
    Button oilsButton;
    Integer probeg_buy;
    /**
     * Shared by every query in this class. Each method reassigns it and closes it before
     * returning, so it does not carry a result from one call to the next.
     */
    Cursor recordCursor;
    ImageButton sel_carButton;
    DatabaseHelper sqlHelper;
    Button statButton;
    Button todoButton;
    TextView tvCar;
    TextView tvCar1;
    TextView tvCar2;
    /**
     * Set to 1 only when a scars row was found for id_car. It decides whether the header shows the
     * car or the generic "my cars" text.
     */
    Integer isCar = 0;
    /**
     * Selected car id, read from preferences. Values above 1 turn on the per-car filters and
     * summaries; 1 means no particular car.
     */
    Integer id_car = 1;
    /**
     * These start as empty strings and stay empty when no car row is found. That keeps the length
     * and isEmpty checks and the plate split below working on the no-car path.
     */
    String car = "";
    String gosNumber = "";
    String certificate = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState aligns the toolbar's drawer icon with the drawer's current open or closed
        // state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu navMenu = navigationView.getMenu();               // пункт главное меню
        // Item 1 of the drawer menu gets an extra view on its right side. Later it may also get
        // the car name as its title.
        navMenu.getItem(1).setActionView(R.layout.menu_right_image);

        navigationView.setNavigationItemSelectedListener(this);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        // Kept open through all the getInfo* calls below; it is closed only after the last of
        // them.
        db = sqlHelper.getReadableDatabase();

        // Runs before the car is loaded. It may show a confirmation dialog but does not use db.
        runAutoBackup();

        //выводим информацию об авто по id автомобиля
        SharedPreferences SharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Falls back to the field's initial value 1 when no car id was saved yet.
        id_car = SharedPref.getInt("id_car", id_car);
        // Loads the car's name, plate, certificate, VIN, purchase date and purchase mileage. The
        // id is an Integer, so the WHERE clause is a plain number.
        recordCursor = db.rawQuery(  // существует авто с id_car
                        " SELECT scars.name, scars.gosnumber, scars.n_certificate, scars.vin, scars.d_car, scars.probeg_buy" +
                        " FROM scars" +
                        " WHERE _id="+id_car.toString(),
                null
        );
        // When the id matches no row, isCar stays 0 and the else branch further down resets the
        // stored car.
        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            car = recordCursor.getString(recordCursor.getColumnIndex("name"));
            gosNumber = recordCursor.getString(recordCursor.getColumnIndex("gosnumber"));
            // Trimming matters for the plate split below. A trailing space would add a third
            // letter group, and the plate would not be broken into parts.
            gosNumber = gosNumber.trim();
            certificate = recordCursor.getString(recordCursor.getColumnIndex("n_certificate"));
            certificate = certificate.trim();
            carVIN = recordCursor.getString(recordCursor.getColumnIndex("vin"));
            d_car = recordCursor.getString(recordCursor.getColumnIndex("d_car"));
            // Mileage at purchase. getInfoOwnership subtracts it from the current mileage.
            probeg_buy = recordCursor.getInt(recordCursor.getColumnIndex("probeg_buy"));
            isCar = 1;
        }
        if (recordCursor != null) {
            recordCursor.close();
        }

        // если авто указано
        if (id_car > 1) {
            // Shows the chosen car's name in the drawer. With id_car at 1, the item keeps its
            // title from the menu resource.
            navMenu.getItem(1).setTitle(car);
        }

        llCar = (LinearLayout) findViewById(R.id.llCar);
        LayoutInflater inflater = LayoutInflater.from(this);
        View infoView;
        // Landscape always uses the first header layout. In portrait, a car name longer than 10
        // characters together with a non-empty plate switches to the second header layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            infoView = inflater.inflate(R.layout.activity_main_header1, null, false);
        } else {
            if (car.length() > 10 && !gosNumber.isEmpty()) {
                infoView = inflater.inflate(R.layout.activity_main_header2, null, false);
            } else {
                infoView = inflater.inflate(R.layout.activity_main_header1, null, false);
            }
        }
        // The three car text views are looked up inside this inflated header, not in the activity
        // layout.
        llCar.addView(infoView);

        // All three header text views open the car list, so tapping the name or any part of the
        // plate lets the user change the car.
        tvCar = (TextView) infoView.findViewById(R.id.tvCar);
        tvCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CarsActivity.class);
                startActivity(intent);
            }
        });
        tvCar1 = (TextView) infoView.findViewById(R.id.tvCar1);
        tvCar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CarsActivity.class);
                startActivity(intent);
            }
        });
        tvCar2 = (TextView) infoView.findViewById(R.id.tvCar2);
        tvCar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CarsActivity.class);
                startActivity(intent);
            }
        });

        // кнопка сменить авто
        sel_carButton = (ImageButton) findViewById(R.id.sel_car);
        sel_carButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CarsActivity.class);
                startActivity(intent);
            }
        });

        // кнопка рассход топлива
        fuelsButton = (Button) findViewById(R.id.fuels);
        fuelsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FuelsActivity.class);
                startActivity(intent);
            }
        });

        // кнопка todo
        todoButton = (Button) findViewById(R.id.todo);
        todoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ToDoActivity.class);
                startActivity(intent);
            }
        });

        // кнопка расход масла
        oilsButton = (Button) findViewById(R.id.oils);
        oilsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OilsActivity.class);
                startActivity(intent);
            }
        });

        // кнопка рассход деняг
        consumButton = (Button) findViewById(R.id.consum);
        consumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ConsumsActivity.class);
                startActivity(intent);
            }
        });

        // кнопка калькулятор
        calcButton = (Button) findViewById(R.id.calc);
        calcButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CalcActivity.class);
                startActivity(intent);
            }
        });

        // кнопка страховки
        insurancesButton = (Button) findViewById(R.id.insurances);
        insurancesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), InsurancesActivity.class);
                startActivity(intent);
            }
        });

        // кнопка доходы
        incomesButton = (Button) findViewById(R.id.incomes);
        incomesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), IncomesActivity.class);
                startActivity(intent);
            }
        });

        // кнопка автомобили
        carButton = (Button) findViewById(R.id.car);
        carButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // если авто указано
                if (id_car > 1) {
                    // Passes the id as a Long extra named "id", with "MainActivity" as the caller
                    // tag given to newIntent.
                    Long car_id = new Long(id_car);
                    Intent i = CarsCardActivity.newIntent(MainActivity.this, "MainActivity");
                    i.putExtra("id", car_id);
                    startActivity(i);
                } else {
                    Intent intent = new Intent(getApplicationContext(), CarsActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Stat
        statButton = (Button) findViewById(R.id.stat);
        statButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the report chooser instead of starting an activity directly.
                chooserStatDialog();
            }
        });

        // кнопка проверки ОСАГО
        btnOSAGO = (Button) findViewById(R.id.btnOSAGO);
        btnOSAGO.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Отправляем событие в Yandex Metrica
                if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                    Map<String, Object> eventAttributes = new HashMap<>();
                    eventAttributes.put("Start", "main");
                    YandexMetrica.reportEvent("OSAGO On-Line", eventAttributes);
                }

                // The online insurance check opens whether or not the event was sent.
                Intent intent = new Intent(getApplicationContext(), OsagoOnlineActivity.class);
                startActivity(intent);
            }
        });

        //ToDo
        block_info_todo = (LinearLayout)findViewById(R.id.block_info_todo);
        lvToDo = (ListView)findViewById(R.id.lvToDo);
        // Any row opens the full task list; the clicked position is not used.
        lvToDo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), ToDoActivity.class);
                startActivity(intent);
            }
        });
        // Hidden until getInfoToDo finds at least one matching task.
        block_info_todo.setVisibility(View.GONE);

        // информация пробег
        info_probegBox = (TextView) findViewById(R.id.info_probeg);

        // информация дата замены масла
        info_oilBox = (TextView) findViewById(R.id.info_oil);

        // информация доходы за последний месяц
        info_incomesBox = (TextView) findViewById(R.id.info_incomes);
        // Hidden until getInfoIncomes finds a month with incomes.
        info_incomesBox.setVisibility(View.GONE);

        // информация затраты
        info_costBox = (TextView) findViewById(R.id.info_cost);
        // These three start empty; getInfoFuels either fills them or hides them.
        info_costBox.setText("");

        // информация сумма на топливо
        info_fuel_costBox = (TextView) findViewById(R.id.info_fuel_cost);
        info_fuel_costBox.setText("");

        // информация расход топлива
        info_fuel_consumBox = (TextView) findViewById(R.id.info_fuel_consum);
        info_fuel_consumBox.setText("");

        // информация стаж авто и пробег с момента покупки
        info_ownershipBox = (TextView) findViewById(R.id.info_ownership);

        // Автозаполнение формы заправки при сканировании чека
        add_fuel_qrcodeButton = (Button) findViewById(R.id.add_fuel_qrcode);
        add_fuel_qrcodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // создаем интент
                Intent i = FuelsEditActivity.newIntent(MainActivity.this, "MainActivity", "scan_now");
                startActivity(i);
            }
        });

        // добавление расхода
        add_consumButton = (Button) findViewById(R.id.add_consum);
        add_consumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // создаем интент
                Intent i = ConsumEditActivity.newIntent(MainActivity.this, "MainActivity");
                startActivity(i);
            }
        });

        // добавление плана
        add_todoButton = (Button) findViewById(R.id.add_todo);
        add_todoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // создаем интент
                Intent i = ToDoEditActivity.newIntent(MainActivity.this, "MainActivity");
                startActivity(i);
            }
        });

        // информация о текущем авто
        if (isCar == 1) {
            tvCar.setText(car);
            // Разбиваем гос номер, если он соответствует шаблону
            String[] letterParts = gosNumber.split("\\d+");   // группы букв: разбиваем гос номер по цифрам
            String[] digitParts = gosNumber.split("\\D+");    // группы цифр: разбиваем гос номер по буквам

            // а+234+тт+77
            if (letterParts.length == 2 && digitParts.length == 3) {

                // Joins the first letters, the number and the last letters, e.g. "а234тт".
                // digitParts[0] is the empty leading piece and is skipped.
                String nomer = letterParts[0] + digitParts[1] + letterParts[1];
                SpannableString nomer_get = new SpannableString(nomer.toUpperCase());

                // The spans shrink character 0 and characters 4 to 5 to 75% size. They are set
                // only when the upper-cased main part has at least 7 characters, so for "А234ТТ"
                // (6 characters) no span is set.
                if (nomer_get.length() >= 7) {
                    nomer_get.setSpan(new RelativeSizeSpan(0.75f), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE); // set size of A с 0 по 1 символ
                    nomer_get.setSpan(new RelativeSizeSpan(0.75f), 4, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE); // set size of RU с 4 по 6 символ
                }

                // Устанавиливаем основную нумерацию
                tvCar1.setText(nomer_get);

                // серия регистра
                String reg_number = digitParts[2];
                // The last digit group, e.g. "77", goes into its own text view.
                tvCar2.setText(reg_number);
            }


            else {
                // A plate that does not fit the pattern: the name may use the full screen width,
                // and both plate views are hidden.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Integer screenWidth = metrics.widthPixels;
                tvCar.setMaxWidth(screenWidth);
                tvCar1.setVisibility(View.GONE);
                tvCar2.setVisibility(View.GONE);
            }

        }
        else {
            // No car row was found, so the id goes back to the fallback value 1. commit writes the
            // cleared car settings synchronously, before the header and summaries are built.
            id_car = 1;
            SharedPreferences.Editor SharedEd = SharedPref.edit();
            // очистить информацию о текущем авто в настройках
            clearCarPrefs(SharedEd, id_car);
            SharedEd.commit();

            // Same header as for a non-standard plate, but with the generic "my cars" text instead
            // of a name.
            tvCar.setText(getResources().getString(R.string.rs_my_cars));
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Integer screenWidth = metrics.widthPixels;
            tvCar.setMaxWidth(screenWidth);
            tvCar1.setVisibility(View.GONE);
            tvCar2.setVisibility(View.GONE);
        }

        // Order matters here. getInfo calls getCurrProbegInfo before getInfoOwnership reads
        // currentProbeg for the mileage since purchase. All five calls need db, which is closed
        // right after them.
        getInfoToDo();
        getInfo();
        getInfoIncomes();
        getInfoFuels();
        getInfoOwnership();

        btnCheckTickets = (Button) findViewById(R.id.btnCheckTickets);
        // проверка по гос.номеру и по водительскому удостоверению
        btnCheckTickets = (Button) findViewById(R.id.btnCheckTickets);
        btnCheckTickets.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the trimmed plate and certificate number, with "Main" as the origin tag.
                checkTickets(gosNumber, certificate, "Main");
            }
        });

        // The banner is configured and loaded only when the isReklamaVisible resource is "yes";
        // otherwise mAdView stays null.
        if (getResources().getString(R.string.isReklamaVisible).equals("yes")) {
            mAdView = (AdView) findViewById(R.id.banner_view);
            mAdView.setBlockId(BLOCK_ID);
            mAdView.setAdSize(AdSize.BANNER_320x100);
            final AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // The load callback is overridden with an empty body, so a loaded ad triggers no extra
            // work here.
            mAdView.setAdEventListener(new AdEventListener.SimpleAdEventListener() {
                @Override
                public void onAdLoaded() {
                }
            });
            mAdView.loadAd(adRequest);
        }

        // Closed after the last getInfo* query. Calling one of those methods after this point
        // would query a closed database.
        db.close();

        // Запрашиваем необходимые разрешения
        String[] perms = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.CAMERA",
                "android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR"
        };
        // Requests the whole set at once with request code 1, and only when at least one
        // permission has not been granted yet.
        if(!hasPermissions(this, perms)){
            ActivityCompat.requestPermissions(this, perms, 1);
        }

    }

    // проверить наличие разрешений
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or a null array counts as all granted. Otherwise the first denied
        // permission returns false, and an empty array returns true.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    // автоматическое создание резервной копии, если прошло время
    public void runAutoBackup() {
        SharedPreferences SharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor SharedEd = SharedPref.edit();

        // атоматическое создание резервной копии при запуск программы
        // получаем из настроечного файла дату последней автокопии
        String last_autobackup_date_get = SharedPref.getString("autobackup_last_date", "2000-01-01");
        // The stored value is kept for the dialog text. When nothing was stored, the default value
        // gives a very large day difference, so the period check passes on the first run.
        String last_res_dt = last_autobackup_date_get;
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
        Integer date_diff;
        // The value -1 survives only if parsing fails, and in that case the method leaves through
        // the catch before it is used.
        date_diff = -1;

        try {
            // Разница должна быть больше принятой в настройках
            Date date_get = new Date();
            Date last_autobackup_date = datefmt.parse(last_autobackup_date_get);
            // Counts whole days by integer division of the millisecond gap, e.g. two moments 36
            // hours apart give 1. A stored value in the wrong format throws ParseException here.
            date_diff = (int) ((date_get.getTime() - last_autobackup_date.getTime()) / (1000 * 60 * 60 * 24));

            // интервал в календаре
            String[] CalendarIntervalVal;
            // One period value per choice. The saved index, 1 by default, picks an entry, and
            // getIntFromString turns it into a day count that is compared with date_diff.
            CalendarIntervalVal = getResources().getStringArray(R.array.autobackup_period_val);

            // получаем индекс интервала из настроек
            Integer position_get = SharedPref.getInt("autobackup_period", 1);

            // Если автоматическое создание разрешено
            Boolean regular_backup_enabled = SharedPref.getBoolean("autobackap_enabled", true);

            // если разрешено выполнить автобакап и разница больше установленного периода
            if (regular_backup_enabled && date_diff >= getIntFromString(CalendarIntervalVal[position_get])) {

                // Если дата запуска автобакапа отличается от даты последнего запуска,
                // оповещаем и запускаем бакап
                String todayString = new SimpleDateFormat("yyyy-MM-dd").format(date_get);
                // A second stored value, the day the prompt was last shown, limits the dialog to
                // once per calendar day, however often the activity is recreated.
                String last_exec_date_get = SharedPref.getString("autobackup_last_exec_date", "2000-01-01");

                if (!todayString.equals(last_exec_date_get)) {

                    // записываем последнюю полную дату запуска программы
                    Calendar last_exec_date = Calendar.getInstance();
                    // Written before the dialog appears, so answering "no" also suppresses the
                    // prompt until the next day.
                    SharedEd.putString("autobackup_last_exec_date", new SimpleDateFormat("yyyy-MM-dd").format(last_exec_date.getTime()));
                    SharedEd.commit();

                    // Stored in a field because, inside the dialog listener, this refers to the
                    // listener and not to the activity.
                    mainActivity = this;
                    String add_mess = "";
                    // The note about the last copy is added only when a real date was stored. The
                    // format string is filled with that date and the day count.
                    if (!last_res_dt.equals("2000-01-01")) {
                        add_mess = String.format(getResources().getString(R.string.rs_last_res_copy), last_res_dt, date_diff.toString());
                    }

                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.rs_res_copy))
                            .setMessage(add_mess + getResources().getString(R.string.rs_confirm_res_copy))
                            .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    // The backup runs only on the positive answer. This method
                                    // reads autobackup_last_date but never writes it, so later
                                    // runs repeat the period check against whatever value is
                                    // stored.
                                    MyBackupCreate myBackupCreate = new MyBackupCreate(mainActivity);
                                    myBackupCreate.backupData();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.rs_no), null)
                            .show();
                }

            }

        } catch (ParseException e) {
            // A malformed stored date only prints the stack trace; no dialog is shown.
            e.printStackTrace();
        }
    }

    // диалог выбора отчета
    public void chooserStatDialog() {

        // стилизуем заголовок диалога
        TextView title = new TextView(this);
        title.setText(getResources().getString((R.string.rs_reports)));
        // A custom title view replaces the default one, so its padding, single-line ellipsis and
        // colours can be set here.
        title.setPadding(50, 10, 20, 10);
        title.setTextSize(15);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setBackgroundColor(getResources().getColor(R.color.color_dialog_title_background));
        title.setTextColor(getResources().getColor(R.color.color_dialog_title_text));

        // список отчетов
        final List<String> stringArray = new ArrayList<String>();
        // The order of this list is a contract with the click handler below. Positions 0 to 8 map
        // one to one to these entries, so inserting or moving an entry means changing the which
        // checks too.
        stringArray.add(getResources().getString(R.string.rs_fuels_by_month));
        stringArray.add(getResources().getString(R.string.rs_fuels_by_brands));
        stringArray.add(getResources().getString(R.string.rs_fuels_consum100_graph));
        stringArray.add(getResources().getString(R.string.rs_oil_consum));
        stringArray.add(getResources().getString(R.string.rs_consums_by_groups));
        stringArray.add(getResources().getString(R.string.rs_consums_by_contractors));
        stringArray.add(getResources().getString(R.string.rs_consums_in_table));
        stringArray.add(getResources().getString(R.string.rs_consums_in_graph));
        stringArray.add(getResources().getString(R.string.rs_incomes_by_month));

        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setCustomTitle(title);
        String[] types = stringArray.toArray(new String[stringArray.size()]);
        b.setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports that take a car id (positions 0, 6, 7 and 8) get id_car as a string plus
                // the caller tag through newIntent. The others start with a plain intent and no
                // car id.
                if (which == 0) {
                    // заправки по месяцам
                    Intent i = StatFuelsActivity.newIntent(MainActivity.this, Integer.toString(id_car), "MainActivity");
                    startActivity(i);
                }

                if (which == 1) {
                    // заправки по маркам топлива
                    Intent intent = new Intent(getApplicationContext(), StatFuelsBrandsActivity.class);
                    startActivity(intent);
                }

                if (which == 2) {
                    // график расхода
                    Intent intent = new Intent(getApplicationContext(), StatFuelsConsums100Activity.class);
                    startActivity(intent);
                }

                if (which == 3) {
                    // расход масла
                    Intent intent = new Intent(getApplicationContext(), StatOilsActivity.class);
                    startActivity(intent);
                }

                if (which == 4) {
                    // расходы со статистикой по группам
                    Intent intent = new Intent(getApplicationContext(), StatConsumsGroupsActivity.class);
                    startActivity(intent);
                }

                if (which == 5) {
                    // контрагенты
                    Intent intent = new Intent(getApplicationContext(), StatConsumsContractorsActivity.class);
                    startActivity(intent);
                }

                if (which == 6) {
                    // расходы по месяцам
                    Intent i = StatConsumsMonthActivity.newIntent(MainActivity.this, Integer.toString(id_car), "MainActivity");
                    startActivity(i);
                }

                if (which == 7) {
                    // расходы по месяцам, график
                    Intent i = StatConsumsMonthGraphActivity.newIntent(MainActivity.this, Integer.toString(id_car), "MainActivity");
                    startActivity(i);
                }

                if (which == 8) {
                    // доходы
                    Intent i = StatIncomesActivity.newIntent(MainActivity.this, Integer.toString(id_car), "MainActivity");
                    startActivity(i);
                }
            }
        });

        // The dialog is created before it is shown, so its list view exists and its dividers can
        // be styled first.
        final AlertDialog dialog = b.create();
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.tableBorder)));
        listView.setDividerHeight(2);
        dialog.show();
    }

    /**
     * Fills the task preview with up to three open tasks of priority 3. It uses the chosen car, or
     * all cars when id_car is 1.
     */
    public void getInfoToDo() {
        ArrayList<String> stringArray = new ArrayList<String>();
        String my_filter = "";

        // если авто указано
        if (id_car > 1) {
            // The filter starts with AND so it can be appended after the fixed conditions.
            my_filter = " AND id_car=" + id_car + " ";
        }

        // Skips status 4 and keeps only priority 3, with the oldest ids first and at most three
        // rows.
        recordCursor = db.rawQuery(
                "SELECT title, d_begin, probeg_begin "+
                        " FROM todo " +
                        " WHERE id_status!=4 AND id_prioritet=3"+my_filter+
                        " ORDER BY todo._id ASC" +
                        " LIMIT 0,3",
                null
        );

        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {

                // Both parts stay empty when the task has no date or no positive mileage, and then
                // they simply drop out of the row text.
                String date_begin = "";
                String val_probeg = "";

                // Дата
                if (!recordCursor.getString(recordCursor.getColumnIndex("d_begin")).isEmpty()) {
                    // Converts the stored yyyy/MM/dd value to day/month plus a short Russian
                    // weekday and a trailing space. If parsing fails, the raw stored string is
                    // kept without the space.
                    date_begin = recordCursor.getString(recordCursor.getColumnIndex("d_begin"));
                    SimpleDateFormat simpleDate1 = new SimpleDateFormat("yyyy/MM/dd");
                    SimpleDateFormat simpleDate2 = new SimpleDateFormat("dd/MM EEE", new Locale("RU"));
                    try {
                        date_begin = simpleDate2.format(simpleDate1.parse(date_begin))+" ";
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Пробег
                if (recordCursor.getInt(recordCursor.getColumnIndex("probeg_begin")) > 0) {
                    // Groups digits using the default locale, e.g. 12500 becomes "12,500" in an
                    // English locale. When a date is present, the mileage is put in brackets after
                    // it; otherwise it is followed by the distance unit alone.
                    val_probeg = String.format("%,d", recordCursor.getInt(recordCursor.getColumnIndex("probeg_begin")));
                    if (!date_begin.isEmpty()) {
                        val_probeg = "("+val_probeg+getResources().getString(R.string.rs_ei_distance)+") ";
                    }
                    else {
                        val_probeg = val_probeg+" "+getResources().getString(R.string.rs_ei_distance)+" ";
                    }
                }

                // Each row reads: dash, date, mileage, title.
                stringArray.add(
                    "- "+date_begin+val_probeg+recordCursor.getString(recordCursor.getColumnIndex("title"))
                );
                recordCursor.moveToNext();
            }

            // Rows use the activity_main_todo_item layout, and a new adapter is built on each
            // call.
            adapterToDo = new ArrayAdapter<String>(this, R.layout.activity_main_todo_item, stringArray);
            lvToDo.setAdapter(adapterToDo);
            // Called after setAdapter because the height is computed from the adapter's rows.
            setListViewHeightBasedOnChildren(lvToDo);

            // Shown only on this branch, so an empty result leaves the block hidden as set in
            // onCreate.
            block_info_todo.setVisibility(View.VISIBLE);
        } // end if

        recordCursor.close();
    }

    // Установить высоту списка по суммарной высоте его элементов
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Fixes the list's height to the sum of its rows, so it shows every row without scrolling
        // on its own. Each row is built and measured in turn, and the previous view is passed back
        // to getView as the view to reuse. Only the first one gets explicit layout params. A list
        // without an adapter is left unchanged.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        View listItem = null;
        // Uses the list's current width in UNSPECIFIED mode, and each row is measured with no
        // height limit.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                listItem.setLayoutParams(layoutParams);
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers add (count - 1) times their height. For example, three 60 px rows with a 2 px
        // divider give 180 + 4 = 184 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    // вывод информации о пробеге
    public void getInfo() {

        String my_filter = "";

        // если авто указано
        if (id_car > 1) {
            // This filter contains WHERE itself, so the oil query below is only valid on this
            // branch where id_car is above 1. getCurrProbegInfo is called before currentDate and
            // currentProbeg are read.
            my_filter = " WHERE id_car="+id_car+" AND ";

            // Ищем пробег обновлении
            getCurrProbegInfo(id_car);

            // The mileage line needs both a non-empty date and a positive mileage; otherwise the
            // view keeps its layout text.
            if (
                    (!currentDate.isEmpty()) && currentProbeg > 0
            ) {
                // The mileage is grouped by the default locale, and the date goes through
                // dateNumberToABC before being appended.
                info_probegBox.setText(
                        Html.fromHtml(
                                "<b>" + String.format("%,d", currentProbeg) + "</b> <small>" + getResources().getString(R.string.rs_ei_distance) + "</small>" +
                                        getResources().getString(R.string.rs_probeg_on) + dateNumberToABC(currentDate)
                        )
                );
            }

            // информация о замене масла
            String[] temp_info_oil = getResources().getStringArray(R.array.oils_operations_array);

            // указан пробег
            Integer oil_probeg = 0;
            // Finds the newest row, by d_operation, whose operation equals entry 1 of
            // oils_operations_array. That string is put between double quotes in the SQL as it is.
            recordCursor = db.rawQuery(
                    "SELECT d_operation, probeg, operation from oils " + my_filter + " operation=\"" + temp_info_oil[1] + "\" ORDER BY d_operation DESC LIMIT 0,1",
                    null
            );

            if (recordCursor != null && recordCursor.getCount() > 0) {
                recordCursor.moveToFirst();
                // oil_probeg stays 0 when no such operation exists, which suppresses the oil line
                // below.
                oil_probeg = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
            }
            recordCursor.close();

            // Distance since that change is the current mileage minus the mileage at the change,
            // e.g. 52,000 - 45,000 shows 7,000.
            if (
                    (!currentDate.isEmpty()) && oil_probeg > 0
            ) {
                info_oilBox.setText(
                        Html.fromHtml(
                                "<b>" + String.format("%,d", currentProbeg - oil_probeg) + "</b> <small>" + getResources().getString(R.string.rs_ei_distance) + "</small>" +
                                        getResources().getString(R.string.rs_oil_after)
                        )
                );
            }

        } // end if
        else {
            // Without a chosen car, both lines show fixed "no car" texts instead of numbers.
            info_probegBox.setText(getResources().getString(R.string.rs_probeg_curr_nocar));
            info_oilBox.setText(getResources().getString(R.string.rs_probeg_oil_nocar));
        }

    }


    // вывод информации о доходах за последний месяц
    public void getInfoIncomes() {

        String[] TypeMonthVal;
        // Shows the total incomes of the most recent month that has any, for the chosen car or for
        // all cars.
        TypeMonthVal = getResources().getStringArray(R.array.ra_month);

        String date_end = "";
        Integer month_index = 0;
        String _month = "";
        Float s_cost = 0f;

        String my_filter = "";

        // если авто указано
        if (id_car > 1) {
            // Used after the fixed WHERE conditions, so it starts with AND.
            my_filter = " AND id_car="+id_car+" ";
        }

        // ищем последний месяц статистики
        recordCursor = db.rawQuery(
                "SELECT _id, \n" +
                        "SUM(cost) AS s_cost,\n" +
                        "CASE WHEN d_end > '' THEN SUBSTR(d_end,0, 8) ELSE SUBSTR(d_begin,0, 8) END AS my_incomes\n" +
                        "from incomes\n" +
                        "WHERE cost > 0 AND (d_end > '' OR d_begin > '')"+my_filter+"\n" +
                        "GROUP BY my_incomes\n" +
                        "ORDER BY my_incomes DESC\n" +
                        "LIMIT 0,1\n",
                null
        );
        // In SQLite, SUBSTR(x, 0, 8) returns the first seven characters, which is the year and
        // month part. Each row is keyed by d_end when it is set, otherwise by d_begin. The
        // descending order with LIMIT keeps only the latest month and its summed cost.
        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            date_end = recordCursor.getString(recordCursor.getColumnIndex("my_incomes"));
            // Characters 5 to 6 of the key are the month number, and subtracting 1 makes a 0-based
            // index into ra_month, e.g. a key ending in "/07" picks entry 6. The sum is printed
            // with %.0f in the English locale, so 15234.6 shows as 15235, with no grouping.
            s_cost = recordCursor.getFloat(recordCursor.getColumnIndex("s_cost"));

            // получаем номер месяца
            month_index = getIntFromString(date_end.substring(5, 7)) - 1;

            // строка суммы по месяцу
            _month = "<b>" + String.format(Locale.ENGLISH, "%.0f", s_cost) + "</b>"+
                    " <small>"+getResources().getString(R.string.rs_ei_currency)+"</small>";

            // итоговое сообщение
            info_incomesBox.setText(
                    Html.fromHtml(
                    getResources().getString(R.string.rs_incomes_for) +
                    TypeMonthVal[month_index] + " " + _month
                    )
            );
            // Shown only when a month was found; it stays hidden otherwise, as set in onCreate.
            info_incomesBox.setVisibility(View.VISIBLE);
        }

        recordCursor.close();

    }


    // вывод информации о расходе топлива и деняг за последний месяц
    public void getInfoFuels() {

        // Sums up the latest month that has spending or fuel purchases for the chosen car: the
        // total cost, the fuel part of it, the distance driven and the average consumption.
        // Without a chosen car, all three views are hidden.
        String[] TypeMonthVal;
        TypeMonthVal = getResources().getStringArray(R.array.ra_month);

        String current_consum_month = "";   // месяц расходов
        String current_consum_month_date = "";   // последний месяц с затратами или заправками
        String last_fuel_month_date = "";   // месяц заправок

        // средние показатели потребления
        Float avg_fuel_month_consum_fact = 0f;
        String last_fuel_variations = "";       // виды топлива в последнем месяце
        Integer avg_fuel_month_probeg = 0;
        Float avg_consum_month_cost = 0f;
        Float avg_fuel_month_cost = 0f;

        Integer month_index = 0;
        String consum_month = "";
        String _fuel_month = "";
        String probeg = "";
        String _consum_fact_last_month = "";
        Float s_cost = 0f;

        String my_filter = "";

        // если авто указано
        if (id_car > 1) {
            // The union query takes the latest year-month from consums with cost above 0 and from
            // fuels with cost above 1. The outer max picks the later of the two, or null when
            // neither has rows.
            my_filter = " AND id_car="+id_car+" ";

            // последний месяц с расходами
            recordCursor = db.rawQuery(
                    "select max(d_consum) as my_expr from(\n" +
                            "select max(SUBSTR(d_consum,0, 8)) as d_consum from consums WHERE cost > 0 "+my_filter+"\n" +
                            "union\n" +
                            "select max(SUBSTR(d_fuel,0, 8)) as d_consum from fuels WHERE cost > 1 "+my_filter+"\n" +
                            ")",
                    null
            );
            if (recordCursor != null && recordCursor.getCount() > 0) {
                recordCursor.moveToFirst();
                current_consum_month_date = recordCursor.getString(recordCursor.getColumnIndex("my_expr"));
            }
            recordCursor.close();


            // Both detail queries below are limited to that single month. So current_consum_month
            // and last_fuel_month_date each end up either equal to it or empty.
            if (!TextUtils.isEmpty(current_consum_month_date)) {

                // ищем затраты
                recordCursor = db.rawQuery(
                        "SELECT _id, \n" +
                                "SUM(cost) AS s_cost,\n" +
                                "SUBSTR(d_consum,0, 8) AS my_consum\n" +
                                "from consums\n" +
                                "WHERE SUBSTR(d_consum,0, 8)=\"" + current_consum_month_date + "\" AND cost > 0 " + my_filter + "\n" +
                                "GROUP BY my_consum\n",
                        null
                );
                if (recordCursor != null && recordCursor.getCount() > 0) {
                    recordCursor.moveToFirst();
                    current_consum_month = recordCursor.getString(recordCursor.getColumnIndex("my_consum"));
                    // s_cost holds only the spending sum for now; the branches below may add fuel
                    // to it or replace it.
                    s_cost = recordCursor.getFloat(recordCursor.getColumnIndex("s_cost"));
                }
                recordCursor.close();


                // последний месяц заправок, расшифровка заправок в последнем месяце
                recordCursor = db.rawQuery(
                        "SELECT _id, \n" +
                                "group_concat(distinct t_fuel) as var_fuel,\n" +
                                "SUBSTR(d_fuel,6, 2) AS m_fuel,\n" +
                                "SUM(v_fuel) AS s_fuel,\n" +
                                "SUM(cost) AS s_cost,\n" +
                                "COUNT(_id) AS cnt_fuel,\n" +
                                "AVG(price) AS avg_price,\n" +
                                "MIN( cast(probeg as numeric) ) AS min_probeg,\n" +
                                "MAX( cast(probeg as numeric) ) AS max_probeg,\n" +
                                "SUM(consum_fact) AS sum_consum_fact,\n" +
                                "SUM(case when consum_fact > '1.0' then 1 else 0 end) as cnt_fulltank," +
                                "SUBSTR(d_fuel,0, 8) AS my_fuel,\n" +
                                "SUBSTR(d_fuel,0, 11) AS d_fuel," +
                                "SUM(1) AS cnt\n" +
                                " from fuels WHERE  SUBSTR(my_fuel,0, 8)=\"" + current_consum_month_date + "\" AND cost > 1 " + my_filter + "\n" +
                                "GROUP BY my_fuel\n",
                        null
                );
                // One grouped row for the month, holding the distinct fuel types joined by commas,
                // the sums of volume, cost and consum_fact, and the minimum and maximum mileage
                // cast to numbers.
                if (recordCursor != null && recordCursor.getCount() > 0) {
                    recordCursor.moveToFirst();

                    // месяц заправок
                    last_fuel_month_date = recordCursor.getString(recordCursor.getColumnIndex("my_fuel"));

                    // расчет пробега, если оно задано
                    avg_fuel_month_probeg = getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("max_probeg")));
                    // Distance driven in the month is the maximum minus the minimum mileage, e.g.
                    // 41,200 and 42,750 give 1,550. If either value is not positive, the distance
                    // counts as 0.
                    Integer min_probeg = getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("min_probeg")));
                    if ( avg_fuel_month_probeg > 0 && min_probeg > 0 ) {
                        avg_fuel_month_probeg = avg_fuel_month_probeg - min_probeg;
                    }
                    else {
                        avg_fuel_month_probeg = 0;
                    }

                    // затраты за месяц
                    avg_fuel_month_cost = recordCursor.getFloat(recordCursor.getColumnIndex("s_cost"));

                    // текст пробега
                    if (avg_fuel_month_probeg > 0) {
                        probeg = "<b>" + avg_fuel_month_probeg.toString() + "</b> <small>" + getResources().getString(R.string.rs_ei_distance) + "</small> ";
                    }


                    // если были полные баки
                    if (recordCursor.getInt(recordCursor.getColumnIndex("cnt_fulltank")) > 0) {
                        avg_fuel_month_consum_fact = recordCursor.getFloat(recordCursor.getColumnIndex("sum_consum_fact"));
                        // The average divides the sum of consum_fact over all of the month's rows
                        // by the count of rows whose consum_fact compares above '1.0'. For
                        // example, rows 8.4, 7.6 and 0 give 16.0 / 2 = 8.00. With no such row, it
                        // stays 0 and prints as 0.00.
                        avg_fuel_month_consum_fact = avg_fuel_month_consum_fact / recordCursor.getFloat(recordCursor.getColumnIndex("cnt_fulltank"));
                    }

                    // строка фактического потребления за предыдущий месяц
                    _consum_fact_last_month = "<b>" + String.format(Locale.ENGLISH, "%.2f", avg_fuel_month_consum_fact) + "</b>"+
                            " <small>"+getResources().getString(R.string.rs_ei_volume_per_distance)+"</small>";

                    // виды топлива в последнем месяце
                    last_fuel_variations = recordCursor.getString(recordCursor.getColumnIndex("var_fuel"));
                }
                recordCursor.close();

            }
            // compareTo on the two month strings gives 0 when both tables have data for that
            // month. It is positive when only spending matched (a non-empty string against an
            // empty one) and negative when only fuel matched.
            Integer which_data = 0;

            // если данные по месяцу заправок совпали с данными по месяцу затрат
            which_data = current_consum_month.compareTo(last_fuel_month_date);

            // нет затрат
            if ( !(s_cost > 0) && !(avg_fuel_month_cost > 0) ) {
                // Neither sum is positive, which also covers both strings being empty, so all
                // three lines are hidden.
                info_costBox.setVisibility(View.GONE);
                info_fuel_costBox.setVisibility(View.GONE);
                info_fuel_consumBox.setVisibility(View.GONE);
            }
            else {


                // по сумме
                if (which_data==0) {
                    // сумма расходов
                    avg_consum_month_cost = s_cost;

                    // The total includes fuel. For example, 3,000 of spending plus 4,500 of fuel
                    // shows 7,500 in total and 4,500 on the fuel line.
                    s_cost = avg_consum_month_cost + avg_fuel_month_cost;

                    // месяц обработки
                    month_index = getIntFromString(current_consum_month.substring(5, 7)) - 1;
                }

                // только расходы
                else if (which_data>0) {
                    // месяц расходов
                    month_index = getIntFromString(current_consum_month.substring(5, 7)) - 1;

                    // только затраты
                    info_fuel_costBox.setVisibility(View.GONE);

                    // только километраж и среднее потребление
                    info_fuel_consumBox.setVisibility(View.GONE);

                    // сумма топлива
                    avg_fuel_month_cost = 0f;
                }

                // только заправки
                else if (which_data<0) {
                    // месяц заправок
                    month_index = getIntFromString(last_fuel_month_date.substring(5, 7)) - 1;

                    // сумма топлива
                    s_cost = avg_fuel_month_cost;
                }

                // строка затрат
                _fuel_month = "<b>" + String.format(Locale.ENGLISH, "%.0f", avg_fuel_month_cost) + "</b>" +
                        " <small>" + getResources().getString(R.string.rs_ei_currency) + "</small>";
                // Both amounts are rounded to whole currency units in English number format.
                // month_index was set by whichever branch ran above.
                consum_month = "<b>" + String.format(Locale.ENGLISH, "%.0f", s_cost) + "</b> <small>" + getResources().getString(R.string.rs_ei_currency) + "</small>";


                // итоговые сообщения
                info_costBox.setText(
                        Html.fromHtml(
                                getResources().getString(R.string.rs_consums_for) +
                                        TypeMonthVal[month_index] + " " + consum_month
                        )
                );

                info_fuel_costBox.setText(
                        Html.fromHtml(
                                getResources().getString(R.string.rs_fuel_among) + " " + _fuel_month
                        )
                );

                // текстовое представление ТОПЛИВО ПОТРАЧЕННОЕ НА КМ
                if (avg_fuel_month_probeg != 0) {
                    // The consumption figure is left out when var_fuel contains a comma, which
                    // means several distinct fuel types. If var_fuel came back null, contains
                    // throws here and the line is hidden instead.
                    try {
                        info_fuel_consumBox.setText(
                                Html.fromHtml(
                                        getResources().getString(R.string.rs_probeg) + " " +
                                                probeg +
                                            (last_fuel_variations.contains(",") ? "" : _consum_fact_last_month)
                                )
                        );
                    }
                    catch (NullPointerException e) {
                        info_fuel_consumBox.setVisibility(View.GONE);
                    }
                }
                else {
                    // With no distance for the month, there is no distance or consumption line.
                    info_fuel_consumBox.setVisibility(View.GONE);
                }

            }
        }
        else {
            // Without a chosen car, none of the monthly spending lines are shown.
            info_costBox.setVisibility(View.GONE);
            info_fuel_costBox.setVisibility(View.GONE);
            info_fuel_consumBox.setVisibility(View.GONE);
        }

    } // end InfoFuels


    // вывод информации СТАЖ АВТО
    public void getInfoOwnership() {

        // Shows how long the chosen car has been owned, in years and months, plus the distance
        // driven since purchase in thousands. The view is hidden when neither is known or when no
        // car is chosen.
        String years = "";

        // Стаж авто
        Integer probeg_since_buy = 0;
        String probeg_since_buy_text = "";
        String ostatok = "";

        Integer is_ownership = 0;

        // если авто указано
        if (id_car > 1) {

            Integer month = 0;
            // The first plural form of the year unit is the default; it is replaced only for
            // counts above 4.
            String post_year = getResources().getString(R.string.rs_ei_year_1_4);

            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            try {
                Date curDate = new Date();
                // A d_car value that does not parse as yyyy/MM/dd skips the whole years-and-months
                // part through the catch.
                Date plaDate = format.parse(d_car);
                Calendar curCal = Calendar.getInstance();
                curCal.setTime(curDate);
                // Both dates are turned into year*12 + month, so the day of the month is ignored.
                // For example, from month 8 of one year to month 3 two years later gives 24 + 3 -
                // 8 = 19 months, shown as 1 year and 7 months.
                Integer cur_dt = (curCal.get(Calendar.YEAR) * 12) + curCal.get(Calendar.MONTH);
                curCal.setTime(plaDate);
                Integer pla_dt = (curCal.get(Calendar.YEAR) * 12) + curCal.get(Calendar.MONTH);
                month = cur_dt - pla_dt;
                ostatok = String.valueOf(month/12);
                if (getIntFromString(ostatok) > 4 ) {
                    post_year = getResources().getString(R.string.rs_ei_year_more_4);
                }
                if (getIntFromString(ostatok) > 0 ) {
                    years = "<b>" + ostatok + "</b> <small>" + post_year + "</small>";
                    is_ownership = 1;
                }

                // Если остаток равен 0, не показываем его
                ostatok = String.valueOf(month - getIntFromString(ostatok)*12);

                // These are the months left after the whole years. A zero year count or a zero
                // remainder is left out of the text.
                if (getIntFromString(ostatok) > 0 ) {
                    years += " <b>" + ostatok + "</b> <small>"+getResources().getString(R.string.rs_ei_month)+"</small>";
                    is_ownership = 1;
                }

            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            // Пробег с момента покупки авто
            probeg_since_buy = (currentProbeg - probeg_buy)/1000;
            // Integer division truncates to thousands, e.g. 87,600 - 40,000 = 47,600 shows 47. It
            // relies on currentProbeg having been set during getInfo for the same car. This part
            // still runs after a date parse failure.
            if (probeg_since_buy > 0) {
                probeg_since_buy_text = "<b>" + probeg_since_buy.toString() + "</b> <small>"+getResources().getString(R.string.rs_ei_distance_thousend)+"</small>";
                is_ownership = 1;
            }


            // Выводим статистику, если известен стаж владения или пробег с момента покупки
            if (is_ownership == 1) {

                // The ownership line is built from whichever of the two parts were filled; an
                // empty part adds only a space.
                info_ownershipBox.setText(
                        Html.fromHtml(
                                getResources().getString(R.string.rs_ownership) + years +
                                " " + probeg_since_buy_text
                        )
                );
            }

            else {
                info_ownershipBox.setVisibility(View.GONE);
            }
        }
        else {
            info_ownershipBox.setVisibility(View.GONE);
        }

    } // end InfoOwnership

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise finishAffinity ends this activity and the
        // ones below it in the task, instead of returning to a previous screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);

        }
        else {
            finishAffinity();
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        Integer id = item.getItemId();
        // Every item except exit is handed to navigationItemSelected on a new Nav, with this
        // activity passed along. Returning true reports the selection as handled.
        Nav navigationClass = new Nav();
        // Выход из приложения
        if (id == R.id.nav_exit) {
            finishAffinity();
        }
        else {
            navigationClass.navigationItemSelected(id, this);
        }

        return true;
    }


}
