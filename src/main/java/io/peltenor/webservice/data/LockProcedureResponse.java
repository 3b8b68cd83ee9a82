package io.peltenor.webservice.data;

/**
 * Answer to locking a procedure: the same shape as StartAppointmentResponse, with the error set
 * when another user holds the lock.
 */
public class LockProcedureResponse extends StartAppointmentResponse
{
}
