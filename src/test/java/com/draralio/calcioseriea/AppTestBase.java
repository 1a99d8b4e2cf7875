package com.draralio.calcioseriea;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubsite.LeagueSite;

/**
 * Runs the app against the stand-in league site on a season file the test writes, or against
 * fixed pages served by host name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String CLUBS = "club JUV|Juventus|Juventus|Juventus|Juventus\n"
			+ "club NAP|SSC Napoli|Napoli|SSC Napoli|Napoli\n"
			+ "club INT|Inter|Internazionale|Internazionale|Inter Milan\n"
			+ "club ROM|AS Roma|AS Roma|Roma|AS Roma\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File season;
	LeagueSite site;
	LeagueSite pages;
	final Map<String, String> served = new ConcurrentHashMap<String, String>();
	/** The host of each request the season site answered, in order. */
	final List<String> asked = new CopyOnWriteArrayList<String>();
	MainActivity activity;
	private TimeZone timeZone = TimeZone.getDefault();

	@Before
	public void startSite() throws IOException {
		season = folder.newFile("season.txt");
		writeSeason();
		site = new LeagueSite(season, 0) {
			@Override
			protected String page(String szHost, String szTarget) throws IOException {
				asked.add(szHost);
				return super.page(szHost, szTarget);
			}
		};
		proxy(site.getPort());
	}

	@After
	public void stopSite() throws Exception {
		Start.settle();
		site.stop();
		if (pages != null)
			pages.stop();
		TimeZone.setDefault(timeZone);
	}

	private static void proxy(int iPort) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(iPort));
	}

	void writeSeason(String... matches) throws IOException {
		Files.write(season.toPath(), (CLUBS + String.join("\n", matches) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Serves fixed pages instead of the site from now on: host name, page, host name, page... */
	void serve(String... hostsAndPages) throws IOException {
		for (int i = 0; i < hostsAndPages.length; i += 2)
			served.put(hostsAndPages[i], hostsAndPages[i + 1]);
		if (pages != null)
			return;
		pages = new LeagueSite(season, 0) {
			@Override
			protected String page(String szHost, String szTarget) {
				return served.get(szHost);
			}
		};
		proxy(pages.getPort());
	}

	/** Taps a tab as a user would (building MainActivity first) and waits for its tasks. */
	List<String> open(String szTag) throws InterruptedException {
		if (activity == null)
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return Start.tap(activity, szTag);
	}

	/** A kick-off in CET as the season file takes it, some minutes from now. */
	static String kickOff(long lMinutes) {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("CET"));
		return format.format(System.currentTimeMillis() + lMinutes * 60000L);
	}

	/** Sets the device's time zone so that it is near noon there, whatever the time of day. */
	static void noonTimeZone() {
		int iHour = 12 - (int) (System.currentTimeMillis() / 3600000L % 24);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", iHour)));
	}
}
