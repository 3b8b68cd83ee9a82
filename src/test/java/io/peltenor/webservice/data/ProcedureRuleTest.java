/*
 * Checks helpers of the data classes with no server at all: variable names taken out of a rule
 * query, clinical date checks, and empty defaults.
 */
package io.peltenor.webservice.data;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProcedureRuleTest
{
	@Test
	public void extractFieldsFromQueryKeepsOnlyVariableNames()
	{
		// Function names, keywords, null and the quoted literal are dropped, and weight appears
		// once although the query names it twice.
		assertEquals(Arrays.asList("weight", "height", "sex"),
				ProcedureRule.extractFieldsFromQuery("round(weight / (height * height), 1) > 30.5 and sex = 'Female' or weight is null"));
	}

	@Test
	public void clinicalDatesMustExistWhole()
	{
		assertTrue(ProcedureQuestion.isValidClinicalDate("00-000-2024"));
		// The format is right, but 31 February does not exist, so it is refused.
		assertFalse(ProcedureQuestion.isValidClinicalDate("31-FEB-2025"));
		// Characters after the time make the whole value invalid.
		assertFalse(ProcedureQuestion.isValidClinicalDatetime("01-JAN-2025 13:45x"));
	}

	@Test
	public void missingTotalsAndNotesCountAsNone()
	{
		assertFalse(new Procedure().getHasExistingRecords());
		assertNull(new Visit().getLatestProgressNote());
	}
}
