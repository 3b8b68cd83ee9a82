package io.peltenor.android.activity;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.db.DataList;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProcedureQuestion;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisitActivity  extends AppCompatActivity {

    Map<String, View> m_answerOptionCommentsContainer = new HashMap<>();
    Map<String, EditText> m_answerOptionCommentsEditText = new HashMap<>();
    Procedure m_currentProcedure;
    ScrollView m_procedureQuestionsScrollView = null;
    LinearLayout m_procedureQuestionsContainer = null;
    View m_gridProcedureFloatingHeader = null;
    protected Map<String, List<RadioButton>> m_gridRadioButtons = new HashMap<>();
    protected Map<String, List<CheckBox>> m_gridCheckBoxes = new HashMap<>();
    protected Map<String, TextView> m_gridTotals = new HashMap<>();
    protected boolean m_isCurrentProcedureGrid = false;

    protected void logException(String where, Exception exception) {
        System.out.println("EXCEPTION in " + where + ": " + Util.getStackTrace(exception));
    }

    /**
     * Builds the grid layout: one row per question, one column per answer option of the first
     * question, a header inline and a copy in the floating header, and a totals row. Columns are
     * matched by answer label, so every question is expected to offer the same labels in the same
     * order. The question list must not be empty, since get(0) is read first.
     */
    private void layoutGridProcedure(LayoutInflater inflater, View disclaimer) {

        // Reset the per-label lookups so totals do not count buttons from an earlier layout.
        m_gridRadioButtons.clear();
        m_gridCheckBoxes.clear();
        m_gridTotals.clear();

        final LinearLayout gridHeader = (LinearLayout) inflater.inflate(R.layout.grid_procedure_header, null);
        LinearLayout floatingHeader = (LinearLayout) m_gridProcedureFloatingHeader.findViewById(R.id.header);
        // The floating header is reused between layouts, so its old columns are removed before new
        // ones are added.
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

                // This listener stays on the scroll view after the grid is gone, so it acts only
                // while the flag says a grid is shown.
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
            if (question.getIsTypeSingleSelect()) {
                row = (LinearLayout) inflater.inflate(R.layout.grid_procedure_singlechoice_row, null);

                RadioGroup radioGroup = (RadioGroup) row.findViewById(R.id.radio_group);
                TextView questionTextView = (TextView) row.findViewById(R.id.question_text);
                questionTextView.setText(question.getQuestion());

                final MultiAutoCompleteTextView questionCommentEditText = (MultiAutoCompleteTextView) row.findViewById(R.id.question_comment);
                // Suggestions appear after the first typed character, and entries are separated by
                // the comma tokenizer.
                questionCommentEditText.setThreshold(1);
                questionCommentEditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                final LinearLayout commentContainer = (LinearLayout) row.findViewById(R.id.comment_container);
                // Prefill the comment of the selected option when the question was done and has
                // comments.
                if (! question.getIsNotDone() && question.getAnswerComments() != null) {

                    questionCommentEditText.setText(question.getAnswerOption(question.getAnswer()).getAnswerComment());
                    commentContainer.setVisibility(View.VISIBLE);

                }

                for (final ProcedureQuestion.AnswerOption option : question.getAnswerOptions()) {

                    RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.grid_procedure_singlechoice_radio_button,  null);
                    radioButton.setTag(question);
                    // Ids run 1..n within each row's group. They repeat across rows, which is
                    // harmless because lookups below search only inside the group.
                    radioButton.setId(radioGroup.getChildCount() + 1);
                    // The text identifies the answer option; it is hidden since the header shows the labels
                    radioButton.setText(option.getAnswer());
                    radioButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));

                    // Without a stored answer, buttons keep their layout default.
                    if (! Util.isBlankOrNull(question.getAnswer())) {
                        radioButton.setChecked(question.getAnswer().equals(option.getAnswer()));
                    }

                    // Buttons are grouped by label across all rows so a column total can count
                    // them.
                    List<RadioButton> allRadiosWithSameLabel = m_gridRadioButtons.get(option.getAnswer());

                    if (allRadiosWithSameLabel == null) {
                        allRadiosWithSameLabel = new ArrayList<>();
                        m_gridRadioButtons.put(option.getAnswer(), allRadiosWithSameLabel);
                    }

                    allRadiosWithSameLabel.add(radioButton);

                    // Weight 1 gives every column equal width, lining them up with the header.
                    radioGroup.addView(radioButton, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1));

                }

                final VisitActivity activity = this;
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        try {

                            hideKeyboardClinicalDate();
                            hideKeyboard(group);
                            View radioButton = group.findViewById(checkedId);
                            int index = group.indexOfChild(radioButton);
                            final RadioButton currentRadioButton = (RadioButton) group.getChildAt(index);

                            // The answer is read back from the hidden button text.
                            String answer = currentRadioButton.getText().toString();
                            final ProcedureQuestion.AnswerOption currentOption = question.getAnswerOption(answer);

                            // The listener reports the newly checked button, and this branch
                            // handles it. The else branch clears the answer.
                            if (currentRadioButton.isChecked()) {

                                question.setAnswer(answer);
                                question.calculateSelectedAnswerOptions();

                                if (currentOption.getHasCommentLogic()) {

                                    // An empty comment rather than null marks the option as having
                                    // a comment that the watchers below fill in.
                                    if (currentOption.getAnswerComment() == null) {
                                        currentOption.setAnswerComment("");
                                    }

                                    if (currentOption.getDataListKey() != null) {

                                        try {

                                            // The result is not used. If this call throws, the
                                            // adapter and listeners below are skipped and the
                                            // failure is logged.
                                            DataList.findCachedDataList(getApplicationContext(), currentOption.getDataListKey());
                                            LimitArrayAdapter<String> dataListAdapter =
                                                    new LimitArrayAdapter<>(activity,
                                                            android.R.layout.simple_dropdown_item_1line,
                                                            new ArrayList<String>(),
                                                            currentOption.getDataListKey());
                                            questionCommentEditText.setAdapter(dataListAdapter);

                                            questionCommentEditText.addTextChangedListener(new TextWatcher() {

                                                // Text before the edit, so the watcher can tell
                                                // whether the user had just typed the ", "
                                                // separator.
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
                                                    String validatedText = validateValueAgainstDataList(currentOption.getDataListKey(), Util.S_INTEGER_ONE.equals(currentOption.getRestrictedToDataList()), newText, false);

                                                    // Rewriting s fires this watcher again. The repeat
                                                    // ends once validation returns the text unchanged.
                                                    if (! validatedText.equals(newText)) {

                                                        // Keep the separator so the user can go on typing
                                                        // the next entry.
                                                        if (changeText.endsWith(", ")) {
                                                            validatedText += ", ";
                                                        }
                                                        s.clear();
                                                        s.append(validatedText);

                                                    }

                                                    try {
                                                        // Throws when the question has no current answer.
                                                        // The failure is logged and the comment is not
                                                        // stored.
                                                        question.getAnswerOption(question.getAnswer()).setAnswerComment(validatedText);
                                                    } catch (Exception err) {
                                                        logException("GRID COMMENTS CHANGE", err);
                                                    }

                                                }

                                            });

                                            // A view holds one focus listener, so this replaces
                                            // the one set at layout time below.
                                            questionCommentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                                                @Override
                                                public void onFocusChange(View v, boolean hasFocus) {

                                                    if (! hasFocus) {

                                                        hideKeyboard(v);

                                                        if (currentOption.getDataListKey() != null) {

                                                            // On leaving the field, validate again, passing true
                                                            // for the final pass, and store the result.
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

                                        // Options without a data list get no suggestions and no
                                        // focus validation.
                                        questionCommentEditText.setAdapter(null);
                                        questionCommentEditText.setOnFocusChangeListener(null);

                                    }

                                    commentContainer.setVisibility(View.VISIBLE);

                                } else {

                                    // Options without comment logic hide the comment and drop its
                                    // text.
                                    commentContainer.setVisibility(View.GONE);
                                    questionCommentEditText.setText("");

                                }

                            } else {

                                question.setAnswer("");
                                question.calculateSelectedAnswerOptions();

                                if (currentOption.getHasCommentLogic()) {

                                    commentContainer.setVisibility(View.GONE);
                                    questionCommentEditText.setText("");

                                }

                            }

                            // All columns are recounted because checking one radio unchecks
                            // another, possibly in a different column.
                            runProcedureLogic(question, currentOption);
                            updateGridTotals();

                        } catch (Exception err) {
                            logException("GRID RADIO GROUP CHANGE", err);
                        }

                    }

                });

                // Added at layout time, before any data-list watcher. Watchers run in the order
                // added, so a data-list watcher's validated value is written last.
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
                            // Fails when no answer is selected. The failure is only logged.
                            question.getAnswerOption(question.getAnswer()).setAnswerComment(s.toString());
                        } catch (Exception err) {
                            logException("GRID COMMENTS CHANGE", err);
                        }

                    }

                });

                questionCommentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        // Floating action buttons are hidden while the comment is being edited.
                        if (hasFocus) {
                            hideProcedureFloatingActionButtons();
                        } else {
                            hideKeyboard(v);
                            showProcedureFloatingActionButtons();
                        }

                    }

                });

            } else {

                row = (LinearLayout) inflater.inflate(R.layout.grid_procedure_multiselect_row, null);
                LinearLayout checkboxContainer = (LinearLayout) row.findViewById(R.id.checkbox_container);
                TextView questionTextView = (TextView) row.findViewById(R.id.question_text);
                questionTextView.setText(question.getQuestion());

                for (final ProcedureQuestion.AnswerOption currentOption : question.getAnswerOptions()) {

                    CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.grid_procedure_multiselect_checkbox, null);
                    checkBox.setTag(question);
                    // Saved selection is applied only when the question has an answer.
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

                                    question.addAnswerValue(currentOption.getAnswer());
                                    currentOption.setIsSelected(true);

                                } else {

                                    question.removeAnswerValue(currentOption.getAnswer());
                                    currentOption.setIsSelected(false);

                                }

                                if (currentOption.getHasCommentLogic()) {

                                    // Lookups use the option's comment id. A missing entry throws
                                    // and ends in the log below.
                                    View commentContainer = m_answerOptionCommentsContainer.get(currentOption.getAnswerCommentId());

                                    if (isChecked) {

                                        commentContainer.setVisibility(View.VISIBLE);
                                        // An empty comment when checked and null when unchecked,
                                        // so null means the option carries no comment.
                                        currentOption.setAnswerComment("");

                                    } else {

                                        commentContainer.setVisibility(View.GONE);
                                        currentOption.setAnswerComment(null);

                                    }

                                    m_answerOptionCommentsEditText.get(currentOption.getAnswerCommentId()).setText("");

                                }

                                runProcedureLogic(question, currentOption);
                                // A checkbox affects only its own column, so only that total is
                                // recounted.
                                updateGridTotals(currentOption.getAnswer());

                            } catch (Exception err) {
                                logException("MULTI-SELECT CHECKBOX CHANGE", err);
                            }

                        }

                    });

                }

            }

            m_procedureQuestionsContainer.addView(row);

            if (question.getIsNotDone()) {
                // Applied after the row is in the container.
                layoutNotDoneAnswer(question, row);
            }

        }

        LinearLayout totalsRow = (LinearLayout) inflater.inflate(R.layout.grid_procedure_totals_row, null);
        LinearLayout totalsContainer = (LinearLayout) totalsRow.findViewById(R.id.grid_totals_container);
        // One params object with weight 1 is shared by every total cell, giving equal widths.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        // Total columns follow the first question's options, the same as the header.
        for (ProcedureQuestion.AnswerOption option : m_currentProcedure.getCurrentRecordQuestions().get(0).getAnswerOptions()) {

            TextView totalText = (TextView) inflater.inflate(R.layout.grid_procedure_totals_text, null);
            // The view must be registered before updateGridTotals, which writes into it.
            m_gridTotals.put(option.getAnswer(), totalText);
            updateGridTotals(option.getAnswer());
            totalsContainer.addView(totalText, layoutParams);

        }

        m_procedureQuestionsContainer.addView(totalsRow);

        if (disclaimer != null) { m_procedureQuestionsContainer.addView(disclaimer); }

        // Set last, so the scroll listener reacts only once the grid is complete.
        m_isCurrentProcedureGrid = true;

    }

    /**
     * Recounts every column. Does nothing when there is no procedure or no questions.
     */
    private void updateGridTotals() {

        if (m_currentProcedure == null) { return; }
        if (Util.isEmptyOrNull(m_currentProcedure.getCurrentRecordQuestions())) { return; }

        for (ProcedureQuestion.AnswerOption option : m_currentProcedure.getCurrentRecordQuestions().get(0).getAnswerOptions()) {
            updateGridTotals(option.getAnswer());
        }

    }

    /**
     * Counts checked radios and checkboxes with this label across all rows. For example, three
     * rows answered "Yes" show "3", and zero shows an empty cell. A total view must exist for the
     * label.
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

}
