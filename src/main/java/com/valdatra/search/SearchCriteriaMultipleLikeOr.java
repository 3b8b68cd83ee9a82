package com.valdatra.search;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A search criteria parameter for a search.
 * 
*/

public class SearchCriteriaMultipleLikeOr extends SearchCriteria {

	private static Logger m_log = 
		Config.getLogger(SearchCriteriaMultipleLikeOr.class);


	/**
	* The multiple values to be OR'ed together in the LIKE query.
	*/
	protected Vector m_Values;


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
	* @param <code>Vector</code> Values the multiple values to be OR'ed together
	*                                   for the LIKE search
	* 
	* @see        #getValues()
	*/
  public void setValues(Vector Values) {

    m_Values = Values;
 
  }  //  setValues()



	/**
	* Get the Sql
	* 
	* @return  <code>String</code> the Sql
	*/
  public String getSql() {

		Vector SqlParts = new Vector();
		for (int i=0; i < m_Values.size(); i++) {
			SqlParts.add(getFullFieldName() + " like ?");
		}  // for

		return "(" + Util.join(" or ", SqlParts) + ")";
 
  }  //  getSql()


	/**
	* Get bind parameters
	* 
	* @return <code>Vector</code> a copy of the values as bind parameters for prepared Statement
	*/
  public Vector getBindParams() {

		Vector v = new Vector();
		for (Object value : m_Values) {
			v.add(value);
		}
		return v;
 
  }  //  getBindParams()


}
