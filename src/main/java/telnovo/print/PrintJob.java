/*
 * Builds a print job as a JSON document holding a "lines" array of line objects (text, command,
 * image, QR, barcode) plus creation and expiry dates. The inner Line class lays out text using the
 * job's current text size: charPerColumn maps that size to a character count, so setTextsize must
 * come before setString for wrapping to use the matching width. forEachLine replays the stored
 * lines through a PrintHandler. finalFeed appends blank rows at the end.
 */
package telnovo.print;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;

import telnovo.json.JSONWrapper;
import telnovo.util.Str;

public class PrintJob extends JSONWrapper {
	
	public static class REDE {

		/**
		 * The two arrays are parallel: index i of TEXTSIZES pairs with index i of CHARS_PER_LINE,
		 * so size 20 gives 32 characters.
		 */
		public static final int[] TEXTSIZES 		=   new int[] {13,   17,   20,   26,   35,   54};
		public static final int[] CHARS_PER_LINE 	=   new int[] {48,  38,    32,   24,   18,   12};
		public static final int   FINALFEED			= 3;
	}	
	
	
	/**
	 * JSON keys and the values allowed for them in the job and its lines.
	 */
	public static class F {

		public static final String LINES 		= "lines";
		public static final String EXPIRE       = "expire";
		public static final String CREATED      = "created";
		public static final String CHARS_PER_LINE 		= "charsPerLine";
		// -----------------------------------------------
		// LINES
		// -----------------------------------------------
		public static final String STRING       = "s";
		public static final String IMG          = "img";
		public static final String QR           = "qr";
		public static final String BARCODE      = "barcode";
		public static final String UNDERLINE    = "underline";
		public static final String FONT         = "font";
		public static final String FONT_DEFAULT = "DEFAULT";
		public static final String FONT_BOLD    = "BOLD";
		public static final String FONT_ITALIC  = "ITALIC";
		public static final String FONT_MONOSPACE    = "MONOSPACE";
		public static final String FONT_SANS_SERIF    = "SANS_SERIF";
		public static final String FONT_SERIF    = "SERIF";
		public static final String ALIGN        = "align";
		public static final String ALIGN_LEFT   = "LEFT";
		public static final String ALIGN_CENTER = "CENTER";
		public static final String ALIGN_RIGHT  = "RIGHT";
		public static final String LINESPACE    = "linespace";
		public static final int LINESPACE_CONDENSADO=2;
		public static final int LINESPACE_SINGLE=5;
		public static final int LINESPACE_DOUBLE=15;
		public static final String OFFSET    = "offset";
		public static final int OFFSET_NORMAL=0;
		public static final String CMD         = "cmd";
		public static final String CMD_FINAL_FEED = "final";
		public static final String CMD_CUT        = "cut";
		public static final String CMD_DASHES     = "dashes";
		public static final String TEXTSIZE = "textsize";
		public static final int TEXTSIZE_XSMALL = REDE.TEXTSIZES[0];
		public static final int TEXTSIZE_SMALL  = REDE.TEXTSIZES[1];
		public static final int TEXTSIZE_MEDIUM = REDE.TEXTSIZES[2];
		public static final int TEXTSIZE_LARGE  = REDE.TEXTSIZES[3];
		public static final int TEXTSIZE_XLARGE = REDE.TEXTSIZES[4];
		public static final int TEXTSIZE_XXLARGE = REDE.TEXTSIZES[5];
		
		public static final String HEIGHT   = "height";
		public static final String WIDTH    = "width";
		
	}
	/**
	 * Holds the size from the most recent setTextsize on any line, not a per-line value;
	 * charPerColumn reads it.
	 */
	private int textSize=F.TEXTSIZE_MEDIUM;
	
	public PrintJob(JSONWrapper j) {
		super(j);
		this.setCreated();
		textSize=F.TEXTSIZE_MEDIUM;
	}
	
	public PrintJob() {
		this.setCreated();
	}
	
	private PrintJob setCreated() {
		// Both constructors call this, so a job built from existing JSON also gets the current
		// time under "created".
		return (PrintJob) this.put(F.CREATED, new Date());
	}
	/**
	 * A job with no expire date never expires; otherwise it is expired once that date is now or
	 * past.
	 */
	public boolean expired() {
		Date d = getDate(F.EXPIRE);
		if (d == null) return false;
		if (d.after(new Date())) return false;
		return true;
	}
	public PrintJob setExpire(Date d) {
		return (PrintJob)put(F.EXPIRE, d);
	}
	public void forEachLine(PrintHandler impressor) throws Exception {
		JSONArray jj = getJSONArray(F.LINES);
		// With no lines, returns without calling the handler.
		if (jj==null || jj.length()==0) return;
		int i=0;
		for (;i<jj.length(); i++) {
			Object o = jj.get(i);
			// A string element starting with "{" is parsed as a JSON line; any other string
			// becomes a plain text line under "s".
			if (o instanceof String) {
  			  if (o.toString().startsWith("{")) {
				o = new JSONWrapper(o.toString());
			  } else {
			    o = new JSONWrapper().put(F.STRING, (String)o);
			  }
			} else {
				o = new JSONWrapper(o);
			}
			  // Lines go to the handler in array order; an exception from the handler stops the
			  // loop and propagates.
			  impressor.printLine(new Line((JSONWrapper) o));
		}
	}
	public Line newLine() {
		Line l = new Line();
		JSONArray ll; 
		// Creates the lines array on first use, then appends the new line and returns it for
		// chaining.
		if (!this.has(F.LINES)) {
			ll = new JSONArray();
			this.put(F.LINES,ll);
		} else {
			ll = this.getJSONArray(F.LINES);
		}
		ll.put(l);
		return l;
	}
	public class Line extends JSONWrapper {
		/**
		 * These layout settings are not stored in the JSON; they only affect setString, so set
		 * them before calling it.
		 */
		private String  rightString="";
		private int	    rightWidth=0;
		private boolean nobr=false;
		public Line(JSONWrapper j) {
			super(j);
			
		}
		public Line() {
			super();
		}
		public boolean isText() {
			return this.has(F.STRING);
		}
		public boolean isCmd() {
			return this.has(F.CMD);
		}
		public boolean isImg() {
			return this.has(F.IMG);
		}
		public boolean isQR() {
			return this.has(F.QR);
		}
		public boolean isBarcode() {
			return this.has(F.BARCODE);
		}
		/**
		 * Continuation rows of wrapped text go under "s2".
		 */
		public Line setString2(Object[] ss) {
			this.put("s2",ss);
			return this;
		}
		public Line setString(String s) {
			// Width comes from the job's current text size, so a later setTextsize does not rewrap
			// this text.
			int chars  = PrintJob.this.charPerColumn();
			if (!isColumn()) {
				// Outside column mode, text is only cut to the width when no-break is set;
				// otherwise it is stored whole.
				if (isNoBreak()) {
					s = Str.left(s,chars);
				}
				this.put(F.STRING, s);
				return this;
			}
			ArrayList<String> ss = new ArrayList<String>();
			
			do {
			// Right column width is 1 plus the larger of rightWidth and rightString's length. For
			// example, 32 chars with rightWidth 8 and "12,50" gives w=9, so the left column holds
			// 23.
			int w = this.rightWidth == 0? 0 : 
				      1 + (rightWidth < rightString.length() ? rightString.length() : rightWidth);
			String s1 = Str.left(s+ Str.repl(" ", chars - w), chars-w);
			// Wraps by cutting off the left column's width and trimming the rest. A 30-character
			// text at width 23 leaves 7 characters for a second row, and rightString lands on that
			// last row. With no-break, only one row is made.
			if (s.length()>(chars - w) && !this.nobr) {
				    s   = s.substring(chars - w).trim();
			}
				else s = "";
				 
				String s2 = s.isEmpty()? rightString : "";
			    s2 = Str.right(Str.repl(" ",w) + s2, w);
				ss.add(s1 + s2);
			} while(!s.isEmpty());
			// The first row goes under "s"; the rest go under "s2" only when there is more than
			// one row.
			this.put(F.STRING,ss.get(0));
			if (ss.size()>1) {
				ss.remove(0);
				this.setString2(ss.toArray());
			}
			return this;
		}

		private boolean isColumn() {
			// Column mode depends on rightWidth alone; a rightString set without a width is
			// ignored.
			if (rightWidth!=0) return true;
			return false;
		}

		private boolean isNoBreak() {
			return nobr;
		}

		public Line setRightString(String s) {
			this.rightString=s;
			return this;
		}
		public Line setRightWidth(int i) {
			this.rightWidth=i;
			return this;
		}
		public Line setNoBreak() {
			this.nobr=true;
			return this;
		}
		public Line setComand(String cmd) {
			this.put(F.CMD, cmd);
			return this;
		}
		public Line setTextsize(int size) {
			// Changes the job-wide size, which affects this and every later setString and dashes
			// call.
			PrintJob.this.textSize=size;
			this.put(F.TEXTSIZE, size);
			return this;
		}
		public Line setLinespace(int space) {
			this.put(F.LINESPACE, space);
			return this;
		}
		public Line setOffset(int offset) {
			this.put(F.OFFSET, offset);
			return this;
		}
		public Line setAlign(String a) {
			this.put(F.ALIGN, a);
			return this;
		}
		public Line setFont(String... ff) {
			String s = "";
			for (String f : ff) {
				// Joins the names with single spaces, so ("BOLD", "MONOSPACE") gives "BOLD
				// MONOSPACE".
				s+= (s.isEmpty() ? "" : " ") + f;
			}
			this.put(F.FONT, s);
			return this;
		}
		public Line setQR(String s) {
			this.put(F.QR, s);
			return this;
		}
		public Line setBarcode(String s) {
			this.put(F.BARCODE, s);
			return this;
		}
		public Line setWidth(int i) {
			this.put(F.WIDTH, i);
			return this;
		}
		public Line setHeight(int i) {
			this.put(F.HEIGHT, i);
			return this;
		}
		public void dashes() {
			// A full-width row of dashes at the current text size.
			setString(Str.repl("-", PrintJob.this.charPerColumn()));
		}
	}
	public PrintJob addLine(Line l) {
		JSONArray jj = this.getJSONArray(F.LINES);
		// Same lazy creation as newLine, but it checks getJSONArray for null instead of calling
		// has.
		if (jj==null) {
			jj = new JSONArray();
			this.put(F.LINES, jj);
		}
		jj.put(l);
		return this;
	}

	public static interface PrintHandler {
		public void printLine(Line l) throws Exception;
	}
	public int[] charsPerLine = REDE.CHARS_PER_LINE;

	private int finalFeed  = REDE.FINALFEED;

	public PrintJob setCharsPerLine(int[] n) {
		// Entries must follow the TEXTSIZES order from X-SMALL to XX-LARGE.
		if (n.length != 6) {
			throw new RuntimeException("Chars per line must have 6 elements: X-SMALL, SMALL, MEDIUM, LARGE, X-LARGE, XX-LARGE");
		}
		this.charsPerLine = n;
		return this;
	}
	
	public int charPerColumn() {
		if (textSize==F.TEXTSIZE_XSMALL) return 	charsPerLine[0];
		if (textSize==F.TEXTSIZE_SMALL) return 		charsPerLine[1];
		if (textSize==F.TEXTSIZE_MEDIUM) return 	charsPerLine[2];
		if (textSize==F.TEXTSIZE_LARGE) return 		charsPerLine[3];
		if (textSize==F.TEXTSIZE_XLARGE) return 	charsPerLine[4];
		if (textSize==F.TEXTSIZE_XXLARGE) return 	charsPerLine[5];
		// Sizes not in TEXTSIZES fall back to the MEDIUM entry; for example, with the defaults
		// size 26 gives 24 and size 15 gives 32.
		return charsPerLine[2];
	}

	public PrintJob setFinalFeed(int finalFeed) {
		this.finalFeed=finalFeed;
		return this;
	}
	
	public void finalFeed() {
		// Values below 1 add nothing.
		if (this.finalFeed < 1)
			return;
		// Yields finalFeed empty rows in total: one under "s" plus finalFeed-1 in "s2"; the
		// default of 3 gives "" and two more. It also resets the job's text size to medium.
		Object[] ss = new Object[this.finalFeed-1];
		Arrays.fill(ss,"");
		newLine().setTextsize(F.TEXTSIZE_MEDIUM).
			      setLinespace(F.LINESPACE_DOUBLE).
			      setFont(F.FONT_MONOSPACE).
			      setString("").
			      setString2(ss);
	}
}
