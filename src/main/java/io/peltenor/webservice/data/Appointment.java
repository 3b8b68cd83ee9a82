/*
 * An appointment record that links a subject, study, visit and assigned users, with start and end
 * times, status and keys, built from JSON by createFromJson. Besides accessors, it checks whether
 * a user is assigned, lists assigned user names, and tells whether the visit has been processed.
 * isDifferent compares two appointments field by field. The boolean flags are stored as Boolean
 * but read through primitive getters, so a flag that was never set throws a NullPointerException
 * when read.
 */
package io.peltenor.webservice.data;

import com.valdatra.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Appointment extends BaseDataObject implements IHasStartDate
{
	/**
	 * Joins assigned user names into one string, so isDifferent can compare the two lists as
	 * strings.
	 */
	public static final  String S_NAME_DELIMITER = "; ";

	protected CrioSubject	 subject;
	protected CrioStudy	     study;
	protected Visit		     visit;

	protected Long			 subjectVisitAppointmentKey;
	protected Long			 userAppointmentKey;

	protected Date			 start;
	protected Date			 end;
	protected String		 name;
	protected Integer		 allDay;
	protected Integer		 status;
	protected String		 notes;
	protected Long			 m_siteKey;
	protected Date			 subjectBinderLastUpdated;

	protected Boolean		 isTypeScreeningBlockVisit;
	protected Boolean		 isTypeTreatmentBlockVisit;
    protected Boolean        isTypeTreatmentGroupVisit;
	protected Boolean		 isTreatmentGroupDayOneAppointment;

	/**
	 * The loops over assigned users iterate this list directly, so it must be non-null before they
	 * run.
	 */
	public List<CrioUser>	 assignedUsers;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------
	
	public static Appointment createFromJson(String json)
	{
        // Deserialises the JSON with the Gson instance from gson() into a new Appointment.
        return gson().fromJson(json, Appointment.class);
	}

	public Appointment()
	{
	}
	
	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------
	
	public CrioSubject getSubject()
    {
        return subject;
    }

    public void setSubject(CrioSubject subject)
    {
        this.subject = subject;
    }

    public Date getSubjectBinderLastUpdated()
    {
        return subjectBinderLastUpdated;
    }

    public void setSubjectBinderLastUpdated(Date subjectBinderLastUpdated)
    {
        this.subjectBinderLastUpdated = subjectBinderLastUpdated;
    }

    public CrioStudy getStudy()
    {
        return study;
    }

    public void setStudy(CrioStudy study)
    {
        this.study = study;
    }

	public Visit getVisit()
	{
		return visit;
	}

	public void setVisit(Visit visit)
	{
		this.visit = visit;
	}

    @Override
    public Date getStart()
    {
        return start;
    }

    public void setStart(Date start)
    {
        this.start = start;
    }

    public Date getEnd()
    {
        return end;
    }

    public void setEnd(Date end)
    {
        this.end = end;
    }

    public Integer getAllDay()
    {
        return allDay;
    }

	public void setAllDay(Integer allDay)
    {
        this.allDay = allDay;
    }

	public Integer getStatus()
    {
        return status;
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

	public Long getSiteKey()
	{
		return m_siteKey;
	}

	public void setSiteKey(Long siteKey)
	{
		this.m_siteKey = siteKey;
	}

    public Long getUserAppointmentKey()
    {
        return userAppointmentKey;
    }

    public void setUserAppointmentKey(Long userAppointmentKey)
    {
        this.userAppointmentKey = userAppointmentKey;
    }

    public Long getSubjectVisitAppointmentKey()
    {
        return subjectVisitAppointmentKey;
    }

    public void setSubjectVisitAppointmentKey(Long subjectVisitAppointmentKey)
    {
        this.subjectVisitAppointmentKey = subjectVisitAppointmentKey;
    }

    public List<CrioUser> getAssignedUsers()
    {
		return assignedUsers;
	}

	public void setAssignedUsers(List<CrioUser> assignedUsers)
    {
        this.assignedUsers = assignedUsers;
    }

    /**
     * Unboxes the Boolean field, so it throws if the JSON did not set the flag.
     */
    public boolean getIsTypeScreeningBlockVisit()
    {
        return isTypeScreeningBlockVisit;
    }

    public void setIsTypeScreeningBlockVisit(boolean isTypeScreeningBlockVisit)
    {
        this.isTypeScreeningBlockVisit = isTypeScreeningBlockVisit;
    }

    public boolean getIsTypeTreatmentBlockVisit()
    {
        return isTypeTreatmentBlockVisit;
    }

    public void setIsTypeTreatmentBlockVisit(boolean isTypeTreatmentBlockVisit)
    {
        this.isTypeTreatmentBlockVisit = isTypeTreatmentBlockVisit;
    }

    public boolean getIsTypeBlockVisit()
    {
        // Uses a short-circuit OR: when the screening flag is true, the treatment flag is never
        // read.
        return getIsTypeScreeningBlockVisit() || getIsTypeTreatmentBlockVisit();
    }

    public boolean getIsTypeTreatmentGroupVisit()
    {
        return isTypeTreatmentGroupVisit;
    }

    public void setIsTypeTreatmentGroupVisit(boolean isTypeTreatmentGroupVisit)
    {
        this.isTypeTreatmentGroupVisit = isTypeTreatmentGroupVisit;
    }

    public boolean getIsTreatmentGroupDayOneAppointment()
    {
        return isTreatmentGroupDayOneAppointment;
    }

    public void setIsTreatmentGroupDayOneAppointment(boolean isTreatmentGroupDayOneAppointment)
    {
        this.isTreatmentGroupDayOneAppointment = isTreatmentGroupDayOneAppointment;
    }

    // ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public boolean isUserAssigned(Long userKey)
	{
		for (CrioUser user : getAssignedUsers())
		{
			// Keys are compared with equals, so Long values match by value; a user whose key is
			// null throws here.
			if (user.getUserKey().equals(userKey)) return true;
		}

		return false;
	}

    public int getTotalAssignedUsers() throws Exception
    {
		// Throws NullPointerException when assignedUsers is null; nothing else in the body throws.
		return getAssignedUsers().size();
    }

	public List<String> getAssignedUserNames()
    {
		List<String> names = new ArrayList<String>();

		// Each name is "first last"; a null part appears as the text "null" through string
		// concatenation.
		for (CrioUser user : getAssignedUsers())
			names.add(user.getFirstName() + " " + user.getLastName());

		return names;
	}
    
	/**
	 * Ignore Time during comparison
	 */
    public Date getStartDateWithoutTime()
    {
        return Util.getDateDaysAgo(getStart(), 0);
    }

    public boolean isDifferent(Appointment other)
    {
    	try
    	{
	    	// The checks run in order: subject key, status, visit key, start, assigned names, then
	    	// binder timestamp. The first mismatch returns true, so a different status returns
	    	// before the visits are compared.
	    	if (!getSubject().getSubjectKey().equals(other.getSubject().getSubjectKey())) return true;
	    	if (!getStatus().equals(other.getStatus()))                              	  return true;
	    	if (!getVisit().getStudyVisitKey().equals(other.getVisit().getStudyVisitKey())) return true;
	    	if (!getStart().equals(other.getStart()))     								  return true;

            // Names are joined in list order, so the same users in another order, [A, B] against
            // [B, A], count as different.
            if (!Util.join(S_NAME_DELIMITER, getAssignedUserNames()).equals(Util.join(S_NAME_DELIMITER, other.getAssignedUserNames())))
	    		return true;
            
            // Decides the result only when every earlier field matched.
            return !getSubjectBinderLastUpdated().equals(other.getSubjectBinderLastUpdated());
        }
        catch (Exception e)
        {
        	// Any exception, such as a null subject, visit, status, start or binder timestamp on
        	// this appointment, is treated as a difference.
        	System.out.println("Appointment.isDifferent Error: " + Util.getStackTrace(e));
            return true;
        }
	}

	public boolean hasBeenProcessed()
	{
		// A null visit throws here, because this method catches nothing.
		Visit visit = getVisit();

		// A null status is checked first, so the status predicates below run only when a status is
		// present.
		if (visit.getStatus() == null)                     return false;
		if (visit.getIsStatusCompleted())                  return true;
		if (visit.getIsStatusPartiallyCompleted())         return true;
		if (visit.getIsStatusCancelled())                  return true;
		if (visit.getIsStatusCompletedOutside())           return true;

		// Any status other than completed, partially completed, cancelled or completed outside
		// counts as not processed.
		return false;
	}
}
