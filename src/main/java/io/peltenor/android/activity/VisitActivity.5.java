package io.peltenor.android.activity;

import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.util.AppUtil;
import io.peltenor.android.util.ProcedureLogic;
import io.peltenor.android.widget.ToggleableRadioButton;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProcedureQuestion;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisitActivity extends AppCompatActivity
{
    Visit m_currentVisit = null;
    Procedure m_currentProcedure;

    SubjectBinder m_subjectBinder = null;

    protected ProcedureLogic m_procedureLogic = null;

    /**
     * Maps a record index to its collapsed data row. Only non-blank records have one.
     */
    Map<Integer, LinearLayout> m_multiRecordProcedureDataRows = new HashMap<Integer, LinearLayout>();
    /**
     * Maps a record index to its edit form. Every laid-out record has one.
     */
    Map<Integer, LinearLayout> m_multiRecordEditProcedureLayouts = new HashMap<Integer, LinearLayout>();

    LinearLayout m_procedureQuestionsContainer = null;

    /**
     * Keyed by answer text, so that a grid header can find every button for its answer.
     */
    protected Map<String, List<RadioButton>> m_gridRadioButtons = new HashMap<String, List<RadioButton>>();
    protected Map<String, List<CheckBox>> m_gridCheckBoxes = new HashMap<String, List<CheckBox>>();


    /**
     * Rebuilds the whole question area for a multi-record procedure. Views are added in this
     * order: the permanent-changes checkbox, the no-entry checkbox, the record container, then the
     * button panel.
     */
    private void layoutMultiRecordProcedure(final LayoutInflater inflater, final View saveAndContinueButtonPanel)
    {
        // Clearing first lets the same button panel be added again at the end. Android throws if a
        // view that still has a parent is added to another.
        m_procedureQuestionsContainer.removeAllViews();

        layoutInstructions(inflater);

        final LinearLayout multirecordProcedureContainer = (LinearLayout) inflater.inflate(R.layout.multirecord_procedure_container, null);

        // Check for the special case of the PermanentProcedureHasChangesQuestion
        if (m_currentProcedure.getPermanentProcedureHasChangesQuestion() != null)
        {
            LinearLayout hasNoChangesCheckbox = (LinearLayout) inflater.inflate(R.layout.multirecord_procedure_permanent_procedure_has_changes_checkbox, null);
            final CheckBox cb_PermanentProcedureHasChangesQuestion = (CheckBox)hasNoChangesCheckbox.findViewById(R.id.permanent_procedure_has_changes_checkbox);
            final Button saveAndContinueButton = (Button) saveAndContinueButtonPanel.findViewById(R.id.saveAndContinueButton);

            // The button label follows the stored flag. Only "1" counts as having changes.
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

                        // Checking stores "1" and enables the fields. Unchecking stores "0" and
                        // disables them again.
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

        // The no-entry option is offered only when there is text for it and no records exist yet.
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

        // With no records, one blank record is added, so the loop below runs once and shows an
        // empty edit form with no data row or header.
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

            if (!m_currentProcedure.getIsCurrentRecordBlankRecord())
            {
                layoutMultiRecordHeader(inflater, multirecordProcedureContainer, m_currentProcedure);
            }
        }

        // Each step makes the record current because the layout helpers read the current record.
        // Once the loop ends, the last record is left current.
        for (int recordIndex = 0; recordIndex < m_currentProcedure.getTotalRecords(); recordIndex++)
        {
            m_currentProcedure.setCurrentRecordIndex(recordIndex);

            if (!m_currentProcedure.getIsCurrentRecordBlankRecord())
            {
                layoutMultiRecordDataRow(inflater, multirecordProcedureContainer, m_currentProcedure);
            }

            // This runs after the data row for the same index, so both maps hold an entry before
            // any arrow can be clicked.
            layoutMultiRecordEditProcedure(inflater, multirecordProcedureContainer, saveAndContinueButtonPanel);
        }

        m_procedureQuestionsContainer.addView(multirecordProcedureContainer);

        if (saveAndContinueButtonPanel != null)
        {
            // Add Another is wired and made visible only when no-entry is not set to "1".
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

                            // Add Another passes true to the sync task. Done and delete pass
                            // false.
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


        // In the not-done state the records and Add Another are hidden, the no-entry checkbox is
        // locked and the reason is shown. Undo reverses all of this.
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
                    // Undo resets the no-entry answer to "0" and drops the not-done comments.
                    hasNoEntryQuestion.setAnswer("0");
                    hasNoEntryQuestion.setAnswerComments(null);
                }
            });
        }
    }

    private void layoutMultiRecordHeader(LayoutInflater inflater, LinearLayout multirecordProcedureContainer, final Procedure currentProcedure)
    {
        layoutMultirecordRow(inflater, multirecordProcedureContainer, currentProcedure, R.layout.multirecord_procedure_table_header, true);
    }

    private void layoutMultiRecordDataRow(LayoutInflater inflater, LinearLayout multirecordProcedureContainer, final Procedure currentProcedure)
    {
        layoutMultirecordRow(inflater, multirecordProcedureContainer, currentProcedure, R.layout.multirecord_procedure_table_row, false);
    }

    /**
     * Draws one table row with at most four columns, one per question in order. Questions past the
     * fourth are not shown. With two questions, columns 3 and 4 are set to GONE.
     */
    private void layoutMultirecordRow(LayoutInflater inflater, LinearLayout multirecordProcedureContainer, final Procedure currentProcedure, int rowId, boolean isHeaderRow)
    {
        List<ProcedureQuestion> procedureQuestions = currentProcedure.getCurrentRecordQuestions();

        int questionCount = procedureQuestions.size();

        // No row is added when the current record has no questions.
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
                    // The header row shows question text. Data rows show answers.
                    text = question.getQuestion();
                }
                else
                {
                    ((TextView) proceduresTableHeader.findViewById(R.id.index)).setText(currentProcedure.getCurrentRecordId().toString());

                    m_multiRecordProcedureDataRows.put(currentProcedure.getCurrentRecordIndex(), proceduresTableHeader);

                    final TextView arrow = (TextView) proceduresTableHeader.findViewById(R.id.multirecord_header_arrow);
                    // The tag holds the record index, so the listener can find this record's pair
                    // of views later.
                    arrow.setTag(m_currentProcedure.getCurrentRecordIndex());
                    arrow.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The tag holds the record index, not the record id.
                            Integer recordId = (Integer) v.getTag();

                            // The data row is hidden and the same index's edit form is shown in
                            // its place.
                            m_multiRecordProcedureDataRows.get(recordId).setVisibility(View.GONE);
                            m_multiRecordEditProcedureLayouts.get(recordId).setVisibility(View.VISIBLE);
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


    private void layoutMultiRecordEditProcedure(final LayoutInflater inflater, LinearLayout multirecordProcedureContainer, final View saveAndContinueButtonPanel)
    {
        final LinearLayout multiRecordEditProcedureLayout = (LinearLayout) inflater.inflate(R.layout.multirecord_procedure_edit, null);
        final LinearLayout multiRecordEditProcedure = (LinearLayout) multiRecordEditProcedureLayout.findViewById(R.id.procedure_details);
        // Every record, blank or not, is registered here. Only non-blank records also have a data
        // row.
        m_multiRecordEditProcedureLayouts.put(m_currentProcedure.getCurrentRecordIndex(), multiRecordEditProcedureLayout);
        LinearLayout multirecordHeaderRow = (LinearLayout) multiRecordEditProcedureLayout.findViewById(R.id.multirecord_header_row);

        TextView recordId = (TextView) multiRecordEditProcedureLayout.findViewById(R.id.record_id);
        recordId.setText(getString(R.string.record_i_caps, m_currentProcedure.getCurrentRecordId().toString()));

        // A blank record has no data row to go back to, so its arrow is hidden. INVISIBLE keeps
        // the space it takes.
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
                Integer recordId = (Integer) v.getTag();
                LinearLayout multiRecordDataRow = m_multiRecordProcedureDataRows.get(recordId);

                // A blank record has no data row, so there is nothing to swap back to.
                if (multiRecordDataRow != null)
                {
                    multiRecordDataRow.setVisibility(View.VISIBLE);
                    m_multiRecordEditProcedureLayouts.get(recordId).setVisibility(View.GONE);
                }
            }
        });

        // A null panel keeps the embedded form from adding the shared button panel a second time.
        layoutNormalProcedure(multiRecordEditProcedure, inflater, null);

        View deleteMultirecordView = (View) multiRecordEditProcedureLayout.findViewById(R.id.deleteMultirecord);
        // The index is captured now, because by the time of a click the current record is
        // whichever one was set last.
        deleteMultirecordView.setTag(m_currentProcedure.getCurrentRecordIndex());
        deleteMultirecordView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    final Integer currentRecordIndex = (Integer) view.getTag();

                    showAlertConfirm(getString(R.string.are_you_sure_you_want_to_delete_this_record), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            hideAlertConfirm();

                            // The current index must be set back to this record before deleting.
                            // Otherwise the record left current by layout, the last one, would be
                            // removed.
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

        // Only the blank record's edit form starts open. Populated records start as collapsed data
        // rows.
        if (! m_currentProcedure.getIsCurrentRecordBlankRecord())
        {
            multiRecordEditProcedureLayout.setVisibility(View.GONE);
        }

        multirecordProcedureContainer.addView(multiRecordEditProcedureLayout);
    }

    /**
     * Returns true only when the view lies strictly inside the scroll view's drawing rect. With
     * bounds 0..800, a view spanning 0..100 returns false because its top touches the edge.
     */
    private boolean isViewVisible(ScrollView scrollView, View view)
    {
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);

        // getY is measured against the view's parent. This compares correctly with the scroll
        // bounds only when that parent is the scroll content.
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
     * Adds a grid column header. Tapping it, after confirmation, toggles every radio button and
     * checkbox registered under that answer text.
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
                        List<RadioButton> radioButtons = m_gridRadioButtons.get(answer);

                        if (radioButtons != null)
                        {
                            for (RadioButton radioButton : radioButtons)
                            {
                                // Every registered button's tag must be its ProcedureQuestion.
                                // Questions marked not done are left alone.
                                if (((ProcedureQuestion) radioButton.getTag()).getIsNotDone()) {
                                    continue;
                                }

                                // Each button flips on its own: checked ones are cleared and
                                // unchecked ones are checked. A column with mixed states stays
                                // mixed, only inverted.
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

        // A weight of 1 on every cell makes the header columns share the row width equally.
        headerRow.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

}
