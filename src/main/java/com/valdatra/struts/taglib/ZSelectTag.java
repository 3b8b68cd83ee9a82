/*
 * Renders a select element whose options come from the form's value object or from a subclass
 * hook, and records per-property metadata on the form bean before the element is drawn. doStartTag
 * stores the required flag, the option vector and the search type on the form found under the
 * Struts bean key. doEndTag then writes one option per pair, marking as selected those that match
 * the bound property's current values or, when it has none, the configured defaults.
 * getSelectOptionValues() builds the list again on each call: value object first, then the
 * one-argument hook, then prepended entries placed ahead. m_jspd is created in doStartTag, so
 * doEndTag and the value-object branch need that call first.
 */
package com.valdatra.struts.taglib;

import com.valdatra.struts.form.DynaObjectForm;
import com.valdatra.struts.form.DynaSearchForm;
import com.valdatra.struts.form.IDynaObject;
import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.Constants;
import org.apache.struts.taglib.html.SelectTag;
import org.apache.struts.util.ResponseUtils;

/**
 * Select Tag
 * 
 * Extends Select tag to handle added functionality.
 * 
 */
public class ZSelectTag extends SelectTag {

	private static Logger m_log = Logger.getLogger(ZSelectTag.class);

	/**
	 * Debug logger tied to the request and the property name; it stays null until doStartTag
	 * creates it.
	 */
	protected JspDebug	m_jspd;

	/**
	 * When null, neither phase touches options, and the tag behaves as the plain Struts select.
	 */
	public String		m_selectOptionsList = null;
	public String		m_searchType;
	public String		m_isRequired;
	/**
	 * Comma-separated values, each trimmed, used only when the bound property yields no values.
	 */
	public String		m_defaultSelectedOptions;
	/**
	 * Comma-separated entries placed before the looked-up options; the text before the first '='
	 * becomes the option value and the text after it becomes the label.
	 */
	public String		m_prependOptions;

	public void setProperty(String property) {
		// getProperty() returns the converted name, and every form metadata call below is keyed by
		// that name.
		super.setProperty(StrutsUtil.convertPropertyNameToFormName(pageContext, property));
	}

	public void setZlSelectOptionsList(String selectOptionsList) {
		m_selectOptionsList = selectOptionsList;
	}

	public String getZlSelectOptionsList() {
		return m_selectOptionsList;
	}

	public void setZlIsRequired(String isRequired) {
		m_isRequired = isRequired;
	}

	public String getZlIsRequired() {
		return m_isRequired;
	}

	public void setZlSearchType(String searchType) {
		m_searchType = searchType;
	}

	public String getZlSearchType() {
		return m_searchType;
	}

	public void setZlDefaultSelectedOptions(String defaultSelectedOptions) {
		m_defaultSelectedOptions = defaultSelectedOptions;
	}

	public String getZlDefaultSelectedOptions() {
		return m_defaultSelectedOptions;
	}

	public void setZlPrependOptions(String prependOptions) {
		m_prependOptions = prependOptions;
	}

	public String getZlPrependOptions() {
		return m_prependOptions;
	}

	/**
	 * Return vector of values from the dynobject if applicable
	 * To support methods calling this tag, but not extending it
	 */
	public Vector getSelectOptionValues() {
		String optionsList = getZlSelectOptionsList();
		// findAttribute searches page, request, session and application scope in turn; this lookup
		// uses the tag's name attribute, not the Struts bean key.
		Object jspBean = pageContext.findAttribute(name);
		Vector ret = null;
		// Only a DynaObjectForm's value object is asked; any other bean, or none, falls through to
		// the hook.
		if (optionsList != null && jspBean instanceof DynaObjectForm) {
			IDynaObject vo = (IDynaObject) ((DynaObjectForm) jspBean).getVo();
			// A form without a value object returns null at once, so prepended options are not
			// added either.
			if (vo == null)
				return null;

			m_jspd.log("DynaObject found");
			ret = vo.getSelectOptionValues(optionsList);
			m_jspd.log("Custom Dyna object select values (" + optionsList
					+ "): " + ret);
		}

		if (ret == null) {
			// The one-argument hook returns null in this class, so a list exists here only if a
			// subclass overrides it or the value object supplied one.
			ret = getSelectOptionValues(optionsList);
		}

		String prependOptions = getZlPrependOptions();

		if (!Util.isBlankOrNull(prependOptions)) {
			Vector outbound = new Vector();
			String[] select = null;

			List selectList = Util.split(",", prependOptions);
			Iterator itr = selectList.iterator();
			String optionValue = "";
			String optionName = "";
			
			while ( itr.hasNext() ) {
				optionValue = ((String)itr.next()).trim();
				// Splits on the first '=': "0 = None" gives {"0", "None"}, and a bare "N/A" gives
				// {"N/A", "N/A"}.
				int iPos = optionValue.indexOf("=");
				
				if (iPos > -1) {
					optionName = optionValue.substring(0, iPos).trim() ;
					optionValue = optionValue.substring(iPos + 1).trim();
				} else {
					optionName = optionValue;
				}
				select = new String[] { optionName, optionValue };
				outbound.add( select );
			}

			// The prepended entries stay first; if no list was found, the result holds only them.
			if (ret != null) {
				outbound.addAll(ret);
			}
			ret = outbound;
		}
		// Null when no source produced a list and nothing was prepended.
		return ret;

	}

	/**
	 * At the beginning of processing the hook for custom tags, process the
	 * options of the JSP page
	 * 
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {

		// Must run before getSelectOptionValues and doEndTag, which log through it.
		m_jspd = new JspDebug((HttpServletRequest) pageContext.getRequest(),
				m_log, "zl.selectTag." + getProperty());

		String isRequired = getZlIsRequired();
		if (isRequired != null) {
			// Requires a DynaObjectForm under the bean key; another type fails the cast.
			DynaObjectForm jspBean = (DynaObjectForm) pageContext
					.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Property is required: " + getProperty() + ", "
					+ isRequired + ", " + jspBean);
			jspBean.setIsRequired(getProperty(), Util
					.getBooleanFromString(isRequired));
		}

		String optionsList = getZlSelectOptionsList();
		if (optionsList != null) {

			// The list is built here and again in doEndTag; the two calls are separate and share
			// no cached result.
			Vector options = getSelectOptionValues();
					
			if (options == null) {
				m_jspd.warn("Select option is not defined: " + optionsList);
			} else {
				m_jspd.log("Select option: " + optionsList);
				DynaObjectForm jspBean = (DynaObjectForm) pageContext
				.findAttribute(Constants.BEAN_KEY);
				jspBean.setSelectOptions(getProperty(), options);
			}
		}

		String searchType = getZlSearchType();
		if (searchType != null) {
			// Requires a DynaSearchForm under the bean key when a search type is given.
			DynaSearchForm jspBean = (DynaSearchForm) pageContext
					.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Search Type: " + getProperty() + ", " + searchType
					+ ", " + jspBean);
			jspBean.setSearchType(getProperty(), searchType);
		}

		return (super.doStartTag());
	}

	/**
	 * At the end of processing the hook for custom tags, output our body
	 * content.
	 *
	 * @exception JspException
	 *                if a JSP exception has occurred
	 */
	public int doEndTag() throws JspException {
		String optionsList = getZlSelectOptionsList();

		if (optionsList != null) {
			// Output custom options instead of the body content
			Object bean = pageContext.findAttribute(name);
			String[] values = null;

			try {
				// Returns the property's value or values as strings; any failure, including a
				// missing bean or property, leaves values null.
				values = BeanUtils.getArrayProperty(bean, property);
				m_jspd.log("Selected value: " + property + " in bean - "
						+ bean + ": " + Util.join(", ", values));
			} catch (Exception e) {
				m_jspd.log("No Such property: " + property + " in bean - "
						+ bean);
			}

			// If no selections
			if (values == null) {
				values = new String[0];
			}
			
			//If no initial selections, set defaults if they exist
			if (values.length == 0 ) {
				String defaultValues = getZlDefaultSelectedOptions();
				m_log.debug("defaultValues: " + defaultValues);
				
				if ( defaultValues != null ) {
					// For example "A, B" gives {"A", "B"}.
					List selectList = Util.split(",", defaultValues);
					Iterator itr = selectList.iterator();
					values = new String[selectList.size()];
					int i = 0;
					while ( itr.hasNext() ) {
						values[i] = ((String)itr.next()).trim();
						i++;
					}
				}
			}

			m_jspd.log("Building select options: " + optionsList);
			// Rebuilt rather than reused from doStartTag, so a value object that changed between
			// the two phases shows its later list.
			Vector options = getSelectOptionValues();
			
			// Building options for select tag
			StringBuffer sb = new StringBuffer();

			if (options != null) {
				for (Iterator itr = options.iterator(); itr.hasNext();) {
					String[] select = (String[]) itr.next();
					// Element 0 is the submitted value and element 1 the label; both are
					// HTML-escaped on output.
					sb.append("<option value=\"").append(ResponseUtils.filter(select[0]))
							.append("\"");

					for (int i = 0; i < values.length; i++) {
						// Matching is exact and case-sensitive and compares the unescaped value,
						// so "a" does not select an option whose value is "A".
						if (values[i].equals(select[0])) {
							sb.append(" selected");
							break;
						}
					}
					sb.append(">").append(ResponseUtils.filter(select[1])).append("</option>\n");
				}
			}

			// Render this element to our writer
			ResponseUtils.write(pageContext, sb.toString());
		}
		// The options are written first, so they fall inside the element that the superclass
		// closes.
		return super.doEndTag();
	}

	/**
	 * Hook for subclasses; returning null means no list is defined for this name.
	 */
	public Vector getSelectOptionValues(String optionsList) {
		return null;
	}

}
