package com.valdatra.search;

import com.valdatra.util.Config;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A search criteria parameter for a search.
 * 
*/

public class SearchCriteriaJoinTables extends SearchCriteria {

	private static Logger m_log = Config.getLogger(SearchCriteriaJoinTables.class);


	/**
	* Field name in FIRST table
	*/
	protected String m_field1;

	/**
	* Field name in SECOND table
	*/
	protected String m_field2;

	/**
	* First database table
	*/
	protected String m_table1;

	/**
	* Second database table
	*/
	protected String m_table2;
	
	/**
	* Get the Sql
	* 
	* @return  <code>String</code> the Sql
	*/
  public String getSql() {

		return m_table1 + "." + m_field1 + " = " + m_table2 + "." + m_field2;
 
  }  //  getSql()

	/**
	* Set the table1 and field1
	* 
	* @param table   first table
	* @param field   first field
	*/
  public void setTable1(String table, String field) {

    m_table1 = table;
		m_field1 = field;
 
  }  //  setTable1()


	/**
	* Set the table2 and field2
	* 
	* @param table   second table
	* @param field   second field
	*/
  public void setTable2(String table, String field) {

    m_table2 = table;
		m_field2 = field;
 
  }  //  setTable2()


	/**
	* Get bind parameters
	* 
	* @return <code>Vector</code> bind parameters for prepared Statement
	*/
  public Vector getBindParams() {

		return new Vector();
 
  }  //  getBindParams()


}
