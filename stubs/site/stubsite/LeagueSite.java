// Stand-in for the league's four sports sites (standings, matches of a round, top scorers and
// live scores). One HTTP server on localhost, reached through the JVM's proxy properties, works
// every page out of a season file and the clock.
package stubsite;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The season file has one line a club, "club KEY|standings name|matches name|scorers name|live
 * name", and one line a match, "match ROUND|dd/MM/yyyy HH:mm|HOME KEY|AWAY KEY|GOALS", the kick-off
 * in CET and the goals as "MINUTE H|A SCORER" separated by ";". Lines starting with # are comments.
 * The server is a plain socket loop: the sites' URLs hold characters such as "{" that a strict
 * request parser refuses.
 */
public class LeagueSite {

	static final String STANDINGS_HOST = "www.sportstats.com";
	static final String MATCHES_HOST = "sports-portal.opera.globalsportsmedia.com";
	static final String SCORERS_HOST = "int.soccerway.com";
	static final String LIVE_HOST = "www.scorespro.com";
	static final TimeZone CET = TimeZone.getTimeZone("CET");

	private final ServerSocket server;
	private final File seasonFile;

	public LeagueSite(File seasonFile, int iPort) throws IOException {
		this.seasonFile = seasonFile;
		server = new ServerSocket(iPort, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> handle(socket)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException {
		LeagueSite site = new LeagueSite(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("League site on localhost:" + site.getPort());
	}

	static class Club {
		String[] names;
		int played, won, drawn, lost, goalsFor, goalsAgainst;
		String form = "";

		int points() {
			return won * 3 + drawn;
		}
	}

	static class Goal {
		int minute;
		boolean home;
		String scorer;
	}

	static class Match {
		int round;
		Date kickOff;
		Club home, away;
		List<Goal> goals = new ArrayList<Goal>();

		/** Minutes since kick-off: 45 a half, a 15 minute break, full time after 105. */
		long elapsed(Date now) {
			return Math.floorDiv(now.getTime() - kickOff.getTime(), 60000L);
		}

		boolean finished(Date now) {
			return elapsed(now) >= 105;
		}

		/** The goals of each side up to a minute of play. */
		int[] score(int minute) {
			int[] score = new int[2];
			for (Goal g : goals)
				if (g.minute <= minute)
					score[g.home ? 0 : 1]++;
			return score;
		}
	}

	private Map<String, Club> clubs;
	private List<Match> matches;

	private void readSeason() throws IOException {
		clubs = new LinkedHashMap<String, Club>();
		matches = new ArrayList<Match>();
		SimpleDateFormat format = dateFormat("dd/MM/yyyy HH:mm");
		for (String line : Files.readAllLines(seasonFile.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split("\\s*\\|\\s*");
			if (line.startsWith("club ")) {
				Club club = new Club();
				club.names = fields;
				clubs.put(fields[0].substring(5), club);
			} else if (line.startsWith("match ")) {
				Match match = new Match();
				match.round = Integer.parseInt(fields[0].substring(6));
				try {
					match.kickOff = format.parse(fields[1]);
				} catch (ParseException e) {
					throw new IOException(e);
				}
				match.home = clubs.get(fields[2]);
				match.away = clubs.get(fields[3]);
				for (int i = 4; i < fields.length; i++)
					for (String sGoal : fields[i].split("\\s*;\\s*")) {
						String[] parts = sGoal.split(" ", 3);
						Goal goal = new Goal();
						goal.minute = Integer.parseInt(parts[0]);
						goal.home = parts[1].equals("H");
						goal.scorer = parts[2];
						match.goals.add(goal);
					}
				matches.add(match);
			}
		}
		matches.sort(Comparator.comparing(m -> m.kickOff));
	}

	private static SimpleDateFormat dateFormat(String szPattern) {
		SimpleDateFormat format = new SimpleDateFormat(szPattern, Locale.ENGLISH);
		format.setTimeZone(CET);
		return format;
	}

	/** Answers one request, by the host of its absolute URI (a proxy request) or its Host header. */
	private void handle(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			String szHost = null;
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
				if (line.toLowerCase(Locale.ENGLISH).startsWith("host:"))
					szHost = line.substring(5).trim();
			Matcher target = Pattern.compile("http://([^/:]+)[^/]*(/.*)").matcher(request[1]);
			if (target.matches())
				szHost = target.group(1);
			String szPage = page(szHost, request[1]);
			byte[] body = (szPage == null ? "Not found" : szPage).getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(((szPage == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: text/html; charset=UTF-8"
					+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	/** The page of a host for a request target, worked out of the season file and the clock; null if none. */
	protected synchronized String page(String szHost, String szTarget) throws IOException {
		readSeason();
		Date now = new Date();
		Matcher round = Pattern.compile("[?&]gameweek=(\\d+)").matcher(szTarget);
		if (STANDINGS_HOST.equals(szHost))
			return standings(now);
		else if (MATCHES_HOST.equals(szHost) && round.find())
			return matches(Integer.parseInt(round.group(1)), now);
		else if (SCORERS_HOST.equals(szHost))
			return scorers(now);
		else if (LIVE_HOST.equals(szHost))
			return live(now);
		return null;
	}

	/** The table of the finished matches: 9 cells a row, the last the form (W, D or L a match). */
	String standings(Date now) {
		for (Match m : matches) {
			if (!m.finished(now))
				continue;
			int[] score = m.score(Integer.MAX_VALUE);
			addResult(m.home, score[0], score[1]);
			addResult(m.away, score[1], score[0]);
		}
		List<Club> table = new ArrayList<Club>(clubs.values());
		table.sort(Comparator.comparingInt(Club::points).thenComparingInt(c -> c.goalsFor - c.goalsAgainst)
				.thenComparingInt(c -> c.goalsFor).reversed());
		StringBuilder sb = new StringBuilder("<html><body><div><div><div><table><tbody>\n");
		for (int i = 0; i < table.size(); i++) {
			Club c = table.get(i);
			row(sb, i + 1, c.names[1], c.played, c.won, c.drawn, c.lost, c.goalsFor + ":" + c.goalsAgainst,
					c.points(), c.form);
		}
		return sb.append("</tbody></table></div></div></div></body></html>\n").toString();
	}

	private static void addResult(Club club, int iFor, int iAgainst) {
		club.played++;
		club.goalsFor += iFor;
		club.goalsAgainst += iAgainst;
		if (iFor > iAgainst)
			club.won++;
		else if (iFor == iAgainst)
			club.drawn++;
		else
			club.lost++;
		club.form += iFor > iAgainst ? "W" : iFor == iAgainst ? "D" : "L";
	}

	private static void row(StringBuilder sb, Object... cells) {
		sb.append("<tr>");
		for (Object cell : cells)
			sb.append("<td>").append(cell).append("</td>");
		sb.append("</tr>\n");
	}

	/** One row a match; each cell's text starts on a new line: day, date, home, result or kick-off, away. */
	String matches(int iRound, Date now) {
		SimpleDateFormat day = dateFormat("EEE"), date = dateFormat("dd/MM/yy"), time = dateFormat("HH : mm");
		StringBuilder sb = new StringBuilder("<html><body><div><table><tbody>\n");
		for (Match m : matches) {
			if (m.round != iRound)
				continue;
			int[] score = m.score(Integer.MAX_VALUE);
			String szResult = m.finished(now) ? score[0] + " - " + score[1] : time.format(m.kickOff);
			sb.append("<tr>");
			for (String cell : new String[] { day.format(m.kickOff), date.format(m.kickOff), m.home.names[2], szResult, m.away.names[2] })
				sb.append("<td>\n").append(cell).append("\n</td>");
			sb.append("</tr>\n");
		}
		return sb.append("</tbody></table></div></body></html>\n").toString();
	}

	/** JSON whose commands[0].parameters.content is the table: player, club, goals, at home, away. */
	String scorers(Date now) {
		Map<String, int[]> goals = new LinkedHashMap<String, int[]>();
		for (Match m : matches) {
			if (!m.finished(now))
				continue;
			for (Goal g : m.goals) {
				String szKey = g.scorer + "|" + (g.home ? m.home : m.away).names[3];
				int[] count = goals.computeIfAbsent(szKey, k -> new int[3]);
				count[0]++;
				count[g.home ? 1 : 2]++;
			}
		}
		List<Map.Entry<String, int[]>> rows = new ArrayList<Map.Entry<String, int[]>>(goals.entrySet());
		rows.sort(Comparator.comparingInt((Map.Entry<String, int[]> e) -> -e.getValue()[0]).thenComparing(Map.Entry::getKey));
		StringBuilder sb = new StringBuilder("<table><thead><tr><th>Player</th><th>Team</th><th>Goals</th><th>Home</th><th>Away</th></tr></thead><tbody>");
		for (Map.Entry<String, int[]> e : rows) {
			String[] key = e.getKey().split("\\|");
			row(sb, key[0], key[1], e.getValue()[0], e.getValue()[1], e.getValue()[2]);
		}
		sb.append("</tbody></table>");
		String szContent = sb.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
		return "{\"commands\":[{\"name\":\"updateContent\",\"parameters\":{\"content\":\"" + szContent + "\"}}]}";
	}

	/**
	 * Today's matches (CET) and any still in play, 43 "##"-separated fields each: [4] the kick-off
	 * "HH:mm", the minute, HT or FT, [10] home, [11] away, [15] the score so far, "-" before kick-off.
	 */
	String live(Date now) {
		SimpleDateFormat date = dateFormat("dd/MM/yyyy"), time = dateFormat("HH:mm");
		List<String> fields = new ArrayList<String>();
		for (int i = 0; i < matches.size(); i++) {
			Match m = matches.get(i);
			long e = m.elapsed(now);
			if (!date.format(m.kickOff).equals(date.format(now)) && (e < 0 || e >= 105))
				continue;
			String szStatus, szScore;
			int[] score;
			if (e < 0) {
				szStatus = time.format(m.kickOff);
				score = null;
			} else if (e < 45) {
				szStatus = String.valueOf(e + 1);
				score = m.score((int) e + 1);
			} else if (e < 60) {
				szStatus = "HT";
				score = m.score(45);
			} else if (e < 105) {
				szStatus = String.valueOf(e - 14);
				score = m.score((int) e - 14);
			} else {
				szStatus = "FT";
				score = m.score(Integer.MAX_VALUE);
			}
			szScore = score == null ? "-" : score[0] + "-" + score[1];
			String[] record = new String[43];
			Arrays.fill(record, "0");
			record[0] = String.valueOf(i + 1);
			record[1] = "italy";
			record[2] = "serie-a";
			record[3] = date.format(m.kickOff);
			record[4] = szStatus;
			record[5] = String.valueOf(m.round);
			record[10] = m.home.names[4];
			record[11] = m.away.names[4];
			record[15] = szScore;
			fields.addAll(Arrays.asList(record));
		}
		return "<div class=\"live\">" + String.join("##", fields) + "</div>";
	}
}
