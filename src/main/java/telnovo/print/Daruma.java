/*
 * Adapts the inherited EscPos command builder to Daruma printers. It overrides the bytes written
 * for init, cut, beep, justification and bold, and prints QR codes as one printer-side command
 * rather than as an image. Reverse and emphasized modes write nothing, and the reported line width
 * is 48 characters.
 */
package telnovo.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.print.PrintException;

public class Daruma extends EscPos {

	/**
	 * monta o comando de QR Code da Daruma
	 * 
	 * @param qrData
	 * @param x40c
	 *            nivel de correcao de erro
	 * @return
	 */
	private static byte[] qrCode(String qrData, char x40c) {

		// The length counts the data plus two. For example, 300 characters give 302, which is sent
		// as low byte 46 and high byte 1.
		int tamanho = qrData.length() + 2;
		int tamI = 0;
		int tamF = 0;

		if (tamanho > 255) {
			tamI = tamanho % 256;
			tamF = tamanho / 256;
		} else {
			tamI = tamanho;
			tamF = 0;
		}
		byte[] abreQRCode = { ESC, -127, (byte) tamI, (byte) tamF, 4, (byte) x40c };
		byte[] fechaQRCode = { 0 };

		ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
		try {
			conteudo.write(abreQRCode);
			conteudo.write(qrData.getBytes());
			conteudo.write(fechaQRCode);
		} catch (IOException ex) {
			throw new RuntimeException("Erro ao gerar QRCode");
		}

		return conteudo.toByteArray();
	}

	@Override
	public EscPos cut() {
		printer.write(ESC);
		printer.write("m");
		return this;
	}

	@Override
	public EscPos beep() {
		printer.write(7);
		return this;
	}

	@Override
	public EscPos feedAndCut() {
		return feedAndCut(4);
	}

	@Override
	public EscPos init() {
		printer.write(ESC);
		printer.write("@");
		return this;
	}

	@Override
	public EscPos setJustification(int val) {
		printer.write(ESC);
		printer.write("j"); //minuscula
		printer.write(val);
		return this;
	}

	@Override
	public EscPos setBold(boolean bool) {
		printer.write(ESC);
		// Daruma switches bold on with ESC E and off with ESC F, with no argument byte.
		printer.write((bool ? "E" : "F"));
		return this;
	}

	@Override
	public EscPos setReverse(boolean bool) {
		return this;
	}

	@Override
	public EscPos setEnphasized(boolean bool) {
		return this;
	}

	@Override
	public int getCharPerLine() {
		return 48;
	}

	@Override
	public EscPos printQR(String url, int pixels) throws IOException {
		// The pixels size is not used: the printer draws the code itself at error level 'M'.
		printer.write(qrCode(url, 'M'));
		return this;
	}

	public static void main(String[] args) throws PrintException, IOException {
		Daruma x = new Daruma();

		x.resetToDefault();
		x.println("1 xxxxxxx");

		x.right().println("2 xxxxxxx");
		x.center().println("3 xxxxxxx");
		x.feedAndCut();
		x.beep();

		x.sendToPrinter("Daruma");
	}

}
