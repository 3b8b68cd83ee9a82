/*
 * Renders a multi-line text area, with rows and cols only when they are set, and places the
 * current value, passed through HtmlUtil.escapeHtml, between the opening and closing tags.
 */
package com.valdatra.customtag.input;

import com.valdatra.util.HtmlUtil;

public class InputTextArea extends InputObject
{
	public InputTextArea()
	{
	}

	protected Integer	m_Rows;
	protected Integer	m_Cols;

	public void setRows(Integer input)
	{
		m_Rows = input;
	}

	public Integer getRows()
	{
		return m_Rows;
	}

	public void setCols(Integer input)
	{
		m_Cols = input;
	}

	public Integer getCols()
	{
		return m_Cols;
	}

    public String display()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<textarea name=\"");
		sb.append(getInputName()).append("\"");

		if (m_Rows != null)
		{
			sb.append(" rows=\"");
			sb.append(getRows()).append("\"");
		}

		if (m_Cols != null)
		{
			sb.append(" cols=\"");
			sb.append(getCols()).append("\"");
		}

		sb.append(">");

		// A null current value leaves the area empty. Unlike InputText there is no attribute to
		// leave out, so null and "" render the same.
		if (getCurrentValue() != null)
		{
			sb.append(HtmlUtil.escapeHtml(getCurrentValue()));
		}

		sb.append("</textarea>");

		return sb.toString();
	}
}
