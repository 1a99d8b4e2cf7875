/*
 * Checks the standings tab under Robolectric: how the site's table is reordered and completed on
 * screen, a refresh from the menu with its progress dialog, and how goal cells are saved to
 * s13.dat and kept when a download fails.
 */
package com.draralio.calcioseriea;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StandingsFragmentTest extends AppTestBase {

	@Test
	public void standingsShowTheSiteTableWithPointsFirst() throws Exception {
		writeSeason("match 38|30/05/2015 20:45|JUV|NAP|10 H Aldo; 50 H Aldo", "match 38|30/05/2015 18:00|INT|ROM|5 A Bruno; 80 H Carlo");
		List<String> lines = open("standings");
		// Points move before games played, the site's "2:0" goal cell splits into GF and GA, and
		// GD is their difference, so Napoli's 0 - 2 gives -2; the header row has no rank.
		assertEquals(asList("Club | Pts | P | W | D | L | GF | GA | GD",
				"1 | Juventus | 3 | 1 | 1 | 0 | 0 | 2 | 0 | 2",
				"2 | Inter | 1 | 1 | 0 | 1 | 0 | 1 | 1 | 0",
				"3 | Roma | 1 | 1 | 0 | 1 | 0 | 1 | 1 | 0",
				"4 | Napoli | 0 | 1 | 0 | 0 | 1 | 0 | 2 | -2"), lines.subList(0, 5));
		assertTrue(lines.get(5).startsWith("Pts: points"));
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.realtabcontent)).getChildCount());
	}

	@Test
	public void refreshFromTheMenuRedrawsFromTheChangedSeason() throws Exception {
		// With no matches every club has zeros and Juventus leads; after Napoli beat Juventus 1 -
		// 0, Napoli leads with 3.
		assertEquals("1 | Juventus | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0", open("standings").get(1));
		writeSeason("match 38|30/05/2015 20:45|NAP|JUV|10 H Aldo");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A progress dialog is expected while the refresh runs, and it is gone once the tasks
		// settle.
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		Start.settle();
		assertFalse(dialog.isShowing());
		assertEquals("1 | Napoli | 3 | 1 | 1 | 0 | 0 | 1 | 0 | 1", Start.screen(activity).get(1));
	}

	private static String row(String... cells) {
		// Each row ends with an empty cell in the form's place.
		return "<tr><td>" + String.join("</td><td>", cells) + "</td><td></td></tr>";
	}

	@Test
	public void goalCellsAndAFailedDownload() throws Exception {
		open("standings");
		serve("www.sportstats.com", "<html><body><div><div><div><table><tbody>"
				+ row("1", "Juventus", "2", "2", "0", "0", "5:1", "6")
				+ row("2", "AS Roma", "2", "0", "2", "0", "x:y", "2")
				+ row("3", "Inter", "2", "0", "0", "2", "-", "0")
				+ "</tbody></table></div></div></div></body></html>");
		StandingsFragment fragment = (StandingsFragment) activity.getSupportFragmentManager().findFragmentByTag("standings");
		fragment.updateStandings();
		File dat = new File(activity.getFilesDir(), "s13.dat");
		List<String> rows = Files.readAllLines(dat.toPath());
		// Saved order is rank, club, P, W, D, L, GF, GA, GD, Pts: 5:1 gives 5@1@4, x:y keeps x@y
		// with GD 0, and "-" gives 0@0@0.
		assertEquals(asList("1@Juventus@2@2@0@0@5@1@4@6", "2@AS Roma@2@0@2@0@x@y@0@2", "3@Inter@2@0@0@2@0@0@0@0"), rows);

		// With the page server stopped the download fails, and s13.dat is expected to stay
		// unchanged.
		pages.stop();
		fragment.updateStandings();
		assertEquals(rows, Files.readAllLines(dat.toPath()));
	}
}
