package io.peltenor.webservice.data;

/**
 * Answer to starting an appointment: an error text for the user when the visit can't be started,
 * and the subject binder as the server holds it.
 */
public class StartAppointmentResponse extends BaseDataObject
{
	protected String		error;
	protected SubjectBinder	updatedSubjectBinder;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public SubjectBinder getUpdatedSubjectBinder()
	{
		return updatedSubjectBinder;
	}

	public void setUpdatedSubjectBinder(SubjectBinder updatedSubjectBinder)
	{
		this.updatedSubjectBinder = updatedSubjectBinder;
	}
}
