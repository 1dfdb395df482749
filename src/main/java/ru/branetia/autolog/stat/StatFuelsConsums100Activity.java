/*
 * Draws a per-fill-up fuel consumption chart for the car whose id is stored in shared preferences.
 * It is a line chart when the grouping preference is "0"; otherwise it is a pannable bar chart
 * whose bars open a detail dialog on long press. On creation the activity reads the car, period
 * and grouping preferences and loads the car list. It then builds a date filter, and fillContent
 * pairs each fill-up with the next later one in a temporary SQLite table and fills parallel lists
 * of labels, values and row ids plus y-axis bounds. The chart methods read those lists, and the
 * detail dialog reads the temporary table on the same open connection. Choosing a car, a period or
 * a grouping writes the preference and calls recreate(), so all of this state is rebuilt.
 */
package ru.branetia.autolog.stat;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;

/**
 * Registers itself in onCreate as the drawer's item listener, so drawer clicks arrive in
 * onNavigationItemSelected.
 */
public class StatFuelsConsums100Activity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    DatabaseHelper sqlHelper;
    /**
     * Left open after InitializeInitialData when a car is selected, because fuels_temp is a
     * TEMPORARY table that exists only on this connection and dialogConsumDetail queries it later.
     */
    SQLiteDatabase db;
    /**
     * Shared by every query in the class; each user closes it before the next query reassigns it.
     */
    Cursor recordCursor;
    Typeface font;
    LinearLayout block_title;
    ImageButton periodButton;
    TextView text_titleBox;
    TextView info_date_deltaBox;
    CheckBox isGroupBox;

    /**
     * Parallel to aCarId: index i holds the name of the car whose id, as a string, is at index i
     * of aCarId.
     */
    List<String> aCar = new ArrayList<>();
    /**
     * Ids are stored as strings, so lookups use indexOf(String.valueOf(id_car)); an Integer would
     * never match.
     */
    ArrayList aCarId = new ArrayList();
    /**
     * The value 1 means no car is chosen; the car query only returns ids above 1.
     */
    Integer id_car = 1;
    String name_car = "";
    String car_filter;
    /**
     * Stays empty for the "all" period; otherwise it is appended right after the id_car condition,
     * so it must begin with AND.
     */
    String fuels_period_filterExpr = "";

    /**
     * Parallel to aPeriodsId: the preference stores the id, and the label shown is the entry at
     * the same index here.
     */
    List<String> aPeriods = new ArrayList<>();
    List<String> aPeriodsId = new ArrayList<>();
    String car_filterExpr = "";
    /**
     * First entry is the header row; every later entry holds nine strings in the header's column
     * order.
     */
    ArrayList<String[]> content;

    String stat_fuels_consums100_period;
    /**
     * "0" selects the line chart; any other value selects the bar chart with the long-press detail
     * dialog.
     */
    String stat_fuels_consums100_grouping;
    int myYear;
    int myMonth;
    int myDay;

    /**
     * aMonth, aConsum and aConsumId are filled together, so one index is both the chart x position
     * and the position in all three lists.
     */
    ArrayList aMonth = new ArrayList();
    ArrayList aConsum = new ArrayList();
    ArrayList aConsumId = new ArrayList();
    /**
     * Starts above any real consumption and consumMax starts at zero, so the first value read
     * replaces both.
     */
    Float consumMin = (float) 1000000000;
    Float consumMax = (float) 0;

    /**
     * Only assigned when a car is selected.
     */
    private TableLayout contentTable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_fuels_consums100);
        this.setTitle(this.getResources().getString(R.string.rs_fuels_consum100_graph));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Navigation item 1 gets a custom action view here, and its title is replaced by the car
        // name once a car is known.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        block_title = (LinearLayout)findViewById(R.id.block_title);
        text_titleBox = (TextView)findViewById(R.id.text_title);
        info_date_deltaBox = (TextView)findViewById(R.id.info_date_delta);
        // The period label and the period button both open the same chooser.
        info_date_deltaBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                periodDialog();
            }
        });
        info_date_deltaBox.setText("");

        periodButton = (ImageButton)findViewById(R.id.period_button);
        periodButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                periodDialog();
            }
        });

        isGroupBox = (CheckBox)findViewById(R.id.isGroup);
        // Uses a click listener rather than a checked-change listener, so the setChecked call at
        // the end of onCreate does not toggle the preference again.
        isGroupBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupingToggle();
            }
        });

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        // Must run before the grouping checks below, because it loads
        // stat_fuels_consums100_grouping; until then the field is null.
        InitializeInitialData();
        if (this.id_car > 1) {
            text_titleBox.setText(name_car);
            navigationView.getMenu().getItem(1).setTitle(name_car);

            contentTable = (TableLayout)findViewById(R.id.contentTable);
            // Exactly "0" draws the line chart; any other stored value falls through to the bar
            // chart.
            if (stat_fuels_consums100_grouping.equals("0")) {
                drawChart();
            } else {
                drawChartFull();
            }
        } else {
            // No car yet: the title block is hidden and the chooser opens; picking a car recreates
            // the activity with the new preference.
            block_title.setVisibility(View.GONE);
            selectCar();
        }
        // Restores the checkbox from the preference after drawing; the checkbox itself never holds
        // state across recreate().
        if (stat_fuels_consums100_grouping.equals("1")) {
            isGroupBox.setChecked(true);
        }
    }

    /**
     * Builds the five period entries and reads the preferences, then loads every car with id above
     * 1; for a chosen car it also resolves the period filter and calls fillContent. The connection
     * is closed only when no car is chosen.
     */
    protected void InitializeInitialData() {
        aPeriods.add(this.getResources().getString(R.string.rs_month_current));
        aPeriodsId.add("curr_month");
        aPeriods.add(this.getResources().getString(R.string.rs_month_prev));
        aPeriodsId.add("prev_month");
        aPeriods.add(this.getResources().getString(R.string.rs_year_current));
        aPeriodsId.add("curr_year");
        aPeriods.add(this.getResources().getString(R.string.rs_year_prev));
        aPeriodsId.add("prev_year");
        aPeriods.add(this.getResources().getString(R.string.rs_all_time));
        aPeriodsId.add("all");

        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Falls back to the field's current value, 1, when no car was ever saved.
        id_car = prefs.getInt("id_car", id_car);
        car_filter = Integer.toString(id_car);
        stat_fuels_consums100_period = prefs.getString("stat_fuels_consums100_period", "all");
        stat_fuels_consums100_grouping = prefs.getString("stat_fuels_consums100_grouping", "0");

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getReadableDatabase();
        recordCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);
        if (recordCursor != null && (recordCursor.getCount() > 0)) {
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {
                aCar.add(recordCursor.getString(recordCursor.getColumnIndex("name")));
                aCarId.add(recordCursor.getString(recordCursor.getColumnIndex("_id")));
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();
        if (this.id_car > 1 ){
            // Resolves the display name through the parallel id list.
            name_car = aCar.get(aCarId.indexOf(String.valueOf(id_car)));
            car_filterExpr = " WHERE id_car="+id_car+" ";

            // Maps the stored period id back to its localized label through the shared index.
            String period = aPeriods.get(aPeriodsId.indexOf(stat_fuels_consums100_period));
            // "all" leaves fuels_period_filterExpr empty, so every fill-up of the car matches.
            if (!stat_fuels_consums100_period.equals("all")) {
                Calendar c = Calendar.getInstance();
                if (stat_fuels_consums100_period.equals("curr_month")) {
                    myYear = c.get(Calendar.YEAR);
                    myMonth = c.get(Calendar.MONTH);
                    myDay = 1;
                    // Calendar months are zero-based, so one is added and the result padded to two
                    // digits: index 2 becomes "03". The filter then compares the year and month
                    // prefix of d_fuel with the year, a slash and that month.
                    fuels_period_filterExpr = " AND substr(d_fuel,0, 8)=\"" + myYear + "/" + String.format("%02d",(myMonth+1)) + "\"";
                }
                if (stat_fuels_consums100_period.equals("prev_month")) {
                    // Calendar.add rolls the year back as well, so in January this yields December
                    // of the previous year.
                    c.add(Calendar.MONTH, -1);
                    myYear = c.get(Calendar.YEAR);
                    myMonth = c.get(Calendar.MONTH);
                    myDay = 1;
                    fuels_period_filterExpr = " AND substr(d_fuel,0, 8)=\"" + myYear + "/" + String.format("%02d",(myMonth+1)) + "\"";
                }
                if (stat_fuels_consums100_period.equals("curr_year")) {
                    myYear = c.get(Calendar.YEAR);
                    myMonth = 0;
                    myDay = 1;
                    // Year periods compare only the leading four-character year of d_fuel.
                    fuels_period_filterExpr = " AND substr(d_fuel,0, 5)=\"" + myYear + "\"";
                }
                if (stat_fuels_consums100_period.equals("prev_year")) {
                    c.add(Calendar.YEAR, -1);
                    myYear = c.get(Calendar.YEAR);
                    myMonth = 0;
                    myDay = 1;
                    fuels_period_filterExpr = " AND substr(d_fuel,0, 5)=\"" + myYear + "\"";
                }
            }

            // Needs the open connection and the period filter built above.
            fillContent();
            info_date_deltaBox.setText(Html.fromHtml("<b>" + period + "</b>"));
        } else {
            db.close();
        }
    }


    /**
     * Rebuilds fuels_temp from the car's fill-ups, then reads it back to fill the table rows, the
     * chart lists and the y-axis bounds. Callers read aMonth, aConsum, aConsumId, consumMin and
     * consumMax only after this returns.
     */
    public void fillContent(){
        Float min_val = (float)0;
        content = new ArrayList<String[]>();
        content.add(new String[]{"Дата", "АЗС", "Расх", "Цена", "Запр", "Проб", "Сумма", "Цена,км", "_id"});

        // One ContentValues is reused for every insert; every key is put again on each pass, so no
        // value leaks from one row into the next.
        ContentValues row_insert = new ContentValues();
        String createFuelsTemp = "CREATE TEMPORARY TABLE fuels_temp (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "d_fuel TEXT DEFAULT \"\"," +
                "id_brand INTEGER DEFAULT 1," +
                "id_azs INTEGER DEFAULT 1," +
                "v_fuel NUMERIC DEFAULT 0.00," +
                "price NUMERIC DEFAULT 0.00," +
                "cost NUMERIC DEFAULT 0.00," +
                "consum_fact NUMERIC DEFAULT 0.00," +
                "probeg_beg INTEGER DEFAULT 0," +
                "probeg_end NUMERIC DEFAULT 0" +
                ");";
        // Dropping first lets the method run again on the same connection without a table-exists
        // error.
        db.execSQL("DROP TABLE IF EXISTS fuels_temp");
        db.execSQL(createFuelsTemp);

        // Каждая строка: данные заправки, расход и конечный пробег следующей (более поздней) заправки
        recordCursor = db.rawQuery("SELECT d_fuel, id_brand, id_azs, v_fuel, price, cost, consum_fact, probeg FROM fuels WHERE id_car ="+id_car+fuels_period_filterExpr+" ORDER BY d_fuel DESC", null);
        // Rows arrive newest first, which lets each pass carry the newer fill-up's values onto the
        // older one.
        if (recordCursor != null && (recordCursor.getCount() > 0)) {
            // These hold the fill-up the cursor is currently on, read one step ahead at the end of
            // the previous pass; on the first pass they are empty or zero.
            String d_fuel_prev = "";
            Integer id_brand_prev = 0;
            Integer id_azs_prev = 0;
            Float v_fuel_prev = min_val;
            Float price_prev = min_val;
            Float cost_prev = min_val;
            Integer probeg_beg = 0;
            Float consum_fact_prev = min_val;
            Integer probeg_end = 0;

            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {
                // Worked case: the newest fill-up has odometer 10500 and consumption 7.2, and the
                // older one has odometer 10000 and cost 2000. Pass one inserts an all-zero row,
                // remembers 7.2 and 10500, and loads the older fill-up. Pass two inserts the older
                // date with probeg_beg 10000, probeg_end 10500 and consum_fact 7.2.
                row_insert.put("d_fuel", d_fuel_prev);
                row_insert.put("id_brand", id_brand_prev);
                row_insert.put("id_azs", id_azs_prev);
                row_insert.put("v_fuel", v_fuel_prev);
                row_insert.put("price", price_prev);
                row_insert.put("cost", cost_prev);
                row_insert.put("probeg_beg", probeg_beg);
                row_insert.put("consum_fact", consum_fact_prev);
                // Read only after the put above, so the inserted row carries the consumption of
                // the later fill-up, not its own.
                consum_fact_prev = recordCursor.getFloat(recordCursor.getColumnIndex("consum_fact"));
                // Same ordering as consumption: the end odometer inserted is the later fill-up's,
                // and only then is it replaced by the current one.
                row_insert.put("probeg_end", probeg_end);
                probeg_end = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
                db.insert("fuels_temp", null, row_insert);

                recordCursor.moveToNext();
                // The look-ahead is skipped past the last row, so the oldest fill-up still gets
                // its row but no values are read past the end.
                if (!recordCursor.isAfterLast()) {
                    d_fuel_prev = recordCursor.getString(recordCursor.getColumnIndex("d_fuel"));
                    id_brand_prev = recordCursor.getInt(recordCursor.getColumnIndex("id_brand"));
                    id_azs_prev = recordCursor.getInt(recordCursor.getColumnIndex("id_azs"));
                    v_fuel_prev = recordCursor.getFloat(recordCursor.getColumnIndex("v_fuel"));
                    price_prev = recordCursor.getFloat(recordCursor.getColumnIndex("price"));
                    cost_prev = recordCursor.getFloat(recordCursor.getColumnIndex("cost"));
                    probeg_beg = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
                }
            }
        }
        recordCursor.close();

        // Поиск в БД
        recordCursor = db.rawQuery("SELECT substr(d_fuel,0, 11) as d_fuel, sbrands.name || ' ' || sazs.name as name, consum_fact,price,v_fuel,cost,(probeg_end - probeg_beg) as probeg,fuels_temp._id FROM fuels_temp  left join sbrands on fuels_temp.id_brand=sbrands._id left join sazs on fuels_temp.id_azs=sazs._id WHERE fuels_temp._id > 1 AND consum_fact > 0  ORDER BY d_fuel", null);
        // consum_fact > 0 drops the all-zero first row and any fill-up whose later consumption is
        // zero; ascending dates put the oldest point at the left of the chart.
        if (recordCursor != null && (recordCursor.getCount() > 0)) {
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {
                String date_fill = dateNumberToABCFull(recordCursor.getString(recordCursor.getColumnIndex("d_fuel")));
                String name = recordCursor.getString(recordCursor.getColumnIndex("name"));
                Float consum100 = recordCursor.getFloat(recordCursor.getColumnIndex("consum_fact"));
                Float price = recordCursor.getFloat(recordCursor.getColumnIndex("price"));
                Float volume = recordCursor.getFloat(recordCursor.getColumnIndex("v_fuel"));

                Integer probeg = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
                Float cost = recordCursor.getFloat(recordCursor.getColumnIndex("cost"));
                Float costKm = min_val;
                // Without distance the cost per km stays 0 instead of dividing by zero; in the
                // worked case 2000 / 500 gives 4.00.
                if (probeg > 0){
                    costKm = cost/probeg;
                }
                // Locale.ENGLISH keeps a dot as the decimal mark, while %,d groups thousands by
                // the device locale; the last cell is the literal text "_id", not an id.
                content.add(new String[]{date_fill.substring(5,10) + "\n" + date_fill.substring(0,4), name, String.format(Locale.ENGLISH,"%.2f",consum100), String.format(Locale.ENGLISH,"%.2f",price), String.format("%,d", volume.intValue()), String.format("%,d", probeg), String.format("%,d", cost.intValue()), String.format(Locale.ENGLISH,"%.2f",costKm), "_id"});

                // Builds the x label from two slices of the formatted date, split over two lines.
                aMonth.add(date_fill.substring(0,5) + "\n" + date_fill.substring(6,10));
                // Stored as a dot-decimal string so Double.valueOf in the chart methods parses it
                // whatever the device locale.
                aConsum.add(String.format(Locale.ENGLISH,"%.2f",consum100));
                // fuels_temp row id at the same index as the chart point, used to open the detail
                // dialog.
                aConsumId.add(recordCursor.getInt(recordCursor.getColumnIndex("_id")));
                if (consum100 < consumMin) {
                    consumMin = consum100;
                }
                if (consum100 > consumMax) {
                    consumMax = consum100;
                }
                recordCursor.moveToNext();
            }
        }
        // Pads the axis by one on each side, for example 6.8 to 8.3 becomes 5.8 to 9.3; the lower
        // bound is only lowered when above 1, so it never drops to zero or below.
        if (consumMin > 1) {
            consumMin = consumMin - 1;
        }
        consumMax = consumMax + 1;

        recordCursor.close();
    }

    /**
     * Plots aConsum as a line against list indexes, labels only a few x positions when there are
     * many points, and adds the view to chart_container.
     */
    private void drawChart() {
        XYSeries consumSeries = new XYSeries("consum");
        for (int i = 0; i < aConsum.size(); i++) {
            consumSeries.add(i, Double.valueOf(aConsum.get(i).toString()));
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(consumSeries);

        XYSeriesRenderer consumRenderer = new XYSeriesRenderer();
        consumRenderer.setColor(Color.BLUE);
        consumRenderer.setFillPoints(true);
        consumRenderer.setLineWidth(4f);
        consumRenderer.setDisplayChartValues(false);
        consumRenderer.setChartValuesTextSize(24);

        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        mRenderer = new XYMultipleSeriesRenderer();
        // Zero numeric x labels, so only the text labels added below appear.
        mRenderer.setXLabels(0);
        mRenderer.setYLabels(16);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setMargins(new int[]{40, 100, 40, 40});
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.WHITE);
        mRenderer.setMarginsColor(Color.WHITE);
        mRenderer.setAxisTitleTextSize(24f);
        mRenderer.setLabelsTextSize(24f);
        mRenderer.setShowLegend(false);
        mRenderer.setAxesColor(Color.BLACK);
        mRenderer.setLabelsColor(Color.BLACK);
        mRenderer.setXLabelsColor(Color.BLACK);
        mRenderer.setYLabelsColor(0, Color.BLACK);


        // Starting half a unit left of zero keeps the first point off the y axis.
        Double xAxisMin = -0.5;
        mRenderer.setYAxisMin(consumMin);
        mRenderer.setYAxisMax(consumMax);
        mRenderer.setXAxisMin(xAxisMin);

        // Even counts use n/2 and odd counts (n+1)/2: 10 points give 5, 9 points give 5.
        Integer cnt_z = aConsum.size();
        Integer center = 0;
        if (cnt_z%2==0) {
            center = cnt_z/2;
        } else {
            center = (aConsum.size() + 1) / 2;
        }

        for (int i = 0; i < aConsum.size(); i++) {
            // Fewer than 8 points label every one; otherwise only the first, center and last are
            // labeled, e.g. 0, 5 and 9 for ten points.
            if (i==0 || i==aConsum.size()-1 || i==center || aConsum.size()<8) {
                mRenderer.addXTextLabel(i, aMonth.get(i).toString());
            } else {
                mRenderer.addXTextLabel(i, "");
            }

        }


        mRenderer.addSeriesRenderer(consumRenderer);

        LinearLayout chartContainer = (LinearLayout) findViewById(R.id.chart_container);
        GraphicalView mChart = ChartFactory.getLineChartView(getBaseContext(), dataset, mRenderer);
        mRenderer.setClickEnabled(true);
        // Pan bounds run from the same left edge to a little past the last index and keep the y
        // range fixed.
        mRenderer.setPanLimits(new double[] { xAxisMin, aConsum.size() + 1.5, consumMin, consumMax });

        chartContainer.addView(mChart);

    }


    /**
     * Plots the same values as bars with values printed on them, shows a window of bars at a time,
     * and maps a long press on a bar back to its fuels_temp row.
     */
    private void drawChartFull() {
        XYSeries consumSeries = new XYSeries("consum");
        for (int i = 0; i < aConsum.size(); i++) {
            consumSeries.add(i, Double.valueOf(aConsum.get(i).toString()));
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(consumSeries);

        XYSeriesRenderer consumRenderer = new XYSeriesRenderer();
        consumRenderer.setColor(Color.BLUE);
        consumRenderer.setFillPoints(true);
        consumRenderer.setLineWidth(2f);
        consumRenderer.setDisplayChartValues(true);
        consumRenderer.setChartValuesTextSize(24);

        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        mRenderer = new XYMultipleSeriesRenderer();
        mRenderer.setXLabels(0);
        mRenderer.setYLabels(16);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setMargins(new int[]{40, 100, 40, 20});
        mRenderer.setBarSpacing(.5);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.WHITE);
        mRenderer.setMarginsColor(Color.WHITE);
        mRenderer.setAxisTitleTextSize(24f);
        mRenderer.setLabelsTextSize(24f);
        mRenderer.setShowLegend(false);
        mRenderer.setAxesColor(Color.BLACK);
        mRenderer.setLabelsColor(Color.BLACK);
        mRenderer.setXLabelsColor(Color.BLACK);
        mRenderer.setYLabelsColor(0, Color.BLACK);


        Double xAxisMin = -0.5;
        mRenderer.setYAxisMin(consumMin);
        mRenderer.setYAxisMax(consumMax);
        mRenderer.setXAxisMin(xAxisMin);
        // The x range from -0.5 to 7 shows about eight bars at once; the rest are reached by
        // panning within the limits set below.
        mRenderer.setXAxisMax(7);

        for (int i = 0; i < aConsum.size(); i++) {
            // Every bar gets its date label, unlike the line chart.
            mRenderer.addXTextLabel(i, aMonth.get(i).toString());
        }

        mRenderer.addSeriesRenderer(consumRenderer);

        LinearLayout chartContainer = (LinearLayout) findViewById(R.id.chart_container);
        GraphicalView mChart = ChartFactory.getBarChartView(getBaseContext(), dataset, mRenderer, BarChart.Type.DEFAULT);
        mRenderer.setClickEnabled(true);
        // Only reached when grouping is on; the line chart has no detail action.
        mChart.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                GraphicalView graphicalView = (GraphicalView) view;
                SeriesSelection seriesSelection = graphicalView.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {
                    // The x value of a bar is its list index, so truncating it indexes aConsumId
                    // directly.
                    Integer s_id = (int) seriesSelection.getXValue();
                    String id_consum = aConsumId.get(s_id).toString();
                    dialogConsumDetail(id_consum);
                }
                return false;
            }
        });

        mRenderer.setPanLimits(new double[] { xAxisMin, aConsum.size() + 1.5, consumMin, consumMax });

        chartContainer.addView(mChart);
    }

    /**
     * Fills a vertical list of labels from one fuels_temp row chosen by id and shows it in an
     * OK-only dialog; the labels stay empty when no row matches.
     */
    public void dialogConsumDetail(String id_consum) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(40, 20, 20, 20);

        // The order of addView calls, not the order of setText below, sets the order of lines in
        // the dialog.
        final TextView txtDate = new TextView(this);
        ll.addView(txtDate);
        final TextView txtName = new TextView(this);
        ll.addView(txtName);
        final TextView txtConsum100 = new TextView(this);
        ll.addView(txtConsum100);
        final TextView txtCostKm = new TextView(this);
        ll.addView(txtCostKm);
        final TextView txtPrice = new TextView(this);
        ll.addView(txtPrice);
        final TextView txtCost = new TextView(this);
        ll.addView(txtCost);
        final TextView txtVolume = new TextView(this);
        ll.addView(txtVolume);
        final TextView txtProbeg = new TextView(this);
        ll.addView(txtProbeg);

        Float min_val = (float) 0;
        // Same columns and joins as the list query in fillContent, narrowed to one row, so it
        // depends on fuels_temp still existing on this connection.
        String sql = "SELECT substr(d_fuel,0, 11) as d_fuel, sbrands.name || ' ' || sazs.name as name, consum_fact,price,v_fuel,cost,(probeg_end - probeg_beg) as probeg,fuels_temp._id FROM fuels_temp  left join sbrands on fuels_temp.id_brand=sbrands._id left join sazs on fuels_temp.id_azs=sazs._id WHERE fuels_temp._id = " + id_consum;
        recordCursor = db.rawQuery(sql, null);
        if (recordCursor != null && (recordCursor.getCount() > 0)) {
            recordCursor.moveToFirst();
            String date_detail = dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_fuel")));
            String name_detail = recordCursor.getString(recordCursor.getColumnIndex("name"));

            txtDate.setText(Html.fromHtml("<b>" + date_detail + "</b>"));
            txtName.setText(Html.fromHtml("<b>" + name_detail + "</b>"));
            Float consum100_detail = recordCursor.getFloat(recordCursor.getColumnIndex("consum_fact"));
            txtConsum100.setText(Html.fromHtml("Расход: <b>" + String.format(Locale.ENGLISH, "%.2f", consum100_detail) + "</b> <small>" + this.getResources().getString(R.string.rs_ei_volume_per_distance) + "</small>"));
            Float volume_detail = recordCursor.getFloat(recordCursor.getColumnIndex("v_fuel"));
            txtVolume.setText(Html.fromHtml("Заправлено: <b>" + String.format("%,d", volume_detail.intValue()) + "</b> <small>" + this.getResources().getString(R.string.rs_ei_volume) + "</small>"));
            Integer probeg_detail = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
            txtProbeg.setText(Html.fromHtml("Пройдено: <b>" + String.format("%,d", probeg_detail) + "</b> <small>" + this.getResources().getString(R.string.rs_ei_distance) + "</small>"));
            Float cost_detail = recordCursor.getFloat(recordCursor.getColumnIndex("cost"));
            txtCost.setText(Html.fromHtml("Сумма: <b>" + String.format("%,d", cost_detail.intValue()) + "</b> <small>" + this.getResources().getString(R.string.rs_ei_currency) + "</small>"));
            Float price_detail = recordCursor.getFloat(recordCursor.getColumnIndex("price"));
            txtPrice.setText(Html.fromHtml("Цена: <b>" + String.format(Locale.ENGLISH, "%.2f", price_detail) + "</b> <small>" + this.getResources().getString(R.string.rs_ei_currency_per_volume) + "</small>"));
            Float costKm_detail = min_val;
            // Same rule as the list: no distance leaves cost per km at zero.
            if (probeg_detail > 0) {
                costKm_detail = cost_detail / probeg_detail;
            }
            txtCostKm.setText(Html.fromHtml("Стоимость км: <b>" + String.format(Locale.ENGLISH, "%.2f", costKm_detail) + "</b> <small>" + this.getResources().getString(R.string.rs_ei_currency_per_distance) + "</small>"));
        }
        recordCursor.close();


        // A null listener on the OK button just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("")
                .setView(ll)
                .setPositiveButton(this.getResources().getString(R.string.rs_ok), null)
                .show();
    }


    /**
     * Adds one table row per entry, with the first row in bold as a header; only the first three
     * columns are shown. The middle column is left-aligned and cut with an ellipsis, the others
     * right-aligned.
     */
    protected void PopulateMainTable(ArrayList<String[]> fieldsList){
        contentTable.setBackgroundResource(R.color.tableBorder);
        TableLayout.LayoutParams ll = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setMargins(0, 0, 0, 0);
        for (int i = 0; i < fieldsList.size(); i++) {
            TableRow tr = new TableRow(this);
            tr.setBackgroundResource(R.drawable.cell_shape);
            tr.setLayoutParams(ll);
            for (int j = 0; j < 3; j++) {
                TextView tv = new TextView( this);
                tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                if (i==0) {
                    tv.setTypeface(font, Typeface.BOLD);
                } else {
                    tv.setTypeface(font, Typeface.NORMAL);
                }
                if (j==1) {
                    tv.setGravity(Gravity.LEFT);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    tv.setGravity(Gravity.RIGHT);
                }
                tv.setPadding(20, 5, 20, 5);
                tv.setText(fieldsList.get(i)[j]);
                tv.setMaxLines(2);
                tv.setTextColor(this.getResources().getColor(R.color.textBlack));
                tr.addView(tv);
            }
            contentTable.addView(tr);
        }
    }

    public void selectCar(){
        // indexOf returns -1 for an unknown or unset car, which leaves no item preselected.
        int car_checked = aCarId.indexOf(String.valueOf(id_car));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.rs_select_car));
        builder.setSingleChoiceItems(aCar.toArray(new String[aCar.size()]), car_checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor ed;
                ed = prefs.edit();
                // The chosen id is stored as a string in aCarId, so it is parsed back to an
                // Integer here.
                clearCarPrefs(ed, Integer.valueOf(aCarId.get(which).toString()));
                ed.commit();
                dialog.dismiss();
                // Recreating reruns onCreate, which reads the newly committed car from
                // preferences; commit() finishes writing before that.
                recreate();
            }
        });
        builder.setNegativeButton(this.getResources().getString(R.string.rs_cancel), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void periodDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(aPeriods.toArray(new String[aPeriods.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor ed;
                ed = prefs.edit();
                // Stores the period id, not its label, so InitializeInitialData can match it
                // whatever the display language.
                ed.putString("stat_fuels_consums100_period", aPeriodsId.get(which).toString());
                ed.commit();
                recreate();
            }
        });
        AlertDialog alert = builder.create();
        ListView listView = alert.getListView();
        Drawable d = new ColorDrawable(getResources().getColor(R.color.tableBorder));
        listView.setDivider(d);
        listView.setDividerHeight(2);
        alert.show();
    }


    public void groupingToggle () {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed;
        ed = prefs.edit();
        // Flips relative to the value loaded at creation, which matches the checkbox because every
        // change recreates the activity.
        if (stat_fuels_consums100_grouping.equals("1")) {
            ed.putString("stat_fuels_consums100_grouping", "0");
        } else {
            ed.putString("stat_fuels_consums100_grouping", "1");
        }
        ed.commit();
        recreate();
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; otherwise it starts MainActivity instead of finishing
        // this screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only item id 1 is added here; the ids 2 to 6 checked below are never added by this
        // method.
        menu.add(Menu.NONE, 1, 1, this.getResources().getString(R.string.rs_select_car));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_back) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            return true;
        } else if (id == 1) {
            selectCar();
            return true;
        } else if (id == 2) {
            // Passes the current car's id string from the car list to the fuel statistics screen.
            Integer position = aCarId.indexOf(String.valueOf(id_car));
            startActivity(StatFuelsActivity.newIntent(getApplicationContext(), aCarId.get(position).toString(), "MainActivity"));
        } else if (id == 3) {
            startActivity(new Intent(getApplicationContext(), StatConsumsGroupsActivity.class));
        } else if (id == 4) {
            startActivity(new Intent(getApplicationContext(), StatConsumsContractorsActivity.class));
        } else if (id == 5) {
            startActivity(StatConsumsMonthActivity.newIntent(getApplicationContext(), Integer.toString(id_car), "MainActivity"));
        } else if (id == 6) {
            startActivity(StatConsumsMonthGraphActivity.newIntent(getApplicationContext(), Integer.toString(id_car), "MainActivity"));
        }
        // Ids 2 to 6 start their screen and still fall through to the superclass, unlike ids 1 and
        // action_back, which return true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Nav nav = new Nav();
        // Exit closes every activity in the task; all other items are routed through Nav with this
        // activity as context.
        if (id == R.id.nav_exit) {
            finishAffinity();
        } else {
            nav.navigationItemSelected(id, this);
        }
        return true;
    }
}
