package com.valdatra.search;

import com.valdatra.database.Database;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A search criteria for keywords: each word of the value must appear in the field, in any case.
 * 
*/

public class SearchCriteriaKeywords extends SearchCriteria {

	/**
	* Get the Sql, one keyword search per word
	* 
	* @return  <code>String</code> the Sql
	*/
  public String getSql() {

		StringBuffer sql = new StringBuffer();
		build(sql, new Vector());
		return sql.toString();
 
  }  //  getSql()


	/**
	* Get bind parameters
	* 
	* @return <code>List</code> each word wrapped as "%word%"
	*/
  public List getBindParams() {

		Vector v = new Vector();
		build(new StringBuffer(), v);
		return v;
 
  }  //  getBindParams()


	/**
	* Build the Sql and its bind parameters. A value without words is searched for as a whole.
	*/
  protected void build(StringBuffer sql, Vector bind) {

		Vector words = new Vector();
		StringTokenizer st = new StringTokenizer("" + m_Value);
		while (st.hasMoreTokens()) {
			words.add(st.nextToken());
		}
		if (words.size() == 0) {
			words.add("" + m_Value);
		}
		sql.append("(");
		for (int i = 0; i < words.size(); i++) {
			if (i > 0) {
				sql.append(" and ");
			}
			Database.createKeywordSearch(getFullFieldName(), "%" + words.get(i) + "%", sql, bind);
		}
		sql.append(")");
 
  }  //  build()


}
