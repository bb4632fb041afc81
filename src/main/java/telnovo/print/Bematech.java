/*
 * Drives a printer through the EscPos base class, replacing its init, reset, cut and image
 * commands with byte sequences written to the inherited printer stream. printImage turns a picture
 * into 24-dot-high bands of column bytes. The private qrCode helper builds a QR command that
 * carries a two-byte length. main shows the call order: reset, print content, feed and cut, then
 * sendToPrinter.
 */
package telnovo.print;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;

public class Bematech extends EscPos {

    
    private static byte[] qrCode(String qrCode, char tamanho) {
        
         
        // The length counts the data plus 3 and is split into tamI and tamF. For 10 characters
        // that gives 13, so tamI is 13, tamF is 0 and PL is 12; 300 characters give 303, so tamI
        // is 48 and tamF is 1.
        int tamanhoCmdQR = qrCode.length() + 3;

        int tamI = 0;
        int tamF = 0;

        if (tamanhoCmdQR > 255){

            tamI = tamanhoCmdQR % 255;
            tamF = tamanhoCmdQR / 255;

        } else {

            tamI = tamanhoCmdQR;
            tamF = 0;

        }
     
    byte[] qrCodeB = {
      ESC,
      (byte) 0x81, //Define nivel QR (31 L, 30 M, 49 Q, 48 H ) ou (108 L, 107 M, 112 Q, 111 H)
     (byte) (tamI-1), // PL
     (byte) tamF, // PH
      0x4, //Define modelo QR
            
      (byte) tamanho //Tamanho do módulo
  };
    // The command ends with one zero byte after the QR text, which is encoded in the platform
    // default charset.
    byte[] fimQRCode = new byte[1];
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(qrCodeB);
            stream.write(qrCode.getBytes());
            stream.write(fimQRCode);
        } catch (IOException ex) {
          throw new RuntimeException("Erro ao gerar QRCode");
        }
  return stream.toByteArray();
    }
    
        /**
         * Sends ESC and one letter, returning this so calls can be chained.
         */
        @Override
        public EscPos cut(){
            printer.write(ESC);
            printer.write("m");
            
            return this;
        }

    @Override
    public EscPos feedAndCut() {
        // Delegates to the feedAndCut overload with argument 0.
        return feedAndCut(0);
    }

    @Override
    public EscPos init() {
       printer.write(ESC);
       printer.write("@");
       return this;
    }
    @Override
    public int getCharPerLine() {
        return 50;
    }

    @Override
    public EscPos resetToDefault() {
        printer.write(ESC);
       printer.write("@");
       return this;
    }
    
    public static void main(String[] args) throws Exception {
        Bematech x = new Bematech();
        x.resetToDefault();
		x.testeQR();
        x.nl();
         x.println("FIM");    
          x.feedAndCut();
        // A first argument, when given, replaces the built-in printer share path.
        x.sendToPrinter(args.length > 0 ? args[0] : "\\\\192.168.15.19\\impcaixa");
    }

   

    private void testeQR() throws IOException {
        String url = "http://menu.example";
         println("qr-image-------------");
         center();
         printQRAsImage(url, 200);
        left();
        println("-------------qr-image");
        nl().nl().nl();
    }
    
  /**
   * Bematech line spacing command; the spacing value is appended as the last byte.
   */
  public final byte[] SET_LINE_SPACING_BEMATECH = new byte[]{ESC, 0x33};
  
  @Override
    public void printImage(BufferedImage image) throws IOException {
        BitSet imageBits = getBitsImageData(image);
        
        // The width is sent as low and high bytes, so a 400-dot image gives 144 and 1.
        byte widthLSB = (byte) (image.getWidth() & 255);
        byte widthMSB = (byte) ((image.getWidth() >> 8) & 255);
        
        // 33 = 24-dot double density
        byte[] selectBitImageModeCommand = buildPOSCommand(
                SELECT_BIT_IMAGE_MODE, (byte) 33, widthLSB, widthMSB);
        
        // set line spacing to 24 dots
        byte[] setLineSpacing24Dots = buildPOSCommand(SET_LINE_SPACING_BEMATECH, (byte) 24);
        // and 30 dots
        byte[] setLineSpacing30Dots = buildPOSCommand(SET_LINE_SPACING_BEMATECH, (byte) 30);
        
        // Spacing of 24 dots makes consecutive 24-dot bands touch; it is set to 30 dots after the
        // loop.
        printer.write(setLineSpacing24Dots);
       
        int offset = 0;
        while (offset < image.getHeight()) {
            printer.write(selectBitImageModeCommand);

            int imageDataLineIndex = 0;
            // Each band needs 3 bytes per column, one for each 8-dot group of its 24 rows.
            byte[] imageDataLine = new byte[3 * image.getWidth()];
            
            for (int x = 0; x < image.getWidth(); ++x) {
                for (int k = 0; k < 3; ++k) {
                    byte slice = 0;
                    for (int b = 0; b < 8; ++b) {
                        // The top dot of each group goes in the high bit. At offset 24 with k 1
                        // and b 0 the row is 32, and the bit index is row times width plus column.
                        int y = (((offset / 8) + k) * 8) + b;
                        int i = (y * image.getWidth()) + x;
                        boolean v = false;
                        // Indices at or past the BitSet's length read as unset.
                        if (i < imageBits.length()) {
                            v = imageBits.get(i);
                        }
                        slice |= (byte) ((v ? 1 : 0) << (7 - b));
                    }
                    imageDataLine[imageDataLineIndex + k] = slice;
                }
                imageDataLineIndex += 3;
            }

            // send the constructed 'slice' to the printer
            printer.write(imageDataLine);

            offset += 24; // slice with 24 dots in height
            printer.write(PRINT_AND_FEED_PAPER);
        }
        
        printer.write(setLineSpacing30Dots);
       
        // Flush
        printer.flush();
    }
  
}
