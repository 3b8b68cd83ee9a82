/*
 * Renders a select list whose selected options come from the current value, a set of values joined
 * with "~", and reads one or more submitted choices back into that joined form. The options must
 * be set before display. Both request variants clear the errors and share setFromRequestMain,
 * which drops blank choices, joins the rest and applies the required check.
 */
package com.valdatra.customtag.input;

import com.oreilly.servlet.MultipartRequest;
import com.valdatra.util.Config;
import com.valdatra.util.HtmlUtil;
import com.valdatra.util.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class InputSelect extends InputObject
{
    private static Logger m_log = Config.getLogger(InputSelect.class);

	protected Integer	m_Size;
	protected String	m_SelectOptionsMessage;
	protected boolean	m_Multiple;
	/**
	 * Each element is a String[] with the value at index 0 and the label at index 1.
	 */
	protected Vector	m_Options;

	public InputSelect()
	{
		super();
	}

	public void setSize(Integer i)
	{
		m_Size = i;
	}

	public Integer getSize()
	{
		return m_Size;
	}

	public void setSelectOptionsMessage(String msg)
	{
		m_SelectOptionsMessage = msg;
	}

	public String getSelectOptionsMessage()
	{
		return m_SelectOptionsMessage;
	}

	public void setIsMultiple(boolean input)
	{
		m_Multiple = input;
	}

	public boolean getIsMultiple()
	{
		return m_Multiple;
	}

	public void setOptions(Vector options)
	{
		m_Options = options;
	}

	public Vector getOptions()
	{
		return m_Options;
	}

    public String display()
	{
		StringBuffer sb				= new StringBuffer();

		sb.append("<select name=\"").append(getInputName()).append("\"");

		if (m_Size != null)
		{
			sb.append(" size=\"").append(getSize()).append("\"");
		}

		// A multi-value property lets the browser submit several choices, which setFromRequestMain
		// joins with "~".
		if (getIsPropertyMultiValue())
		{
			sb.append(" multiple");
		}

		sb.append(">\n");

		if (getSelectOptionsMessage() != null)
		{
			// The prompt option has an empty value, which setFromRequestMain drops as blank, so
			// choosing it counts as no choice.
			sb.append("<option value=\"\">").append(getSelectOptionsMessage()).append("</option>");
		}

		String optionValue			= null;
		String optionDisplay		= null;

		// For example, a current value of "a~c" splits into a and c, so the options with exactly
		// those values are marked selected.
		List currentValues = Util.split("~", getCurrentValue());

		m_log.debug("Current Values: " + Util.join(", ", currentValues));
		m_log.debug("Options: " + Util.join(", ", m_Options));

		// Throws NullPointerException if the options were never set.
		for (Iterator i = m_Options.iterator(); i.hasNext(); )
		{
			String[] pair	= (String[]) i.next();

			optionValue		= pair[0];
			optionDisplay	= pair[1];

			sb.append("<option value=\"");
			sb.append(HtmlUtil.escapeHtml(optionValue));
			sb.append("\"");

			if ((currentValues != null) && (currentValues.contains(optionValue)))
			{
				sb.append(" selected");
			}

			sb.append(">");
			sb.append(HtmlUtil.escapeHtml(optionDisplay));
			sb.append("</option>\n");
		}

		sb.append("</select>\n");

		return sb.toString();
	}

	public void setFromRequest(HttpServletRequest request)
	{
		m_Errors.clear();
		setFromRequestMain(request.getParameterValues(getInputName()));
	}


	public void setFromRequest(MultipartRequest request)
	{
		m_Errors.clear();
		setFromRequestMain(request.getParameterValues(getInputName()));
	}


	public void setFromRequestMain(String[] values)
	{
		String newValue	= null;

		if (values == null)
		{
			// An absent parameter, as when nothing is chosen, still marks the input changed.
			// newValue stays null, so the required check below fires.
			setNewValue(null);
		}
		else
		{
			Vector		newValues	= new Vector();

			for (int i = 0; i < values.length; i++)
			{
				// Blank entries, such as the prompt's empty value, are skipped: {"", "a", "c"}
				// keeps a and c and joins them to "a~c".
				if (!(Util.isBlankOrNull(values[i])))
				{
					newValues.add(values[i]);
				}
			}

			if (newValues.size() > 0)
			{
				newValue	= Util.join("~", newValues);
			}
			else
			{
				// A selection that is all blank stores null rather than an empty string.
				newValue	= null;
			}

			setNewValue(newValue);
		}

        // if parameter is required, display error

		if (getIsRequired() && Util.isBlankOrNull(newValue))
		{
			m_Errors.add(getErrorMessageRequired());
		}
	}
}
