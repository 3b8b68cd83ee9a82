/*
 * Builds and sends one MIME email whose fields are set through setters. The SMTP server, port, SSL
 * flag, credentials, first header and debug flag are read lazily from Config properties when they
 * have not been set. mail() passes the stored from, to, subject and message to the four-argument
 * mail. That method fills the JVM system properties, opens a javax.mail Session (with an
 * SMTPAuthenticator when a username is present) and builds either a single-part body or a
 * multipart with a second body and file attachments. In debug mode the message is only logged;
 * otherwise Transport.send delivers it, and failures come back as the returned Exception.
 */
package com.valdatra.util;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class MailUtil 
{ 
	/**
	 * When no content type is set, mail falls back to S_CONTENT_TYPE_TEXT; callers can pass
	 * S_CONTENT_TYPE_HTML to setContentType or setContentType2.
	 */
	public static final String S_CONTENT_TYPE_HTML = "text/html";
	public static final String S_CONTENT_TYPE_TEXT = "text/plain";

    private static Logger m_log = Config.getLogger(MailUtil.class);

    static public int NO_ERROR = 0;
    static public int GENERAL_ERROR = -1;

    /**
     * Static, so the debug flag resolved or set by any instance applies to every MailUtil in the
     * JVM; null means it has not yet been read from the mail.debug property.
     */
    static Boolean m_debug = null;
    String m_contentType;
    /**
     * Content type of the optional second body part; unlike m_contentType it has no text/plain
     * fallback in mail, so it is passed to setContent as set, even when null.
     */
    String m_contentType2;
    String m_replyTo;
    /**
     * Paths of the files to attach, read by index in mail; m_attachmentNames holds the base file
     * name for the same index, and if that vector is shorter, the later attachments get generated
     * names.
     */
    Vector m_attachments = new Vector();
    Vector m_attachmentNames = new Vector();

    String m_from = new String();
    String m_subject = new String();
    String m_to = new String();
    String m_message = new String();
    String m_message2 = new String();
    /**
     * Set by mail only when a MessagingException occurs, using the nested exception's text if
     * there is one; other failures leave it unchanged.
     */
    String m_errors = new String();

    /**
     * Connection settings and the first extra header; null means the matching getter loads the
     * value from Config on first use, so setting one here overrides the configuration.
     */
    protected String m_smtp_server = null;
    protected String m_port = null;
    protected String m_ssl = null;
    protected String m_username = null;
    protected String m_password = null;
    protected String m_header = null;
    protected String m_header2 = null;



    /**
     * Sends a sample multi-line text message through an SMTP server on port 465 with SSL and
     * login, taking the instance-field path through mail().
     */
    public static void main(String[] args)
    	throws Exception
    {
		StringBuffer buf = new StringBuffer();
		buf.append("To confirm this friend request, follow the link below:\n");
		buf.append("http://test.site.example/friendInvites.do\n");
		buf.append("\n");
		buf.append("Thanks\n");
		buf.append("Example Team\n");
    	
         MailUtil  mailDispatcher = new MailUtil();
         mailDispatcher.setSubject("testa");
         mailDispatcher.setFrom("sender@mail.example");
         mailDispatcher.setReplyTo("donotreply@site.example");
         mailDispatcher.setMessage(buf.toString());
         mailDispatcher.setTo("recipient@mail.example");
         mailDispatcher.setSmtpServer("smtp.gmail.com");
         mailDispatcher.setUsername("sender@mail.example");
         mailDispatcher.setPassword("PASSWORD_PLACEHOLDER");
         mailDispatcher.setPort("465");
         mailDispatcher.setSsl("1");
         mailDispatcher.mail();
    }
    
    public void setContentType(String val)
    {
        m_contentType = val;
    }


    public String getContentType()
    {
        return m_contentType;
    }


    public void setContentType2(String val)
    {
        m_contentType2 = val;
    }


    public String getContentType2()
    {
        return m_contentType2;
    }


    public void setFrom(String val)
    {
        m_from = val;
    }


    public String getFrom()
    {
        return m_from;
    }


    public void setReplyTo(String replyTo)
    {
        this.m_replyTo = replyTo;
    }


    public String getReplyTo()
    {
        return m_replyTo;
    }


    public void setErrors(String val)
    {
        m_errors = val;
    }


    public String getErrors()
    {
        return m_errors;
    }


    public void setTo(String val)
    {
        m_to = val;
    }


    public String getTo()
    {
        return m_to;
    }


    public void setSubject(String val)
    {
        m_subject = val;
    }


    public String getSubject()
    {
        return m_subject;
    }


    public void setMessage(String val)
    {
        m_message = val;
    }


    public String getMessage()
    {
        return m_message;
    }


    public void setMessage2(String val)
    {
        m_message2 = val;
    }


    public String getMessage2()
    {
        return m_message2;
    }


    /**
     * Lazy fallback: a null field is filled from the mail.server property and kept, so later calls
     * skip Config; if Config also yields null, the field stays null and the lookup repeats on the
     * next call.
     */
    public String getSmtpServer()
    {
        if (m_smtp_server == null)
            setSmtpServer(Config.getInstance().getProperty("mail.server"));
        return m_smtp_server;
    }


    public void setSmtpServer(String smtpServer)
    {
        this.m_smtp_server = smtpServer;
    }


    public String getPort()
    {
        if (m_port == null)
            setPort(Config.getInstance().getProperty("mail.port"));
        return m_port;
    }


    public void setPort(String m_port)
    {
        this.m_port = m_port;
    }


    public String getSsl()
    {
        if (m_ssl == null)
            setSsl(Config.getInstance().getProperty("mail.ssl"));
        return m_ssl;
    }


    public void setSsl(String m_ssl)
    {
        this.m_ssl = m_ssl;
    }


    public String getUsername()
    {
        if (m_username == null)
            setUsername(Config.getInstance().getProperty("mail.username"));
        return m_username;
    }


    public void setUsername(String m_username)
    {
        this.m_username = m_username;
    }


    public String getPassword()
    {
        if (m_password == null)
            setPassword(Config.getInstance().getProperty("mail.password"));
        return m_password;
    }


    public void setPassword(String m_password)
    {
        this.m_password = m_password;
    }


    /**
     * Unlike the other lazy getters, this one sets the field only when the mail.server.header
     * property is not blank, so without that property Config is consulted on every call and null
     * is returned.
     */
    public String getHeader()
    {
        if (m_header == null) {
            if (!Util.isBlankOrNull(Config.getInstance().getProperty("mail.server.header")))
            {
                setHeader(Config.getInstance().getProperty("mail.server.header"));
            }
        }
        return m_header;
    }


    public void setHeader(String m_header)
    {
        this.m_header = m_header;
    }


    /**
     * No configuration fallback: the second header comes only from setHeader2.
     */
    public String getHeader2()
    {
        return m_header2;
    }


    public void setHeader2(String m_header2)
    {
        this.m_header2 = m_header2;
    }


    /**
     * A missing mail.debug property counts as "1", and any value other than exactly "0" turns
     * debug on; for example "false" gives TRUE and "0" gives FALSE. Debug mode means mail logs the
     * message instead of sending it.
     */
    public Boolean getDebug()
    {
        if (m_debug == null) {
            String debugStatus = Config.getInstance().getProperty("mail.debug");
            debugStatus =  debugStatus == null ? "1" : debugStatus;
            setDebug(!("0".equals(debugStatus)) ? Boolean.TRUE : Boolean.FALSE);
        }
        return m_debug;
    }


    public void setDebug(Boolean m_debug)
    {
        MailUtil.m_debug = m_debug;
    }


    public void setAttachments(Vector attachments)
    {
        this.m_attachments = attachments;
    }


    public Vector getAttachments()
    {
        return m_attachments;
    }


    public void setAttachmentNames(Vector attachmentNames)
    {
        this.m_attachmentNames = attachmentNames;
    }


    public Vector getAttachmentNames()
    {
        return m_attachmentNames;
    }


    /**
     * Sends the values stored by setFrom, setTo, setSubject and setMessage; the other settings are
     * read inside the four-argument mail in both cases.
     */
    public Exception mail()
    	throws Exception
    {
        return mail(m_from, m_to, m_subject, m_message);
    }


    /**
     * Returns null on success or the failure as an Exception; anything thrown before the try
     * block, such as while building the Session, propagates to the caller instead.
     */
    public Exception mail(String from, String to, String subject, String message)
    	throws Exception
    {
        Boolean debug = getDebug();
        String smtp_server = getSmtpServer();
        // These are the JVM-wide system properties, not a copy, so the host, port, socket factory
        // and auth entries written here stay visible to later calls and to other code; the remove
        // branches clear values left by an earlier call.
        java.util.Properties prop = System.getProperties();        
        prop.put("mail.smtp.host", smtp_server);
        
        if(!Util.isBlankOrNull(getPort())){
            prop.put("mail.smtp.port", getPort());
        } else {
	        prop.remove("mail.smtp.port");
        }
        
        // The SSL socket factory is set only for the exact value "1"; any other value, including
        // null, clears it.
        if ("1".equals(getSsl())) {
            prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        } else {
	        prop.remove("mail.smtp.socketFactory.class");
        }
        
        String username = getUsername();
        String password = getPassword();                    

        javax.mail.Session _ses = null;

        // If a username has been supplied, use it to authenticate
        // using SMTP with the specified credentials
        if (!Util.isBlankOrNull(username)) {
            // Authentication is requested only when a non-blank username is found; the password is
            // passed as is and may be null.
            prop.put("mail.smtp.auth", "true");
        	m_log.debug("Authenticating with mail username: " + username);
            // The inner-class authenticator hands these credentials to the Session whenever the
            // SMTP server asks for a login.
            javax.mail.Authenticator smtpAuth = this.new SMTPAuthenticator(username, password);
            _ses = javax.mail.Session.getInstance(prop, smtpAuth);
        }
        else {
            _ses = javax.mail.Session.getInstance(prop, null);
        }
        // Session debug output follows the same flag that later chooses logging over sending.
        _ses.setDebug(debug);


        try  {
            // create a message 
            MimeMessage msg = new MimeMessage(_ses);
            msg.setFrom(new InternetAddress(from));
            // The to string is parsed as one InternetAddress, so a single TO recipient is set and
            // no CC or BCC.
            InternetAddress[] address = {new InternetAddress(to)};
            msg.setRecipients(Message.RecipientType.TO, address);

            msg.setSubject(subject);
            // getHeader and getHeader2 must each hold a whole header line of the form name, colon
            // and value, as addHeaderLine expects.
            if (!Util.isBlankOrNull(getHeader())) {
                msg.addHeaderLine(getHeader());
            }
            if (!Util.isBlankOrNull(getHeader2())) {
                msg.addHeaderLine(getHeader2());
            }

            if (!Util.isBlankOrNull(getReplyTo())) {
                // Each entry of the list that Util.split returns for the comma separator becomes
                // one InternetAddress in the Reply-To header, in the same order.
                List replyToList = Util.split(",", getReplyTo());
                Address[] addrs = new Address[replyToList.size()];
                int i =0;
                for (Iterator iterator = replyToList.iterator(); iterator.hasNext();) {
                    String replyToStr = (String) iterator.next();
                    addrs[i] = new InternetAddress(replyToStr);
                    i++;
                }
                msg.setReplyTo(addrs);
            }

            // Create and fill part for the attachments
            Vector attachments = this.getAttachments();
            // The message's content type falls back to text/plain, as a single-part body and as
            // the first part of a multipart one.
            String contentType = getContentType() == null ? MailUtil.S_CONTENT_TYPE_TEXT : getContentType();
            // A single-part body is used only when there are no attachments and no non-blank
            // second message.
            if (attachments.size() == 0 && Util.isBlankOrNull(getMessage2())) {
                // If there are no attachments to send...
                msg.setContent(message, contentType);
            } else {
                // create the Multipart and its parts to it; with attachments it is "mixed", so
                // the files are shown beside the body and not as alternatives of it
                Multipart mp = new MimeMultipart(attachments.size() > 0 ? "mixed" : "alternative");

                // create and fill the first message part
                MimeBodyPart mbp1 = new MimeBodyPart();
                mbp1.setContent(message, contentType);
                mp.addBodyPart(mbp1);

                // create and fill an alternative message part
                if (!Util.isBlankOrNull(getMessage2())) {
                    // The second part is added only for a non-blank message2, so an attachment
                    // alone adds no empty part. Its type is getContentType2().
                    MimeBodyPart mbp2 = new MimeBodyPart();
                    // getContentType2() is used as set, with no fallback, so callers that give a
                    // second message must also set its type.
                    mbp2.setContent(getMessage2(), getContentType2());
                    mp.addBodyPart(mbp2);
                }

                if (attachments.size() > 0) {
                    // attach the files
                    for (int i=0; i < attachments.size(); i++) {
                        // Each path is checked before its part is added; a missing path or a
                        // directory ends mail at once and returns a FileNotFoundException, without
                        // sending and without touching m_errors.
                        String path = (String) attachments.elementAt(i);
                        File file = new File(path);
                        if (!file.exists() || file.isDirectory()) {
                            return new java.io.FileNotFoundException("File not found");
                        }
                        MimeBodyPart mbp = new MimeBodyPart();
                        FileDataSource fds = new FileDataSource((String) attachments.elementAt(i));
                        mbp.setDataHandler(new DataHandler(fds));
                        // The base name falls back to "attachment" plus the 1-based position; for
                        // example, the first attachment with no name becomes attachment1.pdf.
                        String attachmentFileNameBase = (m_attachmentNames.size() > i) ? (String)m_attachmentNames.elementAt(i) : "attachment" + (i+1);
                        // The .pdf extension is appended to every attachment name whatever the
                        // file's real type, so names passed in should leave it out.
                        mbp.setFileName(attachmentFileNameBase + ".pdf");
                        mp.addBodyPart(mbp);
                    }
                }

                // add the Multipart to the message
                msg.setContent(mp);
            }

            // transport it
            msg.setSentDate(Util.getCurrentDate());
            // Debug mode builds a text summary of the message and logs it; Transport.send is not
            // called, so nothing reaches the SMTP server.
            if (debug.equals(Boolean.TRUE)) 
            {
                // For debugging purposes, just output the message to the log
                // instead of actually sending using the mail server.
                StringBuffer sb = new StringBuffer();
                sb.append("\nSmtp server: " + smtp_server + "\n");
                sb.append("From: " + from + "\n");
                sb.append("To: " + to + "\n");
                sb.append("Attachments: ");
                for (int i=0; i < attachments.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append((String) attachments.elementAt(i));
                }
                sb.append("\nSubject: " + subject + "\n");
                if (!Util.isBlankOrNull(getReplyTo())) {
                    sb.append("\nReply To: " + getReplyTo() + "\n");
                }
                // Shows getContentType() as set, so a null type prints as null even though the
                // body used text/plain.
                sb.append("Message (" + getContentType() + "): \n" + message + "\n");
                if (!Util.isBlankOrNull(getMessage2())) {
                    sb.append("Message2 (" + getContentType2() + "): \n" + getMessage2()+ "\n");
                }
                sb.append("-------------------------------------------------------------");
                m_log.debug(sb.toString());
                // When mail.logfile is configured, the same summary is also appended to that file.
                if (!Util.isBlankOrNull(Config.getProperty("mail.logfile"))) {
                    Util.appendStringIntoFile(Config.getProperty("mail.logfile"), sb);
                }
            }
            else
            {
                // do the actual sending here
            	Transport.send(msg);
            }

            // null is the success result for both the sent path and the logged-only path.
            return null;
        }
        catch (javax.mail.MessagingException mex){
            m_log.error("There was an error emailing out a message to: " + to + ". Messaging Exception: " + Util.getStackTrace(mex));
            // The nested exception, when present, is used for both the stored error text and the
            // return value; only without one is the MessagingException itself used.
            Exception innerEx = mex.getNextException();
            if (innerEx != null) {
                setErrors(innerEx.toString());
                return innerEx;
            }
            setErrors(mex.toString());
            return mex;
        }
        catch(Exception ex){
            // Any other failure is logged and returned but, unlike a MessagingException, not
            // stored through setErrors.
            m_log.error("There was an error emailing out a message to: " + to + ". Exception: " + Util.getStackTrace(ex));
            return ex;
        }

    }

    /**
     * Non-static inner class, created with this.new inside mail; it keeps the credentials it was
     * built with, so later changes to the instance's username or password do not affect an
     * existing Session.
     */
    private class SMTPAuthenticator extends Authenticator {
        public String m_username;
        public String m_password;

        public SMTPAuthenticator(String username, String password) {
            m_username = username;
            m_password = password;
        }

        /**
         * javax.mail calls this when the Session needs to log in; each call builds a new
         * PasswordAuthentication.
         */
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(m_username, m_password);
        }
    }

}
