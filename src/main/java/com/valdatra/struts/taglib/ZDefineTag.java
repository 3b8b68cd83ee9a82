/*
 * Struts bean:define tag with two additions. A value equal to one of two marker strings is
 * replaced by a counter or the current time. A sumProperty attribute makes the end tag store the
 * sum of that property over a List bean. Without sumProperty, the Struts end tag runs unchanged.
 */
package com.valdatra.struts.taglib;

import com.valdatra.util.Util;

import java.math.BigDecimal;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.bean.DefineTag;
import org.apache.struts.util.RequestUtils;

public class ZDefineTag extends DefineTag
{
  public  static final String S_CURRENT_TIME_MILLIS = "Z_CURRENT_TIME_MILLIS";
  public  static final String S_SEQUENCE_NUMBER = "Z_SEQUENCE_NUMBER";

  private static Logger m_log = Logger.getLogger (ZDefineTag.class);

  /**
   * Static counter shared by every instance. Each sequence marker takes the current value and then
   * increments it, so the first marker yields "0".
   */
  public static long m_sequence = 0; 

  public String m_sumProperty;

  public void setValue (String value)
  {
    String newValue = value;
    if (S_SEQUENCE_NUMBER.equals (value))
    {
      newValue = new Long (m_sequence++).toString ();
    }
    else
      if (S_CURRENT_TIME_MILLIS.equals (value))
      {
        newValue = new Long (System.currentTimeMillis()).toString ();
      }

    super.setValue (newValue);
  }

  public void setSumProperty (String sumProperty)
  {
    m_sumProperty = sumProperty;
  }

  public int doEndTag () throws JspException
  {
    // A null or whitespace-only sumProperty counts as absent.
    if (m_sumProperty == null || m_sumProperty.trim ().length () == 0)
    {
      return super.doEndTag ();
    }

    int count = 0;
    if (body != null)
      count++;
    if (name != null)
      count++;
    if (value != null)
      count++;
    // Exactly one of body, name or value must be given, as in the Struts check. Summing itself
    // reads only name and property.
    if (count != 1)
    {
      JspException e = new JspException(messages.getMessage("define.value"));
      RequestUtils.saveException(pageContext, e);
      throw e;
    }

    int scope = PageContext.PAGE_SCOPE;
    try 
    {
      // An unrecognised toScope is ignored, and the sum is stored in page scope.
      if (toScope != null)
        scope = RequestUtils.getScope(toScope);
    } 
    catch (JspException e)
    {
      //ignore it
    }

    try
    {
      // The lookup uses the source scope field, not the target scope computed above. The bean must
      // be a List. Any lookup, cast or summing failure is logged and rethrown as JspException.
      List list = (List) RequestUtils.lookup(pageContext, name, property, this.scope);
      BigDecimal sum = Util.sum (list, m_sumProperty);
      pageContext.setAttribute (id, sum, scope);
    }
    catch (Exception e)
    {
      m_log.error ("Exception: " + e,e);

      throw new JspException (e.toString ());
    }

    return EVAL_PAGE;
  }
}
