/*
 * Prints a filtered property value from a JSP tag, either directly or by substituting it for a
 * token inside the tag body. doStartTag runs init and verifies arguments only when debugging. When
 * replaceText is unset, it prints getResult and skips the body; otherwise the body is buffered and
 * doAfterBody replaces the replaceText token with the result. Errors are printed inline in the
 * page instead of aborting it.
 */
package com.valdatra.customtag;

import com.valdatra.customtag.filter.Filter;
import com.valdatra.template.TokenReplacer;
import com.valdatra.util.jsp.JspDebug;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public abstract class EntityDisplayTag extends EntityBaseTag
{
	protected String m_ReplaceText;
	protected String m_JoinText;

	protected String m_AddLeftText;
	protected String m_AddRightText;

	public void setReplaceText(String ReplaceText)
	{
		this.m_ReplaceText = ReplaceText;
	}

	public void setAddLeftText(String AddLeftText)
	{
		this.m_AddLeftText = AddLeftText;
	}

	public void setAddRightText(String AddRightText)
	{
		this.m_AddRightText = AddRightText;
	}

	public void setJoinText(String JoinText)
	{
		this.m_JoinText = JoinText;
	}

	/**
	 * Defaults to ", " when joinText is unset.
	 */
	public String getJoinText()
	{
		if (m_JoinText == null)
		{
			return ", ";
		}
		else
		{
			return m_JoinText;
		}
	}

	public int doStartTag() throws JspException
	{
		init(); 

		try
		{
			if (m_Debug != null)
			{
				verifyArguments();
			}

			// Without replaceText the value is printed directly and the body is skipped
			if (m_ReplaceText == null)
			{
				String OutStr = getResult();
				// DEBUG_HIGH differs from DEBUG_NONE, so init has created m_Debug before this log
				// call. The output is wrapped in bracket links that alert id.property.
				if (JspDebug.getDebugLevel() == JspDebug.DEBUG_HIGH)
				{
					m_Debug.log(this.getClass() + ": id = " + m_Id + ", property = " + m_Property);
					pageContext.getOut().print("<blink><B><a href='javascript:alert(\"Value: " + m_Id + "." + m_Property + "\");'>[</a></B></blink>" + OutStr + "<blink><B><a href='javascript:alert(\"Value: " + m_Id + "." + m_Property + "\");'>]</a></B></blink>");
				}
				else
				{
					pageContext.getOut().print(OutStr);
				}
				return SKIP_BODY;
			}
		}
		catch (Exception e)
		{
			// A caught error becomes visible markup such as [Error (row.name): ...] in red; the
			// error is rethrown only if writing that markup fails.
			String ErrorStr = "[Error (" + m_Id + "." + m_Property + "): " + e + "]";
			if (m_Debug != null)
			{
				m_Debug.log(ErrorStr);
			}
			try
			{
				pageContext.getOut().print("<font color=red>" + ErrorStr + "</font>");
			}
			catch (Exception e2)
			{
				throw new JspTagException(ErrorStr);
			}
		}
		// Reached when replaceText is set, so the container buffers the body for doAfterBody.
		return EVAL_BODY_TAG;
	}

	@Override
	public void verifyArguments() throws JspTagException
	{
		super.verifyArguments();
	}

	/**
	 * A null property yields displayIfNull as given, unescaped. Otherwise only the filter output
	 * is HTML-escaped, and addLeftText and addRightText are added raw. Example: left "$" and
	 * filter output "5<6" give "$5&lt;6".
	 */
	public String getResult() throws JspException
	{
		Filter CurFilter = getFilter();
		Object PropertyObject = getPropertyValue();
		if (PropertyObject == null)
		{
			return getDisplayIfNull();
		}

		if (m_AddLeftText != null && m_AddRightText != null)
		{
			return m_AddLeftText + escapeHtml(CurFilter.prepareForDisplay(this, PropertyObject)) + m_AddRightText;
		}
		else if (m_AddLeftText != null)
		{
			return m_AddLeftText + escapeHtml(CurFilter.prepareForDisplay(this, PropertyObject));
		}
		else if (m_AddRightText != null)
		{
			return escapeHtml(CurFilter.prepareForDisplay(this, PropertyObject)) + m_AddRightText;
		}
		else
		{
			return escapeHtml(CurFilter.prepareForDisplay(this, PropertyObject));
		}

	}

	/**
	 * Escapes the five HTML-special characters, and null stays null. For example, a<b & "c"
	 * becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Runs once, since it always returns SKIP_BODY. The rewritten body goes to the enclosing
	 * writer, and errors go to the previous out without the red markup.
	 */
	public int doAfterBody() throws JspException
	{
		try
		{
			BodyContent body = getBodyContent();
			if (body == null)
			{
				return SKIP_BODY;
			}

			String inBody = body.getString();
			JspWriter outBody = body.getEnclosingWriter();

			if (inBody != null)
			{
				if (m_Debug != null)
				{
					m_Debug.log(this.getClass() + ": id = " + m_Id + ", property = " + m_Property + ", replaceText=" + m_ReplaceText);
				}
				String OutStr = getResult();
				outBody.print(TokenReplacer.searchReplaceString(inBody, m_ReplaceText, OutStr));
			}
		}
		catch (Exception e)
		{
			String ErrorStr = "[Error (" + m_Id + "." + m_Property + "): " + e + "]";
			if (m_Debug != null)
			{
				m_Debug.log(ErrorStr);
			}
			try
			{
				getPreviousOut().print(ErrorStr);
			}
			catch (Exception e2)
			{
				throw new JspTagException(ErrorStr);
			}
		}

		return SKIP_BODY;
	}
}
