package com.valdatra.util.jsp;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Collects timed debug messages for a JSP page in the user's session and
 * renders them into the page output.<p>
 *
 * The debug level can be set in the config file with the property
 * JspDebug.level:<p>
 *
 * 0 = no output<br>
 * 1 = comment output<br>
 * 2 = Show debug output to the user<p>
 */
public class JspDebug 
{
	private static final String BLANK_STRING = "";

	/**
	 * No messages output
	 */
	public static final int DEBUG_NONE = 0;
	
	/**
	 * All logs message wrapped &lt;!-- and --&gt; for HTML comment
	 */
	public static final int DEBUG_LOW = 1;
	
	/**
	 * All log messages output to html browser
	 */
	public static final int DEBUG_HIGH = 2;
	/**
	 * Times are logged as milliseconds elapsed since the first entry.
	 */
	public static final int TRACK_TIME_SINGLE_USER = 0;
	/**
	 * Times are logged as the current time in milliseconds.
	 */
	public static final int TRACK_TIME_MULTI_USER = 1;

	public static final String SESSION_DEBUG_AREA = "_jsp_debug";
	/**
	 * Static, so it is shared by every instance and session. In single-user mode any session with
	 * an empty list resets it for all.
	 */
	protected static long m_StartingTime = 0;
	/**
	 * Stays DEBUG_HIGH unless JspDebug.level is set; the property is read once, when the class
	 * loads.
	 */
	protected static int m_debugLevel = DEBUG_HIGH;

	private static Logger m_log = Config.getLogger(JspDebug.class);

	protected int m_trackTime = TRACK_TIME_SINGLE_USER;
	protected String m_prepend = BLANK_STRING;
	protected HttpSession m_session;
	protected static String m_fatalErrorPage;

	private Logger m_loggerForPage = null;

	static {
		Config.getInstance();
		String debugLevel = Config.getProperty("JspDebug.level");
		if (debugLevel != null) {
			m_debugLevel = Util.toInteger(debugLevel, Util.S_INTEGER_ZERO);
		}
	}

	public JspDebug(HttpServletRequest request) {
		m_session = request.getSession();
	}

	public JspDebug(HttpServletRequest request, String class_name) {
		m_session = request.getSession();
		m_prepend = class_name + ": ";
		// Logging "Start" here means that, in single-user mode, this entry opens the run at about
		// 0 ms when the session list is empty.
		this.log("Start");
	}

	public JspDebug(HttpServletRequest request, Logger log, String class_name) {
		m_session = request.getSession();
		m_prepend = class_name + ": ";
		m_loggerForPage = log;
		this.log("Start");
	}

	public JspDebug(HttpSession session) {
		m_session = session;
	}

	public JspDebug(HttpSession session, String class_name) {
		m_session = session;
		m_prepend = class_name + ": ";
		this.log("Start");
	}

	/**
	 * Sets the fatal error page.
	 */
	public void setFatalErrorPage(String theFatalErrorPage) {
		// m_fatalErrorPage is static, so setting it on one instance changes it for all instances.
		m_fatalErrorPage = theFatalErrorPage;
	}

	/**
	 * Only returns the fatal error page; it takes no argument and sets nothing.
	 */
	public String setFatalErrorPage() {
		return m_fatalErrorPage;
	}

	/**
	 * Set the debug level where:<p>
	 *
	 * JspDebug.DEBUG_NONE = 0 no output<br>
	 * JspDebug.DEBUG_LOW = 1, All logs message wrapped &lt;!-- and --&gt; for HTML comment<br>
	 * JspDebug.DEBUG_HIGH = 2 All log messages output to html browser<p>
	 *
	 * See Also:
	 * <ul>
	 * 	<li><a href="../../../../com/valdatra/util/jsp/JspDebug.html#setDebugLevel(int)">setDebugLevel(int)</a>
	 * 	<li><a href="../../../../com/valdatra/util/jsp/JspDebug.html#getDebugLevel()">getDebugLevel()</a>
	 * </ul>
	 */
	public static void setDebugLevel(int level) {
		m_debugLevel = level;
	}

	/**
	 Get the debug level where:<p>
	 *
	 * JspDebug.DEBUG_NONE = 0 no output<br>
	 * JspDebug.DEBUG_LOW = 1, All logs message wrapped &lt;!-- and --&gt; for HTML comment<br>
	 * JspDebug.DEBUG_HIGH = 2 All log messages output to html browser<p>

	 * See Also:
	 * <ul>
	 * 	<li><a href="../../../../com/valdatra/util/jsp/JspDebug.html#setDebugLevel(int)">setDebugLevel(int)</a>
	 * 	<li><a href="../../../../com/valdatra/util/jsp/JspDebug.html#getDebugLevel()">getDebugLevel()</a>
	 * </ul>
	 */
	public static int getDebugLevel() {
		return m_debugLevel;
	}

	/**
	 * This method adds a log to the debugger. If the debugger object doesn't exists
	 * in the session attribute it will create the object to track all events.
	 */
	public void log(String logEntry) {
		// Only this method checks DEBUG_NONE. warn and log(String, Exception) record entries at
		// every level.
		if (getDebugLevel() == DEBUG_NONE) {
			return;
		}

		Vector debugger = (Vector) m_session.getAttribute(SESSION_DEBUG_AREA);
		if (debugger == null) {
			debugger = new Vector();
		}

		// An empty list starts a new run and restarts the timer. A first entry shows 0 ms, and one
		// logged 150 ms later shows 150 ms.
		if (m_trackTime == TRACK_TIME_SINGLE_USER && (debugger == null || debugger.size() == 0)) {
			m_StartingTime = System.currentTimeMillis();
		}

		long currentTime = -1;
		if (m_trackTime == TRACK_TIME_SINGLE_USER) {
			currentTime = System.currentTimeMillis()-m_StartingTime;
		} else {
			currentTime = System.currentTimeMillis();
		}

		// The session copy is HTML-escaped because flushLogs writes it into the page as is. The
		// log4j copy stays plain text.
		debugger.add(currentTime + " ms: " + escapeHtml(m_prepend + logEntry));

		if (m_loggerForPage != null) {
			m_loggerForPage.debug(currentTime + " ms: " + m_prepend + logEntry);
		}

		// Written back each time so that a newly created list ends up in the session.
		m_session.setAttribute(SESSION_DEBUG_AREA, debugger);
	}

	public void warn(String logEntry) {
		Vector debugger = (Vector) m_session.getAttribute(SESSION_DEBUG_AREA);
		if (debugger == null) {
			debugger = new Vector();
		}

		if (m_trackTime == TRACK_TIME_SINGLE_USER && (debugger == null || debugger.size() == 0)) {
			m_StartingTime = System.currentTimeMillis();
		}

		long currentTime = -1;
		if (m_trackTime == TRACK_TIME_SINGLE_USER) {
			currentTime = System.currentTimeMillis()-m_StartingTime;
		} else {
			currentTime = System.currentTimeMillis();
		}

		// The font tag is added after escaping, so it renders while the message text cannot add
		// markup.
		debugger.add("<font color=red>" + currentTime + " ms: " + escapeHtml(m_prepend + logEntry) + "</font>");

		if (m_loggerForPage != null) {
			m_loggerForPage.error(currentTime + " ms: " + m_prepend + logEntry);
		}

		m_session.setAttribute(SESSION_DEBUG_AREA, debugger);
	}

	/**
	 * This method adds a log to the debugger and the log4j Logger. If the debugger object doesn't exists
	 * in the session attribute it will create the object to track all events.
	 */
	public void log(String logEntry, Exception e) {
		Vector debugger = (Vector) m_session.getAttribute(SESSION_DEBUG_AREA);
		if (debugger == null) {
			debugger = new Vector();
		}

		if (m_trackTime == TRACK_TIME_SINGLE_USER && (debugger == null || debugger.size() == 0)) {
			m_StartingTime = System.currentTimeMillis();
		}

		long currentTime = -1;
		if (m_trackTime == TRACK_TIME_SINGLE_USER) {
			currentTime = System.currentTimeMillis()-m_StartingTime;
		} else {
			currentTime = System.currentTimeMillis();
		}

		// The stack trace is escaped with the message. In the DEBUG_HIGH table its newlines
		// collapse like any HTML whitespace.
		String msg = currentTime + " ms: " + escapeHtml(m_prepend + logEntry + '\n' + Util.getStackTrace(e));
		debugger.add(msg);
		// Goes to the class logger m_log at error level, not to the page logger.
		m_log.error(currentTime + " ms: " + m_prepend + logEntry, e);
		m_session.setAttribute(SESSION_DEBUG_AREA, debugger);
	}

	/**
	 * Returns the collected log entries as HTML and clears them: as a table when
	 * m_debugLevel is DEBUG_HIGH, as HTML comments when it is DEBUG_LOW.
	 *
	 * @see com.valdatra.util.jsp.JspDebug#getDebugLevel
	 */
	public String flushLogs() {
		// At DEBUG_NONE the session list is left in place, not cleared.
		if (m_debugLevel == DEBUG_NONE) return BLANK_STRING;

		StringBuffer sb = null;
		Vector debugger = (Vector) m_session.getAttribute(SESSION_DEBUG_AREA);
		if (debugger == null || debugger.size() == 0) return BLANK_STRING;
		Iterator dbIterator = debugger.iterator();

		// A level other than DEBUG_LOW or DEBUG_HIGH leaves sb null. The list is still reset and
		// an empty string is returned.
		switch (m_debugLevel) {
			case DEBUG_LOW: {
				sb = new StringBuffer();
				if (debugger == null || debugger.size() == 0) return BLANK_STRING;
				while (dbIterator.hasNext()) {
					sb.append("<!-- ");
					sb.append(dbIterator.next());
					// Gives lines such as "<!-- 12 ms: Page: Start-->". Because '>' is escaped, an
					// entry cannot close the comment early.
					sb.append("-->\n");
				}
				break;
			}
			case DEBUG_HIGH: {
				sb = new StringBuffer();

				sb.append("<TABLE width=100%><TR bgcolor=lightgrey><TD>JSP DEBUG:</TD></TR>");
				if (debugger == null || debugger.size() == 0) return BLANK_STRING;
				while (dbIterator.hasNext()) {
					sb.append("<TR BGCOLOR=#c0c0c0 valign=top><TD>");
					sb.append(dbIterator.next());
					sb.append("</TD></TR>");
				}
				sb.append("</TABLE>\n");
				break;
			}
		}

		//Reset
		m_session.setAttribute(SESSION_DEBUG_AREA, new Vector());
		if (sb == null) {
			return BLANK_STRING;
		}

		return sb.toString();
	}

	/**
	 * A null input becomes the text "null", the same as string concatenation. Escaping these five
	 * characters makes the text fit for element content and quoted attributes.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "null";
		}
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
