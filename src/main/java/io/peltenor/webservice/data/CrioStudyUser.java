/*
 * Holds one study user as the server sends it: key, role code and name, filled by the shared Gson
 * and read through getters only.
 */
package io.peltenor.webservice.data;

/**
 * A user's role in a study (SubjectBinder.S_ROLE_INVESTIGATOR, S_ROLE_COORDINATOR or
 * S_ROLE_READ_ONLY).
 */
public class CrioStudyUser extends BaseDataObject
{
	protected Long		userKey;
	/**
	 * Boxed, so it stays null when the JSON leaves it out.
	 */
	protected Integer	role;
	protected String	firstName;
	protected String	lastName;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public Long getUserKey()
	{
		return userKey;
	}

	public Integer getRole()
	{
		return role;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}
}
