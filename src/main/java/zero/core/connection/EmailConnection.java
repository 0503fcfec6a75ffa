/*
 * Sends one plain-text mail. The constructor fixes the recipient and the setters fill the subject,
 * the body and an optional sender. send reads the SMTP host and port from the global context on
 * each call, so a configuration change applies to the next send.
 */
package zero.core.connection;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import zero.core.context.GlobalContext;

/**
 * One plain-text mail, sent over SMTP to /config/connection/defaults/smtp/hostname on port
 * /config/connection/defaults/smtp/port (25 when unset).
 */
public class EmailConnection {

    private final String toAddress;
    private String subject;
    private String content;
    private String fromAddress;

    public EmailConnection(String toAddress) {
        this.toAddress = toAddress;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void send() throws MessagingException {
        final Properties properties = new Properties();
        properties.put("mail.smtp.host", GlobalContext.zget("/config/connection/defaults/smtp/hostname"));
        // The port goes in as text because Properties.getProperty returns null for values that are
        // not Strings.
        properties.put("mail.smtp.port", String.valueOf(GlobalContext.zget("/config/connection/defaults/smtp/port", 25)));
        final MimeMessage message = new MimeMessage(Session.getInstance(properties));
        if (fromAddress != null) {
            message.setFrom(new InternetAddress(fromAddress));
        }
        // InternetAddress.parse accepts a comma-separated list, so toAddress may name several
        // recipients; a malformed address throws AddressException, which is a MessagingException.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
        message.setSubject(subject);
        message.setText(content);
        // Transport.send connects to the configured host, sends and closes, and throws
        // MessagingException when the server cannot be reached or refuses the mail.
        Transport.send(message);
    }
}
