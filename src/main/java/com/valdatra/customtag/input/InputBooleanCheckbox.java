/*
 * Renders a checkbox that submits "1" when ticked. It shows as ticked only when the current value
 * is exactly "1", the edit form that FilterBoolean.prepareForEdit produces.
 */
package com.valdatra.customtag.input;

import com.valdatra.util.Config;

import org.apache.log4j.Logger;

public class InputBooleanCheckbox extends InputObject
{
    private static Logger m_log = Config.getLogger(InputBooleanCheckbox.class);

	public InputBooleanCheckbox()
	{
	}

	public String display()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<input type=\"checkbox\" name=\"");
		sb.append(getInputName()).append("\"");
		sb.append(" value=\"1\"");

		m_log.debug(getCurrentValue());

		// An unticked box sends no parameter, so the inherited setFromRequest stores null and the
		// box renders unticked.
		if (getCurrentValue() != null && getCurrentValue().equals("1"))
		{
			sb.append(" checked");
		}

		sb.append("/>");

		return sb.toString();
	}
}
