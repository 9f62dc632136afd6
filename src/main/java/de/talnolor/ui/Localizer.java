package de.talnolor.ui;

import android.content.res.Resources;
import android.util.Log;

import de.talnolor.main.Talnolor;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Texte der aktuellen Sprache sowie Formatierung und Parsen von Datum und
 * Uhrzeit.
 */
public final class Localizer
	{

	/** Sind die Texte geladen? */
	public static boolean isLoaded()
		{
		return texts != null;
		}

	/** Laed die Default-Sprache */
	public static boolean loadDefaultLocale()
		{
		return loadLocale(new ContextHolder(Talnolor.instance));
		}

	/** Laed den Konfigurationsstring fuer die Sprache */
	public static boolean loadLocale(ContextHolder context)
		{
		// Texte aus dem RecordStore im persistenten Speicher lesen
		boolean res = false;
		try
			{
			// Texts stored through storeLocale take precedence. Any failure reading them falls
			// back to the bundled files below.
			texts = StringUtils
					.parseProperties(RecordStoreCache.open(context, "i18n").getBytes("loc"));
			}
		catch (Exception ex)
			{
			texts = null;
			}
		if (texts == null)
			{
			/* Laed den Konfigurationsstring fuer die Sprache */
			String language = context
					.getContext()
					.getResources()
					.getConfiguration().locale
					.getLanguage();
			// Bundled files use the legacy Hebrew code "iw".
			if (language.equals("he"))
				{
				language = "iw";
				}
			String[] supportedLanguages = StringUtils
					.split((String) Talnolor.config.get("LANGS"), ",");
			String filename = "texte";
			// A match picks texte_<language>. Otherwise the file is texte_ plus the first entry of
			// LANGS: with LANGS "de,en" and language "fr", the file is texte_de.
			for (int i = 0; i < supportedLanguages.length; i++)
				{
				if (language != null
					&& supportedLanguages[i] != null
					&& language
							.equalsIgnoreCase(supportedLanguages[i]))
					{
					filename += "_" + language;
					break;
					}
				else if (i >= supportedLanguages.length - 1)
					{
					filename += "_" + supportedLanguages[0];
					}
				}

			texts = loadTexts(context, filename);

			// On failure, texts stays null and the RTL flag keeps its previous value.
			if (texts == null)
				return res;
			}
		updateRtl();
		return (res = true);
		}

	public static Hashtable loadTexts(String filename)
		{

		byte[] buffer = readResource("/" + filename + ".properties");
		if (buffer == null)
			return null;
		Hashtable ttexts = StringUtils.parseProperties(buffer);
		return ttexts;
		}

	public static Hashtable loadTexts(ContextHolder context, String filename)
		{

		// readResourceBytes drops the leading slash and the extension, so this looks up the raw
		// resource named filename.
		byte[] buffer = readResourceBytes(context, "/" + filename + ".properties");
		if (buffer == null)
			return null;
		Hashtable ttexts = StringUtils.parseProperties(buffer);
		return ttexts;
		}

	public static String loadText(String filename)
		{
		byte[] buffer = readResource("/" + filename + ".properties");
		if (buffer == null)
			return null;
		String t = StringUtils.decodeText(buffer);
		return t;
		}

	/** Laed eine Ressource */
	public static byte[] readResource(String res)
		{
		return readResourceBytes(new ContextHolder(Talnolor.instance), res);
		}

	/** Liefert den Text zum Schluessel, sonst den Schluessel selbst */
	public static String getText(String text)
		{
		// For unknown keys, or when no texts are loaded, the key itself is returned.
		String res = text;
		if (texts != null && texts.containsKey(text))
			{
			res = (String) texts.get(text);
			}
		return res;
		}

	public static String formatText(String text, String[] params)
		{
		String res = getText(text);
		if (res != null)
			{
			if (params != null)
				{
				for (int i = 0; i < params.length; i++)
					{
					// Placeholders are filled left to right, always searching from the start of
					// the string. Extra params are ignored and extra "%s" stay: "%s - %s" with the
					// single param "A" gives "A - %s".
					int i1 = res.indexOf("%s");
					if (i1 < 0)
						{
						break;
						}
					res = res.substring(0, i1) + params[i]
							+ res.substring(i1 + 2);
					}
				}
			}
		return res;
		}

	/**
	 * Formatiert eine Zeit als String zwecks Ausgabe auf dem Display.
	 * 
	 * @param time Uhrzeit als hhmm
	 */
	public static String formatTime(int time)
		{
		return formatTime(time, false);
		}

	/**
	 * Formatiert eine Zeit als String zwecks Ausgabe auf dem Display.
	 * 
	 * @param time Uhrzeit als hhmm
	 * @param modNoHours Stunden nicht auf 24 begrenzen und nicht auffuellen
	 */
	public static String formatTime(int time, boolean modNoHours)
		{
		// Negative times yield an empty string.
		if (time < 0)
			{
			return "";
			}
		StringBuffer timeStr = new StringBuffer();

		if (modNoHours)
			{
			// Hours are neither wrapped nor padded: 2530 gives "25:30" when INT_ZEITSEP is ":".
			int minutes = time % 100;
			int hours = time / 100;
			timeStr.append(hours);
			timeStr.append(getText("INT_ZEITSEP"));
			if (minutes < 10)
				{
				timeStr.append('0');
				}
			timeStr.append(minutes);
			}
		else
			{
			int minutes = time % 100;
			// Hours wrap at 24 and are padded: 2530 gives "01:30".
			int hours = (time / 100) % 24;
			// Einstellige Std
			if (hours < 10)
				{
				timeStr.insert(0, '0');
				}
			timeStr.append(hours);
			timeStr.append(getText("INT_ZEITSEP"));
			if (minutes < 10)
				{
				timeStr.append('0');
				}
			timeStr.append(minutes);
			}
		return timeStr.toString();
		}

	/**
	 * Formatiert eine Zeit als String zwecks Ausgabe auf dem Display.
	 * 
	 * @param date Uhrzeit
	 */
	public static String formatTime(TalnolorDateTime date)
		{
		return formatTime(date.getField(Calendar.HOUR_OF_DAY)
				* 100
				+ date.getField(Calendar.MINUTE));
		}

	/***
	 * Erzeuge ein TalnolorDateTime aus einer Tagesnummer und einer Zeit
	 * 
	 * @param baseDay Datum des Fahrplans
	 * @param timeDate Date to convert
	 */
	public static TalnolorDateTime toDateTime(int baseDay, int timeDate)
		{
		// Tagesdifferenz
		int days = (timeDate / 2400);
		// timeDate is hhmm and may pass midnight: 2615 gives the day after baseDay at 02:15.
		TalnolorDateTime d = dayNumberToDate(baseDay + days);
		// Setze Stunde
		d.setField(Calendar.HOUR_OF_DAY,
				(timeDate % 2400) / 100);
		// Setze Minute
		d.setField(Calendar.MINUTE, timeDate % 100);
		return d;
		}

	/**
	 * Parst "JJJJ-MM-TT SS:MM[:SS]" in ein TalnolorDateTime
	 * 
	 * @param str String
	 */
	public static TalnolorDateTime parseDateTime(String str)
		{
		// Datum und Zeit sind getrennt
		String[] elems = StringUtils.split(str, " ");
		// str must contain a space, otherwise elems[1] throws.
		TalnolorDateTime d = DateSearchField.parseDate(elems[0], "-");
		elems = StringUtils.split(elems[1], ":");
		// Setze Stunde
		d.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(elems[0]));
		// Setze Minute
		d.setField(Calendar.MINUTE,
				Integer.parseInt(elems[1]));
		// Setze Sekunden falls vorhanden
		if (elems.length > 2)
			{
			d.setField(Calendar.SECOND,
					Integer.parseInt(elems[2]));
			}
		else
			{
			d.setField(Calendar.SECOND, 0);
			}
		return d;
		}

	/** Tage vor Beginn des jeweiligen Monats (ohne Schalttag) */
	private static final int[]	daysBeforeMonth	= new int[]
												{ 0, 31, 59, 90, 120, 151,
														181, 212, 243, 273,
														304, 334 };
	/** Sprachen, die Rechts nach Links geschrieben werden. */
	private static final String[]	rtlLanguages		= new String[]
														{ "iw", "he" };

	/** Signalisiert, ob mindestens eine der aktuell geladenen Sprachen RTL ist */
	private static boolean			rtl					= false;

	/** Texte aus der "Texte.properties" (1) Master oder (2) lokale Sprache */
	private static Hashtable		texts				= null;

	/**
	 * Konvertiert eine Tagesnummer (ab 1980) in ein Datum.
	 * 
	 * @param numDays Tagesnummer
	 */
	public static TalnolorDateTime dayNumberToDate(int numDays)
		{
		// Day number 1 is 1 Jan 1980. Every year divisible by 4 counts as a leap year, which
		// matches the Gregorian calendar up to 2099.
		int year = 0;
		int daysInYear = 366;
		// Example: 367 leaves year 1 and day 1, i.e. 1 Jan 1981.
		while (numDays > daysInYear)
			{
			// Subtrahiere die Tage des jew. Jahres
			year++;
			numDays -= daysInYear;
			/* Laenge des naechsten Jahres */
			daysInYear = ((year % 4 == 0) ? 366 : 365);
			}
		// In a leap year, days from 60 on are shifted back by one so the non-leap table applies.
		// Day 60 becomes 59 and is restored below as 29 Feb.
		boolean isSchalt = (year % 4 == 0);

		/* Schaltj. nur, wenn bei Maerz oder spaeter ist */
		if (isSchalt && (numDays >= 60))
			{
			// War ein Schaltjahr, wenn nach dem 29.2.
			numDays--;
			}
		else
			{
			isSchalt = false;
			}
		/* Suche den Monat */
		int month = 11; // Monat Default December
		while (month > 0)
			{
			// The comparison is strict, so a day equal to a table entry belongs to the earlier
			// month: 31 stays in January.
			if (daysBeforeMonth[month] < numDays)
				{
				break; // Monat gefunden
				}
			month--;
			}
		if (isSchalt && (numDays == 59))
			{
			// 29.2.
			numDays++;
			}
		numDays -= daysBeforeMonth[month];
		// Only the date fields are set. The time of day is whatever new TalnolorDateTime() carries.
		TalnolorDateTime d = new TalnolorDateTime();
		d.setField(Calendar.DAY_OF_MONTH, numDays);
		// Calendar months are zero based, so the table index is used as is.
		d.setField(Calendar.MONTH, month + 1 - 1);
		d.setField(Calendar.YEAR, (year + 1980));
		return d;
		}

	/**
	 * Konvertiere TalnolorDateTime zum Datum in Tage. Berücksichtige Jahre mit.
	 * 
	 * @param date Date to convert
	 */
	public static int dateToDayNumber(TalnolorDateTime date)
		{
		int day = date.getField(Calendar.DAY_OF_MONTH);
		int month = date.getField(Calendar.MONTH) + 1;
		int year = date.getField(Calendar.YEAR);

		// Min. Jahr ist 1980
		if (year < 1980)
			{
			// All dates before 1980 map to 0.
			return 0;
			}
		else
			{
			year = year - 1980;
			}
		// Inverse of dayNumberToDate: (year + 3) / 4 counts the leap years before this one. For 1
		// Mar 1984: 4*365 + 1 + 59 + 1 + 1 = 1522.
		int res = year * 365;
		// Schaltjahre addieren
		res = res + (year + 3) / 4;

		res = res + daysBeforeMonth[month - 1];
		// Falls dieses Jahr ein Schaltjahr ist ...
		if ((month > 2) && ((year % 4) == 0))
			{
			// Monate groesser Feb, in einem Schaltjahr sind 1 Tag
			// mehr
			res = res + 1;
			}
		// Return ergebnis
		return res + day;
		}

	/**
	 * Liefert die Uhrzeit als hhmm.
	 * 
	 * @param cal Uhrzeit
	 */
	public static int toHhmm(TalnolorDateTime cal)
		{
		// Zeit = Stunde + Minute
		int hm = cal.getField(Calendar.HOUR_OF_DAY) * 100
				+ cal.getField(Calendar.MINUTE);
		return hm;
		}

	/**
	 * gibt eine Zeichenkette fuer den Wochentag in Kombination mit dem Datum
	 * zurueck.
	 * 
	 * @param date Datum
	 * @return Wochentag
	 */
	public static String formatDateWeekday(TalnolorDateTime date)
		{
		StringBuffer str = new StringBuffer();
		if (Talnolor.config.containsKey("DATE_REFORMAT")
				&& ((String) Talnolor.config.get("DATE_REFORMAT")).equals("yes"))
			{
			// Day 1 (1 Jan 1980) was a Tuesday and gets suffix 1, so suffix 0 falls on Mondays.
			str.append(getText("INT_WE" + dateToDayNumber(date) % 7));
			str.append(" ");
			str.append(date.getField(Calendar.YEAR));
			str.append(getText("INT_DATSEP"));
			if (date.getField(Calendar.MONTH) + 1 < 10)
				{
				str.append('0');
				}
			str.append(date.getField(Calendar.MONTH) + 1);
			str.append(getText("INT_DATSEP"));
			if (date.getField(Calendar.DAY_OF_MONTH) < 10)
				{
				str.append('0');
				}
			str.append(date.getField(Calendar.DAY_OF_MONTH));
			}
		else
			{
			str.append(getText("INT_WE" + dateToDayNumber(date) % 7));
			// If the weekday text ends in an RTL character, a left-to-right mark keeps the
			// following date reading left to right. An empty weekday text throws here.
			if (Character.getDirectionality((str.toString()).charAt(str
					.toString().length() - 1)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT)
				{
				str.append(" ");
				// force ltr by adding ltr-mark
				str.append('\u200E');
				}
			else
				str.append(" ");
			if (date.getField(Calendar.DAY_OF_MONTH) < 10)
				{
				str.append('0');
				}
			str.append(date.getField(Calendar.DAY_OF_MONTH));
			str.append(getText("INT_DATSEP"));
			if (date.getField(Calendar.MONTH) + 1 < 10)
				{
				str.append('0');
				}
			str.append(date.getField(Calendar.MONTH) + 1);
			str.append(getText("INT_DATSEP"));
			str.append(date.getField(Calendar.YEAR));
			}
		return str.toString();
		}

	/**
	 * Aktualisiert die Textressourcen und speichert sie im RecordStore.
	 */
	public static void storeLocale(byte[] locTexts)
		{
		// diese Daten in den RecordStore schreiben und ab sofort aus diesem
		// lesen
		RecordStoreCache.open("i18n").put("loc", locTexts);

		// Locale neuladen
		loadDefaultLocale();
		}

	/**
	 * Formatiert JJJJMMTTSSMM
	 */
	public static String formatCompact(TalnolorDateTime date)
		{
		String str;
		// The result is always twelve digits for a four-digit year, with every other field padded
		// to two.
		str = "" + date.getField(Calendar.YEAR)
				+ (((int) date.getField(Calendar.MONTH) + 1 < 10) ? "0" + ((int) date.getField(Calendar.MONTH) + 1)
						: "" + ((int) date.getField(Calendar.MONTH) + 1))
				+ (((int) date.getField(Calendar.DAY_OF_MONTH) < 10) ? "0" + ((int) date.getField(Calendar.DAY_OF_MONTH))
						: "" + ((int) date.getField(Calendar.DAY_OF_MONTH)))
				+ (((int) date.getField(Calendar.HOUR_OF_DAY) < 10) ? "0" + ((int) date.getField(Calendar.HOUR_OF_DAY))
						: "" + ((int) date.getField(Calendar.HOUR_OF_DAY)))
				+ (((int) date.getField(Calendar.MINUTE) < 10) ? "0" + ((int) date.getField(Calendar.MINUTE))
						: "" + ((int) date.getField(Calendar.MINUTE)));
		return str;
		}

	/**
	 * Formatiert ein Datum als TT.MM.JJJJ bzw. JJJJ-MM-TT
	 * 
	 * @param date Datum
	 */
	public static String formatDate(TalnolorDateTime date)
		{
		return formatDate(date, false);
		}

	/**
	 * Formatiert ein Datum als TT.MM.JJJJ bzw. JJJJ-MM-TT
	 * 
	 * @param date Datum
	 * @param iso ISO-Konformes Datum
	 */
	public static String formatDate(TalnolorDateTime date, boolean iso)
		{
		StringBuffer str = new StringBuffer();
		if ((Talnolor.config.containsKey("DATE_REFORMAT") && ((String) Talnolor.config
						.get("DATE_REFORMAT")).equals("yes"))
				|| iso)
			{
			str.append(date.getField(Calendar.YEAR));
			str.append("-");
			int m = date.getField(Calendar.MONTH) + 1;
			if (m < 10)
				{
				str.append("0");
				}
			str.append(m);
			str.append("-");
			int d = date.getField(Calendar.DAY_OF_MONTH);
			if (d < 10)
				{
				str.append("0");
				}
			str.append(d);
			}
		else
			{
			int d = date.getField(Calendar.DAY_OF_MONTH);
			if (d < 10)
				{
				str.append("0");
				}
			str.append(d);
			str.append(".");
			int m = date.getField(Calendar.MONTH) + 1;
			if (m < 10)
				{
				str.append("0");
				}
			str.append(m);
			str.append(".");
			str.append(date.getField(Calendar.YEAR));
			}
		return str.toString();
		}

	/**
	 * Dekodiert ein im ISO-Format angegebenes Datum und liefert es als
	 * Tagesnummer
	 * 
	 * @param str String on format YYYY-MM-DD
	 */
	public static int parseDate(String str)
		{
		TalnolorDateTime d = new TalnolorDateTime();
		String[] elems = StringUtils.split(str, "-");
		d.setField(Calendar.DAY_OF_MONTH, Integer
				.parseInt(elems[2]));
		d.setField(Calendar.MONTH, Integer
				.parseInt(elems[1]) - 1);
		int year = Integer.parseInt(elems[0]);
		// Years below 2000 get 2000 added, so two-digit years land in the 2000s.
		if (year < 2000)
			{
			year = year + 2000;
			}
		d.setField(Calendar.YEAR, year);
		// Konvertiere das Datum sofort in Tage
		return dateToDayNumber(d);
		}

	/** Laed eine Ressource */
	public static byte[] readResourceBytes(ContextHolder context, String res)
		{
		InputStream inputStream = null;
		try
			{
			try
				{
				inputStream = context.getClass().getResourceAsStream(res);
				// Strips the leading slash and the extension, so "/texte_de.properties" is looked
				// up as raw resource "texte_de".
				if (res.startsWith("/"))
					res = res.substring(1);
				if (res.lastIndexOf(".") > 0)
					res = res.substring(0, res.lastIndexOf("."));
				Resources appResources = context
						.getContext()
						.getApplicationContext().getResources();
				int resIt = appResources.getIdentifier(res, "raw", context
						.getContext().getApplicationContext().getPackageName());
				// An identifier of 0 means there is no such raw resource.
				if (resIt == 0)
					return null;
				if (inputStream != null)
					inputStream.close();
				inputStream = appResources.openRawResource(resIt);
				if (inputStream == null)
					return null;
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] buffer = new byte[ 0xFFFF];
				int len;
				while ((len = inputStream.read(buffer)) != -1)
					bo.write(buffer, 0, len);

				byte[] buffer2 = bo.toByteArray();
				bo.close();
				return buffer2;
				}
			catch (Exception e)
				{
				// Any exception is logged and yields null. The finally block still closes the
				// stream.
				Log.i("WIDGET LOG", "exception:" + e.getMessage());
				e.printStackTrace();
				}
			return null;
			}
		finally
			{
			if (inputStream != null)
				try
					{
					inputStream.close();
					}
				catch (Exception e)
					{
					}
			}
		}

	private static void updateRtl()
		{
		rtl = false;
		// RTL is recomputed on every load from CNF_LANG_KEY2. Without that key it is false.
		if (texts == null || !texts.containsKey("CNF_LANG_KEY2"))
			{
			return;
			}

		for (int i = 0; i < rtlLanguages.length && !rtl; i++)
			{
			rtl = ((String) texts.get("CNF_LANG_KEY2"))
					.equals(rtlLanguages[i]);
			}
		}

	/**
	 * Returns if currently rtl is forced
	 */
	public static boolean isRtl()
		{
		return rtl;
		}

	/**
	 * Parse a date. Accepts dates in the form YYYY-MM-DD, DD.MM.YYYY or
	 * DD/MM/YYYY. Depending on DATE_REFORMAT.
	 * 
	 * @param str
	 */
	public static TalnolorDateTime parseDateLoose(String str)
		{
		TalnolorDateTime d = new TalnolorDateTime();
		String sep;
		// The separator is the first one found of '-', then '/', else '.'. The field order depends
		// only on DATE_REFORMAT, not on the separator.
		if (str.indexOf("-") != -1)
			{
			sep = "-";
			}
		else if (str.indexOf("/") != -1)
			{
			sep = "/";
			}
		else
			{
			sep = ".";
			}
		String[] elems;
		// With DATE_REFORMAT "yes" the order is year, month, day; otherwise it is day, month,
		// year.
		if (Talnolor.config.containsKey("DATE_REFORMAT")
				&& Talnolor.config.get("DATE_REFORMAT")
						.equals("yes"))
			{
			elems = StringUtils.split(str, sep);
			d.setField(Calendar.DAY_OF_MONTH, Integer
					.parseInt(elems[2]));
			d.setField(Calendar.MONTH, Integer
					.parseInt(elems[1]) - 1);
			int year = Integer.parseInt(elems[0]);
			if (year < 2000)
				{
				year = year + 2000;
				}
			d.setField(Calendar.YEAR, year);
			}
		else
			{
			elems = StringUtils.split(str, sep);
			d.setField(Calendar.DAY_OF_MONTH, Integer
					.parseInt(elems[0]));
			d.setField(Calendar.MONTH, Integer
					.parseInt(elems[1]) - 1);
			int year = Integer.parseInt(elems[2]);
			if (year < 2000)
				{
				year = year + 2000;
				}
			d.setField(Calendar.YEAR, year);
			}
		return d;
		}
	}
