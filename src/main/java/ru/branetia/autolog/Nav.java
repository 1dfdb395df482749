/*
 * Routes navigation-drawer selections to screens, pick-list dialogs and utility actions, and
 * exports the app's database tables to a multi-sheet Excel workbook. navigationItemSelected first
 * refreshes the selected car id from shared preferences. It then either starts an activity
 * directly or opens one of the chooser dialogs, whose click listeners map the tapped row index to
 * another activity or to a helper such as sendCarInfo, exportData or backupData. The export path
 * opens a readable database into the db field and lets exportToSheet fill one sheet per query
 * through that shared connection. It then writes and closes the workbook and offers to send the
 * file. The car id used by the stats dialog and sendCarInfo is whatever navigationItemSelected
 * last read on this instance, or 1 if it has not run.
 */
package ru.branetia.autolog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Toast;

import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import ru.branetia.autolog.calc.CalcActivity;
import ru.branetia.autolog.cars.CarsActivity;
import ru.branetia.autolog.consums.ConsumEditActivity;
import ru.branetia.autolog.consums.ConsumsActivity;
import ru.branetia.autolog.contractors.ContractorsActivity;
import ru.branetia.autolog.fuels.FuelsActivity;
import ru.branetia.autolog.fuels.FuelsEditActivity;
import ru.branetia.autolog.incomes.IncomeEditActivity;
import ru.branetia.autolog.incomes.IncomesActivity;
import ru.branetia.autolog.insurances.InsurancesActivity;
import ru.branetia.autolog.insurances.InsurancesEditActivity;
import ru.branetia.autolog.oils.OilsActivity;
import ru.branetia.autolog.oils.OilsEditActivity;
import ru.branetia.autolog.service.BackupSettingsActivity;
import ru.branetia.autolog.service.MyBackupCreate;
import ru.branetia.autolog.service.RestoreActivity;
import ru.branetia.autolog.service.SendByEMailActivity;
import ru.branetia.autolog.stat.StatConsumsContractorsActivity;
import ru.branetia.autolog.stat.StatConsumsGroupsActivity;
import ru.branetia.autolog.stat.StatConsumsMonthActivity;
import ru.branetia.autolog.stat.StatConsumsMonthGraphActivity;
import ru.branetia.autolog.stat.StatFuelsActivity;
import ru.branetia.autolog.stat.StatFuelsBrandsActivity;
import ru.branetia.autolog.stat.StatFuelsConsums100Activity;
import ru.branetia.autolog.stat.StatIncomesActivity;
import ru.branetia.autolog.stat.StatOilsActivity;
import ru.branetia.autolog.todo.ToDoActivity;
import ru.branetia.autolog.todo.ToDoEditActivity;

/**
 * Has no lifecycle of its own; every public method takes the Activity to draw dialogs on and start
 * intents from. Branches that close the drawer look up drawer_layout in that activity, so the
 * caller's layout must contain it.
 */
public class Nav {

    /**
     * Starts at 1 and is replaced from the "id_car" preference on each navigationItemSelected
     * call, with the current value as the fallback when the key is absent. The stats listener and
     * sendCarInfo read it when a row is tapped, not when the dialog is built.
     */
    Integer id_car = 1;

    /**
     * Connection shared by exportData and exportToSheet: exportData opens it before the first
     * sheet and closes it after the workbook is written, while exportToSheet only queries through
     * it. sendCarInfo also replaces it with its own readable connection.
     */
    SQLiteDatabase db;
    /**
     * Recreated in sendCarInfo and exportData on every call; after that only the connection it
     * returned is used.
     */
    DatabaseHelper sqlHelper;
    /**
     * exportCursor is reopened and closed once per exportToSheet call. recordCursor holds the
     * one-car lookup in sendCarInfo and is closed as soon as its values are copied.
     */
    Cursor exportCursor, recordCursor;

    /*
    Навигация по приложению
     */
    public void navigationItemSelected(final Integer item_id, final Activity activity) {

        // Shared Preferences
        SharedPreferences sPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The stored car id is read before any branch runs, so dialogs opened below act on the
        // current selection. Each menu id is tested in its own if block; since the ids differ, at
        // most one branch fires per call, and an id matching none does nothing.
        id_car = sPref.getInt("id_car", id_car);

        // Home, cars and contractors screens start with FLAG_ACTIVITY_NEW_TASK and leave the
        // drawer as it is. Only the rate, share and support branches close the drawer inside this
        // method.
        if ( item_id == R.id.nav_home){
            activity.startActivity(
                    new Intent(activity, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
        }

        if ( item_id == R.id.nav_car){
            activity.startActivity(
                    new Intent(activity, CarsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
        }

        // Add and journal open pick-list dialogs; the chosen row is handled later by the dialog's
        // own listener, after this method has returned.
        if ( item_id == R.id.nav_add){
            chooserAddDialog(activity);
        }

        if ( item_id == R.id.nav_journal){
            chooserJournalDialog(activity);
        }

        if ( item_id == R.id.nav_osago) {

            // Analytics is reported only when the isYandexMetrica string resource equals "yes", so
            // reporting can be switched off through resources alone. The event name differs per
            // branch, while the attribute "Start" = "nav" marks the drawer as the origin.
            if(activity.getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                Map<String, Object> eventAttributes = new HashMap<String, Object>();
                eventAttributes.put("Start", "nav");
                YandexMetrica.reportEvent("OSAGO On-Line", eventAttributes);
            }

            // Started without FLAG_ACTIVITY_NEW_TASK, unlike the neighbouring screens, so it opens
            // in the caller's current task.
            activity.startActivity(
                    new Intent(activity, OsagoOnlineActivity.class)
            );
        }

        if ( item_id == R.id.nav_contractors){
            activity.startActivity(
                    new Intent(activity, ContractorsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
        }

        // Stats, tools and about are built in separate methods below; the stats and tools
        // listeners use the id_car value just refreshed above.
        if ( item_id == R.id.nav_stat){
            chooserStatDialog(activity);
        }

        if ( item_id == R.id.nav_tools){
            chooserToolsDialog(activity);
        }

        if ( item_id == R.id.nav_about){
            chooserAboutDialog(activity);
        }

        if ( item_id == R.id.nav_rate){

            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent gp_intent = new Intent(Intent.ACTION_VIEW, uri);
            try{
                activity.startActivity(gp_intent);
            }catch(ActivityNotFoundException e){
                Toast.makeText(
                        activity,
                        activity.getResources().getString(R.string.rs_denied_google_play),
                        Toast.LENGTH_LONG
                ).show();
            }
            // The drawer is closed after the store attempt, whether or not it succeeded.
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }

        if ( item_id == R.id.nav_share) {

            if(activity.getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                Map<String, Object> eventAttributes = new HashMap<String, Object>();
                eventAttributes.put("Start", "nav");
                YandexMetrica.reportEvent("Share in", eventAttributes);
            }

            // ACTION_SEND with text/plain carries the download text as EXTRA_TEXT. Wrapping it in
            // createChooser shows the picker each time instead of reusing a remembered default
            // app.
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);
            share_intent.putExtra(Intent.EXTRA_TEXT,
                    activity.getResources().getString(R.string.rs_download_from));
            share_intent.setType("text/plain");
            activity.startActivity(Intent.createChooser(
                    share_intent,
                    activity.getResources().getString(R.string.rs_share)
            ));
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }

        if ( item_id == R.id.nav_support_project) {

            if(activity.getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                Map<String, Object> eventAttributes = new HashMap<String, Object>();
                eventAttributes.put("Start", "nav");
                YandexMetrica.reportEvent("Support Project", eventAttributes);
            }

            // Opens the support page through ACTION_VIEW, letting whichever app handles https
            // links show it, then closes the drawer.
            activity.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://project-home.example/app#support_project")
                    )
            );
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }

    }

    /*
    Быстрое добавление записей
     */
    public void chooserAddDialog(final Activity activity) {

        // The listener's option values are positions in this list, so inserting, removing or
        // reordering a title here requires the same change in the if chain below. With seven
        // titles, option runs from 0 to 6.
        List<String> action_items = new ArrayList<>();
        action_items.add(activity.getResources().getString(R.string.rsvp_fuel));
        action_items.add(activity.getResources().getString(R.string.rsvp_fuel_qr)); // Добавление через QR-код
        action_items.add(activity.getResources().getString(R.string.rsvp_todo));
        action_items.add(activity.getResources().getString(R.string.rs_consum));
        action_items.add(activity.getResources().getString(R.string.rs_oils));
        action_items.add(activity.getResources().getString(R.string.rsvp_insurance));
        action_items.add(activity.getResources().getString(R.string.rs_income));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.rs_add)+":");
        // toArray with a pre-sized array gives the String[] setItems expects. The anonymous
        // listener captures activity, which is why the parameter is final.
        builder.setItems(
                action_items.toArray(new String[action_items.size()]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {

                        // заправки
                        if(option == 0){
                            // Both fuel rows open the same editor with "MainActivity" as the
                            // second argument. The only difference between them is the third
                            // argument: "" for manual entry and "scan_now" for the QR row.
                            Intent intent = FuelsEditActivity.newIntent(activity, "MainActivity", "");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        // заправки по QR-коду
                        if(option == 1){
                            Intent intent = FuelsEditActivity.newIntent(activity, "MainActivity", "scan_now");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        // напоминание
                        if(option == 2){
                            // Reminder and consumption editors are built through their own
                            // newIntent factories and, like the fuel rows, started with
                            // FLAG_ACTIVITY_NEW_TASK.
                            Intent intent = ToDoEditActivity.newIntent(activity, "MainActivity");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        // расходы
                        if(option == 3){
                            Intent intent = ConsumEditActivity.newIntent(activity, "MainActivity");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        // замена масла
                        if(option == 4){
                            // Oils, insurance and income editors are started by plain explicit
                            // intents with no extras and no NEW_TASK flag, unlike the first four
                            // rows.
                            Intent intent = new Intent(activity, OilsEditActivity.class);
                            activity.startActivity(intent);
                        }

                        // добавить страховку
                        if(option == 5){
                            Intent intent = new Intent(activity, InsurancesEditActivity.class);
                            activity.startActivity(intent);
                        }

                        // доходы
                        if(option == 6){
                            Intent intent = new Intent(activity, IncomeEditActivity.class);
                            activity.startActivity(intent);
                        }
                    }
                }
        );
        // The ListView is reached through the dialog object, which exists only after create(), so
        // the divider is set between create() and show(). The divider is a ColorDrawable of
        // tableBorder, 2 pixels high.
        AlertDialog alert = builder.create();
        ListView list_view = alert.getListView();
        list_view.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.tableBorder)));
        list_view.setDividerHeight(2);
        alert.show();
    }

    /*
    Быстрые ссылки на журналы
     */
    public void chooserJournalDialog(final Activity activity) {

        // Same index-driven pattern as the add dialog: six titles matched by option 0 to 5 below,
        // each opening the matching journal list with FLAG_ACTIVITY_NEW_TASK.
        List<String> action_items = new ArrayList<>();
        action_items.add(activity.getResources().getString(R.string.rs_fuels));
        action_items.add(activity.getResources().getString(R.string.rs_todos));
        action_items.add(activity.getResources().getString(R.string.rs_consums));
        action_items.add(activity.getResources().getString(R.string.rs_oils));
        action_items.add(activity.getResources().getString(R.string.rs_insurances));
        action_items.add(activity.getResources().getString(R.string.rs_incomes));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.rs_journals)+":");
        builder.setItems(
                action_items.toArray(new String[action_items.size()]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {

                        // журнал заправок
                        if(option == 0){
                            // The dialog argument is unused; a list set with setItems dismisses
                            // itself when an item is tapped, so no explicit dismiss is needed.
                            Intent intent = new Intent(activity, FuelsActivity.class);
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        // напоминания
                        if(option == 1){
                            Intent intent = new Intent(activity, ToDoActivity.class);
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        // журнал расходов
                        if(option == 2){
                            Intent intent = new Intent(activity, ConsumsActivity.class);
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        // замены масла
                        if(option == 3){
                            Intent intent = new Intent(activity, OilsActivity.class);
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        // страховки
                        if(option == 4){
                            Intent intent = new Intent(activity, InsurancesActivity.class);
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        // доходы
                        if(option == 5){
                            Intent intent = new Intent(activity, IncomesActivity.class);
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                    }
                }
        );
        AlertDialog alert = builder.create();
        ListView list_view = alert.getListView();
        list_view.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.tableBorder)));
        list_view.setDividerHeight(2);
        alert.show();

    }

    /*
    Отчеты и статистика
     */
    public void chooserStatDialog(final Activity activity) {

        // Eleven entries, matched in order by option 0 to 10 below, so the two lists must change
        // together. The last row starts the same Excel export as the tools dialog.
        List<String> action_items = new ArrayList<>();
        action_items.add(activity.getResources().getString(R.string.rs_fuels_by_month));
        action_items.add(activity.getResources().getString(R.string.rs_fuels_by_brands));
        action_items.add(activity.getResources().getString(R.string.rs_fuels_consum100_graph));
        action_items.add(activity.getResources().getString(R.string.rs_oil_consum));
        action_items.add(activity.getResources().getString(R.string.rs_consums_by_groups));
        action_items.add(activity.getResources().getString(R.string.rs_consums_by_contractors));
        action_items.add(activity.getResources().getString(R.string.rs_consums_in_table));
        action_items.add(activity.getResources().getString(R.string.rs_consums_in_graph));
        action_items.add(activity.getResources().getString(R.string.rs_incomes_by_month));
        action_items.add(activity.getResources().getString(R.string.rs_calc)); //Калькулятор стоимости
        action_items.add(activity.getResources().getString(R.string.rs_to_excel));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.rs_reports)+":");
        builder.setItems(
                action_items.toArray(new String[action_items.size()]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        // Затраты на топливо и расход
                        if(option == 0){
                            // Options 0, 6, 7 and 8 pass id_car to their factories as a decimal
                            // string, read at tap time. Options 1 to 5 get no car id and are
                            // started by plain intents without NEW_TASK.
                            Intent intent = StatFuelsActivity.newIntent(activity, Integer.toString(id_car), "MainActivity");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        // Автозаправки и марки бензина
                        if(option == 1){
                            Intent intent = new Intent(activity, StatFuelsBrandsActivity.class);
                            activity.startActivity(intent);
                        }
                        // Расход топлива - график
                        if(option == 2){
                            Intent intent = new Intent(activity, StatFuelsConsums100Activity.class);
                            activity.startActivity(intent);
                        }
                        // Расход масла (по замене и доливкам)
                        if(option == 3){
                            Intent intent = new Intent(activity, StatOilsActivity.class);
                            activity.startActivity(intent);
                        }
                        // Расходы по видам (группам)
                        if(option == 4){
                            Intent intent = new Intent(activity, StatConsumsGroupsActivity.class);
                            activity.startActivity(intent);
                        }
                        // Расходы по источникам (поставщикам)
                        if(option == 5){
                            Intent intent = new Intent(activity, StatConsumsContractorsActivity.class);
                            activity.startActivity(intent);
                        }
                        // Расходы по месяцам - таблица
                        if(option == 6){
                            Intent intent = StatConsumsMonthActivity.newIntent(activity, Integer.toString(id_car), "MainActivity");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        // Расходы по месяцам - график
                        if(option == 7){
                            Intent intent = StatConsumsMonthGraphActivity.newIntent(activity, Integer.toString(id_car), "MainActivity");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        // Доходы
                        if(option == 8){
                            Intent intent = StatIncomesActivity.newIntent(activity, Integer.toString(id_car), "MainActivity");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        // Калькулятор стоимости
                        if(option == 9){
                            Intent intent = new Intent(activity, CalcActivity.class);
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        // в Excel (повторно)
                        if(option == 10) {
                            // Скрыть меню
                            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                            // The drawer is closed first, then exportData runs synchronously
                            // inside this click listener on the UI thread, so the interface waits
                            // until the workbook is written.
                            drawer.closeDrawer(GravityCompat.START);
                            // Теперь запускаем экспорт
                            exportData(activity);
                        }
                    }
                }
        );
        AlertDialog alert = builder.create();
        ListView list_view = alert.getListView();
        list_view.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.tableBorder)));
        list_view.setDividerHeight(2);
        alert.show();
    }

    /*
    О программе
    */
    public void chooserAboutDialog(final Activity activity) {

        // Closes the drawer before showing the about box. If the package lookup throws
        // NameNotFoundException, the exception is swallowed and app_version stays empty in the
        // message.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Запрашиваем версию приложения
        String app_version = "";
        try {
            // Flag 0 requests the basic PackageInfo, which already carries versionName.
            app_version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(
                activity.getResources().getString(R.string.rs_about)
        );
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        // String.format inserts app_version into the rs_about_info text; the placeholders in that
        // resource decide where it appears.
        alertDialogBuilder.setMessage(
                        String.format(
                                activity.getResources().getString(R.string.rs_about_info),
                                app_version
                        )
        );
        // A null listener on the positive button just dismisses the dialog.
        alertDialogBuilder.setPositiveButton(
                activity.getResources().getString(R.string.rs_ok),
                null
        );
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /*
    Инструменты и утилиты
     */
    public void chooserToolsDialog(final Activity activity) {

        // Eight titles, so a tap produces option values 0 to 7. Each if below keys on its title's
        // position in this list, so the list and the chain must change together.
        List<String> action_items = new ArrayList<>();
        action_items.add(activity.getResources().getString(R.string.rs_send_vin_gosnumber)); // отправить sms с параметрами автомобиля - VIN и госномер
        action_items.add(activity.getResources().getString(R.string.rs_to_excel));
        action_items.add(activity.getResources().getString(R.string.rs_send_del_excel));
        action_items.add(activity.getResources().getString(R.string.rs_backup_create));
        action_items.add(activity.getResources().getString(R.string.rs_backup_send_del));
        action_items.add(activity.getResources().getString(R.string.rs_backup_restore));
        action_items.add(activity.getResources().getString(R.string.rs_backup_settings));
        action_items.add(activity.getResources().getString(R.string.rs_check_updates));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.rs_service)+":");
        builder.setItems(
                action_items.toArray(new String[action_items.size()]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {

                        // Отправка по СМС данных автомобиля (название + госномер + VIN)
                        if(option == 0) {

                            // Скрыть меню после выбора
                            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                            // The drawer is closed before sendCarInfo builds the message from the
                            // car stored under id_car.
                            drawer.closeDrawer(GravityCompat.START);

                            // Теперь запускаем отправку СМС
                            sendCarInfo(activity);
                        }

                        // Экспорт данных в Excel
                        if(option == 1) {
                            // Скрыть меню
                            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                            // Runs the same export as the Excel row of the stats dialog.
                            drawer.closeDrawer(GravityCompat.START);
                            // Теперь запускаем экспорт
                            exportData(activity);
                        }

                        // Отправка Excel по почте + удаление файла
                        if(option == 2) {
                            // Options 2 and 4 open the same SendByEMailActivity and differ only in
                            // the string passed to newIntent: "Excel" here, "BackUp" for option 4.
                            // The drawer is closed after the screen is started.
                            Intent intent = SendByEMailActivity.newIntent(activity, "Excel");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            // Скрыть меню после
                            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                            drawer.closeDrawer(GravityCompat.START);
                        }

                        // Резервное копирование
                        if(option == 3) {
                            // Скрыть меню
                            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                            // Closes the drawer, then hands off to backupData, which delegates to
                            // MyBackupCreate.
                            drawer.closeDrawer(GravityCompat.START);
                            // Теперь запускаем резервное копирование
                            backupData(activity);
                        }

                        // Отправка Backup по почте + удаление файла
                        if(option == 4) {
                            Intent intent = SendByEMailActivity.newIntent(activity, "BackUp");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            // Скрыть меню после
                            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                            drawer.closeDrawer(GravityCompat.START);
                        }

                        // Восстановление из резервной копии
                        if(option == 5) {
                            // Restore and backup-settings screens receive "MainActivity" and start
                            // with FLAG_ACTIVITY_NEW_TASK, and the drawer is left open.
                            Intent intent = RestoreActivity.newIntent(activity, "MainActivity");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        // Настройки резервного копирования
                        if(option == 6) {
                            Intent intent = BackupSettingsActivity.newIntent(activity, "MainActivity");
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        // Проверка обновлений
                        if(option == 7) {
                            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                            Intent gp_intent = new Intent(Intent.ACTION_VIEW, uri);
                            try{
                                activity.startActivity(gp_intent);
                            }catch(ActivityNotFoundException e){
                                Toast.makeText(
                                        activity,
                                        activity.getResources().getString(R.string.rs_denied_google_play),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                            drawer.closeDrawer(GravityCompat.START);
                        }

                        // Навигатор
                        if(option == 8) {
                            Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                            intent.setPackage("ru.yandex.yandexnavi");
                            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
                            if(list == null || list.size() == 0) {
                                // Приложение не установлено
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
                            } else {
                                double fromLa = 55.751802, fromLo = 37.586684;
                                double toLa = 55.758192, toLo = 37.642817;
                                intent.putExtra("lat_from", fromLa);
                                intent.putExtra("lon_from", fromLo);
                                intent.putExtra("lat_to", toLa);
                                intent.putExtra("lon_to", toLo);
                            }
                            activity.startActivity(intent);
                        }
                    }
                }
        );
        AlertDialog alert = builder.create();
        ListView list_view = alert.getListView();
        list_view.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.tableBorder)));
        list_view.setDividerHeight(2);
        alert.show();
    }

    /* Данные автомобиля - название + госномер + VIN */
    void sendCarInfo(final Activity activity) {

        // Opens a fresh readable connection into the shared db field and looks up the car whose
        // _id equals id_car, concatenated into the SQL from the Integer field. Name, gosnumber and
        // vin stay "" when no row comes back.
        sqlHelper = new DatabaseHelper(activity);
        db = sqlHelper.getReadableDatabase();

        String car_name = "";
        String car_gosnumber = "";
        String car_vin = "";

        recordCursor = db.rawQuery(
                " SELECT " +
                        "scars.name, " +
                        "scars.gosnumber, " +
                        "scars.vin " +
                        "FROM scars " +
                        "WHERE _id="+id_car.toString(),
                null
        );
        // Only the first row is read if several match. gosnumber is trimmed before use; name and
        // vin are taken as stored.
        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            car_name = recordCursor.getString(recordCursor.getColumnIndex("name"));
            car_gosnumber = recordCursor.getString(recordCursor.getColumnIndex("gosnumber")).trim();
            car_vin = recordCursor.getString(recordCursor.getColumnIndex("vin"));
        }
        if(recordCursor !=null)recordCursor.close();

        // An id of 1 or below counts as no car selected: instead of a message, the user is sent to
        // the cars list and the method returns. For example, when no id has ever been stored, the
        // preference falls back to the field's starting value 1 and the call always ends here.
        if (id_car<=1) {
            // Не выбран автомобиль. Нечего отсылать
            activity.startActivity(
                    new Intent(activity, CarsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
            return;
        }

        // Формируем и отправляем
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Текст СМС
        String msg = car_name+"\n"+car_gosnumber+"\n"+car_vin;
        // The body is three lines, name, registration number and VIN, joined with newlines.
        // "sms_body" is the extra that messaging apps read as pre-filled text.
        intent.putExtra("sms_body", msg);

        // Адресат не указываем, чтобы можно было отправить любому адресату
        intent.setAction(Intent.ACTION_VIEW);
        // The MIME type vnd.android-dir/mms-sms is set with no recipient URI, so the messaging app
        // opens a new message with only the body and the user picks the recipient.
        intent.setType("vnd.android-dir/mms-sms");

        // If no app accepts that type, ActivityNotFoundException is caught, a toast reports the
        // missing SMS app and the stack trace is printed.
        try{
            activity.startActivity(intent);
        } catch(ActivityNotFoundException e){
            Toast.makeText(
                    activity,
                    activity.getResources().getString(R.string.rs_sms_app_notfound),
                    Toast.LENGTH_LONG
            ).show();
            e.printStackTrace();
        }

    }

    // -----------------------------------------------------------------------------------------
    // Экспорт в Excel
    // -----------------------------------------------------------------------------------------

    public void exportData(final Activity finalActivity){

        // Exports go to AutoLog_docs under the external storage root. The file name embeds the
        // current local time to the second as yyyy-MM-dd_HH-mm-ss, so names sort by export time as
        // plain text, and two exports within the same second produce the same name.
        final String finalAppDir = Environment.getExternalStorageDirectory().getPath()+"/AutoLog_docs/";

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String formattedDate = df.format(c.getTime());
        final String finalFilename = "autolog_"+formattedDate+".xls";

        // Проверяем наличие папки для экспорта и если ее нет, пытаемся ее создать...
        File appDir = new File(finalAppDir);
        // mkdirs also creates missing parent folders; its return value is ignored and exists() is
        // checked again. Any failure to create the folder, including one caused by lacking storage
        // permission, ends in the error dialog rather than an exception.
        if(!appDir.exists()) appDir.mkdirs();
        // Если нет доступа - выводим ошибку...
        if (!appDir.exists()) {

            // The error dialog has the alert icon and a dismiss-only OK button. On this path
            // nothing is written and the database is never opened.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(finalActivity);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setTitle(
                    finalActivity.getResources().getString(R.string.rs_denied_export)
            );
            alertDialogBuilder
                    .setMessage(
                            finalActivity.getResources().getString(R.string.rs_denied_write_external_storage)
                    )
                    .setPositiveButton(
                            finalActivity.getResources().getString(R.string.rs_ok),
                            null
                    )
            ;

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

        } else {

            try {

                // Combines the folder and the timestamped name; the same two strings are reused
                // for the success message and sendFile.
                File exportFile = new File(finalAppDir, finalFilename);

                // инициализируем базу
                sqlHelper = new DatabaseHelper(finalActivity);
                // db must be open before the first exportToSheet call, because that method queries
                // through this field without opening anything.
                db = sqlHelper.getReadableDatabase();

                // The workbook is created with ru_RU locale settings and bound to exportFile; cell
                // data reaches the file only when write() is called after all six sheets are
                // built.
                WorkbookSettings ws1 = new WorkbookSettings();
                ws1.setLocale(new Locale("ru", "RU"));
                WritableWorkbook workbook1 = Workbook.createWorkbook(exportFile, ws1);

                //Fuels
                String[] fuels_columns = finalActivity.getResources().getStringArray(R.array.ra_excel_fuels);
                // Each sheet gets its title from a string resource, a fixed index (0 for fuels
                // through 5 for oils, which fixes the tab order), a query and a header array.
                // Every query selects _id first, which exportToSheet skips, so header entry c
                // labels query column c and each array needs at least as many entries as the query
                // has columns. Fuel rows with id_car of 1 or below show two spaces instead of a
                // car name, and the newest d_fuel comes first.
                exportToSheet(
                        workbook1,
                        finalActivity.getResources().getString(R.string.rs_fuels),
                        0,
                        "SELECT\n" +
                                "fuels._id, " +
                                "sbrands.name as azs," +
                                "sazs.name as azs_adr," +
                                "d_fuel," +
                                "v_fuel," +
                                "level_fuel," +
                                "price," +
                                "cost," +
                                "probeg," +
                                "consum_fact," +
                                "consum_comp," +
                                "speed," +
                                "bonus," +
                                "account," +
                                "case when id_car > 1 then scars.name else '  ' end as car," +
                                "t_fuel " +
                                "FROM fuels " +
                                "LEFT JOIN scars ON fuels.id_car=scars._id " +
                                " LEFT JOIN sbrands ON fuels.id_brand=sbrands._id " +
                                "LEFT JOIN sazs ON fuels.id_azs=sazs._id " +
                                "ORDER BY d_fuel DESC",
                        fuels_columns,
                        finalActivity
                );

                //Consums
                String[] consums_columns = finalActivity.getResources().getStringArray(R.array.ra_excel_consums);
                // Consumptions sheet, index 1. Car, group and contractor names come through LEFT
                // JOINs, so rows with a missing reference still export, with that name cell empty;
                // the newest d_consum comes first.
                exportToSheet(
                        workbook1,
                        finalActivity.getResources().getString(R.string.rs_consums),
                        1,
                        "SELECT\n" +
                                "consums._id,\n" +
                                "scars.name as car,\n" +
                                "sconsum_groups.name as group_name,\n" +
                                "d_consum,\n" +
                                "probeg,\n" +
                                "scontractors.name as contractor,\n" +
                                "cost,\n" +
                                "account,\n" +
                                "consums.notes\n" +
                                "from consums\n" +
                                "left join scars on consums.id_car=scars._id \n" +
                                "LEFT JOIN scontractors ON consums.id_contractor=scontractors._id\n" +
                                "LEFT JOIN sconsum_groups ON consums.id_group=sconsum_groups._id\n" +
                                "ORDER BY d_consum DESC",
                        consums_columns,
                        finalActivity
                );

                //Incomes
                String[] incomes_columns = finalActivity.getResources().getStringArray(R.array.ra_excel_incomes);
                // Incomes sheet, index 2. The client name is joined from scontractors through
                // id_client, so clients and contractors share one table; sorted by d_begin, newest
                // first.
                exportToSheet(
                        workbook1,
                        finalActivity.getResources().getString(R.string.rs_incomes),
                        2,
                        "select " +
                                "incomes._id, " +
                                "scars.name as car, " +
                                "incomes.cost, " +
                                "scontractors.name as client, " +
                                "incomes.d_begin, " +
                                "incomes.probeg_begin, " +
                                "incomes.d_end, " +
                                "incomes.probeg_end, " +
                                "incomes.notes " +
                                "from incomes " +
                                " left join scars on incomes.id_car=scars._id " +
                                " LEFT JOIN scontractors ON incomes.id_client=scontractors._id " +
                                " ORDER BY d_begin DESC",
                        incomes_columns,
                        finalActivity
                );

                //ToDo
                String[] todo_columns = finalActivity.getResources().getStringArray(R.array.ra_excel_todo);
                // To-do sheet, index 3. The car name is blank when id_car is 1 or below, and
                // priority and status names come from their lookup tables; rows are ordered by _id
                // descending.
                exportToSheet(
                        workbook1,
                        finalActivity.getResources().getString(R.string.rs_todos),
                        3,
                        "SELECT\n" +
                            "todo._id,\n" +
                            "case when id_car > 1 then scars.name else \"\" end as car,\n" +
                            "title,\n" +
                            "notes_begin,\n" +
                            "stodo_prioritet.name as prioritet,\n" +
                            "stodo_status.name as status,\n" +
                            "d_begin,\n" +
                            "probeg_begin,\n" +
                            "d_end,\n" +
                            "probeg_end,\n" +
                            "notes_end\n" +
                        "FROM todo\n" +
                            "LEFT JOIN scars ON todo.id_car=scars._id\n" +
                            "LEFT JOIN scontractors ON todo.id_contractor=scontractors._id\n" +
                            "LEFT JOIN scontractors ssellers ON todo.id_seller=ssellers._id\n" +
                            "LEFT JOIN stodo_status ON todo.id_status=stodo_status._id\n" +
                            "LEFT JOIN stodo_prioritet ON todo.id_prioritet=stodo_prioritet._id\n" +
                        "ORDER by todo._id DESC",
                        todo_columns,
                        finalActivity
                );

                //Insurances
                String[] insurances_columns = finalActivity.getResources().getStringArray(R.array.ra_excel_insurances);
                // Insurances sheet, index 4. object_name shows the joined car name when
                // object_type is 1 and the stored object_name otherwise, so policies on other
                // objects keep their own label; the latest d_end comes first.
                exportToSheet(
                        workbook1,
                        finalActivity.getResources().getString(R.string.rs_insurances),
                        4,
                        "SELECT\n" +
                                "insurances._id,\n" +
                                "d_polis,\n" +
                                "num_polis,\n" +
                                "d_begin,\n" +
                                "d_end,\n" +
                                "remember_value,\n" +
                                "case when object_type=1 then scars.name else object_name end as object_name,\n" +
                                "sinsurance.name as insurance,\n" +
                                "scontractors.name as company,\n" +
                                "cost,\n" +
                                "num_of_pay,\n" +
                                "cost_year,\n" +
                                "cost_begin,\n" +
                                "cost_end,\n" +
                                "franchise,\n" +
                                "insurances.notes,\n" +
                                "conditions,\n" +
                                "contacts\n" +
                                "FROM insurances\n" +
                                "LEFT JOIN scars ON insurances.id_object=scars._id\n" +
                                "LEFT JOIN sinsurance ON insurances.id_insurance=sinsurance._id\n" +
                                "LEFT JOIN scontractors ON insurances.id_company=scontractors._id\n" +
                                "ORDER BY d_end DESC",
                        insurances_columns,
                        finalActivity
                );

                //Oils
                String[] oils_columns = finalActivity.getResources().getStringArray(R.array.ra_excel_oils);
                // Oils sheet, index 5. It uses the same blank-car rule as fuels and to-do and is
                // ordered by d_operation descending.
                exportToSheet(
                        workbook1,
                        finalActivity.getResources().getString(R.string.rs_oils),
                        5,
                        "SELECT\n" +
                                "oils._id,\n" +
                                "case when id_car > 1 then scars.name else \"\" end as car,\n" + // Авто
                                "d_operation,\n" +  // Дата
                                "probeg,\n" + // Пробег
                                "operation,\n"+ // Операция
                                "v_add,\n" + // Объем
                                "level_begin,\n"+ // Остаток до
                                "level_end,\n"+ // Остаток после
                                "scontractors.name as contractor,\n" + // Кто делал
                                "oil_name,\n" + // Марка масла
                                "oil_code\n" + // Код масла по каталогу
                                "FROM oils\n" +
                                "LEFT JOIN scars ON oils.id_car=scars._id\n" +
                                "LEFT JOIN scontractors ON oils.id_contractor=scontractors._id\n" +
                                "ORDER BY d_operation DESC ",
                        oils_columns,
                        finalActivity
                );


                // JExcelApi requires write() before close(): write() emits every sheet built
                // above, and close() finishes the file. The database is closed only afterwards,
                // since every exportToSheet call needed it open.
                workbook1.write();
                workbook1.close();

                db.close();

                //После экспорта предлагаем отправить файл...
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(finalActivity);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setTitle(
                        finalActivity.getResources().getString(R.string.rs_export_finished)
                );
                alertDialogBuilder
                        .setMessage(
                                finalAppDir + finalFilename + "\n\n"
                                        + finalActivity.getResources().getString(R.string.rs_send_file) + "?"
                        )
                        .setPositiveButton(
                                finalActivity.getResources().getString(R.string.rs_send),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendFile(finalActivity, finalAppDir, finalFilename);
                                    }
                                }
                        )
                        .setNegativeButton(
                                finalActivity.getResources().getString(R.string.rs_no),
                                null
                        )
                ;

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

            } catch (Exception e) {
                // Any failure while opening the database, building sheets or writing the file,
                // including WriteException and I/O errors, ends here. A toast reports the export
                // as denied, the trace is printed, and the shared connection is closed if it is
                // still open.
                Toast.makeText(
                        finalActivity,
                        finalActivity.getResources().getString(R.string.rs_denied_export),
                        Toast.LENGTH_LONG
                ).show();
                e.printStackTrace();
                if(db.isOpen()){
                    db.close();
                }
            }
        }

    }

    /**
     * Offers the exported file through a chooser as a file: URI built from the folder and name,
     * with a generic binary MIME type and the file name in the subject. For example, folder
     * ".../AutoLog_docs/" and name "autolog_<timestamp>.xls" become
     * "file:.../AutoLog_docs/autolog_<timestamp>.xls".
     */
    void sendFile(final Activity finalActivity, String finalAppDir, String finalFilename){

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "AutoLog "+finalFilename);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:" + finalAppDir + finalFilename));
        intent.setType("application/octet-stream");
        finalActivity.startActivity(Intent.createChooser(intent, "Send Email"));

    }

    /**
     * Creates one sheet at sheetIndex and fills it from query through the db connection the caller
     * already opened. Row 0 holds the headers, and each cursor row r goes to sheet row r+1. Query
     * column c goes to sheet column c-1, which drops the leading _id. A WriteException from
     * addCell propagates to exportData's catch.
     */
    public void exportToSheet(WritableWorkbook workbook,
                              String sheetName,
                              Integer sheetIndex,
                              String query,
                              String[] excel_columns,
                              Activity finalActivity) throws WriteException {

        // createSheet inserts at the given index; exportData passes 0 to 5 in order, so each new
        // sheet lands after the previous ones.
        WritableSheet sheet1 = workbook.createSheet(sheetName, sheetIndex);

        exportCursor = db.rawQuery(query, null);

        // getCount runs the query to the end, so an empty result is known before any cell is
        // added.
        int recordCount = exportCursor.getCount();
        int columnCount = exportCursor.getColumnCount();

        // если записи в базе найдены
        if (recordCount > 0){

                exportCursor.moveToFirst();

                // Создаем жирный текст заголовков
                for(int c=1; c<columnCount; c++){
                    String columnName = excel_columns[c];
                    WritableFont arial10fontBold = new WritableFont(WritableFont.ARIAL, 10);
                    arial10fontBold.setBoldStyle(WritableFont.BOLD);
                    WritableCellFormat arial10formatBold = new WritableCellFormat(arial10fontBold);
                    sheet1.addCell(new Label(c - 1, 0, columnName, arial10formatBold));
                }

                // Формируем файл записей
                for(int r=0; r<recordCount; r++){

                    // Rows are reached by absolute position, so cursor row 0 lands in sheet row 1
                    // under the headers.
                    exportCursor.moveToPosition(r);

                    for(int c=1; c<columnCount; c++){

                        // Определяем тип данных в ячейке и заносим в Excel
                        String columnValue = exportCursor.getString(c);
                        // Each value is first read as text and classified. "42" gives int; "3.75"
                        // or "3000000000", which is too large for int, gives float; text such as
                        // "A-12" and null give an empty result, which falls through to the label
                        // branch.
                        String cell_type = getCellDataType(columnValue);

                        // INT
                        if(cell_type.equals("int")){
                            // The same column is re-read with getInt, so "42" becomes a numeric
                            // cell with value 42 instead of a text label.
                            Integer cellData = exportCursor.getInt(c);
                            sheet1.addCell(new jxl.write.Number(c - 1, r + 1, cellData));
                        }

                        // FLOAT
                        else if(cell_type.equals("float")) {
                            // getFloat narrows the value to float precision. The 0.## pattern then
                            // shows at most two decimals without trailing zeros: 1234.567 displays
                            // as 1234.57, 3.5 as 3.5 and 2.0 as 2.
                            Float cellData = exportCursor.getFloat(c);
                            // ограничим точность до двух знаков после запятой
                            WritableCellFormat cellFormat = new WritableCellFormat (new NumberFormat ("0.##"));
                            // Only the displayed text is rounded by the format; the cell keeps the
                            // float value that was read.
                            sheet1.addCell(new jxl.write.Number(c - 1, r + 1, cellData, cellFormat));
                        }

                        // DATE
                        else if(cell_type.equals("date")){
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm");
                            try {
                                String date_s = exportCursor.getString(c).trim();
                                if (date_s.length() > 10) {
                                    date_s+=" 00:01";
                                }
                                Date cellData = simpleDateFormat.parse(date_s);
                                WritableCell c_date = new DateTime(
                                        c - 1,
                                        r + 1,
                                        cellData,
                                        DateTime.GMT
                                );
                                WritableCellFormat writeCellFormatDate = new WritableCellFormat(new DateFormat("dd.MMM.yy"));
                                c_date.setCellFormat(writeCellFormatDate);
                                sheet1.addCell(c_date);
                            } catch (ParseException e) {
                                // если не получается преобразовать запись в дату, просто заносим ее как текст
                                String cd = "date "+exportCursor.getString(c);
                                sheet1.addCell(new Label(c - 1, r + 1, cd));
                            }
                        }

                        // Остальные типы
                        else {
                            // Values classified as neither int nor float are written as plain text
                            // labels in the same column and row positions.
                            String bcg = exportCursor.getString(c);
                            sheet1.addCell(new Label(c - 1, r + 1, bcg));
                        }
                    }
                }

        } else {

            // With no rows, neither headers nor data are written: the sheet holds only the
            // rs_nodata text in A1.
            sheet1.addCell(new Label(
                    0,
                    0,
                    finalActivity.getResources().getString(R.string.rs_nodata)
            ));

        }
        // Closed on both paths; the field is reassigned by the next sheet's query, so an open
        // cursor would otherwise lose its only reference.
        exportCursor.close();
    }

    // -----------------------------------------------------------------------------------------
    // Работаем с типом данных в ячейке (int/float)
    // -----------------------------------------------------------------------------------------

    public String getCellDataType(String value){
        // Returns "int", "float" or "" by trying the two parsers in turn, with the empty start
        // value as the result when neither succeeds. Integer.parseInt runs first, so whole numbers
        // within int range are always reported as int, never float.
        String cell_type = "";

        // Целое число?
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so a null value is
            // caught here and the value != null check below keeps it at "".
            Integer.parseInt(value);
            cell_type = "int";
        }
        catch(NumberFormatException ex) {
            // Ничего не делаем...
        }

        // Число с десятичной частью?
        if (cell_type.isEmpty() && value != null) {
            try {
                // Float.parseFloat accepts forms parseInt rejects: "3.75", "-0.5", "1e3", "NaN",
                // "Infinity", and integers beyond int range such as "3000000000". It also trims
                // surrounding whitespace, so " 7 " is classified as float rather than int.
                Float.parseFloat(value);
                cell_type = "float";
            }
            catch(NumberFormatException ex) {
                // Ничего не делаем...
            }
        }

        // Never null, so callers compare the result with equals directly.
        return cell_type;

    }


    // ----------------------------------------------------------------------------------------
    // Резервное копирование
    // ----------------------------------------------------------------------------------------

    public void backupData(final Activity finalActivity){

        // запускаем резервное копирование
        MyBackupCreate bkpCreate = new MyBackupCreate(finalActivity);
        // Backup is delegated entirely to MyBackupCreate, built around the same activity; this
        // method adds nothing but the call.
        bkpCreate.backupData();
    }



}
