package io.peltenor.android.activity;
import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.util.AppUtil;
import io.peltenor.webservice.data.CrioSubject;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProcedureQuestion;
import io.peltenor.webservice.data.ProgressNote;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;
import java.util.List;

/**
 * Shows one visit's current procedure with its progress notes and previous answers, and the form
 * used to complete the visit.
 */
public class VisitActivity extends AppCompatActivity {

    Procedure m_currentProcedure;
    Visit m_currentVisit;

    SubjectBinder m_subjectBinder;

    /**
     * Prefix put before each incomplete procedure name in the completion form.
     */
    public static String S_BULLET = "\u2022 ";

    LinearLayout m_procedureQuestionsContainer = null;

    public void loadVisitProgressNotes() {
        // The panel is looked up inside the container's current content, not the activity root. If
        // the container is null, or the panel is not in it, this throws.
        LinearLayout visitProgressNotesPanel = (LinearLayout) m_procedureQuestionsContainer.findViewById(R.id.visit_progress_notes_panel);
        TextView visitProgressNotesTextView = (TextView)visitProgressNotesPanel.findViewById(R.id.no_results_text);
        LinearLayout progressNotesList = (LinearLayout)visitProgressNotesPanel.findViewById(R.id.visit_progress_notes);
        // Clearing first keeps a reload from appending duplicate notes.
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
            // A divider goes before every note except the first. Three notes give note, line,
            // note, line, note: 5 children.
            if (++progressNotesCount > 1) {
                View horizontalDottedLine = vi.inflate(R.layout.horizontal_dotted_line, null);
                progressNotesList.addView(horizontalDottedLine);
            }
            View progressNoteView = createProgressNoteView(progressNote);
            progressNotesList.addView(progressNoteView);
        }
    }

    public void loadProcedureProgressNotes() {
        LinearLayout visitProgressTotalLayout = (LinearLayout) findViewById(R.id.total_procedure_progress_notes);
        TextView visitProgressTotal = (TextView) visitProgressTotalLayout.findViewById(R.id.total);
        LinearLayout procedureProgressNotesPanel = (LinearLayout) findViewById(R.id.procedure_progress_notes_panel);
        // The panel is hidden on every load, and this method never makes it visible again.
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
        // The total is the number of notes as text, e.g. "3". It is hidden when the list is empty
        // or null.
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

    private View createProgressNoteView(ProgressNote progressNote) {
        LinearLayout progressNoteLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.progress_note, null);
        View statusPublished = progressNoteLayout.findViewById(R.id.status_published);
        View statusDraft = progressNoteLayout.findViewById(R.id.status_draft);
        TextView statusText = (TextView)progressNoteLayout.findViewById(R.id.status_label);
        // A draft shows the draft marker and label. Any other note counts as published.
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

    public void loadProcedurePreviousAnswers() {
        LinearLayout procedurePreviousAnswersPanel = (LinearLayout)findViewById(R.id.procedure_previous_answers_panel);
        // The panel is hidden on each load, and this method never shows it. Only the button's
        // visibility depends on whether past procedures exist.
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
        // Rows are built per question of the current procedure. Each question brings its own past
        // answers, and a divider separates every question after the first.
        List<ProcedureQuestion> procedureQuestions = m_currentProcedure.getQuestions();
        for(ProcedureQuestion procedureQuestion : procedureQuestions){
            if(++questionsCount > 1) {
                View horizontalDottedLine = vi.inflate(R.layout.horizontal_dotted_line, null);
                procedurePreviousAnswersEntryList.addView(horizontalDottedLine);

            }
            addPreviousAnswersForQuestion(procedurePreviousAnswersEntryList, procedureQuestion);
        }
    }

    private void addPreviousAnswersForQuestion(LinearLayout procedurePreviousAnswersEntryList, ProcedureQuestion procedureQuestion) {
        LayoutInflater vi = getLayoutInflater();
        List<ProcedureQuestion> pastCompletedQuestions = procedureQuestion.getPastCompletedQuestions();
        if(Util.isEmptyOrNull(pastCompletedQuestions)) {
            // A question with no past answers gets a single "none" row, with no minimized/expanded
            // toggle.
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
        // The list is non-empty here because of the early return above, so index 0 exists. The
        // header shows the first entry of the list in the order it was given.
        TextView minimizedHeaderVisitTextView = (TextView)previousAnswersLayoutMinimized.findViewById(R.id.visit);
        minimizedHeaderVisitTextView.setText("Visit " + pastCompletedQuestion.getVisit().getVisitNumber() + " - " + pastCompletedQuestion.getVisit().getName());

        LinearLayout minimizedAnswers = (LinearLayout)previousAnswersLayoutMinimized.findViewById(R.id.answers);
        // && binds tighter than ||, so this reads (neither single- nor multi-select) OR not done.
        // Free-text answers and "not done" entries show the plain answer string. Only done
        // select-type entries list their selected options. The expanded rows below use the inverse
        // test, so change both together.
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
                // A comment is shown only when it is non-null, so an empty string still shows an
                // empty comment row.
                if(answerOption.getAnswerComment() != null) {
                    previousAnswerCommentTextView.setText(answerOption.getAnswerComment());
                    previousAnswerCommentTextView.setVisibility(View.VISIBLE);

                }else{
                    // The text is reset as well as hidden, so the row never shows a leftover
                    // comment.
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
            // This is the exact inverse of the minimized-view test above. A select-type question
            // that was marked not done falls to the else branch and shows its plain answer string.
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
        procedurePreviousAnswersEntryList.addView(previousAnswersLayoutExpanded);

        // Both the minimized and the expanded layout are added to the list. Clicking one hides it
        // and shows the other. This code never hides the expanded layout before the first click,
        // so its starting visibility comes from the layout resource.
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

            int numabandonedProcedures = 0;
            List<Procedure> incompleteProcedures = m_currentVisit.getIncompleteProcedures();
            for(Procedure incompleteProcedure : incompleteProcedures) {
                TextView textView = (TextView)vi.inflate(R.layout.list_item_text, null);
                textView.setText(S_BULLET+incompleteProcedure.getName());
                // Even positions go to the left column and odd ones to the right. For example, 5
                // procedures give 3 on the left (0, 2, 4) and 2 on the right (1, 3).
                if(numabandonedProcedures % 2 == 0) {
                    leftList.addView(textView);
                }else{
                    rightList.addView(textView);
                }
                numabandonedProcedures++;
            }

            // This listener is only installed when incomplete procedures exist. That matches the
            // click handler, which only reads the note in that case.
            skipProgressNoteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean b) {
                    progressNoteEditText.setError(null);
                    if(b) {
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
        // The status is captured once, when the view is built, and every later comparison is made
        // against it. It must not be null: equals() on it would throw, and the catch blocks would
        // only log.
        final Integer oldSubjectStatus = subject.getStatus();
        // This is a scratch holder for the chosen status. It starts equal to the current status,
        // so nothing counts as changed until the user picks a different radio.
        final CrioSubject newSubject = new CrioSubject();
        newSubject.setStatus(subject.getStatus());

        final EditText subjectStatusChangeReasonEditText = (EditText)completeVisitLayoutView.findViewById(R.id.subject_status_change_reason);
        RadioGroup subjectStatusGroup = (RadioGroup)completeVisitLayoutView.findViewById(R.id.subject_status);
        final RadioButton statusRadioInScreening = (RadioButton)completeVisitLayoutView.findViewById(R.id.subject_status_in_screening);
        // The radio for the current status is checked before the group listener is attached below.
        // So this preselection never runs the listener, and the reason field keeps its layout
        // visibility until the user picks a status.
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

        final RadioGroup.OnCheckedChangeListener statusListener;
        subjectStatusGroup.setOnCheckedChangeListener(statusListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                try {
                    // The RadioGroup keeps at most one button checked, so at most one setStatus
                    // runs. If none is checked, the previous value stays.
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
                    // Going back to the original status clears and hides the reason. This way a
                    // reason typed for an abandoned choice does not linger in the field.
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
                    // A progress note is required only when the visit has incomplete procedures
                    // and "skip" is unchecked. Otherwise the note and its status stay null when
                    // passed to the task.
                    if (!Util.isEmptyOrNull(m_currentVisit.getIncompleteProcedures()) &&
                            !skipProgressNoteCheckBox.isChecked()) {
                        progressNote = progressNoteEditText.getText().toString();
                        // The note is published by default. It becomes a draft only when the draft
                        // radio is checked.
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
                    // A null subjectStatus means no status change is sent. A blank reason is
                    // rejected only for discontinued or screen fail; other changes may go with an
                    // empty reason.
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
                    // Both checks run before this return, so both fields can show their errors at
                    // the same time.
                    if(hasError) {
                        return;
                    }
                    new CompleteVisitTask(progressNote, progressNoteStatus, subjectStatus, subjectStatusChangeReason).execute();
                }catch(Exception ex) {
                    logException("COMPLETE VISIT BUTTON CLICKED", ex);
                }

            }
        });

        // The completion form replaces whatever the container held. Lookups made through the
        // container later will only find views inside this form.
        m_procedureQuestionsContainer.removeAllViews();
        m_procedureQuestionsContainer.addView(completeVisitLayoutView);
    }

    private void showCompleteVisitSuccessfulDialog() {
        clearFocus();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be dismissed by back or by an outside touch. The button is its only
        // way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.complete_visit_successful_dialog);

        // Inside the anonymous listener, "this" is the listener, so the activity is captured here.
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
}
