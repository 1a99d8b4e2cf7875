/*
 * Checks the scorers tab under Robolectric: the table built from the season site's scorers answer
 * and saved to g13.dat, an answer without commands, HTML entities in names, and the crest shown
 * for a club absent from the app's tables.
 */
package com.draralio.calcioseriea;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ScorersFragmentTest extends AppTestBase {

	@Test
	public void scorersAreGroupedByGoalsWithLongNamesShortened() throws Exception {
		// Long names are expected to be cut, to 18 letters for the 23-letter one and to Rossi
		// Bianchi for the four-word one. g13.dat holds one line per goal count of player!club
		// pairs, with clubs as the scorers page names them, such as SSC Napoli.
		writeSeason("match 38|30/05/2015 20:45|JUV|NAP|10 H Aldo; 20 H Aldo; 30 A Bruno; 40 A Abcdefghijklmnopqrstuvw",
				"match 38|30/05/2015 18:00|INT|ROM|5 A Giovanni Battista Rossi Bianchi");
		assertEquals(asList("Goals | Player | Club", "2 | Aldo | Juventus", "1 | Abcdefghijklmnopqr | Napoli",
				"1 | Bruno | Napoli", "1 | Rossi Bianchi | Roma"), open("scorers"));
		assertEquals(asList("2!Aldo!Juventus", "1!Abcdefghijklmnopqr!SSC Napoli!Bruno!SSC Napoli!Rossi Bianchi!Roma"),
				Files.readAllLines(new File(activity.getFilesDir(), "g13.dat").toPath()));
		// Only one view is expected in realtabcontent once the tab opens.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.realtabcontent)).getChildCount());
	}

	@Test
	public void anAnswerWithoutCommandsKeepsTheFileAndEntitiesAreFixed() throws Exception {
		// Numeric entities for accented letters come out as plain letters, Sasa and zivko, and
		// both one-goal scorers share one line.
		serve("int.soccerway.com", "{\"commands\":[{\"parameters\":{\"content\":\"<table><tbody>"
				+ "<tr><td>&#352;a&#353;a</td><td>Juventus</td><td>1</td><td>1</td><td>0</td></tr>"
				+ "<tr><td>&#382;ivko</td><td>Lazio</td><td>1</td><td>0</td><td>1</td></tr></tbody></table>\"}}]}");
		open("scorers");
		File dat = new File(activity.getFilesDir(), "g13.dat");
		List<String> rows = asList("1!Sasa!Juventus!zivko!Lazio");
		assertEquals(rows, Files.readAllLines(dat.toPath()));

		// An answer without commands is expected to keep g13.dat unchanged.
		serve("int.soccerway.com", "{\"error\":\"no such page\"}");
		((ScorersFragment) activity.getSupportFragmentManager().findFragmentByTag("scorers")).updateScorers();
		assertEquals(rows, Files.readAllLines(dat.toPath()));
	}

	@Test
	public void aClubThatNoTableHoldsShowsItsNameAndTheLauncherIcon() throws Exception {
		writeSeason("club FOG|Foggia|Foggia|Foggia|Foggia", "match 38|30/05/2015 20:45|JUV|FOG|10 A Aldo");
		assertEquals("1 | Aldo | Foggia", open("scorers").get(1));
		ViewGroup fl = (ViewGroup) activity.findViewById(R.id.realtabcontent);
		// Row 1, cell 2 of the table holds the crest; its middle pixel is compared with pixel (24,
		// 24) of the decoded launcher icon.
		TableLayout table = (TableLayout) ((ViewGroup) fl.getChildAt(fl.getChildCount() - 1)).getChildAt(0);
		Bitmap crest = ((BitmapDrawable) ((ImageView) ((TableRow) table.getChildAt(1)).getChildAt(2)).getDrawable()).getBitmap();
		Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
		assertEquals(icon.getPixel(24, 24), crest.getPixel(crest.getWidth() / 2, crest.getHeight() / 2));
	}
}
