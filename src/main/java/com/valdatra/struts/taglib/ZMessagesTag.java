package com.valdatra.struts.taglib;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.MessagesTag;
import org.apache.struts.util.ResponseUtils;

public class ZMessagesTag extends MessagesTag
{
  public final static String Message_START_MARKER = "<!--**Messages START**-->";
  public final static String Message_END_MARKER = "<!--**Messages END**-->";

  private static Logger m_log = Logger.getLogger (ZMessagesTag.class);

  public int doStartTag () throws JspException
  {
    // The messages output is framed in HTML comment markers so the block can be found in the
    // rendered page. Both markers are written even when there are no messages; the end marker
    // follows the messages at the end tag.
    ResponseUtils.write(pageContext,Message_START_MARKER);
    return super.doStartTag ();
  }

  public int doEndTag () throws JspException
  {
    int i = super.doEndTag ();
    ResponseUtils.write(pageContext,Message_END_MARKER);

    return i;
  }
}
