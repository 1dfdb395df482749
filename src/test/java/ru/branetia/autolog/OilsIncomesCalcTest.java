/*
 * Exercises the oil log, trip income and fuel calculator screens through their own activities on
 * the database made by DatabaseHelper. Rows are seeded with insert, where every value is stored as
 * text, and read back with value. After each action that launches a screen, next pops the intent
 * the activity started and start builds the named class from it, then settles the looper for 500
 * ms so posted work and dialogs have run. fromHome opens MainActivity, drains the intents it
 * starts on its own, then taps a button. Attachments go to AutoLog_docs/docs/2/<section>, named by
 * the record id and an underscore.
 */
package ru.branetia.autolog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ru.branetia.autolog.calc.CalcActivity;
import ru.branetia.autolog.incomes.IncomeCardActivity;
import ru.branetia.autolog.incomes.IncomeEditActivity;
import ru.branetia.autolog.incomes.IncomesActivity;
import ru.branetia.autolog.oils.OilsActivity;
import ru.branetia.autolog.oils.OilsCardActivity;
import ru.branetia.autolog.oils.OilsEditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Oil, income (trip) and fuel calculator jobs, run through the app's own screens on a real database. */
@RunWith(RobolectricTestRunner.class)
public class OilsIncomesCalcTest {

    /**
     * The application context, also used for resource strings and preferences.
     */
    private Context app;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ru.branetia.autolog.com.squareup.picasso");
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app).getWritableDatabase();
    }

    /**
     * Takes column, value pairs; every value goes in as String.valueOf, so 19000 is stored as
     * "19000". An odd count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private long insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        return db.insert(table, null, cv);
    }

    private String value(String sql) {
        Cursor c = db.rawQuery(sql, null);
        // Null when the query returns no row, else the first column of the first row.
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    private static void settle() {
        // Advances the looper clock by 500 ms, so delayed posts within that span run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        // The target class comes from the intent's component, so any screen the app launches can
        // be built here with its extras.
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        settle();
        return activity;
    }

    private static Intent next(Activity activity) {
        // Null when the activity has started nothing since the last call, which the grey-row check
        // uses.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String nextScreen(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    /** Opens a screen the way the home screen does: a tap on its button. */
    private static <T extends Activity> T fromHome(int buttonId) throws Exception {
        // A new home screen per call, so earlier launches do not mix with its intents.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        while (next(main) != null) ; // the home screen's own permission request
        // Only the tap's intent is left in the queue for next to pick up.
        main.findViewById(buttonId).performClick();
        return start(next(main));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Presses the positive button of the latest dialog. */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
    }

    private static EditText editIn(View v) {
        // Depth-first; returns the first EditText found or null when the tree has none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editIn(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private static void typeInDialog(String s) {
        // Searches the dialog's whole decor view, so it finds the field wherever the dialog laid
        // it out.
        editIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(s);
        confirm();
    }

    private static void select(Activity a, int spinnerId, int position) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(position);
        // No idle before the selection, unlike other setSelection calls; settle only delivers the
        // listener afterwards.
        settle();
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static View row(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        RecyclerView.Adapter adapter = rv.getAdapter();
        // A fresh holder bound to one position, with no layout pass, so rows past the screen can
        // be read too.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(rv, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static int rows(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    private static File docs(String section) {
        // The folder for car 2, created if missing.
        File dir = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs/docs/2/" + section);
        dir.mkdirs();
        return dir;
    }

    private static File file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Three bytes so the file is non-empty.
            out.write(new byte[]{1, 2, 3});
        }
        return f;
    }

    private static String km(int n) {
        // Grouped digits only; callers add " км" where the screen shows it.
        return String.format("%,d", n);
    }

    private void seedFuels() {
        // Two fills: the last price is 52.00, the mean consumption (7.0 + 9.0) / 2 = 8.0, and
        // 20000 the latest mileage.
        insert("fuels", "id_car", 2, "d_fuel", "2023/08/01 10:00", "probeg", 19000, "price", "48.00", "consum_fact", "7.0");
        insert("fuels", "id_car", 2, "d_fuel", "2023/09/01 10:00", "probeg", 20000, "price", "52.00", "consum_fact", "9.0");
    }

    private long seedOilChanges() {
        // Change at 10000, top-up at 12000, change at 18000; the last change's id is returned.
        insert("oils", "id_car", 2, "d_operation", "2023/01/10", "operation", "Замена", "probeg", 10000);
        insert("oils", "id_car", 2, "d_operation", "2023/03/05", "operation", "Долив", "probeg", 12000, "v_add", "0.50", "level_end", "max");
        return insert("oils", "id_car", 2, "d_operation", "2023/07/20", "operation", "Замена", "probeg", 18000, "level_end", "max");
    }

    @Test
    public void oilListShowsCurrentMileageThenOperationsNewestFirstWithIntervalsSinceThePreviousChange() throws Exception {
        seedFuels();
        seedOilChanges();
        OilsActivity list = fromHome(R.id.oils);

        assertEquals(app.getString(R.string.rs_my_car), text(list, R.id.text_title));
        // Three operations plus a leading row for the current mileage.
        assertEquals(4, rows(list));
        View current = row(list, 0);
        assertEquals("Текущий пробег", text(current, R.id.tvOperation));
        assertEquals("01/09/23 (2 мес.)", text(current, R.id.tvDOperation));
        // The current row is dated by the last fill and shows 20000 − 18000 = 2000 km since the
        // last change.
        assertEquals(km(20000) + " км (после замены " + km(2000) + " км)", text(current, R.id.tvProbeg));
        View change = row(list, 1);
        assertEquals("20/07/23 (6 мес.)", text(change, R.id.tvDOperation));
        // 18000 − 10000 = 8000 km since the previous change, six months after 10/01/23.
        assertEquals(km(18000) + " км (после замены " + km(8000) + " км)", text(change, R.id.tvProbeg));
        assertEquals("Уровень: max", text(change, R.id.tvLevelEnd));
        View topUp = row(list, 2);
        assertEquals(" + 0.50л.", text(topUp, R.id.tvVAdd));
        // The top-up counts from the change at 10000: 12000 − 10000 = 2000.
        assertEquals(km(12000) + " км (после замены " + km(2000) + " км)", text(topUp, R.id.tvProbeg));
        View first = row(list, 3);
        assertEquals("10/01/23", text(first, R.id.tvDOperation));
        // The first change has no earlier one, so no interval is shown.
        assertEquals(km(10000) + " км", text(first, R.id.tvProbeg));

        // the grey row opens nothing, a record row opens its card
        current.performClick();
        // The current-mileage row starts nothing.
        assertEquals(null, next(list));
        change.performClick();
        assertEquals(OilsCardActivity.class.getName(), nextScreen(list));
    }

    @Test
    public void oilListOfAllCarsShowsCarNamesWithoutCurrentMileageOrIntervals() throws Exception {
        seedFuels();
        seedOilChanges();
        // id_car 1 in preferences opens the list over all cars.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putInt("id_car", 1).commit();
        OilsActivity list = start(new Intent(app, OilsActivity.class));

        // Only the three operations: no current-mileage row in this mode.
        assertEquals(3, rows(list));
        assertEquals("20/07/23", text(row(list, 0), R.id.tvDOperation));
        assertEquals(km(18000) + " км", text(row(list, 0), R.id.tvProbeg));
        // Each row names its car.
        assertEquals(app.getString(R.string.rs_my_car), text(row(list, 0), R.id.tvCar));
    }

    @Test
    public void oilCardShowsTheRecordAndAttachesListsOpensAndDeletesItsFiles() throws Exception {
        long id = seedOilChanges();
        File dir = docs("oils");
        // An image named id_ plus a timestamp goes to the image list.
        file(dir, id + "_2023-07-20_10-00-00.jpg");
        File doc = file(dir, id + "_check.pdf");
        // Starts with "1" + id, not id + "_", so it is not counted as this record's file.
        file(dir, "1" + id + "_other.pdf");
        OilsActivity list = start(new Intent(app, OilsActivity.class));
        row(list, 0).performClick();
        OilsCardActivity card = start(next(list));

        assertEquals("20/07/23", text(card, R.id.d_operation));
        assertEquals("Замена", text(card, R.id.operation));
        assertEquals(km(18000), text(card, R.id.probeg));
        // 8000 km since the change at 10000 and the months between them.
        assertEquals(km(8000) + " (6 мес.)", text(card, R.id.probeg_prev));
        assertEquals("max", text(card, R.id.level_end));
        // Each block with no value is hidden.
        for (int block : new int[]{R.id.block_v_add, R.id.block_level_begin, R.id.block_contractor, R.id.block_oil_name, R.id.block_oil_code, R.id.notes})
            assertEquals(View.GONE, card.findViewById(block).getVisibility());
        assertEquals(1, ((ListView) card.findViewById(R.id.lvImages)).getAdapter().getCount());
        // photo_count counts the image and the pdf, not the foreign file.
        assertEquals("2", value("SELECT photo_count FROM oils WHERE _id=" + id));

        // open the document, then delete it after confirmation
        TableRow docRow = (TableRow) ((TableLayout) card.findViewById(R.id.contentTable)).getChildAt(0);
        // The content table shows the name with the id prefix removed.
        assertEquals("check.pdf", ((TextView) docRow.getChildAt(0)).getText().toString());
        docRow.getChildAt(0).performClick();
        // Opening a document launches a view intent with its file Uri.
        assertEquals(Uri.fromFile(doc), next(card).getData());
        // The row's second child deletes the file once the dialog is confirmed, and photo_count
        // drops to 1.
        docRow.getChildAt(1).performClick();
        confirm();
        assertFalse(doc.exists());
        assertEquals("1", value("SELECT photo_count FROM oils WHERE _id=" + id));

        // a picked gallery image is copied into the folder
        card.findViewById(R.id.btnGallery).performClick();
        Intent pick = next(card);
        File src = file(app.getCacheDir(), "picked.png");
        // The picked image comes back as RESULT_OK with its Uri; the card copies it as a new jpg
        // and restarts itself.
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        assertEquals(2, dir.list((d, n) -> n.startsWith(id + "_") && n.endsWith(".jpg")).length);
        assertEquals(OilsCardActivity.class.getName(), nextScreen(card));
    }

    @Test
    public void oilAddedAsChangeWithANewContractorIsSavedShownOnItsCardAndDeletedAfterConfirmation() throws Exception {
        seedFuels();
        seedOilChanges();
        OilsActivity list = start(new Intent(app, OilsActivity.class));
        list.findViewById(R.id.btnAdd).performClick();
        OilsEditActivity edit = start(next(list));

        // a new record starts as a level control: the change-only fields are hidden
        assertEquals("Контроль уровня", ((Spinner) edit.findViewById(R.id.operation)).getSelectedItem());
        assertEquals(View.GONE, edit.findViewById(R.id.block_v_add).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.delete).getVisibility());
        assertEquals("20000", text(edit, R.id.probeg));
        // Position 1 is Замена, which shows the volume block.
        select(edit, R.id.operation, 1);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.block_v_add).getVisibility());

        // a contractor is added from the list's last item and renamed with the edit button
        Spinner contractor = edit.findViewById(R.id.contractor);
        // The spinner's last item opens the add dialog.
        select(edit, R.id.contractor, contractor.getCount() - 1);
        typeInDialog("Автосервис");
        assertEquals("Автосервис", contractor.getSelectedItem());
        edit.findViewById(R.id.contractor_edit).performClick();
        typeInDialog("Автосервис Плюс");
        assertEquals("Автосервис Плюс", contractor.getSelectedItem());

        type(edit, R.id.v_add, "4.5");
        select(edit, R.id.level_end, 1);
        type(edit, R.id.oil_name, "5W-30");
        edit.findViewById(R.id.save).performClick();
        String id = value("SELECT max(_id) FROM oils");
        // v_add 4.5 is stored with two decimals, 4.50; level_end position 1 saves as max.
        assertEquals("Замена|4.50|20000|max|Автосервис Плюс|5W-30",
                value("SELECT operation||'|'||v_add||'|'||probeg||'|'||level_end||'|'||scontractors.name||'|'||oil_name"
                        + " FROM oils JOIN scontractors ON scontractors._id=id_contractor WHERE oils._id=" + id));

        OilsCardActivity card = start(next(edit));
        assertEquals("4.5", text(card, R.id.v_add));
        assertEquals("Автосервис Плюс", text(card, R.id.contractor));
        assertEquals("5W-30", text(card, R.id.oil_name));
        // 20000 − 18000 = 2000 km since the previous change.
        assertTrue(text(card, R.id.probeg_prev).startsWith(km(2000)));

        card.findViewById(R.id.btnUpdate).performClick();
        OilsEditActivity again = start(next(card));
        // The edit screen opened from the card shows delete, which asks before removing the row.
        again.findViewById(R.id.delete).performClick();
        confirm();
        assertEquals("0", value("SELECT count(*) FROM oils WHERE _id=" + id));
        assertEquals(OilsActivity.class.getName(), nextScreen(again));
    }

    @Test
    public void switchingAChangeToLevelControlClearsTheChangeOnlyFieldsBeforeSaving() throws Exception {
        // A change with every change-only field filled, so clearing can be checked.
        long id = insert("oils", "id_car", 2, "d_operation", "2023/07/20", "operation", "Замена", "probeg", 18000,
                "v_add", "4.50", "level_begin", "1/2", "level_end", "max", "oil_name", "5W-30", "oil_code", "A1");
        OilsEditActivity edit = start(new Intent(app, OilsEditActivity.class).putExtra("id", id));
        // The stored 4.50 is shown as 4.5.
        assertEquals("4.5", text(edit, R.id.v_add));
        // no contractor: the blank first entry, which has nothing to rename
        assertEquals(0, ((Spinner) edit.findViewById(R.id.contractor)).getSelectedItemPosition());
        assertEquals(View.GONE, edit.findViewById(R.id.contractor_edit).getVisibility());

        // Position 3 is Контроль уровня, which hides the change-only blocks and relabels the end
        // level.
        select(edit, R.id.operation, 3);
        assertEquals(View.GONE, edit.findViewById(R.id.block_oil_name).getVisibility());
        assertEquals("Уровень", text(edit, R.id.tvLevelEnd));
        edit.findViewById(R.id.save).performClick();
        // v_add, level_begin, oil_name and oil_code are saved empty, level_end stays max, and the
        // blank contractor saves as id 1.
        assertEquals("Контроль уровня|||max|1||",
                value("SELECT operation||'|'||v_add||'|'||level_begin||'|'||level_end||'|'||id_contractor||'|'||oil_name||'|'||oil_code FROM oils WHERE _id=" + id));

        // a change saved without mileage keeps it blank, so the list does not count a change at 0 km
        long blank = insert("oils", "id_car", 2, "d_operation", "2023/08/20", "operation", "Замена", "probeg", "");
        // Saving an untouched record keeps the empty probeg.
        start(new Intent(app, OilsEditActivity.class).putExtra("id", blank)).findViewById(R.id.save).performClick();
        assertEquals("", value("SELECT probeg FROM oils WHERE _id=" + blank));
    }

    private long seedTrips() {
        // Client row for the finished trip.
        long client = insert("scontractors", "name", "Иванов");
        // Finished trip: 10500 − 10320 = 180 km and 09:15 to 11:50 = 2 h 35 min.
        insert("incomes", "id_car", 2, "d_begin", "2024/03/01 09:15", "probeg_begin", 10320, "d_end", "2024/03/01 11:50",
                "probeg_end", 10500, "cost", 1500, "id_client", client, "notes", "вокзал");
        // Open trip with no end; its id is returned.
        return insert("incomes", "id_car", 2, "d_begin", "2024/03/05 08:00", "probeg_begin", 10600, "cost", 800);
    }

    @Test
    public void incomeListShowsTripsNewestFirstAndItsMarkOpensTheEditScreenToFinishTheTrip() throws Exception {
        long open = seedTrips();
        IncomesActivity list = fromHome(R.id.incomes);

        // Newest first: the open trip of 05/03 is row 0.
        assertEquals(2, rows(list));
        View done = row(list, 1);
        assertEquals("Иванов", text(done, R.id.tvClient));
        assertEquals(km(1500) + " руб.", text(done, R.id.tvCost));
        assertEquals("180 км", text(done, R.id.tvDistance));
        assertEquals("2 ч. 35 мин.", text(done, R.id.tvElapsedTime));
        assertEquals(android.R.drawable.checkbox_on_background,
                shadowOf(((ImageButton) done.findViewById(R.id.ibComplete)).getDrawable()).getCreatedFromResId());
        View running = row(list, 0);
        assertEquals("05/03/24", text(running, R.id.tvDIncome));
        // With no end mileage the distance shows as dashes.
        assertEquals("------- км", text(running, R.id.tvDistance));
        assertEquals(android.R.drawable.checkbox_off_background,
                shadowOf(((ImageButton) running.findViewById(R.id.ibComplete)).getDrawable()).getCreatedFromResId());

        // The unchecked mark of an open trip opens its edit screen.
        running.findViewById(R.id.ibComplete).performClick();
        IncomeEditActivity edit = start(next(list));
        assertEquals("08:00", text(edit, R.id.time_begin));
        edit.findViewById(R.id.d_end_button).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 2, 5);
        confirm();
        edit.findViewById(R.id.time_end_button).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 30);
        confirm();
        type(edit, R.id.probeg_end, "10700");
        edit.findViewById(R.id.save).performClick();

        // Saving joins the end date and time as yyyy/MM/dd HH:mm.
        assertEquals("2024/03/05 10:30|10700|800",
                value("SELECT d_end||'|'||probeg_end||'|'||cost FROM incomes WHERE _id=" + open));
        Intent card = next(edit);
        assertEquals(IncomeCardActivity.class.getName(), card.getComponent().getClassName());
        // Save opens the card of the trip just edited.
        assertEquals(open, card.getLongExtra("id", 0));
    }

    @Test
    public void incomeCardPagesOverTheChosenCarsTripsAndShowsFieldsAndFiles() throws Exception {
        // A second car, whose trip falls between the two car 2 trips.
        insert("scars", "name", "Грузовик");
        insert("incomes", "id_car", 3, "d_begin", "2024/03/03 12:00", "cost", 300);
        long open = seedTrips();
        // Rows take ids in insert order, so the finished trip is the one before the open trip.
        long done = open - 1;
        file(docs("incomes"), done + "_2024-03-01_12-00-00.jpg");
        IncomesActivity list = start(new Intent(app, IncomesActivity.class));
        row(list, 1).performClick();
        IncomeCardActivity card = start(next(list));

        ViewPager pager = card.findViewById(R.id.pager);
        // The pager holds only car 2's trips, so the car 3 trip is left out.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Page 1 is the finished trip tapped in list row 1.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertEquals(app.getString(R.string.rs_my_car), text(page, R.id.car));
        assertEquals(km(1500) + " руб.", text(page, R.id.cost));
        assertEquals("Иванов", text(page, R.id.client));
        assertEquals("01/03/24 09:15", text(page, R.id.d_begin));
        assertEquals("01/03/24 11:50", text(page, R.id.d_end));
        assertEquals("180 км", text(page, R.id.distance));
        assertEquals("2 ч. 35 мин.", text(page, R.id.elapsed_time));
        assertEquals("вокзал", text(page, R.id.notes));
        assertEquals(1, ((ListView) page.findViewById(R.id.lvImages)).getAdapter().getCount());

        // the unfinished trip's page offers to finish it through the edit screen
        View openPage = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        // The open trip's page shows an alert and relabels update as finish.
        assertEquals(View.VISIBLE, openPage.findViewById(R.id.label_alert).getVisibility());
        assertEquals(app.getString(R.string.rs_income_finish), text(openPage, R.id.btnUpdate));
        openPage.findViewById(R.id.btnUpdate).performClick();
        Intent edit = next(card);
        assertEquals(IncomeEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(open, edit.getLongExtra("id", 0));
    }

    @Test
    public void incomeAddedWithANewClientComesFirstInTheListAndIsDeletedAfterConfirmation() throws Exception {
        seedTrips();
        IncomesActivity list = start(new Intent(app, IncomesActivity.class));
        list.findViewById(R.id.btnAdd).performClick();
        IncomeEditActivity edit = start(next(list));

        Spinner client = edit.findViewById(R.id.client);
        // The last item adds a client.
        select(edit, R.id.client, client.getCount() - 1);
        typeInDialog("Петров");
        edit.findViewById(R.id.client_edit).performClick();
        typeInDialog("Петров А.");
        assertEquals("Петров А.", client.getSelectedItem());
        edit.findViewById(R.id.d_begin_button).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2020, 0, 2);
        confirm();
        // Time typed straight into the field, not through the picker.
        type(edit, R.id.time_begin, "07:05");
        type(edit, R.id.cost, "700");
        type(edit, R.id.probeg_begin, "5000");
        type(edit, R.id.notes, "аэропорт");
        edit.findViewById(R.id.save).performClick();
        String id = value("SELECT max(_id) FROM incomes");
        // The new trip takes car 2 and has no end, hence the empty last field.
        assertEquals("2|2020/01/02 07:05|5000|700|Петров А.|аэропорт|",
                value("SELECT id_car||'|'||d_begin||'|'||probeg_begin||'|'||cost||'|'||scontractors.name||'|'||incomes.notes||'|'||d_end"
                        + " FROM incomes JOIN scontractors ON scontractors._id=id_client WHERE incomes._id=" + id));

        // back from the new trip's card: the list shows it first although it is the oldest
        IncomeCardActivity card = start(next(edit));
        card.onBackPressed();
        IncomesActivity back = start(next(card));
        // The new trip is listed first although its date is the oldest.
        assertEquals(3, rows(back));
        assertEquals("02/01/20", text(row(back, 0), R.id.tvDIncome));

        IncomeEditActivity again = start(new Intent(app, IncomeEditActivity.class).putExtra("id", Long.parseLong(id)));
        again.findViewById(R.id.delete).performClick();
        confirm();
        // The confirmed delete removes the row and returns to the list.
        assertEquals("0", value("SELECT count(*) FROM incomes WHERE _id=" + id));
        assertEquals(IncomesActivity.class.getName(), nextScreen(again));
    }

    private static void enter(CalcActivity calc, int field, String value) {
        // Each input field is a button that opens a dialog for the value.
        calc.findViewById(field).performClick();
        typeInDialog(value);
    }

    private static String result(CalcActivity calc) {
        // Empty while the result is hidden; otherwise both figures with their units, main result
        // first.
        if (calc.findViewById(R.id.result).getVisibility() != View.VISIBLE) return "";
        return text(calc, R.id.result) + " " + text(calc, R.id.resultEI) + " / " + text(calc, R.id.result1) + " " + text(calc, R.id.result1EI);
    }

    @Test
    public void calculatorGivesTheWorkedFiguresInItsFourModes() throws Exception {
        seedFuels();
        CalcActivity calc = fromHome(R.id.calc);

        // the car's fills give the last price and the average consumption; the other sources switch them
        assertEquals("52.00", text(calc, R.id.price));
        // The mean of the two fills, 8.0.
        assertEquals("8.0", text(calc, R.id.consum100));
        select(calc, R.id.consum_spinner, 1);
        // Source 1 takes the last fill, 9.0.
        assertEquals("9.0", text(calc, R.id.consum100));
        select(calc, R.id.consum_spinner, 2);
        select(calc, R.id.price_spinner, 2);
        // Price source 2 gives (48.00 + 52.00) / 2 = 50.00; consumption source 2 gives the 8 L/100
        // km used below.
        assertEquals("50.00", text(calc, R.id.price));

        // calc_cost: 250 km at 8 L/100 km and 50 a litre
        assertEquals("", result(calc));
        enter(calc, R.id.distance, "250");
        // 250 × 8 / 100 = 20 L, and 20 × 50 = 1000.
        assertEquals("1000 руб. / 20 л.", result(calc));

        // calc_consum: the same figures, litres first; switching the mode zeroes the inputs
        select(calc, R.id.what_calc_spinner, 1);
        // A new mode clears the inputs, so no result shows.
        assertEquals("", result(calc));
        enter(calc, R.id.distance, "250");
        assertEquals("20 л. / 1000 руб.", result(calc));

        // calc_distance: 40 L at 8 L/100 km
        select(calc, R.id.what_calc_spinner, 2);
        // In distance mode the distance field is hidden.
        assertEquals(View.GONE, calc.findViewById(R.id.distance).getVisibility());
        enter(calc, R.id.v_fuel, "40");
        // 40 / 8 × 100 = 500 km, and 40 × 50 = 2000.
        assertEquals("500 км / 2000 руб.", result(calc));

        // calc_consum100: 30 L over 400 km, price typed in by hand
        select(calc, R.id.what_calc_spinner, 3);
        // In consumption mode the consumption field is hidden.
        assertEquals(View.GONE, calc.findViewById(R.id.consum100).getVisibility());
        enter(calc, R.id.distance, "400");
        // Volume is still missing, so no result shows.
        assertEquals("", result(calc));
        enter(calc, R.id.v_fuel, "30");
        enter(calc, R.id.price, "50");
        // A typed price switches the source spinner to position 0.
        assertEquals(0, ((Spinner) calc.findViewById(R.id.price_spinner)).getSelectedItemPosition());
        // 30 / 400 × 100 = 7.50 L/100 km, and 30 × 50 / 400 = 3.75 per km.
        assertEquals("7.50 л/100 км / 3.75 руб./км", result(calc));
    }

    @Test
    public void calculatorBackReturnsToWhereItWasOpenedFrom() throws Exception {
        IncomesActivity list = start(new Intent(app, IncomesActivity.class));
        list.onOptionsItemSelected(new RoboMenuItem(2)); // the list menu's calculator
        CalcActivity fromIncomes = start(next(list));
        // The back action returns to the screen it was opened from, here the income list.
        fromIncomes.onOptionsItemSelected(new RoboMenuItem(R.id.action_back));
        assertEquals(IncomesActivity.class.getName(), nextScreen(fromIncomes));

        CalcActivity fromHome = fromHome(R.id.calc);
        fromHome.onBackPressed();
        // Opened from home, back goes to MainActivity.
        assertEquals(MainActivity.class.getName(), nextScreen(fromHome));

        // a stored car that is no longer listed, as after restoring another backup
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit().putInt("id_car", 9).commit();
        // Passes if the calculator builds without error for a car id no longer listed.
        start(new Intent(app, CalcActivity.class));
    }
}
