package io.peltenor.android.activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.db.DataList;
import io.peltenor.android.questions.ProcedureListAdaptor;
import io.peltenor.android.util.AppUtil;
import io.peltenor.android.util.ProcedureLogic;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProcedureQuestion;
import io.peltenor.webservice.data.Visit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisitActivity extends AppCompatActivity {
    /**
     * Static, so this index is shared by every instance of this activity and outlives a recreated
     * instance.
     */
    private static int m_currentProcedureIndex = 0;
    Procedure m_currentProcedure = null;
    Visit m_currentVisit = null;

    protected int m_procedureIndexCompleteVisit = 0;
    protected int m_procedureIndexProgressNotes = 0;
    protected ProcedureLogic m_procedureLogic = null;

    Map<String,TextView> m_calculationTextViews = new HashMap<String,TextView>(); // used by ProcedureLogic
    Map<String,LinearLayout> m_questionContainers = new HashMap<String,LinearLayout>(); // used by ProcedureLogic

    ScrollView m_procedureQuestionsScrollView = null;
    View m_gridProcedureFloatingHeader = null;

    View m_procedureFloatingActionButtons = null;
    protected boolean m_isSwitchingProcedures = false;

    ProgressDialog m_progressDialog = null;

    ProcedureListAdaptor m_proceduresListNavAdaptor;

    KeyboardView m_keyboardClinicalDate;
    protected Dialog m_alertDialog;
    private Dialog m_alertConfirmDialog;

    /**
     * Swaps the answer controls for the not-done panel showing the stored comment. Undo swaps them
     * back and clears the not-done state on the question.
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
     * Rebuilding the list also refreshes m_procedureIndexCompleteVisit and
     * m_procedureIndexProgressNotes.
     */
    public void updateProcedureNav() {
        m_proceduresListNavAdaptor.clear();
        m_proceduresListNavAdaptor.addAll(createProcedureList());
    }


    /**
     * Normalises a comma-separated answer against the cached data list. A blank value, or one
     * whose data list is not cached, comes back unchanged. Entries are trimmed, blank ones
     * dropped, and the rest joined with ", ".
     */
    protected String validateValueAgainstDataList(Long dataListId, boolean dataListStrict, String value, boolean returnFinal) {
        if (Util.isBlankOrNull(value)) return value;

        DataList dataList = DataList.findCachedDataList(getApplicationContext(), dataListId);

        if (dataList == null)
            return value;

        final String[] entries = value.split(",");
        List<String> matchingEntries = new ArrayList<String>();


        for (String entry : entries) {
            entry = entry.trim();

            if (Util.isBlankOrNull(entry)) {
                continue;
            }

            // An exact match is stored in the data list's own spelling rather than as typed.
            String exactMatch = dataList.findExactMatch(entry);

            if (exactMatch != null) {
                matchingEntries.add(exactMatch);
            } else {
                // In strict mode with returnFinal set, an entry without an exact match is dropped
                // entirely.
                if (!dataListStrict) {
                    // allow value
                    matchingEntries.add(entry);
                } else if (!returnFinal) {
                    // keep the longest prefix of the entry that still finds suggestions in the data list,
                    // so mistyped characters are dropped while the user is typing

                    while (entry.length() > 0) {
                        List<String> suggestions = dataList.search(entry);
                        if (!suggestions.isEmpty()) {
                            matchingEntries.add(entry);
                            break;
                        }

                        // A single character with no suggestions is dropped rather than kept. If
                        // "abx" finds nothing but "ab" does, "ab" is kept.
                        if (entry.length() == 1) {
                            break;
                        }

                        entry = entry.substring(0, entry.length() - 1);
                    }
                }
            }
        }

        String joined = Util.join(", ", matchingEntries);

        // While typing, a trailing separator is put back so the caret stays after it. If "a"
        // matches exactly, "a, " comes back as "a, ".
        if (!returnFinal) {
            if (value.trim().endsWith(",")) {
                // keep the trailing comma so the user can enter the next value
                joined += ",";
            }
            // Tested on the untrimmed value, so only a space the user actually typed last is
            // restored.
            if (value.endsWith(" ")) {
                // add a space at the end so the user knows they can enter the next value
                joined += " ";
            }
        }

        return joined;
    }

    protected void selectNextProcedure(int nextProcedure) {
        // Only a different index starts a new SelectProcedureTask. Reselecting the current one
        // does nothing.
        if (nextProcedure == m_currentProcedureIndex) {
            // procedure is already selected
            return;
        }

        new SelectProcedureTask(nextProcedure).execute();
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        showProcedureFloatingActionButtons();
    }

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
     * Dismissing before the window goes away keeps the progress dialog from outliving the
     * activity.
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
     * True if either the plain alert or the confirm dialog is on screen.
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

    private void showAlertAndBackToTodaysVisits(String message, final boolean backToTodaysVisits) {
        // A dialog cannot be shown for an activity that is finishing.
        if (isFinishing()) {
            return;
        }

        clearFocus();

        // The alert dialog is created once and reused. Each call replaces its message and OK
        // listener, so the latest call decides whether OK returns to today's visits.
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
     * The OK button runs only the caller's listener and does not dismiss the dialog itself, so
     * that listener must close it (for example with hideAlertConfirm). Cancel only dismisses.
     */
    private void showAlertConfirm(String message, android.view.View.OnClickListener onClickListener) {
        clearFocus();

        // A confirm dialog that is already showing is closed before it is reused with the new
        // message and listener.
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


    protected void runProcedureLogic(ProcedureQuestion currentQuestion) {
        runProcedureLogic(currentQuestion, null);
    }

    /**
     * The steps run in a fixed order: hide the date keyboard, update calculations, show alerts,
     * then apply disable logic. It is skipped while procedures are being switched. Any exception,
     * including a null m_currentProcedure, is printed and swallowed so the screen keeps working.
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

            // Several alert messages are shown together in one dialog, one per line.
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
     * Clears the current focus first so only the requested view holds focus.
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

    public void clearFocus() {
        // explicitly clear focus from any existing view
        View currentView = getCurrentFocus();
        if (currentView != null) {
            currentView.clearFocus();
        }
    }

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
     * hideKeyboard shows the floating action buttons, so hiding them must stay after that call or
     * they would remain visible over the date keyboard.
     */
    public void showKeyboardClinicalDate(EditText dateEditText) {
        // hide the default keyboard so only the clinical date keyboard is shown
        hideKeyboard(dateEditText);

        // Puts the caret at the end so the date keyboard appends.
        dateEditText.setSelection(dateEditText.getText().length());

        m_keyboardClinicalDate.setVisibility(View.VISIBLE);
        m_keyboardClinicalDate.setEnabled(true);

        // Anchors the question list above the date keyboard so the keyboard does not cover the
        // field being edited.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.addRule(RelativeLayout.ABOVE, m_keyboardClinicalDate.getId());
        m_procedureQuestionsScrollView.setLayoutParams(rl);

        m_procedureQuestionsScrollView.scrollTo(0, dateEditText.getBaseline());

        hideProcedureFloatingActionButtons();
    }

    /**
     * Unlike the EditText overload, this leaves the scroll view layout and the floating buttons as
     * they are.
     */
    public void hideKeyboardClinicalDate() {
        m_keyboardClinicalDate.setVisibility(View.GONE);
        m_keyboardClinicalDate.setEnabled(false);
    }

    /**
     * Restores the full-height scroll view layout and the floating buttons that
     * showKeyboardClinicalDate changed.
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
     * Builds the nav list as the visit's procedures plus two synthetic entries, and records their
     * indexes as a side effect. With 3 visit procedures, Complete Visit gets index 3 and Progress
     * Notes gets index 4.
     */
    public List<Procedure> createProcedureList() {
        List<Procedure> procedures = new ArrayList<Procedure>();

        // Copied into a new list so the extra entries are not added to the visit's own list.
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
     * A new dialog on every call. Its OK button logs the user out.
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
     * User and token are cleared before the login screen starts, and this activity finishes so
     * Back cannot return to it.
     */
    public void logout() {
        AppUtil.setUser(null);
        AppUtil.setSecurityToken(null);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void startTodaysVisitsActivity() {
        startActivity(new Intent(this, TodaysVisitsActivity.class));
        finish();
    }

    /**
     * Autocomplete adapter that shows at most LIMIT (5) suggestions from the data list search.
     */
    public class LimitArrayAdapter <T> extends ArrayAdapter<String> {
        private final int LIMIT = 5;
        private DataList dataList;
        private List<String> suggestions = new ArrayList<String>();

        public LimitArrayAdapter(Context context, int textViewResourceId, List<String> objects, Long dataListId) {
            super(context, textViewResourceId, objects);

            try {
                // If the lookup throws, dataList stays null and every filter pass returns empty
                // results.
                this.dataList = DataList.findCachedDataList(getApplicationContext(), dataListId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getCount() {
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

                // An empty result leaves the previous suggestions in place instead of clearing the
                // list.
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
     * Limits digits after the first '.' or ','. Both characters count as the decimal separator.
     */
    public class DecimalDigitsInputFilter implements InputFilter {

        private final int decimalDigits;

        /**
         * Constructor.
         *
         * @param decimalDigits maximum decimal digits
         */
        public DecimalDigitsInputFilter(int decimalDigits) {
            this.decimalDigits = decimalDigits;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only the text already in the field is scanned. Until it contains a separator, every
            // input is accepted.
            int dotPos = -1;
            int len = dest.length();
            for (int i = 0; i < len; i++) {
                char c = dest.charAt(i);
                if (c == '.' || c == ',') {
                    dotPos = i;
                    break;
                }
            }
            if (dotPos >= 0) {

                // protects against many dots
                if (source.equals(".") || source.equals(",")) {
                    return "";
                }
                // if the text is entered before the dot
                if (dend <= dotPos) {
                    return null;
                } else if (len - dotPos > decimalDigits) {
                    return "";
                }
            }

            return null;
        }

    }   // END DecimalDigitsInputFilter Class
}
