package io.peltenor.webservice.data;

/**
 * The app versions the server expects; an app older than its version must be updated.
 */
public class AppVersion extends BaseDataObject
{
	protected String	currentAppVersionAndroid;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public String getCurrentAppVersionAndroid()
	{
		return currentAppVersionAndroid;
	}
}
