/*
 * Builds a plain-text diagnostic report about the device, the app and its storage, and supplies
 * the size helpers the report uses. getSystemDetailsDump is the entry point: it appends fixed
 * headings and then draws on stored preferences, the transaction DAO, Environment and StatFs
 * storage queries and a walk of the app folder. All of these write into one StringBuilder in a
 * fixed order. Every byte count passes through getHumanReadableFileSize before it is appended. All
 * methods are static and keep nothing between calls.
 */
package com.alrefen.imcreader.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLiteTransactionDAO;
import com.alrefen.imcreader.data.Transaction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SystemUtilities {

	/**
	 * Thresholds in bytes: 1024*1024*400 is 419,430,400, and the critical value below is
	 * 209,715,200.
	 */
	public static Long SAFE_STORAGE_SPACE = (long) (1024*1024)*400;	// 400MB
	public static Long CRITICAL_STORAGE_SPACE = (long) (1024*1024)*200;	// 200MB
	
	/**
	 * Key names passed to the preference DAO when getAndroidId and getAppId read their stored
	 * values.
	 */
	public static String ORM_ANDROID_ID = "androiduuid";
	public static String ORM_APP_ID = "appid";
	
	/**
	 * Builds the report one section at a time, so moving a call moves its text in the output. The
	 * Android ID and app ID come from stored preferences, not from the system. The transaction and
	 * folder sections are appended directly into systemDetails by their helpers.
	 */
	public static String getSystemDetailsDump() {

		StringBuilder systemDetails = new StringBuilder();
		
		systemDetails.append("***** System Details Dump *****");
		systemDetails.append("\n");
		systemDetails.append(" Date: ");

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		
		systemDetails.append(dateFormat.format(date));
		systemDetails.append("\n");
		
		systemDetails.append("***** OS Details *****");
		systemDetails.append("\n");
		systemDetails.append(" Android Version: ");
		systemDetails.append(android.os.Build.VERSION.RELEASE);
		systemDetails.append("\n");
		systemDetails.append(" Android ID: ");
		systemDetails.append(getAndroidId());
		systemDetails.append(" (Android ID resets on Factory Reset and is unique to each user on the device)");
		
		systemDetails.append("\n");
		systemDetails.append("***** App Details *****");
		systemDetails.append("\n");
		systemDetails.append(" App Version: ");
		systemDetails.append(getAppInfo());
		systemDetails.append("\n");
		systemDetails.append(" App Build:   ");
		systemDetails.append(getAppVersionCode());
		systemDetails.append("\n");
		systemDetails.append(" App ID:   ");
		systemDetails.append(getAppId());
		systemDetails.append("\n");
		systemDetails.append("***** Hardware Details *****");
		systemDetails.append("\n");
		systemDetails.append(" Manufacturer: ");
		systemDetails.append(android.os.Build.MANUFACTURER);
		systemDetails.append("\n");
		systemDetails.append(" Model Name:   ");
		systemDetails.append(Build.MODEL);
		
		systemDetails.append("\n");
		systemDetails.append("***** User Details *****");
		systemDetails.append("\n");
		systemDetails.append(" Transactions: ");
		
		// Appends straight into systemDetails after the label above, adding either the count line
		// or 'Nothing to show'.
		getTransactionDump(systemDetails);

		systemDetails.append("\n");
		systemDetails.append("***** Storage Details *****");
		systemDetails.append("\n");
		
		systemDetails.append(" SD Card Emulated:  ");
		systemDetails.append(getSdCardEmulationState());
		systemDetails.append("\n");
		systemDetails.append(" SD Card Removable: ");
		systemDetails.append(getSdCardRemovable());
		systemDetails.append("\n");
		systemDetails.append(" External Storage State: ");
		systemDetails.append(GetExternalStorageState());
		
		systemDetails.append("\n");
		systemDetails.append(" Internal:");
		systemDetails.append("\n");
		systemDetails.append("  Used:      ");
		systemDetails.append(getHumanReadableFileSize(getUsedInternalStorage().longValue()));
		systemDetails.append("\n");
		systemDetails.append("  Available: ");
		systemDetails.append(getHumanReadableFileSize(getAvailableInternalStorage().longValue()));
		systemDetails.append("\n");
		systemDetails.append("  Total:     ");
		systemDetails.append(getHumanReadableFileSize(getTotalInternalStorage().longValue()));
		systemDetails.append("\n");
		systemDetails.append(" External:");
		systemDetails.append("\n");
		systemDetails.append("  Used:      ");
		systemDetails.append(getHumanReadableFileSize(getUsedExternalStorage().longValue()));
		systemDetails.append("\n");
		systemDetails.append("  Available: ");
		systemDetails.append(getHumanReadableFileSize(getAvailableExternalStorage().longValue()));
		systemDetails.append("\n");
		systemDetails.append("  Total:     ");
		systemDetails.append(getHumanReadableFileSize(getTotalExternalStorage().longValue()));
		systemDetails.append("\n");
		
		// Appends the folder header, one line per top-level entry and a closing newline; the size
		// this call returns is discarded here.
		getAppFolderDump(systemDetails);
		
		systemDetails.append("********************");

		return systemDetails.toString();
	}
	
	/**
	 * Sums file lengths below a directory by recursing into every child that is not a plain file.
	 * It returns 0 for null, for a plain file and for a directory that cannot be listed, because
	 * listFiles returns null in the last two cases.
	 */
	public static long getFolderSize(File file) {
	    long size = 0;
	    
	    if(file != null) {
	    	
	    	File[] children = file.listFiles();
	    	if(children == null) {
	    		return size;
	    	}
	    	
		    for (File child : children) {
		        if(child.isFile()) {
		            size += child.length();
		        } else {
		            // Anything that is not a plain file is treated as a directory; if it cannot be
		            // listed, it adds 0 through the null check above.
		            size += getFolderSize(child);
		        }
		    }
	    }
	    
	    return size;
	}
	
	public static long getAppFolderSize() {
		long size = 0;
		String appFolder = "/sdcard/IMCReader/";
		File appFolderFile = new File(appFolder);
		
		size = getFolderSize(appFolderFile);
		
		return size;
	}
	
	/**
	 * Writes the folder total, then each top-level entry's name and size, such as '  /x: 12MB'.
	 * Directories are sized recursively and files by their length. The returned size comes from a
	 * separate walk of the same tree. If the folder cannot be listed, only the header and a
	 * newline are written and 0 is returned.
	 */
	public static long getAppFolderDump(StringBuilder systemDetails) {
		long size = 0;
		long thisFileSize = 0;
		
		systemDetails.append(" External IMCReader Folders (Total: ");
		systemDetails.append(getHumanReadableFileSize(getAppFolderSize()));
		systemDetails.append("):");
		
		String appFolder = "/sdcard/IMCReader/";
		File appFolderFile = new File(appFolder);
		File files[] = appFolderFile.listFiles();
		
		if(files != null) {
		    
		    for (File currentFile : files) {
		    	
		    	systemDetails.append("\n");
		    	systemDetails.append("  /");
		    	systemDetails.append(currentFile.getName());
		    	systemDetails.append(": ");

				if(currentFile.isDirectory()) {
					thisFileSize = getFolderSize(currentFile);
					systemDetails.append(getHumanReadableFileSize(thisFileSize));
				}
				else {
					thisFileSize = currentFile.length();
					systemDetails.append(getHumanReadableFileSize(thisFileSize));
				}
		    }
		}
		
		systemDetails.append("\n");
		
		size = SystemUtilities.getFolderSize(new File(appFolder));
		
		return size;
	}

	/**
	 * For each stored transaction, appends its zero-based index (so the first is '#0'), its IFS id
	 * and its token on separate lines.
	 */
	public static void getTransactionDump(StringBuilder sb) {
		
		List<Transaction> transactionRecords = OrmLiteTransactionDAO.getInstance().getAllTransactions();
		Transaction transactionRecord;
		
		// An empty list prints 'Nothing to show', and the loop below then runs zero times.
		if( transactionRecords.size() == 0 ) {
			sb.append("Nothing to show");
		} else {
			sb.append(" Number of Transactions: ");
			sb.append(transactionRecords.size());		
		}
		
		for(int i=0; i < transactionRecords.size(); i++) {
			transactionRecord = transactionRecords.get(i);
			sb.append("\n");
			sb.append("  Transaction #");
			sb.append(i);
			sb.append("\n");
			sb.append("   IFSID: ");
			sb.append(transactionRecord.getIFS_id());
			sb.append("\n");
			sb.append("   Transaction Token:");
			sb.append(transactionRecord.getTrans_token());
		}
		
	}
	
	public static String getAppVersion() {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("5.12");
		
		return builder.toString();
	}
	
	public static String getAppId() {
		return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(ORM_APP_ID);
	}
	
	/**
	 * A null lookup result becomes 'android-null' through string concatenation.
	 */
	public static String getAndroidId() {
		return "android-" + OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(ORM_ANDROID_ID);
		
	}
    
    public static String getAppInfo() {
    	
    	return "5.12";
    }
    
    public static int getAppVersionCode() {
    	
    	return 1687;
    }
	
    /**
     * Maps the common Environment state strings to their constant names; any other state is
     * reported as 'Other: ' followed by the raw value.
     */
    public static String GetExternalStorageState()
	{
		String result = "";
		String state = Environment.getExternalStorageState();
		
		switch (state) {
		case Environment.MEDIA_MOUNTED:
		    result = "MEDIA_MOUNTED";
		    break;
		case Environment.MEDIA_REMOVED:
		    result = "MEDIA_REMOVED";
		    break;
		case Environment.MEDIA_UNMOUNTED:
		    result = "MEDIA_UNMOUNTED";
		    break;
		case Environment.MEDIA_UNKNOWN:
	        result = "MEDIA_UNKNOWN";
	        break;
		case Environment.MEDIA_MOUNTED_READ_ONLY:
		    result = "MEDIA_MOUNTED_READ_ONLY";
		    break;
		default:
			result = "Other: " + state;
			break;
		}
				
		return result;
	}
	
	public static boolean getSdCardEmulationState()
	{
		return Environment.isExternalStorageEmulated();
	}
	
	public static boolean getSdCardRemovable()
	{
		return Environment.isExternalStorageRemovable();
	}
	
	public static Long getTotalInternalStorage()
	{
		long totalSize = 0;
		StatFs internalStats = new StatFs(Environment.getDataDirectory().getPath());
		// Both factors are widened to long before multiplying so the product cannot overflow int:
		// 4,096-byte blocks times 1,000,000 blocks is 4,096,000,000, which is above the int
		// maximum of 2,147,483,647.
		totalSize = ((long) internalStats.getBlockSize() * (long) internalStats.getBlockCount());
		
		// Return in bytes.
		return Long.valueOf(totalSize);
	}
	
	public static Long getUsedInternalStorage()
	{
		// Available counts only the blocks that apps can use, so blocks reserved for the system
		// show up here as used.
		return Long.valueOf(getTotalInternalStorage() - getAvailableInternalStorage());
	}
	
	public static Long getUsedExternalStorage()
	{
		return Long.valueOf(getTotalExternalStorage() - getAvailableExternalStorage());
	}

	public static Long getAvailableInternalStorage()
	{
		long availableSize = 0;
		StatFs internalStats = new StatFs(Environment.getDataDirectory().getPath());
		availableSize = ((long) internalStats.getBlockSize() * (long) internalStats.getAvailableBlocks());
		
		// Return in bytes.
		return Long.valueOf(availableSize);
	}

	public static Long getTotalExternalStorage()
	{
		long totalSize = 0;
		StatFs externalStats = new StatFs(Environment.getExternalStorageDirectory().getPath());
		totalSize = ((long) externalStats.getBlockSize() * (long) externalStats.getBlockCount());
		
		// Return in bytes.
		return Long.valueOf(totalSize);
	}

	public static Long getAvailableExternalStorage()
	{
		long availableSize = 0;
		StatFs externalStats = new StatFs(Environment.getExternalStorageDirectory().getPath());
		availableSize = ((long) externalStats.getBlockSize() * (long) externalStats.getAvailableBlocks());
		
		// Return in bytes.
		return Long.valueOf(availableSize);
	}

	/**
	 * Divides by 1024 at most twice, truncating each time, then adds commas and a unit suffix. The
	 * tests are strict, so 1024 stays in bytes as '1,024' with no unit. 5,000,000 becomes 4,882 KB
	 * and then 4, giving '4MB'. Sizes of a gigabyte and above stay in MB: 1,500,000,000 gives
	 * '1,430MB'.
	 */
	public static String getHumanReadableFileSize(long value)
	{
		String units = null;
		long size = value;
		StringBuilder result;
		
		// Create human readable version of file sizes.
		if( size > 1024 ) {
			units = "KB";
			size = size / 1024;
			
			if( size > 1024 ) {
				units = "MB";
				size = size / 1024;
			}
		}

		// Insert thousands separators.
		result = new StringBuilder(Long.toString(size));

		// Inserts a comma every three digits from the right, moving leftward so that earlier
		// inserts do not shift later positions. For example, '1430' has length 4, so one comma
		// goes at index 1, giving '1,430'.
		int defaultOffset = result.length() - 3;

		while( defaultOffset > 0 )
		{
			result.insert(defaultOffset, ",");
			defaultOffset -= 3;
		}

		if( units != null )
			result.append(units);
		
		return result.toString();
	}
}
