/*
 * Drives the visit screen of VisitActivity under Robolectric and checks what reaches the server.
 * Each test starts Jane Doe's visit through the inherited startVisit and logInAsAlice, then
 * presses buttons and fills fields. It waits for the background save or skip to settle by polling
 * the activity's current procedure and progress dialog. It then reads the stored result back
 * through a fresh CrioWebServiceClient. The static helpers at the end split into two groups:
 * screen lookups (answer field by variable name, first shown question, a dialog list's texts) and
 * server reads for subject 1001, visit 202. lockErrorForBob logs in a second user to learn who
 * holds a procedure.
 */
package io.peltenor.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import io.peltenor.android.R;
import io.peltenor.android.util.AppUtil;
import io.peltenor.webservice.client.CrioWebServiceClient;
import io.peltenor.webservice.data.CrioSubject;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProcedureQuestion;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The visit screen's save & continue, skip, clear and not done on Jane Doe's
 * "Treatment Day 1" (procedures Vital Signs, Medical History, Symptom Scores, Adverse Events and
 * the skippable ECG), against the replacement server.
 */
public class VisitSaveTest extends AppTestBase
{
	@Test
	public void saveAndContinue() throws Exception
	{
		// Vital Signs, the first procedure, opens with its four questions, so filling only
		// "weight" leaves three unanswered for the validation dialog.
		final VisitActivity visit = startVisit(logInAsAlice(), "Jane Doe");
		answer(visit, "weight").setText("72");
		// A double tap opens the alert twice.
		Dialog first = save(visit), dialog = save(visit);
		// The second tap's dialog is checked: its list holds one TextView per unanswered question,
		// each prefixed with a bullet, in the procedure's question order, and texts reads them in
		// child order.
		assertEquals(Arrays.asList("\u2022 Height (cm)", "\u2022 BMI", "\u2022 Weight (lb)"), texts(dialog, R.id.unanswered_questions_list));
		// Choosing to enter a progress note switches the dialog so that Continue needs note text.
		dialog.findViewById(R.id.enter_progress_note_button).performClick();
		dialog.findViewById(R.id.continue_button).performClick();
		// The first Continue had an empty note, so the dialog must still be up; only the second
		// Continue below, with text, starts the save.
		assertTrue("a blank note is refused", dialog.isShowing());
		((EditText)dialog.findViewById(R.id.progress_note_message)).setText("Scale broken");
		dialog.findViewById(R.id.continue_button).performClick();
		// Continue on the other alert while the save runs starts no second save.
		first.findViewById(R.id.continue_button).performClick();
		// Both conditions are needed: the procedure name changes once the save returns, but the
		// progress dialog may still be showing at that moment.
		waitFor(() -> "Medical History".equals(visit.m_currentProcedure.getName()) && !visit.m_progressDialog.isShowing());
		// Every dialog shown during the test is checked, so a progress dialog from either of the
		// two alerts would fail here.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse("a progress dialog stays", shown instanceof ProgressDialog && shown.isShowing());

		// 401 is the study procedure key of Vital Signs in visit 202; stored reads it from the
		// server, not from the activity.
		Procedure stored = stored(401L);
		// Partially completed rather than completed, because three questions stayed empty.
		assertEquals(Procedure.S_STATUS_PARTIALLY_COMPLETED, stored.getStatus());
		assertEquals("72", stored.getQuestions().get(0).getAnswer());
		assertEquals("Scale broken", stored.getProgressNotes().get(0).getNote());
		// The next incomplete procedure is on screen, editable and locked for alice.
		assertEquals("Any allergies?", shownQuestion(visit));
		assertTrue(answer(visit, "comments").isEnabled());
		// Bob's lock attempt on the procedure now on screen fails and names Alice, showing that
		// the save also locked the next procedure for her.
		assertEquals("This procedure is being edited by Alice Adams.", lockErrorForBob(visit.m_currentVisit, visit.m_currentProcedure));
	}

	@Test
	public void changedAnswerTakesReason() throws Exception
	{
		final VisitActivity visit = startVisit(logInAsAlice(), "Jane Doe");
		answer(visit, "weight").setText("72");
		answer(visit, "height").setText("175");
		// Continue straight from the unanswered list: nothing is marked not done.
		save(visit).findViewById(R.id.continue_button).performClick();
		waitFor(() -> "Medical History".equals(visit.m_currentProcedure.getName()));
		// Index 2 is the third Vital Signs question, left empty and not marked not done, so the
		// server holds no answer for it.
		assertNull(stored(401L).getQuestions().get(2).getAnswer());

		// Position 0 of the procedure list goes back to Vital Signs, whose stored answers are now
		// 72 and 175.
		select(visit, 0, "Vital Signs");
		answer(visit, "weight").setText("80");
		Dialog dialog = save(visit);
		// Only weight differs from its stored value, so it is the single entry in the
		// changed-questions list; height kept 175.
		assertEquals(Arrays.asList("\u2022 Weight (kg)"), texts(dialog, R.id.questions_with_changes_list));
		((Spinner)dialog.findViewById(R.id.change_reason)).setSelection(1);
		((EditText)dialog.findViewById(R.id.change_reason_details)).setText("Misread the scale");
		dialog.findViewById(R.id.continue_button).performClick();
		waitFor(() -> "Medical History".equals(visit.m_currentProcedure.getName()));

		List<ProcedureQuestion> stored = stored(401L).getQuestions();
		assertEquals("80", stored.get(0).getAnswer());
		// Position 1 of the change_reason spinner is the choice stored as S_CHANGE_REASON_ERROR,
		// and the details text travels with it.
		assertEquals(SubjectBinder.S_CHANGE_REASON_ERROR, stored.get(0).getChangeReason());
		assertEquals("Misread the scale", stored.get(0).getChangeReasonDetails());
		assertEquals("175", stored.get(1).getAnswer());
		assertNull("only changed answers take the reason", stored.get(1).getChangeReason());
	}

	@Test
	public void nextProcedureHeldByAnotherUser() throws Exception
	{
		final VisitActivity visit = startVisit(logInAsAlice(), "Jane Doe");
		// Position 4 is ECG, study procedure key 405, the skippable procedure with a single radio
		// question.
		select(visit, 4, "ECG");
		// Bob's successful lock here is the setup: he now holds Vital Signs, the procedure that
		// Alice's save of ECG will try to lock next.
		assertNull(lockErrorForBob(visit.m_currentVisit, visit.m_currentVisit.getProcedures().get(0)));
		// All answered: no validation dialog; the next incomplete procedure is the first one.
		((RadioGroup)visit.m_questionContainers.get("ecg_result").findViewById(R.id.radio_group)).getChildAt(0).performClick();
		// The first radio button has just been clicked, so ECG has no empty question; no
		// validation dialog comes, and the return value is not used.
		save(visit);
		waitFor(() -> latestDialogText(R.id.alertMessage) != null);
		assertEquals("This procedure is being edited by Bob Brown.", latestDialogText(R.id.alertMessage).getText().toString());
		// The screen still moves on to Vital Signs, the next incomplete procedure, but its weight
		// field is disabled because Alice could not lock it.
		assertEquals("Weight (kg)", shownQuestion(visit));
		assertFalse(answer(visit, "weight").isEnabled());
		Procedure stored = stored(405L);
		// ECG itself was stored as completed; the first radio button's answer is stored as
		// "Normal".
		assertEquals(Procedure.S_STATUS_COMPLETED, stored.getStatus());
		assertEquals("Normal", stored.getQuestions().get(0).getAnswer());
	}

	@Test
	public void skipClearAndNotDone() throws Exception
	{
		final VisitActivity visit = startVisit(logInAsAlice(), "Jane Doe");
		answer(visit, "weight").setText("72");
		Dialog dialog = save(visit);
		// Not done turns the dialog into a list of checkboxes, one per unanswered question, all
		// ticked, with a reason field.
		dialog.findViewById(R.id.not_done_button).performClick();
		dialog.findViewById(R.id.continue_button).performClick();
		// Same rule as the progress note: Continue with an empty reason keeps the dialog open.
		assertTrue("a blank reason is refused", dialog.isShowing());
		((EditText)dialog.findViewById(R.id.not_done_reason)).setText("Scale broken");
		((CheckBox)((ViewGroup)dialog.findViewById(R.id.not_done_questions_list)).getChildAt(1)).setChecked(false);
		dialog.findViewById(R.id.continue_button).performClick();
		waitFor(() -> "Medical History".equals(visit.m_currentProcedure.getName()));
		List<ProcedureQuestion> stored = stored(401L).getQuestions();
		// The ticked question at index 1 takes the "[NOT DONE]" answer, and the reason goes to its
		// answer comments. The unticked second checkbox maps to the question at index 2.
		assertEquals(Arrays.asList("[NOT DONE]", "Scale broken"), Arrays.asList(stored.get(1).getAnswer(), stored.get(1).getAnswerComments()));
		assertNull("an unticked question stays unanswered", stored.get(2).getAnswer());

		// Skipping ECG leaves the server's visit without it and opens the next incomplete procedure.
		select(visit, 4, "ECG");
		// Skip asks for confirmation; okButton of the latest dialog confirms it.
		visit.findViewById(R.id.skipProcedureButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		// Four procedures left in the activity's visit means the skip's updated binder has been
		// applied.
		waitFor(() -> visit.m_currentVisit.getProcedures().size() == 4 && !visit.m_progressDialog.isShowing());
		assertNull(serverVisit().findProcedureByStudyProcedureKey(405L));
		// After the skip the next incomplete procedure is Medical History, not Vital Signs, which
		// was already saved.
		assertEquals("Any allergies?", shownQuestion(visit));

		// Undo of a question marked not done shows its answer field again.
		select(visit, 0, "Vital Signs");
		// Height was marked not done above, so its container shows the reason and hides the answer
		// inputs.
		ViewGroup height = visit.m_questionContainers.get("height");
		assertEquals("Scale broken", ((TextView)height.findViewById(R.id.not_done_reason)).getText().toString());
		assertEquals(View.GONE, height.findViewById(R.id.answers).getVisibility());
		height.findViewById(R.id.undo_not_done).performClick();
		assertEquals(View.VISIBLE, height.findViewById(R.id.answers).getVisibility());
		// Undo clears the answer only in the activity's procedure; nothing is saved here.
		assertNull(visit.m_currentProcedure.getQuestions().get(1).getAnswer());

		// Clear empties the procedure's answers and fields.
		visit.findViewById(R.id.clearProcedure).performClick();
		// Clear also asks for confirmation before it empties the answers.
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		assertEquals("", answer(visit, "weight").getText().toString());
		assertTrue(visit.m_currentProcedure.getAnsweredQuestions().isEmpty());
	}

	@Test
	public void skipRefusedOrOfTheLastIncompleteProcedure() throws Exception
	{
		TodaysVisitsActivity visits = logInAsAlice();
		// Bob has completed all but ECG.
		CrioWebServiceClient bob = new CrioWebServiceClient();
		// A separate client with Bob's own token edits the visit as another user would.
		bob.setSecurityToken(bob.login("bob", "bob123").getSecurityToken());
		SubjectBinder binder = bob.getSubjectBinder(subject());
		// Each procedure with no allow-skip value gets a completion date and is flagged as
		// changed; ECG, the skippable one, is left incomplete and unflagged, so it is the only
		// incomplete procedure after the sync.
		for (Procedure procedure : binder.findVisitByStudyVisitKey(202L).getProcedures())
		{
			procedure.setDateCompleted(procedure.getAllowSkip() == null ? new Date() : null);
			procedure.hasChanges(procedure.getAllowSkip() == null);
		}
		bob.syncSubjectBinder(binder);
		// The visit starts only after Bob's sync, so Alice's screen loads his completed
		// procedures.
		final VisitActivity visit = startVisit(visits, "Jane Doe");

		// A skip the server refuses shows its reason and leaves the procedure on screen.
		select(visit, 1, "Medical History");
		// Only the activity's copy is made skippable, and layoutProcedure(1) redraws it so the
		// skip button is offered; the server's procedure keeps its own value and refuses.
		visit.m_currentProcedure.setAllowSkip(1);
		visit.layoutProcedure(1);
		visit.findViewById(R.id.skipProcedureButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		waitFor(() -> latestDialogText(R.id.alertMessage) != null);
		assertEquals("The procedure Medical History may not be skipped.", latestDialogText(R.id.alertMessage).getText().toString());
		assertEquals("Any allergies?", shownQuestion(visit));
		// The refused skip removed nothing: the server's visit still has all five procedures.
		assertEquals(5, serverVisit().getProcedures().size());

		// Skipping the last incomplete procedure leads on to Complete Visit.
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		// With the refusal alert closed, ECG, the only procedure still incomplete, is picked and
		// skipped.
		select(visit, 4, "ECG");
		visit.findViewById(R.id.skipProcedureButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		// The incomplete-visit panel appears once no incomplete procedure remains, which is the
		// way on to completing the visit.
		waitFor(() -> visit.findViewById(R.id.incomplete_visit_panel) != null);
		assertEquals(4, serverVisit().getProcedures().size());
	}

	/**
	 * Looks up the question container by variable name and casts its text view, so it fits text
	 * questions only.
	 */
	static EditText answer(VisitActivity visit, String variableName)
	{
		return (EditText)visit.m_questionContainers.get(variableName).findViewById(R.id.text);
	}

	/**
	 * findViewById returns the first match in the procedure's view tree, so this is the text of
	 * the first question shown.
	 */
	static String shownQuestion(VisitActivity visit)
	{
		return ((TextView)visit.findViewById(R.id.procedureQuestions).findViewById(R.id.question_text)).getText().toString();
	}

	/** Taps Save & continue; returns the validation dialog it shows. */
	static Dialog save(VisitActivity visit)
	{
		visit.findViewById(R.id.saveAndContinueButton).performClick();
		// Idling the main looper runs the click's posted work, so the dialog it opens is already
		// shown. Where no dialog opens, getLatestDialog gives whatever dialog was shown last.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Collects the list's children in order, each assumed to be a TextView.
	 */
	static List<String> texts(Dialog dialog, int listId)
	{
		List<String> texts = new ArrayList<String>();
		ViewGroup list = (ViewGroup)dialog.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView)list.getChildAt(i)).getText().toString());
		return texts;
	}

	/** Picks the procedure in the procedure list and waits until it is laid out. */
	static void select(final VisitActivity visit, int position, final String name) throws Exception
	{
		ListView list = (ListView)visit.findViewById(R.id.procedures);
		// The adapter builds a fresh row view for the click; position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Waiting also for the progress dialog to close makes the procedure fully laid out before
		// the caller touches its views.
		waitFor(() -> name.equals(visit.m_currentProcedure.getName()) && !visit.m_progressDialog.isShowing());
	}

	static CrioSubject subject()
	{
		// Only the subject key is set, which is all that the binder lookup by subject uses here.
		CrioSubject subject = new CrioSubject();
		subject.setSubjectKey(1001L);
		return subject;
	}

	/** Today's visit of Jane Doe as the server has stored it. */
	static Visit serverVisit() throws Exception
	{
		CrioWebServiceClient client = new CrioWebServiceClient();
		// Reads with the app's current security token, that is, as the user logged in through the
		// app.
		client.setSecurityToken(AppUtil.getSecurityToken());
		return client.getSubjectBinder(subject()).findVisitByStudyVisitKey(202L);
	}

	static Procedure stored(Long studyProcedureKey) throws Exception
	{
		return serverVisit().findProcedureByStudyProcedureKey(studyProcedureKey);
	}

	static String lockErrorForBob(Visit visit, Procedure procedure) throws Exception
	{
		CrioWebServiceClient bob = new CrioWebServiceClient();
		// Each call logs Bob in again and takes a new token; a null result means the lock was
		// granted, and it stays with Bob afterwards.
		bob.setSecurityToken(bob.login("bob", "bob123").getSecurityToken());
		return bob.lockProcedure(visit, procedure).getError();
	}
}
