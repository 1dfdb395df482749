/*
 * Lists files from AutoLog_docs on external storage so one can be emailed or deleted. The
 * what_send extra picks the folder: "BackUp" uses the backup subfolder, and any other value uses
 * the root folder. Only names containing a dot are listed, in reverse order, each labelled with
 * its size. Tapping a row stores its position in fileId, and the Send and Delete buttons act only
 * after that. A confirmed delete relaunches the activity in the same mode so the list is rebuilt.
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
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;

public class SendByEMailActivity extends BaseActivity {

	public static final String EXTRA_WHAT_SEND = "ru.branetia.autolog.what_send";

	public static Intent newIntent(Context packageContext, String what_send) {
		Intent intent = new Intent(packageContext, SendByEMailActivity.class);
		intent.putExtra(EXTRA_WHAT_SEND, what_send);
		return intent;
	}

	/**
	 * The mode is kept so that deleteDialog can relaunch the activity with the same extra.
	 */
	String what_send = "";
	String appDir = "";
	String subDir = "";
	String msgTitle = "";
	/**
	 * Position of the selected row, or -1 until the user taps one; both buttons do nothing while
	 * it is -1.
	 */
	Integer fileId = -1;
	String filenameSend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_by_email);

		what_send = getIntent().getStringExtra(EXTRA_WHAT_SEND);
		if (what_send.equals("BackUp")) {
			this.setTitle(getResources().getString(R.string.rs_backup_send_del));
			// This prefix is added to the email subject for file names that do not already contain
			// "AutoLog BackUp".
			msgTitle = "AutoLog BackUp" + " ";
			subDir = "backup/";
		} else {
			this.setTitle(getResources().getString(R.string.rs_send_del_excel));
			msgTitle = "";
			subDir = "";
		}
		
		String[] filesSend;

		appDir = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/" + subDir;
		File f = new File(appDir);
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Keeps only names that contain a dot: "report.xls" is listed, while the "backup"
				// subfolder seen in root mode is not.
				return !name.contains(".") ? false : true;
			}
		};
		filesSend = f.list(filter);
		if (filesSend != null) {
			Arrays.sort(filesSend, Collections.reverseOrder());
			String[] fileLabels = new String[filesSend.length];

			for (int i = 0; i < filesSend.length; i++) {
				File f2 = new File(Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/" + subDir
						+ "/" + filesSend[i]);
				// Integer division truncates, so a 2,500-byte file gives 2. The %,d format adds
				// locale grouping, so 12345 is shown as "12,345" in an English locale.
				Long fileSize = f2.length() / 1000;
				// The "AutoLog BackUp " prefix is removed from the label only; finalFilesSend
				// keeps the real names, under the same indices.
				fileLabels[i] = filesSend[i].replace("AutoLog BackUp ", "") + " (" + String.format("%,d", (fileSize))
						+ "К)";
			}

			final String finalFilesSend[] = filesSend;
			ListView lv = (ListView) findViewById(R.id.lv);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_single_choice, fileLabels);
			lv.setAdapter(adapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
					// position indexes both fileLabels and finalFilesSend, because the two arrays
					// are parallel.
					fileId = position;
				}
			});
			Button b = (Button) findViewById(R.id.btnSend);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (fileId > -1) {
						filenameSend = finalFilesSend[fileId];

						appDir = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/" + subDir;
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						// A name already containing "AutoLog BackUp" is used as the subject
						// unchanged; otherwise msgTitle is prefixed, which is empty outside backup
						// mode.
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, (filenameSend.contains("AutoLog BackUp") ? filenameSend
								: (msgTitle + filenameSend)));
						emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:" + appDir + filenameSend));
						emailIntent.setType("application/octet-stream");
						startActivity(Intent.createChooser(emailIntent, "Send Email"));
					}
				}
			});
			b = (Button) findViewById(R.id.btnDelete);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (fileId > -1) {
						filenameSend = finalFilesSend[fileId];
						deleteDialog();
					}
				}
			});
		}
	}

	public void deleteDialog() {
		// filenameSend must be set before this is called; the folder is rebuilt from subDir here.
		appDir = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/" + subDir;
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getResources().getString(R.string.rs_confirm_delete)).setMessage(filenameSend)
				.setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						File file = new File(appDir + filenameSend);
						// The result of delete is not checked, so the activity relaunches whether
						// or not the file was removed.
						file.delete();
						// The new instance lists the folder again and starts with fileId at -1.
						Intent intent2 = SendByEMailActivity.newIntent(getApplicationContext(), what_send);
						intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent2);
					}
				}).setNegativeButton(getResources().getString(R.string.rs_no), null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_send_by_email, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			// Sends the menu item through the overridden back handler, so both paths open
			// MainActivity.
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so pressing back starts MainActivity rather than finishing this
		// activity.
		Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
		this.startActivity(intent);
	}

}
