/*
 * Static helpers for the app's folders under external storage, or under the app's files directory
 * when external storage is not mounted. Methods that take a bare file name resolve it inside the
 * cache folder through getFullFolder, which creates the folder on each call. It lists cache files
 * with a header line for the list view and reads header text found at a fixed byte offset. It also
 * seeds the cache and firmware folders from APK assets and moves .tms files from Downloads into
 * the cache.
 */
package com.sellavex.hardtool;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileManager {

	static final String TAG = "FileManager";
	static final String FILEINFO_MAP_KEY = "fileinfo";
	static final String FILENAME_MAP_KEY = "filename";
	final static String FILES_FOLDER = "SellaVex/cache";
	final static String FIRMWARE_FOLDER = "SellaVex/firmware";
	final static String FIRMWARE_FILE_SUFFIX = ".dat";

	/**
	 * Byte position where the header text starts. Both header readers seek here before reading.
	 */
	final static int HEADER_OFFSET = 105;
	final static int HEADER_LEN = 16;
	
	public FileManager() {
		super();
	}

	/**
	 * With FILES_FOLDER this gives "<external root>/SellaVex/cache", or "<files dir>/SellaVex/cache"
	 * when external storage is not mounted. mkdirs has no effect when the folder already exists.
	 */
	public static String getFullFolder(String folder,Context context){
        String path; 
        // external storage if writable, otherwise internal; the folder is always created
        if ( FileManager.isExternalStorageWritable() ) {
        	path = Environment.getExternalStorageDirectory()+"/"+ folder;
        } else {
        	path = context.getFilesDir()+"/"+ folder;
        }
        (new File(path)).mkdirs();
        return path;
	}
	
	// reads the header line that starts at HEADER_OFFSET
	public static String getFileNameFromHeader(String path){
        // Takes a full path. readLine stops at a line break or at the end of the file and returns
        // null when the file ends at or before HEADER_OFFSET. Any exception gives "Unknown
        // header".
        String info;
        RandomAccessFile f;
		try {
			f = new RandomAccessFile(path, "r");
	            f.seek(HEADER_OFFSET);
	            info = f.readLine();
	            f.close();
		} catch (FileNotFoundException e) {
			info = "Unknown header";
		} catch (IOException e) {
			info = "Unknown header";
		} catch (Exception e) {
			info = "Unknown header";
		}
        return info;
	}
	
	public static void deleteFile(String fn,Context context){
		// The result of delete is not checked, so a name with no file behind it passes silently.
		File f =new File(FileManager.getFullFolder(FILES_FOLDER, context)+"/"+fn);
		f.delete();
	}
	
	public static File getFile(String fn,Context context){
		// Only builds the path; the file is not checked for existence.
		return new File(FileManager.getFullFolder(FILES_FOLDER, context)+"/"+fn);
	}	
	
	public static File getFirmwareFile(Context context){
		File f = new File(FileManager.getFullFolder(FIRMWARE_FOLDER, context));
		File[] files = f.listFiles();
		// Returns the first ".dat" entry in listFiles order, which is not sorted, or null when
		// there is none.
		for (File file : files) {
			if (file.getName().endsWith(FIRMWARE_FILE_SUFFIX)) {
				return file;
			}
		}
		// oops..
		return null;
	}	
	
	// reads the header from HEADER_OFFSET up to the '~' terminator
	public static String getFullInfoFromHeader(String path, Context context){
        // Takes a name relative to the cache folder. For example, the bytes "ABC~" at offset 105
        // give i = 3 and return "ABC". The end of the file before '~' throws EOFException, and
        // more than 1024 bytes before '~' overruns the array. Both end in "Unknown header", and
        // try-with-resources closes the file in every case.
        byte [] bytes = new byte[1024];
		try (RandomAccessFile f = new RandomAccessFile(FileManager.getFullFolder(FILES_FOLDER, context)+"/"+path, "r")) {
			f.seek(HEADER_OFFSET);
			byte rb;
			rb = f.readByte();
			int i = 0;
			while( rb !='~'){
				bytes[i] = rb;
				rb = f.readByte(); 
				i++;
			}
			// Decodes with the platform default charset.
			return new String(bytes, 0, i); 
		} catch (FileNotFoundException e) {
			return "Unknown header";
		} catch (IOException e) {
			return "Unknown header";
		}catch (Exception e) {
			return "Unknown header";
		}
	}

	/**
	 * Builds one map per entry of the cache folder, in listFiles order. The info entry comes from
	 * getFileNameFromHeader on the entry's full path.
	 */
	public static List<Map<String, String>> getFileNamesFoListView(Context context) {
	    final List<Map<String, String>> filenames = new ArrayList<Map<String, String>>();
	    final File[] files = (new File(FileManager.getFullFolder(FILES_FOLDER, context))).listFiles();
	    for (File file : files) {
	        final Map<String, String> map = new HashMap<String, String>();
	        map.put(FILENAME_MAP_KEY, file.getName());
	        map.put(FILEINFO_MAP_KEY, FileManager.getFileNameFromHeader(file.getPath()));
	        filenames.add(map);
	    }
	    return filenames;
	}	
	
	/**
	 * Only a read-write mount counts, so a read-only mount sends getFullFolder to internal
	 * storage.
	 */
	public static boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	public static boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) || 
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}	

	/**
	 * Copies in 1024-byte chunks until read returns -1. The streams are left open for the caller
	 * to close.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}	
	
    /**
     * Copies each asset under srcFolder into dstFolder, opening it as "srcFolder/name". A file
     * that already exists in dstFolder is left as it is.
     */
    private static void copyAssets(Context context,String srcFolder,String dstFolder) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(srcFolder);
        } catch (IOException e) {
            Log.e(TAG, "Failed to get asset file list.", e);
        }
        for(String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
              File outFile = new File(dstFolder, filename);
              if (outFile.exists() == false) {
            	  in = assetManager.open(srcFolder+"/"+filename);
                  out = new FileOutputStream(outFile);
                  copyFile(in, out);
                  in.close();
                  out.flush();
                  out.close();
              }
            } catch(IOException e) {
                Log.e(TAG, "Failed to copy asset file: " + filename, e);
            }       
        }
    }	

    public static void checkFolders(Context context){
    	// пока заведем ограничение - если там есть хоть 1 файл, то не проверяем наличие
    	File moveToFiles = new File(FileManager.getFullFolder(FILES_FOLDER, context));
    	// The cache is seeded from the "cache" assets only while the folder has no entries, so
    	// files the user already has are never overwritten.
    	String[] files = moveToFiles.list();
    	if (files.length == 0){  
    		copyAssets(context,"cache",FileManager.getFullFolder(FILES_FOLDER, context));
    	}
    	// firmware folder is always refreshed from the assets
    	File firmware = new File(FileManager.getFullFolder(FIRMWARE_FOLDER, context));
    	// The folder is emptied first because copyAssets skips names that already exist. Without
    	// this, newer firmware assets would never replace old copies.
    	File[] firmwareFiles = firmware.listFiles();
    	for (File f : firmwareFiles){
    		f.delete();
    	}
    	copyAssets(context,"firmware",FileManager.getFullFolder(FIRMWARE_FOLDER, context));
    }
    
    // пока умеем только искать в папке загруженных
    public static void searchForNewCacheFiles(Context context){
    	File destination = new File(FileManager.getFullFolder(FILES_FOLDER, context));

    	List<File> files = new ArrayList<File>();
    	// Collects ".tms" files from the public Downloads directory through FileExtensionFinder.
    	File dirFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    	FileExtensionFinder fefinder = new FileExtensionFinder(".tms");
    	files.addAll(fefinder.findFiles(new File[] { dirFile }));
    	int counter = 0;
    	for (File file : files){
    		String filename = file.getName();
    		try {
      		  File outFile = new File(destination, filename);
      		  // A file of the same name in the cache is replaced by the new one.
      		  if (outFile.exists()){
    		      outFile.delete(); 
      		  }
      		  outFile.createNewFile();
        	  InputStream in = new FileInputStream(file);
              OutputStream out = new FileOutputStream(outFile);
              copyFile(in, out);
              in.close();
              out.flush();
              out.close();
              // The source is deleted only after the copy and both closes succeed. If any step
              // throws, the catch logs it, the loop goes on to the next file, and counter counts
              // only completed moves.
              file.delete();
              counter++;
            } catch(Exception e) {
                Log.e(TAG, "Failed to move new cache file: " + filename, e);
            }    		
    	}
    	Log.i(TAG,"Count of new files added to cache: "+String.valueOf(counter));
    }
    
}
