package com.valdatra.database._test;

import com.valdatra.database.Database;
import com.valdatra.util.Config;

import java.sql.ResultSet;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Unit test for Database.
 * 
 * @see     org.apache.log4j.Logger;
 * @see     com.valdatra.util.Config;
*/
public class Database_test extends TestCase {

  private static Logger m_log = Config.getLogger(Database_test.class);


  /**
  * Constructor required by JUnit.
  * <p>
  * It can only be called by the JUnit test suite.
  * 
  * @param  methodName                       method name to be tested
  */
  public Database_test(String methodName) {

    super(methodName);
  }


  /**
  * JUnit test method.
  * 
  * @see        org.apache.log4j.BasicConfigurator#configure()
  * @see        org.apache.log4j.NDC#push(String message)
  * @see        org.apache.log4j.NDC#pop()
  * @see        junit.framework.TestCase#assertTrue(boolean condition)
  */
  public void test_Connection() {

    org.apache.log4j.BasicConfigurator.configure();
    NDC.push("test_Connection()");
 
    try {
 
      Database db = new Database();
      ResultSet rs = db.executeQuery("select * from sequence_table");
      while (rs.next()) {
        m_log.debug("Result: " + rs.getString("sequence_name") + ", " +
rs.getString("sequence_value"));
      }

      assertTrue(true);
    } catch (Exception e) {
      m_log.debug("caught: " + e, e);
      fail("caught: " + e);
    }

    NDC.pop();
     
  }
 

  /**
  * Runs this test suite.
  * 
  * @param      args <code>String[]</code> command line arguments (not used)
  * 
  * @see        junit.textui.TestRunner#run(Test test)
  */
  public static void main(String args[]) {

    junit.textui.TestRunner.run(suite());
     
  }
  

  /**
  * Gets a suite containing the tests defined in this module.
  * 
  * @return     <code>junit.framework.Test</code> the test suite
  * 
  * @see        junit.framework.TestSuite#TestSuite(Class theClass)
  */
  public static Test suite() {

    return new TestSuite(Database_test.class);
     
  }
  

}
