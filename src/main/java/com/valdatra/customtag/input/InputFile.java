/*
 * Renders a file field and, on a multipart submit, records the name the upload was stored under as
 * the new value.
 */
package com.valdatra.customtag.input;

import com.oreilly.servlet.MultipartRequest;
import com.valdatra.util.Util;

public class InputFile extends InputObject
{
	public InputFile()
	{
	}


    public String display()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<input type=\"file\" name=\"");
		sb.append(getInputName()).append("\"");
		sb.append("/>");

		return sb.toString();
	}


	/**
	 * Only the multipart variant is overridden. A blank file name is turned into null before it is
	 * stored, and on a required input it adds the required error.
	 */
	public void setFromRequest(MultipartRequest mrequest)
	{
		m_Errors.clear();

		String filename = mrequest.getFilesystemName(getInputName());

		if (Util.isBlankOrNull(filename))
		{
			filename = null;
		}

        setNewValue(filename);

        if (getIsRequired() && Util.isBlankOrNull(filename))
		{
			m_Errors.add(getErrorMessageRequired());
		}

	}
}
