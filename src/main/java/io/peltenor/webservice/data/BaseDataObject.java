package io.peltenor.webservice.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

/**
 * Base of every data object of the visit web service. Objects travel as JSON through the one shared
 * Gson, and as Serializable extras between Android activities. Identity is object identity.
 */
public class BaseDataObject implements Serializable
{
	/**
	 * Dates travel to the second, with the zone offset, so client and server agree whatever their
	 * zones.
	 */
	public static final String S_JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

	private static final Gson s_gson = new GsonBuilder().setDateFormat(S_JSON_DATE_FORMAT).create();

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public static Gson gson()
	{
		return s_gson;
	}

	public String toJson()
	{
		return gson().toJson(this);
	}
}
