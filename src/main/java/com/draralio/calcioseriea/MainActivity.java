/*
 * Hosts the tabbed main screen: it loads banner and interstitial ads, discards cached files when
 * Constants.fileVersion changes, restores a later current round from preferences, and sizes text
 * from the screen width. Each tab change goes through updateTab, which swaps the matching fragment
 * into the realtabcontent frame. Touches feed a SimpleGestureFilter, whose callbacks page match
 * rounds on horizontal swipes and jump to the matches tab on a double tap.
 */
package com.draralio.calcioseriea;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class MainActivity extends FragmentActivity implements SimpleGestureFilter.SimpleGestureListener {

	private static TabHost tHost;
	public static int iTextSize = 11;
	private SimpleGestureFilter detector;
	private AdView adView;
	private InterstitialAd interstitial;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    else
	        asyncTask.execute(params);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(R.string.admob_pub_id));
		adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int iCurrentRound = Constants.getCurrentRound();
		int iVersion = sharedPrefs.getInt("fv", 0);
		// Cached data files from an older file version are discarded.
		if (iVersion != Constants.fileVersion) {
		    File dir = getFilesDir();
		    if(dir != null && dir.isDirectory())
		    {
		        String[] f = dir.list();
		        for(int i=0; i<f.length; i++) {
		            new File(dir, f[i]).delete();
		        }
		    }	
			// Stores the new version and the built-in round, giving the else branch a baseline on
			// the next start; commit writes synchronously.
			SharedPreferences.Editor edit = sharedPrefs.edit();
			edit.putInt("fv", Constants.fileVersion);
			edit.putInt("cr", iCurrentRound);
			edit.commit();
		} else {
			// The round only moves forward: a stored 7 against a built-in 2 sets 7, while a stored
			// 1 leaves 2.
			int iPastRound = sharedPrefs.getInt("cr", iCurrentRound);
			if(iPastRound > iCurrentRound) {
				Constants.setCurrentRound(iPastRound);
			}
		}
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int iWidth = display.getWidth();
		// Starts at 14 and adds one for each width threshold passed: 720 pixels passes 320 and 480
		// for 16, 1080 reaches 17, and anything above 1280 gives 19.
		iTextSize = 14;
		if(iWidth > 320)
			iTextSize++;
		if(iWidth > 480)
			iTextSize++;
		if(iWidth > 720)
			iTextSize++;
		if(iWidth > 1080)
			iTextSize++;
		if(iWidth > 1280)
			iTextSize++;
		detector = new SimpleGestureFilter(this, this, iWidth);
		
		tHost = (TabHost) findViewById(android.R.id.tabhost);
		tHost.setup();

		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateTab(tabId);
			}
		};

		// Registered before the tabs are added, so selecting the first tab during addTab already
		// runs updateTab and shows standings.
		tHost.setOnTabChangedListener(tabChangeListener);
		
		TabSpec tSpecStandings = tHost.newTabSpec("standings");
		tSpecStandings.setIndicator(getResources().getString(R.string.standings));
		tSpecStandings.setContent(new DummyTabContent(getBaseContext()));
		tHost.addTab(tSpecStandings);

		TabSpec tSpecMatches = tHost.newTabSpec("matches");
		tSpecMatches.setIndicator(getResources().getString(R.string.matches));
		tSpecMatches.setContent(new DummyTabContent(getBaseContext()));
		tHost.addTab(tSpecMatches);
		
		if (Constants.HAS_SCORERS) {
			TabSpec tSpecScorers = tHost.newTabSpec("scorers");
			tSpecScorers.setIndicator(getResources().getString(R.string.scorers));
			tSpecScorers.setContent(new DummyTabContent(getBaseContext()));
			tHost.addTab(tSpecScorers);
		}
	}
		
	@Override
	public void	onBackPressed() {
		if (interstitial != null) {
			if (interstitial.isLoaded()) {
				interstitial.show();
			}
		}
		super.onBackPressed();	
	}
	

	@Override
	public void onPause() {
		// The banner follows the activity lifecycle: paused here, resumed after super.onResume,
		// and destroyed before the activity.
		adView.pause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Every touch reaches the gesture filter first; its result is ignored, so views still
		// receive the event.
		detector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	@Override
	public void onSwipe(int direction) {
		// Horizontal swipes page through the match rounds.
		if (direction == SimpleGestureFilter.SWIPE_RIGHT || direction == SimpleGestureFilter.SWIPE_LEFT) {
			tHost = (TabHost) findViewById(android.R.id.tabhost);
			try {
				// getCurrentTabTag can return null, in which case equals throws and the catch
				// below absorbs it.
				if (tHost.getCurrentTabTag().equals("matches")) {
					MatchesFragment matchesFragment = (MatchesFragment) getSupportFragmentManager().findFragmentByTag("matches");
					if (matchesFragment != null) {
						matchesFragment.swipe(direction);
					}
				}
			} catch (NullPointerException e) {				
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDoubleTap() {
		tHost = (TabHost) findViewById(android.R.id.tabhost);
		tHost.setCurrentTabByTag("matches");
		// setCurrentTabByTag fires the listener only when the tab actually changes, so this call
		// rebuilds the matches view even if it was already shown.
		updateTab("matches");
	}

	public void updateTab(String tabId) {
		FragmentManager fm = getSupportFragmentManager();
		// Applies earlier commits first so the lookups below see fragments added by a previous
		// call.
		fm.executePendingTransactions();
		
		StandingsFragment standingsFragment = (StandingsFragment) fm.findFragmentByTag("standings");
		MatchesFragment matchesFragment = (MatchesFragment) fm.findFragmentByTag("matches");
		ScorersFragment scorersFragment = (ScorersFragment) fm.findFragmentByTag("scorers");
		FragmentTransaction ft = fm.beginTransaction();
		// Detaching all three and then attaching one leaves at most one fragment attached;
		// detached ones stay in the manager and are reattached rather than recreated.
		if (standingsFragment != null) {
			ft.detach(standingsFragment);
		}
		if (matchesFragment != null) {
			ft.detach(matchesFragment);
		}
		if (scorersFragment != null) {
			ft.detach(scorersFragment);
		}
		
		FrameLayout fl = (FrameLayout) findViewById(R.id.realtabcontent);
		if (fl.getChildCount() > 0) {
			fl.removeAllViews();
		}
		
		if (tabId.equalsIgnoreCase("standings")) {
			if (standingsFragment == null) {
				ft.add(R.id.realtabcontent, new StandingsFragment(), "standings");
			} else {
				ft.attach(standingsFragment);
			}
		} else if (tabId.equalsIgnoreCase("matches")) {
			if (matchesFragment == null) {
				ft.add(R.id.realtabcontent, new MatchesFragment(), "matches");
			} else {
				ft.attach(matchesFragment);
			}
		} else {
			if (scorersFragment == null) {
				ft.add(R.id.realtabcontent, new ScorersFragment(), "scorers");
			} else {
				ft.attach(scorersFragment);
			}
				
		}
		// Allows the commit after state was saved without an exception, at the risk of this change
		// being lost on restore.
		ft.commitAllowingStateLoss();
	}	
}
