package com.valdatra.entity;

import com.valdatra.database.Database;
import com.valdatra.util.Config;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;

/**
 * An abstract base class for an entity that has its security data stored externally from its
 * other entity data.
 * There is a separate security table which stores information relavant to managing the security 
 * aspects of the entity.
*/

public abstract class UserEntity extends Entity {

	/**
	* ERROR_DUPLICATE_USERNAME error code.  Saving the class with a duplicate username.
	* 
	* @see        #getLastErrorCode()
	*/
	public static final int ERROR_DUPLICATE_USERNAME = 1;

	/**
	* ERROR_RECORD_NOT_SAVED error code.  Saving a new account whose entity record was not stored.
	* 
	* @see        #getLastErrorCode()
	*/
	public static final int ERROR_RECORD_NOT_SAVED = 2;

	private static Logger m_log = Config.getLogger(UserEntity.class);

	private Hashtable m_prefs = null;


	// set to true if any security info has changed and needs to be saved
	protected boolean m_hasSecurityInfoChanged = false;
	
	// set to true if the secrurity info has been loaded from the database 
	protected boolean m_isSecurityInfoLoaded = false;

	/**
	* UserEntity constructor.
	* <p>
	* Initializes all fields.
	*/ 
	public UserEntity() {
		super();
	}  //  UserEntity()
		

	/**
	* UserEntity constructor.
	* <p>
	* Initializes members for existing record..
	* 
	* @param 	pk the primary key of the existing record
	*/ 
	public UserEntity(Long pk) {
			
		super(pk);
	}  //  UserEntity(Long pk)


	/**
	* Get the current date time.
	* 
	* @return     <code>Date</code> current date time
	*/
	protected Date getCurrentDt() {

		return new Date();

	}  //  getCurrentDt()

  
	/**
	* Update the login dates.
	* <p>
	* Set the current date time to the current login date time, set the last login date time to
	* to the old current login date time, and then save these changes.
	* 
	* @exception  Exception                    on error
	*/
	public void updateCurrentLoginDt() throws Exception {

		setLastLoginDt(getCurrentLoginDt());
		setCurrentLoginDt(getCurrentDt());

		Database db = getDatabase();

		if (getLastLoginDt() == null) {
			db.executeUpdate("update security_users set current_login_dt = ? " +
				"where user_key = ?",
				new Object[] { getCurrentLoginDt(), getUserKey() });
		} else {
			db.executeUpdate("update security_users set last_login_dt = ?, current_login_dt = ? " +
				"where user_key = ?",
				new Object[] { getLastLoginDt(), getCurrentLoginDt(), getUserKey() });
		}  // else

		db.close();

	}  //  updateCurrentLoginDt()


  /**
  * Change the password.
  * <p>
  * Change the password and save it to the database.
  * 
  * @param      password new password
  * 
  * @exception  Exception                    on error
  */
  public void changePassword(String password) throws Exception {

    setPassword(password);

    Database db = getDatabase();
    db.executeUpdate("update security_users set password = ? " +
                     "where user_key = ?",
                     new Object[] { getPassword(), getUserKey() });
    db.close();

  }  //  changePassword()


  /**
  * Change the password.
  * <p>
  * Validate the old password, the new password and new password confirmation.  Then set the 
  * password and save it to the database.
  * 
  * @param      oldPassword current password
  * @param      newPassword new password
  * @param      password new password confirmation
  * 
  * @return     <code>boolean</code> true if success, otherwise false on error 
  * 
  * @exception  Exception                    on error
  */
  public boolean changePassword(String oldPassword, String newPassword, String password) 
			throws Exception {

    if (!newPassword.equals(password)) {
			// new password and confirmation don't match
			return false;
    }
    
		if (!hashPassword(oldPassword, getPassword()).equals(getPassword())) {
			// old password is incorrect
			return false;
    }
    
		changePassword(newPassword);
		
		return true;

  }  //  changePassword()


	/**
	* Checks status of security loaded information for the entity. 
	* <p>
	* If security information has not yet been loaded then it will get loaded from
	* the database.
	*
	* @param  property name of the property being accessed
	*/
	public void checkSecurityLoadStatus(String property) throws Exception {

		if (m_isSecurityInfoLoaded) { // this loaded everything so no need to continue
			return;
		}

		if (! m_properties.containsKey(property)) {
			loadSecurityInfo();
		}
	}


	/**
	* Loads all Security Users information for the entity from the database into this entity.
	* 
	* @exception Exception				on error
	*/
	public void loadSecurityInfo() throws Exception {


		if (m_isSecurityInfoLoaded) {
			return;
		}

		ResultSet rs;

		// SQL to get the user data.
		Database db = getDatabase();
		StringBuffer sql = new StringBuffer();

		// form the sql and bindParams
		sql.append("SELECT * FROM security_users WHERE user_key = ?");

		// do the search
		rs = db.executeQuery(sql.toString(), new Object[] { getUserKey() } );
		m_isSecurityInfoLoaded = true;
		try {
			// set the user data to the entity variables
			
			rs.next();
			
			setUserKey( new Long(rs.getLong("user_key")) );
			setUserType(rs.getString("user_type"));
			setUsername(rs.getString("username"));
			setTypeString("Password", rs.getString("password"));
			setLastLoginDt(rs.getTimestamp("last_login_dt"));
			setCurrentLoginDt(rs.getTimestamp("current_login_dt"));
			m_hasSecurityInfoChanged = false;

		} catch (Exception e) {
			m_log.debug("Could not load security info for (" + this.getClass() + "): " + e.toString());
		}

		// done
		db.close();

	}  //  loadSecurityInfo()



	/**
  * Save this object to the database.
  * <p>
  * Automatically create or update a database record based on the the primary key.  If the primary
  * key is null an attempt is made to create a new record.  The record will not be saved if
  * required data is null or invalid.  If saving to the database was successful then the
  * primary key will be set.
  * 
  * @exception  Exception                    on error
  */
  public void save() throws Exception {

    // save user security data
    if (getPK() == null && m_hasSecurityInfoChanged) { // insert the value

			String username = getUsername();
			String userType = getUserType();
			String password = getPassword();
	
			if (username == null) {
	      throw new RuntimeException("No primary key found for (" + this.getClass().getName() +
					") and no username set for saving a new security account");
			}
			if (password == null) {
	      throw new RuntimeException("No primary key found for (" + this.getClass().getName() +
					") and no password set for saving a new security account");
			}
			if (userType == null) {
	      throw new RuntimeException("No primary key found for (" + this.getClass().getName() +
					") and no mode set for saving a new security account");
			}

			m_log.debug("ADDING USER: " + this.getClass().getName());

			Database db = getDatabase();

			// get the new PK for the user
			Long newPK = new Long(db.getSequenceNumber("seq_user_key"));
			setUserKey(newPK);
			
			Hashtable fields = new Hashtable();
			fields.put("user_key", newPK);
			fields.put("username", username);
			fields.put("password", password);
			fields.put("user_type", userType);

			// check if the username is already in use
			int numRecordsAdded = db.insert("security_users", fields);
			if (numRecordsAdded < 1) {
				setLastErrorCode(ERROR_DUPLICATE_USERNAME);
				db.close();
				return;
			} else { // now add the User object info
				numRecordsAdded = super.forceInsert();
				if (numRecordsAdded < 1) {
					// the entity record was not stored, so remove the security user again
					setLastErrorCode(ERROR_RECORD_NOT_SAVED);
					db.executeQuery("delete from security_users where user_key = ?", new Object[] { newPK } );
				}
			}
			

			db.close();
			return;

		} else if (m_isSecurityInfoLoaded && m_hasSecurityInfoChanged ) {
			Database db = getDatabase();
			db.update("security_users", getSecurityHashtableRecord(), "user_key = ?", 
			          new Object[] { getUserKey() });
			db.close();
		}
		
		super.save();
	}


  /** 
  * Get the fields from the UserEntity table hashtabled ready to be used with the Database.insert()
  * method. 
  * 
  * @return 	          <code>Hashtable</code>  hashtable object with field names and their
	*                    values
  * 
  * @exception          Exception 
  */ 
  public Hashtable getSecurityHashtableRecord() throws Exception {

    Hashtable retval = new Hashtable();

		if (m_properties.containsKey("UserKey")) {
			retval.put("user_key", getUserKey());
		}
		if (m_properties.containsKey("Username")) {
			retval.put("username", getUsername());
		}
		if (m_properties.containsKey("Password")) {
			retval.put("password", getPassword());
		}
		if (m_properties.containsKey("UserType")) {
			retval.put("user_type", getUserType());
		}
		if (m_properties.containsKey("LastLoginDt")) {
			retval.put("last_login_dt", checkNullDate(getLastLoginDt()));
		}
		if (m_properties.containsKey("CurrentLoginDt")) {
			retval.put("current_login_dt", checkNullDate(getCurrentLoginDt()));
		}


    return retval;

	}  //  getSecurityHashtableRecord()


///////
// Data methods for this entity type
///////

	/**
	* Get the UserKey.
	* <p>
	* From security_users table, a sequence number generated for each UserEntity record.
	* 
	* @return  <code>Integer</code>  the key, null if UserKey has not been saved.
	*   
	* @exception  Exception
	*/
	public abstract Integer getUserKey() throws Exception;
	

	/**
	* Set the UserKey.
	* <p>
	* From security_users table, a sequence number generated for each UserEntity record.
	* 
	* @param  key <code>Long</code> the key, null if the UserKey has not been saved.
	* 
	*/
	public abstract void setUserKey(Long key);


	/**
	* Get the Username.
	* <p>
	* From security_users table, the name used for login purposes 
	* 
	* @return  <code>String</code>  the username, null if username has not been set.
	* @exception  Exception                    on error
	* 
	*/
	public String getUsername() throws Exception {

		checkSecurityLoadStatus("Username");
		return (String) (m_properties.get("Username"));

	}  //  getUsername()


	/**
	* Set the Username.
	* <p>
	* From security_users table, the name used for login purposes.
	* 
	* @param  username <code>String</code> the username
	* 
	* @see        #getUsername()
	*/
	public void setUsername(String username) {

		m_hasSecurityInfoChanged = true;
		setTypeString("Username", (username != null) ? username.toLowerCase() : username);

	}  //  setUsername()


	/**
	* Get the Password.
	* <p>
	* From security_users table, as its salt and hash (see {@link #hashPassword(String, String)}).
	* 
	* @return  <code>String</code>  the stored password, null if password has not been set.
	* 
	* @exception  Exception                    on error
	* 
	*/
	public String getPassword() throws Exception {

		checkSecurityLoadStatus("Password");
		return getTypeString("Password");

	}  //  getPassword()


	/**
	* Set the Password.
	* <p>
	* Stored in the security_users table as its salt and hash, never as given.
	* 
	* @param  password <code>String</code> the password
	* 
	* @see        #getPassword()
	*/
	public void setPassword(String password) {

		m_hasSecurityInfoChanged = true;
		setTypeString("Password",  (password != null) ? hashPassword(password, null) : password);

	}  //  setPassword()


	/**
	* Hash a password with PBKDF2 and a salt.
	* <p>
	* The salt is taken from a stored value of the form this returns, or drawn anew when stored is
	* null, so a password matches a stored value when hashPassword(password, stored) equals it.
	* 
	* @param  password <code>String</code> the password
	* @param  stored <code>String</code> a stored password, or null for a new salt
	* 
	* @return  <code>String</code>  the salt and the hash, each in Base64, joined by ":"
	*/
	protected static String hashPassword(String password, String stored) {

		byte[] salt = new byte[16];
		if (stored == null) {
			new SecureRandom().nextBytes(salt);
		} else {
			salt = Base64.getDecoder().decode(stored.split(":")[0]);
		}
		try {
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
			return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}

	}  //  hashPassword()


	/**
	* Get the UserType.
	* <p>
	* From security_users table, the particular entity the user record represents, such as
	* person or Organization.
	* 
	* @return  <code>String</code>  the usertype, null if UserType has not been set.
	*   
	* @exception  Exception                    on error
	* 
	*/
	public String getUserType() throws Exception {

		checkSecurityLoadStatus("UserType");
		return getTypeString("UserType");

	}  //  getUserType()


	/**
	* Set the UserType.
	* <p>
	* From security_users table, the particular entity the user record represents, such as
	* person or Organization.
	* 
	* @param  usertype <code>String</code> the usertype.
	* 
	* @see        #getUserType()
	*/
	public void setUserType(String usertype) {
	
		m_hasSecurityInfoChanged = true;
		setTypeString("UserType", usertype);

	}  //  setUserType()



	/**
	* Get the LastLoginDt.
	* <p>
	* From security_users table, the date the user last logged into the site.
	* 
	* @return  <code>Date</code>  the last login date, null if LastLoginDt has not been set.
	*   
	* @exception  Exception                    on error
	* 
	*/
	public Date getLastLoginDt() throws Exception {

		checkSecurityLoadStatus("LastLoginDt");
		return getTypeDate("LastLoginDt");

	}  //  getLastLoginDt()


	/**
	* Set the LastLoginDt.
	* <p>
	* From security_users table, the date the user last logged into the site.
	* 
	* @param  lastLoginDt <code>Date</code>.
	* 
	* @see        #getLastLoginDt()
	*/
	public void setLastLoginDt(Date lastLoginDt) {

		m_hasSecurityInfoChanged = true;
		setTypeDate("LastLoginDt", lastLoginDt);

	}  //  setLastLoginDt()


	/**
	* Get the CurrentLoginDt.
	* <p>
	* From security_users table, the date the user is currently logged into the site.
	* 
	* @return  <code>Date</code>  the current login date, null if CurrentLoginDt has not been set.
	*   
	* @exception  Exception                    on error
	* 
	*/
	public Date getCurrentLoginDt() throws Exception {

		checkSecurityLoadStatus("CurrentLoginDt");
		return getTypeDate("CurrentLoginDt");

	}  //  getCurrentLoginDt()


	/**
	* Set the CurrentLoginDt.
	* <p>
	* From security_users table, the date the user currently logged into the site.
	* 
	* @param  currentLoginDt <code>Date</code>.
	* 
	* @see        #getCurrentLoginDt()
	*/
	public void setCurrentLoginDt(Date currentLoginDt) {

		m_hasSecurityInfoChanged = true;
		setTypeDate("CurrentLoginDt", currentLoginDt);

	}  //  setCurrentLoginDt()


}
