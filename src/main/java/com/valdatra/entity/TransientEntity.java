package com.valdatra.entity;

import com.valdatra.database.Database;

import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Class for holding temporary, transient data, not backed by a database.
*/
public class TransientEntity extends Entity {


  /**
  * Constructor.
  */
  public TransientEntity() {

  }  //  TransientEntity()


  /**
  * Get the database to use with this object.
  * 
  * @return     <code>Database</code> database
  */
  public Database getDatabase() {

    throw new RuntimeException("Method shouldn't be called");

  }  //  getDatabase()


  /**
  * Delete this object from the database.
  * 
  * @exception  Exception                    on error
  */
  public void delete() throws Exception {

    throw new RuntimeException("Method shouldn't be called");

  }  //  delete()


  /**
  * Get the name of the database table for this Entity.
  * <p>
  * For example "properties".
  * 
  * @return     <code>String</code> name of database table
  */
  public String getDbTableName() {

    throw new RuntimeException("Method shouldn't be called");

  }  //  getDbTableName()
  

  /**
  * Get the primary key
  * 
  * @return     Database primary key
  */
  public Long getPK() {

    throw new RuntimeException("Method shouldn't be called");

  }


  /**
  * Set the primary key
  * 
  * @param      key the primary key
  */
  public void setPK(Long key) {

    throw new RuntimeException("Method shouldn't be called");

  }


  /**
  * Get the primary key name
  * 
  * @return     String primary key name
  */
  public String getPKName() {

    throw new RuntimeException("Method shouldn't be called");

  }

  /**
  * Sets all fields according to what is passed in from the result set
  * 
  * @param      resultSet the result set containing the data to populate the class fields with.
  * 
  * @exception  Exception if there is an error setting the fields
  */
  protected void setFromResultSet(ResultSet resultSet) throws Exception {

    throw new RuntimeException("Method shouldn't be called");

  }


  /**
  * Get the fields of this object for use with the Database.insert() method.
  * 
  * @return     <code>Hashtable</code> fields with values to be used
  * with the Database.insert() method 
  * @exception  Exception                    on error
  */
  protected Hashtable getHashtableRecord() throws Exception {

    throw new RuntimeException("Method shouldn't be called");

  }  //  getHashtableRecord()


}  //  class TransientEntity
