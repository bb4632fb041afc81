package telnovo.print;

import com.github.anastaciocintra.escpos.barcode.QRCode;

// O comando de QR code do escpos-coffee, com o nome que EscPos.printQREpson usa
public class EscPosQR extends QRCode {
}
