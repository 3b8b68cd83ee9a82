package com.valdatra.search;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A search object.
 *
*/

public class SearchInfo implements java.io.Serializable {

	private static Logger m_log = Config.getLogger(SearchInfo.class);

	/**
		* The SQL statement for the from statement
		*/
		protected String m_FromSql;

	/**
		* The SQL statement for the where statement
		*/
		protected String m_WhereSql;

	/**
		* The SQL statement for the order by statement
		*/
		protected String m_OrderBySql;

	/**
		* The SQL statement for the fields we will be selecting
		*/
		protected String m_SelectFieldsSql;

	/**
		* The SQL statement for the group by statement
		*/
		protected String m_GroupSql;

	/**
		* All bind parameters for prepared statement
		*/
  	protected Vector m_BindParams;	
	
	/**
	* Array of search criteria (SearchCriteria objects)
	*/
	protected Vector m_SearchCriteria;


	/**
	* Array of search order by columns (SearchOrderBy objects)
	*/
	protected Vector m_SearchOrderBy;
	
	/**
	* boolean of if we have already calculated the parameters
	* of this search yet
	*/
	protected boolean isCalculated;

	/**
	* Default constructor
	*/   
	public SearchInfo() {
		m_SearchCriteria = new Vector();
		m_SearchOrderBy = new Vector();
		m_GroupSql = "";
		isCalculated = false;
	}



	/**
	* Generates a summary of the search info.
	*
	* @param recordCount     total number of records
	* @param fromRecord      first record displayed
	* @param toRecord        last record displayed
	*
	* @return  <code>String</code> a summary of the search
	*/
	public String getSearchSummary(int recordCount, int fromRecord, int toRecord) {

		StringBuffer summary = new StringBuffer();

		summary.append("Displaying ");
		summary.append(fromRecord); 
		summary.append(" - ");
		summary.append(toRecord);
		summary.append(" of " + recordCount);

		return summary.toString();

	} // getSearchSummary()


	/**
	* Gets the search criteria
	* 
	* @return  <code>Vector</code> the search criteria (SearchCriteria objects)
	*/
  	public Vector getSearchCriteria() {

    	return m_SearchCriteria;
 
  	} // getSearchCriteria()

	/**
	* Adds a search criteria
	* 
	* @param sc              <code>SearchCriteria</code>
	*/
  	public void addSearchCriteria(SearchCriteria sc) {

		this.isCalculated = false;
		m_SearchCriteria.add(sc);
 
  	} // addSearchCriteria()

	/**
	* Gets the search order by
	* 
	* @return  <code>Vector</code> the search order by columns (SearchOrderBy objects)
	*/
  	public Vector getSearchOrderBy() {

    	return m_SearchOrderBy;
 
  	} // getSearchOrderBy()


	/**
	* Adds a search order by
	* 
	* @param sob             <code>SearchOrderBy</code>
	*/
  	public void addSearchOrderBy(SearchOrderBy sob) {

		this.isCalculated = false;
		m_SearchOrderBy.add(sob);
 
  	} // addSearchOrderBy()


	/** 
	* Gets the from table(s) information 
	*
  	* @return   <code>String</code> from Sql
  	*/
	public String getFromSql() {
    	return m_FromSql;
  	} // getFromSql()

	/** 
	* Gets the the where SQL statement
	*
  	* @return   <code>String</code> where Sql
  	*/
	public String getWhereSql() {
    	return m_WhereSql;
  	} // getWhereSql()


	/** 
	* Gets the the GROUP BY statement
	*
  	* @return   <code>String</code> group by sql
  	*/
	public String getGroupBySql() {
    	return m_GroupSql;
  	} // getGroupBySql()

	/** 
	* Gets the the order by SQL statement
	*
  	* @return   <code>String</code> order by Sql
  	*/
	public String getOrderBySql() {
    	if (!Util.isBlankOrNull(m_OrderBySql)) {
			return " order by " + m_OrderBySql;
		}else{
    		return "";
		}
  	} // getOrderBySql()


	/** 
	* Gets the the fields we will be selecting in our select statement
	*
  	* @return   <code>String</code> field names
  	*/
	public String getSelectFieldsSql() {
    	return m_SelectFieldsSql;
  	} // getSelectFieldsSql()


	/**
	* Set the Select Fields SQl
	* 
	* @param SelectFieldsSql
	* 
	* @see        #getSelectFieldsSql()
	*/
  public void setSelectFieldsSql(String SelectFieldsSql) {

    m_SelectFieldsSql = SelectFieldsSql;
 
  }  //  setSelectFieldsSql()



	/** 
	* Gets all bind parameters for prepared statement
	*
  	* @return   <code>Vector</code> parameters (may be null if no parameters)
  	*/
	public Vector getBindParams() {
    	return m_BindParams;
  	} // getBindParams()


	/**
  * calculates the various SQL statements (FROM, WHERE, ORDER BY) and
	* sets up the bind parameters array.
  * @param table <code>String</code> the table we are sorting and searching
	* by default
	* @param defaultOrderField <code>String</code> the field we will be
	* ordering by by default
  */
  public void calculate(String table, String defaultOrderField) {  
  

		// if it is already calculated, then don't calculate again!!!
		if (this.isCalculated) {
			return;
		}

		//
		// setup the from fields
		//

		// list of tables we are pulling information from
		Hashtable fromTables = new Hashtable();  
    
		// setup the WHERE SQL
		
		// array of SQL comparisons to be ANDed together
		Vector criteriaForAnd = new Vector();
		// array of bind params to be ANDed together
		Vector bindParamsForAnd = new Vector();  

		// array of SQL comparisons to be ORed together
		Vector criteriaForOr = new Vector();
		// array of bind params to be ORed together
		Vector bindParamsForOr = new Vector();  

    // loop thru the array of search criteria (SearchCriteria objects)
    Iterator i = m_SearchCriteria.iterator();
		while (i.hasNext()) {
			SearchCriteria criteria = (SearchCriteria)i.next();
			
			// add to the proper list
			if ( criteria.getJoinType().equals(SearchCriteria.JOIN_TYPE_AND) ) {
				criteriaForAnd.add(criteria.getSql());
				bindParamsForAnd.addAll(criteria.getBindParams());
      } else {
				criteriaForOr.add(criteria.getSql());
				bindParamsForOr.addAll(criteria.getBindParams());
			}
			
			// add table to our list of tables we must lookup
			fromTables.put(criteria.getTable(), Boolean.TRUE);
    }

		// add the table
		fromTables.put(table, Boolean.TRUE);

		m_FromSql =	Util.join(", ", fromTables.keys());

		// first start with the items to be ANDed together
		String andSql = Util.join(" and ", criteriaForAnd);

		if (Util.isBlankOrNull(andSql) == false) {
			criteriaForOr.add("(" + andSql + ")");
			bindParamsForOr.addAll(bindParamsForAnd);	
		}
  

		// now add the items to be ORed together
		if (criteriaForOr.size() > 0) {
			m_WhereSql = "WHERE " + Util.join(" or ", criteriaForOr);
		} else {
			m_WhereSql = "";
		}

		// record all of our bind compare fields
 		this.m_BindParams = bindParamsForOr;

		// loop thru the items we are ordering by
    Iterator i2 = m_SearchOrderBy.iterator();
		
		//Vector that will hold the items we will order the data by in the
		//SQL "ORDER BY" clause
    Vector orderByItems = new Vector();
		
		//Vector that will hold all of the fields we will be selecting.
    Vector selectFields = new Vector();
		
		selectFields.add(table + "." + defaultOrderField + " as " + defaultOrderField);
		while(i2.hasNext()) {
			SearchOrderBy searchOrderBy = (SearchOrderBy)i2.next();
			orderByItems.add(searchOrderBy.getOrderByString());  
			if (searchOrderBy.getSelectFieldString() != null) {
				//a non-null select field string means this order by column also needs
				//its own field in the select list
				selectFields.add(searchOrderBy.getSelectFieldString());
			}
    }
		if (orderByItems.isEmpty()) {
			// with no order by items, the default order field orders the results
			orderByItems.add(table + "." + defaultOrderField);
		}
		m_OrderBySql = Util.join(", ", orderByItems);			

		if (m_SelectFieldsSql == null) {
			m_SelectFieldsSql = Util.join(", ", selectFields);
		}

	}  //  calculate()


	/**
	* Returns the NO SEARCH RESULTS FOUND message
	*
  	* @return   <code>String</code> a message explaining that no results were found
  	*/
	public String getNoResultsFoundMessage() {
		return "No results found";
	}

	// Returns a string of the search parameters
	public String getSearchDetails() {
	 	return "";
	}

}
