/*
 * Sends mail through GMailSend to two local GreenMail SMTP servers, on ports 587 and 2525, and
 * reads back what arrived. The port argument picks the server, and an empty port or none goes to
 * 587. The tests cover plain text, HTML, attachments, multipart bodies built from Part arrays, the
 * main method and a failed login. The last test builds HTML with EMailStringBuffer, sends its
 * images as related parts and then inlines them. Both servers are started anew for each test, so
 * mailboxes start empty.
 */
package telnovo.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import telnovo.util.Datetime;
import telnovo.util.EMailStringBuffer;

// GreenMail on 127.0.0.1 stands in for smtp.gmail.com (stubs/hosts points the name here)
class GMailSendTest {
	GreenMail smtp, smtp2525;

	@BeforeEach
	void start() {
		smtp = new GreenMail(new ServerSetup(587, "127.0.0.1", "smtp"));
		smtp2525 = new GreenMail(new ServerSetup(2525, "127.0.0.1", "smtp"));
		for (GreenMail g : new GreenMail[] { smtp, smtp2525 }) {
			// Both servers know the same login, so the same credentials work on either port.
			g.setUser("loja@mail.example", "loja", "senha");
			g.start();
		}
	}

	@AfterEach
	void stop() {
		smtp.stop();
		smtp2525.stop();
	}

	private MimeMessage only() {
		return only(smtp);
	}

	/**
	 * Waits up to five seconds for a message, then checks that exactly one arrived.
	 */
	private static MimeMessage only(GreenMail g) {
		assertTrue(g.waitForIncomingEmail(5000, 1));
		MimeMessage[] mm = g.getReceivedMessages();
		assertEquals(1, mm.length);
		return mm[0];
	}

	@Test
	void textHtmlAndDefaults() throws Exception {
		// The arguments are login, password, from, to, body, subject, port, body type, attachments
		// and a last argument left null; port 2525 sends to the second server.
		GMailSend.sendEMailSMTP("loja", "senha", "vendas@loja.example", "cliente@mail.example", "Olá, ação", "Pedido 1", "2525", GMailSend.TEXT, null, null);
		MimeMessage m = only(smtp2525);
		assertEquals("Pedido 1", m.getSubject());
		assertEquals("vendas@loja.example", m.getFrom()[0].toString());
		assertEquals("cliente@mail.example", m.getRecipients(Message.RecipientType.TO)[0].toString());
		// Text bodies go out as UTF-8, so accented text comes back unchanged.
		assertEquals("text/plain; charset=utf-8", m.getContentType());
		assertEquals("Olá, ação", m.getContent());

		// The shorter form has no port and no attachments; with no port the mail goes to 587.
		GMailSend.sendEMailSMTP("loja", "senha", "", "a@mail.example, b@mail.example", "<p>oi</p>", "HTML", GMailSend.HTML, null);
		// The comma-separated To is split into two addresses, and waiting for two messages
		// confirms that both were reached.
		assertTrue(smtp.waitForIncomingEmail(5000, 2), "on port 587, one copy for each recipient");
		m = smtp.getReceivedMessages()[0];
		assertEquals("loja", m.getFrom()[0].toString(), "an empty from: the username sends");
		assertEquals("text/html; charset=utf-8", m.getContentType());
		assertEquals("<p>oi</p>", m.getContent());
	}

	@Test
	void attachments() throws Exception {
		// A zero byte and 0xff check that binary content is not altered on the way.
		byte[] pdf = { '%', 'P', 'D', 'F', 0, (byte) 0xff };
		// With no body and no body type, the message holds just the two attachments, each with its
		// file name and type.
		GMailSend.sendEMailSMTP("loja", "senha", "loja@mail.example", "c@mail.example", null, "Anexos", "", null,
				new GMailSend.Part[] { new GMailSend.Part("nota.txt", "texto da nota", "text/plain"), new GMailSend.Part("nota.pdf", pdf, "application/pdf") }, null);
		MimeMultipart mp = (MimeMultipart) only().getContent();
		assertEquals(2, mp.getCount());
		assertEquals("nota.txt", mp.getBodyPart(0).getFileName());
		assertEquals("texto da nota", mp.getBodyPart(0).getContent());
		assertEquals("nota.pdf", mp.getBodyPart(1).getFileName());
		assertTrue(mp.getBodyPart(1).getContentType().startsWith("application/pdf"));
		assertArrayEquals(pdf, mp.getBodyPart(1).getInputStream().readAllBytes());

		// Clears the mailboxes so that only() sees just the next message.
		smtp.purgeEmailFromAllMailboxes();
		GMailSend.sendEMailSMTP("loja", "senha", "loja@mail.example", "c@mail.example", "<p>segue a nota</p>", "Com texto", "", GMailSend.HTML,
				new GMailSend.Part[] { new GMailSend.Part("nota.pdf", pdf, "application/pdf") }, null);
		mp = (MimeMultipart) only().getContent();
		// The body comes first, as its own part, in the type given.
		assertEquals(2, mp.getCount(), "the body text and the attachment");
		assertEquals("<p>segue a nota</p>", mp.getBodyPart(0).getContent());
		assertTrue(mp.getBodyPart(0).getContentType().startsWith("text/html"));
	}

	@Test
	void multipartAndWrongCredentials() throws Exception {
		// A single part with no file name and the short type html becomes the whole body, not a
		// multipart.
		GMailSend.sendMultipartEMailSMTP("loja", "senha", "", "c@mail.example", "Um", new GMailSend.Part[] { new GMailSend.Part(null, "<b>só</b>", "html") }, null);
		MimeMessage m = only();
		assertEquals("loja", m.getFrom()[0].toString());
		assertEquals("text/html; charset=utf-8", m.getContentType());
		assertEquals("<b>só</b>", m.getContent());

		smtp.purgeEmailFromAllMailboxes();
		// With two parts the message is multipart: a part with no name is inline text, and a named
		// one carries its file name.
		GMailSend.sendMultipartEMailSMTP("loja", "senha", "x@mail.example", "c@mail.example", "Dois",
				new GMailSend.Part[] { new GMailSend.Part(null, "um", "text/plain"), new GMailSend.Part("b.html", "<i>dois</i>", "text/html") }, null);
		MimeMultipart mp = (MimeMultipart) only().getContent();
		assertEquals(2, mp.getCount());
		assertEquals("um", mp.getBodyPart(0).getContent());
		assertEquals("b.html", mp.getBodyPart(1).getFileName());
		assertEquals("<i>dois</i>", mp.getBodyPart(1).getContent());

		smtp.purgeEmailFromAllMailboxes();
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		GMailSend.sendMultipartEMailSMTP("loja", "senha", "x@mail.example", "c@mail.example", "Tres",
				new GMailSend.Part[] { new GMailSend.Part(null, "um", "text/plain"), new GMailSend.Part("a.png", png, "image/png") }, null);
		mp = (MimeMultipart) only().getContent();
		// A part built from a byte array keeps its bytes exactly.
		assertArrayEquals(png, mp.getBodyPart(1).getInputStream().readAllBytes(), "a part made of bytes");

		smtp.purgeEmailFromAllMailboxes();
		GMailSend.sendMultipartEMailSMTP("loja", "senha", "", "c@mail.example", "Quatro", new GMailSend.Part[] { new GMailSend.Part(null, "<b>só</b>", "text/html") }, null);
		assertEquals("text/html; charset=utf-8", only().getContentType(), "a full MIME type");
		smtp.purgeEmailFromAllMailboxes();
		GMailSend.sendMultipartEMailSMTP("loja", "senha", "", "c@mail.example", "Cinco", new GMailSend.Part[0], null);
		assertEquals("Cinco", only().getSubject(), "no parts: no body");

		// The server refuses the wrong password, and the AuthenticationFailedException reaches the
		// caller.
		assertThrows(AuthenticationFailedException.class,
				() -> GMailSend.sendEMailSMTP("loja", "errada", "", "c@mail.example", "x", "x", GMailSend.TEXT, null));
	}

	@Test
	void mainSendsItsTestMail() throws Exception {
		// System.out is swapped to capture what main prints, and is restored in finally even if
		// main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// main takes login, password, from, to and port, here the 2525 server.
			GMailSend.main(new String[] { "loja", "senha", "noreply@loja.example", "dono@mail.example", "2525" });
		} finally {
			System.setOut(old);
		}
		MimeMessage m = only(smtp2525);
		// main's mail has a subject starting with xxxx and a body containing Teste.
		assertTrue(m.getSubject().startsWith("xxxx "));
		assertEquals("dono@mail.example", m.getRecipients(Message.RecipientType.TO)[0].toString());
		assertTrue(((String) m.getContent()).contains("Teste"));
		assertTrue(out.toString().endsWith("Done\n"));
		assertTrue(out.toString().contains("AUTH"), "the session's debug goes to System.out");
	}

	@Test
	void eMailStringBufferImages() throws Exception {
		// Recife's zone applies to the date written below; the zone is cleared right after the
		// table.
		Datetime.setThreadTimezone(java.util.TimeZone.getTimeZone("America/Recife"));
		EMailStringBuffer sb = new EMailStringBuffer();
		sb.table("border=1").tr().td().money(1234.5)._td().td().ddmmmyyyy(Datetime.toDate(2024, 3, 5))._td()._tr()._table();
		// money writes R$ with a decimal comma and no thousands separator, so 1234.5 becomes
		// R$1234,50.
		assertEquals("\n<table border=1><tr><td>R$1234,50</td><td>05-Mar-2024</td></tr>\n\n</table>\n", sb.toString());
		Datetime.setThreadTimezone(null);

		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		sb = new EMailStringBuffer();
		// Each image gets a cid name, imgXYZ followed by its index (0 and 1 here); width and
		// height are written only when not null.
		sb.imgPNG(10, 20, png);
		sb.imgPNG(null, null, new byte[] { 1 });
		assertTrue(sb.hasImages());
		{ // the images as body parts of a related multipart, through the same server
			MimeMultipart related = new MimeMultipart("related");
			MimeBodyPart html = new MimeBodyPart();
			html.setText(sb.toString(), "utf-8", "html");
			related.addBodyPart(html);
			// getImgsAsBodyParts yields one part per image, in order, each with its Content-ID.
			for (javax.mail.BodyPart p : sb.getImgsAsBodyParts())
				related.addBodyPart(p);
			Properties props = new Properties();
			props.put("mail.smtp.host", "127.0.0.1");
			props.put("mail.smtp.port", "2525");
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom("loja@mail.example");
			msg.setRecipients(Message.RecipientType.TO, "c@mail.example");
			msg.setSubject("imagens");
			msg.setSentDate(new Date());
			msg.setContent(related);
			// The mail goes through plain JavaMail to the 2525 server, so the parts are checked as
			// a mail client receives them.
			Transport.send(msg, "loja", "senha");
			MimeMultipart got = (MimeMultipart) only(smtp2525).getContent();
			assertEquals(3, got.getCount());
			// The HTML refers to the first image by its cid, and the second image's part carries
			// the matching Content-ID.
			assertTrue(((String) got.getBodyPart(0).getContent()).contains("src='cid:imgXYZ0'"));
			assertArrayEquals(new String[] { "<imgXYZ1>" }, got.getBodyPart(2).getHeader("Content-ID"));
			assertArrayEquals(png, got.getBodyPart(1).getInputStream().readAllBytes());
		}

		// inlineImages swaps each cid reference for a data URI holding the Base64 image and
		// empties the image list, so the HTML alone carries the images.
		sb.inlineImages();
		assertFalse(sb.hasImages());
		assertEquals("\n<img  width=10 height=20 src='data:image/png;base64,iVBORw=='>\n\n<img  src='data:image/png;base64,AQ=='>\n", sb.toString());
	}
}
