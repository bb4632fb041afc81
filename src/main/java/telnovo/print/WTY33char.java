/*
 * An EscPos printer fixed at 32 characters per line, whose default feedAndCut feeds 10. main
 * prints a column ruler to check the line width and sends it to a printer by name.
 */
package telnovo.print;

import java.io.IOException;

import javax.print.PrintException;

public class WTY33char extends EscPos { 
	
	public static void main(String[] args)throws PrintException, IOException {

		EscPos x = new WTY33char();
	    
		x.init();
		x.resetToDefault();
		
		x.println("---------++++++++++----------++++++++++---");
		x.println("     0        10        20       30    40");
		x.println("123456789          0123456789          012");
		x.println("         0123456789          0123456789");
		
		x.right();

		x.feedAndCut();
	    x.sendToPrinter("Epson");
	}

	@Override
	public int getCharPerLine(){
		return 32;
	}
	
	@Override
	public EscPos feedAndCut(){
		return feedAndCut(10);
	}
}
