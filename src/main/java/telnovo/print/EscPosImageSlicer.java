/*
 * Turns a BufferedImage into ESC/POS raster image commands (GS v 0), cutting it into horizontal
 * strips no taller than maxHeight and no wider than maxWidth. getBytes() slices the image given to
 * the constructor, converts each strip with a threshold bitonal algorithm and appends one command
 * per strip. The height limit becomes a multiple of 24, never below 24.
 */
package telnovo.print;

import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImage;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EscPosImageSlicer {
	
	final int maxWidth;
	final int maxHeight;
	private BufferedImage img;
	
	public enum RasterBitImageMode {
		Normal_Default(0),
		DoubleWidth(1),
		DoubleHeight(2),
		Quadruple(3);
		public int value;
		RasterBitImageMode(int value){
			this.value=value;
		}
	}

	public EscPosImageSlicer(BufferedImage img) {
		// Defaults to strips 576 dots wide and 48 dots tall.
		this(576,48);
		this.img=img;
	}
	
	public EscPosImageSlicer(int maxWidth, int maxHeight) {
		if (maxHeight<24) maxHeight=24;
		// Rounds down to a multiple of 24: 50 becomes 48, and 10 is first raised to 24.
		if (maxHeight%24 != 0) maxHeight-=(maxHeight%24) ;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}
	
	public List<CoffeeImage> slice(BufferedImage coffeeImage){
		List<CoffeeImage> listImages  = new ArrayList<CoffeeImage>();
		
		int x = 0;
		int y = 0;
		int x_offset = maxWidth;
		int y_offset = maxHeight;
		
		do {
			if (x>coffeeImage.getWidth()-1) { x=coffeeImage.getWidth()-1; }
			if (x+x_offset > coffeeImage.getWidth()) { x_offset=coffeeImage.getWidth()-x; } 
			if (y>=coffeeImage.getHeight()-1) { y=coffeeImage.getHeight()-1; }
			// Shrinks the last strip to what is left: a 100-pixel-tall image with height 48 yields
			// strips at y=0, 48 and 96 with heights 48, 48 and 4.
			if (y+y_offset > coffeeImage.getHeight()) { y_offset=coffeeImage.getHeight()-y; }
			
			// Strips always start at column 0, so columns beyond maxWidth are cropped away.
			listImages.add(new CoffeeImageImpl(coffeeImage.getSubimage(0, y, x_offset, y_offset)));
			
			y += y_offset;
		} while (y < coffeeImage.getHeight());
		
		return listImages;
	}
	public byte[] getBytes() {
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		List<CoffeeImage> images = slice(img);
		BitonalThreshold bitonalAlgorithm = new BitonalThreshold();
		for (CoffeeImage imgSlice : images) {
			EscPosImage posImg = new EscPosImage(imgSlice, bitonalAlgorithm);
			byte[] bb = getBytes(posImg,null);
			try {
				bytes.write(bb);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes.toByteArray();
	}

	public byte[] getBytes(EscPosImage image, RasterBitImageMode rasterBitImageMode){
		
		if (rasterBitImageMode == null){
			rasterBitImageMode = RasterBitImageMode.Normal_Default;
		}
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Header is GS 'v' '0' and the mode, then the width in bytes and the height in dots as
		// little-endian 16-bit pairs, then the raster data.
		bytes.write(EscPos.GS);
		bytes.write('v');
		bytes.write('0');
		bytes.write(rasterBitImageMode.value);
		
		int horizontalBytes = image.getHorizontalBytesOfRaster();
		int xL = horizontalBytes & 0xFF;
		// For example, 576 dots give 72 bytes, so xL=72 and xH=0; a height of 300 gives yL=44 and
		// yH=1.
		int xH = (horizontalBytes & 0xFF00) >> 8;
		
		int verticalBits = image.getHeightOfImageInBits();
		int yL = verticalBits & 0xFF;
		int yH = (verticalBits & 0xFF00) >> 8;
		
		bytes.write(xL);
		bytes.write(xH);
		bytes.write(yL);
		bytes.write(yH);
		
		byte[] rasterBytes = image.getRasterBytes().toByteArray();
		bytes.write(rasterBytes,0,rasterBytes.length);
		return bytes.toByteArray();
	}
	
}
