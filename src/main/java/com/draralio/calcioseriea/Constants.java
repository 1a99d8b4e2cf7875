/*
 * Holds the league-wide settings: remote source addresses with their XPath expressions and text
 * encodings for standings, matches and scorers, the round range, and a set of parallel per-team
 * arrays. Every team array uses the same team order, so entry i in the name, venue and drawable
 * arrays describes one team, and reordering one array means reordering all of them. Besides
 * HAS_SCORERS, the current round is the only mutable setting, and MainActivity raises it at
 * startup from stored preferences. Small helpers build the matches address for a round, a round
 * title and cleaned-up scorer names.
 */
package com.draralio.calcioseriea;

import android.app.Activity;

public class Constants {
	
	/**
	 * Returns the round shown by default; it starts at 2, and MainActivity can raise it from the
	 * stored "cr" preference.
	 */
	public static int getCurrentRound() {
		return iCurrentRound; 
	} 
	
	/**
	 * Joins the localized round string and the number with a space, so round 3 gives that string,
	 * a space, then 3.
	 */
	public static String getFixturesTitle(Activity activity, int iRound) {
		return activity.getResources().getString(R.string.round) + " " + iRound;
	}
	
	private static int iCurrentRound = 2;
	static final boolean BRING_POINTS_FROM_END = true;
	static final boolean FIX_MONTH_NAMES = false;
	/**
	 * Both month tables are empty, so replaceString with them runs no iterations and returns the
	 * text unchanged.
	 */
	public static final String[] SHORT_MONTH_ORIGIN_NAMES = new String[] {};
	public static final String[] SHORT_MONTH_FIXED_NAMES = new String[] {};
	public static void setCurrentRound(int round) {
		iCurrentRound = round;
	}
	/**
	 * MainActivity compares this with the "fv" preference, so raising it makes the next start
	 * delete every file listed in the app's files directory.
	 */
	static final int fileVersion = 5;
	static final String LEAGUE = "serie-a";
	static final String COUNTRY = "italy";
	static final String LOCALE = "en";
	static final String TIMEZONE = "CET";
	static final String STANDINGS = "s13";
	static final String MATCHES = "m13_";
	static final String MATCHES_DONE = "d13_";
	static final String SCORERS = "g13";
	static final int LAST_ROUND = 38;
	static final int FIRST_ROUND = 1;
	static final String ENCODING_SCORERS = "UTF-8";
	static final String ENCODING_STANDINGS = "UTF-8";
	static final String ENCODING_MATCHES= "UTF-8";
	static final String XPATH_STANDINGS = "/body/div/div/div/table/tbody/tr/*";
	static final String XPATH_MATCHES = "//body/div/table/tbody/*";
	static final String XPATH_SCORERS = "/body/table/tbody/tr/*";
	/**
	 * Pattern letters follow SimpleDateFormat syntax: two-digit day and month, four-digit year, a
	 * comma, then 24-hour hours and minutes.
	 */
	static final String DATE_FORMAT = "dd/MM/yyyy, HH:mm";
	static final String[] DATES = { "02092014", "16092014", "22092014", "26092014", "30092014", "07102014", "21102014", "27102014", "31102014", "04112014", "11112014", "25112014", "02122014", "09122014", "16122014", "23122014", "09012015", "13012015", "20012015", "27012015", "03022015", "10022015", "17022015", "24022015", "03032015", "10032015", "17032015", "24032015", "06042015", "14042015", "21042015", "27042015", "01052015", "05052015", "12052015", "19052015", "26052015" };

	static final String URL_STANDINGS = "http://www.sportstats.com/soccer/italy/serie-a/standings/?blockcontent=pos_84&table=table";
	static final String URL_MATCHES = "http://sports-portal.opera.globalsportsmedia.com/b/block.competition_matches?gameweek=";
	static final String URL_SCORERS = "http://int.soccerway.com/a/block_competition_playerstats_topscores?block_id=page_competition_1_block_competition_playerstats_9_block_competition_playerstats_topscores_1&callback_params={%22page%22%3A%221%22%2C%22per_page%22%3A%22100%22%2C%22round_id%22%3A%2227139%22%2C%22season_id%22%3A%220%22}&action=changePage&params={%22page%22%3A0}";
	
	/**
	 * Twenty names in the team order shared by all the parallel arrays below; only the spelling
	 * differs between arrays, so index 8 here and index 8 in TEAM_NAMES_MATCHES are the same team.
	 */
	static final String[] TEAM_NAMES_STANDINGS = { "Atalanta", "Cagliari", "Cesena", "Chievo", "Empoli", "Fiorentina", "Genoa",
		"AC Milan", "Inter", "Juventus", "AS Roma", "Lazio", "SSC Napoli", 
 "Palermo",
		"Parma", "Sampdoria", "Torino", "Udinese", "Sassuolo", "Hellas Verona" };

	static final String[] TEAM_NAMES_ABBREV = { "Atalanta", "Cagliari", "Cesena", "Chievo", "Empoli", "Fiorentina", "Genoa",
		"Milan", "Inter", "Juventus", "Roma", "Lazio", "Napoli", 
 "Palermo",
		"Parma", "Sampdoria", "Torino", "Udinese", "Sassuolo", "Verona" };

	static final String[] TEAM_NAMES_MATCHES = { "Atalanta", "Cagliari", "Cesena", "Chievo", "Empoli", "Fiorentina", "Genoa",
		"AC Milan", "Internazionale", "Juventus", "AS Roma", "Lazio", "Napoli", 
 "Palermo",
		"Parma", "Sampdoria", "Torino", "Udinese", "Sassuolo", "Hellas Verona" };
	
	/**
	 * Venues follow the same index order, so a ground shared by two teams appears twice.
	 */
	static final String[] TEAM_NAMES_VENUES = { "Stadio Atleti Azzurri d'Italia, Bergamo", "Stadio Sant'Elia, Cagliari",
		"Stadio Dino Manuzzi, Cesena", "Stadio Marcantonio Bentegodi, Verona", "Stadio Carlo Castellani, Empoli", "Stadio Artemio Franchi, Firenze", "Stadio Luigi Ferraris, Genova",
		"Stadio Giuseppe Meazza, Milano", "Stadio Giuseppe Meazza, Milano", "Juventus Stadium, Torino", "Stadio Olimpico di Roma, Roma",
		"Stadio Olimpico di Roma, Roma", "Stadio San Paolo, Napoli", 
"Stadio Renzo Barbera, Palermo",
		"Stadio Ennio Tardini, Parma", "Stadio Luigi Ferraris, Genova", "Stadio Olimpico di Torino, Torino", "Stadio Friuli, Udine", "Mapei Stadium, Sassuolo", "Stadio Marcantonio Bentegodi, Verona" };
	
	static final String[] TEAM_NAMES_LIVE_SCORES = { "Atalanta", "Cagliari", "Cesena", "Chievo", "Empoli", "Fiorentina", "Genoa",
		"AC Milan", "Inter Milan", "Juventus", "AS Roma", "Lazio", "Napoli", 
"Palermo",
		"Parma", "Sampdoria", "Torino", "Udinese", "Sassuolo", "Verona" };

	static final String[] TEAM_NAMES_SCORERS = { "Atalanta", "Cagliari", "Cesena", "Chievo", "Empoli", "Fiorentina", "Genoa",
		"AC Milan", "Internazionale", "Juventus", "Roma", "Lazio", "SSC Napoli", 
"Palermo",
		"Parma", "Sampdoria", "Torino", "Udinese", "Sassuolo", "Hellas Verona" };

	/**
	 * Drawables follow the team order with one extra entry: index 20, after the twenty teams, is
	 * the launcher icon.
	 */
	static final int[] TEAM_IDS = { R.drawable.atalanta, R.drawable.cagliari, R.drawable.cesena, R.drawable.chievo, R.drawable.empoli,
		R.drawable.fiorentina, R.drawable.genoa, R.drawable.milan, R.drawable.inter,
			
 R.drawable.juventus, R.drawable.roma, R.drawable.lazio, R.drawable.napoli, R.drawable.palermo, R.drawable.parma, R.drawable.sampdoria,
			R.drawable.torino, R.drawable.udinese, R.drawable.sassuolo, R.drawable.verona,
			R.drawable.ic_launcher
	};
	
	// Replaces only the first origin entry found in the text.
	public static String replaceString(String text, String[] origin, String[] fixed) {
		// fixed must be at least as long as origin because fixed[i] is read for the matching
		// index; with origin {"a","b"}, fixed {"x","y"} and text "ab", the result is "xb".
		for (int i = 0; i < origin.length; i++) {
			if (text.contains(origin[i])) {
				text = text.replace(origin[i], fixed[i]);
				break;
			}
		}
		return text;
	}
	
	/**
	 * Each line swaps only the first occurrence of one HTML numeric character reference for a
	 * plain letter, so a name holding the same reference twice keeps the second one; the patterns
	 * contain no regex metacharacters, so replaceFirst matches them literally.
	 */
	public static String fixScorerName(String name) {
		String fixedName = name.replaceFirst("&#352;", "S");
		fixedName = fixedName.replaceFirst("&#353;", "s");
		fixedName = fixedName.replaceFirst("&#382;", "z");
		return fixedName;
	}

	/**
	 * Both this method and fixMatchName return the name unchanged.
	 */
	public static String fixTeamName(String name) {
		return name;
	}
	
	public static String fixMatchName(String name) {
		return name;
	}
	
	public static String getScorersURL() {
		return Constants.URL_SCORERS;
	}
	
	public static String getStandingsURL() {
		return Constants.URL_STANDINGS;
	}
	/**
	 * Appends the round number and then fixed round, season and competition parameters, so
	 * gameweek 5 gives the base address, then 5, then "&round_id=...".
	 */
	public static String getMatchesURL(int gameweek) {
		return Constants.URL_MATCHES+gameweek+"&round_id=27139&season_id=9757&competition_id=13&sport=soccer&localization_id=www";
	}
		
	
	/**
	 * Not final; MainActivity adds the scorers tab only while this is true.
	 */
	static boolean HAS_SCORERS = true;
	}
