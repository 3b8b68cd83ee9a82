/*
 * Reads one property of a row source and formats it through a shared filter object chosen by the
 * filterType attribute; serves as the base for JSP body tags. The container sets attributes
 * through the setters, then init must run to build the debug logger and the merge object from the
 * session and fromRows, which getSelectOptions relies on. verifyArguments checks three things:
 * only the attributes relevant to the chosen filter are set, their values are allowed, and the
 * value from the subclass's getPropertyValue has a type that filter can handle. getFilter maps the
 * same attribute to one of the static filter instances.
 */
package com.valdatra.customtag;

import com.valdatra.customtag.filter.Filter;
import com.valdatra.customtag.filter.FilterBoolean;
import com.valdatra.customtag.filter.FilterCurrency;
import com.valdatra.customtag.filter.FilterDate;
import com.valdatra.customtag.filter.FilterDateTime;
import com.valdatra.customtag.filter.FilterPercentage;
import com.valdatra.customtag.filter.FilterTime;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Subclasses supply getPropertyValue and getGlobalSelectOptions; the rest of the state is
 * attribute strings that validation and filter lookup read back through the getters.
 */
public abstract class EntityBaseTag extends BodyTagSupport
{
	/**
	 * Stays null unless the debug level is other than DEBUG_NONE when init runs, so each null
	 * check on it elsewhere gates debug-only work such as argument verification.
	 */
	protected JspDebug m_Debug = null;
	/**
	 * Obtained in init from the session and the fromRows name; getSelectOptions asks it first for
	 * a named options list.
	 */
	protected JspMerge m_merge;

	protected String m_FromRows;
	protected String m_Id;
	protected String m_Property;

	protected String m_DisplayIfNull;

	protected String m_FilterType;
	protected String m_FilterDateFormat;
	protected String m_FilterTimeFormat;
	protected String m_FilterDisplayIfFalse;
	protected String m_FilterDisplayIfTrue;
	protected String m_FilterMinimumFractionDigits;
	protected String m_FilterMaximumFractionDigits;
	protected String m_FilterOtherArguments;

	/**
	 * Labels accepted by verifyValidObjectType, each tied to an instanceof test; "Date" matches
	 * java.util.Date and its subclasses.
	 */
	public static final String OBJECT_TYPE_DATE = "Date";
	public static final String OBJECT_TYPE_INTEGER = "Integer";
	public static final String OBJECT_TYPE_FLOAT = "Float";
	public static final String OBJECT_TYPE_BOOLEAN = "Boolean";
	public static final String OBJECT_TYPE_VECTOR = "Vector";

	/**
	 * Filter type names; verifyArguments compares them case-sensitively, while getFilter ignores
	 * case.
	 */
	protected static final String FILTER_TYPE_DATE = "date";
	protected static final String FILTER_TYPE_TIME = "time";
	protected static final String FILTER_TYPE_DATE_TIME = "datetime";
	protected static final String FILTER_TYPE_CURRENCY = "currency";
	protected static final String FILTER_TYPE_PERCENTAGE = "percentage";
	protected static final String FILTER_TYPE_BOOLEAN = "boolean";
	
	public static final String FILTER_DATE_FORMAT_SHORT = "short";
	public static final String FILTER_DATE_FORMAT_MEDIUM = "medium";
	public static final String FILTER_DATE_FORMAT_LONG = "long";

	/**
	 * Used to check both filterDateFormat and filterTimeFormat.
	 */
	public static final String[] VALID_FILTER_DATE_FORMATS = new String[] { FILTER_DATE_FORMAT_SHORT, FILTER_DATE_FORMAT_MEDIUM, FILTER_DATE_FORMAT_LONG };
	
	public static Integer NEGATIVE_ONE = new Integer(-1);

	protected static final String[] VALID_FILTER_TYPES = { FILTER_TYPE_DATE, FILTER_TYPE_TIME, FILTER_TYPE_DATE_TIME, FILTER_TYPE_CURRENCY, FILTER_TYPE_PERCENTAGE, FILTER_TYPE_BOOLEAN };
	/**
	 * getFilter returns these same static instances to every tag on every request, so any state a
	 * filter kept would be shared among them.
	 */
	protected static Filter m_FilterTypeGeneric = new Filter();
	protected static FilterDate m_FilterTypeDate = new FilterDate();
	protected static FilterTime m_FilterTypeTime = new FilterTime();
	protected static FilterDateTime m_FilterTypeDateTime = new FilterDateTime();
	protected static FilterCurrency m_FilterTypeCurrency = new FilterCurrency();
	protected static FilterPercentage m_FilterTypePercentage = new FilterPercentage();
	protected static FilterBoolean m_FilterTypeBoolean = new FilterBoolean();

	/**
	 * Must run before any output method. It reads the session from pageContext, so the page
	 * context must already be set, and it uses m_FromRows, so the fromRows attribute must already
	 * be set.
	 */
	public void init()
	{
		if (JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE)
		{
			m_Debug = new JspDebug(this.pageContext.getSession());
		}

		m_merge = JspMerge.getInstance(this.pageContext.getSession(), m_FromRows);
	}

	public void setFromRows(String FromRows)
	{
		m_FromRows = FromRows;
	}

	public void setId(String id)
	{
		this.m_Id = id;
	}

	public void setProperty(String property)
	{
		this.m_Property = property;
	}

	public String getProperty()
	{
		return m_Property;
	}

	public void setDisplayIfNull(String DisplayIfNull)
	{
		m_DisplayIfNull = DisplayIfNull;
	}

	public String getDisplayIfNull()
	{
		return m_DisplayIfNull;
	}

	public void setFilterType(String FilterType)
	{
		m_FilterType = FilterType;
	}

	public String getFilterType()
	{
		return m_FilterType;
	}

	public void setFilterDateFormat(String FilterDateFormat)
	{
		m_FilterDateFormat = FilterDateFormat;
	}

	public String getFilterDateFormat()
	{
		return m_FilterDateFormat;
	}

	public void setFilterTimeFormat(String FilterTimeFormat)
	{
		m_FilterTimeFormat = FilterTimeFormat;
	}

	public String getFilterTimeFormat()
	{
		return m_FilterTimeFormat;
	}

	public void setFilterDisplayIfFalse(String FilterDisplayIfFalse)
	{
		m_FilterDisplayIfFalse = FilterDisplayIfFalse;
	}

	public String getFilterDisplayIfFalse()
	{
		return m_FilterDisplayIfFalse;
	}

	public void setFilterDisplayIfTrue(String FilterDisplayIfTrue)
	{
		m_FilterDisplayIfTrue = FilterDisplayIfTrue;
	}

	public String getFilterDisplayIfTrue()
	{
		return m_FilterDisplayIfTrue;
	}

	public void setFilterMinimumFractionDigits(String FilterMinimumFractionDigits)
	{
		m_FilterMinimumFractionDigits = FilterMinimumFractionDigits;
	}

	public String getFilterMinimumFractionDigits()
	{
		return m_FilterMinimumFractionDigits;
	}

	public void setFilterMaximumFractionDigits(String FilterMaximumFractionDigits)
	{
		m_FilterMaximumFractionDigits = FilterMaximumFractionDigits;
	}

	public String getFilterMaximumFractionDigits()
	{
		return m_FilterMaximumFractionDigits;
	}

	public void setFilterOtherArguments(String FilterOtherArguments)
	{
		m_FilterOtherArguments = FilterOtherArguments;
	}

	public String getFilterOtherArguments()
	{
		return m_FilterOtherArguments;
	}

	/**
	 * With no filterType, the empty list makes every set filter attribute invalid, so none may be
	 * given. Otherwise the type must be one of VALID_FILTER_TYPES, and each branch checks the
	 * property's runtime type, the allowed extra attributes and their values. Example:
	 * filterType="currency" with filterDateFormat="short" fails in verifyPossibleArguments, which
	 * lists filterDateFormat='short'.
	 */
	public void verifyArguments() throws JspTagException
	{
		String FilterType = getFilterType();
		if (FilterType == null)
		{
			verifyPossibleArguments(new String[] {});
			return;
		}

		verifyPossibleValues("filterType", FilterType, VALID_FILTER_TYPES);
		// Fetched once and type-checked in every branch; a null value passes
		// verifyValidObjectType.
		Object PropertyObject = getPropertyValue();

		if (FilterType.equals(FILTER_TYPE_DATE))
		{
			verifyValidObjectType(PropertyObject, new String[] { OBJECT_TYPE_DATE });
			verifyPossibleArguments(new String[] { "filterDateFormat" });
			// Null means the attribute was omitted, which is allowed; only a given value is
			// checked against short, medium and long.
			if (getFilterDateFormat() != null)
			{
				verifyPossibleValues("filterDateFormat", getFilterDateFormat(), VALID_FILTER_DATE_FORMATS);
			}
		}
		else  if (FilterType.equals(FILTER_TYPE_TIME))
		{
			verifyValidObjectType(PropertyObject, new String[] { OBJECT_TYPE_DATE });
			verifyPossibleArguments(new String[] { "filterTimeFormat" });
			if (getFilterTimeFormat() != null)
			{
				verifyPossibleValues("filterTimeFormat", getFilterTimeFormat(), VALID_FILTER_DATE_FORMATS);
			}
		}
		else if (FilterType.equals(FILTER_TYPE_DATE_TIME))
		{
			verifyValidObjectType(PropertyObject, new String[] { OBJECT_TYPE_DATE });
			verifyPossibleArguments(new String[] { "filterDateFormat", "filterTimeFormat" });
			if (getFilterDateFormat() != null)
			{
				verifyPossibleValues("filterDateFormat", getFilterDateFormat(), VALID_FILTER_DATE_FORMATS);
			}
			if (getFilterTimeFormat() != null)
			{
				verifyPossibleValues("filterTimeFormat", getFilterTimeFormat(), VALID_FILTER_DATE_FORMATS);
			}
		}
		else if (FilterType.equals(FILTER_TYPE_CURRENCY))
		{
			// Currency and percentage accept only Float, so a Double or Integer property is
			// rejected here.
			verifyValidObjectType(PropertyObject, new String[] { OBJECT_TYPE_FLOAT });
			verifyPossibleArguments(	new String[] {	"filterMinimumFractionDigits",
																										"filterMaximumFractionDigits" } );
			if (getFilterMinimumFractionDigits() != null)
			{
				checkPositiveInteger("filterMinimumFractionDigits", getFilterMinimumFractionDigits());
			}
			if (getFilterMaximumFractionDigits() != null)
			{
				checkPositiveInteger("filterMaximumFractionDigits", getFilterMaximumFractionDigits());
			}
		}
		else if (FilterType.equals(FILTER_TYPE_PERCENTAGE))
		{
			verifyValidObjectType(PropertyObject, new String[] { OBJECT_TYPE_FLOAT });
			verifyPossibleArguments(	new String[] {	"filterMinimumFractionDigits",
																										"filterMaximumFractionDigits" } );
			if (getFilterMinimumFractionDigits() != null)
			{
				checkPositiveInteger("filterMinimumFractionDigits", getFilterMinimumFractionDigits());
			}
			if (getFilterMaximumFractionDigits() != null)
			{
				checkPositiveInteger("filterMaximumFractionDigits", getFilterMaximumFractionDigits());
			}
		}
		else if (FilterType.equals(FILTER_TYPE_BOOLEAN))
		{
			// Boolean display also accepts an Integer property.
			verifyValidObjectType(PropertyObject, new String[] { OBJECT_TYPE_BOOLEAN, OBJECT_TYPE_INTEGER });
			verifyPossibleArguments(	new String[] {	"filterDisplayIfTrue",
																										"filterDisplayIfFalse" } );
		}
	}

	/**
	 * Zero passes, since only values below 0 are rejected. For example, "2" passes, while "-1" and
	 * "abc" both throw with the original text in the message.
	 */
	public void checkPositiveInteger(String argName, String argValue) throws JspTagException
	{
		// Values that do not parse as an integer fall back to -1 and are rejected
		int IntVal = Util.toInteger(argValue, NEGATIVE_ONE).intValue();
		if (IntVal < 0)
		{
			throw new JspTagException("Invalid value for " + argName + ": " + argValue +
												", must be a positive integer.");
		}
	}

	/**
	 * A null value is accepted; otherwise the value must exactly match one entry, case included.
	 * Example: filterType "Date" fails against {"date", ...}, and the message lists every allowed
	 * value joined by ", ".
	 */
	public void verifyPossibleValues(String argName, String argValue, String[] possibleValues) throws JspTagException
	{
		if (argValue == null)
		{
			return;
		}

		for (int i = 0; i < possibleValues.length; i++)
		{
			if (possibleValues[i].equals(argValue))
			{
				return;
			}
		}

		throw new JspTagException("Invalid " + argName + ": " + argValue + ", possible values (" + Util.join(", ", possibleValues) + ")");
	}

	/**
	 * Returns as soon as any listed label matches the object's runtime type, and a null object
	 * always passes. Example: a Float property checked against {Boolean, Integer} matches nothing,
	 * and the exception names java.lang.Float and "Boolean, Integer".
	 */
	public void verifyValidObjectType(Object obj, String[] possibleTypes) throws JspTagException
	{
		if (obj == null)
		{
			return;
		}

		for (int i = 0; i < possibleTypes.length; i++)
		{
			if (possibleTypes[i].equals(OBJECT_TYPE_DATE) && obj instanceof java.util.Date)
			{
				return;
			}
			else if (possibleTypes[i].equals(OBJECT_TYPE_DATE) && obj instanceof java.util.Date)
			{
				return;
			}
			else if (possibleTypes[i].equals(OBJECT_TYPE_INTEGER) && obj instanceof Integer)
			{
				return;
			}
			else if (possibleTypes[i].equals(OBJECT_TYPE_FLOAT) && obj instanceof Float)
			{
				return;
			}
			else if (possibleTypes[i].equals(OBJECT_TYPE_BOOLEAN) && obj instanceof Boolean)
			{
				return;
			}
			else if (possibleTypes[i].equals(OBJECT_TYPE_VECTOR) && obj instanceof Vector)
			{
				return;
			}
		}

		throw new JspTagException("Can not used filter on property with type: " + obj.getClass() + ", possible object types (" + Util.join(", ", possibleTypes) + ")" );
	}

	/**
	 * Collects every filter attribute that was set but is not in possibleArguments, then reports
	 * them all in one exception. The maximum fraction digit attribute is not examined here, so it
	 * never appears in this list.
	 */
	public void verifyPossibleArguments( String[] possibleArguments ) throws JspTagException
	{
		// Converted to a Vector so contains can test each attribute name with equals.
		Vector possibleArgumentsVector = Util.toVector(possibleArguments);
		Vector invalidArguments = new Vector();

		String FilterDisplayIfFalse = getFilterDisplayIfFalse();
		if (FilterDisplayIfFalse != null && !possibleArgumentsVector.contains("filterDisplayIfFalse"))
		{
			invalidArguments.add("filterDisplayIfFalse='" + FilterDisplayIfFalse + "'");
		}

		String FilterDisplayIfTrue = getFilterDisplayIfTrue();
		if (FilterDisplayIfTrue != null && !possibleArgumentsVector.contains("filterDisplayIfTrue"))
		{
			invalidArguments.add("filterDisplayIfTrue='" + FilterDisplayIfTrue + "'");
		}

		String FilterMinimumFractionDigits = getFilterMinimumFractionDigits();
		if (FilterMinimumFractionDigits != null && !possibleArgumentsVector.contains("filterMinimumFractionDigits"))
		{
			invalidArguments.add("filterMinimumFractionDigits='" + FilterMinimumFractionDigits + "'");
		}

		String FilterDateFormat = getFilterDateFormat();
		if (FilterDateFormat != null && !possibleArgumentsVector.contains("filterDateFormat"))
		{
			invalidArguments.add("filterDateFormat='" + FilterDateFormat + "'");
		}

		String FilterTimeFormat = getFilterTimeFormat();
		if (FilterTimeFormat != null && !possibleArgumentsVector.contains("filterTimeFormat"))
		{
			invalidArguments.add("filterTimeFormat='" + FilterTimeFormat + "'");
		}

		String FilterOtherArguments = getFilterOtherArguments();
		if (FilterOtherArguments != null && !possibleArgumentsVector.contains("filterOtherArguments"))
		{
			invalidArguments.add("filterOtherArguments='" + FilterOtherArguments + "'");
		}

		if (invalidArguments.size() > 0)
		{
			throw new JspTagException("Invalid arguments (" + Util.join(", ", invalidArguments) + "), possible arguments (" + Util.join(", ", possibleArguments) + ")");
		}
	}

	/**
	 * Unlike verifyArguments, this matches case-insensitively. Both a null and an unknown
	 * filterType fall back to the generic filter, so a bad name never causes an exception here.
	 */
	public Filter getFilter() throws JspException
	{
		String FilterType = getFilterType();

		if (FilterType == null)
		{
			return m_FilterTypeGeneric;
		}

		if (FilterType.equalsIgnoreCase(FILTER_TYPE_DATE))
		{
			return m_FilterTypeDate;
		}
		else if (FilterType.equalsIgnoreCase(FILTER_TYPE_TIME))
		{
			return m_FilterTypeTime;
		}
		else if (FilterType.equalsIgnoreCase(FILTER_TYPE_DATE_TIME))
		{
			return m_FilterTypeDateTime;
		}
		else if (FilterType.equalsIgnoreCase(FILTER_TYPE_CURRENCY))
		{
			return m_FilterTypeCurrency;
		}
		else if (FilterType.equalsIgnoreCase(FILTER_TYPE_PERCENTAGE))
		{
			return m_FilterTypePercentage;
		}
		else if (FilterType.equalsIgnoreCase(FILTER_TYPE_BOOLEAN))
		{
			return m_FilterTypeBoolean;
		}
		else
		{
			return m_FilterTypeGeneric;
		}
	}

	/**
	 * Name of the options list that getSelectOptions looks up.
	 */
	protected String m_SelectOptionsList;
	public void setSelectOptionsList( String SelectOptionsList )
	{
		this.m_SelectOptionsList = SelectOptionsList;
	}
	public String getSelectOptionsList() { return m_SelectOptionsList; }

	/**
	 * Both the type check in verifyArguments and getResult call this, so it may run more than once
	 * per tag.
	 */
	public abstract Object getPropertyValue() throws JspTagException;

	/**
	 * Fallback source of a named options list when the merge object has none; getSelectOptions
	 * wraps any exception from it in a JspTagException.
	 */
	public abstract Vector getGlobalSelectOptions( String SelectOptionsList ) throws Exception;

	/**
	 * Looks in the merge object first, then getGlobalSelectOptions, then returns a one-element
	 * Vector holding a message string. With no list name and debugging on, it instead returns one
	 * String[] pair whose label and value both carry the message. Needs init to have set m_merge.
	 */
	public Vector getSelectOptions() throws JspTagException
	{
		String selectOptionsList = getSelectOptionsList();
		// The placeholder is built only when debugging; without m_Debug, a null name continues to
		// the lookups below.
		if (selectOptionsList == null)
		{
			if (m_Debug != null)
			{
				m_Debug.log("Select options list not defined");
				Vector ReturnOptions = new Vector();
				ReturnOptions.add(new String[] { "Select options list not defined", "Select options list not defined" });
				return ReturnOptions;
			}	
		}

		// The merge object's list wins; the global list factory is the fallback
		Vector ReturnOptions = m_merge.getSelectOptionsList( selectOptionsList );
		if (ReturnOptions == null)
		{
			try
			{
				ReturnOptions = getGlobalSelectOptions( selectOptionsList );
			}
			catch (Exception E)
			{
				throw new JspTagException("Couldn't get select options(" + selectOptionsList + "): " + E);
			}

			// The result is never null: a missing list becomes a single message entry.
			if (ReturnOptions == null)
			{
				ReturnOptions = new Vector();
				ReturnOptions.add("No List Defined in either Merge Object or List Factory: " + selectOptionsList);
			}
		}

		return ReturnOptions;
	}
}
