package com.valdatra.search;

import java.util.List;
import java.util.Vector;

/**
 * A search criteria for values containing the value.
 * 
*/

public class SearchCriteriaLike extends SearchCriteria {

	/**
	* Get the Sql
	* 
	* @return  <code>String</code> the Sql
	*/
  public String getSql() {

		return getFullFieldName() + " like ?";
 
  }  //  getSql()


	/**
	* Get bind parameters
	* 
	* @return <code>List</code> the value wrapped as "%value%"
	*/
  public List getBindParams() {

		Vector v = new Vector();
		v.add("%" + m_Value + "%");
		return v;
 
  }  //  getBindParams()


}
