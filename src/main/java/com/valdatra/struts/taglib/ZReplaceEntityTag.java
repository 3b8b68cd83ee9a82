package com.valdatra.struts.taglib;

import com.valdatra.entity.Entity;
import com.valdatra.template.TokenReplacer;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Replaces the ${entityName.property} name with the
 * actual value of the entity's property.
 */
public class ZReplaceEntityTag extends BodyTagSupport
{
	// Private Constants
	private static Logger m_log = Logger.getLogger (ZReplaceEntityTag.class);
	/**
	 * Properties left out of the "propertyNames" listing. Only the keys matter; the value is a
	 * marker.
	 */
	public static Hashtable m_propertyNamesToIgnore = new Hashtable ();
	static
	{	m_propertyNamesToIgnore.put ("PK", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("PKName", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("autoLoad", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("class", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("database", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("dbTableName", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("entityDateCreated", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("entityDateCreatedName", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("foreignPropertyNames", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("fromResultSet", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("fullyLoaded", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("hashtableRecord", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("lastErrorCode", Util.S_INTEGER_ONE);
		m_propertyNamesToIgnore.put ("recordCount", Util.S_INTEGER_ONE);
	}

	/**
	 * The name of the entity whose properties are substituted.
	 */
	protected String m_name = null;

	/**
	 * The prefix used in the replacement tokens; defaults to the entity name.
	 */
	protected String m_id = null;

	/**
	 * Only created in doStartTag, and only when the debug level is non-zero.
	 */
	JspDebug m_debug = null;

	/**
	 * Set the name of the entity to look up.
	 */
	public void setName (String name)
	{	this.m_name = name;
	}

	/**
	 * Set the prefix used in the replacement tokens.
	 */
    public void setId (String id)
    {	this.m_id = id;
    }

	// <editor-fold defaultstate="collapsed" desc=" ReplaceEntity ">
	public int doStartTag ()
		throws JspException
	{	if (JspDebug.getDebugLevel () != JspDebug.DEBUG_NONE)
			m_debug = new JspDebug (pageContext.getSession ());

		return EVAL_BODY_BUFFERED;
	}

	public int doAfterBody ()
		throws JspException
	{	String propertyName = "none";
		// The cast sits outside the try, so a non-Entity bean throws ClassCastException without
		// the error-message handling below.
		Entity entity =  (Entity) RequestUtils.lookup (pageContext, m_name, "page");
		
		if(entity==null)
		{
			entity = (Entity) pageContext.getRequest().getAttribute(m_name);
		}

		String errorMessage;
		try
		{	BodyContent bc = getBodyContent ();
			if (bc == null)
			{	return SKIP_BODY;
			}

			String searchReplace = bc.getString ();
			JspWriter out = bc.getEnclosingWriter ();

			if (searchReplace != null)
			{	if (m_id == null)
					m_id = m_name;

				// Get the information that we are searching
				// for and the data that we are replacing it
				// with.
				Hashtable hashReplace = new Hashtable ();
				String searchKey = "${" + m_id + ".";
				int indexStart = searchReplace.indexOf (searchKey);

				while (indexStart > -1)
				{	int indexEnd = searchReplace.indexOf ("}", indexStart);
					propertyName = searchReplace.substring (indexStart + searchKey.length (), indexEnd);

					String value = null;

					// The reserved name "propertyNames" yields three blocks separated by blank
					// lines: "name => type" lines, a label with a "${id.name}" token per property,
					// and a label with a ready-made tag per property.
					if (propertyName.equals ("propertyNames"))
					{	Vector propertyInfo = new Vector ();
						Vector propertiesToReference = new Vector ();
						Vector propertiesToTag = new Vector ();

						PropertyDescriptor[] jbProperties = PropertyUtils.getPropertyDescriptors (entity);
						for (int x = 0; x < jbProperties.length; x++)
						{	String name = jbProperties[x].getDisplayName ();
							Class clas = jbProperties[x].getPropertyType ();

							// Ignore some of the properties.
							if (m_propertyNamesToIgnore.get (name) != null)
							{
								continue;
							}

							String tagForm = "&lt;zl:write name=\"" + m_id + "\" property=\"" + name + "\" /&gt;";

							// Vector properties get an iterate tag instead.
							if (clas.toString ().equals ("class java.util.Vector"))
							{	tagForm = "&lt;logic:iterate name=\"" + m_id + "\" property=\"" + name + "\" id=\"" + m_id + "Item\"&gt;" +
										  "&lt;/logic:iterate&gt;";
							}

							propertyInfo.add (name + " => " + clas);

							// Add the property to display for the user and the class contents
							// of the property.
							propertiesToReference.add ("&lt;label&gt;" + name + "&lt;/label&gt" +
									" ${" + m_id + "." + name + "}&lt;br/&gt;");
							propertiesToTag.add ("&lt;label&gt;" + name + "&lt;/label&gt " + tagForm + "&lt;br/&gt;");
						}

						// This value skips ResponseUtils.filter. Its markup is written pre-escaped
						// as &lt; and &gt; so it shows as text.
						value = Util.join ("\n", propertyInfo) + "\n\n" +
								Util.join ("\n", propertiesToReference) + "\n\n" +
								Util.join ("\n", propertiesToTag);
					}
					else
					{	value = ResponseUtils.filter (entity.getPropertyAsString (propertyName));
					}

					// Store the search and replace data into a hash.
					String key = searchKey + propertyName + "}";
					hashReplace.put (key, value);

					// The search resumes at the closing brace, so the next token must start after
					// it.
					indexStart = searchReplace.indexOf (searchKey, indexEnd);
				}

				// Search and replace the data.
				searchReplace = TokenReplacer.searchReplaceString (searchReplace, hashReplace);

				// Write out the stream.
				out.print (searchReplace);
				m_name = null;
				m_id = null;
			}
		}
		catch (IOException e)
		{	throw new JspException ("Error:" + e.getMessage ());
		}
		catch (Exception e)
		{	try
			{	if (entity != null)
					errorMessage = "ZReplaceEntityTag: Entity - " + entity.getClass () +
										", PK -> " + entity.getPK () +
										", Bean Name ->" + m_name +
										",  Property Name -> " + propertyName +
										", " + Util.getStackTrace (e);
				else
					errorMessage = "ZReplaceEntityTag: Entity is NULL!!!, PK -> " + entity.getPK () +
										", Bean Name ->" + m_name +
										",  Property Name -> " + propertyName +
										", " + Util.getStackTrace (e);
			}
			catch (Exception e2)
			{
				// Reached when reading the PK fails. This always happens for a null entity,
				// because the other branch calls getPK on it. The message then reports the PK as
				// Unknown.
				if (entity != null)
					errorMessage = "ZReplaceEntityTag: Entity - " + entity.getClass () +
										", PK -> Unknown, Bean Name ->" + m_name +
										",  Property Name -> " + propertyName +
										", " + Util.getStackTrace (e);
				else
					errorMessage = "ZReplaceEntityTag: Entity - is NULL!!!, PK -> Unknown, Bean Name ->" + m_name +
										",  Property Name -> " + propertyName +
										", " + Util.getStackTrace (e);
			}
			m_log.error (errorMessage, e);
			throw new JspException (errorMessage);
		}
		return (SKIP_BODY);
	}
} // </editor-fold>
