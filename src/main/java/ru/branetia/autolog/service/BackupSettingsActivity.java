/*
 * Edits the auto-backup settings and shows how many backup files exist and their total size.
 * onCreate wires the controls, loads the stored values into them with readSettings, and then fills
 * the backups button with getBackUpsInfo. OK saves the controls to shared preferences through
 * writeSettings and opens the main screen. No opens the main screen without saving. The backups
 * button, hidden when there are no backup files, opens SendByEMailActivity.
 */
package ru.branetia.autolog.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.io.FilenameFilter;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;

public class BackupSettingsActivity extends BaseActivity {

    /**
     * Extra key for the return target string that newIntent attaches.
     */
    public static final String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";

    /**
     * Builds the intent to open this screen, carrying the given return target under EXTRA_RET_TO.
     */
    public static Intent newIntent(Context packageContext, String extra) {
        Intent intent = new Intent(packageContext, BackupSettingsActivity.class);
        intent.putExtra(EXTRA_RET_TO, extra);
        return intent;
    }

    Spinner periodBox;
    ArrayAdapter<CharSequence> adapterPeriodBox;
    CheckBox to_deviceCheckBox;
    CheckBox to_cloudCheckBox;
    CheckBox save_photosCheckBox;
    CheckBox autobackap_enabledCheckBox;
    View vDelimiter;
    Button btnBackUps;
    Button okButton;
    Button noButton;
    Integer autobackup_period;
    Boolean autobackup_to_device;
    Boolean autobackup_to_cloud;
    Boolean autobackup_save_photos;
    Boolean autobackap_enabled;
    String ret_to;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_settings);
        setTitle(getResources().getString(R.string.rs_backup_settings));

        Intent intent = getIntent();
        // This is null when the extra was not supplied.
        ret_to = intent.getStringExtra(EXTRA_RET_TO);

        periodBox = (Spinner) findViewById(R.id.period);
        adapterPeriodBox = ArrayAdapter.createFromResource(this, R.array.autobackup_period, android.R.layout.simple_spinner_item);
        adapterPeriodBox.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodBox.setAdapter(adapterPeriodBox);
        to_deviceCheckBox = (CheckBox) findViewById(R.id.to_device);
        // The device checkbox is hidden, but its value is still loaded and saved, so it keeps the
        // stored value (true by default).
        to_deviceCheckBox.setVisibility(View.GONE);
        to_cloudCheckBox = (CheckBox) findViewById(R.id.to_cloud);
        save_photosCheckBox = (CheckBox) findViewById(R.id.save_photos);
        autobackap_enabledCheckBox = (CheckBox) findViewById(R.id.autobackap_enabled);

        vDelimiter = (View) findViewById(R.id.delimiter);
        btnBackUps = (Button) findViewById(R.id.btnBackUps);
        btnBackUps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens SendByEMailActivity with "BackUp" as its extra.
                Intent intent = SendByEMailActivity.newIntent(getApplicationContext(),"BackUp").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        okButton = (Button) findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                writeSettings();
            }
        });
        noButton = (Button) findViewById(R.id.btnNo);
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });

        // This must run after every control has been found, because it sets their state.
        readSettings();

        getBackUpsInfo();
    }

    /**
     * Counts the entries in the external AutoLog_docs/backup folder whose names contain a dot, and
     * sums their sizes. The result is appended to the button text as "count (size unit)". Sizes
     * above 1,000,000 bytes are shown in whole decimal megabytes, and the rest in whole kilobytes.
     * For example, 2,500,000 bytes shows 2 MB, 999,999 bytes shows 999 KB, and exactly 1,000,000
     * bytes shows 1,000 KB with locale grouping.
     */
    public void getBackUpsInfo() {
        String backUpsCount = getResources().getString(R.string.rs_backup_cnt);

        //Считаю файлы бэкапов и их общий размер
        String path = new File(Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/backup/").getPath();
        // File.list returns null when the folder is missing, is not a directory, or cannot be
        // read. That case is handled by the else branch.
        String files[] = new File(path).list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                // Accepts exactly the names that contain a dot. Names without any dot, such as
                // plain subfolders, are skipped.
                return !filename.contains(".") ? false : true;
            }
        });

        if (files != null) {
            backUpsCount = backUpsCount+files.length;
            Long fileSize = 0L;
            for (int i=0; i<files.length; i++) {
                File f = new File(Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/backup/" + files[i]);
                fileSize = fileSize + f.length();
            };
            if (fileSize>1000000) {
                backUpsCount = backUpsCount + " (" + String.format("%,d", fileSize / 1000000) + getResources().getString(R.string.rs_ei_mb) + ")";
            } else {
                backUpsCount = backUpsCount + " (" + String.format("%,d", fileSize / 1000) + getResources().getString(R.string.rs_ei_kb) + ")";
            };
            // With no matching files the label is still built, but the button and its delimiter
            // are hidden.
            if (files.length == 0) {
                vDelimiter.setVisibility(View.GONE);
                btnBackUps.setVisibility(View.GONE);
            }
        } else {
            vDelimiter.setVisibility(View.GONE);
            btnBackUps.setVisibility(View.GONE);
        }
        btnBackUps.setText(backUpsCount);

    }

    /**
     * Loads each setting with its default: period position 1, and every flag true. The period is
     * stored as a spinner position, so reordering the autobackup_period array changes what saved
     * values mean.
     */
    public void readSettings() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        autobackup_period = prefs.getInt("autobackup_period", 1);
        periodBox.setSelection(autobackup_period);
        autobackup_to_device = prefs.getBoolean("autobackup_to_device", true);
        to_deviceCheckBox.setChecked(autobackup_to_device);
        autobackup_to_cloud = prefs.getBoolean("autobackup_to_cloud", true);
        to_cloudCheckBox.setChecked(autobackup_to_cloud);
        autobackup_save_photos = prefs.getBoolean("autobackup_save_photos", true);
        save_photosCheckBox.setChecked(autobackup_save_photos);
        autobackap_enabled = prefs.getBoolean("autobackap_enabled", true);
        autobackap_enabledCheckBox.setChecked(autobackap_enabled);
    }

    /**
     * Writes the keys that readSettings reads. commit writes synchronously, so the values are
     * stored before the main screen opens.
     */
    public void writeSettings() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor mEdit1 = prefs.edit();

        mEdit1.putInt("autobackup_period", periodBox.getSelectedItemPosition());
        mEdit1.putBoolean("autobackup_to_device", to_deviceCheckBox.isChecked());
        mEdit1.putBoolean("autobackup_to_cloud", to_cloudCheckBox.isChecked());
        mEdit1.putBoolean("autobackup_save_photos", save_photosCheckBox.isChecked());
        mEdit1.putBoolean("autobackap_enabled", autobackap_enabledCheckBox.isChecked());
        mEdit1.commit();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_backup_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings menu item leads to the main screen rather than to another settings
            // screen.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
