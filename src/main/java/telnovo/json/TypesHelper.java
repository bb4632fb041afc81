/*
 * Converts loosely typed values, such as JSON fields, to boxed Java types. Blank or null input
 * gives null, except in toBoolean, which gives false. Numbers use their own conversions and text
 * is trimmed first. Dates are read and written in the JSON_DATE pattern in the thread's time zone,
 * so toDate reads what toString writes.
 */
package telnovo.json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import telnovo.util.Datetime;
import telnovo.util.Str;

public class TypesHelper {
	// Texto JSON de uma data: fuso da thread, com milissegundos
	public static final String JSON_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	private static String text(Object o) {
		if (o == null)
			return null;
		String s = o.toString().trim();
		return s.isEmpty() ? null : s;
	}

	// Número como o JsonCodec o escreve (com expoente, ou além do int), que o Str não lê
	private static Double number(String s) {
		return s.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?") ? Double.valueOf(s) : Str.strToDouble(s);
	}

	public static Integer toInteger(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		String s = text(o);
		// The cast truncates toward zero, and a double beyond int range clamps to the int limit.
		return s == null ? null : (int) Str.strToDouble(s);
	}

	public static Long toLong(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		String s = text(o);
		if (s == null)
			return null;
		// Up to 18 digits always fits a long and is parsed exactly; longer or decimal text goes
		// through a double, so "1e3" gives 1000.
		return s.matches("-?\\d{1,18}") ? Long.valueOf(s) : number(s).longValue();
	}

	public static Double toDouble(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		String s = text(o);
		return s == null ? null : number(s);
	}

	public static Boolean toBoolean(Object o) {
		if (o instanceof Boolean)
			return (Boolean) o;
		String s = text(o);
		if (s == null)
			return false;
		// Only the first character decides, so "sim" gives true and "0" gives false.
		return "sSyYtT1".indexOf(s.charAt(0)) >= 0;
	}

	public static Date toDate(Object o) {
		if (o instanceof Date)
			return (Date) o;
		String s = text(o);
		if (s == null)
			return null;
		if (s.contains("T")) {
			SimpleDateFormat sdf = new SimpleDateFormat(JSON_DATE);
			sdf.setTimeZone(Datetime.getThreadTimezoneOrDefault());
			try {
				return sdf.parse(s);
			} catch (ParseException e) {
				// A T-form text that does not match JSON_DATE throws instead of returning null.
				throw new RuntimeException("Data inválida: '" + s + "'", e);
			}
		}
		if (s.length() <= 10)
			return Datetime.toDate_YYYY_MM_DD(s);
		return Datetime.toDate_YYYY_MM_DD_HH_MM_SS(s);
	}

	public static String toString(Date d) {
		if (d == null)
			return null;
		SimpleDateFormat sdf = new SimpleDateFormat(JSON_DATE);
		sdf.setTimeZone(Datetime.getThreadTimezoneOrDefault());
		return sdf.format(d);
	}
}
