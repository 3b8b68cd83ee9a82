/*
 * Holds the state of one HTML form input: its names, the value it started with, the submitted
 * value, a Filter, required and multi-value flags, and a list of errors. Callers set the original
 * value; setFromRequest then clears the errors, stores the submitted value through setNewValue and
 * adds an error when a required value is blank. Subclasses render through display, which reads
 * getCurrentValue, so once a value is submitted, even a null one, it replaces the original. The
 * error message getters build default text from the property name when no message was set.
 */
package com.valdatra.customtag.input;

import com.oreilly.servlet.MultipartRequest;
import com.valdatra.customtag.filter.Filter;
import com.valdatra.util.Util;

import java.io.Serializable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public abstract class InputObject implements Serializable
{
	/**
	 * The request parameter name, used both to render the field and to read the submission.
	 */
	protected String				m_InputName;
	/**
	 * Appears in the default error texts.
	 */
	protected String				m_PropertyName;
	/**
		Original value:

		The value the input started with,
		before any value from the user
		has been set.
	*/
	protected String				m_OriginalValue;
	/**
		New value:

		The value as modified by the user.
		null if the user hasn't changed it.
	*/
	protected String				m_NewValue;
	protected String				m_ErrorMessageRequired;
	protected String				m_SearchType;
	protected String				m_JoinType;
	protected String				m_ErrorMessageInvalid;
	protected boolean				m_IsRequired;
	protected boolean				m_IsPropertyMultiValue;
	protected Filter				m_Filter;
	protected Vector				m_Errors;

	/**
	 * Set by setNewValue and never reset; it decides whether getCurrentValue returns the new or
	 * the original value. A null new value still counts as a change.
	 */
	boolean							m_originalValueChanged;


	public InputObject()
	{
		m_originalValueChanged	= false;

		// Starts as an empty string rather than null, so getCurrentValue gives "" until an
		// original or new value is set.
		m_OriginalValue			= "";
		m_IsRequired			= false;
		m_IsPropertyMultiValue	= false;
		m_Errors				= new Vector();
	}

	public void		setInputName(String input)
	{
		m_InputName = input;
	}

	public String	getInputName()
	{
		return m_InputName;
	}

	public void		setPropertyName(String input)
	{
		m_PropertyName = input;
	}

	public String	getPropertyName()
	{
		return m_PropertyName;
	}

	public void		setNewValue(String input)
	{
		m_originalValueChanged	= true;
		m_NewValue				= input;
	}

	public String		getNewValue()
	{
		return m_NewValue;
	}

	public void		setOriginalValue(String input)
	{
		m_OriginalValue = input;
	}

	/**
	 * A null input stays null; any other object is stored as its toString text, so Integer 5
	 * becomes "5".
	 */
	public void		setOriginalValue(Object input)
	{
		if (input == null)
		{
			m_OriginalValue = null;

			return;
		}
		else
		{
			m_OriginalValue = input.toString();
		}
	}

	public String	getOriginalValue()
	{
		return m_OriginalValue;
	}

	public void		setErrorMessageRequired(String input)
	{
		m_ErrorMessageRequired = input;
	}

	/**
	 * For example, with no message set and property "email", this returns "You must enter a value
	 * for: email".
	 */
	public String	getErrorMessageRequired()
	{
		String retValue		= this.m_ErrorMessageRequired;

		if (retValue == null)
		{
			retValue	= "You must enter a value for: " + getPropertyName();
		}

		return retValue;
	}

	public void		setSearchType(String input)
	{
		m_SearchType = input;
	}

	public String	getSearchType()
	{
		return m_SearchType;
	}

	public void		setJoinType(String input)
	{
		m_JoinType = input;
	}

	public String	getJoinType()
	{
		return m_JoinType;
	}

	public void setErrorMessageInvalid(String input)
	{
		m_ErrorMessageInvalid = input;
	}

	public String getErrorMessageInvalid()
	{
		String retValue			= this.m_ErrorMessageInvalid;

		// if an error message has been declared,
		// just return it

		if (retValue == null)
		{
			// The default text depends on the filter type. getFilter never returns null, so an
			// input with no filter reports type 0 and gets the generic text. FILTER_PERCENTAGE has
			// no case here and also gets the generic text.
			switch (getFilter().getFilterType())
			{
				case Filter.FILTER_DATETIME:
					retValue = "Please enter a valid date and time in the format '12/13/02 12:10 PM' for: " + getPropertyName();
					break;
				case Filter.FILTER_DATE:
					retValue = "Please enter a valid date ('12/23/02') for: " + getPropertyName();
					break;
				case Filter.FILTER_TIME:
					retValue = "Please enter a valid time ('HH:MM AM|PM', e.g. 10:00 AM) for: " + getPropertyName();
					break;

				case Filter.FILTER_BOOLEAN:
					retValue = "Please enter a valid boolean value for: " + getPropertyName();
					break;

				case Filter.FILTER_CURRENCY:
					retValue = "Please enter a valid currency amount for: " + getPropertyName();
					break;

				default:
					// If there's no filter, or we don't
					// recognize the filter, default to
					// a generic error message.

					retValue	= "You must enter a valid value for: " + getPropertyName();
			}
		}

		return retValue;
	}

	/*****************************************************

		Required?

	 *****************************************************/

	public void		setIsRequired(boolean input)
	{
		m_IsRequired = input;
	}

	public boolean	getIsRequired()
	{
		return m_IsRequired;
	}

	/*****************************************************

		Multivalue?

	 *****************************************************/

	public void		setIsPropertyMultiValue(boolean input)
	{
		m_IsPropertyMultiValue = input;
	}

	public boolean	getIsPropertyMultiValue()
	{
		return m_IsPropertyMultiValue;
	}

	/*****************************************************

		filters


	 *****************************************************/

	public void			setFilter(Filter filter)
	{
		m_Filter = filter;
	}

	/**
	 * Returns a fresh base Filter when none is set, so callers need no null check. That instance
	 * is not stored, so each such call gives a new one.
	 */
	public Filter		getFilter()
	{
		if (m_Filter == null)
		{
			return new Filter();
		}
		else
		{
			return m_Filter;
		}
	}

	/*****************************************************

		Errors

	 *****************************************************/

	public Vector	getErrors()
	{
		// Returns the live list, so changes the caller makes to it affect hasErrors.
		return m_Errors;
	}

	public void		addError(String error)
	{
		m_Errors.add(error);
	}

	public boolean	hasErrors()
	{
		return (m_Errors.size() > 0);
	}

	/*****************************************************

		Process form submission

	 *****************************************************/

	public void		setFromRequest(HttpServletRequest input)
	{
		// Clearing first means only this submit's problems remain.
		m_Errors.clear();

		// default behavior:
		// 1) set the new value from the request parameter
		// 2) if the input is required and the value is blank, add an error

		String value	= input.getParameter(getInputName());
		// getParameter gives null for an absent field; the null is still stored and marks the
		// input as changed.
		setNewValue(value);

		if (getIsRequired() && Util.isBlankOrNull(value))
		{
			m_Errors.add(getErrorMessageRequired());
		}
	}

	public void		setFromRequest(MultipartRequest input)
	{
		m_Errors.clear();

		// default behavior:
		// 1) set the new value from the request parameter
		// 2) if the input is required and the value is blank, add an error

		String value	= input.getParameter(getInputName());
		setNewValue(value);

		if (getIsRequired() && Util.isBlankOrNull(value))
		{
			m_Errors.add(getErrorMessageRequired());
		}
	}

	/*****************************************************

		Display logic

	 *****************************************************/

	public abstract String	display();

	/**
	 * For example, with an original value of "5" and no submit, this returns "5"; after a submit
	 * that sent an empty field, it returns "".
	 */
	public String		getCurrentValue()
	{
		if (m_originalValueChanged)
		{
			return getNewValue();
		}
		else
		{
			return getOriginalValue();
		}
	}


	/*****************************************************

		Other

	 *****************************************************/

	public String toString()
	{
		// Prints the field's HTML wherever the object is used as a string.
		return display();
	}
}
