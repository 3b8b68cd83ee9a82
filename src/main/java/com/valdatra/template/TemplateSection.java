package com.valdatra.template;

import com.valdatra.util.Config;
import com.valdatra.util.Util;
import com.valdatra.util.XmlUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * javawriter xml section processing logic for creating files from templates.
 *
 * Token groups and entities are loaded from the configuration xml, then every createfile
 * node is turned into a file by processing its template:
 *   javacode text is added to the output after token replacement
 *   token definitions are added to the token map used by the child nodes
 */
public class TemplateSection implements Serializable, Cloneable {

    public static final String CREATE_FILE = "createfile";
    public static final String CREATE_FILE_ATTR_FILENAME = "filename";
    public static final String CREATE_FILE_ATTR_DEFAULT_ENTITY = "defaultEntity";
    public static final String CREATE_FILE_ATTR_TEMPLATE = "template";
    public static final String CREATE_FILE_ATTR_OVERWRITE = "overwrite";
    public static final String CREATE_FILE_ATTR_LOAD_CONFIG_XML = "load_config_xml";

	public static final String ENTITY = "entity";
    public static final String ENTITY_NAME = "name";
    public static final String TOKEN_GROUP = "tokengroup";
    public static final String TOKEN_GROUP_ATTR_NAME = "name";

    public static final String SECTION = "section";
    public static final String SECTION_ATTR_TOKENGROUPS = "tokengroups";
    public static final String TOKEN_SET = "tokenset";
    public static final String SECTION_TOKEN = "token";
    public static final String SECTION_TOKEN_ATTR_NAME = "name";
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT = "replaceText";
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT_PATTERN = "replaceTextPattern";
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_VALUE = "replaceTextIfNullValue";
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_PATTERN = "replaceTextIfNullPattern";
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_FIELD = "replaceTextIfNullField";
    public static final String SECTION_TOKEN_ATTR_REPLACE_TEXT_DO_NOT_REPLACE = "DO_NOT_REPLACE";


    public static final String SECTION_TOKEN_ATTR_SEQUENCE = "_SEQUENCE";
    public static final String SECTION_TOKEN_ATTR_RANDOM_INTEGER = "_RANDOM_INTEGER";
    public static final String SECTION_TOKEN_ATTR_RANDOM_DATE= "_RANDOM_DATE";
    public static final String SECTION_TOKEN_ATTR_RANDOM_STRING = "_RANDOM_STRING";
    public static final String SECTION_TOKEN_ATTR_RANDOM_FLOAT = "_RANDOM_FLOAT";

    public static final String LOOP = "loop";
    public static final String LOOP_ATTR_TIMES = "times";

    public static final String ENTITY_PROPERTY = "property";
    public static final String FOREACH_ENTITY_PROPERTY = "foreachEntityProperty";
    public static final String FOREACH_ENTITY_PROPERTY_ATTR_WHERE= "where";
	public static final String _REMOVE = "_REMOVE";


    public static final String JAVACODE = "javacode";
    public static final String CODE_TEMPLATE = "code_template";

	private static Category m_log = Config.getLogger(TemplateSection.class);
	protected static String m_defaultEntity = "";
	public static int m_sequence = 1;
	private boolean m_debug = false; /* outputs template.xml file for debug purposes */

	protected Element m_xml = null;
    protected String m_destinationDir = null;
    protected List m_templatesDir= null;
    protected StringBuffer m_out = new StringBuffer();
    protected Hashtable m_tokenGroups = new Hashtable(); // Store hashtable of token groups
	protected Hashtable m_entities= new Hashtable(); // mapping of entity names to their properties

	/**
	 * The token group and entity maps are kept by reference, so what this section loads is visible
	 * to the caller and to handlers built from it.
	 */
	public TemplateSection(Element xml, String destinationDir, List templatesDir, Hashtable tokenGroups, Hashtable entities) {
        m_xml = xml;
        m_destinationDir = destinationDir;
        m_templatesDir = templatesDir;
        m_tokenGroups = tokenGroups;
        m_entities = entities;
    }

    /**
     * process javawriter xml files
     */
    public void process(long configTime) {
        // Token groups and entities must be loaded before any file is created, because sections
        // and foreachEntityProperty nodes read them while the files are generated.
        m_log.debug("processing root token groups");
        processTokenGroups();
		processEntities();
        processCreateFiles(configTime);
    }

    public Collection getTokenGroup(String tokenGroupName) {
        return (Collection) m_tokenGroups.get(tokenGroupName);
    }

    public void setTokenGroup(String tokenGroupName, Collection tokenGroup) {
        m_tokenGroups.put(tokenGroupName, tokenGroup);
    }


    public void processTokenGroups() {
        // getElementsByTagName searches all descendants, so nested tokengroups are loaded too. A
        // later group with the same name replaces an earlier one, and a group without a name
        // attribute throws a NullPointerException.
        NodeList nodes = m_xml.getElementsByTagName(TOKEN_GROUP);
		m_log.debug(nodes.getLength() + " token groups defined");

        for (int i=0;i<nodes.getLength();i++) {
            Element child = (Element) nodes.item(i);
            String name = child.getAttributes().getNamedItem(TOKEN_GROUP_ATTR_NAME).getNodeValue();
            processTokenGroup(name, child);
        }
    }


    public void processTokenGroup(String name, Element xml) {
		m_log.debug("loading token sets for: " + name);

        NodeList nodes = xml.getElementsByTagName(TOKEN_SET);
		m_log.debug(nodes.getLength() + " token sets defined");

        Vector tokenSets = new Vector(nodes.getLength());
        for (int i=0;i<nodes.getLength();i++) {
            Hashtable token_set = new Hashtable();
            NamedNodeMap attributes = nodes.item(i).getAttributes();
            for (int j=0; j<attributes.getLength(); j++) {
                Node attribute = attributes.item(j);
                String attributeName = attribute.getNodeName();
                String attributeValue = attribute.getNodeValue();
                if (attributeName.equals("name")) {
                }
                // Every attribute, including name, becomes a token in the set.
                token_set.put(attributeName, attributeValue);
            }
            tokenSets.add(token_set);
        }
        setTokenGroup(name, tokenSets);
    }

    /** Returns the properties of an entity */
	public Collection getEntity(String entityName) {
        return (Collection) m_entities.get(entityName);
    }

    /** Store the properties of an entity */
    public void setEntity(String entityName, Vector entityProperties) {
        m_entities.put(entityName, entityProperties);
    }

    public void processEntities() {
        NodeList nodes = m_xml.getElementsByTagName(ENTITY);
		m_log.debug(nodes.getLength() + " entities defined");

        for (int i=0;i<nodes.getLength();i++) {
            Element child = (Element) nodes.item(i);
            String entityName = child.getAttributes().getNamedItem(ENTITY_NAME).getNodeValue();
            processEntity(entityName, child);
        }
    }

    public void processEntity(String entityName, Element xml) {
		m_log.debug("loading entity properties for: " + entityName);

        NodeList nodes = xml.getElementsByTagName(ENTITY_PROPERTY);
		m_log.debug(nodes.getLength() + " entity properties defined for: " + entityName);

        Vector entityProperties = new Vector(nodes.getLength());
        for (int i=0;i<nodes.getLength();i++) {
            Hashtable entityProperty = new Hashtable();
            NamedNodeMap attributes = nodes.item(i).getAttributes();
            for (int j=0; j<attributes.getLength(); j++) {
                Node attribute = attributes.item(j);
                String attributeName = attribute.getNodeName();
                String attributeValue = attribute.getNodeValue();
                if (attributeName.equals("name")) {
                }
                entityProperty.put(attributeName, attributeValue);
            }
            entityProperties.add(entityProperty);
        }
        setEntity(entityName, entityProperties);
    }

    public void processCreateFiles(long configTime) {
        /** Find the files to create */
        NodeList nodes = m_xml.getElementsByTagName(CREATE_FILE);
		m_log.debug("PROCESSING FILES: " + nodes.getLength() + " files to create");

        /** Process Templates */
        for (int i=0;i<nodes.getLength();i++) {
            Element child = (Element) nodes.item(i);
			String filename = child.getAttributes().getNamedItem(CREATE_FILE_ATTR_FILENAME).getNodeValue();

			/** Set the defaultEntity for the current file */
			Node defaultEntityNode = child.getAttributes().getNamedItem(CREATE_FILE_ATTR_DEFAULT_ENTITY);
			String defaultEntity = defaultEntityNode != null ? defaultEntityNode.getNodeValue() : null;
			if (defaultEntity != null) {
				// m_defaultEntity is static, so a createfile without a defaultEntity attribute
				// uses the entity of the last createfile that had one, across every
				// TemplateSection instance.
				m_defaultEntity = defaultEntity;
			}

			String template = child.getAttributes().getNamedItem(CREATE_FILE_ATTR_TEMPLATE).getNodeValue();
            File createdFile = new File(m_destinationDir + "/" + filename);

			/** If the overwrite attribute is specified and set to no and the file exists skip the file */
			if (child.getAttributes().getNamedItem(CREATE_FILE_ATTR_OVERWRITE) != null
				&& (("no".equalsIgnoreCase(child.getAttributes().getNamedItem(CREATE_FILE_ATTR_OVERWRITE).getNodeValue().toLowerCase()))
					|| ("false".equalsIgnoreCase(child.getAttributes().getNamedItem(CREATE_FILE_ATTR_OVERWRITE).getNodeValue().toLowerCase())))
				&& createdFile.exists()) {
				m_log.info("\n---> '" + filename + "' - file exists skipping, overwrite=no");
			} else {
				boolean skipFile = false;
				if (createdFile.exists()) {
					String templatePathName = null;
					boolean templatePathFound = false;
					/** Search for Template Files in the Template Directories */
					for (Iterator t=m_templatesDir.iterator();t.hasNext();) {
						Object templateDir = t.next();
						templatePathName = templateDir + "/" + template;
						File templatePath = new File(templatePathName);
						if(templatePath.exists()) {
							templatePathFound = true;
							break;
						}
					}
					long templateTime = 0;
					if (templatePathFound) {
						templateTime = new File(templatePathName).lastModified();
					}
					long createdFileTime = createdFile.lastModified();
					/** If the template is newer than the created file then the file needs to be rewritten */
					if (templateTime > createdFileTime) {
						m_log.info("\n---> '" + filename + "' - file exists and but template has changed, rewriting");
					} else if (createdFileTime < configTime + 15000 && createdFileTime >= configTime) {

						/** Skip files written within 15 seconds after the config file time */
						skipFile = true;
						m_log.info("\n---> '" + filename + "' - file exists and within 15 seconds of the config file skipping");
					} else if (createdFileTime > configTime) {
						skipFile = true;
						m_log.info("\n---> '" + filename + "' - file exists and is newer than config file skipping");
					}
				}
				if (!skipFile) {
					// The handler gets no xml and shares this section's token group and entity
					// maps, so it sees every group and entity loaded so far and starts with its
					// own output buffer.
					TemplateSection handler = new TemplateSection(null, m_destinationDir, m_templatesDir, m_tokenGroups, m_entities);
					handler.processCreateFile(filename, template, "");
				}
			}

        }
    }

	public void processCreateFile(String filename, String template, String entity) {
		m_log.debug("PROCESSING FILE: " + filename);
		/** Search for Template Files in the Template Directories */
		String fileTemplate = null;
		boolean templatePathFound = false;
		String templatePathName = null;
		for (Iterator t=m_templatesDir.iterator();t.hasNext();) {
			Object templateDir = t.next();
			templatePathName = templateDir + "/" + template;
			File templatePath = new File(templatePathName);
			if(templatePath.exists()) {
				templatePathFound = true;
				break;
			}
		}
		if (!templatePathFound) {
			m_log.error("-----ERROR Can't find template file (" + template + ") in directories (" + Util.join(", ", m_templatesDir) + ")");
			return;
		}
		try {
			fileTemplate = Util.readFileIntoString(templatePathName);
			fileTemplate = fileTemplate.trim();
		} catch (Exception e) {
			m_log.error("-----ERROR Can't read (" + templatePathName + "):" + e);
			return;
		}

		/** Convert the file template into an xml document that we can easily process using a tree of nodes instead of
		 regular expressions to search and replace text. Also allow the C style comments to work. */
		String xmlFile = prepareTemplate(fileTemplate);

		StringBuffer out = new StringBuffer();
		Document documentNode = null;
		try {
			/** This is the output that allows devlopers to see what the actual build xml file that is generated looks like */
			if (m_debug) {
				Util.writeStringIntoFile(m_destinationDir + "/" + filename + ".xml", xmlFile);
			}
			/** Convert the template file into an xml document so it can be processed as a DOM tree */
			documentNode = XmlUtil.getXmlDocument(xmlFile);
			try {
				Element sectionNode = documentNode.getDocumentElement();
				/** Start with an empty token map */
				this.processTemplate(sectionNode,out, new Hashtable());
			} catch (Exception e) {
				m_log.error("Javawriter Error: Processing template file error: " + e, e);
				// On a processing error, the intermediate xml is appended after any output already
				// produced and is then written to the destination file.
				out.append(xmlFile);
			}
		} catch (Exception e) {
			m_log.error("Javawriter Error: Template file could not be turned into xml file (Writing template file for debugging): " + e);
			// If the xml cannot be parsed, the destination file receives the intermediate xml so
			// it can be inspected.
			out.append(xmlFile);
		}

		try {
			File destinationFile = new File(m_destinationDir + "/" + filename);
			if (destinationFile.exists()) {
				String currentContent = Util.readFileIntoString(destinationFile);
				/** Normalize line endings before comparing */
				currentContent = Util.replace(currentContent, "\r\n", "\n");
				m_log.info("Comparing existing file to new file: " + currentContent.length() + ", " + out.length());
				// Skipping an identical write leaves the file's modification time unchanged, which
				// feeds the timestamp checks in processCreateFiles.
				if (currentContent.equals(out.toString())) {
					m_log.info("Skipping file write because results are the same: " + filename);
					return;
				}
			}

			m_log.info("\n---> '" + filename + "' - created file from template (" + template + ")");
			Util.writeStringIntoFile(m_destinationDir + "/" + filename, out);
		} catch (Exception e) {
			m_log.error("-----ERROR creating file (" + filename + "):" + e);
			return;
		}

    }


    /**
     * work on a section tag and process a section tree and all the child javacode and section nodes
     */
    protected void processTemplate(Element templateNode, StringBuffer out, Hashtable token_group) {
		String nodeName = templateNode.getNodeName();

		if (nodeName.equals(SECTION) || nodeName.equals(FOREACH_ENTITY_PROPERTY)) {
			String tokenGroupNames;
			Vector tokenGroups = null;

			if (nodeName.equals(SECTION)) {
				tokenGroupNames = templateNode.getAttributes().getNamedItem(SECTION_ATTR_TOKENGROUPS).getNodeValue();
				tokenGroups = this.getTokenGroups(tokenGroupNames);
				m_log.debug("Token groups (" + tokenGroupNames + ") found: " + tokenGroups.size());
			} else if (nodeName.equals(FOREACH_ENTITY_PROPERTY)) {
				String where = "";
				if (templateNode.getAttributes().getNamedItem(FOREACH_ENTITY_PROPERTY_ATTR_WHERE) != null) {
					where = templateNode.getAttributes().getNamedItem(FOREACH_ENTITY_PROPERTY_ATTR_WHERE).getNodeValue();
				}
				// foreachEntityProperty always reads the current static default entity.
				tokenGroups = this.getEntityProperties(m_defaultEntity, where);
				m_log.debug("Entity (" + m_defaultEntity + "), " + where + ": " + tokenGroups.size());
			}
			if (tokenGroups == null) return;

			// The section's own token declarations are read once and reused for every token set.
			Vector childNodeTokenNames = this.getChildTokenNames(templateNode);

			Iterator y = tokenGroups.iterator();
			while (y.hasNext()) {
				Vector token_set = (Vector) y.next();
				// iterate through tokens in the token_set vector
				for (Iterator x=token_set.iterator();x.hasNext();) {
					Hashtable tokenData = (Hashtable) x.next();

					// Each token set gets its own map cloned from the parent's, so tokens resolved
					// for one set or sibling never leak into another.
					Hashtable newHashtable = loadTokenData(token_group, childNodeTokenNames, tokenData);

					/** Process the children of the section node with the token values of this token set */
					NodeList sectionChildren = templateNode.getChildNodes();
					for (int i = 0; i < sectionChildren.getLength();i++) {
						Node sectionChild = sectionChildren.item(i);
						if (sectionChild.getNodeType() == Node.ELEMENT_NODE) {
							/** Process the if statements inside of the section tags */
							if (sectionChild.getNodeName().equals("if")) {
								Element ifElement = (Element) sectionChild;
								String where = ifElement.getAttribute("condition");
								m_log.debug("Condition: " + where + ", " + tokenData.get("functionName") + ", " + tokenData.get("dataType") + " = " + analyzeWhere(tokenData, where));
								// The condition is tested against the raw token set, not the
								// merged token map. The if children get a map built from the
								// parent's tokens plus the tokens declared inside the if, so
								// tokens declared directly on the section are not visible there.
								if (analyzeWhere(tokenData, where)) {
									NodeList ifChildren = sectionChild.getChildNodes();
									Vector ifChildNodeTokenNames = this.getChildTokenNames(ifElement);
									Hashtable ifNewHashtable = loadTokenData(token_group, ifChildNodeTokenNames, tokenData);

									/** Process the children of the if tag with the token values of the if tag */
									for (int j = 0; j < ifChildren.getLength();j++) {
										Node ifChild = ifChildren.item(j);
										if (ifChild.getNodeType() == Node.ELEMENT_NODE) {
											this.processTemplate((Element) ifChild, out, ifNewHashtable);
										}
									}
								}
							} else {
								this.processTemplate((Element) sectionChild, out, newHashtable);
							}
						}
					}
				}
			}

		} else if (nodeName.equals(LOOP)) {
			// The sequence counter is static and restarts at 1 on every loop node, so a nested
			// loop also restarts the count of the loop around it. _SEQUENCE tokens take successive
			// values from it.
			m_sequence = 1;
			// 0 is passed as the fallback for times, in which case the loop body is not emitted.
			// The children keep the enclosing token map.
			int times = Util.toInteger(templateNode.getAttributes().getNamedItem(LOOP_ATTR_TIMES).getNodeValue(), new Integer(0));

			for (int i=0; i < times;i++) {
				/* loop through the nodes in this section and process them */
				NodeList children = templateNode.getChildNodes();
				for (int j = 0;j<children.getLength();j++) {
					Node childNode = children.item(j);
					if (childNode.getNodeType() == Node.ELEMENT_NODE) {
						this.processTemplate((Element) childNode, out, token_group);
					}
				}
			}
		} else if (nodeName.equals(JAVACODE)) {
			NodeList javacodeChildren = templateNode.getChildNodes();
			for (int i = 0; i < javacodeChildren.getLength();i++) {
				Node javacodeChild = javacodeChildren.item(i);
				if (javacodeChild.getNodeType() == Node.CDATA_SECTION_NODE) {
					String codeText = javacodeChild.getNodeValue();
					/* Prevent whitespace only text */
					if (Util.removeNewline(Util.removeSpaces(codeText)).length() != 0) {
						// The leading newline that prepareTemplate writes after "<![CDATA[" is
						// dropped here, so "\nfoo" becomes "foo". Text of two characters or fewer
						// is kept whole.
						if (codeText.length() > 2) {
							codeText = codeText.substring(1);
						}
						/* Perform token replacements */
						codeText = TokenReplacer.searchReplaceString(codeText, token_group);
						/* Output java code */
						out.append(codeText);
					}
				}
			}
		} else if (nodeName.equals(CODE_TEMPLATE)) {
			NodeList children = templateNode.getChildNodes();
			for (int i = 0; i < children.getLength();i++) {
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					this.processTemplate((Element) child, out, token_group);
				}
			}
		}
    }

	/** Collects the token definitions that are direct children of the node, so that they can be
	 merged with the tokens of the parent node when the child nodes are processed. */
	public Vector getChildTokenNames(Element templateNode) {
		Vector childTokenNames = new Vector();
		NodeList sectionChildrenForNames = templateNode.getChildNodes();
		for (int i = 0; i < sectionChildrenForNames.getLength();i++) {

			Node sectionChildNodeForName = sectionChildrenForNames.item(i);
			// Only direct token children count; text nodes are named "#text". The name and
			// replaceText attributes are required.
			if (sectionChildNodeForName.getNodeName().equals(SECTION_TOKEN)) {
				Element child = (Element) sectionChildNodeForName;
				Hashtable tokenData = new Hashtable();

				tokenData.put("name", child.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_NAME).getNodeValue());
				tokenData.put("replaceText", child.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT).getNodeValue());
				if (child.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_PATTERN) != null) {
					tokenData.put(SECTION_TOKEN_ATTR_REPLACE_TEXT_PATTERN, child.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_PATTERN).getNodeValue());
				}
				if (child.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_VALUE) != null) {
					tokenData.put(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_VALUE, child.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_VALUE).getNodeValue());
				}
				if (child.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_FIELD) != null) {
					tokenData.put(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_FIELD, child.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_FIELD).getNodeValue());
				}
				if (child.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_PATTERN) != null) {
					tokenData.put(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_PATTERN, child.getAttributes().getNamedItem(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_PATTERN).getNodeValue());
				}
				childTokenNames.add(tokenData);
			}
		}
		return childTokenNames;
	}

	public Hashtable loadTokenData(Hashtable token_group, Vector childNodeTokenNames, Hashtable tokenData)
	{
		// The clone is shallow, which is enough because the values are strings.
		Hashtable newHashtable = (Hashtable) token_group.clone();
		// iterate through tokens in the token_set vector
		for (Iterator z=childNodeTokenNames.iterator();z.hasNext();) {
			Hashtable entityTokenData = (Hashtable) z.next();
			String name = (String) entityTokenData.get("name");

			String replaceText = (String) entityTokenData.get(SECTION_TOKEN_ATTR_REPLACE_TEXT);
			Object replaceTextValue = replaceText;
			if (name == null) {
				m_log.error("Token name not defined: " + name + " (" + replaceText + ")");
				continue;
			}
			// For the generated tokens the replaceText attribute is the text to replace, and the
			// value comes from the counter or random source, not from the token set.
			if (name.equals(SECTION_TOKEN_ATTR_SEQUENCE)) {
				replaceTextValue = new Integer(m_sequence++).toString();
				newHashtable.put(replaceText, replaceTextValue);
				continue;
			}

			if (name.equals(SECTION_TOKEN_ATTR_RANDOM_INTEGER)) {
				replaceTextValue = Util.getRandomInteger().toString();
				newHashtable.put(replaceText, replaceTextValue);
				continue;
			}

			if (name.equals(SECTION_TOKEN_ATTR_RANDOM_DATE)) {
				replaceTextValue = Util.getRandomDate().toString();
				newHashtable.put(replaceText, replaceTextValue);
				continue;
			}
			if (replaceText.equals(SECTION_TOKEN_ATTR_REPLACE_TEXT_DO_NOT_REPLACE)) {
				newHashtable.remove(replaceText);
				continue;
			}
			/* the _REMOVE name replaces the token with an empty string */
			if (name.equals(_REMOVE)) {
				newHashtable.put(replaceText, "");
				continue;
			}

			String replaceTextIfNullValue = (String) entityTokenData.get(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_VALUE);
			String replaceTextIfNullField = (String) entityTokenData.get(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_FIELD);
			String replaceTextIfNullPattern = (String) entityTokenData.get(SECTION_TOKEN_ATTR_REPLACE_TEXT_IF_NULL_PATTERN);
			String replaceTextPattern = (String) entityTokenData.get(SECTION_TOKEN_ATTR_REPLACE_TEXT_PATTERN);

			/** Token Value */
			Object value = tokenData.get(name);
			if (value == null) {
				/* If the value was not found for this node look for it in the parent node */
				value = token_group.get(name);
			}

			if (value == null) {
				/* If a value is not found use the default value, or the value of the fallback field */
				if (replaceTextIfNullValue == null && replaceTextIfNullField != null) {
					value = tokenData.get(replaceTextIfNullField);
				} else {
					value = replaceTextIfNullValue;
				}
				/* If a value is not found use the pattern for missing values */
				replaceTextPattern = replaceTextIfNullPattern;
				m_log.debug("Token value is null, using default value and pattern: "  +replaceText + ", " + name + ", " + replaceTextIfNullValue + ", " + replaceTextIfNullField + ", " + replaceTextIfNullPattern);
			}

			// An unresolved token adds nothing, so the parent's entry for the same replace text,
			// if any, stays in effect and otherwise the text is left as written.
			if (value == null) {
				m_log.debug("Token value null skipping: " + name);
				continue;
			} else {
				/** Apply the pattern to the value if the value exists */
				if (replaceTextPattern != null) {
					if (replaceTextPattern.equals("JAVA")) {
						try {
							// If the bean name conversion throws, the value is used unconverted.
							value = Util.toBeanName((String) value);
						} catch (Exception e) {
							System.out.println("ERROR: " + e);
						}
					} else if (replaceTextPattern.equals("UNDERSCORE")) {
						value = Util.toUnderscore((String) value);
					} else if (replaceTextPattern.equals("PERMALINK")) {
						value = Util.replace(Util.toUnderscore((String) value), "_", "-");
					} else if (replaceTextPattern.equals("LABEL")) {
						value = Util.toLabel((String) value);
					} else {
						// Only the first TOKEN is substituted and 5 is its length. With the
						// pattern "getTOKEN()" and the value "Name", the result is "getName()".
						int tokenOffset = replaceTextPattern.indexOf("TOKEN");
						if (tokenOffset > -1) {
							String patternBefore = replaceTextPattern.substring(0, tokenOffset);
							tokenOffset = tokenOffset + 5;
							String patternAfter = replaceTextPattern.substring(tokenOffset);
							value = patternBefore + value + patternAfter;
						} else {
							/* A pattern without TOKEN is used as the literal replacement text */
							value = replaceTextPattern;
						}
					}
				}
			}
			newHashtable.put(replaceText, value);
			m_log.debug("Token added: " + name + " (" + replaceText + ", " + tokenData.get(name) + ")");
		}
		return newHashtable;
	}

    /**
     * Take a string in the format of "token_group, token_group, token_group"
     * and return a collection of token group objects.
     */
    protected Vector getTokenGroups(String tokenGroupNames) {
        List l = Util.split(",",Util.toSingleSpace(tokenGroupNames));
        Iterator i = l.iterator();
        Vector token_groups = new Vector();
        while (i.hasNext()) {
            String tokenGroupName = (String) i.next();
            // If using a special char .* then iterate and load all groups that mach pattern
            if(tokenGroupName.endsWith(".*")) {
                // The ".*" suffix is removed and the remainder is matched as a plain prefix, so
                // "db.*" selects "db.users" and also "dbx". Matches come in Hashtable key order,
                // which is unspecified. Names without a loaded group are skipped.
                tokenGroupName = tokenGroupName.substring(0,tokenGroupName.length()-2);
                Enumeration keys = m_tokenGroups.keys();
                while(keys.hasMoreElements()) {
                    String loadedGroupName = (String) keys.nextElement();
                    if(loadedGroupName.startsWith(tokenGroupName)) {
                        token_groups.add(getTokenGroup(loadedGroupName));
                    }
                }
            } else {
                if (getTokenGroup(tokenGroupName) != null) {
                    token_groups.add(getTokenGroup(tokenGroupName));
                }
            }
        }
        return(token_groups);
    }

    /**
     * Return the properties of an entity that match the where clause,
     * each property wrapped in its own vector.
     */
	protected Vector getEntityProperties(String entityName, String where) {
		Collection c;
		Vector returnProperties = new Vector();
		c = getEntity(entityName);
		// An unknown entity ends the whole JVM with status -1 rather than skipping the file.
		if (c == null) {
			m_log.error("getEntityProperties invalid: " + entityName + ", possible values: " + Util.join(", ", m_entities.keys()));
			System.exit(-1);
		}
		m_log.debug("getEntityProperties: " +entityName + ", " + where);
		// First get list of entity properties that match the where clause.
		for (Iterator entityPropertyIterator = c.iterator(); entityPropertyIterator.hasNext(); ) {
			Hashtable entityProperties= (Hashtable) entityPropertyIterator.next();
			Vector item;
			if(analyzeWhere(entityProperties, where)) {
				item = new Vector();
				// Each property is wrapped in its own vector so it has the same shape as a token
				// group, a collection of token sets, when processTemplate iterates it.
				item.add(entityProperties);
				returnProperties.add(item);
			}
		}

        return(returnProperties);
    }

    /**
     * Handle the where clause
	 * The where clause is in the style of where="name=Star Date", where="name!=null, first_name=Star Date"
     */
    protected boolean analyzeWhere(Hashtable entityProperties, String where) {
		boolean found = false;
		List whereList = Util.split(",", where);

		// Comma separated clauses must all match; each is trimmed and tested on its own.
		if (whereList.size() > 1) {
			/* We want to make sure that all of the where expressions match, if one does not match return false */
			for (Iterator whereListIterator = whereList.iterator();whereListIterator.hasNext();) {
				String tmpWhere = (String) whereListIterator.next();
				if (!analyzeWhere(entityProperties, tmpWhere.trim())) {
					return false;
				}
			}
			return true;
		}


		// "!=" is tried before "=" because every "!=" also contains "=". A clause that splits into
		// fewer than two parts matches everything.
		List whereMatch = Util.split("!=", where);
		boolean not = whereMatch.size() >= 2;
		if (!not) {
			whereMatch = Util.split("=", where);
		}

	    /* If not expression that we can look for then assume that this is ok */
		if (whereMatch.size() < 2) {
			return true;
		}

		String name = (String) whereMatch.get(0);
		String value = (String) whereMatch.get(1);

        name = name.trim();
        /* check where values against values of the entityProperties hashtable */

		List orValuesList = Util.split("||", value.trim());
		for (Iterator orValues = orValuesList.iterator(); orValues.hasNext();) {
			String orValue = ((String) orValues.next()).trim();
			// "null" matches a property that is missing or blank, not the literal text.
			if (orValue.equals("null")) {
				/** Here look for null values or no value specified values, always use entityProperties not token sets */
				if (!entityProperties.containsKey(name) || Util.isBlankOrNull(entityProperties.get(name))) {
					found = true;
					break;
				}
			} else if (entityProperties.get(name) != null && entityProperties.get(name).equals(orValue)) {
				found = true;
				break;
			}
		}

		if (not) {
			/* switch found to !found for use with != expression */
			found = !found;
		}
    	return(found);
    }
		
	public String prepareTemplate(String fileTemplate) {
		StringBuffer xml = new StringBuffer(fileTemplate.length());
		/* Split the template into lines */
		StringTokenizer lines = new StringTokenizer(fileTemplate, "\n");
		boolean lineSearch = true;
		// comment is true while no javacode block is open, so the next plain line opens one.
		boolean comment = true;
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			/** Remove the '\r' left over from '\r\n' line endings after splitting on '\n'. */
			if (line.endsWith("\r")) {
				line = line.substring(0,line.indexOf("\r"));
			}
			String lineRight = line.trim();
			if (lineSearch) {
				if (lineRight.indexOf("////**") > -1) {
					/* If the current line has the start token of a multiline no print comment, skip the lines until
					   the end token is found */
					boolean keepLooping = true;
					while (keepLooping && lines.hasMoreTokens()) {
						line = lines.nextToken();
						if (line.endsWith("\r")) {
							line = line.substring(0,line.indexOf("\r"));
						}
						if (line.trim().indexOf("**////") > -1) {
							keepLooping = false;
						}
					}
				} else if (lineRight.indexOf("////") > -1) {
					/* Do nothing with a single line comment because this is the No Print Comment */
				} else if (lineRight.indexOf("///") > -1) {
					/* Close an open javacode node */
					if (!comment) {
						xml.append("]]>\n</javacode>\n");
						comment = true;
					}
					String jCode = line.substring(line.indexOf("///") + 3).trim();
					xml.append(jCode);
					xml.append("\n");
				} else if (lineRight.startsWith("/***")) {
					if (!comment) {
						xml.append("]]>\n</javacode>\n");
						comment = true;
					}
					String jCode = line.substring(line.indexOf("/***") + 4).trim();
					// A directive that ends with "***/" on the same line is closed here, so the
					// lines after it stay code.
					lineSearch = jCode.endsWith("***/");
					xml.append(lineSearch ? jCode.substring(0, jCode.length() - 4) + "\n" : jCode);
				} else {
					if (comment) {
						xml.append("<javacode>\n<![CDATA[\n");
						comment = false;
					}
					xml.append(line);
					xml.append("\n");
				}
			} else {
				if (lineRight.startsWith("***/")) {
					xml.append("\n");
					lineSearch = true;
				} else if (lineRight.endsWith("***/")) {
					String jCode = lineRight.substring(0, lineRight.lastIndexOf("***/"));
					xml.append(jCode);
					xml.append("\n");
					lineSearch = true;
				} else {
					xml.append(lineRight);
					xml.append(" ");
				}
			}
		}
		// A javacode block still open at the end is closed as before a directive.
		if (!comment) {
			xml.append("]]>\n</javacode>\n");
		}
		// The root is code_template, which processTemplate walks as a plain container.
		return "<code_template>" + xml.toString() + "</code_template>";
	}
	
}
