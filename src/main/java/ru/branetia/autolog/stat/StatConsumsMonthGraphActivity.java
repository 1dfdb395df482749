/*
 * Draws a bar chart of one car's costs per month or per year, summing fuel fills and other
 * expenses read from the local SQLite database. onCreate loads the car list and picks the car from
 * the intent extra or the saved "id_car" preference. It then builds the group and period spinners
 * from saved preferences and calls initializeInitialData, which fills the index-aligned lists aMY,
 * aMonth and aConsum, before drawChart renders them. A spinner change or car choice saves the
 * value and starts this activity again, so every filter change rebuilds the screen from
 * preferences; a long press on a bar opens dialogConsumMonth with that period's costs by group.
 */
package ru.branetia.autolog.stat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

public class StatConsumsMonthGraphActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Intent extra holding the car id as a string; onCreate calls isEmpty on it, so callers must
     * pass a non-null value.
     */
    public static String EXTRA_CAR_FILTER = "ru.branetia.autolog.car_filter";
    public static final String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";
    ArrayAdapter<String> adapterGroupFilter, adapterPeriod;
    Spinner groupFilterBox, periodFilterBox;
    TextView text_titleBox;
    /**
     * Car names, index-aligned with aCarId, which holds the matching ids as strings.
     */
    List<String> aCar = new ArrayList<String>();
    Cursor recordCursor;
    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    ArrayList aCarId = new ArrayList();
    /**
     * Car id 1 is treated as "no car chosen": the car query skips _id 1, and a filter of 1 opens
     * selectCar.
     */
    Integer id_car = 1;
    String car_filter;
    String ret_to;
    String name_car = "";
    /**
     * aMonth holds the bar labels, aMY the period keys such as "2023/05" (or a bare year), and
     * aConsum the integer sums; all three share one index per bar.
     */
    ArrayList aMonth = new ArrayList();
    ArrayList aMY = new ArrayList();
    ArrayList aConsum = new ArrayList();

    /**
     * Start at opposite extremes so the first row read replaces both.
     */
    Integer consumMin = 1000000000;
    Integer consumMax = 0;
    /**
     * Group labels and ids, index-aligned; id "1" means every kind of cost and "f" means fuel
     * fills only.
     */
    ArrayList aGroup = new ArrayList();
    ArrayList aGroupId = new ArrayList();
    String groupFilter = "1";
    /**
     * Set to 1 so the first onItemSelected call, which fires on the initial layout, is swallowed
     * instead of restarting the activity.
     */
    Integer isInitGroupFilterBox = 1;

    /**
     * Period codes saved in preferences; aPeriodId lists them in the same order as the aPeriod
     * labels, so a spinner position maps to a code.
     */
    final String PERIOD_MONTH_LAST = "0";
    final String PERIOD_Year = "1";
    final String PERIOD_MONTH = "2";
    ArrayList aPeriod;
    ArrayList aPeriodId = new ArrayList<String>(Arrays.asList(PERIOD_MONTH_LAST, PERIOD_Year, PERIOD_MONTH));
    String periodFilter = PERIOD_MONTH_LAST;
    Integer isInitPeriodFilterBox = 1;

    /**
     * Short month names
     */
    private String[] mMonth;

    /**
     * Builds the intent used both from other screens and to restart this one after a filter or car
     * change.
     */
    public static Intent newIntent(Context packageContext, String car_filter, String ret_to) {
        Intent intent = new Intent(packageContext, StatConsumsMonthGraphActivity.class);
        intent.putExtra(EXTRA_CAR_FILTER, car_filter);
        intent.putExtra(EXTRA_RET_TO, ret_to);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_consums_month_graph);
        setTitle(getResources().getString(R.string.rs_consums_in_graph));

        // The label order must match aPeriodId, since spinner positions are mapped through both
        // lists.
        aPeriod = new ArrayList<String>(Arrays.asList(getResources().getString(R.string.rs_per_12month), getResources().getString(R.string.rs_per_year), getResources().getString(R.string.rs_per_month)));

        mMonth = getResources().getStringArray(R.array.ra_month_short);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Drawer item 1 gets an image and, further down, the chosen car's name as its title.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);

        navigationView.setNavigationItemSelectedListener(this);

        text_titleBox = (TextView) findViewById(R.id.text_title);

        sqlHelper = new DatabaseHelper(getApplicationContext());

        db = sqlHelper.getWritableDatabase();

        car_filter = getIntent().getStringExtra(EXTRA_CAR_FILTER);
        ret_to = getIntent().getStringExtra(EXTRA_RET_TO);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        // Restores the last group and period choices; the defaults apply on first use.
        groupFilter = prefs.getString("stat_consum_month_group_filter", groupFilter);
        periodFilter = prefs.getString("stat_consum_month_graph_period_filter", periodFilter);

        // Loads every car except id 1 into the parallel aCar and aCarId lists used by the title
        // and selectCar.
        recordCursor = db.rawQuery("SELECT _id, name FROM scars WHERE _id > 1 ORDER BY name", null);

        if (recordCursor != null && recordCursor.getCount() > 0) {

            recordCursor.moveToFirst();

            while (!recordCursor.isAfterLast()) {

                aCar.add(recordCursor.getString(recordCursor.getColumnIndex("name")));
                aCarId.add(recordCursor.getString(recordCursor.getColumnIndex("_id")));
                recordCursor.moveToNext();

            }

        }

        recordCursor.close();

        // A car id in the intent other than 1 wins; otherwise the saved "id_car" preference is
        // used.
        if ((!car_filter.isEmpty()) && (getIntFromString(car_filter) != 1)) {

            name_car = aCar.get(aCarId.indexOf(String.valueOf(car_filter)));
            text_titleBox.setText(name_car);
            navigationView.getMenu().getItem(1).setTitle(name_car);

        } else {

            id_car = prefs.getInt("id_car", id_car);
            car_filter = String.valueOf(id_car);

            if (id_car == 1) {
                // With no car saved, the chooser opens, but onCreate keeps running and builds the
                // chart with car filter "1" behind the dialog.
                selectCar();
            } else {

                name_car = aCar.get(aCarId.indexOf(String.valueOf(car_filter)));
                text_titleBox.setText(name_car);
                navigationView.getMenu().getItem(1).setTitle(name_car);

            }

        }

        // группфильтр, 1-е значение - всё (любой тип)
        getGroupList();

        groupFilterBox = (Spinner) findViewById(R.id.group);
        adapterGroupFilter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aGroup);

        adapterGroupFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupFilterBox.setAdapter(adapterGroupFilter);
        // Selects the saved group by looking up its id in aGroupId.
        groupFilterBox.setSelection(aGroupId.indexOf(groupFilter));
        groupFilterBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                if (isInitGroupFilterBox == 0) {

                    // Maps the spinner position back to the group id through aGroupId.
                    groupFilter = (String) aGroupId.get(groupFilterBox.getSelectedItemPosition());

                    Intent intent = newIntent(StatConsumsMonthGraphActivity.this, car_filter, ret_to);

                    SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

                    SharedPreferences.Editor editorPref = prefs.edit();

                    editorPref.putString("stat_consum_month_group_filter", groupFilter);
                    // commit writes synchronously, so the new instance started next reads the
                    // updated filter in onCreate.
                    editorPref.commit();

                    startActivity(intent);

                } else {

                    isInitGroupFilterBox = 0;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.

            }
        });

        periodFilterBox = (Spinner) findViewById(R.id.period);
        adapterPeriod = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aPeriod);

        adapterPeriod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodFilterBox.setAdapter(adapterPeriod);
        periodFilterBox.setSelection(aPeriodId.indexOf(periodFilter));
        periodFilterBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                if (isInitPeriodFilterBox == 0) {

                    // Maps the position to a period code through aPeriodId; the new activity reads
                    // it from preferences.
                    periodFilter = (String) aPeriodId.get(periodFilterBox.getSelectedItemPosition());

                    SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

                    SharedPreferences.Editor editorPref = prefs.edit();

                    editorPref.putString("stat_consum_month_graph_period_filter", periodFilter);
                    editorPref.commit();

                    Intent intent = newIntent(StatConsumsMonthGraphActivity.this, car_filter, ret_to);

                    startActivity(intent);

                } else {

                    isInitPeriodFilterBox = 0;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.

            }
        });

        // Data must be loaded before drawChart, which reads the filled lists and the axis limits.
        initializeInitialData();

        drawChart();
    }

    /**
     * Loads the cost sums per period, filling gaps between months with zeros.
     */
    private void initializeInitialData() {

        // SQLite's substr with start 0 returns one character fewer than the given length, so 8
        // yields the 7-character "YYYY/MM" key and 5 yields the 4-character year.
        Integer periodFilterLength = 8;

        if (periodFilter.equals(PERIOD_Year)) {

            periodFilterLength = 5;

        }

        // Without a usable car filter, rows of car 1 are selected.
        String and_id_car = " AND a.id_car=1 ";
        if ((!car_filter.isEmpty()) && (!car_filter.equals("1"))) {

            and_id_car = " AND a.id_car=" + car_filter + " ";

        }

        String and_id_group_fuels = "";
        String and_id_group_consums = "";

        // "f" limits consums to id_group -1, leaving fuel fills as the data; any other id limits
        // consums to that group and limits fuels to _id -1; "1" adds no condition.
        if (groupFilter.equals("f")) {

            // сводные заправки
            and_id_group_consums = " AND a.id_group = -1 ";

        } else if (!groupFilter.equals("1")) {

            // сводные расходы
            and_id_group_consums = " AND a.id_group = " + groupFilter + " ";
            and_id_group_fuels = " AND a._id=-1 ";

        }

        // Per-period fuel sums over fills with cost above 1; the loop below reads only m_fuel,
        // y_fuel, s_cost and my_fuel.
        String query_fuels = "SELECT\n" +
                "a._id, \n" +
                "SUBSTR(a.d_fuel,6, 2) AS m_fuel,\n" +
                "SUBSTR(a.d_fuel,0, 5) AS y_fuel,\n" +
                "SUM(a.cost) AS s_cost,\n" +
                "(\n" +
                "select \n" +
                "MIN( cast(probeg as numeric) )\n" +
                "from fuels b\n" +
                "where SUBSTR(b.d_fuel,0, \"+groupType+\")=SUBSTR(a.d_fuel,0, \"+groupType+\")\n" +
                "and b.probeg > 0 and b.id_car=a.id_car\n" +
                ") AS min_probeg_fuels,\n" +
                "(\n" +
                "select \n" +
                "MAX( cast(probeg as numeric) )\n" +
                "from fuels b\n" +
                "where SUBSTR(b.d_fuel,0, \"+groupType+\")=SUBSTR(a.d_fuel,0, \"+groupType+\")\n" +
                "and b.probeg > 0 and b.id_car=a.id_car \n" +
                ") AS max_probeg_fuels,\n" +
                "0 as min_probeg_consums,\n" +
                "0 as max_probeg_consums,\n" +
                "SUBSTR(a.d_fuel,0, " + periodFilterLength + ") AS my_fuel\n" +
                " from fuels a\n" +
                "WHERE cast(a.cost as numeric) > 1 " +
                and_id_group_fuels + and_id_car + "\n" +
                "GROUP BY my_fuel\n";

        // Same shape and column names as the fuel query, so both can be combined with UNION.
        String query_consums = "SELECT\n" +
                "a._id, \n" +
                "SUBSTR(a.d_consum,6, 2) AS m_fuel,\n" +
                "SUBSTR(a.d_consum,0, 5) AS y_fuel,\n" +
                "SUM(a.cost) AS s_cost,\n" +
                "0 as min_probeg_fuels,\n" +
                "0 as max_probeg_fuels,\n" +
                "(\n" +
                "select \n" +
                "MIN( cast(probeg as numeric) )\n" +
                "from consums b\n" +
                "where SUBSTR(b.d_consum,0, \"+groupType+\")=SUBSTR(a.d_consum,0, \"+groupType+\")\n" +
                "and b.probeg > 0 and b.id_car=a.id_car \n" +
                ") AS min_probeg_consums,\n" +
                "(\n" +
                "select \n" +
                "MAX( cast(probeg as numeric) )\n" +
                "from consums b\n" +
                "where SUBSTR(b.d_consum,0, \"+groupType+\")=SUBSTR(a.d_consum,0, \"+groupType+\")\n" +
                "and b.probeg > 0 and b.id_car=a.id_car \n" +
                ") AS max_probeg_consums,\n" +
                "SUBSTR(a.d_consum,0, " + periodFilterLength + ") AS my_fuel\n" +
                " from consums a\n" +
                "WHERE cast(a.cost as numeric) > 1 " +
                and_id_group_consums + and_id_car + "\n" +
                "GROUP BY my_fuel\n";

        String query = query_fuels + "UNION\n" + query_consums;

        // Adds the fuel and expense sums of each period together and sorts by key; "YYYY/MM"
        // strings sort in time order, which the gap filling relies on.
        query = "SELECT\n" +
                " _id, \n" +
                "m_fuel,\n" +
                "y_fuel,\n" +
                "SUM(s_cost) AS s_cost,\n" +
                "SUM(min_probeg_fuels) AS min_probeg_fuels,\n" +
                "SUM(max_probeg_fuels) AS max_probeg_fuels,\n" +
                "SUM(min_probeg_consums) AS min_probeg_consums,\n" +
                "SUM(max_probeg_consums) AS max_probeg_consums,\n" +
                "my_fuel\n" +
                "FROM (" + query + ") GROUP BY my_fuel ORDER BY my_fuel ASC";

        Cursor cursor = db.rawQuery(query, null);
        // With no rows the lists stay empty and the chart has no bars.
        if (cursor.moveToFirst()) {

            do {

                // Gaps are filled only for month keys, since year keys are not stepped here.
                if ((aMY.size() > 0) && (!periodFilter.equals(PERIOD_Year))) {

                    String nextMY = "";

                    do {

                        String lastAdded = aMY.get(aMY.size() - 1).toString();

                        // Reads year and month from the last key, e.g. "2023/12" gives y=2023 and
                        // m=12.
                        Integer y = getIntFromString(lastAdded.substring(0, 4));
                        Integer m = getIntFromString(lastAdded.substring(5, 7));

                        Integer nextMm = 1;
                        Integer nextMy = y;

                        // Steps one month ahead, rolling December to January: "2023/12" becomes
                        // "2024/01".
                        if (m < 12) {

                            nextMm = m + 1;

                        } else {

                            nextMm = 1;
                            nextMy = y + 1;

                        }

                        nextMY = nextMy.toString() + "/" + String.format("%02d", nextMm);

                        // Stops once the next month is the row's own key. Example: last key
                        // "2023/10" and row "2024/01" add zero bars for "2023/11" and "2023/12".
                        if (nextMY.equals(cursor.getString(cursor.getColumnIndex("my_fuel")))) {

                            break;

                        }

                        aMY.add(nextMY);
                        aMonth.add(mMonth[nextMm - 1] + "\n" + nextMy);
                        // A zero bar exists, so the minimum drops to 0.
                        consumMin = 0;
                        aConsum.add(0);

                    } while (!nextMY.equals(cursor.getString(cursor.getColumnIndex("my_fuel"))));

                }


                aMY.add(cursor.getString(cursor.getColumnIndex("my_fuel")));

                // Zero-based month index into the short month names.
                Integer mFuel = getIntFromString(cursor.getString(cursor.getColumnIndex("m_fuel"))) - 1;

                String yFuel = cursor.getString(cursor.getColumnIndex("y_fuel"));

                if (!periodFilter.equals(PERIOD_Year)) {

                    // Month labels are two lines, e.g. month name over year; year mode shows only
                    // the year.
                    aMonth.add(mMonth[mFuel] + "\n" + yFuel);

                } else {

                    aMonth.add(yFuel);

                }

                // The summed cost is truncated to a whole number for the bar height.
                Integer consum = (int) cursor.getFloat(cursor.getColumnIndexOrThrow("s_cost"));

                if (consum < consumMin) {

                    consumMin = consum;

                }

                if (consum > consumMax) {

                    consumMax = consum;

                }

                aConsum.add(consum);

            } while (cursor.moveToNext());

        }

        consumMin = (int) (consumMin * 0.5F);
        // The Y axis always starts at 0.
        consumMin = 0;

        // In month modes a maximum above 100000 is capped at 100000; otherwise 10% headroom is
        // added, e.g. 5000 becomes 5500.
        if ((consumMax > 100000) && !periodFilter.equals(PERIOD_Year)) {

            consumMax = 100000;

        } else {

            consumMax = (int) (consumMax * 1.1F);

        }

        // если добавлено больше 12 месяцев, стираем все кроме 12 значений
        if ((aMY.size() > 12) && (periodFilter.equals(PERIOD_MONTH_LAST))) {

            Integer cntRemove = aMY.size() - 12;
            Integer i;

            for (i = 0; i < cntRemove; i++) {

                aMY.remove(0);
                aMonth.remove(0);
                aConsum.remove(0);

            }

        }

    }

    /**
     * Builds the bar chart of costs and adds it to the chart container.
     */
    private void drawChart() {

        // Each bar's x value is its list index, which is how a long press maps back to aMonth and
        // aMY.
        XYSeries consumSeries = new XYSeries("consum");

        Integer i;
        for (i = 0; i < aConsum.size(); i++) {

            // Every aConsum element is an Integer, both the zero bars and the truncated sums, so
            // this cast holds.
            consumSeries.add(i, (double) (Integer) aConsum.get(i));

        }

        XYMultipleSeriesDataset szValueDataset = new XYMultipleSeriesDataset();
        szValueDataset.addSeries(consumSeries);

        XYSeriesRenderer currentRendererValue = new XYSeriesRenderer();
        currentRendererValue.setColor(Color.BLUE);
        currentRendererValue.setFillPoints(true);
        currentRendererValue.setLineWidth(2.0f);
        currentRendererValue.setDisplayChartValues(true);
        currentRendererValue.setChartValuesTextSize(24);

        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();

        // Hides the numeric x labels so only the text labels added below appear.
        multiRenderer.setXLabels(0);
        multiRenderer.setZoomButtonsVisible(false);
        multiRenderer.setZoomEnabled(false, false);

        multiRenderer.setMargins(new int[]{40, 100, 40, 20});

        multiRenderer.setBarSpacing(0.5);

        multiRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        multiRenderer.setApplyBackgroundColor(true);
        multiRenderer.setBackgroundColor(Color.WHITE);
        multiRenderer.setMarginsColor(Color.WHITE);
        multiRenderer.setAxisTitleTextSize(24);
        multiRenderer.setLabelsTextSize(24);
        multiRenderer.setShowLegend(false);
        multiRenderer.setAxesColor(Color.BLACK);
        multiRenderer.setLabelsColor(Color.BLACK);
        multiRenderer.setXLabelsColor(Color.BLACK);
        multiRenderer.setYLabelsColor(0, Color.BLACK);

        multiRenderer.setYAxisMin(consumMin);
        multiRenderer.setYAxisMax(consumMax);
        // Shows about eight bars at a time; the rest lie beyond and are reached within the pan
        // limits set at the end.
        multiRenderer.setXAxisMin(-0.5);
        multiRenderer.setXAxisMax(7);

        for (i = 0; i < aConsum.size(); i++) {

            multiRenderer.addXTextLabel(i, aMonth.get(i).toString());

        }

        multiRenderer.addSeriesRenderer(currentRendererValue);

        // Getting a reference to the chart container of this layout
        LinearLayout chartContainer = (LinearLayout) findViewById(R.id.chart_container);

        // Creating the bar chart view
        View bChart = ChartFactory.getBarChartView(getBaseContext(), szValueDataset, multiRenderer, BarChart.Type.DEFAULT);

        // Enables point selection, which the long-press handler uses through
        // getCurrentSeriesAndPoint.
        multiRenderer.setClickEnabled(true);

        bChart.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                SeriesSelection seriesSelection = ((GraphicalView) v).getCurrentSeriesAndPoint();

                if (seriesSelection != null) {

                    // The x value is the bar index, used to pick the label and period key of that
                    // bar.
                    Integer xVal = (int) seriesSelection.getXValue();

                    StatConsumsMonthGraphActivity.this.dialogConsumMonth(StatConsumsMonthGraphActivity.this.aMonth.get(xVal).toString(), StatConsumsMonthGraphActivity.this.aMY.get(xVal).toString());

                }

                // Returning false leaves the event unconsumed.
                return false;
            }
        });

        // Horizontal panning runs from just before the first bar to a little past the last;
        // vertical panning stays within the axis range.
        multiRenderer.setPanLimits(new double[]{-0.5, aConsum.size() + 1.5, consumMin, consumMax});

        //  adding the View to the linear layout
        chartContainer.addView(bChart);

    }

    /**
     * Shows the costs of the selected period broken down by group.
     */
    public void dialogConsumMonth(String s, String MYDate) {

        Integer periodFilterLength = 8;

        Float sumCost = 0.0F, costValue;

        if (periodFilter.equals(PERIOD_Year)) {
            periodFilterLength = 5;
        }

        // The two-line bar label becomes one line for the dialog title.
        s = s.replaceAll("\\n", " ");

        String where = " WHERE id_car=" + car_filter + " ";
        // The same substr length as the chart query, so MYDate matches the stored dates of that
        // period.
        String andPeriod_fuels = " AND substr(d_fuel,0, " + periodFilterLength + ")=\"" + MYDate + "\"";
        String andPeriod_consums = " AND substr(d_consum,0, " + periodFilterLength + ")=\"" + MYDate + "\"";

        // Fuel costs appear as one row named by a string resource, other costs one row per group
        // named through the LEFT JOIN; ORDER BY 3 sorts every row by sum, largest first.
        String query = "SELECT\n" +
                "fuels._id as _id,\n" +
                "\"" + getResources().getString(R.string.rs_stat_group_fuel) + "\"" + " as group_name,\n" +
                "SUM(fuels.cost) AS s_cost\n" +
                "FROM fuels\n" +
                where + " AND cast(fuels.cost as numeric) > 0 \n" +
                andPeriod_fuels + "\n" +
                "GROUP BY fuels.id_car\n" +
                "\n" +
                "UNION\n" +
                "\n" +
                "SELECT\n" +
                "consums._id as _id,\n" +
                "sconsum_groups.name as group_name,\n" +
                "SUM(consums.cost) AS s_cost\n" +
                "FROM consums\n" +
                "LEFT JOIN sconsum_groups ON consums.id_group=sconsum_groups._id\n" +
                where + " AND cast(cost as numeric) > 0\n" +
                andPeriod_consums + "\n" +
                "GROUP BY consums.id_group\n" +
                "\n" +
                "ORDER BY 3 DESC\n";

        recordCursor = db.rawQuery(query, null);

        ArrayList<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        if (recordCursor != null && recordCursor.getCount() > 0) {

            // first of all we select our record
            recordCursor.moveToFirst();
            map = new HashMap<String, String>();

            while (!recordCursor.isAfterLast()) {

                costValue = recordCursor.getFloat(recordCursor.getColumnIndexOrThrow("s_cost"));

                // The running total for the final row adds the same values that are shown, before
                // rounding.
                sumCost += costValue;

                map = new HashMap<String, String>();
                map.put(ListViewAdapterConstants.FIRST_COLUMN, recordCursor.getString(recordCursor.getColumnIndex("group_name")));
                // Shown rounded to whole units; Locale.ENGLISH keeps the digits ASCII whatever the
                // device locale.
                map.put(ListViewAdapterConstants.SECOND_COLUMN, String.format(Locale.ENGLISH, "%.0f", costValue));

                fillMaps.add(map);

                recordCursor.moveToNext();

            }

        }

        recordCursor.close();

        // The total row is always added last, showing 0 when the period has no rows.
        map = new HashMap<String, String>();
        map.put(ListViewAdapterConstants.FIRST_COLUMN, getResources().getString(R.string.rs_total));
        map.put(ListViewAdapterConstants.SECOND_COLUMN, String.format(Locale.ENGLISH, "%.0f", sumCost));

        fillMaps.add(map);

        ListViewAdapter listadapter;
        listadapter = new ListViewAdapter(this, fillMaps);

        // выводим в ListView
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(" " + getResources().getString(R.string.rs_consums_for) + s);

        // A null listener leaves taps on the rows without action.
        builder.setAdapter(listadapter, null);

        AlertDialog dialog = builder.create();

        ListView lv = dialog.getListView();

        // The list view is taken from the created dialog so its divider can be styled before
        // showing.
        lv.setDivider(new ColorDrawable(getResources().getColor(R.color.tableBorder)));
        lv.setDividerHeight(2);
        dialog.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the car selection item.
        menu.add(0, 1, 1, getResources().getString(R.string.rs_select_car));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        Intent intent;

        // The back action and ids 2 to 6 start other screens; ids 2 to 6 also fall through to the
        // superclass call.
        if (id == R.id.action_back) {

            intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);

            return true;

        } else if (id == 1) {

            selectCar();

            return true;

        } else if (id == 2) {

            intent = StatFuelsActivity.newIntent(getApplicationContext(), car_filter, "MainActivity");

            startActivity(intent);

        } else if (id == 3) {

            intent = new Intent(getApplicationContext(), StatFuelsBrandsActivity.class);

            startActivity(intent);

        } else if (id == 4) {

            intent = new Intent(getApplicationContext(), StatConsumsGroupsActivity.class);

            startActivity(intent);

        } else if (id == 5) {

            intent = new Intent(getApplicationContext(), StatConsumsContractorsActivity.class);

            startActivity(intent);

        } else if (id == 6) {

            // Passes id_car, which onCreate sets only when the car came from preferences.
            intent = StatConsumsMonthActivity.newIntent(getApplicationContext(), Integer.toString(id_car), "MainActivity");

            startActivity(intent);

        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // An open drawer is closed first; otherwise back starts MainActivity instead of the
        // default back behaviour.
        if (drawer.isDrawerOpen(GravityCompat.START)) {

            drawer.closeDrawer(GravityCompat.START);

        } else {

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);

        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        Nav nav = new Nav();

        if (id == R.id.nav_exit) {

            // Exit finishes every activity in the task; other items go to Nav.
            finishAffinity();
            return true;

        }

        nav.navigationItemSelected(id, StatConsumsMonthGraphActivity.this);

        return true;

    }

    /**
     * Shows the car selection dialog and reopens the screen for the chosen car.
     */
    public void selectCar() {

        // Index of the current car to pre-check; -1 when the filter is not in the list leaves no
        // item checked.
        final Integer id = aCarId.indexOf(car_filter);

        AlertDialog.Builder build = new AlertDialog.Builder(this);

        build.setTitle(getResources().getString(R.string.rs_select_car));

        build.setSingleChoiceItems(aCar.toArray(new String[aCar.size()]), id, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

                SharedPreferences.Editor editorPref = prefs.edit();
                clearCarPrefs(editorPref, Integer.valueOf((String) aCarId.get(which)));

                // Group ids depend on the car, so the filter goes back to "all".
                editorPref.putString("stat_consum_month_group_filter", "1");
                editorPref.commit();

                Intent intent = newIntent(StatConsumsMonthGraphActivity.this, (String) aCarId.get(which), ret_to);

                startActivity(intent);

            }
        });

        build.setNegativeButton(getResources().getString(R.string.rs_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Without a real car this screen has nothing to show, so cancelling goes to the
                // main screen; with a car the dialog just closes.
                if (car_filter.isEmpty() || car_filter.equals("1")) {

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);

                }

            }
        });

        build.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                // Backing out of the dialog follows the same rule as the cancel button.
                if (car_filter.isEmpty() || car_filter.equals("1")) {

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);

                }

            }
        });

        AlertDialog alert = build.create();

        alert.show();

    }

    /**
     * Fills the group filter with "all", the fuel entry and the car's cost groups.
     */
    public void getGroupList() {

        aGroup.add(getResources().getString(R.string.rs_consums_all));
        aGroupId.add("1");

        // The ORDER BY applies to the whole UNION, so the fuel entry is sorted by name among the
        // groups.
        String query = "SELECT sconsum_groups._id as _id, sconsum_groups.name as name FROM sconsum_groups INNER JOIN consums ON  sconsum_groups._id=consums.id_group" +
                " WHERE sconsum_groups._id > 1 AND consums.id_car=" + car_filter + "\n"
                + "GROUP BY sconsum_groups._id UNION\n" +
                "SELECT \"f\" as _id, \"" + getResources().getString(R.string.rs_fuels) + "\" as name\n" +
                "ORDER BY name";

        Cursor cursor = db.rawQuery(query, null);

        if ((cursor != null) && (cursor.getCount() > 0)) {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                aGroup.add(cursor.getString(cursor.getColumnIndex("name")));
                // Ids are read as strings so they match groupFilter as restored from preferences.
                aGroupId.add(cursor.getString(cursor.getColumnIndex("_id")));
                cursor.moveToNext();

            }

        }

        // Closing the cursor
        cursor.close();

    }

}
