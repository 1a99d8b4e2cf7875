/*
 * Checks the matches tab under Robolectric: the round shown, the .dat files saved for rounds, live
 * scores merged into the round, how often the live feed is fetched, and the round-number rules.
 * Some tests write season lines for LeagueSite to turn into pages; others serve fixed pages by
 * host, built with match, page and live below.
 */
package com.draralio.calcioseriea;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MatchesFragmentTest extends AppTestBase {

	private MatchesFragment fragment() {
		return (MatchesFragment) activity.getSupportFragmentManager().findFragmentByTag("matches");
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Test
	public void matchesShowTheRoundAndStoreTheOtherRounds() throws Exception {
		// In CET the 2015 matches are over and the other round 38 match kicks off in two days, so
		// round 38 is shown and saved in "cr", and round 37 is expected in m13_37.dat.
		TimeZone.setDefault(TimeZone.getTimeZone("CET"));
		String szKickOff = kickOff(2 * 24 * 60);
		writeSeason("match 37|23/05/2015 20:45|JUV|NAP|12 H Aldo", "match 38|30/05/2015 20:45|INT|ROM|5 A Bruno; 80 H Carlo",
				"match 38|" + szKickOff + "|JUV|NAP");
		List<String> lines = open("matches");
		String szDay = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault())
				.format(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(szKickOff));
		// Names on the matches page, Internazionale and AS Roma, show in short form; the unplayed
		// match shows "-" and its kick-off time.
		assertEquals(asList("Round 38", "Saturday 30 May 2015", "Inter | Roma", "1 - 1", "Stadio Giuseppe Meazza, Milano",
				szDay, "Juventus | Napoli", "-", szKickOff.substring(11) + " - Juventus Stadium, Torino"), lines);
		assertEquals(38, prefs().getInt("cr", 0));
		assertEquals(asList("23/05/2015, 15:00@Juventus@1 - 0@Napoli"),
				Files.readAllLines(new File(activity.getFilesDir(), "m13_37.dat").toPath()));
	}

	@Test
	public void liveScoreOfAMatchInPlay() throws Exception {
		// Near noon on the device, a kick-off 30 minutes back falls on the same day at any hour;
		// the 70th-minute away goal is not yet counted, so the score is 1 - 0.
		noonTimeZone();
		writeSeason("match 38|" + kickOff(-30) + "|JUV|NAP|3 H Aldo; 70 A Bruno");
		List<String> lines = open("matches");
		assertEquals("1 - 0", lines.get(3));
		assertTrue(lines.get(4), lines.get(4).matches("3[01]' 1st half - Juventus Stadium, Torino"));

		// With Wi-Fi up the feed is polled once a minute, however often the round is drawn again.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		asked.clear();
		fragment().displayMatches();
		idle(30);
		fragment().displayMatches();
		idle(30);
		idle(30);
		assertEquals(3, Collections.frequency(asked, "www.scorespro.com"));
	}

	/**
	 * Settles the tasks, moves the main looper's clock on and settles again, so delayed posts fire
	 * and their downloads finish.
	 */
	private static void idle(int iSeconds) throws InterruptedException {
		Start.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(iSeconds));
		Start.settle();
	}

	@Test
	public void roundRules() throws Exception {
		// DATES is a static array, so element 4 is put back in finally for the tests that follow.
		String szDate = Constants.DATES[4];
		Constants.DATES[4] = "01012100";
		try {
			Constants.setCurrentRound(2);
			open("matches");
			// From current round 2, opening the tab is expected to move to round 5 and save it
			// both in "cr" and as the displayed round.
			assertEquals(5, fragment().getFinalRoundNumber());
			assertEquals(5, prefs().getInt("cr", 0));
			assertEquals(5, MatchesFragment.iDisplayedRound);

			// After the round is set to 7, UpdateRoundNumber moves the display to 7 but leaves
			// "cr" at 5.
			Constants.setCurrentRound(7);
			MainActivity.executeAsyncTask(fragment().new UpdateRoundNumber());
			Start.settle();
			assertEquals(7, Constants.getCurrentRound());
			assertEquals(7, MatchesFragment.iDisplayedRound);
			assertEquals(5, prefs().getInt("cr", 0));
		} finally {
			Constants.DATES[4] = szDate;
		}
	}

	private static String match(String szDate, String szHome, String szResult, String szAway) {
		return "<tr><td>\nSat\n</td><td>\n" + szDate + "\n</td><td>\n" + szHome + "\n</td><td>\n" + szResult
				+ "\n</td><td>\n" + szAway + "\n</td></tr>";
	}

	private static String page(String... rows) {
		return "<html><body><div><table><tbody>" + String.join("", rows) + "</tbody></table></div></body></html>";
	}

	/**
	 * Each record is 43 fields of x, with status [4], home [10], away [11] and score [15] taken
	 * from a comma-separated string; each record ends with "##".
	 */
	private static String live(String... records) {
		StringBuilder sb = new StringBuilder("<div>");
		for (String record : records) {
			String[] fields = new String[43];
			Arrays.fill(fields, "x");
			String[] given = record.split(",");
			fields[4] = given[0];
			fields[10] = given[1];
			fields[11] = given[2];
			fields[15] = given[3];
			sb.append(String.join("##", fields)).append("##");
		}
		return sb.append("</div>").toString();
	}

	@Test
	public void liveScoreRules() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("CET"));
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
		String szToday = format.format(new Date());
		// All four matches are today in CET at 20 : 45, so the live feed decides each line; Inter
		// Milan in the feed matches the page's Internazionale.
		serve("sports-portal.opera.globalsportsmedia.com", page(match(szToday, "Juventus", "20 : 45", "Napoli"),
				match(szToday, "Internazionale", "20 : 45", "AS Roma"), match(szToday, "AC Milan", "20 : 45", "Lazio"),
				match(szToday, "Genoa", "20 : 45", "Sampdoria")),
				"www.scorespro.com", live("67,Juventus,Napoli,2-1", "HT,Inter Milan,AS Roma,0-0", "FT,AC Milan,Lazio,1-3",
						"20:45,Genoa,Sampdoria,-"));
		// Minute 67 becomes 22' 2nd half, that is 67 less 45; HT, FT and a kick-off time become
		// Half time, Full time and the time itself.
		assertEquals(asList("Juventus | Napoli", "2 - 1", "22' 2nd half - Juventus Stadium, Torino",
				"Inter | Roma", "0 - 0", "Half time - Stadio Giuseppe Meazza, Milano",
				"Milan | Lazio", "1 - 3", "Full time - Stadio Giuseppe Meazza, Milano",
				"Genoa | Sampdoria", "-", "20:45 - Stadio Luigi Ferraris, Genova"), open("matches").subList(2, 14));

		// A feed with only Atalanta - Cagliari is expected to end Juventus - Napoli at 2 - 1, add
		// the new match and drop Genoa - Sampdoria.
		serve("www.scorespro.com", live("10,Atalanta,Cagliari,0-0"));
		MainActivity.executeAsyncTask(fragment().new UpdateScores(activity, false));
		Start.settle();
		assertEquals("Full time - Juventus Stadium, Torino", Start.screen(activity).get(4));
		assertEquals("2 - 1", MatchesFragment.findMatch("Juventus", "Napoli").getScore());
		assertEquals("10'", MatchesFragment.findMatch("Atalanta", "Cagliari").getTime());
		assertNull(MatchesFragment.findMatch("Genoa", "Sampdoria"));
	}

	@Test
	public void saveMatchesRules() throws Exception {
		open("matches");
		// The two-cell third row is expected to be dropped; a result is saved as it stands and an
		// unplayed kick-off is saved as " - ".
		serve("sports-portal.opera.globalsportsmedia.com", page(match("30/05/15", "Juventus", "2 - 1", "Napoli"),
				match("31/05/15", "Internazionale", "20 : 45", "AS Roma"), "<tr><td>\nSat\n</td><td>\n30/05/15\n</td></tr>"));
		MatchesFragment.saveMatches(5);
		File dat = new File(activity.getFilesDir(), "m13_5.dat");
		List<String> rows = asList("30/05/2015, 15:00@Juventus@2 - 1@Napoli", "31/05/2015, 20:45@Internazionale@ - @AS Roma");
		assertEquals(rows, Files.readAllLines(dat.toPath()));

		// An empty page is expected to leave the file as it was.
		serve("sports-portal.opera.globalsportsmedia.com", page());
		MatchesFragment.saveMatches(5);
		assertEquals(rows, Files.readAllLines(dat.toPath()));
	}
}
