package com.valdatra.search;

/**
 * A search criteria for dates on or after the value.
 * 
*/

public class SearchCriteriaDateFrom extends SearchCriteria {

	/**
	* Get the Sql
	* 
	* @return  <code>String</code> the Sql
	*/
  public String getSql() {

		return getFullFieldName() + " >= ?";
 
  }  //  getSql()


}
