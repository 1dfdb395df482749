/*
 * Writes a backup ZIP into AutoLog_docs/backup on external storage holding the app database and,
 * when asked, every file under a source folder. zipDir opens the archive and adds the folder's
 * files recursively through addDir. It always adds the database last through addDB. Any I/O
 * exception reaches the caller.
 */
package ru.branetia.autolog.service;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/* 
 * Класс для архивирования резервной копии в архив
 */
public class MyZip {
	
	/** ZIP папки
	
	* @param zipFileName имя создаваемого архива
	* @param sourceDirPath путь к папке, базе данных в состав архива.
	* @throws Exception если не удасться создать, прочитать или записать 
	* в файлы.
	*/
  
	public static void zipDir(String zipFileName, String sourceDirPath, Boolean autobackup_save_photos, Context context) throws Exception {
		
      File sourceDir = new File(sourceDirPath);    
 
      // The archive folder is fixed here, independent of sourceDirPath; an existing file of the
      // same name is replaced.
      ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/backup/" + zipFileName));
      
      if (autobackup_save_photos && sourceDir.exists())
          addDir(sourceDir, zipFile);

      // Добавляем базу в архив
      	addDB(zipFile, context);
      
      zipFile.close();
  }
  
  static void addDir(File dirObj, ZipOutputStream out) throws IOException {
      File[] files = dirObj.listFiles();
      byte[] tmpBuf = new byte[1024];
 
      for (int i = 0; i < files.length; i++) {
    	  // Only files get entries, so empty folders are not stored.
    	  if(!files[i].isDirectory()) {

              FileInputStream in = new FileInputStream(files[i].getPath());
              
              // Entry names are the path below AutoLog_docs: …/AutoLog_docs/docs/car/1.jpg becomes
              // /docs/car/1.jpg, which MyUnZip recognises by "docs".
              String name_dirAndFiles = files[i].getPath().replace(Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs", "");

              out.putNextEntry(new ZipEntry(name_dirAndFiles));

              int len;
              while ((len = in.read(tmpBuf)) > 0) {
                  out.write(tmpBuf, 0, len);
              }
              
              out.closeEntry();
              in.close();
          } 
    	  else 
    		  addDir(files[i], out);
      }
  }
  // Добавляем базу в архив
  static void addDB(ZipOutputStream out, Context context) throws IOException {
	  String file = context.getDatabasePath("autolog.db").getPath();
	  byte[] tmpBuf = new byte[1024];
	  
	  FileInputStream in = new FileInputStream(file);

      // Stored at the archive root as /autolog.db, the name MyUnZip looks for.
      out.putNextEntry(new ZipEntry("/"+"autolog.db"));

      int len;
      while ((len = in.read(tmpBuf)) > 0) {
          out.write(tmpBuf, 0, len);
      }
      
      out.closeEntry();
      in.close();
  }
}
