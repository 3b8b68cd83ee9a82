package com.valdatra.struts.taglib;

import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.math.BigDecimal;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Span Tag 
 */
public abstract class ZSpanTag extends ZWriteTag {

	private static Logger	m_log = Logger.getLogger(ZSpanTag.class);
	/**
	 * Used when the scale attribute is not a valid integer.
	 */
	private static 	Integer			S_DEFAULT_SCALE = new Integer(2);

	protected JspDebug		m_jspd;

	public String			m_style;
	public String			m_styleClassIfPositive;
	public String			m_styleClassIfNegative;
	public String			m_styleClassIfZero;

	public String			m_styleIfPositive;
	public String			m_styleIfNegative;
	public String			m_styleIfZero ;
	
	public String			m_styleClass;
	public String			m_scale;
	 
	  public void setStyle( String style ) {
	  	m_style = style ;
	  }
	  
	/** Returns assigned Style
	 * @return String
	 */
	public String getStyle() {
		return m_style;
	}

	/** Set assigned Style
	 * @param styleClass
	 */
	public void setStyleClass( String styleClass ) {
		m_styleClass = styleClass ;
	}
	/** Returns assigned style class
	 * @return String
	 */
	public String getStyleClass() {
		return m_styleClass;
	}
	/** Set assigned style class
	 * @param styleClassIfPositive
	 */
	public void setStyleClassIfPositive( String styleClassIfPositive ) {
		m_styleClassIfPositive = styleClassIfPositive ;
	}
	/** Returns assigned style class
	 * @return String
	 */
	public String getStyleClassIfPositive() {
		return m_styleClassIfPositive;
	}
	/** Set assigned style class
	 * @param styleClassIfNegative
	 */
	public void setStyleClassIfNegative( String styleClassIfNegative ) {
		m_styleClassIfNegative = styleClassIfNegative ;
	}
	/** Returns assigned style class
	 * @return String
	 */
	public String getStyleClassIfNegative() {
		return m_styleClassIfNegative;
	}
	/** Set assigned style class
	 * @param styleClassIfZero
	 */
	public void setStyleClassIfZero( String styleClassIfZero ) {
		m_styleClassIfZero = styleClassIfZero ;
	}
	/** Returns assigned style class
	 * @return String
	 */
	public String getStyleClassIfZero() {
		return m_styleClassIfZero;
	}
	
	/** Set assigned style
	 * @param styleIfPositive
	 */
	public void setStyleIfPositive( String styleIfPositive ) {
		m_styleIfPositive = styleIfPositive ;
	}
	/** Returns assigned style
	 * @return String
	 */
	public String getStyleIfPositive() {
		return m_styleIfPositive;
	}
	/** Set assigned style
	 * @param styleIfNegative
	 */
	public void setStyleIfNegative( String styleIfNegative ) {
		m_styleIfNegative = styleIfNegative;
	}
	/** Returns assigned style
	 * @return String
	 */
	public String getStyleIfNegative() {
		return m_styleIfNegative;
	}
	/** Set assigned style
	 * @param styleIfZero
	 */
	public void setStyleIfZero( String styleIfZero  ) {
		m_styleIfZero = styleIfZero  ;
	}
	/** Returns assigned style
	 * @return String
	 */
	public String getStyleIfZero() {
		return m_styleIfZero ;
	}

	  /** Set scale
	   * @param scale
	   */
	  public void setScale( String scale ) {
	  	m_scale = scale;
	  }
	  /** Return scale
	   * @return String
	   */
	  public String getScale() {
		return m_scale;
	  }

	  /**
	   * Wraps the written value in a span whose class and style depend on the value's sign
	   */
	public int doStartTag() throws JspException {
		Object valueOut = null;
		 String style = null;
		 String styleClass = null;
		 String override = null;

		// With a property, the bean is looked up in any scope. Without one, only the request
		// attribute named by name is read.
		if (getProperty() != null) {
			valueOut = RequestUtils.lookup(pageContext,
											getName(),
											getProperty(),
											null);
		} else {
			valueOut = pageContext.getRequest().getAttribute(getName());
		}
		
		styleClass = m_styleClass;
		style = m_style;
		
		if ( valueOut != null ) {
			// A value that does not parse gives null and is styled as zero. A null value keeps the
			// base class and style.
			BigDecimal number = Util.toBigDecimal( valueOut.toString(), null );
	
			if ( number != null ) {
				String scale = m_scale;
				if ( scale != null ) { // Set scale
					Integer intScale = S_DEFAULT_SCALE;
					try {
						intScale = Integer.valueOf(scale);
					} catch (NumberFormatException ne) {
						// let it default
					}
					// Rounding happens before the sign test. With scale 2, 0.004 becomes 0.00 and
					// takes the zero styles, while -0.005 rounds half up, away from zero, to -0.01
					// and stays negative.
					number = number.setScale(intScale.intValue(), BigDecimal.ROUND_HALF_UP);
				}
			}
			
			// zero or not a number
			if ( number == null  || 
					number.doubleValue() == 0 ) {
				// Each override replaces the base only when it is set; unset overrides keep the
				// base styleClass or style.
				override = m_styleClassIfZero;
				if ( override != null ) {
					styleClass = override;
				}
				override = m_styleIfZero ;
				if ( override != null ) {
					style = override;
				}
			} else if ( number.doubleValue() > 0 ) {
				override = m_styleClassIfPositive;
				if ( override != null ) {
					styleClass = override;
				}
				override = m_styleIfPositive;
				if ( override != null ) {
					style = override;
				}
			} else {
				override = m_styleClassIfNegative;
				if ( override != null ) {
					styleClass = override;
				}
				override = m_styleIfNegative;
				if ( override != null ) {
					style = override;
				}
			}
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("<span");
		if ( styleClass != null ) {
			// The class and style are written as given, without HTML escaping.
			sb.append(" class=\"").append(styleClass).append("\"");
		}
		if ( style != null ) {
			sb.append(" style=\"").append(style).append("\"");
		}
		sb.append(">");
		 // Render this element to our writer
		ResponseUtils.write(pageContext, sb.toString());

		// The span opens before, and closes after, whatever super.doStartTag writes. Its return
		// value is passed on unchanged.
		int o = super.doStartTag();
		ResponseUtils.write(pageContext, "</span>");
		return o ;
	}
}
