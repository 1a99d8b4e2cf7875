/*
 * Reads every line of a .dat file into infoList on a background thread, preferring the copy in the
 * app's files directory and falling back to the bundled asset of the same name. The read runs
 * under the lock of the caller's syncData object, and infoList stays empty when neither source
 * opens or the charset is unknown.
 */
package com.draralio.calcioseriea;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ReadFile extends AsyncTask<Void, Void, Void> {
	Activity activity;
	String fileName;
	ArrayList<String> infoList;
	Object syncData;
	String charsetName;
	
	public ReadFile(Activity activity, String fileName, Object syncData, String charsetName) {
		this.activity = activity;
		this.fileName = fileName;
		this.infoList = new ArrayList<String>();
		this.syncData = syncData;
		this.charsetName = charsetName;
	}
	
	@Override
	protected void onPreExecute() {
	}
  
	@Override
	protected synchronized Void doInBackground(Void... params) {
		File fileDir = activity.getFilesDir();
		String szDir = "";
		if (fileDir != null) {
			szDir = fileDir.toString();
		}
		BufferedReader input;
		// Other code that synchronizes on the same object cannot run while this file is opened and
		// read.
		synchronized (syncData) {
			try {
				input = new BufferedReader(new InputStreamReader(new FileInputStream(szDir + "/" + fileName + ".dat"), charsetName), 4096);
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
				return null;
			} catch (FileNotFoundException e1) {
				// No stored copy yet, read the bundled asset instead.
				try {
					input = new BufferedReader(new InputStreamReader(activity.getAssets().open(fileName + ".dat"), charsetName), 4096);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
			String line = null;
			try {
				while ((line = input.readLine()) != null) {
					infoList.add(line);
				}
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		return null;
		}
	}

	@Override
	protected void onPostExecute(Void result) {
	}
	
	@Override
	protected void onCancelled() {
	}
}
