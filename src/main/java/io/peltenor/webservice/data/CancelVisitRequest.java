/*
 * Request payload that carries the visit to cancel, an integer cancellation reason and free-text
 * comments.
 */
package io.peltenor.webservice.data;

public class CancelVisitRequest extends BaseDataObject
{
	/**
	 * The public field shares its type's name. Where a value is expected, as in getVisit, Visit
	 * means this field.
	 */
	public Visit			Visit;
	protected Integer		cancellationReason;
	protected String		comments;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public CancelVisitRequest()
	{
		super();
	}

 	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public Visit getVisit()
	{
		return Visit;
	}

	public void setVisit(Visit visit)
	{
		Visit = visit;
	}

	public Integer getCancellationReason()
	{
		return cancellationReason;
	}

	public void setCancellationReason(Integer cancellationReason)
	{
		this.cancellationReason = cancellationReason;
	}

	public String getComments()
	{
		return comments;
	}

	public void setComments(String comments)
	{
		this.comments = comments;
	}
}
