package io.peltenor.webservice.data;

import java.util.Date;

/**
 * A version of an informed consent document that the subject has yet to sign.
 */
public class InformedConsentDocument extends BaseDataObject
{
	protected String	version;
	protected Date		versionDate;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public String getVersion()
	{
		return version;
	}

	public Date getVersionDate()
	{
		return versionDate;
	}
}
