package com.valdatra.search;

import com.valdatra.util.Config;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A search criteria parameter for a search.
 * 
*/

public abstract class SearchCriteria {

	private static Logger m_log = Config.getLogger(SearchCriteria.class);


	/**
	* AND join type
	*/
	public static final String JOIN_TYPE_AND = "and";

	/**
	* OR join type
	*/
	public static final String JOIN_TYPE_OR = "or";

	/**
	* Exact search type
	*/
	public static final String SEARCH_TYPE_EXACT = "exact";

	/**
	* LIKE search type
	*/
	public static final String SEARCH_TYPE_LIKE = "like";

	/**
	* Multiple, logical OR search type
	*/
	public static final String SEARCH_TYPE_MULTIPLE_OR = "multipleOr";

	/**
	* Multiple, logical AND search type
	*/
	public static final String SEARCH_TYPE_MULTIPLE_AND = "multipleAnd";	

	/**
	* keywords search type
	*/
	public static final String SEARCH_TYPE_KEYWORDS = "keywords";

	/**
	* Date FROM search type
	*/
	public static final String SEARCH_TYPE_DATE_FROM = "dateFrom";

	/**
	* Date TO search type
	*/
	public static final String SEARCH_TYPE_DATE_TO = "dateTo";

	/**
	* Database table
	*/
	protected String m_Table;

	/**
	* Database field
	*/
	protected String m_Field;
	
	/**
	* SQL statement
	*/
	protected String m_Sql;
	
	/**
	* Value
	*/
	protected Object m_Value;

	/**
	* AND or OR join type
	*/
	protected String m_JoinType = SearchCriteria.JOIN_TYPE_AND;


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
	* Get the JoinType
	* 
	* @return  <code>String</code> the JoinType
	*/
  public String getJoinType() {

    return m_JoinType;
 
  }  //  getJoinType()


	/**
	* Set the JoinType
	* 
	* @param JoinType <code>String</code> the JoinType
	* 
	* @see        #getJoinType()
	*/
  public void setJoinType(String JoinType) {

    m_JoinType = JoinType;
 
  }  //  setJoinType()


	/**
	* Get the full Field Name
	* 
	* @return  <code>String</code> the full Field name
	*/
  public String getFullFieldName() {

    return m_Table + "." + m_Field;
 
  }  //  getFullFieldName()


	/**
	* Get the Value
	* 
	* @return  <code>Object</code> the Value
	*/
  public Object getValue() {

    return m_Value;
 
  }  //  getValue()


	/**
	* Set the Value
	* 
	* @param Value <code>Object</code> the Value
	* 
	* @see        #getValue()
	*/
  public void setValue(Object Value) {

    m_Value = Value;
 
  }  //  setValue()

	/**
	* Get the Sql
	* 
	* @return  <code>String</code> the Sql
	*/
  public String getSql() {

    return m_Sql;
 
  }  //  getSql()


	/**
	* Set the Sql
	* 
	* @param Sql <code>String</code> the Sql
	* 
	* @see        #getSql()
	*/
  public void setSql(String Sql) {

    m_Sql = Sql;
 
  }  //  setSql()


	/**
	* Get bind parameters
	* 
	* @return <code>List</code> bind parameters for prepared Statement
	*/
  public List getBindParams() {

		Vector v = new Vector();
		v.add(m_Value);
		return v;
 
  }  //  getBindParams()


}
