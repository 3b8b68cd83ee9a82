/*
 * Models one procedure form filled in during a visit: its questions and answers, completion
 * status, access settings, rules and progress notes, written to and read from JSON with the
 * inherited gson() instance. All active questions sit in one flat list. For the multi-record
 * display type, each question carries a zero-based record index, and questions with a null index
 * act as templates that createQuestionsForRecordIndex copies into new records. The current record
 * index picks the subset most getCurrentRecord* methods read, and only setCurrentRecordIndex drops
 * the cached subset. deleteCurrentRecord relies on answers saved earlier by
 * createSnapshotOfPreviousAnswers, and markCompleted reconciles records, selections and comments
 * before it sets the status.
 */
package io.peltenor.webservice.data;

import com.valdatra.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields marked transient are working state that the JSON form never carries; the other fields,
 * including the related-object lists, travel with toJson.
 */
public class Procedure extends BaseDataObject
{
	public static final String S_SPECIFIC_USERS_DELIMITER = ",";

	// Status
	public static final Integer S_STATUS_PLACEHOLDER = Integer.valueOf(-1);
	/**
	 * markCompleted only ever assigns PARTIALLY_COMPLETED or COMPLETED. A null status means no
	 * outcome has been recorded yet, and markCompleted relies on that to leave an untouched
	 * procedure alone.
	 */
	public static final Integer S_STATUS_PARTIALLY_COMPLETED = Integer.valueOf(0);
	public static final Integer S_STATUS_COMPLETED = Integer.valueOf(1);

	// Carry Forward Options
	public static final Integer S_CARRY_FORWARD_NO = Integer.valueOf(0);
	/**
	 * Compared against carryForwardRecords by the getIsCarryForward* getters. After
	 * optimizeForClientTransfer nulls that field, all three getters return false.
	 */
	public static final Integer S_CARRY_FORWARD_YES = Integer.valueOf(1);
	public static final Integer S_CARRY_FORWARD_PERMANENT = Integer.valueOf(2);

	// Category Options
	public static final Integer S_CATEGORY_INFORMED_CONSENT = Integer.valueOf(1);
	/**
	 * Only informed consent and demographics have their own getters below; the code for OTHER is
	 * 99, not the next number after 16.
	 */
	public static final Integer S_CATEGORY_DEMOGRAPHICS = Integer.valueOf(2);
	public static final Integer S_CATEGORY_SUBSTANCE_USE = Integer.valueOf(3);
	public static final Integer S_CATEGORY_HEIGHT_WEIGHT = Integer.valueOf(4);
	public static final Integer S_CATEGORY_VITAL_SIGNS = Integer.valueOf(5);
	public static final Integer S_CATEGORY_LAB_PROCEDURES = Integer.valueOf(6);
	public static final Integer S_CATEGORY_CONTRACEPTION_CHILDBEARING = Integer.valueOf(7);
	public static final Integer S_CATEGORY_MEDICAL_HISTORY = Integer.valueOf(8);
	public static final Integer S_CATEGORY_PHYSICAL_EXAMS = Integer.valueOf(9);
	public static final Integer S_CATEGORY_SCALES_QUESTIONNAIRES = Integer.valueOf(10);
	public static final Integer S_CATEGORY_DRUG = Integer.valueOf(11);
	public static final Integer S_CATEGORY_DIARY = Integer.valueOf(12);
	public static final Integer S_CATEGORY_ADVERSE_EVENTS = Integer.valueOf(13);
	public static final Integer S_CATEGORY_CONCOMITANT_THERAPY = Integer.valueOf(14);
	public static final Integer S_CATEGORY_ELIGIBILITY = Integer.valueOf(15);
	public static final Integer S_CATEGORY_WASHOUT_COMPLIANCE = Integer.valueOf(16);
	public static final Integer S_CATEGORY_OTHER = Integer.valueOf(99);

	// Display Type Options
	public static final Integer S_DISPLAY_TYPE_NORMAL = Integer.valueOf(1);
	/**
	 * A null display type reads as NORMAL in getIsDisplayTypeNormal. Only MULTI_RECORD turns on
	 * the record-index handling in this class; the other types change nothing here beyond their
	 * getters.
	 */
	public static final Integer S_DISPLAY_TYPE_GRID = Integer.valueOf(2);
	public static final Integer S_DISPLAY_TYPE_MULTI_RECORD = Integer.valueOf(3);
	public static final Integer S_DISPLAY_TYPE_VISIT_PROGRESS_NOTES = Integer.valueOf(10);
	public static final Integer S_DISPLAY_TYPE_COMPLETE_VISIT = Integer.valueOf(11);

	/**
	 * Only compared in the two getIsSecurityEnforcementType* getters.
	 */
	public static final Integer S_SECURITY_ENFORCEMENT_TYPE_SOFT = Integer.valueOf(0);
	public static final Integer S_SECURITY_ENFORCEMENT_TYPE_HARD = Integer.valueOf(1);

	/**
	 * These codes serve two fields: securityAccessType, and securityRoleErrorType, which the
	 * getIsSecurityRoleErrorType* getters test against the same values. EVERYONE has no getter.
	 */
	public static final Integer S_SECURITY_ACCESS_TYPE_EVERYONE = Integer.valueOf(1);
	public static final Integer S_SECURITY_ACCESS_TYPE_INVESTIGATORS_ONLY = Integer.valueOf(2);
	public static final Integer S_SECURITY_ACCESS_TYPE_SPECIFIC_USERS = Integer.valueOf(3);
	public static final Integer S_SECURITY_ACCESS_TYPE_SUBJECT_USERS = Integer.valueOf(4);
	public static final Integer S_SECURITY_ACCESS_TYPE_REGULATORY_DUTIES = Integer.valueOf(5);
	
	public static final Integer S_PROCEDURE_LEVEL_QUESTION_TYPE_HAS_NO_ENTRY = Integer.valueOf(1);

	/* Related Objects */
	protected List<ProcedureQuestion> questions;
	/**
	 * Holds questions removed from a record by deactivateQuestions, but only those with a stored
	 * key or a carry-forward uid. They leave the questions list on the next reconcile and rejoin
	 * the data only through getAllQuestions and the audit helpers.
	 */
	protected List<ProcedureQuestion> deactivatedQuestions;
	protected List<ProcedureUserWithAccess> usersWithAccess;
	protected List<ProcedureRule> rules;
	protected List<ProgressNote> progressNotes;
	protected InformedConsentDocument latestUnsignedInformedConsentDocument;
	protected transient Visit visit;
	/**
	 * Filled lazily by getAlertRules from rules and then reused. Nothing here resets it, so once
	 * it exists later changes to rules are not seen. The disable-rule cache below works the same
	 * way.
	 */
	protected transient List<ProcedureRule> m_alertRules;
	protected transient List<ProcedureRule> m_disableRules;
	/**
	 * Total record count captured by createSnapshotOfPreviousAnswers, before any records are added
	 * or removed.
	 */
	protected transient Integer previousTotalRecords;
	protected transient List<Procedure> pastCompletedProcedures;
	/**
	 * Cached result of getCurrentRecordQuestions for a multi-record procedure.
	 * setCurrentRecordIndex sets it back to null so the next call rebuilds it for the new index.
	 */
	protected transient List<ProcedureQuestion> m_currentRecordQuestions;

	/**
	 * Holds one of the S_SECURITY_ACCESS_TYPE_* codes, tested by the getIsSecurityRoleErrorType*
	 * getters.
	 */
	protected transient Integer securityRoleErrorType;
	protected transient String securityRoleErrorDetails;

	/**
	 * Kept outside the questions list: getAllQuestions and findQuestionByInputFieldName add it in,
	 * and getHasNoEntry reads its answer as an integer flag.
	 */
	protected ProcedureQuestion m_hasNoEntryQuestion;
	/**
	 * Also outside the questions list. A null value makes getPermanentProcedureHasChanges return
	 * null and its setter do nothing.
	 */
	protected ProcedureQuestion m_permanentProcedureHasChangesQuestion;
	
	/* Data Fields */
	protected Long subjectVisitProcedureKey;
	protected Long studyProcedureKey;
	/**
	 * Number of records in a multi-record procedure, including a blank record added by
	 * addNewBlankRecord. reconcileMultiRecords resets it to the count of kept records.
	 */
	protected Integer totalRecords;
	protected Long userKey; // User who last edited the procedure
	protected Integer status;
	protected Date dateCompleted;
	protected Date syncDate;
	protected transient Integer m_procedureIndex;
	protected Long initialUserKey;
	protected Date initialDateCompleted;

	/* Authentication Fields */
	protected Integer securityEnforcementType;
	protected Integer securityAccessType;
	protected String securityUserKeysWithAccess;
	protected String securityRegulatoryDutyKeysWithAccess;
	protected String securityRegulatoryDutyNamesWithAccess;

	// Data fields for processing on client only
	protected transient Integer m_currentRecordIndex;
	/**
	 * Index of the record made by addNewBlankRecord, so that getUnansweredQuestions can ignore it
	 * while it is still empty. reconcileMultiRecords clears it on its normal path.
	 */
	protected transient Integer m_blankRecordIndex;
	
	// Data Fields which can be set by client
	protected Integer carryForwardRecords;
	protected Integer displayOrder;
	protected Integer category;
	protected String name;
	protected String instructions;
	protected Long informedConsentDocumentKey;
	protected String informedConsentVersion;
	protected Date informedConsentVersionDate;
	protected Integer allowSkip;
	/**
	 * Defaults to NORMAL. optimizeForClientTransfer sets it to null, which getIsDisplayTypeNormal
	 * still reads as normal.
	 */
	protected Integer displayType = S_DISPLAY_TYPE_NORMAL;
	protected String noEntryText;
	protected Long carryForwardSubjectVisitProcedureKey;
	/**
	 * Null is read as FALSE by hasChanges(); markCompleted sets it to true whenever it records a
	 * status.
	 */
	protected Boolean hasChanges;
	protected Boolean isInvoicedOrReconciled;


	public Procedure()
	{
	}

	/**
	 * Each of these getters calls equals on the constant rather than on the field, so a null field
	 * simply gives false.
	 */
	public boolean getIsCategoryInformedConsent()
	{
		return S_CATEGORY_INFORMED_CONSENT.equals(getCategory());
	}

	public boolean getIsCategoryDemographics()
	{
		return S_CATEGORY_DEMOGRAPHICS.equals(getCategory());
	}

	public boolean getIsDisplayTypeMultiRecord()
	{
		return S_DISPLAY_TYPE_MULTI_RECORD.equals(getDisplayType());
	}

	public boolean getIsDisplayTypeGrid()
	{
		return S_DISPLAY_TYPE_GRID.equals(getDisplayType());
	}

	public boolean getIsDisplayTypeNormal()
	{
		// Null counts as normal too, so a procedure with no display type set behaves like one set
		// to NORMAL.
		return ((getDisplayType() == null) || S_DISPLAY_TYPE_NORMAL.equals(getDisplayType()));
	}

	public boolean getIsDisplayTypeVisitProgressNotes()
	{
		return S_DISPLAY_TYPE_VISIT_PROGRESS_NOTES.equals(getDisplayType());
	}
	
	public boolean getIsDisplayTypeCompleteVisit()
	{
		return S_DISPLAY_TYPE_COMPLETE_VISIT.equals(getDisplayType());
	}

	public boolean getIsStatusPartiallyCompleted()
	{
		return S_STATUS_PARTIALLY_COMPLETED.equals(getStatus());
	}

	public boolean getIsStatusCompleted()
	{
		return S_STATUS_COMPLETED.equals(getStatus());
	}

	public boolean getIsSecurityEnforcementTypeSoft()
	{
		return S_SECURITY_ENFORCEMENT_TYPE_SOFT.equals(getSecurityEnforcementType());
	}

	public boolean getIsSecurityEnforcementTypeHard()
	{
		return S_SECURITY_ENFORCEMENT_TYPE_HARD.equals(getSecurityEnforcementType());
	}

	public boolean getIsSecurityAccessTypeInvestigatorsOnly()
	{
		return S_SECURITY_ACCESS_TYPE_INVESTIGATORS_ONLY.equals(getSecurityAccessType());
	}

	public boolean getIsSecurityAccessTypeSpecificUsers()
	{
		return S_SECURITY_ACCESS_TYPE_SPECIFIC_USERS.equals(getSecurityAccessType());
	}

	public boolean getIsSecurityAccessTypeSubjectUsers()
	{
		return S_SECURITY_ACCESS_TYPE_SUBJECT_USERS.equals(getSecurityAccessType());
	}

	public boolean getIsSecurityAccessTypeRegulatoryDuties()
	{
		return S_SECURITY_ACCESS_TYPE_REGULATORY_DUTIES.equals(getSecurityAccessType());
	}

	public boolean getIsCarryForwardNo()
	{
		return S_CARRY_FORWARD_NO.equals(getCarryForwardRecords());
	}

	public boolean getIsCarryForwardYes()
	{
		return S_CARRY_FORWARD_YES.equals(getCarryForwardRecords());
	}

	public boolean getIsCarryForwardPermanent()
	{
		return S_CARRY_FORWARD_PERMANENT.equals(getCarryForwardRecords());
	}

	/**
	 * Gson skips transient fields, so the visit, the caches and the record indexes are null after
	 * parsing.
	 */
	public static Procedure createFromJson(String jsonData)
	{
		return gson().fromJson(jsonData, Procedure.class);
	}

	public Visit getVisit()
	{
		return this.visit;
	}

	public void setVisit(Visit visit)
	{
		this.visit = visit;
	}

	public Integer getSecurityRoleErrorType()
	{
		return this.securityRoleErrorType;
	}

	public void setSecurityRoleErrorType(Integer securityRoleErrorType)
	{
		this.securityRoleErrorType = securityRoleErrorType;
	}

	public String getSecurityRoleErrorDetails()
	{
		return this.securityRoleErrorDetails;
	}

	public void setSecurityRoleErrorDetails(String securityRoleErrorDetails)
	{
		this.securityRoleErrorDetails = securityRoleErrorDetails;
	}

	public boolean getIsSecurityRoleErrorTypeInvestigatorsOnly()
	{
		return S_SECURITY_ACCESS_TYPE_INVESTIGATORS_ONLY.equals(getSecurityRoleErrorType());
	}

	public boolean getIsSecurityRoleErrorTypeSpecificUsers()
	{
		return S_SECURITY_ACCESS_TYPE_SPECIFIC_USERS.equals(getSecurityRoleErrorType());
	}

	public boolean getIsSecurityRoleErrorTypeSubjectUsers()
	{
		return S_SECURITY_ACCESS_TYPE_SUBJECT_USERS.equals(getSecurityRoleErrorType());
	}

	public boolean getIsSecurityRoleErrorTypeRegulatoryDuties()
	{
		return S_SECURITY_ACCESS_TYPE_REGULATORY_DUTIES.equals(getSecurityRoleErrorType());
	}

	public Integer getPreviousTotalRecords()
	{
		return previousTotalRecords;
	}

	public void setPreviousTotalRecords(Integer previousTotalRecords)
	{
		this.previousTotalRecords = previousTotalRecords;
	}

	/**
	 * Copies each question's current state into its previous* fields. It goes over
	 * getAllQuestions, so the has-no-entry, permanent-changes and deactivated questions are
	 * included. restoreAnswersForCurrentRecordQuestions and getCurrentRecordPreviousId read these
	 * values later.
	 */
	public void createSnapshotOfPreviousAnswers()
	{
		// The record total is overwritten on every call, unlike the per-question values below.
		this.setPreviousTotalRecords(getTotalRecords());

		for (ProcedureQuestion question : this.getAllQuestions())
		{
			// Questions already snapshotted keep their first values, so repeated calls cannot
			// replace the original answers with edited ones.
			if (question.getPreviousAnswerInitialized())
			{
				continue;
			}

			question.setPreviousAnswer(question.getAnswer());
			question.setPreviousAnswerComments(question.getAnswerComments());
			// A null disabled flag is stored as 0, so the previous value is never null.
			question.setPreviousIsDisabled(question.getIsDisabled() == null ? Util.S_INTEGER_ZERO : question.getIsDisabled());
			question.setPreviousRecordIndex(question.getRecordIndex());
			question.setPreviousIsActive(question.getIsActive());
			question.setPreviousAnswerInitialized(true);
		}
	}

	public List<Procedure> getPastCompletedProcedures()
	{
		return pastCompletedProcedures;
	}

	public void setPastCompletedProcedures(List<Procedure> pastCompletedProcedures)
	{
		this.pastCompletedProcedures = pastCompletedProcedures;
	}

	public Integer getCurrentRecordIndex()
	{
		return (this.m_currentRecordIndex);
	}

	/**
	 * Longest question text, in characters, among the current record's questions; 0 when that list
	 * is empty.
	 */
	public int getMaxQuestionLength()
	{
		int maxQuestionLength = 0;
		for (ProcedureQuestion question : getCurrentRecordQuestions())
		{
			int questionLength = question.getQuestion().length();
			if (maxQuestionLength < questionLength)
			{
				maxQuestionLength = questionLength;
			}
		}
		return (maxQuestionLength);
	}

	/**
	 * Asks whether the procedure as a whole is marked not done. A multi-record procedure with a
	 * has-no-entry question defers to that question. Otherwise any incomplete question gives
	 * false, and the rest is decided by comparing counts.
	 */
	public boolean getIsNotDone()
	{
		// Special case for auto-complete multi-record procedures
		if (getIsDisplayTypeMultiRecord() && getHasNoEntryQuestion() != null)
		{
			// For a multi-record procedure with a has-no-entry question, that question alone
			// decides, whatever the records hold.
			if (getHasNoEntryQuestion().getIsNotDone())
			{
				return (true);
			}

			return (false);
		}

		// getUnansweredQuestions returns null for a checked has-no-entry box, and isEmptyOrNull
		// treats that like an empty list.
		if (!Util.isEmptyOrNull(getUnansweredQuestions()))
		{
			// Incomplete questions exist
			return (false);
		}

		List<ProcedureQuestion> answeredQuestions = getAnsweredQuestions();
		List<ProcedureQuestion> notDoneQuestions = getNotDoneQuestions();

		// Compares counts, not sets. For example, 3 answered and 3 not done gives true, while 3
		// answered and 2 not done gives false. With nothing answered and nothing not done both
		// counts are 0, so the result is true.
		return (answeredQuestions.size() == notDoneQuestions.size());
	}

	/**
	 * Scans only the main questions list, leaving out the has-no-entry, permanent-changes and
	 * deactivated questions.
	 */
	public List<ProcedureQuestion> getNotDoneQuestions()
	{
		List<ProcedureQuestion> notDoneQuestions = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getQuestions())
		{
			if (question.getIsNotDone())
			{
				notDoneQuestions.add(question);
			}
		}
		return (notDoneQuestions);
	}
	
	public List<ProcedureQuestion> getCurrentRecordNotDoneQuestions()
	{
		List<ProcedureQuestion> notDoneQuestions = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getCurrentRecordQuestions())
		{
			if (question.getIsNotDone())
			{
				notDoneQuestions.add(question);
			}
		}
		return (notDoneQuestions);
	}

	/**
	 * Returns null, not an empty list, for a multi-record procedure whose has-no-entry box is
	 * checked, so callers must test for null. For multi-record procedures it walks record indexes
	 * 0 to totalRecords - 1 and collects the questions that getIsIncomplete flags. For other types
	 * it checks the whole questions list.
	 */
	public List<ProcedureQuestion> getUnansweredQuestions()
	{
		if (getIsDisplayTypeMultiRecord())
		{
			// Special case for auto-complete multi-record procedures
			if (Util.S_INTEGER_ONE.equals(getHasNoEntry()))
			{
				return (null);
			}

			List<ProcedureQuestion> unansweredQuestions = new ArrayList<ProcedureQuestion>();
			// totalRecords is unboxed here, so a multi-record procedure needs a value for it
			// before this runs.
			for (int recordIndex = 0; recordIndex < getTotalRecords(); recordIndex++)
			{
				// Skip questions from the empty record
				if (getBlankRecordIndex() != null && getBlankRecordIndex().equals(recordIndex))
				{
					// Reached only for the blank record, which is skipped while none of its
					// answers are filled, so an untouched record from addNewBlankRecord never
					// counts as unanswered. For example, with totalRecords 3 and blank index 2,
					// record 2 is checked only once one of its questions has an answer.
					List<ProcedureQuestion> populatedQuestions = getAnsweredQuestionsForRecordIndex(recordIndex);
					if (Util.isEmptyOrNull(populatedQuestions))
					{
						continue;
					}
				}

				List<ProcedureQuestion> questions = getQuestionsForRecordIndex(recordIndex);
				for (ProcedureQuestion question : questions)
				{
					if (question.getIsIncomplete())
					{
						unansweredQuestions.add(question);
					}
				}
			}

			// Special case for auto-complete multi-record procedures
			if (getHasNoEntryQuestion() != null && Util.isEmptyOrNull(getAnsweredQuestions()) && Util.isEmptyOrNull(getDeactivatedQuestions()) && !this.getIsNotDone())
			{
				// An empty multi-record procedure reports the has-no-entry question as its one
				// unanswered item when nothing is answered, nothing is deactivated and the box is
				// not marked not done. getIsNotDone takes its early branch because that question
				// is set, so the two methods do not call each other in a loop.
				unansweredQuestions.add(getHasNoEntryQuestion());
			}

			return (unansweredQuestions);
		}
		else
		{
			List<ProcedureQuestion> unansweredQuestions = new ArrayList<ProcedureQuestion>();
			for (ProcedureQuestion question : getQuestions())
			{
				if (question.getIsIncomplete())
				{
					unansweredQuestions.add(question);
				}
			}
			return (unansweredQuestions);
		}
	}

	/**
	 * Unlike getUnansweredQuestions, this tests answers directly instead of calling
	 * getIsIncomplete. Disabled questions are skipped, a blank answer counts, and a select
	 * question with an option still missing a required comment counts too. For multi-record
	 * procedures it returns null when the has-no-entry box is checked or when there are zero or
	 * null records.
	 */
	public List<ProcedureQuestion> getCurrentRecordUnansweredQuestions()
	{
		if (getIsDisplayTypeMultiRecord())
		{
			// Special case for auto-complete multi-record procedures
			if (Util.S_INTEGER_ONE.equals(getHasNoEntry()))
			{
				return (null);
			}

			// Special case for no records entered
			if (Util.isZeroOrNull(getTotalRecords()))
			{
				return (null);
			}
		}

		List<ProcedureQuestion> unansweredQuestions = new ArrayList<ProcedureQuestion>();
		List<ProcedureQuestion> questions = getCurrentRecordQuestions();
		for (ProcedureQuestion question : questions)
		{
			// Skip disabled questions
			if (Util.S_INTEGER_ONE.equals(question.getIsDisabled()))
			{
				continue;
			}

			if (Util.isBlankOrNull(question.getAnswer()))
			{
				unansweredQuestions.add(question);
			}

			// Select questions are checked again for options missing required comments, so an
			// answered choice can still count as unanswered.
			if (question.getIsTypeSingleSelect() || question.getIsTypeMultiSelect())
			{
				// Check for comment requirements
				if (!Util.isEmptyOrNull(question.getAnswerOptionsMissingRequiredComments()))
				{
					unansweredQuestions.add(question);
				}
			}
		}
		return (unansweredQuestions);
	}

	/**
	 * Scans the main list only. A question counts as answered when its answer is neither null nor
	 * blank, whatever its disabled or not-done state.
	 */
	public List<ProcedureQuestion> getAnsweredQuestions()
	{
		List<ProcedureQuestion> answeredQuestions = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getQuestions())
		{
			if (!Util.isBlankOrNull(question.getAnswer()))
			{
				answeredQuestions.add(question);
			}
		}
		return (answeredQuestions);
	}

	/**
	 * With a null current index, this returns answered questions whose own record index is null.
	 * That is a narrower set than getCurrentRecordQuestions gives for a null index, which is every
	 * question.
	 */
	public List<ProcedureQuestion> getCurrentRecordAnsweredQuestions()
	{
		return (getAnsweredQuestionsForRecordIndex(getCurrentRecordIndex()));
	}

	public List<ProcedureQuestion> getAnsweredQuestionsForRecordIndex(Integer recordIndex)
	{
		List<ProcedureQuestion> answeredQuestions = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getQuestionsForRecordIndex(recordIndex))
		{
			if (!Util.isBlankOrNull(question.getAnswer()))
			{
				answeredQuestions.add(question);
			}
		}
		return (answeredQuestions);
	}

	/**
	 * Uses getAllQuestions, so auditable changes on the has-no-entry, permanent-changes and
	 * deactivated questions are included.
	 */
	public List<ProcedureQuestion> getAllQuestionsWithAuditableChanges()
	{
		List<ProcedureQuestion> changedQuestions = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getAllQuestions())
		{
			if (question.getHasAuditableChanges())
			{
				changedQuestions.add(question);
			}
		}
		return changedQuestions;
	}

	public List<ProcedureQuestion> getAllQuestionsWithChanges()
	{
		List<ProcedureQuestion> changedQuestions = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getAllQuestions())
		{
			if (question.getHasChanges())
			{
				changedQuestions.add(question);
			}
		}
		return changedQuestions;
	}

	/**
	 * Limited to the current record's questions, so it leaves out the has-no-entry and
	 * permanent-changes questions and deactivated records.
	 */
	public List<ProcedureQuestion> getCurrentRecordQuestionsWithAuditableChanges()
	{
		List<ProcedureQuestion> changedQuestions = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getCurrentRecordQuestions())
		{
			if (question.getHasAuditableChanges())
			{
				changedQuestions.add(question);
			}
		}
		return changedQuestions;
	}

	/**
	 * Gives every question with auditable changes the same reason code and the same details; blank
	 * details are stored as null.
	 */
	public void copyChangeReasonToAllQuestionsWithAuditableChanges(Integer changeReason, String changeReasonDetails)
	{
		for (ProcedureQuestion question : getAllQuestionsWithAuditableChanges())
		{
			question.setChangeReason(changeReason);

			// strip whitespace-only comments
			if (Util.isBlankOrNull(changeReasonDetails))
			{
				// Reassigning the parameter keeps the null for the rest of the loop, so each
				// question receives the same value.
				changeReasonDetails = null;
			}
			question.setChangeReasonDetails(changeReasonDetails);
		}
	}

	/**
	 * Returns the first question in the main list with a matching key, or null; the has-no-entry
	 * and deactivated questions are not searched. Each question's key has its equals called, so
	 * every question in the list is expected to carry a key.
	 */
	public ProcedureQuestion findQuestionByStudyProcedureQuestionKey(Long studyProcedureQuestionKey)
	{
		ProcedureQuestion foundQuestion = null;
		for (ProcedureQuestion question : getQuestions())
		{
			if (question.getStudyProcedureQuestionKey().equals(studyProcedureQuestionKey))
			{
				foundQuestion = question;
				break;
			}
		}
		return (foundQuestion);
	}

	/**
	 * Passes a null record index, so in a multi-record procedure only the template questions are
	 * searched.
	 */
	public ProcedureQuestion findQuestionByVariableName(String variableName)
	{
		return (findQuestionByRecordIndexAndVariableName(null, variableName));
	}

	/**
	 * Matches variable names ignoring case and returns the first hit in list order. Questions with
	 * blank names are skipped, and a null recordIndex means the template questions.
	 */
	public ProcedureQuestion findQuestionByRecordIndexAndVariableName(Integer recordIndex, String variableName)
	{
		for (ProcedureQuestion question : getQuestionsForRecordIndex(recordIndex))
		{
			if (Util.isBlankOrNull(question.getVariableName()))
			{
				continue;
			}

			if (question.getVariableName().equalsIgnoreCase(variableName))
			{
				return (question);
			}
		}

		return (null);
	}

	/**
	 * Checks the has-no-entry question first, then the main list across all records, matching the
	 * field name exactly; the first match wins.
	 */
	public ProcedureQuestion findQuestionByInputFieldName(String inputFieldName)
	{
		if (getHasNoEntryQuestion() != null && getHasNoEntryQuestion().getInputFieldName().equals(inputFieldName))
		{
			return (getHasNoEntryQuestion());
		}

		for (ProcedureQuestion question : getQuestions())
		{
			if (Util.isBlankOrNull(question.getInputFieldName()))
			{
				continue;
			}

			if (question.getInputFieldName().equals(inputFieldName))
			{
				return (question);
			}
		}

		return (null);
	}

	/**
	 * Applies each current-record question's copySettingsFromQuestion: the named question is
	 * looked up by variable name within the same record, and its settings are copied onto this
	 * one. Questions are visited in list order. If the source itself copies from a third question,
	 * the target gets the source's updated settings only when the source comes earlier in the
	 * list.
	 */
	public void copyQuestionSettings()
	{
		for (ProcedureQuestion question : getCurrentRecordQuestions())
		{
			// Null, empty or whitespace-only names mean there is nothing to copy.
			if (question.getCopySettingsFromQuestion() == null || question.getCopySettingsFromQuestion().trim().length() <= 0)
			{
				continue;
			}
			String copySettingsFromQuestion = question.getCopySettingsFromQuestion().trim();
			ProcedureQuestion copySourceQuestion = findQuestionByRecordIndexAndVariableName(question.getRecordIndex(), copySettingsFromQuestion);
			if (copySourceQuestion != null)
			{
				copyQuestionSettings(copySourceQuestion, question);
			}
		}
	}

	/**
	 * Copies type, select options, format, calculation, validation and timed alert rules and
	 * rounding from source to target. Answers, names, record index and active state stay as they
	 * are.
	 */
	public void copyQuestionSettings(ProcedureQuestion source, ProcedureQuestion target)
	{
		target.setType(source.getType());
		target.setSelectOptions(source.getSelectOptions());
		target.setFormatType(source.getFormatType());
		target.setCalculationRules(source.getCalculationRules());
		target.setDataValidationRules(source.getDataValidationRules());
		target.setTimedAlertRules(source.getTimedAlertRules());
		target.setRoundingMode(source.getRoundingMode());
		target.setRoundingScale(source.getRoundingScale());
	}

	/**
	 * Input field names of the disabled questions in the main list, one per line.
	 */
	public String getDisabledInputFieldNames()
	{
		List<String> disabledFields = new ArrayList<String>();
		for (ProcedureQuestion question : getQuestions())
		{
			if (Util.S_INTEGER_ONE.equals(question.getIsDisabled()))
			{
				disabledFields.add(question.getInputFieldName());
			}
		}
		return (Util.join("\n", disabledFields));
	}

	/**
	 * A question is disabled only when its flag equals 1; null or 0 means enabled. reconcileData
	 * clears the answers and comments of every question returned here.
	 */
	public List<ProcedureQuestion> getDisabledQuestions()
	{
		List<ProcedureQuestion> disabledQuestions = new ArrayList<ProcedureQuestion>();

		for (ProcedureQuestion question : getQuestions())
		{
			if (Util.S_INTEGER_ONE.equals(question.getIsDisabled()))
			{
				disabledQuestions.add(question);
			}
		}

		return (disabledQuestions);
	}

	/**
	 * Collects the questions that calculation formulas and rules read, each once, and as a side
	 * effect stores on every rule the questions its query names. Multi-record procedures search
	 * only record 0, falling back to all questions when record 0 has none. For example, a formula
	 * naming WEIGHT and HEIGHT plus a rule naming WEIGHT yields WEIGHT and HEIGHT once each, and
	 * the rule gets [WEIGHT].
	 */
	public List<ProcedureQuestion> getQuestionsNeededForProcedureTable()
	{
		// Set general questions needed for simplicity and speed
		List<ProcedureQuestion> allQuestions = null;
		if (getIsDisplayTypeMultiRecord())
		{
			// Get the smallest set of questions possible

			// Always get the first record
			allQuestions = getQuestionsForRecordIndex(0);

			if (Util.isEmptyOrNull(allQuestions))
			{
				// In case there are no questions for the first record, use all questions
				allQuestions = getQuestions();
			}
		}
		else
		{
			allQuestions = getQuestions();
		}

		// get the calculation questions
		ArrayList<ProcedureQuestion> questionsNeededByProcedure = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : allQuestions)
		{
			if (!question.getIsCalculationTypeFormula())
			{
				continue;
			}

			// Find fields needed by this question
			String query = question.getCalculationFormula();
			// Questions match these field names by exact variable name, so a name that differs
			// only in case is not found here, unlike in findQuestionByVariableName.
			List<String> calculationFields = ProcedureRule.extractFieldsFromQuery(query);

			// Collect those questions which contain those field names
			for (ProcedureQuestion q : allQuestions)
			{
				String variableName = q.getVariableName();

				if (!calculationFields.contains(variableName))
				{
					continue;
				}

				if (!questionsNeededByProcedure.contains(q))
				{
					questionsNeededByProcedure.add(q);
				}
			}
		}

		// get the rules questions
		for (ProcedureRule rule : getRules())
		{
			// Find fields needed by this rule
			List<String> ruleFields = rule.getFieldsFromQuery();

			// Collect those questions which contain those field names
			List<ProcedureQuestion> questionsNeededForRule = new ArrayList<ProcedureQuestion>();
			for (ProcedureQuestion question : allQuestions)
			{
				if (!ruleFields.contains(question.getVariableName()))
				{
					continue;
				}

				// add the question for the rule
				questionsNeededForRule.add(question);

				// add it to the procedure wide questions
				if (!questionsNeededByProcedure.contains(question))
				{
					questionsNeededByProcedure.add(question);
				}
			}

			// Overwrites any list set earlier on the rule, for example by
			// initializeQuestionsNeededForProcedureRules or
			// getQuestionsNeededForRulesForRecordIndex.
			rule.setQuestionsNeededForRule(questionsNeededForRule);
		}

		return questionsNeededByProcedure;
	}

	/**
	 * Relies on getCurrentRecordQuestionsWithCalculationFormulas setting each question's
	 * calculation source questions first. Sources without a variable name are left out, and each
	 * source is listed once even when several formulas read it.
	 */
	public List<ProcedureQuestion> getCurrentRecordQuestionsNeededForCalculationFormulas()
	{
		List<ProcedureQuestion> currentRecordQuestionsNeededForCalculation = new ArrayList<ProcedureQuestion>();
		List<ProcedureQuestion> questionsWithCalculationFormula = getCurrentRecordQuestionsWithCalculationFormulas();
		for (ProcedureQuestion question : questionsWithCalculationFormula)
		{
			for (ProcedureQuestion sourceQuestion : question.getCalculationSourceQuestions())
			{
				if (sourceQuestion.getVariableName() != null)
				{
					if (!currentRecordQuestionsNeededForCalculation.contains(sourceQuestion))
					{
						currentRecordQuestionsNeededForCalculation.add(sourceQuestion);
					}
				}
			}
		}
		return (currentRecordQuestionsNeededForCalculation);
	}

	/**
	 * Sets each rule's needed questions from the whole main list, across every record rather than
	 * one; does nothing when there are no rules.
	 */
	public void initializeQuestionsNeededForProcedureRules()
	{
		if (Util.isEmptyOrNull(getRules()))
		{
			return;
		}

		List<ProcedureQuestion> allQuestions = getQuestions();

		// only keep the questions needed for this procedure
		List<ProcedureQuestion> questionsNeededByProcedure = new ArrayList<ProcedureQuestion>();
		for (ProcedureRule rule : getRules())
		{
			// Find fields needed by this rule
			List<String> ruleFields = rule.getFieldsFromQuery();

			// Collect those questions which contain those field names
			List<ProcedureQuestion> questionsNeededForRule = new ArrayList<ProcedureQuestion>();
			for (ProcedureQuestion question : allQuestions)
			{
				if (!ruleFields.contains(question.getVariableName()))
				{
					continue;
				}

				questionsNeededForRule.add(question);

				if (!questionsNeededByProcedure.contains(question))
				{
					questionsNeededByProcedure.add(question);
				}
			}

			rule.setQuestionsNeededForRule(questionsNeededForRule);
		}
	}

	public List<ProcedureQuestion> getCurrentRecordQuestionsNeededForRules()
	{
		return (getQuestionsNeededForRulesForRecordIndex(getCurrentRecordIndex()));
	}

	/**
	 * Works on one record: the questions that formulas in that record read, plus those the rules
	 * name, each once. It also replaces every rule's needed questions with that record's matches,
	 * so the last record passed wins.
	 */
	public List<ProcedureQuestion> getQuestionsNeededForRulesForRecordIndex(Integer recordIndex)
	{
		List<ProcedureQuestion> allQuestions = getQuestionsForRecordIndex(recordIndex);
		ArrayList<ProcedureQuestion> questionsNeededByProcedure = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : allQuestions)
		{
			if (!question.getIsCalculationTypeFormula())
			{
				continue;
			}

			// Find fields needed by this question
			String query = question.getCalculationFormula();
			List<String> calculationFields = ProcedureRule.extractFieldsFromQuery(query);

			// Collect those questions which contain those field names
			for (ProcedureQuestion q : allQuestions)
			{
				String variableName = q.getVariableName();

				if (!calculationFields.contains(variableName))
				{
					continue;
				}

				if (!questionsNeededByProcedure.contains(q))
				{
					questionsNeededByProcedure.add(q);
				}
			}
		}

		for (ProcedureRule rule : getRules())
		{
			// Find fields needed by this rule
			List<String> ruleFields = rule.getFieldsFromQuery();

			// Collect those questions which contain those field names
			List<ProcedureQuestion> questionsNeededForRule = new ArrayList<ProcedureQuestion>();
			for (ProcedureQuestion question : allQuestions)
			{
				if (!ruleFields.contains(question.getVariableName()))
				{
					continue;
				}

				questionsNeededForRule.add(question);

				if (!questionsNeededByProcedure.contains(question))
				{
					questionsNeededByProcedure.add(question);
				}
			}

			rule.setQuestionsNeededForRule(questionsNeededForRule);
		}

		return (questionsNeededByProcedure);
	}

	/**
	 * Built once from rules using getIsTypeAlert, then reused; see the note on m_alertRules.
	 */
	public List<ProcedureRule> getAlertRules()
	{
		if (this.m_alertRules != null)
		{
			return (this.m_alertRules);
		}

		this.m_alertRules = new ArrayList<ProcedureRule>();
		for (ProcedureRule rule : getRules())
		{
			if (rule.getIsTypeAlert())
			{
				this.m_alertRules.add(rule);
			}
		}

		return (this.m_alertRules);
	}

	/**
	 * Same caching as getAlertRules, filtered with getIsTypeDisableQuestions.
	 */
	public List<ProcedureRule> getDisableRules()
	{
		if (this.m_disableRules != null)
		{
			return (this.m_disableRules);
		}

		this.m_disableRules = new ArrayList<ProcedureRule>();
		for (ProcedureRule rule : getRules())
		{
			if (rule.getIsTypeDisableQuestions())
			{
				this.m_disableRules.add(rule);
			}
		}

		return (this.m_disableRules);
	}

	/**
	 * One-based number the current record had when the snapshot was taken, read from its first
	 * question's previousRecordIndex. For example, a record now at index 0 that was at index 2
	 * returns 3. Without a snapshot value it falls back to getCurrentRecordId.
	 */
	public Integer getCurrentRecordPreviousId()
	{
		if (!Util.isEmptyOrNull(getCurrentRecordQuestions()))
		{
			ProcedureQuestion q = getCurrentRecordQuestions().get(0);
			if (q.getPreviousRecordIndex() != null)
			{
				return (q.getPreviousRecordIndex() + 1);
			}
		}
		return (getCurrentRecordId());
	}

	/**
	 * One-based: index 0 gives 1, and a null index also gives 1.
	 */
	public Integer getCurrentRecordId()
	{
		if (getCurrentRecordIndex() != null)
		{
			return (getCurrentRecordIndex() + 1);
		}
		return (1);
	}

	/**
	 * Not a plain getter: it moves the current record to 0 and drops the cached record questions
	 * before returning 0.
	 */
	public Integer getFirstRecordIndex()
	{
		this.setCurrentRecordIndex(0);
		return (this.getCurrentRecordIndex());
	}

	/**
	 * The cache is cleared even when the index does not change. Any code moving between records
	 * must use this setter, so the cache never holds another record's questions.
	 */
	public void setCurrentRecordIndex(Integer currentRecordIndex)
	{
		this.m_currentRecordQuestions = null;
		this.m_currentRecordIndex = currentRecordIndex;
	}

	/**
	 * True only for the blank record while none of its questions has an answer; once one is
	 * answered it is treated as a real record.
	 */
	public boolean getIsCurrentRecordBlankRecord()
	{
		return (getCurrentRecordIndex() != null && getCurrentRecordIndex().equals(getBlankRecordIndex()) && Util.isEmptyOrNull(getCurrentRecordAnsweredQuestions()));
	}

	/**
	 * The first question's isActive speaks for the whole record, since callers here deactivate
	 * whole records at once. 0 means deactivated; null or any other value does not.
	 */
	public boolean getIsCurrentRecordDeactivated()
	{
		List<ProcedureQuestion> currentRecordQuestions = getCurrentRecordQuestions();
		if (!Util.isEmptyOrNull(currentRecordQuestions))
		{
			return (Util.S_INTEGER_ZERO.equals(currentRecordQuestions.get(0).getIsActive()));
		}
		return (false);
	}

	/**
	 * Resets the current record to empty and enabled. The previous* snapshot fields are left
	 * alone, so restoreAnswersForCurrentRecordQuestions can still bring the answers back.
	 */
	public void clearCurrentRecordQuestions()
	{
		for (ProcedureQuestion question : getCurrentRecordQuestions())
		{
			question.setIsDisabled(Util.S_INTEGER_ZERO);
			question.setAnswer(null);
			question.setAnswerComments(null);
		}
	}

	/**
	 * Puts back the answers and comments saved by createSnapshotOfPreviousAnswers. Disabled flags,
	 * active state and record index are not restored.
	 */
	public void restoreAnswersForCurrentRecordQuestions()
	{
		for (ProcedureQuestion question : getCurrentRecordQuestions())
		{
			question.setAnswer(question.getPreviousAnswer());
			question.setAnswerComments(question.getPreviousAnswerComments());
		}
	}

	/**
	 * Restoring first means the deactivated questions carry the answers they had at snapshot time,
	 * not the edits made before deleting. reconcileMultiRecords then drops the deactivated record
	 * from the main list and renumbers the rest.
	 */
	public void deleteCurrentRecord()
	{
		// Restore the answers of the questions that were modified while editing
		this.restoreAnswersForCurrentRecordQuestions();

		// Deactivate the record
		List<ProcedureQuestion> questionsToDeactivate = getCurrentRecordQuestions();
		deactivateQuestions(questionsToDeactivate);

		// Reconcile will remove the blank record
		this.reconcileMultiRecords();
	}

	/**
	 * Sets isActive to 0 on each question. Only questions with a stored key or a carry-forward uid
	 * are also kept in deactivatedQuestions, so a record that was never saved simply disappears at
	 * the next reconcile. The list is created on first use.
	 */
	public void deactivateQuestions(List<ProcedureQuestion> questionsToDeactivate)
	{
		for (ProcedureQuestion question : questionsToDeactivate)
		{
			question.setIsActive(Util.S_INTEGER_ZERO);

			if (question.getSubjectVisitProcedureQuestionKey() != null || !Util.isBlankOrNull(question.getCarryForwardMultiRecordUid()))
			{
				if (getDeactivatedQuestions() == null)
				{
					setDeactivatedQuestions(new ArrayList<ProcedureQuestion>());
				}
				getDeactivatedQuestions().add(question);
			}
		}
	}

	/**
	 * For non-multi-record procedures, or with no current index, this returns the main list
	 * itself, so changes to it change the procedure. Otherwise it builds and caches the current
	 * record's subset as a separate list.
	 */
	public List<ProcedureQuestion> getCurrentRecordQuestions()
	{
		if (!this.getIsDisplayTypeMultiRecord() || this.getCurrentRecordIndex() == null)
		{
			// For regular record procedures or procedures on the select record
			// page, return all the questions
			return (this.getQuestions());
		}

		if (this.m_currentRecordQuestions != null)
		{
			return (this.m_currentRecordQuestions);
		}

		this.m_currentRecordQuestions = this.getQuestionsForRecordIndex(this.getCurrentRecordIndex());
		return (this.m_currentRecordQuestions);
	}
	
	public void clearAnswersForCurrentRecordQuestions()
	{
		for (ProcedureQuestion question : getCurrentRecordQuestions())
		{
			question.setAnswer(null);
		}
	}

	/**
	 * Builds a new list by matching each question's record index: null picks the template
	 * questions that have no index, and a number picks that record. For example, with templates A
	 * and B and records 0 and 1 copied from them, index 1 returns the two record-1 copies.
	 */
	public List<ProcedureQuestion> getQuestionsForRecordIndex(Integer recordIndex)
	{
		List<ProcedureQuestion> questions = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getQuestions())
		{
			if (recordIndex == null)
			{
				if (question.getRecordIndex() != null)
				{
					continue;
				}

				questions.add(question);
				continue;
			}

			if (!recordIndex.equals(question.getRecordIndex()))
			{
				continue;
			}

			questions.add(question);
		}
		return (questions);
	}

	/**
	 * Appends copies of the template questions for the given index to the main list and returns
	 * the copies. totalRecords is left to the caller, as addNewBlankRecord does.
	 */
	public List<ProcedureQuestion> createQuestionsForRecordIndex(Integer recordIndex)
	{
		// One uid shared by all questions of the new record
		String uid = Util.generateUUID();

		List<ProcedureQuestion> blankRecord = new ArrayList<ProcedureQuestion>();
		List<ProcedureQuestion> templateQuestions = getQuestionsForRecordIndex(null);
		for (ProcedureQuestion question : templateQuestions)
		{
			ProcedureQuestion qCopy = question.createCopyForRecordIndex(recordIndex, uid);
			blankRecord.add(qCopy);
		}

		getQuestions().addAll(blankRecord);
		return (blankRecord);
	}

	/**
	 * Leaves only the template questions and clears the has-no-entry answer. Records are dropped
	 * from the main list without passing through deactivateQuestions, so they never reach
	 * deactivatedQuestions. Does nothing for other display types.
	 */
	public void resetMultiRecordQuestions() throws Exception
	{
		if (!getIsDisplayTypeMultiRecord())
		{
			return;
		}

		// Get the blank questions and exclude any others
		List<ProcedureQuestion> blankRecord = new ArrayList<ProcedureQuestion>();

		ProcedureQuestion hasNoEntryQuestion = this.getHasNoEntryQuestion();
		if (hasNoEntryQuestion != null)
		{
			hasNoEntryQuestion.setAnswer(null);
		}
		blankRecord.addAll(getQuestionsForRecordIndex(null));

		// Reset the procedure
		setTotalRecords(0);
		// Also drops the cached record questions, which would otherwise still hold removed
		// records.
		setCurrentRecordIndex(null);
		setQuestions(blankRecord);
	}

	/**
	 * The new record takes the next index and becomes the blank record. For example, with
	 * totalRecords 2 it sets the blank index to 2, creates record 2 and raises the total to 3. A
	 * null total is treated as 0.
	 */
	public void addNewBlankRecord()
	{
		Integer totalRecords = getTotalRecords();
		if (totalRecords == null)
		{
			totalRecords = 0;
		}

		setBlankRecordIndex(totalRecords);
		createQuestionsForRecordIndex(totalRecords);
		setTotalRecords(totalRecords + 1);
	}

	/**
	 * Removes the questions of the highest record index and lowers totalRecords by one; with no
	 * records it does nothing. It removes whatever record is last, whether or not it is the blank
	 * one, and leaves the current index and the blank index as they are.
	 */
	public void undoAddNewBlankRecord()
	{
		Integer totalRecords = getTotalRecords();
		if (totalRecords == null || totalRecords == 0)
		{
			return;
		}

		// Remove the last record
		setCurrentRecordIndex(totalRecords - 1);
		// For a multi-record procedure, the loop walks the cached record list, which is a
		// different list from the main list it removes from.
		for (ProcedureQuestion question : getCurrentRecordQuestions())
		{
			getQuestions().remove(question);
		}
		setTotalRecords(totalRecords - 1);
	}

	public Integer getBlankRecordIndex()
	{
		return m_blankRecordIndex;
	}

	public void setBlankRecordIndex(Integer blankRecordIndex)
	{
		this.m_blankRecordIndex = blankRecordIndex;
	}

	/**
	 * The blank record is not an existing record. For example, a total of 1 with a blank index set
	 * gives 0 and returns false. A null total counts as 0.
	 */
	public boolean getHasExistingRecords()
	{
		int totalRecords = (getTotalRecords() == null) ? 0 : getTotalRecords();
		if (this.getBlankRecordIndex() != null)
		{
			// Exclude the blank record
			totalRecords--;
		}
		return (totalRecords > 0);
	}

	/**
	 * One-based indexes of deactivated records that have at least one question with auditable
	 * changes, each listed once in first-seen order. Returns null when nothing was ever
	 * deactivated, and an empty list when nothing changed.
	 */
	public List<Integer> getDeactivatedRecordIndexesWithAuditableChanges()
	{
		if (getDeactivatedQuestions() == null)
		{
			return (null);
		}

		List<Integer> closedRecordIndexes = new ArrayList<Integer>();
		for (ProcedureQuestion q : getDeactivatedQuestions())
		{
			if (!q.getHasAuditableChanges())
			{
				continue;
			}

			// NOTE: record indexes are zero-based but the result
			// uses one-based indexing
			Integer recordIndex = (q.getRecordIndex() + 1);
			// For example, deactivated questions from records 0, 0 and 2 with changes give [1, 3].
			if (!closedRecordIndexes.contains(recordIndex))
			{
				closedRecordIndexes.add(recordIndex);
			}
		}
		return (closedRecordIndexes);
	}

	public List<ProcedureQuestion> getDeactivatedQuestions()
	{
		return deactivatedQuestions;
	}

	public void setDeactivatedQuestions(List<ProcedureQuestion> deactivatedQuestions)
	{
		this.deactivatedQuestions = deactivatedQuestions;
	}

	public ProcedureQuestion getHasNoEntryQuestion()
	{
		return m_hasNoEntryQuestion;
	}

	public void setHasNoEntryQuestion(ProcedureQuestion hasNoEntryQuestion)
	{
		m_hasNoEntryQuestion = hasNoEntryQuestion;
	}

	/**
	 * Returns 0 when the procedure has no no-entry text. Otherwise it returns the has-no-entry
	 * answer as an integer, with 0 as the default passed to Util.toInteger. The has-no-entry
	 * question must be set whenever noEntryText is not blank.
	 */
	public Integer getHasNoEntry()
	{
		if (Util.isBlankOrNull(getNoEntryText()))
		{
			return (Util.S_INTEGER_ZERO);
		}
		return Util.toInteger(getHasNoEntryQuestion().getAnswer(), Util.S_INTEGER_ZERO);
	}

	/**
	 * Ignored without no-entry text. Null is stored as "0", so the answer is set from an Integer
	 * each time.
	 */
	public void setHasNoEntry(Integer hasNoEntry)
	{
		if (Util.isBlankOrNull(getNoEntryText()))
		{
			return;
		}
		hasNoEntry = (hasNoEntry == null) ? Util.S_INTEGER_ZERO : hasNoEntry;
		getHasNoEntryQuestion().setAnswer(hasNoEntry.toString());
	}

	public ProcedureQuestion getPermanentProcedureHasChangesQuestion()
	{
		return m_permanentProcedureHasChangesQuestion;
	}

	public void setPermanentProcedureHasChangesQuestion(ProcedureQuestion permanentProcedureHasChangesQuestion)
	{
		m_permanentProcedureHasChangesQuestion = permanentProcedureHasChangesQuestion;
	}

	/**
	 * Null when there is no such question; otherwise its answer as an integer, defaulting to 0.
	 */
	public Integer getPermanentProcedureHasChanges()
	{
		if (getPermanentProcedureHasChangesQuestion() == null)
		{
			return (null);
		}
		if (getPermanentProcedureHasChangesQuestion() == null)
		{
			return (Util.S_INTEGER_ZERO);
		}
		return Util.toInteger(getPermanentProcedureHasChangesQuestion().getAnswer(), Util.S_INTEGER_ZERO);
	}

	/**
	 * Ignored when there is no such question; null is stored as "0".
	 */
	public void setPermanentProcedureHasChanges(Integer hasChanges)
	{
		if (getPermanentProcedureHasChangesQuestion() == null)
		{
			return;
		}
		hasChanges = (hasChanges == null) ? Util.S_INTEGER_ZERO : hasChanges;
		getPermanentProcedureHasChangesQuestion().setAnswer(hasChanges.toString());
	}

	/**
	 * A fresh list in a fixed order: the permanent-changes question, the has-no-entry question,
	 * the main list, then deactivated questions. Adding to it leaves the procedure unchanged.
	 */
	public List<ProcedureQuestion> getAllQuestions()
	{
		List<ProcedureQuestion> allQuestions = new ArrayList<ProcedureQuestion>();
		if (this.getPermanentProcedureHasChangesQuestion() != null)
		{
			allQuestions.add(this.getPermanentProcedureHasChangesQuestion());
		}
		if (getHasNoEntryQuestion() != null)
		{
			allQuestions.add(getHasNoEntryQuestion());
		}
		allQuestions.addAll(getQuestions());
		if (getDeactivatedQuestions() != null)
		{
			allQuestions.addAll(getDeactivatedQuestions());
		}
		return (allQuestions);
	}

	public Integer getProcedureIndex()
	{
		return m_procedureIndex;
	}

	public void setProcedureIndex(Integer procedureIndex)
	{
		m_procedureIndex = procedureIndex;
	}

	public Long getSubjectVisitProcedureKey()
	{
		return subjectVisitProcedureKey;
	}

	public void setSubjectVisitProcedureKey(Long subjectVisitProcedureKey)
	{
		this.subjectVisitProcedureKey = subjectVisitProcedureKey;
	}

	public Long getCarryForwardSubjectVisitProcedureKey()
	{
		return carryForwardSubjectVisitProcedureKey;
	}

	public void setCarryForwardSubjectVisitProcedureKey(Long carryForwardSubjectVisitProcedureKey)
	{
		this.carryForwardSubjectVisitProcedureKey = carryForwardSubjectVisitProcedureKey;
	}

	public Long getInitialUserKey()
	{
		return initialUserKey;
	}

	public void setInitialUserKey(Long initialUserKey)
	{
		this.initialUserKey = initialUserKey;
	}

	public Date getInitialDateCompleted()
	{
		return initialDateCompleted;
	}

	public void setInitialDateCompleted(Date initialDateCompleted)
	{
		this.initialDateCompleted = initialDateCompleted;
	}

	public Long getStudyProcedureKey()
	{
		return studyProcedureKey;
	}

	public void setStudyProcedureKey(Long studyProcedureKey)
	{
		this.studyProcedureKey = studyProcedureKey;
	}

	public Integer getTotalRecords()
	{
		return totalRecords;
	}

	public void setTotalRecords(Integer totalRecords)
	{
		this.totalRecords = totalRecords;
	}

	/**
	 * False for other display types. For multi-record procedures it is true as soon as one
	 * question has both a multi-record uid and a non-blank answer.
	 */
	public Boolean getHasPopulatedRecords()
	{
		Boolean hasPopulatedRecords = false;
		if (!getIsDisplayTypeMultiRecord())
		{
			return (hasPopulatedRecords);
		}

		for (ProcedureQuestion question : getQuestions())
		{
			if (!Util.isBlankOrNull(question.getMultiRecordUid()) && !Util.isBlankOrNull(question.getAnswer()))
			{
				hasPopulatedRecords = true;
				break;
			}
		}
		return (hasPopulatedRecords);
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

	public Date getDateCompleted()
	{
		return dateCompleted;
	}

	public void setDateCompleted(Date dateCompleted)
	{
		this.dateCompleted = dateCompleted;
	}

	public Date getSyncDate()
	{
		return syncDate;
	}

	public void setSyncDate(Date syncDate)
	{
		this.syncDate = syncDate;
	}

	/**
	 * Read and write share the name hasChanges, without get or set prefixes; null reads as FALSE.
	 */
	public Boolean hasChanges()
	{
		return hasChanges == null ? Boolean.FALSE : hasChanges;
	}

	public void hasChanges(Boolean hasChanges)
	{
		this.hasChanges = hasChanges;
	}

	/**
	 * Null reads as FALSE.
	 */
	public Boolean getIsInvoicedOrReconciled()
	{
		return isInvoicedOrReconciled == null ? Boolean.FALSE : isInvoicedOrReconciled;
	}

	public void setIsInvoicedOrReconciled(Boolean isInvoicedOrReconciled)
	{
		this.isInvoicedOrReconciled = isInvoicedOrReconciled;
	}

	public List<ProcedureQuestion> getCurrentRecordQuestionsWithRules()
	{
		List<ProcedureQuestion> questionsWithRules = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getCurrentRecordQuestions())
		{
			if (question.getHasRules())
			{
				questionsWithRules.add(question);
			}
		}
		return (questionsWithRules);
	}

	/**
	 * True when the current record has any question with rules; like the date, comment-logic and
	 * calculation checks below, it looks only at the current record.
	 */
	public boolean getHasQuestionsWithRules()
	{
		return !getCurrentRecordQuestionsWithRules().isEmpty();
	}

	/**
	 * Counts the date, date-allowing-ongoing and datetime formats.
	 */
	public List<ProcedureQuestion> getCurrentRecordQuestionsWithDate()
	{
		List<ProcedureQuestion> questionsWithDate = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getCurrentRecordQuestions())
		{
			if (question.getIsFormatTypeDate() || question.getIsFormatTypeDateAllowOngoing() || question.getIsFormatTypeDatetime())
			{
				questionsWithDate.add(question);
			}
		}
		return (questionsWithDate);
	}

	public boolean getHasQuestionsWithDate()
	{
		return !getCurrentRecordQuestionsWithDate().isEmpty();
	}

	/**
	 * Covers the whole main list across all records; reconcileData uses it to rebuild answer
	 * comments.
	 */
	public List<ProcedureQuestion> getQuestionsWithCommentLogic()
	{
		List<ProcedureQuestion> questionsWithCommentLogic = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getQuestions())
		{
			if (question.getHasCommentLogic())
			{
				questionsWithCommentLogic.add(question);
			}
		}
		return (questionsWithCommentLogic);
	}

	public List<ProcedureQuestion> getCurrentRecordQuestionsWithCommentLogic()
	{
		List<ProcedureQuestion> questionsWithCommentLogic = new ArrayList<ProcedureQuestion>();
		for (ProcedureQuestion question : getCurrentRecordQuestions())
		{
			if (question.getHasCommentLogic())
			{
				questionsWithCommentLogic.add(question);
			}
		}
		return (questionsWithCommentLogic);
	}

	public boolean getHasQuestionsWithCommentLogic()
	{
		return !getCurrentRecordQuestionsWithCommentLogic().isEmpty();
	}

	/**
	 * The formula-type subset of the calculation questions. Calling it also refreshes their source
	 * questions through getQuestionsWithCalculationsForRecordIndex.
	 */
	public List<ProcedureQuestion> getCurrentRecordQuestionsWithCalculationFormulas()
	{
		List<ProcedureQuestion> currentRecordQuestions = new ArrayList<ProcedureQuestion>();
		List<ProcedureQuestion> questionsWithCalculations = getCurrentRecordQuestionsWithCalculations();
		for (ProcedureQuestion question : questionsWithCalculations)
		{
			if (question.getIsCalculationTypeFormula())
			{
				currentRecordQuestions.add(question);
			}
		}
		return (currentRecordQuestions);
	}

	public List<ProcedureQuestion> getCurrentRecordQuestionsWithCalculations()
	{
		return (getQuestionsWithCalculationsForRecordIndex(getCurrentRecordIndex()));
	}

	/**
	 * Besides listing one record's calculation questions, it stores on each of them the questions
	 * its calculation fields name. These are looked up by variable name in that same record.
	 */
	public List<ProcedureQuestion> getQuestionsWithCalculationsForRecordIndex(Integer recordIndex)
	{
		List<ProcedureQuestion> questionsWithCalculations = new ArrayList<ProcedureQuestion>();
		List<ProcedureQuestion> questionsForRecord = getQuestionsForRecordIndex(recordIndex);
		for (ProcedureQuestion question : questionsForRecord)
		{
			if (question.getIsTypeCalculation())
			{
				// cache the source questions
				List<ProcedureQuestion> sourceQuestions = new ArrayList<ProcedureQuestion>();
				for (String inputFieldName : question.getCalculationFields())
				{
					// get the source question
					ProcedureQuestion sourceQuestion = this.findQuestionByRecordIndexAndVariableName(recordIndex, inputFieldName);
					if (sourceQuestion == null)
					{
						// build a brand new question object so we won't freak
						// out when working with it
						sourceQuestion = new ProcedureQuestion();
						sourceQuestion.setQuestion(inputFieldName);
						sourceQuestion.setAnswer(inputFieldName);
					}
					sourceQuestions.add(sourceQuestion);
				}
				question.setCalculationSourceQuestions(sourceQuestions);

				questionsWithCalculations.add(question);
			}
		}
		return (questionsWithCalculations);
	}

	public boolean getHasQuestionsWithCalculations()
	{
		return !getCurrentRecordQuestionsWithCalculations().isEmpty();
	}

	/**
	 * Rebuilds the main list as the templates plus the kept records. With the has-no-entry box
	 * checked, every question with an initial answer user or a carry-forward uid is deactivated
	 * and kept, and the rest are dropped. Otherwise records are walked from index 0 until an index
	 * with no questions; deactivated and unanswered records are dropped and the rest renumbered
	 * from 0. For example, records 0 answered, 1 deactivated, 2 answered and 3 blank become
	 * records 0 and 1 with a total of 2.
	 */
	protected void reconcileMultiRecords()
	{
		List<ProcedureQuestion> reconciledQuestions = new ArrayList<ProcedureQuestion>();
		reconciledQuestions.addAll(getQuestionsForRecordIndex(null));

		boolean hasNoEntry = Util.S_INTEGER_ONE.equals(getHasNoEntry());
		// Ends as the count of kept records and becomes totalRecords; on the has-no-entry path it
		// stays 0.
		int newRecordIndex = 0;
		if (hasNoEntry)
		{
			// this is from a hasNoEntry record,
			// deactivate all other questions
			for (ProcedureQuestion question : getQuestions())
			{
				// Questions never answered and not carried forward are left out, so they vanish
				// from the procedure.
				if (question.getInitialAnswerUserKey() == null && Util.isBlankOrNull(question.getCarryForwardMultiRecordUid()))
				{
					continue;
				}
				question.setIsActive(Util.S_INTEGER_ZERO);
				reconciledQuestions.add(question);
			}
		}
		else
		{
			// this is from a newly added record,
			// or a deactivated record which will remain deactivated
			setCurrentRecordIndex(0); // this is important for
										// getCurrentRecordQuestions() to work

			List<ProcedureQuestion> currentRecordQuestions = getCurrentRecordQuestions();
			int oldRecordIndex = 0;
			// The walk stops at the first index with no questions, so record indexes must run
			// without gaps from 0; records past a gap would be left out of the rebuilt list.
			while (!Util.isEmptyOrNull(currentRecordQuestions))
			{
				if (!this.getIsCurrentRecordDeactivated())
				{
					List<ProcedureQuestion> answeredQuestions = getCurrentRecordAnsweredQuestions();
					if (!Util.isEmptyOrNull(answeredQuestions))
					{
						// Renumber the records that have answers
						for (ProcedureQuestion q : currentRecordQuestions)
						{
							// Renumbering during the walk cannot collide: a record only moves to
							// an index no higher than its own, and later steps look only at higher
							// indexes.
							q.setRecordIndex(newRecordIndex);
						}

						reconciledQuestions.addAll(currentRecordQuestions);
						newRecordIndex++;
					}
					else
					{
						// Filter out the new blank records
						deactivateQuestions(currentRecordQuestions);
					}
				}

				// Move to the next record
				oldRecordIndex++;
				// The walk ends with the current index one past the last old record.
				this.setCurrentRecordIndex(oldRecordIndex);
				currentRecordQuestions = getCurrentRecordQuestions();
			}

			// Cleared because the blank record has just been either deactivated or, if answered,
			// renumbered as a real record.
			this.setBlankRecordIndex(null);
		}

		// setup the final reconciled data
		setTotalRecords(newRecordIndex);
		// Replacing the list drops deactivated and unanswered records; only those kept in
		// deactivatedQuestions remain reachable.
		setQuestions(reconciledQuestions);
	}

	/**
	 * Order matters. Records are reconciled first so that selection and comment cleanup run only
	 * on the questions that remain, and disabled questions are emptied last, after comments have
	 * been rebuilt.
	 */
	public void reconcileData()
	{
		if (getIsDisplayTypeMultiRecord())
		{
			reconcileMultiRecords();
		}

		// reconcile single and multi-select questions
		for (ProcedureQuestion question : getQuestions())
		{
			if (!question.getIsTypeSingleSelect() && !question.getIsTypeMultiSelect())
			{
				continue;
			}

			// Each option's selected flag comes from whether its answer appears in the question's
			// answer values. For example, answers A and C select options A and C and clear B.
			List<String> answers = question.getAnswerValues();
			for (ProcedureQuestion.AnswerOption option : question.getAnswerOptions())
			{
				option.setIsSelected(answers.contains(option.getAnswer()));
			}
		}

		// reconcile responses with their comments
		for (ProcedureQuestion question : getQuestionsWithCommentLogic())
		{
			question.calculateSelectedAnswerOptions();
			Map<String, String> answerCommentsJson = new HashMap<String, String>();

			for (ProcedureQuestion.AnswerOption option : question.getAnswerOptionsWithCommentLogic())
			{
				if (!option.getIsSelected() || !option.getHasCommentLogic())
				{
					continue;
				}

				answerCommentsJson.put(option.getAnswer(), option.getAnswerComment());
			}

			// Comments are stored as a JSON object from option answer to comment, for example
			// {"A":"see note"}; HashMap gives no fixed key order.
			if (!answerCommentsJson.isEmpty())
			{
				question.setAnswerComments(gson().toJson(answerCommentsJson));
			}
			else if (!question.getIsNotDone())
			{
				// cleanup comments for answers which are no longer selected
				question.setAnswerComments(null);
			}
		}

		// cleanup disabled questions
		for (ProcedureQuestion question : getDisabledQuestions())
		{
			// Runs after the comment rebuild, so a disabled question ends with no answer and no
			// comments even if comments were just built for it.
			question.setAnswer(null);
			question.setAnswerComments(null);
		}
	}

	/**
	 * Always reconciles first, then picks the status. A checked has-no-entry box gives COMPLETED.
	 * A multi-record procedure whose has-no-entry question is marked not done, with nothing
	 * deactivated, gets COMPLETED only if that question changed. Nothing answered gives
	 * PARTIALLY_COMPLETED, unless status is still null and nothing was deactivated. No unanswered
	 * questions gives COMPLETED; otherwise PARTIALLY_COMPLETED. For example, 4 questions with 3
	 * answered and one incomplete end partially completed.
	 */
	public void markCompleted(Long userKey)
	{
		this.reconcileData();

		if (getIsDisplayTypeMultiRecord() && Util.S_INTEGER_ONE.equals(getHasNoEntry()))
		{
			// special case for checked record with no entry
			this.setStatus(S_STATUS_COMPLETED);
		}
		else if (getIsDisplayTypeMultiRecord() && getHasNoEntryQuestion() != null && getHasNoEntryQuestion().getIsNotDone() && Util.isEmptyOrNull(getDeactivatedQuestions()))
		{
			// Special case for auto-complete multi-record procedures and
			// un-checking the 'has no entry' box
			if (!getHasNoEntryQuestion().getHasChanges())
			{
				// No changes to the 'has no entry' question, leave the
				// procedure as it is
				return;
			}

			this.setStatus(S_STATUS_COMPLETED);
		}
		else if (Util.isEmptyOrNull(getAnsweredQuestions()))
		{
			// nothing answered, no status yet and nothing deactivated
			if ((this.getStatus() == null) && Util.isEmptyOrNull(getDeactivatedQuestions()))
			{
				// This early return, like the one above, skips the date, user and change flag
				// below, although reconcileData has already changed the questions.
				return;
			}
			this.setStatus(S_STATUS_PARTIALLY_COMPLETED);
		}
		else if (Util.isEmptyOrNull(getUnansweredQuestions()))
		{
			this.setStatus(S_STATUS_COMPLETED);
		}
		else
		{
			this.setStatus(S_STATUS_PARTIALLY_COMPLETED);
		}
		// Every path that sets a status also records the time, the user and a pending change.
		this.setDateCompleted(new Date());
		this.setUserKey(userKey);
		this.hasChanges(true);
	}

	/*
	 * Remove unnecessary/secondary data before transferring to client
	 */
	public void optimizeForClientTransfer()
	{
		// Afterwards display type and no-entry text are null, so getIsDisplayTypeMultiRecord is
		// false and getHasNoEntry returns 0. Methods that depend on these, on rules or on
		// carry-forward settings should run before this call.
		setSubjectVisitProcedureKey(null);
		setUserKey(null);

		// Unused/relocated data from client
		setDisplayOrder(null);
		setCategory(null);
		setName(null);
		setInstructions(null);
		setInformedConsentDocumentKey(null);
		setInformedConsentVersion(null);
		setInformedConsentVersionDate(null);
		setLatestUnsignedInformedConsentDocument(null);
		setDisplayType(null);
		setNoEntryText(null);
		setCarryForwardRecords(null);

		// Authentication Fields
		setUsersWithAccess(null);

		// Related Objects
		setRules(null);
		setProgressNotes(null);

		// Prep the questions
		for (ProcedureQuestion question : getQuestions())
		{
			question.optimizeForClientTransfer();
		}
	}

	public Integer getDisplayOrder()
	{
		return this.displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder)
	{
		this.displayOrder = displayOrder;
	}

	/* Authentication Fields */
	public Integer getSecurityEnforcementType()
	{
		return securityEnforcementType;
	}

	public void setSecurityEnforcementType(Integer securityEnforcementType)
	{
		this.securityEnforcementType = securityEnforcementType;
	}

	public Integer getSecurityAccessType()
	{
		return securityAccessType;
	}

	public void setSecurityAccessType(Integer securityAccessType)
	{
		this.securityAccessType = securityAccessType;
	}

	public String getSecurityUserKeysWithAccess()
	{
		return securityUserKeysWithAccess;
	}

	public void setSecurityUserKeysWithAccess(String securityUserKeysWithAccess)
	{
		this.securityUserKeysWithAccess = securityUserKeysWithAccess;
	}

	public String getSecurityRegulatoryDutyKeysWithAccess()
	{
		return securityRegulatoryDutyKeysWithAccess;
	}

	public void setSecurityRegulatoryDutyKeysWithAccess(String securityRegulatoryDutyKeysWithAccess)
	{
		this.securityRegulatoryDutyKeysWithAccess = securityRegulatoryDutyKeysWithAccess;
	}

	public String getSecurityRegulatoryDutyNamesWithAccess()
	{
		return securityRegulatoryDutyNamesWithAccess;
	}

	public void setSecurityRegulatoryDutyNamesWithAccess(String securityRegulatoryDutyNamesWithAccess)
	{
		this.securityRegulatoryDutyNamesWithAccess = securityRegulatoryDutyNamesWithAccess;
	}

	/* Data Fields which can be set by client */
	public Integer getCategory()
	{
		return category;
	}

	public void setCategory(Integer category)
	{
		this.category = category;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getInstructions()
	{
		return instructions;
	}

	public void setInstructions(String instructions)
	{
		this.instructions = instructions;
	}

	public Long getInformedConsentDocumentKey()
	{
		return informedConsentDocumentKey;
	}

	public void setInformedConsentDocumentKey(Long informedConsentDocumentKey)
	{
		this.informedConsentDocumentKey = informedConsentDocumentKey;
	}

	public String getInformedConsentVersion()
	{
		return informedConsentVersion;
	}

	public void setInformedConsentVersion(String informedConsentVersion)
	{
		this.informedConsentVersion = informedConsentVersion;
	}

	public Date getInformedConsentVersionDate()
	{
		return informedConsentVersionDate;
	}

	public void setInformedConsentVersionDate(Date informedConsentVersionDate)
	{
		this.informedConsentVersionDate = informedConsentVersionDate;
	}

	public InformedConsentDocument getLatestUnsignedInformedConsentDocument()
	{
		return latestUnsignedInformedConsentDocument;
	}

	public void setLatestUnsignedInformedConsentDocument(InformedConsentDocument latestUnsignedInformedConsentDocument)
	{
		this.latestUnsignedInformedConsentDocument = latestUnsignedInformedConsentDocument;
	}

	public Integer getAllowSkip()
	{
		return allowSkip;
	}

	public void setAllowSkip(Integer allowSkip)
	{
		this.allowSkip = allowSkip;
	}

	public Integer getDisplayType()
	{
		return displayType;
	}

	public void setDisplayType(Integer displayType)
	{
		this.displayType = displayType;
	}

	public String getNoEntryText()
	{
		return noEntryText;
	}

	public void setNoEntryText(String noEntryText)
	{
		this.noEntryText = noEntryText;
	}

	public Integer getCarryForwardRecords()
	{
		return carryForwardRecords;
	}

	public void setCarryForwardRecords(Integer carryForwardRecords)
	{
		this.carryForwardRecords = carryForwardRecords;
	}

	public List<ProcedureQuestion> getQuestions()
	{
		return questions;
	}

	public void setQuestions(List<ProcedureQuestion> questions)
	{
		this.questions = questions;
	}

	public List<ProcedureUserWithAccess> getUserWithAccess()
	{
		return usersWithAccess;
	}

	public void setUsersWithAccess(List<ProcedureUserWithAccess> usersWithAccess)
	{
		this.usersWithAccess = usersWithAccess;
	}

	public List<ProcedureRule> getRules()
	{
		return rules;
	}

	public void setRules(List<ProcedureRule> rules)
	{
		this.rules = rules;
	}

	public List<ProgressNote> getProgressNotes()
	{
		return progressNotes;
	}

	public void setProgressNotes(List<ProgressNote> progressNotes)
	{
		this.progressNotes = progressNotes;
	}

	/**
	 * Inserts at position 0, so the list runs newest first by insertion. The list is created on
	 * first use, and the note is dated now.
	 */
	public ProgressNote addProgressNote(Long userKey, Integer status, String note)
	{
		ProgressNote progressNote = new ProgressNote();
		progressNote.setUserKey(userKey);
		progressNote.setNote(note);
		progressNote.setStatus(status);
		progressNote.setDateEntered(new Date());

		List<ProgressNote> progressNotes = this.getProgressNotes();
		if (progressNotes == null)
		{
			progressNotes = new ArrayList<ProgressNote>();
			this.setProgressNotes(progressNotes);
		}

		progressNotes.add(0, progressNote);
		return (progressNote);
	}

	/**
	 * Picks by dateEntered, not by list position. On equal dates the earlier entry in the list
	 * wins because the test is strictly before. Returns null when the list is empty.
	 */
	public ProgressNote getLatestProgressNote()
	{
		ProgressNote latestProgressNote = null;
		for (ProgressNote progressNote : this.getProgressNotes())
		{
			if ((latestProgressNote == null) || latestProgressNote.getDateEntered().before(progressNote.getDateEntered()))
			{
				latestProgressNote = progressNote;
			}
		}
		return (latestProgressNote);
	}

	/**
	 * A null key returns null without scanning; otherwise the first note with an equal key is
	 * returned.
	 */
	public ProgressNote findProgressNoteBySubjectVisitProgressNoteKey(Long subjectVisitProgressNoteKey)
	{
		if (subjectVisitProgressNoteKey == null)
		{
			return (null);
		}

		for (ProgressNote progressNote : this.getProgressNotes())
		{
			if (subjectVisitProgressNoteKey.equals(progressNote.getSubjectVisitProgressNoteKey()))
			{
				return (progressNote);
			}
		}

		return (null);
	}

	@Override
	public String toJson()
	{
		// Gson also leaves out the transient fields when writing, so a round trip through
		// createFromJson loses the visit, the caches, the record indexes and the security error
		// details.
		return (gson().toJson(this));
	}
}
