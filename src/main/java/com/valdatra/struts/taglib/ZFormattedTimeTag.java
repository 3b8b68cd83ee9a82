/*
 * Writes a date bean either as elapsed time followed by " ago" or, when hybridize is anything but
 * "false", as a lowercased absolute date. The reference date is the name bean or its property. The
 * comparison date is the bean named by date, or Util's current date. For elapsed output,
 * thresholdFormat is used when thresholdInHours is set and Util judges the dates to be within that
 * many hours; otherwise format is used, defaulting to "highest". All output is written in
 * doStartTag and the body is skipped. Errors are logged and rethrown as JspException.
 */
package com.valdatra.struts.taglib;

import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

public class ZFormattedTimeTag extends ZWriteTag
{
  private static Logger m_log = Logger.getLogger (ZFormattedTimeTag.class);

  /**
   * Used only for absolute output, which is lowercased so that PM becomes pm. Threads share it, so
   * each output is formatted by a copy.
   */
  private static DateFormat m_formatter = new SimpleDateFormat ("M/d/yyyy, h:mm a");

  protected String m_date;

  protected String m_name;
  protected String m_property;
  protected String m_hybridize;

  protected String m_format;
  protected String m_thresholdFormat;
  protected String m_thresholdInHours;

  protected JspDebug m_jspd;

  public void setName (String name)
  {
    m_name = name;
  }

  public void setProperty (String property)
  {
    m_property = property;
  }

  public void setDate (String date)
  {
    m_date = date;
  }

  public void setFormat (String format)
  {
    m_format = format;
  }

  public void setThresholdFormat (String thresholdFormat)
  {
    m_thresholdFormat = thresholdFormat;
  }

  public void setThresholdInHours (String thresholdInHours)
  {
    m_thresholdInHours = thresholdInHours;
  }

  public void setHybridize (String hybridize)
  {
    m_hybridize = hybridize;
  }

  public int doStartTag () throws JspException
  {
    HttpServletRequest req = (HttpServletRequest)pageContext.getRequest ();
    m_jspd = new JspDebug (req, m_log,"zl.FormattedTimeTag");

    try
    {
      // Defaults are stored back into the fields, so they stay set on this instance for later
      // uses.
      if (m_format == null)
        m_format = "highest";

      if (m_hybridize == null)
        m_hybridize = "false";

      Date refDate;
      // A bean that is not a Date fails the cast, and the failure is reported through the catch
      // below.
      if (m_property == null)
        refDate = (Date) RequestUtils.lookup(pageContext, m_name, scope);
      else
        refDate = (Date) RequestUtils.lookup(pageContext, m_name, m_property, scope);

      Date toDate;
      if (m_date == null)
        toDate = Util.getCurrentDate ();
      else
        toDate = (Date) RequestUtils.lookup(pageContext, m_date, scope);

      String s = "";
      // Only the exact string "false" selects elapsed output; any other value, such as "no", gives
      // the absolute date.
      if (m_hybridize.equals ("false"))
      {
        if (m_thresholdInHours != null && 
            Util.isWithinThreshold (m_thresholdInHours, "hours", toDate, refDate))
          s = Util.formattedTime (refDate, toDate, m_thresholdFormat) + " ago";
        else
          s = Util.formattedTime (refDate, toDate, m_format) + " ago";
      }
      else
      {
        s = ((DateFormat) m_formatter.clone ()).format (refDate).toLowerCase ();
      }

      ResponseUtils.write (pageContext, s);
      // The body is never evaluated, because all output is written here.
      return SKIP_BODY;
    }
    catch (Exception e)
    {
      m_log.error ("Exception: " + e,e);

      throw new JspException (e.toString ());
    }
  }

  public int doEndTag () throws JspException
  {
    // The rest of the page is evaluated after the tag.
    return EVAL_PAGE;
  }

  /**
   * Always returns null.
   */
  public Vector getSelectOptionValues(String name)
  {
    return null;
  }

}
