/*
 * Renders a Struts textarea after recording the same per-property metadata as the text tag, apart
 * from option lists: a unique-id mapping, date format, search type, validation and the required
 * flag, all stored on the form found under the Struts bean key. The unique id is handled first
 * because it can rename the property, and the later steps key their metadata by the resulting
 * name. Rendering is left to the superclass.
 */
package com.valdatra.struts.taglib;

import com.valdatra.struts.form.DynaObjectForm;
import com.valdatra.struts.form.DynaSearchForm;
import com.valdatra.struts.util.StrutsUtil;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.struts.taglib.html.Constants;
import org.apache.struts.taglib.html.TextareaTag;

public class ZTextareaTag extends TextareaTag {

	private static Logger m_log = Logger.getLogger(ZTextareaTag.class);

	protected JspDebug m_jspd;

	public String m_searchType;

	public String m_validate;

	public String m_isRequired;

	public String m_uniqueId;
	
	public String m_dateFormat = null;
	
	public void setProperty(String property) {
		// getProperty() returns the converted name, which keys all the metadata calls in
		// doStartTag.
		super.setProperty(StrutsUtil.convertPropertyNameToFormName(pageContext, property));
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

	public int doStartTag() throws JspException {
		// The logger prefix is the same as the text tag's, so log entries from both tags share one
		// namespace per property.
		m_jspd = new JspDebug((HttpServletRequest) pageContext.getRequest(), m_log, "zl.textTag." + getProperty() );
		String uniqueId = getZlUniqueId();

		// Set the property to the unique version of this element
		if (!Util.isBlankOrNull(uniqueId)) {
			DynaObjectForm jspBean = (DynaObjectForm) pageContext.findAttribute(Constants.BEAN_KEY);
			// Requires a DynaObjectForm under the bean key; the returned name replaces the
			// property for the rest of the tag.
			String tmpProp = jspBean.registerUid( uniqueId, getProperty());
			m_jspd.log("Unique Id: " + getProperty() + " = " + tmpProp + ", " + jspBean );
			setProperty( tmpProp );
		}

		String dateFormat = getZlDateFormat();
		if (dateFormat != null) {
			DynaObjectForm jspBean = (DynaObjectForm) pageContext.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Date Property: " + getProperty() + ", " + dateFormat + ", " + jspBean );
			jspBean.setDateFormat(getProperty(), dateFormat);
		}
		
		String searchType = getZlSearchType();
		if (searchType != null) {
			// Requires a DynaSearchForm under the bean key when a search type is given.
			DynaSearchForm jspBean = (DynaSearchForm) pageContext.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Search Type: " + getProperty() + ", " + searchType + ", " + jspBean );
			jspBean.setSearchType(getProperty(), searchType);
		}

		String validate = getZlValidate();
		if (validate != null) {
			DynaObjectForm jspBean = (DynaObjectForm) pageContext.findAttribute(Constants.BEAN_KEY);
			m_jspd.log("Validate Property: " + getProperty() + ", " + validate + ", " + jspBean );
			jspBean.setValidate(getProperty(), validate);
		}
		
		String isRequired = getZlIsRequired();
		if (isRequired != null) {
			DynaObjectForm jspBean = (DynaObjectForm) pageContext.findAttribute( Constants.BEAN_KEY );
			m_jspd.log("Property is required: " + getProperty() + ", " + isRequired + ", " + jspBean );
			// The string attribute is turned into a boolean by Util before it is stored.
			jspBean.setIsRequired(getProperty(), Util.getBooleanFromString(isRequired));
		}

		// The superclass renders the textarea using the possibly renamed property.
		return super.doStartTag();
	}

}
