package io.peltenor.webservice.data;

/**
 * A user of the web service, as returned by login and listed as assigned to appointments.
 */
public class CrioUser extends BaseDataObject
{
	protected Long		userKey;
	protected String	username;
	protected String	firstName;
	protected String	lastName;
	protected String	photoMediumUrl;
	protected boolean	isSandboxUser;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public static CrioUser createFromJson(String json)
	{
		return gson().fromJson(json, CrioUser.class);
	}

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public Long getUserKey()
	{
		return userKey;
	}

	public String getUsername()
	{
		return username;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getPhotoMediumUrl()
	{
		return photoMediumUrl;
	}

	public void setPhotoMediumUrl(String photoMediumUrl)
	{
		this.photoMediumUrl = photoMediumUrl;
	}

	/**
	 * A sandbox user works on demo data only: no photo download and no binder downloads.
	 */
	public boolean isSandboxUser()
	{
		return isSandboxUser;
	}
}
