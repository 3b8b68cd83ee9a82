package com.valdatra.struts.taglib;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.jsp.JspException;

import org.apache.struts.taglib.bean.WriteTag;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Write Tag
 * 
 * Extends Write tag: with zlSelectOptionsList set, a value that matches an option is written as
 * the option's label. Subclasses supply the options.
 * 
 */
public abstract class ZWriteTag extends WriteTag {

	public String		m_selectOptionsList = null;

	public void setZlSelectOptionsList(String selectOptionsList) {
		m_selectOptionsList = selectOptionsList;
	}

	public String getZlSelectOptionsList() {
		return m_selectOptionsList;
	}

	/**
	 * Return the {value, label} options of the list, or null
	 */
	public abstract Vector getSelectOptionValues(String optionsList);

	public int doStartTag() throws JspException {
		String optionsList = getZlSelectOptionsList();
		Vector options = (optionsList == null) ? null : getSelectOptionValues(optionsList);
		if (options == null || (ignore && RequestUtils.lookup(pageContext, name, scope) == null)) {
			return super.doStartTag();
		}
		Object value = RequestUtils.lookup(pageContext, name, property, scope);
		for (Iterator itr = options.iterator(); itr.hasNext();) {
			String[] select = (String[]) itr.next();
			if (select[0].equals("" + value)) {
				ResponseUtils.write(pageContext, filter ? ResponseUtils.filter(select[1]) : select[1]);
				return SKIP_BODY;
			}
		}
		// No matching option: the value is written as it is
		return super.doStartTag();
	}

}
