package io.peltenor.webservice.data;

/**
 * A stipend paid to the patient for a visit. Visits carry a list of them; the app reads none of
 * their fields.
 */
public class PatientStipend extends BaseDataObject
{
}
