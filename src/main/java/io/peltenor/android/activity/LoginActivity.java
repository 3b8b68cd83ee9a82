/*
 * Signs a user in against the Crio web service, then opens the today's visits screen. When AppUtil
 * already holds a user, onCreate goes straight to that screen. Otherwise it starts a version
 * check, fills in the last username and restores the saved server choice. A login runs as
 * LoginTask; on success it saves a user record holding an encrypted token, sets the session in
 * AppUtil and starts DownloadProfilePhotoTask, which caches the photo and then moves on. The
 * spinner listener saves the chosen server name in the serverPref preferences, which onCreate
 * reads back on the next start.
 */
package io.peltenor.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.db.SubjectBinderRecord;
import io.peltenor.android.db.UserRecord;
import io.peltenor.android.util.AppUtil;
import io.peltenor.webservice.client.CrioWebServiceClient;
import io.peltenor.webservice.data.CrioUser;
import io.peltenor.webservice.data.LoginResponse;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.exception.CrioServerException;
import io.peltenor.webservice.exception.CrioWebServiceException;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class LoginActivity extends AppCompatActivity {
	private static final int S_MESSAGE_LOGIN_ERROR = 0;
	private static final int S_MESSAGE_LOGIN_SUCCESS = 1;
	SharedPreferences sharedPreferences;
	/**
	 * serverPref names the preferences file and serverKey the entry in it. The value stored is the
	 * spinner's display name, such as Canada, not a URL.
	 */
	public static final String serverPref = "serverPref";
	public static final String serverKey = "serverKey";
	
	/*
	 * These variables are for holding the values of the fields in the login screen. 
	 * We'll get the contents into these variables before we use them.
	 */
	private EditText m_inputUsername, m_inputPassword;

	// UI references.
	private View mProgressView;
	private View mLoginFormView;
	private Spinner login_server_spinner;
	
	/***************************************************************************
	 * ANDROID CALLBACKS
	 **************************************************************************/


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

//		enable Crashlytics
		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

		setContentView(R.layout.activity_login);

		getSupportActionBar().hide();
		
		/*
		 * If we're already logged in, go to the next screen
		 */
		if (AppUtil.getUser() != null) {
			// This returns before any view is looked up, so on this path the form fields and the
			// version check are never set up.
			startTodaysVisitsActivity();
			return;
		}
		// The task starts before the form views are assigned. Its results only open dialogs and
		// never touch those fields.
		new CheckAppVersionTask().execute();
		
		mLoginFormView = findViewById(R.id.login_form);
		mProgressView = findViewById(R.id.login_progress);
		
		
		/*
		 * If this app previous user, then we use this user as the login ID.
		 * Also switch focus to the password field.
		 */
		m_inputUsername = (EditText) findViewById(R.id.username);
		m_inputPassword = (EditText) findViewById(R.id.password);

		// Only the first record returned is used to fill in the username. With no stored records,
		// the username field stays empty.
		List<UserRecord> list = new UserRecord(this.getApplicationContext()).findByLastLogin();
		if (!Util.isEmptyOrNull(list)) {
			m_inputUsername.setText(list.get(0).getUsername());
			m_inputPassword.requestFocus();
		}
				
		m_inputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// R.id.login is matched as the editor action id, and IME_NULL covers the Enter
				// key. Returning true consumes the event.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		
		Button mSignInButton = (Button) findViewById(R.id.login_button);
		mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
			
		// Padding for the login logo
		int paddingTop = 170, paddingBottom = 70;
		// Landscape leaves less height, so the logo padding shrinks from 170/70 dp to 0/20 dp
		// before it is converted to pixels.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			paddingTop = 0;
			paddingBottom = 20;
		}
		findViewById(R.id.login_logo).setPadding(0, AppUtil.calculatePixelsForDp(getResources(), paddingTop), 0, AppUtil.calculatePixelsForDp(getResources(), paddingBottom));
		
		//DropDown List for server selection

		addListenerOnSpinnerItemSelection(); //Initialize the view ONLY onCreate method

		// This order sets the spinner positions, and with no saved choice the first entry, United
		// States, stays selected.
		String[] serverNameArray = new String[]{"United States", "Canada", "Australia"};
		ArrayAdapter<String> serverNameAdapter = new ArrayAdapter<>(this, R.layout.server_selection_item, serverNameArray);
		serverNameAdapter.setDropDownViewResource(R.layout.server_selection_item);
		// addListenerOnSpinnerItemSelection must run before this line, because that call is what
		// assigns login_server_spinner.
		login_server_spinner.setAdapter(serverNameAdapter);

		//Check the saved preference and change the default selection of server in the spinner
		sharedPreferences = getSharedPreferences(serverPref, Context.MODE_PRIVATE);

		// The saved name is looked up in the adapter to get its index. sharedPreferences must be
		// assigned before the listener first fires, because onItemSelected writes through it.
		if (sharedPreferences.contains(serverKey)) {
			String server_url = sharedPreferences.getString(serverKey, "");

			if(server_url != null) {
				int servNameSpinnerPosition = serverNameAdapter.getPosition(server_url);
				login_server_spinner.setSelection(servNameSpinnerPosition);
			}

		}
	}

	public void addListenerOnSpinnerItemSelection() {
		// This assigns the spinner field as well as attaching the listener, so it has to run
		// before any other use of login_server_spinner.
		login_server_spinner = (Spinner) findViewById(R.id.login_server_spinner);
		login_server_spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
	}

	/***************************************************************************
	 * AsyncTask to check if app is current. This task runs on the background
	 * and has access to the web service client.
	 **************************************************************************/
	
	public class CheckAppVersionTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Carries the server's version string from doInBackground to onPostExecute, and stays null
		 * when the request fails.
		 */
		protected String m_latestedAppVersion;
		private String m_errorMessage;

		CheckAppVersionTask() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			CrioWebServiceClient client = new CrioWebServiceClient();
			try {
				// This runs off the main thread, so each failure is turned into m_errorMessage
				// here and reported later on the UI thread.
				m_latestedAppVersion = client.getCurrentAppVersion().getCurrentAppVersionAndroid();
				System.out.println("APP VERSION: " + m_latestedAppVersion);
			} catch (IOException e) {
			    m_errorMessage = getString(R.string.unable_to_connect_to_server);
			    e.printStackTrace();
			} catch (CrioWebServiceException e) {
				// A blank error from the server falls back to the exception message.
				if (!Util.isBlankOrNull(e.getError())) {
					m_errorMessage = e.getError();
				} else {
					m_errorMessage = e.getMessage();
				}
			    e.printStackTrace();
			} catch (CrioServerException e) {
				m_errorMessage = getString(R.string.internal_server_error);
			    e.printStackTrace();
			} catch (Exception e) {
				m_errorMessage = e.getMessage();
			    e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// An error ends the check after a cancelable dialog, so the user can still log in.
			if (m_errorMessage != null) {
				new AlertDialog.Builder(LoginActivity.this)
			    .setMessage(m_errorMessage)
			    .setTitle(null)
			    .setCancelable(true)
			    .create()
			    .show();
			    return;
			}
			
			if (m_latestedAppVersion == null) return;
			
			// Both versions are parsed as decimals, with zero passed in as the fallback. For
			// example, an installed 0.65 against a server value of 0.66 compares below and forces
			// the update dialog, while an equal or higher installed version does nothing.
			BigDecimal androidVersion = Util.toBigDecimal(CrioWebServiceClient.S_CURRENT_APP_VERSION_ANDROID, new BigDecimal(0));
			BigDecimal latestedAppVersion = Util.toBigDecimal(m_latestedAppVersion, new BigDecimal(0));
			
			if (androidVersion.compareTo(latestedAppVersion) < 0) {
				System.out.println("APP VERSION DIFFERENT: " + m_latestedAppVersion + " -> " + CrioWebServiceClient.S_CURRENT_APP_VERSION_ANDROID);
				LayoutInflater inflater = LoginActivity.this.getLayoutInflater();
				View view = inflater.inflate(R.layout.force_update_dialog, null);
				Button button = (Button) view.findViewById(R.id.upgrade_button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=io.peltenor.android"));
						// NEW_TASK lets the store page open outside this task. The login screen is
						// finished right after.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						LoginActivity.this.finish();
					}
				});
				
				TextView textView = (TextView) view.findViewById(R.id.message);
				// The message is filled with the server version first and the installed version
				// second.
				textView.setText(LoginActivity.this.getString(R.string.app_update_required, m_latestedAppVersion, CrioWebServiceClient.S_CURRENT_APP_VERSION_ANDROID));
				
				Dialog dialog = new Dialog(LoginActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(view);
				// Neither Back nor a touch outside closes this full-screen dialog, which leaves
				// the upgrade button as its only action.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.show();
			}
		}
	}
	

	/***************************************************************************
	 * AsyncTask to login the user. This task runs on the background and has
	 * access to the web service client.
	 **************************************************************************/
	public class LoginTask extends AsyncTask<Void, Void, Void> {
		/**
		 * These are copied from the input fields on the UI thread, so the background step never
		 * reads views.
		 */
		protected String m_username;
		protected String m_password;
		private String m_errorMessage;

		LoginTask() {
		}

		@Override
		/*
		 * Codes to show the waiting/alert messages are put here.
		 */
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, which is why the progress
			// view and the field reads are handled here.
			showProgress(true);

			// trim whitespaces from username and password
			m_username = m_inputUsername.getText().toString().trim();
			m_password = m_inputPassword.getText().toString().trim();
		}

		/*
		 * Codes here will talk to the web service and perform the authentication process.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			CrioWebServiceClient client = new CrioWebServiceClient();
			try {
				long time = System.currentTimeMillis();
				System.out.println("LOGGING IN");
	    		// Any exception from this call skips every step below, so nothing is saved and
	    		// AppUtil gets no user.
	    		LoginResponse loginResponse = client.login(m_username, m_password);
				System.out.println("LOGGING IN 2: " + (System.currentTimeMillis() - time) + " ms");
	    		// The local record is matched on the username the server returns, not the typed
	    		// text. A first login creates a record with a fresh salt, while later logins keep
	    		// the existing salt.
	    		UserRecord userRecord = new UserRecord(LoginActivity.this.getApplicationContext()).findByUsername(loginResponse.getUser().getUsername());
				if (userRecord == null) {
					userRecord = new UserRecord(LoginActivity.this.getApplicationContext());
					userRecord.setSalt(Util.generateUUID());
				}
	    		userRecord.setUsername(loginResponse.getUser().getUsername());

				System.out.println("LOGGING IN 3: " + (System.currentTimeMillis() - time) + " ms");
	    		String securityToken = loginResponse.getSecurityToken();
	    		// Only the encrypted form, built from the password and the record's salt, is saved
	    		// to the record. The plain token is kept in AppUtil for the session.
	    		userRecord.setSecurityToken(SubjectBinder.aesEncrypt(m_password, userRecord.getSalt(), securityToken));
	    		userRecord.setUser(loginResponse.getUser());
	    		userRecord.setLastLogin(new Date());
	    		userRecord.save();
				
				AppUtil.setUser(loginResponse.getUser());
				AppUtil.setSecurityToken(securityToken);
				AppUtil.setSalt(userRecord.getSalt());
				// Passes the date fourteen days back to deleteOldUserRecords.
				UserRecord.deleteOldUserRecords(LoginActivity.this.getApplicationContext(), Util.getDateDaysAgo(14));
				
				// clear all stored subject binders
				SubjectBinderRecord sbr = new SubjectBinderRecord(LoginActivity.this.getApplicationContext());
				// Every successful login clears the stored subject binders, so none from an
				// earlier session remain.
				sbr.deleteAll();

				System.out.println("LOGGING IN 3: " + (System.currentTimeMillis() - time) + " ms");
	            
			} catch (CrioWebServiceException e) {
				// Unlike the version check, only a null error falls back to the message here; an
				// empty string is shown as it is.
				if (e.getError() != null) {
					m_errorMessage = e.getError();	
				} else {
					m_errorMessage = e.getMessage();
				}
			    e.printStackTrace();
			} catch (CrioServerException e) {
				m_errorMessage = getString(R.string.internal_server_error);
			    e.printStackTrace();
			} catch (Exception e) {
				m_errorMessage = e.getMessage();
			    e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Success is judged by AppUtil holding a user, which doInBackground sets only after
			// the record is saved.
			if (AppUtil.getUser() == null) {
				showProgress(false);
				
				// An activity that is finishing should not show a dialog, so the error is dropped.
				if (isFinishing()) {
					return;
				}
				
				new AlertDialog.Builder(LoginActivity.this)
			    .setMessage(m_errorMessage)
			    .setTitle(null)
			    .setCancelable(true)
			    .create()
			    .show();
			} else {
				// The progress view stays up through the photo download, and that task hides it
				// and moves on.
				new DownloadProfilePhotoTask().execute();
			}
		}

		@Override
		protected void onCancelled() {
			// Restores the form if the login is cancelled.
			showProgress(false);
		}
	}

	// Creating an Item Selection Listener
	public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			CrioWebServiceClient client = new CrioWebServiceClient();
			String targetURL;
			String selectedServerName = adapterView.getItemAtPosition(i).toString();
			// The display name is the key into urlMap, so the spinner's strings must match its
			// keys exactly for a URL to be found.
			targetURL = client.urlMap.get(selectedServerName);
			client.setBaseWebServiceUrl(targetURL);

			//Set shared preference with the user selected server
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(serverKey, selectedServerName);
			// commit writes synchronously, so the choice is saved before the callback returns and
			// onCreate finds it on the next start.
			editor.commit();
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}
	
	/***************************************************************************
	 * AsyncTask to download user profile photo.
	 **************************************************************************/

	private class DownloadProfilePhotoTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			long time = System.currentTimeMillis();
			CrioUser user = AppUtil.getUser();
			
			// Sandbox users skip the download, but onPostExecute still runs and moves on.
			if (user.isSandboxUser()) {
				return null;
			}
			
			String imageUrl = user.getPhotoMediumUrl();
			System.out.println("DOWNLOADING PHOTO: " + imageUrl);
			// The cache file is named after the username, so each user has one cached photo, which
			// a new download overwrites.
			File f = new File(getCacheDir(), user.getUsername());
			Bitmap bitmap = null;
			try {
				URL myFileUrl = new URL(imageUrl);
				InputStream is = myFileUrl.openConnection().getInputStream();

				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				writeFile(bitmap, f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			System.out.println("DOWNLOAD PHOTO DONE: " + (System.currentTimeMillis() - time) + " ms");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showProgress(false);
			startTodaysVisitsActivity();
		}

		@Override
		protected void onCancelled() {
			showProgress(false);
		}

		private void writeFile(Bitmap bmp, File f) {
			FileOutputStream out = null;

			try {
				out = new FileOutputStream(f);
				// PNG is lossless, so the quality value 80 has no effect on the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The stream is closed even when compression throws, and errors from close are
				// ignored.
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) { }
			}
		}
	}

	/***************************************************************************
	 * PRIVATE HELPER METHODS
	 **************************************************************************/

	private void attemptLogin() {
		/*
		 * Call the LoginTask to do the validation of username/password.
		 */
		new LoginTask().execute();
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// Codes to implement the waiting message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Both views fade over the platform's short animation time.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Visibility is set at once and again when each fade ends, so the final state holds
			// after the animation completes.
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			// Older versions lack ViewPropertyAnimator, so the two views are simply swapped.
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Start the next activity, i.e. the today's visits screen.
	 */
	private void startTodaysVisitsActivity() {
		Intent intent = new Intent(this, TodaysVisitsActivity.class);
		startActivity(intent);
		// finish removes the login screen from the back stack, so Back from the visits screen does
		// not return here.
		finish();
	}
}
