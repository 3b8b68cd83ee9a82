package com.valdatra.search;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import org.apache.log4j.Logger;

/**
 * A search order by column.
 * 
*/

public class SearchOrderBy {

	private static Logger m_log = Config.getLogger(SearchOrderBy.class);


	/**
	* Ascending order type
	*/
	public static final String SEARCH_ORDER_TYPE_ASC = "asc";

	/**
	* Descending order type
	*/
	public static final String SEARCH_ORDER_TYPE_DESC = "desc";

	/**
	* Database table
	*/
	protected String m_Table;

	/**
	* Database field
	*/
	protected String m_Field;
	
	/**
	* ASC or DESC
	*/
	protected String m_OrderType;


	/**
	* Default constructor.
	*/
	public SearchOrderBy() {
		m_OrderType = SearchOrderBy.SEARCH_ORDER_TYPE_ASC;
	}  //  SearchOrderBy()



	/**
	* Get the Field
	* 
	* @return  <code>String</code> the Field
	*/
  public String getField() {

    return m_Field;
 
  }  //  getField()


	/**
	* Set the Field
	* 
	* @param Field <code>String</code> the Field
	* 
	* @see        #getField()
	*/
  public void setField(String Field) {

    m_Field = Field;
 
  }  //  setField()


	/**
	* Get the Table
	* 
	* @return  <code>String</code> the Table
	*/
  public String getTable() {

    return m_Table;
 
  }  //  getTable()


	/**
	* Set the Table
	* 
	* @param Table <code>String</code> the Table
	* 
	* @see        #getTable()
	*/
  public void setTable(String Table) {

    m_Table = Table;
 
  }  //  setTable()


	/**
	* Get the full Field Name
	* 
	* @return  <code>String</code> the full Field name
	*/
  public String getFullFieldName() {

    if (Util.isBlankOrNull(m_Table)) {
  		return m_Field;
		} else {
		  return m_Table + "." + m_Field;
		}
 
  }  //  getFullFieldName()

	/**
	* Get the OrderType
	* 
	* @return  <code>String</code> the OrderType
	*/
  public String getOrderType() {

    return m_OrderType;
 
  }  //  getOrderType()


	/**
	* Set the OrderType
	* 
	* @param OrderType <code>String</code> the OrderType
	* 
	* @see        #getOrderType()
	*/
  public void setOrderType(String OrderType) {

    m_OrderType = OrderType;
 
  }  //  setOrderType()


	/**
	* Get the ORDER BY string
	* 
	* @return  <code>String</code> the order by part of the SQL
	*/
  public String getOrderByString() {

    return getFullFieldName() + " " + getOrderType();
 
  }  //  getOrderByString()


	/**
	* Get the SELECT FIELD string.
	*
	* Returns null by default; subclasses can override it to add a field to the
	* select list of the search.
	* 
	* @return  <code>String</code> the select field part of the SQL
	*/
  public String getSelectFieldString() {
		return null;
  }  //  getSelectFieldString()


}
