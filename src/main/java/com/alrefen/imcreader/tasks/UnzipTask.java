/*
 * Extracts a standard zip archive into a target folder, then broadcasts "com.alrefen.unzipped"
 * with the download id after every entry has been read. The arguments are the zip path, the
 * destination folder and the download id as text. Entries that resolve outside the destination are
 * skipped. If a directory can neither be created nor found, the issue with that download id is
 * marked as no longer processing. An IOException stops extraction and skips the broadcast.
 */
package com.alrefen.imcreader.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.util.FileHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends AsyncTask<String, Integer, Void> {
	private Context context;

	private static final String zipPass = "ZIP_PASSWORD_PLACEHOLDER";

	public UnzipTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... data) {
		String _zipFile, _location = null;
		ZipInputStream zin = null;
		Long downloadId = null;
		
		try {
			// The destination is joined to entry names by plain concatenation, so it needs a
			// trailing separator. "/d/12/" with "pages/1.png" gives "/d/12/pages/1.png"; without
			// the slash the result would be "/d/12pages/1.png", which fails the containment check
			// and is skipped.
			_location = data[1];
			downloadId = Long.parseLong(data[2]);

			_zipFile = data[0];
			int size;
			byte[] buffer = new byte[16384];
			zin = new ZipInputStream(new FileInputStream(_zipFile));
			String locationPath = new File(_location).getCanonicalPath();
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {

				String path = _location + ze.getName();
				// Both slash styles are mapped to the platform separator, so entries written
				// either way land in the right subfolders.
				path = path.replace('/', File.separatorChar);
				path = path.replace('\\', File.separatorChar);
				File unzipFile = new File(path);
				// skip entries that would be written outside the destination
				if (!unzipFile.getCanonicalPath().startsWith(locationPath + File.separator)) {
					zin.closeEntry();
					continue;
				}
				ze.getSize();
				if (ze.isDirectory()) {
					// mkdirs also returns false for a folder that already exists, so the
					// fileExists check keeps an existing folder from counting as a failure.
					if(!unzipFile.mkdirs() && !FileHelper.fileExists(unzipFile.getAbsolutePath())) {
						Issue issue = OrmLiteIssueDAO.getInstance().findIssueByDownloadId(downloadId);
						if(issue != null) {
							issue.setProcessing(false);
							OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
						}
					}
				} else {  
					// an archive need not list a file's folders as entries of their own
					unzipFile.getParentFile().mkdirs();
					FileOutputStream fout = new FileOutputStream(path);
					BufferedOutputStream fos = new BufferedOutputStream(fout, buffer.length);

					// read returns -1 at the end of the current entry, so each file receives only
					// its own entry's bytes.
					while ((size = zin.read(buffer, 0, buffer.length)) > -1) {
						fos.write(buffer, 0, size);
					}

					// Close the streams
					fos.flush();
					fos.close();
					fout.close();

					zin.closeEntry();
				}

			}
			zin.close();
			Intent intent = new Intent("com.alrefen.unzipped");
			intent.putExtra("downloadId", downloadId);
			context.sendBroadcast(intent);
		
		} catch (IOException e) {
			e.printStackTrace();
		} 
	

		// The context is cleared on every path, including after an IOException.
		context = null;
		return null;
	}

}
