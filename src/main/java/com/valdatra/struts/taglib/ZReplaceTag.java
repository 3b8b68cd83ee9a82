/*
 * Body tag that buffers its content and looks up a value from a bean property, a request attribute
 * or a String bean. It replaces each occurrence of the configured replace text in the body with
 * that value and writes the result to the enclosing writer. doStartTag asks for a buffered body
 * and, only when debugging is on, creates the logger that doAfterBody uses. doAfterBody does the
 * lookup, escaping, optional wiki conversion and replacement in one pass.
 */
package com.valdatra.struts.taglib;

import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.template.TokenReplacer;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Replaces the given replace text in the body with the
 * value of a bean or of a bean's property.
 */
public class ZReplaceTag extends BodyTagSupport
{
	// Private Constants
	private static Logger m_log = Logger.getLogger (ZReplaceTag.class);
	/**
	 * When true, the value is HTML-escaped before it is inserted.
	 */
	protected boolean     filter = true;
	JspDebug              m_debug = null;


	/**
	 * The name of the bean to look up.
	 */
	protected String m_name;
	protected String m_property;
	protected String m_replaceText;
	protected String m_defaultIfNull;
	protected String m_convert;


	public void setReplaceText (String p_replaceText)
	{	m_replaceText = p_replaceText;
	}

	public void setName (String p_name)
	{	m_name = p_name;
	}

	public void setProperty (String p_property)
    {	m_property = StrutsUtil.convertPropertyNameToFormName (pageContext, p_property);
    }

	public void setDefaultIfNull (String p_defaultIfNull)
	{	m_defaultIfNull = p_defaultIfNull;
	}

	public void setConvert (String p_convert)
	{	m_convert = p_convert;
	}

	public boolean getFilter ()
	{	return filter;
	}

	public void setFilter (boolean p_filter)
	{	filter = p_filter;
	}


	// <editor-fold defaultstate="collapsed" desc=" Replace ">
	public int doStartTag ()
		throws JspException
	{	if (JspDebug.getDebugLevel () != JspDebug.DEBUG_NONE)
			m_debug = new JspDebug (pageContext.getSession ());

		// Buffering is needed so doAfterBody can read the whole body through getBodyContent.
		return EVAL_BODY_BUFFERED;
	}

	public int doAfterBody ()
		throws JspException
	{
		try
		{	BodyContent bc = getBodyContent ();
			if (bc == null)
			{	return SKIP_BODY;
			}

			String searchReplace = bc.getString ();
			JspWriter out = bc.getEnclosingWriter ();

			if (searchReplace != null)
			{	Object value = null;
				String result;

				// With a property set, the bean is searched in every scope because the scope
				// argument is null.
				if (m_property != null)
					value = RequestUtils.lookup (pageContext, m_name, m_property, null);
				else
				{	value = pageContext.getRequest ().getAttribute (m_name);
					if (value == null)
					{	Object bean = RequestUtils.lookup (pageContext, m_name, null);
						if (bean instanceof String)
							value = bean;
					}
				}

				if (value == null)
					value = m_defaultIfNull;

				// This uses the same test as doStartTag, so m_debug has been created whenever this
				// branch runs.
				if (JspDebug.getDebugLevel () != JspDebug.DEBUG_NONE)
					m_debug.log ("Replaced text with value: " + m_replaceText + ", " + value);

				if (value != null)
				{	String valueString = value.toString ();
					// Filtering runs before conversion, so the text is escaped and the generated HTML
					// is kept.
					String filteredValue = (filter) ? ResponseUtils.filter (valueString) : valueString;
					// Only the exact value "wikiToHtml" triggers conversion. For example, with
					// body "Hi NAME", replace text "NAME" and value "<b>", filtering gives "Hi
					// &lt;b&gt;".
					if (m_convert != null && m_convert.equals ("wikiToHtml"))
						filteredValue = convertWikiToHtml (filteredValue);
					result = TokenReplacer.searchReplaceString (searchReplace, m_replaceText, filteredValue);
				}
				else
					result = TokenReplacer.searchReplaceString (searchReplace, m_replaceText, "");

				// Write out the stream.
				out.print (result);
			}
		}
		catch (IOException e)
		{	throw new JspException ("Error:" + e.getMessage ());
		}
		catch (Exception e)
		{	String errorMessage = "ZReplaceTag: Bean Name ->" + m_name +
									",  Property Name -> " + m_property +
									", " + Util.getStackTrace (e);
			// Any other failure is logged with its stack trace and rethrown as a JspException
			// naming the bean and property.
			m_log.error (errorMessage, e);
			throw new JspException (errorMessage);
		}
		// Returning SKIP_BODY stops a second body evaluation, so the body is processed once.
		return (SKIP_BODY);
	}

	/**
	 * Protected so a subclass can supply another conversion. It delegates to
	 * Util.convertWikiToHtml.
	 */
	protected String convertWikiToHtml (String p_wiki)
		throws Exception
	{	return Util.convertWikiToHtml (".", p_wiki);
	}
} // </editor-fold>
