package io.peltenor.android.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.peltenor.android.R;
import io.peltenor.android.db.SubjectBinderRecord;
import io.peltenor.android.util.AppUtil;
import io.peltenor.webservice.client.CrioWebServiceClient;
import io.peltenor.webservice.data.Appointment;
import io.peltenor.webservice.data.CrioSubject;
import io.peltenor.webservice.data.ProgressNote;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The visit screen's progress notes and previous answers, pausing and abandoning
 * changes, completing the visit; run from today's visits against the replacement server.
 */
public class VisitEndTest extends AppTestBase
{
	@Test
	public void progressNotesAndPreviousAnswers() throws Exception
	{
		final VisitActivity visit = startVisit(logInAsAlice(), "Jane Doe");
		waitFor(() -> visit.findViewById(R.id.button_procedure_previous_answers).getVisibility() == View.VISIBLE);

		// Vital Signs was answered at the Screening visit: its answers are offered.
		visit.findViewById(R.id.button_procedure_previous_answers).performClick();
		assertEquals(View.VISIBLE, visit.findViewById(R.id.procedure_previous_answers_panel).getVisibility());
		List<String> previous = texts(visit.findViewById(R.id.procedure_previous_answers));
		assertTrue(previous.toString(), previous.contains("Visit 1 - Screening") && previous.contains("72.5") && previous.contains("159.8"));

		// A draft and a published note on the procedure.
		visit.findViewById(R.id.button_procedure_progress_notes).performClick();
		View notes = visit.findViewById(R.id.procedure_progress_notes_panel);
		addNote(visit.findViewById(R.id.new_progress_note), notes.findViewById(R.id.add_button), R.id.save_as_draft, "BP cuff too small");
		addNote(visit.findViewById(R.id.new_progress_note), notes.findViewById(R.id.add_button), R.id.publish, "Measured twice");
		assertEquals(View.VISIBLE, notes.getVisibility());
		List<String> shown = texts(notes.findViewById(R.id.procedure_progress_notes));
		assertEquals("[Published, Measured twice, Draft, BP cuff too small]", without(shown, 1, 4).toString());

		// A draft and a published note on the visit, from the procedure list's last entry.
		pick(visit, -1);
		waitFor(() -> visit.findViewById(R.id.visit_progress_notes_panel) != null);
		View panel = visit.findViewById(R.id.procedureQuestions);
		addNote(panel.findViewById(R.id.new_progress_note), panel.findViewById(R.id.add_button), R.id.publish, "Patient arrived late");
		assertEquals("For visit 2: Treatment Day 1", ((TextView)panel.findViewById(R.id.new_progress_note_target)).getText().toString());
		addNote(panel.findViewById(R.id.new_progress_note), panel.findViewById(R.id.add_button), R.id.save_as_draft, "Call back tomorrow");
		assertEquals("[Draft, Call back tomorrow, Published, Patient arrived late]", without(texts(panel.findViewById(R.id.visit_progress_notes)), 1, 4).toString());

		// Pausing the visit stores the notes on the server, each with its status.
		pause(visit);
		Visit stored = storedVisit();
		assertEquals("[0 Call back tomorrow, 1 Patient arrived late]", notes(stored.getProgressNotes()).toString());
		assertEquals("[1 Measured twice, 0 BP cuff too small]", notes(stored.getProcedures().get(0).getProgressNotes()).toString());
	}

	@Test
	public void pauseAndAbandonChanges() throws Exception
	{
		final VisitActivity visit = startVisit(logInAsAlice(), "Jane Doe");
		waitFor(() -> shown(visit).contains("Weight (kg)"));
		// Vital Signs, shown on opening, is answered.
		firstEditText(visit.findViewById(R.id.procedureQuestions)).setText("80");

		// Going to another procedure asks; abandoning reloads the stored visit, where the weight
		// is unanswered.
		pick(visit, 1);
		assertEquals(visit.getString(R.string.the_current_procedure_has_changes_abandon_them), answer(R.id.okButton));
		waitFor(() -> shown(visit).contains("Any allergies?"));
		pick(visit, 0);
		waitFor(() -> shown(visit).contains("Weight (kg)"));
		assertEquals("", firstEditText(visit.findViewById(R.id.procedureQuestions)).getText().toString());

		// An abandon that can't reload the visit (its stored binder is gone) says so, with no
		// progress dialog left.
		firstEditText(visit.findViewById(R.id.procedureQuestions)).setText("81");
		new SubjectBinderRecord(visit).deleteAll();
		pick(visit, 1);
		answer(R.id.okButton);
		answer(R.id.okButton);
		assertFalse(visit.m_progressDialog.isShowing());

		// Back with a new answer asks, then pauses the visit on the server.
		assertEquals(visit.getString(R.string.your_visit_is_not_complete_yet), pause(visit));
		assertTrue(storedVisit().getIsStatusPaused());
	}

	@Test
	public void completeVisit() throws Exception
	{
		final VisitActivity visit = startVisit(logInAsAlice(), "Jane Doe");
		pick(visit, -2);
		waitFor(() -> visit.findViewById(R.id.complete_visit_button) != null);
		assertEquals("[\u2022 Vital Signs, \u2022 Symptom Scores, \u2022 ECG, \u2022 Medical History, \u2022 Adverse Events]",
				texts(visit.findViewById(R.id.incomplete_visit_panel)).subList(1, 6).toString());

		// Incomplete procedures need a progress note; discontinuing the subject needs a reason.
		visit.findViewById(R.id.subject_status_discontinued).performClick();
		EditText reason = (EditText)visit.findViewById(R.id.subject_status_change_reason);
		assertEquals(View.VISIBLE, reason.getVisibility());
		visit.findViewById(R.id.complete_visit_button).performClick();
		EditText note = (EditText)visit.findViewById(R.id.progress_note_message);
		assertEquals(visit.getString(R.string.please_enter_a_progress_note), note.getError());
		assertEquals(visit.getString(R.string.please_enter_a_status_change_reason), reason.getError());
		note.setText("Patient left before the ECG");
		reason.setText("Withdrew consent");
		visit.findViewById(R.id.complete_visit_button).performClick();
		waitFor(() -> latestDialogText(R.id.closeVisitButton) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.closeVisitButton).performClick();
		assertTrue(visit.isFinishing());

		CrioWebServiceClient client = client();
		CrioSubject subject = storedBinder(client).getSubject();
		assertEquals(CrioSubject.S_STATUS_DISCONTINUED, subject.getStatus());
		assertEquals("Withdrew consent", subject.getStatusChangeReasonDetails());
		Visit stored = storedBinder(client).findVisitBySubjectVisitKey(3012L);
		assertTrue(stored.getIsStatusPartiallyCompleted() && stored.getDateCompleted() != null);
		assertEquals("[1 Patient left before the ECG]", notes(stored.getProgressNotes()).toString());
		for (Appointment appointment : client.getAppointments())
			assertEquals(appointment.getSubject().getPatientName(), !"John Roe".equals(appointment.getSubject().getPatientName()), appointment.hasBeenProcessed());
	}

	// ---------------------------------------------------------------------------------------------
	// The rules and branches these jobs rest on
	// ---------------------------------------------------------------------------------------------

	@Test
	public void notesAndPreviousAnswersRules() throws Exception
	{
		final VisitActivity visit = startVisit(logInAsAlice(), "Jane Doe");
		waitFor(() -> shown(visit).contains("Weight (kg)"));

		// A blank note is refused and the form stays open.
		visit.findViewById(R.id.button_procedure_progress_notes).performClick();
		View form = visit.findViewById(R.id.new_progress_note);
		visit.findViewById(R.id.procedure_progress_notes_panel).findViewById(R.id.add_button).performClick();
		((EditText)form.findViewById(R.id.message)).setText("  ");
		form.findViewById(R.id.publish).performClick();
		assertEquals(visit.getString(R.string.please_enter_a_progress_note), ((EditText)form.findViewById(R.id.message)).getError());
		assertEquals(View.VISIBLE, form.getVisibility());
		assertEquals(View.GONE, visit.findViewById(R.id.total_procedure_progress_notes).getVisibility());

		// A visit note not stored yet outlives the visit that locking a procedure brings.
		pick(visit, -1);
		waitFor(() -> visit.findViewById(R.id.visit_progress_notes_panel) != null);
		View panel = visit.findViewById(R.id.procedureQuestions);
		addNote(panel.findViewById(R.id.new_progress_note), panel.findViewById(R.id.add_button), R.id.save_as_draft, "Bring the diary");
		pick(visit, 1);
		waitFor(() -> shown(visit).contains("Any allergies?"));

		// A choice answered earlier shows its option and comment; questions answered at no
		// earlier visit say so; a row opens to list each visit's answer.
		View previous = visit.findViewById(R.id.procedure_previous_answers);
		assertEquals("[Any allergies?, Visit 1 - Screening, Yes, Penicillin, Allergy onset date, No previous answers]", texts(previous).subList(0, 6).toString());
		ViewGroup rows = (ViewGroup)previous;
		rows.getChildAt(0).performClick();
		assertEquals(View.GONE, rows.getChildAt(0).getVisibility());
		assertEquals("[Any allergies?, Visit 1 - Screening]", texts(rows.getChildAt(1)).subList(0, 2).toString());
		assertEquals("[Yes, Penicillin]", texts(rows.getChildAt(1)).subList(3, 5).toString());
		pick(visit, 2);
		waitFor(() -> visit.findViewById(R.id.button_procedure_previous_answers).getVisibility() == View.GONE);

		pause(visit);
		assertEquals("[0 Bring the diary]", notes(storedVisit().getProgressNotes()).toString());
	}

	@Test
	public void pauseAndAbandonBranches() throws Exception
	{
		final VisitActivity visit = startVisit(logInAsAlice(), "Jane Doe");
		waitFor(() -> shown(visit).contains("Weight (kg)"));
		pick(visit, 0);
		EditText weight = firstEditText(visit.findViewById(R.id.procedureQuestions));
		weight.setText("80");

		// Keeping the changes stays on the procedure; without changes there is nothing to ask.
		pick(visit, 1);
		answer(R.id.cancelButton);
		assertTrue(shown(visit).contains("Weight (kg)") && "80".equals(weight.getText().toString()));
		weight.setText("");
		pick(visit, 1);
		assertEquals(null, latestDialogText(R.id.alertMessage));
		waitFor(() -> shown(visit).contains("Any allergies?"));

		// Not pausing stays on the visit, which stays in progress.
		visit.onBackPressed();
		answer(R.id.cancelButton);
		assertTrue(!visit.isFinishing() && storedVisit().getIsStatusInProgress());

		// A pause that can't reach the server says so and goes back to today's visits.
		m_server.stop();
		visit.onBackPressed();
		answer(R.id.okButton);
		assertEquals(visit.getString(R.string.unable_to_connect_to_server), answer(R.id.okButton));
		assertEquals(TodaysVisitsActivity.class.getName(), shadowOf(visit).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void completeVisitRules() throws Exception
	{
		final VisitActivity visit = startVisit(logInAsAlice(), "Jane Doe");
		pick(visit, -2);
		waitFor(() -> visit.findViewById(R.id.complete_visit_button) != null);

		// Skipping the note hides it, and the choice can be undone.
		View skip = visit.findViewById(R.id.skip_progress_note);
		skip.performClick();
		assertTrue(!visit.findViewById(R.id.progress_note_panel).isShown() && skip.isShown());
		skip.performClick();
		assertTrue(visit.findViewById(R.id.progress_note_panel).isShown());
		skip.performClick();

		// Going back to the subject's status drops the reason; a completed subject needs none.
		EditText reason = (EditText)visit.findViewById(R.id.subject_status_change_reason);
		visit.findViewById(R.id.subject_status_screen_fail).performClick();
		reason.setText("Lab values");
		visit.findViewById(R.id.subject_status_enrolled).performClick();
		assertTrue(reason.getVisibility() == View.GONE && reason.getText().length() == 0);
		visit.findViewById(R.id.subject_status_completed).performClick();

		// A refused sync shows no success; a second try completes the visit with no new note.
		String token = AppUtil.getSecurityToken();
		AppUtil.setSecurityToken("expired");
		visit.findViewById(R.id.complete_visit_button).performClick();
		waitFor(() -> latestDialogText(R.id.alertMessage) != null);
		assertEquals(visit.getString(R.string.login_timeout), latestDialogText(R.id.alertMessage).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		AppUtil.setSecurityToken(token);
		visit.findViewById(R.id.complete_visit_button).performClick();
		waitFor(() -> latestDialogText(R.id.closeVisitButton) != null);

		Visit stored = storedVisit();
		assertTrue(stored.getIsStatusPartiallyCompleted() && stored.getProgressNotes().isEmpty());
		assertEquals(CrioSubject.S_STATUS_COMPLETED, storedBinder(client()).getSubject().getStatus());

		// Back from the completed visit leaves without asking.
		visit.onBackPressed();
		assertTrue(visit.isFinishing());
	}

	// ---------------------------------------------------------------------------------------------

	/** Taps the procedure list's row; a negative position counts from its end. */
	static void pick(VisitActivity visit, int position)
	{
		ListView list = (ListView)visit.findViewById(R.id.procedures);
		position = position < 0 ? list.getCount() + position : position;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	static void addNote(View form, View addButton, int button, String text)
	{
		addButton.performClick();
		assertEquals(View.VISIBLE, form.getVisibility());
		((EditText)form.findViewById(R.id.message)).setText(text);
		form.findViewById(button).performClick();
		assertEquals(View.GONE, form.getVisibility());
	}

	/**
	 * Backs out of the visit and confirms pausing it; waits until the screen has closed. Returns
	 * the question asked.
	 */
	static String pause(final VisitActivity visit) throws Exception
	{
		visit.onBackPressed();
		String asked = answer(R.id.okButton);
		waitFor(() -> visit.isFinishing());
		return asked;
	}

	/** Waits for a dialog with the button and taps it; returns the dialog's message. */
	static String answer(int button) throws Exception
	{
		waitFor(() -> latestDialogText(button) != null);
		String message = latestDialogText(R.id.alertMessage).getText().toString();
		latestDialogText(button).performClick();
		return message;
	}

	static CrioWebServiceClient client()
	{
		CrioWebServiceClient client = new CrioWebServiceClient();
		client.setSecurityToken(AppUtil.getSecurityToken());
		return client;
	}

	/** Jane Doe's binder as the server stores it. */
	static SubjectBinder storedBinder(CrioWebServiceClient client) throws Exception
	{
		CrioSubject subject = new CrioSubject();
		subject.setSubjectKey(1001L);
		return client.getSubjectBinder(subject);
	}

	/** Jane Doe's visit of today as the server stores it. */
	static Visit storedVisit() throws Exception
	{
		return storedBinder(client()).findVisitBySubjectVisitKey(3012L);
	}

	static List<String> shown(VisitActivity visit)
	{
		return texts(visit.findViewById(R.id.procedureQuestions));
	}

	static EditText firstEditText(View view)
	{
		if (view instanceof EditText)
			return (EditText)view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			EditText found = firstEditText(((ViewGroup)view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	static List<String> notes(List<ProgressNote> notes)
	{
		List<String> texts = new ArrayList<String>();
		for (ProgressNote note : notes)
			texts.add(note.getStatus() + " " + note.getNote());
		return texts;
	}

	/** The texts of the visible text views in the view, in order. */
	static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView)
			texts.add(((TextView)view).getText().toString());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
		return texts;
	}

	/** The list without the entries at the given positions (such as dates). */
	static List<String> without(List<String> list, int... positions)
	{
		List<String> rest = new ArrayList<String>(list);
		for (int i = positions.length - 1; i >= 0; i--)
			rest.remove(positions[i]);
		return rest;
	}
}
