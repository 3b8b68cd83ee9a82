/*
 * Drives the screen on which a user works through one visit: a side list picks a procedure, the
 * procedure's questions are built as widgets that write answers straight back into the procedure
 * model, and background tasks lock, skip, save, pause or complete the work against the web
 * service. The subject binder, the visit and the current procedure are shared fields; the lock,
 * skip, pause and save tasks replace them with the server's returned copy, and the screen is then
 * laid out again from the new objects. A custom key listener builds clinical dates of the form
 * DD-MMM-YYYY with an optional HH:MM part. ProcedureLogic receives maps of the question views so
 * calculations, alerts and disable rules can update the widgets after each answer.
 */
package io.peltenor.android.activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.db.DataList;
import io.peltenor.android.db.DataListItem;
import io.peltenor.android.db.SubjectBinderRecord;
import io.peltenor.android.questions.ProcedureListAdaptor;
import io.peltenor.android.util.AppUtil;
import io.peltenor.android.util.ProcedureLogic;
import io.peltenor.android.widget.ToggleableRadioButton;
import io.peltenor.webservice.client.CrioWebServiceClient;
import io.peltenor.webservice.data.Appointment;
import io.peltenor.webservice.data.CrioDataList;
import io.peltenor.webservice.data.CrioSubject;
import io.peltenor.webservice.data.CrioUser;
import io.peltenor.webservice.data.InformedConsentDocument;
import io.peltenor.webservice.data.LockProcedureResponse;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProcedureQuestion;
import io.peltenor.webservice.data.ProcedureQuestion.AnswerOption;
import io.peltenor.webservice.data.ProgressNote;
import io.peltenor.webservice.data.SkipProcedureResponse;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;
import io.peltenor.webservice.exception.CrioSecurityException;
import io.peltenor.webservice.exception.CrioServerException;
import io.peltenor.webservice.exception.CrioWebServiceException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows one visit's current procedure with its progress notes and previous answers, and the form
 * used to complete the visit.
 *
 * Activity that builds a visit's procedure questions as views and keeps each question's model in
 * step with its widgets.
 *
 * Screen for working through the procedures of one visit; the tasks below lock or sync procedures
 * with the server and swap in the subject binder it returns.
 */
public class VisitActivity extends AppCompatActivity
{
	/**
	 * Prefix put in front of each item of the bulleted lists in the validation alert and in the
	 * incomplete-procedures list on the Complete Visit page, so a question's text shows as a
	 * bullet item.
	 */
	public static String S_BULLET = "\u2022 "; 
	
	/**
	 * Container of the procedure navigation list; the toolbar's home button flips it between
	 * VISIBLE and GONE instead of navigating up.
	 */
	View listContainerProcedures;
	/** The procedure navigation list heading */
	View shadowDrawerView; 
	/** Navigation classes from the ActionBar -- used for the drawer pane */
	private DrawerLayout mDrawerLayout;
	RelativeLayout mDrawerPane;
	/** The sidepane that displays list of procedures */
	ListView m_proceduresListNavListView; 
	/** The adaptor responsible for rendering the list of procedures */
	ProcedureListAdaptor m_proceduresListNavAdaptor; 
	/**
	 * Calculation result views keyed by the question's input field name. A later question with the
	 * same name replaces the earlier entry.
	 * used by ProcedureLogic
	 */
	Map<String, TextView> m_calculationTextViews = new HashMap<String, TextView> (); 
	/**
	 * Whole question views keyed by input field name, with the same last-wins rule.
	 * used by ProcedureLogic
	 */
	Map<String, LinearLayout> m_questionContainers = new HashMap<String, LinearLayout> (); 
	/**
	 * Comment boxes of answer options, keyed by each option's answer-comment id. The radio group
	 * and checkbox listeners look a box up here to show it when its option is picked and hide it
	 * when the option is cleared.
	 */
	Map<String, View> m_answerOptionCommentsContainer = new HashMap<String, View> (); 
	/**
	 * The comment text fields under the same answer-comment ids as the boxes above, so a listener
	 * can blank the text when its option is no longer selected.
	 */
	Map<String, EditText> m_answerOptionCommentsEditText = new HashMap<String, EditText> (); 
	/**
	 * Summary rows of a multi-record procedure keyed by record index. A row's arrow hides the row
	 * and shows the edit form stored under the same index in the map below.
	 */
	Map<Integer, LinearLayout> m_multiRecordProcedureDataRows = new HashMap<Integer, LinearLayout> (); 
	/**
	 * Edit forms of each record keyed by record index. The arrow inside a form returns to the
	 * summary row of the same index, but only when such a row exists.
	 */
	Map<Integer, LinearLayout> m_multiRecordEditProcedureLayouts = new HashMap<Integer, LinearLayout> (); 
	/**
	 * Appointment passed in through the intent extra "appointment". It supplies the subject key
	 * and visit keys used to find the visit in the local binder, the title, and the header's start
	 * time and assigned users.
	 */
	Appointment m_appointment; 
	/** The main visit details */
	Visit m_currentVisit; 
	/** The currently selected procedure */
	Procedure m_currentProcedure;
	/** The status of the currently selected procedure when it was laid out */
	Integer m_currentProcedureLastStatus; 
	/** Initializes the data of each procedure for the subject */
	SubjectBinder m_subjectBinder;
	/** Initializes the procedure tables and records */
	protected ProcedureLogic m_procedureLogic = null;
	/** The scroll view containing the procedure questions */
	ScrollView m_procedureQuestionsScrollView = null;
	/** The container layout added to the scroll view */
	LinearLayout m_procedureQuestionsContainer = null;
	/** The floating header of grid procedures */
	View m_gridProcedureFloatingHeader = null;
	/** The last position selected in the procedure navigation list */
	int m_proceduresListNavListViewLastPosition = Integer.MAX_VALUE; 
	/**
	 * Key codes sent by the clinical date keyboard. Digit keys send their character codes, '0' to
	 * '9', while month keys send 1 to 12; the two ranges never overlap, so one listener can tell a
	 * day or year digit from a month.
	 */
	protected static final int S_KEYCODE_DASH = (int)'-'; //45
	/**
	 * Code 0 stands for an unknown part: in the day position it writes "00-", in the month
	 * position it replaces the whole text with "00-000-".
	 */
	protected static final int S_KEYCODE_UNKNOWN = 0; 
	/**
	 * The ongoing key, accepted only by questions whose format allows ongoing; it replaces the
	 * field text with "ONGOING".
	 */
	protected static final int S_KEYCODE_ONGOING = -1;
	/**
	 * The clear key empties the field and leaves the keyboard open, unlike
	 * Keyboard.KEYCODE_CANCEL, which empties the field and also closes the keyboard.
	 */
	protected static final int S_KEYCODE_CLEAR = -50;
	protected static final String S_KEY_COLON = ":";
	protected static final int S_KEYCODE_COLON = (int)':';
	protected static final String S_KEY_DASH = "-";
	/**
	 * Placeholders for an unknown month and day; a field holding just "00" makes delete clear it
	 * completely so the day can be typed again.
	 */
	protected static final String S_UNKNOWN_MONTH = "000";
	protected static final String S_UNKNOWN_DAY = "00";
	/**
	 * Month abbreviations indexed by month key code. Index 0 holds the unknown placeholder, so
	 * codes 1 to 12 map straight to JAN to DEC; code 3, for example, inserts "MAR-".
	 */
	protected static final String[] m_clinicalMonths = new String[] { "000", "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };  
	protected static final int S_KEYCODE_NUMBERS_START = (int)'0'; 
	protected static final int S_KEYCODE_NUMBERS_END = (int)'9'; 
	protected static final int S_KEYCODE_ZERO = (int)'0'; 
	/**
	 * The range of codes accepted as months while the text holds exactly one dash.
	 */
	protected static final int S_KEYCODE_MONTHS_START = 1; 
	protected static final int S_KEYCODE_MONTHS_END = 12; 
	/**
	 * The on-screen clinical date keyboard. showKeyboardClinicalDate pins the questions scroll
	 * view above it, and the hide methods remove it again.
	 */
	KeyboardView m_keyboardClinicalDate;
	/** The floating action buttons shown for procedures */
	View m_procedureFloatingActionButtons = null;
	/**
	 * Drawer toggle created in setupViews; onPostCreate calls syncState on it, so setupViews must
	 * have run in onCreate before then.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Confirmation dialog shared by every showAlertConfirm call; each call gives its OK button the
	 * caller's listener, replacing the previous one.
	 */
	private Dialog m_alertConfirmDialog;
	/**
	 * Key listener of the clinical date keyboard. Each key acts on the EditText that has focus,
	 * and the part being typed is worked out from what the text already holds: a colon means
	 * minutes, a space means hours, two dashes the year, one dash the month, and otherwise the
	 * day. The text thus grows as DD-MMM-YYYY and, for datetime questions, " HH:MM", with the dash
	 * after the second day digit, the dash after the month, the space after the fourth year digit
	 * and the colon after the second hour digit inserted automatically.
	 */
	private KeyboardView.OnKeyboardActionListener m_keyboardClinicalDateListener = new KeyboardView.OnKeyboardActionListener()
	{
	     @Override
	     public void onKey(int primaryCode, int[] keyCodes)
	     {		
	    	 try
	    	 {
		    	 // Keys pressed while no EditText has focus are ignored.
		    	 View currentFocus = getWindow().getCurrentFocus(); 
		    	 if(currentFocus != null && currentFocus instanceof EditText) 
		    	 {
		    		 EditText editText = (EditText)currentFocus;
		    		 Editable editTextEditable = editText.getText();
					 int start = editText.getSelectionStart(); 
					 String text = editText.getText().toString(); 
					 // The first space, colon and dash decide which branch handles the key below;
					 // -1 means that separator hasn't been typed yet.
					 int spaceLocation = text.indexOf(" "); 
					 int colonLocation = text.indexOf(S_KEY_COLON); 
					 int dashLocation = text.indexOf(S_KEY_DASH); 
					 // The second dash is searched for only past the first one; for the text
					 // "DD-MMM-" the dashes sit at 2 and 6, which sends the next key to the year
					 // branch.
					 int secondDashLocation = -1; 
					 if(text.length() > dashLocation + 1)
						 secondDashLocation = text.indexOf(S_KEY_DASH, dashLocation+1); 
					 // The question model stored on the field under R.string.tag_question when the
					 // date question was laid out; it tells date from datetime and whether ongoing
					 // is allowed.
					 ProcedureQuestion questionTag = (ProcedureQuestion)editText.getTag(R.string.tag_question); 
					 
					 if("ONGOING".equals(text)) //Any key other than ongoing or done replaces the ONGOING value
					 {
						 if(primaryCode != S_KEYCODE_ONGOING && primaryCode != Keyboard.KEYCODE_DONE)
						 {
							 // After the clear, the editable, cursor and text are read again, so
							 // the key is then handled on an empty field; a digit, for example,
							 // starts a new day.
							 editText.setText(""); 
							 editTextEditable = editText.getText();
							 start = editText.getSelectionStart(); 
							 text = editText.getText().toString(); 
						 }
					 }
					 
					 
					 // Clear, cancel, done and ongoing are tested before the position branches, so
					 // they work at any point of the value.
					 if(primaryCode == S_KEYCODE_CLEAR)
					 {
						 editText.setText("");  
					 }
					 else if(primaryCode == Keyboard.KEYCODE_CANCEL)
					 {
						 editText.setText("");  
						 hideKeyboardClinicalDate(editText); 
					 }
					 else if(primaryCode == Keyboard.KEYCODE_DONE)
					 {
						 // Done closes the keyboard only when the text is a complete value for the
						 // question's format, date-time or date; otherwise it sets an error and
						 // keeps the keyboard open.
						 if(questionTag.getIsFormatTypeDatetime() && ProcedureQuestion.isValidClinicalDatetime(editText.getText().toString()) == false)
						 {
							 editText.setError(getString(R.string.please_enter_full_datetime_or_cancel)); 
						 }
						 else if(questionTag.getIsFormatTypeDatetime() == false && ProcedureQuestion.isValidClinicalDate(editText.getText().toString()) == false)
						 {
							 editText.setError(getString(R.string.please_enter_full_date_or_cancel)); 
						 }
						 else
						 {
							 editText.setError(null); 
							 hideKeyboardClinicalDate(editText); 
						 }
					 }
					 else if(primaryCode == S_KEYCODE_ONGOING)
					 {
						 // Ongoing is refused with an error on questions that don't allow it,
						 // leaving the text as it was.
						 if(questionTag.getIsFormatTypeDateAllowOngoing() == false)
						 {
							 editText.setError(getString(R.string.ongoing_is_not_allowed_for_this_field));
							 return; 
						 }
						 
						 editText.setText("ONGOING"); 
					 }
					 else if(colonLocation > -1)
					 {
						 // The minutes are whatever follows the colon, so text ending in "HH:"
						 // gives an empty partial.
						 String timePartial = ""; 
						 if(text.length() > colonLocation + 1)
							 timePartial = text.substring(colonLocation+1); 
						 
						 // Deleting with no minute digits removes both the colon and the second
						 // hour digit, so " 14:" becomes " 1" and the hour can be corrected.
						 if(primaryCode == Keyboard.KEYCODE_DELETE)
						 {
							 if(Util.isBlankOrNull(timePartial) == true)
								 editTextEditable.delete(start-2, start); 
							 else
								 editTextEditable.delete(start-1, start); 
						 }
						 else if(primaryCode >= S_KEYCODE_NUMBERS_START && primaryCode <= S_KEYCODE_NUMBERS_END)
						 {
							 String newCharStr = Character.toString((char)primaryCode); 
							 int newCharInt = Util.toInteger(newCharStr, null);
							 // A first minute digit above 5 is refused. Values of 60 or more are
							 // caught by the check below, once the second digit is joined.
							 if(Util.isBlankOrNull(timePartial) == true && newCharInt > 5)
							 {
								 editText.setError(getString(R.string.please_enter_an_minute_from_0_59)); 
								 return; 
							 }
							 
							 // Two minute digits already typed means the time is complete; any
							 // further digit is refused with an error.
							 if(timePartial.length() == 2)
							 {
								 editText.setError(getString(R.string.invalid_minute_must_be_from_0_59)); 
								 return; 
							 }
							 
							 // The typed digit is joined to the partial, e.g. "4" and '7' give 47,
							 // which is inserted at the cursor.
							 int minute = Util.toInteger(timePartial + "" + newCharStr, null);  
							 if(minute > 59)
							 {
								 editText.setError(getString(R.string.invalid_minute_must_be_from_0_59)); 
								 return; 
							 }
							 else
								 editTextEditable.insert(start, newCharStr);
						 }
						 else
						 {
							 editText.setError(getString(R.string.please_enter_a_valid_minute)); 
						 }

					 }
					 else if(spaceLocation > -1)
					 {
						 // The hour is whatever follows the space between the year and the time.
						 String hourPartial = ""; 
						 if(text.length() > spaceLocation + 1)
						 {
							 hourPartial = text.substring(spaceLocation+1); 
						 }
						 
						 // Deleting with no hour digits removes the space and the last year digit,
						 // which sends the next key back to the year branch.
						 if(primaryCode == Keyboard.KEYCODE_DELETE) 
						 {
							 if(Util.isBlankOrNull(hourPartial) == true) //If empty remove the space as well
								 editTextEditable.delete(start-2, start); 
							 else
								 editTextEditable.delete(start-1, start); 
						 }
						 else if(primaryCode == S_KEYCODE_COLON) //Typed colon, so hour must be valid
						 {
							 // A colon needs at least one hour digit; with two digits it is
							 // inserted as typed.
							 if(hourPartial.length() == 0)
								 editText.setError(getString(R.string.please_enter_an_hour_from_0_23));
							 else if(hourPartial.length() == 1) //When typing colon, auto append zero. i.e. 4:33 -> 04:33 
							 {
								 editText.setText(text.substring(0, spaceLocation+1) + Util.padLeft(2, '0', hourPartial) + S_KEY_COLON); 
								 editText.setSelection(editText.getText().length());
							 }
							 else //Hour is two characters
							 {
								 editTextEditable.insert(start, S_KEY_COLON); 
							 }
						 }
						 else if(primaryCode >= S_KEYCODE_NUMBERS_START && primaryCode <= S_KEYCODE_NUMBERS_END)
						 {
							 String newCharStr = Character.toString((char)primaryCode); 
							 // The partial and the new digit are read as one number, e.g. "2" and
							 // '5' give 25 and are refused, while "1" and '9' give 19 and insert
							 // "9:" so the minutes can follow at once. A first digit alone always
							 // passes, since a single digit never exceeds 23.
							 int hour = Util.toInteger(hourPartial + "" + newCharStr, null);
							 if(hour > 23)
							 {
								 editText.setError(getString(R.string.invalid_hour_must_be_from_0_23)); 
							 }
							 else
							 {
								 if(hourPartial.length() == 1) //Second hour digit typed, so add the colon
								 		newCharStr += S_KEY_COLON; 
								 editTextEditable.insert(start, newCharStr);
							 }

						 }
						 else
						 {
							 editText.setError(getString(R.string.please_enter_a_valid_hour_from_0_23)); 	
						 }
					 }
					 else if(dashLocation > -1 && secondDashLocation > -1)
					 {
						 // The year is whatever follows the second dash.
						 String yearPartial = ""; 
						 if(text.length() > secondDashLocation + 1)
						 {
							 yearPartial = text.substring(secondDashLocation+1); 
						 }
						 
						 if(primaryCode == Keyboard.KEYCODE_DELETE) 
						 {
							 if(Util.isBlankOrNull(yearPartial) == true) //If empty remove the month as well
								 editTextEditable.delete(start-4, start); 
							 else
								 editTextEditable.delete(start-1, start); 
						 }
						 else if(primaryCode >= S_KEYCODE_NUMBERS_START && primaryCode <= S_KEYCODE_NUMBERS_END)
						 {
							 String newCharStr = Character.toString((char)primaryCode); 
							 String yearPartialPadded;
							 if(Util.isBlankOrNull(yearPartial) == false || "2".equals(newCharStr) == false)
								 yearPartialPadded = Util.padRight(4, '9', yearPartial + "" + newCharStr);  //A leading 2 is padded with zeros, anything else with nines, to check the year range
							 else
								 yearPartialPadded = Util.padRight(4, '0', yearPartial + "" + newCharStr);
							 
							 // Worked cases of the padded check: a first key '2' pads to 2000 and
							 // is accepted, '3' pads to 3999 and is refused, '1' then '7' pads to
							 // 1799 and is refused, while '1' then '8' pads to 1899 and passes.
							 // The bounds are exclusive, so the complete year 1800 is refused.
							 int year = Util.toInteger(yearPartialPadded, null);
							 if(year > 1800 && year < 2200)
							 {
								 // For datetime questions the fourth year digit also inserts the
								 // space that starts the hour part.
								 if(questionTag.getIsFormatTypeDatetime() && yearPartial.length() + 1 == 4)
								 {
									 newCharStr += " ";
								 }
								 editTextEditable.insert(start, newCharStr); 
							 }
							 else
								 editText.setError(getString(R.string.invalid_year_must_be_from_1800_2200)); 
						 }
						 else
						 {
							 editText.setError(getString(R.string.please_enter_a_valid_year)); 
						 }
					 }
					 else if(dashLocation > -1)
					 {
						 // The month partial stays null when nothing follows the first dash.
						 String monthPartial = null; 
						 if(text.length() > dashLocation + 1)
						 {
							 monthPartial = text.substring(dashLocation+1); 
						 }
						 
						 // Deleting right after the day's dash removes the dash and the second day
						 // digit, so "12-" becomes "1" and the day can be typed again.
						 if(primaryCode == Keyboard.KEYCODE_DELETE) 
						 {
							 if(monthPartial != null)
								 editTextEditable.delete(start-3, start); 
							 else
								 editTextEditable.delete(start-2, start); 
						 }
						 else if(primaryCode == S_KEYCODE_UNKNOWN || primaryCode == S_KEYCODE_ZERO) //Unknown month
						 {
							 // The unknown month replaces the whole text, so a day typed before it
							 // is replaced by "00" as well.
							 editText.setText("00-000-"); 
							 editText.setSelection(editText.getText().length());
						 }
						 else if(primaryCode >= S_KEYCODE_MONTHS_START && primaryCode <= S_KEYCODE_MONTHS_END)
						 {
							 // The month key's code indexes the month table; code 3 inserts "MAR-"
							 // at the cursor, moving input on to the year.
							 editTextEditable.insert(start, m_clinicalMonths[primaryCode] + S_KEY_DASH); 
						 }
						 else
						 {
							 editText.setError(getString(R.string.please_enter_a_month)); 
						 }
					 }
					 else
					 {
						  //If day is all zeros (unknown) and user presses delete, it will go back to allow editing of the day
						 if(primaryCode == Keyboard.KEYCODE_DELETE)
						 {
							 // A day of "00" came from the unknown key, so delete clears it
							 // completely instead of removing one zero.
							 if(S_UNKNOWN_DAY.equals(text))
							 {
								 editText.setText("");
							 }
							 else if(start > 0)
							 {
								 editTextEditable.delete(start-1, start); 	  
							 }
						 }
						 else if(primaryCode == S_KEYCODE_UNKNOWN) //Unknown day
						 {
							 // The unknown day key writes "00-" and moves the cursor to the end,
							 // ready for the month.
							 editText.setText("00-"); 
							 editText.setSelection(editText.getText().length());
						 }
						 else if(primaryCode == S_KEYCODE_DASH)
						 {
							 // A dash after one digit pads the day, so "7" becomes "07-"; a dash
							 // on an empty field is refused.
							 if(text.length() < 1)
							 {
								 editText.setError(getString(R.string.please_enter_a_day_of_month));
							 }
							 else
							 {
								 editText.setText(Util.padLeft(2, '0', text) + S_KEY_DASH); 
								 editText.setSelection(editText.getText().length());
							 }
						 }
						 else if(primaryCode >= S_KEYCODE_NUMBERS_START && primaryCode <= S_KEYCODE_NUMBERS_END)
						 {
							 String intVal = Character.toString((char)primaryCode); 
							 // The second day digit closes the day: "3" then '2' makes 32 and is
							 // refused, while "1" then '5' inserts "5-". Any day up to 31 passes
							 // whatever the month.
							 if(text.length() == 1)
							 {
								 int day = Util.toInteger(text + "" + intVal, null);
								 if(day > 31)
								 {
									 editText.setError(getString(R.string.invalid_day_of_month)); 
								 }
								 else
								 {
									 intVal += S_KEY_DASH; 	
									 editTextEditable.insert(start, intVal);
								 }

							 }
							 else
							 {
								 // The first day digit is inserted as typed; the dash comes with
								 // the second.
								 editTextEditable.insert(start, intVal);	 
							 }

						 }
						 else
						 {
							 editText.setError(getString(R.string.please_enter_a_day_of_month)); 	
						 }
					 }
		    	 }
	    	 }
	    	 catch(Exception e)
	    	 {
	    		 // A failure while handling a key is printed and the keyboard is hidden, without
	    		 // clearing the field's focus.
	    		 System.out.println("ERROR IN CLINICAL KEYBOARD: " + Util.getStackTrace(e)); 
	    		 hideKeyboardClinicalDate(); 
	    	 }

	     }

			// The remaining keyboard callbacks are required by the interface and do nothing here.
			@Override
			public void onPress(int primaryCode)
			{
			}

			@Override
			public void onRelease(int primaryCode)
			{
				
			}

			@Override
			public void onText(CharSequence text)
			{
			}

			@Override
			public void swipeDown()
			{
				
			}

			@Override
			public void swipeLeft()
			{
				
			}

			@Override
			public void swipeRight()
			{
				
			}

			@Override
			public void swipeUp()
			{
				
			}
	};//End of KeyboardView.OnKeyboardActionListener
	
	/** flag to skip some processing in certain events while switching procedures */
	protected boolean m_isSwitchingProcedures = false; 
	/**
	 * Nav position last laid out. It is static, so all instances share it and it survives the
	 * activity being created again; selectNextProcedure compares against it to avoid reloading the
	 * entry already shown.
	 */
	private static int m_currentProcedureIndex; 
	/**
	 * Static default nav position. initializeSubjectBinder resets it to 0 when it is past the
	 * visit's procedures and uses it to pick the first current procedure, onConfigurationChanged
	 * copies the current position into it, and SaveAndContinueTask sets it to the next entry
	 * shown.
	 */
	private static int m_defaultProcedureIndexSelected = 0; 
	/**
	 * The list indexes of the progress notes and complete visit entries
	 * Navigation positions of the two entries that are not procedures; positions other than these
	 * index into the visit's procedure list.
	 */
	protected int m_procedureIndexProgressNotes;
	protected int m_procedureIndexCompleteVisit;
	/**
	 * Grid radio buttons grouped by answer label across all rows, e.g. every "Yes" radio of the
	 * grid in one list. The column header toggles and the totals row work through these lists;
	 * they are cleared at the start of each grid layout.
	 */
	protected Map<String, List<RadioButton> > m_gridRadioButtons = new HashMap<String, List<RadioButton> > (); 
	/**
	 * The same grouping by answer label for the checkboxes of multi-select grid rows.
	 */
	protected Map<String, List<CheckBox> > m_gridCheckBoxes = new HashMap<String, List<CheckBox> > (); 
	/**
	 * The labels of the grid's totals row, keyed by answer label, written by updateGridTotals.
	 */
	protected Map<String, TextView> m_gridTotals = new HashMap<String, TextView> ();
	/**
	 * The latest progress dialog. Each showProgressDialog call replaces this reference with a new
	 * dialog, and hideProgressDialog dismisses only the one held here.
	 */
	ProgressDialog m_progressDialog = null; 
	/**
	 * True only once a grid has been fully laid out, until the next layoutProcedure call; the
	 * scroll listener checks it before showing or hiding the floating header.
	 */
	protected boolean m_isCurrentProcedureGrid = false; 
	/**
	 * Message dialog created on first use and reused by every showAlert call; isAlertDialogShowing
	 * checks it.
	 */
	protected Dialog m_alertDialog; 
	/**
	 * Static, so the guard covers every instance of this activity. While it is true, a procedure
	 * that passes validation, or whose validation alert is continued, does not run its task.
	 * Public and static; both save tasks clear it when they finish, whether or not the sync
	 * succeeded.
	 */
	public static boolean isSaveRunning = false; 
		  
    /**
     * Builds the screen in the order its parts depend on: the binder and visit first, since the
     * title, header and nav list read them; then the layout, the clinical keyboard and the views,
     * where setupViews starts selecting the first procedure; and last a refresh of the study's
     * data lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	
        super.onCreate(savedInstanceState);
        // The launching intent must carry the appointment as a serializable extra under
        // "appointment".
        m_appointment = (Appointment)getIntent().getExtras().getSerializable("appointment");
        try
        {
        	initializeSubjectBinder(); 
        }
        catch(Exception e)
        {
        	e.printStackTrace(); 
        	// Without its binder and visit the screen can't be shown: it closes.
        	finish();
        	return;
        }
        
        // The procedure logic engine for the application context, used for procedure tables,
        // records, calculations, alert rules and disable rules.
        m_procedureLogic = ProcedureLogic.getSqlManager(getApplicationContext()); 
        
        setContentView(R.layout.activity_visit);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar); 
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Visit " + m_appointment.getVisit().getVisitNumber() + " - " + m_appointment.getStudy().getProtocolNumber());
        
        View header = findViewById(R.id.header); 
        fillHeader(header);
        
        // The clinical keyboard's keys come from R.xml.keyboard_clinical_date; key previews are
        // turned off and every key press goes to the listener above.
        Keyboard keyboard = new Keyboard(this, R.xml.keyboard_clinical_date);
        m_keyboardClinicalDate = (KeyboardView) findViewById(R.id.keyboardView);
        m_keyboardClinicalDate.setKeyboard(keyboard);
        m_keyboardClinicalDate.setPreviewEnabled(false);
        m_keyboardClinicalDate.setOnKeyboardActionListener(m_keyboardClinicalDateListener);
        
        setupViews(); 
       
        // Since Honeycomb, plain execute() runs tasks one after another on a single background
        // thread; the thread-pool executor lets the data-list refresh run beside the procedure
        // selection started in setupViews instead of queuing behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new SyncDataListTask(m_currentVisit.getStudyKey()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new SyncDataListTask(m_currentVisit.getStudyKey()).execute(); 
        
        // Clears the static save guard, which another instance of this activity may have left set.
        isSaveRunning = false; 
    }
    
   
    /**
     * Loads the subject's binder from local storage and finds this visit by its subject visit key,
     * or by its study visit key when the appointment has none. The procedure at the remembered
     * default position becomes current, its status is kept for restoring after a failed save, and
     * its answers are snapshotted. Any failure propagates to the caller; onCreate then closes the
     * screen and the abandon task reports it.
     */
    public void initializeSubjectBinder() throws IOException, CrioServerException, CrioWebServiceException, Exception
    {
        m_subjectBinder = new SubjectBinderRecord(getApplicationContext()).findBySubjectKey(m_appointment.getSubject().getSubjectKey()).getSubjectBinder();
        m_currentVisit = null;
        if(m_appointment.getVisit().getSubjectVisitKey() != null)
        	m_currentVisit = m_subjectBinder.findVisitBySubjectVisitKey(m_appointment.getVisit().getSubjectVisitKey()); 
        else
        	m_currentVisit = m_subjectBinder.findVisitByStudyVisitKey(m_appointment.getVisit().getStudyVisitKey()); 
        
        
        
        // e.g. a default of 5 in a visit with 3 procedures falls back to the first procedure, 0.
        if(m_defaultProcedureIndexSelected >= m_currentVisit.getProcedures().size())
        	m_defaultProcedureIndexSelected = 0; 
        
        m_currentProcedure = m_currentVisit.getProcedures().get(m_defaultProcedureIndexSelected);
        m_currentProcedureLastStatus = m_currentProcedure.getStatus(); 
        m_currentProcedure.createSnapshotOfPreviousAnswers();
    }
    
    /**
     * Keeps the current nav position as the static default so a rebuilt screen can start from it;
     * the new orientation is only printed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        m_defaultProcedureIndexSelected = m_currentProcedureIndex; 
        
       if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
       {
           System.out.println("ORIENTATION: Landscape");
       } 
       else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
       { 
           System.out.println("ORIENTATION: Portrait");
       }
    }
    
    /**
     * Syncs the drawer toggle's indicator with the drawer state once the activity is set up;
     * mDrawerToggle is created by setupViews in onCreate.
     */
    @Override
    protected void onPostCreate (Bundle savedInstanceState)
    {
    	super.onPostCreate(savedInstanceState); 
    	mDrawerToggle.syncState();
    }
    
    /**
     * Fills the header with the appointment time, patient name and id, visit number and name, and
     * the assigned users. Nothing is done while the activity is finishing.
     */
    public void fillHeader(View header)
    {
    	
    	if(isFinishing())
    		return; 
    	
        TextView timeTV = (TextView)header.findViewById(R.id.time); 	
        TextView nameTV = (TextView)header.findViewById(R.id.patient_name); 
        TextView idTV = (TextView)header.findViewById(R.id.patient_id); 
        TextView visitNumberTV = (TextView)header.findViewById(R.id.visit_number); 
        TextView visitNameTV = (TextView)header.findViewById(R.id.visit_name); 
        TextView assignedUsersTV = (TextView)header.findViewById(R.id.assigned_users);
        
        // "h:mm a" gives a 12-hour time with an AM/PM marker.
        timeTV.setText(DateFormat.format("h:mm a", m_appointment.getStart()));
        nameTV.setText(m_subjectBinder.getSubject().getPatientName()); 
        idTV.setText(m_subjectBinder.getSubject().getPatientId()); 
        visitNumberTV.setText(getString(R.string.visit_number, m_currentVisit.getVisitNumber()));  
        visitNameTV.setText(m_currentVisit.getName()); 
        assignedUsersTV.setText(Util.join("\n", m_appointment.getAssignedUserNames())); 
        
        // The visit name is made invisible, keeping its space, when it equals the generated
        // visit-number text, so the number isn't shown twice.
        if(m_currentVisit.getName().equals(getString(R.string.visit_number, m_currentVisit.getVisitNumber())))
        {
        	visitNameTV.setVisibility(View.INVISIBLE); 
        }
    }
    
 
    /**
     * Chooses among four cases: a completed or partially completed visit leaves at once; unsaved
     * changes on the visit or procedure, or no current procedure, ask before pausing; an
     * in-progress visit also asks before pausing; anything else leaves. Pausing goes through
     * PauseVisitTask, which leaves the screen itself only when the sync succeeds.
     */
    @Override
    public void onBackPressed()
    {
    	if(m_currentVisit.getIsStatusPartiallyCompleted() || m_currentVisit.getIsStatusCompleted()) 
    	{
            super.onBackPressed();
            
    	}
    	else if(m_currentVisit.hasChanges() || m_currentProcedure == null || m_currentProcedure.hasChanges() == true)
        {
        	// The confirm listener runs later, inside an anonymous class, so it keeps a reference
        	// to this activity to hand to the task.
        	final VisitActivity thisActivity = this; 
        	showAlertConfirm(getString(R.string.procedure_has_changes_and_your_visit_is_not_complete), new View.OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{
					 new PauseVisitTask(thisActivity).execute();
					 hideAlertConfirm(); 
				} 
        	});  
        }
    	else if(m_currentVisit.getIsStatusInProgress())
        {
        	final VisitActivity thisActivity = this; 
        	showAlertConfirm(getString(R.string.your_visit_is_not_complete_yet), new View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					 new PauseVisitTask(thisActivity).execute();
					 hideAlertConfirm(); 
				} 
        	});  
        }
        else
        {
            super.onBackPressed();	
        }
    }
    
    /**
     * Leaves the screen with the normal back behaviour, bypassing the pause prompts in
     * onBackPressed; used after a successful pause and after completing the visit.
     */
    public void superOnBackPressed()
    {
        super.onBackPressed();	    	
    }
    
    /**
     * Adds the user's full name in bold italic to the action bar for users who are not sandbox
     * users, then sets the user item's icon: the app logo for sandbox users, otherwise a round
     * crop of the picture cached under the username, or the name as the item title when no picture
     * can be decoded. With no logged-in user only the inflated menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patient_visit_activity_menu, menu);
        final CrioUser loggedInUser = AppUtil.getUser(); 
        if(loggedInUser != null && loggedInUser.isSandboxUser() == false)
        {	        
		     String loggedInUserName = loggedInUser.getFirstName() + " " + loggedInUser.getLastName();
		     SpannableString styledAppName = new SpannableString(loggedInUserName);
		     styledAppName.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, styledAppName.length(), 0);
		     MenuItem user = menu.add(0, 0, 1, styledAppName);
		     user.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
  	   }
        if(loggedInUser == null)
        	return true; 
        MenuItem loggedinUser = menu.findItem(R.id.loggedin_user);
        if(loggedInUser.isSandboxUser())
        {
        	loggedinUser.setIcon(R.drawable.crio_logo);
        }
        else
        {
        	// The picture file lives in the cache directory and is named after the username;
        	// BitmapFactory.decodeFile returns null when it is missing or unreadable.
        	String p = getCacheDir() + File.separator + loggedInUser.getUsername();
        	File f = new File(p);
        	Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
  	   	    if(myBitmap != null)
  	   	    {
  	   	    	   Bitmap roundBitmap = AppUtil.createCircleBitmap(myBitmap);
  	   	    	   loggedinUser.setIcon(new BitmapDrawable(getResources(), roundBitmap));	
  	   	    } 
  	   	    else
  	   	    	loggedinUser.setTitle(loggedInUser.getFirstName()+" "+loggedInUser.getLastName());
        }
        
        return true; 
    }

	
	//////////////////////////////////////////////////////////////////////////////////////
	// Core Event Handlers
	//////////////////////////////////////////////////////////////////////////////////////
	
	/* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	mDrawerLayout.isDrawerOpen(mDrawerPane);
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * This allows taps on the up/icon to toggle showing the procedure list
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Catch the home option control command
        switch(item.getItemId()) 
        {
			// The home button shows or hides the procedure list container and consumes the event;
			// every other item goes to the default handling.
			case android.R.id.home:
			{
		    	if (this.listContainerProcedures.getVisibility() == View.GONE)
		    		this.listContainerProcedures.setVisibility(View.VISIBLE);
		    	else
		    		this.listContainerProcedures.setVisibility(View.GONE);
				
				return true;
			}
        }
        
        // Return
        return super.onOptionsItemSelected(item);
    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    // UI Functions
    //////////////////////////////////////////////////////////////////////////////////////
    
    /* Interprets the UI components to the fields and displays them */
    private void setupViews() 
    {
        // The nav drawer and it's options
        this.mDrawerLayout = (DrawerLayout)this.findViewById(R.id.drawerLayout);
        // Looks up the drawer, its pane, the shadow view and the list container; they come from
        // activity_visit, so setContentView must run before setupViews.
        this.mDrawerPane = (RelativeLayout)this.findViewById(R.id.drawerPane);
        
        shadowDrawerView = this.findViewById(R.id.view);
        listContainerProcedures = this.findViewById(R.id.listcontainer);
        /**
         * The ActionBarDrawerToggle shows or hides the procedure list when the drawer opens or closes
         */
        mDrawerToggle = new ActionBarDrawerToggle(this														// host Activity
            ,mDrawerLayout																					// DrawerLayout object
            ,R.string.app_name																				// accessibility "open drawer" description
            ,R.string.app_name																				// "close drawer" description
        ) 
        {
            // Opening the drawer shows the procedure list and closing it hides it;
            // invalidateOptionsMenu makes the menu be prepared again each time.
            @Override
			public void onDrawerOpened(View drawerView)
            {
            	// Show the list of procedures and then trigger the menu changes
            	VisitActivity.this.m_proceduresListNavListView.setVisibility(View.VISIBLE);
                VisitActivity.this.invalidateOptionsMenu();
            }

            @Override
			public void onDrawerClosed(View drawerView)                    
            {
                // Hide the list of procedures and then trigger the menu changes
                VisitActivity.this.m_proceduresListNavListView.setVisibility(View.GONE);
                VisitActivity.this.invalidateOptionsMenu();                    
            }
        };
        
        /**
         * Set the drawer listener to the ActionBarDrawerToggle and trigger
         */
        mDrawerLayout.setDrawerListener(this.mDrawerToggle);
        
        // The grid floating header
        m_gridProcedureFloatingHeader = this.findViewById(R.id.grid_floating_header);
        
        // Create the selectable list with the adaptor
        m_proceduresListNavAdaptor = new ProcedureListAdaptor(this,R.layout.procedure_list_nav_row,this.createProcedureList());
        
        // Set the procedure questions scroller
        m_procedureQuestionsScrollView = (ScrollView)VisitActivity.this.findViewById(R.id.procedureQuestionsScrollView);
        // The questions container is emptied and refilled by each layout; every procedure, grid,
        // Complete Visit page and progress notes page is added here.
        m_procedureQuestionsContainer = (LinearLayout)VisitActivity.this.findViewById(R.id.procedureQuestions); 
        
        // Set the list nav listeners
        this.m_proceduresListNavListView = (ListView)this.findViewById(R.id.procedures);
        this.m_proceduresListNavListView.setAdapter(m_proceduresListNavAdaptor);
        // Single choice mode, with the adaptor's selected position marking the entry shown.
        this.m_proceduresListNavListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.m_proceduresListNavListView.setOnItemClickListener(new ListView.OnItemClickListener() 
        {
        	// Switching entries first hides both keyboards and clears focus, so the field being
        	// edited runs its focus-loss handler, such as data-list checking or procedure logic,
        	// before the unsaved-change check below.
        	@Override
        	public void onItemClick(AdapterView<?> parentAdapterView, View view, final int position, long rowId) 
            {
        		try
        		{
        			// Hide the KeyBoard before anything can scroll
        			VisitActivity.this.hideKeyboard(view);
        			VisitActivity.this.hideKeyboardClinicalDate();
        			VisitActivity.this.clearFocus();
            	
        			// Unsaved work means any question with changes or, for a multi-record
        			// procedure not yet completed, a record count that differs from the count when
        			// it was loaded, e.g. 3 records now against 2 before.
        			boolean hasNewChangesNotSaved = !Util.isEmptyOrNull(m_currentProcedure.getAllQuestionsWithChanges()) 
        					|| (m_currentProcedure.getIsDisplayTypeMultiRecord() && m_currentProcedure.getDateCompleted() == null && (!m_currentProcedure.getTotalRecords().equals(m_currentProcedure.getPreviousTotalRecords()))); // for multi-records new inserts and any status changed and the procedure has not been completed 
        		
        			// Check the current page and selected position	
        			if (m_proceduresListNavListViewLastPosition < m_proceduresListNavListView.getCount() - 1 && hasNewChangesNotSaved) 
        			{
        				// A prompt appears only when the entry last selected is not the final one,
        				// Progress Notes, and there is unsaved work. Confirming reloads the binder
        				// from local storage, dropping the changes, and then selects the tapped
        				// entry. The starting last position of Integer.MAX_VALUE never prompts.
        				showAlertConfirm(
            				VisitActivity.this.getString(R.string.the_current_procedure_has_changes_abandon_them),
            				new View.OnClickListener()
    				        {	
    				            @Override
    				            public void onClick(View v) {
    				            	new AbandonProcedureChangesTask(position).execute();
    				            	hideAlertConfirm();
    				            }
    				        }
            			); 
        				
            			return;
        			}
        			else
        			{
        				// The tap is recorded before selecting; layoutProcedure sets the same
        				// field again once the entry is shown.
        				m_proceduresListNavListViewLastPosition = position;
        				selectNextProcedure(position);
        			}
        		}
        		catch (Exception e)
        		{
        			logException("PROCEDURE NAV ITEM CLICKED", e);
        		}
            }
        });
        
        // Start the adaptor to display the list
        m_proceduresListNavAdaptor.setSelectedProcedurePosition(m_defaultProcedureIndexSelected);
        // The adaptor highlights the default position before any procedure has been laid out.
        m_proceduresListNavAdaptor.notifyDataSetChanged();
        
        // Listen for hierarchy chages
        m_procedureQuestionsContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() 
        {
			
			@Override
			public void onChildViewAdded(View parent, View child) 
			{
			}

			@Override
			public void onChildViewRemoved(View parent, View child) 
			{
			}
		});
        
        // The procedure floating action buttons
        m_procedureFloatingActionButtons = this.findViewById(R.id.procedure_floating_action_buttons);

		// Set up the progress notes and previous answers panels
        this.setupProcedureProgressNotes();
        // Both side panels are wired once here; their contents are rebuilt for each procedure by
        // loadProcedureProgressNotes and loadProcedurePreviousAnswers.
        this.setupProcedurePreviousAnswers();
        
        // Select the default procedure in a background task
        m_defaultProcedureIndexSelected = 0;
        // The first entry is selected through the task, which tries to lock it on the server
        // before it is laid out.
        new SelectProcedureTask(m_defaultProcedureIndexSelected).execute();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    // Instructions and Other Meta Content
    //////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Adds the instructions and skip procedure
     * @param inflater
     */
    public void layoutInstructions(LayoutInflater inflater)
    {
    	// Nothing to add without instructions or skipping
        if (Util.isBlankOrNull(this.m_currentProcedure.getInstructions()) 
        		&& !Util.S_INTEGER_ONE.equals(m_currentProcedure.getAllowSkip()))
		{
        	// The early return covers only the case with neither instructions nor skipping; then
        	// no informed-consent banner is added either, because the banner lives inside this
        	// panel.
        	return;
		}
        
    	// Add the instructions
    	LinearLayout instructionsLayout = null;
		instructionsLayout = (LinearLayout)inflater.inflate(R.layout.procedure_instructions,null);
		if (!Util.isBlankOrNull(this.m_currentProcedure.getInstructions()))
		{
			((TextView)instructionsLayout.findViewById(R.id.instructions)).setText(m_currentProcedure.getInstructions());
		}
		else
		{
			// With only skipping allowed, the title becomes invisible but keeps its space, while
			// the empty instructions text is removed from the layout.
			instructionsLayout.findViewById(R.id.title).setVisibility(View.INVISIBLE);
			instructionsLayout.findViewById(R.id.instructions).setVisibility(View.GONE);
		}
		
		// If the procedure can be skipped, expose the button
		if (Util.S_INTEGER_ONE.equals(m_currentProcedure.getAllowSkip()))
		{
			View skipProcedureButton = instructionsLayout.findViewById(R.id.skipProcedureButton);
			skipProcedureButton.setVisibility(View.VISIBLE);
			skipProcedureButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					try 
					{
						// Ask the user to confirm skipping the procedure
				        showAlertConfirm(
				        	VisitActivity.this.getString(R.string.skip_procedure_confirmation),
				        	new View.OnClickListener()
					        {	
					            @Override
					            public void onClick(View v) 
					            {
					            	// SkipProcedureTask remembers the current nav position when it
					            	// is created, so the same entry can be laid out again if the
					            	// skip fails.
					            	new SkipProcedureTask().execute();
					            	
					            	hideAlertConfirm();
					            }
					        }
			        	);
					} 
					catch (Exception e) 
					{
						VisitActivity.this.logException("CLEAR BUTTON CLICKED", e);
					}
				}
			});
		}
		else
		{
			instructionsLayout.findViewById(R.id.skipProcedureButton).setVisibility(View.GONE);
		}
		
		// The panel is added before any question, so it sits at the top of the procedure.
		m_procedureQuestionsContainer.addView(instructionsLayout);
        
        // Add the informed consent meta banner if applicable
        // Use the latest unsigned informed consent or indicate the version at time of procedure if there is none
        if (m_currentProcedure.getIsCategoryInformedConsent())
        {
        	// Find the latest unsigned informed consent for the procedure
        	InformedConsentDocument informedConsentDocument = m_currentProcedure.getLatestUnsignedInformedConsentDocument();
        	// The latest unsigned consent document is named when there is one; otherwise the
        	// version recorded on the procedure is shown with the at-time-of-procedure wording.
        	if (informedConsentDocument != null)
        	{
        		TextView informedConsentVersionTextView = (TextView)instructionsLayout.findViewById(R.id.informed_content_version);
        		// The version prefix reads "v3 " for version "3" and is empty for a blank version;
        		// with a version date the text becomes "v3 " followed by the date in brackets.
        		String version = (Util.isBlankOrNull(informedConsentDocument.getVersion()) ? "" : "v" + informedConsentDocument.getVersion() + " ");
        		
        		if (informedConsentDocument.getVersionDate() != null)
        		{	
	                informedConsentVersionTextView.setText(getString(
	                	R.string.please_use_informed_consent_form, 
	                	version + "(" + AppUtil.toDate(informedConsentDocument.getVersionDate()) + ")"
	                ));
        		}
        		else
              	{
	            	informedConsentVersionTextView.setText(getString(
            			R.string.please_use_informed_consent_form, 
            			version
	           		));
              	}
                
        		informedConsentVersionTextView.setVisibility(View.VISIBLE);
        	}
	        else
	        {
        		// Fallback banner built from the consent version and version date stored on the
        		// procedure itself.
        		TextView informedConsentVersionTextView = (TextView)instructionsLayout.findViewById(R.id.informed_content_version);
        		String version = (Util.isBlankOrNull(m_currentProcedure.getInformedConsentVersion()) ? "" : "v" + m_currentProcedure.getInformedConsentVersion() + " ");
	        	
	        	if (m_currentProcedure.getInformedConsentVersionDate() != null)
	        	{
	        		informedConsentVersionTextView.setText(getString(
                		R.string.at_time_of_procedure_informed_consent_form, 
                		version + "(" + AppUtil.toDate(m_currentProcedure.getInformedConsentVersionDate()) + ")"
                	));
	        	}
               	else
               	{
	            	informedConsentVersionTextView.setText(getString(
            			R.string.at_time_of_procedure_informed_consent_form, 
            			version
	           		));
               	}
	        	
        		informedConsentVersionTextView.setVisibility(View.VISIBLE);
	        }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    // Drawer Menu Functions
    //////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sets up the progress notes panel of the current procedure
     */
    public void setupProcedureProgressNotes()
    {
    	// Get the core views
    	final View button_procedure_progress_notes = findViewById(R.id.button_procedure_progress_notes);
    	// The procedure notes panel and the new-note form are fixed views of the activity layout,
    	// so these listeners are set once; each reads m_currentProcedure when clicked and so acts
    	// on the procedure shown at that moment.
    	final View procedureProgressNotesPanel = findViewById(R.id.procedure_progress_notes_panel);
    	
    	View closeButton = procedureProgressNotesPanel.findViewById(R.id.close_button);
    	View addButton =  procedureProgressNotesPanel.findViewById(R.id.add_button);
    	
    	// Get the new progress note elements
    	final View newProgressNotePanel = findViewById(R.id.new_progress_note);
    	final TextView newProgressNoteTargetTextView = (TextView)newProgressNotePanel.findViewById(R.id.new_progress_note_target);
    	final EditText newProgressNoteEditText = (EditText)newProgressNotePanel.findViewById(R.id.message);
    	View newProgressNoteCancel = newProgressNotePanel.findViewById(R.id.cancel);
    	View newProgressNoteSaveAsDraftButton = newProgressNotePanel.findViewById(R.id.save_as_draft);
    	View newProgressNotePublishButton = newProgressNotePanel.findViewById(R.id.publish);
    	
    	// Set the listeners
    	button_procedure_progress_notes.setOnClickListener(
		    new View.OnClickListener() 
		    {
		    	@Override
		    	public void onClick(View view) 
		    	{
		    		procedureProgressNotesPanel.setVisibility(View.VISIBLE);
		    		// Opening the notes panel also closes a new-note form left open.
		    		newProgressNotePanel.setVisibility(View.GONE);
		    	}
			}
		);
	    
    	// Set the close button on the progress notes
    	closeButton.setOnClickListener(
			new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View view) 
			    {
			    	procedureProgressNotesPanel.setVisibility(View.GONE);
			    }
			}
		);
    	
    	// Set the add progress note button
	    addButton.setOnClickListener(
			new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View view) 
			    {
			    	// The form is titled for the current procedure and cleared, including any
			    	// error, every time it opens.
			    	newProgressNoteTargetTextView.setText("for " + m_currentProcedure.getName());
			    	newProgressNotePanel.setVisibility(View.VISIBLE);
			    	newProgressNoteEditText.setText("");
			    	newProgressNoteEditText.setError(null);
			    }
			}
		);
	    
    	// When the cancel button is clicked, hide the note panel
	    newProgressNoteCancel.setOnClickListener(
			new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View view) 
			    {
			    	newProgressNotePanel.setVisibility(View.GONE);
			    }
			}
		);
	    
        // When the save as draft button is clicked, persist the object
	    newProgressNoteSaveAsDraftButton.setOnClickListener(
			new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View view) 
			    {
			    	// A blank or whitespace-only note is refused with an error on the field;
			    	// otherwise the trimmed note is added to the current procedure as a draft, the
			    	// list is rebuilt, and the panel is shown again in place of the form.
			    	String message = newProgressNoteEditText.getText().toString();
			    	
			    	if (Util.isBlankOrNull(message))
			    	{
			    		newProgressNoteEditText.setError(getString(R.string.please_enter_a_progress_note));
			    	}
			    	else
			    	{
			    		message = message.trim();
			    		
			    		m_currentProcedure.addProgressNote(AppUtil.getUser().getUserKey(), ProgressNote.S_STATUS_DRAFT, message);
			    		loadProcedureProgressNotes(); // refresh
			    		newProgressNotePanel.setVisibility(View.GONE);
			    		procedureProgressNotesPanel.setVisibility(View.VISIBLE);
			    	}
			    }
			}
		);
	    
	    // When the publish button is clicked, persist the note in published status
	 	newProgressNotePublishButton.setOnClickListener(
			new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View view) 
			    {
			    	// Same as the draft button, but the note is added with published status.
			    	String message = newProgressNoteEditText.getText().toString();
			    	
			    	if (Util.isBlankOrNull(message))
			    	{
			    		newProgressNoteEditText.setError(getString(R.string.please_enter_a_progress_note));
			    	}
			    	else
			    	{
			    		message = message.trim();
			    		
			    		m_currentProcedure.addProgressNote(AppUtil.getUser().getUserKey(), ProgressNote.S_STATUS_PUBLISHED, message);
			    		loadProcedureProgressNotes(); // refresh
			    		newProgressNotePanel.setVisibility(View.GONE);
			    		procedureProgressNotesPanel.setVisibility(View.VISIBLE);
			    	}
			    }
			}
		);
	 	
	 	newProgressNoteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) 
		    {            
		        // Leaving the message field hides the soft keyboard, which also brings the
		        // floating buttons back.
		        if (!hasFocus) 
		        {
		            hideKeyboard(v);
		        }
		    }
		});
    }
    
    /**
     * Sets up the previous answers panel
     */
    public void setupProcedurePreviousAnswers()
    {
    	// Get the core views
    	final View button_procedure_previous_answers = findViewById(R.id.button_procedure_previous_answers);
    	// The previous-answers button only opens the panel; its rows are rebuilt for each
    	// procedure by loadProcedurePreviousAnswers, which also hides the button when there is no
    	// history.
    	final View procedurePreviousAnswersPanel = findViewById(R.id.procedure_previous_answers_panel);
    	
    	View closeButton = procedurePreviousAnswersPanel.findViewById(R.id.close_button);
    	
    	// Set the listeners
    	button_procedure_previous_answers.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View view) 
		    {
		    	procedurePreviousAnswersPanel.setVisibility(View.VISIBLE);
		    }
		});
    	
    	// Set the close button on the previous answers
    	closeButton.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View view) 
		    {
		    	procedurePreviousAnswersPanel.setVisibility(View.GONE);
		    }
		});
    }
    
    /**
     * Lays out the procedure at the given index
     * @param procedureIndex the procedure index to show
     */
    public void layoutProcedure(int procedureIndex)
    {
    	// Starts with false to enable fields
    	layoutProcedure(procedureIndex,false);
    }
    
    /**
     * Lays out the procedure at the given index
     * @param procedureIndex the procedure index to show
     * @param forceDisable an override to disable the fields even if the user has permission
     */
    public void layoutProcedure(int procedureIndex, boolean forceDisable)
    {
    	// Flag that procedures are being switched
        m_isSwitchingProcedures = true;
        // m_isSwitchingProcedures stays true for the whole layout, so any runProcedureLogic call
        // made while the procedure is being built returns at once; the finally block clears it
        // even when the layout throws. Grid mode is off until layoutGridProcedure turns it on.
        m_isCurrentProcedureGrid = false;
        
        // This is for grids only
        this.hideGridProcedureFloatingHeader();
        
        // Ensure to reset the flag
    	try
    	{
	    	// The static current position and the last nav position move to the new entry before
	    	// anything is built, so a failure below still leaves them pointing at it.
	    	m_currentProcedureIndex = procedureIndex;
	    	m_proceduresListNavListViewLastPosition = procedureIndex;
	    	
	    	// Enable highlighting the current procedure index
	    	this.m_proceduresListNavAdaptor.setSelectedProcedurePosition(procedureIndex);
	    	this.m_proceduresListNavAdaptor.notifyDataSetChanged();
	    	
	    	// Scroll the view to the top
	        this.m_procedureQuestionsScrollView.fullScroll(ScrollView.FOCUS_UP);
	        
	        // Determine which frame to add and load
	        if (procedureIndex == m_procedureIndexProgressNotes)
	        {
	        	// The two special entries reuse the questions container but leave
	        	// m_currentProcedure unchanged, so a later Save or nav switch still refers to the
	        	// procedure shown before.
	        	this.hideGridProcedureFloatingHeader();
	    		this.hideProcedureFloatingActionButtons();
	    		
	        	this.setupVisitProgressNotes();
	        }
	        else if (procedureIndex == m_procedureIndexCompleteVisit)
	        {
	        	this.hideGridProcedureFloatingHeader();
	    		this.hideProcedureFloatingActionButtons();
	    		
	        	this.setupCompleteVisit();
	        }
	        else
	        {
	        	// Remove any existing
	        	this.m_procedureQuestionsContainer.removeAllViews();
	        	
	        	// Reference the procedure and set it last status
		        this.m_currentProcedure = m_currentVisit.getProcedures().get(procedureIndex);
		        // The status at layout time is what failed saves restore with setStatus.
		        m_currentProcedureLastStatus = m_currentProcedure.getStatus();
		        
		        // Initialize all the data in the procedure
		        m_subjectBinder.initializeProcedure(AppUtil.getUser().getUserKey(), m_currentVisit, m_currentProcedure);
		        
		        // Tag subject users if they are enabled as any other user role would conflict with having access
		        if (m_currentProcedure.getIsSecurityAccessTypeSubjectUsers())
			 	{
		        	// set the role to indicate this
		        	m_currentProcedure.setSecurityRoleErrorType(Procedure.S_SECURITY_ACCESS_TYPE_SUBJECT_USERS);
			 	}
	        	
	        	// Determine if the user only has read access, if so, disable the fields
	        	if ((m_currentProcedure.getSecurityRoleErrorType() != null && m_currentProcedure.getIsSecurityEnforcementTypeHard())
	        		|| this.m_currentVisit.getDataLockDate() != null
	        	)
	        	{
	        		// Read-only applies when the user lacks the procedure's role under hard
	        		// enforcement, or when the visit has a data lock date; a role error under soft
	        		// enforcement only shows the role alert further down.
	        		forceDisable = true;
	        	}
	        	
	        	// Initialize the tables required by the question ahead of time
	        	if (!Util.isEmptyOrNull(m_currentProcedure.getQuestionsNeededForProcedureTable()))
				{
	        		// Procedure tables and records are prepared only when some question is needed
	        		// for the procedure table.
	        		this.m_procedureLogic.initializeProcedureTable(m_currentProcedure);
	        		this.m_procedureLogic.initializeProcedureRecords(m_currentProcedure);
				}
	        	
	        	// Inflate to reuse
	    		LayoutInflater inflater =  VisitActivity.this.getLayoutInflater(); 
	    		
	    		// Create the button to use with all procedures
	    		View saveAndContinueButtonPanel = inflater.inflate(R.layout.procedure_save_button,null);
	    		
	    		// Save and continue
	    		Button saveAndContinueButton = (Button)saveAndContinueButtonPanel.findViewById(R.id.saveAndContinueButton); 
	    		// The save panel is built here and handed to the layout methods, which add it
	    		// after the questions; multi-record procedures hand it on to their sync task so it
	    		// can be added again after each sync.
	    		saveAndContinueButton.setOnClickListener(
    	            new View.OnClickListener() 
    	            {
						// Focus moves to the button first, so the field being edited loses focus
						// and its focus-loss handler runs before validation reads the answers.
						@Override
    	                public void onClick(View v) 
						{
    	            		// Request focus on the button
    	            		requestFocus(v);
    	                	
    	                	// Validate the procedure, then save and continue
    	                	validateProcedureAndRun(new SaveAndContinueTask());
    	                }
    	            }
    	        );
	    		
	    		// Clear procedure data
	    		View clearButton = saveAndContinueButtonPanel.findViewById(R.id.clearProcedure); 
	    		clearButton.setOnClickListener(
    	            new View.OnClickListener() 
    	            {
						@Override
    	                public void onClick(View v) 
						{
							try 
							{
								// Notify the user that they are about to delete the data
						        showAlertConfirm(
						        	VisitActivity.this.getString(R.string.are_you_sure_you_want_to_clear_this_procedure),
						        	new View.OnClickListener()
							        {	
							            @Override
							            public void onClick(View v) 
							            {
							            	// Clearing empties the current record's questions and
							            	// lays the procedure out again, so the widgets show
							            	// the cleared model.
							            	m_currentProcedure.clearCurrentRecordQuestions();
							            	layoutProcedure(m_currentProcedureIndex);
							            	
							            	hideAlertConfirm();
							            }
							        }
					        	);
							} 
							catch (Exception e) 
							{
								VisitActivity.this.logException("CLEAR BUTTON CLICKED", e);
							}
    	                }
    	            }
    	        );
	        	
    	        // Add the instructions
    	        layoutInstructions(inflater);
    			
	         	// Lay out the procedure by its display type
	         	if (m_currentProcedure.getIsDisplayTypeNormal())
	         	{
	         		// One layout runs, chosen by display type; a procedure of none of these types
	         		// gets only its instructions and no save panel.
	         		layoutNormalProcedure(m_procedureQuestionsContainer, inflater, saveAndContinueButtonPanel);
	         	}
	         	else if (m_currentProcedure.getIsDisplayTypeGrid())
	        	{
	         		layoutGridProcedure(inflater, saveAndContinueButtonPanel);
	        	}
	            else if (m_currentProcedure.getIsDisplayTypeMultiRecord())
	            {
	            	// Remove the clear button in the multi-record
	            	clearButton.setVisibility(View.GONE);
	            	
	            	// layoutMultiRecordProcedure empties the container itself and adds the
	            	// instructions again.
	            	layoutMultiRecordProcedure(inflater, saveAndContinueButtonPanel);
	            }
	            
	            // Show the buttons
	            this.showProcedureFloatingActionButtons();
	            
	            // Show the progress notes
		 		loadProcedureProgressNotes();
		 		
		 		// Show the previous answers
		 		loadProcedurePreviousAnswers();
		 		
		 		// Show the alert for security role errors
		 		if (m_currentProcedure.getSecurityRoleErrorType() != null)
		 		{
		 			// Each role error type shows its own message; specific users and regulatory
		 			// duties append the procedure's error details to it.
		 			if (m_currentProcedure.getIsSecurityRoleErrorTypeInvestigatorsOnly())
		 			{
		 				showAlert(getString(R.string.security_role_error_investigators_only));
		 			}
		 			else if (m_currentProcedure.getIsSecurityRoleErrorTypeSubjectUsers())
		 			{
		 				showAlert(getString(R.string.security_role_error_subjects_only));
		 			}
		 			else if (m_currentProcedure.getIsSecurityRoleErrorTypeSpecificUsers())
		 			{
		 				showAlert(getString(R.string.security_role_error_specific_users_only) + " " + m_currentProcedure.getSecurityRoleErrorDetails());
		 			}
		 			else if (m_currentProcedure.getIsSecurityRoleErrorTypeRegulatoryDuties())
		 			{
		 				showAlert(getString(R.string.security_role_error_regulatory_duties_only) + " " + m_currentProcedure.getSecurityRoleErrorDetails());
		 			}
		 		}
		 		
		 		// If a flag was passed, force disable the fields
		 		if (forceDisable)
		 		{
		 			// Forced read-only walks the whole container, so the save panel built above is
		 			// hidden along with the inputs.
		 			this.disableEditableFields(this.m_procedureQuestionsContainer);
		 		}
		 		else
		 		{
		 			// A permanent carry-forward procedure whose has-changes answer is not 1 opens
		 			// read-only, apart from that checkbox and the save button, until the user
		 			// ticks the box.
		 			if (m_currentProcedure.getIsCarryForwardPermanent()
		 				&& m_currentProcedure.getPermanentProcedureHasChangesQuestion() != null
		 				&& !Util.S_INTEGER_ONE.equals(m_currentProcedure.getPermanentProcedureHasChanges())
		 			)
		 			{
		 				permanentProcedureDisableFields(this.m_procedureQuestionsContainer);
		 			}
		 		}
	        }
        }
    	finally
    	{
    		// Reset flag
    		m_isSwitchingProcedures = false;
    	}
    }

    /**
     * Walks the view tree recursively and makes every input read-only: edit texts, radio buttons
     * and checkboxes are disabled, other buttons are hidden, multi-record delete buttons are
     * hidden, and click listeners are removed from every view except the multi-record header
     * arrow, so records can still be expanded and read.
     */
    protected void disableEditableFields(ViewGroup layout) {
        for(int index = 0; index < layout.getChildCount(); ++index) {
            View nextChild = layout.getChildAt(index);

            // RadioButton and CheckBox are subclasses of Button, so they must be tested before the
            // Button branch, or they would be hidden instead of disabled.
            if(nextChild instanceof EditText) {
                ((EditText) nextChild).setEnabled(false);
            }
            else if(nextChild instanceof RadioButton) {
                ((RadioButton) nextChild).setEnabled(false);
            }
            else if(nextChild instanceof CheckBox) {
                ((CheckBox) nextChild).setEnabled(false);
            }
            else if(nextChild instanceof Button) {
                nextChild.setVisibility(View.GONE);
            }
            else if(nextChild instanceof ViewGroup) {
                disableEditableFields((ViewGroup) nextChild);
            }

            // The id checks run for every child, including those handled by the type branches
            // above.
            int viewId = nextChild.getId();

            // Delete button
            if(viewId == R.id.deleteMultirecord) {
                nextChild.setVisibility(View.GONE);
            }
            // Arrow in multirecord header
            else if(viewId != R.id.multirecord_header_arrow) {
                nextChild.setOnClickListener(null);
            }
        }
    }

    /**
     * Same walk as disableEditableFields, but the has-changes checkbox stays enabled and the save
     * button stays visible, so the user can still save with no changes or tick the box to unlock.
     * Other views are made unclickable rather than losing their listeners, so
     * permanentProcedureEnableFields can undo the walk.
     */
    protected void permanentProcedureDisableFields(ViewGroup layout) {
        for(int index = 0; index < layout.getChildCount(); ++index) {
            View nextChild = layout.getChildAt(index);
            int viewId = nextChild.getId();

            if(nextChild instanceof EditText) {
                ((EditText) nextChild).setEnabled(false);
            }
            else if(nextChild instanceof RadioButton) {
                ((RadioButton) nextChild).setEnabled(false);
            }
            else if(nextChild instanceof CheckBox) {
                if(nextChild.getId() != R.id.permanent_procedure_has_changes_checkbox) {
                    ((CheckBox) nextChild).setEnabled(false);
                }

            }
            else if(nextChild instanceof Button) {
                if(viewId != R.id.saveAndContinueButton) {
                    nextChild.setVisibility(View.GONE);
                }
            }
            else if(nextChild instanceof ViewGroup) {
                permanentProcedureDisableFields((ViewGroup) nextChild);
            }

            // Delete button
            if(viewId == R.id.deleteMultirecord) {
                nextChild.setVisibility(View.GONE);
            }
            // Arrow in multirecord header
            else if(
                viewId != R.id.multirecord_header_arrow &&
                    viewId != R.id.permanent_procedure_has_changes_checkbox &&
                    viewId != R.id.saveAndContinueButton
                ) {
                nextChild.setClickable(false);
            }
        }
    }

    /**
     * Reverse of the permanent-procedure walk, run when the has-changes box is ticked: inputs are
     * enabled, buttons other than skip are shown, delete buttons reappear and every view except
     * the header arrow becomes clickable again.
     */
    protected void permanentProcedureEnableFields(ViewGroup layout) {
        for(int index = 0; index < layout.getChildCount(); ++index) {
            View nextChild = layout.getChildAt(index);

            if(nextChild instanceof EditText) {
                ((EditText) nextChild).setEnabled(true);
            }
            else if(nextChild instanceof RadioButton) {
                ((RadioButton) nextChild).setEnabled(true);
            }
            else if(nextChild instanceof CheckBox) {
                ((CheckBox) nextChild).setEnabled(true);
            }
            else if(nextChild instanceof Button) {
                // The skip button keeps the visibility layoutInstructions gave it.
                if(nextChild.getId() != R.id.skipProcedureButton) {
                    nextChild.setVisibility(View.VISIBLE);
                }
            }
            else if(nextChild instanceof ViewGroup) {
                permanentProcedureEnableFields((ViewGroup) nextChild);
            }

            int viewId = nextChild.getId();

            // Delete button
            if(viewId == R.id.deleteMultirecord) {
                nextChild.setVisibility(View.VISIBLE);
            }
            // Arrow in multirecord header
            else if(viewId != R.id.multirecord_header_arrow) {
                nextChild.setClickable(true);

            }

            if(viewId == R.id.has_no_entry) {
                CheckBox hasNoEntryChk = (CheckBox)nextChild;
                if(!m_currentProcedure.getHasPopulatedRecords()) {
                    hasNoEntryChk.setEnabled(true);
                }
            }
        }
    }

    /**
     * Entry point of every save. While an alert or confirm dialog is showing nothing happens, so
     * repeated taps can't stack dialogs. With nothing unanswered and no auditable changes the
     * given task starts at once, unless a save is already running; otherwise the validation alert
     * decides. The caller picks the task: save-and-continue, or a multi-record sync.
     */
    public void validateProcedureAndRun(final AsyncTask<Void, Void, Void> task) {
        if(isAlertDialogShowing()) {
            return;
        }

        // If there are no validation errors, run the success task.
        if(
            Util.isEmptyOrNull(m_currentProcedure.getUnansweredQuestions()) &&
            Util.isEmptyOrNull(m_currentProcedure.getAllQuestionsWithAuditableChanges())
            ) {
            // Skip if a save is already running
            if(!isSaveRunning) {
                // The flag is set before execute, so a second tap while the task runs finds it
                // set; the task clears it when it finishes.
                isSaveRunning = true;
                task.execute();
            }
        }
        else {
            showValidateProcedureAlert(task);
        }
    }

    /**
     * Builds a dialog listing the auditable changes, with a change-reason picker, and the
     * unanswered questions, with options to add a progress note or mark questions not done before
     * continuing. Multi-record procedures list deleted records, the has-changes and no-entry
     * questions, and each record's questions under a record heading. The procedure is marked
     * completed before the dialog appears, and a progress dialog covers the building.
     */
    protected void showValidateProcedureAlert(final AsyncTask<Void, Void, Void> taskToRunOnSuccess) {
        showProgressDialog();

        // Mark the procedure as completed
        m_currentProcedure.markCompleted(AppUtil.getUser().getUserKey());

        // The record lists below move the current record; it is set back before the alert shows.
        Integer currentRecordIndex = m_currentProcedure.getCurrentRecordIndex();
        final LayoutInflater inflater = this.getLayoutInflater();

        final Dialog alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.alert_procedure_validation_errors);

        // Changed Answered Questions Panel
        final View questionsWithChangesPanel = alertDialog.findViewById(R.id.questions_with_changes_panel);
        final Spinner changeReasonSpinner = (Spinner) alertDialog.findViewById(R.id.change_reason);
        final EditText changeReasonDetailsEditText = (EditText) alertDialog.findViewById(R.id.change_reason_details);

        // The changes panel stays hidden when there are no auditable changes.
        if(!Util.isEmptyOrNull(m_currentProcedure.getAllQuestionsWithAuditableChanges())) {
            questionsWithChangesPanel.setVisibility(View.VISIBLE);

            LinearLayout changedQuestionsList = (LinearLayout) alertDialog.findViewById(R.id.questions_with_changes_list);

            if(m_currentProcedure.getIsDisplayTypeMultiRecord()) {
                if(!Util.isEmptyOrNull(m_currentProcedure.getDeactivatedRecordIndexesWithAuditableChanges())) {
                    for(Integer nextDeletedRecordId : m_currentProcedure.getDeactivatedRecordIndexesWithAuditableChanges()) {
                        TextView nextListItem = (TextView)inflater.inflate(R.layout.list_item_text, null);
                        // Each deleted record with auditable changes is listed by its record
                        // number.
                        nextListItem.setText(S_BULLET + getString(R.string.record_i_was_deleted, nextDeletedRecordId.toString()));
                        changedQuestionsList.addView(nextListItem);
                    }
                }

                if(m_currentProcedure.getPermanentProcedureHasChangesQuestion() != null) {
                    if(m_currentProcedure.getPermanentProcedureHasChangesQuestion().getHasAuditableChanges()) {
                        TextView nextListItem = (TextView)inflater.inflate(R.layout.list_item_text, null);
                        nextListItem.setText(S_BULLET + getString(R.string.have_there_been_changes_since_last_visit));
                        changedQuestionsList.addView(nextListItem);
                    }
                }

                if(m_currentProcedure.getHasNoEntryQuestion() != null) {
                    if(m_currentProcedure.getHasNoEntryQuestion().getHasAuditableChanges()) {
                        TextView nextListItem = (TextView)inflater.inflate(R.layout.list_item_text, null);
                        nextListItem.setText(S_BULLET + m_currentProcedure.getNoEntryText());
                        changedQuestionsList.addView(nextListItem);
                    }
                }

                for(int nextIndex = 0; nextIndex < m_currentProcedure.getTotalRecords(); ++nextIndex) {
                    // Moves the procedure's current record, which is set back once the lists are
                    // built. With zero records it is not touched.
                    m_currentProcedure.setCurrentRecordIndex(nextIndex);

                    // Records without changed questions are left out; with changes only in the
                    // second of three records, a single heading for that record appears.
                    if(!Util.isEmptyOrNull(m_currentProcedure.getCurrentRecordQuestionsWithAuditableChanges())) {
                        View multirecordView = inflater.inflate(R.layout.list_item_multirecord, null);
                        TextView label = (TextView)multirecordView.findViewById(R.id.record_name);
                        label.setText(S_BULLET + getString(R.string.record_i, m_currentProcedure.getCurrentRecordId().toString()));

                        LinearLayout questionsList = (LinearLayout)multirecordView.findViewById(R.id.questions_with_changes_list);
                        for(ProcedureQuestion nextQuestionWithChanges : m_currentProcedure.getCurrentRecordQuestionsWithAuditableChanges()) {
                            TextView questionTextView = (TextView)inflater.inflate(R.layout.list_item_text, null);
                            questionTextView.setText(S_BULLET + nextQuestionWithChanges.getQuestion());
                            questionsList.addView(questionTextView);
                        }

                        changedQuestionsList.addView(multirecordView);
                    }
                }
            }
            else {
                for(ProcedureQuestion nextQuestionWithChanges : m_currentProcedure.getAllQuestionsWithAuditableChanges()) {
                    TextView nextListItem = (TextView)inflater.inflate(R.layout.list_item_text, null);
                    nextListItem.setText(S_BULLET + nextQuestionWithChanges.getQuestion());
                    changedQuestionsList.addView(nextListItem);
                }
            }
        }

        // Unanswered Questions Panel
        final View unansweredQuestionsPanel = alertDialog.findViewById(R.id.unanswered_questions_panel);

        // Not Done Questions Panel
        final View notDoneQuestionsPanel = alertDialog.findViewById(R.id.not_done_questions_panel);
        final EditText notDoneReasonEditText = (EditText) alertDialog.findViewById(R.id.not_done_reason);
        // Not-done choices keyed by question object; every unanswered question is entered as true
        // below, the checkboxes update it, and the Continue button reads it.
        final Map<Object, Boolean> notDoneQuestionChecked = new HashMap<Object, Boolean>();

        final View newProgressNotePanel  = alertDialog.findViewById(R.id.new_progress_note_panel);

        TextView procedureName = (TextView)alertDialog.findViewById(R.id.procedure_name);
        procedureName.setText(m_currentProcedure.getName());

        final EditText progressNoteEditText = (EditText)alertDialog.findViewById(R.id.progress_note_message);
        final RadioButton progressNoteStatusDraft = (RadioButton)alertDialog.findViewById(R.id.progress_note_status_draft);

        // The unanswered panel offers three paths: enter a progress note, mark questions not done,
        // or continue as is. Choosing a note or not done swaps that panel in for the unanswered
        // list, and whichever panel is visible decides what Continue does.
        if(!Util.isEmptyOrNull(m_currentProcedure.getUnansweredQuestions())) {
            unansweredQuestionsPanel.setVisibility(View.VISIBLE);

            LinearLayout unansweredQuestionsList = (LinearLayout)alertDialog.findViewById(R.id.unanswered_questions_list);

            if(m_currentProcedure.getIsDisplayTypeMultiRecord()) {
                if(m_currentProcedure.getHasNoEntryQuestion() != null) {
                    // The no-entry question is listed as unanswered only when no question is
                    // answered, none is deactivated and the procedure isn't marked not done.
                    if(Util.isEmptyOrNull(m_currentProcedure.getAnsweredQuestions()) && Util.isEmptyOrNull(m_currentProcedure.getDeactivatedQuestions()) && !m_currentProcedure.getIsNotDone()) {
                        TextView nextListItem = (TextView)inflater.inflate(R.layout.list_item_text, null);
                        nextListItem.setText(S_BULLET + m_currentProcedure.getHasNoEntryQuestion().getQuestion());
                        unansweredQuestionsList.addView(nextListItem);
                    }
                }

                for(int nextIndex = 0; nextIndex < m_currentProcedure.getTotalRecords(); ++nextIndex) {
                    // Moves the current record as the changed-questions loop does.
                    m_currentProcedure.setCurrentRecordIndex(nextIndex);

                    if(!Util.isEmptyOrNull(m_currentProcedure.getCurrentRecordUnansweredQuestions())) {
                        View multirecordView = inflater.inflate(R.layout.list_item_multirecord, null);
                        TextView label = (TextView)multirecordView.findViewById(R.id.record_name);
                        label.setText(S_BULLET + getString(R.string.record_i, m_currentProcedure.getCurrentRecordId().toString()));

                        LinearLayout questionsList = (LinearLayout)multirecordView.findViewById(R.id.questions_with_changes_list);
                        for(ProcedureQuestion nextQuestion : m_currentProcedure.getCurrentRecordUnansweredQuestions()) {
                            TextView questionTextView = (TextView)inflater.inflate(R.layout.list_item_text, null);
                            questionTextView.setText(S_BULLET + nextQuestion.getQuestion());
                            questionsList.addView(questionTextView);
                        }

                        unansweredQuestionsList.addView(multirecordView);
                    }
                }
            }
            else {
                for(ProcedureQuestion nextQuestion : m_currentProcedure.getUnansweredQuestions()) {
                    TextView nextListItem = (TextView)inflater.inflate(R.layout.list_item_text, null);
                    nextListItem.setText(S_BULLET + nextQuestion.getQuestion());
                    unansweredQuestionsList.addView(nextListItem);
                }
            }

            alertDialog.findViewById(R.id.enter_progress_note_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unansweredQuestionsPanel.setVisibility(View.GONE);
                        newProgressNotePanel.setVisibility(View.VISIBLE);
                    }
                }
            );

            // Skipping the note returns to the unanswered list; any note text stays in the field
            // but is ignored while its panel is hidden.
            alertDialog.findViewById(R.id.skip_progress_note).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unansweredQuestionsPanel.setVisibility(View.VISIBLE);
                        newProgressNotePanel.setVisibility(View.GONE);
                    }
                }
            );

            alertDialog.findViewById(R.id.not_done_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unansweredQuestionsPanel.setVisibility(View.GONE);
                        notDoneQuestionsPanel.setVisibility(View.VISIBLE);
                    }
                }
            );

            LinearLayout notDoneQuestionsList = (LinearLayout)alertDialog.findViewById(R.id.not_done_questions_list);
            // One checkbox per unanswered question of the whole procedure, every record included.
            for(final ProcedureQuestion nextQuestion : m_currentProcedure.getUnansweredQuestions()) {
                CheckBox nextCheckbox = (CheckBox)inflater.inflate(R.layout.question_answer_checkbox, null);
                // Every unanswered question starts ticked, so all of them are marked not done
                // unless the user unticks them. Each question, in whichever record, has its own flag.
                notDoneQuestionChecked.put(nextQuestion, true);
                nextCheckbox.setText(nextQuestion.getQuestion());
                nextCheckbox.setChecked(true);
                notDoneQuestionsList.addView(nextCheckbox);

                nextCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        if(isChecked) {
                            notDoneQuestionChecked.put(nextQuestion, true);
                        }
                        else {
                            notDoneQuestionChecked.put(nextQuestion, false);
                        }
                    }
                });
            }
        }

        // Cancel button
        alertDialog.findViewById(R.id.cancel_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel closes the dialog without starting the task.
                    alertDialog.dismiss();
                }
            }
        );

        // Continue button
        alertDialog.findViewById(R.id.continue_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if(!Util.isEmptyOrNull(m_currentProcedure.getAllQuestionsWithAuditableChanges())) {
                            // The reason defaults to clarification or new information; a spinner
                            // item reading "error" or "other", in any letter case, picks the other
                            // two reasons. The same reason and details are then copied to every
                            // question with auditable changes.
                            Integer changeReason = SubjectBinder.S_CHANGE_REASON_CLARIFICATION_NEW_INFO;

                            String changeReasonName = changeReasonSpinner.getSelectedItem().toString();

                            if("error".equalsIgnoreCase(changeReasonName)) {
                                changeReason = SubjectBinder.S_CHANGE_REASON_ERROR;
                            }
                            if("other".equalsIgnoreCase(changeReasonName)) {
                                changeReason = SubjectBinder.S_CHANGE_REASON_OTHER;
                            }

                            String changeReasonDetails = changeReasonDetailsEditText.getText().toString();

                            // Update the change reason for all questions with auditable changes
                            m_currentProcedure.copyChangeReasonToAllQuestionsWithAuditableChanges(changeReason, changeReasonDetails);
                        }

                        if(!Util.isEmptyOrNull(m_currentProcedure.getUnansweredQuestions())) {
                            // With the note panel open, a blank note keeps the dialog open with an
                            // error; the note's status is draft when its radio is checked and
                            // published otherwise.
                            if(newProgressNotePanel.getVisibility() == View.VISIBLE) {
                                String progressNote = progressNoteEditText.getText().toString();

                                Integer progressNoteStatus = ProgressNote.S_STATUS_PUBLISHED;

                                if(progressNoteStatusDraft.isChecked()) {
                                    progressNoteStatus = ProgressNote.S_STATUS_DRAFT;
                                }

                                if(Util.isBlankOrNull(progressNote)) {
                                    progressNoteEditText.setError(getString(R.string.please_enter_a_progress_note));
                                    return;
                                }

                                m_currentProcedure.addProgressNote(AppUtil.getUser().getUserKey(), progressNoteStatus, progressNote);
                            }
                            else if(notDoneQuestionsPanel.getVisibility() == View.VISIBLE) {
                                // With the not-done panel open a reason is required; each question
                                // still ticked is marked not done with it, unticked ones stay
                                // unanswered. With neither panel open the procedure continues with
                                // its questions unanswered.
                                String notDoneReason = notDoneReasonEditText.getText().toString().trim();

                                if(Util.isBlankOrNull(notDoneReason)) {
                                    notDoneReasonEditText.setError(getString(R.string.please_enter_a_reason_why_not_done));
                                    return;
                                }
                                
                                for(ProcedureQuestion nextQuestion : m_currentProcedure.getUnansweredQuestions()) {
                                    if(notDoneQuestionChecked.get(nextQuestion)) {
                                        nextQuestion.markNotDone(notDoneReason);
                                    }
                                }
                            }
                        }

                        // Dismissed before the task starts, so the task's own UI is not covered by
                        // this alert. A save that is already running is not started again.
                        alertDialog.dismiss();

                        if(!isSaveRunning) {
                            isSaveRunning = true;
                            taskToRunOnSuccess.execute();
                        }
                    }
                    catch (final Exception e) {
                        logException("VALIDATE PROCEDURE CONTINUE BUTTON CLICKED", e);
                    }
                }
            }
        );

        // Puts back the record index saved before the record loops moved it.
        m_currentProcedure.setCurrentRecordIndex(currentRecordIndex);
        hideProgressDialog();
        alertDialog.show();
    }

    /**
     * Replaces the questions area with the visit-level notes page: the visit's notes and a form to
     * add one as draft or published. Unlike the procedure notes panel, this page is inflated anew
     * each time the entry is shown, so its listeners are set again here each time.
     */
    public void setupVisitProgressNotes() {
        final View visitProgressNotesPanel = getLayoutInflater().inflate(R.layout.visit_progress_notes, null);
        final View addButton = visitProgressNotesPanel.findViewById(R.id.add_button);

        final View newProgressNotePanel = visitProgressNotesPanel.findViewById(R.id.new_progress_note);
        final TextView newProgressNoteTarget = (TextView)newProgressNotePanel.findViewById(R.id.new_progress_note_target);
        final EditText newProgressNoteMessage = (EditText)newProgressNotePanel.findViewById(R.id.message);
        final View cancelButton = newProgressNotePanel.findViewById(R.id.cancel);
        final View saveAsDraftButton = newProgressNotePanel.findViewById(R.id.save_as_draft);
        final View publishButton = newProgressNotePanel.findViewById(R.id.publish);

        addButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The form's target line names the visit by number and name.
                    newProgressNoteTarget.setText(
                            getString(
                                R.string.for_visit_number_name,
                                m_currentVisit.getVisitNumber(),
                                m_currentVisit.getName()
                            )
                    );

                    newProgressNotePanel.setVisibility(View.VISIBLE);
                    newProgressNoteMessage.setText("");
                    newProgressNoteMessage.setError(null);
                }
            }
        );

        cancelButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newProgressNotePanel.setVisibility(View.GONE);
                }
            }
        );

        saveAsDraftButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String message = newProgressNoteMessage.getText().toString();

                        if(Util.isBlankOrNull(message)) {
                            newProgressNoteMessage.setError(getString(R.string.please_enter_a_progress_note));
                        }
                        else {
                            message = message.trim();

                            // The note goes to the visit, not to the current procedure, and the
                            // list is rebuilt from the visit.
                            m_currentVisit.addProgressNote(AppUtil.getUser().getUserKey(), ProgressNote.S_STATUS_DRAFT, message);
                            loadVisitProgressNotes();

                            newProgressNotePanel.setVisibility(View.GONE);
                            visitProgressNotesPanel.setVisibility(View.VISIBLE);
                        }
                    }
                    catch(Exception e) {
                        logException("PROGRESS NOTE SAVE AS DRAFT BUTTON CLICKED", e);
                    }
                }
            }
        );

        publishButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String message = newProgressNoteMessage.getText().toString();

                        if(Util.isBlankOrNull(message)) {
                            newProgressNoteMessage.setError(getString(R.string.please_enter_a_progress_note));
                        }
                        else {
                            message = message.trim();

                            m_currentVisit.addProgressNote(AppUtil.getUser().getUserKey(), ProgressNote.S_STATUS_PUBLISHED, message);
                            loadVisitProgressNotes();

                            newProgressNotePanel.setVisibility(View.GONE);
                            visitProgressNotesPanel.setVisibility(View.VISIBLE);
                        }
                    }
                    catch(Exception e) {
                        logException("PROGRESS NOTE PUBLISH BUTTON CLICKED", e);
                    }
                }
            }
        );

        // Hide the keyboard when the message field loses focus
        newProgressNoteMessage.setOnFocusChangeListener(
            new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(!hasFocus) {
                        hideKeyboard(view);
                    }
                }
            }
        );

        // The page must be in the container before loadVisitProgressNotes, which finds its panel
        // through the container.
        m_procedureQuestionsContainer.removeAllViews();
        m_procedureQuestionsContainer.addView(visitProgressNotesPanel);

        loadVisitProgressNotes();
    }

    /**
     * Rebuilds the visit notes list from m_currentVisit; a null or empty list shows the no-results
     * text instead. A dotted line goes between notes, so 3 notes get 2 lines and none sits above
     * the first.
     */
    public void loadVisitProgressNotes() {
        LinearLayout visitProgressNotesPanel = (LinearLayout) m_procedureQuestionsContainer.findViewById(R.id.visit_progress_notes_panel);
        TextView visitProgressNotesTextView = (TextView)visitProgressNotesPanel.findViewById(R.id.no_results_text);
        LinearLayout progressNotesList = (LinearLayout)visitProgressNotesPanel.findViewById(R.id.visit_progress_notes);
        progressNotesList.removeAllViews();
        List<ProgressNote> progressNotes = m_currentVisit.getProgressNotes();
        if(Util.isEmptyOrNull(progressNotes)) {
            visitProgressNotesTextView.setVisibility(View.VISIBLE);
            return;
        }
        visitProgressNotesTextView.setVisibility(View.GONE);
        int progressNotesCount = 0;
        LayoutInflater vi = getLayoutInflater();
        for (ProgressNote progressNote : progressNotes) {
            if (++progressNotesCount > 1) {
                View horizontalDottedLine = vi.inflate(R.layout.horizontal_dotted_line, null);
                progressNotesList.addView(horizontalDottedLine);
            }
            View progressNoteView = createProgressNoteView(progressNote);
            progressNotesList.addView(progressNoteView);
        }
    }

    /**
     * Rebuilds the procedure notes panel for m_currentProcedure and collapses it. The total badge
     * shows the note count, e.g. "2", and is hidden along with the list when there are none;
     * separators follow the same rule as the visit list.
     */
    public void loadProcedureProgressNotes() {
        LinearLayout visitProgressTotalLayout = (LinearLayout) findViewById(R.id.total_procedure_progress_notes);
        TextView visitProgressTotal = (TextView) visitProgressTotalLayout.findViewById(R.id.total);
        LinearLayout procedureProgressNotesPanel = (LinearLayout) findViewById(R.id.procedure_progress_notes_panel);
        procedureProgressNotesPanel.setVisibility(View.GONE);
        TextView procedureProgressNotesTextView = (TextView)procedureProgressNotesPanel.findViewById(R.id.no_results_text);
        LinearLayout progressNotesList = (LinearLayout)procedureProgressNotesPanel.findViewById(R.id.procedure_progress_notes);
        progressNotesList.removeAllViews();
        List<ProgressNote> progressNotes = m_currentProcedure.getProgressNotes();
        if(Util.isEmptyOrNull(progressNotes)) {
            procedureProgressNotesTextView.setVisibility(View.VISIBLE);
            visitProgressTotalLayout.setVisibility(View.GONE);
            return;
        }
        procedureProgressNotesTextView.setVisibility(View.GONE);
        visitProgressTotalLayout.setVisibility(View.VISIBLE);
        visitProgressTotal.setText(""+progressNotes.size());
        int progressNotesCount = 0;
        LayoutInflater vi = getLayoutInflater();
        for (ProgressNote progressNote : progressNotes) {
            if (++progressNotesCount > 1) {
                View horizontalDottedLine = vi.inflate(R.layout.horizontal_dotted_line, null);
                progressNotesList.addView(horizontalDottedLine);

            }
            View progressNoteView = createProgressNoteView(progressNote);
            progressNotesList.addView(progressNoteView);
        }
    }

    /**
     * Inflates one note row: a draft shows the draft marker and label, any other status shows as
     * published; the entry date is formatted as a clinical date-time.
     */
    private View createProgressNoteView(ProgressNote progressNote) {
        LinearLayout progressNoteLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.progress_note, null);
        View statusPublished = progressNoteLayout.findViewById(R.id.status_published);
        View statusDraft = progressNoteLayout.findViewById(R.id.status_draft);
        TextView statusText = (TextView)progressNoteLayout.findViewById(R.id.status_label);
        if(progressNote.getIsStatusDraft()) {
            statusPublished.setVisibility(View.GONE);
            statusDraft.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.draft));
        }else{
            statusPublished.setVisibility(View.VISIBLE);
            statusDraft.setVisibility(View.GONE);
            statusText.setText(getString(R.string.published));
        }

        TextView datePosted = (TextView)progressNoteLayout.findViewById(R.id.date_posted);
        TextView message = (TextView)progressNoteLayout.findViewById(R.id.message);
        datePosted.setText(AppUtil.toClinicalDateTime(progressNote.getDateEntered()));
        message.setText(progressNote.getNote());
        return progressNoteLayout;
    }

    /**
     * Rebuilds the previous-answers panel for the current procedure and collapses it. Without past
     * completed procedures the button is hidden; otherwise every question of the procedure gets an
     * entry, with dotted lines between entries, whether or not it has past answers.
     */
    public void loadProcedurePreviousAnswers() {
        LinearLayout procedurePreviousAnswersPanel = (LinearLayout)findViewById(R.id.procedure_previous_answers_panel);
        procedurePreviousAnswersPanel.setVisibility(View.GONE);
        LinearLayout procedurePreviousAnswersEntryList = (LinearLayout)findViewById(R.id.procedure_previous_answers);
        procedurePreviousAnswersEntryList.removeAllViews();
        View procedurePreviousAnswersButton = findViewById(R.id.button_procedure_previous_answers);
        List<Procedure> pastCompletedProcedures = m_currentProcedure.getPastCompletedProcedures();
        if(Util.isEmptyOrNull(pastCompletedProcedures)) {
            procedurePreviousAnswersButton.setVisibility(View.GONE);
            procedurePreviousAnswersEntryList.removeAllViews();
            return;
        }
        procedurePreviousAnswersButton.setVisibility(View.VISIBLE);

        int questionsCount = 0;
        LayoutInflater vi = getLayoutInflater();
        List<ProcedureQuestion> procedureQuestions = m_currentProcedure.getQuestions();
        for(ProcedureQuestion procedureQuestion : procedureQuestions){
            if(++questionsCount > 1) {
                View horizontalDottedLine = vi.inflate(R.layout.horizontal_dotted_line, null);
                procedurePreviousAnswersEntryList.addView(horizontalDottedLine);

            }
            addPreviousAnswersForQuestion(procedurePreviousAnswersEntryList, procedureQuestion);
        }
    }

    /**
     * Adds the history of one question: a "none" row when it has no past answers, otherwise a
     * minimized view showing the first past answer of the list and an expanded view listing all of
     * them with visit and completion date. Tapping the minimized view expands it and tapping the
     * expanded header collapses it again.
     */
    private void addPreviousAnswersForQuestion(LinearLayout procedurePreviousAnswersEntryList, ProcedureQuestion procedureQuestion) {
        LayoutInflater vi = getLayoutInflater();
        List<ProcedureQuestion> pastCompletedQuestions = procedureQuestion.getPastCompletedQuestions();
        if(Util.isEmptyOrNull(pastCompletedQuestions)) {
            LinearLayout noPreviousAnswersLayout = (LinearLayout)vi.inflate(R.layout.visit_procedure_previous_answers_none, null);
            TextView noPreviousAnswersQuestionTextView = (TextView)noPreviousAnswersLayout.findViewById(R.id.question);
            noPreviousAnswersQuestionTextView.setText(procedureQuestion.getQuestion());
            procedurePreviousAnswersEntryList.addView(noPreviousAnswersLayout);
            return;
        }
        LinearLayout previousAnswersLayoutMinimized = (LinearLayout)vi.inflate(R.layout.visit_procedure_previous_answers_minimized, null);
        TextView minimizedHeaderQuestionTextView = (TextView)previousAnswersLayoutMinimized.findViewById(R.id.question);
        minimizedHeaderQuestionTextView.setText(procedureQuestion.getQuestion());

        //the first past completed question is shown in the minimized view
        ProcedureQuestion pastCompletedQuestion = pastCompletedQuestions.get(0);
        TextView minimizedHeaderVisitTextView = (TextView)previousAnswersLayoutMinimized.findViewById(R.id.visit);
        minimizedHeaderVisitTextView.setText("Visit " + pastCompletedQuestion.getVisit().getVisitNumber() + " - " + pastCompletedQuestion.getVisit().getName());

        LinearLayout minimizedAnswers = (LinearLayout)previousAnswersLayoutMinimized.findViewById(R.id.answers);
        // Since && binds tighter than ||, the plain answer text is shown when the question is
        // neither single- nor multi-select, or when the past answer was marked not done; otherwise
        // each selected option is listed, with its comment when it has one.
        if(!procedureQuestion.getIsTypeSingleSelect() && !procedureQuestion.getIsTypeMultiSelect() || pastCompletedQuestion.getIsNotDone()) {
            LinearLayout previousAnswerLayout = (LinearLayout)vi.inflate(R.layout.visit_procedure_previous_answers_answer, null);
            TextView previousAnswerTextView = (TextView)previousAnswerLayout.findViewById(R.id.answer);
            previousAnswerTextView.setText(pastCompletedQuestion.getAnswer());
            TextView previousAnswerCommentTextView = (TextView)previousAnswerLayout.findViewById(R.id.answer_comment);
            previousAnswerCommentTextView.setVisibility(View.GONE);
            minimizedAnswers.addView(previousAnswerLayout);
        }else {
            List<ProcedureQuestion.AnswerOption> answerOptions = pastCompletedQuestion.getSelectedAnswerOptions();
            for (ProcedureQuestion.AnswerOption answerOption : answerOptions) {
                LinearLayout previousAnswerLayout = (LinearLayout) vi.inflate(R.layout.visit_procedure_previous_answers_answer, null);
                TextView previousAnswerTextView = (TextView) previousAnswerLayout.findViewById(R.id.answer);
                previousAnswerTextView.setText(answerOption.getAnswer());
                TextView previousAnswerCommentTextView = (TextView) previousAnswerLayout.findViewById(R.id.answer_comment);
                if(answerOption.getAnswerComment() != null) {
                    previousAnswerCommentTextView.setText(answerOption.getAnswerComment());
                    previousAnswerCommentTextView.setVisibility(View.VISIBLE);

                }else{
                    previousAnswerCommentTextView.setText("");
                    previousAnswerCommentTextView.setVisibility(View.GONE);
                }
                minimizedAnswers.addView(previousAnswerLayout);
            }
        }
        procedurePreviousAnswersEntryList.addView(previousAnswersLayoutMinimized);

        LinearLayout previousAnswersLayoutExpanded = (LinearLayout)vi.inflate(R.layout.visit_procedure_previous_answers_expanded, null);
        LinearLayout previousAnswersExpandedHeader = (LinearLayout)previousAnswersLayoutExpanded.findViewById(R.id.previous_answers_expanded_header);
        LinearLayout previousAnswersExpandedPanelList = (LinearLayout)previousAnswersLayoutExpanded.findViewById(R.id.previous_answers_list);

        TextView headerQuestionTextView = (TextView)previousAnswersLayoutExpanded.findViewById(R.id.question);
        headerQuestionTextView.setText(procedureQuestion.getQuestion());

        for(ProcedureQuestion pastAnsweredQuestion : pastCompletedQuestions) {
            LinearLayout previousAnswersExpandedEntryLayout = (LinearLayout)vi.inflate(R.layout.visit_procedure_previous_answers_expanded_row, null);
            TextView entryVisitTextView = (TextView)previousAnswersExpandedEntryLayout.findViewById(R.id.visit);
            entryVisitTextView.setText("Visit " + pastAnsweredQuestion.getVisit().getVisitNumber() + " - " + pastAnsweredQuestion.getVisit().getName());
            TextView entryDateEnteredTextView = (TextView)previousAnswersExpandedEntryLayout.findViewById(R.id.date_entered);
            entryDateEnteredTextView.setText(AppUtil.toClinicalDateTime(pastAnsweredQuestion.getDateCompleted()));
            LinearLayout entryAnswersLayout = (LinearLayout)previousAnswersExpandedEntryLayout.findViewById(R.id.answers);
            // Each expanded row applies the same rule to its own past answer.
            if ((procedureQuestion.getIsTypeSingleSelect() || procedureQuestion.getIsTypeMultiSelect()) && !pastAnsweredQuestion.getIsNotDone()) {
                List<ProcedureQuestion.AnswerOption> answerOptions = pastAnsweredQuestion.getSelectedAnswerOptions();
                for (ProcedureQuestion.AnswerOption answerOption : answerOptions) {
                    LinearLayout previousAnswerLayout = (LinearLayout) vi.inflate(R.layout.visit_procedure_previous_answers_answer, null);
                    TextView previousAnswerTextView = (TextView) previousAnswerLayout.findViewById(R.id.answer);
                    previousAnswerTextView.setText(answerOption.getAnswer());
                    TextView previousAnswerCommentTextView = (TextView) previousAnswerLayout.findViewById(R.id.answer_comment);
                    if(answerOption.getAnswerComment() != null) {
                        previousAnswerCommentTextView.setText(answerOption.getAnswerComment());
                        previousAnswerCommentTextView.setVisibility(View.VISIBLE);
                    }else{
                        previousAnswerCommentTextView.setText("");
                        previousAnswerCommentTextView.setVisibility(View.GONE);
                    }
                    entryAnswersLayout.addView(previousAnswerLayout);
                }
            }else{
                LinearLayout previousAnswerLayout = (LinearLayout) vi.inflate(R.layout.visit_procedure_previous_answers_answer, null);
                TextView previousAnswerTextView = (TextView)previousAnswerLayout.findViewById(R.id.answer);
                previousAnswerTextView.setText(pastAnsweredQuestion.getAnswer());
                TextView previousAnswerCommentTextView = (TextView)previousAnswerLayout.findViewById(R.id.answer_comment);
                previousAnswerCommentTextView.setVisibility(View.GONE);
                entryAnswersLayout.addView(previousAnswerLayout);
            }
            previousAnswersExpandedPanelList.addView(previousAnswersExpandedEntryLayout);
        }
        // The minimized and expanded views sit one after the other; the two click listeners below
        // keep one of them visible and the other gone.
        procedurePreviousAnswersEntryList.addView(previousAnswersLayoutExpanded);

        previousAnswersLayoutMinimized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousAnswersLayoutMinimized.setVisibility(View.GONE);
                previousAnswersLayoutExpanded.setVisibility(View.VISIBLE);
            }
        });
        previousAnswersExpandedHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousAnswersLayoutMinimized.setVisibility(View.VISIBLE);
                previousAnswersLayoutExpanded.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the Complete Visit page: a warning listing incomplete procedures with a progress note
     * that is required unless skipped, a subject status picker that asks for a reason when the
     * status changes, and a button that checks these inputs and starts CompleteVisitTask.
     */
    public void setupCompleteVisit() {
        LayoutInflater vi = getLayoutInflater();
        final View completeVisitLayoutView = vi.inflate(R.layout.complete_visit, null);

        View incompleteProceduresWarningPanel = completeVisitLayoutView.findViewById(R.id.incomplete_visit_panel);
        View progressNotePanel = completeVisitLayoutView.findViewById(R.id.progress_note_panel);
        final EditText progressNoteEditText = (EditText)completeVisitLayoutView.findViewById(R.id.progress_note_message);
        RadioButton progressNoteStatusDraft = (RadioButton)completeVisitLayoutView.findViewById(R.id.progress_note_status_draft);
        final CheckBox skipProgressNoteCheckBox = (CheckBox)completeVisitLayoutView.findViewById(R.id.skip_progress_note);

        if(!Util.isEmptyOrNull(m_currentVisit.getIncompleteProcedures())) {
            //set up incomplete procedure lists
            LinearLayout leftList = (LinearLayout)completeVisitLayoutView.findViewById(R.id.incomplete_procedures_list_left);
            LinearLayout rightList = (LinearLayout)completeVisitLayoutView.findViewById(R.id.incomplete_procedures_list_right);

            int incompleteProcedureCount = 0;
            List<Procedure> incompleteProcedures = m_currentVisit.getIncompleteProcedures();
            for(Procedure incompleteProcedure : incompleteProcedures) {
                TextView textView = (TextView)vi.inflate(R.layout.list_item_text, null);
                textView.setText(S_BULLET+incompleteProcedure.getName());
                // Names alternate between two columns: the 1st, 3rd and 5th of five incomplete
                // procedures go left, the 2nd and 4th right.
                if(incompleteProcedureCount % 2 == 0) {
                    leftList.addView(textView);
                }else{
                    rightList.addView(textView);
                }
                incompleteProcedureCount++;
            }

            skipProgressNoteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    progressNoteEditText.setError(null);
                    // Ticking skip hides the note fields and unticking shows them; any earlier
                    // error on the note is cleared either way.
                    if(isChecked) {
                        progressNotePanel.setVisibility(View.GONE);
                    }else{
                        progressNotePanel.setVisibility(View.VISIBLE);
                    }
                }
            });
        }else{
            incompleteProceduresWarningPanel.setVisibility(View.GONE);
        }

        final CrioSubject subject = m_subjectBinder.getSubject();
        final Integer oldSubjectStatus = subject.getStatus();
        // A scratch subject holds only the picked status, starting at the current one, so the
        // radio listener and the complete button can compare it with the old status.
        final CrioSubject newSubject = new CrioSubject();
        newSubject.setStatus(subject.getStatus());

        final EditText subjectStatusChangeReasonEditText = (EditText)completeVisitLayoutView.findViewById(R.id.subject_status_change_reason);
        RadioGroup subjectStatusGroup = (RadioGroup)completeVisitLayoutView.findViewById(R.id.subject_status);
        final RadioButton statusRadioInScreening = (RadioButton)completeVisitLayoutView.findViewById(R.id.subject_status_in_screening);
        if(subject.getIsStatusScreening()){
            statusRadioInScreening.setChecked(true);
        }

        final RadioButton statusRadioScreenFail = (RadioButton)completeVisitLayoutView.findViewById(R.id.subject_status_screen_fail);
        if(subject.getIsStatusScreenFail()){
            statusRadioScreenFail.setChecked(true);
        }

        final RadioButton statusRadioEnrolled = (RadioButton)completeVisitLayoutView.findViewById(R.id.subject_status_enrolled);
        if(subject.getIsStatusEnrolled()){
            statusRadioEnrolled.setChecked(true);
        }

        final RadioButton statusRadioDiscontinued = (RadioButton)completeVisitLayoutView.findViewById(R.id.subject_status_discontinued);
        if(subject.getIsStatusDiscontinued()){
            statusRadioDiscontinued.setChecked(true);
        }

        final RadioButton statusRadioCompleted = (RadioButton)completeVisitLayoutView.findViewById(R.id.subject_status_completed);
        if(subject.getIsStatusCompleted()){
            statusRadioCompleted.setChecked(true);
        }

        subjectStatusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                try {
                    // The picked status is copied from whichever radio is checked into the scratch
                    // subject.
                    if (statusRadioInScreening.isChecked()) {
                        newSubject.setStatus(CrioSubject.S_STATUS_SCREENING);
                    }
                    if (statusRadioScreenFail.isChecked()) {
                        newSubject.setStatus(CrioSubject.S_STATUS_SCREEN_FAIL);
                    }
                    if (statusRadioEnrolled.isChecked()) {
                        newSubject.setStatus(CrioSubject.S_STATUS_ENROLLED);
                    }
                    if (statusRadioDiscontinued.isChecked()) {
                        newSubject.setStatus(CrioSubject.S_STATUS_DISCONTINUED);
                    }
                    if (statusRadioCompleted.isChecked()) {
                        newSubject.setStatus(CrioSubject.S_STATUS_COMPLETED);
                    }
                    // Going back to the original status hides the reason field and clears it, so
                    // no stale reason is sent.
                    if (oldSubjectStatus.equals(newSubject.getStatus())) {
                        subjectStatusChangeReasonEditText.setText("");
                        subjectStatusChangeReasonEditText.setVisibility(View.GONE);
                    } else {
                        subjectStatusChangeReasonEditText.setVisibility(View.VISIBLE);
                    }
                }catch(Exception ex){
                    logException("SUBJECT STATUS RADIO CHANGE", ex);
                }
            }
        });

        completeVisitLayoutView.findViewById(R.id.complete_visit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    progressNoteEditText.setError(null);
                    subjectStatusChangeReasonEditText.setError(null);

                    boolean hasError = false;
                    String progressNote = null;
                    Integer progressNoteStatus = null;
                    // A progress note is required only when procedures are incomplete and the skip
                    // box is unticked; otherwise the task gets a null note and adds none.
                    if (!Util.isEmptyOrNull(m_currentVisit.getIncompleteProcedures()) &&
                            !skipProgressNoteCheckBox.isChecked()) {
                        progressNote = progressNoteEditText.getText().toString();
                        progressNoteStatus = ProgressNote.S_STATUS_PUBLISHED;
                        if (progressNoteStatusDraft.isChecked()) {
                            progressNoteStatus = ProgressNote.S_STATUS_DRAFT;
                        }
                        if (Util.isBlankOrNull(progressNote)) {
                            progressNoteEditText.setError(getString(R.string.please_enter_a_progress_note));
                            hasError = true;
                        }
                    }

                    Integer subjectStatus = null;
                    String subjectStatusChangeReason = null;
                    // A status change is sent only when the picked status differs; discontinued
                    // and screen fail also require a reason, other statuses accept a blank one.
                    if (!oldSubjectStatus.equals(newSubject.getStatus())) {
                        subjectStatus = newSubject.getStatus();
                        subjectStatusChangeReason = subjectStatusChangeReasonEditText.getText().toString();
                        if (subjectStatus.equals(CrioSubject.S_STATUS_DISCONTINUED) || subjectStatus.equals(CrioSubject.S_STATUS_SCREEN_FAIL)) {
                            if (Util.isBlankOrNull(subjectStatusChangeReason)) {
                                subjectStatusChangeReasonEditText.setError(getString(R.string.please_enter_a_status_change_reason));
                                hasError = true;
                            }
                        }
                    }
                    // Both checks run before returning, so the note and reason errors can show
                    // together.
                    if(hasError) {
                        return;
                    }
                    new CompleteVisitTask(progressNote, progressNoteStatus, subjectStatus, subjectStatusChangeReason).execute();
                }catch(Exception ex) {
                    logException("COMPLETE VISIT BUTTON CLICKED", ex);
                }

            }
        });

        m_procedureQuestionsContainer.removeAllViews();
        m_procedureQuestionsContainer.addView(completeVisitLayoutView);
    }

    /**
     * Shows a dialog that back presses and outside taps can't close; its button leaves the screen
     * with the plain back behaviour, skipping the pause prompts.
     */
    private void showCompleteVisitSuccessfulDialog() {
        clearFocus();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.complete_visit_successful_dialog);

        final VisitActivity thisActivity = this;

        Button goToVisitsButton = (Button) dialog.findViewById(R.id.closeVisitButton);
        goToVisitsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                thisActivity.superOnBackPressed();
            }
        });

        dialog.show();
    }


    /**
     * Lays out a multi-record procedure: optional has-changes and no-entry checkboxes, a header
     * row of question labels, then for each record a summary row (non-blank records only) and an
     * edit form, and finally the save panel with an add-another button. Emptying the container
     * first also detaches a save panel from an earlier layout, since a view that still has a
     * parent can't be added again. The record loop moves the procedure's current record index.
     */
    private void layoutMultiRecordProcedure(final LayoutInflater inflater, final View saveAndContinueButtonPanel)
    {
        m_procedureQuestionsContainer.removeAllViews();

        // The instructions are added again because the container was just emptied.
        layoutInstructions(inflater);

        final LinearLayout multirecordProcedureContainer = (LinearLayout) inflater.inflate(R.layout.multirecord_procedure_container, null);

        // Check for the special case of the PermanentProcedureHasChangesQuestion
        if (m_currentProcedure.getPermanentProcedureHasChangesQuestion() != null)
        {
            LinearLayout hasNoChangesCheckbox = (LinearLayout) inflater.inflate(R.layout.multirecord_procedure_permanent_procedure_has_changes_checkbox, null);
            final CheckBox cb_PermanentProcedureHasChangesQuestion = (CheckBox)hasNoChangesCheckbox.findViewById(R.id.permanent_procedure_has_changes_checkbox);
            final Button saveAndContinueButton = (Button) saveAndContinueButtonPanel.findViewById(R.id.saveAndContinueButton);

            // Unticked, the save button is relabelled to mark no changes; layoutProcedure then
            // leaves the other fields read-only until the box is ticked.
            if (Util.S_INTEGER_ONE.equals(m_currentProcedure.getPermanentProcedureHasChanges()))
            {
                cb_PermanentProcedureHasChangesQuestion.setChecked(true);
            }
            else
            {
                saveAndContinueButton.setText(getString(R.string.markNoChanges));
            }

            cb_PermanentProcedureHasChangesQuestion.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    try
                    {
                        requestFocus(buttonView);

                        // Ticking unlocks the fields and stores 1; unticking locks them again and
                        // stores 0, with the button label following each change.
                        if (isChecked)
                        {
                            saveAndContinueButton.setText(getString(R.string.saveAndContinue));
                            permanentProcedureEnableFields(m_procedureQuestionsContainer);
                            m_currentProcedure.setPermanentProcedureHasChanges(Util.S_INTEGER_ONE);
                        }
                        else
                        {
                            saveAndContinueButton.setText(getString(R.string.markNoChanges));
                            permanentProcedureDisableFields(m_procedureQuestionsContainer);
                            m_currentProcedure.setPermanentProcedureHasChanges(Util.S_INTEGER_ZERO);
                        }
                    }
                    catch (Exception ex)
                    {
                        logException("MULTI-RECORD HAS NOT ENTRY CLICKED", ex);
                    }
                }
            });

            m_procedureQuestionsContainer.addView(hasNoChangesCheckbox);
        }

        // Check for the special case of the HasNoEntryQuestion
        LinearLayout hasNoEntryCheckbox = (LinearLayout) inflater.inflate(R.layout.multirecord_procedure_has_no_entry_checkbox, null);

        // The no-entry checkbox appears only when the procedure has no-entry text and no records
        // yet. It starts ticked, with the record area hidden, when no entry was recorded, and
        // disabled when the procedure already has populated records.
        if (!Util.isBlankOrNull(m_currentProcedure.getNoEntryText()) && Util.isZeroOrNull(m_currentProcedure.getTotalRecords()))
        {
            final CheckBox cb_HasNoEntry = (CheckBox)hasNoEntryCheckbox.findViewById(R.id.has_no_entry);
            cb_HasNoEntry.setText(m_currentProcedure.getNoEntryText());

            if(Util.S_INTEGER_ONE.equals(m_currentProcedure.getHasNoEntry()))
            {
                cb_HasNoEntry.setChecked(true);
                multirecordProcedureContainer.setVisibility(View.GONE);
            }
            else if(m_currentProcedure.getHasPopulatedRecords())
            {
                cb_HasNoEntry.setEnabled(false);
            }

            cb_HasNoEntry.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    try
                    {
                        requestFocus(buttonView);

                        // Ticking hides the record area and stores 1; unticking shows it again and
                        // stores 0.
                        if (isChecked)
                        {
                            multirecordProcedureContainer.setVisibility(View.GONE);
                            m_currentProcedure.setHasNoEntry(Util.S_INTEGER_ONE);
                        }
                        else
                        {
                            multirecordProcedureContainer.setVisibility(View.VISIBLE);
                            m_currentProcedure.setHasNoEntry(Util.S_INTEGER_ZERO);
                        }
                    }
                    catch (Exception ex)
                    {
                        logException("MULTI-RECORD HAS NOT ENTRY CLICKED", ex);
                    }
                }
            });

            m_procedureQuestionsContainer.addView(hasNoEntryCheckbox);
        }

        // With no records a blank one is added and the procedure and its records are initialized
        // again for it, so an edit form can be shown at once; no header row is added in this case.
        if (Util.isZeroOrNull(m_currentProcedure.getTotalRecords()))
        {
            // No data, just show one blank record.
            m_currentProcedure.addNewBlankRecord();
            m_subjectBinder.initializeProcedure(AppUtil.getUser().getUserKey(), m_currentVisit, m_currentProcedure);
            m_procedureLogic.initializeProcedureRecords(m_currentProcedure);
        }
        else
        {
            // Multirecord procedure has been entered before, show multirecord screen.
            m_currentProcedure.setCurrentRecordIndex(0);

            // The header takes its labels from the first record and is skipped when that record is
            // blank.
            if (!m_currentProcedure.getIsCurrentRecordBlankRecord())
            {
                layoutMultiRecordHeader(inflater, multirecordProcedureContainer, m_currentProcedure);
            }
        }

        // Each pass points the procedure at one record, since the summary row and the edit form
        // read the current record's questions.
        for (int recordIndex = 0; recordIndex < m_currentProcedure.getTotalRecords(); recordIndex++)
        {
            m_currentProcedure.setCurrentRecordIndex(recordIndex);

            if (!m_currentProcedure.getIsCurrentRecordBlankRecord())
            {
                layoutMultiRecordDataRow(inflater, multirecordProcedureContainer, m_currentProcedure);
            }

            layoutMultiRecordEditProcedure(inflater, multirecordProcedureContainer, saveAndContinueButtonPanel);
        }

        m_procedureQuestionsContainer.addView(multirecordProcedureContainer);

        if (saveAndContinueButtonPanel != null)
        {
            // Add another is offered unless no entry was recorded; it syncs the current data first
            // and then appends a blank record.
            if (!Util.S_INTEGER_ONE.equals(m_currentProcedure.getHasNoEntry()))
            {
                final Button addAnotherButton = (Button) saveAndContinueButtonPanel.findViewById(R.id.add_another);

                addAnotherButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            requestFocus(view);

                            validateProcedureAndRun(new MultiRecordSyncTask(true, inflater, saveAndContinueButtonPanel));
                        }
                        catch (Exception ex)
                        {
                            logException("MULTI-RECORD ADD ANOTHER BUTTON CLICKED", ex);
                        }
                    }
                });

                addAnotherButton.setVisibility(View.VISIBLE);
            }

            m_procedureQuestionsContainer.addView(saveAndContinueButtonPanel);
        }


        // A not-done procedure with a no-entry question shows the not-done notice with its reason,
        // disables the no-entry box, hides add another and the records. Undo brings them back and
        // resets the no-entry answer to "0" with no comment.
        if (m_currentProcedure.getIsNotDone() && m_currentProcedure.getHasNoEntryQuestion() != null) {
            final View hasNoEntryNotDone = hasNoEntryCheckbox.findViewById(R.id.answer_not_done);
            hasNoEntryNotDone.setVisibility(View.VISIBLE);

            final CheckBox hasNoEntryCheckboxCb = (CheckBox)hasNoEntryCheckbox.findViewById(R.id.has_no_entry);
            hasNoEntryCheckboxCb.setEnabled(false);

            final Button addAnother = (Button) saveAndContinueButtonPanel.findViewById(R.id.add_another);
            addAnother.setVisibility(View.GONE);

            TextView notDoneReason = (TextView)hasNoEntryCheckbox.findViewById(R.id.not_done_reason);
            if (m_currentProcedure.getHasNoEntryQuestion() != null) {
                notDoneReason.setText(m_currentProcedure.getHasNoEntryQuestion().getAnswerComments());
            }

            multirecordProcedureContainer.setVisibility(View.GONE);

            hasNoEntryCheckbox.findViewById(R.id.undo_not_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hasNoEntryNotDone.setVisibility(View.GONE);
                    hasNoEntryCheckboxCb.setEnabled(true);
                    addAnother.setVisibility(View.VISIBLE);
                    multirecordProcedureContainer.setVisibility(View.VISIBLE);

                    ProcedureQuestion hasNoEntryQuestion = m_currentProcedure.getHasNoEntryQuestion();
                    hasNoEntryQuestion.setAnswer("0");
                    hasNoEntryQuestion.setAnswerComments(null);
                }
            });
        }
    }

    /**
     * Header row built from the current record's question texts.
     */
    private void layoutMultiRecordHeader(LayoutInflater inflater, LinearLayout multirecordProcedureContainer, final Procedure currentProcedure)
    {
        layoutMultirecordRow(inflater, multirecordProcedureContainer, currentProcedure, R.layout.multirecord_procedure_table_header, true);
    }

    /**
     * Summary row built from the current record's answers.
     */
    private void layoutMultiRecordDataRow(LayoutInflater inflater, LinearLayout multirecordProcedureContainer, final Procedure currentProcedure)
    {
        layoutMultirecordRow(inflater, multirecordProcedureContainer, currentProcedure, R.layout.multirecord_procedure_table_row, false);
    }

    /**
     * Fills one row of up to four columns from the current record's questions: question texts for
     * the header, answers otherwise. Columns past the question count are hidden, e.g. three
     * questions hide column 4, and questions past the fourth are not shown. A record with no
     * questions adds no row.
     */
    private void layoutMultirecordRow(LayoutInflater inflater, LinearLayout multirecordProcedureContainer, final Procedure currentProcedure, int rowId, boolean isHeaderRow)
    {
        List<ProcedureQuestion> procedureQuestions = currentProcedure.getCurrentRecordQuestions();

        int questionCount = procedureQuestions.size();

        if (Util.isZeroOrNull(Integer.valueOf(questionCount))) { return; }

        LinearLayout proceduresTableHeader = (LinearLayout) inflater.inflate(rowId, null);
        TextView[] textViewColumns = { (TextView) proceduresTableHeader.findViewById(R.id.column1),
                                       (TextView) proceduresTableHeader.findViewById(R.id.column2),
                                       (TextView) proceduresTableHeader.findViewById(R.id.column3),
                                       (TextView) proceduresTableHeader.findViewById(R.id.column4) };

        for (int columnNumber = 0; columnNumber < textViewColumns.length; columnNumber++)
        {
            TextView column = textViewColumns[columnNumber];
            column.setSelected(true);

            if (questionCount > columnNumber)
            {
                ProcedureQuestion question = procedureQuestions.get(columnNumber);
                String text = question.getAnswer();

                if (isHeaderRow)
                {
                    text = question.getQuestion();
                }
                else
                {
                    ((TextView) proceduresTableHeader.findViewById(R.id.index)).setText(currentProcedure.getCurrentRecordId().toString());

                    // Data rows are stored by record index, and their arrow, tagged with the same
                    // index, hides the row and shows that record's edit form; the caller lays out
                    // that form right after, which registers it under the same index.
                    m_multiRecordProcedureDataRows.put(currentProcedure.getCurrentRecordIndex(), proceduresTableHeader);

                    final TextView arrow = (TextView) proceduresTableHeader.findViewById(R.id.multirecord_header_arrow);
                    arrow.setTag(m_currentProcedure.getCurrentRecordIndex());
                    arrow.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Integer recordIndex = (Integer) v.getTag();

                            m_multiRecordProcedureDataRows.get(recordIndex).setVisibility(View.GONE);
                            m_multiRecordEditProcedureLayouts.get(recordIndex).setVisibility(View.VISIBLE);
                        }
                    });
                }

                column.setText(text);
            }
            else
            {
                column.setVisibility(View.GONE);
            }
        }

        multirecordProcedureContainer.addView(proceduresTableHeader);
    }


    /**
     * Builds the edit form of the current record: a record heading, the record's questions through
     * layoutNormalProcedure, and delete, done and add-another buttons. The form is stored by
     * record index; forms of non-blank records start hidden behind their summary row, while a
     * blank record's form starts open with an invisible arrow, since it has no summary row to
     * return to.
     */
    private void layoutMultiRecordEditProcedure(final LayoutInflater inflater, LinearLayout multirecordProcedureContainer, final View saveAndContinueButtonPanel)
    {
        final LinearLayout multiRecordEditProcedureLayout = (LinearLayout) inflater.inflate(R.layout.multirecord_procedure_edit, null);
        final LinearLayout multiRecordEditProcedure = (LinearLayout) multiRecordEditProcedureLayout.findViewById(R.id.procedure_details);
        m_multiRecordEditProcedureLayouts.put(m_currentProcedure.getCurrentRecordIndex(), multiRecordEditProcedureLayout);
        LinearLayout multirecordHeaderRow = (LinearLayout) multiRecordEditProcedureLayout.findViewById(R.id.multirecord_header_row);

        TextView recordId = (TextView) multiRecordEditProcedureLayout.findViewById(R.id.record_id);
        recordId.setText(getString(R.string.record_i_caps, m_currentProcedure.getCurrentRecordId().toString()));

        if (m_currentProcedure.getIsCurrentRecordBlankRecord())
        {
            multiRecordEditProcedureLayout.findViewById(R.id.multirecord_header_arrow).setVisibility(View.INVISIBLE);
        }

        final TextView arrow = (TextView) multirecordHeaderRow.findViewById(R.id.multirecord_header_arrow);
        arrow.setTag(m_currentProcedure.getCurrentRecordIndex());
        arrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The arrow returns to the summary row only when one exists for the record.
                Integer recordIndex = (Integer) v.getTag();
                LinearLayout multiRecordDataRow = m_multiRecordProcedureDataRows.get(recordIndex);

                if (multiRecordDataRow != null)
                {
                    multiRecordDataRow.setVisibility(View.VISIBLE);
                    m_multiRecordEditProcedureLayouts.get(recordIndex).setVisibility(View.GONE);
                }
            }
        });

        // A null panel keeps layoutNormalProcedure from adding the save panel inside every record.
        layoutNormalProcedure(multiRecordEditProcedure, inflater, null);

        View deleteMultirecordView = multiRecordEditProcedureLayout.findViewById(R.id.deleteMultirecord);
        deleteMultirecordView.setTag(m_currentProcedure.getCurrentRecordIndex());
        deleteMultirecordView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // The index comes from the view's tag, because by the time the button is
                    // pressed the procedure's current record has moved on to the last one laid
                    // out.
                    final Integer currentRecordIndex = (Integer) view.getTag();

                    showAlertConfirm(getString(R.string.are_you_sure_you_want_to_delete_this_record), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            hideAlertConfirm();

                            // Delete points the procedure back at this record before deleting it,
                            // then syncs through validation as Done does.
                            m_currentProcedure.setCurrentRecordIndex(currentRecordIndex);
                            m_currentProcedure.deleteCurrentRecord();
                            validateProcedureAndRun(new MultiRecordSyncTask(false, inflater, saveAndContinueButtonPanel));
                        }
                    });
                }
                catch (Exception ex)
                {
                    logException("MULTI-RECORD DELETE BUTTON CLICKED", ex);
                }
            }
        });

        Button doneButton = (Button) multiRecordEditProcedureLayout.findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    requestFocus(view);

                    // Done syncs without adding a record; the sync task lays the procedure out
                    // again afterwards.
                    validateProcedureAndRun(new MultiRecordSyncTask(false, inflater, saveAndContinueButtonPanel));
                }
                catch (Exception ex)
                {
                    logException("MULTI-RECORD DONE BUTTON CLICKED", ex);
                }
            }
        });


        Button addAnotherButton = (Button) multiRecordEditProcedureLayout.findViewById(R.id.add_another);
        addAnotherButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    requestFocus(view);
                    validateProcedureAndRun(new MultiRecordSyncTask(true, inflater, saveAndContinueButtonPanel));
                }
                catch (Exception ex)
                {
                    logException("MULTI-RECORD ADD ANOTHER BUTTON CLICKED", ex);
                }
            }
        });

        if (! m_currentProcedure.getIsCurrentRecordBlankRecord())
        {
            multiRecordEditProcedureLayout.setVisibility(View.GONE);
        }

        multirecordProcedureContainer.addView(multiRecordEditProcedureLayout);
    }

    /**
     * Compares the view's position in its parent with the scroll view's visible rectangle; only a
     * view lying strictly inside counts. With the content scrolled to 300, for example, a header
     * from y 0 to 80 counts as hidden and the floating header is shown.
     */
    private boolean isViewVisible(ScrollView scrollView, View view)
    {
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);

        float top = view.getY();
        float bottom = top + view.getHeight();

        // Visible only when the view lies strictly inside the scroll view's drawing bounds.
        if (scrollBounds.top < top && scrollBounds.bottom > bottom)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Adds one grid column label. Tapping it, after a confirm, toggles that answer in every row:
     * checked radios are cleared and unchecked ones checked, checkboxes are flipped, and rows
     * marked not done are skipped. Each toggle fires the widget's own listener, which stores the
     * answer and updates the totals.
     */
    private void addGridHeader(LayoutInflater inflater, final ProcedureQuestion.AnswerOption currentAnswerOption, LinearLayout headerRow)
    {
        TextView textView = (TextView) inflater.inflate(R.layout.grid_header_text, null);
        textView.setText(currentAnswerOption.getAnswer());
        textView.setSelected(true);

        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String answer = currentAnswerOption.getAnswer();

                String message = getString(R.string.do_you_want_to_toggle_selection_of_answers_for, answer);

                showAlertConfirm(message, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The radios of every row that carry this answer label.
                        List<RadioButton> radioButtons = m_gridRadioButtons.get(answer);

                        if (radioButtons != null)
                        {
                            for (RadioButton radioButton : radioButtons)
                            {
                                if (((ProcedureQuestion) radioButton.getTag()).getIsNotDone()) {
                                    continue;
                                }

                                if (radioButton.isChecked())
                                {
                                    ((ToggleableRadioButton) radioButton).radioGroupClear();
                                }
                                else
                                {
                                    radioButton.setSelected(true);
                                    radioButton.setChecked(true);
                                }
                            }
                        }

                        List<CheckBox> checkBoxes = m_gridCheckBoxes.get(answer);

                        if (checkBoxes != null)
                        {
                            for (CheckBox checkBox : checkBoxes)
                            {
                                if (((ProcedureQuestion) checkBox.getTag()).getIsNotDone()) {
                                    continue;
                                }

                                if (checkBox.isChecked())
                                {
                                    checkBox.setSelected(false);
                                    checkBox.setChecked(false);
                                }
                                else
                                {
                                    checkBox.setSelected(true);
                                    checkBox.setChecked(true);
                                }
                            }
                        }

                        hideAlertConfirm();
                    }
                });
            }
        });

        // A weight of 1 gives each column an equal share of the row's width.
        headerRow.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Prints the tag and stack trace to standard output; listeners use it so one failure doesn't
     * end the screen.
     */
    protected void logException(String where, Exception exception) {
        System.out.println("EXCEPTION in " + where + ": " + Util.getStackTrace(exception));
    }

    /**
     * Lays out a grid procedure. The column labels and totals come from the first question's
     * answer options; each question becomes a row of radio buttons when single-select, or
     * checkboxes otherwise, grouped by answer label for the header toggles and totals. A floating
     * copy of the header appears while the inline header is scrolled out of view.
     */
    private void layoutGridProcedure(LayoutInflater inflater, View saveAndContinueButtonPanel) {

        // Drops the groupings from a previous grid before new rows are added.
        m_gridRadioButtons.clear();
        m_gridCheckBoxes.clear();
        m_gridTotals.clear();

        final LinearLayout gridHeader = (LinearLayout) inflater.inflate(R.layout.grid_procedure_header, null);
        LinearLayout floatingHeader = (LinearLayout) m_gridProcedureFloatingHeader.findViewById(R.id.header);
        floatingHeader.removeAllViews();

        for (ProcedureQuestion.AnswerOption answerOption :
                m_currentProcedure.getCurrentRecordQuestions().get(0).getAnswerOptions()) {

            addGridHeader(inflater, answerOption, gridHeader);
            addGridHeader(inflater, answerOption, floatingHeader);

        }

        m_procedureQuestionsContainer.addView(gridHeader);
        // The floating header is shown only while the inline header is scrolled out of view
        m_procedureQuestionsScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {

                if (! m_isCurrentProcedureGrid) { return; }

                if (isViewVisible(m_procedureQuestionsScrollView, gridHeader)) {
                    hideGridProcedureFloatingHeader();
                } else {
                    showGridProcedureFloatingHeader();
                }
            }
        });

        for (final ProcedureQuestion question : m_currentProcedure.getCurrentRecordQuestions()) {

            LinearLayout row;
            // Single-select rows get a radio group and an optional comment box.
            if (question.getIsTypeSingleSelect()) {
                row = (LinearLayout) inflater.inflate(R.layout.grid_procedure_singlechoice_row, null);

                RadioGroup radioGroup = (RadioGroup) row.findViewById(R.id.radio_group);
                TextView questionTextView = (TextView) row.findViewById(R.id.question_text);
                questionTextView.setText(question.getQuestion());

                final MultiAutoCompleteTextView questionCommentEditText = (MultiAutoCompleteTextView) row.findViewById(R.id.question_comment);
                // A threshold of 1 starts suggestions after one character; the comma tokenizer
                // lets several comma-separated entries be picked.
                questionCommentEditText.setThreshold(1);
                questionCommentEditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                final LinearLayout commentContainer = (LinearLayout) row.findViewById(R.id.comment_container);
                // The data-list watcher of the option chosen last; a new choice removes it.
                final TextWatcher[] dataListWatcher = new TextWatcher[1];
                // A stored comment is shown only when the question isn't marked not done.
                if (! question.getIsNotDone() && question.getAnswerComments() != null) {

                    questionCommentEditText.setText(question.getAnswerOption(question.getAnswer()).getAnswerComment());
                    commentContainer.setVisibility(View.VISIBLE);

                }

                for (final ProcedureQuestion.AnswerOption option : question.getAnswerOptions()) {

                    RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.grid_procedure_singlechoice_radio_button,  null);
                    radioButton.setTag(question);
                    // Ids start at 1 and count the radios already in the group, so each radio of a
                    // row has its own id for the group listener to find.
                    radioButton.setId(radioGroup.getChildCount() + 1);
                    // The text identifies the answer option; it is hidden since the header shows the labels
                    radioButton.setText(option.getAnswer());
                    radioButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));

                    if (! Util.isBlankOrNull(question.getAnswer())) {
                        radioButton.setChecked(question.getAnswer().equals(option.getAnswer()));
                    }

                    // Radios with the same label across rows share one list, e.g. every "Yes"
                    // radio of the grid.
                    List<RadioButton> allRadiosWithSameLabel = m_gridRadioButtons.get(option.getAnswer());

                    if (allRadiosWithSameLabel == null) {
                        allRadiosWithSameLabel = new ArrayList<>();
                        m_gridRadioButtons.put(option.getAnswer(), allRadiosWithSameLabel);
                    }

                    allRadiosWithSameLabel.add(radioButton);

                    radioGroup.addView(radioButton, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1));

                }

                final VisitActivity activity = this;
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        try {

                            hideKeyboardClinicalDate();
                            hideKeyboard(group);
                            // The checked radio is found by id, and its hidden text gives the
                            // answer option.
                            View radioButton = group.findViewById(checkedId);
                            int index = group.indexOfChild(radioButton);
                            final RadioButton currentRadioButton = (RadioButton) group.getChildAt(index);

                            String answer = currentRadioButton.getText().toString();
                            final ProcedureQuestion.AnswerOption currentOption = question.getAnswerOption(answer);

                            if (currentRadioButton.isChecked()) {

                                // On a check the answer is stored and the previous data-list
                                // watcher removed, so only the newly picked option's watcher
                                // checks the comment.
                                question.setAnswer(answer);
                                question.calculateSelectedAnswerOptions();
                                questionCommentEditText.removeTextChangedListener(dataListWatcher[0]);

                                if (currentOption.getHasCommentLogic()) {

                                    // An option with comment logic starts with an empty comment
                                    // when it has none; with a data list the box gets suggestions
                                    // and is checked both while typing and when focus leaves.
                                    if (currentOption.getAnswerComment() == null) {
                                        currentOption.setAnswerComment("");
                                    }

                                    if (currentOption.getDataListKey() != null) {

                                        try {

                                            DataList.findCachedDataList(getApplicationContext(), currentOption.getDataListKey());
                                            LimitArrayAdapter<String> dataListAdapter =
                                                    new LimitArrayAdapter<>(activity,
                                                            android.R.layout.simple_dropdown_item_1line,
                                                            new ArrayList<String>(),
                                                            currentOption.getDataListKey());
                                            questionCommentEditText.setAdapter(dataListAdapter);

                                            questionCommentEditText.addTextChangedListener(dataListWatcher[0] = new TextWatcher() {

                                                private String changeText = "";

                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                    changeText = s.toString();

                                                }

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                }

                                                @Override
                                                public void afterTextChanged(Editable s) {

                                                    String newText = s.toString();
                                                    String validatedText = validateValueAgainstDataList(currentOption.getDataListKey(), Boolean.TRUE.equals(currentOption.getRestrictedToDataList()), newText, false);

                                                    if (! validatedText.equals(newText)) {

                                                        // When the text before the edit ended with ", ", the
                                                        // separator is put back after checking, so the user
                                                        // can type the next entry.
                                                        if (changeText.endsWith(", ")) {
                                                            validatedText += ", ";
                                                        }
                                                        s.clear();
                                                        s.append(validatedText);

                                                    }

                                                    try {
                                                        question.getAnswerOption(question.getAnswer()).setAnswerComment(validatedText);
                                                    } catch (Exception err) {
                                                        logException("GRID COMMENTS CHANGE", err);
                                                    }

                                                }

                                            });

                                            questionCommentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                                                @Override
                                                public void onFocusChange(View v, boolean hasFocus) {

                                                    if (! hasFocus) {

                                                        hideKeyboard(v);

                                                        if (currentOption.getDataListKey() != null) {

                                                            String validatedText = validateValueAgainstDataList(currentOption.getDataListKey(), currentOption.getRestrictedToDataList(), questionCommentEditText.getText().toString(), true);

                                                            questionCommentEditText.setText(validatedText);

                                                            try {
                                                                question.getAnswerOption(question.getAnswer()).setAnswerComment(validatedText);
                                                            } catch (Exception err) {
                                                                logException("GRID COMMENTS CHANGE", err);
                                                            }

                                                        }

                                                    }

                                                }

                                            });

                                        } catch (Exception err) {
                                            err.printStackTrace();
                                            logException("FAILED TO LOAD DATA LIST", err);
                                        }

                                    } else {

                                        // Without a data list the comment box is plain text, with
                                        // no suggestions and no focus handler.
                                        questionCommentEditText.setAdapter(null);
                                        questionCommentEditText.setOnFocusChangeListener(null);

                                    }

                                    commentContainer.setVisibility(View.VISIBLE);

                                } else {

                                    commentContainer.setVisibility(View.GONE);
                                    questionCommentEditText.setText("");

                                }

                            } else {

                                // An unchecked radio clears the answer and, for comment options,
                                // hides and empties the comment.
                                question.setAnswer("");
                                question.calculateSelectedAnswerOptions();

                                if (currentOption.getHasCommentLogic()) {

                                    commentContainer.setVisibility(View.GONE);
                                    questionCommentEditText.setText("");

                                }

                            }

                            // The rules and every column total are updated after each change.
                            runProcedureLogic(question, currentOption);
                            updateGridTotals();

                        } catch (Exception err) {
                            logException("GRID RADIO GROUP CHANGE", err);
                        }

                    }

                });

                // This watcher copies the comment text into the selected option on every change;
                // with a data list it runs alongside the checking watcher.
                questionCommentEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        try {
                            question.getAnswerOption(question.getAnswer()).setAnswerComment(s.toString());
                        } catch (Exception err) {
                            logException("GRID COMMENTS CHANGE", err);
                        }

                    }

                });

                // This focus listener is replaced when an option with a data list is picked, and
                // removed when a comment option without one is picked.
                questionCommentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if (hasFocus) {
                            hideProcedureFloatingActionButtons();
                        } else {
                            hideKeyboard(v);
                            showProcedureFloatingActionButtons();
                        }

                    }

                });

            } else {

                // Multi-select rows get one checkbox per answer option.
                row = (LinearLayout) inflater.inflate(R.layout.grid_procedure_multiselect_row, null);
                LinearLayout checkboxContainer = (LinearLayout) row.findViewById(R.id.checkbox_container);
                TextView questionTextView = (TextView) row.findViewById(R.id.question_text);
                questionTextView.setText(question.getQuestion());

                for (final ProcedureQuestion.AnswerOption currentOption : question.getAnswerOptions()) {

                    CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.grid_procedure_multiselect_checkbox, null);
                    checkBox.setTag(question);
                    // Checkbox states come from each option's selected flag, but only when the
                    // question has an answer at all.
                    if (question.getAnswer() != null) {
                        checkBox.setChecked(currentOption.getIsSelected());
                    }

                    List<CheckBox> allCheckboxesWithSameLabel = m_gridCheckBoxes.get(currentOption.getAnswer());

                    if (allCheckboxesWithSameLabel == null) {
                        allCheckboxesWithSameLabel = new ArrayList<>();
                        m_gridCheckBoxes.put(currentOption.getAnswer(), allCheckboxesWithSameLabel);
                    }

                    allCheckboxesWithSameLabel.add(checkBox);

                    checkboxContainer.addView(checkBox,
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            try {

                                requestFocus(buttonView);

                                if (isChecked) {

                                    // A tick adds this option's value to the answer and marks it
                                    // selected; an untick removes both.
                                    question.addAnswerValue(currentOption.getAnswer());
                                    currentOption.setIsSelected(true);

                                } else {

                                    question.removeAnswerValue(currentOption.getAnswer());
                                    currentOption.setIsSelected(false);

                                }

                                if (currentOption.getHasCommentLogic()) {

                                    View commentContainer = m_answerOptionCommentsContainer.get(currentOption.getAnswerCommentId());

                                    if (isChecked) {

                                        commentContainer.setVisibility(View.VISIBLE);
                                        currentOption.setAnswerComment("");

                                    } else {

                                        commentContainer.setVisibility(View.GONE);
                                        currentOption.setAnswerComment(null);

                                    }

                                    m_answerOptionCommentsEditText.get(currentOption.getAnswerCommentId()).setText("");

                                }

                                runProcedureLogic(question, currentOption);
                                // Only this option's column total needs counting again.
                                updateGridTotals(currentOption.getAnswer());

                            } catch (Exception err) {
                                logException("MULTI-SELECT CHECKBOX CHANGE", err);
                            }

                        }

                    });

                }

            }

            m_procedureQuestionsContainer.addView(row);

            // A not-done question shows its notice in place of the row's answers.
            if (question.getIsNotDone()) {
                layoutNotDoneAnswer(question, row);
            }

        }

        // Totals row with one label per column of the first question, each counted at once from
        // the widgets' current states.
        LinearLayout totalsRow = (LinearLayout) inflater.inflate(R.layout.grid_procedure_totals_row, null);
        LinearLayout totalsContainer = (LinearLayout) totalsRow.findViewById(R.id.grid_totals_container);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        for (ProcedureQuestion.AnswerOption option : m_currentProcedure.getCurrentRecordQuestions().get(0).getAnswerOptions()) {

            TextView totalText = (TextView) inflater.inflate(R.layout.grid_procedure_totals_text, null);
            m_gridTotals.put(option.getAnswer(), totalText);
            updateGridTotals(option.getAnswer());
            totalsContainer.addView(totalText, layoutParams);

        }

        m_procedureQuestionsContainer.addView(totalsRow);

        if (saveAndContinueButtonPanel != null) { m_procedureQuestionsContainer.addView(saveAndContinueButtonPanel); }

        // Set last, so the scroll listener only moves the floating header once the grid is
        // complete.
        m_isCurrentProcedureGrid = true;

    }

    /**
     * Counts every column of the current grid again; does nothing without a procedure or without
     * questions.
     */
    private void updateGridTotals() {

        if (m_currentProcedure == null) { return; }
        if (Util.isEmptyOrNull(m_currentProcedure.getCurrentRecordQuestions())) { return; }

        for (ProcedureQuestion.AnswerOption option : m_currentProcedure.getCurrentRecordQuestions().get(0).getAnswerOptions()) {
            updateGridTotals(option.getAnswer());
        }

    }

    /**
     * Counts the checked radios and checkboxes under one answer label and writes the number, blank
     * for zero; three checked "Yes" widgets, for example, show "3".
     */
    private void updateGridTotals(String answer) {

        List<RadioButton> radios = m_gridRadioButtons.get(answer);
        int total = 0;

        if (radios != null) {

            for (RadioButton radio : radios) {
                if (radio.isChecked()) { total++; }
            }

        }

        List<CheckBox> checkboxes = m_gridCheckBoxes.get(answer);

        if (checkboxes != null) {

            for (CheckBox checkbox : checkboxes) {
                if (checkbox.isChecked()) { total++; }
            }

        }

        TextView totalTextView = m_gridTotals.get(answer);

        if (total == 0) {
            totalTextView.setText("");
        } else {
            totalTextView.setText(total + "");
        }

    }

    /**
     * Input filter limiting the digits after the first '.' or ','. Per the InputFilter contract,
     * returning null keeps the edit as typed and "" rejects it. With decimalDigits 2, "3.1" still
     * accepts a digit, since dlen - dotPos is 2, while "3.14" gives 3 and refuses more; a second
     * separator is refused and edits left of the separator always pass.
     */
    public class DecimalDigitsInputFilter implements InputFilter {
        private final int decimalDigits;

        public DecimalDigitsInputFilter(final int decimalDigits) {
            this.decimalDigits = decimalDigits;
        }

        public CharSequence filter(final CharSequence source, int start, int end, final Spanned dest,
                                   final int dstart, final int dend) {

            final int dlen = dest.length();

            //Get the index of decimal separator (If any)
            int dotPos = -1;
            for (int i = 0; i < dlen; i++) {
                char c = dest.charAt(i);
                if (c == '.' || c == ',') {
                    dotPos = i;
                    break;
                }
            }

            //If a decimal separator is found
            if (dotPos >= 0) {
                //If source (text being entered) equals decimal separator (.) or (,)
                if (source.equals(".") || source.equals(",")) {
                    return ""; //don't put it in this case
                }

                // If the end of the replaced range is on the left of the decimal point, the left number is being modified
                if (dend <= dotPos) {
                    return null;
                }

                //If there are more than X decimal places
                if (dlen - dotPos > decimalDigits)
                    return "";
            }
            return null;
        }
    }
    // END DecimalDigitsInputFilter Class


    private void layoutNormalProcedure(LinearLayout container, final LayoutInflater inflater, View saveAndContinueButtonPanel) {
        // Builds one view per question of the current record into the given container, choosing
        // the widget by question type: radio group, checkboxes, free text (date, date-time, number
        // or data-list forms) or calculation. Each widget writes its value back into the question
        // model as it changes and runs the procedure logic. Multi-record edit forms call this once
        // per record, with the record index already set.
        List<ProcedureQuestion> questions = m_currentProcedure.getCurrentRecordQuestions();

        for (final ProcedureQuestion currentQuestion : questions) {
            LinearLayout procedureQuestion = (LinearLayout)inflater.inflate(R.layout.question, null);

            // Registered so ProcedureLogic's disable rules can hide or show the whole question.
            m_questionContainers.put(currentQuestion.getInputFieldName(), procedureQuestion);

            TextView questionText =  (TextView) procedureQuestion.findViewById(R.id.question_text);
            questionText.setText(currentQuestion.getQuestion());
            TextView questionClarification =  (TextView) procedureQuestion.findViewById(R.id.question_clarification_icon);
            // The clarification icon appears only when the question has a hint, and opens it in a
            // dialog.
            if(!Util.isBlankOrNull(currentQuestion.getHint())) {
                questionClarification.setVisibility(View.VISIBLE);

                questionClarification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VisitActivity thisActivity = null;
                        try {
                            thisActivity = VisitActivity.this;
                            thisActivity.showQuestionClarification(currentQuestion.getHint());
                        } catch(Exception e) {
                            thisActivity.logException("SHOW CLARIFICATION BUTTON CLICKED", e);
                        }

                    }
                });

            }
            else {
                questionClarification.setVisibility(View.GONE);
            }


            // The question is added before its answers are built, so questions keep their order.
            container.addView(procedureQuestion);
            LinearLayout questionAnswerContainer = (LinearLayout) procedureQuestion.findViewById(R.id.answers);

            // A question with no type shows only its text.
            if (currentQuestion.getType() != null) {
                switch (currentQuestion.getType()) {
                    // single select radio buttons
                    case 1: {
                        LinearLayout radioGroupLayout = (LinearLayout) inflater.inflate(R.layout.question_answer_radio_group, null);
                        final RadioGroup radioGroup = (RadioGroup) radioGroupLayout.findViewById(R.id.radio_group);
                        List<AnswerOption> answers = currentQuestion.getAnswerOptions();
                        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);

                        for (AnswerOption answerOption : answers) {

                            RadioButton answerOptionButton = (RadioButton) inflater.inflate(R.layout.question_answer_radio_button, null);
                            answerOptionButton.setText(answerOption.getAnswer());
                            // Ids start at 1 and count the views already in the group, as in grid
                            // rows.
                            answerOptionButton.setId(radioGroup.getChildCount() + 1);

                            // The stored answer is matched to an option ignoring letter case.
                            if (currentQuestion.getAnswer() != null && currentQuestion.getAnswer().equalsIgnoreCase(answerOption.getAnswer())) {
                                answerOptionButton.setSelected(true);
                                answerOptionButton.setChecked(true);
                            }

                            radioGroup.addView(answerOptionButton, lp);

                            // An option with comment logic gets its comment box placed right after
                            // its radio inside the group.
                            if (answerOption.getHasCommentLogic()) {
                                View answerOptionComment;

                                if(answerOption.getDataListKey() != null) {
                                    answerOptionComment = inflater.inflate(R.layout.question_answer_radio_comment_autocomplete, null);
                                    final MultiAutoCompleteTextView answerOptionCommentText = (MultiAutoCompleteTextView) answerOptionComment.findViewById(R.id.comment);

                                    try {
                                        DataList.findCachedDataList(this.getApplicationContext(), answerOption.getDataListKey());
                                        ArrayList dataListEntry = new ArrayList<>();

                                        LimitArrayAdapter adapter = new LimitArrayAdapter<>(this,
                                                android.R.layout.simple_dropdown_item_1line, dataListEntry, answerOption.getDataListKey());

                                        answerOptionCommentText.setThreshold(1);
                                        answerOptionCommentText.setAdapter(adapter);
                                        answerOptionCommentText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

                                        final AnswerOption answerOptionCopy = answerOption;

                                        answerOptionCommentText.addTextChangedListener(new TextWatcher() {
                                            private String changeText = "";

                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                changeText = s.toString();
                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                                            }

                                            public void afterTextChanged(Editable s) {
                                                String text = s.toString();

                                                // Strict matching applies only when the option is
                                                // restricted to its data list. The last argument
                                                // is false while typing and true in the focus-loss
                                                // pass.
                                                String validText = validateValueAgainstDataList(
                                                        answerOptionCopy.getDataListKey(), Boolean.TRUE.equals(answerOptionCopy.getRestrictedToDataList()), text, false);

                                                // When checking changed the text it is replaced,
                                                // with the old trailing ", " restored; the option's
                                                // comment is set to the checked text either way.
                                                if (!validText.equals(text)) {
                                                    if (changeText.endsWith(", ")) {
                                                        validText += ", ";
                                                    }

                                                    s.clear();           //clear everything
                                                    s.append(validText); //add all valid and some invalid
                                                }

                                                answerOptionCopy.setAnswerComment(validText);
                                            }
                                        });
                                    }catch(Exception e) {
                                        e.printStackTrace();
                                        logException("FAILED TO LOAD DATA LIST", e);
                                    }
                                }
                                else {
                                    answerOptionComment = inflater.inflate(R.layout.question_answer_radio_comment, null);
                                }

                                // Added inside the RadioGroup after its radio, so the box appears
                                // under its option.
                                radioGroup.addView(answerOptionComment, lp);

                                final EditText answerOptionCommentText = (EditText) answerOptionComment.findViewById(R.id.comment);

                                // Registered by comment id so the group listener can show or clear
                                // it.
                                m_answerOptionCommentsContainer.put(answerOption.getAnswerCommentId(), answerOptionComment);
                                m_answerOptionCommentsEditText.put(answerOption.getAnswerCommentId(), answerOptionCommentText);

                                // A stored comment, even an empty one, shows the box again when
                                // the question is laid out.
                                if (answerOption.getAnswerComment() != null) {
                                    answerOptionCommentText.setText(answerOption.getAnswerComment());
                                    answerOptionComment.setVisibility(View.VISIBLE);
                                }

                                // set text event -> copy answer
                                final AnswerOption answerOptionCopy = answerOption;
                                // Copies every edit into the option's comment; for data-list
                                // comments it runs after the checking watcher, which was added
                                // first.
                                answerOptionCommentText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                    {}

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    }

                                    public void afterTextChanged(Editable s) {
                                        answerOptionCopy.setAnswerComment(s.toString());
                                    }
                                });

                                answerOptionCommentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View questionAnswer, boolean hasFocus) {
                                        if(!hasFocus) {
                                            hideKeyboard(questionAnswer);

                                            // On focus loss a data-list comment is checked in its
                                            // final form, so in strict mode entries with no exact
                                            // match are dropped.
                                            if (answerOptionCopy.getDataListKey() != null) {
                                                String validText = validateValueAgainstDataList(
                                                        answerOptionCopy.getDataListKey(), answerOptionCopy.getRestrictedToDataList(), answerOptionCommentText.getText().toString(), true);

                                                answerOptionCommentText.setText(validText);
                                                answerOptionCopy.setAnswerComment(validText);
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        final VisitActivity thisActivity = VisitActivity.this;

                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radiogroup, int checkedId) {
                                try {
                                    // A cleared group reports no checked id, so the lookup gives
                                    // null and the listener returns.
                                    RadioButton checkedButton = (RadioButton) radiogroup.findViewById(checkedId);

                                    requestFocus(checkedButton);

                                    if(checkedButton == null) {
                                        return;
                                    }

                                    String answerValue = checkedButton.getText().toString();

                                    AnswerOption answerOption = currentQuestion.getAnswerOption(answerValue);

                                    // A checked radio stores its text as the answer;
                                    // calculateSelectedAnswerOptions then derives the selected
                                    // options from it.
                                    if (checkedButton.isChecked()) {
                                        currentQuestion.setAnswer(answerValue);
                                    } else {
                                        currentQuestion.setAnswer(null);
                                    }

                                    currentQuestion.calculateSelectedAnswerOptions();

                                    // Only the picked option's comment box is shown, starting
                                    // empty; every other comment option gets a null comment, an
                                    // empty field and a hidden box.
                                    if (currentQuestion.getHasCommentLogic()) {
                                        // set visibility of question answer comment
                                        List<AnswerOption> answerOptionSetWithComments = currentQuestion.getAnswerOptionsWithCommentLogic();

                                        for (AnswerOption answerOptionWithComment : answerOptionSetWithComments) {
                                            View answerOptionCommentContainer = m_answerOptionCommentsContainer.get(answerOptionWithComment.getAnswerCommentId());
                                            EditText answerOptionCommentEditText = m_answerOptionCommentsEditText.get(answerOptionWithComment.getAnswerCommentId());

                                            if (answerOptionCommentEditText == null) {
                                                System.out.println("ERROR: Comments Edit Text is missing for radio -> " + answerOptionWithComment.getAnswerCommentId());
                                            }

                                            if (answerOptionWithComment.equals(answerOption)) {
                                                answerOptionCommentContainer.setVisibility(View.VISIBLE);
                                                answerOptionWithComment.setAnswerComment("");
                                            } else {
                                                answerOptionWithComment.setAnswerComment(null);

                                                if (answerOptionCommentContainer.getVisibility() == View.VISIBLE) {
                                                    answerOptionCommentContainer.setVisibility(View.GONE);
                                                }

                                                answerOptionCommentEditText.setText("");
                                            }
                                        }
                                    }

                                    // run procedure logic on each selection
                                    runProcedureLogic(currentQuestion, answerOption);
                                }
                                catch(Exception e) {
                                    thisActivity.logException("SINGLE SELECT RADIO GROUP CHANGED", e);
                                    return;
                                }
                            }
                        });

                        questionAnswerContainer.addView(radioGroupLayout);

                        break;
                    }
                    // multi select checkboxes
                    case 2: {
                        // Multi-select questions get a checkbox per option, each followed by its
                        // comment box.
                        LinearLayout questionCheckboxContainer = (LinearLayout) inflater.inflate(R.layout.question_answer_checkbox_container, null);

                        for (final AnswerOption currentOption : currentQuestion.getAnswerOptions()) {
                            CheckBox answerCheckbox = (CheckBox) inflater.inflate(R.layout.question_answer_checkbox, null);

                            answerCheckbox.setText(currentOption.getAnswer());

                            if (currentQuestion.getAnswer() != null) {
                                answerCheckbox.setChecked(currentOption.getIsSelected());
                            }

                            questionCheckboxContainer.addView(answerCheckbox);

                            // Every option gets a comment box, with or without comment logic; it
                            // is shown only for selected options that have comment logic.
                            View answerOptionContainer;


                            // Comments Logic Option Code Here
                            if (currentOption.getDataListKey() != null) {
                                answerOptionContainer = inflater.inflate(R.layout.question_answer_checkbox_comment_autocomplete, null);

                                final MultiAutoCompleteTextView answerOptionCommentText = (MultiAutoCompleteTextView) answerOptionContainer.findViewById(R.id.comment);

                                try {
                                    DataList.findCachedDataList(this.getApplicationContext(), currentOption.getDataListKey());
                                    ArrayList dataListEntries = new ArrayList<>();

                                    LimitArrayAdapter adapter = new LimitArrayAdapter<>(this,
                                            android.R.layout.simple_dropdown_item_1line, dataListEntries, currentOption.getDataListKey());

                                    answerOptionCommentText.setThreshold(1);
                                    answerOptionCommentText.setAdapter(adapter);
                                    answerOptionCommentText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());       // set tokenizer to breaking on comma, ', '

                                    // validate the comma separated entries against the data list
                                    answerOptionCommentText.addTextChangedListener(new TextWatcher() {
                                        private String changeText = "";

                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                            changeText = s.toString();
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                                        }

                                        public void afterTextChanged(Editable s) {
                                            String text = s.toString();

                                            String validText = validateValueAgainstDataList(
                                                    currentOption.getDataListKey(), Boolean.TRUE.equals(currentOption.getRestrictedToDataList()), text, false);

                                            if (!validText.equals(text)) {
                                                if (changeText.endsWith(", ")) {
                                                    validText += ", ";       // add back in our special case
                                                }

                                                s.clear();           //clear everything
                                                s.append(validText); //add all valid and some invalid
                                            }

                                            currentOption.setAnswerComment(validText);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    logException("FAILED TO LOAD DATA LIST", e);
                                }
                            } else {
                                answerOptionContainer = inflater.inflate(R.layout.question_answer_checkbox_comment, null);
                            }

                            questionCheckboxContainer.addView(answerOptionContainer, new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                            final EditText answerOptionCommentText = (EditText) answerOptionContainer.findViewById(R.id.comment);

                            m_answerOptionCommentsContainer.put(currentOption.getAnswerCommentId(), answerOptionContainer);
                            m_answerOptionCommentsEditText.put(currentOption.getAnswerCommentId(), answerOptionCommentText);

                            // When laid out again, a selected option with comment logic shows its
                            // stored comment.
                            if (currentOption.getHasCommentLogic() && currentOption.getIsSelected()) {
                                answerOptionContainer.setVisibility(View.VISIBLE);
                                answerOptionCommentText.setText(currentOption.getAnswerComment());
                            }

                            // assign handlers to automatically save data on the change
                            answerOptionCommentText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                {}

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                {}

                                public void afterTextChanged(Editable s) {
                                    currentOption.setAnswerComment(s.toString());
                                }
                            });

                            answerOptionCommentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View questionAnswer, boolean hasFocus) {
                                    if(hasFocus) {
                                        return;
                                    }

                                    hideKeyboard(questionAnswer);

                                    if (currentOption.getDataListKey() != null) {
                                        String validText = validateValueAgainstDataList(
                                                currentOption.getDataListKey(), currentOption.getRestrictedToDataList(), answerOptionCommentText.getText().toString(), true);

                                        answerOptionCommentText.setText(validText);
                                        currentOption.setAnswerComment(validText);
                                    }
                                }
                            });

                            final VisitActivity thisActivity = VisitActivity.this;

                            answerCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
                                    try {
                                        requestFocus(checkboxView);

                                        if (isChecked) {
                                            currentQuestion.addAnswerValue(currentOption.getAnswer());
                                            currentOption.setIsSelected(true);
                                        } else {
                                            currentQuestion.removeAnswerValue(currentOption.getAnswer());
                                            currentOption.setIsSelected(false);
                                        }

                                        // Ticking opens an empty comment box; unticking hides it
                                        // and sets the comment to null; the field is cleared
                                        // either way.
                                        if (currentOption.getHasCommentLogic()) {
                                            View answerOptionCommentsContainer = m_answerOptionCommentsContainer.get(currentOption.getAnswerCommentId());

                                            if (isChecked) {
                                                answerOptionCommentsContainer.setVisibility(View.VISIBLE);
                                                currentOption.setAnswerComment("");
                                            } else {
                                                answerOptionCommentsContainer.setVisibility(View.GONE);
                                                currentOption.setAnswerComment(null);
                                            }

                                            m_answerOptionCommentsEditText.get(currentOption.getAnswerCommentId()).setText("");
                                        }

                                        runProcedureLogic(currentQuestion, currentOption);
                                    } catch(Exception e) {
                                        thisActivity.logException("MULTI-SELECT CHECKBOX CHANGE", e);
                                    }
                                }
                            });
                        }

                        questionAnswerContainer.addView(questionCheckboxContainer);
                        break;
                    }
                    // free form entry
                    case 3: {
                        LinearLayout questionFreeText = null;

                        // Date formats use the clinical date view, a question with a data list the
                        // autocomplete view, and anything else plain text.
                        if (currentQuestion.getIsFormatTypeDateOrDateAllowOngoing() || currentQuestion.getIsFormatTypeDatetime()) {
                            questionFreeText = (LinearLayout) inflater.inflate(R.layout.question_answer_clinical_date, null);
                        } else if(currentQuestion.getDataListKey() != null){
                            questionFreeText = (LinearLayout) inflater.inflate(R.layout.question_answer_free_text_autocomplete, null);

                            final MultiAutoCompleteTextView questionFreeTextAnswer = (MultiAutoCompleteTextView) questionFreeText.findViewById(R.id.text);

                            try {
                                DataList.findCachedDataList(this.getApplicationContext(), currentQuestion.getDataListKey());
                                ArrayList dataListEntry = new ArrayList<>();

                                Long dataListKey = currentQuestion.getDataListKey();
                                LimitArrayAdapter adapter = new LimitArrayAdapter<>(this,
                                        android.R.layout.simple_dropdown_item_1line, dataListEntry, dataListKey);

                                questionFreeTextAnswer.setThreshold(1);
                                questionFreeTextAnswer.setAdapter(adapter);
                                questionFreeTextAnswer.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

                                questionFreeTextAnswer.addTextChangedListener(new TextWatcher() {
                                    private String changeText = "";

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        changeText = s.toString();
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    public void afterTextChanged(Editable s) {
                                        String text = s.toString();

                                        // For questions the restriction is an integer compared
                                        // with 1, unlike answer options, whose flag is a Boolean.
                                        String validText = validateValueAgainstDataList(currentQuestion.getDataListKey(),
                                                Util.S_INTEGER_ONE.equals(currentQuestion.getRestrictedToDataList()), text, false);

                                        if (!validText.equals(text)) {
                                            if (changeText.endsWith(", ")) {
                                                validText += ", ";
                                            }

                                            s.clear();           //clear everything
                                            s.append(validText); //add all valid and some invalid
                                        }

                                        // The checked text becomes the question's answer on every
                                        // edit.
                                        currentQuestion.setAnswer(validText);
                                    }
                                });
                            }catch(Exception e) {
                                e.printStackTrace();
                                logException("FAILED TO LOAD DATA LIST", e);
                            }
                        }
                        else {
                            questionFreeText = (LinearLayout) inflater.inflate(R.layout.question_answer_free_text, null);
                        }

                        final EditText questionFreeTextAnswer = (EditText) questionFreeText.findViewById(R.id.text);

                        // A not-done question leaves the field empty.
                        if (!currentQuestion.getIsNotDone()) {
                            questionFreeTextAnswer.setText(currentQuestion.getAnswer());
                        }

                        // Format-specific setup; formats not listed keep the layout's defaults.
                        switch (currentQuestion.getFormatType()) {
                            // date / date allowing ongoing
                            case 10:
                            case 11:
                            {
                                TextView dateButton = (TextView) questionFreeText.findViewById(R.id.date_button);
                                dateButton.setVisibility(View.VISIBLE);

                                // Create an OnDateSetListener
                                final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                          int dayOfMonth) {
                                        // The picked date is written as a two-digit day, an
                                        // upper-case three-letter month and a four-digit year;
                                        // Locale.US keeps the month names in English whatever the
                                        // device language.
                                        Calendar c = Calendar.getInstance();
                                        c.set(Calendar.YEAR, year);
                                        c.set(Calendar.MONTH, monthOfYear);
                                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

                                        questionFreeTextAnswer.setText(sdf.format(c.getTime()).toUpperCase());
                                        currentQuestion.setAnswer(String.valueOf(questionFreeTextAnswer.getText()));

                                        runProcedureLogic(currentQuestion);
                                        hideKeyboardClinicalDate(questionFreeTextAnswer);
                                    }
                                };

                                // launch date selector
                                dateButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        hideKeyboard(v);
                                        Calendar c = Calendar.getInstance();
                                        // The picker opens on today's date, not on the stored
                                        // answer.
                                        new DatePickerDialog(VisitActivity.this, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                                                .get(Calendar.DAY_OF_MONTH)).show();
                                    }
                                });

                                // Tag read by the clinical keyboard listener to learn the
                                // question's format rules.
                                questionFreeTextAnswer.setTag(R.string.tag_question, currentQuestion);
                                questionFreeTextAnswer.setRawInputType(InputType.TYPE_CLASS_TEXT);
                                questionFreeTextAnswer.setTextIsSelectable(true);

                                break;
                            }
                            // date and time
                            case 12:
                            {
                                TextView datetimeButton = (TextView) questionFreeText.findViewById(R.id.datetime_button);
                                datetimeButton.setVisibility(View.VISIBLE);

                                // prepare the alert box
                                {
                                    LayoutInflater inflaterDateTime = LayoutInflater.from(this);
                                    // The date-time dialog is built once per question and reused
                                    // each time its button is pressed.
                                    final View dateTimeDialogView = inflaterDateTime.inflate(R.layout.datetime_dialog, null);

                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                                    final AlertDialog dateTimeDialog = alertDialogBuilder.create();

                                    // Save button
                                    dateTimeDialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                DatePicker datePicker = (DatePicker) dateTimeDialogView.findViewById(R.id.date_picker);
                                                TimePicker timePicker = (TimePicker) dateTimeDialogView.findViewById(R.id.time_picker);

                                                // Date and 24-hour time are combined and written as
                                                // "dd-MMM-yyyy HH:mm" in upper case.
                                                Calendar c = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());

                                                SimpleDateFormat sdfdt = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US);

                                                questionFreeTextAnswer.setText(sdfdt.format(c.getTime()).toUpperCase());
                                                currentQuestion.setAnswer(String.valueOf(questionFreeTextAnswer.getText()));

                                                runProcedureLogic(currentQuestion);
                                                hideKeyboardClinicalDate(questionFreeTextAnswer);

                                                dateTimeDialog.dismiss();
                                            } catch (Exception e) {
                                                VisitActivity.this.logException("DATETIME DIALOG CLICKED", e);
                                            }
                                        }
                                    });

                                    // launch date selector for day/month/year
                                    datetimeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            hideKeyboard(v);

                                            Calendar cal = Calendar.getInstance();

                                            DatePicker datePicker = (DatePicker) dateTimeDialogView.findViewById(R.id.date_picker);
                                            // The dialog is set to the current date and time every
                                            // time it opens.
                                            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                                            TimePicker timePicker = (TimePicker) dateTimeDialogView.findViewById(R.id.time_picker);
                                            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                                            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

                                            dateTimeDialog.show();
                                        }
                                    });

                                    dateTimeDialog.setView(dateTimeDialogView);
                                }

                                questionFreeTextAnswer.setTag(R.string.tag_question, currentQuestion);

                                // disable the EditText view and allow for setting of custom keyboard
                                questionFreeTextAnswer.setRawInputType(InputType.TYPE_CLASS_TEXT);
                                questionFreeTextAnswer.setTextIsSelectable(true);

                                questionFreeTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        try {
                                            if (hasFocus) {
                                                showKeyboardClinicalDate(questionFreeTextAnswer);
                                            } else {
                                                if (!ProcedureQuestion.isValidClinicalDatetime(questionFreeTextAnswer.getText().toString())) {
                                                    questionFreeTextAnswer.setText("");
                                                }

                                                hideKeyboardClinicalDate(questionFreeTextAnswer);
                                            }
                                        } catch (Exception e){
                                            VisitActivity.this.logException("DATETIME FOCUS CHANGE", e);
                                        }
                                    }
                                });

                                // A tap also opens the clinical keyboard, which covers tapping a
                                // field that already has focus.
                                questionFreeTextAnswer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            showKeyboardClinicalDate(questionFreeTextAnswer);
                                        } catch (Exception e) {
                                            VisitActivity.this.logException("DATETIME TEXT CLICKED - SHOW CUSTOM KEYBOARD", e);
                                        }
                                    }
                                });

                                break;
                            }
                            // whole number
                            case 20:
                            {
                                // Whole numbers: digits only, with no sign or decimal point, and a
                                // filter with 0 decimals.
                                questionFreeTextAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
                                questionFreeTextAnswer.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(0)});
                                questionFreeTextAnswer.setKeyListener(DigitsKeyListener.getInstance(false, false));
                                break;
                            }
                            // number allowing decimals
                            case 21:
                            {
                                // Decimals: the key listener accepts digits and a decimal point
                                // but no sign.
                                questionFreeTextAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
                                questionFreeTextAnswer.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                questionFreeTextAnswer.setKeyListener(DigitsKeyListener.getInstance(false, true));
                                break;
                            }
                        }

                        if(currentQuestion.getIsFormatTypeNumber() || currentQuestion.getIsFormatTypeNumberAllowDecimals()) {
                            questionFreeTextAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId,
                                                              KeyEvent event) {
                                    boolean handled = false;
                                    // Done clears focus, which runs the field's focus-loss handler
                                    // with its checks and rules; returning false lets the default
                                    // action run too.
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        questionFreeTextAnswer.clearFocus();
                                        handled = false;
                                    }
                                    return handled;
                                }
                            });
                        }

                        questionFreeTextAnswer.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                            {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count)
                            {}

                            // Every edit, including those made by the clinical keyboard, copies
                            // the text into the answer and clears a shown error.
                            public void afterTextChanged(Editable s) {
                                try {
                                    if(!Util.isBlankOrNull(questionFreeTextAnswer.getError())) {
                                        questionFreeTextAnswer.setError(null);
                                    }

                                    currentQuestion.setAnswer(questionFreeTextAnswer.getText().toString());
                                } catch(Exception e) {
                                    VisitActivity.this.logException("FREE ENTRY TEXT CHANGE", e);
                                }
                            }
                        });

                        questionFreeTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if(!hasFocus) {
                                    try {
                                        runProcedureLogic(currentQuestion);
                                    } catch(Exception e) {
                                        VisitActivity.this.logException("FREE ENTRY FOCUS CHANGE", e);
                                    }
                                }
                            }
                        });

                        // Gaining focus opens the clinical keyboard; losing it empties a value
                        // that isn't a complete date or date-time, closes the keyboard and runs
                        // the rules.
                        if (currentQuestion.getIsFormatTypeDateOrDateAllowOngoing() || currentQuestion.getIsFormatTypeDatetime()) {
                            questionFreeTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    try {
                                        if (hasFocus) {
                                            showKeyboardClinicalDate(questionFreeTextAnswer);
                                        } else {
                                            if(currentQuestion.getIsFormatTypeDatetime()) {
                                                if (!ProcedureQuestion.isValidClinicalDatetime(questionFreeTextAnswer.getText().toString())) {
                                                    questionFreeTextAnswer.setText("");
                                                }
                                            }
                                            else if(!ProcedureQuestion.isValidClinicalDate(questionFreeTextAnswer.getText().toString())) {
                                                questionFreeTextAnswer.setText("");
                                            }

                                            hideKeyboardClinicalDate(questionFreeTextAnswer);
                                            runProcedureLogic(currentQuestion);
                                        }
                                    } catch (Exception e){
                                        VisitActivity.this.logException("DATE/DATETIME QUESTION FOCUS CHANGE", e);
                                    }
                                }
                            });
                        }
                        else {
                            // Other free text: focus hides the clinical keyboard and floating
                            // buttons and asks for the soft keyboard; losing focus checks a
                            // data-list value in final form and stores it, hides the soft
                            // keyboard, shows the buttons and runs the rules.
                            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            questionFreeTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    try {

                                        if (hasFocus) {
                                            hideKeyboardClinicalDate();
                                            hideProcedureFloatingActionButtons();
                                            imm.showSoftInput(questionFreeTextAnswer, InputMethodManager.SHOW_IMPLICIT);
                                        } else {
                                            if (currentQuestion.getDataListKey() != null) {
                                                String text = questionFreeTextAnswer.getText().toString();

                                                String validText = validateValueAgainstDataList(
                                                        currentQuestion.getDataListKey(), Util.S_INTEGER_ONE.equals(currentQuestion.getRestrictedToDataList()), text, true);

                                                questionFreeTextAnswer.setText(validText);
                                                currentQuestion.setAnswer(questionFreeTextAnswer.getText().toString());
                                            }

                                            imm.hideSoftInputFromWindow(questionFreeTextAnswer.getWindowToken(), 0);
                                            showProcedureFloatingActionButtons();
                                            runProcedureLogic(currentQuestion);
                                        }
                                    } catch (Exception e) {
                                        VisitActivity.this.logException("DATE/DATE TIME FOCUS CHANGE - KEYBOARD HIDE/SHOW", e);
                                    }
                                }
                            });

                        }

                        questionAnswerContainer.addView(questionFreeText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        break;
                    }

                    // calculation
                    case 4: {
                        LinearLayout calculationField = (LinearLayout) inflater.inflate(R.layout.question_answer_calculation, null);
                        TextView calculation = (TextView) calculationField.findViewById(R.id.text);

                        // create field
                        if (!currentQuestion.getIsNotDone()) {
                            calculation.setText(currentQuestion.getAnswer());
                        }

                        // Registered by field name so ProcedureLogic can write computed values
                        // into it.
                        m_calculationTextViews.put(currentQuestion.getInputFieldName(), calculation);

                        calculation.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            // A value written into this view is stored as the answer and runs the
                            // rules again, so a computed value can raise alerts and feed further
                            // rules.
                            public void afterTextChanged(Editable s) {

                                try {
                                    currentQuestion.setAnswer(String.valueOf(calculation.getText()));
                                    runProcedureLogic(currentQuestion);
                                } catch(Exception e) {
                                    VisitActivity.this.logException("CALCUATION TEXT CHANGE", e);
                                }
                            }
                        });

                        questionAnswerContainer.addView(calculationField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                        break;
                    }
                }
            }

            // Disabled questions are still built and registered, only hidden.
            if (Util.S_INTEGER_ONE.equals(currentQuestion.getIsDisabled())) {
                procedureQuestion.setVisibility(View.GONE);
            }

            // A not-done question shows its notice in place of its answer widgets.
            if (currentQuestion.getIsNotDone()) {
                layoutNotDoneAnswer(currentQuestion, procedureQuestion);
            }
        }

        // attach the save and continue button panel
        if (saveAndContinueButtonPanel != null) {
            // The panel goes into m_procedureQuestionsContainer, not the container passed in, so
            // that field must be set before this call.
            m_procedureQuestionsContainer.addView(saveAndContinueButtonPanel);
        }
    }

    /**
     * Replaces a question's answer widgets with the not-done notice and its reason; undo brings
     * the widgets back and clears the not-done state in the model. The question view must contain
     * answer_not_done, answers and not_done_reason.
     */
    protected void layoutNotDoneAnswer(final ProcedureQuestion currentQuestion, LinearLayout questionContainer) {
        final LinearLayout answerNotDone = (LinearLayout) questionContainer.findViewById(R.id.answer_not_done);
        answerNotDone.setVisibility(View.VISIBLE);
        final LinearLayout answers = (LinearLayout) questionContainer.findViewById(R.id.answers);
        answers.setVisibility(View.GONE);

        // display the reason it was marked not done
        TextView notDoneReason = (TextView) questionContainer.findViewById(R.id.not_done_reason);
        notDoneReason.setText(currentQuestion.getAnswerComments());

        // handle the user deciding to undo the not done
        View undoNotDone = answerNotDone.findViewById(R.id.undo_not_done);
        undoNotDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerNotDone.setVisibility(View.GONE);
                answers.setVisibility(View.VISIBLE);

                currentQuestion.undoNotDone();
            }
        });
    }

    /**
     * Rebuilds the nav entries from the current visit, so statuses changed by a sync show and the
     * positions of the two special entries are worked out again.
     */
    public void updateProcedureNav() {
        m_proceduresListNavAdaptor.clear();
        m_proceduresListNavAdaptor.addAll(createProcedureList());
    }


    /**
     * Checks a comma-separated value against a cached data list and returns the text to keep.
     * Exact matches are kept in the list's own form, other entries are kept as typed when the list
     * isn't strict. In strict mode while typing (returnFinal false) each entry is cut back to its
     * longest prefix that still finds suggestions; in the final pass it is dropped. Blank values
     * and lists not in the cache come back unchanged.
     */
    protected String validateValueAgainstDataList(Long dataListId, boolean dataListStrict, String value, boolean returnFinal) {
        if (Util.isBlankOrNull(value)) return value;

        DataList dataList = DataList.findCachedDataList(getApplicationContext(), dataListId);

        if (dataList == null)
            return value;

        // "abc, de" splits into "abc" and " de", trimmed to "abc" and "de"; blank pieces, such as
        // the one after a trailing comma, are skipped.
        final String[] entries = value.split(",");
        List<String> matchingEntries = new ArrayList<String>();


        for (String entry : entries) {
            entry = entry.trim();

            if (Util.isBlankOrNull(entry)) {
                continue;
            }

            String exactMatch = dataList.findExactMatch(entry);

            if (exactMatch != null) {
                matchingEntries.add(exactMatch);
            } else {
                if (!dataListStrict) {
                    // allow value
                    matchingEntries.add(entry);
                } else if (!returnFinal) {
                    // keep the longest prefix of the entry that still finds suggestions in the data list,
                    // so mistyped characters are dropped while the user is typing

                    while (entry.length() > 0) {
                        // In strict mode "abx", with suggestions for "ab" but none for "abx",
                        // keeps "ab"; a single character with no suggestions is dropped.
                        List<String> suggestions = dataList.search(entry);
                        if (!suggestions.isEmpty()) {
                            matchingEntries.add(entry);
                            break;
                        }

                        if (entry.length() == 1) {
                            break;
                        }

                        entry = entry.substring(0, entry.length() - 1);
                    }
                }
            }
        }

        String joined = Util.join(", ", matchingEntries);

        // While typing, "abc, " with "abc" kept joins to "abc", then gains "," because the trimmed
        // value ends with a comma and " " because the value ends with a space, giving "abc, "
        // back.
        if (!returnFinal) {
            if (value.trim().endsWith(",")) {
                // keep the trailing comma so the user can enter the next value
                joined += ",";
            }
            if (value.endsWith(" ")) {
                // add a space at the end so the user knows they can enter the next value
                joined += " ";
            }
        }

        return joined;
    }

    /**
     * Starts selecting another nav entry through SelectProcedureTask; the entry already shown is
     * not loaded again.
     */
    protected void selectNextProcedure(int nextProcedure) {
        if (nextProcedure == m_currentProcedureIndex) {
            // procedure is already selected
            return;
        }

        new SelectProcedureTask(nextProcedure).execute();
    }

    /**
     * Hides the soft keyboard for the view's window and shows the floating buttons again, so a
     * caller wanting them hidden must hide them after this call.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        showProcedureFloatingActionButtons();
    }

    /**
     * Shows a new spinner dialog that outside taps can't close, replacing the held reference each
     * call.
     */
    protected void showProgressDialog() {
        m_progressDialog = new ProgressDialog(this);
        m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_progressDialog.setMessage(getString(R.string.loading_please_wait));
        m_progressDialog.setIndeterminate(true);
        m_progressDialog.setCanceledOnTouchOutside(false);
        if (m_progressDialog != null) {
            m_progressDialog.show();
        }
    }

    protected void hideProgressDialog() {
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
        }
    }

    /**
     * Dismisses a progress dialog still showing, so it doesn't outlive the activity's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(m_progressDialog != null){
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
    }

    /**
     * True when either the message alert or the confirm dialog is on screen;
     * validateProcedureAndRun uses it to ignore taps.
     */
    public boolean isAlertDialogShowing() {
        if (m_alertDialog != null) {
            if (m_alertDialog.isShowing()) {
                return true;
            }
        }

        if (m_alertConfirmDialog != null) {
            return m_alertConfirmDialog.isShowing();
        }

        return false;
    }

    private void showAlert(String message) {
        showAlertAndBackToTodaysVisits(message, false);
    }

    /**
     * Shows a message in the shared alert dialog; with backToTodaysVisits its OK button also opens
     * today's visits and closes this screen. Nothing is shown while finishing, and focus is
     * cleared first so a field's focus-loss handler runs before the alert.
     */
    private void showAlertAndBackToTodaysVisits(String message, final boolean backToTodaysVisits) {
        if (isFinishing()) {
            return;
        }

        clearFocus();

        if (m_alertDialog == null) {
            m_alertDialog = new Dialog(this);
            m_alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_alertDialog.setContentView(R.layout.alert_dialog);
        }

        TextView currentMessage = (TextView) m_alertDialog.findViewById(R.id.alertMessage);
        currentMessage.setText(message);

        Button okButton = (Button) m_alertDialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_alertDialog.dismiss();

                if (backToTodaysVisits) {
                    startTodaysVisitsActivity();
                }
            }
        });

        m_alertDialog.show();
    }

    /**
     * Shows the shared confirm dialog; Cancel only dismisses it, while OK runs the given listener
     * and doesn't close the dialog by itself, so each listener here calls hideAlertConfirm. A
     * confirm already showing is dismissed and its OK listener replaced.
     */
    private void showAlertConfirm(String message, android.view.View.OnClickListener onClickListener) {
        clearFocus();

        if (m_alertConfirmDialog != null) {
            m_alertConfirmDialog.dismiss();
        }

        if (m_alertConfirmDialog == null) {
            m_alertConfirmDialog = new Dialog(this);
            m_alertConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_alertConfirmDialog.setContentView(R.layout.alert_confirm_dialog);
        }

        TextView currentMessage = (TextView) m_alertConfirmDialog.findViewById(R.id.alertMessage);
        currentMessage.setText(message);

        Button cancelButton = (Button) m_alertConfirmDialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_alertConfirmDialog.dismiss();
            }
        });

        Button doneButton = (Button) m_alertConfirmDialog.findViewById(R.id.okButton);
        doneButton.setOnClickListener(onClickListener);

        m_alertConfirmDialog.show();
    }


    private void hideAlertConfirm() {
        if (m_alertConfirmDialog != null) {
            m_alertConfirmDialog.dismiss();
        }
    }

    /**
     * Shows a question's hint in a new dialog each time, closed by its OK button.
     */
    private void showQuestionClarification(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.question_clarification_dialog);

        TextView currentMessage = (TextView) dialog.findViewById(R.id.alertMessage);
        currentMessage.setText(message);

        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Runs the rules for a question without a chosen answer option.
     */
    protected void runProcedureLogic(ProcedureQuestion currentQuestion) {
        runProcedureLogic(currentQuestion, null);
    }

    /**
     * Runs the rules after an answer change: updates calculated fields, shows any alert messages
     * joined one per line, then applies disable rules to the registered question views. It does
     * nothing while a procedure is being laid out or for questions outside the current procedure,
     * and any failure is only printed.
     */
    protected void runProcedureLogic(ProcedureQuestion currentQuestion, ProcedureQuestion.AnswerOption answerOption) {
        try {
            if (m_isSwitchingProcedures) {
                return;
            }

            // the user switched to another question--hide clinical date calendar
            hideKeyboardClinicalDate();

            if (currentQuestion == null) {
                return;
            }

            // skip questions that are not part of the current procedure
            if (m_currentProcedure.findQuestionByStudyProcedureQuestionKey(currentQuestion.getStudyProcedureQuestionKey()) == null) {
                return;
            }

            m_currentProcedure.initializeQuestionsNeededForProcedureRules();

            m_procedureLogic.updateCalculationQuestions(m_currentProcedure, currentQuestion, m_calculationTextViews);
            List<String> alertMessages = m_procedureLogic.runAlertRules(m_currentProcedure, currentQuestion, answerOption);

            if (!Util.isEmptyOrNull(alertMessages)) {
                String message = Util.join("\n", alertMessages);

                showAlert(message);
            }

            m_procedureLogic.runDisableLogic(m_currentProcedure, currentQuestion, this.m_questionContainers);
        } catch (Exception exception) {
            // don't want to ruin the presentation, so just log the exception
            System.out.println("EXCEPTION ERROR IN PROCEDURE LOGIC: " + Util.getStackTrace(exception));
        }
    }



    /**
     * Clears focus from the current view before focusing the given one, so the old field's
     * focus-loss handler runs first; a null view only clears.
     */
    public void requestFocus(View view) {
        // explicitly clear focus from any existing view first
        View currentView = getCurrentFocus();
        if (currentView != null) {
            currentView.clearFocus();
        }

        if (view != null) {
            view.requestFocus();
        }
    }

    /**
     * Used before dialogs so the field being edited runs its focus-loss handler first.
     */
    public void clearFocus() {
        // explicitly clear focus from any existing view
        View currentView = getCurrentFocus();
        if (currentView != null) {
            currentView.clearFocus();
        }
    }

    /**
     * Called on every scroll while a grid is shown; it only sets visibility when it differs.
     */
    public void showGridProcedureFloatingHeader() {
        if (m_gridProcedureFloatingHeader != null) {
            if (m_gridProcedureFloatingHeader.getVisibility() != View.VISIBLE) {
                m_gridProcedureFloatingHeader.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideGridProcedureFloatingHeader() {
        if (m_gridProcedureFloatingHeader != null) {
            if (m_gridProcedureFloatingHeader.getVisibility() != View.GONE) {
                m_gridProcedureFloatingHeader.setVisibility(View.GONE);
            }
        }
    }

    public void showProcedureFloatingActionButtons() {
        if (m_procedureFloatingActionButtons != null) {
            m_procedureFloatingActionButtons.setVisibility(View.VISIBLE);
        }
    }

    public void hideProcedureFloatingActionButtons() {
        if (m_procedureFloatingActionButtons != null) {
            m_procedureFloatingActionButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the clinical keyboard for a date field: hides the soft keyboard, puts the cursor at
     * the end where keys insert, shows the keyboard and pins the scroll view above it.
     * hideKeyboard shows the floating buttons, so they are hidden again at the end.
     */
    public void showKeyboardClinicalDate(EditText dateEditText) {
        // hide the default keyboard so only the clinical date keyboard is shown
        hideKeyboard(dateEditText);

        dateEditText.setSelection(dateEditText.getText().length());

        m_keyboardClinicalDate.setVisibility(View.VISIBLE);
        m_keyboardClinicalDate.setEnabled(true);

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.addRule(RelativeLayout.ABOVE, m_keyboardClinicalDate.getId());
        m_procedureQuestionsScrollView.setLayoutParams(rl);

        m_procedureQuestionsScrollView.scrollTo(0, dateEditText.getBaseline());

        hideProcedureFloatingActionButtons();
    }

    /**
     * Hides the keyboard without touching focus or the scroll view's layout.
     */
    public void hideKeyboardClinicalDate() {
        m_keyboardClinicalDate.setVisibility(View.GONE);
        m_keyboardClinicalDate.setEnabled(false);
    }

    /**
     * Closes the keyboard for a field: clears its focus, which fires its focus-loss handler, hides
     * the keyboard, gives the scroll view full size again and shows the floating buttons.
     */
    public void hideKeyboardClinicalDate(EditText dateEditText) {
        if (dateEditText != null) {
            dateEditText.clearFocus();
        }

        m_keyboardClinicalDate.setVisibility(View.GONE);
        m_keyboardClinicalDate.setEnabled(false);

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        m_procedureQuestionsScrollView.setLayoutParams(rl);

        showProcedureFloatingActionButtons();
    }


    public boolean isKeyboardClinicalDateVisible() {
        return m_keyboardClinicalDate.getVisibility() == View.VISIBLE;
    }



    /**
     * Builds the nav entries: the visit's procedures in order, then Complete Visit and Progress
     * Notes, recording both positions. Four procedures, for example, put Complete Visit at 4 and
     * Progress Notes at 5, so positions 0 to 3 index the visit's procedure list.
     */
    public List<Procedure> createProcedureList() {
        List<Procedure> procedures = new ArrayList<Procedure>();

        procedures.addAll(m_currentVisit.getProcedures());

        int procedureIndex = procedures.size();

        // Complete Visit is placed as the second to last "procedure"
        Procedure completeVisitProcedure = new Procedure();
        completeVisitProcedure.setName(getString(R.string.complete_visit));
        completeVisitProcedure.setDisplayType(Procedure.S_DISPLAY_TYPE_COMPLETE_VISIT);

        m_procedureIndexCompleteVisit = procedureIndex;
        completeVisitProcedure.setProcedureIndex(procedureIndex);

        procedures.add(completeVisitProcedure);

        procedureIndex++;

        // Progress Notes is placed last in the nav list
        Procedure progressNotesProcedure = new Procedure();

        progressNotesProcedure.setName(getString(R.string.progress_notes));
        progressNotesProcedure.setDisplayType(Procedure.S_DISPLAY_TYPE_VISIT_PROGRESS_NOTES);

        m_procedureIndexProgressNotes = procedureIndex;
        progressNotesProcedure.setProcedureIndex(procedureIndex);

        procedures.add(progressNotesProcedure);

        return procedures;
    }

    /**
     * Tells the user the session timed out; OK logs out. Tasks call it on a security exception.
     */
    public void showLogin() {
        if (isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);

        TextView currentMessage = (TextView) dialog.findViewById(R.id.alertMessage);
        currentMessage.setText(R.string.login_timeout);

        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                logout();
            }
        });

        dialog.show();
    }

    /**
     * Clears the stored user and security token, opens the login screen and closes this one.
     */
    public void logout() {
        AppUtil.setUser(null);
        AppUtil.setSecurityToken(null);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Opens today's visits and closes this screen.
     */
    private void startTodaysVisitsActivity() {
        startActivity(new Intent(this, TodaysVisitsActivity.class));
        finish();
    }

    /**
     * Autocomplete adaptor that searches a cached data list itself and shows at most five
     * suggestions; the list passed in is only the starting content. The data list is looked up
     * once when built, and a failure leaves it null, so no suggestions appear.
     */
    public class LimitArrayAdapter <T> extends ArrayAdapter<String> {
        private final int LIMIT = 5;
        private DataList dataList;
        private List<String> suggestions = new ArrayList<String>();

        public LimitArrayAdapter(Context context, int textViewResourceId, List<String> objects, Long dataListId) {
            super(context, textViewResourceId, objects);

            try {
                this.dataList = DataList.findCachedDataList(getApplicationContext(), dataListId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            // e.g. 12 matching entries show as 5.
            return Math.min(LIMIT, super.getCount());
        }

        Filter nameFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                if (resultValue == null) {
                    return "";
                }

                return (String) resultValue;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The search runs on the filter's background thread and its results are a copy of
                // the data list's answer.
                FilterResults filterResults = new FilterResults();

                if (constraint != null && dataList != null) {
                    try {
                        suggestions = dataList.search(constraint.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return filterResults;
                    }

                    filterResults.values = new ArrayList<String>(suggestions);
                    filterResults.count = suggestions.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                @SuppressWarnings("unchecked")
                List<String> filteredList = (List<String>) filterResults.values;

                // Only non-empty results replace the adaptor's items.
                if (filterResults != null && filterResults.count > 0) {
                    clear();
                    addAll(filteredList);
                    //run a notification on the data set to inform the adapter the contents have been changed
                    notifyDataSetChanged();
                }
            }
        };

        @Override
        public Filter getFilter() {
            return nameFilter;
        }
    }

	/**
	 * Refreshes the local copies of the study's data lists from the server. A list is fetched only
	 * when it is missing locally, has no last-updated time or is older than the server's; its
	 * items are then made to match the server's and it is cached again. A security error shows the
	 * login prompt, other errors an alert.
	 */
	private class SyncDataListTask extends AsyncTask<Void, Void, Void>
	{
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;
		private Long	m_studyKey			= null;

		public SyncDataListTask(Long studyKey)
		{
			m_studyKey = studyKey;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				CrioWebServiceClient client = new CrioWebServiceClient();
				client.setSecurityToken(AppUtil.getSecurityToken());

				List<CrioDataList> dataLists = client.getDataListsByStudy(m_studyKey);

				// Nothing to refresh when the server returns no data lists for the study.
				if (Util.isBlankOrNull(dataLists))
					return null;

				// First check for which data lists we need cached data - we do not include data lists whose cached data was not updated before
				// it was changed on the server

				List<Long> dataListKeysWhoseDataWeHaveToCache = new ArrayList<Long>();

				for (CrioDataList dataList : dataLists)
				{
					DataList cachedDataList = DataList.findCachedDataList(getApplicationContext(), dataList.getDataListKey());

					// A local list updated earlier than the server's is fetched again; one with
					// the same time is skipped.
					if (cachedDataList == null || cachedDataList.getLastUpdated() == null
							|| cachedDataList.getLastUpdated().before(dataList.getLastUpdated()))
						dataListKeysWhoseDataWeHaveToCache.add(dataList.getDataListKey());
				}

				for (Long dataListKey : dataListKeysWhoseDataWeHaveToCache)
				{
					CrioDataList dataList = client.getDataListByKey(dataListKey);

					// Get the cached DataList from the database
					DataList cachedDataList = DataList.findCachedDataList(getApplicationContext(), dataList.getDataListKey());
					// If we couldn't find it create a new one and save it
					if (cachedDataList == null)
					{
						// A list missing locally is created and saved before its items are added.
						cachedDataList = new DataList(getApplicationContext());
						cachedDataList.setDataListKey(dataList.getDataListKey());
						cachedDataList.save();
					}

					// First we take the list of items we have locally and throw it in a hash table by ItemValue to make it easy
					// to see which ones are already in there.
					Map<String, DataListItem> cachedDataListItems = new HashMap<String, DataListItem>();
					// Items are indexed by value; after the next loop the map holds only values
					// the server no longer has, so local A, B, C against server B, C, D adds D and
					// deletes A.
					for (DataListItem dataListItem : cachedDataList.getDataListItems())
					{
						cachedDataListItems.put(dataListItem.getItemValue(), dataListItem);
					}

					// Add new items that we got from the server to locally cached Crio data list unless we already have it,
					// in which case remove if from cleanup list.
					DataListItem dataListItem = new DataListItem(getApplicationContext());
					for(String itemValue : dataList.getDataListItems()) {
						if (cachedDataListItems.containsKey(itemValue))
						{
							cachedDataListItems.remove(itemValue);
						} else {
							cachedDataList.addDataListItem(itemValue);
						}

					}

					// Finally, we have to delete left-over cached items that are no longer part of the server data list (if any are left).
					for (DataListItem existingDataListItemToDelete : cachedDataListItems.values())
					{
						existingDataListItemToDelete.delete();
					}

					// The server's timestamp is stored so the next refresh skips the list until it
					// changes; the cache is cleared, the values read again and the list put back
					// in the cache.
					cachedDataList.setLastUpdated(dataList.getLastUpdated());
					cachedDataList.save();
					cachedDataList.clearCache();
					cachedDataList.getValues();
					DataList.cacheDataList(cachedDataList);
				}
			}
			catch (IOException ex)
			{
				// Every task here maps failures the same way, in the same order: no connection and
				// server errors become fixed messages, a security error the login prompt, a
				// web-service error its own error text or else its message, and anything else its
				// message.
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				showAlert(m_errorMessage);
			}
		}
	}

	/**
	 * Completes the visit: adds the optional progress note, applies the optional subject status
	 * change, marks the visit completed and syncs the binder. Success shows the completion dialog;
	 * failure shows the error and restores the current procedure's status.
	 */
	private class CompleteVisitTask extends AsyncTask<Void, Void, Void>
	{
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;
		private String	m_progressNoteMessage	= null;
		private Integer	m_progressNoteStatus	= null;
		private Integer	m_newSubjectStatus	= null;
		private String	m_newSubjectStatusChangeReason	= null;

		public CompleteVisitTask(String progressNoteMessage, Integer progressNoteStatus, Integer newSubjectStatus, String newSubjectStatusChangeReason)
		{
			m_progressNoteMessage = progressNoteMessage;
			m_progressNoteStatus = progressNoteStatus;
			m_newSubjectStatus = newSubjectStatus;
			m_newSubjectStatusChangeReason = newSubjectStatusChangeReason;
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				CrioUser user = AppUtil.getUser();

				// A null note means none was required or the user skipped it.
				if (m_progressNoteMessage != null) {
					m_currentVisit.addProgressNote(user.getUserKey(), m_progressNoteStatus, m_progressNoteMessage);
				}

				if (m_newSubjectStatus != null) {
					m_subjectBinder.getSubject().changeStatus(user.getUserKey(), m_newSubjectStatus, m_newSubjectStatusChangeReason);
				}

				m_currentVisit.markCompleted(user.getUserKey(), null, null);

				CrioWebServiceClient client = new CrioWebServiceClient();
				client.setSecurityToken(AppUtil.getSecurityToken());
				client.syncSubjectBinder(m_subjectBinder);
			}
			catch (IOException ex)
			{
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
				ex.printStackTrace();;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			hideProgressDialog();
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				showAlert(m_errorMessage);
				m_currentProcedure.setStatus(m_currentProcedureLastStatus);
			}
			else
				showCompleteVisitSuccessfulDialog();
		}
	}

	/**
	 * Drops unsaved procedure changes by loading the binder, visit and current procedure from
	 * local storage again, then selects the tapped entry. On failure the error is shown and the
	 * screen stays on the current entry.
	 */
	private class AbandonProcedureChangesTask extends AsyncTask<Void, Void, Void>
	{
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;
		private int		positionNextProcedureToSelect;

		public AbandonProcedureChangesTask(int positionNextProcedureToSelect) {
			this.positionNextProcedureToSelect = positionNextProcedureToSelect;
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				initializeSubjectBinder();
			}
			catch (IOException ex)
			{
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			hideProgressDialog();
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				showAlert(m_errorMessage);
				m_currentProcedure.setStatus(m_currentProcedureLastStatus);
			} else {
				selectNextProcedure(positionNextProcedureToSelect);
			}
		}
	}

	/**
	 * Writes the current binder to local storage stamped with the current time, after a successful
	 * sync. It shows no progress dialog of its own but dismisses the current one when done.
	 */
	private class SaveSubjectBinderTask extends AsyncTask<Void, Void, Void>
	{
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				SubjectBinderRecord.updateSubjectBinderRecord(getApplicationContext(), m_subjectBinder, new Date());
			}
			catch (IOException ex)
			{
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			hideProgressDialog();
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				showAlert(m_errorMessage);
				m_currentProcedure.setStatus(m_currentProcedureLastStatus);
			}

		}
	}

	/**
	 * Marks the visit paused and syncs, keeping the binder the server returns; success leaves the
	 * screen with the plain back behaviour, failure shows the error and then returns to today's
	 * visits.
	 */
	private class PauseVisitTask extends AsyncTask<Void, Void, Void> {
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;

		private VisitActivity thisActivity;

		public PauseVisitTask(VisitActivity thisActivity) {
			this.thisActivity = thisActivity;
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				CrioUser user = AppUtil.getUser();

				m_currentVisit.pauseVisit(user.getUserKey());

				CrioWebServiceClient client = new CrioWebServiceClient();
				client.setSecurityToken(AppUtil.getSecurityToken());

				long begin = System.currentTimeMillis();
				m_subjectBinder = client.syncSubjectBinder(m_subjectBinder);
				long ms = System.currentTimeMillis() - begin;
				System.out.println("WEBSERVICE TIME: SyncSubjectBinder -> " + ms + "ms");
			}
			catch (IOException ex)
			{
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			hideProgressDialog();
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				m_currentProcedure.setStatus(m_currentProcedureLastStatus);
				showAlertAndBackToTodaysVisits(m_errorMessage, true);
			}
			else {
				thisActivity.superOnBackPressed();
			}
		}
	}

	/**
	 * Asks the server to skip the current procedure. When a binder comes back, it replaces the
	 * local binder and visit, keeping notes not yet saved on the server, and the next incomplete
	 * procedure is chosen. A server error is shown and the chosen entry laid out read-only.
	 */
	private class SkipProcedureTask extends AsyncTask<Void, Void, Void> {
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;
		private int m_positionToSelect;

		public SkipProcedureTask() {
			m_positionToSelect = m_currentProcedureIndex;
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				CrioWebServiceClient client = new CrioWebServiceClient();
				client.setSecurityToken(AppUtil.getSecurityToken());

				// Found before the binder changes, so the search for the next incomplete procedure
				// starts from the procedure before the skipped one.
				Procedure positionToSelectProcedure = m_currentVisit.findPreviousProcedure(m_currentProcedure);
				SkipProcedureResponse resp = client.skipProcedure(m_currentVisit.getSubjectKey(), m_currentProcedure.getStudyProcedureKey());
				if (!Util.isBlankOrNull(resp.getError())) {
					m_errorMessage = resp.getError();
				}
				if(resp.getUpdatedSubjectBinder() != null) {
					m_subjectBinder = resp.getUpdatedSubjectBinder();
					List<ProgressNote> notes = new ArrayList<>();
					// Keep the progress notes that are not yet saved on the server
					if(null != m_currentVisit.getProgressNotes()) {
						for(ProgressNote note : m_currentVisit.getProgressNotes()) {
							// Notes without a server key are the unsaved ones; they are added to
							// the new visit so the swap doesn't lose them.
							if(null == note.getSubjectVisitProgressNoteKey()) {
								notes.add(note);
							}
						}
					}
					m_currentVisit = m_subjectBinder.findVisitByStudyVisitKey(m_currentVisit.getStudyVisitKey());
					for(ProgressNote note : notes) {
						m_currentVisit.addProgressNote(note.getUserKey(), note.getStatus(), note.getNote());
					}

					m_currentProcedure = m_currentVisit.findNextIncompleteProcedure(positionToSelectProcedure);
					// Without one, the Complete Visit entry, which follows the procedures in the nav list.
					m_positionToSelect = (m_currentProcedure == null) ? m_currentVisit.getProcedures().size() : m_currentProcedure.getProcedureIndex();
				}
			}
			catch (IOException ex)
			{
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			hideProgressDialog();
			// The nav list is rebuilt whether or not the skip succeeded.
			updateProcedureNav();
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				showAlert(m_errorMessage);
				layoutProcedure(m_positionToSelect, true);
			} else {
				layoutProcedure(m_positionToSelect);
			}
		}
	}

    /**
     * Prepares the server for the tapped nav entry before laying it out: the two special entries
     * release the procedure lock held, and a procedure is locked unless only subject users may
     * access it. A returned binder replaces the local one, keeping unsaved notes. A lock error
     * lays the entry out read-only; a security error only shows the login prompt.
     */
    private class SelectProcedureTask extends AsyncTask<Void, Void, Void>
    {
        private String m_errorMessage = null;
        private boolean m_showLogin = false;
        private int m_positionToSelect;

        public SelectProcedureTask(int positionToSelect) {
            m_positionToSelect = positionToSelect;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                CrioWebServiceClient client = new CrioWebServiceClient();
                client.setSecurityToken(AppUtil.getSecurityToken());

                if (m_positionToSelect == m_procedureIndexCompleteVisit || m_positionToSelect == m_procedureIndexProgressNotes) {
                    client.releaseProcedureLock();
                } else {
                    // Positions other than the two special entries index the visit's procedures.
                    Procedure procedure = m_currentVisit.getProcedures().get(m_positionToSelect);

                    //don't lock procedures whose security access type is subject users
                    if (!procedure.getIsSecurityAccessTypeSubjectUsers()) {

                        LockProcedureResponse result = client.lockProcedure(m_currentVisit, procedure);

                        //if the lock failed then save the error message
                        if (!Util.isBlankOrNull(result.getError())) {
                            m_errorMessage = result.getError();
                        }

                        //update the objects to reflect the latest data from the server
                        if (result.getUpdatedSubjectBinder() != null) {
                            m_subjectBinder = result.getUpdatedSubjectBinder();

                            //keep the notes the user created
                            //that haven't been saved yet
                            List<ProgressNote> unsavedProgressNotes = new ArrayList<>();
                            if (m_currentVisit.getProgressNotes() != null) {
                                for (ProgressNote pn : m_currentVisit.getProgressNotes()) {
                                    if (pn.getSubjectVisitProgressNoteKey() == null) {
                                        unsavedProgressNotes.add(pn);
                                    }
                                }
                            }


                            m_currentVisit = m_subjectBinder.findVisitByStudyVisitKey(m_currentVisit.getStudyVisitKey());

                            //re-add the unsaved notes to the updated visit
                            for (ProgressNote pn : unsavedProgressNotes) {
                                m_currentVisit.addProgressNote(pn.getUserKey(), pn.getStatus(), pn.getNote());
                            }

                            // Refreshes the reference to the procedure that was current before;
                            // layoutProcedure then takes the selected one by position from the new
                            // visit.
                            m_currentProcedure = m_currentVisit.findProcedureByStudyProcedureKey(m_currentProcedure.getStudyProcedureKey());
                        }
                    }
                }
            } catch (IOException e) {
                m_errorMessage = getString(R.string.unable_to_connect_to_server);
                e.printStackTrace();
            } catch (CrioSecurityException e) {
                m_showLogin = true;
                e.printStackTrace();
            } catch (CrioServerException e) {
                m_errorMessage = getString(R.string.internal_server_error);
                e.printStackTrace();
            } catch (CrioWebServiceException e) {
                if (!Util.isBlankOrNull(e.getError())) {
                    m_errorMessage = e.getError();
                } else {
                    m_errorMessage = e.getMessage();
                }
                e.printStackTrace();
            } catch (Exception e) {
                m_errorMessage = e.getMessage();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideProgressDialog();

            if (m_showLogin) {
                showLogin();
            }
            else if (m_errorMessage != null) {
                showAlert(m_errorMessage);

                //we need to NOT lock the procedure
                layoutProcedure(m_positionToSelect, true);

            } else {
                //edit the selected procedure
                layoutProcedure(m_positionToSelect);
            }
        }
    }
	
	
	/**
	 * The save that finishes a procedure: marks the visit in progress, reconciles the data, marks
	 * the procedure completed and syncs, asking the server to lock the next procedure. Afterwards
	 * the nav is rebuilt and the next incomplete procedure shown, or Complete Visit when none is
	 * left, and the binder is saved locally. A failure restores the procedure's status, shows the
	 * error and returns to today's visits.
	 */
	private class SaveAndContinueTask extends AsyncTask<Void, Void, Void>
	{
		private String m_errorMessage = null;
		private boolean m_showLogin = false;
		
		LinearLayout content = null;
		
		public SaveAndContinueTask() {
		}
		
		@Override
		protected void onPreExecute(){
			showProgressDialog();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				//get the currently logged in user
				CrioUser user = AppUtil.getUser();
			
				//mark the visit as in progress
				m_currentVisit.markInProgress(user.getUserKey());

				//reconcile the data in the same block as the sync
				//so the data stays consistent if an error occurs
				m_currentProcedure.reconcileData();
				
				//mark the procedure completed before we sync
				m_currentProcedure.markCompleted(user.getUserKey());
				

		    	CrioWebServiceClient client = new CrioWebServiceClient();
	    		client.setSecurityToken(AppUtil.getSecurityToken());
	    		
	    		long start = System.currentTimeMillis();
	    	 	
	    	 	//save the selected procedure and get an updated subjectBinder
	    	    m_subjectBinder.setCurrentVisitSubjectVisitKey(m_currentVisit.getSubjectVisitKey());
	    	    // Tells the server which visit and procedure were saved and asks it to lock the
	    	    // next procedure; a lock problem comes back as the binder's lock error.
	    	    m_subjectBinder.setCurrentVisitStudyVisitKey(m_currentVisit.getStudyVisitKey());
	    	    m_subjectBinder.setCurrentVisitStudyProcedureKey(m_currentProcedure.getStudyProcedureKey());
	    	    m_subjectBinder.setLockNextProcedure(true);
	    	    
	    	    //tell the server to sync the subjectBinder and return an updated one
	    	    m_subjectBinder = client.syncSubjectBinder(m_subjectBinder);

                long elapsedTime = System.currentTimeMillis() - start;

                System.out.println("SYNC TASK: " + elapsedTime + "ms");
	    	    
	    	    //update the currentProcedure and currentVisit with copies of the updated versions in the subjectBinder
	    	    m_currentVisit = m_subjectBinder.findVisitByVisit(m_currentVisit);
				// After the sync the references point into the new binder, so later edits go to
				// the server's copy.
				m_currentProcedure = m_currentVisit.findProcedureByStudyProcedureKey(m_currentProcedure.getStudyProcedureKey());
				
				// A new last status and snapshot, so the next failed save restores from this
				// point.
				m_currentProcedureLastStatus = m_currentProcedure.getStatus();
				
				m_currentProcedure.createSnapshotOfPreviousAnswers();
			} catch (IOException e) {
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				e.printStackTrace();
			} catch (CrioSecurityException e) {
				m_showLogin = true;
				e.printStackTrace();
			} catch (CrioServerException e) {
				m_errorMessage = getString(R.string.internal_server_error);
				e.printStackTrace();
			} catch (CrioWebServiceException e) {
				//the error may be blank, fall back to the exception message
				if (!Util.isBlankOrNull(e.getError())) {
					m_errorMessage = e.getError();
				} else {
					m_errorMessage = e.getMessage();
				}
				e.printStackTrace();
			} catch (Exception e) {
				m_errorMessage = e.getMessage();
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				
				hideProgressDialog();
				
				if (m_showLogin) {
					showLogin();
				}
				else {
					m_proceduresListNavAdaptor.clear();
					m_proceduresListNavAdaptor.addAll(createProcedureList());
					
					if (m_errorMessage == null)
					{
						
						//show the next procedure to the user
						Visit updatedCurrentVisit = m_subjectBinder.findVisitByStudyVisitKey(m_currentVisit.getStudyVisitKey());
						
						// The search for the next incomplete procedure starts from the one just
						// saved.
						Procedure nextProcedure = updatedCurrentVisit.findNextIncompleteProcedure(m_currentProcedure);
						
						//if the there is another procedure to edit then edit it
						if (nextProcedure != null) {
							m_defaultProcedureIndexSelected = nextProcedure.getProcedureIndex();
							
							//we need to alert the user if the subjectBinder returns a lock error
							if (!Util.isBlankOrNull(m_subjectBinder.getLockError())) {
								showAlert(m_subjectBinder.getLockError());
								
								//we need to NOT lock the procedure
								layoutProcedure(nextProcedure.getProcedureIndex(), true);
							} else {
								layoutProcedure(nextProcedure.getProcedureIndex());
							}
						} else {
							//if there is no other procedure to edit 
							//select the 'Complete Visit' option
							m_defaultProcedureIndexSelected = m_procedureIndexCompleteVisit;
							
							//show the 'Complete Visit' option
							layoutProcedure(m_procedureIndexCompleteVisit);
						}
						
						//save the subjectBinder in a background task
						new SaveSubjectBinderTask().execute();
					} else {
						//because this save failed we need to restore the status of the current procedure
						m_currentProcedure.setStatus(m_currentProcedureLastStatus);
						
						//we need to show the error to the user
						showAlertAndBackToTodaysVisits(m_errorMessage, true);
					}
				}
			}
			finally {
				// Cleared in finally so a failed save, or an exception while laying out, doesn't
				// block later saves.
				isSaveRunning = false;
			}
		}
	}
	
	/**
	 * Syncs a multi-record procedure after Done, Delete or Add another, keeping the same procedure
	 * locked, and lays its records out again. With addRecord a blank record is appended after the
	 * sync for the user to fill. Unlike SaveAndContinueTask, a failure shows the error but stays
	 * on the procedure.
	 */
	private class MultiRecordSyncTask extends AsyncTask<Void, Void, Void>
	{
		private String m_errorMessage = null;
		private boolean m_showLogin = false;
		private boolean m_saveSubjectBinderRecord = false;
		private boolean m_addAnotherRecord = false;
		private LayoutInflater inflater;
		private View saveAndContinueButtonPanel;

		public MultiRecordSyncTask(boolean addRecord, LayoutInflater inflater, View saveAndContinueButtonPanel) {
			m_addAnotherRecord = addRecord;
			this.inflater = inflater;
			this.saveAndContinueButtonPanel = saveAndContinueButtonPanel;
		}
		
		@Override
		protected void onPreExecute(){
			showProgressDialog();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				//get the currently logged in user
				CrioUser user = AppUtil.getUser();
				
				//reconcile the data in the same block as the sync
				//so the data stays consistent if an error occurs
				m_currentProcedure.reconcileData();
				
				//mark the procedure completed before we sync
				m_currentProcedure.markCompleted(user.getUserKey());
				
				//mark the visit as in progress
				m_currentVisit.markInProgress(user.getUserKey());
	
		    	CrioWebServiceClient client = new CrioWebServiceClient();
	    		client.setSecurityToken(AppUtil.getSecurityToken());
	    		
	    	 	//save the selected procedure and get an updated subjectBinder
	    	    m_subjectBinder.setCurrentVisitSubjectVisitKey(m_currentVisit.getSubjectVisitKey());
	    	    m_subjectBinder.setCurrentVisitStudyVisitKey(m_currentVisit.getStudyVisitKey());
	    	    m_subjectBinder.setCurrentVisitStudyProcedureKey(m_currentProcedure.getStudyProcedureKey());
	    	    // The current procedure stays locked, not the next, since the user keeps working
	    	    // on it.
	    	    m_subjectBinder.setLockCurrentProcedure(true);
	    	    
	    	    long start = System.currentTimeMillis();

	    	    //tell the server to sync the subjectBinder and return an updated one
	    	    m_subjectBinder = client.syncSubjectBinder(m_subjectBinder);

				long elapsedTime = System.currentTimeMillis() - start;

				System.out.println("SYNC MULTIRECORD: " + elapsedTime + "ms");
	    	    
				//update the currentProcedure and currentVisit with copies of the updated versions in the subjectBinder
				m_currentVisit = m_subjectBinder.findVisitByStudyVisitKey(m_currentVisit.getStudyVisitKey());
				m_currentProcedure = m_currentVisit.findProcedureByStudyProcedureKey(m_currentProcedure.getStudyProcedureKey());

				m_currentProcedureLastStatus = m_currentProcedure.getStatus();
				m_currentProcedure.createSnapshotOfPreviousAnswers();
				
				m_saveSubjectBinderRecord = true;
				
				// The blank record is added to the procedure copy from the new binder, after the
				// swap.
				if (m_addAnotherRecord) {
					m_currentProcedure.addNewBlankRecord();
				}

                // Tables and records are prepared again because the record set has changed.
                m_procedureLogic.initializeProcedureTable(m_currentProcedure);
                m_procedureLogic.initializeProcedureRecords(m_currentProcedure);
	    	    
			} catch (IOException e) {
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				e.printStackTrace();
			} catch (CrioSecurityException e) {
				m_showLogin = true;
				e.printStackTrace();
			} catch (CrioServerException e) {
				m_errorMessage = getString(R.string.internal_server_error);
				e.printStackTrace();
			} catch (CrioWebServiceException e) {
				//the error may be blank, fall back to the exception message
				if (!Util.isBlankOrNull(e.getError())) {
					m_errorMessage = e.getError();
				} else {
					m_errorMessage = e.getMessage();
				}
				e.printStackTrace();
			} catch (Exception e) {
				m_errorMessage = e.getMessage();
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				hideProgressDialog();
				
				if (m_showLogin) {
					showLogin();
				}
				else {
					updateProcedureNav();
					
					if (m_errorMessage == null) {
						// Lays out again with the inflater and save panel kept from the first
						// layout; the method empties the container before adding them.
						layoutMultiRecordProcedure(inflater, saveAndContinueButtonPanel);
						m_procedureQuestionsScrollView.fullScroll(ScrollView.FOCUS_UP);
						
						if(m_saveSubjectBinderRecord) {
							//save the subjectBinder in a background task
							new SaveSubjectBinderTask().execute();
						}
					} else {
						//we need to show the error to the user
						showAlert(m_errorMessage);
						
						//because this save failed we need to restore the status of the current procedure
						m_currentProcedure.setStatus(m_currentProcedureLastStatus);
					}
				}
			} finally {
				isSaveRunning = false;
			}
		}
	}

} // class VisitActivity
