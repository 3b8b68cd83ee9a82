/*
 * Models one form question with its answer, and parses the compact text fields that set it up:
 * newline-separated select options with optional JSON settings after " -> ", validation rules
 * written as "query -> alert", and calculation rules written as "Method(fields)". The answer is
 * kept as one string. setAnswers sorts multi-select values and joins them with newlines, and
 * getAnswerValues splits them back; per-option comments are kept in answerComments as a JSON map
 * from option label to comment. getAnswerOptions builds AnswerOption objects from selectOptions,
 * marks the selected ones, attaches their comments and caches the list until clearAnswerOptions is
 * called, and the completeness, comment and alert checks read that cached list. The transient
 * previous* fields hold the values that getHasChanges compares the current values against.
 */
package io.peltenor.webservice.data;

import com.google.gson.reflect.TypeToken;
import com.valdatra.util.Util;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Relies on the static gson() of BaseDataObject to read option settings and the answer-comment
 * map, and to write AnswerOption JSON.
 */
public class ProcedureQuestion extends BaseDataObject
{
    /**
     * Sentinel answer set by markNotDone. getIsNotDone matches the whole answer exactly, and while
     * it is set getAnswerOptions selects nothing and does not read answerComments as JSON.
     */
    public static final String S_ANSWER_NOT_DONE = "[NOT DONE]";
    /**
     * Joins and splits multi-select values. It is the same newline as the option and rule
     * delimiters, so each value, option and rule takes exactly one line.
     */
    public static final String S_ANSWER_DELIMITER = "\n";
    public static final String S_ANSWER_SEPARATOR = ", ";
    public static final String S_OPTION_DELIMITER = "\n";
    public static final String S_RULE_DELIMITER = "\n";
    /**
     * Separates an option label from its JSON settings and a validation query from its alert. The
     * surrounding spaces are part of the separator, so "a->b" is not split.
     */
    public static final String S_RULE_THEN = " -> ";
    /**
     * Returned by getInputFieldName for the has-no-entry type, whatever the variable name or
     * record index.
     */
    public static final String S_HAS_NO_ENTRY_INPUT_FIELD_NAME = "_hasNoEntry";
    public static final String S_DISABLED_FIELD_DELIMITER = "; ";
    /**
     * Both patterns are used with Locale.US, so month abbreviations are English; "05-Mar-2021" is
     * 11 characters and "05-Mar-2021 14:30" is 17, which are the minimum lengths the validators
     * check.
     */
    public static final String S_CLINICAL_DATE_FORMAT = "dd-MMM-yyyy";
    public static final String S_CLINICAL_DATETIME_FORMAT = "dd-MMM-yyyy HH:mm";
    /**
     * Accepted as a valid date by isValidClinicalDate with an exact, case-sensitive match;
     * parseClinicalDate cannot parse it and returns null.
     */
    public static final String S_CLINICAL_DATE_ONGOING = "ONGOING";
    /**
     * Value of an option's comments setting that makes AnswerOption.getHasCommentLogic true,
     * meaning a comment is required when that option is selected.
     */
    public static final String S_COMMENTS_REQUIRED = "required";

    /**
     * Question type codes, matched against type with equals. Integer.equals compares values, so
     * any Integer holding 1 matches the single-select code even though these are distinct boxed
     * instances.
     */
    public static final Integer S_TYPE_SINGLE_SELECT = new Integer(1);
    public static final Integer S_TYPE_MULTI_SELECT = new Integer(2);
    public static final Integer S_TYPE_FREE_ENTRY = new Integer(3);
    public static final Integer S_TYPE_CALCULATION = new Integer(4);
    public static final Integer S_TYPE_HAS_NO_ENTRY = new Integer(5);
    public static final Integer S_TYPE_PERMANENT_PROCEDURE_HAS_CHANGES = new Integer(6);

    /**
     * Answer format codes, each matched by exact equality; no code here checks ranges, so a new
     * date format needs its own check in getIsOneOfFormatTypeDates.
     */
    public static final Integer S_FORMAT_TYPE_TEXT = new Integer(1);
    public static final Integer S_FORMAT_TYPE_DATE = new Integer(10);
    public static final Integer S_FORMAT_TYPE_DATE_ALLOW_ONGOING = new Integer(11);
    public static final Integer S_FORMAT_TYPE_DATETIME = new Integer(12);
    public static final Integer S_FORMAT_TYPE_NUMBER = new Integer(20);
    public static final Integer S_FORMAT_TYPE_NUMBER_ALLOW_DECIMALS = new Integer(21);

    /**
     * Method names that getCalculationMethod reads as the text before "(" in calculationRules,
     * e.g. "Sum" from "Sum(a, b)". getIsCalculationTypeFormula compares against Formula.
     */
    public static final String S_CALCULATION_TYPE_FORMULA = "Formula";
    public static final String S_CALCULATION_TYPE_SUM = "Sum";
    public static final String S_CALCULATION_TYPE_SUBTRACT = "Subtract";
    public static final String S_CALCULATION_TYPE_DIVIDE = "Divide";
    public static final String S_CALCULATION_TYPE_AVERAGE = "Average";
    public static final String S_CALCULATION_TYPE_AGE = "Age";
    public static final String S_CALCULATION_TYPE_BMI_CENTIMETERS_KILLOGRAMS = "BMICentimetersKillograms";
    public static final String S_CALCULATION_TYPE_BMI_INCHES_POUNDS = "BMIInchesPounds";
    public static final String S_CALCULATION_TYPE_CONVERT_WEIGHT_POUNDS_TO_KILLOGRAMS = "WeightPoundsToKillograms";
    public static final String S_CALCULATION_TYPE_CONVERT_TEMP_FAHRENHEIT_TO_CELSIUS = "TempFahrenheitToCelsius";
    public static final String S_CALCULATION_TYPE_CONVERT_INCHES_TO_CENTIMETERS = "InchesToCentimeters";
    public static final String S_CALCULATION_TYPE_YEARS_BETWEEN_DATES = "YearsBetweenDates";

    /**
     * Stored rounding codes. getRoundingModeForJava converts them, because they differ from the
     * BigDecimal rounding constants.
     */
    public static final Integer S_ROUNDING_MODE_HALF_UP = 1;
    public static final Integer S_ROUNDING_MODE_HALF_DOWN = 2;
    public static final Integer S_ROUNDING_MODE_UP = 3;
    public static final Integer S_ROUNDING_MODE_DOWN = 4;
    public static final Integer S_ROUNDING_MODE_CEILING = 5;
    public static final Integer S_ROUNDING_MODE_FLOOR = 6;

    public boolean getIsTypeSingleSelect()
    {
        return S_TYPE_SINGLE_SELECT.equals(getType());
    }

    public boolean getIsTypeMultiSelect()
    {
        return S_TYPE_MULTI_SELECT.equals(getType());
    }

    public boolean getIsTypeFreeEntry()
    {
        return S_TYPE_FREE_ENTRY.equals(getType());
    }

    public boolean getIsTypeCalculation()
    {
        return S_TYPE_CALCULATION.equals(getType());
    }

    public boolean getIsTypeHasNoEntry()
    {
        return S_TYPE_HAS_NO_ENTRY.equals(getType());
    }

    public boolean getIsTypePermanentProcedureHasChanges()
    {
        return S_TYPE_PERMANENT_PROCEDURE_HAS_CHANGES.equals(getType());
    }

    /**
     * Formula needs both the calculation type and the method name, so a free-entry question with
     * "Formula(...)" rules returns false.
     */
    public boolean getIsCalculationTypeFormula()
    {
        if (!getIsTypeCalculation())
            return false;
        return S_CALCULATION_TYPE_FORMULA.equals(getCalculationMethod());
    }

    public boolean getIsFormatTypeText()
    {
        return S_FORMAT_TYPE_TEXT.equals(getFormatType());
    }

    public boolean getIsFormatTypeDate()
    {
        return S_FORMAT_TYPE_DATE.equals(getFormatType());
    }

    public boolean getIsFormatTypeDateAllowOngoing()
    {
        return S_FORMAT_TYPE_DATE_ALLOW_ONGOING.equals(getFormatType());
    }

    public boolean getIsFormatTypeDateOrDateAllowOngoing()
    {
        return S_FORMAT_TYPE_DATE.equals(getFormatType()) || S_FORMAT_TYPE_DATE_ALLOW_ONGOING.equals(getFormatType());
    }

    public boolean getIsFormatTypeDatetime()
    {
        return S_FORMAT_TYPE_DATETIME.equals(getFormatType());
    }

    public boolean getIsFormatTypeNumber()
    {
        return S_FORMAT_TYPE_NUMBER.equals(getFormatType());
    }

    public boolean getIsFormatTypeNumberAllowDecimals()
    {
        return S_FORMAT_TYPE_NUMBER_ALLOW_DECIMALS.equals(getFormatType());
    }

    public boolean getIsOneOfFormatTypeDates()
    {
        return getIsFormatTypeDatetime() || getIsFormatTypeDateOrDateAllowOngoing();
    }

    /**
     * A change is treated as auditable only if an initial answer was already recorded by a user or
     * the row was carried forward from another multi-record row; otherwise the first entry would
     * count as a change.
     */
    public boolean getHasAuditableChanges()
    {
        if (getInitialAnswerUserKey() == null && Util.isBlankOrNull(getCarryForwardMultiRecordUid()))
            return false;
        return getHasChanges();
    }

    /**
     * Compares current values with the previous* snapshot. For example answer "5" against previous
     * "4" is a change. If both answers are blank, nothing counts, not even changed comments or
     * flags.
     */
    public boolean getHasChanges()
    {
        if (Util.isBlankOrNull(getAnswer()) && Util.isBlankOrNull(getPreviousAnswer()))
            return false;
        // The current answer was cleared while a previous one existed; the inequality check below
        // would skip this because it only runs on a non-null current answer.
        if (getAnswer() == null && getPreviousAnswer() != null)
            return true;
        if (getAnswer() != null && !getAnswer().equals(getPreviousAnswer()))
            return true;
        // Comments and the disabled and active flags count only when the current value is
        // non-null; a current null against a non-null previous value is not reported by these
        // checks.
        if (getAnswerComments() != null && !getAnswerComments().equals(getPreviousAnswerComments()))
            return true;
        if (getIsDisabled() != null && !getIsDisabled().equals(getPreviousIsDisabled()))
            return true;
        if (getIsActive() != null && !getIsActive().equals(getPreviousIsActive()))
            return true;
        return false;
    }

    /**
     * Maps the stored rounding codes to the int rounding constants of java.math.BigDecimal. The
     * stored codes do not equal the Java values. A null or unknown mode falls back to half up.
     */
    public int getRoundingModeForJava()
    {
        // For example stored code 3 returns BigDecimal.ROUND_UP, while Java's own ROUND_UP value
        // is 0, so passing the stored code straight to BigDecimal would pick the wrong mode.
        if (S_ROUNDING_MODE_HALF_UP.equals(getRoundingMode()))
            return BigDecimal.ROUND_HALF_UP;
        if (S_ROUNDING_MODE_HALF_DOWN.equals(getRoundingMode()))
            return BigDecimal.ROUND_HALF_DOWN;
        if (S_ROUNDING_MODE_UP.equals(getRoundingMode()))
            return BigDecimal.ROUND_UP;
        if (S_ROUNDING_MODE_DOWN.equals(getRoundingMode()))
            return BigDecimal.ROUND_DOWN;
        if (S_ROUNDING_MODE_CEILING.equals(getRoundingMode()))
            return BigDecimal.ROUND_CEILING;
        if (S_ROUNDING_MODE_FLOOR.equals(getRoundingMode()))
            return BigDecimal.ROUND_FLOOR;
        return BigDecimal.ROUND_HALF_UP;
    }

    /**
     * Questions match when both types are set and equal. Free-entry questions must also share a
     * non-null format type; select and calculation types ignore format type.
     */
    public boolean isSameType(ProcedureQuestion question)
        throws Exception
    {
        if (getType() == null || question.getType() == null)
            return false;
        if (!getType().equals(question.getType()))
            return false;
        // The types are equal at this point, so testing the argument's type is the same as testing
        // this one's.
        if (question.getIsTypeFreeEntry())
        {
            if (getFormatType() == null || question.getFormatType() == null || !getFormatType().equals(question.getFormatType()))
                return false;
        }
        return true;
    }

    /**
     * Copies only the disabled flag, the answer and the comments; definition fields, keys and
     * record index stay as they are on the target. setAnswer on the target also rebuilds its
     * highlighted answer.
     */
    public void copyTo(ProcedureQuestion output)
        throws Exception
    {
        output.setIsDisabled(getIsDisabled());
        output.setAnswer(getAnswer());
        output.setAnswerComments(getAnswerComments());
    }

    public void copyFrom(ProcedureQuestion input)
        throws Exception
    {
        setIsDisabled(input.getIsDisabled());
        setAnswer(input.getAnswer());
        setAnswerComments(input.getAnswerComments());
    }

    public boolean getIsNotDone()
    {
        return S_ANSWER_NOT_DONE.equals(getAnswer());
    }

    /**
     * The comments become free text in place of the JSON comment map, which is why
     * getAnswerOptions skips JSON parsing while the answer is the not-done sentinel.
     */
    public void markNotDone(String comments)
    {
        setAnswer(S_ANSWER_NOT_DONE);
        setAnswerComments(comments);
    }

    /**
     * Clears both answer and comments, so any per-option comments held before markNotDone are not
     * restored.
     */
    public void undoNotDone()
    {
        setAnswer(null);
        setAnswerComments(null);
    }

    /**
     * Snapshot of the values from before editing, compared by getHasChanges and
     * getHasAuditableChanges. Being transient, these fields are left out of Java serialization of
     * the object.
     */
    protected transient boolean previousAnswerInitialized = false;
    protected transient String previousAnswer;
    protected transient String previousAnswerComments;
    protected transient Integer previousIsDisabled;
    protected transient Integer previousRecordIndex;
    protected transient Integer previousIsActive;

    /**
     * The change reason and its details are not transient, unlike the snapshot above, so they
     * travel with the object when it is serialized.
     */
    protected Integer changeReason;
    protected String changeReasonDetails;
    /**
     * Runtime links to the owning visit and to earlier completed answers; transient, so they are
     * left out when the object is serialized.
     */
    protected transient Visit visit;
    protected transient List<ProcedureQuestion> pastCompletedQuestions;

    public boolean getPreviousAnswerInitialized()
    {
        return previousAnswerInitialized;
    }

    public void setPreviousAnswerInitialized(boolean previousAnswerInitialized)
    {
        this.previousAnswerInitialized = previousAnswerInitialized;
    }

    public String getPreviousAnswer()
    {
        return previousAnswer;
    }

    public void setPreviousAnswer(String previousAnswer)
    {
        this.previousAnswer = previousAnswer;
    }

    public String getPreviousAnswerComments()
    {
        return previousAnswerComments;
    }

    public void setPreviousAnswerComments(String previousAnswerComments)
    {
        this.previousAnswerComments = previousAnswerComments;
    }

    public Integer getPreviousIsDisabled()
    {
        return previousIsDisabled;
    }

    public void setPreviousIsDisabled(Integer previousIsDisabled)
    {
        this.previousIsDisabled = previousIsDisabled;
    }

    public Integer getPreviousRecordIndex()
    {
        return previousRecordIndex;
    }

    public void setPreviousRecordIndex(Integer previousRecordIndex)
    {
        this.previousRecordIndex = previousRecordIndex;
    }

    public Integer getPreviousIsActive()
    {
        return previousIsActive;
    }

    public void setPreviousIsActive(Integer previousIsActive)
    {
        this.previousIsActive = previousIsActive;
    }

    public Integer getChangeReason()
    {
        return changeReason;
    }

    public void setChangeReason(Integer changeReason)
    {
        this.changeReason = changeReason;
    }

    public String getChangeReasonDetails()
    {
        return changeReasonDetails;
    }

    public void setChangeReasonDetails(String changeReasonDetails)
    {
        this.changeReasonDetails = changeReasonDetails;
    }

    public Visit getVisit()
    {
        return visit;
    }

    public void setVisit(Visit visit)
    {
        this.visit = visit;
    }

    public List<ProcedureQuestion> getPastCompletedQuestions()
    {
        return pastCompletedQuestions;
    }

    public void setPastCompletedQuestions(List<ProcedureQuestion> pastCompletedQuestions)
    {
        this.pastCompletedQuestions = pastCompletedQuestions;
    }

    /**
     * Builds the form field name for this question. For example record index 2 and variable name
     * "weight" give "2_weight"; with no record index the name is just "weight".
     */
    public String getInputFieldName()
    {
        if (getIsTypeHasNoEntry())
            return S_HAS_NO_ENTRY_INPUT_FIELD_NAME;
        // Prefixing the record index keeps field names unique when one question repeats across
        // several records of a multi-record procedure.
        if (getRecordIndex() != null)
            return getRecordIndex() + "_" + getVariableName();
        return getVariableName();
    }

    /**
     * Parses the answer with the date-only pattern, through parseClinicalDate; a datetime answer
     * parses to its date part, since parse(String) ignores trailing text.
     */
    public Date getAnswerAsDate()
    {
        if (Util.isBlankOrNull(answer))
            return null;
        return parseClinicalDate(answer);
    }

    /**
     * Unlike isValidClinicalDate, this uses the default lenient format and parse(String), which
     * stops at the end of the pattern. An unparseable text prints a stack trace and returns null.
     */
    public static Date parseClinicalDate(String dateText)
    {
        if (Util.isBlankOrNull(dateText))
            return null;
        // A new SimpleDateFormat per call, since instances of that class are not thread-safe and
        // must not be shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(S_CLINICAL_DATE_FORMAT, Locale.US);
        try
        {
            return dateFormat.parse(dateText);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same approach as parseClinicalDate, but with the date-and-time pattern; a date-only answer
     * such as "05-Mar-2021" fails to parse and returns null.
     */
    public Date getAnswerAsDatetime()
    {
        if (Util.isBlankOrNull(answer))
            return null;
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(S_CLINICAL_DATETIME_FORMAT, Locale.US);
        try
        {
            return dateTimeFormat.parse(getAnswer());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts through Util with null as the fallback value, so a missing or non-numeric answer
     * gives null rather than zero.
     */
    public Integer getAnswerAsInteger()
    {
        return Util.toInteger(getAnswer(), null);
    }

    public BigDecimal getAnswerAsBigDecimal()
    {
        return Util.toBigDecimal(getAnswer(), null);
    }

    /**
     * Data-list settings copied by createCopyForRecordIndex; each AnswerOption keeps its own
     * separate dataListKey and restrictedToDataList.
     */
    protected Long dataListKey;
    protected Integer restrictedToDataList;

    /**
     * Adds up the lengths of the option labels, building and caching the options through
     * getAnswerOptions if needed. For example labels "Yes" and "No" give 5.
     */
    public int getTotalAnswerTextLength()
    {
        int total = 0;
        for (AnswerOption option : getAnswerOptions())
        {
            total += option.getAnswer().length();
        }
        return total;
    }

    public void setAnswers(String[] inputAnswers)
    {
        if (inputAnswers == null)
            setAnswers((List<String>)null);
        else
            setAnswers(Arrays.asList(inputAnswers));
    }

    /**
     * Stores several selected values as one newline-joined answer in sorted order, so the same
     * selection always gives the same stored string.
     */
    public void setAnswers(List<String> inputAnswers)
    {
        if (inputAnswers != null)
        {
            // Sorts in place, so the caller's list, or the array behind Arrays.asList, is
            // reordered. The order is natural String order and case-sensitive, e.g. ["b", "A"]
            // becomes ["A", "b"].
            Collections.sort(inputAnswers, new Comparator<String>(){
                public int compare(String input1, String input2)
                {
                    return input1.compareTo(input2);
                }
            });
        }
        setAnswer(Util.join(S_ANSWER_DELIMITER, inputAnswers));
    }

    public List<String> getAnswerValues()
    {
        return getAnswerValues(getAnswer());
    }

    /**
     * Splits a stored answer into its values. A blank answer gives an empty list. A multi-select
     * answer "A\nb" gives ["A", "b"] with each value trimmed, and any other type gives the whole
     * answer untrimmed as one element.
     */
    public List<String> getAnswerValues(String answer)
    {
        List<String> answerValues = new ArrayList<String>();
        if (answer == null || answer.trim().length() == 0)
            return answerValues;
        if (getIsTypeMultiSelect())
        {
            for (String answerValue : Util.split(S_ANSWER_DELIMITER, answer))
            {
                answerValues.add(answerValue.trim());
            }
        }
        else
        {
            answerValues.add(answer);
        }
        return answerValues;
    }

    /**
     * Adds a value only if it is not already present, then rewrites the answer through setAnswers,
     * so the stored answer stays sorted and free of duplicates.
     */
    public void addAnswerValue(String answerValue)
    {
        List<String> answerValues = getAnswerValues();
        if (!answerValues.contains(answerValue))
        {
            answerValues.add(answerValue);
            setAnswers(answerValues);
        }
    }

    /**
     * Matching is exact against the trimmed stored values, and List.remove drops the first equal
     * entry before the answer is rewritten.
     */
    public void removeAnswerValue(String answerValue)
    {
        List<String> answerValues = getAnswerValues();
        if (answerValues.contains(answerValue))
        {
            answerValues.remove(answerValue);
            setAnswers(answerValues);
        }
    }

    /**
     * Caches built on demand: options by getAnswerOptions and rules by getValidationRules. Source
     * questions are only set from outside through setCalculationSourceQuestions.
     */
    protected transient List<AnswerOption> m_answerOptions;
    protected transient List<ValidationRule> m_validationRules;
    protected transient List<ProcedureQuestion> m_calculationSourceQuestions;

    protected Long subjectVisitProcedureQuestionKey;
    protected Long studyProcedureQuestionKey;
    protected String carryForwardMultiRecordUid;
    protected String multiRecordUid;
    protected Integer recordIndex;
    protected Integer isActive;
    /**
     * Single answer string; multi-select values are newline-joined. Set it through setAnswer so
     * answerWithHighlights stays in step.
     */
    protected String answer;
    protected String answerWithHighlights;
    /**
     * Holds a JSON object mapping option labels to their comments, except after markNotDone, when
     * it holds a free-text reason.
     */
    protected String answerComments;
    protected Long initialAnswerUserKey;
    protected Date initialAnswerDateCompleted;
    protected Integer isDisabled;
    protected Date dateCompleted;
    protected Integer displayOrder;
    protected String variableName;
    protected String question;
    protected String hint;
    protected Integer type;
    protected String copySettingsFromQuestion;
    /**
     * One option per line, either "label" or "label -> {json settings}", parsed by
     * getAnswerOptions.
     */
    protected String selectOptions;
    protected Integer formatType;
    /**
     * Written as "Method(arguments)", e.g. "Average(w1, w2)", and read by getCalculationMethod,
     * getCalculationFields and getCalculationFormula.
     */
    protected String calculationRules;
    protected Integer roundingMode;
    protected Integer roundingScale;
    /**
     * One "query -> alert" rule per line; lines starting with "timed_alert" are skipped by
     * getValidationRules.
     */
    protected String dataValidationRules;
    protected String timedAlertRules;

    /**
     * True if any of the three rule kinds is present. Comment and alert logic count only for
     * select types, because of the checks in getHasCommentLogic and getHasAlertLogic.
     */
    public boolean getHasRules()
    {
        if (getHasDataValidationRules())
            return true;
        if (getHasCommentLogic())
            return true;
        if (getHasAlertLogic())
            return true;
        return false;
    }

    public boolean getHasDataValidationRules()
    {
        return !Util.isBlankOrNull(getDataValidationRules());
    }

    /**
     * Selected options whose settings require a comment but whose comment is blank. It reads the
     * isSelected flags of the cached options, not the current answer.
     */
    public List<AnswerOption> getAnswerOptionsMissingRequiredComments()
    {
        List<AnswerOption> options = new ArrayList<AnswerOption>();
        for (AnswerOption option : getSelectedAnswerOptions())
        {
            if (option.getHasCommentLogic() && Util.isBlankOrNull(option.getAnswerComment()))
                options.add(option);
        }
        return options;
    }

    /**
     * Brings the isSelected flags of the cached options back in line with the current answer;
     * needed after setAnswer, since getAnswerOptions sets the flags only when it first builds the
     * list. Matching is exact and case-sensitive.
     */
    public void calculateSelectedAnswerOptions()
    {
        // Mark the selected answer options
        List<String> selectedAnswers = getAnswerValues();
        for (AnswerOption option : getAnswerOptions())
        {
            if (selectedAnswers.contains(option.getAnswer()))
                option.setIsSelected(true);
            else
                option.setIsSelected(false);
        }
    }

    /**
     * Returns the first selected option in option order, which for single-select is the only one;
     * null when nothing is selected.
     */
    public AnswerOption getSelectedAnswerOption()
    {
        for (AnswerOption option : getAnswerOptions())
        {
            if (Boolean.TRUE.equals(option.getIsSelected()))
                return option;
        }
        return null;
    }

    /**
     * Like getSelectedAnswerOption, but also needs a non-null comment; an empty comment still
     * counts.
     */
    public AnswerOption getSelectedAnswerOptionWithComment()
    {
        for (AnswerOption option : getAnswerOptions())
        {
            if (Boolean.TRUE.equals(option.getIsSelected()) && option.getAnswerComment() != null)
                return option;
        }
        return null;
    }

    public List<AnswerOption> getSelectedAnswerOptions()
    {
        try
        {
            List<AnswerOption> options = new ArrayList<AnswerOption>();
            for (AnswerOption option : getAnswerOptions())
            {
                if (Boolean.TRUE.equals(option.getIsSelected()))
                    options.add(option);
            }
            return options;
        } catch (Exception ex)
        {
            System.out.println("KKKKKKKKKKKKKKKKKKKKKKK: " + Util.getStackTrace(ex));
            // The try block throws only unchecked exceptions, so this rethrow of Exception
            // compiles without a throws clause.
            throw ex;
        }
    }

    public List<AnswerOption> getAnswerOptionsWithCommentLogic()
    {
        List<AnswerOption> options = new ArrayList<AnswerOption>();
        for (AnswerOption option : getAnswerOptions())
        {
            if (option.getHasCommentLogic())
                options.add(option);
        }
        return options;
    }

    /**
     * Only single- and multi-select questions have options that can require comments; other types
     * return false without reading options.
     */
    public boolean getHasCommentLogic()
    {
        if (!getIsTypeSingleSelect() && !getIsTypeMultiSelect())
            return false;
        return !getAnswerOptionsWithCommentLogic().isEmpty();
    }

    public List<AnswerOption> getAnswerOptionsWithAlertLogic()
    {
        List<AnswerOption> options = new ArrayList<AnswerOption>();
        for (AnswerOption option : getAnswerOptions())
        {
            if (!Util.isBlankOrNull(option.getAlert()))
                options.add(option);
        }
        return options;
    }

    /**
     * An alert counts only when an option's alert setting is not blank, and only for select types.
     */
    public boolean getHasAlertLogic()
    {
        if (!getIsTypeSingleSelect() && !getIsTypeMultiSelect())
            return false;
        return !getAnswerOptionsWithAlertLogic().isEmpty();
    }

    /**
     * Decides whether the question still needs input. A disabled question is never incomplete, a
     * blank answer always is, and a select answer is incomplete while a selected option still
     * lacks its required comment.
     */
    public boolean getIsIncomplete()
    {
        if (Util.S_INTEGER_ONE.equals(getIsDisabled()))
            return false;
        if (Util.isBlankOrNull(getAnswer()))
            return true;
        if (getIsTypeSingleSelect() || getIsTypeMultiSelect())
        {
            if (!Util.isEmptyOrNull(getAnswerOptionsMissingRequiredComments()))
                return true;
        }
        return false;
    }

    /**
     * Finds an option by label ignoring case, unlike the case-sensitive matching used for
     * selection; the first match wins.
     */
    public AnswerOption getAnswerOption(String optionAnswer)
    {
        for (AnswerOption option : getAnswerOptions())
        {
            if (option.getAnswer().equalsIgnoreCase(optionAnswer))
                return option;
        }
        return null;
    }

    /**
     * Drops the cached options so the next getAnswerOptions call rebuilds them from selectOptions,
     * answer and answerComments; call it after changing any of those.
     */
    public void clearAnswerOptions()
    {
        m_answerOptions = null;
    }

    /**
     * Builds and caches the option list. Each line of selectOptions becomes an option, its
     * isSelected flag is set from the current answer, and its comment comes from the JSON map in
     * answerComments.
     */
    public List<AnswerOption> getAnswerOptions()
    {
        if (m_answerOptions != null)
            return m_answerOptions;
        Map<String, String> answerComments = new HashMap<String, String>();
        List<String> selectedAnswers = new ArrayList<String>();
        // When the answer is the not-done sentinel, nothing is selected and answerComments is not
        // parsed, since it then holds free text rather than JSON.
        if (!getIsNotDone())
        {
            selectedAnswers = getAnswerValues();
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            // Gson returns null for null input, so a question with no comments leaves
            // answerComments null, which the check further down allows for.
            answerComments = gson().fromJson(getAnswerComments(), type);
        }
        List<AnswerOption> options = new ArrayList<AnswerOption>();
        List<String> answers = Util.split(S_OPTION_DELIMITER, getSelectOptions());
        if (answers != null)
        {
            int count = 0;
            for (String answer : answers)
            {
                AnswerOption option = new AnswerOption();
                // The separator must come after at least one character; a line starting with " ->
                // " is kept whole as a plain label.
                if (answer.indexOf(S_RULE_THEN) > 0)
                {
                    List<String> answerParts = Util.split(S_RULE_THEN, answer);
                    String optionAnswer = answerParts.get(0).trim();
                    String optionParameters = answerParts.get(1).trim();
                    // The JSON after the separator fills the AnswerOption fields that gson() maps,
                    // such as comments or alert, and the label then overwrites any answer set in
                    // that JSON.
                    option = gson().fromJson(optionParameters, AnswerOption.class);
                    option.setAnswer(optionAnswer);
                }
                else
                    option.setAnswer(answer.trim());

                if (selectedAnswers.contains(option.getAnswer()))
                    option.setIsSelected(true);
                else
                    option.setIsSelected(false);

                // Ids number the options in line order, e.g. "pain_0", "pain_1" for variable
                // "pain", and AnswerOption.getAnswerCommentId appends "_comment" to them.
                String fieldName = getInputFieldName();
                String uniqueId = fieldName + "_" + count++;
                option.setAnswerId(uniqueId);
                if (answerComments != null)
                    option.setAnswerComment(answerComments.get(option.getAnswer()));
                options.add(option);
            }
        }
        m_answerOptions = options;
        return options;
    }

    /**
     * Returns null, not an empty list, when there is no rule text; otherwise the list is built
     * once and then reused.
     */
    public List<ValidationRule> getValidationRules()
    {
        if (Util.isBlankOrNull(getDataValidationRules()))
            return null;
        if (m_validationRules != null)
            return m_validationRules;
        m_validationRules = new ArrayList<ValidationRule>();
        for (String rule : Util.split(S_RULE_DELIMITER, getDataValidationRules()))
        {
            // Timed-alert lines share this text field but are not validation rules, so they are
            // skipped.
            if (rule.trim().startsWith("timed_alert")) continue;
            // Everything before " -> " becomes the query and the next part the alert, e.g. "weight
            // > 200 -> Check weight" gives query "weight > 200" and alert "Check weight".
            List<String> ruleParts = Util.split(S_RULE_THEN, rule);
            String queryText = ruleParts.get(0).trim();
            String queryAlert = ruleParts.get(1).trim();
            ValidationRule validationRule = new ValidationRule();
            validationRule.setQuery(queryText);
            validationRule.setAlert(queryAlert);
            m_validationRules.add(validationRule);
        }
        return m_validationRules;
    }

    /**
     * Returns the text before the first "(", e.g. "BMIInchesPounds" from "BMIInchesPounds(h, w)".
     */
    public String getCalculationMethod()
    {
        String calculationRule = getCalculationRules();
        if (Util.isBlankOrNull(calculationRule))
            return null;
        return calculationRule.substring(0, calculationRule.indexOf("("));
    }

    /**
     * For a formula the field names are taken from the formula text by
     * ProcedureRule.extractFieldsFromQuery; for other methods they are the comma-separated
     * arguments.
     */
    public List<String> getCalculationFields()
    {
        if (getIsCalculationTypeFormula())
            return ProcedureRule.extractFieldsFromQuery(getCalculationFormula());
        String calculationRule = getCalculationRules();
        if (Util.isBlankOrNull(calculationRule))
            return null;
        // The arguments are trimmed and blank entries dropped, so "Sum(a, , b)" gives ["a", "b"].
        String fieldValues = Util.substringBetween(calculationRule, "(", ")");
        List<String> fieldNames = new ArrayList<String>();
        for (String value : Util.split(",", fieldValues))
        {
            if (Util.isBlankOrNull(value))
                continue;
            fieldNames.add(value.trim());
        }
        return fieldNames;
    }

    /**
     * Returns the text Util.substringBetween finds between "(" and ")", e.g. "a + b" from
     * "Formula(a + b)".
     */
    public String getCalculationFormula()
    {
        String calculationRule = getCalculationRules();
        if (Util.isBlankOrNull(calculationRule))
            return null;
        return Util.substringBetween(calculationRule, "(", ")");
    }

    public List<ProcedureQuestion> getCalculationSourceQuestions()
    {
        return m_calculationSourceQuestions;
    }

    public void setCalculationSourceQuestions(List<ProcedureQuestion> inputQuestions)
    {
        m_calculationSourceQuestions = inputQuestions;
    }

    /**
     * Makes a new row of this question for another record of a multi-record procedure. It copies
     * the definition settings but not the answer, comments, subject-visit key or previous-value
     * snapshot, so the copy starts unanswered.
     */
    public ProcedureQuestion createCopyForRecordIndex(Integer recordIndex, String multiRecordUid)
    {
        ProcedureQuestion newQuestion = new ProcedureQuestion();
        newQuestion.setRecordIndex(recordIndex);
        newQuestion.setMultiRecordUid(multiRecordUid);
        newQuestion.setDataListKey(getDataListKey());
        newQuestion.setRestrictedToDataList(getRestrictedToDataList());
        newQuestion.setCalculationRules(getCalculationRules());
        newQuestion.setCopySettingsFromQuestion(getCopySettingsFromQuestion());
        newQuestion.setDataValidationRules(getDataValidationRules());
        newQuestion.setDisplayOrder(getDisplayOrder());
        newQuestion.setFormatType(getFormatType());
        newQuestion.setHint(getHint());
        // The copy is always active, while the disabled flag follows the source question.
        newQuestion.setIsActive(Util.S_INTEGER_ONE);
        newQuestion.setIsDisabled(getIsDisabled());
        newQuestion.setQuestion(getQuestion());
        newQuestion.setSelectOptions(getSelectOptions());
        newQuestion.setStudyProcedureQuestionKey(getStudyProcedureQuestionKey());
        newQuestion.setTimedAlertRules(getTimedAlertRules());
        newQuestion.setType(getType());
        newQuestion.setVariableName(getVariableName());
        newQuestion.setRoundingMode(getRoundingMode());
        newQuestion.setRoundingScale(getRoundingScale());
        return newQuestion;
    }

    public boolean getIsAnswerValidClinicalDate()
    {
        return isValidClinicalDate(getAnswer());
    }

    /**
     * Checks a dd-MMM-yyyy date. "00" allows an unknown day or month: "00-000-2020" becomes
     * "01-Jan-2020" and "00-Mar-2020" becomes "01-Mar-2020" before parsing.
     */
    public static boolean isValidClinicalDate(String dateText)
    {
        if (Util.isBlankOrNull(dateText))
            return false;
        if (S_CLINICAL_DATE_ONGOING.equals(dateText))
            return true;
        // Anything shorter than the 11 characters of the pattern, such as "5-Mar-2020", fails
        // before parsing.
        if (dateText.length() < 11)
            return false;
        dateText = Util.replace(dateText, "00-000-", "01-JAN-");
        dateText = Util.replace(dateText, "00-", "01-");
        SimpleDateFormat dateFormat = new SimpleDateFormat(S_CLINICAL_DATE_FORMAT, Locale.US);
        // Strict: a day beyond its month or text after the date is not a date.
        dateFormat.setLenient(false);
        try
        {
            // parse with a ParsePosition does not throw on failure but leaves the index at 0, so a
            // failed parse gives false; a full match leaves the index at the end of the text.
            ParsePosition position = new ParsePosition(0);
            dateFormat.parse(dateText, position);
            return position.getIndex() == dateText.length();
        } catch (Exception e)
        {
        }
        return false;
    }

    public boolean getIsAnswerValidClinicalDatetime()
    {
        return isValidClinicalDatetime(getAnswer());
    }

    /**
     * Checks a "dd-MMM-yyyy HH:mm" value strictly, in the same way as isValidClinicalDate, but
     * with no "00" day or month and no ONGOING value.
     */
    public static boolean isValidClinicalDatetime(String dateText)
    {
        if (Util.isBlankOrNull(dateText))
            return false;
        // 17 is the length of the full pattern, e.g. "05-Mar-2021 14:30".
        if (dateText.length() < 17)
            return false;
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(S_CLINICAL_DATETIME_FORMAT, Locale.US);
        dateTimeFormat.setLenient(false);
        try
        {
            ParsePosition position = new ParsePosition(0);
            dateTimeFormat.parse(dateText, position);
            return position.getIndex() == dateText.length();
        } catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Clears identifying, descriptive and rule fields before sending, keeping type, format,
     * answer, options and record index. Afterwards getInputFieldName, getValidationRules and the
     * calculation getters see nulls, so anything that needs them must run first.
     */
    public void optimizeForClientTransfer()
    {
        setSubjectVisitProcedureQuestionKey(null);
        setMultiRecordUid(null);
        setDisplayOrder(null);
        setVariableName(null);
        setIsActive(null);
        setIsDisabled(null);
        setQuestion(null);
        setHint(null);
        setCopySettingsFromQuestion(null);
        setCalculationRules(null);
        setDataValidationRules(null);
        setTimedAlertRules(null);
    }

    public Long getSubjectVisitProcedureQuestionKey()
    {
        return subjectVisitProcedureQuestionKey;
    }

    public void setSubjectVisitProcedureQuestionKey(Long subjectVisitProcedureQuestionKey)
    {
        this.subjectVisitProcedureQuestionKey = subjectVisitProcedureQuestionKey;
    }

    public Long getStudyProcedureQuestionKey()
    {
        return studyProcedureQuestionKey;
    }

    public void setStudyProcedureQuestionKey(Long studyProcedureQuestionKey)
    {
        this.studyProcedureQuestionKey = studyProcedureQuestionKey;
    }

    public String getCarryForwardMultiRecordUid()
    {
        return carryForwardMultiRecordUid;
    }

    public void setCarryForwardMultiRecordUid(String carryForwardMultiRecordUid)
    {
        this.carryForwardMultiRecordUid = carryForwardMultiRecordUid;
    }

    public String getMultiRecordUid()
    {
        return multiRecordUid;
    }

    public void setMultiRecordUid(String multiRecordUid)
    {
        this.multiRecordUid = multiRecordUid;
    }

    public Integer getRecordIndex()
    {
        return recordIndex;
    }

    public void setRecordIndex(Integer recordIndex)
    {
        this.recordIndex = recordIndex;
    }

    public Integer getIsActive()
    {
        return isActive;
    }

    public void setIsActive(Integer isActive)
    {
        this.isActive = isActive;
    }

    public String getAnswer()
    {
        return answer;
    }

    /**
     * Keeps answerWithHighlights in step with the answer: an empty string for null, otherwise the
     * Util.textToHtml rendering of the text.
     */
    public void setAnswer(String answer)
    {
        answerWithHighlights = (answer == null) ? "" : Util.textToHtml(answer);
        this.answer = answer;
    }

    public String getAnswerWithHighlights()
    {
        return answerWithHighlights;
    }

    /**
     * Sets the highlighted form by itself; the next setAnswer call overwrites it.
     */
    public void setAnswerWithHighlights(String answerWithHighlights)
    {
        this.answerWithHighlights = answerWithHighlights;
    }

    public String getAnswerComments()
    {
        return answerComments;
    }

    public void setAnswerComments(String answerComments)
    {
        this.answerComments = answerComments;
    }

    public Long getInitialAnswerUserKey()
    {
        return initialAnswerUserKey;
    }

    public void setInitialAnswerUserKey(Long initialAnswerUserKey)
    {
        this.initialAnswerUserKey = initialAnswerUserKey;
    }

    public Date getInitialAnswerDateCompleted()
    {
        return initialAnswerDateCompleted;
    }

    public void setInitialAnswerDateCompleted(Date initialAnswerDateCompleted)
    {
        this.initialAnswerDateCompleted = initialAnswerDateCompleted;
    }

    public Integer getIsDisabled()
    {
        return isDisabled;
    }

    public void setIsDisabled(Integer isDisabled)
    {
        this.isDisabled = isDisabled;
    }

    public Date getDateCompleted()
    {
        return dateCompleted;
    }

    public void setDateCompleted(Date dateCompleted)
    {
        this.dateCompleted = dateCompleted;
    }

    public Integer getDisplayOrder()
    {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder)
    {
        this.displayOrder = displayOrder;
    }

    public String getVariableName()
    {
        return variableName;
    }

    public void setVariableName(String variableName)
    {
        this.variableName = variableName;
    }

    public String getQuestion()
    {
        return question;
    }

    public void setQuestion(String question)
    {
        this.question = question;
    }

    public String getHint()
    {
        return hint;
    }

    public void setHint(String hint)
    {
        this.hint = hint;
    }

    public Integer getType()
    {
        return type;
    }

    public void setType(Integer type)
    {
        this.type = type;
    }

    public String getCopySettingsFromQuestion()
    {
        return copySettingsFromQuestion;
    }

    public void setCopySettingsFromQuestion(String copySettingsFromQuestion)
    {
        this.copySettingsFromQuestion = copySettingsFromQuestion;
    }

    public String getSelectOptions()
    {
        return selectOptions;
    }

    public void setSelectOptions(String selectOptions)
    {
        this.selectOptions = selectOptions;
    }

    public Integer getFormatType()
    {
        return formatType;
    }

    public void setFormatType(Integer formatType)
    {
        this.formatType = formatType;
    }

    public String getCalculationRules()
    {
        return calculationRules;
    }

    public void setCalculationRules(String calculationRules)
    {
        this.calculationRules = calculationRules;
    }

    public Integer getRoundingMode()
    {
        return roundingMode;
    }

    public void setRoundingMode(Integer roundingMode)
    {
        this.roundingMode = roundingMode;
    }

    public Integer getRoundingScale()
    {
        return roundingScale;
    }

    public void setRoundingScale(Integer roundingScale)
    {
        this.roundingScale = roundingScale;
    }

    public String getDataValidationRules()
    {
        return dataValidationRules;
    }

    public void setDataValidationRules(String dataValidationRules)
    {
        this.dataValidationRules = dataValidationRules;
    }

    public String getTimedAlertRules()
    {
        return timedAlertRules;
    }

    public void setTimedAlertRules(String timedAlertRules)
    {
        this.timedAlertRules = timedAlertRules;
    }

    public Long getDataListKey()
    {
        return dataListKey;
    }

    public void setDataListKey(Long dataListKey)
    {
        this.dataListKey = dataListKey;
    }

    public Integer getRestrictedToDataList()
    {
        return restrictedToDataList;
    }

    public void setRestrictedToDataList(Integer restrictedToDataList)
    {
        this.restrictedToDataList = restrictedToDataList;
    }

    /**
     * One selectable option. Because it is an inner class, each instance is tied to a
     * ProcedureQuestion instance. Its settings come from the JSON after an option's " -> ", while
     * getAnswerOptions fills in the label, id, selection and comment.
     */
    public class AnswerOption
    {
        protected String answer;
        protected String answerId;
        protected String answerComment;
        protected String answerCommentWithHighlights;
        protected String comments;
        protected String alert;
        /**
         * Defaults to not selected; getAnswerOptions sets it explicitly for every option it
         * builds.
         */
        protected Boolean isSelected = Boolean.FALSE;
        protected Long dataListKey;
        protected Boolean restrictedToDataList = Boolean.FALSE;

        public String getAnswer()
        {
            return answer;
        }

        public void setAnswer(String answer)
        {
            this.answer = answer;
        }

        public String getAnswerId()
        {
            return answerId;
        }

        public void setAnswerId(String answerId)
        {
            this.answerId = answerId;
        }

        public String getAnswerComment()
        {
            return answerComment;
        }

        public void setAnswerComment(String answerComment)
        {
            // Keeps the highlighted comment in step, as setAnswer does for the answer.
            answerCommentWithHighlights = (answerComment == null) ? "" : Util.textToHtml(answerComment);
            this.answerComment = answerComment;
        }

        public String getAnswerCommentId()
        {
            return getAnswerId() + "_comment";
        }

        public String getAnswerCommentWithHighlights()
        {
            return answerCommentWithHighlights;
        }

        public void setAnswerCommentWithHighlights(String answerCommentWithHighlights)
        {
            this.answerCommentWithHighlights = answerCommentWithHighlights;
        }

        public String getComments()
        {
            return comments;
        }

        public void setComments(String comments)
        {
            this.comments = comments;
        }

        /**
         * The comment is required only when the comments setting equals "required" exactly.
         */
        public boolean getHasCommentLogic()
        {
            return S_COMMENTS_REQUIRED.equals(getComments());
        }

        public String getAlert()
        {
            return alert;
        }

        public void setAlert(String alert)
        {
            this.alert = alert;
        }

        public Boolean getIsSelected()
        {
            return isSelected;
        }

        public void setIsSelected(Boolean isSelected)
        {
            this.isSelected = isSelected;
        }

        public Long getDataListKey()
        {
            return dataListKey;
        }

        public void setDataListKey(Long dataListKey)
        {
            this.dataListKey = dataListKey;
        }

        public Boolean getRestrictedToDataList()
        {
            return restrictedToDataList;
        }

        public void setRestrictedToDataList(Boolean restrictedToDataList)
        {
            this.restrictedToDataList = restrictedToDataList;
        }

        /**
         * Serializes this option with the shared gson() configuration of BaseDataObject.
         */
        public String toJson()
        {
            return BaseDataObject.gson().toJson(this);
        }
    }

    /**
     * One validation rule: the query text before " -> " and the alert text after it, as built by
     * getValidationRules.
     */
    public class ValidationRule
    {
        protected String query;
        protected String alert;

        public String getQuery()
        {
            return query;
        }

        public void setQuery(String query)
        {
            this.query = query;
        }

        public String getAlert()
        {
            return alert;
        }

        public void setAlert(String alert)
        {
            this.alert = alert;
        }
    }
}
