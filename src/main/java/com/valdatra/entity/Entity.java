package com.valdatra.entity;

import com.valdatra.database.Database;
import com.valdatra.database.NullBigDecimal;
import com.valdatra.database.NullDate;
import com.valdatra.database.NullFloat;
import com.valdatra.database.NullInteger;
import com.valdatra.database.NullLong;
import com.valdatra.database.NullObject;
import com.valdatra.search.SearchInfo;
import com.valdatra.util.Config;
import com.valdatra.util.StringCleaner;
import com.valdatra.util.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * This is the superclass for all entities
 */
public abstract class Entity implements Cloneable, Serializable {
	
    // Error constants
    public final static int ERROR_RECORD_NOT_FOUND = 1; 
    public final static int NO_ERRORS = 0;
    
    private static Logger m_log = Config.getLogger(Entity.class);
    
    // placeholders stored for null property values
    public static final NullInteger NULL_INTEGER = new NullInteger();
    public static final NullFloat NULL_FLOAT = new NullFloat();
    public static final NullBigDecimal NULL_BIG_DECIMAL = new NullBigDecimal();
    public static final NullLong NULL_LONG = new NullLong();
    public static final NullDate NULL_DATE = new NullDate();
    /**
     * Getters test with instanceof, so one shared instance per type is enough. The placeholder a
     * setter stores must match its getter's test: Float, BigDecimal, Long and String use
     * NULL_OBJECT, and Boolean uses NULL_INTEGER.
     */
    public static final NullObject NULL_OBJECT = new NullObject();
    
    protected String m_entityDateCreatedName;
    /**
     * When non-null these replace getDatabase() and getDbTableName(); clones keep the same
     * overrides.
     */
    protected Database m_overrideDatabaseForRead;
    protected Database m_overrideDatabaseForWrite;
    protected String m_overrideTableNameForRead;
    protected String m_overrideTableNameForWrite;
    
    // properties of the instance
    protected Hashtable m_properties = new Hashtable();
    
    // the last error code set during the last method call
    protected int m_lastErrorCode = NO_ERRORS;
    
    // set of keys for properties that were changed
    protected Hashtable m_modifiedProperties = new Hashtable();
    
    // flag that tells us whether to keep track of changed properties
    protected boolean m_shouldTrackModifications = true;

    // used for lazy loading entities
    protected boolean m_isFullyLoaded = false;
    /**
     * loadFullInfo and save() switch this off while they run so getters they reach don't start
     * another load.
     */
    protected boolean m_autoLoad = true;
    

    
    public Entity() {
        super();
    }    
    
    /**
     * setPK is abstract, so the subclass override runs here before the subclass's own field
     * initializers.
     */
    public Entity(Long pk) {
        super();
        setPK(pk);
    }
    
    public void overrideDatabase(Database database) {
        overrideDatabaseForRead(database);
        overrideDatabaseForWrite(database);
    }
    
    public void overrideDatabaseForRead(Database database) {
        m_overrideDatabaseForRead = database;
    }
    
    public void overrideDatabaseForWrite(Database database) {
        m_overrideDatabaseForWrite = database;
    }
    
    public Database databaseForRead() {
        if (m_overrideDatabaseForRead != null) {
            return m_overrideDatabaseForRead;
        }
        return getDatabase();
    }
    
    public Database databaseForWrite() {
        if (m_overrideDatabaseForWrite != null) {
            return m_overrideDatabaseForWrite;
        }
        return getDatabase();
    }

	/**
	 * Returns a boolean indicating whether the object is "equal to" another object.
	 */
	public boolean equals(Object obj) {
	    
	    try {
	        // A null obj throws here and the catch returns false. Classes must match exactly, so a
	        // subclass instance never equals its parent.
	        if (!obj.getClass().equals(this.getClass())) return false;
	        
	        Long PK = this.getPK();
	        Long otherPK = ((Entity) obj).getPK();
	        
	        if ((PK == null) && (otherPK == null)) {
	            // With both PKs null, identity decides, so an unsaved entity equals only itself.
	            return super.equals(obj);  
	        }
	        else if (((PK == null) && (otherPK != null))
	            || ((PK != null) && (otherPK == null))) {
	            return false;
	        }
	        else {
	            return (PK.equals(otherPK));  
	        }
        }
        catch (Exception e) {
            return false;
        }  
	} 

	/**
	 * Returns a hash code that agrees with equals: the PK's, or the identity hash while the PK is null.
	 */
	public int hashCode() {
	    try {
	        Long PK = this.getPK();
	        return (PK == null) ? super.hashCode() : PK.hashCode();
	    }
	    catch (Exception e) {
	        return super.hashCode();
	    }
	}
	
    /**
     * Sets the last error code set during the last method call
     *
     */
    protected void setLastErrorCode(int code) {
        m_lastErrorCode = code;
    }    

    /**
     * Gets the last error code set during the last method call
     *
     */
    public int getLastErrorCode() {
        return m_lastErrorCode;
    }    

    /**
     * Whether we should keep track of changed properties or not
     *
     */
    protected boolean getShouldTrackModifications() {
        return m_shouldTrackModifications;
    }
    
    /**
     * Whether we should keep track of changed properties or not
     *
     */
    protected void setShouldTrackModifications(boolean flag) {
        m_shouldTrackModifications = flag;
    }
    
    /**
     * Mark all properties as having been modified
     *
     */
    public void noteModificationAllProperties() {
        
        // for each property
        Enumeration e = m_properties.keys();
        // Properties holding NULL_OBJECT (null String, Float, BigDecimal or Long) are skipped;
        // NULL_INTEGER and NULL_DATE holders are still marked. m_shouldTrackModifications is
        // ignored here.
        String property;
        while (e.hasMoreElements()) {
            // add to modified properties hashtable  
            property = (String) e.nextElement();
            if (m_properties.get(property) instanceof NullObject) {
                // do nothing
            }
            else {
                m_modifiedProperties.put(property, Boolean.TRUE);           
            }
        }
    }
    
    /**
     * Mark a property as having been modified
     *
     */
    protected void noteModification(String property) {
        // With tracking off the value is still stored, but save() won't see the change unless some
        // other property was marked.
        if (getShouldTrackModifications()) {
            m_modifiedProperties.put(property, Boolean.TRUE);              
        }
    }

    /**
     * Returns a boolean indicating if a property has changed
     */
    
	protected boolean hasPropertyChanged(String property) {
	    // A property marked as changed but never stored counts as unchanged.
	    return m_modifiedProperties.containsKey(property)
	        && m_properties.containsKey(property);
	}

    /**
     * Returns a boolean indicating if any properties have changed
     */
	public boolean havePropertiesChanged() {
	    return (m_modifiedProperties.size() > 0);
	}

    /**
     * Casts a value to a String and stores it under the specified property.
     * 
     * 
     * @param property the property under which the value will be stored
     * @param value the value to be casted to a String and stored
     */
	protected void setTypeRawString(String property, String value) {
	    // Null becomes "" instead of a placeholder and no quote replacement happens, so
	    // getTypeString returns "" rather than null for this property.
	    noteModification(property);
	    
	    if (value == null) {
	        value = "";
	    }
	    m_properties.put(property, value);
	}
	
	/**
	 * 	
	 * Casts a value to a String and stores it under the specified property. Also
	 * it does smart character filtering, replacing all "smart" single/double quotes
	 * with their plain ASCII counterpart 
	 * 
	 * @param property the property under which the value will be stored
	 * @param value the value to be casted to a String and stored
	 */
	protected void setTypeString(String property, String value) {
	    // The change is noted before the null check, so storing null also counts as a change for
	    // save().
	    noteModification(property);
	    
	    if (value == null) {
	        m_properties.put(property, NULL_OBJECT);
	    }
	    else {
	        m_properties.put(property, StringCleaner.replaceSmartQuotes(value));
	    }   
	}
	
	/**
	 * Gets the String value stored under the specified property.
	 * 
	 * 
	 * @param property the property whose's value will be retrieved
	 * @return the String value retrieved
	 */
	protected String getTypeString(String property) {

	    // check load status of the entity
	    checkLoadStatus(property);
	    
	    // retrieve property
	    if (m_properties.containsKey(property)) {
	        Object value = m_properties.get(property);
	        
	        if (value instanceof NullObject) {
	            return null;
	        }
	        else {
	            // The stored value must be a String; a value put under this key by another setter
	            // throws ClassCastException.
	            return (String) value;                            
	        }
	    }
	    else {
	        return null;                                  
	    }
	}
	
	/**
	 * Casts a value to an Integer and stores it under the specified property.
	 * 
	 * 
	 * @param property the property under which the value will be stored
	 * @param value the value to be casted to an Integer and stored
	 */
	protected void setTypeInteger(String property, Integer value) {
	    noteModification(property);
    
	    if (value == null) {
	        m_properties.put(property, NULL_INTEGER);
	    }
	    else {
	        m_properties.put(property, value);                
	    }       
	}
	
    /**
     * Gets the Integer value stored under the specified property.
     * 
     * 
     * @param property the property whose's value will be retrieved
     * @return the Integer value retrieved
     */
	protected Integer getTypeInteger(String property) {
	    
	    // check load status of the entity
	    checkLoadStatus(property);
	    
        // retrieve property
	    if (m_properties.containsKey(property)) {
	        Object value = m_properties.get(property);
	        
	        if (value instanceof NullInteger) {
	            return null;  
	        }
	        else {
	            return (Integer) value;                              
	        }	 
	    }
        else {
            return null;
        }	     
	}
    
    /**
     * Casts a value to an Date and stores it under the specified property.
     * 
     * 
     * @param property the property under which the value will be stored
     * @param value the value to be casted to a Date and stored
     */
	protected void setTypeDate(String property, Date value) {
	    noteModification(property);
    
	    if (value == null) {
	        m_properties.put(property, NULL_DATE);
	    }
	    else {
	        m_properties.put(property, value);                
	    }        	
	}
	
    /**
     * Gets the Date value stored under the specified property.
     * 
     * 
     * @param property the property whose's value will be retrieved
     * @return the Date value retrieved
     */    	
	public Date getTypeDate(String property) {
        // check load status of the entity
	    checkLoadStatus(property);
        
        // retrieve property
	    if (m_properties.containsKey(property)) {
	        Object value = m_properties.get(property);
	        
	        if (value instanceof NullDate) {
	            return null;  
	        }
	        else {
	            return (Date) value;                              
	        }	      	        
	    }
        else {
            return null;
        }
	}
	
    /**
     * Casts a value to an Boolean and stores it under the specified property.
     * 
     * 
     * @param property the property under which the value will be stored
     * @param value the value to be casted to an Boolean and stored
     */	
	protected void setTypeBoolean(String property, Boolean value) {
	    noteModification(property);
    
	    if (value == null) {
	        // A null Boolean is stored as NULL_INTEGER and getTypeBoolean tests for NullInteger,
	        // so both sides must change together.
	        m_properties.put(property, NULL_INTEGER);
	    }
	    else {
	        m_properties.put(property, value);                
	    }          	
	}
	
    /**
     * Gets the Boolean value stored under the specified property.
     * 
     * 
     * @param property the property whose's value will be retrieved
     * @return the Boolean value retrieved
     */		
	protected Boolean getTypeBoolean(String property) {
        // check load status of the entity
	    checkLoadStatus(property);
        
        // retrieve property
	    if (m_properties.containsKey(property)) {
	        Object value = m_properties.get(property);
	           	        
	        if (value instanceof NullInteger) {
	            return null;  
	        }
	        else {
	            return (Boolean) value;                              
	        }		        
	    }
        else {
            return null;
        }			
	}
	
    /**
     * Stores a value in a Vector under the specified property.
     * 
     * 
     * @param property the property under which the value will be stored
     * @param value the Vector to be stored
     */	
	protected void setTypeVector(String property, Vector value) {
	    noteModification(property);
    
	    if (value == null) {
	        // Null becomes an empty Vector, so a set property never reads back as null. The
	        // caller's Vector is stored as is, and its later changes show through.
	        value = new Vector();
	    }
	    
        m_properties.put(property, value);               	
	}
	
    /**
     * Gets the Vector value stored under the specified property.
     * 
     * 
     * @param property the property whose's value will be retrieved
     * @return the Vector value retrieved
     */		
	protected Vector getTypeVector(String property) {
        // check load status of the entity
	    checkLoadStatus(property);
           
        // retrieve property
	    if (m_properties.containsKey(property)) {
	        Object value = m_properties.get(property);
	        return (Vector) value;                              
	    }
        else {
            return null;
        }			
	}
	
    /**
     * Stores a value in a Vector under the specified property.
     * 
     * 
     * @param property the property under which the value will be stored
     * @param value the Vector to be stored
     */	
	protected void setTypeForeignValues(String property, Vector value) {
	    // This mark is what makes save() delete and rewrite the link rows for the property.
	    noteModification(property);
    
	    if (value == null) {
	        value = new Vector();
	    }
	    
        m_properties.put(property, value);               	
	}
	
    /**
     * Gets the Vector value stored under the specified property.
     * 
     * 
     * @param property the property whose's value will be retrieved
     * @return the Vector value retrieved
     */		
	protected Vector getTypeForeignValues(String property) {
        // check load status of the entity
	    checkLoadStatusForeignValues(property);
	        
        // retrieve property
	    if (m_properties.containsKey(property)) {
	        Object value = m_properties.get(property);
	        return (Vector) value;                              
	    }
        else {
            return null;
        }			
	}
    
    /**
     * Stores a value in a Vector under the specified property.
     * 
     * 
     * @param property the property under which the value will be stored
     * @param value the Vector to be stored
     */ 
    protected void setTypeBoVector(String property, Vector value) {
        
        // No modification is noted and the getter below starts no load, so these values never make
        // save() write.
        if (value == null) {
            value = new Vector();
        }
        
        m_properties.put(property, value);                
    }
    
    /**
     * Gets the Vector value stored under the specified property.
     * 
     * 
     * @param property the property whose's value will be retrieved
     * @return the Vector value retrieved
     */     
    protected Vector getTypeBoVector(String property) {
        // retrieve property
        if (m_properties.containsKey(property)) {
            Object value = m_properties.get(property);
            return (Vector) value;                              
        }
        else {
            return null;
        }           
    }	
	
    /**
     * Casts a value to a Float and stores it under the specified property.
     * 
     * 
     * @param property the property under which the value will be stored
     * @param value the value to be casted to a Float and stored
     */	
	protected void setTypeFloat(String property, Float value) {
	    noteModification(property);
    
	    if (value == null) {
	        m_properties.put(property, NULL_OBJECT);
	    }
	    else {
	        m_properties.put(property, value);                
	    }        	
	}
	
    /**
     * Gets the Float value stored under the specified property.
     * 
     * 
     * @param property the property whose's value will be retrieved
     * @return the Float value retrieved
     */		
	protected Float getTypeFloat(String property) {
        // check load status of the entity
	    checkLoadStatus(property);
        
        // retrieve property
	    if (m_properties.containsKey(property)) {
	        Object value = m_properties.get(property);
	        
	        if (value instanceof NullObject) {
	            return null;  
	        }
	        else {
	            return (Float) value;                              
	        }	        
	    }
        else {
            return null;
        }		
	}
	
    /**
     * Casts a value to a BigDecimal and stores it under the specified property.
     * 
     * 
     * @param property the property under which the value will be stored
     * @param value the value to be casted to a BigDecimal and stored
     */	
	protected void setTypeBigDecimal(String property, BigDecimal value) {
	    noteModification(property);
    
	    if (value == null) {
	        m_properties.put(property, NULL_OBJECT);
	    }
	    else {
	        m_properties.put(property, value);                
	    }        	
	}
	
    /**
     * Gets the BigDecimal value stored under the specified property.
     * 
     * 
     * @param property the property whose's value will be retrieved
     * @return the BigDecimal value retrieved
     */		
	protected BigDecimal getTypeBigDecimal(String property) {
        // check load status of the entity
	    checkLoadStatus(property);
        
        // retrieve property
	    if (m_properties.containsKey(property)) {
	        Object value = m_properties.get(property);
	        
	        if (value instanceof NullObject) {
	            return null;  
	        }
	        else {
	            return (BigDecimal) value;                              
	        }	        
	    }
        else {
            return null;
        }		
	}	
	
    /**
     * Casts a value to a Long and stores it under the specified property.
     * 
     * 
     * @param property the property under which the value will be stored
     * @param value the value to be casted to a Long and stored
     */	
	protected void setTypeLong(String property, Long value) {
	    noteModification(property);
    
	    if (value == null) {
	        m_properties.put(property, NULL_OBJECT);
	    }
	    else {
	        m_properties.put(property, value);                
	    }        	
	}
	
    /**
     * Gets the Long value stored under the specified property.
     * 
     * 
     * @param property the property whose's value will be retrieved
     * @return the Long value retrieved
     */		
	protected Long getTypeLong(String property) {
        // check load status of the entity
	    checkLoadStatus(property);
        
        // retrieve property
	    if (m_properties.containsKey(property)) {
	        Object value = m_properties.get(property);
	        
	        if (value instanceof NullObject) {
	            return null;  
	        }
	        else {
	            return (Long) value;                              
	        }	        
	    }
        else {
            return null;
        }		
	}	
	
    // indicate whether entity is fully loaded
    public void isFullyLoaded(boolean value) {
        // Setting true stops every later lazy load, so absent properties then read as null.
        m_isFullyLoaded = value;
    }
    public boolean isFullyLoaded() {
        return m_isFullyLoaded;
    }
    
    // indicate whether entity should lazy-load
    public void setAutoLoad(boolean value) {
        m_autoLoad = value;
    }
    public boolean getAutoLoad() {
        return m_autoLoad;
    }    
    
    /**
     * Checks status of the entity to ensure that the field is loaded. If
     * it is not loaded, then it triggers a load of all non-lazy properties.
     */
    public void checkLoadStatus(String property) {   
        // Only an absent key starts a load. A stored placeholder such as NULL_OBJECT counts as
        // loaded, and once the entity is fully loaded an absent key just reads as null.
        if (m_isFullyLoaded) {
            return;
        }
        if (!m_properties.containsKey(property)) {
            if (getAutoLoad()) {
                m_log.debug("property " + getClass().getName() + "@" + property
                    + " triggered loadFullInfo() call");
            }
            // This runs even when auto-load is off; loadFullInfo then returns at once, so the log
            // line above appears only when a query can really happen.
            loadFullInfo();
        }
    }           
    
    
    /**
     * Checks status of the entity to ensure that the foreign values of the
     * property are loaded. If they are not loaded, then it triggers a load
     * of the foreign values.
     */
    public void checkLoadStatusForeignValues(String property) {   
        // Unlike checkLoadStatus, neither m_isFullyLoaded nor the auto-load flag stops this, so
        // foreign values load on first access even on a fully loaded entity.
        if (!m_properties.containsKey(property)) {
            if (getAutoLoad()) {
                m_log.debug("property " + getClass().getName() + "@" + property
                    + " triggered loadForeignTable() call");
            }
            loadForeignValues(property);
        }
    }     
    
    /**
     * Processes loading of foreign values
     */
    public void loadForeignValues(String property)   {
        
    	Long fkId = getForeignKey(property);
    	
    	// The property is left absent here, so each later read repeats this check and returns
    	// null. With the base getForeignKey, which returns null, foreign values never load.
    	if (fkId == null) {
    		m_log.debug("-----------loadForeignValues: " + getForeignKey(property));
    		return;
    	}
    	
        // get database connection
        Database database = databaseForRead();
        
        // query information for this entity
        try {
	        // Rows are read back in sequence_order, which save() writes as 1, 2, 3, ..., so the
	        // Vector keeps the order in which it was stored.
	        ResultSet rs = database.executeQuery("SELECT "
	            + getLinkKeyName(property)
	            + " FROM "
	            + getForeignTableName(property)
	            + " WHERE "
	            + getForeignKeyName(property)
	            + " = ? ORDER BY sequence_order",
	            new Object[] {getForeignKey(property)});
	            
            // set entity properties from retrieved resultset
            if (rs != null) {
                // The cursor is still before the first row here, unlike loadFullInfo;
                // setForeignValuesFromResultSet must advance it itself.
                setForeignValuesFromResultSet(property, rs);
            }
            else {
                // set error code
                setLastErrorCode(ERROR_RECORD_NOT_FOUND);
            }    
        }
        catch (Exception e) {
        	m_log.debug("Could not load foreign values for (" + this.getClass() + "): " + e.toString());
        	// Wrapped unchecked because lazy loads start from getters that declare no checked
        	// exceptions; the stack trace travels as the message text.
        	throw new RuntimeException(Util.getStackTrace(e));
        }
        finally {
            database.close();
        }          
    }
    
    public void loadFullInfo()  {
    	if (m_isFullyLoaded || !getAutoLoad()) {
    		m_log.debug("-----------loadFullInfo, isFullyLoad: " + m_isFullyLoaded + ", " + getAutoLoad());
    		return;
    	}
    	
        // turn off auto-load functionality to prevent triggering infinite
        //  recursive calls
        setAutoLoad(false);
        
    	// Auto-load was switched off above and nothing in this method turns it back on, so after
    	// one full load, or a skipped load for a null PK, later missing properties read as null
    	// without a query.
    	if (getPK() == null) {
    		m_isFullyLoaded = true;
    		m_log.debug("-----------loadFullInfo, pk null: " + getPK());
    		return;
    	}
    	
        // get database connection
        Database database = databaseForRead();
        
        // mark entity as fully loaded
        m_isFullyLoaded = true;
        
        // query information for this entity
        try {
	        // m_isFullyLoaded is already true at this point, so an empty result or a thrown error
	        // is never retried by later getters.
	        ResultSet rs = database.executeQuery("SELECT * FROM "
	            + dbTableNameForRead()
	            + " WHERE "
	            + getPKName()
	            + " = ?", new Object[] {getPK()});
	            
            // set entity properties from retrieved resultset
            if (rs != null && rs.next()) {
                // Only the first row is used; the cursor is already on it.
                setFromResultSet(rs);
            }
            else {
                // set error code
                setLastErrorCode(ERROR_RECORD_NOT_FOUND);
            }    
        }
        catch (Exception e) {
        	m_log.debug("Could not load full info for (" + this.getClass() + "): " + e.toString());
        	throw new RuntimeException(Util.getStackTrace(e));
        }
        finally {
            database.close();
        }          	
    }     
    
    /**
     * Loads information from database for the given properties (or all 
     * properties if none are specified).     
     * 
     * @param properties an array of properties
     */
    public void loadInfo(String[] properties) throws Exception {
        // set fields to retrieve
        String fields;
        // A null array selects every column. Unlike loadFullInfo this changes neither load flag
        // and passes checked exceptions on.
        if (properties == null) {
            fields = "*";
        }
        else {
            fields = Util.getCommaStringFromArray(
                convertPropertiesToFieldNames(properties));
        }
        
        // get database connection
        Database database = databaseForRead();
        
        // query information for this entity
        try {
	        ResultSet rs = database.executeQuery("SELECT " 
	            + fields
	            + " FROM "
	            + dbTableNameForRead()
	            + " WHERE "
	            + getPKName()
	            + " = ?", new Object[] {getPK()});
	            
            // set entity properties from retrieved resultset
            if (rs != null && rs.next()) {
                setFromResultSet(rs);
            }
            else {
                // set error code
                setLastErrorCode(ERROR_RECORD_NOT_FOUND);
            }    
        }
        catch (Exception e) {
        	m_log.debug("Could not load info for (" + this.getClass() + "): " + e.toString());
        	throw e;
        }
        finally {
            database.close();
        }          
    }
        
    /**
     * Saves entity to the database
     * 
     * This method either inserts or updates the instance in the database.
     * This is decided by checking if the instance's ID is null or not.  If the
     * ID is null, then the instance's sequence number is grabbed and an insert
     * is performed.  Otherwise, the instance is found and an update is 
     * performed.
     *
     */
    public void save() throws Exception {
        
        // Nothing is written, and savePost() does not run, unless some change was noted. Nothing
        // in this class clears the marks afterwards.
        if (havePropertiesChanged()) {
           
            // get database connection to use
            Database database = databaseForWrite();
            
            // turn off lazy loading to prevent updates, etc. from pulling lazy
            //   entities on the fly
            boolean autoLoad = getAutoLoad();

            // If anything throws, the finally only closes the database; savePost() and the
            // auto-load restore below are then skipped.
            try {
                
                // turn off lazy loading
                setAutoLoad(false);
                
                // used to determine if this was an insert or an update
	            boolean insertPerformed = false;		
                
                // if this is a new entity then generate new sequence number
                Long PK = getPK();
                // A PK of 0 also means new. intValue() keeps only the low 32 bits, so a PK of
                // 4294967296 (2^32) also passes this test.
                if (PK == null || PK.intValue() == 0) {
                    
                    setPK(getPK());
                    
                    // if we are not using a db formatted primary key then
                    // get the next sequence #
                    String sequenceType = Config.getProperty("database.sequenceType");
                    // With a sequence, the PK is assigned before insertPre() so the hook can see
                    // it. With "autoincrement" it stays null or 0, and getHashtableRecord decides
                    // what is sent.
                    if (!"autoincrement".equals(sequenceType)){
	                    setPK(nextSequenceNumber());
                    }

                    // perform pre-insert processing
                    insertPre();
					
					// Set before the insert runs; it also keeps the link-row delete below from
					// running for a new entity.
					insertPerformed = true;
					
                    // perform insert, deleting PK if this fails
                    try {
                    	// Built after insertPre() so changes made by the hook are included. An
                    	// empty record skips the insert, but link rows and savePost() still run.
                    	Hashtable record = getHashtableRecord();
                    	if (record.size() > 0) {
	                        database.insert(dbTableNameForWrite(), record);
                            database.close();
                    	}
                    }
                    catch (Exception e){
                        // Clearing the PK lets a retry treat the entity as new and draw a fresh
                        // sequence number.
                        setPK(null);
                        throw e;                
                    }
                    
                }
                else {
	                // perform pre-update processing
	                updatePre();
	                
	                // perform the update
	                Hashtable record = getHashtableRecord();
	                if (record.size() > 0) {
	                    database.update(dbTableNameForWrite(), record, 
	                        getPKName() + " = ?", new Object[] {getPK()});
                        database.close();
                    }
                }               
                    
                // determine if there are any foreign-keyed properties
                String nextPropertyName;   
                // Subclasses must return a non-null Vector, even an empty one. The base
                // getForeignPropertyNames returns null, and calling iterator() on that throws.
                Iterator iterator = getForeignPropertyNames().iterator();
                Hashtable foreignRecord = new Hashtable();
                while (iterator.hasNext()) {
                    nextPropertyName = (String) iterator.next();
    
                    
                    
                    // if we have a foreign key hashtable and the value of one of the
                    // properties has changed then update the database
                    if (hasPropertyChanged(nextPropertyName)) {
                        
			   			// delete old values (if an insert wasn't performed)
			   			if (!insertPerformed) {
	                        // On update every existing link row for this key is deleted and the
	                        // whole Vector is written again. A fresh insert has none to delete.
	                        database.executeUpdate("delete from " 
	                            + getForeignTableName(nextPropertyName)
	                            + " where " 
	                            + getForeignKeyName(nextPropertyName) 
	                            + " = ?", new Object[] {getForeignKey(nextPropertyName)});
                            database.close();
                    	}
                                            
                        // insert new values
                        foreignRecord.clear();
                        // One Hashtable serves every row: the key column is set once, and the link
                        // value and sequence_order are overwritten on each pass.
                        foreignRecord.put(getForeignKeyName(nextPropertyName), 
                            getForeignKey(nextPropertyName));
                        // hasPropertyChanged already required the key to be present, so this read
                        // finds the stored Vector and starts no load.
                        Vector vec = getTypeForeignValues(nextPropertyName);
                        Enumeration e = vec.elements();
                        // Numbering starts at 1. For elements [a, b, c] the rows get
                        // sequence_order 1, 2 and 3.
                        int i = 1;
                        while (e.hasMoreElements()) {
                            Object element = e.nextElement();
                            foreignRecord.put(getLinkKeyName(nextPropertyName),
                                element);
                            foreignRecord.put("sequence_order", new Integer(i));
                            database.insert(getForeignTableName(nextPropertyName), 
                                foreignRecord);
                            database.close();
                            i++;
                        }
                    }
                }  
            }
            finally {
                // The Database is closed after each statement above and again here, so the same
                // object is used again after close().
                database.close();
            }

            // call entity-specific post-insert/update processing
            savePost();

            // reset lazy loading to previous setting
            setAutoLoad(autoLoad);
        }

    }
    
    /**
     * Always draws the PK from the sequence, ignoring database.sequenceType. It skips insertPre(),
     * savePost() and foreign rows, and returns 0 when the record is empty.
     */
    public int forceInsert() throws Exception {
	    // get database connection to use
	    Database database = databaseForWrite();
	    int retVal = 0;

	    // turn off lazy loading to prevent updates, etc. from pulling lazy
	    //   entities on the fly
	    boolean autoLoad = getAutoLoad();
	    setAutoLoad(false);
	    Long PK = getPK();
	    
	    if (PK == null || PK.intValue() == 0) {
            setPK(new Long(database.getSequenceNumber(sequenceName())));
        }      
		
		// perform insert
		Hashtable record = getHashtableRecord();
		if (record.size() > 0) {
			retVal = database.insert(dbTableNameForWrite(), record);
		}
		
		setAutoLoad(autoLoad);
		database.close();
		return retVal;
	}
    
    /**
     * Same rules as forceInsert, but the row goes through database.delayedInsert.
     */
    public int delayedInsert() throws Exception {
        // get database connection to use
        Database database = databaseForWrite();
        int retVal = 0;

        // turn off lazy loading to prevent updates, etc. from pulling lazy
        //   entities on the fly
        boolean autoLoad = getAutoLoad();
        setAutoLoad(false);
        Long PK = getPK();
        
        if (PK == null || PK.intValue() == 0) {
            setPK(new Long(database.getSequenceNumber(sequenceName())));
        }      
        
        // perform delayed insert
        Hashtable record = getHashtableRecord();
        if (record.size() > 0) {
            retVal = database.delayedInsert(dbTableNameForWrite(), record);
        }
        
        setAutoLoad(autoLoad);
        database.close();
        return retVal;
    }    
    	
    public abstract Database getDatabase();
    
    public abstract Long getPK();
    
    public abstract void setPK(Long value);
    
    /**
     * Gets database name associated with entity
     */
    public abstract String getDbTableName();

    public abstract String getPKName();
    
    protected abstract void setFromResultSet(ResultSet rs) throws Exception;
  
  public abstract void delete() throws Exception;
  
	  public String convertPropertyToFieldName(String property) {
	      String[] properties = {property};
	      return convertPropertiesToFieldNames(properties)[0];
	  }    
	  /**
	   * Field names equal property names unless a subclass overrides this; the result is joined
	   * into the select list.
	   */
	  public String[] convertPropertiesToFieldNames(String[] properties) {
	      return properties;
	  }
	
    
	public static Vector getEntities(Entity entity, Vector IDs) throws Exception {
	    return getEntities(entity, IDs, null);
	}

	public static Vector getEntities(Entity entity, Vector IDs, String[] properties) 
	    throws Exception {
	    
	    return getEntities(entity, IDs, properties, true);
	}
    
    public static Vector getEntities(Entity entity, Vector IDs, String[] properties, boolean maitainOrder) 
        throws Exception {	
        // if passed IDs vector is null then just return an empty vector      
	    if (IDs == null || IDs.size() == 0) {
	        // A null or empty IDs Vector returns at once, since "IN ()" is not valid SQL.
	        return new Vector();
	    }
	    
        // set fields to retrieve
        String fields;
        if (properties == null) {
            fields = "*";
        }
        else {
            fields = Util.getCommaStringFromArray(
                entity.convertPropertiesToFieldNames(properties));
        }
        
	    // ok now query database
	    StringBuffer query = new StringBuffer();
	    query.append("SELECT ");
	    query.append(fields);
	    query.append(" FROM ");
	    query.append(entity.dbTableNameForRead());
	    query.append(" WHERE ");
	    query.append(entity.getPKName());
	    query.append(" IN (");
	    
	    // append ID's
	    Enumeration IDsEnum = IDs.elements();
	    boolean firstValuePrinted = false;
	    while (IDsEnum.hasMoreElements()) {
	        
	        // print comma separator if this isn't the first value
	        if (firstValuePrinted) {
	            query.append(", ");
	        }
	        else {
	            firstValuePrinted = true;
	        }
	        
	        // IDs go into the SQL text through toString() rather than as bound parameters.
	        query.append(IDsEnum.nextElement().toString());
	    }
	    
	    query.append(")");
	    
	    // With properties null the statement starts "SELECT * FROM", so the clones are marked
	    // fully loaded. For IDs [3, 1] it reads "... WHERE pk IN (3, 1)".
	    Vector retVal = getEntities(entity, query.toString(), new Object[] {});

        // Rows are matched back to the order of IDs. IDs with no row are dropped, and each row is
        // used once. For IDs [3, 1, 3] with rows for 1 and 3, the result is [e3, e1].
        if (maitainOrder) {
            Vector orderedResult = new Vector();
            for (int i = 0; i < IDs.size(); i++) {
                // primary keys are Longs, so compare as Long
                Long id = new Long(((Number) IDs.elementAt(i)).longValue());
                for (int j = 0; j < retVal.size(); j++) {
                    Entity e = (Entity) retVal.elementAt(j);
                    if (id.equals(e.getPK())) {
                        orderedResult.addElement(e);
                        retVal.removeElementAt(j);
                        break;
                    }
                }
            } 
            retVal = orderedResult;
        }
        
	    return retVal;
	}
  
	/**
	 * Does nothing without a PK. The main row is removed first, then link rows for every foreign
	 * property, which again needs a non-null getForeignPropertyNames.
	 */
	protected void doDelete() throws Exception {
		
	    // don't do a delete on a non-existant instance
	    if (getPK() == null)
	        return;
	    
        // get database connection to use
        Database database = databaseForWrite();
       
        // perform delete
        database.executeUpdate("delete from " + dbTableNameForWrite() 
            + " where " + getPKName() + " = ?", 
            new Object[] {getPK()});
            
        // perform delete on foreign key tables
        String nextPropertyName;

        Iterator iterator = getForeignPropertyNames().iterator();
        while (iterator.hasNext()) {
            nextPropertyName = (String) iterator.next();

            database.executeUpdate("delete from " 
                + getForeignTableName(nextPropertyName)
                + " where " 
                + getForeignKeyName(nextPropertyName) + " = ?",
                    new Object[] {getForeignKey(nextPropertyName)});           
        }
            
        database.close();
	}
    
    /**
     * Runs before the update record is built.
     */
    public void updatePre() throws Exception {}
    
    /**
     * Runs after a sequence PK is assigned and before the insert record is built.
     */
    public void insertPre() throws Exception {}
    
    /**
     * Runs after all writes, and only when save() found a change.
     */
    public void savePost() throws Exception {}
    
    public boolean isPropertyForeignVector(String property) {
        return false;
    }
    
    public boolean isPropertyMultiValue(String property) {
        return false;
    }
    
    public Vector getForeignPropertyNames() {
        return null;
    }
    
    public String getForeignKeyName(String property) {
        return null;
    }            
    
    public String getLinkKeyName(String property) throws Exception {
        return null;
    }
    
    public String getForeignTableName(String property) {
        return null;
    }
    
    public Long getForeignKey(String property) {
        return null;
    }        
    
    /**
     * Gets the cursor positioned before the first row.
     */
    public void setForeignValuesFromResultSet(String property, ResultSet rs) 
        throws Exception {
    }
    
    public void setEntityDateCreated(Date date) {
    }            
    
	/**
	 * The string is appended right after the table name, so it must bring its own WHERE. "WHERE
	 * status = ?" gives "SELECT * FROM t WHERE status = ?" when properties is null.
	 */
	public static Vector getEntities(Entity entity, String where, Object[] params,
	    String[] properties) throws Exception {
	    
	    return getEntities(entity, where, params, properties, true);
	}
	
    public static Vector getEntities(Entity entity, String where, Object[] params,
        String[] properties, boolean maitainOrder) throws Exception {
	    
        // set fields to retrieve
        String fields;
        if (properties == null) {
            fields = "*";
        }
        else {
            fields = Util.getCommaStringFromArray(
                entity.convertPropertiesToFieldNames(properties));
        }
        
		String sql = "SELECT " 
	        + fields
	        + " FROM "
	        + entity.dbTableNameForRead()
	        + " "
	        + where;
	        
        return getEntities(entity, sql, params);
	}
	
	public static Vector getEntities(Entity entity, String where, Vector v) 
	    throws Exception {
	    
	    // The Vector is copied into an array in the same order so bind positions match.
	    Object[] params = new Object[v.size()];
	    for (int i = 0; i < v.size(); i++) {
	        params[i] = v.elementAt(i);
	    }
	    return getEntities(entity, where, params);
	}
	
	/**
	 * Each row is built by cloning the passed entity, so every result inherits its database and
	 * table overrides, load and auto-load flags, stored properties and modification marks. A
	 * property the row doesn't set keeps the value it had on the passed entity.
	 */
	public static Vector getEntities(Entity entity, String sql, Object[] params) 
	    throws Exception {
	    // get database connection to use
	    Database database = entity.databaseForRead();
	    
	    // create return value
	    Vector retVal = new Vector();
       
	    // Only a statement that begins exactly "select * from", in any case and with single
	    // spaces, counts as a full load. "SELECT distinct ..." from findBySearchInfo or a leading
	    // space does not, so those entities still lazy-load missing properties on first read.
	    boolean fullLoad = sql.toLowerCase().startsWith("select * from");
	    	    
        // perform query
        try {
	        // The result set is used without a null check here, unlike the single-entity loaders.
	        ResultSet rs = database.executeQuery(sql, params);
        
	        // set entities from result set rows
	        while (rs.next()) {
	
	            // clone the object used
	            Entity e = (Entity) entity.clone();
	            
	            if  (fullLoad) {
                    // The flag is set before setFromResultSet runs, so any getter reached while
                    // the row is copied finds the entity loaded and starts no query.
                    e.isFullyLoaded(true);
                }	
	
	            // set entity info from the result set
	            e.setFromResultSet(rs);
	
	            // add the entity instance to the retVal vector
	            retVal.addElement(e);
	        }
        }
        catch (Exception e) {
            // log error
            m_log.error("Problem fetching entities (" + 
                entity.getClass() + "): " + e.toString(), e);
                
            // throw exception again
            throw e;
        }    
        finally {
            // close database connection
            database.close();           
        }          
	        
        // return the vector
        return retVal;
	}
	   
    /**
     * Both property tables are copied one level deep; stored Vectors and Dates stay shared with
     * the original. All other fields, including overrides and flags, are copied as they are.
     */
    public Object clone() {
        
        try {
            Entity retVal = (Entity) super.clone();
            
            retVal.m_properties = (Hashtable) m_properties.clone();
            retVal.m_modifiedProperties = (Hashtable) m_modifiedProperties.clone();
            
            return retVal;
        }
        catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new RuntimeException("Clone error:" + e.getMessage());
        }

    }    
    
    public void dump() {
        Enumeration e = m_properties.keys();
        String key;
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            System.out.println("dump " + key + " = " + m_properties.get(key));
            m_log.debug(key + " = " + m_properties.get(key));
        }
        
    }
       
    /**
     * Returns null when no row comes back; errors while reading the count are logged and
     * swallowed, and the result is also null.
     */
    public Long getRecordCount() throws Exception{
	   
	   Long retlong = null;
	   
	   // get database connection to use
	   Database database = databaseForRead();

	   // perform query
	   
	   ResultSet rs = database.executeQuery("select count(*) from "
	   	+ dbTableNameForRead());
			 
		try {
		   if (rs != null) {
			   if (rs.next()) {         
			   retlong = new Long(rs.getLong(1)); 
			   }
		   }
		}
		catch (Exception e) {
		   // log error
		   m_log.debug("Could not load " + dbTableNameForRead() 
			   + " count " + e.toString());
		}
        finally {
            // close database connection
            database.close();           
        }          
	   return retlong;
   }    
    
    /**
     * Column-to-value map for insert and update; an empty map skips the write.
     */
    protected abstract Hashtable getHashtableRecord() throws Exception;
    
    public void overrideDbTableName(String tableName) {
        overrideDbTableNameForRead(tableName);
        overrideDbTableNameForWrite(tableName);
    }
    
    public void overrideDbTableNameForRead(String tableName) {
        m_overrideTableNameForRead = tableName;    
    }
    
    public void overrideDbTableNameForWrite(String tableName) {
        m_overrideTableNameForWrite = tableName;
    }
    
    public String dbTableNameForRead() {
        if (m_overrideTableNameForRead != null) {
            return m_overrideTableNameForRead;
        }
        else {
            return getDbTableName();
        }
    }
    
    public String dbTableNameForWrite() {
        if (m_overrideTableNameForWrite != null) {
            return m_overrideTableNameForWrite;
        }
        else {
            return getDbTableName();
        }
    }

    /**
     * The base getEntityDateCreated returns null, so this is false unless a subclass overrides it.
     */
    public boolean hasEntityDateCreated() throws Exception {
        // returns true if the entity has an entity date created associated
        // with it.  
        //
        // returns false if:
        //    * The entity date created is not available
        //    * The entity date created exists but is null
        
        
        // 1. attempt to look up the entity date created directly
        Date entityDateCreated = getEntityDateCreated();
        if (entityDateCreated != null) {
            return true;
        }
        else {
            return false;
        }
    }     
    
    public Date getEntityDateCreated() throws Exception {        
        return null;
    }
    
    public String getEntityDateCreatedName() {
        return null;
    }
    
    public static Object checkNullObject(Object obj) {
        if (obj == null) {
            return Entity.NULL_OBJECT;
        }
        else {
            return obj;
        }
    }
    
    public static Object checkNullDate(Date obj) {
        if (obj == null) {
            return Entity.NULL_DATE;
        }
        else {
            return obj;
        }
    }    	
    
    public static Object checkNullInteger(Object obj) {
        if (obj == null) {
            return Entity.NULL_INTEGER;
        }
        else {
            return obj;
        }
    }
    
    public static Object checkNullLong(Object obj) {
        if (obj == null) {
            return Entity.NULL_LONG;
        }
        else {
            return obj;
        }
    }    
    
    public static Object checkNullFloat(Object obj) {
        if (obj == null) {
            return Entity.NULL_FLOAT;
        }
        else {
            return obj;
        }
    }  
    
    public static Object checkNullBigDecimal(Object obj) {
        if (obj == null) {
            return Entity.NULL_BIG_DECIMAL;
        }
        else {
            return obj;
        }
    }  
    
    /**
     * Keeps list order; unsaved entities add null.
     */
    public static Vector getPKs(Vector entityList) throws Exception {
	    Vector retVal = new Vector(entityList.size());
	    
	    for (int i = 0; i < entityList.size(); i++) {
	        Entity currentEntity = (Entity) entityList.elementAt(i);
	        retVal.addElement(currentEntity.getPK());
	    }
	    
	    return retVal;
	} 	    
	
    /**
     * The lower-case "select * from" makes every result fully loaded.
     */
    public Vector findAll() throws Exception {
        
        return getEntities(
            this, 
            "select * from " + dbTableNameForRead() 
            + " order by " + getPKName(), 
            new Object[]{});
    }
	
	/**
	 * calculate() must run before the SQL pieces below are read.
	 */
	public Vector findBySearchInfo(SearchInfo sinfo) throws Exception {
        // prepare search info for use by doing final calculations
        sinfo.calculate(dbTableNameForRead(), getPKName());
        
        String sql = 
            "SELECT distinct " + sinfo.getSelectFieldsSql() + " "
	        + "FROM " + sinfo.getFromSql() + " "
	        + sinfo.getWhereSql() + " "
            + sinfo.getGroupBySql() + " "
	        + sinfo.getOrderBySql(); 
        
        m_log.debug("findBySearchInfo: " + sql 
            + " (" + Util.join(", ", sinfo.getBindParams()) + ")");

		Vector results = getEntities(
		    this, 
		    sql,
		    sinfo.getBindParams());
		    
        m_log.debug("findBySearchInfo results: " + results.size());

		return results;
	}
	
	public Vector findBySQL(String sql, Object[] params) throws Exception {
                
        m_log.debug("findBySQL: " + sql 
            + " (" + Util.join(", ", params) + ")");

		Vector results = getEntities(
		    this, 
		    sql,
		    params);
		    
        m_log.debug("findBySearchInfo results: " + results.size());

		return results;
	}	
	
	/**
	 * Every matching row is still fetched and built; only the first is returned.
	 */
	public Entity findOneBySQL(String sql, Object[] params) throws Exception {
                
        m_log.debug("findBySQL: " + sql 
            + " (" + Util.join(", ", params) + ")");

		Vector results = getEntities(
		    this, 
		    sql,
		    params);

        m_log.debug("findBySearchInfo results: " + results.size());

		if (results == null || results.size() == 0) {
			return null;
		}
		
		
		Iterator result = results.iterator();
		
		return (Entity) result.next();
	}
	   
	/**
	 * The table is searched with the first letter raised: "name" looks up "Name". When that key is
	 * absent, the bean getter for the given name is used. An empty name throws from substring.
	 */
	public String getPropertyAsString(String property) throws Exception {
        Object obj;
	    
        String capitalizedProperty = property.substring(0,1).toUpperCase() + property.substring(1);
        
		obj = m_properties.get(capitalizedProperty);
         
		if (obj == null) {
			Util.toBeanName(property);
			obj = PropertyUtils.getProperty(this, property);
			if (obj == null){
				return "";
			}
		}
		else if (obj instanceof NullObject) {
			// A NULL_OBJECT holder and a null bean value both read as "".
			return "";
		}
		return obj.toString();
	}	
	    
    /**
     * Gets the next sequence number from the database.  This assumes the
     * instance has already properly set the entity's sequence up.
     *
     * @return the sequence number.
     */
    public Long nextSequenceNumber() throws Exception {
        
        // get database object to use
        Database database = databaseForWrite();

        // get the seq number and cast it as a long
        return new Long(database.getSequenceNumber(sequenceName()));    
    }
    
    /**
     * For write table "users" and PK "user_id" this gives "users.user_id"; a write-table override
     * also changes the sequence used.
     */
    public String sequenceName() throws Exception {
        return dbTableNameForWrite() + "." + getPKName();
    }

    
}
