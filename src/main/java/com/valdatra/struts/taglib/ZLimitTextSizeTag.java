/*
 * Body tag that prints a text bean either whole or shortened by filling placeholders in its body.
 * The text comes from name and property; otherwise from a request attribute, then a String found
 * by lookup, then ifNull or the empty string. StrutsUtil first limits over-long words. Text
 * shorter than maxLength is printed directly after optional HTML escaping and wiki conversion.
 * Longer text is cut to shortTextLength or maxLength, optionally pulled back to a word boundary.
 * The body is then printed with every shortText placeholder replaced by the cut text and every
 * fullText placeholder by the whole text.
 */
package com.valdatra.struts.taglib;

import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

public class ZLimitTextSizeTag extends BodyTagSupport
{
  private static Logger m_log = Logger.getLogger (ZLimitTextSizeTag.class);

  protected String m_property;
  protected String m_name;
  protected String m_ifNull;
  protected Integer m_maxLength;
  protected Integer m_shortTextLength;
  protected Boolean m_displayOnlyWholeWords;

  protected Integer m_maxWordLength;

  protected String m_convert;

  protected String m_shortText;
  protected String m_fullText;
  protected String m_showMoreText;

  /**
   * When true, text is HTML-escaped with ResponseUtils.filter before any wiki conversion, on both
   * output paths.
   */
  protected boolean filter = true; // escape html tags

  JspDebug m_debug = null;

  /**
   * Runs the word-limiting rule on a sample string. Words shorter than the limit are kept. Long
   * words containing "http" become "[word prefix...]", unless they already contain "[http". Other
   * long words are cut into limit-sized pieces separated by "- " entries. The joined result is
   * left in a local.
   */
  public static void main (String args[])
  {
    Integer maxWordLength = new Integer (40);

    String text = "contest page http://localhost:8080/theupdown/contest.do?id=1234&foo=a asdfa sd";

    Iterator iter = Util.split (" ",text).iterator ();

    int maxLength = maxWordLength.intValue ();
    Vector v = new Vector ();
    while (iter.hasNext ())
    {
      String wo = (String) iter.next ();

      if (wo.length () < maxLength)
        v.add (wo);
      else
      {
        if (wo.indexOf ("http") > -1)
        {
          if (wo.indexOf ("[http") > -1)
          {
            v.add (wo);
            continue;
          }

          // Leaves room for the three dots. With a limit of 40, a long link is shown as its first
          // 37 characters plus "...".
          int len = maxLength > 3 ? maxLength - 3 : maxLength;
          wo = "[" + wo + " " + wo.substring (0,len) + "...]";

          v.add (wo);
        }
        else
        {
          // For example, with a limit of 4, "abcdefghij" yields pieces "abcd", "- ", "efgh", "- ",
          // "ij".
          while (wo.length () > maxLength)
          {
            String subWo = wo.substring (0,maxLength);
            wo = wo.substring (maxLength);

            v.add (subWo);
            v.add ("- "); 
          }

          v.add (wo);
        }
      }
    }

    text = Util.join (" ",v);
  }

  // for Util.wikiToHtml
  public void setConvert (String s)
  {
    m_convert = s;
  }

  public void setShortText (String s)
  {
    m_shortText = s;
  }

  public void setShowMoreText (String s)
  {
    m_showMoreText = s;
  }

  public void setFullText (String s)
  {
    m_fullText = s;
  }

  public void setMaxLength (Integer i)
  {
    m_maxLength = i;
  }

  public void setMaxWordLength (Integer i)
  {
    m_maxWordLength = i;
  }

  public void setShortTextLength (Integer i)
  {
    m_shortTextLength = i;
  }

  public void setDisplayOnlyWholeWords (Boolean b)
  {
    m_displayOnlyWholeWords = b;
  }

  public void setName (String s)
  {
    m_name = s;
  }

  public void setProperty (String propertyName)
  {
    // The conversion runs when the attribute is set, against the pageContext held at that moment.
    m_property = StrutsUtil.convertPropertyNameToFormName (pageContext,propertyName);
  }

  public void setIfNull (String s)
  {
    m_ifNull = s;
  }

  public boolean getFilter ()
  {
    return filter;
  }

  public void setFilter (boolean b)
  {
    filter = b;
  }

  public int doStartTag () throws JspException
  {
    if (JspDebug.getDebugLevel () != JspDebug.DEBUG_NONE)
      m_debug = new JspDebug (pageContext.getSession ());

    // The body is buffered so that doAfterBody can read it as a template.
    return EVAL_BODY_BUFFERED;
  }

  public int doAfterBody () throws JspException
  {
    try
    {
      BodyContent bodyContent = this.getBodyContent ();
      if (bodyContent == null)
        return (SKIP_BODY);

      // Output goes to the enclosing writer. The buffered body is printed only as a string after
      // substitution.
      JspWriter out = bodyContent.getEnclosingWriter ();

      Object bean = null;
      // With a property, lookup searches the scopes for name and reads that property.
      if (m_property != null)
        bean = RequestUtils.lookup (pageContext,m_name,m_property, null);
      else // look in the request
      {
        bean = pageContext.getRequest ().getAttribute (m_name);

        // if not found in the request
        if (bean == null)
        {
          bean = RequestUtils.lookup (pageContext,m_name, null);
          // A non-String found by name alone is dropped. Only a request attribute may be another
          // type, and it is rendered via toString.
          if (!(bean instanceof String))
            bean = null;
        }
      }

      if (bean == null)
      {
        if (m_ifNull == null)
          bean = "";
        else
          bean = m_ifNull;
      }

      // Passes -1 when maxWordLength is unset. What -1 means is decided by
      // StrutsUtil.limitMaxWordLength.
      int maxWordLength = -1;
      if (m_maxWordLength != null)
        maxWordLength = m_maxWordLength.intValue ();

      boolean convertToHtml = ((m_convert != null) &&
        m_convert.equals ("wikiToHtml"));

      String textToDisplay = StrutsUtil.limitMaxWordLength  (
        bean.toString (), maxWordLength, convertToHtml);

      // maxLength must be set, or this throws and surfaces as JspException. Only text strictly
      // shorter than maxLength prints whole. For example, with maxLength 100, 99 characters print
      // whole and 100 characters take the cut path.
      if (textToDisplay.length () < m_maxLength.intValue ())
      {
        if (filter)
          textToDisplay = ResponseUtils.filter (textToDisplay);

        if (m_convert != null && m_convert.equals ("wikiToHtml"))
        {
          textToDisplay = convertWikiToHtml (textToDisplay); 
        }

        out.print (textToDisplay);
        return SKIP_BODY;
      }

      int substrLength = m_maxLength;
      if (m_shortTextLength != null)
        substrLength = m_shortTextLength;

      // Text here has at least maxLength characters, but a shortTextLength longer than the text
      // throws here, reported as JspException.
      String substr = textToDisplay.substring (0,substrLength);

      if (Boolean.TRUE.equals (m_displayOnlyWholeWords)) // doesn't make sense to work for convert to html, but doesn't hurt either
      {
        // A cut followed by a space already ends a word. Otherwise the cut moves back to the last
        // space, unless there is none or it is at index 0. For example, "hello world again" cut at
        // 8 gives "hello wo", the next character is "r", so the cut becomes "hello".
        boolean atWordBoundry = textToDisplay.substring (substrLength).startsWith (" ");
        if (!atWordBoundry)
        {
          int pos = substr.lastIndexOf (" ");
          if (pos > 0)
          {
            substr = substr.substring (0,pos);
          }
        }
      }

      String s = bodyContent.getString ();

      // As on the short path, escaping runs before wiki conversion.
      if (filter)
      {
        substr = ResponseUtils.filter (substr);
        textToDisplay = ResponseUtils.filter (textToDisplay);
      }

      if (m_convert != null && m_convert.equals ("wikiToHtml"))
      {
        substr =  convertWikiToHtml (substr);
        textToDisplay = convertWikiToHtml (textToDisplay);
      }

      // Show-more text is added only when the processed cut text differs from the processed full
      // text. If the cut text contains a closing paragraph tag, the show-more text goes inside the
      // last paragraph instead of after it.
      if (!Util.isBlankOrNull (m_showMoreText) && !substr.equals (textToDisplay))
      {
        if (substr.indexOf ("</p>") > -1)
           substr = substr.substring (0, substr.lastIndexOf ("</p>")) + m_showMoreText + "</p>";
        else
           substr = substr + m_showMoreText;
      }

      s = Util.replace (s,m_shortText,substr);
      s = Util.replace (s,m_fullText,textToDisplay);

      out.print (s);
    }
    catch (IOException e)
    {
      // Only the I/O message is kept, and this path is not logged.
      throw new JspException("Error:" + e.getMessage());
    }
    catch (Exception e)
    {
      m_log.error ("Error: " + e,e);

      throw new JspException (e.toString ());
    }

    return SKIP_BODY;
  }

  protected String convertWikiToHtml (String msg) throws Exception
  {
    // Passes "." as the first argument to Util.convertWikiToHtml. Overriding this method changes
    // the conversion on both output paths.
    return Util.convertWikiToHtml (".", msg);
  }
}
