/*
 * Checks MainActivity under Robolectric against the season site that AppTestBase starts. It covers
 * the tabs and layout after start, touches dispatched to the activity as double taps and swipes
 * between rounds, and how onCreate treats the saved "fv" and "cr" preferences and a leftover
 * s13.dat.
 */
package com.draralio.calcioseriea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.TabHost;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsTheTabsWithStandingsFirst() throws InterruptedException {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		for (String szTag : new String[] { "standings", "matches", "scorers" })
			assertNotNull(szTag, shadowOf(tabHost).getSpecByTag(szTag));
		tabHost.setCurrentTab(0);
		Start.settle();
		assertEquals("standings", tabHost.getCurrentTabTag());
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("standings");
		assertTrue(fragment.isAdded());
		assertEquals(R.id.realtabcontent, fragment.getId());
		assertEquals(14, MainActivity.iTextSize);
		// DummyTabContent views have no size, so a height above zero means realtabcontent itself
		// got room in the layout.
		assertTrue(activity.findViewById(R.id.realtabcontent).getHeight() > 0);
	}

	private void touch(int iAction, long lDown, long lTime, float x) {
		// Each event sits at y 200, so only x and the times shape the gesture.
		activity.dispatchTouchEvent(MotionEvent.obtain(lDown, lTime, iAction, x, 200, 0));
	}

	/**
	 * Sends down, a move to the midpoint and up over 40 ms; 50 to 250 is a 200 px rightward fling,
	 * which is the previous page.
	 */
	private void swipe(float fromX, float toX) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t, fromX);
		touch(MotionEvent.ACTION_MOVE, t, t + 20, (fromX + toX) / 2);
		touch(MotionEvent.ACTION_UP, t, t + 40, toX);
		Start.settle();
	}

	@Test
	public void doubleTapOpensMatchesOnceAndSwipesMoveBetweenRounds() throws Exception {
		writeSeason("match 37|23/05/2015 20:45|JUV|NAP|12 H Aldo", "match 38|30/05/2015 20:45|INT|ROM");
		open("standings");
		long t = SystemClock.uptimeMillis();
		// Two down-up pairs 100 ms apart at one x form a double tap, which is expected to open
		// matches on round 38.
		touch(MotionEvent.ACTION_DOWN, t, t, 100);
		touch(MotionEvent.ACTION_UP, t, t + 30, 100);
		touch(MotionEvent.ACTION_DOWN, t + 100, t + 100, 100);
		touch(MotionEvent.ACTION_UP, t + 100, t + 130, 100);
		Start.settle();
		assertEquals("matches", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertEquals(3, shadowOf(activity).getOptionsMenu().size());
		assertEquals("Round 38", Start.screen(activity).get(0));

		swipe(50, 250);
		assertEquals("Round 37", Start.screen(activity).get(0));
		swipe(250, 50);
		assertEquals("Round 38", Start.screen(activity).get(0));
		swipe(250, 50);
		assertEquals("Round 38", Start.screen(activity).get(0));
		// A 10 px move falls short of a fifth of the screen width and is ignored.
		swipe(150, 140);
		assertEquals("Round 38", Start.screen(activity).get(0));
	}

	@Test
	public void savedFileVersionAndRoundRules() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		File stale = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s13.dat");
		stale.createNewFile();
		Constants.setCurrentRound(2);
		// An "fv" one below Constants.fileVersion is expected to delete s13.dat and reset "cr"
		// from 20 to the current round, 2.
		prefs.edit().putInt("fv", Constants.fileVersion - 1).putInt("cr", 20).commit();
		Robolectric.buildActivity(MainActivity.class).create();
		assertFalse(stale.exists());
		assertEquals(2, prefs.getInt("cr", 0));
		assertEquals(2, Constants.getCurrentRound());

		// After that create, a saved "cr" below the current round (1 against 2) is ignored, and
		// one above it (20) is taken while s13.dat stays.
		prefs.edit().putInt("cr", 1).commit();
		Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(2, Constants.getCurrentRound());

		prefs.edit().putInt("cr", 20).commit();
		stale.createNewFile();
		Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(20, Constants.getCurrentRound());
		assertTrue(stale.exists());
	}
}
