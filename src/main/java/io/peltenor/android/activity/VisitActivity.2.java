package io.peltenor.android.activity;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.questions.ProcedureListAdaptor;
import io.peltenor.android.util.AppUtil;
import io.peltenor.android.util.ProcedureLogic;
import io.peltenor.webservice.data.InformedConsentDocument;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProgressNote;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;

public class VisitActivity extends AppCompatActivity
{
	//////////////////////////////////////////////////////////////////////////////////////
	// Static Fields
	//////////////////////////////////////////////////////////////////////////////////////
	
	private static int m_currentProcedureIndex = 0;
	/**
	 * Static, so every instance of this activity shares these indexes and they outlive any single
	 * instance.
	 */
	private static int m_defaultProcedureIndexSelected = 0;
	
	//////////////////////////////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////////////////////////////
	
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
	
	/** The list indexes of the progress notes and complete visit entries */	
	protected int m_procedureIndexProgressNotes;
	protected int m_procedureIndexCompleteVisit;
	
	/** The scroll view containing the procedure questions */
	ScrollView m_procedureQuestionsScrollView = null;
	
	/** 
	 * The container layout added to the scroll view
	 */
	LinearLayout m_procedureQuestionsContainer = null;
	
	// Navigation classes from the ActionBar -- used for the drawer pane
	//////////////////////////////////////////////////////////////////////////////////////
	private DrawerLayout mDrawerLayout;
	RelativeLayout mDrawerPane;
	private ActionBarDrawerToggle mDrawerToggle;
	
	/** The floating header of grid procedures */
	View m_gridProcedureFloatingHeader = null;
	
	/** The procedure navigation list heading */
	View shadowDrawerView;
	View listContainerProcedures;
	/** The sidepane that displays list of procedures */
	ListView m_proceduresListNavListView;
	/** The last position selected in the procedure navigation list */
	int m_proceduresListNavListViewLastPosition = Integer.MAX_VALUE;
	/** The adaptor responsible for rendering the list of procedures */
	ProcedureListAdaptor m_proceduresListNavAdaptor;
	
	/** The floating action buttons shown for procedures */
	View m_procedureFloatingActionButtons = null;
	
	/** flag to skip some processing in certain events while switching procedures */
	protected boolean m_isSwitchingProcedures = false;
	protected boolean m_isCurrentProcedureGrid = false;
	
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
			case android.R.id.home:
			{
		    	// Any state other than GONE, including INVISIBLE, switches the list to GONE.
		    	if (this.listContainerProcedures.getVisibility() == View.GONE)
		    		this.listContainerProcedures.setVisibility(View.VISIBLE);
		    	else
		    		this.listContainerProcedures.setVisibility(View.GONE);
				
				// Returning true consumes the home item so the superclass does not also handle it.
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
        this.mDrawerPane = (RelativeLayout)this.findViewById(R.id.drawerPane);
        
        shadowDrawerView = (View)this.findViewById(R.id.view);
        listContainerProcedures = (View)this.findViewById(R.id.listcontainer);
        /**
         * The ActionBarDrawerToggle shows or hides the procedure list when the drawer opens or closes
         */
        mDrawerToggle = new ActionBarDrawerToggle(this														// host Activity
            ,mDrawerLayout																					// DrawerLayout object
            ,R.string.app_name																				// accessibility "open drawer" description
            ,R.string.app_name																				// "close drawer" description
        ) 
        {
            @Override
			public void onDrawerOpened(View drawerView)
            {
            	// Show the list of procedures and then trigger the menu changes
            	VisitActivity.this.m_proceduresListNavListView.setVisibility(View.VISIBLE);
                // Invalidating the menu triggers onPrepareOptionsMenu for the new drawer state.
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
        m_procedureQuestionsContainer = (LinearLayout)VisitActivity.this.findViewById(R.id.procedureQuestions); 
        
        // Set the list nav listeners
        this.m_proceduresListNavListView = (ListView)this.findViewById(R.id.procedures);
        this.m_proceduresListNavListView.setAdapter(m_proceduresListNavAdaptor);
        this.m_proceduresListNavListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.m_proceduresListNavListView.setOnItemClickListener(new ListView.OnItemClickListener() 
        {
        	@Override
        	public void onItemClick(AdapterView<?> parentAdapterView, View view, final int position, long rowId) 
            {
        		try
        		{
        			// Hide the KeyBoard before anything can scroll
        			VisitActivity.this.hideKeyboard(view);
        			VisitActivity.this.hideKeyboardClinicalDate();
        			VisitActivity.this.clearFocus();
            	
        			// Changes count as unsaved if any question has changes. For a multi-record
        			// procedure that has no completion date, they also count if the total record
        			// count differs from the previous total.
        			boolean hasNewChangesNotSaved = !Util.isEmptyOrNull(m_currentProcedure.getAllQuestionsWithChanges()) 
        					|| (m_currentProcedure.getIsDisplayTypeMultiRecord() && m_currentProcedure.getDateCompleted() == null && (!m_currentProcedure.getTotalRecords().equals(m_currentProcedure.getPreviousTotalRecords()))); // for multi-records new inserts and any status changed and the procedure has not been completed 
        		
        			// Check the current page and selected position	
        			if (m_proceduresListNavListViewLastPosition < m_proceduresListNavListView.getCount() - 1 && hasNewChangesNotSaved) 
        			{
        				// The prompt appears only when the last selected row is not the final row
        				// and there are unsaved changes. With 10 rows, a last position of 9 fails
        				// 9 < 9, so leaving the final row never asks.
        				showAlertConfirm(
            				VisitActivity.this.getString(R.string.the_current_procedure_has_changes_abandon_them),
            				new View.OnClickListener()
    				        {	
    				            @Override
    				            public void onClick(View v) {
    				            	// The clicked position is captured as final, so the confirm
    				            	// callback switches to the row the user actually tapped.
    				            	new AbandonProcedureChangesTask(position).execute();
    				            	hideAlertConfirm();
    				            }
    				        }
            			); 
        				
            			// Returning here leaves the current procedure on screen until the user
            			// confirms, so nothing is switched on a plain click.
            			return;
        			}
        			else
        			{
        				// The position is stored before switching so the next click compares
        				// against this row.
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
        this.setupProcedurePreviousAnswers();
        
        // Select the default procedure in a background task
        m_defaultProcedureIndexSelected = 0;
        // The first procedure is laid out by a background task rather than inline in setup.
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
        	// With no instructions and skipping not allowed, nothing is inflated or added. The
        	// informed consent banner is skipped too, since it lives inside the instructions
        	// layout.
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
			// The title is made INVISIBLE so it keeps its space, while the instructions are made
			// GONE so they collapse.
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
					            	// Skipping runs only after the user confirms.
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
		
		m_procedureQuestionsContainer.addView(instructionsLayout);
        
        // Add the informed consent meta banner if applicable
        // Use the latest unsigned informed consent or indicate the version at time of procedure if there is none
        if (m_currentProcedure.getIsCategoryInformedConsent())
        {
        	// Find the latest unsigned informed consent for the procedure
        	InformedConsentDocument informedConsentDocument = m_currentProcedure.getLatestUnsignedInformedConsentDocument();
        	// The latest unsigned consent document is preferred. Without one, the version recorded
        	// on the procedure is shown instead.
        	if (informedConsentDocument != null)
        	{
        		TextView informedConsentVersionTextView = (TextView)instructionsLayout.findViewById(R.id.informed_content_version);
        		// For example, version "3" gives "v3 ", and with a date the text becomes "v3
        		// (date)". A blank version gives "", leaving just "(date)" or nothing.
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
        		TextView informedConsentVersionTextView = (TextView)instructionsLayout.findViewById(R.id.informed_content_version);
        		// Same format as above, built from the procedure's own consent version and date.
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
			    	// The target label reads the current procedure at click time, because this
			    	// panel is set up once but procedures change.
			    	newProgressNoteTargetTextView.setText("for " + m_currentProcedure.getName());
			    	newProgressNotePanel.setVisibility(View.VISIBLE);
			    	// The previous text and error are cleared each time a new note is opened.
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
			    	String message = newProgressNoteEditText.getText().toString();
			    	
			    	// Blankness is checked on the raw text. Only the stored message is trimmed.
			    	if (Util.isBlankOrNull(message))
			    	{
			    		newProgressNoteEditText.setError(getString(R.string.please_enter_a_progress_note));
			    	}
			    	else
			    	{
			    		message = message.trim();
			    		
			    		// The draft and publish handlers differ only in the status passed here.
			    		m_currentProcedure.addProgressNote(AppUtil.getUser().getUserKey(), ProgressNote.S_STATUS_DRAFT, message);
			    		// The notes are reloaded so the new note shows in the panel that is
			    		// reopened below.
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
		        // The keyboard is hidden whenever the note field loses focus.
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
        // Reset so a grid flag left by the previous procedure does not carry over to this one.
        m_isCurrentProcedureGrid = false;
        
        // This is for grids only
        this.hideGridProcedureFloatingHeader();
        
        // Ensure to reset the flag
    	try
    	{
	    	// The index is stored in the static field so the clear button can re-lay out the same
	    	// procedure later.
	    	m_currentProcedureIndex = procedureIndex;
	    	
	    	// Enable highlighting the current procedure index
	    	this.m_proceduresListNavAdaptor.setSelectedProcedurePosition(procedureIndex);
	    	this.m_proceduresListNavAdaptor.notifyDataSetChanged();
	    	
	    	// Scroll the view to the top
	        this.m_procedureQuestionsScrollView.fullScroll(ScrollView.FOCUS_UP);
	        
	        // Determine which frame to add and load
	        if (procedureIndex == m_procedureIndexProgressNotes)
	        {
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
		        // The status is captured at layout time so later code can compare it with the
		        // current status.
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
	        		// The caller's flag is overridden when a role error meets hard enforcement or
	        		// when the visit has a data lock date. Either way the fields become read-only.
	        		forceDisable = true;
	        	}
	        	
	        	// Initialize the tables required by the question ahead of time
	        	if (!Util.isEmptyOrNull(m_currentProcedure.getQuestionsNeededForProcedureTable()))
				{
	        		this.m_procedureLogic.initializeProcedureTable(m_currentProcedure);
	        		this.m_procedureLogic.initializeProcedureRecords(m_currentProcedure);
				}
	        	
	        	// Inflate to reuse
	    		LayoutInflater inflater =  (LayoutInflater) VisitActivity.this.getLayoutInflater(); 
	    		
	    		// Create the button to use with all procedures
	    		View saveAndContinueButtonPanel = (View)inflater.inflate(R.layout.procedure_save_button,null);
	    		
	    		// Save and continue
	    		Button saveAndContinueButton = (Button)saveAndContinueButtonPanel.findViewById(R.id.saveAndContinueButton); 
	    		saveAndContinueButton.setOnClickListener(
    	            new View.OnClickListener() 
    	            {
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
	    		View clearButton = (View)saveAndContinueButtonPanel.findViewById(R.id.clearProcedure); 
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
							            	// The current record is cleared and then re-laid out
							            	// at the same index, so the views are rebuilt from the
							            	// cleared data.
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
		 			if (m_currentProcedure.getIsSecurityRoleErrorTypeInvestigatorsOnly())
		 			{
		 				showAlert(getString(R.string.security_role_error_investigators_only));
		 			}
		 			else if (m_currentProcedure.getIsSecurityAccessTypeSubjectUsers())
		 			{
		 				showAlert(getString(R.string.security_role_error_subjects_only));
		 			}
		 			else if (m_currentProcedure.getIsSecurityAccessTypeSpecificUsers())
		 			{
		 				showAlert(getString(R.string.security_role_error_specific_users_only) + " " + m_currentProcedure.getSecurityRoleErrorDetails());
		 			}
		 			else if (m_currentProcedure.getIsSecurityAccessTypeRegulatoryDuties())
		 			{
		 				showAlert(getString(R.string.security_role_error_regulatory_duties_only) + " " + m_currentProcedure.getSecurityRoleErrorDetails());
		 			}
		 		}
		 		
		 		// If a flag was passed, force disable the fields
		 		if (forceDisable)
		 		{
		 			// Fields are disabled only after all views are added, so the disabling covers
		 			// everything laid out above.
		 			this.disableEditableFields(this.m_procedureQuestionsContainer);
		 		}
		 		else
		 		{
		 			// A permanent carry-forward procedure stays disabled unless its has-changes
		 			// question exists and has-changes equals "1".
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
    
} // class VisitActivity
