/*
 * Reads backup archives written by MyZip in three ways: one pass checks which parts an archive
 * holds, one extracts only the database, and one unpacks everything else under a target folder.
 * unZipContent sets the public flags isDBExist and isDocsExist, which callers read before choosing
 * between the other two methods. The flags start false and nothing here clears them, so each
 * archive needs a new instance. Errors in every method are logged, not thrown.
 */
package ru.branetia.autolog.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MyUnZip {
	private static final int  BUFFER_SIZE = 1024;     
	private static final String TAG = "myLogs";
	
	public boolean isDBExist;
	public boolean isDocsExist;
	
	public MyUnZip() {
		this.isDBExist = false;
		this.isDocsExist = false;
	}
	  	
	// Не извлекающий
	public void unZipContent(String zipFile) {
		try  { 
		      ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		      String entryName;
		      // Matching is by substring of each entry name. An entry like /docs/car/1.jpg sets
		      // isDocsExist, and any name containing autolog.db sets isDBExist.
		      for (ZipEntry ze = zin.getNextEntry(); ze!=null; ze = zin.getNextEntry()) {
		          entryName = ze.getName();
		          if (entryName.contains("autolog.db")) {
		        	  isDBExist = true;
		          }
		          if (entryName.contains("docs")) {
		        	  isDocsExist = true;
		          }
		      }
		      zin.closeEntry();
		      zin.close();
		    } catch(FileNotFoundException ex) { 
		    	Logger.getLogger(MyUnZip.class.getName()).log(Level.SEVERE, null, ex);
		    } catch (IOException ex) {
				Logger.getLogger(MyUnZip.class.getName()).log(Level.SEVERE, null, ex);
			}         
	}
	
	// Извлекающий только БД; false, если архив не прочитан или БД не записана
	public boolean unZipDB(String zipFile, String pathIN, String DB_Name) {
		byte[] buffer = new byte[BUFFER_SIZE];
		
		try { 
		      
		      ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		      ZipEntry entry;
		      String name;
		      int count;
		      
		      // Only the first entry whose name contains autolog.db is written, to pathIN +
		      // DB_Name, replacing any existing file; the loop then stops.
		      for (entry = zin.getNextEntry(); entry!=null; entry = zin.getNextEntry()) {
		          name = entry.getName();
		          if (name.contains("autolog.db")) {
		        	  // Передаем контент из входного потока в БД
		        		// создаем файл
		          		OutputStream fout = new FileOutputStream(pathIN + DB_Name);
		        		while ((count = zin.read(buffer))>0) {
		        			fout.write(buffer, 0, count);
		        		}
		                	fout.close();                                                               
		        		break;
		          } 
		      } 
		      zin.closeEntry();
		      zin.close();
		      // True means the archive was read without an I/O error; callers check isDBExist
		      // before calling.
		      return true;
		    } catch(FileNotFoundException ex) { 
		    	Logger.getLogger(MyUnZip.class.getName()).log(Level.SEVERE, null, ex);
		    } catch (IOException ex) {
				Logger.getLogger(MyUnZip.class.getName()).log(Level.SEVERE, null, ex);
			}          
		return false;
	}
	
	// Извлекающий внутренний путь (структуру папок и файлов рассматриваемого контекста)
	public void unZipDocs(String zipFile, String pathIN) {
		OutputStream fout;
        ZipInputStream zin;
        int count;
        
        byte [] buffer = new byte[BUFFER_SIZE];
        String name;
        
        // Before unpacking, the current docs folder is renamed to docs_saved, after removing any
        // older docs_saved. Existing photos are thus kept until new ones are in place.
        File fileDocs_path = new File(pathIN + "/docs");
        Boolean isDocs = fileDocs_path.exists();        
        if (isDocs) {
        	// Переименование старого пути к папке для сохранения фотоизображений документов
        	File fileDocs_saved_path = new File(pathIN + "/docs_saved");
        	if (fileDocs_saved_path.exists()) {
            	deleteRecursive(fileDocs_saved_path);
            }
            fileDocs_path.renameTo(fileDocs_saved_path);
        }
        
        File f = new File(pathIN);
        if(!f.exists()){
        	f.mkdir();
        } 
        
        try  {
          // The canonical form with a trailing separator keeps a sibling folder such as
          // AutoLog_docs2 from passing the prefix test below.
          String basePath = f.getCanonicalPath() + File.separator;
          zin = new ZipInputStream(new FileInputStream(zipFile));
          ZipEntry entry = zin.getNextEntry();
          
          while (entry != null) 
          {
            name = entry.getName();
            // The database is extracted by unZipDB, so it is skipped here.
            if (name.contains("autolog.db")){
            	entry = zin.getNextEntry();  // get next entry to the base file 
            	continue;
              } 
          
            // Entry names from MyZip start with a slash, e.g. /docs/car/1.jpg. The doubled
            // separator collapses, and the file lands at pathIN/docs/car/1.jpg.
            File newFile = new File(pathIN + File.separator + name);
            // Записи, выходящие за пределы целевой папки, пропускаются
            if (!newFile.getCanonicalPath().startsWith(basePath)) {
            	entry = zin.getNextEntry();
            	continue;
            }
            
            if (!entry.isDirectory()) {
              // распаковка файла
              File parentDir = new File(newFile.getParent());            
              parentDir.mkdirs();         
              fout = new FileOutputStream(newFile);
              
              while ((count = zin.read(buffer)) > 0){
                  fout.write(buffer, 0, count);
              }
              fout.close();
            } else {
               newFile.mkdir();
            }         
            entry = zin.getNextEntry();           
          } 
          zin.closeEntry();
          zin.close();
          
          // Удаление старой папки docs_saved, на которую заменяется новая docs из архива
          File fileDocs_path_check = new File(pathIN + "/docs");
          File fileDocs_saved_path_check = new File(pathIN + "/docs_saved");
          // docs_saved is dropped only once a new docs folder exists. If the archive held no docs
          // entries, the old photos stay in docs_saved.
          if (fileDocs_path_check.exists() && fileDocs_saved_path_check.exists()) {
            deleteRecursive(fileDocs_saved_path_check);
          }
        } catch(FileNotFoundException ex) { 
        	Logger.getLogger(MyUnZip.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
        	Logger.getLogger(MyUnZip.class.getName()).log(Level.SEVERE, null, ex);
        } 
	}
	
	 // Удаление исходной папки и всего ее содержимого
	  private void deleteRecursive(File fileOrDirectory) {
	      // Depth first: children are removed before their folder, since File.delete removes only
	      // empty directories.
	      if (fileOrDirectory.isDirectory()) {
	          for (File child : fileOrDirectory.listFiles()) {
	        	  deleteRecursive(child); 
	          }
	      }
	      fileOrDirectory.delete();
	  }
}
