// The start on this machine: runs the app under Robolectric, its host here, against the stand-in
// league site, opens each tab as a user's tap would and prints what it shows, a line a table row.
package com.draralio.calcioseriea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubsite.LeagueSite;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) throws Exception {
		LeagueSite site = new LeagueSite(new File(System.getProperty("site.data", "stubs/site/season.txt")), 0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		site.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void open() throws InterruptedException {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		for (String szTag : new String[] { "standings", "matches", "scorers" }) {
			System.out.println("== " + szTag);
			for (String szLine : tap(activity, szTag))
				System.out.println(szLine);
		}
	}

	/** Taps a tab as a user would, waits for its tasks and gives what it shows. */
	public static List<String> tap(Activity activity, String szTag) throws InterruptedException {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(szTag);
		settle();
		return screen(activity);
	}

	/**
	 * Waits until the app's background tasks are done and the main looper has nothing due, seen
	 * three times in a row.
	 */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int iQuiet = 0; iQuiet < 3; ) {
			looper.idle();
			Thread.sleep(20);
			iQuiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && looper.isIdle() ? iQuiet + 1 : 0;
		}
	}

	/**
	 * The text of the view on top of realtabcontent: a line a table row, its texts joined by " | ",
	 * and a line for any other text.
	 */
	public static List<String> screen(Activity activity) {
		FrameLayout fl = (FrameLayout) activity.findViewById(R.id.realtabcontent);
		List<String> lines = new ArrayList<String>();
		if (fl.getChildCount() > 0)
			addLines(fl.getChildAt(fl.getChildCount() - 1), lines);
		return lines;
	}

	private static void addLines(View view, List<String> lines) {
		if (view instanceof TableRow) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ((TableRow) view).getChildCount(); i++) {
				View cell = ((TableRow) view).getChildAt(i);
				String szText = cell instanceof TextView ? ((TextView) cell).getText().toString().trim() : "";
				if (szText.length() > 0)
					sb.append(sb.length() > 0 ? " | " : "").append(szText);
			}
			lines.add(sb.toString());
		} else if (view instanceof TextView) {
			lines.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				addLines(((ViewGroup) view).getChildAt(i), lines);
		}
	}
}
