package io.peltenor.android.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.util.AppUtil;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProcedureQuestion;
import io.peltenor.webservice.data.ProgressNote;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;
import java.util.HashMap;
import java.util.Map;

public class VisitActivity extends AppCompatActivity {
    public static String S_BULLET = "\u2022 ";

    /**
     * Static, so the guard covers every instance of this activity. While it is true, a procedure
     * that passes validation does not run its task.
     */
    public static boolean isSaveRunning = false;

    Visit m_currentVisit;
    Procedure m_currentProcedure;

    LinearLayout m_procedureQuestionsContainer = null;

    protected void disableEditableFields(ViewGroup layout) {
        for(int index = 0; index < layout.getChildCount(); ++index) {
            View nextChild = layout.getChildAt(index);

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
                // CheckBox and RadioButton are Button subclasses, so they must be matched before
                // this branch; otherwise they would be hidden instead of disabled.
                nextChild.setVisibility(View.GONE);
            }
            else if(nextChild instanceof ViewGroup) {
                disableEditableFields((ViewGroup) nextChild);
            }

            // The id checks run after the type branch for every child, including ViewGroups
            // already recursed into.
            int viewId = nextChild.getId();

            // Delete button
            if(viewId == R.id.deleteMultirecord) {
                nextChild.setVisibility(View.GONE);
            }
            // Arrow in multirecord header
            else if(viewId != R.id.multirecord_header_arrow) {
                // Clears the handler instead of calling setClickable(false), so
                // permanentProcedureEnableFields cannot restore it. The check runs for containers
                // too, after recursion. Only the multirecord header arrow keeps its listener.
                nextChild.setOnClickListener(null);
            }
        }
    }

    /**
     * Reversible disable for a permanent procedure. The "has changes" checkbox and the
     * save-and-continue button stay enabled, visible and clickable. Everything else is locked and
     * delete buttons are hidden.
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
                // Leaves listeners in place and only turns off clickability, so
                // permanentProcedureEnableFields can reverse it with setClickable(true).
                nextChild.setClickable(false);
            }
        }
    }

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
                // The skip button is never made visible here; it keeps whatever visibility it had.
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
                // Applies to every other view, including containers, so views that were never
                // clickable become clickable.
                nextChild.setClickable(true);

            }

            if(viewId == R.id.has_no_entry) {
                // The has_no_entry view must be a CheckBox or this cast throws.
                CheckBox hasNoEntryChk = (CheckBox)nextChild;
                if(!m_currentProcedure.getHasPopulatedRecords()) {
                    hasNoEntryChk.setEnabled(true);
                }
            }
        }
    }

    public void validateProcedureAndRun(final AsyncTask<Void, Void, Void> task) {
        // Returns without doing anything while a dialog is already showing, so repeated taps
        // cannot stack alerts.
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
                isSaveRunning = true;
                // An AsyncTask instance can be executed only once; a second execute throws. The
                // flag also keeps the same task from being started twice.
                task.execute();
            }
        }
        else {
            showValidateProcedureAlert(task);
        }
    }

    /**
     * Builds an alert with a panel for changed answers, which need a reason, and a panel for
     * unanswered questions. From the unanswered panel the user can add a progress note or mark
     * questions not done. The task runs only from Continue.
     */
    protected void showValidateProcedureAlert(final AsyncTask<Void, Void, Void> taskToRunOnSuccess) {
        // Shown while the dialog is assembled and hidden just before the dialog appears.
        showProgressDialog();

        // Mark the procedure as completed
        m_currentProcedure.markCompleted(AppUtil.getUser().getUserKey());

        final LayoutInflater inflater = this.getLayoutInflater();

        final Dialog alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.alert_procedure_validation_errors);

        // Changed Answered Questions Panel
        final View questionsWithChangesPanel = alertDialog.findViewById(R.id.questions_with_changes_panel);
        final Spinner changeReasonSpinner = (Spinner) alertDialog.findViewById(R.id.change_reason);
        final EditText changeReasonDetailsEditText = (EditText) alertDialog.findViewById(R.id.change_reason_details);

        if(!Util.isEmptyOrNull(m_currentProcedure.getAllQuestionsWithAuditableChanges())) {
            questionsWithChangesPanel.setVisibility(View.VISIBLE);

            LinearLayout changedQuestionsList = (LinearLayout) alertDialog.findViewById(R.id.questions_with_changes_list);

            if(m_currentProcedure.getIsDisplayTypeMultiRecord()) {
                if(!Util.isEmptyOrNull(m_currentProcedure.getDeactivatedRecordIndexesWithAuditableChanges())) {
                    for(Integer nextDeletedRecordId : m_currentProcedure.getDeactivatedRecordIndexesWithAuditableChanges()) {
                        TextView nextListItem = (TextView)inflater.inflate(R.layout.list_item_text, null);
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
                    // Moves the procedure's current record and leaves it on the last one. For 3
                    // records it ends at index 2. With zero records it is not touched.
                    m_currentProcedure.setCurrentRecordIndex(nextIndex);

                    if(!Util.isEmptyOrNull(m_currentProcedure.getCurrentRecordQuestionsWithAuditableChanges())) {
                        View multirecordView = inflater.inflate(R.layout.list_item_multirecord, null);
                        TextView label = (TextView)multirecordView.findViewById(R.id.record_name);
                        // Labels use the record's id, not the loop index.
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
        final Map<Object, Boolean> notDoneQuestionChecked = new HashMap<Object, Boolean>();

        final View newProgressNotePanel  = alertDialog.findViewById(R.id.new_progress_note_panel);

        TextView procedureName = (TextView)alertDialog.findViewById(R.id.procedure_name);
        procedureName.setText(m_currentProcedure.getName());

        final EditText progressNoteEditText = (EditText)alertDialog.findViewById(R.id.progress_note_message);
        final RadioButton progressNoteStatusDraft = (RadioButton)alertDialog.findViewById(R.id.progress_note_status_draft);

        if(!Util.isEmptyOrNull(m_currentProcedure.getUnansweredQuestions())) {
            unansweredQuestionsPanel.setVisibility(View.VISIBLE);

            LinearLayout unansweredQuestionsList = (LinearLayout)alertDialog.findViewById(R.id.unanswered_questions_list);

            if(m_currentProcedure.getIsDisplayTypeMultiRecord()) {
                if(m_currentProcedure.getHasNoEntryQuestion() != null) {
                    // The no-entry question counts as unanswered only when nothing is answered,
                    // nothing is deactivated and the procedure is not marked not done.
                    if(Util.isEmptyOrNull(m_currentProcedure.getAnsweredQuestions()) && Util.isEmptyOrNull(m_currentProcedure.getDeactivatedQuestions()) && !m_currentProcedure.getIsNotDone()) {
                        TextView nextListItem = (TextView)inflater.inflate(R.layout.list_item_text, null);
                        nextListItem.setText(S_BULLET + m_currentProcedure.getHasNoEntryQuestion().getQuestion());
                        unansweredQuestionsList.addView(nextListItem);
                    }
                }

                for(int nextIndex = 0; nextIndex < m_currentProcedure.getTotalRecords(); ++nextIndex) {
                    // Same side effect as the changed-questions loop: the current record index
                    // ends at getTotalRecords() - 1.
                    m_currentProcedure.setCurrentRecordIndex(nextIndex);

                    if(!Util.isEmptyOrNull(m_currentProcedure.getCurrentRecordUnansweredQuestions())) {
                        View multirecordView = inflater.inflate(R.layout.list_item_multirecord, null);
                        TextView label = (TextView)multirecordView.findViewById(R.id.record_name);
                        label.setText(S_BULLET + getString(R.string.record_i, m_currentProcedure.getCurrentRecordId().toString()));

                        // list_item_multirecord has only this list id, so it is reused for
                        // unanswered questions as well.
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
            for(final ProcedureQuestion nextQuestion : m_currentProcedure.getUnansweredQuestions()) {
                CheckBox nextCheckbox = (CheckBox)inflater.inflate(R.layout.question_answer_checkbox, null);
                // Every unanswered question starts ticked, so all of them are marked not done
                // unless the user unticks them. Questions sharing a key share one flag.
                notDoneQuestionChecked.put(nextQuestion.getStudyProcedureQuestionKey(), true);
                nextCheckbox.setText(nextQuestion.getQuestion());
                nextCheckbox.setChecked(true);
                notDoneQuestionsList.addView(nextCheckbox);

                nextCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        if(isChecked) {
                            notDoneQuestionChecked.put(nextQuestion.getStudyProcedureQuestionKey(), true);
                        }
                        else {
                            notDoneQuestionChecked.put(nextQuestion.getStudyProcedureQuestionKey(), false);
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
                    alertDialog.dismiss();
                }
            }
        );

        // Continue button
        alertDialog.findViewById(R.id.continue_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any exception here is logged and swallowed. The dialog stays open and the
                    // task is not run. One example is an empty change-reason spinner returning a
                    // null selection.
                    try {
                        if(!Util.isEmptyOrNull(m_currentProcedure.getAllQuestionsWithAuditableChanges())) {
                            // Defaults to clarification/new info. Only spinner text equal to
                            // "error" or "other", ignoring case, selects a different reason.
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
                            // The action depends on which panel is visible. If the user pressed
                            // Continue straight from the unanswered list, no note is added and
                            // nothing is marked not done.
                            if(newProgressNotePanel.getVisibility() == View.VISIBLE) {
                                String progressNote = progressNoteEditText.getText().toString();

                                Integer progressNoteStatus = ProgressNote.S_STATUS_PUBLISHED;

                                if(progressNoteStatusDraft.isChecked()) {
                                    progressNoteStatus = ProgressNote.S_STATUS_DRAFT;
                                }

                                if(Util.isBlankOrNull(progressNote)) {
                                    progressNoteEditText.setError(getString(R.string.please_enter_a_progress_note));
                                    // Leaves the dialog open with the field error so the user can
                                    // fix it.
                                    return;
                                }

                                m_currentProcedure.addProgressNote(AppUtil.getUser().getUserKey(), progressNoteStatus, progressNote);
                            }
                            else if(notDoneQuestionsPanel.getVisibility() == View.VISIBLE) {
                                // The reason is trimmed, so whitespace-only input is rejected.
                                String notDoneReason = notDoneReasonEditText.getText().toString().trim();

                                if(Util.isBlankOrNull(notDoneReason)) {
                                    notDoneReasonEditText.setError(getString(R.string.please_enter_a_reason_why_not_done));
                                    return;
                                }
                                
                                for(ProcedureQuestion nextQuestion : m_currentProcedure.getUnansweredQuestions()) {
                                    if(notDoneQuestionChecked.get(nextQuestion.getStudyProcedureQuestionKey())) {
                                        nextQuestion.markNotDone(notDoneReason);
                                    }
                                }
                            }
                        }

                        // Dismissed before the task starts, so the task's own UI is not covered by
                        // this alert.
                        alertDialog.dismiss();

                        taskToRunOnSuccess.execute();
                    }
                    catch (final Exception e) {
                        logException("VALIDATE PROCEDURE CONTINUE BUTTON CLICKED", e);
                    }
                }
            }
        );

        hideProgressDialog();
        alertDialog.show();
    }

    /**
     * Replaces everything in the procedure questions container with the visit progress notes
     * panel. The container must already be set, since its field starts as null.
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
                    // Set on every tap, so the target always names the current visit.
                    newProgressNoteTarget.setText(
                            getString(
                                R.string.for_visit_number_name,
                                m_currentVisit.getVisitNumber(),
                                m_currentVisit.getName()
                            )
                    );

                    newProgressNotePanel.setVisibility(View.VISIBLE);
                    // Each new note starts empty with any earlier error cleared.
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
                            // Only non-blank messages get here, so the trimmed text is never
                            // empty.
                            message = message.trim();

                            // The draft and publish handlers differ only in the status they store.
                            m_currentVisit.addProgressNote(AppUtil.getUser().getUserKey(), ProgressNote.S_STATUS_DRAFT, message);
                            // Reloads the list so the new note appears before the form is hidden.
                            loadVisitProgressNotes();

                            newProgressNotePanel.setVisibility(View.GONE);
                            visitProgressNotesPanel.setVisibility(View.VISIBLE);
                        }
                    }
                    catch(Exception e) {
                        // On failure the form stays open with the typed message.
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

        m_procedureQuestionsContainer.removeAllViews();
        m_procedureQuestionsContainer.addView(visitProgressNotesPanel);

        loadVisitProgressNotes();
    }
}
