/*
 * Holds the full result list of one search along with its paging state, filter and sort choices,
 * extra request values and page variables. It renders the HTML pieces a results page needs: the
 * pager bar, the summary text, filter and sort links, and GET or hidden-field strings that carry
 * the search forward. A caller builds an instance, fills its objects and options, then calls
 * addInstanceToSession, which gives it a per-session numeric id and stores it in a session table.
 * Later requests pass that id back as search_id, and getInstance finds the object again and sets
 * its current page from current_page. All page arithmetic uses 1-based page numbers and divides by
 * m_resultsPerPage, which must stay above zero.
 */
package com.valdatra.search;

import com.valdatra.customtag.input.InputObject;
import com.valdatra.entity.Entity;
import com.valdatra.util.Config;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.util.LabelValueBean;

public class SearchResults implements Serializable {
	private static Logger m_log = Config.getLogger(SearchResults.class);

	/**
	 * Every result of the search, in display order; paging slices this vector, and getTotalResults
	 * is its size.
	 */
	protected Vector m_objects = new Vector();
	/**
	 * 1-based page number; getInstance overwrites it from the current_page parameter on each
	 * lookup.
	 */
	protected Integer m_currentPage = new Integer(1);
	protected int m_resultsPerPage = 10;
	/**
	 * Width of the window of numbered page links in each of the three pager bars.
	 */
	protected int m_maxSearchBarPages = 10;
	protected String m_searchResultsPage;
	protected String m_newSearchPage;
	protected String m_searchSql = "";
	protected Object[] m_bindParams = new Object[0];
	/**
	 * Number of recent search ids kept per session; addInstanceToSession and flushSession drop ids
	 * that are at least this far behind the newest.
	 */
	protected int m_maxSearchObjectsAllowed = 20;
	protected SearchInfo m_searchInfo = new SearchInfo();
	protected Hashtable m_InputObjects = new Hashtable();
	/**
	 * Name/value pairs that the generated links and hidden-field blocks repeat, so the search's
	 * inputs travel with each page request.
	 */
	protected Hashtable m_requestValues = new Hashtable();
	protected Vector m_filter1Options = new Vector();
	protected String m_filter1;
	protected Vector m_filter2Options = new Vector();
	protected String m_filter2;
	protected String m_sort1;
	protected Vector m_sort1Options;
	protected String m_sort2;
	protected Vector m_sort2Options;
	protected String m_sort3;
	protected Vector m_sort3Options;
	protected String m_searchPage;	
	/**
	 * Public switches read by getSearchResultsBar to choose the pager format; when both are true
	 * the no-params switch wins.
	 */
	public boolean m_useSeoFriendlySearchBar = false;
    public boolean m_useSeoFriendlySearchBarNoParams = false; 

	protected Hashtable m_pageVariables = new Hashtable();
	protected Integer m_parentCurrentPage;
	protected Integer m_parentSearchId;

	public int getMaxSearchObjectsAllowed() {
		return m_maxSearchObjectsAllowed;
	}

	public void setSearchResultsPage(String p_searchResultsPage) {
		m_searchResultsPage = p_searchResultsPage;
	}

	public String getSearchResultsPage() {
		return m_searchResultsPage;
	}

	public void setNewSearchPage(String p_newSearchPage) {
		m_newSearchPage = p_newSearchPage;
	}

	public String getNewSearchPage() {
		return m_newSearchPage;
	}

	/**
	 * Set by addInstanceToSession or setSearchId; until then, links and hidden fields carry the
	 * text null for search_id.
	 */
	protected Integer m_searchId;

	/**
	 * Equivalent to the four-argument form called with a null extra parameter and true.
	 */
	public String displaySearchResultsBar(String p_newSearchPage,
			String p_resultsPage) throws Exception {
		return displaySearchResultsBar(p_newSearchPage, p_resultsPage, null,
				true);
	}

	public String displaySearchResultsBar(String p_newSearchPage,
			String p_resultsPage, String p_param, boolean p_displayNewSearch)
			throws Exception {
		StringBuffer sb = new StringBuffer();
		String param = p_param == null ? ""
				: ("&" + p_param);

		// Every page link shares this prefix and differs only in the number appended after
		// current_page=; getRequestValuesParams ends with its own separator, so search_id follows
		// it directly.
		String prefix = p_resultsPage + "?" + getRequestValuesParams()
				+ "search_id=" + getSearchId() + param + "&current_page=";
		
		//Start generating search results bar		
		int currentPage = getCurrentPage();		
		
		if (currentPage > 1) {
			sb.append("<li class=\"pager-previous\"><a href='" + prefix	+ (currentPage - 1) + "'>Previous</a></li>");
		}
		
		// Centres the window on the current page once the page reaches half the window width. With
		// width 10, pages 1 to 4 give start 1; page 7 gives start 2 and end 11, which the next
		// check may pull back.
		int startPage = currentPage * 2 / m_maxSearchBarPages < 1 ? 1	: currentPage - m_maxSearchBarPages / 2;

		int endPage = m_maxSearchBarPages + startPage - 1;

		if (endPage > getTotalSearchResultPages()) {
			endPage = getTotalSearchResultPages();
			// When the window runs past the last page it slides back to end there. With 12 pages
			// and current page 11, the bar shows 3 to 12.
			startPage = endPage - m_maxSearchBarPages + 1;
		}

		// Clamps when there are fewer pages than the window: with 3 pages and current page 1,
		// start falls to -6 and becomes 1. With no results endPage is 0, so the loop adds nothing.
		if (startPage < 1)
			startPage = 1;
		
		for (int i = startPage; i <= endPage; i++) {
			if (currentPage == i) {
				sb.append("<li class=\"pager-currentpage\">" + i + "</li>");
			} else {
				sb.append("<li class=\"pager-page\"><a href='" + prefix + i+ "'>" + i + "</a></li>");
			}
		}

		// Adds a direct link to the final page when the window stops short of it; with 30 pages
		// and current page 1, the bar shows 1 to 10 and then 30.
		if (endPage < getTotalSearchResultPages()) {
			sb.append("<li class=\"pager-page\"><a href='" + prefix + getTotalSearchResultPages() + "'>" + getTotalSearchResultPages() + "</a></li>");
		}

		// Next appears only before the last page, and not at all when there are no results,
		// because the total is then 0.
		if (currentPage < getTotalSearchResultPages()) {
			sb.append("<li class=\"pager-next\"><a href='" + prefix + (currentPage + 1)	+ "'>Next</a></li>");			
		};
		
		//Done generating search results bar
			
		return sb.toString();
	}

	/**
	 * Query string, without a leading '?', that reopens this search at its current page.
	 */
	public String getGetString() throws Exception {
		return getRequestValuesParams() + "search_id=" + getSearchId()
				+ "&current_page=" + getCurrentPage();
	}

	/**
	 * Carries the same state as getGetString as hidden form fields, plus the page size and the
	 * result count.
	 */
	public String getPostString() throws Exception {
		return getRequestValuesHidden() +  
			"<input type='hidden' name='search_id' value='" + getSearchId() + "'/>\n" +
			"<input type='hidden' name='current_page' value='" + getCurrentPage() + "'/>\n" +
			"<input type='hidden' name='results_per_page' value='" + getResultsPerPage() + "'/>\n" +
			"<input type='hidden' name='total_results' value='" + getTotalResults() + "'/>\n"
			;
	}

	public Integer getParentSearchId() {
		return m_parentSearchId;
	}

	public void setParentSearchId(Integer p_searchId) {
		m_parentSearchId = p_searchId;
	}

	public Integer getParentCurrentPage() {
		return m_parentCurrentPage;
	}

	public void setParentCurrentPage(Integer p_currentPage) {
		m_parentCurrentPage = p_currentPage;
	}

	/**
	 * Points back to a parent search; here the page number travels as search_results_page rather
	 * than current_page.
	 */
	public String getParentGetString() throws Exception {
		return getRequestValuesParams() + "search_id=" + getParentSearchId()
				+ "&search_results_page=" + getParentCurrentPage();
	}

	public String getParentPostString() throws Exception {
		return getRequestValuesHidden()
				+ "<input type='hidden' name='search_id' value="
				+ getParentSearchId() 
				+ ">\n"
				+ "<input type='hidden' name='search_results_page' value="
				+ getParentCurrentPage() + ">\n";
	}

	public Integer getSearchId() {
		return m_searchId;
	}

	public void setSearchId(Integer p_searchId) {
		m_searchId = p_searchId;
	}

	public void setCurrentPage(Integer p_currentPage) {
		m_currentPage = p_currentPage;
	}

	public Integer getCurrentPage() {
		return m_currentPage;
	}

	/**
	 * Ceiling division of the result count by the page size: 25 results at 10 per page give 2 full
	 * pages plus 1 for the remainder, so 3.
	 */
	public int getTotalSearchResultPages() {
		int totalResults = getTotalResults();
		int pages = totalResults / m_resultsPerPage;
		if (totalResults % m_resultsPerPage != 0) {
			pages++;
		}
		return pages;
	}

	/**
	 * Convenience method that determines what page will contain the passed
	 * in index of an object in # of search results
	 */
	public int getPageForIndex(int p_index) {
		int resultsPerPage = getResultsPerPage();
		// Treats p_index as 0-based: at 10 per page, indexes 0 and 9 give page 1 and index 10
		// gives page 2.
		return (p_index + resultsPerPage) / resultsPerPage;
	}

	public void addInstanceToSession(HttpServletRequest p_request) {
		// Registration assigns the id first. The request attribute then lets getInstance find this
		// search later in the same request, because it checks the attribute before the parameter.
		addInstanceToSession(p_request.getSession());
		p_request.setAttribute("search_id", getSearchId());
	}

	public void addInstanceToSession(HttpSession p_session) {
		// The session counter makes each stored id unique and increasing within the session, which
		// the age-based cleanup below relies on.
		Integer sequence = (Integer) p_session.getAttribute("session_sequence");
		if (sequence == null) {
			sequence = new Integer(0);
		}
		int id = sequence.intValue() + 1;
		p_session.setAttribute("session_sequence", new Integer(id));
		setSearchId(new Integer(id));

		Hashtable objects = (Hashtable) p_session.getAttribute("search_objects");
		if (objects == null) {
			objects = new Hashtable();
		}

		// cleanup older entries
		if (objects.size() >= getMaxSearchObjectsAllowed()) {
			Enumeration e = objects.keys();
			while (e.hasMoreElements()) {
				Integer oldId = (Integer) e.nextElement();
				// Pruning runs only once the table has reached the limit, and it removes entries
				// by id age rather than by count: with a limit of 20 and a new id of 25, ids 5 and
				// below go.
				if (oldId.intValue() <= (id - getMaxSearchObjectsAllowed())) {
					objects.remove(oldId);
				}
			}
		}

		// add this instance
		objects.put(getSearchId(), this);
		// Setting the attribute again stores the table in the session when it was newly created
		// here.
		p_session.setAttribute("search_objects", objects);
	}

	public void flushSession(HttpSession p_session) {
		// Applies the same age rule as addInstanceToSession against this object's id, without
		// adding anything. It expects search_objects to be in the session already and this id to
		// be set.
		Integer searchId = getSearchId();
		// cleanup older entries
		Hashtable searchResultObjects = (Hashtable) p_session.getAttribute("search_objects");
		Enumeration e = searchResultObjects.keys();
		while (e.hasMoreElements()) {
			Integer oldId = (Integer) e.nextElement();
			if (oldId.intValue() <= (searchId.intValue() - getMaxSearchObjectsAllowed())) {
				searchResultObjects.remove(oldId);
			}
		}
		p_session.setAttribute("search_objects", searchResultObjects);

	}

	public static SearchResults getInstance(HttpServletRequest p_request) {
		return getInstance(p_request, p_request.getSession());
	}

	public static SearchResults getInstance(HttpServletRequest p_request,
			HttpSession p_session) {
		JspDebug dbg = new JspDebug(p_request, m_log, "SearchResults");
		dbg.log("search id from request: "
				+ p_request.getParameter("search_id"));
		Integer searchId;
		Integer currentPage;
		// A request attribute set by addInstanceToSession takes precedence over the search_id
		// parameter, and with neither the method returns null. A non-numeric parameter makes the
		// Integer constructor throw NumberFormatException.
		if (p_request.getAttribute("search_id") != null) {
			searchId = (Integer) p_request.getAttribute("search_id");
		} else if (p_request.getParameter("search_id") != null) {
			searchId = new Integer(p_request.getParameter("search_id"));
		} else {
			return null;
		}

		if (p_request.getParameter("current_page") != null) {
			currentPage = new Integer(p_request.getParameter("current_page"));
		} else {
			currentPage = new Integer("1");
		}

		dbg.log("Getting search id(" + searchId + ") from session");
		return getInstance(searchId, currentPage, p_session);
	}

	public static SearchResults getInstance(Integer searchId,
			Integer currentPage, HttpSession p_session) {
		// Returns null when the session has no table or the id has been pruned. On a hit it
		// changes the stored instance itself, so the new current page is seen by anything that
		// holds that object.
		Hashtable searchResultObjects = (Hashtable) p_session.getAttribute("search_objects");
		if (searchResultObjects != null
				&& searchResultObjects.containsKey(searchId)) {
			SearchResults results = (SearchResults) searchResultObjects
					.get(searchId);
			results.setCurrentPage(currentPage);
			return results;
		} else {
			return null;
		}
	}

	public void sendRedirect(HttpServletResponse p_response, String p_url) {
		String uri;
		// Picks '&' or '?' by whether the URL already has a query; the redirect always opens page
		// 1 of this search.
		if (p_url.indexOf('?') > 0) {
			uri = p_url + "&search_id=" + getSearchId() + "&current_page=1";
		} else {
			uri = p_url + "?search_id=" + getSearchId() + "&current_page=1";
		}
		try {
			p_response.sendRedirect(uri);
		} catch (Exception e) {
			m_log.debug("Unable to redirect to search page: " + uri);
		}

	}

	public Vector getCurrentPageObjects() {
		int pageNum = m_currentPage.intValue();
		Vector allObjects = getObjects();
		// Cuts one page out of all the results. Page 3 at 10 per page over 25 objects gives
		// indexes 20 to 24. Page 4 gives a minIndex of 30, above the maxIndex of 25, so the vector
		// comes back empty. The page must be at least 1, or elementAt gets a negative index.
		int maxIndex = pageNum * m_resultsPerPage;
		int minIndex = maxIndex - m_resultsPerPage;
		if (allObjects.size() < maxIndex) {
			maxIndex = allObjects.size();
		}
		Vector objects = new Vector();
		for (int i = minIndex; i < maxIndex; ++i) {
			objects.addElement(allObjects.elementAt(i));
		}
		return objects;
	}

	public Vector getClonedEntitiesFromCurrentPageObjects() throws Exception {
		Vector entities = new Vector();
		// Only Entity items are cloned and kept; any other object on the page is skipped, so the
		// result can be shorter than the page.
		Vector allObjects = getCurrentPageObjects();
		for (Iterator it = allObjects.iterator(); it.hasNext();) {
			Object obj = it.next();
			if (obj instanceof Entity) {
				entities.add(((Entity) obj).clone());				
			}
		}
		return entities;
	}

	public void setResultsPerPage(int p_count) {
		m_resultsPerPage = p_count;
	}

	public int getResultsPerPage() {
		return m_resultsPerPage;
	}

	public int getTotalResults() {
		return m_objects.size();
	}

	/**
	 * Keeps the given vector itself, so later changes to it change these results. A Vector
	 * argument selects this overload, while any other Collection goes to the copying one.
	 */
	public void setObjects(Vector p_results) {
		m_objects = p_results;
	}

	public void setObjects(Collection p_objects) {
		m_objects = new Vector(p_objects);
	}

	public Vector getObjects() {
		return m_objects;
	}

	public Vector getClonedEntitiesFromObjects() throws Exception {
		Vector entities = new Vector();
		Vector allObjects = getObjects();
		for (Iterator it = allObjects.iterator(); it.hasNext();) {
			Object obj = it.next();
			if (obj instanceof Entity) {
				entities.add(((Entity) obj).clone());				
			}
		}
		return entities;
	}

	public void removeObject(Object p_obj) {
		// Matching uses equals, and Vector.remove drops only the first equal element.
		if (m_objects.contains(p_obj)) {
			m_log.debug("=============== remove: " + p_obj);
			m_objects.remove(p_obj);
		} else {
			m_log.debug("================ can't remove: " + p_obj);
		}
	}

	/**
	 * gets the first search result item shown on this page
	 */
	public int firstItemOnPage() {
		// 1-based position of the page's first item: page 3 at 10 per page gives 30 - 10 + 1 = 21.
		return (getCurrentPage().intValue() * m_resultsPerPage)
				- m_resultsPerPage + 1;
	}

	public String getSearchResultsSummary() {
		StringBuffer summary = new StringBuffer();
		// Last item shown, capped at the total: page 3 of 25 results covers 21 to 25. With a page
		// of 1 or more, last is 0 only when there are no results, which selects the no-results
		// message.
		int last = firstItemOnPage() + m_resultsPerPage - 1;
		if (last > getTotalResults()) {
			last = getTotalResults();
		}

		if( last == 0 ) {
			return m_searchInfo.getNoResultsFoundMessage();
		}

		return m_searchInfo.getSearchSummary(getTotalResults(), firstItemOnPage(), last);
	}

	public String getSearchCriteriaDetails() {
		return m_searchInfo.getSearchDetails();
	}

	public SearchInfo getSearchInfo() {
		return m_searchInfo;
	}

	public void setSearchInfo(SearchInfo p_info) {
		m_searchInfo = p_info;
	}

	public void setInputObject(String p_name, InputObject p_value) {
		m_InputObjects.put(p_name, p_value);
	}

	public InputObject getInputObject(String p_name) {
		return (InputObject) m_InputObjects.get(p_name);
	}

	/**
	 * Collects the input objects whose names begin with the prefix, in the order the Hashtable
	 * enumerates them, which is not defined.
	 */
	public Collection getInputObjectsStartingWith(String p_prefix) {
		Enumeration keys = m_InputObjects.keys();
		Vector inputObjects = new Vector();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.startsWith(p_prefix)) {
				inputObjects.add(m_InputObjects.get(key));
			}
		}
		return inputObjects;
	}

	public Hashtable getInputObjects() {
		return m_InputObjects;
	}

	public void setInputObjects(Hashtable p_objects) {
		m_InputObjects = p_objects;
	}

	public String getSearchUrl() throws Exception {
		// Like getGetString, but prefixed with the results page and without the request values.
		return getSearchResultsPage() + "?" + "search_id=" + getSearchId()
				+ "&current_page=" + getCurrentPage();
	}

	public void addRequestValue(String p_name, String p_value) throws Exception {
		// Hashtable rejects null names and values with a NullPointerException, so both must be
		// non-null.
		m_requestValues.put(p_name, p_value);
	}

	public String getRequestValue(String p_name) {
		return (String) m_requestValues.get(p_name);
	}

	public String getRequestValuesHidden() throws Exception {
		Vector hidden = new Vector();
		for (Enumeration e = m_requestValues.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			// Name and value both go through escapeAttribute because each sits inside a
			// double-quoted attribute; entries are joined by newlines in Hashtable order.
			hidden.add("<input type=\"hidden\" name=\"" + escapeAttribute(name) + "\" value=\""
					+ escapeAttribute((String) m_requestValues.get(name)) + "\">");
		}

		return Util.join("\n", hidden);
	}

	public String getRequestValuesParams() throws Exception {
		// The empty string and the trailing separator both let callers append "search_id="
		// directly. Pairs are joined with "&amp;" because the result goes into HTML attributes.
		if (m_requestValues.size() == 0) {
			return "";
		}

		Vector params = new Vector();
		for (Enumeration e = m_requestValues.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			params.add(encodeParam(name) + "=" + encodeParam((String) m_requestValues.get(name)));
		}

		return Util.join("&amp;", params) + "&amp;";
	}

	private static String encodeParam(String p_value) throws Exception {
		// URL-encodes in UTF-8; String.valueOf turns a null into the text null first, so a missing
		// filter or sort value is sent as that text.
		return URLEncoder.encode(String.valueOf(p_value), "UTF-8");
	}

	private static String escapeAttribute(String p_value) {
		// Replaces & first, so the entities added by the later replacements are not escaped a
		// second time.
		return String.valueOf(p_value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public void setFilter1(String p_filter) {
		m_filter1 = p_filter;
	}

	public String getFilter1() {
		return m_filter1;
	}

	public void setFilter2(String p_filter) {
		m_filter2 = p_filter;
	}

	public String getFilter2() {
		return m_filter2;
	}

	public void setFilter1Options(String[][] p_options) {
		m_filter1Options = getLabelValueBeans(p_options);
	}

	public Vector getFilter1Options() {
		return m_filter1Options;
	}

	public void setFilter2Options(String[][] p_options) {
		m_filter2Options = getLabelValueBeans(p_options);
	}

	public Vector getFilter2Options() {
		return m_filter2Options;
	}

	public void setFilter1Info(String[][] p_options,
			HttpServletRequest p_request, String[] p_defaults) {
		setFilter1Options(p_options);
		String filterParam = p_request.getParameter("filter1");
		// A blank or missing filter1 parameter falls back to the first default; with an empty
		// defaults array the blank value is kept. p_defaults must not be null.
		if (Util.isBlankOrNull(filterParam) && p_defaults.length > 0) {
			filterParam = p_defaults[0];
		}
		setFilter1(filterParam);
	}

	public void setFilter2Info(String[][] p_options,
			HttpServletRequest p_request, String[] p_defaults) {
		setFilter2Options(p_options);
		String filterParam = p_request.getParameter("filter2");
		if (Util.isBlankOrNull(filterParam) && p_defaults.length > 0) {
			filterParam = p_defaults[0];
		}
		setFilter2(filterParam);
	}

	public String getFilter1Links() throws Exception {
		// Builds one link for each option with a non-blank value and joins them with ' | '. Each
		// link sets filter1 to its option and repeats the current filter2 and sort1, so switching
		// one choice keeps the others; the selected option is shown bold.
		Iterator i = m_filter1Options.iterator();
		Vector links = new Vector();
		while (i.hasNext()) {
			LabelValueBean lvb = (LabelValueBean) i.next();
			if (Util.isBlankOrNull(lvb.getValue())) {
				continue;
			}

			String o = lvb.getValue();
			String label = lvb.getLabel();
			String htmlStyle = o.equals(getFilter1()) ? " style=\"font-weight: bold;\""
					: "";

			StringBuffer href = new StringBuffer();
			href.append("<a href=\"" + m_searchPage + "?"
					+ getRequestValuesParams());

			if (!Util.isEmptyOrNull(m_filter1Options)) {
				href.append("&filter1=" + encodeParam(o));
			}
			if (!Util.isEmptyOrNull(m_filter2Options)) {
				href.append("&filter2=" + encodeParam(getFilter2()));
			}
			if (!Util.isEmptyOrNull(m_sort1Options)) {
				href.append("&sort1=" + encodeParam(getSort1()));
			}

			href.append("\"" + htmlStyle + ">" + label + "</a>");

			links.add(href.toString());
		}
		return Util.join(" | ", links);
	}

	public String getFilter2Links() throws Exception {
		// Mirror of getFilter1Links: each link carries its own option as filter2 and keeps the
		// current filter1 and sort1.
		Iterator i = m_filter2Options.iterator();
		Vector links = new Vector();
		while (i.hasNext()) {
			LabelValueBean lvb = (LabelValueBean) i.next();
			if (Util.isBlankOrNull(lvb.getValue())) {
				continue;
			}

			String o = lvb.getValue();
			String label = lvb.getLabel();
			String htmlStyle = o.equals(getFilter2()) ? " style=\"font-weight: bold;\""
					: "";

			StringBuffer href = new StringBuffer();
			href.append("<a href=\"" + m_searchPage + "?"
					+ getRequestValuesParams());

			if (!Util.isEmptyOrNull(m_filter2Options)) {
				href.append("&filter2=" + encodeParam(o));
			}
			if (!Util.isEmptyOrNull(m_filter1Options)) {
				href.append("&filter1=" + encodeParam(getFilter1()));
			}
			if (!Util.isEmptyOrNull(m_sort1Options)) {
				href.append("&sort1=" + encodeParam(getSort1()));
			}

			href.append("\"" + htmlStyle + ">" + label + "</a>");

			links.add(href.toString());
		}
		return Util.join(" | ", links);
	}

	public void setSortInfo(String[][] p_options,
			HttpServletRequest p_request, String[] p_defaults) {
		setSortOptions(p_options);
		String sortParam;
		// Each sort level reads its own parameter and falls back to the default at the same
		// position, so a defaults array of length 1 gives a default only for sort1.
		sortParam = p_request.getParameter("sort1");
		if (Util.isBlankOrNull(sortParam) && p_defaults.length > 0) {
			sortParam = p_defaults[0];
		}
		setSort1(sortParam);
		sortParam = p_request.getParameter("sort2");
		if (Util.isBlankOrNull(sortParam) && p_defaults.length > 1) {
			sortParam = p_defaults[1];
		}
		setSort2(sortParam);
		sortParam = p_request.getParameter("sort3");
		if (Util.isBlankOrNull(sortParam) && p_defaults.length > 2) {
			sortParam = p_defaults[2];
		}
		setSort3(sortParam);
	}

	public String getSortOrder() {
		// Joins the non-blank sort levels in order with ', ': sort1 name, a blank sort2 and sort3
		// date give "name, date".
		Vector sorts = new Vector();
		if (!Util.isBlankOrNull(m_sort1)) {
			sorts.add(m_sort1);
		}
		if (!Util.isBlankOrNull(m_sort2)) {
			sorts.add(m_sort2);
		}
		if (!Util.isBlankOrNull(m_sort3)) {
			sorts.add(m_sort3);
		}
		return Util.join(", ", sorts);
	}

	public void setSort1(String p_filter) {
		m_sort1 = p_filter;
	}

	public String getSort1() {
		return m_sort1;
	}

	public void setSort2(String p_filter) {
		m_sort2 = p_filter;
	}

	public String getSort2() {
		return m_sort2;
	}

	public void setSort3(String p_filter) {
		m_sort3 = p_filter;
	}

	public String getSort3() {
		return m_sort3;
	}

	public void setSortOptions(String[][] p_options) {
		// Each level gets its own Vector built from the same rows.
		setSort1Options(p_options);
		setSort2Options(p_options);
		setSort3Options(p_options);
	}

	public void setSort1Options(String[][] p_options) {
		m_sort1Options = getLabelValueBeans(p_options);
	}

	public Vector getSort1Options() {
		return m_sort1Options;
	}

	public void setSort2Options(String[][] p_options) {
		m_sort2Options = getLabelValueBeans(p_options);
	}

	public Vector getSort2Options() {
		return m_sort2Options;
	}

	public void setSort3Options(String[][] p_options) {
		m_sort3Options = getLabelValueBeans(p_options);
	}

	public Vector getSort3Options() {
		return m_sort3Options;
	}

	/**
	 *  p_options need to be passed to from jsp in the format:
	 *  
	 *  new String[][]{ 
	 *  	{"value1", "label 1"},
	 *  	{"value2", "label 2"},
	 *  	{"value3", "label 3"}
	 *  };
	 */
	protected Vector getLabelValueBeans(String[][] p_options) {

		Vector options = new Vector();
		// Column 0 is the value and column 1 the label, while LabelValueBean takes the label
		// first; a row with fewer than two entries throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < p_options.length; i++) {
			options.add(new LabelValueBean(p_options[i][1],
					p_options[i][0]));
		}

		return options;
	}

	// page variables are name/object pairs kept with the search results;
	// restorePageVariables puts them back in the request as attributes.
	public void setPageVariable(String p_name, Object p_object) {
		m_pageVariables.put(p_name, p_object);
	}

	public Object getPageVariable(String p_name) {
		return m_pageVariables.get(p_name);
	}

	public void restorePageVariables(HttpServletRequest p_request) {
		// Copies every stored variable into a request attribute, replacing any attribute already
		// set under the same name.
		for (Enumeration e = m_pageVariables.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			p_request.setAttribute(name, m_pageVariables.get(name));
		}
	}

	public String getSortLinks() throws Exception {
		// Same link shape as the filter links, but each link changes sort1 to its own option and
		// keeps both filters.
		Iterator i = m_sort1Options.iterator();
		Vector links = new Vector();
		while (i.hasNext()) {
			LabelValueBean lvb = (LabelValueBean) i.next();
			if (Util.isBlankOrNull(lvb.getValue())) {
				continue;
			}

			String o = lvb.getValue();
			String label = lvb.getLabel();
			String htmlStyle = o.equals(getSort1()) ? " style=\"font-weight: bold;\""
					: "";

			StringBuffer href = new StringBuffer();
			href.append("<a href=\"" + m_searchPage + "?"
					+ getRequestValuesParams());

			if (!Util.isEmptyOrNull(m_filter1Options)) {
				href.append("&filter1=" + encodeParam(getFilter1()));
			}
			if (!Util.isEmptyOrNull(m_filter2Options)) {
				href.append("&filter2=" + encodeParam(getFilter2()));
			}
			if (!Util.isEmptyOrNull(m_sort1Options)) {
				href.append("&sort1=" + encodeParam(o));
			}

			href.append("\"" + htmlStyle + ">" + label + "</a>");

			links.add(href.toString());
		}
		return Util.join(" | ", links);
	}

    // for SEO friendly (aka search engine optimization) results bar:
    // the page number is part of the path, e.g. <results page>/1?search_id=60
    
    public String getSearchResultsBarSeoFriendly() throws Exception {		 
		 StringBuffer sb = new StringBuffer();
		 
		 //previous page
		 int currentPage = getCurrentPage();		
		 int previousPage = currentPage - 1;
		 
		 if (previousPage > 0) {
			 // The page number goes into the path as /n, followed by the request values and
			 // search_id; there is no current_page parameter.
			 String previousPageUrl = getSearchResultsPage() + "/" + previousPage + "?" + getRequestValuesParams() + "search_id=" + getSearchId();
			 sb.append("<li class=\"pager-previous\"><a href='" + previousPageUrl + "'>Previous</a></li>");			 
		 }
		 
		 //middle pages
		 int startPage = currentPage * 2 / m_maxSearchBarPages < 1 ? 1	: currentPage - m_maxSearchBarPages / 2;

		 int endPage = m_maxSearchBarPages + startPage - 1;

		 if (endPage > getTotalSearchResultPages()) {
			 endPage = getTotalSearchResultPages();
			 startPage = endPage - m_maxSearchBarPages + 1;
		 }

		 if (startPage < 1)
			 startPage = 1;		
		 
		 for (int i = startPage; i <= endPage; i++) {
			 String pageUrl = getSearchResultsPage() + "/" + i + "?" + getRequestValuesParams() + "search_id=" + getSearchId();
			 if (currentPage == i) {
				 sb.append("<li class=\"pager-currentpage\">" + i + "</li>");
			 } else {
				 sb.append("<li class=\"pager-page\"><a href='" + pageUrl + "'>" + i + "</a></li>");
			 }
		 }

		 //last page
		 if (endPage < getTotalSearchResultPages()) {
			 String lastPageUrl = getSearchResultsPage() + "/" + getTotalSearchResultPages() + "?" + getRequestValuesParams() + "search_id=" + getSearchId();
			 sb.append("<li class=\"pager-page\"><a href='" + lastPageUrl + "'>" + getTotalSearchResultPages() + "</a></li>");
		 }

		 //next page
		 int nextPage = currentPage + 1;
		 // Checking nextPage against the total is the same as the default bar's test of
		 // currentPage below the total.
		 if (nextPage <= getTotalSearchResultPages()) {			 
			 String nextPageUrl = getSearchResultsPage() + "/" + nextPage + "?" + getRequestValuesParams() + "search_id=" + getSearchId(); 
			 sb.append("<li class=\"pager-next\"><a href='" + nextPageUrl	+ "'>Next</a></li>");			
		 }

		 return sb.toString();
	}
    
    /**
     * Enables/disables SEO friendly search bar
     */
    public void useSeoFriendlySearchBar(boolean useSeoFriendlySearchBar) {		
		m_useSeoFriendlySearchBar = useSeoFriendlySearchBar;
	}
    
    public void useSeoFriendlySearchBarNoParams(boolean useSeoFriendlySearchBarNoParams) {
        m_useSeoFriendlySearchBarNoParams = useSeoFriendlySearchBarNoParams;
    }
    
    /**
     * You can override this if you need to
     */
    public String getSearchResultsBar() throws Exception {
    	// The no-params form is checked first, so it wins when both flags are true. Otherwise the
    	// default bar is drawn, passing false for the new-search flag when no new-search page is
    	// set.
    	if (m_useSeoFriendlySearchBarNoParams) {
            return getSearchResultsBarSeoFriendlyNoParams();
        }

        if (m_useSeoFriendlySearchBar) {
            return getSearchResultsBarSeoFriendly();
        }    	
        
    	if (m_newSearchPage == null) {
    		return displaySearchResultsBar(m_newSearchPage, m_searchResultsPage, null, false);    		
    	}    	    	
    	    	
        return displaySearchResultsBar(m_newSearchPage, m_searchResultsPage);        	
	}

    // for SEO friendly (aka search engine optimization) results bar
    // without request parameters, e.g. <results page>/1
     public String getSearchResultsBarSeoFriendlyNoParams() throws Exception {         
          StringBuffer sb = new StringBuffer();
         
          //previous page
          int currentPage = getCurrentPage();        
          int previousPage = currentPage - 1;
         
          if (previousPage > 0) {
              // Links here carry neither request values nor search_id; the path alone holds the
              // page number.
              String previousPageUrl = getSearchResultsPage() + "/" + previousPage;
              sb.append("<li class=\"pager-previous\"><a href='" + previousPageUrl + "'>Previous</a></li>");             
          }
         
          //middle pages
          int startPage = currentPage * 2 / m_maxSearchBarPages < 1 ? 1 : currentPage - m_maxSearchBarPages / 2;

          int endPage = m_maxSearchBarPages + startPage - 1;

          if (endPage > getTotalSearchResultPages()) {
              endPage = getTotalSearchResultPages();
              startPage = endPage - m_maxSearchBarPages + 1;
          }

          if (startPage < 1)
              startPage = 1;        
         
          for (int i = startPage; i <= endPage; i++) {
              String pageUrl = getSearchResultsPage() + "/" + i;
              if (currentPage == i) {
                  sb.append("<li class=\"pager-currentpage\">" + i + "</li>");
              } else {
                  sb.append("<li class=\"pager-page\"><a href='" + pageUrl + "'>" + i + "</a></li>");
              }
          }

          //last page
          if (endPage < getTotalSearchResultPages()) {
              String lastPageUrl = getSearchResultsPage() + "/" + getTotalSearchResultPages();
              sb.append("<li class=\"pager-page\"><a href='" + lastPageUrl + "'>" + getTotalSearchResultPages() + "</a></li>");
          }

          //next page
          int nextPage = currentPage + 1;
          if (nextPage <= getTotalSearchResultPages()) {             
              String nextPageUrl = getSearchResultsPage() + "/" + nextPage;
              sb.append("<li class=\"pager-next\"><a href='" + nextPageUrl    + "'>Next</a></li>");           
          }

          return sb.toString();
     }
}
