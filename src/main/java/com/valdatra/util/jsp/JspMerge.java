/*
 * Holds the merge data for a page in the session: named tokens, select option lists and entities,
 * plus named lists of child JspMerge rows. newInstance creates the root object for the request
 * URI, replaces the one in the session and clears that page's InputObjectCache. getInstance reads
 * the root back; the rowId variants and setInstance read and write row objects under their own
 * attribute names. addMergeRow builds the child rows, each linked back to its parent and given an
 * id of the form table name, then "." and its 1-based position.
 */
package com.valdatra.util.jsp;

import com.valdatra.entity.Entity;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class JspMerge
{
	protected static String m_SessionName = "_jsp_merge";

	protected JspMerge m_ParentMergeObject;
	/**
	 * The root object keeps "root"; rows receive their ids from addMergeRow.
	 */
	protected String m_id = "root"; 
	protected Hashtable m_Tokens = new Hashtable();
	protected Hashtable m_SelectOptionsList = new Hashtable();
	protected Hashtable m_Entities = new Hashtable();

	/**
	 * Maps a table name to a Vector of child rows, kept in the order they were added.
	 */
	protected Hashtable m_MergeRows = new Hashtable();
	public String m_uri;

	public static JspMerge newInstance(HttpServletRequest request)
	{
		// The new merge object remembers the request URI and replaces the one in the session;
		// the input object cache for this page is cleared.
		JspMerge retValue = new JspMerge(request.getRequestURI());
		request.getSession().setAttribute(m_SessionName, retValue);
		// Clearing the cache means InputObjectCache.getInstance gives this page a new, empty
		// cache.
		InputObjectCache.clearInstance(request);
		return retValue;
	}

	public static JspMerge getInstance(HttpServletRequest request)
	{
		// Returns null when newInstance has not yet run in this session.
		return (JspMerge) request.getSession().getAttribute(m_SessionName);
	}

	public static JspMerge getInstance(HttpSession session)
	{
		return (JspMerge) session.getAttribute(m_SessionName);
	}

	public static JspMerge getInstance(HttpSession session, String rowId)
	{
		if ( rowId == null ) {
			return (JspMerge) session.getAttribute(m_SessionName);
		} else {
			// For rowId "3" this reads "_jsp_merge_current_row_3", the same key that setInstance
			// writes.
			return (JspMerge) session.getAttribute(m_SessionName + "_current_row_" + rowId);
		}
	}

	public static void setInstance(HttpSession session, String rowId, JspMerge object)
	{
		session.setAttribute(m_SessionName + "_current_row_" + rowId, object);
	}

	private JspMerge(String uri) {
		super();
		m_uri = uri;
	}

	public void setId(String id) {
		m_id = id;
	}

	public String getId() {
		return m_id;
	}

	public void setToken(String token, Object value) {
		m_Tokens.put(token, value);
	}

	public void setToken(String token, int value) {
		// The int is boxed, so getToken returns it as an Integer.
		m_Tokens.put(token, new Integer(value));
	}

	public Object getToken(String token) {
		return m_Tokens.get(token);
	}

	public void setSelectOptionsList(String popName, Vector val) {
		m_SelectOptionsList.put(popName, val);
	}

	public Vector getSelectOptionsList(String popName) {
		return (Vector) m_SelectOptionsList.get(popName);
	}

	public void setEntity(String objectName, Entity val)
	{
		m_Entities.put(objectName, val);
	}

	public Entity getEntity(String objectName)
	{
		return (Entity) m_Entities.get(objectName);
	}

	public JspMerge addMergeRow(String tableName) {
		Vector mergeObjectList = getMergeRows(tableName);
		JspMerge mergeObject = new JspMerge(m_uri);
		// The child takes the parent's URI and keeps a link back to the parent.
		mergeObject.m_ParentMergeObject = this;

		// If the mergeObjectList doesn't exists yet, create it.
		if (mergeObjectList == null) {
			mergeObjectList = new Vector();
			mergeObject.setId(tableName + ".1");
			mergeObjectList.add(mergeObject);
			setMergeRows(tableName, mergeObjectList);
		} else {
			// The list exists so just add the next MergeObject to the list
			mergeObject.setId(tableName + "." + String.valueOf(mergeObjectList.size()+1));
			mergeObjectList.add(mergeObject);
		}
		// Return the MergeObject that new added so that the caller can add
		// to its tokens to the current mergeObject.
		return mergeObject;
	}

	public Vector getMergeRows(String tableName) {
		return (Vector) m_MergeRows.get(tableName);
	}

	public void setMergeRows(String tableName, Vector mergeObjectList) {
		m_MergeRows.put(tableName, mergeObjectList);
	}

}
