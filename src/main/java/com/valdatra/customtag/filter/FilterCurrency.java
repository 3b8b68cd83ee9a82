/*
 * Formats Float values as currency and parses typed amounts back to a Float. Display gets its
 * format from getNumberFormat, which subclasses may override, and changes fraction digits only
 * when the tag gives them. Parsing strips a leading "$" and commas before the base Filter parse.
 */
package com.valdatra.customtag.filter;

import com.valdatra.customtag.EntityBaseTag;
import com.valdatra.util.Util;

import java.text.NumberFormat;

public class FilterCurrency extends Filter
{
	/**
	 * The fallback passed to Util.toInteger with a tag's fraction-digit setting.
	 */
	public static final Integer TWO	= new Integer(2);

	public String prepareForDisplay(EntityBaseTag tag, Object objValue)
	{
		if (objValue == null)
		{
			return null;
		}
		else if (objValue instanceof Float)
		{
			Float flValue			= (Float) objValue;
			NumberFormat nf			= getNumberFormat();

			// Digits change only when the tag sets them; otherwise the format's own defaults stay.
			if (tag.getFilterMaximumFractionDigits() != null)
			{
				nf.setMaximumFractionDigits(Util.toInteger(tag.getFilterMaximumFractionDigits(), TWO));
			}

			if (tag.getFilterMinimumFractionDigits() != null)
			{
				nf.setMinimumFractionDigits(Util.toInteger(tag.getFilterMinimumFractionDigits(), TWO));
			}

			return nf.format(flValue.doubleValue());
		}
		else
		{
			return objValue.toString();
		}
	}

	/**
	 * For example, " $1,234.50" trims to "$1,234.50", loses the "$", turns its commas into spaces
	 * and then has the spaces removed, giving "1234.50" and 1234.5. A null input throws at trim.
	 */
	public Float parseToFloat(String input) throws Exception
	{
		//
		// Clean the input of the dollar sign and thousands separators
		//
		String value = input.trim();

		if (value.startsWith("$"))
		{
			value = value.substring(1);
		}

		//
		// Replace , with " "; then remove all blanks
		//
		if (value.indexOf(",") > -1)
		{
			value = value.replace(',', ' ');
		}

		value = Util.removeSpaces(value);

		return super.parseToFloat(value);
	}

	public NumberFormat getNumberFormat()
	{
		// A new instance on each call, so digit settings made in prepareForDisplay do not carry
		// over to later calls.
		return NumberFormat.getCurrencyInstance();
	}

	public int getFilterType()
	{
		return FILTER_CURRENCY;
	}
}
