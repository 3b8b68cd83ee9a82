/*
 * Command-line entry point that turns XML definition files into generated output. It reads three
 * system properties: destination, a comma-separated list of template directories, and config_xml.
 * It checks that each one names an existing directory; on any failure it prints a message to
 * standard output and exits with status 1. Then it parses each ".xml" file in the config directory
 * and hands its root element, the destination, the template directories and two empty tables to a
 * TemplateSection. The file's last-modified time is passed to process.
 */
package com.valdatra.template;

import com.valdatra.util.Config;
import com.valdatra.util.Util;
import com.valdatra.util.XmlUtil;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JavaWriter 
{
	static String m_destinationDir = System.getProperty("destination");
	/**
	 * The property is split on commas, so "-Dtemplates=a,b" yields two template directories, each
	 * checked below.
	 */
	static List m_templatesDir = Util.split(",", System.getProperty("templates"));
	static String m_configXmlDir = System.getProperty("config_xml");
	static PrintStream out = System.out;
	private static Category m_log = Config.getLogger(JavaWriter.class);
	
	public static void main(String[] args) 
	{	
		// Applies the log4j section of /valdatra.xml, so the generator's messages are shown.
		Config.getInstance();
		Vector errors = new Vector();
		
		// All three missing properties are collected first and reported in one usage message
		// before exiting.
		if (Util.isBlankOrNull(m_configXmlDir))
		{
			errors.add("config xml directory not defined");
		}
		
		if (Util.isBlankOrNull(m_templatesDir))
		{
			errors.add("template directories not defined");
		}

		if (Util.isBlankOrNull(m_destinationDir))
		{
			errors.add("destination directory not defined");
		}
		
		if (!Util.isBlankOrNull(errors))
		{
			out.println("Usage errors: " + Util.join(", ", errors));
			out.println("Usage: java JavaWriter -Dtemplates=[java templates dir] -Dconfig_xml=[config_files dir] -Ddestination=[destination directory]");
			System.exit(1);
		}
		
		File configXmlDir = new File(m_configXmlDir);
		
		if (!configXmlDir.exists() || !configXmlDir.isDirectory())
		{
			out.println("The config xml directory (" + m_configXmlDir + ") does not exist or is not a directory");
			System.exit(1);
		}		

		File[] configXmlFiles = configXmlDir.listFiles();
		File destinationDir = new File(m_destinationDir);
		
		if (!destinationDir.exists() || !destinationDir.isDirectory())
		{
			out.println("The destination directory (" + m_destinationDir + ") does not exist or is not a directory");
			System.exit(1);
		}

		int templateSize = m_templatesDir.size();
		
		// Every template directory is checked before any XML is parsed, so one bad entry stops the
		// run before anything is generated.
		for (int idx = 0; idx < templateSize; idx++)
		{
			String templateDir = (String)m_templatesDir.get(idx);
			File templateDirFile = new File(templateDir);
			
			if (!templateDirFile.exists() || !templateDirFile.isDirectory())
			{
				out.println("The templates directory (" + templateDir + ") does not exist or is not a directory");
				System.exit(1);
			}
		}
		
		// Files are handled in the order listFiles returns them, which the platform does not
		// define.
		for (int xmlFileIdx = 0; xmlFileIdx < configXmlFiles.length; xmlFileIdx++)
		{
			File xmlFile = configXmlFiles[xmlFileIdx];
			
			// endsWith is case-sensitive, so a file named "defs.XML" is skipped.
			if (!xmlFile.getName().endsWith(".xml"))
			{
				m_log.debug("Skipping not xml file: " + xmlFile.getName());
				continue;
			}
			else
			{
				m_log.debug("processing: " + xmlFile.getName());
			}
			
			try 
			{
				Document document =  XmlUtil.getXmlDocument(xmlFile);
				Element definition = document.getDocumentElement();

				// Fresh tables are built for each file, so nothing carries over from one
				// definition to the next.
				new TemplateSection(definition, m_destinationDir, m_templatesDir, new Hashtable(), new Hashtable(0)).process(xmlFile.lastModified());
			}
			catch (Exception e) 
			{ 
				// A failing file is only logged and the loop goes on to the next one; main still
				// returns normally.
				m_log.error ("------------" + "ERROR: Unable to parse definition file (" + xmlFile.getAbsoluteFile() + "): " + e);
			}
		}
	}
}
