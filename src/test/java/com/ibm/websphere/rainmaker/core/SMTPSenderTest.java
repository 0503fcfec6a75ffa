/*
 * Tests mail sending against an in-process GreenMail SMTP server, with settings given as
 * GlobalContext keys. Before each test, start clears host and sender keys left by earlier tests,
 * sets the port and stores two users; stop shuts the server down afterwards. The tests cover plain
 * sends, administrator sends and staged failed-login alerts. They check results through received
 * messages and through log text captured from SMTPSender's logger.
 */
package com.ibm.websphere.rainmaker.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import zero.core.context.GlobalContext;
import zero.test.LogCapture;

public class SMTPSenderTest {

    private static final String HOST = "/config/connection/defaults/smtp/hostname";
    /**
     * dynamicPort picks a free port, and start writes that port into the config.
     */
    private final GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    private final LogCapture log = new LogCapture(SMTPSender.class.getName());

    @BeforeEach
    void start() {
        mail.start();
        // GlobalContext is shared across tests, so deleting these keys makes each test begin with
        // no SMTP host and no sender.
        for (String key : new String[] {HOST, "/storage/rainmaker/mail/sender", "/appliance/rainmaker/mail/sender",
                "/appliance/rainmaker/mail/smtp"}) {
            GlobalContext.zdelete(key);
        }
        GlobalContext.zput("/config/connection/defaults/smtp/port", (long) mail.getSmtp().getPort());
        final Map<String, Object> user = new HashMap<String, Object>();
        // The config stores numbers as Long, so the port and the user ids are given as Long too.
        user.put("id", 1L); // the config decodes numbers as Long; SMTPSender asks with an Integer
        user.put("email", "admin@example.com");
        GlobalContext.zput("/appliance/users/2", new HashMap<String, Object>(Map.of("id", 2L, "email", "other@example.com")));
        GlobalContext.zput("/appliance/users/1", user);
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    private MimeMessage[] received(int count) {
        // Waits up to 5 seconds for count messages, then returns whatever arrived, so callers
        // check the length themselves.
        mail.waitForIncomingEmail(5000, count);
        return mail.getReceivedMessages();
    }

    @Test
    void sendEmailNeedsAHostSendsFromTheSenderOrUserOneAndReportsFailure() throws Exception {
        // With no host configured, the send returns false and warning RM15007W names the
        // recipient.
        assertFalse(SMTPSender.sendEmail("to@example.com", "Hello", "body"));
        assertTrue(log.all().contains("RM15007W") && log.all().contains("to@example.com"), log.all());

        GlobalContext.zput(HOST, "localhost");
        // The first send uses the storage sender; once that key is deleted, the second falls back
        // to user 1's address.
        GlobalContext.zput("/storage/rainmaker/mail/sender", "sender@example.com");
        assertTrue(SMTPSender.sendEmail("to@example.com", "Hello", "body"));
        GlobalContext.zdelete("/storage/rainmaker/mail/sender");
        assertTrue(SMTPSender.sendEmail("to@example.com", "Again", "body"));
        final MimeMessage[] messages = received(2);
        assertEquals(2, messages.length);
        // The subject gets a bracketed, non-empty prefix before the given text, such as "[x]
        // Hello".
        assertTrue(messages[0].getSubject().matches("\\[.+\\] Hello"), messages[0].getSubject());
        assertEquals("sender@example.com", messages[0].getFrom()[0].toString());
        assertEquals("admin@example.com", messages[1].getFrom()[0].toString());
        assertTrue(log.all().contains("RM15029I: The mail to to@example.com was sent."), log.all());

        // Once the server is stopped, the next send returns false and logs RM15030W with the
        // failure.
        mail.stop();
        assertFalse(SMTPSender.sendEmail("to@example.com", "Down", "body"));
        assertTrue(log.all().contains("RM15030W: The mail to to@example.com could not be sent: "), log.all());
    }

    @Test
    void sendEmailToAdminGoesThroughTheApplianceMailServer() throws Exception {
        // With no host, the administrator mail fails with RM15007W and nothing reaches the server.
        SMTPSender.sendEmailToAdmin("admin@example.com", "Alert", "body");
        assertTrue(log.all().contains("RM15007W"), log.all());
        assertEquals(0, mail.getReceivedMessages().length);

        // The default host cannot be resolved, but the mail still arrives through the appliance
        // SMTP host. The next assertion shows the default host key is overwritten with that host.
        GlobalContext.zput(HOST, "mail.invalid");
        GlobalContext.zput("/appliance/rainmaker/mail/smtp", "localhost");
        SMTPSender.sendEmailToAdmin("ops@example.com", "Alert", "body");
        assertEquals("localhost", GlobalContext.zget(HOST));
        final MimeMessage[] messages = received(1);
        assertEquals("admin@example.com", messages[0].getFrom()[0].toString());
        assertTrue(log.all().contains("RM15031I: The administrator mail to ops@example.com was sent."), log.all());

        mail.stop();
        SMTPSender.sendEmailToAdmin("ops@example.com", "Alert", "body");
        assertTrue(log.all().contains("RM15032W: The administrator mail to ops@example.com could not be sent"), log.all());
    }

    /**
     * Uses reflection to move the private static start time of the failed-login window. A negative
     * millisAgo puts it ahead of now; for example, -1000 puts it one second ahead.
     */
    private static void failedLoginWindowStarted(long millisAgo) throws Exception {
        final Field baseTime = SMTPMessageForFailedLoginService.class.getDeclaredField("baseTime");
        baseTime.setAccessible(true);
        baseTime.setLong(null, System.currentTimeMillis() - millisAgo);
    }

    private static void failLogins(int count) {
        for (int i = 0; i < count; i++) {
            SMTPMessageForFailedLoginService.emailToAdminUser("bob", "bad password");
        }
    }

    @Test
    void failedLoginMailIsSentPerWindowAndStage() throws Exception {
        GlobalContext.zput(HOST, "localhost");
        GlobalContext.zput("/appliance/rainmaker/mail/smtp", "localhost");
        GlobalContext.zput("/appliance/rainmaker/mail/sender", "ops@example.com");
        // The windows fed here double at each stage: 61, 121, 241 and 481 seconds, for 10, 22, 30
        // and 40 failures.
        failedLoginWindowStarted(-1000); // a window just begun, failures from earlier tests gone
        failLogins(1);
        failedLoginWindowStarted(61_000);
        failLogins(1); // one failure when the window passes: no mail, stage back to 0
        failLogins(9);
        failedLoginWindowStarted(61_000);
        failLogins(1); // the tenth, a minute on
        MimeMessage[] messages = received(1);
        assertEquals(1, messages.length);
        // The alert goes to the appliance sender address, not to a user's address.
        assertEquals("ops@example.com", messages[0].getAllRecipients()[0].toString());
        assertTrue(messages[0].getContent().toString().contains(
                "Total 10 failed login attempts in last 1 minutes, last attempted user was bob"),
                messages[0].getContent().toString());

        // stage 1: twenty failures over two minutes
        failLogins(20);
        failedLoginWindowStarted(61_000);
        // Only 61 seconds into the two-minute stage, so no second mail goes out yet.
        failLogins(1);
        assertEquals(1, mail.getReceivedMessages().length);
        failedLoginWindowStarted(121_000);
        // Once the storage sender is set, it becomes the recipient instead of the appliance one.
        GlobalContext.zput("/storage/rainmaker/mail/sender", "storage@example.com");
        failLogins(1);
        messages = received(2);
        assertEquals(2, messages.length);
        assertEquals("storage@example.com", messages[1].getAllRecipients()[0].toString());
        assertTrue(messages[1].getContent().toString().contains("Total 22 failed login attempts in last 2 minutes"));

        // no sender: nothing sent, but the stage still moves on (stage 3 needs forty)
        GlobalContext.zdelete("/storage/rainmaker/mail/sender");
        GlobalContext.zdelete("/appliance/rainmaker/mail/sender");
        failLogins(29);
        failedLoginWindowStarted(241_000);
        failLogins(1);
        GlobalContext.zput("/appliance/rainmaker/mail/sender", "ops@example.com");
        failLogins(39);
        failedLoginWindowStarted(481_000);
        failLogins(1);
        // Three mails in all, because the stage run with no sender sent none.
        assertEquals(3, received(3).length);
    }
}
