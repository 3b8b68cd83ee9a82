/*
 * Displays a Date as its date part, a space, then its time part, and the tag chooses each part's
 * style separately. The time styles follow the same pattern as FilterDate's date styles: shared
 * static formats in the default locale, handed out only as clones.
 */
package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;

import java.text.DateFormat;
import java.util.Date;

public class FilterDateTime extends FilterDate
{
	protected static DateFormat m_TimeFormatShort	= DateFormat.getTimeInstance(DateFormat.SHORT);
	protected static DateFormat m_TimeFormatMedium	= DateFormat.getTimeInstance(DateFormat.MEDIUM);
	protected static DateFormat m_TimeFormatLong	= DateFormat.getTimeInstance(DateFormat.LONG);

	public String prepareForDisplay(EntityBaseTag tag, Object objValue)
	{
		if (objValue == null)
		{
			return null;
		}
		else if (objValue instanceof Date)
		{
			Date dtValue	= (Date) objValue;
			DateFormat df	= getDateFormat(tag);

			// The date and time formats are fetched separately so that each follows its own tag
			// setting; for example, a medium date with a short time.
			return df.format(dtValue) + " " + getTimeFormat(tag).format(dtValue);

		}
		else
		{
			// Values that are not Dates fall back to toString.
			return objValue.toString();
		}
	}

	public DateFormat getTimeFormat(EntityBaseTag tag)
	{
		String strFormat = tag.getFilterTimeFormat();

		// Uses the same rule as getDateFormat, and returns a copy too: only exact "medium" or "long"
		// change the format.
		if (strFormat == null)
		{
			return (DateFormat) m_TimeFormatShort.clone();
		}
		else if (strFormat.equals("medium"))
		{
			return (DateFormat) m_TimeFormatMedium.clone();
		}
		else if (strFormat.equals("long"))
		{
			return (DateFormat) m_TimeFormatLong.clone();
		}
		else
		{
			return (DateFormat) m_TimeFormatShort.clone();
		}
	}

	public int getFilterType()
	{
		return FILTER_DATETIME;
	}
}
