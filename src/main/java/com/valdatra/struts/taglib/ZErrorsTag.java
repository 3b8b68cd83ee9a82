/*
 * Struts html:errors tag whose output is framed by two HTML comment markers, written around the
 * error output at start tag, so the block can be located in the rendered page. Both markers are
 * written even when there are no errors.
 */
package com.valdatra.struts.taglib;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.ErrorsTag;
import org.apache.struts.util.ResponseUtils;

public class ZErrorsTag extends ErrorsTag
{
  public final static String ERROR_START_MARKER = "<!--**ERRORS START**-->";
  public final static String ERROR_END_MARKER = "<!--**ERRORS END**-->";

  private static Logger m_log = Logger.getLogger (ZErrorsTag.class);

  public int doStartTag () throws JspException
  {
    ResponseUtils.write(pageContext,ERROR_START_MARKER);
    int i = super.doStartTag ();
    ResponseUtils.write(pageContext,ERROR_END_MARKER);

    return i;
  }
}
