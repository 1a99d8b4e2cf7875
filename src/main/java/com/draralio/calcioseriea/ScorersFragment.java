/*
 * Shows the league's top scorers as a table grouped by goal count, keeping a local cached copy
 * that is refreshed from the network. On start, a DisplayScorers task renders the cached data at
 * once and an UpdateScorers task fetches fresh data in the background; when that finishes it
 * starts another DisplayScorers to redraw. updateScorers writes a ".new" file and renames it to
 * ".dat" while holding syncScorers, the same lock object handed to every DisplayScorers. The
 * static pDialog is set only by the refresh menu item, and it decides whether the update shows a
 * dialog or the title-bar spinner.
 */
package com.draralio.calcioseriea;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScorersFragment extends Fragment {

	/**
	 * Scorer names longer than this many characters are shortened in updateScorers before being
	 * written.
	 */
	private static final int MAX_NAME_LEN = 18;

	private static TeamInfo teamInfo;
	/**
	 * Lock held during the ".new" to ".dat" rename and passed to each DisplayScorers, so file
	 * access can be coordinated through one object.
	 */
	private static Object syncScorers = new Object();
	private static String szDir;
	/**
	 * Non-null only between a refresh menu tap and the end or cancel of that update; UpdateScorers
	 * checks it to pick dialog or spinner.
	 */
	private static ProgressDialog pDialog = null;
	private static UpdateScorers updateScorers = null;
	private Activity activity;
	/**
	 * Set true in onStart and false in onStop; displayScorers draws nothing while false, so a late
	 * background result does not touch the screen of a stopped fragment.
	 */
	private boolean bVisible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		// Shared static state is set up only when the fragment is attached; the table itself is
		// later put into the activity's realtabcontent frame rather than into a view returned
		// here.
		activity=getActivity(); 
		if(activity != null) {
		    setHasOptionsMenu (true);
			teamInfo = new TeamInfo(activity);
			szDir = activity.getFilesDir().toString();
			setRetainInstance (true);
		}
	    return super.onCreateView(inflater, container, savedInstanceState);
	}
	
    @Override
    public void onStart() {
        super.onStart();
    	bVisible = true;
	    // Cached data is drawn first so the screen is not empty while the network update runs.
	    MainActivity.executeAsyncTask(new DisplayScorers(activity, Constants.SCORERS, syncScorers, Constants.ENCODING_SCORERS));
	    updateScorers = new UpdateScorers();
	    MainActivity.executeAsyncTask(updateScorers);
    }

    @Override
    public void onStop() {
      super.onStop();
      bVisible = false;
    }
    
	class DisplayScorers extends ReadFile {

		public DisplayScorers(Activity activity, String szFileName, Object syncObject, String szCharset) {
			super(activity, szFileName, syncObject, szCharset);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread once ReadFile has filled infoList.
			displayScorers(infoList);
		}
	}


	/**
	 * Each entry of infoList is "goals!name!team!name!team..." and gives one table row per
	 * name/team pair, all showing that goal count. Rows alternate light and dark grey, and the
	 * goals column starts at twice the text size and shrinks by one unit for each new goal group,
	 * never below the base size. Example with iTextSize 14: the first group is drawn at 27, the
	 * next at 26, and so on down to 14.
	 */
	public void displayScorers(ArrayList<String> infoList) {
		float fImageSize;
		int iTextSize = MainActivity.iTextSize;
     
		if(bVisible) {
			boolean bLandscape = false;

			if(bLandscape)iTextSize = iTextSize * 5 / 4;

			// Team badge size in dip is 8/5 of the text size, e.g. 14 gives 22 after the int
			// division.
			fImageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , 
					iTextSize * 8 / 5, 
					getResources().getDisplayMetrics() );

			TableLayout table = new TableLayout(activity);
			table.setStretchAllColumns(true);

			TableRow row = new TableRow(activity);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(teamInfo.getText(getResources().getString(R.string.goals),
					iTextSize,
					0xFF0F3861,
					Gravity.CENTER));
			row.addView(teamInfo.getText(getResources().getString(R.string.player), iTextSize , 0xFF0F3861 , Gravity.LEFT));
			
			
			// Empty narrow cell sits above the badge column so the club heading lines up with the
			// team name.
			row.addView(teamInfo.getText("", 1));
			row.addView(teamInfo.getText(getResources().getString(R.string.club), iTextSize , 0xFF0F3861 , Gravity.LEFT));

			row.setBackgroundColor(0xFFC1C4D2);
			table.addView(row);
			
			Boolean bLight = true;
			String s2 = "";
			int iSize = iTextSize * 2;
			
			for(String s : infoList) {
				// A null entry ends the list.
				if(s==null) break;
				String s1[] = s.split("!");
				if(s1.length >= 3){
					if(s2!=s1[0]){
						s2=s1[0];
						if(iSize>iTextSize)--iSize;
					}
					// Pairs after the goal count: "10!A!X!B!Y" splits into 5 parts and (5-1)/2
					// gives 2 rows.
					for(int j=0; j<(s1.length-1)/2; ++j){

						row = new TableRow(activity); 
						row.setGravity(Gravity.CENTER_VERTICAL);
						row.addView(teamInfo.getText(s1[0], iSize));
						row.addView(teamInfo.getText(s1[j*2+1], iTextSize , Color.BLACK , Gravity.LEFT));
						row.addView(teamInfo.getTeamImage(Constants.TEAM_NAMES_SCORERS,s1[j*2+2], (int)fImageSize));

						TextView t = teamInfo.getTeamName(Constants.TEAM_NAMES_SCORERS, s1[j*2+2] , iTextSize);
						t.setGravity(Gravity.LEFT);
						row.addView(t);
						
						if(bLight){ row.setBackgroundColor(0xFFF2F2F2); bLight=false;}
						else { row.setBackgroundColor(0xFFD9D9D9); bLight=true; }
						table.addView(row);
					}
				}
			}
			ScrollView sv1 = new ScrollView(activity);
			sv1.addView(table);

			FrameLayout fl = (FrameLayout)activity.findViewById(R.id.realtabcontent);
			fl.removeAllViews();
			fl.addView(sv1);
			fl.invalidate();
		}
	
	}

	/*
	 * updates scorers on a background thread
	 */
	
	class UpdateScorers extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			// With no dialog (automatic update from onStart) the activity's indeterminate spinner
			// shows progress instead.
			if(pDialog == null){
				activity.setProgressBarIndeterminateVisibility(true);
			}
		}

		@Override
		protected synchronized Void doInBackground(Void... v) {
			updateScorers();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(pDialog != null){
				pDialog.dismiss();
				pDialog = null;
			}
			// Redraws from the file that updateScorers has just replaced.
			if(activity!=null){
				MainActivity.executeAsyncTask(new DisplayScorers(activity, Constants.SCORERS, syncScorers, Constants.ENCODING_SCORERS));
				activity.setProgressBarIndeterminateVisibility(false);
			}

		}
		
		@Override
		protected void onCancelled() {
			if(pDialog != null){
				pDialog.dismiss();
				pDialog = null;
			}
		}

	}
	
	/**
	 * Runs on the background thread. The JSON answer holds HTML under
	 * commands[0].parameters.content; that HTML is cleaned and queried with XPATH_SCORERS, and the
	 * matches are read five per player. Any failure returns early and leaves the existing ".dat"
	 * file untouched.
	 */
	public void updateScorers() {
		HtmlCleaner htmlCleaner = new HtmlCleaner();
		URL url = null;
		
		try {
			url = new URL(Constants.getScorersURL());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}

		JSONObject json = null;
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setUseCaches(true); 
			BufferedReader reader;

			try {
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));		
			    StringBuilder responseStrBuilder = new StringBuilder();
		        String inputStr;
		        while ((inputStr = reader.readLine()) != null) responseStrBuilder.append(inputStr);
		    
		        json = new JSONObject(responseStrBuilder.toString());
		        
			} catch( JSONException e) {
				e.printStackTrace();
				return;
			}
			finally { 
		        urlConnection.disconnect();			    
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if(json == null) return;
		
		JSONObject json1;
		JSONArray ja1; 
		String sSource;

		try {
			ja1 = json.getJSONArray("commands");
			json1 = ja1.getJSONObject(0);
			json1 = json1.getJSONObject("parameters");
			sSource = json1.getString("content");
		} catch(JSONException e) {
			e.printStackTrace();
			return;
		}

		htmlCleaner = new HtmlCleaner();
		CleanerProperties props = htmlCleaner.getProperties();
		
		props.setAdvancedXmlEscape(true);
		props.setTransResCharsToNCR(true);

		TagNode root;
		root = htmlCleaner.clean(sSource);
		Object[] nodes;
		try {
			nodes = root.evaluateXPath(Constants.XPATH_SCORERS);
		} catch (XPatherException e1) {
			e1.printStackTrace();
			return;
		}

		// Fewer than five matched nodes means not even one player, so no file is written.
		if(nodes.length/5 <= 0) return;

		BufferedWriter outFile = null;
		
		try {
			outFile = new BufferedWriter(
					new OutputStreamWriter(
							new FileOutputStream(szDir + "/" + Constants.SCORERS + ".new"),
							Constants.ENCODING_SCORERS),4096);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		String s1[] = new String[5];
		String s;
		String sScorers = "";
		String sGoals = "";
						
		try {
			for(int i=0; i<nodes.length/5; i++) {
				// Of each group of five nodes only the first three are used: name, team and goals.
				for(int j=0; j<3; j++) {
					s = ((TagNode)nodes[i*5+j]).getText().toString();
					if(j == 0){
						// long names: drop leading words, cut if a single word is still too long
						if(s.length() > MAX_NAME_LEN){
							int k;
							// Example: "Ab Cdefghijklmnopqrstu" (22 chars) loses "Ab " to give 19
							// chars, then no space is left, so it is cut to its first 18
							// characters.
							do {
								k = s.indexOf(' ');
								if(k<=0) break;
								s = s.substring(k+1);
							} while(s.length() > MAX_NAME_LEN);
							if(k <= 0)s = s.substring(0, MAX_NAME_LEN);
						}
					}
					s1[j] = s;
				}
				// Consecutive players with the same goal count are joined on one line; the line is
				// written when the count changes. Rows (A,X,10),(B,Y,10),(C,Z,9) give "10!A!X!B!Y"
				// and "9!C!Z". The first row never writes because sScorers is still empty.
				if(sGoals.compareTo(s1[2])!=0){
					if(sScorers!=""){ 
						outFile.write(sGoals + sScorers+"\n");
						sScorers = "";
					}
					sGoals=s1[2];
				}
				sScorers+="!"+Constants.fixScorerName(s1[0])+"!"+Constants.fixTeamName(s1[1]);
			}
			// The last group is still pending after the loop and is written here.
			if(sScorers!=""){ 
				outFile.write(sGoals + sScorers+"\n");
			}
			outFile.close();	
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The finished file replaces the cached one by rename only after it is fully written and
		// closed.
		synchronized(syncScorers) {
			File src = new File(szDir + "/" + Constants.SCORERS + ".new");
			File dest = new File(szDir + "/" + Constants.SCORERS + ".dat");
			src.renameTo(dest);
		}
	}
	
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	     inflater.inflate(R.menu.scorers, menu);
	     super.onCreateOptionsMenu(menu, inflater);
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	         case R.id.refresh:
	     		// A cancelable dialog covers a manual refresh, and the title-bar spinner is turned
	     		// off so only one progress indicator shows.
	     		pDialog = ProgressDialog.show(activity, "",getResources().getText(R.string.updating));
	    		pDialog.setCancelable(true);
	    		pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    		activity.setProgressBarIndeterminateVisibility(false);
			    updateScorers = new UpdateScorers();
			    MainActivity.executeAsyncTask(updateScorers);
	 		return true;
	         default:
	             return false;
	     }
	 }

}
