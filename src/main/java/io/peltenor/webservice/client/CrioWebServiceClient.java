package io.peltenor.webservice.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.peltenor.webservice.data.AppVersion;
import io.peltenor.webservice.data.Appointment;
import io.peltenor.webservice.data.BaseDataObject;
import io.peltenor.webservice.data.CancelVisitRequest;
import io.peltenor.webservice.data.CrioDataList;
import io.peltenor.webservice.data.CrioSubject;
import io.peltenor.webservice.data.LockProcedureResponse;
import io.peltenor.webservice.data.LoginResponse;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.SkipProcedureResponse;
import io.peltenor.webservice.data.StartAppointmentResponse;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;
import io.peltenor.webservice.exception.CrioSecurityException;
import io.peltenor.webservice.exception.CrioServerException;
import io.peltenor.webservice.exception.CrioWebServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Client of the visit web service. Every call is an HTTP POST of a JSON body to the base URL plus
 * the call's name (for example ".../getAppointments"); calls after login carry the security token
 * in the X-Security-Token header. The server answers JSON: the result, or {"error": "..."} with
 * status 401 (refused caller: CrioSecurityException), another 4xx (refused request:
 * CrioWebServiceException) or 5xx (CrioServerException).
 */
public class CrioWebServiceClient
{
	/**
	 * This app's version, compared as a decimal with the server's current Android version.
	 */
	public static String S_CURRENT_APP_VERSION_ANDROID = "0.66";

	/**
	 * The setting (system property, else the class path resource of the same name) that holds the
	 * base URL of the web service.
	 */
	public static final String S_URL_SETTING = "visit.webservice.url";
	public static final String S_SECURITY_TOKEN_HEADER = "X-Security-Token";

	/**
	 * Shared by all clients: each call site makes a new client, and the server chosen at login
	 * must hold for all of them.
	 */
	protected static String s_baseWebServiceUrl = readUrlSetting();

	/**
	 * Server name as shown at login -> base URL. All point at the setting's URL.
	 */
	public Map<String, String> urlMap = new LinkedHashMap<String, String>();

	protected String m_securityToken;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public CrioWebServiceClient()
	{
		String url = readUrlSetting();
		urlMap.put("United States", url);
		urlMap.put("Canada", url);
		urlMap.put("Australia", url);
	}

	protected static String readUrlSetting()
	{
		Properties settings = new Properties();
		try
		{
			InputStream in = CrioWebServiceClient.class.getResourceAsStream("/visit-webservice.properties");
			if (in != null)
			{
				settings.load(in);
				in.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return System.getProperty(S_URL_SETTING, settings.getProperty(S_URL_SETTING));
	}

	public void setBaseWebServiceUrl(String baseWebServiceUrl)
	{
		s_baseWebServiceUrl = baseWebServiceUrl;
	}

	public void setSecurityToken(String securityToken)
	{
		m_securityToken = securityToken;
	}

	// ---------------------------------------------------------------------------------------------
	// Calls
	// ---------------------------------------------------------------------------------------------

	public AppVersion getCurrentAppVersion() throws IOException, CrioServerException, CrioWebServiceException
	{
		return call("getCurrentAppVersion", null, AppVersion.class);
	}

	public LoginResponse login(String username, String password) throws IOException, CrioServerException, CrioWebServiceException
	{
		return call("login", params("username", username, "password", password), LoginResponse.class);
	}

	public List<Appointment> getAppointments() throws IOException, CrioSecurityException, CrioServerException, CrioWebServiceException
	{
		return call("getAppointments", null, new TypeToken<List<Appointment>>(){}.getType());
	}

	public SubjectBinder getSubjectBinder(CrioSubject subject) throws IOException, CrioSecurityException, CrioServerException, CrioWebServiceException
	{
		return call("getSubjectBinder", subject, SubjectBinder.class);
	}

	public StartAppointmentResponse startAppointment(Appointment appointment) throws IOException, CrioSecurityException, CrioServerException, CrioWebServiceException
	{
		return call("startAppointment", appointment, StartAppointmentResponse.class);
	}

	public void cancelVisit(Visit visit, Integer cancellationReason, String comments) throws IOException, CrioSecurityException, CrioServerException, CrioWebServiceException
	{
		CancelVisitRequest request = new CancelVisitRequest();
		request.setVisit(visit);
		request.setCancellationReason(cancellationReason);
		request.setComments(comments);
		call("cancelVisit", request, null);
	}

	public List<CrioDataList> getDataListsByStudy(Long studyKey) throws IOException, CrioSecurityException, CrioServerException, CrioWebServiceException
	{
		return call("getDataListsByStudy", params("studyKey", studyKey), new TypeToken<List<CrioDataList>>(){}.getType());
	}

	public CrioDataList getDataListByKey(Long dataListKey) throws IOException, CrioSecurityException, CrioServerException, CrioWebServiceException
	{
		return call("getDataListByKey", params("dataListKey", dataListKey), CrioDataList.class);
	}

	/**
	 * Sends the binder with its changes and returns the binder as the server stored it.
	 */
	public SubjectBinder syncSubjectBinder(SubjectBinder subjectBinder) throws IOException, CrioSecurityException, CrioServerException, CrioWebServiceException
	{
		return call("syncSubjectBinder", subjectBinder, SubjectBinder.class);
	}

	public SkipProcedureResponse skipProcedure(Long subjectKey, Long studyProcedureKey) throws IOException, CrioSecurityException, CrioServerException, CrioWebServiceException
	{
		return call("skipProcedure", params("subjectKey", subjectKey, "studyProcedureKey", studyProcedureKey), SkipProcedureResponse.class);
	}

	public LockProcedureResponse lockProcedure(Visit visit, Procedure procedure) throws IOException, CrioSecurityException, CrioServerException, CrioWebServiceException
	{
		return call("lockProcedure", params("subjectKey", visit.getSubjectKey(), "subjectVisitKey", visit.getSubjectVisitKey(),
				"studyVisitKey", visit.getStudyVisitKey(), "studyProcedureKey", procedure.getStudyProcedureKey()), LockProcedureResponse.class);
	}

	public void releaseProcedureLock() throws IOException, CrioSecurityException, CrioServerException, CrioWebServiceException
	{
		call("releaseProcedureLock", null, null);
	}

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	protected static Map<String, Object> params(Object... namesAndValues)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			params.put((String)namesAndValues[i], namesAndValues[i + 1]);
		return params;
	}

	/**
	 * Posts the request as JSON and reads the answer as resultType (nothing when null).
	 */
	protected <T> T call(String name, Object request, Type resultType) throws IOException, CrioSecurityException, CrioServerException, CrioWebServiceException
	{
		String json = (request == null) ? "{}" : BaseDataObject.gson().toJson(request);

		HttpURLConnection connection = (HttpURLConnection)new URL(s_baseWebServiceUrl + name).openConnection();
		try
		{
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			if (m_securityToken != null)
				connection.setRequestProperty(S_SECURITY_TOKEN_HEADER, m_securityToken);

			OutputStream out = connection.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			String answer = read(status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream());
			if (status < HttpURLConnection.HTTP_BAD_REQUEST)
				return (resultType == null) ? null : BaseDataObject.gson().<T>fromJson(answer, resultType);

			String error = readError(answer);
			// The login request holds the password, so it is not kept with the exception.
			String rejected = "login".equals(name) ? null : json;
			if (status >= HttpURLConnection.HTTP_INTERNAL_ERROR)
			{
				CrioServerException e = new CrioServerException(error);
				e.setJsonRequest(rejected);
				throw e;
			}
			CrioWebServiceException e = (status == HttpURLConnection.HTTP_UNAUTHORIZED) ? new CrioSecurityException(error) : new CrioWebServiceException(error);
			e.setJsonRequest(rejected);
			throw e;
		}
		finally
		{
			connection.disconnect();
		}
	}

	protected static String read(InputStream in) throws IOException
	{
		if (in == null)
			return "";

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}

	/**
	 * The text of an {"error": "..."} answer, else the answer itself.
	 */
	protected static String readError(String answer)
	{
		try
		{
			JsonElement error = JsonParser.parseString(answer).getAsJsonObject().get("error");
			if (error != null && !error.isJsonNull())
				return error.getAsString();
		}
		catch (RuntimeException e)
		{
			// not JSON
		}
		return answer;
	}
}
