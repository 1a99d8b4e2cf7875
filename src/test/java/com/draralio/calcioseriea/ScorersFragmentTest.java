package com.draralio.calcioseriea;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ScorersFragmentTest extends AppTestBase {

	@Test
	public void scorersAreGroupedByGoalsWithLongNamesShortened() throws Exception {
		writeSeason("match 38|30/05/2015 20:45|JUV|NAP|10 H Aldo; 20 H Aldo; 30 A Bruno; 40 A Abcdefghijklmnopqrstuvw",
				"match 38|30/05/2015 18:00|INT|ROM|5 A Giovanni Battista Rossi Bianchi");
		assertEquals(asList("Goals | Player | Club", "2 | Aldo | Juventus", "1 | Abcdefghijklmnopqr | Napoli",
				"1 | Bruno | Napoli", "1 | Rossi Bianchi | Roma"), open("scorers"));
		assertEquals(asList("2!Aldo!Juventus", "1!Abcdefghijklmnopqr!SSC Napoli!Bruno!SSC Napoli!Rossi Bianchi!Roma"),
				Files.readAllLines(new File(activity.getFilesDir(), "g13.dat").toPath()));
	}
}
