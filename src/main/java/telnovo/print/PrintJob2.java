/*
 * Builds a print job as a JSON document: an ordered array under "lines", where each line is a JSON
 * object holding text, extra wrapped rows, a command, an image, a QR code or a barcode, plus its
 * font size, style, alignment and line spacing. Callers add lines with newLine or addLine and
 * chain setters on them. setString wraps text using the chars-per-line table entry for the job's
 * current font size, so the font size must be set before the text. config replaces the table and
 * the final feed from a configuration object. forEachLine replays the stored lines to a
 * PrintHandler.
 */
package telnovo.print;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;

import telnovo.json.JSONWrapper;
import telnovo.util.Datetime;
import telnovo.util.Str;

public class PrintJob2 extends JSONWrapper {
	
	/**
	 * Current formatting state, shared with Line: Line.setFontsize and Line.setStyle write it,
	 * charPerColumn reads the font size, and forEachLine overwrites all four fields from each line
	 * it replays.
	 */
	FONTSIZE currentFontSize = FONTSIZE.M; 
	LINESPACE currentLineSpace = LINESPACE.SINGLE;
	STYLE currentStyle = STYLE.REGULAR;
	ALIGN currentAlign = ALIGN.CENTER;
	
	/**
	 * Indexed by font size from XS (0) to XXL (5); the REDE table is the default, so M gives 32
	 * characters.
	 */
	public int[] charsPerLine = REDE.CHARS_PER_LINE;

	/**
	 * Number of blank rows finalFeed appends; values below 1 append nothing.
	 */
	private int finalFeed = REDE.FINALFEED;
	
	public void setFontsize(FONTSIZE s){
		this.currentFontSize=s;
	}
	public FONTSIZE getCurrentFontsize(){
		return currentFontSize;
	}
	public void setLinespace(LINESPACE s){
		this.currentLineSpace=s;
	}
	public LINESPACE getCurrentLinespace(){
		return currentLineSpace;
	}
	
	public void setStyle(STYLE s){
		this.currentStyle=s;
	}
	public STYLE getCurrentStyle(){
		return currentStyle;
	}
	
	public void setSlign(ALIGN s){
		this.currentAlign=s;
	}
	
	public ALIGN getCurrentAlign(){
		return currentAlign;
	}

	/**
	 * Both constructors stamp "created" with the current UTC time, even when the wrapped object
	 * already holds one.
	 */
	public PrintJob2(JSONWrapper j){
		super(j);
		setCreated();
	}
	public PrintJob2(){
		setCreated();
	}

	public static class F {
		public static final String LINES = "lines";
		public static final String EXPIRE = "expire";
		public static final String CREATED = "created";
		public static final String CHARS_PER_LINE = "charsPerLine";
		public static final String STRING = "s";
		public static final String IMG = "img";
		public static final String QR = "qr";
		public static final String BARCODE = "barcode"; 
		public static final String STYLE = "style";
		public static final String ALIGN = "align";
		public static final String LINESPACE = "linespace";
		public static final String CMD = "cmd";
		public static final String FONTSIZE= "fontsize";
		public static final String HEIGHT = "height";
		public static final String WIDTH = "width";
		
	}
	
	private PrintJob2 setCreated() {
		return (PrintJob2)put(F.CREATED, Datetime.utcString(new Date()));
	}
	
	/**
	 * No expiry means the job is never expired. An expiry equal to the current instant counts as
	 * expired, because only a strictly later date returns false.
	 */
	public boolean expired() {
		Date d = getDate(F.EXPIRE);
		if(d == null) return false;
		if(d.after(new Date())) return false;
		return true;
	}
	public PrintJob2 setExpire(Date d) {
		return (PrintJob2)put(F.EXPIRE, Datetime.utcString(d));
	}

	public enum CMD {
		FINAL_FEED, // repete final feed
		DASHES, // ------------------
		RESET, // reset to default
	}
	
	public enum ALIGN {
		LEFT,
		CENTER,
		RIGHT
	}
	
	public enum LINESPACE {
		CONDENSED,
		SINGLE,
		DOUBLE
	}

	public enum FONTSIZE {
		XS,
		S,
		M,
		L,
		XL,
		XXL
	}
	
	public enum STYLE {
		BOLD,
		ITALIC,
		REGULAR
	}
	
	public static interface PrintHandler {
		public void printLine(Line l, int index) throws Exception;
	}
	
	/**
	 * Each table has six entries ordered XS to XXL, matching the indexes charPerColumn uses.
	 */
	public static class STONE {
		public static final int[] FONTSIZES = {16,20,24,31,42,63}; // from small to large
		public static final int[] CHARS_PER_LINE = {48,48,32,16,16,10}; // from small to large
		public static final int FINALFEED = 3;
	}

	public static class SUNMI {
		public static final int[] FONTSIZES = {16,20,24,31,42,63}; // from small to large
		public static final int[] CHARS_PER_LINE = {48,38,32,24,18,12}; // from small to large
		public static final int FINALFEED = 3;
	}
	
	public static class REDE {
		public static final int[] FONTSIZES = {13,17,20,26,35,54}; // from small to large
		public static final int[] CHARS_PER_LINE = {48,38,32,24,18,12}; // from small to large
		public static final int FINALFEED = 3;
	}
	
	/**
	 * Adds one M-size line whose first row is empty and whose "s2" holds finalFeed-1 more empty
	 * rows, so the default of 3 gives three blank rows and 1 gives an empty "s2". The
	 * setFontsize(M) call also switches the job's current size to M.
	 */
	public PrintJob2 finalFeed() {
		if (finalFeed < 1)
			return this;
		Object[] ss = new Object[finalFeed-1];
		Arrays.fill(ss, "");
		newLine().setFontsize(FONTSIZE.M).setString("").setString2(ss);

		return this;
	}
	
	/**
	 * An entry can be JSON text starting with "{", which is parsed; any other string, which
	 * becomes a plain text line under "s"; or a stored object, which is wrapped. A missing or
	 * empty array means the handler is never called. An exception from the handler stops the loop
	 * and propagates.
	 */
	public void forEachLine(PrintHandler impressor) throws Exception {
		final JSONArray jj = getJSONArray(F.LINES);
		if(jj == null || jj.length() == 0 ) return;
		Line l;
		Object o;
		for(int i=0; i<jj.length(); i++) {
			o = jj.get(i);
			if(o instanceof String) {
				if(o.toString().startsWith("{")){
					o = new JSONWrapper(o.toString());
				}
				else{
					o = new JSONWrapper().put(F.STRING, (String) o);
				}
			} else {
				o =new JSONWrapper(o);
			}
			l = new Line((JSONWrapper)o);
			// These are set before printLine, so the handler can read the line's formatting
			// through the job's getters.
			currentAlign = l.getAlign();
			currentLineSpace = l.getLinespace();
			currentStyle = l.getStyle();
			currentFontSize = l.getFontsize();
			
			impressor.printLine(l, i);
		}
	}
	
	/**
	 * Creates the lines array on first use, then appends a new empty Line and returns it for
	 * chaining setters.
	 */
	public Line newLine() {
		Line l = new Line();
		final JSONArray ll;
		if(!has(F.LINES)) {
			ll = new JSONArray();
			put(F.LINES, ll);
		} else {
			ll = getJSONArray(F.LINES);
		}
		ll.put(l);
		
		return l;
	}
	
	/** Appends the given line to this job's lines.
	 */
	public PrintJob2 addLine(Line l) {
		JSONArray jj = getJSONArray(F.LINES);
		if(jj == null) {
			jj = new JSONArray();
			put(F.LINES, jj);
		}
		jj.put(l);
		return this;
	}
	
	/**
	 * Inner class: each Line reads and updates its enclosing job's state. rightString, rightWidth
	 * and nobr are plain fields, not JSON, and only affect later setString calls.
	 */
	public class Line extends JSONWrapper{

		private String rightString = "";
		private int rightWidth = 0;
		private boolean nobr = false;

		public Line(JSONWrapper j){
			super(j);
		}
		public Line(){
		}
		
		public boolean isText(){ return has(F.STRING); }
		public boolean isCmd(){ return has(F.CMD); }
		public boolean isImg(){ return has(F.IMG); }
		public boolean isQR(){ return has(F.QR); }
		public boolean isBarcode(){ return has(F.BARCODE); }
		
		/**
		 * Stores extra rows under "s2"; setString puts wrapped continuation rows here.
		 */
		public Line setString2(Object[] ss){
			put("s2" , ss);
			return this;
		}
		
		public Line setString(String s){
			// The width comes from the job's current font size, so setFontsize must come before
			// setString.
			int chars = charPerColumn();
			
			if(!isColumn()){ // line without columns
				if(isNoBreak()){ // cant be spread in multiple lines, cut
					s = Str.left(s, chars);
				}
				put(F.STRING, s);
				return this;
			}
			
			// line with columns
			ArrayList<String> ss = new ArrayList<String>();

			// Each pass builds one row: a left part of chars-w characters plus a right column w
			// wide. With 32 chars, rightWidth 6 and rightString "12.50", w is 7 and the left part
			// gets 25. A 30-character text gives a first row with its first 25 characters and an
			// empty right column. A second row follows with the remaining 5 characters and "12.50"
			// right-aligned, so the right string lands only on the last row.
			do {
				int w = 0;
				if(rightWidth != 0){
					// The right column is one separator space plus rightWidth, widened to the
					// right string's length when that is longer.
					w = 1 + (rightWidth<rightString.length() ? rightString.length() : rightWidth);
				}
				String s1 = Str.left(s+Str.repl(" ", chars-w), (chars-w)); // pad or cut the left part to its width
				// With nobr set, the loop ends after one row and the overflow is dropped.
				if(s.length()>chars-w && !nobr) {
					s = s.substring(chars-w).trim();
				} else {
					s = "";
				}
				String s2 = s.isEmpty() ? rightString: "";
				s2 = Str.right(Str.repl(" ", w) + s2, w);
				
				ss.add(s1+s2);
			} while(!s.isEmpty());
			// The first row goes to "s" and any further rows go to "s2".
			s = ss.get(0);
			put(F.STRING, s);
			if(ss.size()>1) {
				ss.remove(0);
				setString2(ss.toArray());
			}
			
			return this;
		}
		
		private boolean isColumn() {
			if(rightWidth != 0) return true;
			else return false;
		}

		private boolean isNoBreak() {
			return this.nobr;
		}

		public Line setRightString(String s) {
			this.rightString = s;
			return this;
		}
		
		public Line setRightWidth(int i) {
			this.rightWidth = i;
			return this;
		}

		public Line setNoBreak() {
			this.nobr = true;
			return this;
		}
		public Line setYesBreak() {
			this.nobr = false;
			return this;
		}
		public Line setCommand(CMD cmd){
			put(F.CMD, cmd.name());
			return this;
		}
		public CMD getCommand() {
			if(!has(F.CMD)) return null;
			try {
				return CMD.valueOf(getString(F.CMD));
			} catch(Exception e) {
				return null;
			}
		}

		/**
		 * This also sets the job's current font size, which changes the width the next setString
		 * uses.
		 */
		public Line setFontsize(FONTSIZE s) {
			PrintJob2.this.setFontsize(s);
			put(F.FONTSIZE, s.name());
			return this;
		}
		public FONTSIZE getFontsize() {
			// Each getter returns null when its key is missing or holds a name the enum doesn't
			// have.
			if(!has(F.FONTSIZE)) return null;
			try {
				return FONTSIZE.valueOf(getString(F.FONTSIZE));
			} catch(Exception e) {
				return null;
			}
		}

		public Line setLinespace(LINESPACE s) {
			put(F.LINESPACE, s.name());
			return this;
		}
		public LINESPACE getLinespace() {
			if(!has(F.LINESPACE)) return null;
			try {
				return LINESPACE.valueOf(getString(F.LINESPACE));
			} catch(Exception e) {
				return null;
			}
		}

		public Line setAlign(ALIGN a) {
			put(F.ALIGN, a.name());
			return this;
		}
		public ALIGN getAlign() {
			if(!has(F.ALIGN)) return null;
			try {
				return ALIGN.valueOf(getString(F.ALIGN));
			} catch(Exception e) {
				return null;
			}
		}

		/**
		 * This also updates the job's current style; setAlign and setLinespace leave the job's
		 * state alone.
		 */
		public Line setStyle(STYLE a) {
			put(F.STYLE, a.name());
			PrintJob2.this.currentStyle = a;
			return this;
		}
		
		public STYLE getStyle() {
			if(!has(F.STYLE)) return null;
			try {
				return STYLE.valueOf(getString(F.STYLE));
			} catch(Exception e) {
				return null;
			}
		}

		public Line setQR(String s) {
			put(F.QR, s);
			return this;
		}

		public Line setBarcode(String s) {
			put(F.BARCODE, s);
			return this;
		}
		public Line setWidth(int i) {
			put(F.WIDTH, i);
			return this;
		}
		public Line setHeight(int i) {
			put(F.HEIGHT, i);
			return this;
		}
		
		public void dashes(){
			setCommand(CMD.DASHES);
		}

		public Line setImg(String url){
			put(F.IMG, url);
			return this;
		}
		
	}
	
	/** Returns the chars per line for the current font size.
	 */
	public int charPerColumn() {
		// Maps XS..XXL to indexes 0..5; for example, L with the default table gives 24.
		switch (currentFontSize) {
		case XS:
			return charsPerLine[0];
		case S:
			return charsPerLine[1];
		case M:
			return charsPerLine[2];
		case L:
			return charsPerLine[3];
		case XL:
			return charsPerLine[4];
		case XXL:
			return charsPerLine[5];
		default:
			return charsPerLine[2];
		}
	}

	
	public PrintJob2 setCharsPerLine(int[] n) {
		// Requires exactly six entries, one per font size; otherwise it throws and keeps the old
		// table.
		if (n.length != 6) throw new RuntimeException("Chars per line must have 6 elements: X-SMALL, SMALL, MEDIUM, LARGE, X-LARGE, XX-LARGE");
		charsPerLine = n;
		return this;
	}

	public PrintJob2 setFinalFeed(int finalFeed) {
		this.finalFeed = finalFeed;
		return this;
	}
	
	public PrintJob2 config(JSONWrapper cfg){
		if(cfg==null){
			return this;
		}
		// Two layouts are accepted: entries keyed by FONTSIZE names, detected by the XS key alone,
		// or keys built from "size" plus PrintJob.F constants. In either layout all six entries
		// are read.
		if(cfg.has(F.CHARS_PER_LINE, FONTSIZE.XS.name())) {
			int[] charsPerLine = new int[] {
					cfg.getInt(F.CHARS_PER_LINE, FONTSIZE.XS.name()),
					cfg.getInt(F.CHARS_PER_LINE, FONTSIZE.S.name()),
					cfg.getInt(F.CHARS_PER_LINE, FONTSIZE.M.name()),
					cfg.getInt(F.CHARS_PER_LINE, FONTSIZE.L.name()),
					cfg.getInt(F.CHARS_PER_LINE, FONTSIZE.XL.name()),
					cfg.getInt(F.CHARS_PER_LINE, FONTSIZE.XXL.name())
			};
			setCharsPerLine(charsPerLine);
		} else if(cfg.has(F.CHARS_PER_LINE)) {
			int[] charsPerLine = new int[] {
					cfg.getInt(F.CHARS_PER_LINE, "size" + PrintJob.F.TEXTSIZE_XSMALL),
					cfg.getInt(F.CHARS_PER_LINE, "size" + PrintJob.F.TEXTSIZE_SMALL),
					cfg.getInt(F.CHARS_PER_LINE, "size" + PrintJob.F.TEXTSIZE_MEDIUM),
					cfg.getInt(F.CHARS_PER_LINE, "size" + PrintJob.F.TEXTSIZE_LARGE),
					cfg.getInt(F.CHARS_PER_LINE, "size" + PrintJob.F.TEXTSIZE_XLARGE),
					cfg.getInt(F.CHARS_PER_LINE, "size" + PrintJob.F.TEXTSIZE_XXLARGE)
			};
			setCharsPerLine(charsPerLine);
		}
		// FINAL_FEED takes precedence over the "final" key; with neither present, the feed is
		// unchanged.
		if(cfg.has(CMD.FINAL_FEED.name())) {
			setFinalFeed(cfg.getInt(CMD.FINAL_FEED.name()));
		} else if(cfg.has("final")) {
			setFinalFeed(cfg.getInt("final"));
		}
		
		return this;
	}

	@Override
	public String toString(int indentFactor) {
		return super.toString(indentFactor);
	}
}
