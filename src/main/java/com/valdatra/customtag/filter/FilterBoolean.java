/*
 * Turns boolean-like values into text for a form. Display uses the tag's true or false label, with
 * "Yes" or "No" as the default, while edit gives "1" or "0", the form that Filter.parseToBoolean
 * reads back as true only for "1". Both methods accept a Boolean or an Integer and treat any
 * nonzero Integer as true. Any other type falls back to toString.
 */
package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;
import com.valdatra.util.Config;
import com.valdatra.util.Util;

import org.apache.log4j.Logger;

public class FilterBoolean extends Filter
{
    private static Logger m_log = Config.getLogger(FilterBoolean.class);

	/**
	 * These are public and not final, so any code can change the default labels for every tag.
	 * They are passed to Util.toString beside the tag's own label.
	 */
	public static String DEFAULT_BOOLEAN_TRUE_DISPLAY	= "Yes";
	public static String DEFAULT_BOOLEAN_FALSE_DISPLAY	= "No";

	public String prepareForDisplay(EntityBaseTag tag, Object objValue)
	{
		String strValue;

		if (objValue == null)
		{
			strValue = null;
		}
		else if (objValue instanceof Boolean)
		{
			if (((Boolean) objValue).booleanValue())
			{
				strValue = Util.toString(tag.getFilterDisplayIfTrue(), DEFAULT_BOOLEAN_TRUE_DISPLAY);
			}
			else
			{
				strValue = Util.toString(tag.getFilterDisplayIfFalse(), DEFAULT_BOOLEAN_FALSE_DISPLAY);
			}
		}
		else if (objValue instanceof Integer)
		{
			// Any nonzero Integer, such as 2 or -1, displays as the true label; only 0 displays as
			// false.
			if (((Integer) objValue).intValue() == 0)
			{
				strValue = Util.toString(tag.getFilterDisplayIfFalse(), DEFAULT_BOOLEAN_FALSE_DISPLAY);
			}
			else
			{
				strValue = Util.toString(tag.getFilterDisplayIfTrue(), DEFAULT_BOOLEAN_TRUE_DISPLAY);
			}
		}
		else
		{
			strValue = objValue.toString();
		}

		return strValue;
	}

	//
	// the edit value is "1" or "0"
	// instead of the display text
	// for true or false
	//
	public String prepareForEdit(EntityBaseTag tag, Object objValue)
	{
		String strValue;

		if (objValue == null)
		{
			strValue = null;
		}
		else if (objValue instanceof Boolean)
		{
			if (((Boolean) objValue).booleanValue())
			{
				strValue = "1";
			}
			else
			{
				strValue = "0";
			}
		}
		else if (objValue instanceof Integer)
		{
			if (((Integer) objValue).intValue() == 0)
			{
				strValue = "0";
			}
			else
			{
				strValue = "1";
			}
		}
		else
		{
			// Other types pass through as text, so a String "1" stays "1".
			strValue = objValue.toString();
		}

		return strValue;
	}

	public int getFilterType()
	{
		return FILTER_BOOLEAN;
	}

}
