/*
 * Holds a site's name and its organization's name; the shared Gson fills both fields from the
 * server's JSON, and the class offers getters only.
 */
package io.peltenor.webservice.data;

/**
 * A research site, shown as "organization - site name".
 */
public class CrioSite extends BaseDataObject
{
	protected String	name;
	protected String	organizationName;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public String getName()
	{
		return name;
	}

	public String getOrganizationName()
	{
		return organizationName;
	}
}
