package io.peltenor.webservice.data;

/**
 * Answer to a login: the user and the security token that every later call carries.
 */
public class LoginResponse extends BaseDataObject
{
	protected CrioUser	user;
	protected String	securityToken;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public LoginResponse()
	{
	}

	public LoginResponse(CrioUser user, String securityToken)
	{
		this.user = user;
		this.securityToken = securityToken;
	}

	public CrioUser getUser()
	{
		return user;
	}

	public String getSecurityToken()
	{
		return securityToken;
	}
}
