/*
 * Builds MIME messages with the JavaMail API and sends them over SMTP to the Gmail host, using
 * STARTTLS and authentication. Callers describe body pieces or attachments as Part objects, each
 * carrying either a text string or a byte array plus a content type. Both senders follow the same
 * order: fill the Session properties, set sender, recipients and subject, build the body,
 * optionally attach a debug stream, then connect the Transport, send and close.
 */
package telnovo.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import telnovo.util.Datetime;

public class GMailSend {

    /**
     * Holds one body piece. The text constructor leaves bytes null and the byte constructor leaves
     * text null, and the senders choose the encoding path by testing whether getText() is null.
     */
    public static class Part {
        private String filename;
        private String text;
        private String contentType;
        private byte[] bytes;

        public Part(String filename, String text, String contentType) {
            this.filename = filename;
            this.text = text;
            this.contentType = contentType;
        }

        public Part(String filename, byte[] bytes, String contentType) {
            this.filename = filename;
            this.bytes = bytes;
            this.contentType = contentType;
        }

        public String getFilename() {
            return filename;
        }

        public String getText() {
            return text;
        }

        public String getContentType() {
            return contentType;
        }

        public byte[] getBytes() {
            return bytes;
        }

        /**
         * Needs a Part made with the byte constructor, since a null array cannot back the
         * ByteArrayInputStream; the IOException comes from ByteArrayDataSource reading that
         * stream.
         */
        public DataHandler getBytesDataHandler() throws IOException {
            InputStream is = new ByteArrayInputStream(bytes);
            DataSource ds = new ByteArrayDataSource(is, contentType);
            return new DataHandler(ds);
        }

    }

    public static void main(String[] args) throws Exception {
        String username = "sender@mail.example";
        String password = "PASSWORD";
        String from = "noreply@shop.example";
        String to = "recipient@mail.example";
        String subject = "xxxx " + Datetime.nowYYYY_MM_DD_HH_MM_SS_SSS();
        String msg = "Dear Mail Crawler,\n\n Teste \n\n " + subject;
        String port = PORT;
        // Once any argument is given, all five are read in the order username, password, from, to,
        // port, so fewer than five entries raise ArrayIndexOutOfBoundsException.
        if (args.length > 0) {
            username = args[0];
            password = args[1];
            from = args[2];
            to = args[3];
            port = args[4];
        }

        sendEMailSMTP(username, password, from, to, msg, subject, port, HTML, null, System.out);
        System.out.println("Done");
    }

    /**
     * Values for the tipo parameter, compared with equals, so case must match.
     */
    public static final String HTML = "html";
    public static final String TEXT = "text";
    private static final String PORT = "587";

    public static void sendEMailSMTP(String username, String password, String from, String to, String text, String subject, String tipo, PrintStream debugOut) throws MessagingException, AddressException, IOException {
        sendEMailSMTP(username, password, from, to, text, subject, PORT, tipo, null, debugOut);
    }

    public static void sendEMailSMTP(String username, String password, String from, String to, String text, String subject, String port, String tipo, GMailSend.Part[] attaches, PrintStream debugOut) throws MessagingException, AddressException, IOException {

        // A null or empty port falls back to 587.
        if (port == null || port.isEmpty()) {
            port = PORT;
        }

        Properties props = new Properties();

        // mail.smtp.starttls.enable lets the SMTP transport upgrade the plain connection to TLS,
        // and mail.smtp.auth makes it log in before sending.
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.host", "smtp.gmail.com");
        props.put("mail.smtp.user", username);
        props.put("mail.smtp.password", password);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", "true");


        Session session = Session.getInstance(props, new GMailAuthenticator(username, password));

        MimeMessage message = new MimeMessage(session);
        // An empty from falls back to the username; from must not be null, because isEmpty is
        // called on it.
        message.setFrom(new InternetAddress(from.isEmpty() ? username : from));
        // InternetAddress.parse accepts a comma-separated list, so one string can name several
        // recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject);

        // Any attachment array, even an empty one, makes the body multipart: the text comes first
        // when present, with subtype html only when tipo equals HTML and plain otherwise, then one
        // body part per Part in array order.
        if (attaches != null) {
            MimeMultipart multipart = new MimeMultipart();
            if (text != null) {
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(text, "utf-8", HTML.equals(tipo) ? "html" : "plain");
                multipart.addBodyPart(textPart);
            }
            for (GMailSend.Part part : attaches) {
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setFileName(part.getFilename());
                // Text parts are stored under their own content type; byte parts go through a
                // DataHandler so the bytes travel as binary data of that type.
                if (part.getText() != null) {
                    messageBodyPart.setContent(part.getText(), part.getContentType());
                } else {
                    messageBodyPart.setDataHandler(part.getBytesDataHandler());
                }
                multipart.addBodyPart(messageBodyPart);
            }
            message.setContent(multipart);
        } else {
            // Without attachments the message is a single UTF-8 body, and only the TEXT and HTML
            // values of tipo set it.
            if (TEXT.equals(tipo)) {
                message.setText(text, "utf-8");
            } else if (HTML.equals(tipo)) {
                message.setText(text, "utf-8", "html");
            }
        }
        
        // A null debugOut keeps session debugging off; otherwise the protocol trace goes to that
        // stream.
        if (debugOut != null) {
            session.setDebug(true);
            session.setDebugOut(debugOut);
        }

        Transport transport = session.getTransport("smtp");

        transport.connect();
        transport.sendMessage(message, message.getAllRecipients());
        transport.close();
    }

    /**
     * Unlike sendEMailSMTP, every body piece comes from parts and the port is always 587.
     */
    public static void sendMultipartEMailSMTP(String username, String password, String from, String to, String subject, Part[] parts, PrintStream debugOut) throws AddressException, MessagingException {
        if (from.isEmpty()) {
            from = username;
        }

        Properties props = new Properties();

        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.host", "smtp.gmail.com");
        props.put("mail.smtp.user", username);
        props.put("mail.smtp.password", password);
        props.put("mail.smtp.port", PORT);
        props.put("mail.smtp.auth", "true");

        Session session = Session.getInstance(props, new GMailAuthenticator(username, password));

        MimeMessage m = new MimeMessage(session);
        m.setFrom(new InternetAddress(from));
        m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));

        m.setSubject(subject);

        // One HTML text part gives a single-body message; one byte part, or a text part plus a
        // byte part, gives a multipart message.
        boolean isMultipart = parts != null && (parts.length > 1 || parts.length == 1 && parts[0].getText() == null);

        if (isMultipart) {
            MimeMultipart multipart = new MimeMultipart();
            for (Part part : parts) {
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                // Unlike the other sender, the file name is set only when one was given.
                if (part.getFilename() != null) {
                    messageBodyPart.setFileName(part.getFilename());
                }
                if (part.getText() != null) {
                    messageBodyPart.setContent(part.getText(), part.getContentType());
                } else {
                    messageBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(part.getBytes(), part.getContentType())));
                }
                multipart.addBodyPart(messageBodyPart);
            }

            m.setContent(multipart);
        } else if (parts == null || parts.length == 0) {
            m.setText("", "utf-8");
        } else {
            String contentType = parts[0].getContentType(); // "html" or "text/html": the subtype
            // The single part always has text here, because a lone byte part was routed to the
            // multipart branch; text/plain, for example, yields subtype plain.
            m.setText(parts[0].getText(), "utf-8", contentType.substring(contentType.indexOf('/') + 1));
        }

        if (debugOut != null) {
            session.setDebug(true);
            session.setDebugOut(debugOut);
        }

        Transport transport = session.getTransport("smtp");

        transport.connect();

        Address[] allrecipients = m.getAllRecipients();
        transport.sendMessage(m, allrecipients);
        transport.close();
    }
}
