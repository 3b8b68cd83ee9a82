/*
 * Extends the Struts radio tag so the property name is converted to the form's name. It keeps the
 * name as written in the page so the conversion can be repeated when the tag starts.
 */
package com.valdatra.struts.taglib;

import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.jsp.JspDebug;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.RadioTag;

public class ZRadioTag extends RadioTag
{
	private static Logger m_log    = Logger.getLogger (ZRadioTag.class);
	protected JspDebug    m_jspd;
	protected String      m_originalPropertyName;

	public void setProperty (String property)
	{	m_originalPropertyName = property;
		m_log.debug ("RadioTag setProperty");
		super.setProperty (StrutsUtil.convertPropertyNameToFormName (pageContext, property));
	}

	public int doStartTag ()
		throws JspException
	{	m_log.debug ("RadioTag doStartTag.setProperty");
		// Converting again from the kept original applies the conversion once, against the page
		// context current at start, rather than reusing the value stored at set time.
		super.setProperty (StrutsUtil.convertPropertyNameToFormName (pageContext, m_originalPropertyName));
		return super.doStartTag ();
	}
}
