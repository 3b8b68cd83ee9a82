/*
 * Holds one progress note as a plain data object: its server key, the author's user key, a status
 * code, the note text and the date it was entered, each with a getter and a setter.
 * getIsStatusDraft is the only derived value and reads the status through its getter.
 */
package io.peltenor.webservice.data;

import java.util.Date;

/**
 * A progress note on a visit or a procedure. A note without a key is not stored on the server yet.
 */
public class ProgressNote extends BaseDataObject
{
	/**
	 * Status codes: 0 marks a draft and 1 a published note; any other value, null included, is
	 * neither to getIsStatusDraft.
	 */
	public static final Integer S_STATUS_DRAFT = Integer.valueOf(0);
	public static final Integer S_STATUS_PUBLISHED = Integer.valueOf(1);

	protected Long		subjectVisitProgressNoteKey;
	protected Long		userKey;
	protected Integer	status;
	protected String	note;
	protected Date		dateEntered;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public boolean getIsStatusDraft()
	{
		// The constant is the receiver of equals, so a null status gives false instead of
		// throwing.
		return S_STATUS_DRAFT.equals(getStatus());
	}

	public Long getSubjectVisitProgressNoteKey()
	{
		return subjectVisitProgressNoteKey;
	}

	public void setSubjectVisitProgressNoteKey(Long subjectVisitProgressNoteKey)
	{
		this.subjectVisitProgressNoteKey = subjectVisitProgressNoteKey;
	}

	public Long getUserKey()
	{
		return userKey;
	}

	public void setUserKey(Long userKey)
	{
		this.userKey = userKey;
	}

	public Integer getStatus()
	{
		return status;
	}

	public void setStatus(Integer status)
	{
		this.status = status;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public Date getDateEntered()
	{
		return dateEntered;
	}

	public void setDateEntered(Date dateEntered)
	{
		this.dateEntered = dateEntered;
	}
}
