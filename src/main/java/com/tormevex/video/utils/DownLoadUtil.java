/*
 * Fetches a URL into a named file in the download directory. It refuses names that resolve outside
 * that directory and skips the network when the file is already present. The download streams in 1
 * KB chunks, and both streams are closed in the finally block whether or not it succeeded.
 */
package com.tormevex.video.utils;

import com.tormevex.video.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownLoadUtil {

	/**
	 * Saves the file under the download directory and returns true if the file is already there.
	 * Returns false on any error, and a partly written file is deleted.
	 */
	public static boolean downloadAd(String apkName, String dl) {
		final String DIR = DownloadService.DL_PATH;
		boolean bSuccess = true;
		InputStream input = null;
		FileOutputStream output = null;
		try{
			// A name whose canonical path leaves DIR, for example through "..", is rejected before
			// any connection is made.
			if (!isInsideDir(new File(DIR), new File(DIR+apkName))) {
				return false;
			}
			if(new File(DIR+apkName).exists()) {
				return bSuccess;
			}
			URL url = new URL(dl);
			URLConnection connection = url.openConnection();
			connection.connect();
			input = connection.getInputStream();
			if (input == null) {
				throw new RuntimeException("stream is null");
			}
			File downFile = new File(DownloadService.DL_PATH);
			if (!downFile.exists()) {    		
				downFile.mkdirs();
			}
			output = new FileOutputStream(DIR+apkName);
			byte data[] = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
		}
		catch (Exception e) {
			bSuccess = false;
			// output is non-null only once the file has been opened, so the deletion targets a
			// file this call created.
			if (output != null) {
				new File(DIR+apkName).delete();
			}
			e.printStackTrace();
		} 
		finally {
			if (null != input) {
				try{
					input.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}

			if (null != output) {
				try{
					output.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return bSuccess;
	}

	/**
	 * Appending a separator keeps a sibling such as "/data/dl2" from passing as inside "/data/dl".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
}
