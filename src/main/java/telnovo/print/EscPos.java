/*
 * Builds ESC/POS printer command streams in memory and sends them to a printer through the Java
 * Print Service. The text, formatting, barcode, QR and image methods append bytes to the one
 * shared buffer held in printer, and most of them return this so calls can be chained. The printer
 * receives commands in the order they were called. Strings are encoded with the buffer's encoding,
 * which portuguese() switches to CP860. Images are reduced to one bit per pixel and sent either as
 * 24-dot bit-image bands (printImage) or through EscPosImageSlicer (printImageEpson), and
 * sendToPrinter copies the whole buffer into a single print job.
 */
package telnovo.print;

import com.github.anastaciocintra.escpos.EscPosConst;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

public class EscPos {

	public static final byte ESC = 0x1B;
	public static final byte GS = 0x1D;
	public static final byte LF = 0x0A;
	public static final byte TAB = 0x09;

	/**
	 * Holds every command written by this instance. Nothing in the class resets it, so each
	 * instance builds one job.
	 */
	protected MyByteArrayOutputStream printer;

	/**
	 * write(String) encodes with the chosen encoding, or with the platform default when none is
	 * set. The inherited write(int) keeps only the low 8 bits, so 300 is written as 44.
	 */
	public static class MyByteArrayOutputStream extends ByteArrayOutputStream {
		String encoding = null;

		public void write(String s) {
			try {
				// If the encoding name is not supported, getBytes throws
				// UnsupportedEncodingException, an IOException that is caught below, so nothing at
				// all is written for that string.
				if (encoding != null)
					write(s.getBytes(encoding));
				else
					write(s.getBytes());
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Argument values for printBarcode. 0x41 to 0x48 are the GS k symbology codes that take a
	 * length byte, the TEXT_ values are GS H positions 0 to 3, and the H_ and W_ values are passed
	 * as single bytes.
	 */
	public static class BAR_CODE_TYPE {
		public static final int UPC_A = 0x41;
		public static final int UPC_E = 0x42;
		public static final int EAN13 = 0x43;
		public static final int EAN8 = 0x44;
		public static final int CODE39 = 0x45;
		public static final int ITF = 0x46;
		public static final int CODABAR = 0x47;
		public static final int CODE93 = 0x48;
		public static final int CODE128 = 0x80;
		public static final int H_SMALL = 0x1;
		public static final int H_MEDIUM = 0x7D;
		public static final int H_LARGE = 0xFF;
		public static final int W_SMALL = 0x2;
		public static final int W_MEDIUM = 0x4;
		public static final int W_LARGE = 0x6;
		public static final int FONT_A = 0;
		public static final int FONT_B = 1;
		public static final int TEXT_NO_PRINTED = 0;
		public static final int TEXT_ABOVE = 1;
		public static final int TEXT_BELOW = 2;
		public static final int TEXT_ABOVE_AND_BELOW = 3;
	}

	/**
	 * Bit flags for style(), combined with OR; for example Emphasized|DoubleHeight|DoubleWidth
	 * gives 8+16+32 = 56.
	 */
	public static class STYLE {
		public static final int Emphasized = 8;
		public static final int DoubleHeight = 16;
		public static final int DoubleWidth = 32;
		public static final int Underline = 128;

	}

	public Boolean debug = false;

	public static final String VERSION = "##version##";

	public EscPos() {
		printer = new MyByteArrayOutputStream();
	}

	/**
	 * Seeds the buffer with raw bytes, for example a command stream saved earlier from getBytes.
	 */
	public EscPos(byte[] b) {
		this();
		print(b);
	}

	/**
	 * ESC @ resets the printer's modes to their power-on defaults. It does not clear this buffer.
	 */
	public EscPos init() {
		printer.write(ESC);
		printer.write("@");
		return this;
	}

	/**
	 * Resets the modes with explicit commands instead of ESC @, so settings that these four calls
	 * do not touch, such as a code page chosen by portuguese(), stay in effect.
	 */
	public EscPos resetToDefault() {
		setReverse(false);
		setBold(false);
		setUnderline(0);
		left();
		return this;
	}

	public EscPos println(String str) {
		return print(str).nl();
	}

	public EscPos nl() {
		printer.write(LF);
		return this;
	}

	public EscPos print(String str) {
		if (str != null) {
			printer.write(str);
		}
		return this;
	}

	public EscPos print(byte[] b) {
		if (b != null) {
			printer.write(b, 0, b.length);
		}
		return this;
	}

	public void storeString(String str) {
		if (str != null) {
			printer.write(str);
		}
	}

	/**
	 * Only the low 8 bits of value reach the buffer.
	 */
	public void storeChar(int value) {
		printer.write(value);
	}

	public void printStorage() {
		printer.write(LF);
	}


	public EscPos feed(int lines) {
		for (int i = 0; i < lines; i++) {
			printer.write(LF);
		}
		return this;
	}

	/**
	 * ESC d n prints what has been sent so far and feeds n lines. cnt is written as a single byte.
	 */
	public void printAndFeed(String str, int cnt) {
		if (str != null) {
			printer.write(str);
		}
		printer.write(ESC);
		printer.write("d");
		printer.write(cnt);

	}

	public EscPos inverse(String s) {
		return setReverse(true).print(s).setReverse(false);
	}

	private EscPos underline(String s) {
		return setUnderline(1).print(s).setUnderline(0);
	}

	/**
	 * ESC - n, where 0 turns underline off and 1 selects the thin line. inverse, underline(String)
	 * and the other wrappers switch the mode on, print, and switch it off again.
	 */
	public EscPos setUnderline(int b) {
		printer.write(ESC);
		printer.write("-");
		printer.write(b);
		return this;
	}

	/**
	 * ESC ! n replaces the whole print mode in one byte, so _style(), which sends 0, also clears
	 * any bold, double size or underline set through this command.
	 */
	public EscPos style(int b) {
		printer.write(ESC);
		printer.write("!");
		printer.write(b);
		return this;
	}

	public EscPos _style() {
		return style(0);
	}


	public EscPos setBold(boolean bold) {
		printer.write(ESC);
		printer.write("E");
		printer.write(bold ? 1 : 0);
		return this;
	}

	public EscPos setItalic(boolean ita) {
		printer.write(ESC);
		if (ita)
			printer.write("4");
		else
			printer.write("5");
		return this;
	}


	public EscPos underline() {
		return setUnderline(1);
	}

	public EscPos _underline() {
		return setUnderline(0);
	}

	public EscPos setReverse(boolean reverse) {
		printer.write(GS);
		printer.write("B");
		printer.write(reverse ? 1 : 0);
		return this;
	}


	public EscPos setEnphasized(boolean enphasized) {
		printer.write(GS);
		printer.write("E");
		printer.write(enphasized ? 1 : 0);
		return this;
	}


	/**
	 * ESC a n, where 0 is left, 1 is centre and 2 is right, as the three helpers below send. It
	 * affects the lines that follow.
	 */
	public EscPos setJustification(int j) {
		printer.write(ESC);
		printer.write("a");
		printer.write(j);
		return this;
	}

	public EscPos center() {
		return setJustification(1);
	}

	public EscPos left() {
		return setJustification(0);
	}

	public EscPos right() {
		return setJustification(2);
	}

	public EscPos enphasized(String s) {
		return setEnphasized(true).print(s).setEnphasized(false);
	}

	public EscPos bold() {
		return setBold(true);
	}

	public EscPos _bold() {
		return setBold(false);
	}


	public EscPos italic() {
		return setItalic(true);
	}

	public EscPos _italic() {
		return setItalic(false);
	}


	public EscPos bold(String s) {
		return bold().print(s)._bold();
	}

	/**
	 * GS ! 16 sets the width magnification to 2 and the height to 1. _expanded sends 0, which also
	 * clears any height magnification set by another GS ! byte.
	 */
	public EscPos expanded() {
		printer.write(GS);
		printer.write(33);
		printer.write(16);
		return this;
	}

	public EscPos _expanded() {
		printer.write(GS);
		printer.write(33);
		printer.write(0);
		return this;
	}


	public EscPos expanded(String s) {
		return expanded().print(s)._expanded();
	}


	/**
	 * Thresholds the image into a row-major bit set in which pixel (x, y) sits at index y*width +
	 * x and a set bit means a printed dot.
	 */
	protected BitSet getBitsImageData(BufferedImage img) {
		final int THRESHOLD = 127;

		int pixels = img.getWidth() * img.getHeight();
		int pos = 0;
		BitSet data = new BitSet(pixels);

		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {


				int color = img.getRGB(x, y);

				int red = (color & 0x00ff0000) >> 16;
				int green = (color & 0x0000ff00) >> 8;
				int blue = (color & 0x000000ff);

				// Weighted grey level; for example RGB (100,100,100) gives 100, below 127, so the
				// dot is printed, while (128,128,128) gives 128 and stays blank.
				int luminance = (int) (red * 0.3 + green * 0.59 + blue * 0.11);

				data.set(pos++, luminance < THRESHOLD);
			}
		}

		return data;
	}

	/**
	 * Concatenates a command prefix and its argument bytes into a new array; neither input is
	 * changed.
	 */
	protected byte[] buildPOSCommand(byte[] cmd, byte... args) {
		byte[] command = new byte[cmd.length + args.length];
		System.arraycopy(cmd, 0, command, 0, cmd.length);
		System.arraycopy(args, 0, command, cmd.length, args.length);
		return command;
	}

	/**
	 * Prints the image as bands 24 rows high. Each band is one ESC * command, one byte triple per
	 * column and a line feed, with line spacing held at 24 dots so the bands touch.
	 */
	public void printImage(BufferedImage img) throws IOException {
		BitSet dots = getBitsImageData(img);

		// The width is split into little-endian bytes; 500 pixels gives xL = 244 and xH = 1, since
		// 256 + 244 = 500.
		byte xL = (byte) (img.getWidth() & 0xff);
		byte xH = (byte) ((img.getWidth() >> 8) & 0xff);

		// Mode 0x21 (33) is the 24-dot double-density bit-image mode, in which each column takes
		// three bytes.
		byte[] selectBitImageModeCommand = buildPOSCommand(SELECT_BIT_IMAGE_MODE, (byte) 0x21, xL, xH);
		byte[] setLineSpacing24Dots = buildPOSCommand(setLineSpacingForImage(), (byte) 24);
		byte[] setLineSpacing30Dots = buildPOSCommand(setLineSpacingForImage(), (byte) 30);

		printer.write(setLineSpacing24Dots);

		for (int y = 0; y < img.getHeight(); y += 24) {
			printer.write(selectBitImageModeCommand);

			int lineLength = 0;
			byte[] line = new byte[3 * img.getWidth()];

			for (int x = 0; x < img.getWidth(); x++) {
				for (int k = 0; k < 3; k++) {
					byte slice = 0;
					for (int b = 0; b < 8; b++) {
						// Because y is a multiple of 24, i equals y + 8k + b. For the band at y =
						// 24, k = 1 and b = 2 read row 34, and bit b fills position 7-b, so the
						// top row is the most significant bit.
						int i = (y / 8 + k) * 8 + b;
						int j = i * img.getWidth() + x;
						boolean v = false;
						// BitSet.length() is one past the highest set bit, so indices beyond it
						// read as blank. This includes the rows below the image in a last band
						// that is only partly filled; for example, a 70-row image reads rows 70
						// and 71 as blank.
						if (j < dots.length()) {
							v = dots.get(j);
						}
						slice |= (byte) ((v ? 1 : 0) << (7 - b));
					}
					line[lineLength + k] = slice;
				}

				lineLength += 3;
			}

			printer.write(line);
			printer.write(PRINT_AND_FEED_PAPER);
		}

		// Restores 30-dot line spacing for the text that follows the image.
		printer.write(setLineSpacing30Dots);
		printer.flush();
	}


	private final byte[] INITIALIZE_PRINTER = new byte[]{ESC, 64};
	public final byte[] PRINT_AND_FEED_PAPER = new byte[]{0x0A};
	public final byte[] SELECT_BIT_IMAGE_MODE = new byte[]{ESC, 0x2A};
	public final byte[] SET_LINE_SPACING = new byte[]{ESC, 0x33};

	/**
	 * The ESC 3 prefix that printImage uses for line spacing, exposed as a method so a subclass
	 * can return another prefix.
	 */
	public byte[] setLineSpacingForImage() {
		return SET_LINE_SPACING;
	}


	/**
	 * Sends GS H (text position), GS f (text font), GS h (height), GS w (module width) and then GS
	 * k with the symbology, a length byte and the data.
	 */
	public void printBarcode(String code, int type, int h, int w, int font, int pos) {
		printer.write(GS);
		printer.write("H");
		printer.write(pos);
		printer.write(GS);
		printer.write("f");
		printer.write(font);
		printer.write(GS);
		printer.write("h");
		printer.write(h);
		printer.write(GS);
		printer.write("w");
		printer.write(w);
		printer.write(GS);
		printer.write("k");
		printer.write(type);
		// The length goes out as one byte, so codes longer than 255 characters wrap; for example,
		// 300 characters is sent as 44.
		printer.write(code.length());
		printer.write(code);
		printer.write(0);
	}

	/**
	 * Uses the ESC/POS GS ( k commands with cn 0x30 (PDF417): it stores the data with fn 0x50,
	 * sets columns (0x41), rows (0x42), module width (0x43), row height (0x44), error correction
	 * (0x45) and options (0x46), and then prints with fn 0x51.
	 */
	public void printPSDCode(String code, int type, int h, int w, int v, int u, int f) {
		printer.write(GS);
		printer.write("(k");
		printer.write((code.length() + 3) % 256); // the data and the 3 bytes 30 50 30
		// For example, 297 characters give 300 bytes, sent as pL = 44 and pH = 1.
		printer.write((code.length() + 3) / 256);
		printer.write(0x30);
		printer.write(0x50);
		printer.write(0x30);
		printer.write(code);

		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0x00);
		printer.write(0x30);
		printer.write(0x41);
		printer.write(v);

		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0x00);
		printer.write(0x30);
		printer.write(0x42);
		printer.write(u);

		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0x00);
		printer.write(0x30);
		printer.write(0x43);
		printer.write(w);

		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0x00);
		printer.write(0x30);
		printer.write(0x44);
		printer.write(h);

		printer.write(GS);
		printer.write("(k");
		printer.write(4);
		printer.write(0x00);
		printer.write(0x30);
		printer.write(0x45);
		printer.write(0x30);
		printer.write(f);

		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0x00);
		printer.write(0x30);
		printer.write(0x46);
		printer.write(type);

		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0x00);
		printer.write(0x30);
		printer.write(0x51);
		printer.write(0x30);
	}

	/**
	 * ESC * m nL nH followed by the column data, with nH fixed at 0. Modes 0 and 1 take one byte
	 * per column and the other modes three bytes, so 30 values in mode 33 give 10 columns.
	 */
	public void storeCustomChar(int[] columns, int mode) {
		printer.write(ESC);
		printer.write("*");
		printer.write(mode);
		int len = (mode == 0 || mode == 1) ? columns.length : (columns.length / 3);
		printer.write(len);
		printer.write(0);
		for (int i = 0; i < columns.length; i++) {
			printer.write(columns[i]);
		}
	}

	/**
	 * ESC 3 n sets the line spacing to n dots until it is changed or the printer is reset.
	 */
	public void setLineSpacing(int lin) {
		printer.write(ESC);
		printer.write("3");
		printer.write(lin);
	}


	public EscPos cut() {
		printer.write(ESC);
		printer.write("m");
		return this;
	}


	/**
	 * ESC p m t1 t2 pulses a cash-drawer pin, where m = 0 selects pin 2 and m = 1 selects pin 5.
	 * The pulse lasts t1 × 2 ms on (0x19, 50 ms) and t2 × 2 ms off (0xfa, 500 ms).
	 */
	public EscPos drawnerPin2() {
		printer.write(ESC);
		printer.write("p");
		printer.write(0);
		printer.write(0x19);
		printer.write(0xfa);
		return this;
	}

	public EscPos drawnerPin5() {
		printer.write(ESC);
		printer.write("p");
		printer.write(1);
		printer.write(0x19);
		printer.write(0xfa);
		return this;
	}

	/**
	 * Both sides have to agree: later strings are encoded as CP860, and ESC t 3 tells the printer
	 * to decode with character table 3. Text written before this call keeps its earlier encoding.
	 */
	public EscPos portuguese() {
		printer.encoding = "CP860";
		printer.write(ESC);
		printer.write("t");
		printer.write(3);
		return this;
	}


	public EscPos feedAndCut(int lines) {
		return feed(lines).cut();
	}

	public EscPos beep() {
		printer.write(ESC);
		printer.write("(A");
		printer.write(3);
		printer.write(0x00);
		printer.write(0x61);
		printer.write(0x04);
		printer.write(0x0A);
		return this;
	}

	/**
	 * GS L nL nH sets the left margin in motion units, with nH fixed at 0, so only values up to
	 * 255 reach the printer.
	 */
	public EscPos margin(int lin) {
		printer.write(GS);
		printer.write("L");
		printer.write(lin);
		printer.write(0);
		return this;
	}

	/**
	 * Builds a centred QR code with the escpos library's QRCode builder and appends its bytes. A
	 * null or empty string appends nothing.
	 */
	public EscPos printQREpson(String qrdata, int size1a8) throws IOException {


		if (qrdata == null || qrdata.isEmpty()) return this;

		com.github.anastaciocintra.escpos.barcode.QRCode qr = new com.github.anastaciocintra.escpos.barcode.QRCode();

		qr.setJustification(EscPosConst.Justification.Center);
		qr.setSize(size1a8);
		printer.write(qr.getBytes(qrdata));
		printer.flush();
		return this;
	}


	public EscPos printQRBema(String qrdata, byte size1a8) throws IOException {
		if (qrdata == null || qrdata.isEmpty()) return this;

		int len = qrdata.length();

		// For lengths up to 255 both branches give the same split. 300 characters gives lenL = 44
		// and lenH = 1.
		byte lenL = (byte) ((len > 255) ? len % 0x100 : len);
		byte lenH = (byte) ((len > 255) ? (len / 0x100) : 0);

		byte[] cmd = {ESC, 92, 01, GS, 0x6b, 0x51, 1, 6, size1a8, 1, lenL, lenH};
		printer.write(cmd);
		printer.write(qrdata);
		printer.write("\n");
		byte[] print = {ESC, 0x77};
		printer.write(print);
		printer.flush();
		return this;
	}


	/**
	 * Uses GS ( k with cn 0x31 (QR code): it sets the module size to 9 (fn 'C') and error
	 * correction to the lowest level (fn 'E', 0x30), stores the data (0x50) and prints it (0x51).
	 * It centres with ESC a 1 first.
	 */
	public EscPos printQRBematech(String qrdata) throws IOException {

		printer.write(ESC);
		printer.write("a");
		printer.write(1);

		printer.write(GS);
		printer.write("(k");
		printer.write(0x03);
		printer.write(0x00);
		printer.write(0x31);
		printer.write("C");
		printer.write(9);

		printer.write(GS);
		printer.write("(k");
		printer.write(0x03);
		printer.write(0x00);
		printer.write(0x31);
		printer.write("E");
		printer.write(0x30);

		// The 3 extra bytes count cn, fn and m; 297 characters give 300, split as 44 and 1.
		int s_length = qrdata.length() + 3;
		int s_p1 = s_length % 256;
		int s_p2 = s_length / 256;
		printer.write(GS);
		printer.write("(k");
		printer.write(s_p1);
		printer.write(s_p2);
		printer.write(0x31);
		printer.write(0x50);
		printer.write(0x30);
		printer.write(qrdata);

		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0x00);
		printer.write(0x31);
		printer.write(0x51);
		printer.write(0x30);

		// The closing ESC @ resets all modes, including the centring set at the start, so the text
		// that follows is left-aligned at normal size.
		printer.write(ESC);
		printer.write("@");
		printer.flush();
		return this;
	}


	public byte[] getBytes() {
		return this.printer.toByteArray();
	}


	/**
	 * Stores the QR data first and only then sets the level and size. This order works because the
	 * symbol is drawn only by the final 'Q' print function.
	 */
	public void printQRDaruma(String qrdata, int level, int size) {
		int s_length = qrdata.length() + 3;
		printer.write(GS);
		printer.write("(k");
		printer.write(s_length % 256);
		printer.write(s_length / 256);
		printer.write(0x31);
		printer.write(0x50);
		printer.write(0x30);
		printer.write(qrdata);

		printer.write(GS);
		printer.write("(k");
		printer.write(0x03);
		printer.write(0x00);
		printer.write(0x31);
		printer.write("E");
		printer.write(level);

		printer.write(GS);
		printer.write("(k");
		printer.write(0x03);
		printer.write(0x00);
		printer.write(0x31);
		printer.write("C");
		printer.write(size);

		printer.write(GS);
		printer.write("(k");
		printer.write(0x03);
		printer.write(0x00);
		printer.write(0x31);
		printer.write("Q");
		printer.write(0x30);
		nl();
	}


	/**
	 * Demo receipt: a rule line, a CODE 128 barcode printed as an image, expanded text, a feed and
	 * a cut, all sent to the printer named in args[0] or a default share.
	 */
	public static void mainEscPos(String[] args) throws PrintException, IOException, WriterException {
		EscPos x = new EscPos();
		x.init();
		x.resetToDefault();
		x.println("---------------------------------");
		x.expanded("017");
		x.center();
		x.printBarCodeAsImage("22128956", 500, 70, BarcodeFormat.CODE_128);
		x.nl();
		x.center().expanded("017").nl();
		x.left();
		x.println("---------------------------------");
		x.feedAndCut();
		System.out.println("Impresso BitMap");
		x.sendToPrinter(args.length > 0 ? args[0] : "\\\\192.168.0.53\\Impressora");
	}


	/**
	 * Looks the printer up by name. If there is no match, it throws ToInterfaceException with the
	 * name and the list of every printer name the lookup found.
	 */
	public void sendToPrinter(String printerName) throws PrintException {
		PrintService printService = getPrinter(printerName);
		if (printService == null) {
			String msg = "Impressora não encontrada: " + printerName + "\n\n";
			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
			for (PrintService p : printServices) {
				msg += "\n" + p.getName();
			}
			throw new ToInterfaceException(msg);
		}
		sendToPrinter(printService);
	}


	/**
	 * Sends a snapshot of the buffer as one AUTOSENSE job. The buffer is not cleared, so a second
	 * call prints the same commands again.
	 */
	public void sendToPrinter(PrintService printService) throws PrintException {
		DocFlavor docFlavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
		HashDocAttributeSet hashDocAttributeSet = new HashDocAttributeSet();
		InputStream stream = new ByteArrayInputStream(getBytes());
		Doc doc = new SimpleDoc(stream, docFlavor, hashDocAttributeSet);
		PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();

		DocPrintJob job = printService.createPrintJob();
		job.print(doc, printRequestAttributeSet);
	}

	/**
	 * Matches names after trimming and ignoring case, and returns the first match in lookup order.
	 * A null name returns null without a lookup.
	 */
	public static PrintService getPrinter(String printerName) {
		if (printerName == null) return null;
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
		for (PrintService p : printServices) {
			if (p.getName().trim().equalsIgnoreCase(printerName.trim())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Names of all services that accept AUTOSENSE input streams, in lookup order.
	 */
	public static String[] getAvailablePrinters() {
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
		String[] result = new String[printServices.length];
		int c = 0;
		for (PrintService p : printServices) {
			result[c++] = p.getName();
		}
		return result;
	}

	public void printQRNFCe(String url) throws IOException {
		printQR(url, 300);
	}

	public EscPos printQR(String url, int len) throws IOException {
		return printQRAsImage(url, len);
	}


	/**
	 * Renders the QR code as a len × len GIF with error correction level M, decodes it back into
	 * an image, and rasterises it through printImageEpson.
	 */
	public EscPos printQRAsImage(String url, int len) throws IOException {
		ByteArrayOutputStream out = QRCode.from(url)
				.to(ImageType.GIF)
				.withErrorCorrection(ErrorCorrectionLevel.M)
				.withSize(len, len)
				.stream();
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		printImageEpson(img);
		out.close();
		return this;
	}

	/**
	 * Same rendering as printQRAsImage, but the image goes through printImage's 24-dot bands.
	 */
	public EscPos printQRAsImage2(String url, int len) throws IOException {
		ByteArrayOutputStream out = QRCode.from(url)
				.to(ImageType.GIF)
				.withErrorCorrection(ErrorCorrectionLevel.M)
				.withSize(len, len)
				.stream();
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		printImage(img);
		out.close();
		return this;
	}

	/**
	 * ZXing encodes s into a w × h module matrix, which is turned into an image and printed
	 * through printImage. Content that the format rejects throws WriterException before anything
	 * is written.
	 */
	public EscPos printBarCodeAsImage(String s, int w, int h, BarcodeFormat barcodeFormat) throws IOException, WriterException {
		MultiFormatWriter barcodeWriter = new MultiFormatWriter();
		BitMatrix bitMatrix = barcodeWriter.encode(s, barcodeFormat, w, h);
		BufferedImage img = MatrixToImageWriter.toBufferedImage(bitMatrix);
		printImage(img);

		return this;
	}

	/**
	 * Feeds 7 lines and then cuts.
	 */
	public EscPos feedAndCut() {
		return feedAndCut(7);
	}

	/**
	 * Characters per line, 42 by default. In this class it is only read through getCharPerLine.
	 */
	int LEN = 42;

	public int getCharPerLine() {
		return LEN;
	}

	public EscPos money(String s, double val) {
		return print(Str.money(s, val));
	}

	public void setCharPerLine(int len) {
		this.LEN = len;
	}

	/**
	 * Decodes the buffer with the platform default charset, so command bytes and text encoded as
	 * CP860 may not show as written.
	 */
	@Override
	public String toString() {
		return printer.toString();
	}

	/**
	 * Returns a buffer that starts with the GS v 0 raster header (mode 0, width in bytes, height
	 * in dots) and has zeroed room for the bitmap that the caller fills in after byte 8.
	 */
	public static byte[] initImageCommand(int bytesByLine, int bitmapHeight) {

		int xH = bytesByLine / 256;
		int xL = bytesByLine - (256 * xH);

		int yH = bitmapHeight / 256;
		int yL = bitmapHeight - (256 * yH);

		// For example, 48 bytes by 300 rows gives xL = 48, xH = 0, yL = 44, yH = 1 and a
		// 14408-byte buffer.
		byte[] buffer = new byte[8 + bytesByLine * bitmapHeight];

		byte[] header = {GS, 0x76, 0x30, 0x00, (byte) xL, (byte) xH, (byte) yL, (byte) yH};

		System.arraycopy(header, 0, buffer, 0, header.length);
		return buffer;
	}

	/**
	 * Demo that prints a fixed QR payload with printQRBema and then feeds and cuts.
	 */
	public static void mainQR(String impressora) throws Exception {
		EscPos x = new EscPos();
		x.init();
		x.nl();
		x.printQRBema("00020126580014br.gov.bcb.pix013600000000-0000-0000-0000-0000000000005204000053039865406280.505802BR5912MercadoTeste6008Brasilia62240520e585v79830u155f28m0263041A93", (byte) 5);
		x.nl();
		x.feedAndCut();

		x.sendToPrinter(impressora);

	}

	public static void mainQRAsImage(String impressora) throws Exception {
		EscPos x = new EscPos();
		x.init();
		x.nl();
		x.printQRAsImage("00020126580014br.gov.bcb.pix013600000000-0000-0000-0000-0000000000005204000053039865406280.505802BR5912MercadoTeste6008Brasilia62240520e585v79830u155f28m0263041A93", 300);
		x.nl();
		x.feedAndCut();

		x.sendToPrinter(impressora);

	}


	/**
	 * Demo that prints two pairs of lines with different ESC ! flag sets, resetting with _style()
	 * after each line so the flags do not carry over.
	 */
	public static void mainUnderline(String impressora) throws Exception {
		EscPos x = new EscPos();
		x.init();
		x.center();
		x.nl();
		x.style(EscPos.STYLE.Emphasized | EscPos.STYLE.DoubleHeight | EscPos.STYLE.DoubleWidth);
		x.println("1x Agua com Gas");
		x._style();
		x.style(EscPos.STYLE.DoubleHeight | EscPos.STYLE.Emphasized | EscPos.STYLE.Underline);
		x.println("Sem Gelo");
		x._style();

		x.nl().nl();

		x.style(EscPos.STYLE.Emphasized | EscPos.STYLE.DoubleHeight | EscPos.STYLE.DoubleWidth);
		x.println("1x Agua com Gas");
		x._style();
		x.style(EscPos.STYLE.Emphasized | EscPos.STYLE.DoubleWidth | EscPos.STYLE.Underline);
		x.println("Sem Gelo");
		x._style();
		x.feedAndCut();

		x.sendToPrinter(impressora);
	}

	/**
	 * Demo that renders the payload as a 300-pixel PNG and prints it through printImageEpson
	 * without calling init first.
	 */
	public static void mainImagem(String impressora) throws Exception {

		ByteArrayOutputStream out = QRCode.from("00020126580014br.gov.bcb.pix013600000000-0000-0000-0000-0000000000005204000053039865406280.505802BR5912MercadoTeste6008Brasilia62240520e585v79830u155f28m0263041A93")
				.to(ImageType.PNG)
				.withErrorCorrection(ErrorCorrectionLevel.M)
				.withSize(300, 300)
				.stream();
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		EscPos x = new EscPos();
		x.left();
		x.printImageEpson(img);
		x.feedAndCut();
		x.sendToPrinter(impressora);

	}

	/**
	 * Appends the bytes produced by EscPosImageSlicer for the image.
	 */
	public EscPos printImageEpson(BufferedImage img) {
		EscPosImageSlicer escposImageSlicer = new EscPosImageSlicer(img);
		print(escposImageSlicer.getBytes());
		return this;
	}

	/**
	 * Returns the printer's queued-job-count attribute, parsed from its text form by Str.strToInt.
	 * It returns -1 when the printer is not found or the attribute is absent.
	 */
	public int fila(String impresso) {
		PrintService px = getPrinter(impresso);
		if (px == null)
			return -1;
		PrintServiceAttributeSet attributes = px.getAttributes();
		for (Attribute attribute : attributes.toArray()) {
			if (attribute.getName().equalsIgnoreCase("queued-job-count")) {
				return Str.strToInt(attribute.toString());
			}
		}
		return -1;
	}


	/**
	 * Runs the style demo against a fixed printer name.
	 */
	public static void main(String[] args) throws Exception {
		mainUnderline("bema");
	}

}
