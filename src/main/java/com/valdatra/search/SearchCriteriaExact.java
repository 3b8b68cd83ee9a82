package com.valdatra.search;

/**
 * A search criteria for an exact match of the value.
 * 
*/

public class SearchCriteriaExact extends SearchCriteria {

	/**
	* Get the Sql
	* 
	* @return  <code>String</code> the Sql
	*/
  public String getSql() {

		return getFullFieldName() + " = ?";
 
  }  //  getSql()


}
