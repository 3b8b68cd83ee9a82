/*
 * Extends the Struts password input tag so that its property name is converted to the form's name,
 * and its search type, validation rule and required flag are recorded on the form bean held under
 * the Struts bean key before the field is rendered. The attribute setters only keep the raw
 * strings. All form work happens in doStartTag. It may first rename the property through a unique
 * id, then registers the other settings under the resulting name, and finally hands off to the
 * parent tag to write the field.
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
import org.apache.struts.taglib.html.PasswordTag;

public class ZPasswordTag extends PasswordTag
{
	private static Logger m_log = Logger.getLogger (ZPasswordTag.class);
	protected JspDebug    m_jspd;
	public String    	  m_validate;
	public String    	  m_searchType;
	public String    	  m_isRequired;
	public String    	  m_uniqueId;

	/**
	 * Every name given to the tag goes through the form-name conversion before the parent stores
	 * it, including the unique name set from doStartTag.
	 */
	public void setProperty (String p_property)
	{
		super.setProperty (StrutsUtil.convertPropertyNameToFormName (pageContext, p_property));
	}


	public void setZlSearchType (String p_searchType)
	{	m_searchType = p_searchType;
	}

	public String getZlSearchType ()
	{	return m_searchType;
	}

	public void setZlValidate (String p_validate)
	{	m_validate = p_validate;
	}

	public String getZlValidate ()
	{	return m_validate;
	}

	public void setZlIsRequired (String p_isRequired)
	{	m_isRequired = p_isRequired;
	}

	public String getZlIsRequired ()
	{	return m_isRequired;
	}

	public void setZlUniqueId (String p_uniqueId)
	{	m_uniqueId = p_uniqueId;
	}

	public String getZlUniqueId ()
	{	return m_uniqueId;
	}

	public int doStartTag ()
		throws JspException
	{
		// A new debug logger is made on each start and is labelled with the property name as it
		// stands at that moment.
		m_jspd = new JspDebug ((HttpServletRequest) pageContext.getRequest (), m_log, "zl.textTag." + getProperty ());

		String uniqueId = getZlUniqueId ();
		// This runs first so the later registrations read the renamed property through
		// getProperty. A blank or null id leaves the name unchanged.
		if (!Util.isBlankOrNull (uniqueId))
		{	DynaObjectForm f_form = (DynaObjectForm) pageContext.findAttribute (Constants.BEAN_KEY);
			String uniqueName = f_form.registerUid (uniqueId, getProperty ());

			m_jspd.log ("Unique Id: " + getProperty () + " = " + uniqueName + ", " + f_form);
			setProperty (uniqueName);
		}

		String f_searchType = getZlSearchType ();
		// The bean under the key must be a DynaSearchForm here, while the validation and required
		// steps cast the same bean to DynaObjectForm.
		if (f_searchType != null)
		{	DynaSearchForm searchForm = (DynaSearchForm) pageContext.findAttribute (Constants.BEAN_KEY);

			m_jspd.log ("Search Type: " + getProperty () + ", " + f_searchType + ", " + searchForm);
			searchForm.setSearchType (getProperty (), f_searchType);
		}

		String f_validate = getZlValidate ();
		if (f_validate != null)
		{	DynaObjectForm objectForm = (DynaObjectForm) pageContext.findAttribute (Constants.BEAN_KEY);

			m_jspd.log ("Validate Property: " + getProperty () + ", " + f_validate + ", " + objectForm);
			objectForm.setValidate (getProperty (), f_validate);
		}

		String f_isRequired = getZlIsRequired ();
		if (f_isRequired != null)
		{	DynaObjectForm objectForm = (DynaObjectForm) pageContext.findAttribute (Constants.BEAN_KEY);

			m_jspd.log ("Property is required: " + getProperty () + ", " + f_isRequired + ", " + objectForm);
			// The attribute string is turned into a boolean before it is stored on the form.
			objectForm.setIsRequired (getProperty (), Util.getBooleanFromString (f_isRequired));
		}

		// The parent renders the input using the final property name.
		return super.doStartTag ();
	}
}
