/*
 * Renders a text input after recording per-property metadata on the form found under the Struts
 * bean key: a unique-id mapping, date format, search type, validation, an option list with a
 * translate flag, and the required flag. doStartTag runs these steps in a fixed order. The unique
 * id comes first because it can rename the property, and every later step keys its metadata by the
 * resulting name. Subclasses supply getSelectOptionValues, which is called both when the
 * option-list attribute is set and again in doStartTag. Output comes from doStartTagFromSource
 * rather than the superclass, which adds a placeholder attribute.
 */
package com.valdatra.struts.taglib;

import com.valdatra.struts.form.DynaObjectForm;
import com.valdatra.struts.form.DynaSearchForm;
import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.Constants;
import org.apache.struts.taglib.html.TextTag;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Text Tag Todo: Add ability to assign text from select options using resource
 * bundle. This would eliminate the need to set up logic & bean tags
 * 
 */
public abstract class ZTextTag extends TextTag {

	private static Logger	m_log = Logger.getLogger(ZTextTag.class);

	protected JspDebug		m_jspd;
	/**
	 * Filled from the subclass hook when a non-blank list name is assigned; doStartTag asks the
	 * hook again instead of reading this field.
	 */
	public Vector			m_selectOptions;

	/**
	 * Emitted as a placeholder attribute only when non-null.
	 */
	protected String placeholder = null;
	
	public String			m_searchType;
	public String			m_validate;
	public String			m_selectOptionsList = null;
	public String			m_isRequired;
	public String			m_uniqueId;
	public String			m_dateFormat = null;

	public void setProperty(String property) {
		super.setProperty(StrutsUtil.convertPropertyNameToFormName(pageContext, property));
	}

	public void setZlSelectOptionsList(String selectOptionsList) {
		m_selectOptionsList = selectOptionsList;

		// A blank but non-null name skips the hook here, yet it is still stored; doStartTag's null
		// check then passes and calls the hook with that blank name.
		if (!Util.isBlankOrNull(selectOptionsList)) {
			// Runs during attribute setting, before doStartTag, so a subclass hook cannot rely on
			// m_jspd yet.
			m_selectOptions = getSelectOptionValues(selectOptionsList);
		}
	}
	
	public String getZlSelectOptionsList() {
		return m_selectOptionsList;
	}

	public void setZlDateFormat(String dateFormat) {
		m_dateFormat = dateFormat;
	}
	
	public String getZlDateFormat() {
		return m_dateFormat;
	}

	public void setZlSearchType(String searchType) {
		m_searchType = searchType;
	}

	public String getZlSearchType() {
		return m_searchType;
	}

	public void setZlValidate(String validate) {
		m_validate = validate;
	}

	public String getZlValidate() {
		return m_validate;
	}

	public void setZlIsRequired(String isRequired) {
		m_isRequired = isRequired;
	}

	public String getZlIsRequired() {
		return m_isRequired;
	}

	public void setZlUniqueId(String uniqueId) {
		m_uniqueId = uniqueId;
	}

	public String getZlUniqueId() {
		return m_uniqueId;
	}
	
	/**
	 * Returning null means the list is undefined; doStartTag then only logs a warning.
	 */
	public abstract Vector getSelectOptionValues(String optionsList) ;

	public int doStartTag() throws JspException {
		// The logger is named from the property as given, before any unique-id rename below.
		m_jspd = new JspDebug((HttpServletRequest) pageContext.getRequest(),
				m_log, "zl.textTag." + getProperty());
		
		String uniqueId = getZlUniqueId();

		// Set the property to the unique version of this element
		if (!Util.isBlankOrNull(uniqueId)) {
			DynaObjectForm jspBean = (DynaObjectForm) pageContext
					.findAttribute(Constants.BEAN_KEY);
			// The name returned by the form replaces the property, so this block must stay ahead
			// of the other metadata steps.
			String tmpProp = jspBean.registerUid(uniqueId, getProperty());
			m_jspd.log("Unique Id: " + getProperty() + " = " + tmpProp + ", "
					+ jspBean);
			// The new name passes through StrutsUtil conversion again in setProperty.
			setProperty(tmpProp);
		}

		String dateFormat = getZlDateFormat();
		if (dateFormat != null) {
			DynaObjectForm jspBean = (DynaObjectForm) pageContext
					.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Date Property: " + getProperty() + ", " + dateFormat
					+ ", " + jspBean);
			// Requires a DynaObjectForm under the bean key whenever a date format is set.
			jspBean.setDateFormat(getProperty(), dateFormat);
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

		String validate = getZlValidate();
		if (validate != null) {
			DynaObjectForm jspBean = (DynaObjectForm) pageContext
					.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Validate Property: " + getProperty() + ", " + validate
					+ ", " + jspBean);
			jspBean.setValidate(getProperty(), validate);
		}

		String optionsList = getZlSelectOptionsList();
		if (optionsList != null) {

			Vector options = getSelectOptionValues(getZlSelectOptionsList());

			if (options == null) {
				m_jspd.warn("Select option is not defined: " + optionsList);
			} else {
				m_jspd.warn("Select option: " + optionsList);
				DynaObjectForm jspBean = (DynaObjectForm) pageContext
						.findAttribute(Constants.BEAN_KEY);
				jspBean.setSelectOptions(getProperty(), options);
				// The translate flag is set only when a list was found, together with the options.
				jspBean.setTranslateSelectOptions(getProperty(), Boolean.TRUE);
			}
		}

		String isRequired = getZlIsRequired();
		if (isRequired != null) {
			DynaObjectForm jspBean = (DynaObjectForm) pageContext
					.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Property is required: " + getProperty() + ", "
					+ isRequired + ", " + jspBean);
			jspBean.setIsRequired(getProperty(), Util
					.getBooleanFromString(isRequired));
		}

		// The superclass start tag is not called; this class writes the input element itself.
		return doStartTagFromSource();
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}
	
	/**
	 * Renders the input element, with added placeholder support
	 */
	public int doStartTagFromSource() throws JspException {

		StringBuffer results = new StringBuffer("<input type=\"");
		results.append(this.type);
		results.append("\" name=\"");
		// The name attribute is the current property, which may be the unique-id version.
		results.append(this.property);
		results.append("\"");

		if (this.accesskey != null) {
			results.append(" accesskey=\"");
			results.append(this.accesskey);
			results.append("\"");
		}

		if (this.accept != null) {
			results.append(" accept=\"");
			results.append(this.accept);
			results.append("\"");
		}

		if (this.maxlength != null) {
			results.append(" maxlength=\"");
			results.append(this.maxlength);
			results.append("\"");
		}

		if (this.cols != null) {
			// The cols field is written as the HTML size attribute.
			results.append(" size=\"");
			results.append(this.cols);
			results.append("\"");
		}

		if (this.tabindex != null) {
			results.append(" tabindex=\"");
			results.append(this.tabindex);
			results.append("\"");
		}

		/**
		 * Custom: Adding support for placeholder text
		 * 
		 */
		if (this.placeholder != null) {
			results.append(" placeholder=\"");
			results.append(this.placeholder);
			results.append("\"");
		}
		
		results.append(" value=\"");

		// An explicit value wins; otherwise the bean property is looked up, except for a password
		// field with redisplay off, which gets value="".
		if (this.value != null) {
			results.append(ResponseUtils.filter(this.value));
		} else if (this.redisplay || !"password".equals(this.type)) {
			Object value = RequestUtils.lookup(pageContext, name, property,
					null);
			if (value == null) {
				// A missing property value is written as an empty value, not as "null".
				value = "";
			}
			results.append(ResponseUtils.filter(value.toString()));
		}

		// Event handler and style attributes come from the Struts base handler tag, and the
		// element is closed after them.
		results.append("\"").append(prepareEventHandlers()).append(
				prepareStyles()).append(">");

		// Render this element to our writer
		ResponseUtils.write(pageContext, results.toString());

		// Continue processing this page
		return (EVAL_BODY_BUFFERED);
	}
}
