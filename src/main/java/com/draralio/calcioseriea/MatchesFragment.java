/*
 * Shows one Serie A round as a scrollable fixtures table, downloads each round's fixtures to local
 * files, and polls a live-score page to update today's matches in place. onCreateView sets the
 * files directory and starts background tasks. UpdateRoundNumber picks the current round and then
 * runs UpdateMatches, which downloads the displayed round and redraws it. UpdateAllMatches
 * downloads every round that has no local file yet. displayMatches builds the table from a round
 * file, records today's matches in matchToday and posts a one-minute timer that runs UpdateScores.
 * UpdateScores merges results into the shared scores array (guarded by syncScores) and rewrites
 * the recorded score and time views (guarded by syncMatches).
 */
package com.draralio.calcioseriea;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class MatchesFragment extends Fragment {

	/**
	 * Caps how many of today's matches get live updates; further matches of the day are still
	 * drawn but never refreshed.
	 */
	private static final int MAX_MATCHES = 10;
	/**
	 * Round being shown; static, so it survives new fragment instances. swipe and
	 * UpdateRoundNumber change it, and UpdateMatches downloads whatever it holds when it runs.
	 */
	public static int       iDisplayedRound = Constants.getCurrentRound();
	/**
	 * Non-null only while a refresh started from the menu is running; UpdateMatches checks it to
	 * choose between this dialog and the title-bar spinner.
	 */
	private static ProgressDialog pDialog = null;
	private Activity activity = null;
	ScrollView fixturesView = null;
	private static OpenSite openSite = null;
    private static UpdateRoundNumber updateRoundNumber = null;
	private static UpdateMatches updateMatches = null;
	private static UpdateScores updateScores = null;
	private static UpdateAllMatches updateAllMatches = null;
	/**
	 * The runnable starts an UpdateScores when none is running, then posts itself again after
	 * iDelay while bHasMatch is true and Wi-Fi is up; displayMatches starts it and onStop removes
	 * it.
	 */
	private static Handler hTimer = null;
	private static Runnable runnable = null;
	private static final int iDelay = 60000; // 1 min

	private boolean         bVisible = false;
	private static TeamInfo teamInfo = null;
	/**
	 * Set in UpdateScores.onPreExecute and cleared when it finishes or is cancelled, so timer
	 * ticks never overlap two score downloads.
	 */
	private static boolean  bUpdating = false;
	/**
	 * Written by saveScores as whether any fetched match is not yet "FT"; once false the timer
	 * stops posting itself.
	 */
	private static boolean  bHasMatch = true;
	/**
	 * Only the first iMatches entries are valid. displayMatches writes both under syncMatches and
	 * UpdateScores.onPostExecute reads them under the same lock.
	 */
	private static MatchToday[] matchToday = null;
	private static int      iMatches = 0;
	private static Object   syncMatches = new Object();

	/**
	 * The date fields below are shared between the displayMatches loop and its posted scroll
	 * runnable. lineMonth counts months from the current year, so next January is 13.
	 */
	static int lastMatchDay = 0;
	static int displayedYear = 0;
	static int currentDay = 0;
	static int currentMonth = 0;
	static int currentYear = 0;
	static int lineMonth = 0;
	/**
	 * Parallel arrays for translate: TIMES[i] is replaced by the string resource TIME_IDS[i].
	 */
	static final String[] TIMES = { "FT", "HT" };
	static final int[] TIME_IDS = { R.string.trans_ft, R.string.trans_ht };
	/**
	 * Header row of the first date that is today or later; the scroll runnable brings it to the
	 * top.
	 */
	TableRow currentDateRow = null;
	private static Object syncScores = new Object();
	/**
	 * Merged live scores; every read and write holds syncScores.
	 */
	private static Score[] scores = null;
	/**
	 * Files directory set in onCreateView; the static saveMatches builds its paths from it, so it
	 * must be set before any download task runs.
	 */
	private static String szDir = null;
	
	/**
	 * Links one of today's matches to its score and info views so live updates can edit them
	 * without rebuilding the table; sInfo is the venue shown after the time.
	 */
	private class MatchToday
	{
		MatchToday(String s1, String s2, TextView sc, TextView t, String i)
		{
			sTeam1 = s1;
			sTeam2 = s2;
			score = sc;
			time = t;
			sInfo = i;
		}
		String sTeam1, sTeam2, sInfo;
		TextView score, time;
	}

	/**
	 * Returns the superclass view; the fixtures are drawn into the activity's realtabcontent frame
	 * by displayMatches. szDir is set before any task starts because saveMatches needs it. The
	 * timer runnable is only created here and first posted by displayMatches.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		if (activity != null) {
			try {
				setHasOptionsMenu(true);
				teamInfo = new TeamInfo(activity);
				szDir = activity.getFilesDir().toString();
				iDisplayedRound = Constants.getCurrentRound();
				openSite = new OpenSite();
				MainActivity.executeAsyncTask(openSite);
                updateRoundNumber = new UpdateRoundNumber();
                MainActivity.executeAsyncTask(updateRoundNumber);
				// Reset so the timer keeps posting itself until a score fetch reports that no
				// match is pending.
				bHasMatch = true;
				hTimer = new Handler();
				runnable = new Runnable() {
					public void run() {
						if (! bUpdating) {
							updateScores = new UpdateScores(activity, false);
							MainActivity.executeAsyncTask(updateScores);
						}
						if (bHasMatch && isOnline())
							hTimer.postDelayed(this, iDelay);
					}
				};
				updateAllMatches = new UpdateAllMatches();
				MainActivity.executeAsyncTask(updateAllMatches);
			} catch(NullPointerException e) {
				e.printStackTrace();
			}
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * bVisible must be set first, because displayMatches does nothing while it is false.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (activity != null) {
			bVisible = true;
			try {
				displayMatches();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops polling; with bVisible false, tasks that finish later neither redraw nor touch the
	 * views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (activity != null) {
			bVisible = false;
			hTimer.removeCallbacks(runnable);
		}
	}

	/**
	 * Each round file line yields three table rows: team names, logos with the score, and time
	 * with venue. A header row spanning all three columns starts every new date. Shading
	 * alternates per match, not per row.
	 */
	public void displayMatches() throws FileNotFoundException {
		String currentMatch = null;
		BufferedReader input = null;
		String currentDate = "";
		final boolean bLandscape = false;
		final int iTextSize = MainActivity.iTextSize;
		Boolean bToday = false;
		MatchToday [] m = new MatchToday[MAX_MATCHES];
		int iM = 0;
		
		if (bVisible) {
			final Calendar today = Calendar.getInstance();
			currentDay = today.get(Calendar.DAY_OF_MONTH);
			currentMonth = today.get(Calendar.MONTH) + 1;
			currentYear = today.get(Calendar.YEAR);
			lineMonth = 0;

			int iRound = iDisplayedRound;
			// Lookup order: bundled finished-round asset, then the downloaded file in the files
			// directory, then the bundled asset with the plain name. If all three fail the method
			// returns and the screen is left as it was.
			try {
				input = new BufferedReader(new InputStreamReader(
						activity.getAssets().open(Constants.MATCHES_DONE+iRound+".dat"),Constants.ENCODING_MATCHES), 8192);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return;
			} catch (IOException e1) {
				try {
					input = new BufferedReader(new InputStreamReader(
							new FileInputStream(szDir+"/"+Constants.MATCHES+iRound+".dat"),Constants.ENCODING_MATCHES), 8192);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				} catch (FileNotFoundException e) {
					try {
						input = new BufferedReader(new InputStreamReader(
								activity.getAssets().open(Constants.MATCHES+iRound+".dat"),Constants.ENCODING_MATCHES), 8192);
					} catch (IOException e2) {
						e2.printStackTrace();
						return;
					}
				}
			}
			// Image icon sizes
			final float fImageSize = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, iTextSize * 6/5, getResources().getDisplayMetrics());

			TableLayout table = new TableLayout(activity);
			table.setStretchAllColumns(true);
			try {
				Boolean bLight = true;
				int readIndex = 0;
				currentDateRow = null;
				// Each line is "date, time@home@score@away", as written by saveMatches; lines with
				// fewer than four fields are skipped.
				while ((readIndex == 1) || (currentMatch = input.readLine()) != null) {
					readIndex = 0;
					String [] fields = currentMatch.split("@");
					if (fields.length < 4)
						continue;
					// Dates are parsed in the league's locale and time zone and formatted in the
					// device's, so headers and kickoff hours show local time.
					SimpleDateFormat simpleDate = new SimpleDateFormat(Constants.DATE_FORMAT, new Locale(Constants.LOCALE));
					simpleDate.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE));
					SimpleDateFormat simpleFormat = new SimpleDateFormat(getResources().getString(R.string.date_out_format),Locale.getDefault());
					simpleFormat.setTimeZone(TimeZone.getDefault());
					SimpleDateFormat simpleHour = new SimpleDateFormat("HH:mm",Locale.getDefault());
					simpleHour.setTimeZone(TimeZone.getDefault());
					Date date = null;
					String sDate = " ";
					String sHour = " ";

					// On a parse failure date stays null and sDate and sHour stay " ", so such
					// lines share one header and are never treated as today.
					try {
						date = simpleDate.parse(fields[0]);
						sDate = simpleFormat.format(date);
						sHour = simpleHour.format(date);
					} catch (ParseException e2) {
						e2.printStackTrace();
					} catch (IllegalArgumentException e2) {
						e2.printStackTrace();
					}
					TableRow row = null;
					// A header is added only when the formatted date differs from the previous
					// line's, so matches are grouped by consecutive equal dates. bToday is reset
					// here and then applies to every match under that header.
					if (currentDate.compareTo(sDate) != 0) {
						currentDate = sDate;
						row = new TableRow(activity);
						row.setGravity(Gravity.CENTER_VERTICAL);
						row.setBackgroundColor(0xFFC1C4D2);
						TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
						lp.span = 3;
						lp.column = 0;
						if (! bLandscape)
							lp.height = (int)(3 * fImageSize/2);
						TextView t = teamInfo.getText(sDate, iTextSize, 0xFF0F3861, Gravity.CENTER);
						t.setTypeface(Typeface.DEFAULT_BOLD);
						row.addView(t, lp);
						table.addView(row);
						bLight = true;
						bToday = false;
					}
					if (date != null)
					{
						Calendar matchDay = Calendar.getInstance();
						matchDay.setTime(date);
						// Months of other years count on from this year's: December 2014 is 0 in 2015.
						lineMonth = matchDay.get(Calendar.MONTH)+1+12*(matchDay.get(Calendar.YEAR)-currentYear);
						displayedYear = matchDay.get(Calendar.YEAR);
						// Only header rows can become currentDateRow, and only the first one dated
						// today or later.
						if (lineMonth >= currentMonth) {
							lastMatchDay = matchDay.get(Calendar.DAY_OF_MONTH);
							if ((row != null) && (currentDateRow == null) && (lineMonth > currentMonth || lastMatchDay >= currentDay))
								currentDateRow = row;
							// Counts as today either the same day or, before 2 a.m., the previous
							// day of the same month, so late matches keep getting live updates. At
							// 01:30 on the 15th, a match on the 14th qualifies.
							if ((lineMonth == currentMonth) && (lastMatchDay == currentDay || ((today.get(Calendar.HOUR_OF_DAY) < 2) && (lastMatchDay+1 == currentDay)))) {
								bToday = true;
								if (currentDateRow == null)
									currentDateRow = row;
							}
						} else if ((today.get(Calendar.HOUR_OF_DAY) < 2) && ((lineMonth+1 == currentMonth) && (currentDay == 1) && (lastMatchDay >= 30))) {
							bToday = true;
							if (currentDateRow == null)
								currentDateRow = row;
						}
					}
					String score = null;
					String time = null;
					// Live data is looked up only for today's matches; otherwise, or when no live
					// entry is found, the score comes from the file.
					if (bToday) {
						Score match = findMatch(fields[1], fields[3]);
						if (match != null) {
							score = match.getScore();
							time = match.getTime();
						}
					}
					if (score == null)
						score = fields[2];
					
					TableRow row1 = new TableRow(activity);
					row1.addView(teamInfo.getTeamName(
							Constants.TEAM_NAMES_MATCHES, fields[1], iTextSize));
					row1.addView(teamInfo.getText("",iTextSize * 8/5));
					row1.addView(teamInfo.getTeamName(
							Constants.TEAM_NAMES_MATCHES, fields[3], iTextSize));
					row1.setBackgroundColor((bLight ? 0xFFF2F2F2 : 0xFFD9D9D9));
					table.addView(row1);

					TableRow row2 = new TableRow(activity);
					row2.setGravity(Gravity.CENTER_VERTICAL);
					row2.addView(teamInfo.getTeamImage(Constants.TEAM_NAMES_MATCHES, fields[1], (int)(2*fImageSize)));
					TextView scoreText = teamInfo.getText(score, iTextSize * 2);
					row2.addView(scoreText);
					row2.addView(teamInfo.getTeamImage(Constants.TEAM_NAMES_MATCHES, fields[3], (int)(2*fImageSize)));
					row2.setBackgroundColor((bLight ? 0xFFF2F2F2 : 0xFFD9D9D9 ));
					table.addView(row2);

					TableRow row3 = new TableRow(activity);
					row3.setGravity(Gravity.CENTER_VERTICAL);
					String sVenue = "";
					// Venue comes from the first TEAM_NAMES_MATCHES entry that contains the home
					// name as a substring; it stays empty if none does.
					for (int i=0;i<Constants.TEAM_NAMES_MATCHES.length;i++) {
						if (Constants.TEAM_NAMES_MATCHES[i].contains(fields[1])) {
							sVenue = Constants.TEAM_NAMES_VENUES[i];
							break;
						}
					}
                    // A live time replaces the kickoff hour, but any score other than " - " clears
                    // the hour, so the line shows only the venue. A kept hour gets a separator,
                    // giving text such as "20:45 - " followed by the venue.
                    if (time != null)
                        sHour = convertTime(time);
					if (score.compareTo(" - ") != 0)
						sHour = "";
					if (sHour.length() > 0) {
						sHour = sHour + " - ";
					}
					TextView info = teamInfo.getText(sHour+sVenue, iTextSize*95/100);
					TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
					lp.span = 3;
					lp.column = 0;
					row3.addView(info, lp);
					row3.setBackgroundColor((bLight ? 0xFFF2F2F2 : 0xFFD9D9D9 ));
					table.addView(row3);
					// Only the first MAX_MATCHES matches of today are registered for live updates.
					if (bToday && iM < MAX_MATCHES) {
						m[iM] = new MatchToday(fields[1], fields[3], scoreText, info, sVenue);
						iM++;
					}
					bLight = ! bLight;
				}
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// When no match today was found, the previously stored list and count are left
			// unchanged.
			if (iM > 0) {
				synchronized(syncMatches) {
					matchToday = m;
					iMatches = iM;
				}
			}
			// Replaces everything in the activity's tab content frame with the round title above
			// the scrollable table.
			FrameLayout fl = (FrameLayout) activity.findViewById(R.id.realtabcontent);
			fl.removeAllViews();
			TextView tv = teamInfo.getText(Constants.getFixturesTitle(activity,iRound), iTextSize, 0xFFFFFFFF, Gravity.CENTER);
			fixturesView = new ScrollView(activity);
			fixturesView.addView(table);

			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(tv);
			ll.addView(fixturesView);
			fl.addView(ll);
			fl.invalidate();
			// Posted so it runs after layout, when getTop returns a real offset. The view scrolls
			// to the header of today or the next date. If the last date read is before today it
			// scrolls to the bottom; otherwise it goes to the top.
			fixturesView.post(new Runnable() { 
				public void run() { 
					if (currentDateRow != null) {
						fixturesView.scrollTo(0, currentDateRow.getTop());
					} else if (currentYear > displayedYear || (currentYear == displayedYear && (currentMonth >lineMonth || (currentMonth == lineMonth && currentDay > lastMatchDay))))
							fixturesView.fullScroll(View.FOCUS_DOWN);
						else
							fixturesView.scrollTo(0, 0);
				} 
			});
			// Removing before posting keeps at most one pending timer runnable, and a redraw
			// starts a score fetch at once.
			hTimer.removeCallbacks(runnable);
			hTimer.post(runnable);
		}
	}

	/**
	 * Downloads one round's page, cleans the HTML and selects match nodes with XPath. Each node's
	 * text is split into trimmed lines, where index 2 is the date, 3 the home team, 4 the time or
	 * score and 5 the away team. Runs on background threads.
	 */
	public static void saveMatches(int iRound) {
		String sTime = null;
		String sScore = null;
		Object [] node_matches = null;

		HtmlCleaner htmlCleaner = new HtmlCleaner();
	    URL url;
		try {
			url = new URL(Constants.getMatchesURL(iRound));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}
		TagNode root;
		try {
	        HttpURLConnection urlConnection;
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setUseCaches(true);
	        try {
	            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				root = htmlCleaner.clean(in, Constants.ENCODING_MATCHES);
		        try {

					node_matches = root.evaluateXPath(Constants.XPATH_MATCHES);
				} catch (XPatherException e) {
					e.printStackTrace();
					return;
				}
	        } finally {
	            urlConnection.disconnect();
	        }
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// An empty result leaves any existing round file untouched.
		if (node_matches.length == 0)
		{
			// no match: nothing to save
			return;
		}
		BufferedWriter outFile = null;
		try {
			// Output goes to a ".new" file; the ".dat" file is replaced by renaming only after
			// every line is written and the file is closed.
			outFile = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(szDir+"/"+Constants.MATCHES+iRound+".new"), Constants.ENCODING_MATCHES), 4096);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			for (int i=0; i < node_matches.length; i++) {
				String[] parts = ((TagNode) node_matches[i]).getText().toString().split("\\s*\n");

				for (int j=0; j < parts.length; j++) {
					parts[j] = parts[j].trim();
				}
				if (parts.length >= 6)
				{
					sTime = parts[4];
					sScore = " - ";
					String sDate = "01/01/2014";
					// A field without a colon is a score: "-" becomes " - ", other values are
					// stored as they are, and the time is set to 15:00. Otherwise spaces around
					// the colon are removed, so "20 : 45" becomes "20:45".
					if (sTime.indexOf(':') == -1) {
						sScore = sTime;
						if (sScore.compareTo("-") == 0) {
							sScore = " - ";
						}
						sTime = "15:00";
					} else {
						sTime = sTime.replace(" : ", ":");
					}
					try {
						// A two-digit year is widened: "dd/mm/yy" becomes "dd/mm/20yy". A string
						// shorter than eight characters leaves the default date.
						sDate = parts[2].substring(0,6)+"20"+parts[2].substring(6,8);
					} catch (StringIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					// Same "date, time@home@score@away" layout that displayMatches splits on "@".
					outFile.write(sDate+", "+sTime+"@"+
							parts[3]+"@"+
							sScore+"@"+
							parts[5]+"\n");
				}
			}
			outFile.close();
			File updatedFile = new File(
					szDir+"/"+Constants.MATCHES+iRound+".new");
			File currentFile = new File(szDir+"/"+Constants.MATCHES+iRound+".dat");
			updatedFile.renameTo(currentFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Minute strings with an apostrophe can be shown relative to the half when convert_timing is
	 * set. The regex removes apostrophes, commas and plus signs, so "67'" becomes 67 and yields
	 * "22' " plus second_time, while "45'+" keeps its suffix as "45'+ " plus first_time.
	 * Unparsable minutes and other strings fall back to the input or to the FT/HT translation.
	 */
	private String convertTime(String time) {
		String sHour;
		final int quote = time.indexOf('\'');
		if (quote > 0) {
			if (getResources().getBoolean(R.bool.convert_timing)) {
				String suffix = "'";
				if (time.indexOf('+') > 0) {
					suffix = suffix + '+';
				}
				String minutes = time.replaceAll("[\\',\\+]", "");
				try {
					int n = Integer.parseInt(minutes);
					if (n <= 45)
						sHour = n+suffix+" "+getResources().getString(R.string.first_time);
					else
						sHour = (n-45)+suffix+" "+getResources().getString(R.string.second_time);
				} catch (NumberFormatException e) {
					sHour = time;
				}
			} else
				sHour = time;
		} else {
			sHour = translate(time, TIMES, TIME_IDS);
		}
		return sHour;
	}

	/**
	 * Returns the localised string for an exact table match, such as "HT" to trans_ht; any other
	 * input comes back unchanged.
	 */
	private String translate(String origin, final String[] table, final int[] ids) {
		for (int i=0;i<table.length;i++) {
			if (table[i].compareTo(origin) == 0) {
				origin = getResources().getString(ids[i]);
				break;
			}
		}
		return origin;
	}

	/**
	 * One live-score entry. A time without 'T' or ':' is a minute count and gets an apostrophe, so
	 * "67" becomes "67'", while "FT", "HT" and "20:45" stay. The first dash in the score is
	 * padded, so "2-1" becomes "2 - 1" and "-" becomes " - ".
	 */
	public class Score {
		private String firstTeam;
		private String secondTeam;
		private String score;
		private String time;

		public Score(String t, String ft, String st, String s)
		{
			if (t != null) {
				if ((t.indexOf('T') < 0) && (t.indexOf(':') < 0))
					t += "'";
			}
			time = t;
			firstTeam = ft;
			secondTeam = st;
			score = s.replaceFirst("-", " - ");
		}
		/**
		 * Only a started match (score not " - ") can match; the stored names must be substrings of
		 * the given ones. A null field makes it return false.
		 */
		public boolean equal(String ft, String st)
		{	
			try {
				if (score.compareTo(" - ") != 0) {
					if (ft.contains(firstTeam) && st.contains(secondTeam))
						return true;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return false;
		}
		public String getTime()
		{
			return time;
		}
		public String getScore()
		{
			return score;
		}
	}

	/**
	 * Maps fixture names to live-score names through the parallel TEAM_NAMES_MATCHES and
	 * TEAM_NAMES_LIVE_SCORES arrays by substring. Returns null when either team is unknown, no
	 * scores exist yet or nothing matches; otherwise it returns the shared Score object itself.
	 */
	public static Score findMatch(String team1, String team2)
	{
		String t1 = null, t2 = null;
		for (int i=0; i < Constants.TEAM_NAMES_MATCHES.length; i++) {
			if ((t1 == null) && Constants.TEAM_NAMES_MATCHES[i].contains(team1)) {
				t1 = Constants.TEAM_NAMES_LIVE_SCORES[i];
			}
			if ((t2 == null) && Constants.TEAM_NAMES_MATCHES[i].contains(team2)) {
				t2 = Constants.TEAM_NAMES_LIVE_SCORES[i];
			}
			if (t1 != null && t2 != null)
				break;
		}
		synchronized(syncScores) {
			if (scores != null)
			{
				if (t1 != null && t2 != null)
				{
					for (int i=0; i < scores.length; i++)
					{
						if (scores[i].equal(t1, t2))
							return scores[i];
					}
				}
				return null;
			}
		}
		return null;
    }

	/**
	 * Only a Wi-Fi connection counts, so on mobile data the timer stops posting itself after its
	 * next run.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo  mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (mWifi != null && mWifi.isConnectedOrConnecting())
	    	return true;
	    return false;
	}
	@Override  
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  
	{  
	    inflater.inflate(R.menu.matches, menu);  
	    super.onCreateOptionsMenu(menu, inflater);  
	}

	/**
	 * If the round file cannot be opened, a download of the displayed round is started instead,
	 * and it redraws when done.
	 */
	private void refreshDisplay() {
		try {
			displayMatches();
		} catch (FileNotFoundException e) {
			// cannot display: retry updating
			e.printStackTrace();
			updateMatches = new UpdateMatches();
			MainActivity.executeAsyncTask(updateMatches);
		}
	}

    /**
     * Downloads the live-score page, strips tags and splits on "##". Every 43 fields form one
     * match: field 4 is the time, 10 and 11 the teams and 15 the score. With 90 fields there are 2
     * matches, and the leftover 4 are ignored.
     */
    private void saveScores() {
        HttpURLConnection urlConnection;
        StringBuilder sb = new StringBuilder();
        URL url;
        final String URL_MATCHES = "http://www.scorespro.com/soccer/ajaxcontent.php?";
        final String URL_PARAMS = "&country=italy&league=serie-a";

        try {
            url = new URL(URL_MATCHES+URL_PARAMS);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            // Opening a connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(true);
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
                for (String line = buffer.readLine(); line != null; line = buffer.readLine())
                    sb.append(line+"\n");
            } finally {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        final String s [] = sb.toString().replaceAll("<[^>]*>","").split("##");
        int nScores = s.length / 43;
        boolean bPendingMatch = false;
        if (nScores > 0)
        {
            Score [] m = new Score[nScores];
            for (int i=0; i < nScores; i++)
            {
                String time = s[i*43+4];
                m[i] = new Score(time, s[i*43+10], s[i*43+11], s[i*43+15]);
                if (time.compareTo("FT") != 0)
                    bPendingMatch = true;
            }
            // Merge: every existing entry is first marked "FT", then replaced by a new entry with
            // matching team substrings; unmatched new entries are appended. A match missing from
            // the feed keeps its last score but reads as finished.
            synchronized(syncScores) {
				if (scores != null) {
					final int iSize = scores.length;
					Score [] aux = new Score[nScores+iSize];

	            	// Copy old data
					for (int i=0; i < iSize; i++) {
						aux[i] = scores[i];
					}
					// Update all scores to FT
					for (int i=0; i < iSize; i++) {
						aux[i].time = "FT";
					}
					// Update/add new scores
					int iNew = iSize;
					for (int i=0; i < m.length; i++) {
						int j = 0;

						for (j=0; j < scores.length; j++) {
							if (scores[j].firstTeam.contains(m[i].firstTeam) && scores[j].secondTeam.contains(m[i].secondTeam)) {
								// new score for scores[j]
								aux[j] = m[i];
								break;
							}
						}
						if (j >= scores.length) {
							// not found
							aux[iNew] = m[i];
							iNew++;
						}
					}
					scores = new Score[iNew];
					for (int i=0; i < iNew; i++) {
						scores[i] = aux[i];
					}
				} else {
					scores = m;
				}
				// Pending state comes only from this fetch; an empty fetch marks everything "FT"
				// and leaves bHasMatch as it was.
				bHasMatch = bPendingMatch;
			}
        } else {
        	// No current matches
        	synchronized(syncScores) {
        	if (scores != null && scores.length > 0)
        	{
            	for (int i=0; i < scores.length; i++) {
        			scores[i].time = "FT";
        		}
        	}
        	}
        }
    }

	/**
	 * Counts the entries of Constants.DATES (read as ddMMyyyy) that have passed at 03:00 in the
	 * league time zone; the round is one more than that count. It stops at the first future or
	 * unparsable date, so with two passed dates and a future third it returns 3.
	 */
	public int getFinalRoundNumber() {
		int iRound = 1;
		final Calendar today = Calendar.getInstance(TimeZone.getTimeZone(Constants.TIMEZONE));
		Calendar matchDate = Calendar.getInstance(TimeZone.getTimeZone(Constants.TIMEZONE));
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm", new Locale(Constants.LOCALE));
		sdf.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE));
		for (int i=0; i<Constants.DATES.length; i++) {
			boolean bPassed = false;
			try {
				matchDate.setTime(sdf.parse(Constants.DATES[i]+"0300"));
				if (! today.before(matchDate)) {
					bPassed = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (bPassed)
				iRound++;
			else
				break;
		}
		return iRound;
	}

	public int getRoundNumber() {
		return getFinalRoundNumber();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The cancellable dialog makes UpdateMatches skip the title-bar spinner and dismiss the
		// dialog when it finishes.
		case R.id.refresh:
			pDialog = ProgressDialog.show(activity, "", getResources()
					.getText(R.string.updating));
			pDialog.setCancelable(true);
			pDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			activity.setProgressBarIndeterminateVisibility(false);
			updateMatches = new UpdateMatches();
			MainActivity.executeAsyncTask(updateMatches);
			return true;
		// Menu arrows reuse swipe: previous maps to SWIPE_RIGHT and next to SWIPE_LEFT.
		case R.id.previous:
			swipe(SimpleGestureFilter.SWIPE_RIGHT);
			return true;
		case R.id.next:
			swipe(SimpleGestureFilter.SWIPE_LEFT);
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * SWIPE_LEFT moves to the next round and SWIPE_RIGHT to the previous one. Rounds outside 1 to
	 * 38 are ignored and the display stays as it is.
	 */
	public void swipe(int direction) {
		// The displayed round changes only when the new value is in range, and displayMatches
		// reads it from iDisplayedRound.
		int iRound = iDisplayedRound;
		switch (direction) {
		case SimpleGestureFilter.SWIPE_LEFT:
			// move to next match day
			iRound++;
			if (iRound > Constants.LAST_ROUND)
				break;
			iDisplayedRound = iRound;
			try {displayMatches();} catch (FileNotFoundException e) {e.printStackTrace();}
			break;
		case SimpleGestureFilter.SWIPE_RIGHT:
			// move to previous match day
			iRound--;
			if (iRound < Constants.FIRST_ROUND)
				break;
			iDisplayedRound = iRound;
			try { displayMatches();} catch (FileNotFoundException e) {e.printStackTrace();}
			break;
		default:
			// others
			break;
		}
	}

    /**
     * Creates a connection object for a fixed address, waits one millisecond and disconnects; no
     * data is read or returned.
     */
    class OpenSite extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected synchronized Void doInBackground(Void... v) {
            URL url;
            try {
                url = new URL("http://sports-portal.opera.globalsportsmedia.com/b/block.competition_matches?");
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                return null;
            }
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * AsyncTask to update the round number
     */
    class UpdateRoundNumber extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected synchronized Void doInBackground(Void... v) {
            SharedPreferences   sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            int                 iRound = getRoundNumber();
            int                 iCurrentRound = Constants.getCurrentRound();

            if (iRound < iCurrentRound) {
                iRound = iCurrentRound;
            } else if (iRound <= Constants.LAST_ROUND) {
                final SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putInt("cr", iRound);
                edit.commit();
                Constants.setCurrentRound(iRound);
            }
            iDisplayedRound = iRound;
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            updateMatches = new UpdateMatches();
            MainActivity.executeAsyncTask(updateMatches);
        }

        @Override
        protected void onCancelled() {
        }
    }

	/**
	 * AsyncTask to download the matches of the displayed round
	 * and refresh the display afterwards.
	 */
	class UpdateMatches extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			if (pDialog == null) {
				activity.setProgressBarIndeterminateVisibility(true);
			}
		}

		@Override
		protected synchronized Void doInBackground(Void... v) {
			saveMatches(iDisplayedRound);
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			// Dismisses the dialog first, then redraws from the file just written.
			if (pDialog != null) {
				pDialog.dismiss();
				pDialog = null;
			}
			if (activity != null) {
				try {
					displayMatches();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				activity.setProgressBarIndeterminateVisibility(false);
			}
		}

		@Override
		protected void onCancelled() {
			if (pDialog != null) {
				pDialog.dismiss();
				pDialog = null;
			}
		}
	}

	/**
	 * AsyncTask to download the matches of every round
	 * that is not yet available locally.
	 */
	class UpdateAllMatches extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Downloads a round only when neither the bundled finished-round asset nor a downloaded
		 * file exists; the streams are opened just to test for them and then closed.
		 */
		protected void saveAllMatches(int iRound) {
			InputStream in = null;
			FileInputStream file = null;

			try {
				in = activity.getAssets().open(Constants.MATCHES_DONE+iRound+".dat");
			} catch (IOException e) {
				try {
					file = new FileInputStream(szDir+"/"+Constants.MATCHES+iRound+".dat");
				} catch (FileNotFoundException e1) {
					saveMatches(iRound);
				}
			} finally {
				if (file != null) {
					try { file.close();
					} catch (IOException e) {
					}
				}
			}
			if (in != null) {
				try { in.close();
				} catch (IOException e) {
				}
			}
		}

		@Override
		protected synchronized Void doInBackground(Void... v) {
			// Goes from the current round back to the first, then forward to the last; with
			// current round 5 the order is 5, 4, 3, 2, 1, 6, 7 and so on.
			int iCurrentRound = Constants.getCurrentRound();
			for (int i =iCurrentRound; i >= Constants.FIRST_ROUND; i--) {
				saveAllMatches(i);
			}
			for (int i =iCurrentRound+1; i <= Constants.LAST_ROUND; i++) {
				saveAllMatches(i);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
		}

		@Override
		protected void onCancelled() {
		}

	}
	/**
	 * AsyncTask to download the live scores and update
	 * the matches of the day on the display.
	 */
	public class UpdateScores extends AsyncTask<Void, Void, Void> {

		Activity activity = null;
		Boolean bDisplay = false;
		void attach(Activity activity) {
			this.activity = activity;
		}
		void detach() {
			activity = null;
		}
		public UpdateScores(Activity activity, Boolean display) {
			attach(activity);
			bDisplay = display;
		}

		@Override
		protected void onPreExecute() {
			bUpdating = true;
		}

		@Override
		protected synchronized Void doInBackground(Void... v) {
			saveScores();
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			bUpdating = false;
			// Views are touched only while the fragment is visible. The time line becomes the
			// converted time plus the venue. A minute count or half time makes the score pulse
			// with a repeating fade, and any other state stops the pulse.
			if (MatchesFragment.this.bVisible) {
				if (! bDisplay) {
					synchronized(syncMatches) {
						for (int i=0; i < iMatches; i++) {
							Score s = findMatch(matchToday[i].sTeam1, matchToday[i].sTeam2);
							if (s != null) {
								String sTime = s.getTime();
								matchToday[i].time.setText(convertTime(sTime)+" - "+matchToday[i].sInfo);
								matchToday[i].time.invalidate();
								if (sTime.indexOf('\'') > 0 || sTime.contains("HT")) {
									Animation anim = new AlphaAnimation(0.0f, 1.0f);
							        anim.setDuration(2000);
							        anim.setStartOffset(100);
							        anim.setRepeatMode(Animation.REVERSE);
							        anim.setRepeatCount(Animation.INFINITE);
							        matchToday[i].score.startAnimation(anim);
								} else {
							        matchToday[i].score.clearAnimation();
								}
								matchToday[i].score.setText(s.getScore());
								matchToday[i].score.invalidate();
							}
						}
					}
				} else
					refreshDisplay();
			}
		}

		@Override
		protected void onCancelled() {
			bUpdating = false;
		}
	}

}
