package com.valdatra.search;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A search criteria for "in" parameter for a search.
 * 
*/

public class SearchCriteriaIn extends SearchCriteria {

	private static Logger m_log = Config.getLogger(SearchCriteriaIn.class);


	/**
	* The "in" set of values
	*/
	protected Vector m_values;


	/**
	* Get the Sql, with one placeholder per value
	* 
	* @return  <code>String</code> the Sql
	*/
  public String getSql() {

		Iterator i = m_values.iterator();
		Vector v = new Vector();
		while (i.hasNext()) {
			i.next();
			v.add("?");
		}
		return getFullFieldName() + " in (" + Util.join(", ", v) + ")";
 
  }  //  getSql()

	/**
	* Set the values in the "in"
	* 
	* @param values the values
	*/
  public void setValues(Vector values) {

    m_values = values;
 
  }  //  setValues()


	/**
	* Get bind parameters
	* 
	* @return <code>Vector</code> bind parameters for prepared Statement
	*/
  public Vector getBindParams() {

		return m_values;
 
  }  //  getBindParams()


}
