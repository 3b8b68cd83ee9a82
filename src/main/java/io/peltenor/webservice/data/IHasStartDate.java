package io.peltenor.webservice.data;

import java.util.Date;

/**
 * Anything that starts at a date and time, such as an appointment.
 */
public interface IHasStartDate
{
	Date getStart();
}
