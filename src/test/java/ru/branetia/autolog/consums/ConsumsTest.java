/*
 * Robolectric tests that drive the expense screens through the Android framework: the list, the
 * paged card, the edit screen, receipt-QR scanning, file attachments and the document camera.
 * setUp opens the same database and preference file the screens use, and the helpers insert rows
 * with raw SQL and return the newest _id. Each test builds an activity, clicks its views, takes
 * the Intent it started with next(), and either checks its target with started() or builds the
 * next screen from it with start(). Each call to next() removes one started Intent, so the tests
 * call it in the same order the screens start activities.
 */
package ru.branetia.autolog.consums;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;
import ru.branetia.autolog.scan.ScanBillActivity;
import ru.branetia.autolog.scan.ScanDocActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies the Android framework on the JVM. The delete test expects zero
 * rows after removing the one it inserted, so each test relies on starting without any consums
 * rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumsTest {

    /**
     * Shared by the helpers and the tests, and set again in setUp before every test.
     */
    Context context;
    /**
     * The helpers write and query this connection directly, so the rows are visible to the
     * screens, which read the same database.
     */
    SQLiteDatabase db;
    /**
     * The same preference file the screens use; the tests write filters and the last inserted id
     * here and read back what the screens save.
     */
    SharedPreferences prefs;
    /**
     * Uses the yyyy/MM/dd form that d_consum holds (see '2024/01/15'); this is the date the
     * new-expense screen fills in.
     */
    String today = new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime());

    @Before
    public void setUp() {
        // Registers Picasso's provider under the app-prefixed authority so the screens' image
        // loading finds its provider.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ru.branetia.autolog.com.squareup.picasso");
        context = RuntimeEnvironment.getApplication();
        // Creating the helper builds the schema, including the expense groups that the tests use
        // by id (for example group 6, which the card shows as "Мойка").
        db = new DatabaseHelper(context).getWritableDatabase();
        // The key comes from resources, so the file name matches whatever the activities use.
        prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @Test
    public void listFromHomeShowsLastInsertedFirstThenFiltersByGroupAndCar() {
        // Arguments are car, group, contractor id, date, probeg, cost, notes and account.
        consum(2, 6, contractor("Автомойка"), "2024/03/01", 1000, 500, "Кузов", "");
        consum(2, 5, 1, "2024/05/01", 1500, 2500, "", "");
        // The id saved here is the record the list highlights; it is the last insert even though
        // its date is the oldest.
        prefs.edit().putInt("consum_last_insert_id", (int) consum(2, 6, 1, "2024/01/10", 900, 300, "", "")).commit();

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the journal item shows a chooser dialog, and position 2 of that chooser opens
        // the expense list.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_journal));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // This call to next() removes the chooser's Intent, so the start() below receives the one
        // from the consum button.
        started(ConsumsActivity.class, next(home));
        home.findViewById(R.id.consum).performClick();
        ConsumsActivity list = start(home, ConsumsActivity.class);

        RecyclerView rv = list.findViewById(R.id.recyclerview);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Row 0 holds the last inserted record, not the latest date, so the list runs by
        // insertion, newest first.
        assertEquals("10/01/24", text(row(rv, 0), R.id.tvDConsum));
        // Row 0 is highlighted because its _id equals consum_last_insert_id; row 1 stays white.
        assertEquals(color(R.color.lightGrey), bg(row(rv, 0)));
        View second = row(rv, 1);
        // The expected text is built with the same %,d grouping the screen uses, so it matches in
        // any default locale.
        assertEquals(String.format("01/05/24|%,d руб.|%,d км", 2500, 1500), texts(second, R.id.tvDConsum, R.id.tvCost, R.id.tvProbeg));
        assertEquals(color(R.color.colorWhite), bg(second));

        // the group spinner saves the filter and restarts the list
        ((Spinner) list.findViewById(R.id.group)).setSelection(list.aGroupId.indexOf("6"));
        // The spinner listener has already saved the chosen group id as a string by this point.
        assertEquals("6", prefs.getString("consum_group_filter", ""));
        list = start(list, ConsumsActivity.class);
        rv = list.findViewById(R.id.recyclerview);
        // With group 6 only the two group-6 rows remain, still newest first.
        assertEquals(2, rv.getAdapter().getItemCount());
        // The group text ends with a space and the contractor is wrapped in parentheses. texts()
        // joins the fields with "|".
        assertEquals("01/03/24|Мойка |(Автомойка)|Кузов", texts(row(rv, 0), R.id.tvDConsum, R.id.tvGroup, R.id.tvContractor, R.id.tvNotes));
        assertEquals("10/01/24", text(row(rv, 1), R.id.tvDConsum));

        // menu: new expense, pick car (all cars shows the car on each row), home
        shadowOf(list).clickMenuItem(R.id.action_settings);
        started(ConsumEditActivity.class, next(list));
        // Menu item id 1 opens the car chooser dialog; picking position 0 stores 1 as id_car.
        shadowOf(list).clickMenuItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(1, prefs.getInt("id_car", 0));
        list = start(list, ConsumsActivity.class);
        assertEquals(context.getString(R.string.rs_my_car), text(row(list.findViewById(R.id.recyclerview), 0), R.id.tvCar));
        // Menu item id 7 leaves the list for MainActivity.
        shadowOf(list).clickMenuItem(7);
        started(MainActivity.class, next(list));
    }

    @Test
    public void cardPagesOverTheListFromTheChosenRecordWithSinceValuesEditAndCopy() {
        // Fourteen months back, so month_delta reads "1 г. 2 мес." (14 = 12 + 2).
        Calendar ago = Calendar.getInstance();
        ago.add(Calendar.MONTH, -14);
        String date = new SimpleDateFormat("yyyy/MM/dd").format(ago.getTime());
        // Inserted in the order 2030, wash, 2001. Newest first, the list is 2001, wash, 2030,
        // which puts wash at row 1 whatever the dates are.
        consum(2, 5, 1, "2030/01/01", 1500, 2500, "", "");
        long wash = consum(2, 6, contractor("Автомойка"), date, 1000, 500, "Кузов", "Наличные");
        consum(2, 5, 1, "2001/01/01", 100, 100, "", "");

        ConsumsActivity list = Robolectric.buildActivity(ConsumsActivity.class).setup().get();
        row(list.findViewById(R.id.recyclerview), 1).performClick();
        Intent open = next(list);
        assertEquals(wash, open.getLongExtra("id", 0));
        // The card gets the record id through the Intent and pages over the list's records in the
        // list's order.
        ConsumCardActivity card = Robolectric.buildActivity(ConsumCardActivity.class, open).setup().get();

        ViewPager pager = card.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens on the page of the clicked record, position 1.
        assertEquals(1, pager.getCurrentItem());
        View page = page(pager, 1);
        // probeg_delta 500 is 1500 (the 2030 row of the same car) minus this row's 1000. The cost
        // shows no grouping, while the probeg uses %,d.
        assertEquals(context.getString(R.string.rs_my_car) + "|" + ConsumCardActivity.dateNumberToABC(date) + String.format("|%,d км", 1000)
                + "|Мойка|Автомойка|500 руб.|Наличные|Кузов|500 км|1 г. 2 мес.", texts(page, R.id.car, R.id.d_consum, R.id.probeg,
                R.id.group, R.id.contractor, R.id.cost, R.id.account, R.id.notes, R.id.probeg_delta, R.id.month_delta));

        page.findViewById(R.id.btnUpdate).performClick();
        Intent edit = next(card);
        started(ConsumEditActivity.class, edit);
        // Edit sends only the id, so the "action" extra reads null; copy (below) adds "copy".
        assertEquals(wash + " null", edit.getLongExtra("id", 0) + " " + edit.getStringExtra("action"));
        page.findViewById(R.id.btnCopy).performClick();
        Intent copy = next(card);
        assertEquals(wash + " copy", copy.getLongExtra("id", 0) + " " + copy.getStringExtra("action"));

        // paged on, Back highlights the last viewed record in the list
        pager.setCurrentItem(2);
        card.onBackPressed();
        list = start(card, ConsumsActivity.class);
        assertEquals(color(R.color.lightGrey), bg(row(list.findViewById(R.id.recyclerview), 2)));
    }

    @Test
    public void newExpenseHasDefaultsAddsAndRenamesGroupsAndContractorsAndSaves() {
        // The new-expense screen fills the probeg field with this car's 1500.
        consum(2, 5, 1, "2024/05/01", 1500, 2500, "", "");
        long tyres = contractor("Шиномонтаж");
        ConsumsActivity list = Robolectric.buildActivity(ConsumsActivity.class).setup().get();
        list.findViewById(R.id.btnAdd).performClick();
        ConsumEditActivity edit = start(list, ConsumEditActivity.class);

        TextView date = edit.findViewById(R.id.d_consum);
        assertEquals(ConsumEditActivity.dateNumberToABC(today), date.getText().toString());
        // The date is drawn in this ARGB colour.
        assertEquals(0xFFCC0000, date.getCurrentTextColor());
        assertEquals(context.getString(R.string.rs_my_car), ((Spinner) edit.findViewById(R.id.car_spinner)).getSelectedItem());
        assertEquals("1500", text(edit, R.id.probeg));

        // "+ add" at the end of the group list adds a group and selects it
        Spinner group = edit.findViewById(R.id.group);
        // The last spinner entry is the add entry; choosing it opens the name dialog that answer()
        // fills in.
        group.setSelection(group.getCount() - 1);
        answer("Антикор");
        assertEquals("Антикор", group.getSelectedItem());

        // a contractor is renamed from its list
        Spinner contractor = edit.findViewById(R.id.contractor);
        // aContractorsId holds the contractor ids as strings, in the same order as the spinner
        // entries.
        contractor.setSelection(edit.aContractorsId.indexOf(String.valueOf(tyres)));
        edit.findViewById(R.id.contractor_edit).performClick();
        answer("Шиномонтаж 24");
        assertEquals("Шиномонтаж 24", contractor.getSelectedItem());
        // Renaming keeps the same _id, so records that point to the contractor keep their link.
        assertEquals(tyres, id("select _id from scontractors where name='Шиномонтаж 24'"));

        ((EditText) edit.findViewById(R.id.cost)).setText("1200");
        ((EditText) edit.findViewById(R.id.notes)).setText("Днище");
        ((Spinner) edit.findViewById(R.id.account)).setSelection(2);
        edit.findViewById(R.id.save).performClick();

        // Saving stores the new row's id here; both this test and the list highlight read it back.
        long saved = prefs.getInt("consum_last_insert_id", 0);
        // id_car=2 is the car the new screen chose by default, and the date is today in
        // yyyy/MM/dd.
        assertEquals(1, id("select count(*) from consums where _id=" + saved + " and id_car=2 and id_contractor=" + tyres
                + " and id_group=(select _id from sconsum_groups where name='Антикор') and cost=1200 and probeg=1500"
                + " and notes='Днище' and account='Банковская карта' and d_consum='" + today + "'"));
        // After saving, the screen opens the card for the saved record.
        Intent card = next(edit);
        started(ConsumCardActivity.class, card);
        assertEquals(saved, card.getLongExtra("id", 0));
    }

    @Test
    public void copySavesANewRecordAndBackOnEditAsksWhetherToSave() {
        long wash = consum(2, 6, 1, "2024/03/01", 1000, 500, "Кузов", "Наличные");

        // The "copy" action loads the record's values but saves them as a new row.
        ConsumEditActivity copy = edit(new Intent(context, ConsumEditActivity.class).putExtra("id", wash).putExtra("action", "copy"));
        assertEquals(context.getString(R.string.rs_consum_copy), copy.getTitle().toString());
        // A copy has no row to delete yet, so the delete button is hidden.
        assertEquals(View.GONE, copy.findViewById(R.id.delete).getVisibility());
        assertEquals("01/03/24", text(copy, R.id.d_consum));
        assertEquals("Мойка", ((Spinner) copy.findViewById(R.id.group)).getSelectedItem());
        copy.findViewById(R.id.save).performClick();
        long copied = prefs.getInt("consum_last_insert_id", 0);
        assertTrue(copied != wash);
        // Two rows now match every copied field: the original and the copy.
        assertEquals(2, id("select count(*) from consums where d_consum='2024/03/01' and id_group=6 and cost=500 and notes='Кузов' and account='Наличные'"));

        Intent open = new Intent(context, ConsumEditActivity.class).putExtra("id", wash);
        ConsumEditActivity edit = edit(open);
        ((EditText) edit.findViewById(R.id.cost)).setText("900");
        // Back with an unsaved change asks first; the negative button leaves without writing, so
        // the cost stays 500.
        edit.onBackPressed();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(500, id("select cost from consums where _id=" + wash));
        // The screen is rebuilt from the same Intent, so it reloads the stored values.
        edit = edit(open);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.delete).getVisibility());
        ((EditText) edit.findViewById(R.id.cost)).setText("700");
        edit.onBackPressed();
        assertEquals(context.getString(R.string.rs_confirm_changes), dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming writes 700 to the original only; the copy keeps 500.
        assertEquals(700, id("select cost from consums where _id=" + wash));
        assertEquals(500, id("select cost from consums where _id=" + copied));
        // The screen started after the save carries the edited record's id.
        assertEquals(wash, next(edit).getLongExtra("id", 0));
    }

    @Test
    public void receiptQrFillsDateCostFnAndPicksTheLinkedContractor() {
        long shop = contractor("Лента");
        ConsumEditActivity edit = Robolectric.buildActivity(ConsumEditActivity.class).setup().get();
        // The screen shows the date from t as 15/01/24, the s value unchanged as cost, and the fn
        // value.
        scan(edit, "t=20240115T1430&s=1234.00&fn=9280440300046284&i=1&fp=2&n=1");
        assertEquals("15/01/24|1234.00|9280440300046284", texts(edit.getWindow().getDecorView(), R.id.d_consum, R.id.cost, R.id.fn));
        // No contractor is linked to this fn yet, so the spinner shows its blank entry.
        assertEquals("", ((Spinner) edit.findViewById(R.id.contractor)).getSelectedItem());

        // saving with a contractor links it to the fn ...
        ((Spinner) edit.findViewById(R.id.contractor)).setSelection(edit.aContractorsId.indexOf(String.valueOf(shop)));
        edit.findViewById(R.id.save).performClick();
        // Saving with a contractor chosen stores the fn in scontractors_fn as a link to that
        // contractor.
        assertEquals(shop, id("select id_contractor from scontractors_fn where name='9280440300046284'"));
        // The cost is stored as the number 1234, and the date as 2024/01/15.
        assertEquals(1, id("select count(*) from consums where cost=1234 and d_consum='2024/01/15'"));

        // ... so the next receipt of that fn picks it
        ConsumEditActivity next = Robolectric.buildActivity(ConsumEditActivity.class).setup().get();
        // A t value that includes seconds is also read; the date becomes 20/01/24.
        scan(next, "t=20240120T101500&s=99.50&fn=9280440300046284");
        assertEquals("Лента", ((Spinner) next.findViewById(R.id.contractor)).getSelectedItem());
        assertEquals("20/01/24", text(next, R.id.d_consum));
    }

    @Test
    public void attachmentsAreStoredListedOpenedAndDeletedWithPhotoCountInStep() throws Exception {
        long wash = consum(2, 6, 1, "2024/03/01", 1000, 500, "", "");
        // The attachment folder for car 2's expenses; file names begin with the record id and an
        // underscore.
        File dir = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs/docs/2/consum");
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        // A wrong count set on purpose: after the first attachment it reads 1, so the count is
        // recalculated from the files, not added to.
        db.execSQL("update consums set photo_count=5");
        // This name is the record id followed by "1_". With id 1 it reads "11_other.png", which
        // belongs to record 11, so the count leaves it out.
        write(new File(dir, wash + "1_other.png"));

        // camera: the photo goes where the card asks for it
        ConsumCardActivity card = card(wash);
        page(card.findViewById(R.id.pager), 0).findViewById(R.id.btnPhoto).performClick();
        Intent camera = shadowOf(card).getNextStartedActivityForResult().intent;
        // The camera Intent carries the target file as EXTRA_OUTPUT; the test writes bytes there
        // as if the camera had saved a photo.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(photo.getPath().startsWith(dir + "/" + wash + "_"));
        write(photo);
        shadowOf(card).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, id("select photo_count from consums where _id=" + wash));
        Thread.sleep(1000); // names carry the second

        // gallery: the picked picture is copied in
        File picked = new File(context.getCacheDir(), "IMG_1.jpg");
        write(picked);
        page(card.findViewById(R.id.pager), 0).findViewById(R.id.btnGallery).performClick();
        Intent gallery = shadowOf(card).getNextStartedActivityForResult().intent;
        // The gallery result carries the picked file as its data Uri; the screen copies it into
        // the folder.
        shadowOf(card).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(2, id("select photo_count from consums where _id=" + wash));

        // document: kept under its own name
        File pdf = new File(context.getCacheDir(), "check.pdf");
        write(pdf);
        page(card.findViewById(R.id.pager), 0).findViewById(R.id.btnDoc).performClick();
        Intent doc = shadowOf(card).getNextStartedActivityForResult().intent;
        shadowOf(card).receiveResult(doc, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // A document keeps its own name after the id and underscore.
        File stored = new File(dir, wash + "_check.pdf");
        assertTrue(stored.exists());
        // Documents count along with photos: camera, gallery and pdf give 3.
        assertEquals(3, id("select photo_count from consums where _id=" + wash));

        // listed on the card, marked in the list
        card = start(card, ConsumCardActivity.class);
        View page = page(card.findViewById(R.id.pager), 0);
        ListView images = page.findViewById(R.id.lvImages);
        // The image list holds the camera photo and the gallery copy; the pdf appears only in the
        // table.
        assertEquals(2, images.getAdapter().getCount());
        TableLayout docs = page.findViewById(R.id.contentTable);
        assertEquals(1, docs.getChildCount());
        TableRow docRow = (TableRow) docs.getChildAt(0);
        // In a document row, child 0 is the name, which opens the file, and child 1 deletes it.
        assertEquals("check.pdf", ((TextView) docRow.getChildAt(0)).getText().toString());
        ConsumsActivity list = Robolectric.buildActivity(ConsumsActivity.class).setup().get();
        // The photo button on a list row is visible when the record has attachments.
        assertEquals(View.VISIBLE, row(list.findViewById(R.id.recyclerview), 0).findViewById(R.id.btnPhoto).getVisibility());

        // opened, then deleted after confirmation
        docRow.getChildAt(0).performClick();
        Intent view = next(card);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer Intent points at the stored file, not the file that was picked.
        assertEquals(stored.getPath(), view.getData().getPath());
        docRow.getChildAt(1).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(stored.exists());
        // Deleting the pdf brings the count from 3 to 2.
        assertEquals(2, id("select photo_count from consums where _id=" + wash));
        // The image adapter's items are File objects, so the file can be checked after deletion.
        File first = (File) images.getAdapter().getItem(0);
        // A freshly bound row view supplies the delete button for item 0.
        images.getAdapter().getView(0, null, images).findViewById(R.id.imageDelete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(first.exists());
        assertEquals(1, id("select photo_count from consums where _id=" + wash));
    }

    @Test
    public void deleteAsksAndRemovesTheRecord() {
        long wash = consum(2, 6, 1, "2024/03/01", 1000, 500, "", "");
        ConsumEditActivity edit = edit(new Intent(context, ConsumEditActivity.class).putExtra("id", wash));
        edit.findViewById(R.id.delete).performClick();
        assertEquals(context.getString(R.string.rs_confirm_delete), dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // The table held only this row, so the count drops to 0.
        assertEquals(0, id("select count(*) from consums"));
        // After deleting, the screen returns to the list.
        started(ConsumsActivity.class, next(edit));
    }

    @Test
    @Config(shadows = PublicDirectory.class)
    public void documentPhotoScreenPreviewsZoomsAndSavesTheShot() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // A back camera mounted at 90 degrees, which the preview's display orientation copies.
        ShadowCamera.addCameraInfo(0, info);
        Camera device = Camera.open();
        // Sets the max zoom before the screen opens the camera. The asserts below show minus going
        // from 12 to 7, a step of 5, and three pluses from zero reaching the cap of 12.
        device.getParameters().set("max-zoom", 12);
        device.release();

        ScanDocActivity scan = Robolectric.buildActivity(ScanDocActivity.class,
                new Intent(context, ScanDocActivity.class).putExtra("id", 42L)).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(scan.findViewById(R.id.surfaceView))).getFakeSurfaceHolder();
        // The fake holder does not emit creation itself, so each callback is called by hand before
        // the size change that starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 480, 640);
        // The open camera is read from the activity's private field named "camera".
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        for (int i = 0; i < 3; i++) scan.findViewById(R.id.btnZoomPlus).performClick();
        assertEquals(12, camera.getParameters().getZoom());
        scan.findViewById(R.id.btnZoomMinus).performClick();
        assertEquals(7, camera.getParameters().getZoom());

        scan.findViewById(R.id.btnTakePicture).performClick();
        // The PublicDirectory shadow maps this path under external storage, where the screen saves
        // the shot.
        File[] shots = Environment.getExternalStoragePublicDirectory("/AutoLog_docs/docs/consum/").listFiles();
        assertEquals(1, shots.length);
        // The shot's name begins with the id passed in the Intent, 42.
        assertTrue(shots[0].getName().matches("42_.*\\.jpg"));
        // Taking the picture stops the preview and shows the back button.
        assertFalse(shadowOf(camera).isPreviewing());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.btnBack).getVisibility());

        scan.findViewById(R.id.btnBack).performClick();
        Intent back = next(scan);
        started(ConsumCardActivity.class, back);
        assertEquals(42L, back.getLongExtra("id", 0));
    }

    // ---- rules and error paths ----

    @Test
    public void cardPagerKeepsTheListFilterButAlwaysHoldsTheOpenedRecord() {
        // Every probeg is 0, so the card hides both mileage blocks.
        consum(2, 6, 1, "2024/03/01", 0, 500, "", "");
        long parts = consum(2, 5, 1, "2024/04/01", 0, 100, "", "");
        consum(2, 6, 1, "2024/05/01", 0, 700, "", "");
        consum(3, 6, 1, "2024/06/01", 0, 900, "", "");
        // The filter hides the opened group-5 record, yet the pager still includes it.
        prefs.edit().putString("consum_group_filter", "6").commit();

        ViewPager pager = card(parts).findViewById(R.id.pager);
        // The three pages are the two group-6 rows for car 2 and the opened record; the car-3 row
        // is left out.
        assertEquals(3, pager.getAdapter().getCount());
        // Newest first, the pages are 2024/05, 2024/04 and 2024/03, which puts the opened record
        // at index 1.
        assertEquals(1, pager.getCurrentItem());
        View page = page(pager, 1);
        assertEquals("100 руб.", text(page, R.id.cost));
        assertEquals(View.GONE, page.findViewById(R.id.block_probeg).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.block_probeg_delta).getVisibility());
    }

    @Test
    public void notAReceiptShowsTheErrorAndACancelledScanChangesNothing() {
        ConsumEditActivity edit = Robolectric.buildActivity(ConsumEditActivity.class).setup().get();
        scan(edit, "https://example.org/not-a-receipt");
        // A text that is not a receipt shows the error dialog and fills nothing in.
        assertEquals(context.getString(R.string.rs_bill_not_responsed), dialogTitle());
        assertEquals("", text(edit, R.id.cost));

        edit.findViewById(R.id.scan_bill).performClick();
        // A cancelled scan returns no data, so fn stays empty.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", text(edit, R.id.fn));

        // a t value without a time is skipped; the sum is still taken
        scan(edit, "t=20240115&s=99.50");
        assertEquals("99.50", text(edit, R.id.cost));
    }

    // ---- host parts and helpers ----

    /** Android puts a public directory under external storage; Robolectric resolves a "/..." type to the root. */
    @Implements(Environment.class)
    public static class PublicDirectory extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // Resolves a path that starts with "/" as a child of the storage root rather than as
            // the root itself.
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    /** The device's media provider, which Android asks to scan a file:// photo target (targetSdk 27). */
    public static class MediaScan extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers the camera step's call by wrapping the given path as a file Uri under
         * EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * The remaining operations return no data; the tests need only call().
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /**
     * Arguments are bound, so names with quotes need no escaping. The returned max(_id) is the new
     * row because rows are inserted one at a time.
     */
    long consum(int car, int group, long contractor, String date, int probeg, int cost, String notes, String account) {
        db.execSQL("insert into consums (id_car, id_group, id_contractor, d_consum, probeg, cost, notes, account) values (?,?,?,?,?,?,?,?)",
                new Object[]{car, group, contractor, date, probeg, cost, notes, account});
        return id("select max(_id) from consums");
    }

    /**
     * Returns the new contractor's _id in the same way as consum().
     */
    long contractor(String name) {
        db.execSQL("insert into scontractors (name) values (?)", new Object[]{name});
        return id("select max(_id) from scontractors");
    }

    /**
     * Reads column 0 of the first row as a long; the tests use it for ids, counts and costs. A
     * query that returns no rows would fail at getLong, so the callers query aggregates or rows
     * they know exist.
     */
    long id(String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        long v = c.getLong(0);
        c.close();
        return v;
    }

    int color(int res) {
        return context.getResources().getColor(res);
    }

    /**
     * A row's highlight is the CardView background colour.
     */
    static int bg(View row) {
        return ((CardView) row.findViewById(R.id.card_view)).getCardBackgroundColor().getDefaultColor();
    }

    /**
     * Running the main looper first lets queued clicks start their activity. Each call then
     * removes one started Intent, or returns null when none is left.
     */
    static Intent next(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks the target class, then builds that activity from the same Intent, extras included.
     */
    static <T extends Activity> T start(Activity from, Class<T> type) {
        Intent intent = next(from);
        started(type, intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    ConsumCardActivity card(long id) {
        return Robolectric.buildActivity(ConsumCardActivity.class, new Intent(context, ConsumCardActivity.class).putExtra("id", id)).setup().get();
    }

    static ConsumEditActivity edit(Intent intent) {
        return Robolectric.buildActivity(ConsumEditActivity.class, intent).setup().get();
    }

    /**
     * The RecyclerView is never laid out in these tests, so a row is made by creating and binding
     * a holder through the adapter directly.
     */
    static View row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder holder = rv.getAdapter().onCreateViewHolder(rv, 0);
        rv.getAdapter().onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * instantiateItem adds the page fragment, whose view is then available.
     */
    static View page(ViewPager pager, int position) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    static void started(Class<?> type, Intent intent) {
        // Compares class names; a missing component would fail with a null reference.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /**
     * Joins the texts with "|", so one assertEquals covers several fields at once.
     */
    static String texts(View root, int... ids) {
        String[] out = new String[ids.length];
        for (int i = 0; i < ids.length; i++) out[i] = text(root, ids[i]);
        return String.join("|", out);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The title of the most recent dialog, read through the platform id alertTitle.
     */
    static String dialogTitle() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle);
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write(File file) throws Exception {
        // Creates the folders first, because the attachment folder may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    /** Types the name into the open group/contractor dialog and saves it. */
    static void answer(String name) {
        // The dialog's custom frame holds a container whose first child is the name field.
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(R.id.custom);
        ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Presses the receipt button and hands the scanner's text back to the edit screen. */
    static void scan(ConsumEditActivity edit, String contents) {
        edit.findViewById(R.id.scan_bill).performClick();
        Intent started = shadowOf(edit).getNextStartedActivityForResult().intent;
        // Checks that the receipt button opened ScanBillActivity before passing a result back to
        // it.
        started(ScanBillActivity.class, started);
        // The scanned text is returned under Intents.Scan.RESULT, the extra the edit screen reads.
        shadowOf(edit).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
    }
}
