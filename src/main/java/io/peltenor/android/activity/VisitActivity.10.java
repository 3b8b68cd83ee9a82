package io.peltenor.android.activity;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.questions.ProcedureListAdaptor;
import io.peltenor.android.util.AppUtil;
import io.peltenor.android.util.ProcedureLogic;
import io.peltenor.webservice.client.CrioWebServiceClient;
import io.peltenor.webservice.data.CrioUser;
import io.peltenor.webservice.data.LockProcedureResponse;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProgressNote;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;
import io.peltenor.webservice.exception.CrioSecurityException;
import io.peltenor.webservice.exception.CrioServerException;
import io.peltenor.webservice.exception.CrioWebServiceException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for working through the procedures of one visit; the tasks below lock or sync procedures
 * with the server and swap in the subject binder it returns.
 */
public class VisitActivity extends AppCompatActivity {
	protected ProcedureLogic m_procedureLogic = null;
    ScrollView m_procedureQuestionsScrollView = null;
    /**
     * Static, so the selected index is shared by every instance of this activity and survives
     * while the process does.
     */
    private static int m_defaultProcedureIndexSelected = 0;


	Visit m_currentVisit;
	Procedure m_currentProcedure;
	Integer m_currentProcedureLastStatus;
	ProcedureListAdaptor m_proceduresListNavAdaptor;
	SubjectBinder m_subjectBinder;
	/**
	 * Public and static; both save tasks clear it when they finish, whether or not the sync
	 * succeeded.
	 */
	public static boolean isSaveRunning = false;
	/**
	 * Navigation positions of the two entries that are not procedures; positions other than these
	 * index into the visit's procedure list.
	 */
	protected int m_procedureIndexProgressNotes;
	protected int m_procedureIndexCompleteVisit;

    /**
     * Locks the procedure at the chosen nav position before it is laid out for editing, or
     * releases the held lock when a non-procedure entry is chosen.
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

                // Neither entry is a procedure, so there is nothing to lock and any lock held is
                // given up.
                if (m_positionToSelect == m_procedureIndexCompleteVisit || m_positionToSelect == m_procedureIndexProgressNotes) {
                    client.releaseProcedureLock();
                } else {
                    // Any other position must be a valid index into the visit's procedures; a bad
                    // index ends up in the generic handler and is shown as an error.
                    Procedure procedure = m_currentVisit.getProcedures().get(m_positionToSelect);

                    //don't lock procedures whose security access type is subject users
                    if (!procedure.getIsSecurityAccessTypeSubjectUsers()) {

                        LockProcedureResponse result = client.lockProcedure(m_currentVisit, procedure);

                        //if the lock failed then save the error message
                        if (!Util.isBlankOrNull(result.getError())) {
                            // A lock error does not stop the binder update below; the server data
                            // is still applied and the error is reported afterwards.
                            m_errorMessage = result.getError();
                        }

                        //update the objects to reflect the latest data from the server
                        if (result.getUpdatedSubjectBinder() != null) {
                            m_subjectBinder = result.getUpdatedSubjectBinder();

                            //keep the notes the user created
                            //that haven't been saved yet
                            List<ProgressNote> savedProgressNotes = new ArrayList<>();
                            if (m_currentVisit.getProgressNotes() != null) {
                                for (ProgressNote pn : m_currentVisit.getProgressNotes()) {
                                    // A note with no key has not been stored on the server yet, so
                                    // the server's copy of the visit does not have it.
                                    if (pn.getSubjectVisitProgressNoteKey() == null) {
                                        savedProgressNotes.add(pn);
                                    }
                                }
                            }


                            // This replaces the visit object, so the unsaved notes gathered above
                            // would be lost without the loop that follows.
                            m_currentVisit = m_subjectBinder.findVisitByStudyVisitKey(m_currentVisit.getStudyVisitKey());

                            //re-add the unsaved notes to the updated visit
                            for (ProgressNote pn : savedProgressNotes) {
                                // Only the user key, status and note text are carried over to the
                                // new note.
                                m_currentVisit.addProgressNote(pn.getUserKey(), pn.getStatus(), pn.getNote());
                            }

                            // Must run after the visit is replaced so the current procedure points
                            // into the new visit, not the stale one.
                            m_currentProcedure = m_currentVisit.findProcedureByStudyProcedureKey(m_currentProcedure.getStudyProcedureKey());
                        }
                    }
                }
            } catch (IOException e) {
                m_errorMessage = getString(R.string.unable_to_connect_to_server);
                e.printStackTrace();
            } catch (CrioSecurityException e) {
                // A security failure sends the user to log in and sets no error message.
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

            // Login takes precedence over any error message.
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
	 * Completes the current procedure, syncs the binder, then moves on to the next incomplete
	 * procedure or to 'Complete Visit'.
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
	    	    m_subjectBinder.setCurrentVisitStudyVisitKey(m_currentVisit.getStudyVisitKey());
	    	    m_subjectBinder.setCurrentVisitStudyProcedureKey(m_currentProcedure.getStudyProcedureKey());
	    	    // The server is asked to lock the next procedure; if it cannot, the reason comes
	    	    // back as the binder's lock error.
	    	    m_subjectBinder.setLockNextProcedure(true);
	    	    
	    	    //tell the server to sync the subjectBinder and return an updated one
	    	    m_subjectBinder = client.syncSubjectBinder(m_subjectBinder);

                long elapsedTime = System.currentTimeMillis() - start;

                System.out.println("SYNC TASK: " + elapsedTime + "ms");
	    	    
	    	    //update the currentProcedure and currentVisit with copies of the updated versions in the subjectBinder
	    	    m_currentVisit = m_subjectBinder.findVisitByVisit(m_currentVisit);
				m_currentProcedure = m_currentVisit.findProcedureByStudyProcedureKey(m_currentProcedure.getStudyProcedureKey());
				
				// Kept so the status can be put back if a later save fails.
				m_currentProcedureLastStatus = m_currentProcedure.getStatus();
				
				// The snapshot is taken from the server's copy after the sync, not from the local
				// edits.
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
					// The nav list is rebuilt even when the sync failed, so it shows whatever
					// state the binder is in.
					m_proceduresListNavAdaptor.clear();
					m_proceduresListNavAdaptor.addAll(createProcedureList());
					
					if (m_errorMessage == null)
					{
						
						//show the next procedure to the user
						Visit updatedCurrentVisit = m_subjectBinder.findVisitByStudyVisitKey(m_currentVisit.getStudyVisitKey());
						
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
				// In a finally block so the flag is cleared even if updating the screen throws.
				isSaveRunning = false;
			}
		}
	}
	
	/**
	 * Syncs a multi-record procedure while keeping it locked, then redraws it, optionally with a
	 * new blank record added.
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
	    	    // Unlike save and continue, the lock stays on the current procedure because the
	    	    // user keeps editing it.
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
				
				// Set only once the sync and lookups have succeeded; a later failure still sets an
				// error message, and that blocks the save.
				m_saveSubjectBinderRecord = true;
				
				if (m_addAnotherRecord) {
					// Added after the snapshot, so the blank record is not part of the previous
					// answers.
					m_currentProcedure.addNewBlankRecord();
				}

                // Rebuilt here for the refreshed procedure object before the screen is laid out in
                // onPostExecute.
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
					// The nav is updated even on error so it matches the binder held now.
					updateProcedureNav();
					
					if (m_errorMessage == null) {
						layoutMultiRecordProcedure(inflater, saveAndContinueButtonPanel);
						// The layout is rebuilt, so the view is scrolled back to the top of the
						// questions.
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
 
}
