package io.peltenor.android.activity;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.android.db.DataList;
import io.peltenor.android.db.DataListItem;
import io.peltenor.android.db.SubjectBinderRecord;
import io.peltenor.android.util.AppUtil;
import io.peltenor.webservice.client.CrioWebServiceClient;
import io.peltenor.webservice.data.CrioDataList;
import io.peltenor.webservice.data.CrioUser;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProgressNote;
import io.peltenor.webservice.data.SkipProcedureResponse;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;
import io.peltenor.webservice.exception.CrioSecurityException;
import io.peltenor.webservice.exception.CrioServerException;
import io.peltenor.webservice.exception.CrioWebServiceException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisitActivity extends AppCompatActivity {

	Procedure m_currentProcedure;
	Integer m_currentProcedureLastStatus;
	Visit m_currentVisit;
	SubjectBinder m_subjectBinder;

	private class SyncDataListTask extends AsyncTask<Void, Void, Void>
	{
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;
		private Long	m_studyKey			= null;

		public SyncDataListTask(Long studyKey)
		{
			m_studyKey = studyKey;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				CrioWebServiceClient client = new CrioWebServiceClient();
				client.setSecurityToken(AppUtil.getSecurityToken());

				List<CrioDataList> dataLists = client.getDataListsByStudy(m_studyKey);

				if (Util.isBlankOrNull(dataLists))
					return null;

				// First check for which data lists we need cached data - we do not include data lists whose cached data was not updated before
				// it was changed on the server

				List<Long> dataListKeysWhoseDataWeHaveToCache = new ArrayList<Long>();

				for (CrioDataList dataList : dataLists)
				{
					DataList cachedDataList = DataList.findCachedDataList(getApplicationContext(), dataList.getDataListKey());

					if (cachedDataList == null || cachedDataList.getLastUpdated() == null
							|| cachedDataList.getLastUpdated().before(dataList.getLastUpdated()))
						dataListKeysWhoseDataWeHaveToCache.add(dataList.getDataListKey());
				}

				for (Long dataListKey : dataListKeysWhoseDataWeHaveToCache)
				{
					CrioDataList dataList = client.getDataListByKey(dataListKey);

					// Get the cached DataList from the database
					DataList cachedDataList = DataList.findCachedDataList(getApplicationContext(), dataList.getDataListKey());
					// If we couldn't find it create a new one and save it
					if (cachedDataList == null)
					{
						cachedDataList = new DataList(getApplicationContext());
						cachedDataList.setDataListKey(dataList.getDataListKey());
						cachedDataList.save();
					}

					// First we take the list of items we have locally and throw it in a hash table by ItemValue to make it easy
					// to see which ones are already in there.
					Map<String, DataListItem> cachedDataListItems = new HashMap<String, DataListItem>();
					for (DataListItem dataListItem : cachedDataList.getDataListItems())
					{
						cachedDataListItems.put(dataListItem.getItemValue(), dataListItem);
					}

					// Add new items that we got from the server to locally cached Crio data list unless we already have it,
					// in which case remove if from cleanup list.
					DataListItem dataListItem = new DataListItem(getApplicationContext());
					for(String itemValue : dataList.getDataListItems()) {
						if (cachedDataListItems.containsKey(itemValue))
						{
							cachedDataListItems.remove(itemValue);
						} else {
							cachedDataList.addDataListItem(itemValue);
						}

					}

					// Finally, we have to delete left-over cached items that are no longer part of the server data list (if any are left).
					for (DataListItem existingDataListItemToDelete : cachedDataListItems.values())
					{
						existingDataListItemToDelete.delete();
					}

					cachedDataList.setLastUpdated(dataList.getLastUpdated());
					cachedDataList.save();
					cachedDataList.clearCache();
					cachedDataList.getValues();
					DataList.cacheDataList(cachedDataList);
				}
			}
			catch (IOException ex)
			{
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				showAlert(m_errorMessage);
			}
		}
	}

	private class CompleteVisitTask extends AsyncTask<Void, Void, Void>
	{
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;
		private String	m_progressNoteMessage	= null;
		private Integer	m_progressNoteStatus	= null;
		private Integer	m_newSubjectStatus	= null;
		private String	m_newSubjectStatusChangeReason	= null;

		public CompleteVisitTask(String progressNoteMessage, Integer progressNoteStatus, Integer newSubjectStatus, String newSubjectStatusChangeReason)
		{
			m_progressNoteMessage = progressNoteMessage;
			m_progressNoteStatus = progressNoteStatus;
			m_newSubjectStatus = newSubjectStatus;
			m_newSubjectStatusChangeReason = newSubjectStatusChangeReason;
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				CrioUser user = AppUtil.getUser();

				if (m_progressNoteMessage != null) {
					m_currentVisit.addProgressNote(user.getUserKey(), m_progressNoteStatus, m_progressNoteMessage);
				}

				if (m_newSubjectStatus != null) {
					m_subjectBinder.getSubject().changeStatus(user.getUserKey(), m_newSubjectStatus, m_newSubjectStatusChangeReason);
				}

				m_currentVisit.markCompleted(user.getUserKey(), null, null);

				CrioWebServiceClient client = new CrioWebServiceClient();
				client.setSecurityToken(AppUtil.getSecurityToken());
				client.syncSubjectBinder(m_subjectBinder);
			}
			catch (IOException ex)
			{
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			hideProgressDialog();
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				showAlert(m_errorMessage);
				m_currentProcedure.setStatus(m_currentProcedureLastStatus);
			}
			else
				showCompleteVisitSuccessfulDialog();
		}
	}

	private class AbandonProcedureChangesTask extends AsyncTask<Void, Void, Void>
	{
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;
		private int		positionNextProcedureToSelect;

		public AbandonProcedureChangesTask(int positionNextProcedureToSelect) {
			this.positionNextProcedureToSelect = positionNextProcedureToSelect;
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				initializeSubjectBinder();
			}
			catch (IOException ex)
			{
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				showAlert(m_errorMessage);
				m_currentProcedure.setStatus(m_currentProcedureLastStatus);
			} else {
				hideProgressDialog();
				selectNextProcedure(positionNextProcedureToSelect);
			}
		}
	}

	private class SaveSubjectBinderTask extends AsyncTask<Void, Void, Void>
	{
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				SubjectBinderRecord.updateSubjectBinderRecord(getApplicationContext(), m_subjectBinder, new Date());
			}
			catch (IOException ex)
			{
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			hideProgressDialog();
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				showAlert(m_errorMessage);
				m_currentProcedure.setStatus(m_currentProcedureLastStatus);
			}

		}
	}

	private class PauseVisitTask extends AsyncTask<Void, Void, Void> {
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;

		private VisitActivity thisActivity;

		public PauseVisitTask(VisitActivity thisActivity) {
			this.thisActivity = thisActivity;
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				CrioUser user = AppUtil.getUser();

				m_currentVisit.pauseVisit(user.getUserKey());

				CrioWebServiceClient client = new CrioWebServiceClient();
				client.setSecurityToken(AppUtil.getSecurityToken());

				long begin = System.currentTimeMillis();
				m_subjectBinder = client.syncSubjectBinder(m_subjectBinder);
				long ms = System.currentTimeMillis() - begin;
				System.out.println("WEBSERVICE TIME: SyncSubjectBinder -> " + ms + "ms");
			}
			catch (IOException ex)
			{
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			hideProgressDialog();
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				m_currentProcedure.setStatus(m_currentProcedureLastStatus);
				showAlertAndBackToTodaysVisits(m_errorMessage, true);
			}
			else {
				thisActivity.superOnBackPressed();
			}
		}
	}

	private class SkipProcedureTask extends AsyncTask<Void, Void, Void> {
		private String	m_errorMessage		= null;
		private boolean	m_showLogin			= false;
		private int m_positionToSelect;

		public SkipProcedureTask() {
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				CrioWebServiceClient client = new CrioWebServiceClient();
				client.setSecurityToken(AppUtil.getSecurityToken());

				Procedure positionToSelectProcedure = m_currentVisit.findPreviousProcedure(m_currentProcedure);
				SkipProcedureResponse resp = client.skipProcedure(m_currentVisit.getSubjectKey(), m_currentProcedure.getStudyProcedureKey());
				if (!Util.isBlankOrNull(resp.getError())) {
					m_errorMessage = resp.getError();
				}
				if(resp.getUpdatedSubjectBinder() != null) {
					m_subjectBinder = resp.getUpdatedSubjectBinder();
					List<ProgressNote> notes = new ArrayList<>();
					// Keep the progress notes that are not yet saved on the server
					if(null != m_currentVisit.getProgressNotes()) {
						for(ProgressNote note : m_currentVisit.getProgressNotes()) {
							if(null == note.getSubjectVisitProgressNoteKey()) {
								notes.add(note);
							}
						}
					}
					m_currentVisit = m_subjectBinder.findVisitByStudyVisitKey(m_currentVisit.getStudyVisitKey());
					for(ProgressNote note : notes) {
						m_currentVisit.addProgressNote(note.getUserKey(), note.getStatus(), note.getNote());
					}

					m_currentProcedure = m_currentVisit.findNextIncompleteProcedure(positionToSelectProcedure);
				}
			}
			catch (IOException ex)
			{
				m_errorMessage = getString(R.string.unable_to_connect_to_server);
				ex.printStackTrace();;
			}
			catch (CrioSecurityException ex)
			{
				m_showLogin = true;
				ex.printStackTrace();;
			}
			catch (CrioServerException ex)
			{
				m_errorMessage = getString(R.string.internal_server_error);
				ex.printStackTrace();;
			}
			catch (CrioWebServiceException ex)
			{
				if (!Util.isBlankOrNull(ex.getError()))
					m_errorMessage = ex.getError();
				else
					m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}
			catch (Exception ex)
			{
				m_errorMessage = ex.getMessage();
				ex.printStackTrace();;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			hideProgressDialog();
			updateProcedureNav();
			if (m_showLogin)
			{
				showLogin();
				return;
			}

			if (m_errorMessage != null)
			{
				showAlert(m_errorMessage);
				layoutProcedure(m_positionToSelect, true);
			} else {
				layoutProcedure(m_positionToSelect);
			}
		}
	}
}
