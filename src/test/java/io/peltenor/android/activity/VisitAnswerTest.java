package io.peltenor.android.activity;

import android.app.Dialog;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import io.peltenor.android.R;
import io.peltenor.android.db.DataList;
import io.peltenor.android.util.AppUtil;
import io.peltenor.webservice.client.CrioWebServiceClient;
import io.peltenor.webservice.data.ProcedureQuestion;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Answering the procedures of Jane Doe's visit on the visit screen, and the rules it rests
 * on, against the replacement server in stubs/.
 */
public class VisitAnswerTest extends AppTestBase
{
	static final int DONE = Keyboard.KEYCODE_DONE, DELETE = Keyboard.KEYCODE_DELETE, UNKNOWN = 0, ONGOING = -1, CLEAR = -50;

	@Test
	public void answerProcedures() throws Exception
	{
		final VisitActivity visit = openVisit();

		// Medical History, picked in the procedure list, is locked for alice on the server.
		pick(visit, 1);
		shown(visit, "has_allergies");
		CrioWebServiceClient bob = new CrioWebServiceClient();
		bob.setSecurityToken(bob.login("bob", "bob123").getSecurityToken());
		assertEquals("This procedure is being edited by Alice Adams.", bob.lockProcedure(visit.m_currentVisit, visit.m_currentProcedure).getError());

		// Single choice: "No" disables the onset date, "Yes" brings it back and asks for a
		// comment that offers the synced allergens.
		RadioGroup allergies = (RadioGroup)visit.m_questionContainers.get("has_allergies").findViewById(R.id.radio_group);
		allergies.getChildAt(2).performClick();
		assertEquals(View.GONE, visit.m_questionContainers.get("allergy_onset").getVisibility());
		allergies.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, visit.m_questionContainers.get("allergy_onset").getVisibility());
		assertEquals(View.VISIBLE, allergies.getChildAt(1).getVisibility());
		assertEquals("[Peanuts, Penicillin]", suggestions((AutoCompleteTextView)allergies.getChildAt(1).findViewById(R.id.comment), "Pe"));
		ViewGroup symptoms = (ViewGroup)((ViewGroup)visit.m_questionContainers.get("symptoms").findViewById(R.id.answers)).getChildAt(0);
		symptoms.getChildAt(0).performClick();
		symptoms.getChildAt(4).performClick();
		answer((EditText)symptoms.getChildAt(5).findViewById(R.id.comment), "Since Monday");
		assertEquals("[Metformin]", suggestions((AutoCompleteTextView)field(visit, "medication"), "Met"));
		field(visit, "allergy_onset").requestFocus();
		press(visit, '1', '5', 3, '2', '0', '0', '5', DONE);
		field(visit, "condition_start").requestFocus();
		press(visit, ONGOING, DONE);
		field(visit, "last_dose").requestFocus();
		press(visit, '0', '1', 1, '2', '0', '2', '5', '1', '3', '4', '5', DONE);
		answer(field(visit, "comments"), "Seen by her GP");
		assertEquals(View.GONE, visit.m_keyboardClinicalDate.getVisibility());
		assertEquals("[has_allergies=Yes (Pe), allergy_onset=15-MAR-2005, symptoms=Fatigue\nHeadache (Since Monday), medication=Met, "
			+ "condition_start=ONGOING, last_dose=01-JAN-2025 13:45, comments=Seen by her GP]", answers(visit));

		// Vital Signs (abandoning those answers): a decimal and a whole number fill both
		// calculations; the weight's rule alerts.
		pick(visit, 0);
		assertEquals(visit.getString(R.string.the_current_procedure_has_changes_abandon_them), alert());
		shown(visit, "weight");
		answer(field(visit, "weight"), "160");
		assertEquals("Weight above 150 kg: confirm it with the investigator.", alert());
		answer(field(visit, "height"), "175");
		assertEquals("52.2", text(visit, "bmi"));
		assertEquals("352.7", text(visit, "weight_lb"));
	}

	@Test
	public void clinicalDateKeyboard() throws Exception
	{
		final VisitActivity visit = openVisit();
		pick(visit, 1);
		shown(visit, "allergy_onset");
		EditText onset = field(visit, "allergy_onset");
		onset.requestFocus();
		assertEquals(View.VISIBLE, visit.m_keyboardClinicalDate.getVisibility());
		press(visit, ONGOING);
		assertEquals(visit.getString(R.string.ongoing_is_not_allowed_for_this_field), onset.getError());
		press(visit, '3', '2');
		assertEquals("3", onset.getText().toString());
		assertEquals(visit.getString(R.string.invalid_day_of_month), onset.getError());
		press(visit, DELETE, UNKNOWN, UNKNOWN, '3');
		assertEquals(visit.getString(R.string.invalid_year_must_be_from_1800_2200), onset.getError());
		press(visit, '2', '0', '2', '4', DONE);
		assertEquals("00-000-2024", onset.getText().toString());

		// An onset in the future alerts: a full date is compared as a date, not as its text.
		onset.requestFocus();
		press(visit, CLEAR, '0', '1', 1, '2', '1', '0', '0', DONE);
		assertEquals("The allergy onset date lies in the future.", alert());

		// Date and time: hours to 23, minutes to 59, a partial date-time isn't done.
		EditText dose = field(visit, "last_dose");
		dose.requestFocus();
		press(visit, '0', '1', 1, '2', '0', '2', '5', '2', '4');
		assertEquals(visit.getString(R.string.invalid_hour_must_be_from_0_23), dose.getError());
		press(visit, '3', '6');
		assertEquals("01-JAN-2025 23:", dose.getText().toString());
		assertEquals(visit.getString(R.string.please_enter_an_minute_from_0_59), dose.getError());
		press(visit, '5', DONE);
		assertEquals(visit.getString(R.string.please_enter_full_datetime_or_cancel), dose.getError());
		press(visit, '9', DONE);
		assertEquals("01-JAN-2025 23:59", dose.getText().toString());
		assertEquals(View.GONE, visit.m_keyboardClinicalDate.getVisibility());

		// ONGOING where allowed; the next digit starts a date again.
		EditText start = field(visit, "condition_start");
		start.requestFocus();
		press(visit, ONGOING);
		assertEquals("ONGOING", start.getText().toString());
		press(visit, '7', '-');
		assertEquals("07-", start.getText().toString());
	}

	@Test
	public void dataListsAndRuleAlerts() throws Exception
	{
		// An allergen stored earlier that the server's list no longer has is dropped by the sync.
		TodaysVisitsActivity visits = logInAsAlice();
		DataList.clearDataListCache();
		DataList allergens = DataList.findCachedDataList(visits, 602L);
		allergens = allergens != null ? allergens : new DataList(visits);
		allergens.setDataListKey(602L);
		allergens.setLastUpdated(new Date(0));
		allergens.save();
		allergens.addDataListItem("Dust");
		final VisitActivity visit = startVisit(visits, "Jane Doe");
		waitFor(() -> DataList.findCachedDataList(visit, 602L).getLastUpdated().getTime() > 0);
		assertEquals("[Latex, Peanuts, Penicillin, Pollen]", DataList.findCachedDataList(visit, 602L).getValues().toString());

		// An answer option's alert; a comment restricted to its data list drops what the list
		// lacks while it is typed, a free one keeps it.
		pick(visit, 1);
		shown(visit, "has_allergies");
		RadioGroup allergies = (RadioGroup)visit.m_questionContainers.get("has_allergies").findViewById(R.id.radio_group);
		allergies.getChildAt(3).performClick();
		assertEquals("Ask the patient's physician about allergies.", alert());
		allergies.getChildAt(0).performClick();
		EditText allergen = (EditText)allergies.getChildAt(1).findViewById(R.id.comment);
		type(allergen, "Pex");
		assertEquals("Pex", allergen.getText().toString());
		ViewGroup symptoms = (ViewGroup)((ViewGroup)visit.m_questionContainers.get("symptoms").findViewById(R.id.answers)).getChildAt(0);
		symptoms.getChildAt(6).performClick();
		EditText reaction = (EditText)symptoms.getChildAt(7).findViewById(R.id.comment);
		type(reaction, "Pex");
		assertEquals("Pe", reaction.getText().toString());
		type(reaction, "anuts, Dust");
		assertEquals("Peanuts, ", reaction.getText().toString());
		// A double quote in the search text is no part of the match.
		assertEquals("[Metformin]", suggestions((AutoCompleteTextView)field(visit, "medication"), "\"Met"));

		// A decimal's validation rule and the procedure's rule alert together.
		pick(visit, 0);
		alert();
		shown(visit, "weight");
		answer(field(visit, "weight"), "250");
		assertEquals("A weight above 200 kg is unusual: please check it.\nWeight above 150 kg: confirm it with the investigator.", alert());
	}

	@Test
	public void gridColumnsAndTotals() throws Exception
	{
		final VisitActivity visit = openVisit();
		pick(visit, 2);
		waitFor(() -> visit.m_isCurrentProcedureGrid);
		ViewGroup questions = visit.m_procedureQuestionsContainer;
		ViewGroup header = (ViewGroup)questions.getChildAt(0);
		ViewGroup totals = (ViewGroup)questions.findViewById(R.id.grid_totals_container);
		((RadioGroup)questions.getChildAt(1).findViewById(R.id.radio_group)).getChildAt(1).performClick();
		assertEquals("|1|", totals(totals));

		// A column's header toggles each row's answer in that column.
		header.getChildAt(2).performClick();
		assertEquals(visit.getString(R.string.do_you_want_to_toggle_selection_of_answers_for, "Severe"), alert());
		assertEquals("||3", totals(totals));
		header.getChildAt(2).performClick();
		alert();
		assertEquals("||", totals(totals));
		assertEquals("[pain=, sleep=, appetite=]", answers(visit));

		// A comment is checked against the data list of the option chosen last only.
		List<ProcedureQuestion.AnswerOption> options = visit.m_currentProcedure.getCurrentRecordQuestions().get(0).getAnswerOptions();
		for (int i = 0; i < 2; i++)
		{
			options.get(i).setComments("required");
			options.get(i).setDataListKey(601L + i);
			options.get(i).setRestrictedToDataList(true);
		}
		visit.layoutProcedure(2);
		ViewGroup row = (ViewGroup)visit.m_procedureQuestionsContainer.getChildAt(1);
		((RadioGroup)row.findViewById(R.id.radio_group)).getChildAt(0).performClick();
		((RadioGroup)row.findViewById(R.id.radio_group)).getChildAt(1).performClick();
		type((EditText)row.findViewById(R.id.question_comment), "Pe");
		assertEquals("Pe", ((EditText)row.findViewById(R.id.question_comment)).getText().toString());
	}

	@Test
	public void multiRecordProcedure() throws Exception
	{
		final VisitActivity visit = openVisit();
		pick(visit, 3);
		shown(visit, "0_ae_term");

		// "No entry" hides the records, and unticked shows them again.
		View records = visit.findViewById(R.id.has_no_entry);
		records.performClick();
		assertEquals(View.GONE, ((ViewGroup)visit.m_procedureQuestionsContainer.getChildAt(1)).getVisibility());
		records.performClick();
		assertEquals(View.VISIBLE, ((ViewGroup)visit.m_procedureQuestionsContainer.getChildAt(1)).getVisibility());

		// Add another stores the record on the server and opens a blank one; Done stores it too.
		fillRecord(visit, 0, "Rash", 0);
		visit.m_multiRecordEditProcedureLayouts.get(0).findViewById(R.id.add_another).performClick();
		synced(visit);
		fillRecord(visit, 1, "Headache", 1);
		visit.m_multiRecordEditProcedureLayouts.get(1).findViewById(R.id.done).performClick();
		synced(visit);
		assertEquals("Headache", ((TextView)visit.m_multiRecordProcedureDataRows.get(1).findViewById(R.id.column1)).getText().toString());
		assertEquals("[_hasNoEntry=0, 0_ae_term=Rash, 0_ae_start=02-MAR-2025, 0_ae_severity=Mild, 1_ae_term=Headache, 1_ae_start=02-MAR-2025, 1_ae_severity=Moderate]", stored(visit));

		// Edit the first record from its row, then delete the second; both changes give a reason.
		visit.m_multiRecordProcedureDataRows.get(0).findViewById(R.id.multirecord_header_arrow).performClick();
		assertEquals(View.VISIBLE, visit.m_multiRecordEditProcedureLayouts.get(0).getVisibility());
		EditText term = field(visit, "0_ae_term");
		term.setText("Rash on both arms");
		visit.m_multiRecordEditProcedureLayouts.get(0).findViewById(R.id.done).performClick();
		giveReason();
		synced(visit);
		visit.m_multiRecordEditProcedureLayouts.get(1).findViewById(R.id.deleteMultirecord).performClick();
		assertEquals(visit.getString(R.string.are_you_sure_you_want_to_delete_this_record), alert());
		giveReason();
		synced(visit);
		assertEquals("[_hasNoEntry=0, 0_ae_term=Rash on both arms, 0_ae_start=02-MAR-2025, 0_ae_severity=Mild]", stored(visit));
	}

	@Test
	public void multiRecordNotDone() throws Exception
	{
		// Two records lack a start date; only the second one's is marked not done.
		final VisitActivity visit = openVisit();
		pick(visit, 3);
		shown(visit, "0_ae_term");
		field(visit, "0_ae_term").setText("Rash");
		visit.m_multiRecordEditProcedureLayouts.get(0).findViewById(R.id.add_another).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.continue_button).performClick();
		synced(visit);
		field(visit, "1_ae_term").setText("Headache");
		visit.m_multiRecordEditProcedureLayouts.get(1).findViewById(R.id.done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.not_done_button).performClick();
		((EditText)dialog.findViewById(R.id.not_done_reason)).setText("Not asked");
		((CheckBox)((ViewGroup)dialog.findViewById(R.id.not_done_questions_list)).getChildAt(0)).setChecked(false);
		dialog.findViewById(R.id.continue_button).performClick();
		synced(visit);
		assertEquals("[0_ae_term=Rash, 0_ae_severity=[NOT DONE], 1_ae_term=Headache, 1_ae_start=[NOT DONE], 1_ae_severity=[NOT DONE]]", stored(visit));
	}

	// ---------------------------------------------------------------------------------------------

	/** Opens Jane Doe's visit on Vital Signs, once the study's data lists are synced anew. */
	VisitActivity openVisit() throws Exception
	{
		DataList.clearDataListCache();
		final VisitActivity visit = startVisit(logInAsAlice(), "Jane Doe");
		waitFor(() -> DataList.findCachedDataList(visit, 602L) != null);
		shown(visit, "weight");
		return visit;
	}

	/** Waits until the question is on screen. */
	static void shown(final VisitActivity visit, final String name) throws Exception
	{
		waitFor(() -> visit.m_questionContainers.get(name) != null && visit.m_questionContainers.get(name).isAttachedToWindow());
	}

	static void pick(VisitActivity visit, int position)
	{
		ListView procedures = (ListView)visit.findViewById(R.id.procedures);
		procedures.performItemClick(procedures.getAdapter().getView(position, null, procedures), position, 0);
	}

	static EditText field(VisitActivity visit, String name)
	{
		return (EditText)visit.m_questionContainers.get(name).findViewById(R.id.text);
	}

	static String text(VisitActivity visit, String name)
	{
		return ((TextView)visit.m_questionContainers.get(name).findViewById(R.id.text)).getText().toString();
	}

	/** Types into the field as a keyboard does, one character at a time at the cursor. */
	static void type(EditText field, String text)
	{
		field.requestFocus();
		for (char c : text.toCharArray())
			field.getText().insert(field.getSelectionStart(), String.valueOf(c));
	}

	static void answer(EditText field, String text)
	{
		type(field, text);
		field.clearFocus();
	}

	static String suggestions(final AutoCompleteTextView field, String text) throws Exception
	{
		type(field, text);
		waitFor(() -> field.getAdapter().getCount() > 0);
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < field.getAdapter().getCount(); i++)
			items.add(field.getAdapter().getItem(i));
		return items.toString();
	}

	/** Taps the keys of the clinical-date keyboard. */
	static void press(VisitActivity visit, int... codes)
	{
		for (int code : codes)
		{
			for (Keyboard.Key key : visit.m_keyboardClinicalDate.getKeyboard().getKeys())
			{
				if (key.codes[0] != code)
					continue;
				long now = SystemClock.uptimeMillis();
				visit.m_keyboardClinicalDate.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, key.x + key.width / 2, key.y + key.height / 2, 0));
				visit.m_keyboardClinicalDate.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, key.x + key.width / 2, key.y + key.height / 2, 0));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert or confirm dialog on screen, which is then confirmed. */
	static String alert()
	{
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = latestDialogText(R.id.alertMessage);
		assertNotNull("no alert", message);
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		return message.getText().toString();
	}

	/** Waits until the procedure's sync with the server is done. */
	static void synced(final VisitActivity visit) throws Exception
	{
		waitFor(() -> !visit.m_progressDialog.isShowing());
	}

	static void giveReason()
	{
		shadowOf(Looper.getMainLooper()).idle();
		((EditText)ShadowDialog.getLatestDialog().findViewById(R.id.change_reason_details)).setText("Typing error");
		ShadowDialog.getLatestDialog().findViewById(R.id.continue_button).performClick();
	}

	static void fillRecord(VisitActivity visit, int record, String term, int severity)
	{
		field(visit, record + "_ae_term").setText(term);
		field(visit, record + "_ae_start").requestFocus();
		press(visit, '0', '2', 3, '2', '0', '2', '5', DONE);
		((RadioGroup)visit.m_questionContainers.get(record + "_ae_severity").findViewById(R.id.radio_group)).getChildAt(severity).performClick();
	}

	static String totals(ViewGroup totals)
	{
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < totals.getChildCount(); i++)
			texts.add(((TextView)totals.getChildAt(i)).getText().toString());
		return String.join("|", texts);
	}

	/** The answers of the procedure on screen, with the comments of chosen options. */
	static String answers(VisitActivity visit)
	{
		List<String> answers = new ArrayList<String>();
		for (ProcedureQuestion question : visit.m_currentProcedure.getCurrentRecordQuestions())
		{
			String comments = "";
			for (ProcedureQuestion.AnswerOption option : question.getAnswerOptions())
				comments += option.getIsSelected() && option.getAnswerComment() != null ? " (" + option.getAnswerComment() + ")" : "";
			answers.add(question.getVariableName() + "=" + (question.getAnswer() == null ? "" : question.getAnswer()) + comments);
		}
		return answers.toString();
	}

	/** The answers of Adverse Events as the server stores them. */
	static String stored(VisitActivity visit) throws Exception
	{
		CrioWebServiceClient client = new CrioWebServiceClient();
		client.setSecurityToken(AppUtil.getSecurityToken());
		List<String> answers = new ArrayList<String>();
		for (ProcedureQuestion question : client.getSubjectBinder(visit.m_appointment.getSubject()).findVisitByStudyVisitKey(202L).findProcedureByStudyProcedureKey(404L).getAllQuestions())
			if (question.getAnswer() != null)
				answers.add(question.getInputFieldName() + "=" + question.getAnswer());
		return answers.toString();
	}
}
