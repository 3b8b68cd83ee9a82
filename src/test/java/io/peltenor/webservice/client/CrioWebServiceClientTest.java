/*
 * Tests each CrioWebServiceClient call against VisitWebServiceStub. A fresh stub is loaded from
 * the seed file for every test and stopped afterwards, so tokens, locks and stored changes never
 * carry from one test to the next. The base URL is set once on a throwaway client, and the clients
 * made later rely on it. loggedIn gives a client holding a fresh token, and visitOfJaneDoe reads
 * visit 202 of Alice's first appointment. Most tests check both the data returned and the error
 * text the stub sends back.
 */
package io.peltenor.webservice.client;

import io.peltenor.stub.VisitWebServiceStub;
import io.peltenor.webservice.data.Appointment;
import io.peltenor.webservice.data.CrioDataList;
import io.peltenor.webservice.data.LoginResponse;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProgressNote;
import io.peltenor.webservice.data.SkipProcedureResponse;
import io.peltenor.webservice.data.StartAppointmentResponse;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;
import io.peltenor.webservice.exception.CrioSecurityException;
import io.peltenor.webservice.exception.CrioWebServiceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Each call of the client against the replacement server in stubs/, started on a free port with the
 * seed data (alice: S-001 09:00, S-002 10:30, S-003 08:00 completed; bob: S-001, S-003).
 */
public class CrioWebServiceClientTest
{
	private VisitWebServiceStub m_server;

	@Before
	public void startServer() throws Exception
	{
		m_server = new VisitWebServiceStub(new File("stubs/visit-seed.json"));
		// Port 0 lets the stub bind any free port; start returns the port it got, which goes into
		// the URL.
		new CrioWebServiceClient().setBaseWebServiceUrl("http://localhost:" + m_server.start(0) + "/");
	}

	@After
	public void stopServer()
	{
		m_server.stop();
	}

	private static CrioWebServiceClient loggedIn(String username) throws Exception
	{
		CrioWebServiceClient client = new CrioWebServiceClient();
		// Seed passwords are the username followed by "123"; the returned token is set so that
		// later calls carry it.
		client.setSecurityToken(client.login(username, username + "123").getSecurityToken());
		return client;
	}

	private static Visit visitOfJaneDoe(CrioWebServiceClient client) throws Exception
	{
		// Alice's first appointment is S-001 (Jane Doe) at 09:00, the earliest one not yet
		// processed.
		return client.getSubjectBinder(client.getAppointments().get(0).getSubject()).findVisitByStudyVisitKey(202L);
	}

	@Test
	public void getCurrentAppVersion() throws Exception
	{
		assertEquals("0.66", new CrioWebServiceClient().getCurrentAppVersion().getCurrentAppVersionAndroid());
	}

	@Test
	public void login() throws Exception
	{
		LoginResponse response = new CrioWebServiceClient().login("alice", "alice123");

		assertEquals(Long.valueOf(1), response.getUser().getUserKey());
		assertEquals("Adams", response.getUser().getLastName());
		assertNotNull(response.getSecurityToken());
		// The stub builds the photo URL from the request's Host header plus /photos/ and the
		// username.
		assertTrue(response.getUser().getPhotoMediumUrl().endsWith("/photos/alice.png"));
	}

	@Test
	public void getAppointmentsListsTodaysForTheUserUnprocessedFirst() throws Exception
	{
		List<Appointment> appointments = loggedIn("alice").getAppointments();

		assertEquals(3, appointments.size());
		assertEquals("S-001", appointments.get(0).getSubject().getPatientId());
		assertEquals("S-002", appointments.get(1).getSubject().getPatientId());
		// S-003 starts earliest, at 08:00, but is already processed, and the stub sorts processed
		// appointments after all others.
		assertEquals("S-003", appointments.get(2).getSubject().getPatientId());
		assertTrue(appointments.get(2).hasBeenProcessed());
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		// The seed gives only times of day, and the stub puts them on today's date, so only the
		// day is compared.
		assertEquals(day.format(new Date()), day.format(appointments.get(1).getStart()));
		assertEquals("Alice Adams", appointments.get(1).getAssignedUserNames().get(0));

		// Bob is assigned to only S-001 and S-003.
		assertEquals(2, loggedIn("bob").getAppointments().size());
	}

	@Test
	public void getSubjectBinderHoldsTodaysVisitAndEarlierAnswers() throws Exception
	{
		CrioWebServiceClient client = loggedIn("alice");
		SubjectBinder binder = client.getSubjectBinder(client.getAppointments().get(0).getSubject());
		Visit visit = binder.findVisitByStudyVisitKey(202L);
		Procedure vitals = visit.findProcedureByStudyProcedureKey(401L);

		assertEquals("Jane Doe", binder.getSubject().getPatientName());
		assertEquals(5, visit.getProcedures().size());
		// Past answers are read only after initializeProcedure, with Alice's user key 1; the
		// assertion relies on that call coming first.
		binder.initializeProcedure(1L, visit, vitals);
		// 72.5 is the weight answered at an earlier visit, not today's answer.
		assertEquals("72.5", vitals.findQuestionByVariableName("weight").getPastCompletedQuestions().get(0).getAnswer());
	}

	@Test
	public void startAppointmentMarksTheVisitInProgressUnlessCompleted() throws Exception
	{
		CrioWebServiceClient client = loggedIn("alice");
		List<Appointment> appointments = client.getAppointments();

		StartAppointmentResponse started = client.startAppointment(appointments.get(0));
		Visit visit = started.getUpdatedSubjectBinder().findVisitByStudyVisitKey(202L);
		assertNull(started.getError());
		// The stub marks the visit in progress and names Alice as its user.
		assertTrue(visit.getIsStatusInProgress());
		assertEquals("Alice Adams", visit.getUserFullName());

		StartAppointmentResponse completed = client.startAppointment(appointments.get(2));
		// S-003 is completed, so markInProgress leaves the visit not in progress and the stub
		// returns this error with no binder.
		assertEquals("This visit has already been completed.", completed.getError());
		assertNull(completed.getUpdatedSubjectBinder());
	}

	@Test
	public void cancelVisitRecordsReasonAndComments() throws Exception
	{
		CrioWebServiceClient client = loggedIn("alice");
		// S-002, Alice's second appointment, is cancelled with a patient-cancelled reason and a
		// comment.
		client.cancelVisit(client.getAppointments().get(1).getVisit(), Visit.S_CANCELLATION_REASON_PATIENT_CANCELLED, "Travelling");

		// Now processed, it moves after the appointments still to do.
		Appointment appointment = client.getAppointments().get(2);
		Visit cancelled = appointment.getVisit();
		assertEquals("S-002", appointment.getSubject().getPatientId());
		assertTrue(cancelled.getIsStatusCancelled());
		// The request's cancellation reason and the visit's cancel type number the same choice
		// differently; the stub maps one to the other.
		assertEquals(Visit.S_CANCEL_TYPE_PATIENT_CANCELLED, cancelled.getCancelType());
		// The comments sent with the request are stored as the cancel reason.
		assertEquals("Travelling", cancelled.getCancelReason());
	}

	@Test
	public void getDataListsByStudy() throws Exception
	{
		List<CrioDataList> dataLists = loggedIn("alice").getDataListsByStudy(100L);

		assertEquals(2, dataLists.size());
		// The listing carries keys and dates but no items; items come only from getDataListByKey.
		assertEquals(Long.valueOf(601), dataLists.get(0).getDataListKey());
		assertNotNull(dataLists.get(0).getLastUpdated());
	}

	@Test
	public void getDataListByKey() throws Exception
	{
		assertTrue(loggedIn("alice").getDataListByKey(602L).getDataListItems().contains("Penicillin"));
	}

	@Test
	public void syncSubjectBinderStoresChangesAndLocksTheNextProcedure() throws Exception
	{
		CrioWebServiceClient client = loggedIn("alice");
		// Starting the appointment first puts the visit in progress under Alice before the sync.
		SubjectBinder binder = client.startAppointment(client.getAppointments().get(0)).getUpdatedSubjectBinder();
		Visit visit = binder.findVisitByStudyVisitKey(202L);
		Procedure vitals = visit.findProcedureByStudyProcedureKey(401L);
		vitals.createSnapshotOfPreviousAnswers();
		vitals.findQuestionByVariableName("weight").setAnswer("80");
		vitals.markCompleted(1L);
		visit.addProgressNote(1L, ProgressNote.S_STATUS_DRAFT, "Arrived late");
		binder.setCurrentVisitSubjectVisitKey(visit.getSubjectVisitKey());
		binder.setCurrentVisitStudyProcedureKey(401L);
		// Locking the next procedure means the stub locks the first incomplete one after 401,
		// which is Medical History, 402.
		binder.setLockNextProcedure(true);

		Visit stored = client.syncSubjectBinder(binder).findVisitByStudyVisitKey(202L);
		Procedure storedVitals = stored.findProcedureByStudyProcedureKey(401L);
		assertEquals("80", storedVitals.findQuestionByVariableName("weight").getAnswer());
		// The first user to answer is taken from the procedure's user key, Alice's 1.
		assertEquals(Long.valueOf(1), storedVitals.findQuestionByVariableName("weight").getInitialAnswerUserKey());
		// Keys are assigned by the server to procedures and notes that had none.
		assertNotNull(storedVitals.getSubjectVisitProcedureKey());
		// Only weight was answered, so the stored status is partial, not completed.
		assertTrue(storedVitals.getIsStatusPartiallyCompleted());
		assertNotNull(stored.getProgressNotes().get(0).getSubjectVisitProgressNoteKey());
		// Bob's refusal on 402 shows the lock went to the next procedure, not to 401.
		assertEquals("This procedure is being edited by Alice Adams.", loggedIn("bob").lockProcedure(stored, stored.findProcedureByStudyProcedureKey(402L)).getError());
	}

	@Test
	public void skipProcedureOnlyWhereAllowed() throws Exception
	{
		CrioWebServiceClient client = loggedIn("alice");

		// 1001 is Jane Doe's subject key; Vital Signs has no allow-skip value, so the stub refuses
		// with this text.
		assertEquals("The procedure Vital Signs may not be skipped.", client.skipProcedure(1001L, 401L).getError());
		SkipProcedureResponse skipped = client.skipProcedure(1001L, 405L);
		assertNull(skipped.getError());
		// A granted skip removes ECG from the stored visit, and the returned binder already lacks
		// it.
		assertNull(skipped.getUpdatedSubjectBinder().findVisitByStudyVisitKey(202L).findProcedureByStudyProcedureKey(405L));
	}

	@Test
	public void lockProcedureRefusesOneAnotherUserHolds() throws Exception
	{
		CrioWebServiceClient alice = loggedIn("alice");
		Visit visit = visitOfJaneDoe(alice);

		// The first lock succeeds; Alice keeps it, so Bob's attempt is refused with her name.
		assertNull(alice.lockProcedure(visit, visit.getProcedures().get(0)).getError());
		assertEquals("This procedure is being edited by Alice Adams.", loggedIn("bob").lockProcedure(visit, visit.getProcedures().get(0)).getError());
	}

	@Test
	public void releaseProcedureLock() throws Exception
	{
		CrioWebServiceClient alice = loggedIn("alice");
		Visit visit = visitOfJaneDoe(alice);
		alice.lockProcedure(visit, visit.getProcedures().get(0));

		// Release drops Alice's only lock, so Bob can then take the same procedure.
		alice.releaseProcedureLock();
		assertNull(loggedIn("bob").lockProcedure(visit, visit.getProcedures().get(0)).getError());
	}

	@Test
	public void wrongPasswordAndBadTokenRaiseCrioSecurityException() throws Exception
	{
		try
		{
			new CrioWebServiceClient().login("alice", "wrong");
			fail();
		}
		catch (CrioSecurityException e)
		{
			// The stub answers a bad login with HTTP 401, and the client raises
			// CrioSecurityException carrying the stub's text.
			assertEquals("Invalid username or password.", e.getError());
		}

		CrioWebServiceClient client = new CrioWebServiceClient();
		// An unknown token makes every call other than login and getCurrentAppVersion fail the
		// same way.
		client.setSecurityToken("not-a-token");
		try
		{
			client.getAppointments();
			fail();
		}
		catch (CrioSecurityException e)
		{
			assertEquals("Your session has expired. Please log in again.", e.getError());
		}
	}

	@Test
	public void refusedRequestRaisesCrioWebServiceExceptionWithTheServersText() throws Exception
	{
		CrioWebServiceClient client = loggedIn("alice");
		try
		{
			// S-003 is already completed, so the stub refuses the cancel with HTTP 409 before it
			// looks at the reason.
			client.cancelVisit(client.getAppointments().get(2).getVisit(), Visit.S_CANCELLATION_REASON_NO_SHOW, "");
			fail();
		}
		catch (CrioWebServiceException e)
		{
			// A refusal other than 401 gives the general CrioWebServiceException, not the security
			// subclass.
			assertFalse(e instanceof CrioSecurityException);
			assertEquals("Only a visit that isn't completed or cancelled can be cancelled.", e.getError());
			assertNotNull(e.getJsonRequest());
		}
	}
}
