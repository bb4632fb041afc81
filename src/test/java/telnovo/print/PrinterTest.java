/*
 * Prints through EscPos, its printer subclasses and Bplb, and compares the exact bytes, taken
 * either from getBytes() or from the file a queue's device wrote. printed() runs a job and waits
 * for the new file in that queue's folder under OUT, while bytes, concat and indexOf build and
 * search the expected sequences. The tests cover command encoding, per-model overrides, two-byte
 * QR length fields, images as ESC * stripes or GS v 0 slices, printer lookup and the queue count,
 * label commands and the demo mains.
 */
package telnovo.print;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.zxing.BarcodeFormat;

import telnovo.web.ToInterfaceException;

// Each job goes to a CUPS raw queue of stubs/cups/start.sh, whose device writes the bytes to a file
class PrinterTest {
	/**
	 * Root of the folders the queues write into, one subfolder per queue name; TELNOVO_PRINT_DIR
	 * overrides the default.
	 */
	static final File OUT = new File(System.getenv().getOrDefault("TELNOVO_PRINT_DIR", "/tmp/telnovo-printers"));

	interface Job {
		void send() throws Exception;
	}

	// the bytes the queue's device received for the job that send() prints
	static byte[] printed(String queue, Job send) throws Exception {
		File dir = new File(OUT, queue);
		// The names present before sending are snapshotted so a file left by an earlier job is not
		// taken for this one; a missing folder counts as empty.
		Set<String> before = Set.of(dir.exists() ? dir.list() : new String[0]);
		send.send();
		// Polls up to 150 times at 100 ms, about 15 s, and returns the first new name not starting
		// with a dot, so hidden temporary files are skipped; if none appears the test fails.
		for (int i = 0; i < 150; i++) {
			String[] now = dir.exists() ? dir.list() : new String[0];
			for (String f : now)
				if (!f.startsWith(".") && !before.contains(f))
					return Files.readAllBytes(new File(dir, f).toPath());
			Thread.sleep(100);
		}
		throw new AssertionError("nothing reached " + queue);
	}

	static byte[] bytes(String hex) {
		// Spaces only group the hex for reading and are stripped before parsing; an odd digit
		// count makes parseHex throw.
		return HexFormat.of().parseHex(hex.replace(" ", ""));
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	static int indexOf(byte[] all, byte[] part, int from) {
		// Plain scan starting at from; when part is longer than what remains, the loop never runs
		// and -1 comes back.
		for (int i = from; i <= all.length - part.length; i++)
			if (Arrays.equals(all, i, i + part.length, part, 0, part.length))
				return i;
		return -1;
	}

	@Test
	void escPosCommandsByteForByte() throws Exception {
		EscPos x = new EscPos().init();
		x.bold("B").center().expanded("E").underline().print("U")._underline().style(EscPos.STYLE.Emphasized).inverse("I").left();
		x.printBarcode("1234567890128", EscPos.BAR_CODE_TYPE.EAN13, 80, 3, 0, 2);
		x.printPSDCode("AB", 0, 3, 2, 4, 5, 1);
		x.drawnerPin2().beep().portuguese().print("ção").feedAndCut(2);
		// The queue is addressed as "epson" but the file lands under Epson, because the printer
		// lookup ignores case, as printerLookupAndQueue checks.
		byte[] got = printed("Epson", () -> x.sendToPrinter("epson"));
		assertArrayEquals(concat(bytes("1b40 1b4501 42 1b4500 1b6101 1d2110 45 1d2100 1b2d01 55 1b2d00 1b2108 1d4201 49 1d4200 1b6100"),
				bytes("1d4802 1d6600 1d6850 1d7703 1d6b43 0d"), "1234567890128".getBytes(), bytes("00"),
				bytes("1d286b 05 00 30 50 30 4142 1d286b03003041 04 1d286b03003042 05 1d286b03003043 02 1d286b03003044 03 1d286b0400304530 01 1d286b03003046 00 1d286b0300305130"),
				bytes("1b70 00 19 fa 1b2841 03 00 61 04 0a 1b7403 87 84 6f 0a0a 1b6d")), got);

		// Without init() the buffer holds only what was appended, so the comparison starts right
		// at the italic command.
		EscPos c = new EscPos();
		c.setItalic(true).print("i").setItalic(false);
		c.printBarcode("AB", EscPos.BAR_CODE_TYPE.CODE93, 80, 3, 0, 2);
		assertArrayEquals(bytes("1b34 69 1b35 1d4802 1d6600 1d6850 1d7703 1d6b48 02 4142 00"), c.getBytes());
		Bplb l = new Bplb();
		l.printBarcode("AB", Bplb.BAR_CODE_TYPE.CODE93, 80, 3, 0, 2);
		// Offset 12 skips the same 12 setup bytes that the EscPos barcode above emits before its
		// barcode command, so only the CODE93 part is compared.
		assertArrayEquals(bytes("1d6b48 02 4142 00"), Arrays.copyOfRange(l.getBytes(), 12, 19));
	}

	@Test
	void subclassesOverrides() throws Exception {
		// The no-argument feedAndCut on Epson gives ten line feeds and then the cut; WTY33char
		// reports 32 columns but feeds and cuts the same way.
		assertArrayEquals(bytes("0a".repeat(10) + "1b6d"), printed("Epson", () -> new Epson().feedAndCut().sendToPrinter("Epson")));
		WTY33char w = new WTY33char();
		assertEquals(32, w.getCharPerLine());
		assertArrayEquals(bytes("0a".repeat(10) + "1b6d"), printed("Epson", () -> w.feedAndCut().sendToPrinter("Epson")));

		Daruma d = new Daruma();
		d.init().setBold(true).print("x").setBold(false).right().setReverse(true).printQR("abc", 100).beep().feedAndCut();
		assertEquals(48, d.getCharPerLine());
		// Daruma writes its own bytes for bold, alignment, QR and beep; its QR length is the data
		// plus two, so three characters give 05 00.
		assertArrayEquals(bytes("1b40 1b45 78 1b46 1b6a02 1b81 05 00 04 4d 616263 00 07 0a0a0a0a 1b6d"), printed("Daruma", () -> d.sendToPrinter("Daruma")));

		Bematech b = new Bematech();
		b.resetToDefault().printQRBematech("q");
		b.printQRBema("qr", (byte) 5);
		assertEquals(50, b.getCharPerLine());
		assertArrayEquals(bytes("1b40 1b6101 1d286b0300314309 1d286b0300314530 1d286b 04 00 315030 71 1d286b0300315130 1b40"
				+ "1b5c011d6b5101 06 05 01 02 00 7172 0a 1b77"), printed("Bematech", () -> b.sendToPrinter("Bematech")));
	}

	@Test
	void qrLengthsBeyond255() throws Exception {
		String s300 = "x".repeat(300);
		// QR length fields are two bytes, low byte first: 300 characters give 300 = 0x012C as 2c
		// 01 for printQRBema, Daruma writes 302 (data plus two) as 2e 01, and printQRDaruma on
		// EscPos and Bplb writes 303 (data plus three) as 2f 01.
		assertArrayEquals(bytes("2c01"), Arrays.copyOfRange(new EscPos().printQRBema(s300, (byte) 5).getBytes(), 10, 12));
		assertArrayEquals(bytes("1b81 2e01"), Arrays.copyOf(new Daruma().printQR(s300, 100).getBytes(), 4));
		EscPos e = new EscPos();
		e.printQRDaruma(s300, 0x30, 6);
		assertArrayEquals(bytes("1d286b 2f01"), Arrays.copyOf(e.getBytes(), 5));
		Bplb b = new Bplb();
		b.printQRDaruma(s300, 0x30, 6);
		assertArrayEquals(bytes("1d286b 2f01"), Arrays.copyOf(b.getBytes(), 5));
	}

	@Test
	void imagesAndCodesAsImages() throws Exception {
		// ESC * 24-dot stripes: ESC 3 24, per stripe ESC * 33 w (3 bytes a column) LF, ESC 3 30
		BufferedImage img = new BufferedImage(10, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++)
			img.setRGB(0, y, 0xffffff);
		EscPos e = new EscPos();
		e.printImage(img);
		byte[] got = e.getBytes();
		// 30 rows need two 24-dot stripes, each a 5-byte ESC * header, 10 columns of 3 bytes and a
		// line feed, plus the 3-byte spacing commands at both ends: 3 + 2 × (5 + 30 + 1) + 3 = 78;
		// the width bytes 0a 00 are the 10 columns.
		assertArrayEquals(bytes("1b3318 1b2a210a00"), Arrays.copyOf(got, 8));
		assertEquals(3 + 2 * (5 + 30 + 1) + 3, got.length);
		assertArrayEquals(bytes("1b331e"), Arrays.copyOfRange(got, got.length - 3, got.length));
		// Only column 0 was painted white on an otherwise black image, so byte 8, column 0's first
		// byte, is 0 and byte 11, column 1's first byte, is 0xff.
		assertEquals((byte) 0xff, got[8 + 3], "a black pixel of column 1 is a set bit");
		assertEquals(0, got[8], "the white column 0 prints nothing");

		Bematech b = new Bematech();
		b.printImage(img);
		assertArrayEquals(bytes("1b3318 1b2a210a00"), Arrays.copyOf(b.getBytes(), 8), "ESC 3 24");

		got = printed("bema", () -> new EscPos().printQRAsImage2("telnovo", 100).sendToPrinter("bema"));
		// The 100 px QR takes five stripes (100 / 24 rounded up), each with 300 column bytes: 3 +
		// 5 × 306 + 3.
		assertEquals(3 + 5 * (5 + 300 + 1) + 3, got.length);
		got = printed("bema", () -> new EscPos().printBarCodeAsImage("22128956", 200, 50, BarcodeFormat.CODE_128).sendToPrinter("bema"));
		assertArrayEquals(bytes("1b3318 1b2a21c800"), Arrays.copyOf(got, 8));
		// A 200 × 50 barcode gives three stripes of 600 bytes, and the header carries the width
		// 200 as c8 00.
		assertEquals(3 + 3 * (5 + 600 + 1) + 3, got.length);

		// GS v 0 raster slices of 48 rows from EscPosImageSlicer: 100 px = 13 bytes a row, 48+48+4 rows
		got = printed("bema", () -> new EscPos().printQRAsImage("telnovo", 100).sendToPrinter("bema"));
		assertArrayEquals(bytes("1d763000 0d00 3000"), Arrays.copyOf(got, 8));
		// Each slice is an 8-byte header followed by 13 bytes per row, so the second starts after
		// 48 rows and the third, holding the last 4 of the 100 rows, after two full slices.
		int second = 8 + 13 * 48;
		assertArrayEquals(bytes("1d763000 0d00 3000"), Arrays.copyOfRange(got, second, second + 8));
		int third = second + 8 + 13 * 48;
		assertArrayEquals(bytes("1d763000 0d00 0400"), Arrays.copyOfRange(got, third, third + 8));
		assertEquals(third + 8 + 13 * 4, got.length);

		Feasso f = new Feasso();
		f.printQRNFCe("http://nfce.example/?p=1");
		// Feasso prints the NFC-e QR as a 350 px raster, so each row takes 44 bytes (350 / 8
		// rounded up).
		assertArrayEquals(bytes("1d763000 2c00 3000"), Arrays.copyOf(f.getBytes(), 8), "350 px: 44 bytes a row");
		assertEquals(48, f.getCharPerLine());

		got = printed("Epson", () -> new EscPos().printQREpson("telnovo", 6).sendToPrinter("Epson"));
		// printQREpson centres first, sets module size 6, stores the data with the length 7 + 3 =
		// 10, then prints the symbol; empty text emits no bytes at all.
		assertArrayEquals(bytes("1b6131"), Arrays.copyOf(got, 3), "centered");
		assertTrue(indexOf(got, bytes("1d286b 0300 3143 06"), 0) > 0, "module size 6");
		assertTrue(indexOf(got, concat(bytes("1d286b 0a00 315030"), "telnovo".getBytes()), 0) > 0, "stores the data");
		assertTrue(indexOf(got, bytes("1d286b 0300 315130"), 0) > 0, "prints the symbol");
		assertEquals(0, new EscPos().printQREpson("", 6).getBytes().length);
	}

	@Test
	void printerLookupAndQueue() throws Exception {
		// The list must include the four queues the stub starts; getPrinter trims and ignores
		// case, returns null for an unknown name, and sendToPrinter then throws a
		// ToInterfaceException listing the available names one per line.
		List<String> all = Arrays.asList(EscPos.getAvailablePrinters());
		assertTrue(all.containsAll(List.of("Epson", "Daruma", "bema", "Bplb")), all.toString());
		assertEquals("Daruma", EscPos.getPrinter(" daruma ").getName());
		assertNull(EscPos.getPrinter("nenhuma"));
		ToInterfaceException e = assertThrows(ToInterfaceException.class, () -> new EscPos().print("x").sendToPrinter("nenhuma"));
		assertTrue(e.getMessage().startsWith("Impressora não encontrada: nenhuma"));
		assertTrue(e.getMessage().contains("\nDaruma"));
		// Bplb sees the same queues but matches names exactly, so lowercase daruma is not found.
		assertEquals(Arrays.asList(Bplb.getAvailablePrinters()), all);
		assertNull(Bplb.getPrinter("daruma"), "Bplb matches the exact name");

		printed("Daruma", () -> new EscPos().print("x").sendToPrinter("Daruma"));
		int fila = -1;
		// fila reports the queue's pending job count; it is polled up to 50 times at 100 ms until
		// the job just sent has drained to 0.
		for (int i = 0; i < 50 && fila != 0; i++) {
			fila = new EscPos().fila("Daruma");
			Thread.sleep(100);
		}
		assertEquals(0, fila);
	}

	@Test
	void bplbLabels() throws Exception {
		// The result is 12 digits: a leading 2, the product number zero-padded to five digits
		// (00123, 00045), then digits taken from the quantity.
		assertEquals("200012300151", Bplb.getEANPrdQtd(123, 1.5));
		assertEquals("200012300400", Bplb.getEANPrdQtd(123, 40));
		assertEquals("200004512342", Bplb.getEANPrdQtd(45, 12.3456));
		Bplb b = new Bplb().init();
		b.texto(10, 20, 0, "Pão").ean(30, 40, 0, 123, 1.5).p1();
		byte[] got = printed("Bplb", () -> b.sendToPrinter("Bplb"));
		// Each command ends in a newline; getBytes() with no charset uses the platform default,
		// matching how texto encodes "Pão".
		assertArrayEquals("N\nZT\nA10,20,0,3,1,1,N,\"Pão\"\nB30,40,0,E30,3,5,80,B,\"200012300151\"\nP1\n".getBytes(), got, "texto writes in the platform's charset");

		Bplb q = new Bplb();
		q.printQRAsImage("telnovo", 48);
		// On Bplb printQRAsImage uses ESC * stripes rather than the GS v 0 slices of EscPos: 48 px
		// gives two stripes of 144 bytes.
		assertArrayEquals(bytes("1b3318 1b2a213000"), Arrays.copyOf(q.getBytes(), 8));
		assertEquals(3 + 2 * (5 + 144 + 1) + 3, q.getBytes().length);
	}

	@Test
	void mainsPrintTheirPages() throws Exception {
		// Each main prints a demo page to the queue watched here, where an argument is passed it
		// is that queue's name, and only one telltale substring of the page is checked.
		byte[] got = printed("Epson", () -> Epson.main(new String[0]));
		assertTrue(new String(got).contains("123456789          0123456789          012"));
		assertTrue(new String(printed("Epson", () -> WTY33char.main(new String[0]))).contains("     0        10        20       30    40"));
		assertTrue(new String(printed("Daruma", () -> Daruma.main(new String[0]))).contains("3 xxxxxxx"));
		assertTrue(new String(printed("bema", () -> EscPos.main(new String[0]))).contains("Sem Gelo"));
		assertTrue(new String(printed("Bematech", () -> Bematech.main(new String[] { "Bematech" }))).contains("FIM"));
		assertTrue(new String(printed("Bplb", () -> Bplb.main(new String[] { "Bplb" }))).contains("017"));
		assertTrue(new String(printed("bema", () -> EscPos.mainEscPos(new String[] { "bema" }))).contains("017"));
	}
}
