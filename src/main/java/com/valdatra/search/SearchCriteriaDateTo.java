package com.valdatra.search;

/**
 * A search criteria for dates on or before the value.
 * 
*/

public class SearchCriteriaDateTo extends SearchCriteria {

	/**
	* Get the Sql
	* 
	* @return  <code>String</code> the Sql
	*/
  public String getSql() {

		return getFullFieldName() + " <= ?";
 
  }  //  getSql()


}
