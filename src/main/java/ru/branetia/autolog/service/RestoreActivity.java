/*
 * Lists the backup files found in the AutoLog_docs/backup folder on external storage, in reverse
 * name order, and acts on the one the user picks. A tap stores the file name in filenameBackUp and
 * asks for confirmation, and a yes hands the full path to MyBackupRestore.restore(). A long press
 * shares the same file through an ACTION_SEND chooser instead. A separate button opens
 * FilerActivity, and the options menu returns to MainActivity.
 */
package ru.branetia.autolog.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;

public class RestoreActivity extends BaseActivity {
    /**
     * Intent extra key for the ret_to string; newIntent stores it and onCreate reads it back into
     * the ret_to field.
     */
    public static final String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";

    public static Intent newIntent(Context packageContext, String ret_to) {
        Intent intent = new Intent(packageContext, RestoreActivity.class);
        intent.putExtra(EXTRA_RET_TO, ret_to);
        return intent;
    }

    /**
     * Keeps a reference to the activity so the dialog's anonymous listener can pass it to
     * MyBackupRestore, since inside that listener "this" is the listener.
     */
    RestoreActivity restoreActivity;
    /**
     * Bare file name of the chosen backup, without the folder. The click handlers set it, and
     * restoreDataDialog reads it for both its message and the restore path.
     */
    String filenameBackUp;
    String ret_to;
    Button btnFiler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);
        this.setTitle("Востановление из Backup");

        restoreActivity = this;

        ret_to = getIntent().getStringExtra(EXTRA_RET_TO);

        btnFiler = (Button) findViewById(R.id.btnFiler);
        btnFiler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), FilerActivity.class);
                startActivity(intent);
            }
        });

        String filesBackUp[];
        // The trailing slash lets a file name be appended directly to form a full path.
        String appDir = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/backup/";
        File f = new File(appDir);
        // File.list returns null when the folder does not exist or cannot be read. In that case no
        // list or listeners are set up, and only the button works.
        filesBackUp = f.list();
        if (filesBackUp != null) {
            // Sorts in descending natural String order, so "b.zip" is shown above "a.zip".
            Arrays.sort(filesBackUp, Collections.reverseOrder());
            ListView lv = (ListView) findViewById(R.id.lv);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                    filesBackUp);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    // ArrayAdapter reports each row's id as its position, so the id indexes the
                    // same array as position does.
                    filenameBackUp = filesBackUp[(int) id];
                    // Restore
                    restoreDataDialog();
                }
            });
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also start a restore.
                    filenameBackUp = filesBackUp[position];
                    String appDir = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/backup/";
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "AutoLog BackUp" + " " + filenameBackUp);
                    // The attachment is passed as a file: URI built from the folder path and the
                    // stored name.
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:" + appDir + filenameBackUp));
                    emailIntent.setType("application/octet-stream");
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    return true;
                }
            });
        }
    }

    /**
     * Builds a yes/no dialog: only yes builds the full path and runs the restore, while no just
     * dismisses it. filenameBackUp must be set before this is called.
     */
    public void restoreDataDialog() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Восстановление данных").setMessage("Восстановить данные из резервной копии?\n" + filenameBackUp)
                .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MyBackupRestore backupRestore = new MyBackupRestore(restoreActivity,
                                (Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/backup/")
                                        + filenameBackUp);
                        backupRestore.restore();
                    }
                }).setNegativeButton(getResources().getString(R.string.rs_no), null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_restore, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_settings is handled here, and it opens MainActivity; all other items fall
        // through to the superclass.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
            this.startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
