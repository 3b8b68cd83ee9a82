/*
 * Holds one subject's visit (status, type, appointment, procedures, progress notes and
 * cancellation details) and derives answers from it: which status or type it has, whether it falls
 * today or in the past, which procedure comes next and when it took place. Status moves only
 * through markInProgress, markCompleted and pauseVisit, and each of them also sets the hasChanges
 * flag. The visit's dates come from the attached Appointment, so clearing it in
 * optimizeForClientTransfer changes what getStart, getIsScheduledForToday and markInProgress
 * report afterwards.
 */
package io.peltenor.webservice.data;

import com.valdatra.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Visit extends BaseDataObject {
	
	/**
	 * Each constant is a distinct boxed Integer, so status, type and cancel values must be
	 * compared with equals, as the getIsStatus and getIsType methods do, and never with ==.
	 */
	public static final Integer S_STATUS_UNSCHEDULED = new Integer(0);
	public static final Integer S_STATUS_SCHEDULED = new Integer(1);
	public static final Integer S_STATUS_IN_PROGRESS = new Integer(11);
	public static final Integer S_STATUS_PAUSED = new Integer(12);
	public static final Integer S_STATUS_CANCELLED = new Integer(20);
	public static final Integer S_STATUS_PARTIALLY_COMPLETED = new Integer(21);
	public static final Integer S_STATUS_COMPLETED = new Integer(22);
	public static final Integer S_STATUS_COMPLETED_OUTSIDE = new Integer(23);
	
	/**
	 * The cancellation-reason codes and the cancel-type codes below do not agree: patient
	 * cancelled is 2 here and 3 there, and site cancelled is the reverse, so a value from one set
	 * must not be read against the other.
	 */
	public static final Integer S_CANCELLATION_REASON_NO_SHOW = new Integer(1);
	public static final Integer S_CANCELLATION_REASON_PATIENT_CANCELLED = new Integer(2);
	public static final Integer S_CANCELLATION_REASON_SITE_CANCELLED = new Integer(3);
	
	public static final Integer S_TYPE_SCREENING = new Integer(0);
	public static final Integer S_TYPE_TREATMENT = new Integer(1);
	public static final Integer S_TYPE_POST_TREATMENT = new Integer(2);
	public static final Integer S_TYPE_AD_HOC = new Integer(3);
	public static final Integer S_TYPE_SCREENING_BLOCK_VISIT = new Integer(4);
	public static final Integer S_TYPE_TREATMENT_BLOCK_VISIT = new Integer(5);
	public static final Integer S_TYPE_TREATMENT_GROUP_VISIT = new Integer(6);
	
	public static final Integer S_CANCEL_TYPE_NO_SHOW = new Integer(1);
	public static final Integer S_CANCEL_TYPE_SITE_CANCELLED = new Integer(2);
	public static final Integer S_CANCEL_TYPE_PATIENT_CANCELLED = new Integer(3);

	/**
	 * Built lazily by visitStatuses and shared by every caller of that method.
	 */
	static protected List<Integer> m_statuses;

	protected String name;
	protected List<PatientStipend> patientStipends;
	protected String visitNumber;
	protected Long studyVisitKey;
	protected Long studyKey;
	protected Long subjectKey;
	protected Long subjectVisitKey;
	protected Long userKey;
	protected String userFirstName;
	protected String userLastName;
	protected Integer status;
	protected Appointment appointment;
	protected Integer visitOrder;
	protected List<Procedure> procedures;
	protected List<ProgressNote> progressNotes;
	protected Integer type;
	protected Integer isAnchorVisit;
	protected String daysOvernightDisplay;
	protected Date cancelDate;
	protected Integer cancelType;
	protected String cancelReason;
	protected Integer blockDayNumber;
	protected Integer blockVisitCount;
	protected Integer openedToSubject;
	protected Boolean isSubjectLoginAllowed;
	protected Date dataLockDate;
	protected Date dateCompleted;
	protected Date dateStarted;
	protected List<Date> completedAppointmentDates;
	protected Integer subjectStatusUponCompletion;

	/**
	 * Read by markInProgress to decide whether a partially completed visit may be reopened today.
	 */
	private boolean hasFollowupVisitScheduled;
	/**
	 * Set to true by markInProgress, markCompleted and pauseVisit; nothing here derives it from
	 * the procedures.
	 */
	protected Boolean hasChanges;
	
	/**
	 * Only changed through its accessor; no status method here sets it.
	 */
	protected Boolean hasStatusChange;

	public Visit() {
		hasFollowupVisitScheduled = false;
		hasChanges = false;
		hasStatusChange = false;
	}
	
	public boolean getIsStatusCancelled() {
		return S_STATUS_CANCELLED.equals(getStatus()) ? true : false;
	}
	
	public boolean getIsStatusUnscheduled() {
		return S_STATUS_UNSCHEDULED.equals(getStatus()) ? true : false;
	}
	
	public boolean getIsStatusScheduled() {
		return S_STATUS_SCHEDULED.equals(getStatus()) ? true : false;
	}
	
	public boolean getIsStatusInProgress() {
		return S_STATUS_IN_PROGRESS.equals(getStatus()) ? true : false;
	}
	
	public boolean getIsStatusPaused() {
		return S_STATUS_PAUSED.equals(getStatus()) ? true : false;
	}
	
	public boolean getIsStatusPartiallyCompleted() {
		return S_STATUS_PARTIALLY_COMPLETED.equals(getStatus()) ? true : false;
	}
	
	public boolean getIsStatusCompleted() {
		return S_STATUS_COMPLETED.equals(getStatus()) ? true : false;
	}
	
	public boolean getIsStatusCompletedOutside() {
		return S_STATUS_COMPLETED_OUTSIDE.equals(getStatus()) ? true : false;		
	}
	
	public boolean getIsTypeScreening() {
		return S_TYPE_SCREENING.equals(getType()) ? true : false;
	}
	
	public boolean getIsTypeTreatment() {
		return S_TYPE_TREATMENT.equals(getType()) ? true : false;
	}
	
	public boolean getIsTypePostTreatment() {
		return S_TYPE_POST_TREATMENT.equals(getType()) ? true : false;
	}
	
	public boolean getIsTypeAdHoc() {
		return S_TYPE_AD_HOC.equals(getType()) ? true : false;
	}
	
	public boolean getIsTypeScreeningBlockVisit() {
		return S_TYPE_SCREENING_BLOCK_VISIT.equals(getType()) ? true : false;
	}
	
	public boolean getIsTypeTreatmentBlockVisit() {
		return S_TYPE_TREATMENT_BLOCK_VISIT.equals(getType()) ? true : false;
	}
	
	/**
	 * True for either kind of block visit; a treatment group visit is not counted.
	 */
	public boolean getIsTypeBlockVisit() {
		return (getIsTypeScreeningBlockVisit() || getIsTypeTreatmentBlockVisit()) ? true : false;
	}
	
	public boolean getIsTypeTreatmentGroupVisit() {
		return S_TYPE_TREATMENT_GROUP_VISIT.equals(getType()) ? true : false;
	}
	
	/**
	 * Compares the name against "Visit " plus the visit number, ignoring case. With visit number
	 * "3", the name "visit 3" gives false and "Baseline" gives true. A null name also gives true,
	 * because equalsIgnoreCase(null) is false.
	 */
	public boolean getIsVisitNameDifferent() {
		String visitName = "Visit " + getVisitNumber();
		
		return visitName.equalsIgnoreCase(getName()) ? false : true;
	}
	
	/**
	 * Synchronized, so that concurrent first calls build the list only once. The same list
	 * instance is returned every time, so a caller that adds to or removes from it changes what
	 * all later callers receive.
	 */
	static synchronized public List<Integer> visitStatuses() {
		if (m_statuses != null) {
			return m_statuses;
		}
		
		m_statuses = new ArrayList<Integer>();
		
		m_statuses.add(S_STATUS_UNSCHEDULED);
		m_statuses.add(S_STATUS_SCHEDULED);
		m_statuses.add(S_STATUS_IN_PROGRESS);
		m_statuses.add(S_STATUS_PAUSED);
		m_statuses.add(S_STATUS_CANCELLED);
		m_statuses.add(S_STATUS_PARTIALLY_COMPLETED);
		m_statuses.add(S_STATUS_COMPLETED);
		m_statuses.add(S_STATUS_COMPLETED_OUTSIDE);
		
		return m_statuses;
	}
	
	/**
	 * Unlike visitStatuses, this builds a new list on each call, so callers may change it freely.
	 */
	static public List<Integer> schedulingStatuses() {
		List<Integer> retVal = new ArrayList<Integer>();
		
		retVal.add(S_STATUS_UNSCHEDULED);
		retVal.add(S_STATUS_SCHEDULED);
		retVal.add(S_STATUS_CANCELLED);
		
		return retVal;
	}
	
	/**
	 * Returns null when no appointment is attached, for example after optimizeForClientTransfer
	 * has cleared it on a visit that is not ad hoc.
	 */
	public Date getStart() {
		if (getAppointment() == null) {
			return null;
		}
		
		return getAppointment().getStart();
	}
	
	public Date getEnd() {
		if (getAppointment() == null) {
			return null;
		}
		
		return getAppointment().getEnd();
	}

	public Long getUserAppointmentKey() {
		if (getAppointment() == null) {
			return null;
		}
		
		return getAppointment().getUserAppointmentKey();
	}
	
	public boolean getHasFollowupVisitScheduled() {
		return hasFollowupVisitScheduled;
	}

	public void setHasFollowupVisitScheduled(boolean hasFollowupVisitScheduled) {
		this.hasFollowupVisitScheduled = hasFollowupVisitScheduled;
	}
	
	/**
	 * The visit counts as today when its start is at or after getDateDaysAgo(0) and strictly
	 * before getDateDaysAgo(-1), so a start equal to the upper bound falls outside. A visit
	 * without a start is never today.
	 */
	public boolean getIsScheduledForToday() {
		Date visitDate = getStart();
		
		if (visitDate == null) {
			return false;
		}
		
		if ((visitDate.compareTo(Util.getDateDaysAgo(0)) >= 0) && visitDate.before(Util.getDateDaysAgo(-1))) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only a start strictly before getDateDaysAgo(0) counts as past; a visit without a start is
	 * not past.
	 */
	public boolean getIsPast() {
		Date visitDate = getStart();
		
		if (visitDate == null) {
			return false;
		}
		
		if (visitDate.before(Util.getDateDaysAgo(0))) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Replaces the procedure list with a new list that keeps procedures reporting changes and
	 * procedures that have no subjectVisitProcedureKey. Any other procedure is dropped, along with
	 * anything unsaved in it.
	 */
	public void removeProceduresWithNoChanges() {
		List<Procedure> procedures = new ArrayList<Procedure>();
		
		for (Procedure procedure : getProcedures()) {
			if (procedure.hasChanges() || procedure.getSubjectVisitProcedureKey() == null) {
				procedures.add(procedure);
			}
		}
		
		setProcedures(procedures);
	}
	
	/**
	 * Removes data before transfer: the appointment (kept only for ad hoc visits), the user's
	 * names and the progress notes, then lets each procedure trim itself. Do status checks first,
	 * because without the appointment getStart returns null and the date-based checks give false.
	 */
	public void optimizeForClientTransfer() {
		
		if (!getIsTypeAdHoc()) {
			setAppointment(null);
		}
		
		setUserFirstName(null);
		setUserLastName(null);
		
		setProgressNotes(null);
		
		for (Procedure p : getProcedures()) {
			p.optimizeForClientTransfer();
		}
	}

	public Appointment getAppointment() {
		return appointment;
	}

	public void setAppointment(Appointment appointment) {
		this.appointment = appointment;
	}

	public Long getStudyKey() {
		return studyKey;
	}

	public void setStudyKey(Long studyKey) {
		this.studyKey = studyKey;
	}

	public Long getSubjectKey() {
		return subjectKey;
	}

	public void setSubjectKey(Long subjectKey) {
		this.subjectKey = subjectKey;
	}

	public Long getSubjectVisitKey() {
		return subjectVisitKey;
	}

	public void setSubjectVisitKey(Long subjectVisitKey) {
		this.subjectVisitKey = subjectVisitKey;
	}

	public Long getUserKey() {
		return userKey;
	}

	public void setUserKey(Long userKey) {
		this.userKey = userKey;
	}

	public String getUserFirstName() {
		return userFirstName;
	}

	public void setUserFirstName(String userFirstName) {
		this.userFirstName = userFirstName;
	}

	public String getUserLastName() {
		return userLastName;
	}

	public void setUserLastName(String userLastName) {
		this.userLastName = userLastName;
	}

	public String getUserFullName() {
		return getUserFirstName() + " " + getUserLastName();
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Long getStudyVisitKey() {
		return studyVisitKey;
	}

	public void setStudyVisitKey(Long studyVisitKey) {
		this.studyVisitKey = studyVisitKey;
	}

	public Date getDateCompleted() {
		return dateCompleted;
	}

	public void setDateCompleted(Date dateCompleted) {
		this.dateCompleted = dateCompleted;
	}

	public Date getDateStarted() {
		return dateStarted;
	}	
	
	public void setDateStarted(Date dateStarted) {
		this.dateStarted = dateStarted;
	}

	public List<Date> getCompletedAppointmentDates() {
		return completedAppointmentDates;
	}

	public void setCompletedAppointmentDates(List<Date> completed) {
		this.completedAppointmentDates = completed;
	}
	

	/**
	 * Returns a new list, so removing items from it leaves the visit's procedures alone.
	 */
	public List<Procedure> getProceduresWithChanges() {
		List<Procedure> procedures = new ArrayList<Procedure>();
		
		for (Procedure procedure : getProcedures()) {
			if (procedure.hasChanges()) {
				procedures.add(procedure);
			}
		}
		
		return procedures;
	}
	
	/**
	 * Stops at the first procedure with changes. The visit's own hasChanges flag is a separate
	 * value.
	 */
	public Boolean hasProcedureChanges() {
		
		for (Procedure procedure : getProcedures()) {
			if (procedure.hasChanges()) {
				return true;
			}
		}
		
		return false;
	}
	
	public Boolean hasChanges() {
		return hasChanges;
	}
	
	public void hasChanges(Boolean hasChanges) {
		this.hasChanges = hasChanges;
	}
	
	public Boolean hasStatusChange() {
		return hasStatusChange;
	}
	
	public void hasStatusChange(Boolean hasStatusChange) {
		this.hasStatusChange = hasStatusChange;
	}
	
	public Integer getSubjectStatusUponCompletion() {
		return subjectStatusUponCompletion;
	}	

	public void setSubjectStatusUponCompletion(Integer subjectStatusUponCompletion) {
		this.subjectStatusUponCompletion = subjectStatusUponCompletion;
	}

	/**
	 * Returns the first procedure whose study procedure key equals the argument, or null when none
	 * matches.
	 */
	public Procedure findProcedureByStudyProcedureKey(Long studyProcedureKey) {
		Procedure retVal = null;
		
		for (Procedure p : getProcedures()) {
			if (p.getStudyProcedureKey().equals(studyProcedureKey)) {
				retVal = p;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Uses equals to find thisProc and returns the procedure just before it. If thisProc is first
	 * or absent, the result is null. With A, B, C and thisProc = C, the result is B.
	 */
	public Procedure findPreviousProcedure(Procedure thisProc) {
		
		Procedure retVal = null;
		
		for (Procedure p : getProcedures()) {
			if (thisProc.equals(p)) {
				return retVal;
			}
			
			retVal = p;
		}
		
		return null;
	}
	
	// Numbers the procedures as it goes; returns the first incomplete procedure after
	// the current one, else the first incomplete one before it.
	public Procedure findNextIncompleteProcedure(Procedure currentProcedure) {
		// One-based counter; each procedure gets counter minus one, so indexes start at 0.
		// Procedures after a break keep whatever index they had before.
		int procedureIndex = 0;
		
		Procedure retVal = null;
		
		boolean foundCurrent = false;
		
		for (Procedure p : getProcedures()) {
			++procedureIndex;
			
			p.setProcedureIndex(procedureIndex-1);
			
			// With no current procedure, the first procedure is returned whether or not it is
			// complete, and only it is indexed.
			if (currentProcedure == null) {
				retVal = p;
				break;
			}
					
			// The current procedure is matched by study procedure key, not by equals, and is never
			// returned itself.
			if (currentProcedure.getStudyProcedureKey().equals(p.getStudyProcedureKey())) {
				foundCurrent = true;
				continue;
			}
			
			// Before the current procedure, only the first incomplete one is remembered as the
			// fallback. Example: A incomplete, B current, C completed gives A; A completed, B
			// current, C incomplete gives C.
			if (!foundCurrent) {
		
				if ((p.getDateCompleted() == null) && (retVal == null)) {
					retVal = p;
				}			
				
				continue;
			}
			
			// Completion here means a null dateCompleted, while getIncompleteProcedures checks the
			// procedure's status, so the two can disagree on the same procedure.
			if (p.getDateCompleted() == null) {
				retVal = p;
				break;
			}
		}
		
		return retVal;
	}

	public List<ProgressNote> getProgressNotes() {
		return progressNotes;
	}

	public void setProgressNotes(List<ProgressNote> progressNotes) {
		this.progressNotes = progressNotes;
	}
	
	/**
	 * Stamps the note with the current time and puts it at index 0, so the list stays newest
	 * first. A missing list is created and stored first, so later getProgressNotes calls see it.
	 */
	public ProgressNote addProgressNote(Long userKey, Integer status, String note) {
		ProgressNote newNote = new ProgressNote();

		newNote.setUserKey(userKey);
		newNote.setNote(note);
		newNote.setStatus(status);
		newNote.setDateEntered(new Date());
		
        List<ProgressNote> progressNotes = getProgressNotes();

		if (progressNotes == null) {
			progressNotes = new ArrayList<ProgressNote>();
			
			setProgressNotes(progressNotes);
		}
		
		progressNotes.add(0, newNote);
				
		return newNote;
	}
	
	public ProgressNote getLatestProgressNote() {
		ProgressNote retVal = null;
		
		// Scans by date instead of trusting list order. Every note needs a non-null entry date. On
		// equal dates the earlier note in the list wins, and an empty or missing list gives null.
		if (getProgressNotes() == null) {
			return null;
		}
		for (ProgressNote note : getProgressNotes()) {
			if (retVal == null) {
				retVal = note;
				continue;
			}
			
			Date retDate = retVal.getDateEntered();
			Date thisDate = note.getDateEntered();
			
			// Only a strictly later date replaces the current pick, which is why the earlier of
			// two equal-dated notes wins.
			if (retDate.before(thisDate)) {
				retVal = note;
			}
		}
		
		return retVal;
	}
	
	/**
	 * A null key gives null at once; otherwise the first note whose key equals it is returned.
	 */
	public ProgressNote findProgressNoteBySubjectVisitProgressNoteKey(
			Long subjectVisitProgressNoteKey) {
		
		if (subjectVisitProgressNoteKey == null) {
			return null;
		}
		
		for (ProgressNote note : getProgressNotes()) {
			if (subjectVisitProgressNoteKey.equals(note.getSubjectVisitProgressNoteKey())) {
				return note;
			}
		}
		
		return null;
	}
	
	/**
	 * A completed visit is left unchanged. A partially completed visit reopens only when it is
	 * scheduled for today and a follow-up visit is flagged. Every other status, including
	 * cancelled and paused, becomes in progress and records the user.
	 */
	public void markInProgress(Long userKey) {
				
		if (getIsStatusCompleted()) {
			return;
		}
		
		if (getIsStatusPartiallyCompleted()) {
			if (!getIsScheduledForToday() || !getHasFollowupVisitScheduled()) {
				return;
			}
		}
		
		setStatus(Visit.S_STATUS_IN_PROGRESS);
		setUserKey(userKey);
		
		hasChanges(true);
	}
	
	/**
	 * Status depends only on the procedures: completed when none is incomplete by status,
	 * otherwise partially completed. When a progress note is passed, a new note is made from its
	 * status and text but with this user and the current time. The completion date is always the
	 * current time.
	 */
	public void markCompleted(Long userKey, Integer status, ProgressNote progNote) {
		
		setUserKey(userKey);
		
		if (Util.isEmptyOrNull(getIncompleteProcedures())) {
			setStatus(Visit.S_STATUS_COMPLETED);
		} else {
			setStatus(Visit.S_STATUS_PARTIALLY_COMPLETED);
		}
		
		if (progNote != null) {
			addProgressNote(userKey, progNote.getStatus(), progNote.getNote());
		}
		
		setDateCompleted(new Date());
		
		hasChanges(true);
	}
	
	/**
	 * Sets paused with no check of the current status.
	 */
	public void pauseVisit(Long userKey) {
		setUserKey(userKey);
		setStatus(S_STATUS_PAUSED);
		
		hasChanges(true);
	}
	
	/**
	 * Always returns a new, possibly empty list, which markCompleted relies on to choose between
	 * completed and partially completed.
	 */
	public List<Procedure> getIncompleteProcedures() {
		List<Procedure> retVal = new ArrayList<Procedure>();
		
		for (Procedure p : getProcedures()) {
			if (!p.getIsStatusCompleted()) {
				retVal.add(p);
			}
		}
		
		return retVal;
	}

	/**
	 * Falls back in order: appointment start, then date started, then date completed. It is null
	 * only when all three are missing.
	 */
	public Date getVisitDate() {
		
		if (getStart() != null) {
			return getStart();
		}
		
		if (getDateStarted() != null) {
			return getDateStarted();
		}
		
		return getDateCompleted();
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
	
	public Integer getVisitOrder() {
		return visitOrder;
	}

	public void setVisitOrder(Integer visitOrder) {
		this.visitOrder = visitOrder;
	}
	
	public String getVisitNumber() {
		return visitNumber;
	}

	public void setVisitNumber(String visitNumber) {
		this.visitNumber = visitNumber;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public Integer getIsAnchorVisit() {
		return isAnchorVisit;
	}

	public void setIsAnchorVisit(Integer isAnchorVisit) {
		this.isAnchorVisit = isAnchorVisit;
	}
	
	public Date getCancelDate() {
		return cancelDate;
	}

	public void setCancelDate(Date cancelDate) {
		this.cancelDate = cancelDate;
	}
	
	public Integer getCancelType() {
		return cancelType;
	}

	public void setCancelType(Integer cancelType) {
		this.cancelType = cancelType;
	}
	
	public String getCancelReason() {
		return cancelReason;
	}

	public void setCancelReason(String cancelReason) {
		this.cancelReason = cancelReason;
	}

	public String getDaysOvernightDisplay() {
		return daysOvernightDisplay;
	}

	public void setDaysOvernightDisplay(String daysOvernightDisplay) {
		this.daysOvernightDisplay = daysOvernightDisplay;
	}

	public Integer getBlockDayNumber() {
		return blockDayNumber;
	}

	public void setBlockDayNumber(Integer blockDayNumber) {
		this.blockDayNumber = blockDayNumber;
	}

	public Integer getBlockVisitCount() {
		return blockVisitCount;
	}

	public void setBlockVisitCount(Integer blockVisitCount) {
		this.blockVisitCount = blockVisitCount;
	}

	public Integer getOpenedToSubject() {
		return openedToSubject;
	}

	public void setOpenedToSubject(Integer openedToSubject) {
		this.openedToSubject = openedToSubject;
	}
	
	/**
	 * A null value reads as false.
	 */
	public boolean getIsSubjectLoginAllowed() {
		return this.isSubjectLoginAllowed == null ? false : this.isSubjectLoginAllowed;
	}	
	
	public void setIsSubjectLoginAllowed(Boolean isSubjectLoginAllowed) {
		this.isSubjectLoginAllowed = isSubjectLoginAllowed;
	}

	public Date getDataLockDate() {
		return dataLockDate;
	}

	public void setDataLockDate(Date dataLockDate) {
		this.dataLockDate = dataLockDate;
	}

	public List<Procedure> getProcedures() {
		return procedures;
	}

	public void setProcedures(List<Procedure> procedures) {
		this.procedures = procedures;
	}
	
	/**
	 * Reads the procedures field directly and keeps only procedures whose security access type is
	 * subject users, in list order.
	 */
	public List<Procedure> getSubjectProcedures() {
		List<Procedure> retVal = new ArrayList<Procedure>();
		
		for (Procedure p : procedures) {
			if (p.getIsSecurityAccessTypeSubjectUsers()) {
				retVal.add(p);
			}
		}
		
		return retVal;
	}

	public List<PatientStipend> getPatientStipends() {
		return patientStipends;
	}

	public void setPatientStipends(List<PatientStipend> patientStipends) {
		this.patientStipends = patientStipends;
	}
}
