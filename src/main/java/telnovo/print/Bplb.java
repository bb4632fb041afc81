package telnovo.print;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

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
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

public class Bplb {

	public static class MyByteArrayOutputStream extends ByteArrayOutputStream {
		public MyByteArrayOutputStream() {
			super();
		}

		String encoding = null;

		public void write(String s) {
			try {
				if (encoding != null) {
					write(s.getBytes(encoding));
				} else {
					write(s.getBytes());
				}
			} catch (IOException e) {
				// nunca ocorrre
			}
		}
	}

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


		public static final int H_SMALL = 0x01;
		public static final int H_MEDIUM = 0x7D;
		public static final int H_LARGE = 0xFF;

		public static final int W_SMALL = 0x02;
		public static final int W_MEDIUM = 0x04;
		public static final int W_LARGE = 0x06;

		public static final int FONT_A = 0x00;
		public static final int FONT_B = 0x01;

		public static final int TEXT_NO_PRINTED = 0x00;
		public static final int TEXT_ABOVE = 0x01;
		public static final int TEXT_BELOW = 0x02;
		public static final int TEXT_ABOVE_AND_BELOW = 0x03;

	}

	public static final byte ESC = 27;
	public static final byte GS = 29;
	public static final byte LF = 10;
	public static final byte TAB = 9;
	public Boolean debug = false;

	protected MyByteArrayOutputStream printer;

	// inicializa a  impressora
	public Bplb() {
		printer = new MyByteArrayOutputStream();
	}

	public Bplb(byte[] b) {
		this();
		print(b);
	}

	public Bplb init() {
		printer.write("N");
		lf();
		printer.write("ZT");
		lf();
		return this;
	}

	public static final String VERSION = "##version##";

	// enfatizado/normal, não inverso, não centralizado
	public Bplb resetToDefault() {
		setReverse(false);
		setBold(false);
		setUnderline(0);
		left();
		return this;
	}

	// escreve o texto e pula linha
	public Bplb println(String str) {
		return print(str).nl();
	}

	// imprime o buffer
	public Bplb nl() {
		printer.write(LF);
		return this;
	}

	// apenas pula linha
	public Bplb lf() {
		printer.write(LF);
		return this;
	}

	// escreve o texto no sem esvaziar o buffer
	public Bplb print(String str) {
		printer.write(str);
		return this;
	}

	public Bplb print(byte[] b) {
		printer.write(b, 0, b.length);
		return this;
	}

	public void storeString(String str) {
		printer.write(str);
	}

	/**
	 * call printStorage to send to printer
	 * 
	 * @param hex
	 */
	public void storeChar(int hex) {
		printer.write(hex);
	}

	/**
	 * encerra o conteudo armazenado com uma quebra de linha
	 */
	public void printStorage() {
		printer.write(LF);
	}

	public Bplb feed(int feed) {
		for (int i = 0; i < feed; i++) {
			printer.write(LF);
		}
		return this;
	}

	public void printAndFeed(String str, int feed) {
		printer.write(str);
		printer.write(ESC);
		printer.write("d");
		printer.write(feed);
	}

	public Bplb inverse(String s) {
		return setReverse(true).print(s).setReverse(false);
	}

	private Bplb underline(String s) {
		return setUnderline(1).print(s).setUnderline(0);
	}

	public Bplb setUnderline(int val) {
		printer.write(ESC);
		printer.write("-");
		printer.write(val); // 0-2
		return this;
	}

	public Bplb setBold(boolean bool) {
		printer.write(ESC);
		printer.write("E");
		printer.write((bool ? 1 : 0));
		return this;
	}

	public Bplb underline() {
		setUnderline(1);
		return this;
	}

	public Bplb _underline() {
		setUnderline(0);
		return this;
	}

	public Bplb setReverse(boolean bool) {
		printer.write(GS);
		printer.write("B");
		printer.write((bool ? 1 : 0));
		return this;
	}

	public Bplb setEnphasized(boolean bool) {
		printer.write(GS);
		printer.write("E");
		printer.write((bool ? 1 : 0));
		return this;
	}

	/**
	 * 
	 * @param val
	 *            0 - left 1 - center 2 - right
	 */
	public Bplb setJustification(int val) {
		printer.write(ESC);
		printer.write("a");
		printer.write(val);
		return this;
	}

	public Bplb center() {
		return setJustification(1);
	}

	public Bplb left() {
		return setJustification(0);
	}

	public Bplb right() {
		return setJustification(2);
	}

	public Bplb enphasized(String s) {
		return setEnphasized(true).print(s).setEnphasized(false);
	}

	public Bplb bold() {
		return setBold(true);
	}

	public Bplb _bold() {
		return setBold(false);
	}

	public Bplb bold(String s) {
		return bold().print(s)._bold();
	}

	public Bplb expanded() {
		printer.write(GS); // Select character size
		printer.write(33);
		printer.write(16);
		return this;
	}

	public Bplb _expanded() {
		printer.write(GS); // Select character size
		printer.write(33);
		printer.write(0);
		return this;
	}

	public Bplb expanded(String s) {
		return expanded().print(s)._expanded();
	}

	protected BitSet getBitsImageData(BufferedImage image) {
		// Convert image to a 2D BitMap
		int threshold = 127;

		int index = 0;
		int dimenssions = image.getWidth() * image.getHeight();
		BitSet imageBitsData = new BitSet(dimenssions);

		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int color = image.getRGB(x, y);
				int red = (color & 0x00ff0000) >> 16;
				int green = (color & 0x0000ff00) >> 8;
				int blue = color & 0x000000ff;
				int luminance = (int) (red * 0.3 + green * 0.59 + blue * 0.11);
				imageBitsData.set(index, (luminance < threshold));
				index++;
			}
		}

		return imageBitsData;
	}

	protected byte[] buildPOSCommand(byte[] command, byte... args) {
		byte[] posCommand = new byte[command.length + args.length];
		System.arraycopy(command, 0, posCommand, 0, command.length);
		System.arraycopy(args, 0, posCommand, command.length, args.length);
		return posCommand;
	}

	public void printImage(BufferedImage image) throws IOException {

		BitSet imageBits = getBitsImageData(image);
		byte widthLSB = (byte) (image.getWidth() & 0xff);
		byte widthMSB = (byte) ((image.getWidth() >> 8) & 0xff);
		byte[] selectBitImageModeCommand = buildPOSCommand(SELECT_BIT_IMAGE_MODE, (byte) 0x21, widthLSB, widthMSB);
		byte[] setLineSpacing24Dots = buildPOSCommand(setLineSpacingForImage(), (byte) 24);
		byte[] setLineSpacing30Dots = buildPOSCommand(setLineSpacingForImage(), (byte) 30);

		printer.write(setLineSpacing24Dots);

		// Print rows of pixels
		for (int offset = 0; offset < image.getHeight(); offset += 24) {
			// Invoke print bit image command
			printer.write(selectBitImageModeCommand);

			// Build the pixels' 8=bit values byte by byte
			int imageDataLineIndex = 0;
			byte[] imageDataLine = new byte[3 * image.getWidth()];
			for (int x = 0; x < image.getWidth(); x++) {
				// Each pixel column is 3 bytes long (24 bits)
				for (int k = 0; k < 3; k++) {
					byte slice = 0;
					for (int b = 0; b < 8; b++) {
						int y = (((offset / 8) + k) * 8) + b;
						// Calculate the location of the pixel we want in the bit array.
						// It'll be at (y * width) + x.
						int i = (y * image.getWidth()) + x;

						// Safety check... if it's within bounds, see if the corresponding bit
						// is set; if so set slice bit;
						boolean bBit = false;
						if (i < imageBits.length()) {
							bBit = imageBits.get(i);
						}
						slice |= (byte) ((bBit ? 1 : 0) << (7 - b));
					}
					imageDataLine[imageDataLineIndex + k] = slice;

				}
				imageDataLineIndex += 3;
			}
			printer.write(imageDataLine);
			printer.write(PRINT_AND_FEED_PAPER);
		}

		printer.write(setLineSpacing30Dots);
		printer.flush();
	}

	private final byte[] INITIALIZE_PRINTER = { ESC, 0x40 };
	public final byte[] PRINT_AND_FEED_PAPER = { 0x0A };
	public final byte[] SELECT_BIT_IMAGE_MODE = { ESC, 0x2A };
	public final byte[] SET_LINE_SPACING = { ESC, 0x33 };

	public byte[] setLineSpacingForImage() {
		return SET_LINE_SPACING;
	}

	public void printBarcode(String code, int type, int h, int w, int font, int pos) {
		// set barcode attributes
		// H height arbitrary size
		printer.write(GS);
		printer.write(("H"));
		printer.write(pos); // HRI position: 0 = none, 1 = above, 2 = below, 3 = both
		printer.write(GS); // Human readable
		printer.write(("f"));
		printer.write(font); // font: 0 = A, 1 = B
		printer.write(GS); // Barcode size
		printer.write(("h"));
		printer.write(h); // Height
		printer.write(GS); // Barcode width
		printer.write(("w"));
		printer.write(w); // Width
		printer.write(GS);
		printer.write("k"); // Print barcode command
		printer.write(type);
		printer.write(code.length());
		printer.write(code);
		printer.write(0);
	}

	/**
	 * GS (k
	 *
	 * @param type
	 *            0-standard, 1-trunc
	 * @param h
	 * @param w
	 * @param error
	 *            ecc do error correction
	 */
	public void printPSDCode(String code, int type, int h, int w, int cols, int rows, int error) {
		// set pdf417 attributes
		// H height arbitrary size
		// Function 065 Select the number of data columns
		// Function 066 Select the number of rows
		// Function 067 Select a module width
		// Function 068 Select a row height
		// Function 069 Select PDF417 options
		// Function 080 Store the data in the symbol storage area
		// Function 081 Print the symbol

		// store data in symb storage area
		printer.write(GS);
		printer.write(("(k"));
		printer.write(code.length() + 3);
		printer.write(0);
		printer.write(0x30);
		printer.write(0x50);
		printer.write(0x30);
		printer.write(code);

		// specify num of data cols
		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0);
		printer.write(0x30);
		printer.write(0x41); // fn065
		printer.write(cols);

		// specify num of pdf417 rows
		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0);
		printer.write(0x30);
		printer.write(0x42); // fn066
		printer.write(rows);

		// Select module width for pdf417 symbol
		printer.write(GS);
		printer.write("(k"); // w - - fn
		printer.write(3);
		printer.write(0);
		printer.write(0x30);
		printer.write(0x43);
		printer.write(w);

		// Select height of row for pdf417 symbol
		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0);
		printer.write(0x30);
		printer.write(0x44);
		printer.write(h);

		// Select ECC level
		printer.write(GS);
		printer.write("(k"); // w - - fn
		printer.write(4);
		printer.write(0);
		printer.write(0x30);
		printer.write(0x45);
		printer.write(0x30);
		printer.write(error);

		// Select comp options
		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0);
		printer.write(0x30);
		printer.write(0x46); // fn070
		printer.write(type); // 0-standard, 1-trunc

		// Print symb
		printer.write(GS);
		printer.write("(k");
		printer.write(3);
		printer.write(0);
		printer.write(0x30);
		printer.write(0x51);
		printer.write(0x30);

	}

	/**
	 * ESC * 0 8-dot, single-density 1 8-dot, double-density 32 24-dot,
	 * single-density 33 24-dot, double-density fixar LINE SPACE em 12 antes de
	 * imprimir o grafico utilizar tambem init() qdo fecha grafico
	 */
	public void storeCustomChar(int[] columnArray, int mode) {
		printer.write(ESC);
		printer.write("*");
		printer.write(mode);
		printer.write(((mode == 0) || (mode == 1)) ? columnArray.length : (columnArray.length / 3));
		printer.write(0);

		for (int i = 0; i < columnArray.length; i++) {
			printer.write(columnArray[i]);
		}
	}

	public void setLineSpacing(int spacing) {
		printer.write(ESC);
		printer.write("3");
		printer.write(spacing);
	}

	public Bplb cut() {
		printer.write(ESC);
		printer.write("m");
		return this;
	}

	public Bplb portuguese() {
		printer.encoding = "CP860";
		printer.write(ESC);
		printer.write("t");
		printer.write(3);
		return this;
	}

	public Bplb feedAndCut(int feed) {
		return feed(feed).cut();
	}

	public Bplb beep() {
		printer.write(ESC);
		printer.write("(A");
		printer.write(3);
		printer.write(0);
		printer.write(97);
		printer.write(4); // n
		printer.write(10); // t2 in 100ms step
		return this;
	}

	public Bplb margin(int mL) {
		printer.write(GS);
		printer.write("L");
		printer.write(mL); // nL
		printer.write(0); // nH
		return this;
	}

	public Bplb printQREpson(String qrdata) throws IOException {
		int store_len = qrdata.length() + 3;
		byte store_pL = (byte) (store_len % 256);
		byte store_pH = (byte) (store_len / 256);

		// QR Code: Select the model
		// Hex 1D 28 6B 04 00 31 41 n1(x32) n2(x00) - size of model
		// set n1 [49 x31, model 1] [50 x32, model 2] [51 x33,
		// micro qr code]
		byte[] modelQR = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x04, (byte) 0x00, (byte) 0x31,
				(byte) 0x41, (byte) 0x32, (byte) 0x00 };

		// QR Code: Set the size of module
		// Hex 1D 28 6B 03 00 31 43 n
		// n depends on the printer
		byte[] sizeQR = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x43,
				(byte) 0x03 };

		// QR Code: Select the error correction level
		// Hex 1D 28 6B 03 00 31 45 n
		// set n[48 x30 -> 7%] [49 x31-> 15%] [50 x32 -> 25%] [51 x33 ->30%]
		byte[] errorQR = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x45,
				(byte) 0x31 };

		// QR Code: Store the data in the symbol storage area
		// Hex 1D 28 6B pL pH 31 50 30 d1...dk
		// you can divide heder and code when code is very long

		byte[] storeQR = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, store_pL, store_pH, (byte) 0x31, (byte) 0x50,
				(byte) 0x30 };

		// QR Code: Print the symbol data in the symbol storage area
		// Hex 1D 28 6B 03 00 31 51 m
		byte[] printQR = { (byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x51,
				(byte) 0x30 };

		printer.flush();
		printer.write(modelQR);
		printer.write(sizeQR);
		printer.write(errorQR);
		printer.write(storeQR); // header
		printer.write(qrdata.getBytes()); // code
		printer.write(printQR);
		printer.flush();
		return this;
	}

	public byte[] getBytes() {
		return printer.toByteArray();
	}

	public void printQRDaruma(String str, int errCorrect, int moduleSize) {

		printer.write(GS);
		printer.write("(k"); // store in symbol
		printer.write((str.length() + 3) % 256);
		printer.write((str.length() + 3) / 256);
		printer.write(0x31);
		printer.write(0x50);
		printer.write(0x30);
		printer.write(str); // end store in symbol

		printer.write(GS); // start error level
		printer.write("(k");
		printer.write(3);
		printer.write(0);
		printer.write(0x31);
		printer.write(0x45);
		printer.write(errCorrect); // end error level

		printer.write(GS); // start size
		printer.write("(k");
		printer.write(3);
		printer.write(0);
		printer.write(0x31);
		printer.write(0x43);
		printer.write(moduleSize); // end size

		printer.write(GS); // start print commando
		printer.write("(k");
		printer.write(3);
		printer.write(0);
		printer.write(0x31);
		printer.write(0x51);
		printer.write(0x30);

		nl();
	}

	public static void main(String[] args) throws PrintException, IOException, WriterException {

		Bplb x = new Bplb();
		x.init(); // obs.: init inicia a impressora deve ser o primeiro comando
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

		x.sendToPrinter(args.length > 0 ? args[0] : "\\\\192.168.0.53\\Balcao");
	}

	public void sendToPrinter(String printerName) throws PrintException {
		// print byte[] into specified print service

		PrintService printService = getPrinter(printerName);
		if (printService == null) {
			String msg = "Impressora não encontrada: " + printerName + "\n\n";
			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE,
					null);
			for (PrintService p : printServices)
				msg += "\n" + p.getName();
			throw new ToInterfaceException(msg);
		}
		DocFlavor docFlavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
		HashDocAttributeSet hashDocAttributeSet = new HashDocAttributeSet();
		InputStream stream = new ByteArrayInputStream(getBytes());
		Doc doc = new SimpleDoc(stream, docFlavor, hashDocAttributeSet);
		PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
		DocPrintJob docPrintJob = printService.createPrintJob();

		docPrintJob.print(doc, printRequestAttributeSet);

	}

	public static PrintService getPrinter(String name) {
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE,
				null);

		for (PrintService p : printServices)
			if (p.getName().equals(name))
				return p;

		return null;
	}

	public static String[] getAvailablePrinters() {
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE,
				null);

		String[] result = new String[printServices.length];
		int c = 0;

		for (PrintService p : printServices)
			result[c++] = p.getName();

		return result;

	}

	/**
	 * Imprime o QR Code da NFC-e
	 * 
	 * @param url
	 * @throws IOException
	 */
	public void printQRNFCe(String url) throws IOException {
		printQR(url, 300);
	}

	public Bplb printQR(String url, int pixels) throws IOException {
		return printQRAsImage(url, pixels);
	}

	public Bplb printQRAsImage(String url, int pixels) throws IOException {

		ByteArrayOutputStream out = QRCode.from(url).to(ImageType.PNG).withSize(pixels, pixels).stream();

		java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		printImage(img);

		out.close();

		return this;
	}

	public Bplb printBarCodeAsImage(String s, int w, int h, BarcodeFormat barcodeFormat) throws IOException, WriterException {
		BitMatrix bitMatrix = new MultiFormatWriter().encode(s, barcodeFormat, w, h);
		BufferedImage img = MatrixToImageWriter.toBufferedImage(bitMatrix);
		printImage(img);
		return this;
	}

	public Bplb feedAndCut() {
		return feedAndCut(7);
	}

	int LEN = 42;

	public int getCharPerLine() {
		return LEN;
	}

	public Bplb money(String currency, double valor) {
		return print(Str.money(currency, valor));
	}

	public void setCharPerLine(int len) {
		this.LEN = len;
	}

	public Bplb ean(int x, int y, int h, int prd, double qtd) {
		if (h == 0)
			h = 80;
		String n = getEANPrdQtd(prd, qtd);

		String s = "B" + x + "," + y + ",0,E30,3,5," + h + ",B,\"" + n + "\"";
		print(s).lf();
		return this;
	}

	/**
	 * monta o codigo EAN: "2" + produto com 6 digitos + quantidade com 5 digitos
	 * 
	 * @param prd
	 * @param qtd
	 * @return
	 */
	public static String getEANPrdQtd(int prd, double qtd) {
		String n = "" + qtd;
		if (!n.endsWith(".0")) {
			while (n.length() > 5) {
				n = n.substring(0, n.length() - 1);
			}
			if (n.endsWith("."))
				n = n.substring(0, n.length() - 1);
			int d = 0;
			if (n.contains("."))
				d = (n.length() - (n.indexOf('.') + 1));
			n = n.replaceAll("\\.", "") + d;
		} else
			n = Str.leftOf(n, ".") + "0"; // 40 => 400
		n = Str.right("000000" + n, 5);
		n = Str.str0(prd, 6) + n;
		return "2" + n;
	}

	public Bplb p1() {
		// Manda para impressão
		print("P1");
		lf();
		return this;
	}

	public Bplb texto(int x, int y, int font, String texto) {
		return texto(x, y, font, 1, 1, "N", texto);
	}

	public Bplb texto(int x, int y, int font, int pX, int pY, String inverte, String texto) {
		if (font == 0)
			font = 3;
		// A003,003,0,3,1,1,N,"000000SBC 410.000000105 1"
		String s = "A" + x + "," + y + ",0," + font + "," + pX + "," + pY + "," + inverte + ",\"" + texto + "\"";

		print(s).lf();
		return this;

	}

}
