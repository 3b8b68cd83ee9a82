/*
 * Loads application settings once from an XML resource on the class path into a static property
 * table, and configures log4j from the same document. getInstance runs init on its first call, and
 * getProperty calls getInstance first, so any lookup triggers loading. init looks for a host
 * element whose name matches this machine, optionally together with the user. It prefers that
 * host's log4j section to the root one, then loads the root property elements and lets the host's
 * property elements replace values with the same name. All state is static and shared by every
 * caller.
 */
package com.valdatra.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.adapters.XercesDOMAdapter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/*
   Initializes application properites from XML config file
*/
public class Config
{
    /**
     * Resource path handed to getResourceAsStream; the leading slash makes it resolve from the
     * class-path root rather than from this class's package.
     */
    private static final String CONFIG_XML_FILE_NAME = "/valdatra.xml";
    public static final String S_JSPDEBUG_LEVEL = "JspDebug.level";
	public static final String S_FILESYSTEM_BASE_URL = "filesystem.baseUrl";
	public static final String S_FILESYSTEM_UPLOAD = "filesystem.upload";
	public static final String S_FILESYSTEM_STORAGE = "filesystem.storage";
    private static Logger m_log = Logger.getLogger(Config.class);
    public static Config m_config;
    /**
     * Set to true only after init returns; getInstance checks it both before and inside the
     * synchronized block.
     */
    private static Boolean m_isInitialized = new Boolean(false);
    /**
     * Property name to value, both strings; filled by init and setProperty, read by getProperty
     * and getPropertyNames.
     */
    private static Hashtable m_properties = new Hashtable();
    public static Document m_configXml;
    /**
     * Stays "default" unless init finds a matching host section, in which case it holds the
     * matched name, such as "web1" or "web1:svc".
     */
    private static String m_hostLoaded = "default";
    
    /**
     * Names already reported missing by getProperty, so repeat lookups of an unknown name are not
     * logged again.
     */
    protected static Hashtable m_propertyNotDefined = new Hashtable();
    
    public static void setHostLoaded(String s) { m_hostLoaded = s; }
    public static String getHostLoaded() { return m_hostLoaded; }
    
    private Config() { /* do nothing */ }
    public static Logger getLogger(Class cls) { return Logger.getLogger(cls); }
    
    /**
     * Copies the current keys in Hashtable enumeration order, which is unspecified. It does not
     * call getInstance, so before the first load it returns an empty array.
     */
    public static String[] getPropertyNames()
    {
        String[] temp = new String[m_properties.size()];
        Enumeration e = m_properties.keys();
        int i = 0;
        while(e.hasMoreElements())
        {
            temp[i] = (String)e.nextElement();
            i++;
        }
        return temp;
    }
    
    /**
     * Creates the Config and runs init on first use; later calls return the same instance without
     * reloading the file.
     */
    public static Config getInstance()
    {
        if (!m_isInitialized.booleanValue())
        {
            synchronized(m_isInitialized)
            {
                if (!m_isInitialized.booleanValue())
                {
                    m_config = new Config();
                    m_config.init();
                    m_isInitialized = new Boolean(true);
                }
            }
        }
        return m_config;
    }    

    protected void init()
    {
        Element log4j = null;
        // Gives log4j a console appender before the file is read, so the debug messages below are
        // written somewhere; a log4j section from the file is applied afterwards.
        BasicConfigurator.configure();
        
        // Only the class matters here: the resource is looked up through Config's class.
        InputStream is = new Config().getClass().getResourceAsStream(getConfigXmlFileName());
        Element e = null;
        if (is != null)
        {
            try
            {
                m_log.debug("Configuring application using config xml (" + getConfigXmlFileName() + ") found in class path");
                SAXBuilder builder = new SAXBuilder();
                Document doc = builder.build(is);
                e = doc.getRootElement();
                m_log.debug("Config xml:\n" + new XMLOutputter().outputString(doc));
            }
            catch(Exception se)
            {
                m_log.error("Could not parse input stream \n[/valdatra.xml]\n--------Errors:", se);
                // A parse failure leaves e null; the first e.getChildren call below then throws,
                // the outer catch logs it, and no properties are loaded.
                e = null;
            }
        }
        else
        {
            try
            {
                // With no resource on the class path, an empty <config/> root is parsed, so no
                // host, log4j or property elements are found and the table stays empty.
                m_log.debug("Configuring application using default config xml (" + getConfigXmlFileName() + " not found)");
                SAXBuilder builder = new SAXBuilder();
                Document doc = builder.build(new ByteArrayInputStream("<config/>".getBytes()));
                e = doc.getRootElement();
            }
            catch(Exception se)
            {
                m_log.error("Could not parse input stream \n[caravel_init.xml]\n--------Errors:", se);
                e = null;
            }
        }
        
        try
        {
            // Determine the host node
            String hostname = getSimpleHostName();
            // Used only for host entries written in the form name:user.
            String username = System.getProperty("user.name");
             
            // Look for original hostname, concatenated with ":" and username.
            List hosts = e.getChildren("host");
            Iterator i = hosts.iterator();
            Element host = null;
            m_log.debug("Looking for host specific section: " + hostname);
            boolean found = false;
            // Stops at the first host element that has a matching entry: the break leaves the
            // inner loop and found ends the outer one.
            while(i.hasNext() && !found)
            {
                Element temp = (Element)i.next();
                String attrName = temp.getAttributeValue("name");
                String buffer = Util.removeSpaces(attrName);
                // The name attribute can list several entries separated by commas, with spaces
                // ignored. An entry with a colon after its first character is compared with
                // hostname:username, and any other entry with the bare hostname, ignoring case.
                // Example: on host web1 run by user svc, name="web2, web1:svc" fails on web2 and
                // then matches web1:svc.
                List names = Util.split(",", buffer);
                for(int j=0;j < names.size();j++)
                {
                    // Allow for usernames to be concatenated to simple hostname names
                    String name = (String)names.get(j);
                    String matchName;
                    if (name.indexOf(":") > 0)
                        matchName = hostname + ":" + username;
                    else
                        matchName = hostname;
                    
                    if (name.equalsIgnoreCase(matchName))
                    {
                        m_log.debug("Found host specific section: " + matchName);
                        found = true;
                        setHostLoaded(matchName);
                        host = temp;
                        break;
                    }
                }
            }
            
            // Configure Log4j
            m_log.debug("Configuring log4j");
            // A log4j configuration element inside the matched host section takes precedence over
            // the one under the root.
            if (host != null)
                log4j = host.getChild("configuration", e.getNamespace("http://jakarta.apache.org/log4j/"));
            if (log4j != null)
                m_log.debug("Configuring log4j based on host specific xml (" + hostname + "):\n" + new XMLOutputter().outputString(log4j));
            else // Use default
            {
                log4j = e.getChild("configuration", e.getNamespace("http://jakarta.apache.org/log4j/"));
                if (log4j != null)
                    m_log.debug("Configuring default log4j:\n" + new XMLOutputter().outputString(log4j));
            }
            // Must convert to DOM for log4j; without a log4j section the console setup stays
            if (log4j != null)
            {
                XercesDOMAdapter adpt = new XercesDOMAdapter();
                // The JDOM element is serialized and reparsed with Xerces; the first child of the
                // resulting document is the configuration element itself.
                String s = new XMLOutputter().outputString(log4j); 
                org.w3c.dom.Element w3cElement = (org.w3c.dom.Element) adpt.getDocument(new ByteArrayInputStream(s.getBytes()), false).getFirstChild();
                DOMConfigurator.configure(w3cElement);
            }
        
            // Configure Properties
            m_log.debug("Configuring config properties:");
             
            // Load defaults first
            List properties = e.getChildren("property");
            // Root-level defaults go in first. A property element missing its name or value
            // attribute makes getAttribute return null, and the resulting exception stops loading
            // at that element.
            Iterator j = properties.iterator();
            while(j.hasNext())
            {
                Element property = (Element)j.next();
                String name = property.getAttribute("name").getValue();
                String value = property.getAttribute("value").getValue();
                m_log.debug("Config Property: " + name + " = " + value);
                m_properties.put(name, value);
            }
            m_log.debug("Loaded " + m_properties.size() + " default properties");
             
            // Override with hostname specific properties
            if (host != null)
            {
                // Host values are put after the defaults, so a name present in both ends up with
                // the host value.
                List overRides = host.getChildren("property");
                Iterator k = overRides.iterator();
                while(k.hasNext())
                {
                    Element overRide = (Element)k.next();
                    String name = overRide.getAttribute("name").getValue();
                    String value = overRide.getAttribute("value").getValue();
                    m_log.debug("Overrode " + name + " = " + value);
                    m_properties.put(name, value);
                }
            }
        }
        catch (Exception ex)
        {
            // Failures are only logged; getInstance still marks the configuration initialized with
            // whatever was loaded before the error.
            m_log.error("Unable to configure properties: " + ex, ex);
        }
    }

    /**
     * Returns null for an unknown name. The first such lookup for a name records it and logs an
     * error, and later ones return null quietly.
     */
    public static String getProperty(String propertyName)
    {
        getInstance();
        String property = (String)m_properties.get(propertyName);
        if (property == null)
        {
            if (m_propertyNotDefined.get(propertyName) != null) 
                property = null;
            else
            {
                m_propertyNotDefined.put(propertyName, Util.S_INTEGER_ONE);
                m_log.error("Config- property not defined: " + propertyName);
            }
        }    
        return property;
    }
    
    /**
     * The default is used only when the name is missing, and the missing name is still logged on
     * its first lookup.
     */
    public static String getProperty(String propertyName, String defaultVal)
        {
            String val = getProperty(propertyName);
            if (val == null)
                return defaultVal;
            else
                return val;
        }

    /**
     * Writes straight into the table without loading the file. If the first load happens later,
     * init's puts replace any value set here under the same name.
     */
    public static void setProperty(String key, String value)
    {
        m_properties.put(key, value);
    }

    /**
     * Returns a sample document in the layout init reads: a log4j configuration element with a
     * console appender under a config root. init itself never reads it.
     */
    public static String getDefaultConfigXml()
    {
        StringBuffer xml = new StringBuffer();
        xml.append("<config>\n");
        xml.append("  <log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/' disableOverride='false'>\n");
        xml.append("      <appender name='A1' class='org.apache.log4j.ConsoleAppender'>\n");
        xml.append("        <layout class='org.apache.log4j.PatternLayout'>\n");
        xml.append("          <param name='ConversionPattern' value='%d - %-4r (%c:%L) - %m%n'/>\n");
        xml.append("        </layout>\n");
        xml.append("      </appender>\n");
        xml.append("      <category name='com.onebeacon'>\n");
        xml.append("        <priority value ='info' />\n");
        xml.append("      </category>\n");
        xml.append("      <root>\n");
        xml.append("        <priority value ='debug' />\n");
        xml.append("        <appender-ref ref='A1' />\n");
        xml.append("      </root>\n");
        xml.append("   </log4j:configuration>\n");
        xml.append("</config>\n");
        return xml.toString();
    }
    
    /**
     * Local host name in lower case, or null when the name can't be resolved.
     */
    public static String getHostName()
    {
        String name = null;
        try
        {
            String fullName = InetAddress.getLocalHost().getHostName();
            if (fullName     == null) return null;
            name = fullName.toLowerCase();
        }
        catch(UnknownHostException uhe) { /* Do Nothing */ }
        return name;
    }
    
    public static String getSimpleHostName()
    {
        return getSimpleHostName(getHostName());
    }
    
    /**
     * Keeps the part before the first dot, lowercased: "Web1.Example.com" gives "web1", and a name
     * without a dot is only lowercased.
     */
    public static String getSimpleHostName(String hostName)
    {
        if (hostName == null) return null;
    	int pos = hostName.indexOf(".");
        if (pos == -1) return hostName.toLowerCase();
    	return hostName.toLowerCase().substring(0, pos);
    }
    
    /**
     * Path that init passes to getResourceAsStream.
     */
    protected String getConfigXmlFileName()
    {
    	return CONFIG_XML_FILE_NAME;
    }
}
