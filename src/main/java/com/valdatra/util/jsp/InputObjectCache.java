/*
 * Stores InputObject values by name, keeping one cache for each request URI. The caches sit in a
 * Hashtable held in the session under a single attribute name. getInstance finds or creates the
 * cache for a page and writes the map back to the session when it creates one. clearInstance
 * removes the page's entry, so the next getInstance for that URI returns a new, empty cache.
 */
package com.valdatra.util.jsp;

import com.valdatra.customtag.input.InputObject;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class InputObjectCache 
{
	protected static String m_SessionName = "_jsp_input_object_cache";
	protected Hashtable m_InputObjects = new Hashtable();

	public static InputObjectCache getInstance(HttpServletRequest request)
	{
		return getInstance(request.getRequestURI(), request.getSession());
	}

	public static InputObjectCache getInstance(String page, HttpSession session)
	{
		InputObjectCache retValue = null;

		// The map of pages, keyed by request URI, is created here when the session has none. It is
		// stored only if a cache is added below.
		Hashtable map = (Hashtable) session.getAttribute(m_SessionName);
		if (map == null) {
			map = new Hashtable();
		}

		// One cache per page, kept in the session.
		if (map.containsKey(page)) {
			retValue = (InputObjectCache) map.get(page);
		} else {
			retValue = new InputObjectCache();
			map.put(page, retValue);
			// Needed the first time, when the map is new and not yet in the session.
			session.setAttribute(m_SessionName, map);
		}

		return retValue;
	}

	public static void clearInstance(HttpServletRequest request)
	{
		HttpSession session = request.getSession();

		Hashtable map = (Hashtable) session.getAttribute(m_SessionName);

		String page = request.getRequestURI();

		if (map != null && map.containsKey(page)) {
			map.remove(page);
		}
	}

	private InputObjectCache() {}

	public void setInputObject(String name, InputObject io)
	{
		m_InputObjects.put(name, io);
	}

	public InputObject getInputObject(String name)
	{
		return (InputObject) m_InputObjects.get(name);
	}

	/**
	 * Matches keys by prefix. For example, "row." returns the objects stored under "row.1" and
	 * "row.2". The order follows the Hashtable enumeration, not insertion order, and an empty
	 * prefix matches every key.
	 */
	public Collection getInputObjectsStartingWith(String name)
	{
		Enumeration e = m_InputObjects.keys();
		Vector retValue = new Vector();
		String key;

		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			if (key.startsWith(name)) {
				retValue.add(m_InputObjects.get(key));
			}
		}

		return retValue;
	}

	/**
	 * Returns the field itself, so changes made through it alter this cache.
	 */
	public Hashtable getInputObjects() {
		return m_InputObjects;
	}

	public void setInputObjects(Hashtable inputObjects) {
		m_InputObjects = inputObjects;
	}

}
