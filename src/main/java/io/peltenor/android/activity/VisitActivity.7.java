package io.peltenor.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.db.DataList;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProcedureQuestion;
import io.peltenor.webservice.data.ProcedureQuestion.AnswerOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity that builds a visit's procedure questions as views and keeps each question's model in
 * step with its widgets.
 */
public class VisitActivity extends AppCompatActivity {
    Procedure m_currentProcedure;
    /**
     * Calculation result views keyed by the question's input field name. A later question with the
     * same name replaces the earlier entry.
     */
    Map<String, TextView> m_calculationTextViews = new HashMap<String, TextView>();
    /**
     * Whole question views keyed by input field name, with the same last-wins rule.
     */
    Map<String, LinearLayout> m_questionContainers = new HashMap<String, LinearLayout>();

    /**
     * Comment rows and their text fields, keyed by the answer option's comment id. Both maps are
     * filled together, so a key present in one is present in the other.
     */
    Map<String, View> m_answerOptionCommentsContainer = new HashMap<String, View>();
    Map<String, EditText> m_answerOptionCommentsEditText = new HashMap<String, EditText>();
    LinearLayout m_procedureQuestionsContainer = null;

    /**
     * Input filter that limits how many digits may follow the first '.' or ',' in the field.
     * Returning null accepts the edit, and returning "" drops it.
     */
    public class DecimalDigitsInputFilter implements InputFilter {
        private final int decimalDigits;

        public DecimalDigitsInputFilter(final int decimalDigits) {
            this.decimalDigits = decimalDigits;
        }

        /**
         * Only the existing text and the end of the replaced range are examined. With
         * decimalDigits 2 and "3.1" in the field, the separator is at 1 and 3 - 1 = 2 is not over
         * the limit, so a digit typed at the end is accepted. With "3.14", 4 - 1 = 3 exceeds 2, so
         * further digits after the separator are dropped.
         */
        public CharSequence filter(final CharSequence source, int start, int end, final Spanned dest,
                                   final int dstart, final int dend) {

            final int dlen = dest.length();

            //Get the index of decimal separator (If any)
            int dotPos = -1;
            // Stops at the first separator, so text holding both '.' and ',' is measured from
            // whichever comes first.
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
                    // Once the field holds a separator, another typed separator is never allowed.
                    return ""; //don't put it in this case
                }

                // If the end of the replaced range is on the left of the decimal point, the left number is being modified
                if (dend <= dotPos) {
                    // Edits ending at or before the separator change the whole-number part and are
                    // never limited.
                    return null;
                }

                //If there are more than X decimal places
                if (dlen - dotPos > decimalDigits)
                    return "";
            }
            return null;
        }
    }

    /**
     * Inflates one view per question of the current record, in list order, and wires listeners
     * that write every change back to the question model. Types 1 to 4 are radio, checkbox, free
     * entry and calculation. A null or other type gets only the question header. Disabled
     * questions are built and then hidden.
     */
    private void layoutNormalProcedure(LinearLayout container, final LayoutInflater inflater, View footerActionSpacer) {
        List<ProcedureQuestion> questions = m_currentProcedure.getCurrentRecordQuestions();

        for (final ProcedureQuestion currentQuestion : questions) {
            // Inflated without a parent, so the root's layout attributes from XML are not applied;
            // addView below supplies default parameters.
            LinearLayout procedureQuestion = (LinearLayout)inflater.inflate(R.layout.question, null);

            m_questionContainers.put(currentQuestion.getInputFieldName(), procedureQuestion);

            TextView questionText =  (TextView) procedureQuestion.findViewById(R.id.question_text);
            questionText.setText(currentQuestion.getQuestion());
            TextView questionClarification =  (TextView) procedureQuestion.findViewById(R.id.question_clarification_icon);
            // The clarification icon appears only when the hint has non-blank text.
            if(!Util.isBlankOrNull(currentQuestion.getHint())) {
                questionClarification.setVisibility(View.VISIBLE);

                questionClarification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Assigned before the call so the catch block can log through it.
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


            // Added to the container before its answers are built; the answers are attached into
            // the already placed view.
            container.addView(procedureQuestion);
            LinearLayout questionAnswerContainer = (LinearLayout) procedureQuestion.findViewById(R.id.answers);

            if (currentQuestion.getType() != null) {
                switch (currentQuestion.getType()) {
                    // single select radio buttons
                    case 1: {
                        LinearLayout radioGroupLayout = (LinearLayout) (LinearLayout) inflater.inflate(R.layout.question_answer_radio_group, null);
                        final RadioGroup radioGroup = (RadioGroup) radioGroupLayout.findViewById(R.id.radio_group);
                        List<AnswerOption> answers = currentQuestion.getAnswerOptions();
                        // One parameter object shared by every button and comment row in this
                        // group.
                        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);

                        for (AnswerOption answerOption : answers) {

                            RadioButton answerOptionButton = (RadioButton) inflater.inflate(R.layout.question_answer_radio_button, null);
                            answerOptionButton.setText(answerOption.getAnswer());
                            // Ids follow the group's child count, and comment rows are children
                            // too. With a comment under the first option, that option gets id 1,
                            // its comment becomes the second child, and the next option gets id 3.
                            // The checked-change listener resolves the button by this id, so ids
                            // must stay unique within the group.
                            answerOptionButton.setId(radioGroup.getChildCount() + 1);

                            // The stored answer is matched case-insensitively against the option
                            // text. This runs before the group listener is attached, so restoring
                            // a selection does not fire procedure logic.
                            if (currentQuestion.getAnswer() != null && currentQuestion.getAnswer().equalsIgnoreCase(answerOption.getAnswer())) {
                                answerOptionButton.setSelected(true);
                                answerOptionButton.setChecked(true);
                            }

                            radioGroup.addView(answerOptionButton, lp);

                            if (answerOption.getHasCommentLogic()) {
                                View answerOptionComment;

                                if(answerOption.getDataListKey() != null) {
                                    // Options tied to a data list get an autocomplete comment; the
                                    // others get a plain one.
                                    answerOptionComment = inflater.inflate(R.layout.question_answer_radio_comment_autocomplete, null);
                                    final MultiAutoCompleteTextView answerOptionCommentText = (MultiAutoCompleteTextView) answerOptionComment.findViewById(R.id.comment);

                                    try {
                                        DataList.findCachedDataList(this.getApplicationContext(), answerOption.getDataListKey());
                                        ArrayList dataListEntry = new ArrayList<>();

                                        LimitArrayAdapter adapter = new LimitArrayAdapter<>(this,
                                                android.R.layout.simple_dropdown_item_1line, dataListEntry, answerOption.getDataListKey());

                                        // Suggestions start after one character. CommaTokenizer
                                        // splits entries on commas and appends ", " after a picked
                                        // suggestion.
                                        answerOptionCommentText.setThreshold(1);
                                        answerOptionCommentText.setAdapter(adapter);
                                        answerOptionCommentText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

                                        final AnswerOption answerOptionCopy = answerOption;

                                        answerOptionCommentText.addTextChangedListener(new TextWatcher() {
                                            private String changeText = "";

                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                // Text before the edit, used to tell whether it
                                                // ended with the ", " separator.
                                                changeText = s.toString();
                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                                            }

                                            public void afterTextChanged(Editable s) {
                                                String text = s.toString();

                                                // Strict matching applies only when the restricted
                                                // flag equals Util.S_INTEGER_ONE. The last argument
                                                // is false while typing and true in the focus-loss
                                                // pass.
                                                String validText = validateValueAgainstDataList(
                                                        answerOptionCopy.getDataListKey(), Util.S_INTEGER_ONE.equals(answerOptionCopy.getRestrictedToDataList()), text, false);

                                                if (!validText.equals(text)) {
                                                    // Rewriting the text would drop a trailing ", ", so
                                                    // it is put back when the previous text ended with
                                                    // one. This lets the next entry start after it.
                                                    if (changeText.endsWith(", ")) {
                                                        validText += ", ";
                                                    }

                                                    // Changing the editable inside afterTextChanged
                                                    // calls the watchers again. The nesting ends only
                                                    // when validation returns its input unchanged.
                                                    s.clear();           //clear everything
                                                    s.append(validText); //add all valid and some invalid
                                                }

                                                // Stored on every pass, including the nested one.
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

                                radioGroup.addView(answerOptionComment, lp);

                                // An autocomplete view is also an EditText, so both comment kinds
                                // are handled alike from here.
                                final EditText answerOptionCommentText = (EditText) answerOptionComment.findViewById(R.id.comment);

                                // The radio listener finds the row and its field by this comment
                                // id.
                                m_answerOptionCommentsContainer.put(answerOption.getAnswerCommentId(), answerOptionComment);
                                m_answerOptionCommentsEditText.put(answerOption.getAnswerCommentId(), answerOptionCommentText);

                                // A stored comment makes the row visible and is restored into the
                                // field. Without one, the row keeps its layout's visibility. On
                                // autocomplete rows, the restored text goes through the data-list
                                // watcher, which was added first.
                                if (answerOption.getAnswerComment() != null) {
                                    answerOptionCommentText.setText(answerOption.getAnswerComment());
                                    answerOptionComment.setVisibility(View.VISIBLE);
                                }

                                // set text event -> copy answer
                                final AnswerOption answerOptionCopy = answerOption;
                                // On autocomplete rows this watcher is added after the validating
                                // one and stores the text as that one left it.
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
                                        // Work happens only on focus loss: close the keyboard and,
                                        // for data-list comments, run the final validation pass
                                        // and store its result.
                                        if(!hasFocus) {
                                            hideKeyboard(questionAnswer);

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

                        // Attached after all buttons exist, so restored checks do not trigger it.
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radiogroup, int checkedId) {
                                try {
                                    RadioButton checkedButton = (RadioButton) radiogroup.findViewById(checkedId);

                                    requestFocus(checkedButton);

                                    // A cleared group reports id -1, which finds no button, so
                                    // nothing is updated.
                                    if(checkedButton == null) {
                                        return;
                                    }

                                    String answerValue = checkedButton.getText().toString();

                                    // The option is found by the button's text, so option texts
                                    // within a question need to be distinct.
                                    AnswerOption answerOption = currentQuestion.getAnswerOption(answerValue);

                                    if (checkedButton.isChecked()) {
                                        currentQuestion.setAnswer(answerValue);
                                    } else {
                                        currentQuestion.setAnswer(null);
                                    }

                                    currentQuestion.calculateSelectedAnswerOptions();

                                    // Only the selected option's comment row stays visible, with
                                    // its comment reset to "". Every other option's comment
                                    // becomes null, its row is hidden and its field emptied.
                                    // Reselecting an option therefore starts its comment empty.
                                    if (currentQuestion.getHasCommentLogic()) {
                                        // set visibility of question answer comment
                                        List<AnswerOption> answerOptionSetWithComments = currentQuestion.getAnswerOptionsWithCommentLogic();

                                        for (AnswerOption answerOptionWithComment : answerOptionSetWithComments) {
                                            View answerOptionCommentContainer = m_answerOptionCommentsContainer.get(answerOptionWithComment.getAnswerCommentId());
                                            EditText answerOptionCommentEditText = m_answerOptionCommentsEditText.get(answerOptionWithComment.getAnswerCommentId());

                                            if (answerOptionCommentEditText == null) {
                                                System.out.println("ERROR: Comments Edit Text is missing for radio -> " + answerOptionWithComment.getAnswerCommentId());
                                            }

                                            // A null option matches none, so every comment row is
                                            // hidden.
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
                        LinearLayout questionCheckboxContainer = (LinearLayout) inflater.inflate(R.layout.question_answer_checkbox_container, null);

                        // Each checkbox maps to one answer option and writes through to it.
                        for (final AnswerOption currentOption : currentQuestion.getAnswerOptions()) {
                            CheckBox answerCheckbox = (CheckBox) inflater.inflate(R.layout.question_answer_checkbox, null);

                            answerCheckbox.setText(currentOption.getAnswer());

                            // Saved selections are restored only when the question already has an
                            // answer. This runs before the listener below is attached, so it fires
                            // no logic.
                            if (currentQuestion.getAnswer() != null) {
                                answerCheckbox.setChecked(currentOption.getIsSelected());
                            }

                            questionCheckboxContainer.addView(answerCheckbox);

                            // Every option gets a comment row, but it is shown only for selected
                            // options that have comment logic.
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
                                                    currentOption.getDataListKey(), Util.S_INTEGER_ONE.equals(currentOption.getRestrictedToDataList()), text, false);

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

                            // Restores the comment only for selected options with comment logic.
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
                                    // Gaining focus needs nothing; all work happens on focus loss.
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

                                        // The question keeps the list of selected option texts,
                                        // and the option keeps its own selected flag. Both are
                                        // updated together.
                                        if (isChecked) {
                                            currentQuestion.addAnswerValue(currentOption.getAnswer());
                                            currentOption.setIsSelected(true);
                                        } else {
                                            currentQuestion.removeAnswerValue(currentOption.getAnswer());
                                            currentOption.setIsSelected(false);
                                        }

                                        // Toggling either way resets the comment: it becomes ""
                                        // when checked and null when unchecked, and the field is
                                        // emptied.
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

                        // Date and datetime questions use the clinical date layout, data-list
                        // questions use autocomplete, and everything else uses plain text.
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

                                        String validText = validateValueAgainstDataList(currentQuestion.getDataListKey(),
                                                Util.S_INTEGER_ONE.equals(currentQuestion.getRestrictedToDataList()), text, false);

                                        if (!validText.equals(text)) {
                                            if (changeText.endsWith(", ")) {
                                                validText += ", ";
                                            }

                                            s.clear();           //clear everything
                                            s.append(validText); //add all valid and some invalid
                                        }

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

                        // A not-done question shows no stored answer.
                        if (!currentQuestion.getIsNotDone()) {
                            questionFreeTextAnswer.setText(currentQuestion.getAnswer());
                        }

                        // Format codes are 10 and 11 for date, 12 for datetime, 20 for whole
                        // number and 21 for decimal. Other codes keep the layout's input settings.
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
                                        // Only year, month and day are set. The current time stays
                                        // in the calendar but is not part of the formatted text.
                                        Calendar c = Calendar.getInstance();
                                        c.set(Calendar.YEAR, year);
                                        c.set(Calendar.MONTH, monthOfYear);
                                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                        // Locale.US keeps English month abbreviations whatever the
                                        // device locale. After upper-casing, the text reads as
                                        // DD-MON-YYYY.
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

                                        questionFreeTextAnswer.setText(sdf.format(c.getTime()).toUpperCase());
                                        // Read back from the view so the stored answer matches the
                                        // displayed text exactly.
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
                                        // The picker always opens on today, not on the current
                                        // answer.
                                        new DatePickerDialog(VisitActivity.this, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                                                .get(Calendar.DAY_OF_MONTH)).show();
                                    }
                                });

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
                                    // The dialog is built once per question and reused on every
                                    // click.
                                    LayoutInflater inflaterDateTime = LayoutInflater.from(this);
                                    final View dateTimeDialogView = inflaterDateTime.inflate(R.layout.datetime_dialog, null);

                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                                    final AlertDialog dateTimeDialog = alertDialogBuilder.create();
                                    final View dateTimeDialogViewCopy = dateTimeDialogView;

                                    // Save button
                                    dateTimeDialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                DatePicker datePicker = (DatePicker) dateTimeDialogView.findViewById(R.id.date_picker);
                                                TimePicker timePicker = (TimePicker) dateTimeDialogView.findViewById(R.id.time_picker);

                                                // DatePicker months are 0-based like Calendar's, so
                                                // they pass straight through. Seconds are left at
                                                // zero.
                                                Calendar c = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());

                                                // 24-hour time, with the same day format as date
                                                // questions.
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

                                            DatePicker datePicker = (DatePicker) dateTimeDialogViewCopy.findViewById(R.id.date_picker);
                                            // Reset to the current date and time each time the
                                            // dialog opens.
                                            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                                            TimePicker timePicker = (TimePicker) dateTimeDialogViewCopy.findViewById(R.id.time_picker);
                                            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                                            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

                                            dateTimeDialog.show();
                                        }
                                    });

                                    // The content view is set before the button handler first
                                    // shows the dialog.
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

                                // Clicking an already focused field causes no focus change, so the
                                // custom keyboard is shown here as well.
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
                                // The key listener allows no sign and no decimal point, and the
                                // filter with 0 places drops anything after a separator.
                                // setFilters replaces any filters the layout set.
                                questionFreeTextAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
                                questionFreeTextAnswer.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(0)});
                                questionFreeTextAnswer.setKeyListener(DigitsKeyListener.getInstance(false, false));
                                break;
                            }
                            // number allowing decimals
                            case 21:
                            {
                                questionFreeTextAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
                                questionFreeTextAnswer.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                // Allows digits and one decimal point, with no sign and no limit
                                // on decimal places.
                                questionFreeTextAnswer.setKeyListener(DigitsKeyListener.getInstance(false, true));
                                break;
                            }
                        }

                        // Done on the keyboard clears focus, which runs the focus-loss handler.
                        // Returning false lets the default Done handling run as well.
                        if(currentQuestion.getIsFormatTypeNumber() || currentQuestion.getIsFormatTypeNumberAllowDecimals()) {
                            questionFreeTextAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId,
                                                              KeyEvent event) {
                                    boolean handled = false;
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

                            public void afterTextChanged(Editable s) {
                                try {
                                    // Any edit clears a shown error, then stores the text as the
                                    // answer.
                                    if(!Util.isBlankOrNull((Object) questionFreeTextAnswer.getError())) {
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

                        if (currentQuestion.getIsFormatTypeDateOrDateAllowOngoing() || currentQuestion.getIsFormatTypeDatetime()) {
                            // A view keeps a single focus listener, so this one and the one in the
                            // else branch replace those set earlier for this field.
                            questionFreeTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    try {
                                        if (hasFocus) {
                                            showKeyboardClinicalDate(questionFreeTextAnswer);
                                        } else {
                                            // Datetime text must pass the datetime check and date
                                            // text the date check. Failing text is cleared before
                                            // procedure logic runs.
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
                            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            questionFreeTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    try {

                                        if (hasFocus) {
                                            // A normal field closes the custom date keyboard and
                                            // hides the floating buttons while the soft keyboard
                                            // is up.
                                            hideKeyboardClinicalDate();
                                            hideProcedureFloatingActionButtons();
                                            imm.showSoftInput(questionFreeTextAnswer, InputMethodManager.SHOW_IMPLICIT);
                                        } else {
                                            // Data-list answers get the final validation pass on
                                            // focus loss, with the restricted flag compared to
                                            // Util.S_INTEGER_ONE.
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

                        // Registered by input field name so the view can be found by that name.
                        m_calculationTextViews.put(currentQuestion.getInputFieldName(), calculation);

                        calculation.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            // Any text set on this view, including text set by code, is stored as
                            // the answer and reruns procedure logic.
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

            // Disabled questions stay fully built, with their listeners and map entries, and are
            // only hidden.
            if (Util.S_INTEGER_ONE.equals(currentQuestion.getIsDisabled())) {
                procedureQuestion.setVisibility(View.GONE);
            }

            // Runs after the answer views exist.
            if (currentQuestion.getIsNotDone()) {
                layoutNotDoneAnswer(currentQuestion, procedureQuestion);
            }
        }

        // attach the footer spacer
        if (footerActionSpacer != null) {
            // The spacer goes into m_procedureQuestionsContainer, not the container passed in, so
            // that field must be set before this call.
            m_procedureQuestionsContainer.addView(footerActionSpacer);
        }
    }

}
