/*
 * Runs MailUtil against a GreenMail SMTP server, started once for the class on the host and port
 * that Config gives as mail.server and mail.port. Messages therefore really travel over SMTP and
 * are read back as MimeMessage objects. Before and after each test the mailboxes are emptied and
 * debug mode is reset through a new MailUtil, so that reset only takes effect if the debug setting
 * is shared between instances. mail() returns null when it succeeds and hands back a failure as a
 * returned exception, which the tests check with instanceof.
 */
package com.valdatra.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * MailUtil sends through an SMTP server on this machine (GreenMail on mail.server:mail.port).
 */
public class MailUtilTest
{
    private static GreenMail m_smtp;

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @BeforeClass
    public static void startSmtp()
    {
        // Integer.parseInt throws NumberFormatException if mail.port is missing or not numeric,
        // and then no test in the class runs.
        m_smtp = new GreenMail(new ServerSetup(Integer.parseInt(Config.getProperty("mail.port")),
            Config.getProperty("mail.server"), ServerSetup.PROTOCOL_SMTP));
        m_smtp.start();
    }

    @AfterClass
    public static void stopSmtp()
    {
        m_smtp.stop();
    }

    /**
     * Running both before and after keeps mail or a debug flag left by a failed test from reaching
     * the next one.
     */
    @Before
    @After
    public void clear() throws Exception
    {
        m_smtp.purgeEmailFromAllMailboxes();
        new MailUtil().setDebug(null);
    }

    private MimeMessage received() throws Exception
    {
        assertTrue(m_smtp.waitForIncomingEmail(5000, 1));
        return m_smtp.getReceivedMessages()[0];
    }

    /**
     * Each call creates a new, uniquely named temporary file and returns its path, which is the
     * form getAttachments() holds.
     */
    private String attachment(String text) throws Exception
    {
        File file = m_tmp.newFile();
        Util.writeStringIntoFile(file.getPath(), text);
        return file.getPath();
    }

    @Test
    public void sendsTwoPartMailWithReplyToHeaderAndAttachment() throws Exception
    {
        MailUtil mail = new MailUtil();
        mail.setContentType(MailUtil.S_CONTENT_TYPE_TEXT);
        mail.setMessage2("<b>Hello</b>");
        mail.setContentType2(MailUtil.S_CONTENT_TYPE_HTML);
        mail.setReplyTo("desk@site.example");
        mail.setHeader2("X-Visit: 42");
        mail.getAttachments().add(attachment("report body"));
        mail.getAttachmentNames().add("report");

        assertNull(mail.mail("sender@site.example", "patient@site.example", "Your visit", "Hello"));

        MimeMessage msg = received();
        assertEquals("Your visit", msg.getSubject());
        assertEquals("sender@site.example", msg.getFrom()[0].toString());
        assertEquals("patient@site.example", msg.getAllRecipients()[0].toString());
        assertEquals("desk@site.example", msg.getReplyTo()[0].toString());
        // setHeader2 takes a whole "Name: value" line; it arrives as header X-Visit with the value
        // 42.
        assertEquals("42", msg.getHeader("X-Visit")[0]);
        assertTrue(msg.isMimeType("multipart/mixed"));
        Multipart parts = (Multipart) msg.getContent();
        // Three parts, in order: the plain body, the HTML second message, then the attachment.
        assertEquals(3, parts.getCount());
        assertEquals("Hello", parts.getBodyPart(0).getContent());
        assertTrue(parts.getBodyPart(1).isMimeType("text/html"));
        assertEquals("<b>Hello</b>", parts.getBodyPart(1).getContent());
        // ".pdf" is appended to the given name, so "report" becomes "report.pdf".
        assertEquals("report.pdf", parts.getBodyPart(2).getFileName());
    }

    @Test
    public void singlePartTakesTheContentTypeOrPlainText() throws Exception
    {
        MailUtil mail = new MailUtil();
        // With no content type set, the single part is text/plain even though the body looks like
        // HTML.
        assertNull(mail.mail("a@site.example", "b@site.example", "plain", "<i>x</i>"));
        assertTrue(received().isMimeType("text/plain"));
        // Emptied so that received() sees the second message at index 0.
        m_smtp.purgeEmailFromAllMailboxes();

        mail.setContentType(MailUtil.S_CONTENT_TYPE_HTML);
        assertNull(mail.mail("a@site.example", "b@site.example", "html", "<i>x</i>"));
        MimeMessage msg = received();
        assertTrue(msg.isMimeType("text/html"));
        assertEquals("<i>x</i>", msg.getContent());
    }

    @Test
    public void attachmentWithoutSecondMessageAddsNoEmptyPart() throws Exception
    {
        MailUtil mail = new MailUtil();
        mail.setContentType(MailUtil.S_CONTENT_TYPE_TEXT);
        mail.getAttachments().add(attachment("a"));
        mail.getAttachments().add(attachment("b"));
        mail.getAttachmentNames().add("first");

        assertNull(mail.mail("a@site.example", "b@site.example", "files", "see files"));

        Multipart parts = (Multipart) received().getContent();
        // No second message was set, so no empty part appears: one body part plus two attachments.
        assertEquals(3, parts.getCount());
        assertEquals("see files", parts.getBodyPart(0).getContent());
        assertEquals("first.pdf", parts.getBodyPart(1).getFileName());
        // Two attachments but only one name: the second falls back to "attachment" plus its
        // 1-based position, giving "attachment2.pdf".
        assertEquals("attachment2.pdf", parts.getBodyPart(2).getFileName());
    }

    @Test
    public void attachmentWithoutContentTypeSendsPlainText() throws Exception
    {
        MailUtil mail = new MailUtil();
        mail.getAttachments().add(attachment("a"));

        assertNull(mail.mail("a@site.example", "b@site.example", "file", "see file"));

        Multipart parts = (Multipart) received().getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
        assertEquals("see file", parts.getBodyPart(0).getContent());
        assertEquals("attachment1.pdf", parts.getBodyPart(1).getFileName());
    }

    @Test
    public void replyToListIsSplitIntoAddresses() throws Exception
    {
        MailUtil mail = new MailUtil();
        // A comma-separated reply-to list is split into two addresses.
        mail.setReplyTo("one@site.example, two@site.example");
        assertNull(mail.mail("a@site.example", "b@site.example", "reply", "x"));
        assertEquals(2, received().getReplyTo().length);
    }

    @Test
    public void missingAttachmentIsReturnedAndNothingIsSent() throws Exception
    {
        MailUtil mail = new MailUtil();
        mail.setContentType(MailUtil.S_CONTENT_TYPE_TEXT);
        mail.getAttachments().add(m_tmp.getRoot().getPath() + "/none.pdf");
        // A path that does not exist is reported as a returned FileNotFoundException, not a thrown
        // one.
        assertTrue(mail.mail("a@site.example", "b@site.example", "s", "x") instanceof java.io.FileNotFoundException);

        Vector dir = new Vector();
        dir.add(m_tmp.getRoot().getPath());
        // setAttachments replaces the list; a directory path also yields FileNotFoundException.
        mail.setAttachments(dir);
        assertTrue(mail.mail("a@site.example", "b@site.example", "s", "x") instanceof java.io.FileNotFoundException);
        // Neither failed call delivered anything; a short 500 ms wait is enough to show that.
        assertFalse(m_smtp.waitForIncomingEmail(500, 1));
    }

    @Test
    public void debugModeOnlyLogsToTheLogFile() throws Exception
    {
        String log = Config.getProperty("mail.logfile");
        // The log is deleted first so its content comes only from this send; a missing file is
        // fine, as the return value is ignored.
        new File(log).delete();
        MailUtil mail = new MailUtil();
        mail.setDebug(Boolean.TRUE);

        // In debug mode mail() still returns null, yet nothing reaches the server; the log
        // receives the To and Subject headers and the body.
        assertNull(mail.mail("a@site.example", "b@site.example", "logged only", "body text"));

        assertFalse(m_smtp.waitForIncomingEmail(500, 1));
        String logged = Util.readFileIntoString(log);
        assertTrue(logged.contains("To: b@site.example"));
        assertTrue(logged.contains("Subject: logged only"));
        assertTrue(logged.contains("body text"));
    }
}
