package io.peltenor.android.activity;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.peltenor.android.R;
import io.peltenor.android.db.SubjectBinderRecord;
import io.peltenor.android.util.AppUtil;
import io.peltenor.webservice.client.CrioWebServiceClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in, today's visits, starting and cancelling a visit, and the theme screen, run from
 * LoginActivity against the replacement server in stubs/.
 */
public class AppJobsTest extends AppTestBase
{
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
		// Of the old files in the app's files, only a binder's (named by its subject key) is removed.
		File files = RuntimeEnvironment.getApplication().getFilesDir(), other = new File(files, "notes.txt"), binder = new File(files, "1009");
		for (File file : new File[] { other, binder })
			assertTrue(file.createNewFile() && file.setLastModified(0));
		final TodaysVisitsActivity visits = logInAsAlice();
		final ListView list = (ListView)visits.findViewById(R.id.appointments_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Ready", rowText(list, rowOf(list, "Jane Doe"), R.id.status));
		assertEquals("Ready", rowText(list, rowOf(list, "John Roe"), R.id.status));
		assertEquals("Completed", rowText(list, 2, R.id.status));
		assertEquals("Mary Major", rowText(list, 2, R.id.patient_name));
		assertEquals("Processed visits", rowText(list, 2, R.id.subheading));
		waitFor(() -> new SubjectBinderRecord(visits).findBySubjectKey(1003L) != null && !binder.exists());
		assertTrue(other.exists());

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
		// The screen opened again with no user stored (as the system may restore it) builds its menu.
		Robolectric.buildActivity(TodaysVisitsActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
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
		VisitActivity visit = startVisit(visits, "Jane Doe");
		assertEquals("Jane Doe", ((TextView)visit.findViewById(R.id.patient_name)).getText().toString());
		assertEquals("Treatment Day 1", ((TextView)visit.findViewById(R.id.visit_name)).getText().toString());
		assertTrue(((ViewGroup)visit.findViewById(R.id.procedureQuestions)).getChildCount() > 0);
		CrioWebServiceClient client = new CrioWebServiceClient();
		client.setSecurityToken(AppUtil.getSecurityToken());
		assertTrue(client.getAppointments().get(rowOf(list, "Jane Doe")).getVisit().getIsStatusInProgress());

		// Opened again once its stored binder is gone (each login clears them), the visit screen closes.
		new SubjectBinderRecord(visit).deleteAll();
		assertTrue(Robolectric.buildActivity(VisitActivity.class, visit.getIntent()).create().get().isFinishing());
	}

	@Test
	public void testAppTheme()
	{
		TestAppThemeActivity activity = Robolectric.buildActivity(TestAppThemeActivity.class).setup().get();
		ViewGroup layout = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(activity.getString(R.string.app_name), ((TextView)layout.getChildAt(0)).getText().toString());
	}
}
