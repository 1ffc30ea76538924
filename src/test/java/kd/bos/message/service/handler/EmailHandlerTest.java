/*
 * Checks EmailHandler.sendEmail against a GreenMail SMTP server on a free port of 127.0.0.1. The
 * server lives for the whole class. Each test clears the mailboxes, re-creates the mailbox user,
 * registers its own email channel through channel() and reads only the description of the result.
 * tearDown removes the channel so no test sees another's. Cases cover a full mail with Cc, Bcc and
 * attachments, the refusals before sending, a runtime sender with a text body, and SMTP failures
 * returned as results, including config overrides of SMTP properties.
 */
package kd.bos.message.service.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.message.api.EmailInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;

public class EmailHandlerTest {

    /**
     * The description sendEmail returns when a mail went out.
     */
    private static final String OK = "success";

    private static GreenMail greenMail;

    private static String port;

    @BeforeClass
    public static void startServer() {
        // Port 0 asks for any free port, read back into port so channels can point at it.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        greenMail.start();
        port = String.valueOf(greenMail.getSmtp().getPort());
    }

    @AfterClass
    public static void stopServer() {
        greenMail.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Every test purges the shared server first, so mail counts in each test start from zero.
        greenMail.purgeEmailFromAllMailboxes();
        greenMail.setUser("sender@mail.test", "mailer", "s3cret");
    }

    @After
    public void tearDown() {
        // Leaves no email channel cached, so stopsWithoutChannelOrReceiver meets an empty cache
        // whatever ran before it.
        MsgServiceCache.putMsgChannel("email", null);
    }

    /**
     * The password is stored as a fixed prefix plus Base64 of the plain text. auth true makes the
     * send log in as mailer, so the plain text decides whether GreenMail accepts it. config
     * carries per-test JSON, or null.
     */
    private static MsgChannelInfo channel(String smtpPort, String password, String config) {
        MsgChannelInfo c = new MsgChannelInfo();
        c.setSmtphost("127.0.0.1");
        c.setSmtpport(smtpPort);
        c.setUsername("mailer");
        c.setPassword("d@f*g:" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
        c.setFromaccount("sender@mail.test");
        c.setFromusername("Channel Sender");
        c.setMobileappconfig("{\"auth\": true}");
        c.setConfig(config);
        MsgServiceCache.putMsgChannel("email", c);
        return c;
    }

    private static EmailInfo mail(String... receivers) {
        EmailInfo info = new EmailInfo();
        info.setReceiver(Arrays.asList(receivers));
        info.setTitle("Monthly report");
        info.setContent("<p>See the <b>attached</b> files.</p>");
        return info;
    }

    private static Object send(EmailInfo info) {
        return EmailHandler.sendEmail(info).get("description");
    }

    /**
     * Binds a free local port and closes it on return, leaving a port number with nothing
     * listening, so a send to it fails at connect.
     */
    private static String deadPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return String.valueOf(s.getLocalPort());
        }
    }

    @Test
    public void sendsFullMailThroughChannel() throws Exception {
        channel(port, "s3cret", null);
        EmailInfo info = mail("a@mail.test", "", "b@mail.test", "a@mail.test");
        info.setCopyReceiver(Collections.singletonList("c@mail.test"));
        info.setSecretReceiver(Collections.singletonList("d@mail.test"));
        byte[] pdf = {1, 2, 3, 0, (byte) 255};
        byte[] csv = "x;y;1;2".getBytes(StandardCharsets.UTF_8);
        info.setAttachments(Arrays.asList(pdf, csv));
        info.setAttachmentNames(Arrays.asList("报告.pdf", "data.csv"));

        assertEquals(OK, send(info));

        MimeMessage[] got = greenMail.getReceivedMessages();
        // one copy per distinct receiver: a, b, cc and bcc
        assertEquals(4, got.length);
        MimeMessage m = got[0];
        assertEquals("[a@mail.test, b@mail.test]", Arrays.toString(m.getRecipients(Message.RecipientType.TO)));
        assertEquals("[c@mail.test]", Arrays.toString(m.getRecipients(Message.RecipientType.CC)));
        // The Bcc receiver gets a copy but is not written into the headers.
        assertEquals(null, m.getRecipients(Message.RecipientType.BCC));
        assertEquals("Monthly report", m.getSubject());
        InternetAddress from = (InternetAddress) m.getFrom()[0];
        assertEquals("sender@mail.test", from.getAddress());
        assertEquals("Channel Sender", from.getPersonal());
        MimeMultipart parts = (MimeMultipart) m.getContent();
        // One HTML body part comes first, followed by one part per attachment in list order.
        assertEquals(3, parts.getCount());
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        assertEquals(info.getContent(), parts.getBodyPart(0).getContent());
        // The non-ASCII file name comes back MIME-encoded, so it is decoded before comparing.
        assertEquals("报告.pdf", MimeUtility.decodeText(parts.getBodyPart(1).getFileName()));
        assertArrayEquals(pdf, parts.getBodyPart(1).getInputStream().readAllBytes());
        assertEquals("data.csv", MimeUtility.decodeText(parts.getBodyPart(2).getFileName()));
        assertArrayEquals(csv, parts.getBodyPart(2).getInputStream().readAllBytes());
    }

    @Test
    public void stopsWithoutChannelOrReceiver() {
        // With no channel cached, the not-configured text is returned before receivers are looked
        // at.
        assertEquals("未配置消息服务，无法发送邮件/短信。", send(mail("a@mail.test")));

        channel(port, "s3cret", null);
        // Receivers that are all blank count as none, and nothing reaches GreenMail.
        assertEquals("email receiver is null and stop send email", send(mail("", " ")));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void runtimeSenderTextBodyAndUnmatchedAttachments() throws Exception {
        // dynamicModifyConfig true lets fromAccount and fromUserName in the params replace the
        // channel's sender, as the From checks show.
        channel(port, "s3cret", "{\"dynamicModifyConfig\": true}");
        EmailInfo info = mail("a@mail.test");
        // TEXT selects a text/plain body instead of HTML.
        info.setContentMimeType("TEXT");
        info.setContent("plain words");
        // Two attachments but only one name: the counts differ, and the mail carries only the body
        // part.
        info.setAttachments(Arrays.asList(new byte[] {1}, new byte[] {2}));
        info.setAttachmentNames(Collections.singletonList("only-one.bin"));
        Map<String, Object> params = new HashMap<>();
        params.put("fromAccount", "runtime@mail.test");
        params.put("fromUserName", "Runtime Sender");
        info.setParams(params);

        assertEquals(OK, send(info));

        MimeMessage m = greenMail.getReceivedMessages()[0];
        InternetAddress from = (InternetAddress) m.getFrom()[0];
        assertEquals("runtime@mail.test", from.getAddress());
        assertEquals("Runtime Sender", from.getPersonal());
        MimeMultipart parts = (MimeMultipart) m.getContent();
        assertEquals(1, parts.getCount());
        assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
        assertEquals("plain words", parts.getBodyPart(0).getContent());
    }

    @Test
    public void failuresComeBackAsResults() throws Exception {
        // A wrong password fails the login; the failure text comes back in description and no mail
        // is stored.
        channel(port, "wrong", null);
        Object refused = send(mail("a@mail.test"));
        assertNotNull(refused);
        assertNotEquals(OK, refused);
        assertEquals(0, greenMail.getReceivedMessages().length);
        // deleteProps drops mail.smtp.auth, so no login is tried and the mail goes
        channel(port, "wrong", "{\"mailSmtpProps\": {\"deleteProps\": [\"mail.smtp.auth\"]}}");
        assertEquals(OK, send(mail("a@mail.test")));
        assertEquals(1, greenMail.getReceivedMessages().length);

        String dead = deadPort();
        channel(dead, "s3cret", null);
        Object unreachable = send(mail("a@mail.test"));
        assertNotNull(unreachable);
        assertNotEquals(OK, unreachable);
        // addProps overrides the channel's port
        channel(dead, "s3cret", "{\"mailSmtpProps\": {\"addProps\": {\"mail.smtp.port\": \"" + port + "\"}}}");
        assertEquals(OK, send(mail("a@mail.test")));
        // Counts add up within one test, because mailboxes are purged only in setUp: one earlier
        // mail plus this one gives 2.
        assertEquals(2, greenMail.getReceivedMessages().length);
    }
}
