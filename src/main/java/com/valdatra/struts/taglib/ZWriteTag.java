package com.valdatra.struts.taglib;

import java.util.Vector;

import org.apache.struts.taglib.bean.WriteTag;

/**
 * Write Tag
 * 
 * Extends the Struts write tag; subclasses supply the select options of a named list.
 * 
 */
public abstract class ZWriteTag extends WriteTag {

	/**
	 * Return the {value, label} options of the list, or null
	 */
	public abstract Vector getSelectOptionValues(String optionsList);

}
