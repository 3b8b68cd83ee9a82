package com.valdatra.search;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A search criteria parameter for a search.
 * 
*/

public class SearchCriteriaMultipleOr extends SearchCriteria {

	private static Logger m_log = 
		Config.getLogger(SearchCriteriaMultipleOr.class);


	/**
	* The multiple values to be OR'ed together in the query.
	*/
	protected List m_Values;


	/**
	* Indicates if this property we're searching, or any class that is extending our class
	* has multiple values or not.
	*/
	protected boolean m_IsPropertyMultiValue;

	
	/**
	* Default constructor.
	*/
	public SearchCriteriaMultipleOr() {
		m_IsPropertyMultiValue = false;
	}


	/**
	* Get the Values
	* 
	* @return  <code>List</code> the Values
	*/
  public List getValues() {

    return m_Values;
 
  }  //  getValues()


	/**
	* Set the Values
	* 
	* @param <code>List</code> Values the multiple values to be OR'ed together
	* 
	* @see        #getValues()
	*/
  public void setValues(List Values) {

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

			m_log.debug("Search Criteria Multiple Or, multi: " + getIsPropertyMultiValue());
			if (getIsPropertyMultiValue()) {
				SqlParts.add(getFullFieldName() + " like ?");
			} else {
				SqlParts.add(getFullFieldName() + " = ?");
			}  //  else
			
		}  // for

		return "(" + Util.join(" or ", SqlParts) + ")";
 
  }  //  getSql()


	/**
	* Get bind parameters
	* 
	* @return <code>List</code> bind parameters for prepared Statement
	*/
  public List getBindParams() {

		//If this item is a multi-value item, this means that in searching the data,
		//it will be in a like comparison against the data like other types, however,
		//we will need to postfix and prefix the data with the PATTERN item commonly used
		//between tildes to surround values in multi value fields.  Because this known
		//String is surrounded by tildes we can use it with the like operator and not
		//worry about falsely pulling records so long as our known strng pattern is not
		//normal data
		if (getIsPropertyMultiValue()) {
	    Vector v = new Vector();
			for (Iterator iterator = m_Values.iterator(); iterator.hasNext(); ) {
				v.add("%~" + iterator.next() + "~%");
			}  // for
			return v;
		} else {
			return m_Values;
		}
 
  }  //  getBindParams()


}
