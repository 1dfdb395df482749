/*
 * Robolectric tests that drive each statistics report the way a user reaches it. Each test writes
 * fuel, expense, oil or income rows straight into the app database, opens the home screen, taps
 * the statistics button and picks an item in the chooser dialog. It then builds the report
 * activity from the intent that was started. Assertions read the text of table rows, bound
 * RecyclerView items, list dialogs, toasts and chart highlights. When a screen restarts itself
 * after a setting changes, the test builds a new activity from the intent it starts. All helpers
 * share the database handle opened in setUp.
 */
package ru.branetia.autolog.stat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;
import ru.branetia.autolog.fuels.FuelsActivity;
import ru.branetia.autolog.incomes.IncomesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nine reports of the report chooser, opened as a user does, on records made for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class StatTest {

    /**
     * Application context from Robolectric, used for string resources and for the shared
     * preferences that hold the chosen car id.
     */
    private Context ctx;
    /**
     * Writable handle on the app database. The tests use car 2, fuel brands 4 and 8, expense
     * groups 4, 6 and 7 and contractor 1 without inserting them, so they depend on the rows the
     * helper creates.
     */
    private SQLiteDatabase db;

    /**
     * Runs before each test. Robolectric gives every test a fresh application, so the database and
     * preferences start over each time.
     */
    @Before
    public void setUp() {
        // Registers Picasso's content provider under the authority string the app uses, so screens
        // that load images through Picasso can start in the test environment.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ru.branetia.autolog.com.squareup.picasso");
        ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(ctx).getWritableDatabase();
    }

    // ---- records ----

    private void fuel(String date, int brand, String tFuel, int litres, double price, int probeg, String consum) {
        // Inserts one fill for car 2 at a fixed time of day. Volume, price and cost are stored as
        // text with two decimals in the English locale, so the decimal separator is a dot whatever
        // the default locale. Cost is litres times price, e.g. 40 × 55 gives "2200.00". An empty
        // consum is used for a first fill, which has no earlier reading to measure from.
        ContentValues cv = new ContentValues();
        cv.put("id_car", 2);
        cv.put("d_fuel", date + " 10:00");
        cv.put("id_brand", brand);
        cv.put("t_fuel", tFuel);
        cv.put("v_fuel", String.format(Locale.ENGLISH, "%.2f", (double) litres));
        cv.put("price", String.format(Locale.ENGLISH, "%.2f", price));
        cv.put("cost", String.format(Locale.ENGLISH, "%.2f", litres * price));
        cv.put("probeg", probeg);
        cv.put("consum_fact", consum);
        db.insert("fuels", null, cv);
    }

    /** Three fills: Лукойл 2000, Shell 2200 (8.00 l/100 since the first), Лукойл 2040 (7.00 since the second). */
    private void threeFills() {
        // The costs come to 2000, 2200 and 2040, 6240 in all, with brand 4 at 4040; the readings
        // are 500 km apart.
        fuel("2024/01/10", 4, "АИ-95", 40, 50, 10000, "");
        fuel("2024/01/20", 8, "АИ-95", 40, 55, 10500, "8.00");
        fuel("2024/02/01", 4, "АИ-95", 40, 51, 11000, "7.00");
    }

    /**
     * Inserts one expense for car 2. Unlike fills, the date has no time part, and a zero reading
     * stands for an expense entered without mileage.
     */
    private void consum(String date, int group, int contractor, int cost, int probeg) {
        ContentValues cv = new ContentValues();
        cv.put("id_car", 2);
        cv.put("d_consum", date);
        cv.put("id_group", group);
        cv.put("id_contractor", contractor);
        cv.put("cost", cost);
        cv.put("probeg", probeg);
        db.insert("consums", null, cv);
    }

    /**
     * Inserts one oil operation for car 2 with its reading stored as text; one test later blanks
     * that text to model a change without mileage.
     */
    private void oil(String date, String operation, String vAdd, int probeg, String levelBegin, String levelEnd) {
        ContentValues cv = new ContentValues();
        cv.put("id_car", 2);
        cv.put("d_operation", date);
        cv.put("operation", operation);
        cv.put("v_add", vAdd);
        cv.put("probeg", String.valueOf(probeg));
        cv.put("level_begin", levelBegin);
        cv.put("level_end", levelEnd);
        db.insert("oils", null, cv);
    }

    // ---- the app's own ways in ----

    /** Home screen, stat button, report number which of the chooser: the report as the app starts it. */
    private <T extends Activity> ActivityController<T> report(int which, Class<T> cls) {
        // Goes through the real entry point so the chooser's item order is exercised; setup() runs
        // the home activity to the resumed state before the button is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.stat).performClick();
        Intent intent = choose(main, which);
        // Fails early, before any report assertion runs, when the chooser item at that position
        // starts a different report than expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * The latest dialog must be an AlertDialog list. Clicking an item view taken from its own
     * adapter fires the list's item click listener, and Robolectric captures the started activity
     * instead of launching it. Also used for other list dialogs, such as the period choice and the
     * car choice.
     */
    private Intent choose(Activity from, int which) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Runs the tasks posted to the main looper. This is needed after checkbox clicks, spinner
     * selections and dialog buttons whose work is posted rather than run at once.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Flattens a view tree depth-first into the texts of its TextViews, each followed by "|".
     * Check boxes, buttons and edit texts count too, since they are TextViews. An empty TextView
     * adds a lone "|", which is why one assertion collapses "||".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Returns one flattened string per child row of a table layout, so index 0 is the header row
     * and data rows start at index 1.
     */
    private static List<String> rows(Activity activity, int tableId) {
        TableLayout table = activity.findViewById(tableId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            rows.add(text(table.getChildAt(i)));
        }
        return rows;
    }

    /**
     * Depth-first search for the first view of the given type, the root included; returns null
     * when none matches.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Builds and binds a holder directly through the adapter, so an item can be read and clicked
     * without the RecyclerView laying out children. The raw adapter type needs the unchecked
     * suppression.
     */
    @SuppressWarnings("unchecked")
    private static View item(RecyclerView rv, int position) {
        RecyclerView.Adapter adapter = rv.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The lines of a list dialog built on ListViewAdapter, "name=sum|". */
    @SuppressWarnings("unchecked")
    private static String lines(Dialog dialog) {
        // Each adapter item is read as a map whose "First" key holds the label and whose "Second"
        // key holds the sum.
        ListAdapter adapter = ((AlertDialog) dialog).getListView().getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Map<String, String> map = (Map<String, String>) adapter.getItem(i);
            sb.append(map.get("First")).append('=').append(map.get("Second")).append('|');
        }
        return sb.toString();
    }

    /** A finger put down at (x, y) of the chart, then a long press or a tap there. */
    private static void touch(GraphicalView chart, float x, float y, boolean hold) {
        // The down and cancel events share one down time, so they form a single gesture; the
        // cancel ends it without a release event.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        chart.dispatchTouchEvent(down);
        if (hold) {
            chart.performLongClick();
        } else {
            chart.performClick();
        }
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, x, y, 0));
    }

    /** Centre-bottom of bar i on the app's bar charts (margins 40,100,40,20 and X axis -0.5..7). */
    private static void longPressBar(GraphicalView chart, int i) {
        // X maps the centre of bar i across the 7.5 axis units; bar 1 sits 1.5/7.5, one fifth, of
        // the way across the plot width from the left margin. Y is 2 pixels above the bottom
        // margin, so even a short bar is hit.
        float left = 100;
        float right = chart.getWidth() - 20;
        float x = left + (float) ((i + 0.5) / 7.5 * (right - left));
        touch(chart, x, chart.getHeight() - 40 - 2, true);
    }

    /**
     * Groups thousands with the default locale's separator, e.g. 6240 becomes "6,240" in an
     * English locale, so expected strings follow whatever locale the JVM runs with.
     */
    private static String money(int value) {
        return String.format("%,d", value);
    }

    // ---- the nine reports ----

    @Test
    public void fuelByMonthShowsMonthAndFuelTypeTotalsAndOpensTheFuelList() {
        // Two fills in one month and one in the next; the list shows the newest month first.
        fuel("2024/03/05", 4, "АИ-95", 40, 50, 10000, "");
        fuel("2024/03/20", 4, "АИ-95", 30, 52, 10500, "8.00");
        fuel("2024/04/02", 4, "АИ-95", 45, 54, 11000, "9.00");
        StatFuelsActivity activity = report(0, StatFuelsActivity.class).get();

        RecyclerView rv = activity.findViewById(R.id.recyclerview);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The later month has one fill, 45 × 54 = 2430, with consumption 9.00; replace collapses
        // the separators left by empty text views.
        assertEquals("апр|2024|2430 р. АИ-95|45 л. (1)|54.00 р./л|9.00|л/100|", text(item(rv, 0)).replace("||", "|"));
        View march = item(rv, 1);
        String text = text(march);
        // The earlier month sums 2000 + 1560 = 3560 for 70 litres over 500 km. The price shown is
        // 51.00, the mean of 50 and 52, not 3560 / 70.
        assertTrue(text, text.contains("мар|") && text.contains("500 км") && text.contains("3560 р. АИ-95")
                && text.contains("51.00 р./л") && text.contains("70 л. (2)") && text.contains("8.00"));

        // Tapping a month item must start the fill list screen.
        march.performClick();
        assertEquals(FuelsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stationsAndBrandsAreSortedByConsumptionWithTotalAndRegroupByStation() {
        threeFills();
        ActivityController<StatFuelsBrandsActivity> controller = report(1, StatFuelsBrandsActivity.class);
        List<String> rows = rows(controller.get(), R.id.contentTable);
        // Consumption and cost per km are credited to the fill that was burned. The brand 8 fill
        // is followed by 500 km and a 7.00 reading, so 2200 / 500 = 4.40. Brand 4's first fill is
        // followed by 8.00, so 2000 / 500 = 4.00. Rows are sorted by consumption, lowest first.
        assertEquals("Shell|7.00|55.00|40|500|" + money(2200) + "|4.40|", rows.get(1));
        assertEquals("Лукойл|8.00|50.00|40|500|" + money(2000) + "|4.00|", rows.get(2));
        // The total averages 7.00 and 8.00 to 7.50 and the prices to 52.50. It counts only the 80
        // litres and 1000 km that have a following reading, so the third fill's 2040 is left out:
        // 4200 / 1000 = 4.20.
        assertEquals("Итого|7.50|52.50|80|" + money(1000) + "|" + money(4200) + "|4.20|", rows.get(3));

        // Grouping by brand is on by default. Unticking it lists rows by station, and each row
        // label then carries a space after the brand name.
        assertTrue(((CheckBox) controller.get().findViewById(R.id.isGroup)).isChecked());
        controller.get().findViewById(R.id.isGroup).performClick();
        idle();
        rows = rows(controller.get(), R.id.contentTable);
        assertTrue(rows.get(1), rows.get(1).startsWith("Shell |7.00|"));
    }

    @Test
    public void consumptionBarLongPressOpensTheFillDetail() {
        threeFills();
        ActivityController<StatFuelsConsums100Activity> controller = report(2, StatFuelsConsums100Activity.class);
        // In this report the checkbox switches to the bar chart; idle lets the posted redraw
        // finish before the chart is read from its container.
        controller.get().findViewById(R.id.isGroup).performClick();   // bar chart
        idle();
        StatFuelsConsums100Activity activity = controller.get();
        GraphicalView chart = (GraphicalView) ((LinearLayout) activity.findViewById(R.id.chart_container)).getChildAt(0);

        // Bar 1 is the second fill, brand 8. Its detail shows the 7.00 consumption and the 500 km
        // measured at the next fill.
        longPressBar(chart, 1);
        String detail = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(detail, detail.contains("20/01/24|Shell |Расход: 7.00 л/100 км|Стоимость км: 4.40 руб./км|Цена: 55.00 руб./л|"
                + "Сумма: " + money(2200) + " руб.|Заправлено: 40 л.|Пройдено: 500 км|"));
    }

    @Test
    public void oilConsumptionPerChangeFollowsTheOilVolumeSetByTap() {
        // Two changes with a top-up between them: the first change ends at max and the second
        // begins at half.
        oil("2023/01/10", ctx.getString(R.string.rs_change), "", 10000, "min", "max");
        oil("2023/03/10", "Долив", "0.50", 12000, "", "");
        oil("2023/06/10", ctx.getString(R.string.rs_change), "", 15000, "1/2", "max");
        StatOilsActivity activity = report(3, StatOilsActivity.class).get();

        // Tapping the oil volume field opens an input dialog. Confirming 4 must save it on car 2's
        // row and restart the report.
        activity.findViewById(R.id.v_oil_range).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText("4");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Cursor c = db.rawQuery("SELECT v_oil_range FROM scars WHERE _id=2", null);
        c.moveToFirst();
        assertEquals(4.0, c.getDouble(0), 0.001);
        c.close();

        // The restarted report is built from the intent that saving the setting started.
        Intent again = shadowOf(activity).getNextStartedActivity();
        activity = Robolectric.buildActivity(StatOilsActivity.class, again).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recyclerview);
        // One item per change, newest first.
        assertEquals(2, rv.getAdapter().getItemCount());
        String last = text(item(rv, 0));
        // 4 l (max after the first change) - 2 l (1/2 before the second) + 0.5 l added, over 5000 km
        assertTrue(last, last.contains(String.format("%.2f", 0.5f) + " л. долито")
                && last.contains(String.format("%.2f", 0.5f) + " л/1000 км")
                && last.contains(money(5000) + " км") && last.contains("5 мес."));
        // The older change is shown with its date as day/month/year.
        assertTrue(text(item(rv, 1)).contains("10/01/23"));

        // without the first change's mileage no rate is taken over the whole odometer reading
        db.execSQL("UPDATE oils SET probeg='' WHERE d_operation='2023/01/10'");
        // Rebuilt from the same intent so the blanked reading is read again.
        rv = Robolectric.buildActivity(StatOilsActivity.class, again).setup().get().findViewById(R.id.recyclerview);
        assertFalse(text(item(rv, 0)), text(item(rv, 0)).contains("л/1000 км"));

        // a stored car that is no longer listed, as after restoring another backup
        ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit().putInt("id_car", 9).commit();
        // Car id 9 matches no listed car; the test only requires that building the report does not
        // throw.
        Robolectric.buildActivity(StatOilsActivity.class).setup();
    }

    @Test
    public void expensesByGroupListTotalsMileageAndPieSliceTap() {
        threeFills();
        consum("2024/01/15", 4, 1, 3000, 11200);
        consum("2024/01/16", 6, 1, 500, 0);
        consum("2024/01/17", 7, 1, 200, 0);
        StatConsumsGroupsActivity activity = report(4, StatConsumsGroupsActivity.class).get();

        List<String> rows = rows(activity, R.id.contentTable);
        // Fuel totals the three fills, 6240. Group 4 takes 3000 and group 7 takes 200; group 6's
        // 500 sits in row 3, which is not checked. That makes 9940 in all.
        assertEquals("Топливо|" + money(6240) + "|", rows.get(1));
        assertEquals("Ремонт|" + money(3000) + "|", rows.get(2));
        assertEquals("Стоянка|200|", rows.get(4));
        assertEquals("Итого|" + money(9940) + "|", rows.get(5));
        // Mileage runs from the first fill's 10000 to the highest reading, 11200, ignoring the
        // zero readings. 9940 / 1200 is about 8.28, shown as 8.
        assertEquals("Пробег: " + money(1200) + " км", ((TextView) activity.findViewById(R.id.info_probeg_delta)).getText().toString());
        assertEquals("Стоимость 1 км: 8 руб./км", ((TextView) activity.findViewById(R.id.info_rub_per_km)).getText().toString());

        // Fuel is the first slice, from 180 degrees (left) clockwise: a tap up-left of the centre hits it.
        GraphicalView chart = activity.mChartView;
        // The tap lands at 0.15 of the smaller side from the centre, at 200 degrees. With screen y
        // pointing down, both cosine and sine are negative there, so the point is left of and
        // above the centre. That is 20 degrees clockwise past the start of the first slice, which
        // spans about 63% of the circle (6240 of 9940).
        float r = Math.min(chart.getWidth(), chart.getHeight()) * 0.3f;
        double a = Math.toRadians(200);
        touch(chart, chart.getWidth() / 2f + (float) (r / 2 * Math.cos(a)), chart.getHeight() / 2f + (float) (r / 2 * Math.sin(a)), false);
        // Only the tapped slice may be highlighted, and a toast names its group and sum.
        assertTrue(activity.mRenderer.getSeriesRendererAt(0).isHighlighted());
        assertFalse(activity.mRenderer.getSeriesRendererAt(1).isHighlighted());
        assertEquals("Топливо " + money(6240) + "руб.", ShadowToast.getTextOfLatestToast());

        // without fills the mileage starts at the first expense's reading
        db.delete("fuels", null, null);
        // The remaining readings are 11200, 0, 0 and 11500; with the zeros skipped, the mileage is
        // 11500 − 11200 = 300.
        consum("2024/01/18", 7, 1, 100, 11500);
        activity = report(4, StatConsumsGroupsActivity.class).get();
        assertEquals("Пробег: 300 км", ((TextView) activity.findViewById(R.id.info_probeg_delta)).getText().toString());
    }

    @Test
    public void expensesByContractorListFuelBrandsAndContractorsSortedWithTotal() {
        threeFills();
        ContentValues cv = new ContentValues();
        cv.put("name", "СТО Гараж");
        // The new contractor's row id comes from the insert, so the expense points at it.
        long sto = db.insert("scontractors", null, cv);
        consum("2024/01/15", 4, (int) sto, 3000, 11200);
        StatConsumsContractorsActivity activity = report(5, StatConsumsContractorsActivity.class).get();

        List<String> rows = rows(activity, R.id.contentTable);
        // Fill brands and contractors are ranked together by sum, highest first: brand 4's two
        // fills (2000 + 2040 = 4040), the new contractor (3000), then brand 8 (2200), for 9240 in
        // all.
        assertEquals("Лукойл|" + money(4040) + "|", rows.get(1));
        assertEquals("СТО Гараж|" + money(3000) + "|", rows.get(2));
        assertEquals("Shell|" + money(2200) + "|", rows.get(3));
        assertEquals("Итого|" + money(9240) + "|", rows.get(4));
    }

    @Test
    public void costsByYearTableRowTapOpensTheGroupsOfThatYear() {
        threeFills();
        consum("2024/01/15", 4, 1, 3000, 11200);
        consum("2023/12/15", 6, 1, 500, 9800);
        oil("2024/03/15", "Долив", "0.5", 11100, "", "");   // the only record of March
        StatConsumsMonthActivity activity = report(6, StatConsumsMonthActivity.class).get();

        RecyclerView rv = activity.findViewById(R.id.recyclerview);
        // Two years: the later one and the earlier one holding only the 500 expense.
        assertEquals(2, rv.getAdapter().getItemCount());
        View year2024 = item(rv, 0);
        String text = text(year2024);
        // The later year has 6240 fuel + 3000 = 9240, shown in thousands. Its readings run
        // 10000..11200, 1200 km, shown as 1 thousand, and 9240 / 1200 = 7.70. The fuel share is
        // 6240 / 9240 = 67.5%, rounded to 68%. The oil top-up adds a reading but no cost.
        assertTrue(text, text.contains("2024|") && text.contains("9 тыс. р.") && text.contains("1 тыс. км")
                && text.contains("Стоимость 1 км: 7.70 руб.") && text.contains("Топливо (68%) 6 т.руб."));

        // Tapping a year opens a list dialog of its groups with a closing total; oil gets no line.
        year2024.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView()).startsWith(" Расходы за 2024|"));
        assertEquals("Топливо=6240|Ремонт=3000|Итого=9240|", lines(dialog));

        // by month: an oil-only month has one reading, so no distance and no cost per km
        ((Spinner) activity.findViewById(R.id.period)).setSelection(1);
        idle();
        // Changing the period restarts the activity, so a new one is built from the started
        // intent; item 0 is the newest month.
        activity = Robolectric.buildActivity(StatConsumsMonthActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        View march = item((RecyclerView) activity.findViewById(R.id.recyclerview), 0);
        assertTrue(text(march), text(march).startsWith("2024 мар|"));
        assertEquals("", ((TextView) march.findViewById(R.id.tvProbegDelta)).getText().toString());
        assertEquals(View.GONE, march.findViewById(R.id.tvCostOfOwnership).getVisibility());
    }

    @Test
    public void costsByMonthGraphBarLongPressOpensTheGroupsOfThatMonth() {
        threeFills();
        consum("2024/02/15", 4, 1, 3000, 11200);
        StatConsumsMonthGraphActivity activity = report(7, StatConsumsMonthGraphActivity.class).get();
        GraphicalView chart = (GraphicalView) ((LinearLayout) activity.findViewById(R.id.chart_container)).getChildAt(0);

        // Bars start at the month of the first record, so bar 1 is the second month. It holds the
        // 2040 fill and the 3000 expense, listed highest first.
        longPressBar(chart, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView()).startsWith(" Расходы за фев 2024|"));
        assertEquals("Ремонт=3000|Топливо=2040|Итого=5040|", lines(dialog));
    }

    @Test
    public void incomesByMonthFromTheDrawerShowSumTripsTimeAndDistance() {
        // Two trips in one month and one in the month before; the third insert reuses the second
        // trip's readings and cost.
        ContentValues cv = new ContentValues();
        cv.put("id_car", 2);
        cv.put("d_begin", "2024/03/01 08:00");
        cv.put("d_end", "2024/03/01 10:30");
        cv.put("probeg_begin", 1000);
        cv.put("probeg_end", 1100);
        cv.put("cost", 1500);
        db.insert("incomes", null, cv);
        cv.put("d_begin", "2024/03/05 09:00");
        cv.put("d_end", "2024/03/05 09:45");
        cv.put("probeg_begin", 1200);
        cv.put("probeg_end", 1250);
        cv.put("cost", 500);
        db.insert("incomes", null, cv);
        cv.put("d_begin", "2024/02/05 09:00");
        cv.put("d_end", "2024/02/05 09:45");
        db.insert("incomes", null, cv);

        // The drawer's report item on another report screen.
        StatFuelsActivity stat = report(0, StatFuelsActivity.class).get();
        ((NavigationView) stat.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_stat, 0);
        // The drawer's report item reopens the chooser on the current screen; item 8 is the
        // incomes report.
        Intent intent = choose(stat, 8);
        StatIncomesActivity activity = Robolectric.buildActivity(StatIncomesActivity.class, intent).setup().get();

        RecyclerView rv = activity.findViewById(R.id.recyclerview);
        assertEquals(2, rv.getAdapter().getItemCount());
        View march = item(rv, 0);
        // 1500 + 500 = 2000; 2 h 30 min + 45 min = 3 h 15 min; 100 + 50 = 150 km.
        assertEquals("мар|2024|" + money(2000) + " руб.|3ч 15мин ( поездок: 2) 150 км |", text(march));
        march.performClick();
        assertEquals(IncomesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the rules the reports rest on ----

    @Test
    public void aChosenPeriodLimitsExpensesAndMileageToIt() {
        // Dates are built relative to today in the slash format the records use, so the previous
        // month always has data. It gets two fills and an expense; the current month gets one fill
        // and one expense.
        Calendar cal = Calendar.getInstance();
        String now = String.format(Locale.ENGLISH, "%tY/%<tm/05", cal);
        cal.add(Calendar.MONTH, -1);
        String prev = String.format(Locale.ENGLISH, "%tY/%<tm/05", cal);
        fuel(prev, 4, "АИ-95", 40, 50, 19000, "");
        fuel(prev, 4, "АИ-95", 30, 50, 19500, "");
        consum(prev, 4, 1, 700, 19400);
        fuel(now, 4, "АИ-95", 20, 50, 20000, "");
        consum(now, 6, 1, 300, 20100);
        ActivityController<StatConsumsGroupsActivity> controller = report(4, StatConsumsGroupsActivity.class);

        // The period button shows a list dialog, and item 1 is the previous month.
        controller.get().findViewById(R.id.period_button).performClick();
        choose(controller.get(), 1);   // Прошлый месяц
        idle();
        StatConsumsGroupsActivity activity = controller.get();
        // Only the previous month counts: fuel 2000 + 1500 = 3500 and repair 700, total 4200. The
        // header text is stripped, so the header row reads as "|".
        assertEquals("[|, Топливо|" + money(3500) + "|, Ремонт|700|, Итого|" + money(4200) + "|]", rows(activity, R.id.contentTable).toString().replace("Категория|Сумма", ""));
        // That month's readings run 19000..19500; the current month's 20000 and 20100 are
        // excluded. 4200 / 500 = 8.4, shown as 8.
        assertEquals("Пробег: 500 км", ((TextView) activity.findViewById(R.id.info_probeg_delta)).getText().toString());
        assertEquals("Стоимость 1 км: 8 руб./км", ((TextView) activity.findViewById(R.id.info_rub_per_km)).getText().toString());
    }

    @Test
    public void withoutAChosenCarTheReportAsksForOne() {
        // The only record belongs to car 2 while preferences select car 1, so the list starts
        // empty.
        fuel("2024/03/05", 4, "АИ-95", 40, 50, 10000, "");
        ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit().putInt("id_car", 1).commit();
        StatFuelsActivity activity = report(0, StatFuelsActivity.class).get();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount());

        // Here the latest dialog is the car choice shown by the report; item 0 must store car 2
        // and restart the report.
        Intent intent = choose(activity, 0);   // Моя машина
        assertEquals(2, ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getInt("id_car", 0));
        activity = Robolectric.buildActivity(StatFuelsActivity.class, intent).setup().get();
        assertEquals(ctx.getString(R.string.rs_my_car), ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void costsTableForOneGroupCountsOnlyItAndHidesTheDistance() {
        threeFills();
        consum("2024/01/15", 4, 1, 3000, 11200);
        consum("2024/02/15", 6, 1, 500, 11300);
        StatConsumsMonthActivity activity = report(6, StatConsumsMonthActivity.class).get();
        idle();

        ((Spinner) activity.findViewById(R.id.group)).setSelection(3);   // Ремонт
        idle();
        // The group change restarts the activity. Item 0 is the later year and shows only group
        // 4's 3000.
        activity = Robolectric.buildActivity(StatConsumsMonthActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        View year2024 = item((RecyclerView) activity.findViewById(R.id.recyclerview), 0);
        assertTrue(text(year2024), text(year2024).startsWith("2024|") && text(year2024).contains("|3 тыс. р.|"));
        // With one group selected, distance and cost per km are hidden.
        assertEquals(View.GONE, year2024.findViewById(R.id.tvProbegDelta).getVisibility());
        assertEquals(View.GONE, year2024.findViewById(R.id.tvCostOfOwnership).getVisibility());
    }

    @Test
    public void costsGraphFillsEmptyMonthsKeepsTheLastTwelveOrShowsYears() {
        // Two fills more than a year apart, so the months between them have no records and the
        // range exceeds twelve months.
        fuel("2023/01/10", 4, "АИ-95", 40, 50, 10000, "");
        fuel("2024/03/10", 4, "АИ-95", 40, 55, 20000, "");
        StatConsumsMonthGraphActivity activity = report(7, StatConsumsMonthGraphActivity.class).get();
        idle();
        GraphicalView chart = (GraphicalView) ((LinearLayout) activity.findViewById(R.id.chart_container)).getChildAt(0);
        longPressBar(chart, 0);   // 2023/01..2024/03 are 15 months: the first kept is April 2023, empty
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView()).startsWith(" Расходы за апр 2023|"));
        // An empty month still gets a bar and a dialog holding only a zero total.
        assertEquals("Итого=0|", lines(dialog));

        ((Spinner) activity.findViewById(R.id.period)).setSelection(1);   // По годам
        idle();
        // By years, bar 0 is the first year, holding only the first fill's 2000.
        activity = Robolectric.buildActivity(StatConsumsMonthGraphActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        chart = (GraphicalView) ((LinearLayout) activity.findViewById(R.id.chart_container)).getChildAt(0);
        longPressBar(chart, 0);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView()).startsWith(" Расходы за 2023|"));
        assertEquals("Топливо=2000|Итого=2000|", lines(dialog));
    }
}
