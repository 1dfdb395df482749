/*
 * These Robolectric tests drive the backup and restore screens from the app's start, as a user
 * would. They set shared preferences and files under external storage, open a tools entry from the
 * navigation drawer, and check the zip files, preferences, dialogs and started intents that
 * result. Helpers open the tools chooser, follow the next started activity, confirm support
 * dialogs and unwrap share choosers. Restores are detected by renaming a car directly in the live
 * database after the backup is made, then reading the name back on the home screen.
 */
package ru.branetia.autolog.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup, automatic backup prompt, backup settings, restore, file chooser and send/delete, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Shared by every test and rebuilt in setUp: the application context, the preference file the
     * app reads, the AutoLog_docs folder in external storage, and the backup folder inside it.
     */
    private Context app;
    private SharedPreferences prefs;
    private File docs;
    private File backupDir;

    @Before
    public void setUp() {
        // Registers this provider under its authority before any activity is built.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ru.branetia.autolog.com.squareup.picasso");
        app = RuntimeEnvironment.getApplication();
        // Opens and closes the helper once so the database file exists before any test copies it
        // or renames a car in it.
        new DatabaseHelper(app).getWritableDatabase().close();
        prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        docs = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs");
        backupDir = new File(docs, "backup");
    }

    // ---- helpers ----

    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Drawer item "tools", then the chooser's row. */
    private void tools(MainActivity main, int option) {
        // Runs the drawer's tools action directly. The chooser it opens is the latest dialog, and
        // clicking its row at the given position starts that job. Row 3 backs up, 5 opens restore,
        // 6 opens settings, 4 lists backups to send, and 2 lists workbooks.
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_tools, 0);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, option, option);
    }

    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // Asserts that the started activity is of the expected class, then builds it from that
        // same intent so its extras reach the new activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Support dialogs post the button's listener to the main looper. */
    private static void yes(AlertDialog d) {
        // Idling the main looper after the click runs the posted listener; without it, nothing the
        // listener does would be visible to the next assertion.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent shared(Activity a) {
        // Sharing is wrapped in a chooser intent, so the ACTION_SEND intent holding the stream is
        // read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static File write(File f, String text) throws Exception {
        // Creates any missing parent folders first, so fixtures can go straight into folders that
        // do not exist yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Collects entry names in archive order. Backups store them with a leading slash, such
            // as "/autolog.db".
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) names.add(e.getName());
        }
        return names;
    }

    private static String daysAgo(int days) {
        // Uses the local calendar date in the same yyyy-MM-dd form the backup preferences hold, so
        // daysAgo(0) is today.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private void renameCar(String name) {
        // Changes car row 2 in the live database, so a later restore shows up as the name going
        // back to the one stored in the backup.
        new DatabaseHelper(app).getWritableDatabase().execSQL("UPDATE scars SET name='" + name + "' WHERE _id=2");
    }

    private String carTitleOnHome(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvCar)).getText().toString();
    }

    // ---- jobs ----

    @Test
    public void backupFromToolsZipsDatabaseAndDocsThenShowsDoneDialog() throws Exception {
        // Cloud off avoids the share chooser. Last asked today keeps the start-up prompt away, so
        // the only dialog is the one from the backup job.
        prefs.edit().putBoolean("autobackup_to_cloud", false).putString("autobackup_last_date", "2000-01-01")
                .putString("autobackup_last_exec_date", daysAgo(0)).commit();
        write(new File(docs, "docs/car2/p.jpg"), "photo");
        MainActivity main = startMain();

        tools(main, 3);

        // One backup is expected. Its name carries a date-time stamp and the " Photo" suffix,
        // because photos are saved by default.
        String[] files = backupDir.list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("AutoLog BackUp \\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d Photo\\.zip"));
        List<String> names = entries(new File(backupDir, files[0]));
        assertTrue(names.toString(), names.contains("/autolog.db") && names.contains("/docs/car2/p.jpg"));
        // A finished backup records today as the last backup date, replacing 2000-01-01.
        assertEquals(daysAgo(0), prefs.getString("autobackup_last_date", ""));
        AlertDialog done = dialog();
        assertTrue(message(done).endsWith("/AutoLog_docs/backup/" + files[0]));
        yes(done);
        // Confirming the done dialog starts MainActivity again.
        next(main, MainActivity.class);
    }

    @Test
    public void backupWithoutPhotosToCloudHoldsOnlyTheDatabaseAndOpensTheShareChooser() throws Exception {
        // Cloud upload is left at its default, on, so the backup is followed by the share chooser.
        prefs.edit().putBoolean("autobackup_save_photos", false).commit();
        write(new File(docs, "docs/car2/p.jpg"), "photo");
        MainActivity main = startMain();

        tools(main, 3);

        String[] files = backupDir.list();
        // With photos off, the name has no "Photo" suffix and the zip holds the database alone,
        // even though a photo exists on disk.
        assertFalse(files[0], files[0].contains("Photo"));
        assertEquals("[/autolog.db]", entries(new File(backupDir, files[0])).toString());
        Intent send = shared(main);
        assertEquals("file:" + backupDir.getPath() + "/" + files[0], send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void autoBackupPromptOnStartMakesTheBackupOnYes() {
        // The last backup was 8 days ago and the last prompt was yesterday. Eight days meets the
        // 7-day period, so starting the app asks.
        prefs.edit().putBoolean("autobackup_to_cloud", false).putString("autobackup_last_date", daysAgo(8))
                .putString("autobackup_last_exec_date", daysAgo(1)).commit();   // period position 1 = 7 days

        startMain();

        AlertDialog prompt = dialog();
        // The prompt quotes the last backup date.
        assertTrue(message(prompt).contains(daysAgo(8)));
        yes(prompt);
        assertEquals(1, backupDir.list().length);
        assertEquals(daysAgo(0), prefs.getString("autobackup_last_date", ""));
    }

    @Test
    public void autoBackupPromptComesOnlyWhenEnabledPeriodPassedAndNotYetAskedToday() {
        // Preferences are not reset between iterations, so each case writes all three keys and
        // overwrites the previous case.
        String[][] noPrompt = {   // last backup, last asked, enabled
                {daysAgo(6), daysAgo(1), "true"},    // 7-day period not passed
                {daysAgo(8), daysAgo(0), "true"},    // already asked today
                {daysAgo(8), daysAgo(1), "false"}};  // switched off
        for (String[] c : noPrompt) {
            prefs.edit().putString("autobackup_last_date", c[0]).putString("autobackup_last_exec_date", c[1])
                    .putBoolean("autobackap_enabled", Boolean.parseBoolean(c[2])).commit();
            // If no new dialog is shown, the latest dialog is still the same object as before the
            // start, and assertSame holds.
            Dialog before = ShadowDialog.getLatestDialog();
            startMain();
            assertSame(c[0] + " " + c[1] + " " + c[2], before, ShadowDialog.getLatestDialog());
        }
        // Daily period (position 0): one day is enough, and the prompt is then recorded for today.
        prefs.edit().putInt("autobackup_period", 0).putString("autobackup_last_date", daysAgo(1))
                .putString("autobackup_last_exec_date", daysAgo(1)).putBoolean("autobackap_enabled", true).commit();
        // With the daily period, one day since the last backup is enough to prompt.
        startMain();
        assertTrue(message(dialog()).contains(daysAgo(1)));
        // Showing the prompt records today as the last asked date, which blocks a second prompt
        // the same day, as the second no-prompt case shows.
        assertEquals(daysAgo(0), prefs.getString("autobackup_last_exec_date", ""));
    }

    @Test
    public void backupSettingsSaveOnOkOnlyAndShowBackupsButton() throws Exception {
        // A string of N NUL chars is N bytes in UTF-8, so the two fixtures total 4000 bytes.
        write(new File(backupDir, "AutoLog BackUp 2024-01-01_00-00-00.zip"), new String(new char[1500]));
        write(new File(backupDir, "AutoLog BackUp 2024-02-01_00-00-00.zip"), new String(new char[2500]));
        MainActivity main = startMain();
        tools(main, 6);
        BackupSettingsActivity settings = next(main, BackupSettingsActivity.class);

        Spinner period = settings.findViewById(R.id.period);
        CheckBox cloud = settings.findViewById(R.id.to_cloud);
        CheckBox photos = settings.findViewById(R.id.save_photos);
        CheckBox enabled = settings.findViewById(R.id.autobackap_enabled);
        // Before anything is saved, the screen shows period position 1 and all three boxes
        // checked.
        assertEquals(1, period.getSelectedItemPosition());
        assertTrue(cloud.isChecked() && photos.isChecked() && enabled.isChecked());

        period.setSelection(3);
        cloud.setChecked(false);
        photos.setChecked(false);
        enabled.setChecked(false);
        // The No button returns to MainActivity without saving, so the stored period stays 1, not
        // the selected 3.
        settings.findViewById(R.id.btnNo).performClick();
        next(settings, MainActivity.class);
        assertEquals(1, prefs.getInt("autobackup_period", -1));
        assertTrue(prefs.getBoolean("autobackup_to_cloud", false));

        // The same activity instance is still usable after No, so OK saves the edits made before.
        settings.findViewById(R.id.btnOK).performClick();
        next(settings, MainActivity.class);
        assertEquals(3, prefs.getInt("autobackup_period", -1));
        assertFalse(prefs.getBoolean("autobackup_to_cloud", true));
        assertFalse(prefs.getBoolean("autobackup_save_photos", true));
        assertFalse(prefs.getBoolean("autobackap_enabled", true));

        Button backups = settings.findViewById(R.id.btnBackUps);
        assertEquals(View.VISIBLE, backups.getVisibility());
        // Counts both zips and shows the 4000 bytes as 4.
        assertEquals("Резервных копий: 2 (4 КБ)", backups.getText().toString());
        backups.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SendByEMailActivity.class.getName(), intent.getComponent().getClassName());
        // This extra makes the send screen list backups; the workbook list in
        // sendOrDeleteBackupsAndWorkbooks opens the same screen.
        assertEquals("BackUp", intent.getStringExtra(SendByEMailActivity.EXTRA_WHAT_SEND));
    }

    @Test
    public void restoreFromTheListBringsBackDatabaseAndDocs() throws Exception {
        prefs.edit().putBoolean("autobackup_to_cloud", false).commit();
        write(new File(docs, "docs/car2/p.jpg"), "photo");
        MainActivity main = startMain();
        tools(main, 3);
        // The fixture added next is dated 2001, older than the real backup, so it must sort
        // second.
        String backup = backupDir.list()[0];
        write(new File(backupDir, "AutoLog BackUp 2001-01-01_00-00-00.zip"), "old");
        // After the backup, the car is renamed, the photo removed and a new photo added, so a
        // restore must undo all three.
        renameCar("Другая");
        new File(docs, "docs/car2/p.jpg").delete();
        write(new File(docs, "docs/car2/new.jpg"), "new");

        tools(main, 5);
        RestoreActivity restore = next(main, RestoreActivity.class);
        ListView lv = restore.findViewById(R.id.lv);
        // Item text is the full file name, and the list is sorted newest first.
        assertEquals(backup, lv.getAdapter().getItem(0));   // newest first
        assertEquals("AutoLog BackUp 2001-01-01_00-00-00.zip", lv.getAdapter().getItem(1));

        lv.performItemClick(null, 0, 0);
        // The first dialog asks for confirmation; the done dialog follows it.
        yes(dialog());

        AlertDialog done = dialog();
        assertTrue(message(done).startsWith(restore.getString(R.string.rs_db_and_photo_restored)));
        assertTrue(new File(docs, "docs/car2/p.jpg").exists());
        assertFalse(new File(docs, "docs/car2/new.jpg").exists());
        // The restored docs folder holds only what the backup held, and no docs_saved folder is
        // left after the restore.
        assertFalse(new File(docs, "docs_saved").exists());
        yes(done);
        assertEquals(restore.getString(R.string.rs_my_car), carTitleOnHome(next(restore, MainActivity.class)));

        // A long click on a row shares that backup file through the chooser.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertEquals("file:" + backupDir.getPath() + "/" + backup, shared(restore).getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void restoreOfADatabaseOnlyBackupShowsTheRestoredData() throws Exception {
        // Photos are off, so this backup is a database-only zip and the done message is the
        // database-only one.
        prefs.edit().putBoolean("autobackup_to_cloud", false).putBoolean("autobackup_save_photos", false).commit();
        MainActivity main = startMain();
        tools(main, 3);
        renameCar("Другая");

        tools(main, 5);
        RestoreActivity restore = next(main, RestoreActivity.class);
        ((ListView) restore.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        yes(dialog());

        AlertDialog done = dialog();
        assertTrue(message(done).startsWith(restore.getString(R.string.rs_db_restored)));
        yes(done);
        assertEquals(restore.getString(R.string.rs_my_car), carTitleOnHome(next(restore, MainActivity.class)));
    }

    @Test
    public void filerOpensDownloadAndRestoresADbFileFromThere() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        // Copies the live database into Download before the rename, so restoring this file brings
        // back the old car name.
        File dbFile = new File(download, "2024-01-31_09-05-07.db");
        download.mkdirs();
        try (FileInputStream in = new FileInputStream(app.getDatabasePath("autolog.db"));
             FileOutputStream out = new FileOutputStream(dbFile)) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        renameCar("Другая");
        MainActivity main = startMain();
        tools(main, 5);
        RestoreActivity restore = next(main, RestoreActivity.class);
        restore.findViewById(R.id.btnFiler).performClick();
        FilerActivity filer = next(restore, FilerActivity.class);

        FilerListAdapter adapter = filer.adapter;
        int row = -1;
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.hierarchyArray.get(i).item.getTitle().equals(dbFile.getName())) row = i;
        // Level 1 means the file is listed one step inside a folder, here the Download folder,
        // which the chooser opens on its own.
        assertEquals(1, adapter.hierarchyArray.get(row).level);   // inside the opened Download folder

        ((ListView) filer.findViewById(R.id.listView)).performItemClick(null, row, 0);
        // The confirmation names the full path of the chosen file.
        assertTrue(message(dialog()).endsWith(dbFile.getPath()));
        yes(dialog());

        AlertDialog done = dialog();
        assertTrue(message(done).startsWith(filer.getString(R.string.rs_data_restored)));
        yes(done);
        assertEquals(filer.getString(R.string.rs_my_car), carTitleOnHome(next(filer, MainActivity.class)));
    }

    @Test
    public void filesThatAreNotBackupsAreRefused() throws Exception {
        // A zip with a backup's name but no database, from the backup list.
        File zip = new File(backupDir, "AutoLog BackUp 2024-01-01_00-00-00.zip");
        // The zip has a backup's name but holds no autolog.db entry, only a photo.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("/docs/car2/p.jpg"));
            out.write(1);
        }
        renameCar("Другая");
        // Restore is started directly, without going through MainActivity.
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, RestoreActivity.newIntent(app, "MainActivity")).setup().get();
        ((ListView) restore.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        yes(dialog());
        String notBackup = app.getString(R.string.rs_not_backup_file);
        assertEquals(notBackup, message(dialog()));

        // Any other file in the chooser.
        write(new File(Environment.getExternalStorageDirectory(), "Download/notes.txt"), "x");
        FilerActivity filer = Robolectric.buildActivity(FilerActivity.class).setup().get();
        int row = -1;
        for (int i = 0; i < filer.adapter.getCount(); i++)
            if (filer.adapter.hierarchyArray.get(i).item.getTitle().equals("notes.txt")) row = i;
        filer.adapter.clickOnItem(row);
        assertEquals(notBackup, message(dialog()));
        // A refused file leaves no pending backup name on the adapter.
        assertNull(filer.adapter.filenameBackUp);

        MainActivity main = startMain();
        // The car still has the name set after the backup, so neither refused file changed the
        // database.
        assertEquals("Другая", carTitleOnHome(main));

        // A backup cut short inside its database, as after an interrupted copy: a failure, not "restored".
        File cut = new File(backupDir, "AutoLog BackUp 2025-01-01_00-00-00.zip");
        // Seeded random bytes are the same on every run and barely compress, so halving the file
        // cuts inside the database entry. Dated 2025, this zip is the newest and is row 0.
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cut))) {
            out.putNextEntry(new ZipEntry("/autolog.db"));
            out.write(data);
        }
        try (RandomAccessFile f = new RandomAccessFile(cut, "rw")) {
            f.setLength(f.length() / 2);
        }
        restore = Robolectric.buildActivity(RestoreActivity.class, RestoreActivity.newIntent(app, "MainActivity")).setup().get();
        ((ListView) restore.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        AlertDialog confirm = dialog();
        yes(confirm);
        // No done dialog follows the confirmation: the latest dialog is still the confirmation,
        // and the refusal comes as a toast.
        assertSame(confirm, dialog());
        assertEquals(app.getString(R.string.rs_denied_restore), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendOrDeleteBackupsAndWorkbooks() throws Exception {
        // 1500 and 2500 bytes; only the second name has the Photo suffix and the later date.
        write(new File(backupDir, "AutoLog BackUp 2024-01-01_00-00-00.zip"), new String(new char[1500]));
        File newest = write(new File(backupDir, "AutoLog BackUp 2024-02-01_00-00-00 Photo.zip"), new String(new char[2500]));
        write(new File(docs, "autolog_2024.xls"), "xls");
        MainActivity main = startMain();

        tools(main, 4);
        SendByEMailActivity send = next(main, SendByEMailActivity.class);
        ListView lv = send.findViewById(R.id.lv);
        assertEquals(2, lv.getAdapter().getCount());
        // The row drops the "AutoLog BackUp " prefix and adds a size, which is 2 for 2500 bytes.
        assertEquals("2024-02-01_00-00-00 Photo.zip (2К)", lv.getAdapter().getItem(0));

        // The clicked row becomes the one Send and Delete act on.
        lv.performItemClick(null, 0, 0);
        send.findViewById(R.id.btnSend).performClick();
        assertEquals("file:" + newest.getPath(), shared(send).getParcelableExtra(Intent.EXTRA_STREAM).toString());

        send.findViewById(R.id.btnDelete).performClick();
        yes(dialog());
        assertFalse(newest.exists());
        // Deleting restarts the send screen, which then lists the one backup left.
        SendByEMailActivity again = next(send, SendByEMailActivity.class);
        assertEquals(1, ((ListView) again.findViewById(R.id.lv)).getAdapter().getCount());

        tools(main, 2);
        SendByEMailActivity excel = next(main, SendByEMailActivity.class);
        ListView lvx = excel.findViewById(R.id.lv);
        assertEquals(1, lvx.getAdapter().getCount());   // the backup folder is not listed
        // The workbook is 3 bytes and shows as 0.
        assertEquals("autolog_2024.xls (0К)", lvx.getAdapter().getItem(0));
    }
}
