/*
 * Shows and parses only the time of day. Display reuses FilterDateTime's choice of time style, and
 * the inherited date parse is replaced with a strict short time parse.
 */
package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;
import com.valdatra.util.Config;

import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class FilterTime extends FilterDateTime
{
    private static Logger m_log = Config.getLogger(FilterTime.class);

    public String prepareForDisplay(EntityBaseTag tag, Object objValue)
	{
		if (objValue == null)
		{
			return null;
		}
		else if (objValue instanceof Date)
		{
			Date dtValue = (Date) objValue;
			DateFormat df = getTimeFormat(tag);

			return df.format(dtValue);
		}
		else
		{
			return objValue.toString();
		}
	}

	/**
	 * Non-lenient parsing rejects out-of-range fields, such as a 25th hour, rather than rolling
	 * them over into the next day.
	 */
	public Date	parseToDate(String input) throws Exception
	{
		//
		// default behavior: override super's to use time format default instead
		//

		DateFormat df	= DateFormat.getTimeInstance(DateFormat.SHORT);
		df.setLenient(false);

		return df.parse(input);
	}

	public int getFilterType()
	{
		return FILTER_TIME;
	}

}
