package io.peltenor.android.activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.db.SubjectBinderRecord;
import io.peltenor.android.questions.ProcedureListAdaptor;
import io.peltenor.android.util.AppUtil;
import io.peltenor.android.util.ProcedureLogic;
import io.peltenor.webservice.data.Appointment;
import io.peltenor.webservice.data.CrioUser;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProcedureQuestion;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;
import io.peltenor.webservice.exception.CrioServerException;
import io.peltenor.webservice.exception.CrioWebServiceException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisitActivity extends AppCompatActivity
{
	public static String S_BULLET = "\u2022 "; 
	
	View listContainerProcedures;
	View shadowDrawerView; 
	private DrawerLayout mDrawerLayout;
	RelativeLayout mDrawerPane;
	ListView m_proceduresListNavListView; 
	ProcedureListAdaptor m_proceduresListNavAdaptor; 
	Map<String, TextView> m_calculationTextViews = new HashMap<String, TextView> (); 
	Map<String, LinearLayout> m_questionContainers = new HashMap<String, LinearLayout> (); 
	Map<String, View> m_answerOptionCommentsContainer = new HashMap<String, View> (); 
	Map<String, EditText> m_answerOptionCommentsEditText = new HashMap<String, EditText> (); 
	Map<Integer, LinearLayout> m_multiRecordProcedureDataRows = new HashMap<Integer, LinearLayout> (); 
	Map<Integer, LinearLayout> m_multiRecordEditProcedureLayouts = new HashMap<Integer, LinearLayout> (); 
	Appointment m_appointment; 
	Visit m_currentVisit; 
	Procedure m_currentProcedure;
	Integer m_currentProcedureLastStatus; 
	SubjectBinder m_subjectBinder;
	protected ProcedureLogic m_procedureLogic = null;
	ScrollView m_procedureQuestionsScrollView = null;
	LinearLayout m_procedureQuestionsContainer = null;
	View m_gridProcedureFloatingHeader = null;
	int m_proceduresListNavListViewLastPosition = Integer.MAX_VALUE; 
	protected static final int S_KEYCODE_DASH = (int)'-'; //45
	protected static final int S_KEYCODE_UNKNOWN = 0; 
	protected static final int S_KEYCODE_ONGOING = -1;
	protected static final int S_KEYCODE_CLEAR = -50;
	protected static final String S_KEY_COLON = ":";
	protected static final int S_KEYCODE_COLON = (int)':';
	protected static final String S_KEY_DASH = "-";
	protected static final String S_UNKNOWN_MONTH = "000";
	protected static final String S_UNKNOWN_DAY = "00";
	/**
	 * Index 0 holds the unknown-month text, so month codes 1 to 12 index this array without an
	 * offset.
	 */
	protected static final String[] m_clinicalMonths = new String[] { "000", "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };  
	protected static final int S_KEYCODE_NUMBERS_START = (int)'0'; 
	protected static final int S_KEYCODE_NUMBERS_END = (int)'9'; 
	protected static final int S_KEYCODE_ZERO = (int)'0'; 
	protected static final int S_KEYCODE_MONTHS_START = 1; 
	protected static final int S_KEYCODE_MONTHS_END = 12; 
	KeyboardView m_keyboardClinicalDate;
	View m_procedureFloatingActionButtons = null;
	private ActionBarDrawerToggle mDrawerToggle;
	private Dialog m_alertConfirmDialog;
	private KeyboardView.OnKeyboardActionListener m_keyboardClinicalDateListener = new KeyboardView.OnKeyboardActionListener()
	{
	     @Override
	     public void onKey(int primaryCode, int[] keyCodes)
	     {		
	    	 // Any exception in key handling is printed and the keyboard is hidden, so a bad key
	    	 // never escapes the listener.
	    	 try
	    	 {
		    	 View currentFocus = getWindow().getCurrentFocus(); 
		    	 if(currentFocus != null && currentFocus instanceof EditText) 
		    	 {
		    		 EditText editText = (EditText)currentFocus;
		    		 Editable editTextEditable = editText.getText();
					 int start = editText.getSelectionStart(); 
					 String text = editText.getText().toString(); 
					 int spaceLocation = text.indexOf(" "); 
					 int colonLocation = text.indexOf(S_KEY_COLON); 
					 int dashLocation = text.indexOf(S_KEY_DASH); 
					 // The second dash is searched only past the first one. With no first dash,
					 // the search starts at 0 and still finds none.
					 int secondDashLocation = -1; 
					 if(text.length() > dashLocation + 1)
						 secondDashLocation = text.indexOf(S_KEY_DASH, dashLocation+1); 
					 ProcedureQuestion questionTag = (ProcedureQuestion)editText.getTag(R.string.tag_question); 
					 
					 // ONGOING is cleared before dispatch, so a typed digit falls through to the
					 // day branch of an empty field.
					 if("ONGOING".equals(text)) //Any key other than ongoing or done replaces the ONGOING value
					 {
						 if(primaryCode != S_KEYCODE_ONGOING && primaryCode != Keyboard.KEYCODE_DONE)
						 {
							 editText.setText(""); 
							 editTextEditable = editText.getText();
							 start = editText.getSelectionStart(); 
							 text = editText.getText().toString(); 
						 }
					 }
					 
					 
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
						 if(questionTag.getIsFormatTypeDateAllowOngoing() == false)
						 {
							 editText.setError(getString(R.string.ongoing_is_not_allowed_for_this_field));
							 return; 
						 }
						 
						 editText.setText("ONGOING"); 
					 }
					 else if(colonLocation > -1)
					 {
						 String timePartial = ""; 
						 if(text.length() > colonLocation + 1)
							 timePartial = text.substring(colonLocation+1); 
						 
						 if(primaryCode == Keyboard.KEYCODE_DELETE)
						 {
							 // With no minute digits yet, delete removes the colon and the last
							 // hour digit together. For example, "01-JAN-2020 04:" becomes
							 // "01-JAN-2020 0".
							 if(Util.isBlankOrNull(timePartial) == true)
								 editTextEditable.delete(start-2, start); 
							 else
								 editTextEditable.delete(start-1, start); 
						 }
						 else if(primaryCode >= S_KEYCODE_NUMBERS_START && primaryCode <= S_KEYCODE_NUMBERS_END)
						 {
							 String newCharStr = Character.toString((char)primaryCode); 
							 int newCharInt = Util.toInteger(newCharStr, null);
							 // A first minute digit above 6 is refused. Values of 60 or more are
							 // caught by the check below, once the second digit is joined.
							 if(Util.isBlankOrNull(timePartial) == true && newCharInt > 6)
							 {
								 editText.setError(getString(R.string.please_enter_an_minute_from_0_59)); 
								 return; 
							 }
							 
							 // Minutes stop at two digits.
							 if(timePartial.length() == 2)
							 {
								 editText.setError(getString(R.string.invalid_minute_must_be_from_0_59)); 
								 return; 
							 }
							 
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
						 String hourPartial = ""; 
						 if(text.length() > spaceLocation + 1)
						 {
							 hourPartial = text.substring(spaceLocation+1); 
						 }
						 
						 if(primaryCode == Keyboard.KEYCODE_DELETE) 
						 {
							 // With no hour digits yet, delete removes the space and the last year
							 // digit.
							 if(Util.isBlankOrNull(hourPartial) == true) //If empty remove the space as well
								 editTextEditable.delete(start-2, start); 
							 else
								 editTextEditable.delete(start-1, start); 
						 }
						 else if(primaryCode == S_KEYCODE_COLON) //Typed colon, so hour must be valid
						 {
							 if(hourPartial.length() == 0)
								 editText.setError(getString(R.string.please_enter_an_hour_from_0_23));
							 else if(hourPartial.length() == 1) //When typing colon, auto append zero. i.e. 4:33 -> 04:33 
							 {
								 // A single hour digit is left-padded when the colon is typed, so
								 // "01-JAN-2020 4" becomes "01-JAN-2020 04:". The cursor then
								 // moves to the end.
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
							 int hour = Util.toInteger(hourPartial + "" + newCharStr, null);
							 if(hour > 23)
							 {
								 editText.setError(getString(R.string.invalid_hour_must_be_from_0_23)); 
							 }
							 else
							 {
								 // The colon is appended automatically after a valid second digit,
								 // so "1" then "3" gives "13:". Later keys then go to the minute
								 // branch.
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
						 String yearPartial = ""; 
						 if(text.length() > secondDashLocation + 1)
						 {
							 yearPartial = text.substring(secondDashLocation+1); 
						 }
						 
						 if(primaryCode == Keyboard.KEYCODE_DELETE) 
						 {
							 // With no year digits yet, delete removes four characters, the month
							 // and its dash. "01-JAN-" becomes "01-", which goes back to the month
							 // branch.
							 if(Util.isBlankOrNull(yearPartial) == true) //If empty remove the month as well
								 editTextEditable.delete(start-4, start); 
							 else
								 editTextEditable.delete(start-1, start); 
						 }
						 else if(primaryCode >= S_KEYCODE_NUMBERS_START && primaryCode <= S_KEYCODE_NUMBERS_END)
						 {
							 String newCharStr = Character.toString((char)primaryCode); 
							 String yearPartialPadded;
							 // The year is checked while still partial by padding it to four
							 // digits. A digit after others, or a first digit other than 2, is
							 // padded with nines: "1" gives 1999, "3" gives 3999 and is rejected,
							 // "22" gives 2299 and is rejected. A lone first 2 is padded with
							 // zeros, since 2999 would fail. A complete year passes only from 1801
							 // to 2199.
							 if(Util.isBlankOrNull(yearPartial) == false || "2".equals(newCharStr) == false)
								 yearPartialPadded = Util.padRight(4, '9', yearPartial + "" + newCharStr);  //A leading 2 is padded with zeros, anything else with nines, to check the year range
							 else
								 yearPartialPadded = Util.padRight(4, '0', yearPartial + "" + newCharStr);
							 
							 int year = Util.toInteger(yearPartialPadded, null);
							 if(year > 1800 && year < 2200)
							 {
								 // For datetime questions, the fourth year digit also appends a
								 // space, so the next key goes to the hour branch.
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
						 String monthPartial = null; 
						 if(text.length() > dashLocation + 1)
						 {
							 monthPartial = text.substring(dashLocation+1); 
						 }
						 
						 if(primaryCode == Keyboard.KEYCODE_DELETE) 
						 {
							 // Without month text after the dash, delete removes the dash and the
							 // last day digit. "01-" becomes "0".
							 if(monthPartial != null)
								 editTextEditable.delete(start-3, start); 
							 else
								 editTextEditable.delete(start-2, start); 
						 }
						 else if(primaryCode == S_KEYCODE_UNKNOWN || primaryCode == S_KEYCODE_ZERO) //Unknown month
						 {
							 editText.setText("00-000-"); 
							 editText.setSelection(editText.getText().length());
						 }
						 else if(primaryCode >= S_KEYCODE_MONTHS_START && primaryCode <= S_KEYCODE_MONTHS_END)
						 {
							 // The key code is used directly as the index, so 3 inserts "MAR-".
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
							 // An unknown day "00" is cleared as a whole, so the day can be typed
							 // again.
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
							 editText.setText("00-"); 
							 editText.setSelection(editText.getText().length());
						 }
						 else if(primaryCode == S_KEYCODE_DASH)
						 {
							 if(text.length() < 1)
							 {
								 editText.setError(getString(R.string.please_enter_a_day_of_month));
							 }
							 else
							 {
								 // A dash after a single day digit pads it: "4" becomes "04-".
								 editText.setText(Util.padLeft(2, '0', text) + S_KEY_DASH); 
								 editText.setSelection(editText.getText().length());
							 }
						 }
						 else if(primaryCode >= S_KEYCODE_NUMBERS_START && primaryCode <= S_KEYCODE_NUMBERS_END)
						 {
							 String intVal = Character.toString((char)primaryCode); 
							 // The second day digit is checked against 31, and the dash is
							 // appended for it. "3" then "2" gives 32 and is rejected. "3" then
							 // "1" gives "31-". The first digit is inserted unchecked.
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
	    		 System.out.println("ERROR IN CLINICAL KEYBOARD: " + Util.getStackTrace(e)); 
	    		 hideKeyboardClinicalDate(); 
	    	 }

	     }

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
	
	protected boolean m_isSwitchingProcedures = false; 
	/**
	 * These are static, so they outlive the activity. A new VisitActivity opens at the procedure
	 * that was current when the configuration last changed.
	 */
	private static int m_currentProcedureIndex; 
	private static int m_defaultProcedureIndexSelected = 0; 
	protected int m_procedureIndexProgressNotes;
	protected int m_procedureIndexCompleteVisit;
	protected Map<String, List<RadioButton> > m_gridRadioButtons = new HashMap<String, List<RadioButton> > (); 
	protected Map<String, List<CheckBox> > m_gridCheckBoxes = new HashMap<String, List<CheckBox> > (); 
	protected Map<String, TextView> m_gridTotals = new HashMap<String, TextView> ();
	ProgressDialog m_progressDialog = null; 
	protected boolean m_isCurrentProcedureGrid = false; 
	protected Dialog m_alertDialog; 
	public static boolean isSaveRunning = false; 
		  
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	
        super.onCreate(savedInstanceState);
        // The launching intent must carry an Appointment extra under "appointment".
        m_appointment = (Appointment)getIntent().getExtras().getSerializable("appointment");
        try
        {
        	initializeSubjectBinder(); 
        }
        catch(Exception e)
        {
        	e.printStackTrace(); 
        }
        
        m_procedureLogic = ProcedureLogic.getSqlManager(getApplicationContext()); 
        
        setContentView(R.layout.activity_visit);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar); 
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Visit " + m_appointment.getVisit().getVisitNumber() + " - " + m_appointment.getStudy().getProtocolNumber());
        
        View header = findViewById(R.id.header); 
        fillHeader(header);
        
        Keyboard keyboard = new Keyboard(this, R.xml.keyboard_clinical_date);
        m_keyboardClinicalDate = (KeyboardView) findViewById(R.id.keyboardView);
        m_keyboardClinicalDate.setKeyboard(keyboard);
        m_keyboardClinicalDate.setPreviewEnabled(false);
        m_keyboardClinicalDate.setOnKeyboardActionListener(m_keyboardClinicalDateListener);
        
        setupViews(); 
       
        // From API 11, execute() can queue tasks one at a time on a shared serial executor. The
        // thread pool keeps this sync from waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= 11)
            new SyncDataListTask(m_currentVisit.getStudyKey()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new SyncDataListTask(m_currentVisit.getStudyKey()).execute(); 
        
        // This is static and shared by all instances, and is reset each time a visit screen is
        // created.
        isSaveRunning = false; 
    }
    
   
    public void initializeSubjectBinder() throws IOException, CrioServerException, CrioWebServiceException, Exception
    {
        m_subjectBinder = new SubjectBinderRecord(getApplicationContext()).findBySubjectKey(m_appointment.getSubject().getSubjectKey()).getSubjectBinder();
        m_currentVisit = null;
        // A visit with a subject visit key is found by it. Otherwise it is found by its study
        // visit key.
        if(m_appointment.getVisit().getSubjectVisitKey() != null)
        	m_currentVisit = m_subjectBinder.findVisitBySubjectVisitKey(m_appointment.getVisit().getSubjectVisitKey()); 
        else
        	m_currentVisit = m_subjectBinder.findVisitByStudyVisitKey(m_appointment.getVisit().getStudyVisitKey()); 
        
        
        
        // The saved index may come from a visit with more procedures, so it falls back to the
        // first procedure when out of range.
        if(m_defaultProcedureIndexSelected >= m_currentVisit.getProcedures().size())
        	m_defaultProcedureIndexSelected = 0; 
        
        m_currentProcedure = m_currentVisit.getProcedures().get(m_defaultProcedureIndexSelected);
        m_currentProcedureLastStatus = m_currentProcedure.getStatus(); 
        m_currentProcedure.createSnapshotOfPreviousAnswers();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The current index is stored for the next initializeSubjectBinder call.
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
    
    @Override
    protected void onPostCreate (Bundle savedInstanceState)
    {
    	super.onPostCreate(savedInstanceState); 
    	// mDrawerToggle must already have been created during onCreate, since this dereferences
    	// it.
    	mDrawerToggle.syncState();
    }
    
    public void fillHeader(View header)
    {
    	
    	// A finishing activity skips the header, so no views are filled after it is leaving.
    	if(isFinishing())
    		return; 
    	
        TextView timeTV = (TextView)header.findViewById(R.id.time); 	
        TextView nameTV = (TextView)header.findViewById(R.id.patient_name); 
        TextView idTV = (TextView)header.findViewById(R.id.patient_id); 
        TextView visitNumberTV = (TextView)header.findViewById(R.id.visit_number); 
        TextView visitNameTV = (TextView)header.findViewById(R.id.visit_name); 
        TextView assignedUsersTV = (TextView)header.findViewById(R.id.assigned_users);
        
        timeTV.setText(DateFormat.format("h:mm a", m_appointment.getStart()));
        nameTV.setText(m_subjectBinder.getSubject().getPatientName()); 
        idTV.setText(m_subjectBinder.getSubject().getPatientId()); 
        visitNumberTV.setText(getString(R.string.visit_number, m_currentVisit.getVisitNumber()));  
        visitNameTV.setText(m_currentVisit.getName()); 
        assignedUsersTV.setText(Util.join("\n", m_appointment.getAssignedUserNames())); 
        
        // The visit name is hidden when it is only the visit-number text, so it is not shown
        // twice. INVISIBLE keeps its layout space.
        if(m_currentVisit.getName().equals(getString(R.string.visit_number, m_currentVisit.getVisitNumber())))
        {
        	visitNameTV.setVisibility(View.INVISIBLE); 
        }
    }
    
 
    @Override
    public void onBackPressed()
    {
    	// Completed or partially completed visits leave at once. Unsaved changes, a missing
    	// current procedure, or an in-progress visit ask for confirmation first. On confirm,
    	// PauseVisitTask runs before leaving.
    	if(m_currentVisit.getIsStatusPartiallyCompleted() || m_currentVisit.getIsStatusCompleted()) 
    	{
            super.onBackPressed();
            
    	}
    	else if(m_currentVisit.hasChanges() || m_currentProcedure == null || m_currentProcedure.hasChanges() == true)
        {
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
     * This leaves through the base back handling and skips the confirmation checks in
     * onBackPressed.
     */
    public void superOnBackPressed()
    {
        super.onBackPressed();	    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patient_visit_activity_menu, menu);
        final CrioUser loggedInUser = AppUtil.getUser(); 
        // Sandbox users get no name item in the menu.
        if(loggedInUser != null && loggedInUser.isSandboxUser() == false)
        {	        
		     String loggedInUserName = loggedInUser.getFirstName() + " " + loggedInUser.getLastName();
		     SpannableString styledAppName = new SpannableString(loggedInUserName);
		     styledAppName.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, styledAppName.length(), 0);
		     MenuItem user = menu.add(0, 0, 1, styledAppName);
		     user.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
  	   }
        // Without a logged-in user, only the inflated menu is shown.
        if(loggedInUser == null)
        	return true; 
        MenuItem loggedinUser = menu.findItem(R.id.loggedin_user);
        if(loggedInUser.isSandboxUser())
        {
        	loggedinUser.setIcon(R.drawable.crio_logo);
        }
        else
        {
        	// The avatar is read from a cache file named after the username. If it is missing or
        	// cannot be decoded, the user's full name is shown as the title instead.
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
}
