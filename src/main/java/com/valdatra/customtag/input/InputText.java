/*
 * Renders a single-line text input whose value attribute shows the current value through
 * HtmlUtil.escapeHtml. The size and maximum length attributes appear only when they are set.
 */
package com.valdatra.customtag.input;

import com.valdatra.util.HtmlUtil;

public class InputText extends InputObject
{
	public InputText()
	{
	}

	protected Integer	m_Size;
	protected Integer	m_MaxLength;

	public void setSize(Integer input)
	{
		m_Size = input;
	}

	public Integer getSize()
	{
		return m_Size;
	}

	public void setMaxLength(Integer input)
	{
		m_MaxLength = input;
	}

	public Integer getMaxLength()
	{
		return m_MaxLength;
	}

    public String display()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<input type=\"text\" name=\"");
		sb.append(getInputName()).append("\"");

		if (m_Size != null)
		{
			sb.append(" size=\"");
			sb.append(getSize()).append("\"");
		}

		if (m_MaxLength != null)
		{
			sb.append(" MaxLength=\"");
			sb.append(getMaxLength()).append("\"");
		}

		// A null current value, as after a submit without this field, leaves out the value
		// attribute entirely.
		if (getCurrentValue() != null)
		{
			sb.append(" value=\"");
			sb.append(HtmlUtil.escapeHtml(getCurrentValue())).append("\"");
		}

		sb.append("/>");

		return sb.toString();
	}
}
