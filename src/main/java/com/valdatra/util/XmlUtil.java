/*
 * Parses XML text, or a file read into a string, into a DOM Document with a non-validating
 * DocumentBuilder that does not resolve external entities or load external DTDs. Parser errors are
 * logged together with the full input and rethrown.
 */
package com.valdatra.util;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlUtil
{
    private static Logger m_log = Config.getLogger(XmlUtil.class);

    static public Document getXmlDocument(File xmlFile)
    	throws Exception
    {
		String xml = Util.readFileIntoString(xmlFile);
		return getXmlDocument(xml);
    }

    static public Document getXmlDocument(String xml)
	    throws Exception
    {
	    // Parse the xml into a Document object
	    DocumentBuilderFactory factory;
	    try {
            // This system property is JVM-wide, so every later DocumentBuilderFactory.newInstance
            // in the process also selects the Xerces implementation, which must be on the
            // classpath.
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");  //This is specific to xerces
	        factory = DocumentBuilderFactory.newInstance();
	        m_log.debug("Standard DocumentBuilderFactory search succeeded.");
	        m_log.debug("DocumentBuilderFactory is: " + factory.getClass().getName());
	        }
	    catch (FactoryConfigurationError e) {
	        // The wrapped cause is logged at debug level, and the error itself is rethrown
	        // unchanged.
	        Exception ex = e.getException();
	        m_log.debug("Could not instantiate a DocumentBuilderFactory.", ex);
	        throw e;
	        }
	    try {
	        factory.setValidating(false);
	        // Do not resolve external entities or load external DTDs
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        // This feature name is Xerces-specific; a factory that does not recognize it makes
	        // setFeature throw, and the catch below logs and rethrows that.
	        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        StringReader sr = new StringReader(xml);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        return builder.parse(new InputSource(sr));
	        }
	    catch (Exception e) {
            // Logs the whole input text, so large documents produce large log entries.
            m_log.error("Could not parse input stream \n[" + xml + "]\n--------Errors:", e);
            throw e;
	        }
    }

}
