package io.peltenor.webservice.data;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ProcedureRuleTest
{
	@Test
	public void extractFieldsFromQueryKeepsOnlyVariableNames()
	{
		assertEquals(Arrays.asList("weight", "height", "sex"),
				ProcedureRule.extractFieldsFromQuery("round(weight / (height * height), 1) > 30.5 and sex = 'Female' or weight is null"));
	}
}
