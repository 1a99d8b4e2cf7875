/*
 * Shows the league standings table from a locally cached file that is refreshed by downloading and
 * parsing a web page. On start, DisplayStandings draws the cached data and UpdateStandings fetches
 * fresh data in the background, then triggers another DisplayStandings. updateStandings writes
 * each team as one "@"-separated line to a ".new" file and renames it to ".dat" under
 * syncStandings, the lock also given to every DisplayStandings. The static pDialog, set only by
 * the refresh menu, selects a dialog or the title-bar spinner as the progress indicator.
 */
package com.draralio.calcioseriea;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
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

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class StandingsFragment extends Fragment {

	private static TeamInfo teamInfo;
	private static Object syncStandings = new Object();
	/**
	 * Column headings from resources, one cell each after the club heading.
	 */
	private static String [] header = null;
	private static ProgressDialog pDialog = null;
	private static UpdateStandings updateStandings = null;
	private Activity activity;
	/**
	 * Guards displayStandings so nothing is drawn after onStop.
	 */
	private boolean bVisible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		activity=getActivity(); 
	    setHasOptionsMenu (true);
		teamInfo = new TeamInfo(activity);
		header = activity.getResources().getStringArray(R.array.header);
		setRetainInstance (true);
	    return super.onCreateView(inflater, container, savedInstanceState);
	}
	
    @Override
    public void onStart() {
        super.onStart();
    	bVisible = true;
	    // Cached standings appear immediately while the update runs.
	    MainActivity.executeAsyncTask(new DisplayStandings(activity, Constants.STANDINGS, syncStandings, Constants.ENCODING_STANDINGS));
	    updateStandings = new UpdateStandings();
	    MainActivity.executeAsyncTask(updateStandings);
    }

    @Override
    public void onStop() {
      super.onStop();
      bVisible = false;
    }
    
	class DisplayStandings extends ReadFile {

		public DisplayStandings(Activity activity, String szFileName, Object syncObject, String szCharset) {
			super(activity, szFileName, syncObject, szCharset);
		}

		@Override
		protected void onPostExecute(Void result) {
			displayStandings(infoList);
		}
	}

	/**
	 * Builds a header row, one row per stored team line with at least 10 fields, and a closing row
	 * of abbreviations. Stored fields are position, team, five values, goals for, goals against,
	 * difference and one trailing value; the trailing value is moved to third place before
	 * display. Columns one to six use the full text size and the last three (goals for, against,
	 * difference) use 90 percent.
	 */
	public void displayStandings(ArrayList<String> infoList) {
		float fImageSize;
		TextView t;
		int iTextSize = MainActivity.iTextSize;
		
		if(bVisible) {
			boolean bLandscape;
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				bLandscape = true;
			else bLandscape = false;
			
			// Landscape text is 10 percent larger, e.g. 20 becomes 22, giving a 26 dip badge
			// through the 6/5 factor below.
			if(bLandscape)iTextSize = iTextSize * 11 / 10;
			
			fImageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , 
					iTextSize * 6 / 5,		 
					getResources().getDisplayMetrics() );
			
			TableLayout table = new TableLayout(activity);
			table.setStretchAllColumns(true);
			TableRow row = new TableRow(activity);
			
			row.setGravity(Gravity.CENTER_VERTICAL);
			 
			t = new TextView(activity);
			t.setText("");
			row.addView(t);
			t = teamInfo.getText(getResources().getString(R.string.club), iTextSize , 0xFF0F3861 , Gravity.CENTER);
			t.setGravity(Gravity.LEFT);
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			// Club heading spans two columns so it covers both badge and team name.
			lp.span = 2;
			lp.column = 0;
			row.addView(t, lp);
			for(int i=0; i<header.length; i++) row.addView(
						teamInfo.getText(header[i], iTextSize*9/10 , 0xFF0F3861 , Gravity.CENTER));

			row.setBackgroundColor(0xFFC1C4D2);
			table.addView(row);
			Boolean bLight = true;
			int j,k;
			for(String s : infoList) {
				if(s==null) break;
				String s1[] = s.split("@");
				if(s1.length >= 10){
					row = new TableRow(activity); 
					row.setGravity(Gravity.CENTER_VERTICAL);

					// Position is right-aligned with a trailing space to keep it apart from the
					// badge.
					t = teamInfo.getText(s1[0]+" ", iTextSize*95/100);
					t.setGravity(Gravity.RIGHT);
					row.addView(t);
					row.addView(teamInfo.getTeamImage(Constants.TEAM_NAMES_STANDINGS,s1[1],(int)fImageSize));
					// move the last field to position 2
					s=s1[9];
					// Shift indexes 2..8 right by one so order becomes team, s1[9], then the
					// former 2..8.
					for(k=9; k>2; --k) s1[k]=s1[k-1];
					s1[2]=s;
					for(j=1; j<10; j++) {
						if(j==1){
							t = teamInfo.getTeamName(Constants.TEAM_NAMES_STANDINGS, s1[j] , iTextSize);
							t.setGravity(Gravity.LEFT);
						}
						else t = teamInfo.getText(s1[j], j<7? iTextSize:iTextSize*9/10);
						row.addView(t);
					}
					if(bLight){ row.setBackgroundColor(0xFFF2F2F2); bLight=false;}
					else { row.setBackgroundColor(0xFFD9D9D9); bLight=true; }
					table.addView(row);
				}
			}
			row = new TableRow(activity); 
			row.setGravity(Gravity.CENTER_VERTICAL);
			
			t = new TextView(activity);
			t.setTextSize(TypedValue.COMPLEX_UNIT_DIP , iTextSize*9/10);
			t.setText(R.string.abbreviations);
			t.setTextColor(0xFF0F3861 );
			lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			// Spans all eleven columns: position, badge and the nine value cells.
			lp.span = 11;
			lp.column = 0;

			row.addView(t, lp);
			row.setBackgroundColor(0xFFC1C4D2);
			table.addView(row);
			
			ScrollView sv1 = new ScrollView(activity);
			sv1.addView(table);
			
			FrameLayout fl = (FrameLayout)activity.findViewById(R.id.realtabcontent);
			fl.removeAllViews();
			fl.addView(sv1);
			fl.invalidate();
		}
	
	}
	
	
	/*
	 * updates standings on a background thread
	 */
	
	class UpdateStandings extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			// Spinner shows only for the automatic update; a manual refresh uses the dialog.
			if(pDialog == null){
				activity.setProgressBarIndeterminateVisibility(true);
			}
		}

		@Override
		protected synchronized Void doInBackground(Void... v) {
			updateStandings();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(pDialog != null){
				pDialog.dismiss();
				pDialog = null;
			}
			if(activity!=null){
				// Redraw from the freshly renamed file.
				MainActivity.executeAsyncTask(new DisplayStandings(activity, Constants.STANDINGS, syncStandings, Constants.ENCODING_STANDINGS));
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
	 * Runs on the background thread: downloads the standings page, cleans the HTML in
	 * ENCODING_STANDINGS and selects cells with XPATH_STANDINGS. Cells are read nine per team and
	 * the first eight are kept; any failure returns early and keeps the old file.
	 */
	public void updateStandings() {
		HtmlCleaner htmlCleaner = new HtmlCleaner();
		URL url = null;
		try {
			url = new URL(Constants.getStandingsURL());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}
		TagNode root;
		try {	
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setUseCaches(true); 
			try {
			    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			    root = htmlCleaner.clean(in, Constants.ENCODING_STANDINGS);
			  }
			  finally {
			    urlConnection.disconnect();
			  }
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		Object[] nodes;
		try {
			nodes = root.evaluateXPath(Constants.XPATH_STANDINGS);
		} catch (XPatherException e1) {
			e1.printStackTrace();
			return;
		}

		if(nodes.length<=0) return;

		File fileDir = activity.getFilesDir();
		// With no files directory the path starts at "/" only.
		String szDir = ""; if(fileDir != null)szDir = fileDir.toString();
		
		BufferedWriter outFile = null;
		try {
			outFile = new BufferedWriter(
					new OutputStreamWriter(
							new FileOutputStream(szDir + "/" + Constants.STANDINGS + ".new"),
							Constants.ENCODING_STANDINGS),4096);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		int j;
		String s,s1,s3[];
		int iDiff;
		
		try {
			for(int i=0; i<nodes.length/9; i++) {
				s1="";
				for(j=0; j<8; j++) {
					s = ((TagNode)nodes[i*9+j]).getText().toString();
					if(j==0) s1=s;
					else if(j==6) {
						// goals "for:against" split into both values and their difference
						s3 = s.split(":");
						iDiff=0;
						String sGoalsFor="0",sGoalsAgainst="0";
						if(s3.length > 1){
							try {  
								sGoalsFor=s3[0]; sGoalsAgainst=s3[1];
								iDiff = Integer.parseInt(s3[0]) - Integer.parseInt(s3[1]); 
							} catch(NumberFormatException nfe) {  
								nfe.printStackTrace();
							}
						}
						s1+="@"+sGoalsFor+"@"+sGoalsAgainst+"@"+iDiff;
					}
					else s1+="@"+s;
				}
				// Each team line ends with a newline so the reader gets one team per entry.
				outFile.write(s1 +"\n");
			}
			outFile.close();	
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Rename happens under the shared lock only after the new file is fully written and
		// closed.
		synchronized(syncStandings) {
			File src = new File(szDir + "/" + Constants.STANDINGS + ".new");
			File dest = new File(szDir + "/" + Constants.STANDINGS + ".dat");
			src.renameTo(dest);
		}
	}
	
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	     inflater.inflate(R.menu.standings, menu);
	     super.onCreateOptionsMenu(menu, inflater);
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	         case R.id.refresh:
	     		// Manual refresh shows a cancelable transparent dialog and hides the title-bar
	     		// spinner before starting a new update task.
	     		pDialog = ProgressDialog.show(activity, "",getResources().getText(R.string.updating));
	    		pDialog.setCancelable(true);
	    		pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    		activity.setProgressBarIndeterminateVisibility(false);
			    updateStandings = new UpdateStandings();
			    MainActivity.executeAsyncTask(updateStandings);
	 		return true;
	         default:
	             return false;
	     }
	 }
}
