/*
 * Lists today's appointments for the signed-in user and lets them start, resume or cancel a visit.
 * The refresh button and every return to the foreground run DownloadAppointmentsTask, which fills
 * the shared m_appointments list; it then calls setupViews to build the rows and starts
 * DownloadSubjectBinders to cache subject binders locally in the background. Tapping a row runs
 * SelectAppointmentTask, which fetches the list again to spot changes, and then selectAppointment
 * uses the visit status to show an alert, a confirmation or the start dialog. StartAppointmentTask
 * and CancelVisitTask make the server calls. Each task sends a security failure to the login
 * prompt and any other failure to an alert.
 */
package io.peltenor.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.db.SubjectBinderRecord;
import io.peltenor.android.db.UserRecord;
import io.peltenor.android.patientlist.AppointmentsAdaptor;
import io.peltenor.android.util.AppUtil;
import io.peltenor.webservice.client.CrioWebServiceClient;
import io.peltenor.webservice.data.Appointment;
import io.peltenor.webservice.data.CrioSite;
import io.peltenor.webservice.data.CrioUser;
import io.peltenor.webservice.data.StartAppointmentResponse;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;
import io.peltenor.webservice.exception.CrioSecurityException;
import io.peltenor.webservice.exception.CrioServerException;
import io.peltenor.webservice.exception.CrioWebServiceException;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Holds no appointment data of its own between runs. Its state is m_appointments, the shared
 * progress dialog and the current confirmation dialog, all of which the background tasks replace
 * or reuse.
 */
public class TodaysVisitsActivity extends AppCompatActivity
{
    private CrioSite m_currentSite;
    /**
     * Replaced from background threads by DownloadAppointmentsTask and SelectAppointmentTask. It
     * is read by setupViews, by the row click handler through the row position, and by the binder
     * sync, so its order must match the rows of the list.
     */
    List<Appointment> m_appointments;
    private ListView m_appointmentsList;
    /**
     * Points at the most recent progress dialog only: each showProgressDialog call replaces it
     * with a new instance. hideProgressDialog, setupViews and SelectAppointmentTask use it without
     * a null check, so showProgressDialog must have run first.
     */
    ProgressDialog m_progressDialog = null;
    /**
     * The confirmation dialog now on screen. showAlertConfirm replaces it, and the OK listeners
     * passed in close it through this field, not through a local reference.
     */
    private Dialog alertConfirmDialog;

    /**
     * Appointments are not loaded here, because onResume always follows onCreate and does the
     * first download.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todays_visits);

        getSupportActionBar().setTitle(R.string.select_patient_visit);
        // Lets the user reload the list by hand. Each click starts a new, independent download
        // task with its own progress dialog.
        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new DownloadAppointmentsTask().execute();
            }
        });
    }

    /**
     * Loads the list again each time the activity comes back to the foreground, for example after
     * returning from VisitActivity, so visit statuses shown in the list match the server.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        new DownloadAppointmentsTask().execute();
    }


    /**
     * The menu resource must define R.id.loggedin_user, because its item is used below without a
     * null check. The user's name is added as an extra item only for a signed-in user who is not
     * the sandbox user.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.todays_visits_activity_menu, menu);
        CrioUser user = AppUtil.getUser();

        // add logged in user to menu
        if (user != null && !user.isSandboxUser())
        {
            String userName = user.getFirstName()+" "+user.getLastName();
            SpannableString s = new SpannableString(userName);
            s.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, s.length(), 0);
            // Group 0, item id 0, order 1. Because the id is 0, onOptionsItemSelected never treats
            // a tap on the name as a logout.
            menu.add(0, 0, 1, s).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }


        MenuItem userMenuItem = menu.findItem(R.id.loggedin_user);
        // The logo is the fallback icon for a missing user, the sandbox user, or a user whose
        // cached picture can't be read.
        if (user == null || user.isSandboxUser())
        {
            userMenuItem.setIcon(R.drawable.crio_logo);
        }
        else
        {
            // add logged in user icon to menu
            File tempFile = new File(getCacheDir(), user.getUsername());
            Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
            if (bitmap != null)
            {
                Bitmap circleBitmap = AppUtil.createCircleBitmap(bitmap);
                userMenuItem.setIcon(new BitmapDrawable(getResources(), circleBitmap));
            }
            else
            {
                userMenuItem.setIcon(R.drawable.crio_logo);
            }
        }

        return true;
    }

    /**
     * Only the logout item has an action. The method returns false for every item, so the menu
     * selection is never reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.logout)
        {
            logout();
        }
        return false;
    }

    /**
     * Shown when the server rejects the security token. The isFinishing guard stops a dialog from
     * being attached to an activity that is closing. OK both closes the dialog and logs out.
     */
    public void showLogin()
    {
        if (isFinishing()) return;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);
        TextView alertMessage = (TextView)dialog.findViewById(R.id.alertMessage);
        alertMessage.setText(R.string.login_timeout);
        final Button okButton = (Button)dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                logout();
            }
        });
        dialog.show();
    }

    /**
     * The user and the token in AppUtil are cleared before LoginActivity starts, so nothing after
     * this uses the old session. finish() removes this screen from the back stack, so Back can't
     * return to it.
     */
    public void logout()
    {
        AppUtil.setUser(null);
        AppUtil.setSecurityToken(null);

        Intent intent = new Intent(TodaysVisitsActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Must run on the UI thread after m_appointments has been set. It switches between the list
     * and the empty-state view, builds the adapter and wires up row clicks.
     */
    public void setupViews()
    {
        View noVisitsView = findViewById(R.id.no_visits_today);
        m_appointmentsList = (ListView) findViewById(R.id.appointments_list);

        // An empty or null list shows the "no visits" view and closes the progress dialog. The
        // dialog must already exist at this point.
        if (Util.isEmptyOrNull(m_appointments))
        {
            m_appointmentsList.setVisibility(View.GONE);
            noVisitsView.setVisibility(View.VISIBLE);
            m_progressDialog.dismiss();
            return;
        }
        else
        {
            m_appointmentsList.setVisibility(View.VISIBLE);
            noVisitsView.setVisibility(View.GONE);
        }
        AppointmentsAdaptor appointmentsAdaptor = new AppointmentsAdaptor(this, m_appointments);

        // Counts the unprocessed appointments before the first processed one. For example, the
        // flags [false, false, true, false] give 2. If no appointment has been processed, the
        // value equals the list size.
        int firstProcessedAppointmentIndex = 0;
        for (Appointment appointment : m_appointments)
        {
            if (appointment.hasBeenProcessed())
            {
                break;
            }
            firstProcessedAppointmentIndex++;
        }

        appointmentsAdaptor.setFirstProcessedAppointmentIndex(firstProcessedAppointmentIndex);
        m_appointmentsList.setAdapter(appointmentsAdaptor);
        // The row position indexes m_appointments directly, which is correct only while the
        // adapter was built from that same list.
        m_appointmentsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                final Appointment appointment = m_appointments.get(position);
                Visit visit = appointment.getVisit();

                // Completed, partly completed, cancelled and completed-outside visits are refused
                // here, before any network call. Every other status goes to SelectAppointmentTask,
                // which refreshes the list and checks again through selectAppointment.
                if ((visit.getIsStatusPartiallyCompleted() || visit.getIsStatusCompleted()))
                {
                    showAlert(getString(R.string.visit_completed_by_someone, visit.getUserFullName()));
                    return;
                }
                else if (visit.getIsStatusCancelled())
                {
                    showAlert(getString(R.string.visit_cancelled_by_someone, visit.getUserFullName()));
                    return;
                }
                else if (visit.getIsStatusCompletedOutside())
                {
                    showAlert(getString(R.string.visit_completed_outside_by_someone, visit.getUserFullName()));
                    return;
                }
                else
                {
                    new SelectAppointmentTask(appointment).execute();
                }
            }
        });
    }

    /**
     * Picks the action from the visit status. The first matching branch wins, so completed and
     * cancelled visits are refused before the in-progress and paused checks run. AppUtil.getUser()
     * must not be null for the in-progress and paused branches.
     */
    public void selectAppointment(final Appointment appointment)
    {
        Visit visit = appointment.getVisit();

        if ((visit.getIsStatusPartiallyCompleted() || visit.getIsStatusCompleted()))
        {
            showAlert(getString(R.string.visit_completed_by_someone, visit.getUserFullName()));
            return;
        }
        else if (visit.getIsStatusCancelled())
        {
            showAlert(getString(R.string.visit_cancelled_by_someone, visit.getUserFullName()));
            return;
        }
        else if (visit.getIsStatusCompletedOutside())
        {
            showAlert(getString(R.string.visit_completed_outside_by_someone, visit.getUserFullName()));
            return;
        }
        else if (visit.getIsStatusInProgress())
        {
            // The message names the other user if the visit was started by someone else and says
            // "you" otherwise. Confirming either message starts the appointment.
            if (AppUtil.getUser().getUserKey().equals(visit.getUserKey()) == false)
            {
                showAlertConfirm(getString(R.string.visit_in_progress_by_someone, visit.getUserFullName()),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The task starts before the dialog closes. alertConfirmDialog
                                // still refers to this dialog because showAlertConfirm assigned it
                                // just before showing it.
                                new StartAppointmentTask(appointment).execute();
                                alertConfirmDialog.dismiss();
                                return;
                            }
                        });
            }
            else
            {
                showAlertConfirm(getString(R.string.visit_in_progress_by_you),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                new StartAppointmentTask(appointment).execute();
                                alertConfirmDialog.dismiss();
                                return;
                            }
                        });
            }
        }
        else if (visit.getIsStatusPaused())
        {
            // The default message assumes the current user paused the visit. It is swapped for the
            // message naming the other user when the user keys differ.
            String message = getString(R.string.visit_paused_by_you_continue_the_visit);

            if (AppUtil.getUser().getUserKey().equals(visit.getUserKey()) == false)
            {
                message = getString(R.string.visit_paused_by_someone_continue_the_visit, visit.getUserFullName());
            }


            showAlertConfirm(message,
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            new StartAppointmentTask(appointment).execute();
                            alertConfirmDialog.dismiss();
                            return;
                        }
                    });
            return;
        }
        else
        {
            // Any status that none of the checks above match opens the start/cancel dialog.
            showStartVisitDialog(appointment);
        }
    }

    /**
     * Builds a dialog showing the appointment details, with a start button, a close button and
     * three cancellation reasons. Picking a reason reveals the comments box, and the Cancel button
     * sends the chosen reason to the server.
     */
    protected void showStartVisitDialog(final Appointment appointment)
    {
        final Dialog preVisit = new Dialog(this);
        preVisit.requestWindowFeature(Window.FEATURE_NO_TITLE);
        preVisit.setContentView(R.layout.start_visit_dialog);
        preVisit.setCanceledOnTouchOutside(true);

        // The layout params are copied from the dialog window, widened to full screen width and
        // applied after show() at the end of this method.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(preVisit.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView number = (TextView)preVisit.findViewById(R.id.number);
        TextView time = (TextView)preVisit.findViewById(R.id.time);
        TextView patient = (TextView)preVisit.findViewById(R.id.patient);
        TextView patientName = (TextView)preVisit.findViewById(R.id.patient_name);
        TextView visit = (TextView)preVisit.findViewById(R.id.visit);
        TextView provider = (TextView)preVisit.findViewById(R.id.provider);
        final TextView status = (TextView)preVisit.findViewById(R.id.status);
        final TextView noShow = (TextView)preVisit.findViewById(R.id.noshow);
        final TextView siteCancelled = (TextView)preVisit.findViewById(R.id.siteCancelled);
        final TextView patientCancelled = (TextView)preVisit.findViewById(R.id.patientCancelled);
        Button startVisit = (Button)preVisit.findViewById(R.id.startvisit);
        ImageButton cancelButton = (ImageButton)preVisit.findViewById(R.id.cancelButton);
        final LinearLayout commentsLayout = (LinearLayout) preVisit.findViewById(R.id.commentsLayout);
        Button cancel = (Button) preVisit.findViewById(R.id.cancel);
        final EditText comments = (EditText)preVisit.findViewById(R.id.comments);

        number.setText(appointment.getStudy().getProtocolNumber());
        // Formats the start time as the hour without a leading zero, minutes and an AM/PM marker,
        // for example "2:05 PM".
        time.setText(DateFormat.format("h:mm a", appointment.getStart()));
        patient.setText(appointment.getSubject().getPatientId());
        patientName.setText(appointment.getSubject().getPatientName());
        visit.setText(appointment.getVisit().getVisitNumber());
        // Puts each assigned user's name on its own line.
        provider.setText(Util.join("\n", appointment.getAssignedUserNames()));
        status.setText(appointment.getSubject().getStatusAsString());

        // Reads the reason the user picked from the view tags, where a tag of true marks the
        // selected reason. The touch listener clears the other tags, so at most one is true. The
        // checks still run in a fixed order: site cancelled, then no show, then patient cancelled.
        View.OnClickListener cancelClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Boolean siteCancelledInvoked = (Boolean)siteCancelled.getTag();
                Boolean noShowInvoked = (Boolean)noShow.getTag();
                Boolean patientCancelledInvoked = (Boolean)patientCancelled.getTag();
                String commentsText = comments.getText().toString();

                Integer cancellationReason = null;

                if (siteCancelledInvoked != null && siteCancelledInvoked == true)
                {
                    cancellationReason = Visit.S_CANCELLATION_REASON_SITE_CANCELLED;
                }
                else if (noShowInvoked != null && noShowInvoked == true)
                {
                    cancellationReason = Visit.S_CANCELLATION_REASON_NO_SHOW;
                }
                else if (patientCancelledInvoked != null && patientCancelledInvoked == true)
                {
                    cancellationReason = Visit.S_CANCELLATION_REASON_PATIENT_CANCELLED;
                }

                // If no reason was picked, the dialog closes without a server call. The comments
                // are sent exactly as typed, even if empty.
                if (cancellationReason != null)
                {
                    new CancelVisitTask(appointment.getVisit(), cancellationReason, commentsText).execute();
                }

                preVisit.dismiss();
            }
        };

        // Any touch event on a reason, down, move or up, marks that reason bold, tags it true,
        // clears the other two and shows the comments box.
        View.OnTouchListener listener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                commentsLayout.setVisibility(View.VISIBLE);

                if (v.equals(siteCancelled))
                {
                    siteCancelled.setTypeface(null, Typeface.BOLD);
                    noShow.setTypeface(null, Typeface.NORMAL);
                    patientCancelled.setTypeface(null, Typeface.NORMAL);
                    siteCancelled.setTag(true);
                    noShow.setTag(null);
                    patientCancelled.setTag(null);
                }
                else if (v.equals(noShow))
                {
                    siteCancelled.setTypeface(null, Typeface.NORMAL);
                    noShow.setTypeface(null, Typeface.BOLD);
                    patientCancelled.setTypeface(null, Typeface.NORMAL);
                    noShow.setTag(true);
                    siteCancelled.setTag(null);
                    patientCancelled.setTag(null);
                }
                else
                {
                    siteCancelled.setTypeface(null, Typeface.NORMAL);
                    noShow.setTypeface(null, Typeface.NORMAL);
                    patientCancelled.setTypeface(null, Typeface.BOLD);
                    patientCancelled.setTag(true);
                    siteCancelled.setTag(null);
                    noShow.setTag(null);
                }

                // Returning false leaves the touch event unconsumed, so the view's normal click
                // and focus handling still run.
                return false;
            }
        };

        // setup cancel listeners
        cancel.setOnClickListener(cancelClickListener);

        siteCancelled.setOnTouchListener(listener);
        noShow.setOnTouchListener(listener);
        patientCancelled.setOnTouchListener(listener);

        // Starts the visit straight away, with no confirmation step. This path is reached only for
        // statuses that selectAppointment did not stop.
        startVisit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new StartAppointmentTask(appointment).execute();
                preVisit.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                preVisit.dismiss();
            }
        });

        preVisit.show();
        preVisit.getWindow().setAttributes(lp);
    }

    /**
     * Creates a new spinner dialog on each call and overwrites the field. An outside touch can't
     * close it. While the activity is finishing, nothing is created and the field keeps its old
     * dialog.
     */
    protected void showProgressDialog()
    {
        if (isFinishing()) return;
        m_progressDialog = new ProgressDialog(this);
        m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_progressDialog.setMessage(getString(R.string.loading_please_wait));
        m_progressDialog.setIndeterminate(true);
        m_progressDialog.setCanceledOnTouchOutside(false);
        m_progressDialog.show();
    }

    /**
     * Uses hide(), which keeps the dialog object. The field must not be null, so
     * showProgressDialog must have run earlier.
     */
    protected void hideProgressDialog()
    {
        m_progressDialog.hide();
    }

    /**
     * Fetches the appointment list for the current security token. Failures are recorded in two
     * flags that onPostExecute checks on the UI thread: the login flag first, then the error
     * message.
     */
    private class DownloadAppointmentsTask extends AsyncTask<Void, Void, Void>
    {
        private String m_errorMessage = null;
        private boolean m_showLogin = false;

        @Override
        protected void onPreExecute()
        {
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            CrioWebServiceClient client = new CrioWebServiceClient();
            try
            {
                client.setSecurityToken(AppUtil.getSecurityToken());
                // Writes the shared list from the background thread. The list is only read for
                // display in onPostExecute, which runs after this method returns.
                m_appointments = client.getAppointments();
            }
            catch (IOException e)
            {
                m_errorMessage = getString(R.string.unable_to_connect_to_server);
                e.printStackTrace();
            }
            catch (CrioSecurityException e)
            {
                m_showLogin = true;
                e.printStackTrace();
            }
            catch (CrioServerException e)
            {
                m_errorMessage = getString(R.string.internal_server_error);
                e.printStackTrace();
            }
            catch (CrioWebServiceException e)
            {
                // A non-blank error text from the server is preferred over the exception message.
                if (Util.isBlankOrNull(e.getError()) == false)
                {
                    m_errorMessage = e.getError();
                }
                else
                {
                    m_errorMessage = e.getMessage();
                }
                e.printStackTrace();
            }
            catch (Exception e)
            {
                // If getMessage() is null, m_errorMessage stays null, no alert appears, and
                // onPostExecute continues to the binder sync and setupViews.
                m_errorMessage = e.getMessage();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params)
        {
            hideProgressDialog();

            if (m_showLogin == true)
            {
                showLogin();
                return;
            }

            if (m_errorMessage != null)
            {
                showAlert(m_errorMessage);
                return;
            }

            // Runs on THREAD_POOL_EXECUTOR, not on the serial executor that execute() uses, so the
            // binder downloads can run alongside later tasks instead of holding them up. It starts
            // before setupViews, and both read m_appointments.
            new DownloadSubjectBinders().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            setupViews();

        }
    }

    /**
     * Keeps the local store in step with the appointment list without showing a progress dialog.
     * It saves the list and sync times on the user record, downloads each subject binder whose
     * stored copy is missing or out of date, and then prunes old binders.
     */
    private class DownloadSubjectBinders extends AsyncTask<Void, Void, Void>
    {
        private String m_errorMessage = null;
        private boolean m_showLogin = false;

        @Override
        protected Void doInBackground(Void... params)
        {
            CrioWebServiceClient client = null;
            try
            {
                // sandbox user
                if (AppUtil.getUser().isSandboxUser())
                {
                    return null;
                }

                // One timestamp is used for the last sync attempt, the last sync date and every
                // binder saved in this pass.
                Date date = new Date();
                // findByUsername's result is used without a null check, so a record for the
                // signed-in username must already exist.
                UserRecord userRecord = new UserRecord(getApplicationContext()).findByUsername(AppUtil.getUser().getUsername());
                userRecord.setAppointments(m_appointments);
                userRecord.setLastSyncAttempt(date);
                userRecord.setLastSyncDate(date);
                userRecord.save();

                // A count starting at 1 that numbers each appointment in the timing log line.
                int i = 0;
                client = new CrioWebServiceClient();
                client.setSecurityToken(AppUtil.getSecurityToken());
                for (Appointment appointment : m_appointments)
                {
                    i++;
                    long start = System.currentTimeMillis();
                    SubjectBinderRecord subjectBinderRecord = new SubjectBinderRecord(getApplicationContext()).findBySubjectKey(appointment.getSubject().getSubjectKey());

                    // A binder is fetched only when there is no local record or its stored
                    // last-updated value differs from the appointment's. For example, stored T1
                    // and appointment T2 triggers a download, while stored T2 and appointment T2
                    // skips it.
                    if (subjectBinderRecord == null || subjectBinderRecord.getSubjectBinderLastUpdated().equals(appointment.getSubjectBinderLastUpdated()) == false)
                    {

                        long startDownload = System.currentTimeMillis();
                        SubjectBinder subjectBinder = client.getSubjectBinder(appointment.getSubject());
                        long endDownload = System.currentTimeMillis();

                        SubjectBinderRecord.updateSubjectBinderRecord(getApplicationContext(), subjectBinder, date);
                        System.out.println("DOWNLOADED SUBJECT BINDER "+(i)+": "+subjectBinder.getVisits().size()+" Visits -> "+(endDownload - startDownload)+ "ms sync time, "+(System.currentTimeMillis() - start)+"ms total");
                    }
                }
                // Passes a cutoff of two days before now to deleteOldSubjectBinders. An exception
                // earlier in the loop skips this step and the remaining appointments, but binders
                // already saved stay saved.
                new SubjectBinderRecord(getApplicationContext()).deleteOldSubjectBinders(Util.getDateDaysAgo(2));
            }
            catch (IOException e)
            {
                m_errorMessage = getString(R.string.unable_to_connect_to_server);
                e.printStackTrace();
            }
            catch (CrioSecurityException e)
            {
                m_showLogin = true;
                e.printStackTrace();
            }
            catch (CrioServerException e)
            {
                m_errorMessage = getString(R.string.internal_server_error);
                e.printStackTrace();
            }
            catch (CrioWebServiceException e)
            {
                if (Util.isBlankOrNull(e.getError()) == false)
                {
                    m_errorMessage = e.getError();
                }
                else
                {
                    m_errorMessage = e.getMessage();
                }
                e.printStackTrace();
            }
            catch (Exception e)
            {
                m_errorMessage = e.getMessage();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params)
        {
            // This task never shows a progress dialog, so there is none to hide. It only reports
            // login or error outcomes.
            if (m_showLogin == true)
            {
                showLogin();
                return;
            }

            if (m_errorMessage != null)
            {
                showAlert(m_errorMessage);
                return;
            }
        }
    }

    /**
     * Sends a visit cancellation with a reason code and free-text comments. On success it reloads
     * the appointment list so the new status appears.
     */
    private class CancelVisitTask extends AsyncTask<Void, Void, Void>
    {

        private Visit m_visit;
        private String m_errorMessage = null;
        private boolean m_showLogin = false;
        private Integer m_cancellationReason;
        private String m_comments;

        public CancelVisitTask(Visit visit, Integer cancellationReason, String comments)
        {
            m_visit = visit;
            m_cancellationReason = cancellationReason;
            m_comments = comments;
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
                client.cancelVisit(m_visit, m_cancellationReason, m_comments);

            }
            catch (IOException e)
            {
                m_errorMessage = getString(R.string.unable_to_connect_to_server);
                e.printStackTrace();
            }
            catch (CrioSecurityException e)
            {
                m_showLogin = true;
                e.printStackTrace();
            }
            catch (CrioServerException e)
            {
                m_errorMessage = getString(R.string.internal_server_error);
                e.printStackTrace();
            }
            catch (CrioWebServiceException e)
            {
                if (Util.isBlankOrNull(e.getError()) == false)
                {
                    m_errorMessage = e.getError();
                }
                else
                {
                    m_errorMessage = e.getMessage();
                }
                e.printStackTrace();
            }
            catch (Exception e)
            {
                m_errorMessage = e.getMessage();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params)
        {
            hideProgressDialog();

            if (m_showLogin == true)
            {
                showLogin();
                return;
            }
            if (m_errorMessage != null)
            {
                showAlert(m_errorMessage);
                return;
            }

            // The reload starts only on success. After a failure the list stays as it was.
            new DownloadAppointmentsTask().execute();

        }
    }

    /**
     * Asks the server to start the appointment, saves any subject binder returned with the
     * response, and checks that a current local binder exists before VisitActivity opens. The
     * response error text is checked separately in onPostExecute.
     */
    private class StartAppointmentTask extends AsyncTask<Void, Void, Void>
    {

        private Appointment m_appointment;
        private String m_errorMessage = null;
        private boolean m_showLogin = false;
        private StartAppointmentResponse startAppointmentResponse = null;

        public StartAppointmentTask(Appointment appointment)
        {
            m_appointment = appointment;
        }

        @Override
        protected void onPreExecute()
        {
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params)
        {

            CrioWebServiceClient webClient = new CrioWebServiceClient();
            try
            {
                webClient.setSecurityToken(AppUtil.getSecurityToken());
                startAppointmentResponse = webClient.startAppointment(m_appointment);

                // save updated subject binder that was returned from StartAppointment() call
                if (startAppointmentResponse.getUpdatedSubjectBinder() != null)
                {
                    new SubjectBinderRecord(getApplicationContext());
                    SubjectBinderRecord.updateSubjectBinderRecord(getApplicationContext(), startAppointmentResponse.getUpdatedSubjectBinder(), new Date());
                }

                // Same freshness rule as the background sync. A missing record, or a stored
                // last-updated value that differs from the appointment's, leads to a full binder
                // download.
                SubjectBinderRecord subjectBinderRecord = new SubjectBinderRecord(getApplicationContext())
                        .findBySubjectKey(m_appointment.getSubject().getSubjectKey());

                if (subjectBinderRecord == null
                        || subjectBinderRecord.getSubjectBinderLastUpdated().equals(m_appointment.getSubjectBinderLastUpdated()) == false)
                {
                    Date date = new Date();
                    SubjectBinder subjectBinder = webClient.getSubjectBinder(m_appointment.getSubject());
                    SubjectBinderRecord.updateSubjectBinderRecord(getApplicationContext(), subjectBinder, date);

                }
            }
            catch (IOException e)
            {
                m_errorMessage = getString(R.string.unable_to_connect_to_server);
                e.printStackTrace();
            }
            catch (CrioSecurityException e)
            {
                m_showLogin = true;
                e.printStackTrace();
            }
            catch (CrioServerException e)
            {
                m_errorMessage = getString(R.string.internal_server_error);
                e.printStackTrace();
            }
            catch (CrioWebServiceException e)
            {
                if (Util.isBlankOrNull(e.getError()) == false)
                {
                    m_errorMessage = e.getError();
                }
                else
                {
                    m_errorMessage = e.getMessage();
                }
                e.printStackTrace();
            }
            catch (Exception e)
            {
                m_errorMessage = e.getMessage();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params)
        {
            hideProgressDialog();

            if (m_showLogin == true)
            {
                showLogin();
                return;
            }
            if (m_errorMessage != null)
            {
                showAlert(m_errorMessage);
                return;
            }

            if (startAppointmentResponse != null)
            {
                // App user-friendly errors
                if (Util.isBlankOrNull(startAppointmentResponse.getError()) == false)
                {
                    showAlert(startAppointmentResponse.getError());
                    new DownloadAppointmentsTask().execute();
                }
                else
                {
                    Intent intent = new Intent(TodaysVisitsActivity.this, VisitActivity.class);
                    // The appointment is passed in the intent under the key "appointment".
                    // putExtra accepts it only if Appointment is Serializable or Parcelable.
                    intent.putExtra("appointment", m_appointment);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Fetches the appointment list again before acting on a row tap, so the status decision uses
     * current data. If anything changed, it swaps in the new list and the matching new
     * appointment.
     */
    private class SelectAppointmentTask extends AsyncTask<Void, Void, Void>
    {

        Appointment m_appointment;
        private String m_errorMessage = null;
        private boolean m_showLogin = false;
        protected boolean m_hasAppointmentChanges = false;

        public SelectAppointmentTask(Appointment appointment)
        {
            m_appointment = appointment;
        }

        @Override
        protected void onPreExecute()
        {
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // no need for this if it is the sandbox user..
            if (AppUtil.getUser().isSandboxUser())
            {
                return null;
            }
            CrioWebServiceClient client = new CrioWebServiceClient();
            try
            {
                client.setSecurityToken(AppUtil.getSecurityToken());
                List<Appointment> appointments = client.getAppointments();

                // A different count marks a change. For equal counts the lists are compared item
                // by item, for example three items with only the second differing still set the
                // flag. The loop does not stop at the first difference.
                if (appointments.size() != m_appointments.size())
                {
                    m_hasAppointmentChanges = true;
                }
                else
                {
                    int i = 0;
                    for (Appointment appointment : appointments)
                    {
                        Appointment oldAppt = m_appointments.get(i);
                        if (oldAppt.isDifferent(appointment))
                        {
                            m_hasAppointmentChanges = true;
                        }
                        i++;
                    }
                }
                if (m_hasAppointmentChanges == true)
                {
                    m_appointments = appointments;

                    // Finds the tapped appointment in the new list by both study-visit key and
                    // subject key. If none matches, the old object is kept; if several match, the
                    // last one wins.
                    for (Appointment appointment : m_appointments)
                    {
                        if (appointment.getVisit().getStudyVisitKey().equals(m_appointment.getVisit().getStudyVisitKey())
                                && appointment.getVisit().getSubjectKey().equals(m_appointment.getVisit().getSubjectKey()))
                        {
                            m_appointment = appointment;
                        }
                    }

                }
            }
            catch (IOException e)
            {
                m_errorMessage = getString(R.string.unable_to_connect_to_server);
                e.printStackTrace();
            }
            catch (CrioSecurityException e)
            {
                m_showLogin = true;
                e.printStackTrace();
            }
            catch (CrioServerException e)
            {
                m_errorMessage = getString(R.string.internal_server_error);
                e.printStackTrace();
            }
            catch (CrioWebServiceException e)
            {
                if (Util.isBlankOrNull(e.getError()) == false)
                {
                    m_errorMessage = e.getError();
                }
                else
                {
                    m_errorMessage = e.getMessage();
                }
                e.printStackTrace();
            }
            catch (Exception e)
            {
                m_errorMessage = e.getMessage();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params)
        {
            hideProgressDialog();

            if (m_showLogin == true)
            {
                showLogin();
                return;
            }
            if (m_errorMessage != null)
            {
                showAlert(m_errorMessage);
                return;
            }
            // After a change the rows are rebuilt from the new list and the binder sync runs again
            // in the background.
            if (m_hasAppointmentChanges == true)
            {
                setupViews();

                new DownloadSubjectBinders().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Closes the spinner that hideProgressDialog only hid. setupViews may already have
            // closed it.
            m_progressDialog.dismiss();

            // Runs whether or not the list changed, using the refreshed appointment when there was
            // one.
            selectAppointment(m_appointment);
        }
    }

    /**
     * Shows a message with only an OK button, which just closes it. The isFinishing guard stops a
     * dialog from being attached to an activity that is closing.
     */
    private void showAlert(String message)
    {
        if (isFinishing()) return;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);

        TextView alertMessage = (TextView)dialog.findViewById(R.id.alertMessage);
        alertMessage.setText(message);

        final Button okButton = (Button)dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Closes any confirmation dialog still open so that the field tracks only one. Cancel only
     * closes the dialog. The OK behaviour comes from the caller, whose listener must close the
     * dialog itself through alertConfirmDialog.
     */
    private void showAlertConfirm(String message, View.OnClickListener okButtonClickListener)
    {
        if (alertConfirmDialog != null)
        {
            alertConfirmDialog.dismiss();
        }

        alertConfirmDialog = new Dialog(this);
        alertConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertConfirmDialog.setContentView(R.layout.alert_confirm_dialog);

        TextView alertMessage = (TextView) alertConfirmDialog.findViewById(R.id.alertMessage);
        alertMessage.setText(message);

        final Button cancelButton = (Button) alertConfirmDialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertConfirmDialog.dismiss();
            }
        });

        final Button okButton = (Button) alertConfirmDialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(okButtonClickListener);

        alertConfirmDialog.show();
    }
}
