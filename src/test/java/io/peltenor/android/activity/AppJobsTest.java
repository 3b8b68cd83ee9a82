package io.peltenor.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.peltenor.android.R;
import io.peltenor.android.db.SubjectBinderRecord;
import io.peltenor.android.util.AppUtil;
import io.peltenor.stub.VisitWebServiceStub;
import io.peltenor.webservice.client.CrioWebServiceClient;
import io.peltenor.webservice.data.Appointment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs A1-A3 and A10, run from LoginActivity against the replacement server in stubs/
 * (seed: alice sees S-001 Jane Doe, S-002 John Roe and S-003 Mary Major, the last one completed).
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest
{
	private VisitWebServiceStub m_server;

	@Before
	public void startServer() throws Exception
	{
		m_server = new VisitWebServiceStub(new File("stubs/visit-seed.json"));
		String url = "http://localhost:" + m_server.start(0) + "/";
		System.setProperty(CrioWebServiceClient.S_URL_SETTING, url);
		new CrioWebServiceClient().setBaseWebServiceUrl(url);
		AppUtil.setUser(null);
	}

	@After
	public void stopServer()
	{
		m_server.stop();
	}

	/** Runs the main looper until the background tasks have brought about what is waited for. */
	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static TextView latestDialogText(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : (TextView)dialog.findViewById(id);
	}

	private static LoginActivity startLogin(String username, String password) throws Exception
	{
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText)login.findViewById(R.id.username)).setText(username);
		((EditText)login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	private static TodaysVisitsActivity logInAsAlice() throws Exception
	{
		final LoginActivity login = startLogin("alice", "alice123");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(TodaysVisitsActivity.class.getName(), next.getComponent().getClassName());
		final TodaysVisitsActivity visits = Robolectric.buildActivity(TodaysVisitsActivity.class, next).setup().get();
		waitFor(() -> ((ListView)visits.findViewById(R.id.appointments_list)).getAdapter() != null);
		return visits;
	}

	private static int rowOf(ListView list, String patientName)
	{
		for (int position = 0; position < list.getAdapter().getCount(); position++)
			if (patientName.equals(rowText(list, position, R.id.patient_name)))
				return position;
		return -1;
	}

	private static String rowText(ListView list, int position, int id)
	{
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	@Test
	public void logIn() throws Exception
	{
		final LoginActivity refused = startLogin("alice", "wrong");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Invalid username or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The server choice is kept for the next start.
		((Spinner)refused.findViewById(R.id.login_server_spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Canada", ((Spinner)next.findViewById(R.id.login_server_spinner)).getSelectedItem());

		logInAsAlice();

		// A server that asks for a newer app shows the update-required dialog, and only on a login
		// screen that stays: a logged-in user is handed on at once, with no version check.
		CrioWebServiceClient.S_CURRENT_APP_VERSION_ANDROID = "0.5";
		try
		{
			assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
			AppUtil.setUser(null);
			LoginActivity old = Robolectric.buildActivity(LoginActivity.class).setup().get();
			assertEquals("alice", ((EditText)old.findViewById(R.id.username)).getText().toString());
			waitFor(() -> latestDialogText(R.id.message) != null);
			assertEquals(old.getString(R.string.app_update_required, "0.66", "0.5"), latestDialogText(R.id.message).getText().toString());
			int updateDialogs = 0;
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				updateDialogs += dialog.findViewById(R.id.upgrade_button) != null ? 1 : 0;
			assertEquals(1, updateDialogs);
		}
		finally
		{
			CrioWebServiceClient.S_CURRENT_APP_VERSION_ANDROID = "0.66";
		}
	}

	@Test
	public void todaysVisits() throws Exception
	{
		final TodaysVisitsActivity visits = logInAsAlice();
		final ListView list = (ListView)visits.findViewById(R.id.appointments_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Ready", rowText(list, rowOf(list, "Jane Doe"), R.id.status));
		assertEquals("Ready", rowText(list, rowOf(list, "John Roe"), R.id.status));
		assertEquals("Completed", rowText(list, 2, R.id.status));
		assertEquals("Mary Major", rowText(list, 2, R.id.patient_name));
		assertEquals("Processed visits", rowText(list, 2, R.id.subheading));
		waitFor(() -> new SubjectBinderRecord(visits).findBySubjectKey(1003L) != null);

		// Refresh shows what happened on the server meanwhile: bob starts Jane Doe's visit.
		CrioWebServiceClient bob = new CrioWebServiceClient();
		bob.setSecurityToken(bob.login("bob", "bob123").getSecurityToken());
		bob.startAppointment(bob.getAppointments().get(0));
		visits.findViewById(R.id.refresh).performClick();
		waitFor(() -> "In progress".equals(rowText(list, rowOf(list, "Jane Doe"), R.id.status)));

		// A token the server no longer knows leads to the login-timeout dialog, whose OK logs out.
		AppUtil.setSecurityToken("expired");
		visits.findViewById(R.id.refresh).performClick();
		waitFor(() -> latestDialogText(R.id.alertMessage) != null);
		assertEquals(visits.getString(R.string.login_timeout), latestDialogText(R.id.alertMessage).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		assertEquals(null, AppUtil.getUser());
		assertEquals(LoginActivity.class.getName(), shadowOf(visits).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startAndCancelVisits() throws Exception
	{
		final TodaysVisitsActivity visits = logInAsAlice();
		final ListView list = (ListView)visits.findViewById(R.id.appointments_list);

		// Cancel S-002 as a no show, with a comment.
		list.performItemClick(null, rowOf(list, "John Roe"), 0);
		waitFor(() -> latestDialogText(R.id.noshow) != null);
		Dialog startDialog = ShadowDialog.getLatestDialog();
		startDialog.findViewById(R.id.noshow).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		((EditText)startDialog.findViewById(R.id.comments)).setText("Patient did not come");
		startDialog.findViewById(R.id.cancel).performClick();
		waitFor(() -> "Cancelled".equals(rowText(list, rowOf(list, "John Roe"), R.id.status)));

		// Start S-001's visit: it opens on the visit screen.
		list.performItemClick(null, rowOf(list, "Jane Doe"), 0);
		waitFor(() -> latestDialogText(R.id.startvisit) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.startvisit).performClick();
		waitFor(() -> shadowOf(visits).peekNextStartedActivity() != null);
		Intent next = shadowOf(visits).getNextStartedActivity();
		assertEquals("Jane Doe", ((Appointment)next.getSerializableExtra("appointment")).getSubject().getPatientName());
		VisitActivity visit = Robolectric.buildActivity(VisitActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Jane Doe", ((TextView)visit.findViewById(R.id.patient_name)).getText().toString());
		assertEquals("Treatment Day 1", ((TextView)visit.findViewById(R.id.visit_name)).getText().toString());
		assertTrue(((ViewGroup)visit.findViewById(R.id.procedureQuestions)).getChildCount() > 0);
		CrioWebServiceClient client = new CrioWebServiceClient();
		client.setSecurityToken(AppUtil.getSecurityToken());
		assertTrue(client.getAppointments().get(rowOf(list, "Jane Doe")).getVisit().getIsStatusInProgress());
	}

	@Test
	public void testAppTheme()
	{
		TestAppThemeActivity activity = Robolectric.buildActivity(TestAppThemeActivity.class).setup().get();
		ViewGroup layout = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(activity.getString(R.string.app_name), ((TextView)layout.getChildAt(0)).getText().toString());
	}
}
