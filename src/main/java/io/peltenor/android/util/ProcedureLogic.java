/*
 * Stores answers to a procedure's questions in a local SQLite database and evaluates SQL-based
 * rules and calculations against them. A procedure table is built with one column per question and
 * one row per record, and answers are written into it as the user edits. Alert and disable rules
 * then run as SQL conditions against that row. Per-question validation rules instead use one-row
 * scratch tables that hold only the latest value. Calculated questions are computed here with
 * BigDecimal or with a SQL formula, then rounded and pushed into TextViews.
 * initializeProcedureTable must run before initializeProcedureRecords, and both must run before
 * any update or query touches the procedure table.
 */
package io.peltenor.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdatra.util.Util;

import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProcedureQuestion;
import io.peltenor.webservice.data.ProcedureRule;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class ProcedureLogic extends SQLiteOpenHelper
{
	/**
	 * Bumping this makes SQLiteOpenHelper call onUpgrade or onDowngrade, which drop every table
	 * and rebuild the scratch tables.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "crio.procedure";
	private static final String S_LOG_TAG = "ProcedureLogic";
	/**
	 * Scale passed to every BigDecimal division in this class. Quotients are kept to ten decimal
	 * places with half-up rounding before the caller's own rounding is applied.
	 */
	private static final int POINTS_OF_PRECISION = 10;
	/**
	 * Shared instance returned by getSqlManager; runAlertRules also reaches updateValueTable
	 * through it.
	 */
	private static ProcedureLogic m_procedureLogic;

	/**
	 * Table names used in SQL strings; the scratch tables have a single column named value.
	 */
	public static final String S_TABLE_VALUE 				= "value";
	public static final String S_TABLE_VALUE_INTEGER	 	= "value_decimal";
	public static final String S_TABLE_VALUE_DECIMAL 		= "value_decimal";
	public static final String S_TABLE_PROCEDURE			= "procedure";
	
	/**
	 * Private so that instances come only from getSqlManager.
	 */
	private ProcedureLogic(Context _context)
	{
		super(_context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Lazily creates the single instance from the first context passed; later calls return that
	 * same instance whatever context they pass.
	 */
	public static ProcedureLogic getSqlManager(Context _context)
	{
		if (m_procedureLogic == null)
			m_procedureLogic = new ProcedureLogic(_context);
		return m_procedureLogic;
	}

	/**
	 * Creates only the scratch value tables. The procedure table's columns depend on the
	 * procedure's questions, so initializeProcedureTable creates it later.
	 */
	@Override
	public void onCreate(SQLiteDatabase _sqlDatabase)
	{
		_sqlDatabase.execSQL("create table " + S_TABLE_VALUE            + " (value string)");
		_sqlDatabase.execSQL("create table value_integer (value integer)");
		_sqlDatabase.execSQL("create table " + S_TABLE_VALUE_DECIMAL    + " (value float)");
	}
	
	@Override
	public void onUpgrade(
		SQLiteDatabase _sqlDatabase,
		int _oldVersion,
		int _newVersion)
	{		
		// Drops the procedure table as well, so callers must run initializeProcedureTable and
		// initializeProcedureRecords again after a version change.
		for (String s_table : new String[] {S_TABLE_VALUE, "value_integer", S_TABLE_VALUE_DECIMAL, S_TABLE_PROCEDURE})
			_sqlDatabase.execSQL("DROP TABLE IF EXISTS " + s_table);
		onCreate(_sqlDatabase);
	}

	@Override
	public void onDowngrade(
		SQLiteDatabase _sqlDatabase,
		int _oldVersion,
		int _newVersion)
	{		
		for (String s_table : new String[] {S_TABLE_VALUE, "value_integer", S_TABLE_VALUE_DECIMAL, S_TABLE_PROCEDURE})
			_sqlDatabase.execSQL("DROP TABLE IF EXISTS " + s_table);
		onCreate(_sqlDatabase);
	}

	/**
	 * Replaces the whole contents with one row, so the table always holds just the latest value
	 * that queryValueTable tests.
	 */
	public void updateValueTable(
		String _tableName,
		String _value)
	{
		SQLiteDatabase sqlDatabase = getWritableDatabase();
		// Deleting first keeps the table at a single row; without it, an older value could satisfy
		// a later condition.
		sqlDatabase.execSQL("delete from " + _tableName);
		sqlDatabase.execSQL("insert into " + _tableName + " values (?)", new String[] {_value});
	}

	/**
	 * Returns true when the stored value satisfies a SQL condition such as "value > 100". With 120
	 * stored, that finds a row and returns true. An empty table returns false.
	 */
	public boolean queryValueTable(
		String _tableName,
		String _condition)
	{
        String sqlQuery = "select 1 from " + _tableName + " where " + _condition;
		SQLiteDatabase sqlDatabase = getReadableDatabase();
        Cursor cursor = sqlDatabase.rawQuery(sqlQuery, new String[] {});
        if (cursor.moveToFirst() != true)
        	return false;
        return true;
	}

	/**
	 * Drops and recreates the procedure table with an integer id plus one column per needed
	 * question, so any rows from an earlier call are lost. For a numeric free-entry "weight" and a
	 * text "notes" question it runs "CREATE TABLE procedure (id integer, weight float, notes
	 * string)". Failures are printed and swallowed.
	 */
	public void initializeProcedureTable(Procedure _sf)
	{
		try
		{
			SQLiteDatabase sqlDatabase = getWritableDatabase();
			sqlDatabase.execSQL("DROP TABLE IF EXISTS " + S_TABLE_PROCEDURE);
			List<String> l_fields = new ArrayList<String>();

			for (ProcedureQuestion sq : _sf.getQuestionsNeededForProcedureTable())
			{
				// Free-entry numbers and calculation results get float columns so rule conditions
				// compare them numerically. Every other question, dates included, is stored as
				// text.
				String fieldType = "string";
				if (sq.getIsTypeFreeEntry() == true)
				{
					if (sq.getIsFormatTypeNumber() == true || sq.getIsFormatTypeNumberAllowDecimals() == true)
						fieldType = "float";
				}
				else if (sq.getIsTypeCalculation() == true)
					fieldType = "float";
				
				l_fields.add(sq.getVariableName() + " " + fieldType);
			}
			sqlDatabase.execSQL("CREATE TABLE " + S_TABLE_PROCEDURE + " (id integer, " + Util.join(", ", l_fields) + ")");
			
			// Logs sqlite_master, which lists the tables now in the database.
			printTableContents("sqlite_master");
		}
		catch (Exception e)
		{
			System.out.println("PROCEDURE LOGIC ERROR: Can't initialize procedure table"
				+ " -> " + _sf.getStudyProcedureKey()
				+ " -> " + _sf.getQuestionsNeededForProcedureTable()
				+ " -> " + Util.getStackTrace(e));
		}
	}

	/**
	 * Multi-record procedures get one row per record index from 0 to getTotalRecords() minus 1.
	 * All other procedures, and multi-record ones with no total, get the single row with id 1.
	 */
	public void initializeProcedureRecords(Procedure _sf)
	{
		try
		{
			if (_sf.getIsDisplayTypeMultiRecord() && _sf.getTotalRecords() != null)
				for (int i = 0; i < _sf.getTotalRecords(); i++)
					initializeProcedureRecord(_sf, i);
			else
				initializeProcedureRecord(_sf, null);

			printTableContents(S_TABLE_PROCEDURE);
		}
		catch (Exception e)
		{
			System.out.println("PROCEDURE LOGIC ERROR: Can't initialize procedure record"
				+ " -> " + _sf.getStudyProcedureKey()
				+ " -> " + _sf.getQuestionsNeededForProcedureTable()
				+ " -> " + Util.getStackTrace(e));			
		}
	}

	/**
	 * Maps record index 0 to id 1, index 1 to id 2, and null to id 1, matching the ids that
	 * updateProcedureRecord and queryProcedureRecord compute. An existing row is left as it is, so
	 * repeated calls don't create duplicates.
	 */
	private void initializeProcedureRecord(Procedure _sf, Integer _recordIndex)
	{
		try
		{
			Integer id = _recordIndex == null ? 1 : _recordIndex + 1;
	        Cursor cursor = getReadableDatabase().rawQuery("select 1 from " + S_TABLE_PROCEDURE + " where id = ?", new String[] {id.toString()});
	        if (cursor.moveToFirst() == true)
	        	return;
			
			// Blank answers are left out of the insert and their columns start as NULL. Answers
			// are stored as given here, without convertAnswerForSqlLite.
			List<String> fieldNames = new ArrayList<String>();
			List<String> fieldValues = new ArrayList<String>();
			fieldNames.add("id");
			fieldValues.add(id.toString());
			
			for (ProcedureQuestion sq : _sf.getQuestionsNeededForRulesForRecordIndex(_recordIndex))
			{
				if (Util.isBlankOrNull(sq.getAnswer()))
					continue;
				
				fieldNames.add(sq.getVariableName());
				fieldValues.add(sq.getAnswer());
			}
			
			SQLiteDatabase sqlDatabase = getWritableDatabase();
			// Values are bound in the same order as fieldNames, so the two lists must stay
			// aligned.
			sqlDatabase.execSQL("INSERT INTO " + S_TABLE_PROCEDURE + " (" + Util.join(", ", fieldNames) + ") values(" + Util.bindParam(fieldNames) + ")", fieldValues.toArray());
		}
		catch (Exception e)
		{
			System.out.println("PROCEDURE LOGIC ERROR: Can't initialize procedure record"
				+ " -> " + _sf.getStudyProcedureKey()
				+ " -> " + _sf.getQuestionsNeededForRulesForRecordIndex(_recordIndex)
				+ " -> " + Util.getStackTrace(e));
		}
	}

	/**
	 * Writes one converted answer into the question's column. Multi-record procedures address the
	 * row by the question's record index plus one, and single-record ones always use id 1. The row
	 * must already exist, because an UPDATE of a missing id changes nothing.
	 */
	public void updateProcedureRecord(Procedure _sf, ProcedureQuestion _sq)
	{
		try
		{
	        SQLiteDatabase sqlDatabase = getWritableDatabase();
	        String value = convertAnswerForSqlLite(_sq);
	        Integer id = 1;
	        if (_sf.getIsDisplayTypeMultiRecord() == true)
	        	id = _sq.getRecordIndex() + 1;
			sqlDatabase.execSQL("UPDATE " + S_TABLE_PROCEDURE + " set " + _sq.getVariableName() + " = ? where id = " + id, new String[] {value});
			Log.d(S_LOG_TAG, "PROCEDURE LOGIC -> UPDATE " + S_TABLE_PROCEDURE + " set " + _sq.getVariableName() + " = [" + value + "] where id = " + id);
			printTableContents(S_TABLE_PROCEDURE);
		}
		catch (Exception e)
		{
			System.out.println("PROCEDURE LOGIC ERROR: Can't update procedure record"
				+ " -> " + _sf.getStudyProcedureKey()
				+ " -> " + _sq.getStudyProcedureQuestionKey()
				+ " -> " + Util.getStackTrace(e));
		}
	}

	/**
	 * A null index addresses row id 1. The condition is wrapped in parentheses so that an "or"
	 * inside it can't escape the id filter. Any SQL error, such as a misspelled column, is logged
	 * and read as false.
	 */
	public boolean queryProcedureRecord(Integer _recordIndex, String _condition) 
	{
		try
		{
	        Integer id = 1;
	        if (_recordIndex != null)
	        	id = _recordIndex + 1;
	        SQLiteDatabase sqlDatabase = getReadableDatabase();
	        Cursor cursor = sqlDatabase.rawQuery("select 1 from " + S_TABLE_PROCEDURE + " where id = " + id + " and (" + _condition + ")", new String []{});
	        boolean onFirst = cursor.moveToFirst();
			printTableContents(S_TABLE_PROCEDURE);
	        return onFirst;
		}
		catch (Exception e)
		{
			System.out.println("PROCEDURE LOGIC ERROR: " + _recordIndex + " -> " + _condition + " -> " + Util.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Logs every row of a table as "column = [value]" pairs numbered from 0 and also returns all
	 * lines joined by newlines. Most write paths call it after changing data.
	 */
	public String printTableContents(String _tableName)
	{
        SQLiteDatabase sqlDatabase = getReadableDatabase();
        Cursor cursor = sqlDatabase.rawQuery("select * from " + _tableName, new String[] {});
        List<String> l_prints = new ArrayList<String>();
        int i = 0;
        while (cursor.moveToNext() == true)
        {
        	String[] availableColumns = cursor.getColumnNames();
        	List<String> l_values = new ArrayList<String>();
        	for (String columnName : availableColumns)
                l_values.add(columnName + " = [" + cursor.getString(cursor.getColumnIndex(columnName)) + "]");
            String print = "PROCEDURE LOGIC -> select * from " + _tableName + " -> RECORD " + i + " -> " + Util.join(", ", l_values);
            l_prints.add(print);
            Log.d(S_LOG_TAG, print);
            i++;
        }
        return Util.join("\n", l_prints);
	}

	/**
	 * Turns an answer into the text form kept in SQLite. Null or blank answers come back
	 * unchanged. Valid dates become yyyy-MM-dd and datetimes become yyyy-MM-dd HH:mm:ss, so string
	 * comparisons in rules follow time order. Invalid dates and datetimes, or ones whose parsing
	 * throws, become null. "ONGOING" stays as it is only where ongoing is allowed. Every other
	 * answer is just trimmed.
	 */
	public String convertAnswerForSqlLite(ProcedureQuestion _sq)
	{
		String answer = _sq.getAnswer();
		
		if (Util.isBlankOrNull(answer))
			return answer;
		
		if (_sq.getIsTypeFreeEntry() == true)
		{			
			if (_sq.getIsFormatTypeDateOrDateAllowOngoing() == true)
			{
				// An answer with an unknown day or month (it starts "00-") is stored unchanged.
				if (answer.startsWith("00-"))
					return answer;
				
				if (_sq.getIsFormatTypeDateAllowOngoing() == true && "ONGOING".equalsIgnoreCase(answer) == true)
					return answer;

				// "ONGOING" reaching this point is not allowed for the question, so it falls to
				// the else branch and is stored as null.
				if (_sq.getIsAnswerValidClinicalDate() == true && "ONGOING".equalsIgnoreCase(answer) == false)
				{
			        SimpleDateFormat sdf_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");
					try
					{
						answer = sdf_yyyy_MM_dd.format(_sq.getAnswerAsDate());
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}
				}
				else
					return null;
			}
			else if (_sq.getIsFormatTypeDatetime() == true)
			{
				if (_sq.getIsAnswerValidClinicalDatetime() == true)
				{
					SimpleDateFormat sdf_yyyy_MM_dd_HH_mm_ss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try
					{
						answer = sdf_yyyy_MM_dd_HH_mm_ss.format(_sq.getAnswerAsDatetime());
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}
				}
				else
					return null;
			}
		}
		else if (_sq.getIsTypeMultiSelect() == true)
			answer = Util.replace(answer, "\n", "\\n"); // escapes new lines in multiselect values
		
		// Example: a multi-select answer "A\nB" with a real newline is stored as "A\\nB" with a
		// literal backslash-n.
		return answer.trim();
	}

	/**
	 * Same as the three-argument form with no answer option, so only validation and alert rules
	 * can add alerts.
	 */
	public List<String> runAlertRules(Procedure _sf, ProcedureQuestion _sq)
	{
		return runAlertRules(_sf, _sq, null);
	}

	/**
	 * Gathers alert texts for one answered question. The order is: the selected option's alert,
	 * then each matching validation rule, then each matching procedure alert rule. A question that
	 * isn't found in the procedure, or that has a blank answer, gives null rather than an empty
	 * list.
	 */
	public List<String> runAlertRules(
		Procedure _sf,
		ProcedureQuestion _sq,
		ProcedureQuestion.AnswerOption _answerOption)
	{
		// Replaces the argument with the procedure's own instance so that answers, record index
		// and list membership checks use the same object.
		_sq = _sf.findQuestionByInputFieldName(_sq.getInputFieldName());
		if (_sq == null)
			return null;
		
		if (Util.isBlankOrNull(_sq.getAnswer()) == true)
			return null;
		
		List<String> alerts = new ArrayList<String>();
		
		if (_answerOption != null && _answerOption.getIsSelected() == true && Util.isBlankOrNull(_answerOption.getAlert()) == false)
			alerts.add(_answerOption.getAlert());
		
		if (_sq.getHasDataValidationRules() == true)
		{
			for (ProcedureQuestion.ValidationRule vr : _sq.getValidationRules())
			{
				// Decimal and number formats are tested in the float table so conditions compare
				// numerically. Other answers go to the text table.
				String tableName = _sq.getIsFormatTypeNumberAllowDecimals() == true ? S_TABLE_VALUE_DECIMAL : S_TABLE_VALUE;
				if (_sq.getIsFormatTypeNumber() == true)
					tableName = S_TABLE_VALUE_DECIMAL;
				
				String value = convertAnswerForSqlLite(_sq);
				if (Util.isBlankOrNull(value) == true)
					continue;
				
				// The scratch table is overwritten for each rule, just before that rule's
				// condition is tested against it.
				m_procedureLogic.updateValueTable(tableName, value);
				if (queryValueTable(tableName, vr.getQuery()) == true)
					alerts.add(vr.getAlert());
			}
		}
		
		for (ProcedureRule sr : _sf.getAlertRules())
		{		
			// Only rules that depend on this question are run. The procedure row is updated inside
			// the loop, so it happens only when at least one rule depends on the question.
			if (sr.getQuestionsNeededForRuleForRecordIndex(_sq.getRecordIndex()).contains(_sq) == false)
				continue;
			
			// Update field in the Procedure Table
			updateProcedureRecord(_sf, _sq);

			// Make sure all fields needed for this rule are populated
			boolean runRule = true;
			// A rule runs only when every question it depends on has an answer and every date or
			// datetime among them is valid. Otherwise NULL or unconverted columns could decide the
			// result.
			for (ProcedureQuestion sq : sr.getQuestionsNeededForRuleForRecordIndex(_sq.getRecordIndex()))
			{
				if (Util.isBlankOrNull(sq.getAnswer()) == true)
					runRule = false;
				else if (sq.getIsFormatTypeDateOrDateAllowOngoing() == true && sq.getIsAnswerValidClinicalDate() == false)
					runRule = false;
				else if (sq.getIsFormatTypeDatetime() == true && sq.getIsAnswerValidClinicalDatetime() == false)
					runRule = false;
				if (runRule == false)
					break;
			}
			if (runRule == false)
				continue;
			
			// Run the rule and get results
			if (queryProcedureRecord(_sq.getRecordIndex(), sr.getRule()) == true)
				alerts.add(sr.getAlertText());
		}

		return alerts;
	}

	/**
	 * Applies disable rules that depend on the changed question. Fields of rules that don't match,
	 * or can't run, are shown again right away. Fields of matching rules are collected and hidden
	 * only after the loop. Because of this, a field named by any matching rule ends up disabled
	 * even if another rule re-enabled it. Keys in _r_fields for multi-record procedures carry the
	 * record-index prefix, such as "2_dose" for record 2.
	 */
	public void runDisableLogic(
		Procedure _sf,
		ProcedureQuestion _sq,
		Map<String, LinearLayout> _r_fields)
	{
		if (_sq == null)
			return;
		
		// Unlike runAlertRules, a question that can't be found leaves _sq null here.
		_sq = _sf.findQuestionByInputFieldName(_sq.getInputFieldName());
		
		List<String> disableFields = new ArrayList<String>();

		for (ProcedureRule dr : _sf.getDisableRules())
		{				
			if (dr.getQuestionsNeededForRuleForRecordIndex(_sq.getRecordIndex()).contains(_sq) == false)
				continue;
			
			// Update field in the Procedure Table
			updateProcedureRecord(_sf, _sq);

			// Make sure all fields needed for this rule are populated
			boolean runRule = true;
			// Only blank answers stop a disable rule; date validity is not checked as it is for
			// alert rules.
			for (ProcedureQuestion sq : dr.getQuestionsNeededForRuleForRecordIndex(_sq.getRecordIndex()))
			{
				if (Util.isBlankOrNull(sq.getAnswer()) == true)
					runRule = false;
				if (runRule == false)
					break;
			}
			
			// Run the rule and get results; fields are re-enabled when the rule can't run or doesn't match
			if (runRule == true && queryProcedureRecord(_sq.getRecordIndex(), dr.getRule()) == true)
			{
				// Skips duplicates so that a field named by several matching rules is hidden once.
				for (String df : dr.getFieldsToDisable())
					if (disableFields.contains(df) == false)
						disableFields.add(df);
			}
			else
			{
				for (String df : dr.getFieldsToDisable())
				{
					if (_sq.getRecordIndex() != null)
						df = _sq.getRecordIndex() + "_" + df;
					
					LinearLayout ll = _r_fields.get(df);
					if (ll == null)
						System.out.println("PROCEDURE LOGIC ERROR -> Could not enable field -> Disable field does not exist in procedure -> " + df);
					else if (ll.getVisibility() != View.VISIBLE)
					{
						ProcedureQuestion sqDf = _sf.findQuestionByInputFieldName(df);
						sqDf.setIsDisabled(Util.S_INTEGER_ZERO);
						ll.setVisibility(View.VISIBLE);
					}
				}				
			}
		}

		// Record-index prefixes are added here, so disableFields holds unprefixed names and the
		// duplicate check above compares unprefixed names.
		for (String s_df : disableFields)
		{
			if (_sq.getRecordIndex() != null)
				s_df = _sq.getRecordIndex() + "_" + s_df;
			
			LinearLayout ll = _r_fields.get(s_df);
			if (ll == null)
				System.out.println("PROCEDURE LOGIC ERROR -> Could not disable field -> Disable field does not exist in procedure -> " + s_df);
			else
			{
				ProcedureQuestion sqDf = _sf.findQuestionByInputFieldName(s_df);
				sqDf.setIsDisabled(Util.S_INTEGER_ONE);
				if (ll.getVisibility() == View.VISIBLE)
					ll.setVisibility(View.GONE);				
			}
		}
	}

	/**
	 * Recomputes each calculated question in the updated question's record that uses that question
	 * as a source. The method is picked by name, ignoring case. An unknown method name leaves
	 * result null, which clears the answer. Each result is rounded, stored as the question's
	 * answer and shown in its TextView when one is mapped.
	 */
	public void updateCalculationQuestions(Procedure _sf, ProcedureQuestion _sqUpdated, Map<String, TextView> _r_sqTvFields)
	{
		List<ProcedureQuestion> calculations = _sf.getQuestionsWithCalculationsForRecordIndex(_sqUpdated.getRecordIndex());
		
		for (ProcedureQuestion sq : calculations)
		{
			if (sq.getCalculationSourceQuestions().contains(_sqUpdated) == false)
				continue;

			BigDecimal result = null;
			
			if (sq.getCalculationMethod().equalsIgnoreCase("Average"))
				result = calculateAverage(sq);
			else if (sq.getCalculationMethod().equalsIgnoreCase("Divide"))
				result = calculateDivide(sq);
			else if (sq.getCalculationMethod().equalsIgnoreCase("Sum"))
				result = calculateSum(sq);
			else if (sq.getCalculationMethod().equalsIgnoreCase("Subtract"))
				result = calculateSubtract(sq);
			else if (sq.getCalculationMethod().equalsIgnoreCase("Age"))
				result = calculateAge(sq);
			else if (sq.getCalculationMethod().equalsIgnoreCase("BMICentimetersKillograms"))
				result = calculateBMICentimetersKillograms(sq);
			else if (sq.getCalculationMethod().equalsIgnoreCase("BMIInchesPounds"))
				result = calculateBMIInchesPounds(sq);
			else if (sq.getCalculationMethod().equalsIgnoreCase("InchesToCentimeters"))
				result = calculateInchesToCentimeters(sq);
			else if (sq.getCalculationMethod().equalsIgnoreCase("TempFahrenheitToCelsius"))
				result = calculateTempFahrenheitToCelsius(sq);
			else if (sq.getCalculationMethod().equalsIgnoreCase("WeightPoundsToKillograms"))
				result = calculateWeightPoundsToKillograms(sq);
			else if (sq.getCalculationMethod().equalsIgnoreCase("YearsBetweenDates"))
				result = calculateYearsBetweenDates(sq);
			else if (sq.getCalculationMethod().equalsIgnoreCase("Formula"))
			{
				// The formula is evaluated in SQL over the procedure row, so the new answer must
				// be written to it first.
				updateProcedureRecord(_sf, _sqUpdated);
				result = calculateFormula(sq);
			}
			
			if (result == null)
				sq.setAnswer(null);
			else
			{
				// With no rounding scale set, results round to whole numbers. Example: 72.456 at
				// scale 1 with a half-up mode gives 72.5. An average of 11.0000000000 at scale 0
				// gives "11".
				int roundingScale = sq.getRoundingScale() == null ? 0 : sq.getRoundingScale();
				String s = result.setScale(roundingScale, sq.getRoundingModeForJava()).stripTrailingZeros().toPlainString();
				// Maps a "0.0" string to "0" so a zero result shows the same way at any scale.
				if ("0.0".equals(s) == true)
					s = "0";
				Log.d(S_LOG_TAG, "Rounded procedure value: " + result + " -> " + s);
				sq.setAnswer(s);
			}
			
			TextView tv = _r_sqTvFields.get(sq.getInputFieldName());
			if (tv == null)
				continue;
			
			tv.setText(sq.getAnswer());
		}
	}

	/**
	 * Returns null if any source has no numeric answer. Example: sources 10, 11 and 12 give 33 / 3
	 * = 11.0000000000.
	 */
	public BigDecimal calculateAverage(ProcedureQuestion _sq)
	{
		BigDecimal sum = new BigDecimal(0);
		List<ProcedureQuestion> l_sqs = _sq.getCalculationSourceQuestions();

		for (ProcedureQuestion sq : l_sqs)
		{
			BigDecimal sqBd = sq.getAnswerAsBigDecimal();
			if (sqBd == null)
				return null;
			
			sum = sum.add(sqBd);
		}
		
		BigDecimal average = sum.divide(new BigDecimal(l_sqs.size()), POINTS_OF_PRECISION, BigDecimal.ROUND_HALF_UP);
		
		return average;
	}

	/**
	 * Divides the first source by the second; any later sources are ignored.
	 */
	public BigDecimal calculateDivide(ProcedureQuestion _sq)
	{
		List<ProcedureQuestion> l_sqs = _sq.getCalculationSourceQuestions();
		
		if (l_sqs.size() < 2)
			System.out.println("CRIO ERROR: Invalid calculateDivide, not enough source questions: " + l_sqs.size()); 
		
		BigDecimal sq1 = l_sqs.get(0).getAnswerAsBigDecimal();
		if (sq1 == null)
			return null;

		BigDecimal sq2 = l_sqs.get(1).getAnswerAsBigDecimal();
		if (sq2 == null)
			return null;

		return sq1.divide(sq2, POINTS_OF_PRECISION, BigDecimal.ROUND_HALF_UP);
	}

	public BigDecimal calculateSum(ProcedureQuestion _sq)
	{
		BigDecimal sum = new BigDecimal(0);
		List<ProcedureQuestion> l_sqs = _sq.getCalculationSourceQuestions();

		for (ProcedureQuestion sq : l_sqs)
		{
			BigDecimal sqBd = sq.getAnswerAsBigDecimal();
			if (sqBd == null)
				return null;
			
			sum = sum.add(sqBd);
		}
		
		return sum;
	}

	/**
	 * Subtracts the second source from the first; any later sources are ignored.
	 */
	public BigDecimal calculateSubtract(ProcedureQuestion _sq)
	{
		List<ProcedureQuestion> l_sqs = _sq.getCalculationSourceQuestions();
		
		if (l_sqs.size() < 2)
			System.out.println("CRIO ERROR: Invalid calculateSubject, not enough source questions: " + l_sqs.size());
		
		BigDecimal sq1 = l_sqs.get(0).getAnswerAsBigDecimal();
		if (sq1 == null)
			return null;

		BigDecimal sq2 = l_sqs.get(1).getAnswerAsBigDecimal();
		if (sq2 == null)
			return null;

		return sq1.subtract(sq2);
	}
	
	/**
	 * The first source is height in centimeters and the second is weight. Example: 180 cm becomes
	 * 1.8000000000 m, and 81 / 3.24 = 25.0000000000.
	 */
	public BigDecimal calculateBMICentimetersKillograms(ProcedureQuestion _sq)
	{
		List<ProcedureQuestion> l_sqs = _sq.getCalculationSourceQuestions();
		
		if (l_sqs.size() < 2)
			System.out.println("CRIO ERROR: Invalid calculateBMICentimetersKillograms, not enough source questions: " + l_sqs.size());
		
		BigDecimal centimeters = l_sqs.get(0).getAnswerAsBigDecimal();
		if (centimeters == null)
			return null;
		BigDecimal meters = centimeters.divide(new BigDecimal(100), POINTS_OF_PRECISION, BigDecimal.ROUND_HALF_UP);

		BigDecimal killograms = l_sqs.get(1).getAnswerAsBigDecimal();
		if (killograms == null)
			return null;

		return killograms.divide(meters.pow(2), POINTS_OF_PRECISION, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * The first source is inches and the second is pounds. Example: 150 / (70 × 70) =
	 * 0.0306122449, and times the factor that gives about 21.52.
	 */
	public BigDecimal calculateBMIInchesPounds(ProcedureQuestion _sq)
	{
		List<ProcedureQuestion> l_sqs = _sq.getCalculationSourceQuestions();
		
		if (l_sqs.size() < 2)
			System.out.println("CRIO ERROR: Invalid calculateBMIInchesPounds, not enough source questions: " + l_sqs.size());
		
		BigDecimal inches = l_sqs.get(0).getAnswerAsBigDecimal();
		if (inches == null)
			return null;

		BigDecimal pounds = l_sqs.get(1).getAnswerAsBigDecimal();
		if (pounds == null)
			return null;

		return pounds.divide(inches.multiply(inches), POINTS_OF_PRECISION, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(703.06957964));
	}
	
	public BigDecimal calculateInchesToCentimeters(ProcedureQuestion _sq)
	{
		List<ProcedureQuestion> l_sqs = _sq.getCalculationSourceQuestions();
		
		BigDecimal inches = l_sqs.get(0).getAnswerAsBigDecimal();
		if (inches == null)
			return null;
		
		// new BigDecimal(double) keeps the double's full binary expansion, so the product has many
		// digits until updateCalculationQuestions rounds it. Example: 10 inches gives about 25.4.
		return inches.multiply(new BigDecimal(2.54));
	}
	
	public BigDecimal calculateTempFahrenheitToCelsius(ProcedureQuestion _sq)
	{
		List<ProcedureQuestion> l_sqs = _sq.getCalculationSourceQuestions();
		
		BigDecimal fahrenheit = l_sqs.get(0).getAnswerAsBigDecimal();
		if (fahrenheit == null)
			return null;
		
		// 5/9 is first cut to 0.5555555556. Example: 98.6 gives 66.6 × 0.5555555556 =
		// 37.00000000296, which then rounds to 37.
		return fahrenheit.subtract(new BigDecimal(32)).multiply(new BigDecimal(5).divide(new BigDecimal(9), POINTS_OF_PRECISION, BigDecimal.ROUND_HALF_UP));
	}

	public BigDecimal calculateWeightPoundsToKillograms(ProcedureQuestion _sq)
	{
		List<ProcedureQuestion> l_sqs = _sq.getCalculationSourceQuestions();
		
		BigDecimal pounds = l_sqs.get(0).getAnswerAsBigDecimal();
		if (pounds == null)
			return null;
		
		return pounds.multiply(new BigDecimal(0.45359237));
	}

	/**
	 * Years from the first source's date up to the initial completion date of the question, or up
	 * to now when there is none. A source answered "ONGOING" gives 0.
	 */
	public BigDecimal calculateAge(ProcedureQuestion _sq)
	{
		List<ProcedureQuestion> l_sqs = _sq.getCalculationSourceQuestions();
		
		String endDate = l_sqs.get(0).getAnswer();
		if (Util.isBlankOrNull(endDate) == true)
			return null;
		
		if ("ONGOING".equalsIgnoreCase(endDate) == true)
			return new BigDecimal(0);
		
		return calculateYearsBetweenDates(_sq, endDate, "ONGOING");
	}
	
	public BigDecimal calculateYearsBetweenDates(ProcedureQuestion _sq)
	{
		List<ProcedureQuestion> l_sqs = _sq.getCalculationSourceQuestions();
		
		if (l_sqs.size() < 2)
			System.out.println("CRIO ERROR: Invalid calculateYearsBetweenDates, not enough source questions: " + l_sqs.size()); 
		
		String startDate = l_sqs.get(0).getAnswer();
		if (Util.isBlankOrNull(startDate) == true)
			return null;

		String endDate = l_sqs.get(1).getAnswer();
		if (Util.isBlankOrNull(endDate) == true)
			return null;

		return calculateYearsBetweenDates(_sq, startDate, endDate);
	}

	/**
	 * Computes the whole-year difference plus the difference in day-of-year divided by 365. The
	 * fraction can be negative. Example: 1990-03-15 to 2020-01-10 gives days 74 and 10, so (10 -
	 * 74) / 365 = -0.1753424658, and adding 30 gives 29.8246575342. Unparseable dates give null.
	 */
	public BigDecimal calculateYearsBetweenDates(ProcedureQuestion _sq, String _startDate, String _endDate)
	{
		Date d_1 = ProcedureQuestion.parseClinicalDate(_startDate);
		if (d_1 == null)
			return null;

		// "ONGOING" as the end date means the question's initial completion date, or the current
		// time when there is none.
		Date d_2 = "ONGOING".equalsIgnoreCase(_endDate) == true ? _sq.getInitialAnswerDateCompleted() == null ? new Date() : _sq.getInitialAnswerDateCompleted() : ProcedureQuestion.parseClinicalDate(_endDate);
		if (d_2 == null)
			return null;
		
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(d_1);
        int d_1_year = cal.get(Calendar.YEAR);
        int d_1_dayOfYear = getDayOfYear(d_1);
        cal.setTime(d_2);
        int d_2_year = cal.get(Calendar.YEAR);
        int d_2_dayOfYear = getDayOfYear(d_2);
        
        BigDecimal decimal = new BigDecimal(d_2_dayOfYear - d_1_dayOfYear).divide(new BigDecimal(365), POINTS_OF_PRECISION, BigDecimal.ROUND_HALF_UP);
        Log.d(S_LOG_TAG, "YEAR DIFFERENCE: " + d_1_dayOfYear + " -> " + d_2_dayOfYear + " -> " + decimal);
        decimal = decimal.add(new BigDecimal(d_2_year - d_1_year));

        return decimal;
	}
	
	/**
	 * Counts 1 for January 1 and 365 for December 31 in every year. March 15 gives 59 + 15 = 74.
	 */
	protected int getDayOfYear(Date _date)
	{
		int dayOfYear = 0;
		
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(_date);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        
        // days before each month, ignoring leap years
        final int[] toMonth = new int[] {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        
        dayOfYear = toMonth[month] + day;
        
        return dayOfYear;
	}
	
	/**
	 * Runs the question's formula as a SQL select expression over its record's row in the
	 * procedure table. The row is read only when every source column is neither NULL nor empty.
	 * Example: sources height and weight add "height is not null and height != '' and weight is
	 * not null and weight != ''". No matching row gives null. SQL errors are logged and also give
	 * null. The value is read as a float, so it carries float precision into the BigDecimal.
	 */
	public BigDecimal calculateFormula(ProcedureQuestion _sq)
	{
		BigDecimal result = null;
		
		SQLiteDatabase sqlDatabase = getReadableDatabase();

		try
		{
			// The transaction is always ended in the finally block. It is marked successful only
			// when the query completes without throwing.
			sqlDatabase.beginTransaction();
			
	        Integer id = _sq.getRecordIndex() == null ? 1 : _sq.getRecordIndex() + 1;
	
			List<String> notNullQueries = new ArrayList<String>();
			for (ProcedureQuestion sqNullCheck : _sq.getCalculationSourceQuestions())
			{
				notNullQueries.add(sqNullCheck.getVariableName() + " is not null");
				notNullQueries.add(sqNullCheck.getVariableName() + " != ''");
			}
	
			String formulaQuery = "select " + _sq.getCalculationFormula() + " from " + S_TABLE_PROCEDURE + " where id = ? and " + Util.join(" and ", notNullQueries);
	
			Cursor cursor = sqlDatabase.rawQuery(formulaQuery, new String[] {id.toString()});
			Log.d(S_LOG_TAG, "RUNNING FORMULA QUERY > " + formulaQuery + " -> " + id);
			
			if (cursor.moveToNext() == true)
			{
				result = new BigDecimal(cursor.getFloat(0));
				Log.d(S_LOG_TAG, "CALCULATION FORMULA"
					+ " -> " + formulaQuery
					+ " -> " + cursor.getString(0)
					+ " -> " + cursor.getFloat(0)
					+ " -> " + result);
				
				printTableContents(S_TABLE_PROCEDURE);
			}
			sqlDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
        	// Just log this error, continue with running the procedure
			Log.d(S_LOG_TAG, "Error in formula: " + Util.getStackTrace(e));
		}
		finally
		{
	        sqlDatabase.endTransaction();
		}

		return result;
	}
}
