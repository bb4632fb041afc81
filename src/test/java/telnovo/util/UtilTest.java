/*
 * Exercises the telnovo.util helpers with fixed inputs: date parsing, formatting and arithmetic in
 * a per-thread time zone, Brazilian-style number and money strings, regex token cursors and a line
 * parser, CSV building, file and HTTP loading, log and debug output, the Observer and Sink
 * hand-off and per-thread transactions. Helpers that print are checked by capturing System.out
 * through stdout(). Every test runs with the thread zone set to America/Recife and cleared
 * afterwards, so results do not depend on the machine's zone.
 */
package telnovo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import telnovo.server.util.Config;
import telnovo.transaction.ThreadTransaction;
import telnovo.transaction.Transactional;
import telnovo.web.ToInterfaceException;

class UtilTest {

	@BeforeEach
	void zone() {
		// America/Recife is three hours behind UTC, which the conversions in datetimeInThreadZone
		// rely on.
		Datetime.setThreadTimezone(TimeZone.getTimeZone("America/Recife"));
	}

	@AfterEach
	void noZone() {
		// Clearing with null after each test keeps the zone from leaking into later tests run on
		// the same thread.
		Datetime.setThreadTimezone(null);
	}

	@Test
	void datetimeInThreadZone() throws Exception {
		Date d = Datetime.toDate_YYYY_MM_DD_HH_MM_SS("2024-02-28 22:30:05");
		// 22:30:05 local is 01:30:05 UTC on the next day; since 2024 is a leap year, the month's
		// last day is the 29th.
		assertEquals(Datetime.toDate_UTC("2024-02-29T01:30:05Z"), d);
		assertEquals("2024-02-28 22:30:05", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d));
		assertEquals("28-Fev-2024", Datetime.toStr_DD_MMM_YYYY(d));
		assertEquals("2024-02-28T22:30:05-0300", Datetime.toStr_UTC(d));
		assertEquals("Qua", Datetime.dayOfWeekS(d));
		// toDate takes a 1-based month, so (2024, 2, 28) is February 28 at midnight, the value
		// trunc gives.
		assertEquals(Datetime.toDate(2024, 2, 28), Datetime.trunc(d));
		assertEquals(Datetime.toDate(2024, 2, 29), Datetime.lastDayOfMonth(d));
		assertEquals(Datetime.toDate(2024, 3, 1), Datetime.firstDayOfNextMonth(d));
		assertEquals(Datetime.toDate(2024, 1, 1), Datetime.firstDayOfLastMonth(d));
		assertEquals(Datetime.toDate(2024, 12, 31), Datetime.lastDayOfYear(d));
		assertEquals(Datetime.toDate(2024, 3, 1), Datetime.firstDayOfMonth("2024-03"));
		// Dots, a two-digit year and a one-digit hour are accepted; month 13 and trailing text are
		// rejected with a RuntimeException, while an empty string gives null.
		assertEquals(Datetime.toDate(2024, 11, 5), Datetime.toDate_DD_MM_YYYY("05.11.24"));
		assertEquals(Datetime.toDate(2024, 1, 2, 3, 4, 0, 0), Datetime.toDate_DD_MM_YYYY_HH_MM_SS("02/01/2024 3:04"));
		assertEquals(Datetime.toDate(2024, 3, 5), Datetime.toDate_YYYY_MM_DD("2024-3-5"));
		assertEquals(Datetime.toDate(2024, 1, 2, 3, 4, 5, 6), Datetime.toDate_YYYY_MM_DD_HH_MM_SS_SSS("2024-01-02 03:04:05.006"));
		assertEquals(Datetime.toDate_UTC("2022-06-20T22:22:48Z"), Datetime.toDate_UTC("2022-06-20T19:22:48-03:00"));
		assertThrows(RuntimeException.class, () -> Datetime.toDate_DD_MM_YYYY("01/13/2024"));
		assertThrows(RuntimeException.class, () -> Datetime.toDate_YYYY_MM_DD("2024-01-02x"));
		assertNull(Datetime.toDate_YYYYMMDD(""));
		// From February 28 at 22:30 to March 1 counts 2 days.
		assertEquals(2, Datetime.dateDiffInDays(Datetime.toDate(2024, 3, 1), d));
		// Traced: 22:30:05 plus 5 s is 22:30:10, minus a minute 22:29:10, plus an hour 23:29:10,
		// plus a day February 29 at 23:29:10.
		assertEquals(Datetime.toDate(2024, 2, 29, 23, 29, 10, 0), Datetime.sumDays(Datetime.sumHours(Datetime.sumMinutes(Datetime.sumSeconds(d, 5), -1), 1), 1));
		// A date given without its time parses as midnight in this format.
		assertEquals(Datetime.strToDateTime("02/01/2024 00:00", Datetime.FORMATS.DD_MM_YYYY_HH_MI), Datetime.strToDateTime("02/01/2024", Datetime.FORMATS.DD_MM_YYYY_HH_MI));
	}

	@Test
	void str() {
		// Money rounds half up to two decimals with a comma, puts the sign before the symbol and
		// adds no thousands separator; a string amount such as "1.234,5" is read with dot
		// thousands and a comma decimal.
		assertEquals("R$2,68", Str.money("R$", 2.675));
		assertEquals("-R$10,01", Str.money("R$", -10.005));
		assertEquals("R$1234,50", Str.money("R$", "1.234,5"));
		assertEquals("R$12345678,90", Str.money("R$", 12345678.9));
		// doubleWithComma drops the decimals of a whole value; doubleToStr2decimais uses a dot and
		// rounds, so 2.499 becomes 2.50.
		assertEquals("12345678", Str.doubleWithComma(12345678));
		assertEquals("12345678,5", Str.doubleWithComma(12345678.5));
		assertEquals("12345678.90", Str.doubleToStr2decimais(12345678.9));
		// strToDouble ignores the currency prefix and thousands dots and accepts a space after the
		// minus; strToInt keeps only the leading digits of "42abc".
		assertEquals(1234.56, Str.strToDouble("R$ 1.234,56"));
		assertEquals(-3.5, Str.strToDouble("- 3,5"));
		assertEquals("2.50", Str.doubleToStr2decimais(2.499));
		assertEquals("0.1235", Str.doubleToStr4decimais(0.12345));
		assertEquals(42, Str.strToInt("42abc"));
		assertEquals("acao", Str.noAccent("ação"));
		assertEquals("007", Str.str0(7, 3));
		assertEquals("ab", Str.leftOf("ab=cd", "="));
		assertEquals("cd", Str.rightOf("ab=cd", "="));
	}

	@Test
	void regexMatchAndParser() {
		// Tokens are read in group order: getIntToken takes group 1, the date getter group 2, and
		// getToken past the last group gives null.
		RegexMatch r = new RegexMatch("pedido 12 em 2024-01-02", "(\\d+) em (\\S+)");
		assertTrue(r.matched());
		assertEquals(12, r.getIntToken());
		assertEquals(Datetime.toDate(2024, 1, 2), r.getDateToken_YYYY_MM_DD());
		assertNull(r.getToken());
		assertEquals(7, RegexMatch.getInt("x7y", "x(\\d)y"));
		assertFalse(new RegexMatch("abc", "(\\d)").matched());
		// match gives null here, where "b" is found but there is no capturing group.
		assertNull(RegexMatch.match("abc", "b"));

		Parser p = new Parser("cabecalho\n\nTOTAL 1.234,50\nfim");
		// "fim" lies after the TOTAL line, so it is not found before it.
		assertFalse(p.findLineBefore("fim", "total"));
		// The first, case-sensitive try misses "TOTAL" and the second ignores case; getDouble(0)
		// then reads the captured "1.234,50" as 1234.5.
		assertTrue(p.findLine("total ([\\d\\.,]+)"), "case-insensitive second try");
		assertEquals(1234.5, p.getDouble(0));
		// The parser stays on the matched line, index 2 after "cabecalho" and the empty line, so
		// nextLine returns the line after it.
		assertEquals(2, p.currentLineIndex());
		assertEquals("fim", p.nextLine());
		assertThrows(ToInterfaceException.class, () -> p.findLineOrException("nada", "sem nada"));
		assertEquals(2, p.currentLineIndex(), "a failed search keeps the line");
	}

	@Test
	void csvStringBuffer() {
		String s = new CsvStringBuffer().append("a \"b\"").append(3).append(2.0).append(2.5).nl()
				.append(Datetime.toDate(2024, 1, 2)).append(Datetime.toDate(2024, 1, 2, 3, 4, 5, 0)).appendMoney(10).append((Date) null).toString();
		// Text is quoted with inner quotes doubled, whole doubles lose ".0", dates are quoted (a
		// date without time keeps a trailing space), money is unquoted with R$, and a null date
		// becomes ""; nl() ends the row without a trailing comma.
		assertEquals("\"a \"\"b\"\"\",3,2,2.5\n\"2024-01-02 \",\"2024-01-02 03:04:05\",R$10,\"\"", s);
	}

	@Test
	void fileUtil(@TempDir Path dir) throws Exception {
		assertEquals("YWJj", FileUtil.toBase64("abc"));
		assertEquals("abc", FileUtil.fromBase64String("YWJj"));
		File f = dir.resolve("t.txt").toFile();
		FileUtil.saveTextFile(f, "um\ndois\n");
		// The appended text gets no newline, so the file becomes "um\ndois\ntres".
		FileUtil.appendTextFile(f, "tres");
		assertEquals("um\ndois\ntres", FileUtil.loadTextFileUTF8(f));
		assertEquals("tres", FileUtil.tail(f, 1), "the final newline is no line");
		assertEquals("dois\ntres", FileUtil.tail(f, 2));
		FileUtil.saveTextFile(f, "um\r\ndois\r\ntres\r\n");
		assertEquals("dois\r\ntres", FileUtil.tail(f, 2), "a \\r\\n is one line end");
		FileUtil.saveBinFile(dir.resolve("b").toString(), new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 1, 2 }, FileUtil.loadBinFile(dir.resolve("b").toString()));

		// Binding to port 0 lets the system pick a free port, read back through getAddress();
		// /velho redirects to /novo.txt, which serves "olá" encoded in ISO-8859-1.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/velho", x -> {
			x.getResponseHeaders().add("Location", "/novo.txt");
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		server.createContext("/novo.txt", x -> {
			byte[] b = "olá".getBytes(StandardCharsets.ISO_8859_1);
			x.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// loadTextFromUrl follows the 302 and decodes with the Content-Type charset, so the
			// three Latin-1 bytes read back as "olá"; HttpResult records the URL after the
			// redirect and the lowercased charset.
			assertEquals("olá", FileUtil.loadTextFromUrl(base + "/velho"));
			FileUtil.HttpResult hr = FileUtil.loadBytesFromUrl(base + "/velho");
			assertEquals(base + "/novo.txt", hr.finalUrl);
			assertEquals("iso-8859-1", hr.charset);
			assertEquals(3, hr.bytes.length);
			// A 404 makes loadBytesFromUrl throw with a message starting "HTTP 404", while
			// loadBinUrl returns null instead.
			Exception e = assertThrows(Exception.class, () -> FileUtil.loadBytesFromUrl(base + "/nada"));
			assertTrue(e.getMessage().startsWith("HTTP 404"));
			assertNull(FileUtil.loadBinUrl(base + "/nada"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	/**
	 * Swaps System.out for an autoflushing buffer and restores the old stream in finally, so a
	 * throwing Runnable still leaves stdout in place; the text is decoded with the platform
	 * charset.
	 */
	private static String stdout(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	void loggerExceptionsAndConfig() {
		String s = stdout(() -> Logger.getLogger().warn("oi", null, new String[] { "a" }, new ToInterfaceException("ruim")));
		// A warn line is tab-separated: time, level W, a bracketed field, the caller as lambda
		// name and line, the message, the null, the array between "[" and "]", then the
		// exception's message.
		assertTrue(s.matches("(?s)\\d\\d:\\d\\d:\\d\\d\\.\\d+\tW\t\\[.*\\]\tlambda\\$loggerExceptionsAndConfig\\$\\d+:\\d+\toi\tnull\t\\[\ta\t\\]\truim\t.*\n"), s);
		Exception e = new RuntimeException("falha");
		assertTrue(stdout(() -> Logger.getLogger().error(e, "ao gravar")).contains("\tao gravar"), "the log line too, not just the trace");
		// getMessageAndTrace(e, 0) appends " - " and the method and line of stack frame 0; a
		// NullPointerException with no message is reported by its class name.
		assertEquals("falha - loggerExceptionsAndConfig:" + e.getStackTrace()[0].getLineNumber(), Exceptions.getMessageAndTrace(e, 0));
		assertEquals(NullPointerException.class.getName(), Exceptions.getMessage(new NullPointerException()));
		// Called inside callerOf, getCallerClassAndMethod names callerOf's caller, the test
		// method.
		assertEquals(UtilTest.class.getName() + ".loggerExceptionsAndConfig", callerOf());

		// With no debug-UtilTest setting the DEBUG_EXCEPTION message prints as "UtilTest|x";
		// setting it to DEBUG_NONE silences that level, while DEBUG_NONE messages still print, and
		// the finally resets the key for other tests.
		assertEquals("UtilTest|x\n", stdout(() -> Config.debug(UtilTest.class, Config.DEBUG_EXCEPTION, "x")));
		Config.getInstance().set("debug-UtilTest", Config.DEBUG_NONE);
		try {
			assertEquals("", stdout(() -> Config.debug(UtilTest.class, Config.DEBUG_EXCEPTION, "x")));
			assertEquals("UtilTest|y\n", stdout(() -> Config.debug(UtilTest.class, Config.DEBUG_NONE, "y")));
		} finally {
			Config.getInstance().set("debug-UtilTest", null);
		}
	}

	private static String callerOf() {
		return Exceptions.getCallerClassAndMethod();
	}

	@Test
	void observerAndSink() {
		List<Object> taken = new ArrayList<>();
		boolean[] finished = { false };
		Sink sink = new Sink() {
			public void take(Object source) { taken.add(source); }
			public boolean isFinished() { return finished[0]; }
			public void finished() { finished[0] = true; }
		};
		// register returns the Observer for chaining; take forwards to the registered sink, and
		// the sink's finished() fires only when the last string key is unregistered.
		Observer o = new Observer().register(sink).register("a").register("b");
		o.take(1);
		o.unregister("a");
		assertFalse(finished[0]);
		o.unregister("b");
		assertTrue(finished[0]);
		// Once the sink is unregistered, take(2) reaches nobody, so taken holds only 1.
		o.unregister(sink).take(2);
		assertEquals(List.of(1), taken);
	}

	@Test
	void threadTransaction() throws Exception {
		List<String> log = new ArrayList<>();
		class T implements Transactional {
			String n;
			T(String n) { this.n = n; }
			public void commit() { log.add("commit " + n); }
			public void rollback() { log.add("rollback " + n); }
		}
		T a = new T("a");
		// Appending the same Transactional twice still commits it once.
		ThreadTransaction.appendToCurrent(a);
		ThreadTransaction.appendToCurrent(a);
		ThreadTransaction.commitCurrent();
		ThreadTransaction.appendToCurrent(new T("b"));
		// The transaction belongs to the current thread: commitCurrent on another thread leaves b
		// alone, rollbackCurrent here rolls it back, and the commit after that finds nothing.
		Thread other = new Thread(ThreadTransaction::commitCurrent);
		other.start();
		other.join();
		ThreadTransaction.rollbackCurrent();
		ThreadTransaction.commitCurrent();
		assertEquals(List.of("commit a", "rollback b"), log);

		log.clear();
		boolean[] started = new boolean[2];
		Thread fresh = new Thread(() -> {
			// start() returns true when it opens a transaction on this fresh thread and false when
			// one is already open.
			started[0] = ThreadTransaction.start();
			ThreadTransaction.appendToCurrent(new T("c"));
			started[1] = ThreadTransaction.start();
			ThreadTransaction.commitCurrent();
		});
		fresh.start();
		fresh.join();
		assertArrayEquals(new boolean[] { true, false }, started, "opens one when there is none, keeps the open one");
		assertEquals(List.of("commit c"), log);
	}
}
