/*
 * A study subject record whose status is an integer code, with a change history limited to one
 * step. changeStatus records who changed the status and why, and saves the status from before the
 * first change as originalStatus. hasStatusChange compares the current status with that saved
 * value. The status predicates and getStatusAsString all test getStatus() against the code
 * constants.
 */
package io.peltenor.webservice.data;

public class CrioSubject extends BaseDataObject
{
	/**
	 * Codes are compared with equals. new Integer gives distinct objects, so comparing them with
	 * == would fail even for equal values.
	 */
	public static final Integer S_STATUS_SCHEDULED_V1 = new Integer(4);

	public static final Integer S_STATUS_SCREENING = new Integer(10);
	public static final Integer S_STATUS_ENROLLED = new Integer(11);
	public static final Integer S_STATUS_SCREEN_FAIL = new Integer(12);
	public static final Integer S_STATUS_DISCONTINUED = new Integer(13);
	public static final Integer S_STATUS_COMPLETED = new Integer(20);

	protected Long 		    subjectKey;
	protected Long 		    studyKey;
	protected Integer 	    status;
	protected Integer		originalStatus;
	protected Long			statusChangeUserKey;
	protected String		statusChangeReasonDetails;
	protected String		patientId;
	protected String		patientName;
	protected String		mobilePhone;
	protected String		workPhone;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public String getStatusAsString()
	{
		// Only codes 10, 11, 12, 13 and 20 have labels; 4, null and any other code return null.
		if (S_STATUS_SCREENING.equals(getStatus()))
		{
			return "Screening";
		}
		else if (S_STATUS_ENROLLED.equals(getStatus()))
		{
			return "Enrolled";
		}
		else if (S_STATUS_SCREEN_FAIL.equals(getStatus()))
		{
			return "Screen Fail";
		}
		else if (S_STATUS_DISCONTINUED.equals(getStatus()))
		{
			return "Discontinued";
		}
		else if (S_STATUS_COMPLETED.equals(getStatus()))
		{
			return "Completed";
		}

		return null;
	}

	public boolean getIsStatusScheduledV1()
	{
		// The constant is the receiver of equals, so a null status gives false instead of
		// throwing.
		return S_STATUS_SCHEDULED_V1.equals(getStatus());
	}

	public boolean getIsStatusScreening()
	{
		return S_STATUS_SCREENING.equals(getStatus());
	}

	public boolean getIsStatusEnrolled()
	{
		return S_STATUS_ENROLLED.equals(getStatus());
	}

	public boolean getIsStatusCompleted()
	{
		return S_STATUS_COMPLETED.equals(getStatus());
	}

	public boolean getIsStatusDiscontinued()
	{
		return S_STATUS_DISCONTINUED.equals(getStatus());
	}

	public boolean getIsStatusScreenFail()
	{
		return S_STATUS_SCREEN_FAIL.equals(getStatus());
	}

	public Long getSubjectKey()
	{
		return subjectKey;
	}

	public void setSubjectKey(Long subjectKey)
	{
		this.subjectKey = subjectKey;
	}

    public Long getStudyKey()
	{
		return studyKey;
	}

	public void setStudyKey(Long studyKey)
	{
		this.studyKey = studyKey;
	}

    public Integer getStatus()
	{
		return status;
	}

	public void setStatus(Integer status)
	{
		this.status = status;
	}

	/**
	 * @return true if status has been changed from its original state
	 */
	public boolean hasStatusChange()
	{
		// A null original means no change has been recorded since the object was built.
		if (getOriginalStatus() == null) return false;

		// For example, from 10 to 11 and back to 10, originalStatus stays 10, so this returns
		// false. The user key and reason still hold the last change.
		return !getOriginalStatus().equals(getStatus());
	}

	public void changeStatus(Long userKey, Integer status, String reason)
	{
		// The same status returns here, leaving user and reason untouched. A null status argument
		// throws, and reason must be non-null because it is trimmed below.
		if (status.equals(this.status)) return;

		setStatusChangeUserKey(userKey);
		setStatusChangeReasonDetails(reason.trim());

		// Save our original status (on first change)
		if (getOriginalStatus() == null)
			setOriginalStatus(getStatus());

		// If the status was null at the first change, originalStatus stays null. The next change
		// then saves the status in effect at that time as the original.
		setStatus(status);
	}

	public Integer getOriginalStatus()
	{
		return originalStatus;
	}

	public void setOriginalStatus(Integer originalStatus)
	{
		this.originalStatus = originalStatus;
	}

	public Long getStatusChangeUserKey()
	{
		return statusChangeUserKey;
	}

	public void setStatusChangeUserKey(Long statusChangeUserKey)
	{
		this.statusChangeUserKey = statusChangeUserKey;
	}

	public String getStatusChangeReasonDetails()
	{
		return statusChangeReasonDetails;
	}

	public void setStatusChangeReasonDetails(String statusChangeReasonDetails)
	{
		this.statusChangeReasonDetails = statusChangeReasonDetails;
	}

	public String getPatientId()
	{
		return patientId;
	}

	public void setPatientId(String patientId)
	{
		this.patientId = patientId;
	}

	public String getPatientName()
    {
        return patientName;
    }

    public void setPatientName(String patientName)
    {
        this.patientName = patientName;
    }

    public String getMobilePhone()
    {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone)
    {
        this.mobilePhone = mobilePhone;
    }

    public String getWorkPhone()
    {
        return workPhone;
    }

    public void setWorkPhone(String workPhone)
    {
        this.workPhone = workPhone;
    }
}
