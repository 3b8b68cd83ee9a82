package io.peltenor.webservice.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A procedure rule: an SQL condition over the procedure's question variables (for example
 * "weight > 150 and sex = 'Female'"). When it holds, an alert rule shows its alert text, and a
 * disable rule disables the listed fields (variable names).
 */
public class ProcedureRule extends BaseDataObject
{
	public static final Integer S_TYPE_ALERT = Integer.valueOf(1);
	public static final Integer S_TYPE_DISABLE_QUESTIONS = Integer.valueOf(2);

	/**
	 * Words of a condition that are SQL, not variable names.
	 */
	protected static final List<String> S_SQL_WORDS = Arrays.asList("and", "or", "not", "is", "null", "like", "glob", "in", "between", "case", "when", "then", "else", "end", "as", "escape", "exists");

	protected Integer		type;
	protected String		rule;
	protected String		alertText;
	protected List<String>	fieldsToDisable;

	/**
	 * Filled on the client by Procedure from the questions whose variables the rule reads.
	 */
	protected transient List<ProcedureQuestion> questionsNeededForRule;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	/**
	 * The variable names a condition or formula reads, each once, in order of appearance. Quoted
	 * text, numbers, SQL words and function names (a word followed by "(") are left out, so
	 * "round(weight / (height * height), 1) > 30 and sex = 'Female'" gives [weight, height, sex].
	 */
	public static List<String> extractFieldsFromQuery(String query)
	{
		List<String> fields = new ArrayList<String>();
		if (query == null)
			return fields;

		int i = 0;
		while (i < query.length())
		{
			char c = query.charAt(i);
			if (c == '\'')
			{
				int close = query.indexOf('\'', i + 1);
				i = (close < 0) ? query.length() : close + 1;
				continue;
			}
			if (!Character.isLetterOrDigit(c) && c != '_')
			{
				i++;
				continue;
			}

			int start = i;
			while (i < query.length() && (Character.isLetterOrDigit(query.charAt(i)) || query.charAt(i) == '_' || query.charAt(i) == '.'))
				i++;
			String word = query.substring(start, i);

			int next = i;
			while (next < query.length() && Character.isWhitespace(query.charAt(next)))
				next++;
			boolean isFunction = next < query.length() && query.charAt(next) == '(';

			if (Character.isDigit(c) || isFunction || S_SQL_WORDS.contains(word.toLowerCase()) || fields.contains(word))
				continue;
			fields.add(word);
		}
		return fields;
	}

	public List<String> getFieldsFromQuery()
	{
		return extractFieldsFromQuery(getRule());
	}

	public boolean getIsTypeAlert()
	{
		return S_TYPE_ALERT.equals(type);
	}

	public boolean getIsTypeDisableQuestions()
	{
		return S_TYPE_DISABLE_QUESTIONS.equals(type);
	}

	public String getRule()
	{
		return rule;
	}

	public String getAlertText()
	{
		return alertText;
	}

	public List<String> getFieldsToDisable()
	{
		return fieldsToDisable;
	}

	public void setQuestionsNeededForRule(List<ProcedureQuestion> questionsNeededForRule)
	{
		this.questionsNeededForRule = questionsNeededForRule;
	}

	/**
	 * The needed questions that belong to one record (null: the questions outside records).
	 */
	public List<ProcedureQuestion> getQuestionsNeededForRuleForRecordIndex(Integer recordIndex)
	{
		List<ProcedureQuestion> questions = new ArrayList<ProcedureQuestion>();
		if (questionsNeededForRule == null)
			return questions;

		for (ProcedureQuestion question : questionsNeededForRule)
		{
			if (recordIndex == null ? question.getRecordIndex() == null : recordIndex.equals(question.getRecordIndex()))
				questions.add(question);
		}
		return questions;
	}
}
