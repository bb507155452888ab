package com.alrefen.imcreader.util;

import android.os.Environment;
import android.util.Log;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for storage paths under external storage, issue content lookup,
 * rename-then-delete removal and zipping.
 */
public class FileHelper {
	
	public static final String DEST = "IMCReader";
	public static final String SCREENSHOT_DEST = "Snapshots";
	public static final String LOWRES_DIR = "lowres";
	public static final String TAG = "IMCReader.FilHel";
    private static String LOG_DIRECTORY = "IMCReader/Logs/";
	
	/**
	 * Cached by getStorageLocationFromDatabase on its first call, so the isProof flag of that
	 * first call fixes the location for the rest of the process.
	 */
	private static String STORAGE_LOCATION = null;
	
	/**
	 * Gets the full path of the first .json file in a folder
	 * 
	 * @param dir	Directory to look in
	 */
	public static String getFirstJsonPathFromDir(String dir) {
		
		// Callers get "" rather than null for a missing path or when nothing matches.
		if (dir == null || dir.isEmpty()) return "";
		if (dir != null && !dir.isEmpty()) {
			File directory = new File(dir);
			File[] files = directory.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					// A name containing "manifest" matches with any extension and is tested first.
					// Other json files match unless they start with "._". listFiles order is
					// unspecified, so "first" means first in listing order.
					if (file.getName().toLowerCase().contains("manifest") ||
                            (file.getName().toLowerCase().endsWith("json") && !file.getName().toLowerCase().startsWith("._"))) {
						return file.getAbsolutePath();
					}
					else if (file.isDirectory() && isValidFolder(file)) {
						// Descends into accepted subfolders in turn; one without a match lets the
						// search go on with the later entries.
						String path = getFirstJsonPathFromDir(file.getAbsolutePath());
						if (!path.isEmpty()) return path;
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Gets the full path of the first .pdf file in a folder
	 * 
	 * @param dir	Directory to look in
	 */
	public static String getFirstPDFPathFromDir(String dir) {
		
		if (dir == null || dir.isEmpty()) return "";
		if (dir != null && !dir.isEmpty()) {
			File directory = new File(dir);
			File[] files = directory.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					// Same search as getFirstJsonPathFromDir but with no manifest rule: a .pdf not
					// starting with "._", else the first accepted subfolder that holds one.
					if ((file.getName().toLowerCase().endsWith("pdf") && !file.getName().toLowerCase().startsWith("._")))
						return file.getAbsolutePath();
					else if (file.isDirectory() && isValidFolder(file)) {
						String path = getFirstPDFPathFromDir(file.getAbsolutePath());
						if (!path.isEmpty()) return path;
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Checks that the folder is a directory that does not hold sections, supplements, overlays, or misc assets
	 * 
	 * @param file	File representing the folder
	 */
	public static boolean isValidFolder(File file) {
		
		// Substring match on the lower-cased name, so a folder called "jsonData" is rejected
		// because it contains "js". The "assets" test already covers "sharedassets".
		return (file.isDirectory() && !file.getName().toLowerCase().contains("section") &&
				!file.getName().toLowerCase().contains("sharedassets") &&
                !file.getName().toLowerCase().contains("lowres") &&
                !file.getName().toLowerCase().contains("macosx") &&
				!file.getName().toLowerCase().contains("thumb") && 
				!file.getName().toLowerCase().contains("supplements") && 
				!file.getName().toLowerCase().contains("overlays") &&
				!file.getName().toLowerCase().contains("js") &&
            !file.getName().toLowerCase().contains("assets"));
			
	}
	
	/**
	 * Checks if the specified path contains a manifest package
	 * 
	 * @param dir	Directory to look in
	 * @return		True if the specified path contains a manifest package
	 */
	public static Boolean isManifestPackage(String dir) {
		
		// Needs both "manifest" in the name and a json ending. Unlike the path search, it does not
		// skip "._" files and does not look into subfolders.
		if (dir != null && !dir.isEmpty()) {
			File directory = new File(dir);
			File[] files = directory.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					if (file.getName().toLowerCase().contains("manifest") && file.getName().toLowerCase().endsWith("json"))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Deletes a specific directory by renaming it and removing its contents on a background thread
	 */
	public static void DeleteDirectory(String sourcePath) {
		// The current millisecond count is appended to make a unique name. After the rename, the
		// original path is free at once while deletion runs in the background.
		final String destinationPath = sourcePath + String.valueOf(System.currentTimeMillis());
		final File source = new File(sourcePath);
		final File destination = new File(destinationPath);
		// When the source is not a directory, a mkdir is attempted. The rename below runs either
		// way and its result is not checked.
		if  (!source.isDirectory()) {
			source.mkdir();
		}
		source.renameTo(destination);
		
		// The thread is not joined, so the renamed directory may still exist when this method
		// returns.
		Thread thread = new Thread() {
			public void run() {
				FileHelper.deleteAllFilesInDirectoryRecursive(destinationPath, false);
				File to = new File(destinationPath);
				to.delete();
			}
		};
		thread.start();
	}
	
	/**
	 * Creates the download directory, with a .nomedia file, if it does not exist yet
	 */
	public static void createDownloadDirectory(boolean isProof) {
		
		// Both branches build the same expression; isProof only matters through
		// getStorageLocationFromDatabase.
		File downloadDirectory;
		if (!isProof) {
			downloadDirectory =
					new File(Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(isProof));
		}
		else {
			downloadDirectory =
							new File(Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(isProof));
		}
		// mkdirs also creates missing parents. The .nomedia file is written only when this call
		// creates the directory; it tells the Android media scanner to skip the folder.
		if (!downloadDirectory.exists()) {
			if (downloadDirectory.mkdirs()) {

                try {

                    File noMediaFile = new File(downloadDirectory, ".nomedia");
                    FileOutputStream fos = new FileOutputStream(noMediaFile);
                    fos.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }

            }
		}
	}
	
	/**
	 * Check if the file exists at the specified file path
	 *
	 * @param filePath	Path of the file
	 * @return			True if the file exists at the specified file path
	 */
	public static boolean fileExists(String filePath) {
		
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * Delete the file at the given path within the storage location
	 */
	public static boolean fileDelete(String filePath, boolean isProof) {
		
		// filePath is relative to the storage location. Returns the result of deleting the renamed
		// path, so a failed rename, or a non-empty directory, gives false.
		File file = new File(Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(isProof) + "/" + filePath);
		File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
		file.renameTo(to);
		return to.delete();
	}
	
	/**
	 * Returns the directory for downloads (directory path built from storage location, issue ID, etc.)
	 *
	 * @param directoryName		Name of the directory to append to the end of the directory path (e.g. the Issue ID)
	 * @return					Path of the directory
	 */
	public static String getDownloadDirectory(String directoryName, boolean isProof) {
		
		// mkdir creates one level only, so the storage location itself must already exist, e.g.
		// from createDownloadDirectory.
		String path = Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(isProof) + "/" + directoryName;
		File downloadDirectory = new File(path);
		if (!downloadDirectory.exists()) {
			if (downloadDirectory.mkdir()) {

                try {

                    File noMediaFile = new File(downloadDirectory, ".nomedia");
                    FileOutputStream fos = new FileOutputStream(noMediaFile);
                    fos.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }

			}
		}
		
		return path;
	}

    /**
     * Returns the log file path including the application name
     *
     */
    public static String getLogFilePath() {

        // Builds a fixed /sdcard path from the application_name preference. Nothing is created
        // here.
        String application = OrmLitePreferenceDAO.getInstance().getPreference("application_name").getPrefsValue();
        return "/sdcard/IMCReader/Logs/" + application + "_log.txt";
    }
	
	/**
	 * Checks if the low res images zip file for a particular Issue has been successfully downloaded
	 *
	 * @param issue	Issue object containing details of a particular Issue
	 * @return		True if the low res images zip file has been saved to the file system
	 */
	public static boolean checkLowResImages(Issue issue) {
		
		boolean lowResImages = false;
		if (issue != null && issue.getIssueId() != null) {
			// Resolves to <storage location>/<issueId>/lowres/<issueId>.zip. getDownloadDirectory
			// also creates the issue folder as a side effect.
			File lowResDirectory = new File(FileHelper.getDownloadDirectory(issue.getIssueId().toString(), MainActivity.proofingEnabled) + "/" + LOWRES_DIR + "/" + issue.getIssueId() + ".zip");
			lowResImages = lowResDirectory.exists();
		}
		return lowResImages;
	}

    /**
     * Check if the Path is for a file that can be opened on Android
     *
     * @param filePath
     * @return  if a file at this Path can be opened
     */
    public static boolean checkFileIsImage(String filePath) {

        // The suffix test is case-sensitive, so "PAGE.PNG" is rejected. PDFs count as openable
        // here.
        return fileExists(filePath) &&
               (filePath.endsWith("jpeg") || filePath.endsWith("png") ||
                filePath.endsWith("jpg") || filePath.endsWith("pdf"));
    }

    /**
     * Returns a path with a trailing "/" at the external storage root, creating one level of
     * directory if needed.
     */
    public static String getScreenshotDirectory() {

        String path = Environment.getExternalStorageDirectory() + "/" + SCREENSHOT_DEST + "/";
        File downloadDirectory = new File(path);
        if (!downloadDirectory.exists()) {
            if (downloadDirectory.mkdir()) {
                Log.v("IMCReader", "Screenshot folder created");
            }
        }

        return path;
    }
	
	/**
	 * Delete every file in the specified directory and optionally the directory itself
	 * 
	 * @param dir				Directory
	 * @param keepCurrentDir	Boolean deciding whether or not the directory should be kept
	 */
	public static void deleteAllFilesInDirectoryRecursive(String dir, boolean keepCurrentDir) {
		// Logs once per visited path, including every child in the recursion.
		Logger.addRecordToLog("deleteAllFilesInDirectoryRecursive");

		File directory = new File(dir);
		if (directory.isDirectory()) {
			if (directory.listFiles() != null) {
				// Children are removed first because File.delete only removes an empty directory.
				// Children are never kept, whatever keepCurrentDir says.
				for (File child: directory.listFiles()) {
					deleteAllFilesInDirectoryRecursive(child.getPath(), false);
				}
			}
		}
		if (!keepCurrentDir) {
			// Deletion renames first, then deletes the renamed path, as elsewhere in this class.
			File to = new File(directory.getAbsolutePath() + System.currentTimeMillis());
			directory.renameTo(to);
			to.delete();
		}
	}
	
	/**
	 * Delete every file in the specified directory
	 * 
	 * @param dir	The directory to delete from
	 */
	public static void deleteAllFilesInDirectory(String dir) {
		
		File directory = new File(dir);
		if (directory.isDirectory()) {
			// Only direct children are handled. A non-empty subdirectory is renamed but
			// File.delete leaves it in place.
			String[] children = directory.list();
			for (String child : children) {
				File file = new File(directory, child);
				File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
				file.renameTo(to);
				to.delete();
			}
		}
	}
	
	/**
	 * Test whether or not a file path points to a directory.
	 * 
	 * @param filePath	A file path pointing towards the directory in question.
	 * @return			A true value is returned if the file path points to a directory; else, false.
	 */
	public static boolean isDirectory(String filePath) {
		boolean returnBool = false;
		
		File dir = new File(filePath);
		if (dir != null) {
			if (dir.isDirectory()) {
				returnBool = true;
			}
		}
		
		return returnBool;
	}
	
	/**
	 * Deletes all the files in the storage location folder. 
	 */
	public static void deleteAllFiles(boolean isProof) {
		
		// Same as deleteAllFilesInDirectory applied to the storage location root. Non-empty
		// subfolders stay under their renamed names.
		String dir = Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(isProof);
		File directory = new File(dir);
		if (directory.isDirectory()) {
			String[] children = directory.list();
			for (String child : children) {
				File file = new File(directory, child);
				File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
				file.renameTo(to);
				to.delete();
			}
		}
	}
	
	/**
	 * Deletes a file directly
	 * @param path	The file path pointing towards the file.
	 */
	public static void deleteFile(String path) {
		
		File file = new File(path);
		if (file.exists()) {
			File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(to);
			to.delete();
		}
	}
	
	/**
	 * Gets the current storage destination to save files.
	 */
	public static String getStorageLocationFromDatabase(boolean isProof) {
		
		// Only the first call's isProof takes effect; later calls return the cached value whatever
		// flag they pass.
		if (STORAGE_LOCATION == null) {
            if (!isProof) {
                STORAGE_LOCATION = "IMCReader/" + OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("application_name");
            }
            else {
                STORAGE_LOCATION = DEST + "/proof";
            }
        }
		
		return STORAGE_LOCATION;
	}
	
	/**
	 * Compare other files against a given file.
	 */
	public static boolean fileNamesMatch(String testFilePath, String fileToCompareAgainstFilePath) {
		
		boolean filesMatch = false;
		if (testFilePath != null && fileToCompareAgainstFilePath != null) {
			// Compares the last "/" segment only, e.g. "a/b/page1.jpg" and "c/page1.jpg" match.
			// split drops trailing empty strings, so "a/b/" yields "b".
			String[] testFileArray = testFilePath.split("/");
			if (testFileArray != null && testFileArray.length > 0) {
				String testFileName = testFileArray[testFileArray.length - 1];
				String[] fileToCompareAgainstArray = fileToCompareAgainstFilePath.split("/");
				if (fileToCompareAgainstArray != null && fileToCompareAgainstArray.length > 0) {
					String fileToCompareAgainstName = fileToCompareAgainstArray[fileToCompareAgainstArray.length - 1];
					if (testFileName.equals(fileToCompareAgainstName)) {
						filesMatch = true;
					}
				}
			}
		}
		
		return filesMatch;
	}
	
	/**
	 * This Function is used to check whether the specified filename exists in the specified directory
	 * It checks for any matching file
	 */
	public static boolean checkForFileName(String directPath, String fileName) {
		boolean exist = false;
		File f = new File(directPath);
        File[] listOfFiles = f.listFiles();
        // listFiles gives null for a folder that does not exist or a plain file: no match.
        for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
            // Substring match on files only, so fileName "page1" also matches "page10.jpg".
            if (listOfFiles[i].isFile() && listOfFiles[i].getName().contains(fileName)) {
                exist = true;
                break;
            }
        }
		return exist;
	}

    /**
     * Create a zip file from the provided file path and return the new zip filepath.
     *
     * @param filePath - local file path
     * @return zip file path
     */
    public static String createZipFile(String filePath) throws IOException {
        Log.d(TAG, "Zipping file...");
        File file = new File(filePath);
        // Output sits next to the input, e.g. "notes.txt" becomes "notes.txt_system.zip". An
        // existing file of that name is overwritten.
        String compressedLocation = filePath+"_system.zip";
        final FileOutputStream fos = new FileOutputStream(compressedLocation);
        final BufferedOutputStream bos = new BufferedOutputStream(fos);
        final ZipOutputStream zos = new ZipOutputStream(bos);
        final FileInputStream fis = new FileInputStream(file);

        zos.putNextEntry( new ZipEntry(file.getName()) );
        final byte[] byteBuffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ( (length = fis.read(byteBuffer)) > 0 ) {
            zos.write(byteBuffer, 0, length);
        }
        zos.closeEntry();
        fis.close();
        // Closing the ZipOutputStream writes the zip directory and closes the buffered and file
        // streams under it.
        zos.close();

        File compressed = new File(compressedLocation);
        return compressed.getPath();
    }

    /**
     * @param content - This is the data to be written to the file
     */
    public static String createSystemDetailsFile(final String content) throws IOException
    {
        Log.d(TAG, "Creating system details file...");

        // Log directory on the SD card
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + LOG_DIRECTORY);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        Log.v("IMCReader", "***Z Creating directory " + dir.getPath());
        String application = OrmLitePreferenceDAO.getInstance().getPreference("application_name").getPrefsValue();
        // Named <application_name>_system.txt. FileWriter with append false replaces any earlier
        // contents.
        File file = new File(dir + "/" + application + "_system.txt");

        if (!file.exists())
        {
            file.createNewFile();
        }

        Log.v("IMCReader", "***Z System Details: " + content);
        BufferedWriter buffer = new BufferedWriter(new FileWriter(file, false));
        buffer.write(content);

        buffer.flush();
        buffer.close();

        return file.getPath();
    }


}
