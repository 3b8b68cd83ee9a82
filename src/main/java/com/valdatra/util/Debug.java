package com.valdatra.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Properties;

/**
 * This class is used for modifying logging behavior.
 */
public class Debug {
	// Alerting is things you want to watch out always
	protected static boolean m_isAlertOn = true;

	// Logging is anything
	protected static boolean m_isLoggingOn = true;

	/**
	 * Stays null until the first log, alert or logLiteral call creates a Debug, whose init reads the
	 * on/off flags and opens the file (standard error when application.ini can't be read).
	 */
	private static PrintWriter m_log;
	protected static DateFormat m_formatDateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT,
			DateFormat.MEDIUM);

	/**
	 * The instance exists only to run init, which sets the static fields.
	 */
	private Debug() {
		init();
	}

	private void init() {
		// Determine the log file from application.ini
		Properties p = new Properties();
		InputStream is = this.getClass().getResourceAsStream("/application.ini");

		if (is == null) {
			System.err
					.println("Can't read the database properties file. /application.ini.  Make sure application.ini is in the CLASSPATH");
			m_log = new PrintWriter(System.err, true);
			return;
		}
		try {
			p.load(is);
		} catch (IOException ioe) {
			System.err.println("Error loading properites for application.ini");
			m_log = new PrintWriter(System.err, true);
			return;
		}

		// Read in settings
		String logFileName = p.getProperty("debuglogfile", "Debug.log");

		// Only the exact value "0" switches logging off. A missing key leaves logging on. The same
		// rule applies to debuglogalert below.
		String onOff = p.getProperty("debuglog", "Debug.log");
		if (onOff != null && onOff.equals("0"))
			m_isLoggingOn = false;

		onOff = p.getProperty("debuglogalert", "Debug.log");
		if (onOff != null && onOff.equals("0"))
			m_isAlertOn = false;

		try {
			// Opens in append mode, so earlier entries survive a restart. The autoflush flag
			// writes each println out immediately.
			m_log = new PrintWriter(new FileWriter(logFileName, true), true);
		} catch (IOException ioe) {
			System.err.println("Can't open the log file: " + logFileName);
			m_log = new PrintWriter(System.err, true);
		}
	}

	/**
	 * Writes regardless of the on/off flags. Only log and alert check them.
	 * Synchronized, as threads share m_formatDateTime, which is not thread-safe.
	 */
	public static synchronized void logLiteral(String s) {
		if (m_log == null)
			new Debug();
		String dateTime = m_formatDateTime.format(Util.getCurrentDate());
		m_log.println("[" + dateTime + "]: " + s);
	}

	public static void log(String s) {
		if (m_log == null)
			new Debug();
		if (!m_isLoggingOn)
			return;
		logLiteral(s);
	}

	public static void alert(String s) {
		if (m_log == null)
			new Debug();
		if (!m_isAlertOn)
			return;
		logLiteral(s);
	}

	public static void alert(String s, Exception e) {
		if (m_log == null)
			new Debug();
		if (!m_isAlertOn)
			return;
		logLiteral("ALERT: " + s);
		printStackTrace(e);
	}

	/**
	 * Each stack trace line becomes its own timestamped entry. This is not gated by m_isAlertOn
	 * when called directly.
	 */
	public static void printStackTrace(Exception ex) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		try {
			ex.printStackTrace(pw);
			pw.flush();
			baos.flush();
			byte[] bytes = baos.toByteArray();
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			BufferedReader reader = new BufferedReader(new InputStreamReader(bais));
			String inString = reader.readLine();
			while (inString != null) {
				// A leading tab is replaced with four spaces so frame lines stay indented in the
				// log.
				if (inString.startsWith("\t"))
					inString = "    " + inString.substring(1);
				logLiteral(inString);
				inString = reader.readLine();
			}
		} catch (Exception ignore) {
			// Don't print exception if unable to access the stack trace
		}

	}
}
