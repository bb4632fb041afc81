/*
 * Printer variant of EscPos with 48 characters per line, a feed of 6 before cutting, and QR codes
 * printed at size 350.
 */
package telnovo.print;

import java.io.IOException;

public class Feasso extends EscPos {
	
	@Override
	public EscPos feedAndCut() {
		return feedAndCut(6);
	}

	@Override
	public int getCharPerLine() {
		return 48;
	}
	
	@Override
	public void printQRNFCe(String url) throws IOException {
		super.printQR(url, 350);
	}

}
