/*
 * Builds an HTML e-mail body in a StringBuffer through chainable calls that write tags, numbers,
 * money and dates, and keeps a subject string separately. PNG images are written as
 * src='cid:imgXYZn' placeholders and stored in imgs at index n. The caller then either sends them
 * as MIME parts with getImgsAsBodyParts, whose Content-IDs match those placeholders, or calls
 * inlineImages to replace each placeholder with a base64 data URI. inlineImages empties imgs, so
 * afterward hasImages is false and getImgsAsBodyParts returns an empty array.
 */
package telnovo.util;

import java.util.ArrayList;
import java.util.Date;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

public class EMailStringBuffer {
	StringBuffer sb = new StringBuffer();

	public String getSubject() {
		return subject;
	}

	String subject = "";

	public EMailStringBuffer append(Object s) {
		// A null value writes nothing rather than the text "null".
		if (s==null) {
			return this;
		}
		sb.append(s.toString());
		return this;
	}

	public EMailStringBuffer append(int i) {
		sb.append(i);
		return this;
	}

	public EMailStringBuffer append(double d) {
		String s = d + "";

		// Drops a trailing ".0": 5.0 prints "5" and 2.5 stays "2.5". 1.0E7 keeps its exponent form
		// because it does not end in ".0".
		if (s.endsWith(".0")) {
			s = s.substring(0,s.length()-2);
		}
		return append(s);
	}

	public EMailStringBuffer appendEmptyIf0(double n) {
		// Zero, including -0.0, writes nothing at all.
		if (n!=0) {
			append(n);
		}
		return this;
	}


	/**
	 * String vazia
	 * @return
	 */
	public EMailStringBuffer append() {
		return append("");
	}

	/**
	 * Salta uma linha
	 * @return
	 */
	public EMailStringBuffer nl() {
		sb.append('\n');
		return this;
	}

	public EMailStringBuffer br() {
		sb.append("\n<br>");
		return this;
	}

	public EMailStringBuffer hr() {
		sb.append("\n<hr>");
		return this;
	}

	public EMailStringBuffer center() {
		sb.append("\n<center>");
		return this;
	}

	public EMailStringBuffer _center() {
		sb.append("</center>\n");
		return this;
	}

	public EMailStringBuffer h1() {
		sb.append("\n<h1>");
		return this;
	}

	public EMailStringBuffer _h1() {
		sb.append("</h1>\n");
		return this;
	}

	public EMailStringBuffer h2() {
		sb.append("\n<h2>");
		return this;
	}

	public EMailStringBuffer _h2() {
		sb.append("</h2>\n");
		return this;
	}

	public EMailStringBuffer h3() {
		sb.append("\n<h3>");
		return this;
	}

	public EMailStringBuffer _h3() {
		sb.append("</h3>\n");
		return this;
	}

	public EMailStringBuffer appendSubject(String s) {
		subject += s;
		return this;
	}

	public String toString() {
		return sb.toString();
	}

	public EMailStringBuffer table(String...ss) {
		return append("\n").tagPar("table", ss);
	}

	public EMailStringBuffer tr(String...ss) {
		return tagPar("tr", ss);
	}

	public EMailStringBuffer td(String...ss) {
		return tagPar("td", ss);
	}

	public EMailStringBuffer th(String...ss) {
		return tagPar("th", ss);
	}

	public EMailStringBuffer thead(String...ss) {
		return tagPar("thead",ss);
	}

	public EMailStringBuffer div(String...ss) {
		return tagPar("div", ss);
	}

	private EMailStringBuffer tagPar(String tag, String[] ss) {
		append("<" + tag);
		for (String s: ss) {
			// Each string goes raw inside the opening tag after a space. For example,
			// td("align=right", "width=10") gives <td align=right width=10>.
			append(" ").append(s);
		}
		append(">");
		return this;
	}

	public EMailStringBuffer _div() {
		append("</div>");
		return this;
	}

	public EMailStringBuffer _table() {
		append("\n</table>\n");
		return this;
	}

	public EMailStringBuffer _tr() {
		append("</tr>\n");
		return this;
	}

	public EMailStringBuffer _td() {
		append("</td>");
		return this;
	}


	public EMailStringBuffer _thead() {
		append("</thead>");
		return this;
	}

	public EMailStringBuffer _th() {
		append("</th>");
		return this;
	}

	public EMailStringBuffer money(double n) {
		append(Str.money("R$", n));
		return this;
	}

	public EMailStringBuffer moneyEmptyIf0(double n) {
		if (n!=0) {
			append(Str.money("R$", n));
		}
		return this;
	}

	public EMailStringBuffer b() {
		append("<b>");
		return this;
	}

	public EMailStringBuffer _b() {
		append("</b>");
		return this;
	}

	public EMailStringBuffer nobr() {
		append("<nobr>");
		return this;
	}

	public EMailStringBuffer i() {
		append("<i>");
		return this;
	}

	public EMailStringBuffer _i() {
		append("</i>");
		return this;
	}

	public EMailStringBuffer redB() {
		red().b();
		return this;
	}

	public EMailStringBuffer red() {
		append("<font color=red>");
		return this;
	}

	public EMailStringBuffer blue() {
		append("<font color=blue>");
		return this;
	}

	public EMailStringBuffer _blue() {
		return _font();
	}

	public EMailStringBuffer _font() {
		append("</font>");
		return this;
	}

	public EMailStringBuffer _redB() {
		return _fontB();
	}

	public EMailStringBuffer _fontB() {
		// Closes b before font, the reverse of redB's opening order.
		append("</b></font>");
		return this;
	}

	public EMailStringBuffer doubleEmptyIf0(double n) {
		append(Str.doubleEmptyIf0(n));
		return this;
	}



	public EMailStringBuffer ddmmmyyyy(Date d) {
		return append(Datetime.toStr_DD_MMM_YYYY(d));
	}

	public EMailStringBuffer small() {
		append("<small>");
		return this;
	}

	public EMailStringBuffer _small() {
		append("</small>");
		return this;
	}

	public EMailStringBuffer sp() {
		append(" ");
		return this;
	}

	public EMailStringBuffer nbsp() {
		append("&nbsp;");
		return this;
	}



	public void css(String s) {
		append("\n<style type=\"text/css\">\n");
		append(s);
		append("\n</style>\n");
	}

	/**
	 * Position n in this list matches the placeholder cid:imgXYZn in the body.
	 */
	public ArrayList<byte[]> imgs = new ArrayList<byte[]>();


	public void imgPNG(Object w, Object h, byte[] imgPNG) {
		if (imgPNG==null) {
			// For null data, visible text is written instead of an img tag, and imgs does not
			// grow.
			append("*** Sem dados para imagem ***");
			return;
		}
		append("\n<img ");
		if (w!=null) {
			append(" width=").append(w);
		}
		if (h!=null) {
			append(" height=").append(h);
		}
		append(" src='");
		imgs.add(imgPNG);
		// The image is added first, so size-1 is its own index; the first image gets cid:imgXYZ0.
		append("cid:imgXYZ"+(imgs.size()-1));
		append("'>\n");
	}

	public void img(Object w, Object h, String url) {
		append("\n<img ");
		if (w!=null) {
			append(" width=").append(w);
		}
		if (h!=null) {
			append(" height=").append(h);
		}
		append(" src='");
		append(url);
		append("'>\n");
	}

	public void inlineImages() {
		for (int i =0;i<imgs.size();i++) {
			byte[] bytes = imgs.get(i);

			String cid = "cid:imgXYZ"+i;

			// Only the first occurrence of each placeholder is replaced.
			int pos = sb.indexOf(cid);
			if (pos!=-1) {
				// encontrou o img para substituir o cid por conteudo
				sb.delete(pos, pos+cid.length());
				// The deleted placeholder sat inside the quoted src, so the data URI takes its
				// exact place within src='...'.
				sb.insert(pos, "data:image/png;base64,"+ FileUtil.toBase64(bytes));
			}
		}
		// After this, the body holds no cid references, so the images must not also be sent as
		// parts.
		imgs.clear();
	}

	public boolean hasImages() {
		if (imgs.size()>0) {
			return true;
		}
		return false;
	}

	public BodyPart[] getImgsAsBodyParts() throws MessagingException {
		BodyPart[] result = new BodyPart[imgs.size()];
		for (int i=0;i<imgs.size();i++) {
			String cid = "imgXYZ"+i;
			byte[] bytes = imgs.get(i);

			MimeBodyPart p = new MimeBodyPart();

			// The body refers to cid:imgXYZn without brackets, and the part's Content-ID carries
			// the same name inside angle brackets; the next line writes the same header again.
			p.setContentID("<"+cid+">");
			p.setHeader("Content-ID","<"+cid+">");
			ByteArrayDataSource dataSource = new ByteArrayDataSource(bytes, "image/png");
			p.setDataHandler(new DataHandler(dataSource));

			result[i] = p;
		}
		return result;
	}
}
