package com.valdatra.struts.taglib;

import com.valdatra.template.TokenReplacer;
import com.valdatra.util.Util;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Replaces the ${beanName.property} name with the
 * actual value of the bean's property.
 */
public class ZReplaceBeanTag extends BodyTagSupport
{
	// Private Constants
	private static Logger m_log = Logger.getLogger (ZReplaceBeanTag.class);

	/**
	 * The name of the bean whose properties are substituted.
	 */
	protected String m_name = null;

	/**
	 * The prefix used in the replacement tokens; defaults to the bean name.
	 */
	protected String m_id = null;

	public void setName (String name)
	{	this.m_name = name;
	}
    public void setId (String id)
    {	this.m_id = id;
    }

	// <editor-fold defaultstate="collapsed" desc=" ReplaceBean ">
	public int doAfterBody ()
		throws JspException
	{	String propertyName = "none";
		// Page scope first; a null there falls back to the request attribute of the same name.
		Object bean = RequestUtils.lookup (pageContext, m_name, "page");
		
		if(bean==null)
		{
			bean = pageContext.getRequest().getAttribute(m_name);
		}

		try
		{	BodyContent bc = getBodyContent ();
			if (bc == null)
			{
				return SKIP_BODY;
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
				// Tokens look like "${user.email}" when m_id is "user": the text between the
				// prefix and the next "}" is taken as the property name, here "email".
				String searchKey = "${" + m_id + ".";
				int indexStart = searchReplace.indexOf (searchKey);

				while (indexStart > -1)
				{	int indexEnd = searchReplace.indexOf ("}", indexStart);
					propertyName = searchReplace.substring (indexStart + searchKey.length (), indexEnd);

					// Read the property value from the bean.
					Object value = PropertyUtils.getProperty (bean, propertyName);
					// A null property prints as an empty string.
					if (value == null)
						value = "";

					// Store the search and replace data into a hash.
					String key = searchKey + propertyName + "}";
					// Values are HTML-escaped. A repeated token maps to the same key, so it is
					// stored once.
					hashReplace.put (key, ResponseUtils.filter (value.toString ()));

					indexStart = searchReplace.indexOf (searchKey, indexEnd);
				}

				// Search and replace the data.
				searchReplace = TokenReplacer.searchReplaceString (searchReplace, hashReplace);

				// Write out the stream.
				out.print (searchReplace);
				// Cleared after output so that, if this handler is used again, m_id is defaulted
				// from that use's name.
				m_name = null;
				m_id = null;
			}
		}
		catch (IOException e)
		{	throw new JspException ("Error:" + e.getMessage ());
		}
		catch (Exception e)
		{	String errorMessage;
			// The fallback builds the same message if building it the first time throws.
			try
			{	if (bean != null)
					errorMessage = "ZReplaceBeanTag: Bean - " + bean.getClass () +
										", Bean Name ->" + m_name +
										",  Property Name -> " + propertyName +
										", " + Util.getStackTrace (e);
				else
					errorMessage = "ZReplaceBeanTag: Bean is NULL!!!" +
										", Bean Name ->" + m_name +
										",  Property Name -> " + propertyName +
										", " + Util.getStackTrace (e);
			}
			catch (Exception e2)
			{
				if (bean != null)
					errorMessage = "ZReplaceBeanTag: Bean - " + bean.getClass () +
										", Bean Name ->" + m_name +
										",  Property Name -> " + propertyName +
										", " + Util.getStackTrace (e);
				else
					errorMessage = "ZReplaceBeanTag: Bean - is NULL!!!" +
										", Bean Name ->" + m_name +
										",  Property Name -> " + propertyName +
										", " + Util.getStackTrace (e);
			}
			m_log.error (errorMessage, e);
			throw new JspException (errorMessage);
		}
		return (SKIP_BODY);
	}

	/**
	 * Buffering makes the body available to doAfterBody as BodyContent.
	 */
	public int doStartTag ()
		throws JspException
	{	return EVAL_BODY_BUFFERED;
	}
} // </editor-fold>
