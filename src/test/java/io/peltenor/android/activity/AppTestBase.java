package io.peltenor.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.peltenor.android.R;
import io.peltenor.android.util.AppUtil;
import io.peltenor.stub.VisitWebServiceStub;
import io.peltenor.webservice.client.CrioWebServiceClient;
import io.peltenor.webservice.data.Appointment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric from LoginActivity against the replacement server in stubs/, started
 * on a free port for each test (seed: alice sees S-001 Jane Doe, S-002 John Roe and S-003 Mary
 * Major, the last one completed).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected VisitWebServiceStub m_server;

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
	protected static void waitFor(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	protected static TextView latestDialogText(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : (TextView)dialog.findViewById(id);
	}

	protected static LoginActivity startLogin(String username, String password) throws Exception
	{
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText)login.findViewById(R.id.username)).setText(username);
		((EditText)login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	protected static TodaysVisitsActivity logInAsAlice() throws Exception
	{
		final LoginActivity login = startLogin("alice", "alice123");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(TodaysVisitsActivity.class.getName(), next.getComponent().getClassName());
		final TodaysVisitsActivity visits = Robolectric.buildActivity(TodaysVisitsActivity.class, next).setup().get();
		waitFor(() -> ((ListView)visits.findViewById(R.id.appointments_list)).getAdapter() != null);
		return visits;
	}

	protected static int rowOf(ListView list, String patientName)
	{
		for (int position = 0; position < list.getAdapter().getCount(); position++)
			if (patientName.equals(rowText(list, position, R.id.patient_name)))
				return position;
		return -1;
	}

	protected static String rowText(ListView list, int position, int id)
	{
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	/** Starts the visit of the patient from today's visits, as a user does, and waits until it is open. */
	protected static VisitActivity startVisit(TodaysVisitsActivity visits, String patientName) throws Exception
	{
		ListView list = (ListView)visits.findViewById(R.id.appointments_list);
		list.performItemClick(null, rowOf(list, patientName), 0);
		waitFor(() -> latestDialogText(R.id.startvisit) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.startvisit).performClick();
		waitFor(() -> shadowOf(visits).peekNextStartedActivity() != null);
		Intent next = shadowOf(visits).getNextStartedActivity();
		assertEquals(patientName, ((Appointment)next.getSerializableExtra("appointment")).getSubject().getPatientName());
		final VisitActivity visit = Robolectric.buildActivity(VisitActivity.class, next).setup().get();
		// The procedure shown on opening is locked and laid out by a background task.
		waitFor(() -> !visit.m_progressDialog.isShowing());
		return visit;
	}
}
