/*
 * A study record with study and site keys, status text, protocol number, sponsor, a subject-login
 * flag and its study users. getUserRole finds one user's role in that list. It falls back to the
 * read-only role defined in SubjectBinder when the user has no role there.
 */
package io.peltenor.webservice.data;

import java.util.List;

public class CrioStudy extends BaseDataObject
{
	protected Long 	 	studyKey;
	protected Long		siteKey;
	protected String 	statusAsString;
	protected String	protocolNumber;
	protected String	sponsorName;
	protected Integer   hasSubjectLogin;

    protected List<CrioStudyUser> studyUsers;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public Long getSiteKey()
    {
        return siteKey;
    }

    public void setSiteKey(Long siteKey)
    {
        this.siteKey = siteKey;
    }

    public Long getStudyKey()
	{
		return studyKey;
	}

	public void setStudyKey(Long studyKey)
	{
		this.studyKey = studyKey;
	}

	public String getStatusAsString()
    {
        return statusAsString;
    }

    public void setStatusAsString(String statusAsString)
    {
        this.statusAsString = statusAsString;
    }

	public String getProtocolNumber()
	{
		return protocolNumber;
	}

	public void setProtocolNumber(String protocolNumber)
	{
		this.protocolNumber = protocolNumber;
	}

	public String getSponsorName()
	{
		return sponsorName;
	}

	public void setSponsorName(String sponsorName)
	{
		this.sponsorName = sponsorName;
	}

	public Integer getHasSubjectLogin()
	{
		return hasSubjectLogin;
	}

	public void setHasSubjectLogin(Integer hasSubjectLogin)
	{
		this.hasSubjectLogin = hasSubjectLogin;
	}

    /**
     * These accessors are named getCrioStudyUsers and setCrioStudyUsers, while the field is
     * studyUsers.
     */
    public List<CrioStudyUser> getCrioStudyUsers()
    {
        return studyUsers;
    }

    public void setCrioStudyUsers(List<CrioStudyUser> studyUsers)
    {
        this.studyUsers = studyUsers;
    }

	/**
	 * @param userKey
	 * @return READ_ONLY role if not found
	 */
	public Integer getUserRole(Long userKey)
	{
		// Iterates studyUsers directly, so the list must be set. With duplicate entries for a key,
		// the first one that has a role wins.
		for (CrioStudyUser user : studyUsers)
		{
			// A null role is skipped even if the key matches: user 7 with a null role falls
			// through to S_ROLE_READ_ONLY. An entry with a null key is also never compared,
			// because this check comes first.
			if (user.getRole() == null) continue;

			if (user.getUserKey().equals(userKey)) return user.getRole();
		}

		return SubjectBinder.S_ROLE_READ_ONLY;
	}
}
