/*
 * Extracts the downloaded zip of every page package in a map and tells a StreamingPackageCallback
 * about each one. For each entry, the archive path is built from the issue id and local path
 * inside the download directory. The archive is opened with zip4j and given the class's password
 * if it is encrypted. Entries that resolve inside the archive's own folder are extracted beside
 * it. After a package is extracted, its zip is deleted and its id is published, so
 * onProgressUpdate can find the package in the same map. onPostExecute reports failure only when
 * the overall result is false, then drops the map.
 */
package com.alrefen.imcreader.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.StreamingPackageCallback;
import com.alrefen.imcreader.data.PagePackage;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class UnzipPagePackageTask extends AsyncTask<String, Integer, Boolean> {
    
	private static final String TAG = "IMCReader.UnPaPaTa";
	
	private StreamingPackageCallback streamingPackageCallback;
	private static final String zipPass = "ZIP_PASSWORD_PLACEHOLDER";
	private Map<Long, PagePackage> pagePackages;
	
	public UnzipPagePackageTask(StreamingPackageCallback packageInterface, Map<Long, PagePackage> pagePackages) {
		this.streamingPackageCallback = packageInterface;
		this.pagePackages = pagePackages;
		Logger.addRecordToLog("UnzipPagePackageTask");
	}

	@Override
	protected Boolean doInBackground(String... path) {
		Log.d(TAG, "Do in background...");
		boolean unzippedSuccessfully  = false;
		String zipFileName = "";

		Logger.addRecordToLog("UnzipPagePackageTask doInBackground");
		
		// A null or empty map skips all work, so the task returns false and onPostExecute reports
		// it as unsuccessful.
		if (pagePackages != null && pagePackages.size() > 0){
			try{
				for (Map.Entry<Long, PagePackage> pagePackage : pagePackages.entrySet()) {
					Logger.addRecordToLog("UnzipPagePackageTask doInBackground  PackageId  = " + pagePackage.getValue().getPackageId());
					
					// The slash is added before the doubled-slash cleanup. Issue id 12 with local
					// path "pages/p1.zip" or "/pages/p1.zip" gives "12/pages/p1.zip" either way,
					// before the download directory is applied.
					zipFileName = (pagePackage.getValue().getIssueId()+ ("/" + pagePackage.getValue().getLocalPath()).replace("//", "/"));
					zipFileName = FileHelper.getDownloadDirectory(zipFileName, MainActivity.proofingEnabled);
					Logger.addRecordToLog("UnzipPagePackageTask doInBackground  local path  = " + zipFileName);
					
					Log.d(TAG, "Unzipping "+ zipFileName);
					ZipFile zipFile = new ZipFile(zipFileName);
					if (zipFile.isValidZipFile()) {
						Logger.addRecordToLog("UnzipPagePackageTask doInBackground valid  zipFile");
						if (zipFile.isEncrypted()) {
							zipFile.setPassword(zipPass);
						}
						
						// folderPath is the archive path without its last segment, so
						// ".../12/pages/p1.zip" becomes ".../12/pages".
						String[] array = zipFileName.split("/");
						String fileName = array[array.length-1];
						String folderPath = zipFileName.replace("/" + fileName, "");
	
						try {			
							Logger.addRecordToLog("UnzipPagePackageTask doInBackground extract started " + pagePackage.getValue().getPackageId());
							
							List<?> fileHeaders = zipFile.getFileHeaders();
							if (fileHeaders != null) {
								for (Object header : fileHeaders) {
									FileHeader fileHeader = (FileHeader) header;
									// skip entries that would be written outside the destination
									if (isInsideFolder(folderPath, fileHeader.getFileName())) {
										zipFile.extractFile(fileHeader, folderPath);
									}
								}
							}
							
							Logger.addRecordToLog("UnzipPagePackageTask doInBackground extract finished " + pagePackage.getValue().getPackageId());
							
							FileHelper.deleteFile(zipFile.getFile().getPath());
							// The id is published right away, so the main thread can report this
							// package while the others are still being extracted. It travels as an
							// int and becomes a long key again in onProgressUpdate.
							publishProgress(pagePackage.getValue().getPackageId().intValue());
							Log.d(TAG, "Extraction fine: "+ zipFileName);
						} catch (ZipException e) {
							Logger.addRecordToLog("UnzipPagePackageTask ZipException");
							Log.e(TAG, "EXTRACTION FAILED: " + zipFileName);
						}
					} else {
						Log.e(TAG, "INVALID ZIP: " + zipFileName);
					}
					Log.d(TAG, "Done with "+ zipFileName);
				}
				// This is set once the loop completes, so a package that fails in the inner catch
				// or is an invalid zip still counts as success. Only a ZipException reaching the
				// outer catch makes the result false.
				unzippedSuccessfully = true;
			}catch(ZipException e){
				e.printStackTrace();
			}
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		Logger.addRecordToLog(" Unzip Page Package local path " + zipFileName);
		Logger.addRecordToLog(" success " + unzippedSuccessfully);

		Log.d(TAG, "Returning success boolean of "+String.valueOf(unzippedSuccessfully));
		return unzippedSuccessfully;
	}

	/**
	 * Both paths are made canonical, so ".." segments and symbolic links are resolved before
	 * comparing. With folder "/d/pages", "a/1.png" is accepted, but "../x" and "../pagesX/y" are
	 * rejected because the check requires the folder plus a separator. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(String folderPath, String entryName) {
		try {
			File folder = new File(folderPath);
			String base = folder.getCanonicalPath();
			String target = new File(folder, entryName).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {
		// The cast makes the published int a long, so the key is boxed as Long and can match the
		// map's Long keys; a boxed Integer would never match.
		streamingPackageCallback.pageUnzipSuccessfulNoReply(pagePackages.get((long)progresses[0]));
		Log.d(TAG, "UnzipPagePackageTask onProgressUpdate");
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(TAG, "UnzipPagePackageTask onPostExecute (success: "+String.valueOf(result)+")");
		
		if (!result){
			streamingPackageCallback.pageUnzipUnsuccessful();
		}

		// The map is released once the task has finished.
		pagePackages = null;
	}

}
