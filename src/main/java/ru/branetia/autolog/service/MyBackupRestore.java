/*
 * Restores the app's database, and optionally its document photos, from a chosen backup file, then
 * brings the database to the current schema and returns the user to MainActivity. restore picks
 * the path by the file name. A name containing ".zip" is first scanned with MyUnZip.unZipContent;
 * its database entry is then extracted over the live database file, and docs are unpacked only
 * when the archive has them. A name containing ".db" is copied byte for byte by restoreDB. Both
 * paths overwrite the database file before calling migration, which upgrades it when its version
 * differs from DatabaseHelper.SCHEMA.
 */
package ru.branetia.autolog.service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;

public class MyBackupRestore {
	private Activity activity;
	private String filenameBackUp;
	/**
	 * The same file name MyZip stores in archives and MyUnZip searches for.
	 */
	private String filenameBD = "autolog.db";
	/**
	 * The database folder, from getDatabasePath; MyZip.addDB reads the database from the same place.
	 */
	private String databaseDir; //DATABASE_PATH
	private String appDir;
			
	public MyBackupRestore(Activity activity, String filenameBackUp) {
		// Служебные переменные
		this.activity = activity;
		this.filenameBackUp = filenameBackUp;
		this.databaseDir = activity.getDatabasePath(filenameBD).getParent() + "/";
		// Parent of the docs folder; unZipDocs unpacks archive entries such as /docs/... below it.
		this.appDir = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/";
	}

	public void restore() {
		MyUnZip zip2; // Архив
		// The ".zip" test comes first, so a name containing both extensions is treated as an
		// archive. A name with neither extension does nothing.
		if ((filenameBackUp.contains(".zip"))) {
    		zip2 = new MyUnZip();
    		zip2.unZipContent(filenameBackUp);
    		// The flags come only from scanning entry names. An archive without an autolog.db
    		// entry is rejected here, before anything is overwritten.
    		if (!zip2.isDBExist) {
    			new AlertDialog.Builder(activity)
    				.setIcon(android.R.drawable.ic_dialog_alert)
    				.setTitle(activity.getResources().getString(R.string.rs_denied_restore))
    				.setMessage(activity.getResources().getString(R.string.rs_not_backup_file))
    				.setPositiveButton(activity.getResources().getString(R.string.rs_ok), null)
    				.show();
    		} else if (!zip2.unZipDB(filenameBackUp, databaseDir, filenameBD)) {
    			// The database is overwritten before migration so the restored file is brought up
    			// to the current schema; one that can't be unpacked is neither migrated nor
    			// reported restored.
    			Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.rs_denied_restore), Toast.LENGTH_LONG).show();
    		} else if (zip2.isDBExist && !zip2.isDocsExist) {
    			migration();
    			new AlertDialog.Builder(activity)
    				.setIcon(android.R.drawable.ic_dialog_alert)
    				.setTitle(activity.getResources().getString(R.string.rs_restoring_data))
    				.setMessage(activity.getResources().getString(R.string.rs_db_restored) + filenameBackUp)
    				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
                        }
                    })
    				.show();
    		} else if (zip2.isDBExist && zip2.isDocsExist) {
    			// Migration runs before the photos are unpacked; unZipDocs moves any current docs
    			// folder aside and replaces it with the archive's.
    			migration();
    			zip2.unZipDocs(filenameBackUp, appDir);
    			new AlertDialog.Builder(activity)
    				.setIcon(android.R.drawable.ic_dialog_alert)
    				.setTitle(activity.getResources().getString(R.string.rs_restoring_data))
    				.setMessage(activity.getResources().getString(R.string.rs_db_and_photo_restored) + filenameBackUp)
    				.setPositiveButton(activity.getResources().getString(R.string.rs_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                            activity.startActivity(intent);
                        }
                    })
    				.show();
    		}
    	} else if (filenameBackUp.contains(".db")) 
        	restoreDB();
	}
	
	/**
	 * Copies a plain .db file over the app database. A missing file gets a dialog, an existing one
	 * a progress toast, and the copy below runs only in the second case.
	 */
	public void restoreDB() {
		File fileBackUp = new File(filenameBackUp);
		Boolean isBackUp = fileBackUp.exists();
		
		if (!isBackUp) {
			new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(activity.getResources().getString(R.string.rs_denied_restore))
				.setMessage(activity.getResources().getString(R.string.rs_backup_not_exist))
				.setPositiveButton(activity.getResources().getString(R.string.rs_ok), null)
				.show();
		}
		else {
			Toast toast = Toast.makeText(activity.getBaseContext(), 
						activity.getResources().getString(R.string.rs_restoring_data),
						Toast.LENGTH_LONG);
        	toast.show();
        }
	     	
		if (isBackUp) {			
		try{
			// Шаг 1: Открываем файл резервной копии
			InputStream backupFile = new FileInputStream(filenameBackUp);
		        
		    // Шаг 2: Путь к базе данных, куда будут скопированы данные из входного файла
		    OutputStream dbOut = new FileOutputStream(databaseDir + filenameBD);
		    
		    // Шаг 3: Передаем содержимое в базу данных
		    byte[] buffer = new byte[1024];
		    int length;
		    
		    // read returns -1 at the end of the file, which ends the loop; each chunk of up to
		    // 1024 bytes is written as it is read.
		    while ((length = backupFile.read(buffer)) > 0) 
		    	dbOut.write(buffer, 0, length);
		    
		    // Шаг 4: Закрываем потоки
		    backupFile.close();
		    // Both streams are closed before migration, so DatabaseHelper opens the fully written
		    // file.
		    dbOut.close();
		    
		    	// DB Migration
		    	migration();
		    
		    // Вывод сообщения об удачном восстановлении данных из резервной копии
		    new AlertDialog.Builder(activity)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(activity.getResources().getString(R.string.rs_restoring_data))
	            .setMessage(activity.getResources().getString(R.string.rs_data_restored) + filenameBackUp)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
	                    activity.startActivity(intent);
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                // Dismissing the dialog with back also returns to MainActivity, the same as
	                // pressing OK.
	                public void onCancel(DialogInterface dialog) {
	                    dialog.dismiss();
	                    Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
	                    activity.startActivity(intent);
	                }
	            })
	            .create().show();
		} catch(FileNotFoundException f){
			// If opening or copying fails, the exception message is shown as a toast, and
			// migration and the success dialog are skipped.
			Toast toast = Toast.makeText(activity.getApplicationContext(), f.getMessage().toString(), Toast.LENGTH_LONG);
       	 	toast.show();
	    } catch(IOException io){
	    	Toast toast = Toast.makeText(activity.getApplicationContext(), io.getMessage().toString(), Toast.LENGTH_LONG);
      	 	toast.show();
		    }
		}    	
    }
	
	/**
	 * Opening the writable database makes DatabaseHelper read the restored file. If the version it
	 * then reports still differs from SCHEMA, onUpgrade is called with that version as the old
	 * one. The handle is closed afterwards.
	 */
	public void migration() {
		// DB Migration
		DatabaseHelper dbh = new DatabaseHelper(activity.getApplicationContext());
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Проверка установленной версии БД
		if (db.getVersion() != DatabaseHelper.SCHEMA) {
        	// Обновление к текущей версии в случае несоответствия
    		dbh.onUpgrade(db, db.getVersion(), DatabaseHelper.SCHEMA);
        }
		db.close();
	}
}
