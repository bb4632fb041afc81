/*
 * Converts between Date values, strings and calendar fields, and does day, month and year
 * arithmetic, reading calendar fields in a per-thread time zone. A thread registers its zone with
 * setThreadTimezone, or one zone is fixed for all threads with setAllThreadsTimezone.
 * getThreadCalender then builds a fresh Calendar in that zone, falling back to the JVM default,
 * and most parsers, formatters and truncations go through it. Millisecond arithmetic (sumHours,
 * sumDays, dateDiff*) works on fixed 24-hour days, so the day-stepping helpers add a few extra
 * hours before truncating to land on the intended date. Parsers return null for null or empty
 * input and throw RuntimeException for malformed text.
 */
package telnovo.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

@SuppressWarnings("deprecation")
public class Datetime {

	/**
	 * A year is a flat 365 days; leap days are not counted.
	 */
	public final static int ONE_MINUTE_IN_SECONDS = 60;
	public final static int ONE_HOUR_IN_SECONDS = 60 * ONE_MINUTE_IN_SECONDS;
	public final static int ONE_DAY_IN_SECONDS = 24 * ONE_HOUR_IN_SECONDS;
	public final static int ONE_YEAR_IN_SECONDS = 365 * ONE_DAY_IN_SECONDS;

	/**
	 * Declared long so the products below are computed in long arithmetic; a year in milliseconds,
	 * about 3.15e10, does not fit in an int.
	 */
	public final static long ONE_SECOND_IN_MS = 1000;
	public final static long ONE_MINUTE_IN_MS = ONE_MINUTE_IN_SECONDS * ONE_SECOND_IN_MS;
	public final static long ONE_HOUR_IN_MS = ONE_HOUR_IN_SECONDS * ONE_SECOND_IN_MS;
	public final static long ONE_DAY_IN_MS = ONE_DAY_IN_SECONDS * ONE_SECOND_IN_MS;
	public final static long ONE_YEAR_IN_MS = ONE_YEAR_IN_SECONDS * ONE_SECOND_IN_MS;

	@Deprecated
	public static String yyyymmdd(Date d) {
		return toStr_YYYY_MM_DD(d);
	}

	@Deprecated
	public static String formatDate(Date d, String format) {
		if (d == null)
			return "";
		DateFormat f = new SimpleDateFormat(format);
		// A day-of-week pattern is translated through Str.diasDaSemana; an abbreviation absent
		// from that map is returned as formatted in the default locale.
		if (format.equals(Datetime.FORMATS.WWW)) {
			String dow = f.format(d);
			String result = telnovo.util.Str.diasDaSemana.get(dow);
			if (result != null)
				return result;
			return dow;
		} else
			return f.format(d);
	}

	public static String nowDD_MMM_HH_MM_SS() {
		return Datetime.toStr_DD_MMM_HH_MM_SS(new Date());
	}
	public static String nowDD_MMM_HH_MM() {
		return Datetime.toStr_DD_MMM_HH_MM(new Date());
	}

	public static String nowHH_MM_SS() {
		return Datetime.toStr_HH_MM_SS(new Date());
	}

	public static String nowYYYY_MM_DD() {
		return Datetime.toStr_YYYY_MM_DD(new Date());
	}

	public static String nowYYYY_MM_DD_HH_MM_SS() {
		return Datetime.toStr_YYYY_MM_DD_HH_MM_SS(new Date());
	}

	public static String nowYYYY_MM_DD_HH_MM_SS_SSS() {
		return Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(new Date());
	}

	public static String nowHH_MM_SS_SSS() {
		return Datetime.toStr_HH_MM_SS_SSS(new Date());
	}

	public static String todayYYYY_MM_DD() {
		return Datetime.toStr_YYYY_MM_DD(new Date());
	}

	public static String tomorrowYYYY_MM_DD() {
		// Thirty hours after today's midnight is about 06:00 tomorrow; only the date part is
		// printed, so the exact hour does not matter.
		Date d = sumHours(trunc(new Date()), 30);
		return Datetime.toStr_YYYY_MM_DD(d);
	}

	/**
	 * jan,fev,mar,abr,...
	 */
	public static int mes(String s) {
		// Each list is tested with indexOf, so the input matches when it occurs anywhere inside
		// the list text, and the first list containing it wins. For example 'Mar' becomes 'mar',
		// misses the first two lists and returns 3.
		s = s.toLowerCase();
		if ("jan,ene".indexOf(s) != -1)
			return 1;
		if ("fev,feb".indexOf(s) != -1)
			return 2;
		if ("mar".indexOf(s) != -1)
			return 3;
		if ("abr,apr,avr".indexOf(s) != -1)
			return 4;
		if ("mai,may".indexOf(s) != -1)
			return 5;
		if ("jun".indexOf(s) != -1)
			return 6;
		if ("jul".indexOf(s) != -1)
			return 7;
		if ("ago,aug".indexOf(s) != -1)
			return 8;
		if ("set,sep".indexOf(s) != -1)
			return 9;
		if ("out,oct".indexOf(s) != -1)
			return 10;
		if ("nov".indexOf(s) != -1)
			return 11;
		if ("dez,dec, dic".indexOf(s) != -1)
			return 12;
		throw new RuntimeException("Mes esperado 'jan,fev,mar,abr,...'. Recebeu '" + s + "'");
	}

	/**
	 * Dispatches on which FORMATS constant equals format; a format with no branch leaves result
	 * null. Every branch except the UTC one parses with a SimpleDateFormat left in the JVM default
	 * zone, not the thread zone.
	 */
	public static Date strToDateTime(String s, String format) throws ParseException {
		Date result = null;
		if (s == null)
			return null;
		if (s.isEmpty())
			return null;
		// 2021-Mar-05 14:56:25
		else if (FORMATS.YYYY_MMM_DD_HH_MI_SS.equals(format)) {
			// Fixed positions: for '2021-Mar-05 14:56:25', chars 0-4 give 2021, chars 5-8 'Mar'
			// give 3 via mes, and chars 9-11, 12-14 and 15-17 give 5, 14 and 56. The rest gives
			// 25. The numbers are rebuilt as '2021-3-5 14:56:25' for a numeric pattern, so the
			// month name never reaches SimpleDateFormat.
			if (s.length() < 20)
				throw new RuntimeException("Expected 'YYYY_MMM_DD_HH_MI_SS' but '" + s + "' received.");
			int ano = Str.strToInt(s.substring(0, 4));
			int mes = mes(s.substring(5, 8));
			int dia = Str.strToInt(s.substring(9, 11));
			int hh = Str.strToInt(s.substring(12, 14));
			int mi = Str.strToInt(s.substring(15, 17));
			int ss = Str.strToInt(s.substring(18));
			result = (new SimpleDateFormat("y-M-d H:m:s")).parse(ano + "-" + mes + "-" + dia + " " + hh + ":" + mi + ":" + ss);
		} else if (FORMATS.YYYY_MMM_DD.equals(format)) {
			if (s.length() < 11)
				throw new RuntimeException("Expected 'YYYY_MMM_DD' but '" + s + "' received.");
			int ano = Str.strToInt(s.substring(0, 4));
			int mes = mes(s.substring(5, 8));
			int dia = Str.strToInt(s.substring(9, 11));
			// Same fixed positions as above, without the time part; the result is midnight.
			result = (new SimpleDateFormat("y-M-d")).parse(ano + "-" + mes + "-" + dia);
		} else if (FORMATS.YYYY_MM_DD.equals(format)) {
			if (s.length() < 8)
				throw new RuntimeException("Expected 'YYYY_MM_DD' but '" + s + "' received.");
			// Slashes are turned into dashes, so '2020/03/23' and '2020-03-23' both parse.
			result = (new SimpleDateFormat("yyyy-MM-dd")).parse(s.replace('/', '-'));
		} else if (FORMATS.DD_MM_YYYY.equals(format)) {
			try {
				// Any parse failure in this branch, including ParseException, is rethrown as
				// RuntimeException naming the expected format.
				result = (new SimpleDateFormat("dd/MM/yyyy")).parse(s.replace('-', '/'));
			} catch (Exception e) {
				throw new RuntimeException("Expected 'DD_MM_YYYY' but '" + s + "' received.");
			}
		} else if (FORMATS.DD_MM_YY.equals(format)) {
			if (s.length() < 8)
				throw new RuntimeException("Expected 'DD_MM_YY' but '" + s + "' received.");
			// SimpleDateFormat maps a two-digit year into the window from 80 years before to 20
			// years after the moment the formatter is created.
			result = (new SimpleDateFormat("dd/MM/yy")).parse(s.replace('-', '/'));
		} else if (FORMATS.YYYY_MM_DD_HH_MI_SS.equals(format)) {
			if (s.length() < 10)
				throw new RuntimeException("Expected 'YYYY_MM_DD_HH_MI_SS' but '" + s + "' received.");
			// The input length picks the pattern. Up to 10 chars is a date only, up to 16 adds
			// hour and minute ('2020-03-23 14:05'), and anything longer adds seconds.
			if (s.length() <= 10) {
				result = (new SimpleDateFormat("yyyy-MM-dd")).parse(s.replace('/', '-'));
			} else if (s.length() <= 16) {
				result = (new SimpleDateFormat("yyyy-MM-dd H:m")).parse(s.replace('/', '-'));
			} else {
				result = (new SimpleDateFormat("yyyy-MM-dd H:m:s")).parse(s.replace('/', '-'));
			}
		} else if (FORMATS.DD_MM_YYYY_HH_MI_SS.equals(format)) {
			if (s.length() < 10)
				throw new RuntimeException("Expected 'DD/MM/YYYY HH:MI:SS' but '" + s + "' received.");
			if (s.length() <= 10) {
				result = (new SimpleDateFormat("dd/MM/yyyy")).parse(s.replace('-', '/'));
			} else {
				result = (new SimpleDateFormat("dd/MM/yyyy H:m:s")).parse(s.replace('-', '/'));
			}
		} else if (FORMATS.DD_MM_YYYY_HH_MI.equals(format)) {
			if (s.length() < 7)
				throw new RuntimeException("Expected 'DD/MM/YYYY HH:MI' but '" + s + "' received.");
			// Up to 10 chars is treated as a date only; anything longer needs hour and minute.
			if (s.length() <= 10) {
				result = (new SimpleDateFormat("dd/MM/yyyy")).parse(s.replace('-', '/'));
			} else {
				result = (new SimpleDateFormat("dd/MM/yyyy H:m")).parse(s.replace('-', '/'));
			}
		} else if (FORMATS.UTC.equals(format)) {
			// Four layouts are recognised, and input matching none of them leaves result null.
			if (s.endsWith("Z")) {
				// '2021-03-02T01:09:10.000Z' becomes '2021-03-02 01:09:10.000' and is read in UTC.
				// DateFormat.parse stops after the seconds, so the '.000' fraction is not read.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				s = s.substring(0, s.length() - 1).replace('T', ' ');
				result = sdf.parse(s.replace('/', '-'));
			} else if (s.contains("'T'")) {
				// For input carrying the quoted 'T', the last 6 chars are taken as an offset such
				// as '-03:00'. Date and time are rejoined with a space, and the colon is stripped
				// so pattern Z reads '-0300'.
				String timezone = s.substring(s.length() - 6);
				s = Str.leftOf(s, "'T'") + " " + Str.rightOf(s, "'T'");
				s = s.substring(0, s.length() - 6) + " " + timezone.replaceAll(":", "");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s Z");
				result = sdf.parse(s.replace('/', '-'));
			} else if (s.matches(".*\\dT\\d.*\\d\\d\\:\\d\\d")) {
				// Handles an offset written with a colon at the end: '2022-06-20T19:22:48-03:00'
				// becomes '2022-06-20 19:22:48 -0300'.
				String timezone = s.substring(s.length() - 6);
				s = s.substring(0, s.length() - 6).replace('T', ' ') + " " + timezone.replaceAll(":", "");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s Z");
				result = sdf.parse(s.replace('/', '-'));
			} else if (s.matches(".*\\dT\\d.*\\d\\d\\d\\d")) {
				// Handles a four-digit offset: for '2022-06-20T19:22:48-0300' the last 5 chars
				// '-0300' are split off, and the text becomes '2022-06-20 19:22:48 -0300'.
				String timezone = s.substring(s.length() - 5);
				s = s.substring(0, s.length() - 5).replace('T', ' ') + " " + timezone.replaceAll(":", "");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s Z");
				result = sdf.parse(s.replace('/', '-'));
			}
		}
		return result;
	}

	/**
	 * Delegates to the thread-zone version, so the midnight returned depends on the calling
	 * thread's zone.
	 */
	public static Date trunc(Date d) {
		return truncWithThreadTimezone(d);
	}

	/**
	 * Returns midnight of d's calendar day as seen in tz; null stays null.
	 */
	public static Date trunc(Date d, TimeZone tz) {
		if (d == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(tz);
		cal.setTime(d);

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	public static Date truncWithThreadTimezone(Date d) {
		if (d == null) {
			return null;
		}
		// With no zone registered, the default zone is used. The exception is created and caught
		// only so its stack trace is printed as a warning; the call never throws here.
		TimeZone tz = getThreadTimezone();
		if (tz == null) {
			tz = TimeZone.getDefault();
			try {
				throw new RuntimeException("Thread timezone not set. Using default:" + tz.getID());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(tz);
		cal.setTime(d);

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	/**
	 * Renders d in the lexical XML date-time form, with the zone offset of a default
	 * GregorianCalendar. Clearing the millisecond field leaves no fractional seconds in the text.
	 * Null input throws.
	 */
	public static String utcString(Date d) {
		if(d==null) throw new RuntimeException("NULL date");
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(d);
		XMLGregorianCalendar date2;
		try {
			date2 = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
			date2.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
			return date2.toString();
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException("Algo errado na configuracao de datas do XML", e);
		}
		
	}
	
	/**
	 * Unsigned distance between now and d, because the dateDiff methods take the absolute
	 * difference; null gives 0 for seconds and hours.
	 */
	public static long untilNowInSecond(Date d) {
		return dateDiffInSeconds(new Date(), d);
	}

	public static long untilNowInHours(Date d) {
		return dateDiffInHours(new Date(), d);
	}

	public static long untilNowInDays(Date d) {
		return dateDiffInDays(new Date(), d);
	}

	/**
	 * Adds a fixed span of milliseconds; negative values go back in time and null stays null.
	 */
	public static Date sumSeconds(Date d, long seconds) {
		if (d == null) {
			return null;
		}
		return new Date(d.getTime() + seconds * ONE_SECOND_IN_MS);
	}

	public static Date sumMinutes(Date d, long minutes) {
		if (d == null) {
			return null;
		}
		return new Date(d.getTime() + minutes * ONE_MINUTE_IN_MS);
	}

	public static Date sumHours(Date d, int h) {
		if (d == null) {
			return null;
		}
		// h is widened to long when multiplied, so large hour counts do not overflow int; each
		// hour is exactly 3,600,000 ms.
		return new Date(d.getTime() + h * ONE_HOUR_IN_MS);
	}

	public static Date sumDays(Date d, int n) {
		if (d == null) {
			return null;
		}
		// Each step is 86,400,000 ms, not a calendar day, so across a daylight-saving change the
		// wall-clock time of the result shifts by an hour.
		return new Date(d.getTime() + n * ONE_DAY_IN_MS);
	}

	public static long secondsUntilNow(Date d) {
		if (d == null) {
			return 0;
		}
		// Signed: positive when d is in the past and negative when it is in the future. Integer
		// division truncates toward zero, so 1,999 ms gives 1.
		return (new Date().getTime() - d.getTime()) / ONE_SECOND_IN_MS;
	}

	public static long milisecondsUntilNow(Date d) {
		if (d == null) {
			return 0;
		}
		return new Date().getTime() - d.getTime();
	}

	public static Date getToday() {
		Date result = new Date();
		return trunc(result);
	}

	public static Date getTomorrow() {
		Date today = getToday();
		// Twenty-seven hours after today's midnight is about 03:00 tomorrow, and truncating
		// returns tomorrow's midnight. The 3-hour margin keeps the step inside tomorrow even when
		// today is 23 or 25 hours long.
		Date result = trunc(sumHours(today, 27));
		return result;
	}

	public static Date getYesterday() {
		Date today = getToday();
		// Three hours before today's midnight is about 21:00 yesterday, which truncates to
		// yesterday's midnight.
		Date result = trunc(sumHours(today, -3));
		return result;
	}

	public static Date getXterday(int daysBefore) {
		Date today = getToday();
		// daysBefore = 2 gives -3 - 24 = -27 hours, which is 21:00 on the day before yesterday and
		// truncates to that midnight. daysBefore = 0 gives +21 hours, which is still today.
		Date result = trunc(sumHours(today, -3 - (daysBefore - 1) * 24));
		return result;
	}

	public static Date getXmorrow(int daysAfter) {
		Date today = getToday();
		// daysAfter = 1 gives 27 hours, which is tomorrow; daysAfter = 0 gives 3 hours, which is
		// today itself.
		Date result = trunc(sumHours(today, 3 + daysAfter * 24));
		return result;
	}

	public static Date lastDayOfMonth(Date d) {
		// Midnight of the next month's first day minus 24 hours gives midnight of this month's
		// last day.
		Date result = firstDayOfNextMonth(d);
		result = sumDays(result, -1);
		return result;
	}

	public static boolean isWeekend(Date d) {
		int dow = dayOfWeek(d);
		// Calendar numbers the days from SUNDAY = 1 to SATURDAY = 7.
		if (dow == 7 || dow == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isMonday(Date d) {
		if (dayOfWeek(d) == 2) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isFriday(Date d) {
		if (dayOfWeek(d) == 6) {
			return true;
		} else {
			return false;
		}
	}

	public static long dateDiffInDays(Date d1, Date d0) {
		// Both ends are moved to midnight in the thread zone before subtracting, so 23:59 and
		// 00:01 of the next day count as 1 day. Both dates must be non-null.
		d1 = trunc(d1);
		d0 = trunc(d0);
		long x = d1.getTime() - d0.getTime();
		// The larger value minus the smaller, so the result is never negative.
		if (d0.after(d1)) {
			x = d0.getTime() - d1.getTime();
		}
		// Rounding absorbs a 23- or 25-hour day: 90,000,000 ms is 1.04 days and gives 1.
		return Math.round(((double) x) / (double) ONE_DAY_IN_MS);
	}

	public static long dateDiffInHours(Date d1, Date d0) {
		if (d0 == null || d1 == null) {
			return 0;
		}
		long x = dateDiffInMiliSeconds(d1, d0);
		// Rounded to the nearest hour: 90 minutes is 1.5 and rounds to 2.
		return Math.round(((double) x) / (double) ONE_HOUR_IN_MS);
	}

	public static long dateDiffInSeconds(Date d1, Date d0) {
		if (d0 == null || d1 == null) {
			return 0;
		}
		long x = dateDiffInMiliSeconds(d1, d0);
		return Math.round(((double) x) / (double) ONE_SECOND_IN_MS);
	}

	/**
	 * Absolute difference in milliseconds; null on either side gives 0 instead of throwing.
	 */
	public static long dateDiffInMiliSeconds(Date d1, Date d0) {
		if (d0 == null || d1 == null) {
			return 0;
		}
		long x = d1.getTime() - d0.getTime();
		if (d0.after(d1)) {
			x = d0.getTime() - d1.getTime();
		}
		return x;
	}

	/**
	 * <pre>
	 * 1h 2m
	 * 2m 3s
	 * </pre>
	 */
	public static String dateDiffAsString(Date d1, Date d0) {
		if (d0 == null || d1 == null) {
			return "";
		}
		// Signed d1 - d0. When d1 is not after d0, every part is zero or negative and the result
		// is an empty string, as it is for spans under one second.
		long miliseconds = d1.getTime() - d0.getTime();
		// 3,723,000 ms splits into 1 hour, 2 minutes and 3 seconds and prints '1h 2m'. Seconds are
		// shown only when there are no whole hours, so 123,000 ms prints '2m 3s'.
		long horas = miliseconds / ONE_HOUR_IN_MS;
		miliseconds -= (horas * ONE_HOUR_IN_MS);
		long minutos = miliseconds / ONE_MINUTE_IN_MS;
		miliseconds -= (minutos * ONE_MINUTE_IN_MS);
		long segundos = miliseconds / ONE_SECOND_IN_MS;
		String s = "";
		String delim = "";
		if (horas > 0) {
			s += horas + "h";
			delim = " ";
		}
		// Once there are hours, minutes are printed even when zero, giving '2h 0m'.
		if (horas + minutos > 0) {
			s += delim + minutos + "m";
			delim = " ";
		}
		if (horas == 0 && segundos > 0) {
			s += delim + segundos + "s";
		}
		return s;
	}

	/**
	 * Registry entry pairing a thread's zone with the moment it was registered; clearThreadsTZ
	 * uses the timestamp to drop old entries.
	 */
	private static class TimeZoneMaisHora {
		public TimeZone tz;
		public Date hora;

		public TimeZoneMaisHora(TimeZone tz) {
			this.tz = tz;
			hora = new Date();
		}

	}

	/**
	 * Keyed by Thread.getId(). An entry stays until its thread passes null to setThreadTimezone or
	 * cleanup removes it.
	 */
	public static Hashtable<Long, TimeZoneMaisHora> threadsTZ = new Hashtable<Long, TimeZoneMaisHora>();
	/**
	 * Table size above which setThreadTimezone triggers cleanup.
	 */
	public static int THREADS_CLEANING_SIZE = 999;
	/**
	 * When non-null, this zone overrides every per-thread entry in getThreadTimezone.
	 */
	private static TimeZone allThreadsTZ;

	/**
	 * Adiciona ou remove (<code>if (tz==null)</code>) o timezone da thread.
	 * Fica associado com o ID da thread Use
	 * <code>Datetime.setThreadTimezone(null)</code> para remover da memória quando
	 * for liberar a thread.
	 */
	public synchronized static void setThreadTimezone(TimeZone tz) {
		// Re-registering replaces the entry and refreshes its timestamp.
		long threadId = Thread.currentThread().getId();
		if (tz != null) {
			synchronized (threadsTZ) {
				threadsTZ.put(threadId, new TimeZoneMaisHora(tz));
				// Cleanup runs while the table lock is held, so no other registration interleaves
				// with the scan.
				if (threadsTZ.size() > THREADS_CLEANING_SIZE) {
					clearThreadsTZ();
				}
			}
		} else {
			synchronized (threadsTZ) {
				threadsTZ.remove(threadId);
			}
		}
	}

	/**
	 * Fixa um timezone para todas as threads independente de ID.
	 */
	public static void setAllThreadsTimezone(TimeZone tz) {
		allThreadsTZ = tz;
	}

	/**
	 * Starts a day in the past so the first cleanup is not throttled.
	 */
	private static Date ultimaLimpeza = sumDays(new Date(), -1);

	private static synchronized void clearThreadsTZ() {
		// Cleanup runs at most once per 60 seconds, however often the size threshold is crossed.
		if (untilNowInSecond(ultimaLimpeza) < 60)
			return;
		ultimaLimpeza = new Date();
		// Keys are collected first and removed afterwards, because removing entries while
		// iterating the Hashtable's entry set throws ConcurrentModificationException.
		ArrayList<Long> toDelete = new ArrayList<Long>();
		Set<Map.Entry<Long, TimeZoneMaisHora>> entries = threadsTZ.entrySet();
		// Entries registered more than an hour ago are removed whether or not their thread is
		// still running. Such a thread then sees no zone until it registers again.
		Date d = sumHours(new Date(), -1);
		for (Map.Entry<Long, TimeZoneMaisHora> e : entries) {
			TimeZoneMaisHora x = e.getValue();
			if (x.hora.before(d)) {
				toDelete.add(e.getKey());
			}
		}
		for (Long threadId : toDelete) {
			threadsTZ.remove(threadId);
		}
	}

	public static TimeZone getThreadTimezone() {
		// The global zone wins. Otherwise the calling thread's own entry is returned, or null when
		// none is registered.
		if (allThreadsTZ != null) {
			return allThreadsTZ;
		}
		long threadId = Thread.currentThread().getId();
		TimeZoneMaisHora x = threadsTZ.get(threadId);
		if (x == null) {
			return null;
		}
		return x.tz;
	}

	/**
	 * Never returns null: it falls back to the JVM default without the warning that
	 * truncWithThreadTimezone prints.
	 */
	public static TimeZone getThreadTimezoneOrDefault() {
		TimeZone result = getThreadTimezone();
		if (result == null)
			return TimeZone.getDefault();
		return result;
	}

	/**
	 * Each call returns a new Calendar at the current instant, so callers can set fields without
	 * affecting each other.
	 */
	public static Calendar getThreadCalender() {
		TimeZone tz = getThreadTimezoneOrDefault();
		return Calendar.getInstance(tz);
	}
	
	/**
	 * Same as getThreadCalender, but always in UTC.
	 */
	public static Calendar getUTCCalender() {
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		return Calendar.getInstance(timeZone);
	}

	public static Calendar getThreadCalender(Date d) {
		Calendar cal = getThreadCalender();
		cal.setTime(d);
		return cal;
	}

	public static Date toDate_YYYY_MM_DD_HH_MM_SS(String s) {
		if (s == null || s.isEmpty())
			return null;
		// Accepts 10 to 19 chars at fixed positions: year 0-4, month 5-7 and day 8-10. The
		// separator characters are not checked.
		if ((s.length() < 10) || (s.length() > 19)) {
			throw new RuntimeException(
					"'" + s + "' is not YYYY-MM-DD HH:MM:SS");
		}
		int ano = Str.strToInt(s.substring(0, 4));
		int mes = Str.strToInt(s.substring(5, 7));
		int dia = Str.strToInt(s.substring(8, 10));
		int hh = 0;
		int mi = 0;
		int ss = 0;
		if (s.length() > 10) {
			// The time part starts at index 11 and is trimmed. It must hold at least 'HH:MM', with
			// seconds read from index 6 on, so '2020-03-23 14:05:09' gives 14, 5 and 9.
			s = s.substring(11).trim();
			if (s.length() < 5) {
				throw new RuntimeException(
						"'" + s + "' is not HH:MM:SS");
			}
			hh = Str.strToInt(s.substring(0, 2));
			mi = Str.strToInt(s.substring(3, 5));
			if (s.length() > 5) {
				ss = Str.strToInt(s.substring(6));
			}
		}
		return toDate(ano, mes, dia, hh, mi, ss);
	}

	public static Date toDate_YYYY_MM_DD_HH_MM_SS_SSS(String s) {
		if (s == null || s.isEmpty())
			return null;
		// There is no upper length limit here, so a millisecond suffix fits.
		if ((s.length() < 10)) {
			throw new RuntimeException(
					"'" + s + "' is not YYYY-MM-DD HH:MM:SS");
		}
		int ano = Str.strToInt(s.substring(0, 4));
		int mes = Str.strToInt(s.substring(5, 7));
		int dia = Str.strToInt(s.substring(8, 10));
		int hh = 0;
		int mi = 0;
		int ss = 0;
		int ms = 0;
		if (s.length() > 10) {
			s = s.substring(11).trim();
			if (s.length() < 5) {
				throw new RuntimeException(
						"'" + s + "' is not HH:MM:SS.SSS");
			}
			hh = Str.strToInt(s.substring(0, 2));
			mi = Str.strToInt(s.substring(3, 5));
			if (s.length() > 5) {
				ss = Str.strToInt(s.substring(6, 8));
			}
			// Milliseconds are everything after index 9 of the time part: '14:05:09.123' gives
			// 123.
			if (s.length() > 8) {
				ms = Str.strToInt(s.substring(9));
			}
		}
		return toDate(ano, mes, dia, hh, mi, ss, ms);
	}

	public static Date toDate_YYYYMMDDHHMMSS(String s) {
		if (s == null || s.isEmpty())
			return null;
		// Requires exactly 14 digits, sliced at fixed offsets, with the fields read in the thread
		// zone.
		if( !s.matches("\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d")) {
			throw new RuntimeException("'" + s + "' is not YYYYMMDDHHMMSS");
		}
		int ano = Str.strToInt(s.substring(0, 4));
		int mes = Str.strToInt(s.substring(4, 6));
		int dia = Str.strToInt(s.substring(6, 8));
		int hora = Str.strToInt(s.substring(8, 10));
		int min = Str.strToInt(s.substring(10, 12));
		int seg = Str.strToInt(s.substring(12, 14));
		return toDate(ano, mes, dia, hora, min, seg);
	}

	public static Date toDate_YYYYMMDDHHMMSS_UTC(String s) {
		if (s == null || s.isEmpty())
			return null;
		if( !s.matches("\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d")) {
			throw new RuntimeException("'" + s + "' is not YYYYMMDDHHMMSS");
		}
		int ano = Str.strToInt(s.substring(0, 4));
		int mes = Str.strToInt(s.substring(4, 6));
		int dia = Str.strToInt(s.substring(6, 8));
		int hora = Str.strToInt(s.substring(8, 10));
		int min = Str.strToInt(s.substring(10, 12));
		int seg = Str.strToInt(s.substring(12, 14));
		// Same slicing, but the fields are interpreted in UTC, so '20200323140509' is 14:05:09 UTC
		// whatever the thread zone.
		return toDate_UTC(ano, mes, dia, hora, min, seg);
	}

	public static Date toDate_YYYYMMDD(String s) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		// Requires exactly 8 digits; the result is midnight in the thread zone.
		if (!s.matches("\\d\\d\\d\\d\\d\\d\\d\\d")) {
			throw new RuntimeException("'" + s + "' is not YYYYMMDD");
		}
		int ano = Str.strToInt(s.substring(0, 4));
		int mes = Str.strToInt(s.substring(4, 6));
		int dia = Str.strToInt(s.substring(6, 8));
		return toDate(ano, mes, dia);
	}

	public static Date toDate_YYYY_MM_DD(String s) {
		if (s == null || s.isEmpty())
			return null;
		// Anything from a 'T' on, and any '00:00:00' text, is dropped. So '2020-03-23T10:00' and
		// '2020-03-23 00:00:00' both reduce to the date.
		if (s.contains("T")) {
			s = s.substring(0, s.indexOf('T')).trim();
		}
		if (s.contains("00:00:00")) {
			s = s.substring(0, s.indexOf("00:00:00")).trim();
		}
		if( !s.matches("\\d\\d\\d\\d[\\.|\\-|\\/]\\d+.*")) {
			throw new RuntimeException("'" + s + "' is not YYYY-MM-DD");
		}
		int ano = Str.strToInt(s.substring(0, 4));
		String s2 = s.substring(5);
		// Single-digit month and day are padded. '2020-3-5' gives s2 '3-5', then '03-5', so month
		// 3. The day text '5' is padded to '05', so day 5.
		if (s2.matches("\\d[\\.|\\-|\\/]\\d+.*"))
			s2 = "0" + s2;
		// After padding, month and day must make up the rest of the text; trailing characters make
		// it throw.
		if( !s2.matches("\\d\\d[\\.|\\-|\\/]\\d+")) {
			throw new RuntimeException("'" + s + "' is not YYYY-MM-DD");
		}
		int mes = Str.strToInt(s2.substring(0, 2));
		s2 = s2.substring(3);
		if(s2.length()==1) s2="0"+s2;
		if(s2.length()!=2) {
			throw new RuntimeException("'" + s + "' is not YYYY-MM-DD");
		}
		int dia = Str.strToInt(s2);
		return toDate(ano, mes, dia);
	}
	
	public static Date toDate(int ano, int mes, int dia) {
		return toDate(ano, mes, dia, 0, 0, 0);
	}

	/**
	 * Starts from a calendar at the current instant in the thread zone and overwrites every field,
	 * so no part of the current time leaks into the result. Calendar is lenient by default, so
	 * out-of-range values roll over: day 32 of January becomes 1 February.
	 */
	public static Date toDate(int ano, int mes, int dia, int hh, int mi, int ss, int ms) {
		Calendar cal = getThreadCalender();
		cal.set(Calendar.YEAR, ano);
		cal.set(Calendar.MONTH, mes - 1);
		cal.set(Calendar.DATE, dia);
		cal.set(Calendar.HOUR_OF_DAY, hh);
		cal.set(Calendar.MINUTE, mi);
		cal.set(Calendar.SECOND, ss);
		cal.set(Calendar.MILLISECOND, ms);
		return cal.getTime();
	}

	/**
	 * Sets the fields the same way, but in a UTC calendar.
	 */
	public static Date toDate_UTC(int ano, int mes, int dia, int hh, int mi, int ss, int ms) {
		Calendar cal = getUTCCalender();
		cal.set(Calendar.YEAR, ano);
		cal.set(Calendar.MONTH, mes - 1);
		cal.set(Calendar.DATE, dia);
		cal.set(Calendar.HOUR_OF_DAY, hh);
		cal.set(Calendar.MINUTE, mi);
		cal.set(Calendar.SECOND, ss);
		cal.set(Calendar.MILLISECOND, ms);
		return cal.getTime();
	}

	private static Date toDate(int ano, int mes, int dia, int hh, int mi, int ss) {
		return toDate(ano, mes, dia, hh, mi, ss, 0);
	}
	
	private static Date toDate_UTC(int ano, int mes, int dia, int hh, int mi, int ss) {
		return toDate_UTC(ano, mes, dia, hh, mi, ss, 0);
	}

	public static Date toDate_UTC(String s) {
		try {
			// A bare date like '2020-03-23' goes through toDate_YYYY_MM_DD and so becomes midnight
			// in the thread zone, not in UTC. Everything else uses the UTC branch of
			// strToDateTime, where null comes back null and a ParseException becomes a
			// RuntimeException.
			if ((s!=null) && s.matches("\\d{4}.\\d{2}.\\d{2}")) {
				// a plain date without time, e.g. '2020-03-23'
				return Datetime.toDate_YYYY_MM_DD(s);
			}
			return Datetime.strToDateTime(s, FORMATS.UTC);
		} catch(ParseException e){
			throw new RuntimeException("Invalid date: " + s + ". Expected " + FORMATS.UTC);
		}
	}
	

	public static Date toDate_DD_MM_YY(String s) {
		// Shares the DD_MM_YYYY parser, which expands two-digit years.
		return toDate_DD_MM_YYYY(s);
	}

	public static Date toDate_DD_MM_YYYY(String s) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		s = s.trim();
		// The three numbers are read in order as day, month and year, separated by '.', '-' or
		// '/'; '05.11.2020' gives 5 November 2020.
		RegexMatch r = new RegexMatch(s, "(\\d+)[\\.|\\-|\\/](\\d+)[\\.|\\-|\\/](\\d+)");
		if(!r.matched()) {
			throw new RuntimeException("'" + s + "' is not DD-MM-YYYY");
		}

		int dia = r.getIntToken();
		int mes = r.getIntToken();

		// Months above 12 are rejected before the year is read.
		if( mes > 12 ) {
			throw new RuntimeException("Invalid date '" + s + "'");
		}

		int ano = r.getIntToken();
		// Two-digit year pivot: 0-29 map to 2000-2029 and 30-99 to 1930-1999; larger values stand
		// as written.
		if (ano < 30) {
			ano += 2000;
		} else if (ano < 100) {
			ano += 1900;
		}
		return toDate(ano, mes, dia);
	}

	public static Date toDate_DD_MM_YYYY_HH_MM_SS(String s) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		int dia = 0;
		int mes = 0;
		int ano = 0;
		int hh = 0;
		int mi = 0;
		int ss = 0;
		{ // parse da data
			// Day and month take 1-2 digits and the year 1-4 digits; the last group captures
			// whatever follows, for the time parse.
			RegexMatch r = new RegexMatch(s, "(\\d{1,2})[\\.|\\-|\\/](\\d{1,2})[\\.|\\-|\\/](\\d{1,4})\\s*(.*?)$");
			if(!r.matched()) {
				throw new RuntimeException("'" + s + "' is not DD-MM-YYYY");
			}
			dia = r.getIntToken();
			mes = r.getIntToken();
			if( mes > 12 ) {
				throw new RuntimeException("Invalid date '" + s + "'");
			}
			ano = r.getIntToken();
			// Unlike toDate_DD_MM_YYYY, every year below 100 is taken as 20xx, so '85' gives 2085.
			if (ano < 100) {
				ano += 2000;
			}
			s = r.getToken().trim();
		}
		// The remaining text must contain H:MM:SS or H:MM, and text with neither throws. Without
		// seconds, ss stays 0.
		if(!s.isEmpty()) { // parse do tempo
			RegexMatch r ;
			r = new RegexMatch(s, "(\\d{1,2})\\:(\\d\\d)\\:(\\d\\d)");
			if(r.matched()) {
				hh = r.getIntToken();
				mi = r.getIntToken();
				ss = r.getIntToken();
			}else {
				// search h:m
				r = new RegexMatch(s, "(\\d{1,2})\\:(\\d\\d)");
				if(!r.matched()) {
					throw new RuntimeException("'" + s + "' is not HH:MM:SS");
				}
				hh = r.getIntToken();
				mi = r.getIntToken();
			}			
		}
		return toDate(ano, mes, dia, hh, mi, ss);
	}

	public static String toStr_YYYY_MM_DD_HH(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		// Calendar.MONTH is zero-based, hence the +1 in this and the following formatters. All
		// fields are read in the thread zone, and null gives an empty string.
		return Str.str0(cal.get(Calendar.YEAR), 4) + "-" + Str.str0(cal.get(Calendar.MONTH) + 1, 2) + "-"
				+ Str.str0(cal.get(Calendar.DATE), 2) + " " + Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2);
	}

	public static String toStr_YYYY_MM_DD_HH_MM_SS(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.YEAR), 4) + "-" + Str.str0(cal.get(Calendar.MONTH) + 1, 2) + "-"
				+ Str.str0(cal.get(Calendar.DATE), 2) + " " + Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
				+ Str.str0(cal.get(Calendar.MINUTE), 2) + ":" + Str.str0(cal.get(Calendar.SECOND), 2);
	}

	public static String toStr_DD_MM_YYYY_HH_MM_SS(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.DATE), 2) + "-" + Str.str0(cal.get(Calendar.MONTH) + 1, 2) + "-"
				+ Str.str0(cal.get(Calendar.YEAR), 4) + " " + Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
				+ Str.str0(cal.get(Calendar.MINUTE), 2) + ":" + Str.str0(cal.get(Calendar.SECOND), 2);
	}

	public static String toStr_DD_MM_YYYY(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.DATE), 2) + "-" + Str.str0(cal.get(Calendar.MONTH) + 1, 2) + "-"
				+ Str.str0(cal.get(Calendar.YEAR), 4);
	}

	public static String toStr_DD_HH_MM(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.DATE), 2) + " " + Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
				+ Str.str0(cal.get(Calendar.MINUTE), 2);
	}

	public static String toStr_YYYY_MM_DD_HH_MM_SS_SSS(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.YEAR), 4) + "-" + Str.str0(cal.get(Calendar.MONTH) + 1, 2) + "-"
				+ Str.str0(cal.get(Calendar.DATE), 2) + " " + Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
				+ Str.str0(cal.get(Calendar.MINUTE), 2) + ":" + Str.str0(cal.get(Calendar.SECOND), 2) + "."
				+ Str.str0(cal.get(Calendar.MILLISECOND), 3);
	}

	public static String toStr_HH_MM_SS_SSS(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
				+ Str.str0(cal.get(Calendar.MINUTE), 2) + ":" + Str.str0(cal.get(Calendar.SECOND), 2) + "."
				+ Str.str0(cal.get(Calendar.MILLISECOND), 3);
	}

	public static String toStr_YYYYMMDD(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.YEAR), 4) + Str.str0(cal.get(Calendar.MONTH) + 1, 2)
				+ Str.str0(cal.get(Calendar.DATE), 2);
	}

	public static String toStr_YYYY(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.YEAR), 4);
	}

	public static int getYear(Date d) {
		Calendar cal = getThreadCalender(d);
		return cal.get(Calendar.YEAR);
	}

	
	public static int getMonth(Date d) {
		Calendar cal = getThreadCalender(d);
		return cal.get(Calendar.MONTH) + 1;
	}

	public static int getDay(Date d) {
		Calendar cal = getThreadCalender(d);
		return cal.get(Calendar.DATE);
	}

	public static int getDayOfWeek(Date d) {
		Calendar cal = getThreadCalender(d);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	public static int getHour(Date d) {
		Calendar cal = getThreadCalender(d);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(Date d) {
		Calendar cal = getThreadCalender(d);
		return cal.get(Calendar.MINUTE);
	}

	public static int getSecond(Date d) {
		Calendar cal = getThreadCalender(d);
		return cal.get(Calendar.SECOND);
	}

	public static String toStr_MM(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.MONTH) + 1, 2);
	}

	public static String toStr_DD(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.DATE), 2);
	}

	public static String toStr_SS(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.SECOND), 2);
	}

	public static String toStr_MN(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.MINUTE), 2);
	}

	public static String toStr_YYMM(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		// Keeps the last two digits of the year followed by the month, so March 2020 gives '2003'.
		return Str.right(Str.str0(cal.get(Calendar.YEAR), 4), 2) + Str.str0(cal.get(Calendar.MONTH) + 1, 2);
	}

	public static String toStr_YYYY_MM(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.YEAR), 4) + "-" + Str.str0(cal.get(Calendar.MONTH) + 1, 2);
	}

	public static String toStr_YYYY_MM_DD(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.YEAR), 4) + "-" + Str.str0(cal.get(Calendar.MONTH) + 1, 2) + "-"
				+ Str.str0(cal.get(Calendar.DATE), 2);
	}

	/**
	 * Portuguese abbreviations, indexed directly by the zero-based Calendar.MONTH value.
	 */
	private final static String[] MONTH_3 = { "Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out",
			"Nov", "Dez" };

	/**
	 * Exemplo de data: 24-Jan.
	 */
	public static String toStr_DD_MMM(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.DATE), 2) + "-" + MONTH_3[cal.get(Calendar.MONTH)];
	}

	/**
	 * Exemplo de data: 24-Jan-2020.
	 */
	public static String toStr_DD_MMM_YYYY(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.DATE), 2) + "-" + MONTH_3[cal.get(Calendar.MONTH)] + "-"
				+ Str.str0(cal.get(Calendar.YEAR), 4);
	}

	public static String toStr_MMM_YYYY(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return MONTH_3[cal.get(Calendar.MONTH)] + "-" + Str.str0(cal.get(Calendar.YEAR), 4);
	}

	public static String toStr_MMM(Date d) {
		if (d == null)
			return "";
		Calendar cal = getThreadCalender(d);
		return MONTH_3[cal.get(Calendar.MONTH)];
	}

	/**
	 * Indexed by DAY_OF_WEEK - 1, so Sunday (1) maps to index 0.
	 */
	public static String[] DOW = { "Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "Sab" };

	/**
	 * @return "Seg - Dom"
	 */
	public static String dayOfWeekS(Date d) {
		int dow = dayOfWeek(d);
		return DOW[dow - 1];
	}

	/**
	 * @return 2(for Monday), 3(for Tuesday), 4(for Wednesday), 5(for Thursday),
	 *         6(for Friday), 7(for Saturday), and 1(for Sunday).
	 */
	public static int dayOfWeek(Date d) {
		// Null means the current moment.
		if (d == null)
			d = new Date();
		Calendar cal = getThreadCalender(d);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	public static String toStr_HH_MM(Date d) {
		if (d == null) {
			return "";
		}
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":" + Str.str0(cal.get(Calendar.MINUTE), 2);
	}

	public static String toStr_HH_MM_SS(Date d) {
		if (d == null) {
			return "";
		}
		Calendar cal = getThreadCalender(d);
		return Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":" + Str.str0(cal.get(Calendar.MINUTE), 2) + ":"
				+ Str.str0(cal.get(Calendar.SECOND), 2);
	}

	public static String toStr_UTC(Date d) {
		// '2017-03-02T08:02:59-0300'
		if (d == null) {
			return "";
		}
		TimeZone tz = getThreadTimezoneOrDefault();
		// Uses the pattern yyyy-MM-dd'T'HH:mm:ssZ in the thread zone, giving a numeric offset and
		// no milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat(FORMATS.UTC);
		sdf.setTimeZone(tz);
		return sdf.format(d);
	}
	
	public static String toStr_Z(Date d) {
		if (d == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(FORMATS.UTC);
		// Formatted in UTC, the offset is always '+0000'. The text before the '+' is kept and
		// '.000Z' is appended, so milliseconds always show as zero, e.g.
		// '2021-03-02T01:09:10.000Z'.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String s = sdf.format(d);
		s = Str.leftOf(s, "+") + ".000Z";
		return s;
	} 

	private static String getOffSetString(int offset) {
		// offset is in minutes: -180 gives '-0300' and 330 gives '+0530'. Both parts are made
		// absolute, so the sign comes from offset itself.
		int h = Math.abs(offset / 60);
		int m = Math.abs(offset % 60);
		String result = Str.str0(h, 2) + Str.str0(m, 2); 
		result = (offset>=0 ? "+" : "-") + result;
		return result;
	}

	public static Date lastDayOfYear(Date d) {
		Calendar cal = getThreadCalender(d);
		// Moves to 1 January of the next year at midnight, then steps back 24 hours to reach 31
		// December at midnight.
		cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return sumDays(cal.getTime(), -1);
	}

	public static Date lastDayOfYear() {
		return lastDayOfYear(new Date());
	}

	public static Date firstDayOfYear(Date d) {
		Calendar cal = getThreadCalender(d);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date firstDayOfYear() {
		return firstDayOfYear(new Date());
	}

	public static Date firstDayOfNextMonth(Date d) {
		d = firstDayOfMonth(d);
		// Thirty-five days past the 1st always lands inside the next month, because a month has at
		// most 31 days and the next one at least 28. For example, 1 January plus 35 days is 5
		// February, which becomes 1 February.
		d = sumDays(d, 33 + 2);
		d = firstDayOfMonth(d);
		return d;
	}

	public static Date firstDayOfNextMonth() {
		return firstDayOfNextMonth(new Date());
	}

	public static Date firstDayOfLastMonth(Date d) {
		d = firstDayOfMonth(d);
		// Fifteen days before the 1st falls in the middle of the previous month, which then snaps
		// to its 1st.
		d = sumDays(d, -15);
		d = firstDayOfMonth(d);
		return d;
	}

	public static Date firstDayOfLastMonth() {
		return firstDayOfLastMonth(new Date());
	}

	public static Date lastDayOfLastMonth(Date d) {
		d = firstDayOfMonth(d);
		// Returns the day before this month's 1st, at midnight.
		d = sumDays(d, -1);
		return d;
	}

	public static Date lastDayOfLastMonth() {
		return lastDayOfLastMonth(new Date());
	}

	public static Date firstDayOfMonth(Date d) {
		Calendar cal = getThreadCalender(d);
		// Keeps the year and month and moves to day 1 at midnight in the thread zone.
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date firstDayOfMonth() {
		return firstDayOfMonth(new Date());
	}

	/**
	 * mes runs 1-12; the lenient Calendar rolls month 13 into January of the next year.
	 */
	public static Date firstDayOfMonth(int ano, int mes) {
		Calendar cal = getThreadCalender();
		cal.set(Calendar.YEAR, ano);
		cal.set(Calendar.MONTH, mes - 1);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date firstDayOfMonth(String anoMes) {
		int ano = 0;
		int mes = 0;
		// Accepts 'YYYY-MM' or 'YY-MM' with '-', '/' or '.'. Two-digit years below 30 become 20xx
		// and others 19xx, so '85/07' is July 1985.
		if (anoMes.matches("\\d\\d\\d\\d[\\-\\/\\.]\\d\\d")) {
			ano = Str.strToInt(anoMes.substring(0, 4));
			mes = Str.strToInt(anoMes.substring(5));
		} else if (anoMes.matches("\\d\\d[\\-\\/\\.]\\d\\d")) {
			ano = Str.strToInt(anoMes.substring(0, 2));
			if (ano < 30) {
				ano += 2000;
			} else {
				ano += 1900;
			}
			mes = Str.strToInt(anoMes.substring(3));
		} else {
			throw new RuntimeException("Esperado YYYY-MM [" + anoMes + "]");
		}

		return firstDayOfMonth(ano, mes);
	}

	public static Date hoursFromNow(int h) {
		return sumHours(new Date(), h);
	}

	public static Date minutesFromNow(int m) {
		return sumMinutes(new Date(), m);
	}
	
	/**
	 * These pattern strings serve both as SimpleDateFormat patterns and as selectors compared with
	 * equals in strToDateTime. A constant with no branch there makes strToDateTime return null.
	 */
	@Deprecated
	static public class FORMATS {

		public static final String DD_MM_YYYY_HH_MI_SS = "dd/MM/yyyy HH:mm:ss";
		public static final String DD_MM_YYYY_HH_MI = "dd/MM/yyyy HH:mm";
		public static final String DD_MM_YYYY = "dd/MM/yyyy";
		public static final String DD_MM_YY = "dd/MM/yy";
		public static final String DD_MM_YY_separador_traco = "dd-MM-yy";
		public static final String UTC = "yyyy-MM-dd'T'HH:mm:ssZ";
		public static final String YYYY_MM_DD_HH_MI_SS = "yyyy-MM-dd HH:mm:ss";
		public static final String YYYY_MM_DD_HH_MI_SS_MS = "yyyy-MM-dd HH:mm:ss.S";
		public static final String YYYY_MMM_DD_HH_MI_SS = "yyyy-MMM-dd HH:mm:ss";
		public static final String YYYY_MMM_DD = "yyyy-MMM-dd";
		public static final String YYMMDD = "yyMMdd";
		public static final String YYYYMMDD = "yyyyMMdd";
		public static final String DD_HH_MI = "dd HH:mm";
		public static final String DD_HH_MI_SS = "dd HH:mm:ss";
		public static final String DD_HH_MI_SS_MS = "dd HH:mm:ss.S";
		public static final String YYYY_MM_DD = "yyyy-MM-dd";
		public static final String YYYY_MM = "yyyy-MM";
		public static final String YYYY = "yyyy";
		public static final String MM = "MM";
		public static final String HH_MI_SS = "HH:mm:ss";
		public static final String HH_MI = "HH:mm";
		public static final String HH = "HH";
		public static final String YYYY_MM_DD_HH = "yyyy-MM-dd HH";
		public static final String DD = "dd";
		public static final String DD_MM = "dd-MM";
		public static final String DD_MMM= "dd-MMM";
		public static final String DD_MMM_YYYY = "dd-MMM-yyyy";
		public static final String MMM_YYYY = "MMM-yyyy";
		public static final String MMM = "MMM";
		public static final String WWW = "EEE";
		public static final String DD_MMM_WWW = "dd-MMM(EEE)";
		public static final String YYMM = "yyMM";
		
	}

	/**
	 * Prints three sample parses to standard output.
	 */
	public static void main(String[] args) {
		System.out.println( toDate_DD_MM_YYYY("05.11.2020"));
        System.out.println( toDate_UTC("2021-03-02T01:09:10.000Z"));
        System.out.println( toDate_UTC("2022-06-20T19:22:48-0300"));
	}

	/**
	 * Current time in milliseconds since the epoch.
	 */
	public static long ms() {
		return new Date().getTime();
	}

	public static int getDaysInMonth(Date d) {
		// Day number of the month's last day, e.g. 29 for a leap-year February.
		return getDay(lastDayOfMonth(d));
	}

	public static String toStr_D_MMM_thisYear(Date d) {
		String result = toStr_DD_MMM_thisYear(d);
		// Drops one leading zero, so '05-Mar' becomes '5-Mar'.
		if( result.startsWith("0") ) {
			result = result.substring(1);
		}
		return result;
	}
	
	public static String toStr_DD_MMM_thisYear(Date d) {
		if (d == null) {
			return "";
		}
		String result = Datetime.toStr_DD_MMM_YYYY(d);
		// Within 180 days of now in either direction, the year is dropped by keeping the first 6
		// chars, such as '24-Jan'. Dates farther away keep '24-Jan-2020'.
		if( Datetime.dateDiffInDays(new Date(), d) < 180 ) {
			result = Str.left(result, 6);
		}
		return result;
	}

	public static String toStr_DD_MMM_HH_MM_SS(Date d) {
		// Same date rule as toStr_DD_MMM_thisYear, followed by the time in the thread zone.
		String result = toStr_DD_MMM_thisYear(d);
		result += " " + toStr_HH_MM_SS(d);
		return result;
	}
	public static String toStr_DD_MMM_HH_MM(Date d) {
		String result = toStr_DD_MMM_thisYear(d);
		result += " " + toStr_HH_MM(d);
		return result;
	}

	/**
	 * If today, then first format. If not, then second format.
	 */
	public static String toStr_todayHHMM(Date d) {
		if (d == null) {
			return "";
		}
		// Any instant after today's midnight, including future days, shows only HH:MM; earlier
		// instants show the short date.
		if( d.after(Datetime.getToday())) {
			return Datetime.toStr_HH_MM(d);
		}else {
			return Datetime.toStr_D_MMM_thisYear(d);
		}
	}

}
