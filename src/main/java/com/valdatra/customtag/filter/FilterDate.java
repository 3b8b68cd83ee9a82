package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;

import java.text.DateFormat;
import java.util.Date;

public class FilterDate extends Filter
{
	/**
	 * These are shared formats in the default locale. getDateFormat returns a copy of one, picked
	 * from the tag's date format setting, as threads may not share a DateFormat.
	 */
	protected static DateFormat m_DateFormatShort	= DateFormat.getDateInstance(DateFormat.SHORT);
	protected static DateFormat m_DateFormatMedium	= DateFormat.getDateInstance(DateFormat.MEDIUM);
	protected static DateFormat m_DateFormatLong	= DateFormat.getDateInstance(DateFormat.LONG);

	public String prepareForDisplay(EntityBaseTag tag, Object objValue)
	{
		if (objValue == null)
		{
			return null;
		}
		else if (objValue instanceof Date)
		{
			Date dtValue = (Date) objValue;
			DateFormat df = getDateFormat(tag);

			return df.format(dtValue);

		}
		else
		{
			return objValue.toString();
		}
	}

	public DateFormat getDateFormat(EntityBaseTag tag)
	{
		String strFormat = tag.getFilterDateFormat();

		// Only the exact strings "medium" and "long" select another format. Null or any other
		// value, e.g. "Long", gives the short one.
		if (strFormat == null)
		{
			return (DateFormat) m_DateFormatShort.clone();
		}
		else if (strFormat.equals("medium"))
		{
			return (DateFormat) m_DateFormatMedium.clone();
		}
		else if (strFormat.equals("long"))
		{
			return (DateFormat) m_DateFormatLong.clone();
		}
		else
		{
			return (DateFormat) m_DateFormatShort.clone();
		}
	}

	public Date	parseToDate(String input) throws Exception
	{
		//
		// default behavior: add time to declared date
		//

		DateFormat df	= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		df.setLenient(false);

		// The appended time lets date-only input pass the strict date-time format, so "12/13/02"
		// parses to 11:59 PM that day. The appended text must fit the default locale's short time
		// pattern.
		return df.parse(input + " 11:59 PM");
	}


	public int getFilterType()
	{
		return FILTER_DATE;
	}
}
