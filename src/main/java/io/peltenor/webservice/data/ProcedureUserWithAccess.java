package io.peltenor.webservice.data;

/**
 * A user with access to a procedure of restricted access. Procedures carry a list of them; the app
 * reads none of their fields.
 */
public class ProcedureUserWithAccess extends BaseDataObject
{
}
