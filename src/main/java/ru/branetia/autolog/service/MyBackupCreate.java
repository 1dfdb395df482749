/*
 * Creates a ZIP backup of the app's database and, optionally, its document photos in
 * AutoLog_docs/backup on external storage. It then either offers the archive to a share chooser or
 * shows where it was written. The constructor reads the two backup settings from the shared
 * preferences and fixes the archive name once, so backupData, sendToCloud and the success dialog
 * all refer to the same file. backupData makes the folder, has MyZip.zipDir write the archive and
 * records the backup date before any dialog or share step.
 */
package ru.branetia.autolog.service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;

public class MyBackupCreate {
	private Activity activity;
	private String filename_backup;
	private String backupDir;
	private Boolean autobackup_save_photos;
	private Boolean autobackup_to_cloud;
	
	
	public MyBackupCreate(Activity activity) {
		// Служебные переменные
		this.activity = activity;
  		
        SharedPreferences sPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key),
                activity.MODE_PRIVATE);
        
        // Absent keys read as true, so without saved settings photos are included and the share
        // step is offered.
        autobackup_save_photos = sPref.getBoolean("autobackup_save_photos", true);
        autobackup_to_cloud = sPref.getBoolean("autobackup_to_cloud", true);
        
		// Дата для названия файла BackUp
        Calendar c = Calendar.getInstance();
        backupDir = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/backup/";
        
        // The name is built from the construction time, e.g. "AutoLog BackUp " +
        // yyyy-MM-dd_HH-mm-ss + " Photo.zip" when photos are kept. Each instance therefore names
        // exactly one archive, and calling backupData twice on it writes to that same path again.
        filename_backup = "AutoLog BackUp ";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        filename_backup += sdf.format(c.getTime());
        if (autobackup_save_photos)
            filename_backup += " Photo";
        filename_backup += ".zip";
	}
	
	public void backupData() {
    	
        // Создание каталога
  		/* Проверка наличия папки для резервных копий по указанному пути - в случае отсутствия - создаем автоматически */
    	File file = new File(backupDir);
        // The folder is checked again after mkdirs because creation can fail, e.g. without write
        // access to external storage; zipping starts only when the folder exists.
        if (!file.exists()) 
        	file.mkdirs();
        // Проверка наличия папки по указанному пути с выводом сообщения - в случае отсутствия
        Boolean isDIR = file.exists();
	
        if (!isDIR) {
        	new AlertDialog.Builder(activity)
        		.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(activity.getResources().getString(R.string.rs_denied_backup))
				.setMessage(activity.getResources().getString(R.string.rs_denied_write_external_storage))
				.setPositiveButton(activity.getResources().getString(R.string.rs_ok), null)
				.show();
        }
        if (isDIR) {
        	// Создание архива
        	// Any failure in zipping is only printed to the log; the user then sees no dialog and
        	// the last backup date is not updated.
        	try {
        		// The photo flag is passed through, so the docs folder goes into the archive
        		// exactly when the file name carries " Photo".
        		MyZip.zipDir(filename_backup, 
                          Environment.getExternalStorageDirectory().getPath() 
                              + "/AutoLog_docs/docs/", 
                              autobackup_save_photos, activity);
        		// Сохранение даты произведения резервного копирования
                setLastBackupDate();
        		// The date was already saved above, so the run counts as a backup even if the
        		// share chooser is then cancelled.
        		if (autobackup_to_cloud)
        			sendToCloud();
        		else {
        			// Вывод сообщения об удачном создании резервной копии
        			new AlertDialog.Builder(activity)
        				.setIcon(android.R.drawable.ic_dialog_alert)
        				.setTitle(activity.getResources().getString(R.string.rs_backup_finished))
        				.setMessage(backupDir + filename_backup)
        				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
        						// Confirming the success dialog returns the user to MainActivity.
        						Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        						activity.startActivity(intent);
        					}
        				})
        				.show();
                }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}
	
	/**
	 * Hands the archive to any app that accepts ACTION_SEND through a chooser. The file: URI is
	 * built from the same folder and name that zipDir wrote to.
	 */
	public void sendToCloud() {
        // Отправка файлов в облако
        Intent sendIntent = new Intent();
    	sendIntent.setAction(Intent.ACTION_SEND);
    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, filename_backup);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:" + backupDir + filename_backup));
		sendIntent.setType("application/octet-stream");
    	activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.rs_send_backup)));
	}

    /**
     * Stores only the day, as yyyy-MM-dd under autobackup_last_date; commit writes synchronously
     * before returning.
     */
    public void setLastBackupDate() {
        // Сохранение даты произведения резервного копирования
        Calendar d = Calendar.getInstance();
        SharedPreferences sPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key),
                activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        SimpleDateFormat sdd = new SimpleDateFormat("yyyy-MM-dd");
        editor.putString("autobackup_last_date", sdd.format(d.getTime()));
        editor.commit();
    }
}
