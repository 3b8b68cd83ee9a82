package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;
import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Base filter that converts between stored objects and the strings shown or edited in a form.
 * Subclasses override only what differs and report their kind through getFilterType.
 */
public class Filter
{
	/**
	 * Codes returned by getFilterType. InputObject switches on them to pick a default
	 * invalid-value message. Related kinds share a tens digit, e.g. date, date-time and time are
	 * 10 to 12.
	 */
	public static final int FILTER_GENERIC		= 0;
	public static final int FILTER_DATETIME		= 10;
	public static final int FILTER_DATE			= 11;
	public static final int FILTER_TIME			= 12;
	public static final int FILTER_BOOLEAN		= 20;
	public static final int FILTER_CURRENCY		= 30;
	public static final int FILTER_PERCENTAGE	= 40;

    private static Logger m_log = Config.getLogger(Filter.class);

	public Filter()
	{
	}

	/*****************************************************

		Display filters

	 *****************************************************/

	public String prepareForDisplay(EntityBaseTag tag, Object objValue)
	{
		// Null stays null rather than becoming "null", so callers can tell an absent value from
		// text.
		if (objValue == null)
		{
			return null;
		}
		else
		{
			return objValue.toString();
		}
	}

	public String prepareForEdit(EntityBaseTag tag, Object objValue)
	{
		// Default behavior:
		//
		// 1) If this is a multivalue object, just join the values with a tilda
		// 2) Apply prepareForDisplay
		//
		if (objValue instanceof Vector)
		{
			// Multivalue properties travel as one "~"-joined string, which parseToVector splits
			// back.
			objValue = Util.join("~", (Vector) objValue);
		}

		return prepareForDisplay(tag, objValue);
	}

	/*****************************************************

		Parse filters

		parses a String and returns
		an object of the appropriate
		corresponding type.


	 *****************************************************/

	public Integer		parseToInteger(String input)	throws Exception
	{
		// Throws NumberFormatException on null, blank or non-numeric input such as "12a".
		return new Integer(input);
	}

	public Long			parseToLong(String input)		throws Exception
	{
		m_log.debug("===== PARSE_TO_LONG: " + input);

		Long result = new Long(input);

		m_log.debug("===== PARSE_TO_LONG RESULT: " + result);

		return result;
	}

	public Date			parseToDate(String input)		throws Exception
	{
		//
		// default behavior: assume input is in the short date/time format e.g. 12/13/02 10:10 AM
		//

		DateFormat df	= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
		// the next year.
		df.setLenient(false);

		return df.parse(input);
	}

	public Float		parseToFloat(String input)		throws Exception
	{
		return new Float(input);
	}

	public Vector		parseToVector(String input)		throws Exception
	{
		// Entries that Util.isBlankOrNull rejects are dropped, so the result can be shorter than
		// the split list, or empty.
		Iterator orginalValues	= Util.split("~", input).iterator();
		String orginalValue		= null;

		Vector values			= new Vector();

		while (orginalValues.hasNext())
		{
			orginalValue = (String) orginalValues.next();

			if (!Util.isBlankOrNull(orginalValue))
			{
				values.add(orginalValue);
			}
		}

		return values;
	}

	public Boolean		parseToBoolean(String input)		throws Exception
	{
		// Only the exact string "1" is true. "true", "yes", null and everything else give FALSE;
		// "1" is what FilterBoolean writes for editing.
		if ((input != null) && (input.equals("1")))
		{
			return Boolean.TRUE;
		}
		else
		{
			return Boolean.FALSE;
		}
	}

	public int getFilterType()
	{
		return FILTER_GENERIC;
	}

	/*****************************************************

		Parse filters

		parses a String and returns
		an object of the appropriate
		corresponding STRING type.
		(in other words, this function
		does nothing.)

	 *****************************************************/

	public String		parseToString(String input)		throws Exception
	{
		return input;
	}
}
