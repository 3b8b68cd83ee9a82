package com.valdatra.customtag.filter;

import java.text.NumberFormat;

/**
 * Reuses FilterCurrency's display with a percent format, so 0.5 shows as 50%. Fraction-digit
 * settings on the tag still apply.
 */
public class FilterPercentage extends FilterCurrency
{
	public NumberFormat getNumberFormat()
	{
		return NumberFormat.getPercentInstance();
	}

	public Float parseToFloat(String input) throws Exception
	{
		//
		// Clean the input of % signs
		//
		String value = input.trim();

		if (value.endsWith("%"))
		{
			// Only one trailing "%" is removed. "$" and commas are then handled by FilterCurrency,
			// e.g. "1,250%" gives 12.5.
			value = value.substring(0, value.length() - 1);
		}

		//
		// Parse the superclass for a basic value
		// Then divide by 100 to get a fraction
		// e.g. 50 percent becomes 0.5
		//
		double newValue = super.parseToFloat(value).floatValue();

		return new Float(newValue / 100.00);

	}

	public int getFilterType()
	{
		return FILTER_PERCENTAGE;
	}
}
