/*
 * Checks that PrintJob and PrintJob2 lay out receipt lines (wrapping, right-aligned columns,
 * truncation, dashes, commands and the final feed), survive a round trip through their JSON text,
 * read per-size character widths and track expiry. The lines helper flattens each line into one
 * string, so a whole job can be compared as a single list.
 */
package telnovo.print;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import telnovo.json.JSONWrapper;
import telnovo.util.Datetime;

class PrintJobTest {

	/**
	 * Each line yields its STRING, then every entry of its s2 array after a "+", then "#" and the
	 * command when isCmd() is true; so the cut line gives "#cut" and a three-line final feed gives
	 * "++".
	 */
	private static List<String> lines(PrintJob job) throws Exception {
		List<String> result = new ArrayList<>();
		job.forEachLine(l -> {
			String s = l.getString(PrintJob.F.STRING);
			org.json.JSONArray s2 = l.getJSONArray("s2");
			for (int i = 0; i < s2.length(); i++)
				s += "+" + s2.getString(i);
			result.add(s + (l.isCmd() ? "#" + l.getString(PrintJob.F.CMD) : ""));
		});
		return result;
	}

	@Test
	void printJobLines() throws Exception {
		PrintJob job = new PrintJob();
		job.newLine().setRightString("R$ 10,00").setRightWidth(8).setString("Pizza grande de calabresa com borda");
		job.newLine().setRightString("R$ 0,50").setRightWidth(8).setString("");
		job.newLine().setTextsize(PrintJob.F.TEXTSIZE_LARGE).setNoBreak().setString("123456789012345678901234567890");
		job.newLine().dashes();
		job.newLine().setComand(PrintJob.F.CMD_CUT);
		job.setFinalFeed(3).finalFeed();
		// The long text wraps and the right string lands only on the last piece, each piece padded
		// to 32 columns: 12 chars of "sa com borda", 12 spaces and the 8-char price; the large
		// no-break line is cut to 24 characters and the dashes line is 24 wide too.
		List<String> expected = List.of("Pizza grande de calabre" + " ".repeat(9) + "+sa com borda" + " ".repeat(12) + "R$ 10,00", " ".repeat(25) + "R$ 0,50",
				"123456789012345678901234", "-".repeat(24), "#cut", "++");
		assertEquals(expected, lines(job));

		// Rebuilding from toString() and then appending a bare string to LINES shows that
		// forEachLine also accepts plain text entries and yields them unchanged.
		PrintJob back = new PrintJob(new JSONWrapper(job.toString()));
		back.put(PrintJob.F.LINES, back.getJSONArray(PrintJob.F.LINES).put("texto solto"));
		List<String> again = new ArrayList<>(expected);
		again.add("texto solto");
		assertEquals(again, lines(back));

		// setCharsPerLine rejects a two-entry array but takes six, one per text size;
		// charPerColumn then gives the third entry, 3.
		assertThrows(RuntimeException.class, () -> job.setCharsPerLine(new int[] { 1, 2 }));
		job.setCharsPerLine(new int[] { 1, 2, 3, 4, 5, 6 });
		assertEquals(3, job.charPerColumn(), "finalFeed is in the medium size");

		assertFalse(job.expired());
		// setExpire returns the job, so expired() can be chained; a time 5 s in the past expires
		// it and one 60 s ahead does not.
		job.setExpire(Datetime.sumSeconds(new java.util.Date(), -5));
		assertTrue(job.expired());
		assertFalse(job.setExpire(Datetime.sumSeconds(new java.util.Date(), 60)).expired());
	}

	@Test
	void printJob2LinesAndConfig() throws Exception {
		PrintJob2 job = new PrintJob2();
		job.newLine().setFontsize(PrintJob2.FONTSIZE.XS).setAlign(PrintJob2.ALIGN.RIGHT).setRightString("9,99").setRightWidth(4).setString("Suco");
		job.newLine().setRightString("0,50").setRightWidth(4).setString("");
		job.newLine().setFontsize(PrintJob2.FONTSIZE.M).dashes();
		job.finalFeed();
		List<String> seen = new ArrayList<>();
		PrintJob2 back = new PrintJob2(new JSONWrapper(job.toString()));
		back.forEachLine((l, i) -> seen.add(i + ":" + l.getString(PrintJob2.F.STRING) + "|" + l.getFontsize() + "|" + l.getAlign() + "|" + l.getCommand()
				+ "|" + back.getCurrentFontsize() + (l.has("s2") ? "|" + l.getJSONArray("s2").length() : "")));
		assertEquals(List.of("0:Suco" + " ".repeat(40) + "9,99|XS|RIGHT|null|XS", "1:" + " ".repeat(44) + "0,50|null|null|null|null", "2:|M|null|DASHES|M", "3:|M|null|null|M|2"), seen);

		assertTrue(job.setExpire(Datetime.sumSeconds(new java.util.Date(), -5)).expired());

		// The default size is M, so this config gives 30 until setFontsize(XXL) switches to 10.
		PrintJob2 cfg = new PrintJob2().config(new JSONWrapper("{\"charsPerLine\":{\"XS\":50,\"S\":40,\"M\":30,\"L\":20,\"XL\":15,\"XXL\":10},\"FINAL_FEED\":5}"));
		assertEquals(30, cfg.charPerColumn());
		cfg.setFontsize(PrintJob2.FONTSIZE.XXL);
		assertEquals(10, cfg.charPerColumn());
		// The size13 to size54 keys map onto the same six sizes with size20 as the default M,
		// hence 31; "final":2 makes finalFeed add one line holding one s2 entry.
		cfg = new PrintJob2().config(new JSONWrapper("{\"charsPerLine\":{\"size13\":48,\"size17\":38,\"size20\":31,\"size26\":24,\"size35\":18,\"size54\":12},\"final\":2}"));
		assertEquals(31, cfg.charPerColumn(), "the size<n> keys of PrintJob's text sizes");
		cfg.finalFeed();
		assertEquals(1, new org.json.JSONObject(cfg.getJSONArray(PrintJob2.F.LINES).get(0).toString()).getJSONArray("s2").length(), "final 2: one more empty line");
		cfg = new PrintJob2().config(new JSONWrapper("{\"FINAL_FEED\":0}"));
		cfg.finalFeed();
		assertEquals(0, cfg.getJSONArray(PrintJob2.F.LINES).length(), "final 0: no feed");
	}
}
