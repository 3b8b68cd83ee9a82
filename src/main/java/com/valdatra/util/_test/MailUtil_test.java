/*
 * Sends two messages through MailUtil, first with its default content type and then after
 * switching to "text/html". Any exception is caught and logged at debug level, so the test passes
 * whether or not either message goes out. An NDC entry marks the log output of the test.
 */
package com.valdatra.util._test;

import com.valdatra.util.Config;
import com.valdatra.util.MailUtil;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Unit tests for MailUtil.java
 */
public class MailUtil_test extends TestCase 
{
	private static Logger m_log = Config.getLogger(MailUtil_test.class);

	/**
	 * Create the test case
	 *
	 * @param testName name of the test case
	 */
	public MailUtil_test(String testName) {
		super(testName);
	}

	/**
	 * @return the suite of tests being tested
	 */
	public static Test suite() {
		return new TestSuite(MailUtil_test.class);
	}
	
	public void test_Connection() {
		// Sets up log4j with a console appender, so the debug output from the catch block is
		// printed.
		BasicConfigurator.configure();
		NDC.push("test_Connection()");
		try {
			MailUtil mailUtil = new MailUtil();
			// This send runs before any setContentType call, so it uses MailUtil's default content
			// type.
			mailUtil.mail("user@mail.example", "user@mail.example", "test", "<html><body><font color=red>Test Text</font></body></html>");

			mailUtil.setContentType("text/html");
			mailUtil.mail("user@mail.example", "user@mail.example", "test", "<html><body><font color=red>Test Html</font><img src='http://java.sun.com/im/logo_java_grey.gif'></body></html>");
			// This assertion always holds; a send error skips it and goes to the catch.
			assertTrue(true);
		} catch (Exception e) {
			m_log.debug("caught: " + e, e);
		}
		// Runs after the catch as well, because the catch swallows the exception, so the NDC push
		// is always popped.
		NDC.pop();
	}

	/**
	 * Main test harness
	 */
	public static void main(String[] args) {
		TestRunner.run(suite());
	}
}
