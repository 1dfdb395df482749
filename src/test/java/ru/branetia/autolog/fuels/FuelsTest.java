/*
 * Robolectric tests that drive the fuel log's list, edit and card screens through their real
 * widgets and dialogs, then check the SQLite rows and preferences those screens leave behind. Rows
 * are either seeded straight into the fuels, sbrands, sazs and scars tables, which skips any
 * calculation, or saved through the edit screen with saveNewFill so the screen computes
 * consumption itself. Clicks and activity starts post work to the main looper, so every press and
 * start idles it before any assertion reads a view, dialog or row. Real spinner selection is
 * switched on around each test, so spinner handlers fire on layout and idle must follow
 * setSelection.
 */
package ru.branetia.autolog.fuels;

import android.app.Activity;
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
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.xw.repo.BubbleSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;
import ru.branetia.autolog.scan.ScanBillActivity;
import ru.branetia.autolog.stat.StatFuelsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FuelsTest {

    /**
     * Application context shared by every helper for preferences, the database helper and the
     * intents the tests build.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        // Opens the preference file the app itself uses, found by its name resource; the tests
        // read "fuels_position" and "fuels_last_view_id" from it.
        return ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private SQLiteDatabase db() {
        // A new DatabaseHelper is made on each call, so helpers never hold a database between
        // steps.
        return new DatabaseHelper(ctx).getWritableDatabase();
    }

    /**
     * Returns column 0 of the first row as text, or null when the query yields no row; counts come
     * back as strings such as "0".
     */
    private String query(String sql) {
        Cursor c = db().rawQuery(sql, null);
        // Asserts join many columns with ||, which SQLite turns into NULL when any single part is
        // NULL, so one comparison checks every column is set.
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    /**
     * Set before each test, before any activity is built, since the screens' spinners are created
     * during start.
     */
    @Before
    public void realSpinners() {
        // spinners report a selection at layout, as on a device, not at once on setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void fakeSpinners() {
        // System properties are global to the JVM, so clearing the flag keeps it from reaching
        // later test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Presses the positive button of a dialog; its handler runs from the main looper. */
    private void press(android.app.Dialog d) {
        // DatePickerDialog and TimePickerDialog are framework AlertDialogs, not the support ones
        // the screens build, so both kinds are handled; any other dialog type fails the cast.
        Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        b.performClick();
        // Idling lets the click's queued work, such as a follow-up dialog, finish before the
        // caller inspects anything.
        idle();
    }

    private void idle() {
        // Runs the tasks already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume; idling afterwards runs the
        // work posted during that start, such as spinner selections.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    private FuelsEditActivity.PlaceholderFragment fragment(FuelsEditActivity a) {
        // The edit screen's form lives in a fragment in R.id.container; tests read and drive its
        // fields directly.
        return (FuelsEditActivity.PlaceholderFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private AlertDialog latestDialog() {
        // Only the support AlertDialogs built by the screens go through here; the date and time
        // pickers are fetched with their own types in setDate.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the input of the latest dialog that holds one EditText and presses Save. */
    private void answerInputDialog(String text) {
        AlertDialog d = latestDialog();
        ((EditText) findFirst((ViewGroup) d.getWindow().getDecorView(), EditText.class)).setText(text);
        press(d);
    }

    private View findFirst(ViewGroup group, Class<?> cls) {
        // Pre-order walk over children in index order; the group passed in is never tested itself,
        // and null means no match anywhere below it.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (cls.isInstance(v)) return v;
            if (v instanceof ViewGroup) {
                View found = findFirst((ViewGroup) v, cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Sets the level after the fill through the level dialog: litres on the slider when the tank is known. */
    private void setLevel(FuelsEditActivity.PlaceholderFragment f, float sliderValue) {
        // Assumes the button opens the level dialog at once, which holds in the tests that set
        // scars.v_tank first; with no volume it asks for the volume before, as
        // levelInPercentWhenNoTankVolumeIsGiven shows.
        f.level_fuel_editButton.performClick();
        AlertDialog d = latestDialog();
        ((BubbleSeekBar) d.findViewById(R.id.level_fuel_seekbar)).setProgress(sliderValue);
        press(d);
    }

    /** Picks date and time with the screen's own pickers. */
    private void setDate(FuelsEditActivity.PlaceholderFragment f, int y, int m, int d, int h, int min) {
        f.d_fuel_button.performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so callers pass calendar months: 4 for April becomes
        // 3.
        dp.updateDate(y, m - 1, d);
        press(dp);
        f.time_fuel_button.performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours are on a 24-hour scale, e.g. 15 and 30 for 15:30.
        tp.updateTime(h, min);
        press(tp);
    }

    /** A new fill through the edit screen; level < 0 leaves it, 1 ticks "full tank", otherwise the slider. */
    private void saveNewFill(int day, String litres, String probeg, float level) {
        // A fresh screen with no "id" extra, so each call saves a new row for the car the screen
        // preselects.
        FuelsEditActivity a = start(FuelsEditActivity.class, new Intent(ctx, FuelsEditActivity.class));
        FuelsEditActivity.PlaceholderFragment f = fragment(a);
        // Every fill falls in April 2019 at noon; only the day varies, so date order follows the
        // order of the calls.
        setDate(f, 2019, 4, day, 12, 0);
        f.v_fuelBox.setText(litres);
        f.probegBox.setText(probeg);
        // Exactly 1 means a full tank by checkbox, not one litre on the slider; -1 in the tests
        // leaves the level unset.
        if (level == 1) f.is_fulltankCheckBox.performClick();
        else if (level >= 0) setLevel(f, level);
        f.saveButton.performClick();
    }

    /**
     * Writes a fills row straight into the table, so no consumption is computed; amounts go in as
     * formatted strings like "30.00", and level is a fraction where 1f is a full tank.
     * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
     */
    private long insertFill(int idCar, String dFuel, String tFuel, String v, float level, String cost, String price, String probeg) {
        ContentValues cv = new ContentValues();
        cv.put("id_car", idCar);
        cv.put("d_fuel", dFuel);
        cv.put("t_fuel", tFuel);
        cv.put("v_fuel", v);
        cv.put("level_fuel", level);
        cv.put("cost", cost);
        cv.put("price", price);
        cv.put("probeg", probeg);
        return db().insert("fuels", null, cv);
    }

    /**
     * Creates a brand and one station under it, returning the station id; callers get the brand id
     * back through sazs.id_brand.
     */
    private long addBrandAndStation(String brand, String station) {
        SQLiteDatabase db = db();
        ContentValues cv = new ContentValues();
        cv.put("name", brand);
        long idBrand = db.insert("sbrands", null, cv);
        // The same ContentValues is reused: "name" is overwritten and id_brand added, so the
        // station row holds only those two columns.
        cv.put("id_brand", idBrand);
        cv.put("name", station);
        return db.insert("sazs", null, cv);
    }

    @Test
    public void listShowsTheChosenCarsFillsNewestFirst() {
        // A second car, so the list can be checked to show only the chosen car until "all cars" is
        // picked.
        db().execSQL("INSERT INTO scars (_id, name) VALUES (3, 'Лада')");
        long older = insertFill(2, "2019/04/01 10:00", "АИ-92", "30.00", 0f, "1200.00", "40.00", "1000");
        long newer = insertFill(2, "2019/04/05 15:30", "АИ-95", "20.00", 1f, "1000.00", "50.00", "1500");
        long other = insertFill(3, "2019/04/03 09:00", "ДТ", "10.00", 0f, "450.00", "45.00", "");
        long azs = addBrandAndStation("Лукойл", "Садовая 5");
        // Only the newest fill gets a station, brand and consum_fact, so row 0 is the one that
        // shows them.
        db().execSQL("UPDATE fuels SET id_azs=" + azs + ", id_brand=(SELECT id_brand FROM sazs WHERE _id=" + azs + "), consum_fact='8.5' WHERE _id=" + newer);

        // The list is opened through the home screen's button, so it gets the intent MainActivity
        // builds.
        MainActivity home = start(MainActivity.class, null);
        home.findViewById(R.id.fuels).performClick();
        FuelsActivity list = start(FuelsActivity.class, shadowOf(home).getNextStartedActivity());
        // Car 3's fill is left out, and 04/05 sorts before 04/01.
        assertEquals(2, list.fuelsArrayList.size());
        assertEquals(newer, list.fuelsArrayList.get(0).getId());
        assertEquals(older, list.fuelsArrayList.get(1).getId());

        RecyclerView rv = list.recyclerView;
        // A RecyclerView creates rows only after measure and layout; 5000 px of height lets every
        // row be bound.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        View row = rv.getLayoutManager().findViewByPosition(0);
        // Cost "1000.00" is shown as whole roubles, "1000 руб.".
        assertEquals("1000 руб.", text(row, R.id.tvMain));
        assertTrue(text(row, R.id.tvDate).startsWith("05/04"));
        assertEquals("Лукойл Садовая 5", text(row, R.id.tvAZS));
        // This fill has level_fuel 1, and its litres carry a star, as on the card screen for a
        // full tank.
        assertEquals("АИ-95 20* л. 50.00 руб./л", text(row, R.id.tvPrice));
        // consum_fact '8.5' is shown with two decimals.
        assertTrue(text(row, R.id.tvConsum100).startsWith("8.50"));
        assertTrue(text(row, R.id.tvProbeg).startsWith("1500"));
        // With one car listed, the car label is hidden; it appears once the list holds every car.
        assertEquals(View.GONE, row.findViewById(R.id.tvCar).getVisibility());

        // menu: month statistics of this car, then "all cars" from the car chooser
        shadowOf(list).clickMenuItem(2);
        // Menu item 2 opens month statistics filtered to car "2", with FuelsActivity passed as the
        // screen to return to.
        Intent stat = shadowOf(list).getNextStartedActivity();
        assertEquals(StatFuelsActivity.class.getName(), stat.getComponent().getClassName());
        assertEquals("2", stat.getStringExtra(StatFuelsActivity.EXTRA_CAR_FILTER));
        assertEquals("FuelsActivity", stat.getStringExtra(StatFuelsActivity.EXTRA_RET_TO));
        // Menu item 1 opens the car chooser; its item 0 brings back the fills of every car, as the
        // count of 3 shows.
        shadowOf(list).clickMenuItem(1);
        latestDialog().getListView().performItemClick(null, 0, 0);
        FuelsActivity all = start(FuelsActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals(3, all.fuelsArrayList.size());
        // Car 3's fill, dated 04/03, sorts between the fills of 04/05 and 04/01.
        assertEquals(other, all.fuelsArrayList.get(1).getId());
        assertEquals("Лада", all.fuelsArrayList.get(1).getCar());

        // tapping a row remembers its position and opens its card
        all.recyclerView.measure(0, 0);
        all.recyclerView.layout(0, 0, 1000, 5000);
        assertEquals("Лада", text(all.recyclerView.getLayoutManager().findViewByPosition(1), R.id.tvCar));
        // Position 2 holds the oldest fill; the click opens its card and stores the position in
        // preferences.
        all.recyclerView.getLayoutManager().findViewByPosition(2).performClick();
        Intent card = shadowOf(all).getNextStartedActivity();
        assertEquals(FuelsCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(older, card.getLongExtra("id", 0));
        assertEquals(2, prefs().getInt("fuels_position", 0));
    }

    @Test
    public void addAFillWithANewBrandAndStationThenEditIt() {
        // The earlier fill gives the new form its default fuel type "ДТ" and account "Наличные".
        insertFill(2, "2019/03/01 10:00", "ДТ", "10.00", 0f, "500.00", "50.00", "900");
        db().execSQL("UPDATE fuels SET account='Наличные'");
        FuelsActivity list = start(FuelsActivity.class, new Intent(ctx, FuelsActivity.class));
        list.btnAdd.performClick();
        FuelsEditActivity a = start(FuelsEditActivity.class, shadowOf(list).getNextStartedActivity());
        FuelsEditActivity.PlaceholderFragment f = fragment(a);
        // defaults: now in red, the chosen car, the last fill's fuel type and account
        assertEquals(Color.parseColor("#FFCC0000"), f.d_fuelBox.getCurrentTextColor());
        assertEquals(ctx.getString(R.string.rs_my_car), f.carBox.getSelectedItem());
        assertEquals("ДТ", f.t_fuelBox.getSelectedItem());
        assertEquals("Наличные", f.accountBox.getSelectedItem());
        // The delete button is hidden for a new fill and shown when editing an existing one.
        assertEquals(View.GONE, f.delButton.getVisibility());

        f.brandBox.setSelection(f.aBrands.size() - 1); // "+ Добавить"
        // With real spinner selection the choice fires only on layout, so idling is needed before
        // the name dialog is open.
        idle();
        answerInputDialog("Газпром");
        // The station list now belongs to the new brand; its last item is again the add entry.
        f.azsBox.setSelection(f.aAZSes.size() - 1);
        idle();
        answerInputDialog("Лесная 1");
        setDate(f, 2019, 4, 5, 15, 30);
        // Position 2 of the fuel type list is "АИ-95", as the stored row confirms.
        f.t_fuelBox.setSelection(2);
        f.v_fuelBox.setText("40");
        f.costBox.setText("2000");
        f.bonusBox.setText("12.5");
        f.probegBox.setText("1500");
        f.consum_compBox.setText("8.4");
        f.speedBox.setText("45");
        f.notesBox.setText("трасса");
        // Saving opens the new fill's card, whose "id" extra is the new row id.
        f.saveButton.performClick();

        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(FuelsCardActivity.class.getName(), card.getComponent().getClassName());
        long id = card.getLongExtra("id", 0);
        // Price is derived as cost over litres: 2000 / 40 = 50.00; litres, cost and bonus are
        // stored with two decimals and the new names are joined back through sbrands and sazs.
        assertEquals("2019/04/05 15:30|АИ-95|40.00|2000.00|50.00|12.50|1500|8.40|45|трасса|Наличные|2|Газпром|Лесная 1",
                query("SELECT d_fuel||'|'||t_fuel||'|'||v_fuel||'|'||cost||'|'||price||'|'||bonus||'|'||probeg||'|'||consum_comp"
                        + "||'|'||speed||'|'||notes||'|'||account||'|'||id_car||'|'||sbrands.name||'|'||sazs.name FROM fuels"
                        + " JOIN sbrands ON sbrands._id=fuels.id_brand JOIN sazs ON sazs._id=fuels.id_azs WHERE fuels._id=" + id));

        // edit: the fill comes back, the station is renamed from its list, litres change
        FuelsEditActivity e = start(FuelsEditActivity.class, new Intent(ctx, FuelsEditActivity.class).putExtra("id", id));
        FuelsEditActivity.PlaceholderFragment g = fragment(e);
        assertEquals("Газпром", g.brandBox.getSelectedItem());
        assertEquals("Лесная 1", g.azsBox.getSelectedItem());
        assertEquals("15:30", g.time_fuelBox.getText().toString());
        // The edit button renames the chosen station in place, so the fill keeps the same id_azs.
        g.azs_editButton.performClick();
        answerInputDialog("Лесная 2");
        g.v_fuelBox.setText("50");
        g.saveButton.performClick();
        // Two rows (the seed and the new fill) show the save updated the row instead of adding
        // one.
        assertEquals("2", query("SELECT count(*) FROM fuels"));
        // Price is recomputed on the new litres: 2000 / 50 = 40.00.
        assertEquals("50.00|40.00|Лесная 2", query("SELECT v_fuel||'|'||price||'|'||sazs.name FROM fuels JOIN sazs ON sazs._id=fuels.id_azs WHERE fuels._id=" + id));
    }

    @Test
    public void tankLevelAsksForTheTankVolumeFirstAndStoresTheFraction() {
        FuelsEditActivity a = start(FuelsEditActivity.class, new Intent(ctx, FuelsEditActivity.class));
        FuelsEditActivity.PlaceholderFragment f = fragment(a);
        // With no tank volume on the car, touching the level first asks for it; the answer is
        // written to scars row 2 before the level dialog opens.
        f.level_fuelBox.performClick();
        answerInputDialog("60");
        assertEquals("60", query("SELECT v_tank FROM scars WHERE _id=2"));
        AlertDialog d = latestDialog();
        assertEquals("60", text(d.getWindow().getDecorView(), R.id.v_tank_tv));
        ((BubbleSeekBar) d.findViewById(R.id.level_fuel_seekbar)).setProgress(45f);
        // The slider is in litres once the volume is known: 45 of 60 gives a fraction of 0.750.
        assertEquals("0.750", text(d.getWindow().getDecorView(), R.id.level_fuel));
        press(d);
        assertEquals("45 л. (0.750)", text(f.getView(), R.id.level_fuel));
        assertFalse(f.is_fulltankCheckBox.isChecked());

        // Ticking full tank overrides the slider, showing the whole 60 L and storing level 1.
        f.is_fulltankCheckBox.performClick();
        assertEquals("60 л. (" + ctx.getString(R.string.rs_full) + ")", text(f.getView(), R.id.level_fuel));
        f.saveButton.performClick();
        // Only one fill exists, so the first row is the one just saved.
        assertEquals("1", query("SELECT level_fuel FROM fuels"));
    }

    @Test
    public void levelInPercentWhenNoTankVolumeIsGiven() {
        FuelsEditActivity a = start(FuelsEditActivity.class, new Intent(ctx, FuelsEditActivity.class));
        FuelsEditActivity.PlaceholderFragment f = fragment(a);
        f.level_fuel_editButton.performClick();
        // An empty answer leaves the volume at 0, and the slider then works in percent: 40 gives
        // 0.4.
        answerInputDialog("");
        setLevelOnOpenDialog(40f);
        f.saveButton.performClick();
        assertEquals("0.4", query("SELECT level_fuel FROM fuels"));
        assertEquals("0", query("SELECT v_tank FROM scars WHERE _id=2"));
    }

    /**
     * Used when the level dialog is already open, after the volume dialog; setLevel clicks the
     * button itself.
     */
    private void setLevelOnOpenDialog(float sliderValue) {
        AlertDialog d = latestDialog();
        ((BubbleSeekBar) d.findViewById(R.id.level_fuel_seekbar)).setProgress(sliderValue);
        press(d);
    }

    @Test
    public void consumptionFromTankLevelsWhenTheTankVolumeIsKnown() {
        db().execSQL("UPDATE scars SET v_tank=60 WHERE _id=2");
        // With a 60 L tank, 30 on the slider leaves 30 L; the next fill adds 20 and ends at 45 L,
        // so 30 + 20 - 45 = 5 L over 500 km gives 1.00 per 100 km.
        saveNewFill(1, "30", "1000", 30f); // leaves the tank half full
        saveNewFill(5, "20", "1500", 45f); // +20 L, 3/4 full
        assertEquals(1.00, Double.parseDouble(query("SELECT consum_fact FROM fuels WHERE probeg='1500'")), 0.001);
    }

    @Test
    public void tankConsumptionCountsFuelAddedAtFillsWithoutALevel() {
        db().execSQL("UPDATE scars SET v_tank=60 WHERE _id=2");
        saveNewFill(1, "30", "1000", 30f);
        // -1 saves this fill with no level, so its 10 L is only counted by the next fill that has
        // one.
        saveNewFill(3, "10", "1200", -1);
        saveNewFill(5, "20", "1500", 45f);
        // 30 - (45 - (10 + 20)) = 15 L over 500 km
        assertEquals(3.00, Double.parseDouble(query("SELECT consum_fact FROM fuels WHERE probeg='1500'")), 0.001);
    }

    @Test
    public void consumptionBetweenFullTanksWithoutATankVolume() {
        // With no tank volume, consumption is taken between full tanks: 20 + 30 = 50 L added over
        // 500 km gives 10.00 per 100 km.
        saveNewFill(1, "40", "10000", 1);
        saveNewFill(3, "20", "10200", -1);
        saveNewFill(5, "30", "10500", 1);
        assertEquals("10.00", query("SELECT consum_fact FROM fuels WHERE probeg='10500'"));
        // The fill without a level gets an empty string, not NULL, in consum_fact.
        assertEquals("", query("SELECT consum_fact FROM fuels WHERE probeg='10200'"));
    }

    @Test
    public void receiptScanFillsTheFormAndLinksItsFnToTheStation() {
        long azs = addBrandAndStation("Роснефть", "Ленина 3");
        String brand = query("SELECT id_brand FROM sazs WHERE _id=" + azs);
        // Key=value pairs joined by "&"; t carries date and time as 20190405T1530, which the form
        // shows as 05/04/19 and 15:30, s is the sum and fn is copied into its own field.
        String receipt = "t=20190405T1530&s=1234.00&fn=9282000100123456&i=1&fp=1&n=1";

        // The "scan_now" extra makes the screen start the scanner at once, which the scan helper
        // checks.
        FuelsEditActivity a = start(FuelsEditActivity.class, FuelsEditActivity.newIntent(ctx, "MainActivity", "scan_now"));
        FuelsEditActivity.PlaceholderFragment f = fragment(a);
        scan(a, receipt);
        assertEquals("05/04/19", f.d_fuelBox.getText().toString());
        assertEquals("15:30", f.time_fuelBox.getText().toString());
        assertEquals("1234.00", f.costBox.getText().toString());
        assertEquals("9282000100123456", f.fnBox.getText().toString());
        // The fn is not linked to any station yet, so the station spinner stays at its first
        // entry.
        assertEquals(0, f.azsBox.getSelectedItemPosition());
        // aBrandsId and aAZSesId run parallel to the name lists; idling after the brand lets the
        // station list reload before a station is picked.
        f.brandBox.setSelection(f.aBrandsId.indexOf(brand));
        idle();
        f.azsBox.setSelection(f.aAZSesId.indexOf(String.valueOf(azs)));
        idle();
        f.saveButton.performClick();
        // Saving links the receipt's fn to the chosen station in sazs_fn.
        assertEquals(String.valueOf(azs), query("SELECT id_azs FROM sazs_fn WHERE name='9282000100123456'"));

        // the next receipt of that fn picks the station itself
        FuelsEditActivity b = start(FuelsEditActivity.class, FuelsEditActivity.newIntent(ctx, "MainActivity", "scan_now"));
        scan(b, receipt);
        assertEquals("Ленина 3", fragment(b).azsBox.getSelectedItem());

        // a text that is not a receipt
        FuelsEditActivity c = start(FuelsEditActivity.class, FuelsEditActivity.newIntent(ctx, "MainActivity", "scan_now"));
        // Text with no receipt fields brings up an alert whose title is rs_bill_not_responsed.
        scan(c, "https://example.org");
        assertEquals(ctx.getString(R.string.rs_bill_not_responsed), text(latestDialog().getWindow().getDecorView(), R.id.alertTitle));

        // a part without "=" is skipped; the others still fill the form
        FuelsEditActivity d = start(FuelsEditActivity.class, FuelsEditActivity.newIntent(ctx, "MainActivity", "scan_now"));
        scan(d, "t=20190405T1530&s=1234.00&x");
        assertEquals("05/04/19", fragment(d).d_fuelBox.getText().toString());
        assertEquals("15:30", fragment(d).time_fuelBox.getText().toString());
        assertEquals("1234.00", fragment(d).costBox.getText().toString());

        // a t value without a time is skipped; the sum is still taken
        FuelsEditActivity e = start(FuelsEditActivity.class, FuelsEditActivity.newIntent(ctx, "MainActivity", "scan_now"));
        scan(e, "t=20190405&s=99.50");
        assertEquals("99.50", fragment(e).costBox.getText().toString());
    }

    private void scan(FuelsEditActivity a, String result) {
        // The screen starts ScanBillActivity for a result; the helper answers it with the given
        // text under "SCAN_RESULT" and idles so the result handler fills the form.
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ScanBillActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", result));
        idle();
    }

    @Test
    public void deleteAFillAfterConfirmation() {
        insertFill(2, "2019/04/05 15:30", "АИ-95", "20.00", 1f, "1000.00", "50.00", "1500");
        FuelsActivity list = start(FuelsActivity.class, new Intent(ctx, FuelsActivity.class));
        list.recyclerView.measure(0, 0);
        list.recyclerView.layout(0, 0, 1000, 5000);
        // A long press opens the row's action menu.
        list.recyclerView.getLayoutManager().findViewByPosition(0).performLongClick();
        latestDialog().getListView().performItemClick(null, 1, 1); // "Изменить/удалить"
        FuelsEditActivity e = start(FuelsEditActivity.class, shadowOf(list).getNextStartedActivity());
        fragment(e).delButton.performClick();
        // Deleting asks for confirmation first; the positive button removes the row and returns to
        // the list.
        press(latestDialog());
        assertEquals("0", query("SELECT count(*) FROM fuels"));
        assertEquals(FuelsActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardShowsTheFillAndGoingHomeScrollsTheListToItAndHighlightsIt() {
        db().execSQL("UPDATE scars SET v_tank=60 WHERE _id=2");
        long id = 0;
        // Twelve fills, one a day; newest first, day 12 is row 0 and day 7 is row 5.
        for (int day = 1; day <= 12; day++) {
            long f = insertFill(2, String.format("2019/04/%02d 15:30", day), "АИ-95", "20.00", 1f, "900.00", "45.00", "1500");
            if (day == 7) id = f; // the list's row 5, newest first
        }
        long azs = addBrandAndStation("Лукойл", "Садовая 5");
        db().execSQL("UPDATE fuels SET id_azs=" + azs + ", id_brand=(SELECT id_brand FROM sazs WHERE _id=" + azs + "),"
                + " account='Наличные', consum_fact='7.5', consum_comp='8.10', speed='52', notes='трасса' WHERE _id=" + id);

        // opened as the list's row does
        FuelsCardActivity card = start(FuelsCardActivity.class, new Intent(ctx, FuelsCardActivity.class).putExtra("id", id));
        // The card's pager opens at the fill's position in the list, 5.
        assertEquals(5, card.pager.getCurrentItem());
        View page = null;
        // The pager can hold several page fragments, so the page is picked by its idRecord.
        for (android.support.v4.app.Fragment fr : card.getSupportFragmentManager().getFragments()) {
            if (((FuelsCardPageFragment) fr).idRecord == id) page = fr.getView();
        }
        assertEquals("07/04/19 15:30", text(page, R.id.d_fuel));
        assertEquals(ctx.getString(R.string.rs_my_car), text(page, R.id.car));
        assertEquals(ctx.getString(R.string.rs_my_car), card.navigationView.getMenu().getItem(1).getTitle());
        assertEquals("Лукойл Садовая 5", text(page, R.id.azs));
        assertEquals("АИ-95", text(page, R.id.t_fuel));
        assertEquals("20.00* л.", text(page, R.id.v_fuel));
        // With level 1 and a 60 L tank the level reads as the full 60 L.
        assertEquals("60 л. (" + ctx.getString(R.string.rs_full) + ")", text(page, R.id.level_fuel));
        assertEquals("45.00 руб./л", text(page, R.id.price));
        assertEquals("900.00 руб.", text(page, R.id.cost));
        assertEquals("Наличные", text(page, R.id.account));
        // The bonus block is hidden when the fill has no bonus.
        assertEquals(View.GONE, page.findViewById(R.id.block_bonus).getVisibility());
        // Mileage is shown with a grouping separator, "1,500 км".
        assertEquals("1,500 км", text(page, R.id.probeg));
        assertEquals("7.50 л/100 км", text(page, R.id.consum_fact));
        assertEquals("8.10 л/100 км", text(page, R.id.consum_comp));
        assertEquals("52 км/ч", text(page, R.id.speed));
        assertEquals("трасса", text(page, R.id.notes));
        page.findViewById(R.id.btnUpdate).performClick();
        Intent edit = shadowOf(card).getNextStartedActivity();
        assertEquals(FuelsEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra("id", 0));

        // Going back stores the viewed fill's id and opens the list, which scrolls to row 5 and
        // greys only that card.
        card.onBackPressed();
        assertEquals(id, prefs().getInt("fuels_last_view_id", 0));
        FuelsActivity list = start(FuelsActivity.class, shadowOf(card).getNextStartedActivity());
        LinearLayoutManager lm = (LinearLayoutManager) list.recyclerView.getLayoutManager();
        assertEquals(5, lm.findFirstVisibleItemPosition());
        int grey = ctx.getResources().getColor(R.color.lightGrey);
        assertEquals(grey, ((CardView) lm.findViewByPosition(5)).getCardBackgroundColor().getDefaultColor());
        assertTrue(grey != ((CardView) lm.findViewByPosition(6)).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void cardListsTheFillsPhotosAndDocumentsAndCountsThem() throws Exception {
        // The card's image list loads through Picasso, whose provider is registered here under the
        // app's authority.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ru.branetia.autolog.com.squareup.picasso");
        long id = insertFill(2, "2019/04/05 15:30", "АИ-95", "20.00", 1f, "900.00", "45.00", "1500");
        // Attachments of a fill live under AutoLog_docs/docs/<car id>/fuels and are matched by a
        // "<fill id>_" prefix.
        File dir = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs/docs/2/fuels");
        dir.mkdirs();
        new File(dir, id + "_2019-04-05_15-31-00.jpg").createNewFile();
        new File(dir, id + "_чек.pdf").createNewFile();
        // Starts with the fill id's digits but not with "<id>_", so it is left out of both lists
        // and the count.
        new File(dir, id + "1_other.jpg").createNewFile(); // another fill's file

        FuelsCardActivity card = start(FuelsCardActivity.class, new Intent(ctx, FuelsCardActivity.class).putExtra("id", id));
        FuelsCardPageFragment page = (FuelsCardPageFragment) card.getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, page.mLvImages.getAdapter().getCount());
        assertEquals(1, page.contentTable.getChildCount());
        // photo_count is set from the files found, 1 image plus 1 document.
        assertEquals("2", query("SELECT photo_count FROM fuels WHERE _id=" + id));

        // A document row holds its name, shown without the id prefix, then a delete button.
        ViewGroup row = (ViewGroup) page.contentTable.getChildAt(0);
        assertEquals("чек.pdf", ((TextView) row.getChildAt(0)).getText().toString());
        row.getChildAt(1).performClick();
        // Confirming deletes the file and lowers photo_count from 2 to 1.
        press(latestDialog());
        assertFalse(new File(dir, id + "_чек.pdf").exists());
        assertEquals("1", query("SELECT photo_count FROM fuels WHERE _id=" + id));
    }

    private String text(View parent, int id) {
        // Whitespace runs collapse to one space and the ends are trimmed, so labels split over
        // lines or padded compare as plain strings.
        return ((TextView) parent.findViewById(id)).getText().toString().replaceAll("\\s+", " ").trim();
    }
}
