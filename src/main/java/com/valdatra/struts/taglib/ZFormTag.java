/*
 * Struts html:form tag that adds three empty hidden fields right after the opening form element
 * and two inline scripts before the form closes. The scripts set the checkbox and radio-button
 * fields to whatever the page functions getCheckboxes and getRadioButtons return for the form's
 * bean name. Those values are then submitted with the form. The required-fields hidden field is
 * emitted, but no script here fills it.
 */
package com.valdatra.struts.taglib;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.FormTag;
import org.apache.struts.util.ResponseUtils;

public class ZFormTag extends FormTag
{
  private static Logger m_log = Logger.getLogger (ZFormTag.class);

  public static String FORM_CHECKBOXES = "_CHECKBOXES";
  public static String FORM_RADIOBUTTONS = "_RADIOBUTTONS";
  public static String FORM_REQUIRED_FIELDS = "_REQUIRED";
  public static String FORM_HAS_ERRORS = "_ERROR_CORRECTION";

  public int doStartTag () throws JspException
  {
    // The hidden fields are written after the superclass output, so they land inside the form
    // element.
    int i = super.doStartTag ();

    ResponseUtils.write (pageContext, getAdditionalData ());

    return i;
  }

  public int doEndTag () throws JspException
  {
    // Scripts are written before the superclass closes the form, so the hidden fields they
    // reference already appear above them.
    ResponseUtils.write (pageContext, getAdditionalProcessing ());

    return super.doEndTag ();
  }

  private String getAdditionalData ()
  {
    String s = "";

    s += createHiddenField (FORM_CHECKBOXES);
    s += createHiddenField (FORM_RADIOBUTTONS);
    s += createHiddenField (FORM_REQUIRED_FIELDS);

    return s;
  }

  private String getAdditionalProcessing ()
  {
    String s = "";
    // The bean name becomes a quoted JavaScript string used as the key into document.forms. For
    // example, bean myForm gives document.forms["myForm"].
    String beanName = quote (getBeanName ());

    s += createJavascript (
       "document.forms[" + beanName + "].elements['" + FORM_CHECKBOXES + "'].value = " +
        "getCheckboxes(" + beanName + ");");

    s += createJavascript (
       "document.forms[" + beanName + "].elements['" + FORM_RADIOBUTTONS + "'].value = " +
        "getRadioButtons(" + beanName + ");");

    return s;
  }

  /**
   * Wraps the text in double quotes without escaping any quotes inside it.
   */
  public String quote (String s)
  {
    return "\"" + s + "\"";
  }

  public String createHiddenField (String name)
  {
    return createHiddenField (name, null);
  }

  /**
   * A null value omits the value attribute. For example, name "_REQUIRED" gives <input
   * type="hidden" name="_REQUIRED"/> followed by a newline.
   */
  public String createHiddenField (String name, String value)
  {
    StringBuffer b = new StringBuffer ();

    b.append ("<input type=\"hidden\" name=").append (quote (name));

    b.append ((value == null) ? "" : " value=");
    b.append (value != null ? quote (value) : "");

    b.append ("/>\n");

    return b.toString ();

  }

  public String createJavascript (String js)
  {
    StringBuffer b = new StringBuffer ();

    b.append ("<script ");
    b.append ("language=\"JavaScript\" type=\"text/javascript\">");
    b.append (js);
    b.append ("</script>\n");

    return b.toString ();
  }
}
