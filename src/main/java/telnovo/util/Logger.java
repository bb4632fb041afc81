/*
 * Formats tab-separated log lines and prints them to standard output through the single instance
 * from getLogger. Every public method passes a one-letter level, an optional exception and an
 * optional method-and-line label to print. Without a label, the location comes from
 * Exceptions.getCallerMethodAndLine. inicio and fim time a block: inicio returns the start Date,
 * and fim hands it to Datetime.milisecondsUntilNow.
 */
package telnovo.util;

import java.util.Date;
import java.util.Set;
import java.util.function.Consumer;

import telnovo.db2.Entity;
import telnovo.web.ToInterfaceException;

public class Logger {
	public static final char TAB = '\t';
	public static final char ENTER = '\n';

	public static final String WARN = "W";
	public static final String DEBUG = "D";
	public static final String ERROR = "E";
	public static final String INFO = "I";
	
	private static Logger singleton = new Logger();
	
	public static Logger getLogger() { return singleton; }
	
	public void warn(Object... oo) {
		print(WARN, null, null, oo);
	}
	
	public void warnWithMethodAndLine(String methodAndLine, Object... oo) {
		print(WARN, null, methodAndLine, oo);
	}
	
	public void error(Object... oo) {
		print(ERROR, null, null, oo);
	}
	
	public void error(Exception e, Object... oo) {
		print(ERROR, e, null, oo);
	}
	
	public void errorWithMethodAndLine(String methodAndLine, Object... oo) {
		print(ERROR, null, methodAndLine, oo);
	}
	
	public void info(Object... oo) {
		print(INFO, null, null, oo);
	}
	
	public void debug(Object... oo) {
		print(DEBUG, null, null, oo);
	}
	
	public void debugWithMethodAndLine(String methodAndLine, Object... oo) {
		print(DEBUG, null, methodAndLine, oo);
	}
	
	/**
	 * Each line holds the time, the level, the thread name in brackets and the location, then each
	 * argument preceded by a tab.
	 */
	private void print(String level, Exception exc, String methodAndLine, Object... oo) {
		StringBuffer sb = new StringBuffer(Datetime.nowHH_MM_SS_SSS());
		sb.append(TAB);
		sb.append(level);
		sb.append(TAB);
		sb.append("[" + Thread.currentThread().getName() + "]");
		sb.append(TAB);
		
		if (methodAndLine != null)
			sb.append(methodAndLine);
		else {
			sb.append(Exceptions.getCallerMethodAndLine(1));
		}
	
		if (oo != null) for (Object o : oo) {
			sb.append(TAB);
			// Exception arguments print their message and location followed by a newline, not a
			// stack trace.
			if (o instanceof Exception) {
				sb.append(Exceptions.getMessage((Exception) o) + TAB + Exceptions.getMethodAndLine((Exception) o));
				sb.append(ENTER);
			}
			else 
			if (o instanceof Date) sb.append(Datetime.toStr_YYYY_MM_DD_HH_MM_SS((Date) o));
			else
			if (o == null) sb.append("null");
			else
			if (o instanceof String[]) {
				// Each array element is passed through Str.left with 20 before printing.
				sb.append("[");
				for (String x : (String[]) o) {
					x = Str.left(x, 20);
					sb.append("\t" + x);
				}
				sb.append("\t]");
			}
			else if (o instanceof Entity) {
				// Prints every key as key=value, with the value taken from getString and passed
				// through Str.left with 20.
				Entity e = (Entity) o;
				Set<String> set = e.keySet();
				set.forEach(new Consumer<String>() {
				    @Override
				    public void accept(String key) {
						sb.append(TAB);
						String s = e.getString(key);
						s = Str.left(s, 20);
						sb.append(key + "=" + s);
				    }
				});
			}
			else {
				String s = o.toString();
				if (s == null) s = "NULL";
				// A string over 2000 characters is cut to 1500 only when it has no newline within
				// its first 1500 characters, so a 3000-character text with a newline at 100 prints
				// whole.
				if (s.length() > 2000) {
					int p = s.indexOf('\n');
					if (p == -1 || p > 1500)
						s = Str.left(s, 1500);
				}
				sb.append(s);
			}
		}
		
		// A ToInterfaceException adds only its message and location to the line. Other exceptions
		// print the line and then their stack trace, which goes to standard error.
		if (exc == null) System.out.println(sb);
		else if (exc instanceof ToInterfaceException) {
			sb.append(Exceptions.getMessage(exc) + TAB + Exceptions.getMethodAndLine(exc));
			System.out.println(sb);
		}
		else {
			System.out.println(sb);
			exc.printStackTrace();
		}
	}
	
	public Date inicio(Object... oo) {
		// The marker text goes first, so it appears before the caller's arguments.
		Object[] oo2 = new Object[1 + oo.length];
		oo2[0] = ". . . . . . . Inicio";
		for (int i = 0; i < oo.length; i++) oo2[i + 1] = oo[i];
		
		print(DEBUG, null, null, oo2);	
		return new Date();
	}

	public void fim(Date hrInicio, Object... oo) {
		Object[] oo2 = new Object[3 + oo.length];
		oo2[0] = "------------- fim:";
		// Elapsed milliseconds sit between the marker and "ms", ahead of any caller arguments.
		oo2[1] = Datetime.milisecondsUntilNow(hrInicio);
		oo2[2] = "ms";
		for (int i = 0; i < oo.length; i++) oo2[i + 3] = oo[i];

		print(DEBUG, null, null, oo2);
	}
	
}
