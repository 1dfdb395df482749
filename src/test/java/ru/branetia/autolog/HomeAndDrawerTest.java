/*
 * Drives the home screen and the navigation drawer under Robolectric against the seeded database.
 * Each test writes rows straight into the tables or preferences, builds MainActivity so it reads
 * them on creation, and then checks the texts shown or the intents and dialogs that clicks
 * produce. Started activities are not run; their intents are taken from the shadow's queue, one
 * per call. The last test saves records through the fuel and expense editors and runs the Excel
 * export to a file on the emulated external storage.
 */
package ru.branetia.autolog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jxl.Sheet;
import jxl.Workbook;
import ru.branetia.autolog.cars.CarsActivity;
import ru.branetia.autolog.cars.CarsCardActivity;
import ru.branetia.autolog.consums.ConsumEditActivity;
import ru.branetia.autolog.contractors.ContractorsActivity;
import ru.branetia.autolog.fuels.FuelsActivity;
import ru.branetia.autolog.fuels.FuelsEditActivity;
import ru.branetia.autolog.oils.OilsActivity;
import ru.branetia.autolog.stat.StatFuelsActivity;
import ru.branetia.autolog.todo.ToDoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeAndDrawerTest {

    /**
     * Both are set afresh in setUp before every test and used by the helpers.
     */
    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ru.branetia.autolog.com.squareup.picasso");
        context = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(context).getWritableDatabase();
    }

    /**
     * Takes column names and values alternately. Every value goes through String.valueOf, so
     * numbers are stored as text. An odd number of arguments throws ArrayIndexOutOfBoundsException
     * at the last name, and columns that are not named keep their defaults.
     */
    private void insert(String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        db.insert(table, null, cv);
    }

    /**
     * Updates the seeded car, _id 2, which is the chosen car at start; an empty string clears that
     * field.
     */
    private void setCar(String gosnumber, String certificate, String vin) {
        ContentValues cv = new ContentValues();
        cv.put("gosnumber", gosnumber);
        cv.put("n_certificate", certificate);
        cv.put("vin", vin);
        db.update("scars", cv, "_id=2", null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * setup() runs create, start and resume and makes the window visible, so the screen has
     * already read the database when this returns.
     */
    private MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Pops the oldest started intent not yet read, so successive calls see successive starts; it
     * returns null once none are left.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Calls the activity's own drawer listener with the real menu item, without opening the
     * drawer; the cast throws if the activity does not implement the listener.
     */
    private static void drawer(Activity a, int itemId) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        ((NavigationView.OnNavigationItemSelectedListener) a).onNavigationItemSelected(item);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a row of the latest list dialog, then idles the main looper so that anything the
     * click posted to the main thread has run before the test reads the result.
     */
    private static void choose(int option) {
        ListView list = latestDialog().getListView();
        list.performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsPlateAndInfoLinesOfTheChosenCar() {
        // Going back 27 months gives the 2 years 3 months of ownership expected in the last
        // assertion.
        Calendar bought = Calendar.getInstance();
        bought.add(Calendar.MONTH, -27);
        ContentValues cv = new ContentValues();
        cv.put("d_car", new SimpleDateFormat("yyyy/MM/dd").format(bought.getTime()));
        cv.put("probeg_buy", 40000);
        db.update("scars", cv, "_id=2", null);
        setCar("а234тт77", "", "");
        // The two March fills are 48900 - 47400 = 1500 km apart and cost 2000 + 2500 = 4500 for
        // fuel.
        insert("fuels", "id_car", 2, "d_fuel", "2024/03/05 10:00", "probeg", 47400, "cost", "2000.00", "v_fuel", "40.00", "t_fuel", "АИ-95", "consum_fact", "");
        insert("fuels", "id_car", 2, "d_fuel", "2024/03/20 10:00", "probeg", 48900, "cost", "2500.00", "v_fuel", "45.00", "t_fuel", "АИ-95", "consum_fact", "8.50");
        // With this 3000 expense, March totals 4500 + 3000 = 7500.
        insert("consums", "id_car", 2, "d_consum", "2024/03/10", "probeg", 48000, "cost", "3000");
        // The oil change was at 45000 km, so 48900 - 45000 = 3900 km have passed since.
        insert("oils", "id_car", 2, "d_operation", "2024/02/01", "probeg", 45000, "operation", context.getString(R.string.rs_change));
        // The income falls in February, so its line uses months[1] instead of the March index used
        // for costs.
        insert("incomes", "id_car", 2, "d_begin", "2024/02/03", "d_end", "2024/02/04", "cost", "5000");
        // This open to-do's target of 50000 km appears, formatted, as the first row of the list.
        insert("todo", "id_car", 2, "title", "Заменить колодки", "id_prioritet", 3, "id_status", 1, "probeg_begin", 50000);

        MainActivity a = home();
        String[] months = context.getResources().getStringArray(R.array.ra_month);

        // The plate is upper-cased and split: the series goes to tvCar1 and the trailing region 77
        // to tvCar2.
        assertEquals("А234ТТ", text(a, R.id.tvCar1));
        assertEquals("77", text(a, R.id.tvCar2));
        // The highest odometer reading, 48900, is shown with the date of its fill in dd/MM/yy
        // form.
        assertEquals(String.format("%,d", 48900) + " км на 20/03/24", text(a, R.id.info_probeg));
        assertEquals(String.format("%,d", 3900) + " км после замены масла", text(a, R.id.info_oil));
        assertEquals("Расходы за " + months[2] + " 7500 руб.", text(a, R.id.info_cost));
        assertEquals("в том числе топливо: 4500 руб.", text(a, R.id.info_fuel_cost));
        assertEquals("Пробег 1500 км 8.50 л/100 км", text(a, R.id.info_fuel_consum));
        assertEquals("Доходы за " + months[1] + " 5000 руб.", text(a, R.id.info_incomes));
        // The car has been driven 48900 - 40000 = 8900 km since purchase and this shows as 8
        // thousand, so the figure is cut down rather than rounded.
        assertEquals("Стаж владения: 2 г. 3 мес. 8 тыс. км", text(a, R.id.info_ownership));

        ListView todo = a.findViewById(R.id.lvToDo);
        assertEquals("- " + String.format("%,d", 50000) + " км Заменить колодки", todo.getAdapter().getItem(0));
        todo.performItemClick(null, 0, 0);
        assertEquals(ToDoActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void homeMonthFiguresForFuelOnlyAndExpenseOnlyMonths() {
        // No v_fuel is set on these fills, yet the costs still add up to 2000 + 2500 = 4500 for
        // March.
        insert("fuels", "id_car", 2, "d_fuel", "2024/03/05 10:00", "probeg", 47400, "cost", "2000.00", "t_fuel", "АИ-92", "consum_fact", "");
        insert("fuels", "id_car", 2, "d_fuel", "2024/03/20 10:00", "probeg", 48900, "cost", "2500.00", "t_fuel", "АИ-95", "consum_fact", "8.50");
        insert("todo", "id_car", 2, "title", "Мойка", "id_status", 4, "probeg_end", 49500, "d_end", "");
        String[] months = context.getResources().getStringArray(R.array.ra_month);

        MainActivity a = home();
        // the highest odometer is the finished to-do's, with no date of its own
        assertEquals(String.format("%,d", 49500) + " км на 20/03/24", text(a, R.id.info_probeg));
        assertEquals("Расходы за " + months[2] + " 4500 руб.", text(a, R.id.info_cost));
        // two kinds of fuel in the month: km without the average consumption
        assertEquals("Пробег 1500 км", text(a, R.id.info_fuel_consum).trim());

        // This April expense makes April the latest month, so the line uses months[3] and counts
        // only its 800. Both fuel lines are hidden because April has no fill.
        insert("consums", "id_car", 2, "d_consum", "2024/04/02", "cost", "800");
        a = home();
        assertEquals("Расходы за " + months[3] + " 800 руб.", text(a, R.id.info_cost));
        assertEquals(View.GONE, a.findViewById(R.id.info_fuel_cost).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.info_fuel_consum).getVisibility());
    }

    @Test
    public void homeWithAMissingCarFallsBackToNoCar() {
        // There is no car with id 7 in scars.
        prefs().edit().putInt("id_car", 7).commit();
        MainActivity a = home();
        assertEquals(context.getString(R.string.rs_my_cars), text(a, R.id.tvCar));
        assertEquals(View.GONE, a.findViewById(R.id.tvCar1).getVisibility());
        // Besides showing the car-list title, the screen rewrote the stored choice to 1.
        assertEquals(1, prefs().getInt("id_car", 0));
        assertEquals(context.getString(R.string.rs_probeg_curr_nocar), text(a, R.id.info_probeg));
        assertEquals(View.GONE, a.findViewById(R.id.info_cost).getVisibility());
        // With no car chosen, the car button leads to the car list instead of the card it opens in
        // homeButtonsStartTheirScreens.
        a.findViewById(R.id.car).performClick();
        assertEquals(CarsActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void homeButtonsStartTheirScreens() {
        MainActivity a = home();
        // Each click is checked against the very next started intent. A click that started
        // nothing, or two screens, would therefore shift the pairing for every later entry.
        Object[][] pairs = {
                {R.id.fuels, FuelsActivity.class},
                {R.id.oils, OilsActivity.class},
                {R.id.car, CarsCardActivity.class},
                {R.id.add_fuel_qrcode, FuelsEditActivity.class},
                {R.id.add_consum, ConsumEditActivity.class},
        };
        for (Object[] p : pairs) {
            a.findViewById((Integer) p[0]).performClick();
            Intent started = next(a);
            assertEquals(((Class<?>) p[1]).getName(), started.getComponent().getClassName());
            if (p[1] == CarsCardActivity.class) {
                // The card opens for the current car, 2, and is told to return to MainActivity on
                // Back.
                assertEquals(2L, started.getLongExtra("id", 0));
                assertEquals("MainActivity", started.getStringExtra(CarsCardActivity.EXTRA_RET_TO));
            }
            // The QR button opens the fuel editor with EXTRA_IS_SCAN set to scan_now.
            if (p[1] == FuelsEditActivity.class) assertEquals("scan_now", started.getStringExtra(FuelsEditActivity.EXTRA_IS_SCAN));
        }
        a.findViewById(R.id.stat).performClick();
        // The statistics button shows a list of 9 options; the first one starts StatFuelsActivity.
        assertEquals(9, latestDialog().getListView().getAdapter().getCount());
        choose(0);
        assertEquals(StatFuelsActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void checkFinesOpensTheFinesPageForPlateAndCertificate() {
        // The certificate "77 АБ 123456" reaches the address as its digits only, 77123456. It
        // follows the plate parts А234ТТ and 77, and all three are joined by plus signs.
        setCar("а234тт77", "77 АБ 123456", "");
        MainActivity a = home();
        a.findViewById(R.id.btnCheckTickets).performClick();
        Intent started = next(a);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://гибдд.рф/check/fines#А234ТТ+77+77123456", started.getData().toString());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndChoosers() {
        MainActivity a = home();
        // These drawer items each start a screen directly; nav_home starts MainActivity again.
        Object[][] screens = {
                {R.id.nav_home, MainActivity.class},
                {R.id.nav_car, CarsActivity.class},
                {R.id.nav_contractors, ContractorsActivity.class},
                {R.id.nav_osago, OsagoOnlineActivity.class},
        };
        for (Object[] p : screens) {
            drawer(a, (Integer) p[0]);
            assertEquals(((Class<?>) p[1]).getName(), next(a).getComponent().getClassName());
        }

        // These drawer items open a chooser dialog instead, each with the number of options given
        // here.
        int[][] choosers = {{R.id.nav_add, 7}, {R.id.nav_journal, 6}, {R.id.nav_stat, 11}, {R.id.nav_tools, 8}};
        for (int[] c : choosers) {
            drawer(a, c[0]);
            assertEquals(c[1], latestDialog().getListView().getAdapter().getCount());
        }
        drawer(a, R.id.nav_add);
        // Option 1 of the add chooser is the QR fuel entry and carries the same extra as the home
        // QR button.
        choose(1);
        Intent qr = next(a);
        assertEquals(FuelsEditActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("scan_now", qr.getStringExtra(FuelsEditActivity.EXTRA_IS_SCAN));

        drawer(a, R.id.nav_about);
        TextView message = latestDialog().findViewById(android.R.id.message);
        // The about message is rs_about_info formatted with the app's version name.
        assertEquals(String.format(context.getString(R.string.rs_about_info), "1.0"), message.getText().toString());

        drawer(a, R.id.nav_share);
        // Share starts a chooser, and the actual ACTION_SEND intent is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = next(a);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context.getString(R.string.rs_download_from), share.getStringExtra(Intent.EXTRA_TEXT));

        drawer(a, R.id.nav_support_project);
        assertTrue(next(a).getData().toString().startsWith("https://"));

        // From here on, Robolectric refuses any intent that no activity resolves. The rate item
        // must therefore fall back to its denial toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        drawer(a, R.id.nav_rate);
        assertEquals(context.getString(R.string.rs_denied_google_play), ShadowToast.getTextOfLatestToast());

        drawer(a, R.id.nav_exit);
        // After Exit, the activity is finishing.
        assertTrue(a.isFinishing());

        // the same drawer on another screen
        CarsActivity cars = Robolectric.buildActivity(CarsActivity.class).setup().get();
        // CarsActivity answers the same drawer items; here it is the journal chooser with 6
        // options.
        drawer(cars, R.id.nav_journal);
        assertEquals(6, latestDialog().getListView().getAdapter().getCount());
        drawer(cars, R.id.nav_exit);
        assertTrue(cars.isFinishing());
    }

    @Test
    public void smsWithCarInfoOrTheCarListWhenNoCarIsChosen() {
        // The plate and the VIN go into the SMS body below the car's name, one per line.
        setCar("а234тт77", "", "XTA21099000000001");
        MainActivity a = home();
        drawer(a, R.id.nav_tools);
        choose(0);
        Intent sms = next(a);
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(context.getString(R.string.rs_my_car) + "\nа234тт77\nXTA21099000000001", sms.getStringExtra("sms_body"));

        // The home activity is not rebuilt, so the tools option reads the chosen car when clicked;
        // with 1 chosen it opens the car list instead of an SMS.
        prefs().edit().putInt("id_car", 1).commit();
        drawer(a, R.id.nav_tools);
        choose(0);
        assertEquals(CarsActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void excelExportWritesSixSheetsWithRecordsEnteredOnTheScreens() throws Exception {
        // a fuel with no brand and an expense with no contractor, entered through their screens
        FuelsEditActivity fuelEdit = Robolectric.buildActivity(FuelsEditActivity.class).setup().get();
        ((EditText) fuelEdit.findViewById(R.id.cost)).setText("1500");
        ((EditText) fuelEdit.findViewById(R.id.v_fuel)).setText("30");
        // Only cost and volume were filled in, so every other field of the fill keeps the editor's
        // defaults.
        fuelEdit.findViewById(R.id.save).performClick();
        ConsumEditActivity consumEdit = Robolectric.buildActivity(ConsumEditActivity.class).setup().get();
        ((EditText) consumEdit.findViewById(R.id.cost)).setText("700");
        consumEdit.findViewById(R.id.save).performClick();
        // a policy of a company no longer listed exports with that cell empty
        insert("insurances", "num_polis", "ХХХ 1", "id_company", 99);

        MainActivity a = home();
        drawer(a, R.id.nav_tools);
        // Option 1 of the tools chooser runs the export. The file and the "finished" dialog
        // already exist when choose returns.
        choose(1);

        // AutoLog_docs on the emulated external storage must hold this one workbook and nothing
        // else.
        File[] files = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs").listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("autolog_.*\\.xls"));
        assertEquals(context.getString(R.string.rs_export_finished),
                ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString());

        // The positive button shares the workbook: it starts a chooser wrapping ACTION_SEND whose
        // stream Uri ends with the file's name.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(files[0].getName()));

        // jxl reads the file back; getCell takes the column first, then the row.
        Workbook book = Workbook.getWorkbook(files[0]);
        assertEquals(6, book.getNumberOfSheets());
        Sheet fuels = book.getSheet(0);
        assertEquals(context.getString(R.string.rs_fuels), fuels.getName());
        String[] fuelHeads = context.getResources().getStringArray(R.array.ra_excel_fuels);
        // Each column's header is taken from one entry further along the array: column 0 holds
        // fuelHeads[1] and column 14 holds fuelHeads[15].
        assertEquals(fuelHeads[1], fuels.getCell(0, 0).getContents());
        assertEquals(fuelHeads[15], fuels.getCell(14, 0).getContents());
        // The sheet has one header row plus the single fill saved above.
        assertEquals(2, fuels.getRows());
        // The fill's first cell is empty because that field was never entered.
        assertEquals("", fuels.getCell(0, 1).getContents());
        assertEquals("1500", fuels.getCell(6, 1).getContents());
        // Column 13 shows the car's name, not its id.
        assertEquals(context.getString(R.string.rs_my_car), fuels.getCell(13, 1).getContents());
        Sheet consums = book.getSheet(1);
        assertEquals(2, consums.getRows());
        // The expense has no contractor, so column 4 is empty; its cost is in column 5.
        assertEquals("", consums.getCell(4, 1).getContents());
        assertEquals("700", consums.getCell(5, 1).getContents());
        Sheet insurances = book.getSheet(4);
        assertEquals(2, insurances.getRows());
        assertEquals("ХХХ 1", insurances.getCell(1, 1).getContents());
        // Company 99 has no scontractors row, and its column 7 exports as an empty cell.
        assertEquals("", insurances.getCell(7, 1).getContents());
        Sheet oils = book.getSheet(5);
        assertEquals(context.getString(R.string.rs_oils), oils.getName());
        // With no oil records, the sheet still exists and holds only the rs_nodata text in its
        // first cell.
        assertEquals(context.getString(R.string.rs_nodata), oils.getCell(0, 0).getContents());
        book.close();
    }
}
