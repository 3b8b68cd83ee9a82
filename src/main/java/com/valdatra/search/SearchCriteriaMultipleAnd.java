package com.valdatra.search;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A search criteria parameter for a search.
 * 
*/

public class SearchCriteriaMultipleAnd extends SearchCriteria {

	private static Logger m_log = 
		Config.getLogger(SearchCriteriaMultipleAnd.class);


	/**
	* The multiple values to be AND'ed together in the query.
	*/
	protected Vector m_Values;

	/**
	* Indicates if this property we're searching, or any class that is extending our class
	* has multiple values or not.
	*/
	protected boolean m_IsPropertyMultiValue;


	/**
	* Default constructor.
	*/
	public SearchCriteriaMultipleAnd() {
		m_IsPropertyMultiValue = false;
	}


	/**
	* Get the Values
	* 
	* @return  <code>Vector</code> the Values
	*/
  public Vector getValues() {

    return m_Values;
 
  }  //  getValues()


	/**
	* Set the Values
	* 
	* @param <code>Vector</code> Values the multiple values for this class property for
	*    which we are searching.
	* 
	* @see        #getValues()
	*/
  public void setValues(Vector Values) {

    m_Values = Values;
 
  }  //  setValues()


	/**
	* Set the Is Property multi value
	* 
	* @param <code>boolean</code> IsPropertyMultiValue
	* 
	* @see        #getIsPropertyMultiValue()
	*/
  public void setIsPropertyMultiValue(boolean IsPropertyMultiValue) {

    m_IsPropertyMultiValue = IsPropertyMultiValue;
 
  }  //  setIsPropertyMultiValue()


	/**
	* Get the Is Property multi value
	* 
	* @return  <code>boolean</code> true if this property, or the child class property
	*   is multi-value, otherwise false.
	* @see        #setIsPropertyMultiValue(boolean IsPropertyMultiValue)
	*/
  public boolean getIsPropertyMultiValue() {

		return m_IsPropertyMultiValue;
 
  }  //  getIsPropertyMultiValue()



	/**
	* Get the Sql
	* 
	* @return  <code>String</code> the Sql
	*/
  public String getSql() {

		Vector SqlParts = new Vector();
		for (int i=0; i < m_Values.size(); i++) {
			if (getIsPropertyMultiValue()) { // a like search
				SqlParts.add(getFullFieldName() + " like ?");
			} else { // exact match
				SqlParts.add(getFullFieldName() + " = ?");
			}
		}  // for

		return "(" + Util.join(" and ", SqlParts) + ")";
 
  }  //  getSql()


	/**
	* Get bind parameters
	* 
	* @return <code>Vector</code> bind parameters for prepared Statement
	*/
  public Vector getBindParams() {

		//If this item is a multi-value item, this means that in searching the data,
		//it will be in a like comparison against the data like other types, however,
		//we will need to postfix and prefix the data with the PATTERN item commonly used
		//between tildes to surround values in multi value fields.  Because this known
		//String is surrounded by tildes we can use it with the like operator and not
		//worry about falsely pulling records so long as our known strng pattern is not
		//normal data
		if (getIsPropertyMultiValue()) {
	    Vector newValues = new Vector();
			for (Iterator iterator = m_Values.iterator(); iterator.hasNext(); ) {
				newValues.add("%~" + iterator.next() + "~%");
			}  // for
			return newValues;
		} else {
			return m_Values;
		}
 
  }  //  getBindParams()


}
