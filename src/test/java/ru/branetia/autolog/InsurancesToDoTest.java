/*
 * Drives the insurance and to-do screens as a user would, on the database that DatabaseHelper
 * seeds, and checks what they show, store and launch. Each test seeds rows straight into SQLite
 * with policy, task, company and mileage15000, then starts an activity. It acts on views and
 * dialogs, and follows the launched intent with started or next, which pop intents in launch
 * order, so each launch must be consumed before the following one is read. Spinner picks and
 * dialog clicks idle the main looper so listeners and dialog callbacks have run before any assert.
 * Dates are built relative to today in the stored yyyy/MM/dd form by day and monthsAgo, and shown
 * converts them to the dd/MM/yy text on screen.
 */
package ru.branetia.autolog;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ru.branetia.autolog.insurances.InsurancesActivity;
import ru.branetia.autolog.insurances.InsurancesCardActivity;
import ru.branetia.autolog.insurances.InsurancesEditActivity;
import ru.branetia.autolog.todo.ToDoActivity;
import ru.branetia.autolog.todo.ToDoCardActivity;
import ru.branetia.autolog.todo.ToDoEditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Insurances, to-dos and calendar reminders on the seeded database (car 2; sinsurance 3 КАСКО, 4 ОСАГО).
 * Spinners select as on a device: the listener fires after layout, never for position -1.
 */
@RunWith(RobolectricTestRunner.class)
public class InsurancesToDoTest {
    /**
     * Pattern of the stored d_begin/d_end columns; day and monthsAgo format with it, and shown
     * relies on its fixed character positions.
     */
    private static final SimpleDateFormat DB = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * button1 and button2 are the positive and negative buttons of an AlertDialog, so click(YES)
     * confirms and click(NO) cancels.
     */
    private static final int YES = android.R.id.button1, NO = android.R.id.button2;
    private SQLiteDatabase db;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Set before any activity is built so spinner selection follows the layout as described in
        // the class comment; tearDown clears it so the setting does not carry into later test
        // classes.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Registers Picasso's provider under the app-prefixed authority; the list and card screens
        // load photos through Picasso.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ru.branetia.autolog.com.squareup.picasso");
        Context context = RuntimeEnvironment.getApplication();
        // Opening the helper creates the seeded tables the activities then read, so rows inserted
        // through db are visible to every screen started in the test.
        db = new DatabaseHelper(context).getWritableDatabase();
        // The same preferences file the screens keep their filters, last inserted id, last viewed
        // id and pager position in.
        prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void policyListShowsActivePoliciesByEndDateAndOpensOsago() {
        // policy returns the new row id, which becomes the UPDATE's WHERE; cost_year 6000 is 3000
        // × 2 payments, the figure the row is expected to show.
        db.execSQL("UPDATE insurances SET cost = 3000, num_of_pay = 2, cost_year = 6000 WHERE _id = " + policy(day(3), 2, "", 4));
        // A non-car object (object_type 2) ending in 100 days, so it sorts after the car policy
        // ending in 3 days.
        policy(day(100), 1, "Дача", 3);
        // Ended yesterday, so the default list leaves it out and only the ended filter below shows
        // it.
        policy(day(-1), 2, "", 2);
        // start builds the activity without an intent, so it reads its filters from prefs alone.
        InsurancesActivity list = start(InsurancesActivity.class);

        List<View> rows = rows(list);
        assertEquals(Arrays.asList("Мой автомобиль", "Дача"), column(rows, R.id.tvName));
        View soon = rows.get(0);
        assertEquals("ОСАГО", text(soon, R.id.tvInsurance));
        // %,d uses the default locale's grouping, so the expected text is built the same way
        // rather than written out.
        assertEquals(String.format("%,d", 6000), text(soon, R.id.tvCostYear));
        assertEquals("(по " + String.format("%,d", 3000) + " руб. 2 р.)", text(soon, R.id.tvPayDetail));
        assertEquals("( 3 дн.)", text(soon, R.id.tvDEndDiff));
        // A policy ending in 3 days shows its remaining days in opaque red (ARGB 0xFFCC0000).
        assertEquals(0xFFCC0000, ((TextView) soon.findViewById(R.id.tvDEndDiff)).getCurrentTextColor());

        // Position 3 of the end-date filter relaunches the list, so next builds the new instance
        // from that intent; only yesterday's policy remains.
        pick((Spinner) list.findViewById(R.id.d_end_filter), 3);
        InsurancesActivity ended = next(InsurancesActivity.class);
        assertEquals(Arrays.asList(shown(day(-1))), column(rows(ended), R.id.tvDEnd));

        ended.findViewById(R.id.btnOSAGO).performClick();
        started(OsagoOnlineActivity.class);
    }

    @Test
    public void policyListFiltersCombineEndWindowObjectAndPinnedInsert() {
        // A second car, so the object filter "2" has another car's policy (day 2) to leave out.
        db.execSQL("INSERT INTO scars (_id, name) VALUES (3, 'Второй')");
        policy(day(5), 2, "", 4);
        policy(day(2), 3, "", 4);
        policy(day(1), 1, "Дача", 3);
        policy(day(6), 2, "", 4);
        policy(day(0), 2, "", 4);
        long pinned = policy(day(-30), 1, "Гараж", 3);

        // Date filter 2 and object filter "2" (car 2); insurances_last_insert_id pins the ended
        // Гараж policy although it matches neither filter.
        prefs.edit().putInt("insurances_date_filter", 2).putString("insurances_object_filter", "2")
                .putInt("insurances_last_insert_id", (int) pinned).commit();
        // Pinned row first, then car 2 policies in the window: day 6 falls outside it, day 2
        // belongs to car 3 and day 1 to Дача.
        assertEquals(Arrays.asList(shown(day(-30)), shown(day(0)), shown(day(5))), endDates());
        // Building the list clears the pin, so the next start no longer shows the day -30 policy.
        assertEquals(0, prefs.getInt("insurances_last_insert_id", -1));

        // With object filter "1" the day 2 policy of car 3 joins; day 1 (Дача) stays out and day 6
        // is still past the window.
        prefs.edit().putString("insurances_object_filter", "1").commit();
        assertEquals(Arrays.asList(shown(day(0)), shown(day(2)), shown(day(5))), endDates());
        // "_other" keeps only policies of non-car objects inside the window: Дача ending tomorrow.
        prefs.edit().putString("insurances_object_filter", "_other").commit();
        assertEquals(Arrays.asList(shown(day(1))), endDates());
    }

    @Test
    public void addPolicyFillsEndDateAndCostYearThenOpensItsCard() {
        InsurancesActivity list = start(InsurancesActivity.class);
        list.findViewById(R.id.btnAdd).performClick();
        InsurancesEditActivity edit = next(InsurancesEditActivity.class);

        // Month is zero-based as in Calendar, so 0 is January; the end date fills in as one year
        // minus a day, 15/01/30 giving 14/01/31.
        pickBeginDate(edit, 2030, 0, 15);
        assertEquals("15/01/30", text(edit, R.id.d_begin));
        assertEquals("14/01/31", text(edit, R.id.d_end));

        // Position 1 of the object spinner saves as object_type 1 with id_object 2, per the row
        // asserted below.
        pick((Spinner) edit.findViewById(R.id.object_spinner), 1);
        Spinner types = edit.findViewById(R.id.insurance_spinner);
        // The last item of the type spinner opens the add dialog; answer types the name and
        // confirms, creating the ГАП type.
        pick(types, types.getCount() - 1);
        answer("ГАП");
        Spinner companies = edit.findViewById(R.id.company_spinner);
        pick(companies, companies.getCount() - 1);
        answer("Ингосстрах");
        // company_edit renames the selected company, so the saved row joins to "Ингосстрах-М"
        // rather than the name first typed.
        edit.findViewById(R.id.company_edit).performClick();
        answer("Ингосстрах-М");
        type(edit, R.id.cost, "1500");
        type(edit, R.id.num_of_pay, "4");
        type(edit, R.id.notes, "Продлить");
        edit.findViewById(R.id.save).performClick();

        // The joins turn id_insurance and id_company back into the names entered in the dialogs.
        List<String> row = row("SELECT i._id, d_begin, d_end, object_type, id_object, s.name, k.name, cost, num_of_pay,"
                + " cost_year, remember_value, i.notes FROM insurances i JOIN sinsurance s ON s._id = id_insurance"
                + " JOIN scontractors k ON k._id = id_company");
        long id = Long.parseLong(row.get(0));
        // cost_year 6000 is cost 1500 × 4 payments; remember_value was not touched and saves as 7.
        assertEquals(Arrays.asList("2030/01/15", "2031/01/14", "1", "2", "ГАП", "Ингосстрах-М", "1500", "4", "6000", "7", "Продлить"),
                row.subList(1, row.size()));
        // The new id goes to the key that pins a policy in the list, as the filter test above
        // relies on.
        assertEquals(id, prefs.getInt("insurances_last_insert_id", 0));
        InsurancesCardActivity card = next(InsurancesCardActivity.class);
        assertEquals("ГАП", text(page(card), R.id.insurance));
    }

    @Test
    public void editKeepsAChosenEndDateAndDeletesOnlyAfterYes() {
        // An existing end date, so the edit screen opens on a saved policy through the id extra.
        long id = policy("2031/06/30", 2, "", 4);
        InsurancesEditActivity edit = open(InsurancesEditActivity.class, id);
        // Month 6 is July, so the begin date becomes 01/07/30.
        pickBeginDate(edit, 2030, 6, 1);
        assertEquals("30/06/31", text(edit, R.id.d_end));

        edit.findViewById(R.id.delete).performClick();
        // NO dismisses the confirmation and the row stays.
        click(NO);
        assertEquals(1, count("insurances"));
        edit.findViewById(R.id.delete).performClick();
        // YES deletes the policy and relaunches the list.
        click(YES);
        assertEquals(0, count("insurances"));
        started(InsurancesActivity.class);
    }

    @Test
    public void policyCardOpenedFromListShowsValuesAndDaysLeft() throws Exception {
        policy(day(3), 1, "Дача", 3);
        // Ends after the day 3 policy, so it sits in list row 1.
        long id = policy(day(10), 2, "", 4);
        // Costs are stored as text here; the card formats them as roubles below.
        db.execSQL("UPDATE insurances SET num_polis = 'ХХХ 0123', cost = '3000', num_of_pay = 2, cost_year = '6000', cost_begin = '400000',"
                + " conditions = 'Без ограничений', contacts = '8-800-100', notes = 'Продлить', remember_value = '7',"
                + " id_company = " + company("Ингосстрах") + " WHERE _id = " + id);
        // Attachments live per car and section under external storage, each file name starting
        // with the record id and an underscore.
        File dir = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs/docs/2/insurances");
        dir.mkdirs();
        // The jpg lands in the image list and the pdf in the content table; photo_count counts
        // both, giving 2.
        new File(dir, id + "_2024.jpg").createNewFile();
        new File(dir, id + "_scan.pdf").createNewFile();

        InsurancesActivity list = start(InsurancesActivity.class);
        rows(list).get(1).performClick();
        InsurancesCardActivity card = next(InsurancesCardActivity.class);
        ViewPager pager = card.findViewById(R.id.pager);
        // The pager pages over the list's two policies and opens at the tapped row, position 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        View page = page(card);
        // d_end carries the days left, cost shows per-payment × count, and remember_value 7 reads
        // "За неделю".
        assertEquals(Arrays.asList("Мой автомобиль", "ОСАГО", "Ингосстрах", "ХХХ 0123", shown(day(10)) + " (10 дн.)",
                        rub(3000) + " × 2", rub(6000), rub(400000), "Без ограничений", "8-800-100", "Продлить", "За неделю"),
                texts(page, R.id.object, R.id.insurance, R.id.company, R.id.num_polis, R.id.d_end, R.id.cost, R.id.cost_year,
                        R.id.cost_begin, R.id.conditions, R.id.contacts, R.id.notes, R.id.remember_value));
        // No franchise was set, so its block is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.block_franchise).getVisibility());
        assertEquals(1, ((ListView) page.findViewById(R.id.lvImages)).getAdapter().getCount());
        assertEquals(1, ((TableLayout) page.findViewById(R.id.contentTable)).getChildCount());
        // Opening the card writes the number of files found back to photo_count.
        assertEquals(2, intQuery("SELECT photo_count FROM insurances WHERE _id = " + id));

        page.findViewById(R.id.btnUpdate).performClick();
        assertEquals(id, started(InsurancesEditActivity.class).getLongExtra("id", 0));
        // No calendar permission: the calendar app gets an insert for the end date at 10:00.
        page.findViewById(R.id.btnCalendar).performClick();
        // when formats the begin time in the default time zone, so the 10:00 check holds for any
        // zone the tests run in.
        Intent insert = nextIntent();
        assertEquals(Arrays.asList(Intent.ACTION_INSERT, Events.CONTENT_URI.toString(), "Страховой полис ОСАГО", "Мой автомобиль",
                        "Ингосстрах", shown(day(10)) + " 10:00"),
                Arrays.asList(insert.getAction(), insert.getDataString(), insert.getStringExtra(Events.TITLE),
                        insert.getStringExtra(Events.DESCRIPTION), insert.getStringExtra(Events.EVENT_LOCATION),
                        when(insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))));
        // Back stores the viewed id and pager position for the list, then starts the list.
        card.onBackPressed();
        assertEquals(id, prefs.getInt("insurances_last_view_id", 0));
        assertEquals(1, prefs.getInt("insurances_position", 0));
        started(InsurancesActivity.class);
    }

    @Test
    public void toDoListShowsCarTasksByPriorityAndExpandsFinished() {
        db.execSQL("INSERT INTO scars (_id, name) VALUES (3, 'Второй')");
        // Current mileage for car 2 comes from the latest consums row, here 15000 today.
        mileage15000();
        task(2, "Щётки", 5, 2, day(-5), "", "");
        task(2, "Тормоза", 3, 3, day(-9), "", "");
        // Status 4 is finished; probeg_end 12000 against the current 15000 gives the 3000 km shown
        // when expanded.
        long done = task(2, "Масло", 4, 4, day(-90), monthsAgo(2), "12000");
        // Belongs to car 3, so the car 2 list never shows it.
        task(3, "Чужая", 3, 2, day(-1), "", "");

        ToDoActivity list = start(ToDoActivity.class);
        // Default list: unfinished car 2 tasks ordered by id_prioritet, 3 (Тормоза) before 5
        // (Щётки).
        assertEquals(Arrays.asList("Тормоза", "Щётки"), column(rows(list), R.id.tvTitle));
        assertEquals(R.drawable.waiting, drawable(rows(list).get(0), R.id.ibSelect));
        assertEquals(shown(day(-9)), text(rows(list).get(0), R.id.tvDBegin));
        assertEquals(km(15000), text(list, R.id.probeg_current));

        // Status position 0 lists all statuses, so the finished Масло (priority 4) falls between
        // the other two.
        pick((Spinner) list.findViewById(R.id.status), 0);
        ToDoActivity all = next(ToDoActivity.class);
        List<View> rows = rows(all);
        assertEquals(Arrays.asList("Тормоза", "Масло", "Щётки"), column(rows, R.id.tvTitle));
        View finished = rows.get(1);
        assertEquals(R.drawable.checked, drawable(finished, R.id.ibSelect));
        assertEquals(View.GONE, finished.findViewById(R.id.block_expand).getVisibility());
        finished.findViewById(R.id.ibToggle).performClick();
        assertEquals(View.VISIBLE, finished.findViewById(R.id.block_expand).getVisibility());
        assertEquals(1, intQuery("SELECT is_expanded FROM todo WHERE _id = " + done));
        ((RecyclerView) all.findViewById(R.id.recyclerview)).getAdapter().notifyItemChanged(1);   // scrolled off and back
        finished = rows(all).get(1);
        assertEquals(View.VISIBLE, finished.findViewById(R.id.block_expand).getVisibility());
        // Elapsed "2 мес." runs from monthsAgo(2) to today; 3000 km is 15000 current minus 12000
        // at the end.
        assertEquals(Arrays.asList(shown(monthsAgo(2)), km(12000), "2 мес.", km(3000)),
                texts(finished, R.id.tvDEnd, R.id.tvProbegEnd, R.id.tvElapsed, R.id.tvProbegDelta));

        // Priority filter position 3 leaves only Щётки.
        pick((Spinner) all.findViewById(R.id.prioritet), 3);
        assertEquals(Arrays.asList("Щётки"), column(rows(next(ToDoActivity.class)), R.id.tvTitle));
    }

    @Test
    public void addTaskFinishedStatusFillsTodayThenSavesOpensCardAndDeletes() {
        mileage15000();
        ToDoActivity list = start(ToDoActivity.class);
        list.findViewById(R.id.btnAdd).performClick();
        ToDoEditActivity edit = next(ToDoEditActivity.class);
        // A new task defaults to the current car, today and the current mileage of 15000.
        assertEquals("Мой автомобиль", ((Spinner) edit.findViewById(R.id.car_spinner)).getSelectedItem());
        assertEquals(shown(day(0)), text(edit, R.id.d_begin));
        assertEquals("15000", text(edit, R.id.probeg_begin));

        type(edit, R.id.title, "Замена масла");
        // Priority position 1 saves as id_prioritet 3 and status position 3 as id_status 4, per
        // the row asserted below.
        pick((Spinner) edit.findViewById(R.id.prioritet), 1);
        pick((Spinner) edit.findViewById(R.id.status), 3);
        // Choosing the finished status fills the empty end date with today.
        assertEquals(shown(day(0)), text(edit, R.id.d_end));
        Spinner contractors = edit.findViewById(R.id.contractor);
        pick(contractors, contractors.getCount() - 1);
        answer("Лишний");
        edit.findViewById(R.id.contractor_edit).performClick();
        // The neutral button of the rename dialog deletes the contractor row instead of renaming
        // it.
        click(android.R.id.button3);   // Удалить
        assertEquals(0, intQuery("SELECT count(*) FROM scontractors WHERE name = 'Лишний'"));
        pick(contractors, contractors.getCount() - 1);
        answer("Автосервис");
        type(edit, R.id.probeg_end, "15200");
        edit.findViewById(R.id.save).performClick();

        List<String> row = row("SELECT t._id, id_car, title, id_prioritet, id_status, d_begin, d_end, probeg_begin, probeg_end,"
                + " k.name FROM todo t JOIN scontractors k ON k._id = id_contractor");
        long id = Long.parseLong(row.get(0));
        // Dates are stored as day(0) in yyyy/MM/dd, not in the shown form.
        assertEquals(Arrays.asList("2", "Замена масла", "3", "4", day(0), day(0), "15000", "15200", "Автосервис"),
                row.subList(1, row.size()));
        assertEquals(id, prefs.getInt("todo_last_insert_id", 0));
        // The list shows unfinished tasks only; the card still opens at the finished one.
        ToDoCardActivity card = next(ToDoCardActivity.class);
        // The card opened from the save intent shows the new task.
        assertEquals("Замена масла", text(page(card), R.id.title));

        // open passes the id extra, the same way the card's update button does.
        ToDoEditActivity again = open(ToDoEditActivity.class, id);
        again.findViewById(R.id.delete).performClick();
        click(YES);
        assertEquals(0, count("todo"));
        started(ToDoActivity.class);
    }

    @Test
    public void finishedStatusFillsTheEndDateOnlyOnARealChangeToFinished() {
        // Status 2 with an end date already set; choosing finished must not overwrite it.
        long planned = task(2, "С датой", 3, 2, day(-5), "2030/01/01", "");
        ToDoEditActivity edit = open(ToDoEditActivity.class, planned);
        pick((Spinner) edit.findViewById(R.id.status), 3);
        // The existing 2030/01/01 stays, shown as 01/01/30.
        assertEquals("01/01/30", text(edit, R.id.d_end));

        long finished = task(2, "Без даты", 3, 4, day(-5), "", "");
        ToDoEditActivity reopened = open(ToDoEditActivity.class, finished);
        Spinner status = reopened.findViewById(R.id.status);
        // A finished task reopens with the spinner at Выполнено, position 3.
        assertEquals("Выполнено", status.getSelectedItem());
        pick(status, 1);
        pick(status, 3);
        // After moving to position 1 and back to 3 the end date stays empty.
        assertEquals("", text(reopened, R.id.d_end));
    }

    @Test
    public void toDoCardPagesTheListsTasksWithElapsedTimeKmAndPhotos() throws Exception {
        mileage15000();
        task(2, "Тормоза", 3, 3, day(-9), "", "");
        long done = task(2, "Масло", 4, 4, day(-90), monthsAgo(2), "12000");
        File dir = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs/docs/2/todo");
        dir.mkdirs();
        new File(dir, done + "_2024.jpg").createNewFile();
        // Status filter "0" lists every task, so row 1 is the finished Масло after Тормоза
        // (priority 3).
        prefs.edit().putString("todo_status_filter", "0").commit();

        ToDoActivity list = start(ToDoActivity.class);
        rows(list).get(1).performClick();
        ToDoCardActivity card = next(ToDoCardActivity.class);
        ViewPager pager = card.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        View page = page(card);
        // d_end carries the elapsed months and probeg_end the km since then, 15000 − 12000 = 3000.
        assertEquals(Arrays.asList("Масло", "Мой автомобиль", "Выполнено", "Средняя", shown(day(-90)),
                        shown(monthsAgo(2)) + " (2 мес.)", km(12000) + " (" + km(3000) + ")"),
                texts(page, R.id.title, R.id.car, R.id.status, R.id.prioritet, R.id.d_begin, R.id.d_end, R.id.probeg_end));
        assertEquals(1, ((ListView) page.findViewById(R.id.lvImages)).getAdapter().getCount());
        // Only the jpg exists so far, giving photo_count 1.
        assertEquals(1, intQuery("SELECT photo_count FROM todo WHERE _id = " + done));

        page.findViewById(R.id.btnUpdate).performClick();
        assertEquals(done, started(ToDoEditActivity.class).getLongExtra("id", 0));

        // a document saved without an extension is listed beside the photo
        new File(dir, done + "_1234").createNewFile();
        // Reopening the card recounts the folder, now 2 with the extensionless file.
        open(ToDoCardActivity.class, done);
        assertEquals(2, intQuery("SELECT photo_count FROM todo WHERE _id = " + done));
    }

    @Test
    public void taskCalendarWithPermissionWritesEventAndReminderToCalendarOne() {
        // With WRITE_CALENDAR granted the card writes to the calendar provider itself instead of
        // launching an insert intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        long id = task(2, "Техосмотр", 3, 2, "2031/05/20", "", "");
        // remember_value 3 days becomes the reminder lead time checked below.
        db.execSQL("UPDATE todo SET remember_value = '3', id_contractor = " + company("Автосервис") + " WHERE _id = " + id);
        ToDoCardActivity card = open(ToDoCardActivity.class, id);
        page(card).findViewById(R.id.btnCalendar).performClick();

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(card.getContentResolver()).getInsertStatements();
        // One insert for the event, then one for its reminder.
        assertEquals(2, inserts.size());
        ContentValues event = inserts.get(0).getContentValues();
        ContentValues reminder = inserts.get(1).getContentValues();
        // The event goes to calendar id 1, from 10:00 to 11:00 on the task's begin date, in the
        // default time zone.
        assertEquals(Arrays.<Object>asList(Events.CONTENT_URI, 1L, "Техосмотр", "Мой автомобиль", "Автосервис",
                        TimeZone.getDefault().getID(), "20/05/31 10:00", "20/05/31 11:00"),
                Arrays.asList(inserts.get(0).getUri(), event.get(Events.CALENDAR_ID), event.get(Events.TITLE),
                        event.get(Events.DESCRIPTION), event.get(Events.EVENT_LOCATION), event.get(Events.EVENT_TIMEZONE),
                        when(event.getAsLong(Events.DTSTART)), when(event.getAsLong(Events.DTEND))));
        // 3 days is 3 × 24 × 60 = 4320 minutes, and the reminder points at event id 1.
        assertEquals(Arrays.<Object>asList(Reminders.CONTENT_URI, 3 * 24 * 60, 1L),
                Arrays.asList(inserts.get(1).getUri(), reminder.get(Reminders.MINUTES), reminder.get(Reminders.EVENT_ID)));
        // A dialog is left showing after the write.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A policy of a car (objectName "") or of another object. */
    private long policy(String dEnd, int idObject, String objectName, int idInsurance) {
        // object_type is 1 for a car (empty name) and 2 for any other object; id_object is the car
        // or object id.
        ContentValues cv = new ContentValues();
        cv.put("d_end", dEnd);
        cv.put("object_type", objectName.isEmpty() ? 1 : 2);
        cv.put("id_object", idObject);
        cv.put("object_name", objectName);
        cv.put("id_insurance", idInsurance);
        return db.insert("insurances", null, cv);
    }

    /**
     * Values are written as given, so empty strings stand for unset dates and mileage.
     */
    private long task(int idCar, String title, int prioritet, int status, String dBegin, String dEnd, String probegEnd) {
        ContentValues cv = new ContentValues();
        cv.put("id_car", idCar);
        cv.put("title", title);
        cv.put("id_prioritet", prioritet);
        cv.put("id_status", status);
        cv.put("d_begin", dBegin);
        cv.put("d_end", dEnd);
        cv.put("probeg_end", probegEnd);
        return db.insert("todo", null, cv);
    }

    private void mileage15000() {
        // Dated today, so it is the latest reading the screens take as the current mileage of car
        // 2.
        db.execSQL("INSERT INTO consums (id_car, d_consum, probeg) VALUES (2, '" + day(0) + "', 15000)");
    }

    private long company(String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // Returns the new scontractors id, which callers store as id_company or id_contractor.
        return db.insert("scontractors", null, cv);
    }

    private List<String> endDates() {
        // Starts a fresh list each call, so it reads the preferences as they are at that moment.
        return column(rows(start(InsurancesActivity.class)), R.id.tvDEnd);
    }

    private static String day(int offset) {
        // Relative to the real clock, so expected dates move with the day the tests run.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return DB.format(c.getTime());
    }

    private static String monthsAgo(int months) {
        Calendar c = Calendar.getInstance();
        // Day 1 first, so subtracting months never clamps a month end: 31 March less one month
        // would otherwise land on 28 or 29 February.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -months);
        return DB.format(c.getTime());
    }

    /** yyyy/MM/dd as the screens show it, dd/MM/yy. */
    private static String shown(String dbDate) {
        // "2030/01/15" gives "15/01/30": day, month, then two-digit year.
        return dbDate.substring(8) + "/" + dbDate.substring(5, 7) + "/" + dbDate.substring(2, 4);
    }

    private static String when(long millis) {
        // Default time zone, matching the times the screens write.
        return new SimpleDateFormat("dd/MM/yy HH:mm").format(millis);
    }

    private List<String> row(String sql) {
        Cursor c = db.rawQuery(sql, null);
        // Fails the test when the query returns no row; only the first row is read.
        assertTrue(c.moveToFirst());
        List<String> values = new ArrayList<>();
        for (int i = 0; i < c.getColumnCount(); i++) values.add(c.getString(i));
        c.close();
        return values;
    }

    private int intQuery(String sql) {
        return Integer.parseInt(row(sql).get(0));
    }

    private int count(String table) {
        return intQuery("SELECT count(*) FROM " + table);
    }

    private static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(Spinner spinner, int position) {
        // Idling first completes pending layout so the selection listener is armed; idling after
        // delivers the selection callback.
        idle();
        spinner.setSelection(position);
        idle();
    }

    /** Clicks a button (YES, NO) of the dialog now showing. */
    private static void click(int button) {
        // Idles afterwards so work the click posts has run before the next step.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /** Types the name into the add/rename dialog now showing and saves it. */
    private static void answer(String name) {
        ((EditText) ShadowDialog.getLatestDialog().getCurrentFocus()).setText(name);
        // YES saves the name in the add/rename dialog.
        click(YES);
    }

    private static void pickBeginDate(Activity edit, int year, int month, int dayOfMonth) {
        // The picked date reaches the screen through the dialog's positive button, which
        // click(YES) presses.
        edit.findViewById(R.id.d_begin_button).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, dayOfMonth);
        click(YES);
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** The text of a view of a screen or of a row/page. */
    private static String text(Object in, int id) {
        // Accepts an Activity or a View, so the same helper reads screens, list rows and pager
        // pages.
        return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
    }

    private static List<String> texts(View view, int... ids) {
        List<String> values = new ArrayList<>();
        for (int id : ids) values.add(text(view, id));
        return values;
    }

    private static String rub(int value) {
        return String.format("%,d", value) + " руб.";
    }

    private static String km(int value) {
        return String.format("%,d", value) + " км";
    }

    private static int drawable(View row, int id) {
        // The resource id the button's drawable was created from, so icons compare as R.drawable
        // ids.
        return shadowOf(((ImageButton) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<View> rows(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.recyclerview);
        // RecyclerView binds holders only after measure and layout; 10000 px of height lets all
        // rows bind, otherwise findViewHolderForAdapterPosition returns null for rows off screen.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 10000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) rows.add(rv.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    private static List<String> column(List<View> rows, int id) {
        List<String> values = new ArrayList<>();
        for (View row : rows) values.add(text(row, id));
        return values;
    }

    /** The view of the pager page now showing. */
    private static View page(Activity card) {
        ViewPager pager = card.findViewById(R.id.pager);
        // instantiateItem returns the fragment the adapter holds for the current page, whose view
        // carries the page's fields.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static Intent nextIntent() {
        // Pops the next intent started anywhere in the app; null when none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Checks the screen started last and returns its intent. */
    private static Intent started(Class<?> screen) {
        Intent intent = nextIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T next(Class<T> screen) {
        // Builds the screen from the intent the app launched, so its extras (id, filters) reach
        // it.
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // No intent extras: the screen runs on preferences and defaults only.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static <T extends Activity> T open(Class<T> screen, long id) {
        // The "id" extra is how the app's own screens pass a record to an edit or card screen.
        return Robolectric.buildActivity(screen, new Intent().putExtra("id", id)).setup().get();
    }
}
