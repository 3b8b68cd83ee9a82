/*
 * Struts checkbox tag whose property attribute is converted to a form field name by StrutsUtil.
 * The name as written is kept so that doStartTag can repeat the conversion against the page
 * context in use for the current tag invocation.
 */
package com.valdatra.struts.taglib;

import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.jsp.JspDebug;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.CheckboxTag;

public class ZCheckboxTag extends CheckboxTag
{
  private static Logger m_log = Logger.getLogger (ZCheckboxTag.class);

  protected JspDebug m_jspd;

  protected String m_originalPropertyName;

  public void setProperty (String propertyName)
  {
    m_originalPropertyName = propertyName;

    m_log.debug ("CheckboxTag setProperty");
    super.setProperty (StrutsUtil.convertPropertyNameToFormName (pageContext,propertyName));
  }

  public int doStartTag () throws JspException
  {
    m_log.debug ("CheckboxTag doStartTag.setProperty");

    // Reconverts from the kept name instead of reusing the value converted when the setter ran.
    super.setProperty (StrutsUtil.convertPropertyNameToFormName (pageContext,m_originalPropertyName));

    return super.doStartTag ();
  }
}
