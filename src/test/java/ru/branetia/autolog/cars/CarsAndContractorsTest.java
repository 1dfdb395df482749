/*
 * Covers the car list, card and editor and the contractor list, card and editor against the seeded
 * database. Rows are put in directly with the helpers at the end, a screen is built, and its
 * texts, dialogs, database rows, preferences and started intents are checked. To follow a started
 * screen, a test takes its intent from the shadow queue and builds a new activity from it; this is
 * how the photo and document steps see the card reload. Deletes in both editors are checked twice:
 * refused while another table refers to the row, and carried out after the positive button.
 */
package ru.branetia.autolog.cars;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;
import ru.branetia.autolog.contractors.ContractorsActivity;
import ru.branetia.autolog.contractors.ContractorsCardActivity;
import ru.branetia.autolog.contractors.ContractorsEditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarsAndContractorsTest {

    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ru.branetia.autolog.com.squareup.picasso");
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app).getWritableDatabase();
    }

    // ---------- cars ----------

    @Test
    public void carListShowsEveryCarAndSelectingOneMakesItCurrentAtHome() {
        // Adds a third row to the list after the all-cars entry and the seeded car.
        long id = insertCar("Лада", "а123вс77", "XTA21099012345678");
        CarsActivity list = Robolectric.buildActivity(CarsActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerview);
        assertEquals(3, rv.getAdapter().getItemCount());
        // row() lays the list out first, so that holders exist for positions 0 to 2.
        View all = row(rv, 0), mine = row(rv, 1), lada = row(rv, 2);
        assertEquals("Все автомобили", text(all, R.id.tvName));
        assertEquals(View.GONE, all.findViewById(R.id.ibEdit).getVisibility());
        // The seeded car is the current one, so its select button shows the checked box.
        assertEquals(android.R.drawable.checkbox_on_background, checkRes(mine));
        assertEquals("2. Лада", text(lada, R.id.tvName));
        assertEquals("А123ВС77", text(lada, R.id.tvNumber));
        assertEquals("XTA21099012345678", text(lada, R.id.tvVIN));
        assertEquals(android.R.drawable.checkbox_off_background, checkRes(lada));

        // long-press, "Выбрать этот автомобиль": the car becomes current, per-car list state is reset
        prefs().edit().putInt("fuels_position", 7).commit();
        // The long press opens a dialog, and option 0 of that dialog picks this car.
        lada.performLongClick();
        latestDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(id, prefs().getInt("id_car", 0));
        // fuels_position was 7 just above; choosing another car resets it to 0.
        assertEquals(0, prefs().getInt("fuels_position", -1));
        // The list started MainActivity, and building it from that intent shows the newly chosen
        // car's name.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next(list, MainActivity.class)).setup().get();
        assertEquals("Лада", ((TextView) home.findViewById(R.id.tvCar)).getText().toString());

        // The select button on the seeded car switches back to it without a dialog and starts the
        // home screen again.
        mine.findViewById(R.id.ibSelect).performClick();
        assertEquals(2, prefs().getInt("id_car", 0));
        next(list, MainActivity.class);
    }

    @Test
    public void carCardShowsTheCarAndItsButtonsLeadOn() {
        ContentValues cv = car("Лада", "а123вс77", "XTA21099012345678");
        cv.put("d_vipusk", "2015");
        cv.put("v_tank", 50);
        cv.put("probeg_buy", 125000);
        cv.put("d_car", "2019/03/05");
        cv.put("cost_car_begin", "450000");
        cv.put("n_certificate", "7701123456");
        cv.put("d_certificate", "2019/03/06");
        long id = db.insert("scars", null, cv);

        CarsCardActivity card = Robolectric.buildActivity(CarsCardActivity.class,
                CarsCardActivity.newIntent(app, "MainActivity").putExtra("id", id)).setup().get();
        assertEquals("Лада", text(card, R.id.name));
        assertEquals("а123вс77", text(card, R.id.gosnumber));
        // The VIN's length, 17 characters, is counted for display.
        assertEquals("( 17 символов )", text(card, R.id.vin_len));
        assertEquals("2015", text(card, R.id.d_vipusk));
        assertEquals("50", text(card, R.id.v_tank));
        // Mileage and price are shown with thousands separators, the same as %,d produces.
        assertEquals(String.format("%,d", 125000), text(card, R.id.probeg_buy));
        // Dates stored as yyyy/MM/dd show as dd/MM/yy: 2019/03/05 becomes 05/03/19.
        assertEquals("05/03/19", text(card, R.id.d_car));
        assertEquals(String.format("%,d", 450000), text(card, R.id.cost_car_begin));
        assertEquals("7701123456", text(card, R.id.n_certificate));
        assertEquals("06/03/19", text(card, R.id.d_certificate));
        // Notes were never set, so both the text and its label are hidden.
        assertEquals(View.GONE, card.findViewById(R.id.notes).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.label_notes).getVisibility());

        card.findViewById(R.id.btnSend).performClick();
        Intent sms = shadowOf(card).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // The SMS body is the name, the plate as stored and the VIN, one per line.
        assertEquals("Лада\nа123вс77\nXTA21099012345678", sms.getStringExtra("sms_body"));
        card.findViewById(R.id.btnCheckTickets).performClick();
        // The plate is upper-cased and split into А123ВС and 77, then followed by the certificate
        // 7701123456, all joined by plus signs.
        assertEquals("https://гибдд.рф/check/fines#А123ВС+77+7701123456",
                shadowOf(card).getNextStartedActivity().getData().toString());
        card.findViewById(R.id.btnUpdate).performClick();
        assertEquals(id, next(card, CarsEditActivity.class).getLongExtra("id", 0));
        // The card was opened with ret_to MainActivity, so Back starts MainActivity.
        card.onBackPressed();
        next(card, MainActivity.class);

        // opened from the list (no ret_to): Back goes to the list
        CarsCardActivity fromList = Robolectric.buildActivity(CarsCardActivity.class, new Intent().putExtra("id", id)).setup().get();
        fromList.onBackPressed();
        next(fromList, CarsActivity.class);
    }

    @Test
    public void carCardAttachesPhotoGalleryImageAndDocumentAndDeletesAfterConfirmation() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        // Attachments of car 2 are kept under AutoLog_docs/docs/2.
        File dir = new File(ext, "AutoLog_docs/docs/2");
        CarsCardActivity card = openCard(2);

        // The stub provider must be registered before the camera result is delivered.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        card.findViewById(R.id.btnPhoto).performClick();
        Intent camera = shadowOf(card).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The card chooses the output file itself and passes it as a file Uri. The name is the car
        // id, an underscore, then a stamp made of digits, dashes and underscores.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(dir, photo.getParentFile());
        assertTrue(photo.getName().matches("2_[-_0-9]+\\.jpg"));
        write(photo); // the camera app's part
        // RESULT_OK makes the card start itself again, which the next line confirms through the
        // started CarsCardActivity.
        shadowOf(card).receiveResult(camera, Activity.RESULT_OK, null);
        card = Robolectric.buildActivity(CarsCardActivity.class, next(card, CarsCardActivity.class)).setup().get();
        ListView images = card.findViewById(R.id.lvImages);
        assertEquals(1, images.getAdapter().getCount());
        // The first row's view is built straight from the adapter to reach its delete button.
        images.getAdapter().getView(0, null, images).findViewById(R.id.imageDelete).performClick();
        // Delete asks first, and only the positive button removes the file.
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(photo.exists());
        card = Robolectric.buildActivity(CarsCardActivity.class, next(card, CarsCardActivity.class)).setup().get();
        // With no images left, the card sets no adapter at all, so the check is for null rather
        // than a count of 0.
        assertEquals(null, ((ListView) card.findViewById(R.id.lvImages)).getAdapter());

        card.findViewById(R.id.btnGallery).performClick();
        Intent pick = shadowOf(card).getNextStartedActivity();
        // The gallery pick is a PNG, yet the card stores it in dir as a .jpg with the same naming.
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(new File(ext, "DCIM/photo.png")))));
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("2_[-_0-9]+\\.jpg"));
        card = Robolectric.buildActivity(CarsCardActivity.class, next(card, CarsCardActivity.class)).setup().get();
        assertEquals(1, ((ListView) card.findViewById(R.id.lvImages)).getAdapter().getCount());

        card.findViewById(R.id.btnDoc).performClick();
        Intent chooser = shadowOf(card).getNextStartedActivity();
        // A document keeps its own name after the car id: polis.pdf is copied as 2_polis.pdf.
        shadowOf(card).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(new File(ext, "Download/polis.pdf")))));
        File doc = new File(dir, "2_polis.pdf");
        assertTrue(doc.exists());
        card = Robolectric.buildActivity(CarsCardActivity.class, next(card, CarsCardActivity.class)).setup().get();
        // Documents are listed in a table, one row per file. Cell 0 shows the name without the id
        // prefix, and cell 1 is its delete control.
        assertEquals(View.VISIBLE, card.findViewById(R.id.block_contentTable).getVisibility());
        TableRow docRow = (TableRow) ((TableLayout) card.findViewById(R.id.contentTable)).getChildAt(0);
        TextView docName = (TextView) docRow.getChildAt(0);
        assertEquals("polis.pdf", docName.getText().toString());
        docName.performClick();
        Intent open = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(doc), open.getData());
        // The negative button keeps the file; the positive one below removes it.
        docRow.getChildAt(1).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(doc.exists());
        docRow.getChildAt(1).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(doc.exists());
    }

    @Test
    public void newCarIsSavedWithEveryFieldAndOpensItsCard() {
        CarsActivity list = Robolectric.buildActivity(CarsActivity.class).setup().get();
        list.findViewById(R.id.btnAdd).performClick();
        CarsEditActivity edit = Robolectric.buildActivity(CarsEditActivity.class, next(list, CarsEditActivity.class)).setup().get();
        // The VIN length line stays hidden until a VIN is typed.
        assertEquals(View.GONE, edit.findViewById(R.id.block_vin_len).getVisibility());
        type(edit, R.id.name, "Газель");
        // The spaces around the plate are trimmed on save.
        type(edit, R.id.gosnumber, " в456ок99 ");
        type(edit, R.id.vin, "X96330200");
        assertEquals("( 9 символов )", text(edit, R.id.vin_len));
        type(edit, R.id.d_vipusk, "2018");
        type(edit, R.id.v_tank, "64");
        type(edit, R.id.probeg_buy, "30000");
        type(edit, R.id.cost_car_begin, "900000");
        type(edit, R.id.n_certificate, "9901654321");
        type(edit, R.id.notes, "рабочая");
        ((TextView) edit.findViewById(R.id.d_car)).setText("05/03/19");
        ((TextView) edit.findViewById(R.id.d_certificate)).setText("06/03/19");
        // Save turns the dd/MM/yy dates into yyyy/MM/dd and stores the other fields as typed.
        edit.findViewById(R.id.save).performClick();

        Cursor c = db.rawQuery("select * from scars where name='Газель'", null);
        assertTrue(c.moveToFirst());
        assertEquals("в456ок99", col(c, "gosnumber"));
        assertEquals("X96330200", col(c, "vin"));
        assertEquals("2018", col(c, "d_vipusk"));
        assertEquals("64", col(c, "v_tank"));
        assertEquals("30000", col(c, "probeg_buy"));
        assertEquals("900000", col(c, "cost_car_begin"));
        assertEquals("9901654321", col(c, "n_certificate"));
        assertEquals("рабочая", col(c, "notes"));
        assertEquals("2019/03/05", col(c, "d_car"));
        assertEquals("2019/03/06", col(c, "d_certificate"));
        // After saving, the editor opens the new car's card by its _id.
        assertEquals(c.getLong(c.getColumnIndex("_id")), next(edit, CarsCardActivity.class).getLongExtra("id", 0));
        c.close();
    }

    @Test
    public void changingTankVolumeRecalculatesThatCarsFuelConsumption() {
        // two full-tank fills 500 km apart, 30 l added: 30 l per 500 km with a 50 l tank = 6 l/100 km
        insertFuel(2, "2024/01/01 10:00", "1000", "40");
        // Only the second fill's consumption is checked; the first fill opens the interval.
        long second = insertFuel(2, "2024/01/10 10:00", "1500", "30");
        CarsEditActivity edit = Robolectric.buildActivity(CarsEditActivity.class, new Intent().putExtra("id", 2L)).setup().get();
        // The seeded car's tank volume starts at 0.
        assertEquals("0", text(edit, R.id.v_tank));
        type(edit, R.id.v_tank, "50");
        // Saving a new tank volume recomputes consum_fact for the car's fills, then opens the
        // card.
        edit.findViewById(R.id.save).performClick();
        Cursor c = db.rawQuery("select consum_fact from fuels where _id=" + second, null);
        c.moveToFirst();
        assertEquals(6.0, c.getDouble(0), 0.001);
        c.close();
        assertEquals(2L, next(edit, CarsCardActivity.class).getLongExtra("id", 0));
    }

    @Test
    public void carDeleteIsRefusedForDefaultCarAndCarWithRecordsOtherwiseConfirmed() {
        CarsEditActivity edit = Robolectric.buildActivity(CarsEditActivity.class, new Intent().putExtra("id", 2L)).setup().get();
        // Car 2, the seeded default, is refused deletion whatever it holds.
        edit.findViewById(R.id.delete).performClick();
        assertEquals(app.getString(R.string.rs_readonly), message(latestDialog()));

        long id = insertCar("Лада", "", "");
        edit = Robolectric.buildActivity(CarsEditActivity.class, new Intent().putExtra("id", id)).setup().get();
        // Each table is paired with the column that links its rows to a car.
        String[][] journals = {{"consums", "id_car"}, {"fuels", "id_car"}, {"insurances", "id_object"},
                {"oils", "id_car"}, {"todo", "id_car"}, {"incomes", "id_car"}};
        for (String[] j : journals) {
            ContentValues ref = new ContentValues();
            ref.put(j[1], id);
            // One linking row exists at a time, and it is removed after the check so that each
            // table is tested alone.
            long refId = db.insert(j[0], null, ref);
            edit.findViewById(R.id.delete).performClick();
            // The first argument only labels a failure with the table's name.
            assertEquals(j[0], app.getString(R.string.rs_delete_car_childrecords), message(latestDialog()));
            db.delete(j[0], "_id=" + refId, null);
        }

        // The car is made current first, so the fallback after deletion can be seen.
        prefs().edit().putInt("id_car", (int) id).commit();
        edit.findViewById(R.id.delete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count("scars", id));
        // Once the current car is deleted, the chosen car falls back to 1.
        assertEquals(1, prefs().getInt("id_car", 0));
        next(edit, CarsActivity.class);
    }

    @Test
    public void recycledCarRowShowsPlateVinAndOpenButtonAgain() {
        long id = insertCar("Лада", "а123вс77", "XTA21099012345678");
        CarsActivity list = Robolectric.buildActivity(CarsActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerview);
        CarsAdapter adapter = (CarsAdapter) rv.getAdapter();
        // A single holder is bound twice, as a RecyclerView does when it reuses a row.
        CarsAdapter.CarsViewHolder holder = adapter.onCreateViewHolder(rv, 0);
        adapter.onBindViewHolder(holder, 0); // "all cars": no plate, no VIN, no open button
        adapter.onBindViewHolder(holder, 2);
        // Binding the real car must undo every view that the all-cars binding hid.
        assertEquals("А123ВС77", holder.tvNumber.getText().toString());
        assertEquals(View.VISIBLE, holder.tvNumber.getVisibility());
        assertEquals(View.VISIBLE, holder.tvVIN.getVisibility());
        assertEquals(View.VISIBLE, holder.ibEdit.getVisibility());
    }

    // ---------- contractors ----------

    @Test
    public void contractorListIsSortedByNameWithPhoneAndAddressAndOpensTheCard() {
        // The contractors are inserted out of name order, and the list must put Автосервис before
        // Шиномонтаж.
        insertContractor("Шиномонтаж", "+7 900 000-00-00", "", "");
        long service = insertContractor("Автосервис", "", "ул. Ленина, 1", "");
        ContractorsActivity list = Robolectric.buildActivity(ContractorsActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerview);
        assertEquals(2, rv.getAdapter().getItemCount());
        View first = row(rv, 0), second = row(rv, 1);
        assertEquals("Автосервис", text(first, R.id.tvName));
        // An empty phone hides its line, and an empty address does the same below.
        assertEquals(View.GONE, first.findViewById(R.id.tvPhone).getVisibility());
        assertEquals("ул. Ленина, 1", text(first, R.id.tvAddress));
        assertEquals("Шиномонтаж", text(second, R.id.tvName));
        assertEquals("+7 900 000-00-00", text(second, R.id.tvPhone));
        assertEquals(View.GONE, second.findViewById(R.id.tvAddress).getVisibility());
        // A row click opens the card with that contractor's _id.
        first.performClick();
        assertEquals(service, next(list, ContractorsCardActivity.class).getLongExtra("id", 0));
    }

    @Test
    public void contractorCardShowsItsFieldsAndLeadsToEdit() {
        long id = insertContractor("Шиномонтаж", "+7 900 000-00-00", "", "по записи");
        ContractorsCardActivity card = Robolectric.buildActivity(ContractorsCardActivity.class, new Intent().putExtra("id", id)).setup().get();
        assertEquals("Шиномонтаж", text(card, R.id.name));
        assertEquals("+7 900 000-00-00", text(card, R.id.phone));
        // An empty address hides its whole block.
        assertEquals(View.GONE, card.findViewById(R.id.block_address).getVisibility());
        assertEquals("по записи", text(card, R.id.notes));
        card.findViewById(R.id.btnUpdate).performClick();
        assertEquals(id, next(card, ContractorsEditActivity.class).getLongExtra("id", 0));
        card.onBackPressed();
        next(card, ContractorsActivity.class);
    }

    @Test
    public void contractorIsCreatedAndEdited() {
        ContractorsActivity list = Robolectric.buildActivity(ContractorsActivity.class).setup().get();
        list.findViewById(R.id.btnAdd).performClick();
        ContractorsEditActivity edit = Robolectric.buildActivity(ContractorsEditActivity.class, next(list, ContractorsEditActivity.class)).setup().get();
        // A new contractor has nothing to delete, so the button is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.delete).getVisibility());
        type(edit, R.id.name, "Автосервис");
        type(edit, R.id.phone, "123");
        type(edit, R.id.address, "ул. Ленина, 1");
        type(edit, R.id.notes, "скидка");
        edit.findViewById(R.id.save).performClick();
        // Saving opens the card, and its id extra is the new row.
        long id = next(edit, ContractorsCardActivity.class).getLongExtra("id", 0);
        assertEquals("Автосервис|123|ул. Ленина, 1|скидка", contractor(id));

        edit = Robolectric.buildActivity(ContractorsEditActivity.class, new Intent().putExtra("id", id)).setup().get();
        assertEquals("123", text(edit, R.id.phone));
        type(edit, R.id.phone, "456");
        edit.findViewById(R.id.save).performClick();
        assertEquals("Автосервис|456|ул. Ленина, 1|скидка", contractor(id));
        // The second save updated the row rather than inserting one, so the table has 2 rows, not
        // 3.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "scontractors"));
    }

    @Test
    public void contractorDeleteIsRefusedWhileAnyRecordRefersToItOtherwiseConfirmed() {
        long id = insertContractor("Автосервис", "", "", "");
        ContractorsEditActivity edit = Robolectric.buildActivity(ContractorsEditActivity.class, new Intent().putExtra("id", id)).setup().get();
        // Each table is paired with the column that points at a contractor; insurances and incomes
        // use their own column names.
        String[][] refs = {{"consums", "id_contractor"}, {"insurances", "id_company"}, {"oils", "id_contractor"},
                {"todo", "id_contractor"}, {"incomes", "id_client"}};
        for (String[] r : refs) {
            ContentValues ref = new ContentValues();
            ref.put(r[1], id);
            long refId = db.insert(r[0], null, ref);
            edit.findViewById(R.id.delete).performClick();
            assertEquals(r[0], app.getString(R.string.rs_delete_all_contractor_records), message(latestDialog()));
            db.delete(r[0], "_id=" + refId, null);
        }
        edit.findViewById(R.id.delete).performClick();
        // With no references left, the positive button deletes the row and the editor returns to
        // the list.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count("scontractors", id));
        next(edit, ContractorsActivity.class);
    }

    // ---------- helpers ----------

    /** The device's media provider, which Robolectric leaves out: Android (app target 27) has it scan a file:// camera output. */
    public static class MediaScan extends ContentProvider {
        /**
         * Every call gets back a Bundle holding, under Intent.EXTRA_STREAM, a file Uri built from
         * arg as a path; method and in are ignored.
         */
        @Override public Bundle call(String method, String arg, Bundle in) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * The remaining members are empty stubs: onCreate reports success, queries return null and
         * changes affect 0 rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Sets the three columns the car helpers need; all other columns keep their defaults.
     */
    private static ContentValues car(String name, String plate, String vin) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("gosnumber", plate);
        cv.put("vin", vin);
        return cv;
    }

    private long insertCar(String name, String plate, String vin) {
        return db.insert("scars", null, car(name, plate, vin));
    }

    /**
     * Every fill gets level_fuel 1, which the tank test's comment treats as a full-tank fill.
     * Mileage and litres go in as text.
     */
    private long insertFuel(int car, String date, String probeg, String litres) {
        ContentValues cv = new ContentValues();
        cv.put("id_car", car);
        cv.put("d_fuel", date);
        cv.put("probeg", probeg);
        cv.put("v_fuel", litres);
        cv.put("level_fuel", 1);
        return db.insert("fuels", null, cv);
    }

    private long insertContractor(String name, String phone, String address, String notes) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("phone", phone);
        cv.put("address", address);
        cv.put("notes", notes);
        return db.insert("scontractors", null, cv);
    }

    /**
     * Joins the four columns with '|'. In SQLite a NULL column makes the whole result NULL, so
     * this relies on insertContractor storing strings.
     */
    private String contractor(long id) {
        Cursor c = db.rawQuery("select name||'|'||phone||'|'||address||'|'||notes from scontractors where _id=" + id, null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    /**
     * Returns 0 or 1, since the _id is matched exactly.
     */
    private int count(String table, long id) {
        Cursor c = db.rawQuery("select _id from " + table + " where _id=" + id, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static String col(Cursor c, String name) {
        return c.getString(c.getColumnIndex(name));
    }

    /**
     * Opens the card without ret_to, so Back would lead to the car list.
     */
    private CarsCardActivity openCard(long id) {
        return Robolectric.buildActivity(CarsCardActivity.class, new Intent().putExtra("id", id)).setup().get();
    }

    /**
     * Creates the parent folders and writes three bytes, so the file exists with content; f is
     * returned for chaining.
     */
    private static File write(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return f;
    }

    /**
     * A RecyclerView creates no holders until it is measured and laid out. The 1000 by 5000 size
     * leaves room for the rows these tests read, and a position outside it gives null and then a
     * NullPointerException.
     */
    private static View row(RecyclerView rv, int position) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the resource id that the select button's drawable was created from, read through its
     * shadow.
     */
    private static int checkRes(View row) {
        return shadowOf(((ImageButton) row.findViewById(R.id.ibSelect)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles the main looper so the button's posted work has run before the asserts.
     */
    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Takes the next started intent and fails unless it targets the expected class. The intent is
     * returned so a test can build that screen or read its extras. With no intent left, this
     * throws NullPointerException.
     */
    private static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }
}
