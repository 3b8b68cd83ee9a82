/*
 * Struts logic:notEqual tag extended to compare two beans. With zlIdName set, the first operand is
 * the bean named by name, or its property. The second operand is the bean named by zlIdName, or
 * its property named by the value attribute. The result is the negation of equals. Without
 * zlIdName, the Struts comparison applies. Both property names pass through StrutsUtil's form-name
 * conversion. A missing bean or failing accessor is saved on the page context and raised as
 * JspException.
 */
package com.valdatra.struts.taglib;

import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import javax.servlet.jsp.JspException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.apache.struts.taglib.logic.NotEqualTag;
import org.apache.struts.util.RequestUtils;

public class ZNotEqualTag extends NotEqualTag
{
  private static Logger m_log = Logger.getLogger (ZNotEqualTag.class);

  protected JspDebug m_jspd;

  public void setProperty (String propertyName)
  {
    super.setProperty (StrutsUtil.convertPropertyNameToFormName (pageContext,propertyName));
  }

  /**
   * Name of the second bean. Setting it replaces the literal comparison with a bean-to-bean one.
   */
  public String m_idName;

  public void setZlIdName (String idName)
  {
    m_idName = idName;
  }

  public String getZlIdName ()
  {
    return m_idName;
  }

  protected boolean condition () throws JspException
  {
    // Both operands come from beans and are compared with equals, then negated. A null first
    // bean or property equals only a null second one.
    if (getZlIdName () != null)
    {
      Object v1 = getVariable1 ();
      Object v2 = getVariable2 ();

      boolean b = Objects.equals (v1, v2);

      return !b;
    }
    else 
      return super.condition();
  }

  protected Object getVariable1 () throws JspException
  {
    // With no property given, the looked-up bean is itself the operand, possibly null.
    Object bean = RequestUtils.lookup(pageContext, name, scope);
    Object value1 = bean;

    if (property != null)
    {
      if (bean == null)
      {
        JspException e = new JspException(messages.getMessage("logic.bean", name));
        RequestUtils.saveException(pageContext, e);
        throw e;
      }

      try
      {
        value1 = PropertyUtils.getProperty(bean, property);
      }
      catch (InvocationTargetException e)
      {
        // Exception thrown by property accessor
        Throwable ee = e.getTargetException();
        // A wrapper without a target cause is saved and reported as is.
        if (ee == null)
          ee = e;
        RequestUtils.saveException(pageContext, ee);
        throw new JspException(messages.getMessage("logic.property", name, property, ee.toString()));
      }
      catch (Throwable e)
      {
        RequestUtils.saveException(pageContext, e);
        throw new JspException(messages.getMessage("logic.property", name, property, e.toString()));
      }
    }

    return value1;
  }

  protected Object getVariable2 () throws JspException
  {
    // Uses the scope of the first bean for the second lookup as well.
    Object bean = RequestUtils.lookup(pageContext, getZlIdName (), scope);
    Object value2 = bean;

    // The value attribute names a property of the second bean rather than a literal. A blank or
    // null value compares the bean itself.
    if (!Util.isBlankOrNull (value))
    {
      if (bean == null)
      {
        JspException e = new JspException(messages.getMessage("logic.bean", name));
        RequestUtils.saveException(pageContext, e);
        throw e;
      }

      try
      {
        // Storing the converted name back into value means any later call on this instance
        // converts the already-converted form.
        value = StrutsUtil.convertPropertyNameToFormName (pageContext,value);

        value2 = PropertyUtils.getProperty(bean, value);
      }
      catch (InvocationTargetException e)
      {
        // Exception thrown by property accessor
        Throwable ee = e.getTargetException();
        if (ee == null)
          ee = e;
        RequestUtils.saveException(pageContext, ee);
        throw new JspException(messages.getMessage("logic.property", name, value, ee.toString()));
      }
      catch (Throwable e)
      {
        RequestUtils.saveException(pageContext, e);
        throw new JspException(messages.getMessage("logic.property", name, value, e.toString()));
      }
    }

    return value2;
  }
}
