package io.peltenor.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.peltenor.webservice.client.CrioWebServiceClient;
import io.peltenor.webservice.data.AppVersion;
import io.peltenor.webservice.data.Appointment;
import io.peltenor.webservice.data.BaseDataObject;
import io.peltenor.webservice.data.CancelVisitRequest;
import io.peltenor.webservice.data.CrioDataList;
import io.peltenor.webservice.data.CrioStudy;
import io.peltenor.webservice.data.CrioSubject;
import io.peltenor.webservice.data.CrioUser;
import io.peltenor.webservice.data.LockProcedureResponse;
import io.peltenor.webservice.data.LoginResponse;
import io.peltenor.webservice.data.Procedure;
import io.peltenor.webservice.data.ProcedureQuestion;
import io.peltenor.webservice.data.ProcedureRule;
import io.peltenor.webservice.data.ProgressNote;
import io.peltenor.webservice.data.SkipProcedureResponse;
import io.peltenor.webservice.data.StartAppointmentResponse;
import io.peltenor.webservice.data.SubjectBinder;
import io.peltenor.webservice.data.Visit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the visit web service, which can't be had: a small HTTP server on this machine that
 * answers the calls of CrioWebServiceClient (POST of JSON to /callName, token in the
 * X-Security-Token header) from a seed data file, with its state kept in memory while it runs.
 * Appointments in the seed give times of day; the server puts them on today's date.
 *
 * Start: VisitWebServiceStub [port (8765)] [seed file (stubs/visit-seed.json)]
 */
public class VisitWebServiceStub implements HttpHandler
{
	/**
	 * The seed data file's content.
	 */
	static class Seed
	{
		AppVersion				appVersion;
		List<SeedUser>			users;
		List<CrioStudy>			studies;
		List<SubjectBinder>		binders;
		List<SeedAppointment>	appointments;
		Map<Long, List<CrioDataList>> dataListsByStudyKey;
	}

	static class SeedUser extends CrioUser
	{
		String password;
	}

	static class SeedAppointment
	{
		Long		subjectKey;
		Long		studyVisitKey;
		String		time;
		int			minutes;
		List<Long>	userKeys;
	}

	/**
	 * The keys and values that the calls other than those sending data objects post.
	 */
	static class Keys
	{
		String	username;
		String	password;
		Long	subjectKey;
		Long	subjectVisitKey;
		Long	studyVisitKey;
		Long	studyProcedureKey;
		Long	studyKey;
		Long	dataListKey;
	}

	/**
	 * A user's lock on one procedure of one stored visit.
	 */
	static class Lock
	{
		Visit	visit;
		Long	studyProcedureKey;

		Lock(Visit visit, Long studyProcedureKey)
		{
			this.visit = visit;
			this.studyProcedureKey = studyProcedureKey;
		}
	}

	/**
	 * A refused call: its HTTP status and the text the user sees.
	 */
	static class Refused extends RuntimeException
	{
		final int status;

		Refused(int status, String error)
		{
			super(error);
			this.status = status;
		}
	}

	protected final Gson				m_gson = BaseDataObject.gson();
	protected final Seed				m_seed;
	protected final File				m_photo;
	protected final Map<String, Long>	m_userKeysByToken = new HashMap<String, Long>();
	protected final Map<Long, Lock>		m_locksByUserKey = new HashMap<Long, Lock>();
	protected long						m_lastKey = 1000000;
	protected HttpServer				m_server;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public static void main(String[] args) throws IOException
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
		File seedFile = new File((args.length > 1) ? args[1] : "stubs/visit-seed.json");
		VisitWebServiceStub stub = new VisitWebServiceStub(seedFile);
		System.out.println("Visit web service stand-in on http://localhost:" + stub.start(port) + "/ with " + seedFile);
	}

	public VisitWebServiceStub(File seedFile) throws IOException
	{
		Reader reader = new InputStreamReader(Files.newInputStream(seedFile.toPath()), "UTF-8");
		m_seed = m_gson.fromJson(reader, Seed.class);
		reader.close();
		m_photo = new File(seedFile.getParentFile(), "photo.png");

		Date now = new Date();
		for (SubjectBinder binder : m_seed.binders)
		{
			binder.setStudy(findStudy(binder.getSubject().getStudyKey()));
			if (binder.getCompletedVisits() == null)
				binder.setCompletedVisits(new ArrayList<Visit>());
			if (binder.getFutureVisits() == null)
				binder.setFutureVisits(new ArrayList<Visit>());
			for (Visit visit : binder.getVisits())
			{
				visit.setSubjectKey(binder.getSubject().getSubjectKey());
				visit.setStudyKey(binder.getStudy().getStudyKey());
				setVisitUser(visit, visit.getUserKey());
				for (Procedure procedure : visit.getProcedures())
				{
					if (procedure.getRules() == null)
						procedure.setRules(new ArrayList<ProcedureRule>());
				}
			}
			binder.setSubjectBinderLastUpdated(now);
		}

		for (SeedAppointment seedAppointment : m_seed.appointments)
		{
			SubjectBinder binder = findBinder(seedAppointment.subjectKey);
			String[] hourAndMinute = seedAppointment.time.split(":");
			Calendar start = Calendar.getInstance();
			start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourAndMinute[0]));
			start.set(Calendar.MINUTE, Integer.parseInt(hourAndMinute[1]));
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);

			Appointment appointment = new Appointment();
			appointment.setSubjectVisitAppointmentKey(nextKey());
			appointment.setStart(start.getTime());
			start.add(Calendar.MINUTE, seedAppointment.minutes);
			appointment.setEnd(start.getTime());
			appointment.setAllDay(0);
			appointment.setStatus(Visit.S_STATUS_SCHEDULED);
			appointment.setSiteKey(binder.getStudy().getSiteKey());
			List<CrioUser> assignedUsers = new ArrayList<CrioUser>();
			for (Long userKey : seedAppointment.userKeys)
				assignedUsers.add(copy(findUser(userKey), CrioUser.class));
			appointment.setAssignedUsers(assignedUsers);

			Visit visit = binder.findVisitByStudyVisitKey(seedAppointment.studyVisitKey);
			appointment.setName(visit.getName());
			visit.setAppointment(appointment);
		}
	}

	/**
	 * Serves on localhost; port 0 takes a free one. Returns the port.
	 */
	public int start(int port) throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		m_server.createContext("/", this);
		m_server.start();
		return m_server.getAddress().getPort();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP
	// ---------------------------------------------------------------------------------------------

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		int status = HttpURLConnection.HTTP_OK;
		byte[] answer;
		String contentType = "application/json; charset=UTF-8";
		try
		{
			if (path.startsWith("/photos/"))
			{
				answer = Files.readAllBytes(m_photo.toPath());
				contentType = "image/png";
			}
			else
			{
				String request = new String(readAll(exchange.getRequestBody()), "UTF-8");
				answer = m_gson.toJson(answer(call, request, exchange)).getBytes("UTF-8");
			}
		}
		catch (Refused e)
		{
			status = e.status;
			answer = error(e.getMessage());
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			answer = error(e.toString());
		}

		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	protected byte[] error(String text) throws IOException
	{
		Map<String, String> error = new HashMap<String, String>();
		error.put("error", text);
		return m_gson.toJson(error).getBytes("UTF-8");
	}

	protected static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------------------------------------
	// Calls
	// ---------------------------------------------------------------------------------------------

	protected Object answer(String call, String request, HttpExchange exchange)
	{
		if ("getCurrentAppVersion".equals(call))
			return m_seed.appVersion;

		if ("login".equals(call))
			return login(m_gson.fromJson(request, Keys.class), exchange.getRequestHeaders().getFirst("Host"));

		Long userKey = m_userKeysByToken.get(exchange.getRequestHeaders().getFirst(CrioWebServiceClient.S_SECURITY_TOKEN_HEADER));
		if (userKey == null)
			throw new Refused(HttpURLConnection.HTTP_UNAUTHORIZED, "Your session has expired. Please log in again.");

		if ("getAppointments".equals(call))
			return getAppointments(userKey);
		if ("getSubjectBinder".equals(call))
			return forClient(findBinder(m_gson.fromJson(request, CrioSubject.class).getSubjectKey()));
		if ("startAppointment".equals(call))
			return startAppointment(userKey, m_gson.fromJson(request, Appointment.class));
		if ("cancelVisit".equals(call))
			return cancelVisit(userKey, m_gson.fromJson(request, CancelVisitRequest.class));
		if ("getDataListsByStudy".equals(call))
			return getDataListsByStudy(m_gson.fromJson(request, Keys.class).studyKey);
		if ("getDataListByKey".equals(call))
			return findDataList(m_gson.fromJson(request, Keys.class).dataListKey);
		if ("syncSubjectBinder".equals(call))
			return syncSubjectBinder(userKey, SubjectBinder.createFromJson(request));
		if ("skipProcedure".equals(call))
			return skipProcedure(userKey, m_gson.fromJson(request, Keys.class));
		if ("lockProcedure".equals(call))
			return lockProcedure(userKey, m_gson.fromJson(request, Keys.class));
		if ("releaseProcedureLock".equals(call))
		{
			m_locksByUserKey.remove(userKey);
			return new HashMap<String, String>();
		}
		throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "Unknown call: " + call);
	}

	protected LoginResponse login(Keys credentials, String host)
	{
		for (SeedUser user : m_seed.users)
		{
			if (user.getUsername().equalsIgnoreCase(credentials.username) && user.password.equals(credentials.password))
			{
				String token = UUID.randomUUID().toString();
				m_userKeysByToken.put(token, user.getUserKey());
				CrioUser loggedIn = copy(user, CrioUser.class);
				loggedIn.setPhotoMediumUrl("http://" + host + "/photos/" + user.getUsername() + ".png");
				return new LoginResponse(loggedIn, token);
			}
		}
		throw new Refused(HttpURLConnection.HTTP_UNAUTHORIZED, "Invalid username or password.");
	}

	/**
	 * Today's appointments the user is assigned to: those not processed yet first, each group by
	 * start time.
	 */
	protected List<Appointment> getAppointments(Long userKey)
	{
		List<Appointment> appointments = new ArrayList<Appointment>();
		for (SubjectBinder binder : m_seed.binders)
		{
			for (Visit visit : binder.getVisits())
			{
				if (!visit.getIsScheduledForToday() || !visit.getAppointment().isUserAssigned(userKey))
					continue;

				Appointment appointment = copy(visit.getAppointment(), Appointment.class);
				Visit listed = copy(visit, Visit.class);
				listed.setAppointment(null);
				listed.setProcedures(null);
				listed.setProgressNotes(null);
				appointment.setVisit(listed);
				appointment.setSubject(copy(binder.getSubject(), CrioSubject.class));
				appointment.setStudy(copy(binder.getStudy(), CrioStudy.class));
				appointment.setSubjectBinderLastUpdated(binder.getSubjectBinderLastUpdated());
				appointments.add(appointment);
			}
		}

		Collections.sort(appointments, new Comparator<Appointment>()
		{
			@Override
			public int compare(Appointment a1, Appointment a2)
			{
				if (a1.hasBeenProcessed() != a2.hasBeenProcessed())
					return a1.hasBeenProcessed() ? 1 : -1;
				return a1.getStart().compareTo(a2.getStart());
			}
		});
		return appointments;
	}

	protected StartAppointmentResponse startAppointment(Long userKey, Appointment appointment)
	{
		SubjectBinder binder = findBinder(appointment.getSubject().getSubjectKey());
		Visit visit = findVisit(binder, appointment.getVisit().getSubjectVisitKey(), appointment.getVisit().getStudyVisitKey());

		StartAppointmentResponse response = new StartAppointmentResponse();
		if (visit.getIsStatusCancelled())
			response.setError("This visit was cancelled.");
		else if (visit.getIsStatusCompletedOutside())
			response.setError("This visit was completed outside the app.");
		else
		{
			visit.markInProgress(userKey);
			visit.hasChanges(false);
			if (!visit.getIsStatusInProgress())
				response.setError("This visit has already been completed.");
		}
		if (response.getError() != null)
			return response;

		setVisitUser(visit, userKey);
		if (visit.getDateStarted() == null)
			visit.setDateStarted(new Date());
		binder.setSubjectBinderLastUpdated(new Date());
		response.setUpdatedSubjectBinder(forClient(binder));
		return response;
	}

	protected Map<String, String> cancelVisit(Long userKey, CancelVisitRequest request)
	{
		SubjectBinder binder = findBinder(request.getVisit().getSubjectKey());
		Visit visit = findVisit(binder, request.getVisit().getSubjectVisitKey(), request.getVisit().getStudyVisitKey());
		if (visit.getIsStatusCancelled() || visit.getIsStatusCompleted() || visit.getIsStatusPartiallyCompleted() || visit.getIsStatusCompletedOutside())
			throw new Refused(HttpURLConnection.HTTP_CONFLICT, "Only a visit that isn't completed or cancelled can be cancelled.");

		// The request's reasons and the visit's cancel types number the same choices differently.
		if (Visit.S_CANCELLATION_REASON_NO_SHOW.equals(request.getCancellationReason()))
			visit.setCancelType(Visit.S_CANCEL_TYPE_NO_SHOW);
		else if (Visit.S_CANCELLATION_REASON_PATIENT_CANCELLED.equals(request.getCancellationReason()))
			visit.setCancelType(Visit.S_CANCEL_TYPE_PATIENT_CANCELLED);
		else if (Visit.S_CANCELLATION_REASON_SITE_CANCELLED.equals(request.getCancellationReason()))
			visit.setCancelType(Visit.S_CANCEL_TYPE_SITE_CANCELLED);
		else
			throw new Refused(HttpURLConnection.HTTP_BAD_REQUEST, "Choose why the visit is cancelled.");

		visit.setCancelReason(request.getComments());
		visit.setCancelDate(new Date());
		visit.setStatus(Visit.S_STATUS_CANCELLED);
		setVisitUser(visit, userKey);
		binder.setSubjectBinderLastUpdated(new Date());
		return new HashMap<String, String>();
	}

	/**
	 * The study's data lists without their items; getDataListByKey gives the items.
	 */
	protected List<CrioDataList> getDataListsByStudy(Long studyKey)
	{
		List<CrioDataList> dataLists = new ArrayList<CrioDataList>();
		List<CrioDataList> studyDataLists = m_seed.dataListsByStudyKey.get(studyKey);
		if (studyDataLists == null)
			return dataLists;

		for (CrioDataList dataList : studyDataLists)
		{
			CrioDataList listed = copy(dataList, CrioDataList.class);
			listed.setDataListItems(null);
			dataLists.add(listed);
		}
		return dataLists;
	}

	/**
	 * Stores what the binder carries as changed (visit status, procedures with changes, subject
	 * status, new progress notes), gives keys to what is new, takes the locks the binder asks for
	 * and returns the binder as stored.
	 */
	protected SubjectBinder syncSubjectBinder(Long userKey, SubjectBinder changed)
	{
		SubjectBinder binder = findBinder(changed.getSubject().getSubjectKey());
		Date now = new Date();

		for (Visit changedVisit : changed.getVisits())
		{
			Visit visit = findVisit(binder, changedVisit.getSubjectVisitKey(), changedVisit.getStudyVisitKey());
			visit.setProgressNotes(storeNewNotes(changedVisit.getProgressNotes(), visit.getProgressNotes()));

			if (Boolean.TRUE.equals(changedVisit.hasChanges()))
			{
				visit.setStatus(changedVisit.getStatus());
				setVisitUser(visit, changedVisit.getUserKey());
				visit.setDateCompleted(changedVisit.getDateCompleted());
				visit.setSubjectStatusUponCompletion(changedVisit.getSubjectStatusUponCompletion());
				if (visit.getDateStarted() == null)
					visit.setDateStarted(now);
			}

			if (changedVisit.getProcedures() == null)
				continue;
			for (Procedure changedProcedure : changedVisit.getProcedures())
			{
				Procedure procedure = visit.findProcedureByStudyProcedureKey(changedProcedure.getStudyProcedureKey());
				if (procedure == null)
					continue;
				if (!changedProcedure.hasChanges())
				{
					procedure.setProgressNotes(storeNewNotes(changedProcedure.getProgressNotes(), procedure.getProgressNotes()));
					continue;
				}
				storeProcedure(changedProcedure, procedure, now);
				visit.getProcedures().set(visit.getProcedures().indexOf(procedure), changedProcedure);
			}
		}

		CrioSubject subject = changed.getSubject();
		if (subject.hasStatusChange())
		{
			binder.getSubject().setStatus(subject.getStatus());
			binder.getSubject().setStatusChangeUserKey(subject.getStatusChangeUserKey());
			binder.getSubject().setStatusChangeReasonDetails(subject.getStatusChangeReasonDetails());
		}
		binder.setSubjectBinderLastUpdated(now);

		String lockError = null;
		if (changed.getLockCurrentProcedure() || changed.getLockNextProcedure())
		{
			Visit visit = findVisit(binder, changed.getCurrentVisitSubjectVisitKey(), changed.getCurrentVisitStudyVisitKey());
			Procedure procedure = visit.findProcedureByStudyProcedureKey(changed.getCurrentVisitStudyProcedureKey());
			if (changed.getLockNextProcedure())
				procedure = visit.findNextIncompleteProcedure(procedure);
			if (procedure == null)
				m_locksByUserKey.remove(userKey);
			else
				lockError = lock(userKey, visit, procedure.getStudyProcedureKey());
		}

		SubjectBinder stored = forClient(binder);
		stored.setLockError(lockError);
		return stored;
	}

	/**
	 * Makes the changed procedure the stored one: keys for it, its new questions and notes, the
	 * first answering user and date of each answer. Deactivated questions are stored as such and
	 * leave the procedure.
	 */
	protected void storeProcedure(Procedure changed, Procedure stored, Date now)
	{
		if (changed.getSubjectVisitProcedureKey() == null)
			changed.setSubjectVisitProcedureKey(stored.getSubjectVisitProcedureKey() != null ? stored.getSubjectVisitProcedureKey() : nextKey());
		if (changed.getInitialUserKey() == null)
		{
			changed.setInitialUserKey(changed.getUserKey());
			changed.setInitialDateCompleted(changed.getDateCompleted());
		}
		changed.setSyncDate(now);

		for (ProcedureQuestion question : changed.getAllQuestions())
		{
			if (question.getSubjectVisitProcedureQuestionKey() == null)
				question.setSubjectVisitProcedureQuestionKey(nextKey());
			if (question.getAnswer() != null && question.getAnswer().trim().length() > 0 && question.getInitialAnswerUserKey() == null)
			{
				question.setInitialAnswerUserKey(changed.getUserKey());
				question.setInitialAnswerDateCompleted(now);
			}
		}
		changed.setDeactivatedQuestions(null);
		changed.setProgressNotes(storeNewNotes(changed.getProgressNotes(), stored.getProgressNotes()));
		changed.hasChanges(false);
	}

	/**
	 * The stored notes plus the new ones (those without a key), newest first.
	 */
	protected List<ProgressNote> storeNewNotes(List<ProgressNote> sent, List<ProgressNote> stored)
	{
		List<ProgressNote> notes = new ArrayList<ProgressNote>();
		if (sent != null)
		{
			for (ProgressNote note : sent)
			{
				if (note.getSubjectVisitProgressNoteKey() != null)
					continue;
				note.setSubjectVisitProgressNoteKey(nextKey());
				notes.add(note);
			}
		}
		if (stored != null)
			notes.addAll(stored);
		return notes;
	}

	protected SkipProcedureResponse skipProcedure(Long userKey, Keys keys)
	{
		SubjectBinder binder = findBinder(keys.subjectKey);
		SkipProcedureResponse response = new SkipProcedureResponse();
		for (Visit visit : binder.getFutureVisits())
		{
			Procedure procedure = visit.getIsScheduledForToday() ? visit.findProcedureByStudyProcedureKey(keys.studyProcedureKey) : null;
			if (procedure == null)
				continue;

			if (!Integer.valueOf(1).equals(procedure.getAllowSkip()))
			{
				response.setError("The procedure " + procedure.getName() + " may not be skipped.");
				return response;
			}
			visit.getProcedures().remove(procedure);
			Lock lock = m_locksByUserKey.get(userKey);
			if (lock != null && lock.visit == visit && lock.studyProcedureKey.equals(keys.studyProcedureKey))
				m_locksByUserKey.remove(userKey);
			binder.setSubjectBinderLastUpdated(new Date());
			response.setUpdatedSubjectBinder(forClient(binder));
			return response;
		}
		throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "No visit of today has this procedure.");
	}

	protected LockProcedureResponse lockProcedure(Long userKey, Keys keys)
	{
		SubjectBinder binder = findBinder(keys.subjectKey);
		Visit visit = findVisit(binder, keys.subjectVisitKey, keys.studyVisitKey);
		if (visit.findProcedureByStudyProcedureKey(keys.studyProcedureKey) == null)
			throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "The visit has no such procedure.");

		LockProcedureResponse response = new LockProcedureResponse();
		response.setError(lock(userKey, visit, keys.studyProcedureKey));
		response.setUpdatedSubjectBinder(forClient(binder));
		return response;
	}

	/**
	 * One lock per user: taking one gives up the user's previous lock. Returns the error text when
	 * another user holds the procedure.
	 */
	protected String lock(Long userKey, Visit visit, Long studyProcedureKey)
	{
		for (Map.Entry<Long, Lock> entry : m_locksByUserKey.entrySet())
		{
			Lock lock = entry.getValue();
			if (lock.visit == visit && lock.studyProcedureKey.equals(studyProcedureKey) && !entry.getKey().equals(userKey))
			{
				CrioUser holder = findUser(entry.getKey());
				return "This procedure is being edited by " + holder.getFirstName() + " " + holder.getLastName() + ".";
			}
		}
		m_locksByUserKey.put(userKey, new Lock(visit, studyProcedureKey));
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// State
	// ---------------------------------------------------------------------------------------------

	protected long nextKey()
	{
		return ++m_lastKey;
	}

	protected <T> T copy(Object object, Class<T> type)
	{
		return m_gson.fromJson(m_gson.toJson(object), type);
	}

	/**
	 * A copy of the stored binder, trimmed the way the client receives it.
	 */
	protected SubjectBinder forClient(SubjectBinder binder)
	{
		SubjectBinder copy = SubjectBinder.createFromJson(binder.toJson());
		copy.optimizeForClientTransfer();
		return copy;
	}

	protected void setVisitUser(Visit visit, Long userKey)
	{
		visit.setUserKey(userKey);
		CrioUser user = (userKey == null) ? null : findUser(userKey);
		visit.setUserFirstName(user == null ? null : user.getFirstName());
		visit.setUserLastName(user == null ? null : user.getLastName());
	}

	protected CrioUser findUser(Long userKey)
	{
		for (SeedUser user : m_seed.users)
		{
			if (user.getUserKey().equals(userKey))
				return user;
		}
		return null;
	}

	protected CrioStudy findStudy(Long studyKey)
	{
		for (CrioStudy study : m_seed.studies)
		{
			if (study.getStudyKey().equals(studyKey))
				return study;
		}
		throw new IllegalStateException("The seed has no study " + studyKey);
	}

	protected SubjectBinder findBinder(Long subjectKey)
	{
		for (SubjectBinder binder : m_seed.binders)
		{
			if (binder.getSubject().getSubjectKey().equals(subjectKey))
				return binder;
		}
		throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "Unknown subject.");
	}

	protected Visit findVisit(SubjectBinder binder, Long subjectVisitKey, Long studyVisitKey)
	{
		Visit visit = (subjectVisitKey != null) ? binder.findVisitBySubjectVisitKey(subjectVisitKey) : binder.findVisitByStudyVisitKey(studyVisitKey);
		if (visit == null)
			throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "Unknown visit.");
		return visit;
	}

	protected CrioDataList findDataList(Long dataListKey)
	{
		for (List<CrioDataList> dataLists : m_seed.dataListsByStudyKey.values())
		{
			for (CrioDataList dataList : dataLists)
			{
				if (dataList.getDataListKey().equals(dataListKey))
					return dataList;
			}
		}
		throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "Unknown data list.");
	}
}
