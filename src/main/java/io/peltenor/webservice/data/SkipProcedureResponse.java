package io.peltenor.webservice.data;

/**
 * Answer to skipping a procedure: the same shape as StartAppointmentResponse, with the error set
 * when the procedure may not be skipped.
 */
public class SkipProcedureResponse extends StartAppointmentResponse
{
}
