/*
 * Turns submitted search-form values into search criteria for an entity, reusing the edit-tag
 * machinery that builds and caches input objects. getInputObject stamps each input built by the
 * parent with this tag's search and join types. On submission, setFromRequest reads each cached
 * input back from the request, picks a criteria class from that input's search type, and collects
 * the criteria into a fresh SearchInfo kept in a field. getSearchInfo only has a value after
 * setFromRequest has run. newSearchResults bundles the found objects, the cached input objects and
 * a SearchInfo into a SearchResults stored in the session.
 */
package com.valdatra.customtag;

import com.valdatra.customtag.input.InputObject;
import com.valdatra.entity.Entity;
import com.valdatra.search.SearchCriteria;
import com.valdatra.search.SearchCriteriaDateFrom;
import com.valdatra.search.SearchCriteriaDateTo;
import com.valdatra.search.SearchCriteriaExact;
import com.valdatra.search.SearchCriteriaJoinTables;
import com.valdatra.search.SearchCriteriaKeywords;
import com.valdatra.search.SearchCriteriaLike;
import com.valdatra.search.SearchCriteriaMultipleAnd;
import com.valdatra.search.SearchCriteriaMultipleOr;
import com.valdatra.search.SearchInfo;
import com.valdatra.search.SearchResults;
import com.valdatra.util.Config;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.InputObjectCache;
import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.log4j.Logger;

/**
 *
 * This is a generic tag for anything that is searched for
 * The searchType and joinType attributes determine how the
 * search results are built
 *
 */
public abstract class EntitySearchTag extends EntityEditTag {
    private static Logger m_log = Config.getLogger(EntitySearchTag.class);
    /**
     * Valid search types
     */
    public final static String[] VALID_SEARCH_TYPES = new String[]{"exact", "like", "keywords", "dateFrom", "dateTo", "multipleOr", "multipleAnd"
    };
    /**
     * JoinType type
     */
    public final static String[] VALID_JOIN_TYPES = new String[]{"or", "and"};
    protected String m_SearchType;
    protected String m_JoinType;
    /**
     * Replaced by each call to setFromRequest and returned by getSearchInfo.
     */
    protected SearchInfo m_SearchInfo;

    public void setSearchType(String aSearchType) {
        m_SearchType = aSearchType;
    }

    public String getSearchType() {
        // Falls back to "and" when unset. Here this getter only feeds debug messages; the criteria
        // class is chosen from each input object's own search type.
        return (m_SearchType == null) ? "and" : m_SearchType;
    }

    public void setJoinType(String aJoinType) {
        m_JoinType = aJoinType;
    }

    public String getJoinType() {
        // Falls back to "and" when unset. The result is applied to every criteria built in
        // setFromRequest, including the multiple-value ones.
        return (m_JoinType == null) ? "and" : m_JoinType;
    }

    public InputObject getInputObject()
            throws JspException {
        InputObject inputObject = super.getInputObject();
        // The raw fields are passed, not the getters, so an unset attribute reaches the input
        // object as null. setFromRequest later reads that stored value back as the input's search
        // type.
        inputObject.setSearchType(m_SearchType);
        inputObject.setJoinType(m_JoinType);
        return inputObject;
    }

    /**
     * If the Object is multi valued always return true
     */
    public boolean isPropertyMultiValue() throws JspTagException {
        // Because this always returns true, any select built by the parent's getInputObject is
        // marked multiple. The parent's debug check also warns when the HTML lacks "multiple".
        return true;
    }

    /**
     * Build the search criteria from the values of the cached InputObjects in the request
     * If any of the InputObjects has errors then add them to the Vector and don't add search criteria for that property
     * The search criteria are collected in a new SearchInfo, available through getSearchInfo
     *
     * @param aEntity Object whose properties to set
     * @param aClassId If for example "ErrorPage" is passed to this function all the InputObjects starting with this string will be used.  This allows different forms to be submitted on the same page(mixed forms on the same page?)
     */
    public Vector setFromRequest(HttpServletRequest aServletRequest, JspMerge aJspMerge, String aClassId, Entity aEntity)
            throws Exception {
        // Selects the cached inputs whose names start with mergeId.classId. The parent names
        // inputs mergeId.id.property, so merge "m1" with class id "ErrorPage" picks up
        // "m1.ErrorPage.title".
        Collection inputobjects = getCachedInputObjects(aServletRequest, aJspMerge, aClassId);
        // Unlike the parent, an existing debugger is kept. A new one is created from the session
        // only when none is set and debugging is enabled.
        if (m_Debug == null) {
            if (JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE) {
                m_Debug = new JspDebug(aServletRequest.getSession());
            }
        }
        if (m_Debug != null) {
            m_Debug.log("Fetching cached input objects(" + aServletRequest.getRequestURI() + ", " + aJspMerge.getId() + "." + aClassId + "): " + inputobjects.size());
        }
        Iterator i = inputobjects.iterator();
        Vector errors = new Vector();
        // Starts from an empty SearchInfo on each call, so criteria from an earlier submission
        // never carry over.
        m_SearchInfo = new SearchInfo();
        while (i.hasNext()) {
            InputObject inputObject = (InputObject) i.next();
            // Always reads the plain servlet request; this method has no multipart branch.
            inputObject.setFromRequest(aServletRequest);
            if (m_Debug != null) {
                m_Debug.log("Search Input Object: " + inputObject.getPropertyName() + ", " + inputObject.getInputName() + ", " + inputObject.getFilter() + ", " + inputObject.getOriginalValue() + ", " + inputObject.getNewValue() + ", " + inputObject.getIsRequired());
            }
            // An input with errors contributes its errors and no criteria, and the loop moves on
            // to the next input.
            if (inputObject.hasErrors()) {
                errors.add(inputObject.getErrors());
                continue;
            }
            try {
                String input_search_type = inputObject.getSearchType();
                String property = inputObject.getPropertyName();
                // Decides whether the single-value block after the branches builds a criterion.
                // multipleOr leaves through continue; multipleAnd and blank single values clear
                // this flag.
                boolean creating_search_object = true;
                if (input_search_type.equals("multipleOr")) {
                    // multiple values
                    String[] values = aServletRequest.getParameterValues(inputObject.getInputName());
                    // A parameter missing from the request adds no criterion. Blank entries are
                    // dropped, so values {"", "red"} leave v = ["red"], and an all-blank list also
                    // adds nothing.
                    if (values == null) {
                        continue;
                    }
                    Vector v = new Vector(); // only non blank values
                    for (int j = 0; j < values.length; j++) {
                        if (!Util.isBlankOrNull(values[j])) {
                            v.add(values[j]);
                        }
                    }
                    if (v.size() == 0) { // nothin in there
                        continue;
                    }
                    SearchCriteriaMultipleOr search = new SearchCriteriaMultipleOr();
                    search.setJoinType(getJoinType());
                    search.setValues(v);
                    // For a foreign vector, a join criterion linking the foreign table to the
                    // entity table on the foreign key is added first. The values are then matched
                    // against the link key column of the foreign table.
                    if (aEntity.isPropertyForeignVector(property)) {  // if its a foreign vector of things then we need to join the foreign table to our table
                        SearchCriteriaJoinTables sjt = new SearchCriteriaJoinTables();
                        String ftablename = aEntity.getForeignTableName(property);
                        String fkey = aEntity.getForeignKeyName(property);
                        String lkey = aEntity.getLinkKeyName(property);
                        sjt.setTable(ftablename);
                        sjt.setTable1(ftablename, fkey);
                        sjt.setTable2(aEntity.getDbTableName(), fkey);
                        m_SearchInfo.addSearchCriteria(sjt);
                        search.setTable(ftablename);
                        search.setField(lkey);
                    } else {
                        search.setTable(aEntity.getDbTableName());
                        search.setField(aEntity.convertPropertyToFieldName(property));
                        m_log.debug("inputObject.isPropertyMultiValue(): " + aEntity + ", " + aEntity.isPropertyMultiValue(property));
                        // Plain multi-valued columns are flagged so the criteria can treat the
                        // stored field as holding several values.
                        if (aEntity.isPropertyMultiValue(property)) {
                            search.setIsPropertyMultiValue(true);
                        }
                    }
                    if (m_Debug != null) {
                        m_Debug.log("Added Search criteria: " + inputObject.getPropertyName() + ", " + inputObject.getInputName()
                                + ", " + getSearchType() + ", (" + Util.join(", ", v) + ")");
                    }
                    m_SearchInfo.addSearchCriteria(search);
                    continue;
                } else if (input_search_type.equals("multipleAnd")) {
                    // Cleared up front, so multipleAnd never falls through to the single-value
                    // block. Otherwise it builds criteria the same way as multipleOr, and a
                    // missing parameter adds nothing.
                    creating_search_object = false;
                    String[] values = aServletRequest.getParameterValues(inputObject.getInputName());
                    Vector v = new Vector(); // only non blank values
                    if (values != null) {
                        for (int j = 0; j < values.length; j++) {
                            if (!Util.isBlankOrNull(values[j])) {
                                v.add(values[j]);
                            }
                        }
                        if (v.size() == 0) { // nothin in there
                            continue;
                        }
                        SearchCriteriaMultipleAnd search = new SearchCriteriaMultipleAnd();
                        search.setJoinType(getJoinType());
                        search.setValues(v);
                        if (aEntity.isPropertyForeignVector(property)) { // if its a foreign vector of things then we need to join the foreign table to our table
                            SearchCriteriaJoinTables sjt = new SearchCriteriaJoinTables();
                            String ftablename = aEntity.getForeignTableName(property);
                            String fkey = aEntity.getForeignKeyName(property);
                            String lkey = aEntity.getLinkKeyName(property);
                            sjt.setTable(ftablename);
                            sjt.setTable1(ftablename, fkey);
                            sjt.setTable2(aEntity.getDbTableName(), fkey);
                            m_SearchInfo.addSearchCriteria(sjt);
                            search.setTable(ftablename);
                            search.setField(lkey);
                        } else {
                            search.setTable(aEntity.getDbTableName());
                            search.setField(aEntity.convertPropertyToFieldName(property));
                            m_log.debug("Is Property Multivalue: " + property + ", " + aEntity.isPropertyMultiValue(property));
                            if (aEntity.isPropertyMultiValue(property)) {
                                search.setIsPropertyMultiValue(true);
                            }
                        }
                        if (m_Debug != null) {
                            m_Debug.log("Added Search criteria: " + inputObject.getPropertyName() + ", " + inputObject.getInputName()
                                    + ", " + getSearchType() + ", (" + Util.join(", ", v) + ")");
                        }
                        m_SearchInfo.addSearchCriteria(search);
                    }
                } else if (Util.isBlankOrNull(aServletRequest.getParameter(inputObject.getInputName()))) { // blank
                    creating_search_object = false;
                }
                if (creating_search_object) {
                    // The subclass's setPropertyValue turns the input into the value to match; its
                    // return becomes the criterion's value.
                    Object object = setPropertyValue(aEntity, inputObject);
                    SearchCriteria search;
                    if (input_search_type.equals("exact")) {
                        search = new SearchCriteriaExact();
                    } else if (input_search_type.equals("like")) {
                        search = new SearchCriteriaLike();
                    } else if (input_search_type.equals("keywords")) {
                        search = new SearchCriteriaKeywords();
                    } else if (input_search_type.equals("dateFrom")) {
                        search = new SearchCriteriaDateFrom();
                    } else if (input_search_type.equals("dateTo")) {
                        search = new SearchCriteriaDateTo();
                    } else {
                        // An unknown search type is caught below and recorded as an invalid-input
                        // error for this field only. The remaining inputs are still processed.
                        throw new JspTagException("Invalid search type: " + input_search_type);
                    }
                    search.setJoinType(getJoinType());
                    search.setValue(object);
                    search.setTable(aEntity.getDbTableName());
                    // Single-value criteria always target the entity's own table; foreign joins
                    // are built only by the multiple-value branches.
                    search.setField(aEntity.convertPropertyToFieldName(inputObject.getPropertyName()));
                    if (m_Debug != null) {
                        m_Debug.log("Added Search criteria: " + inputObject.getPropertyName() + ", " + inputObject.getInputName()
                                + ", " + getSearchType() + ", " + object + ", " + object.getClass());
                    }
                    m_SearchInfo.addSearchCriteria(search);
                }
            } catch (Exception e) {
                // Any failure while building a criterion stores the input's invalid-value message
                // both on the input object and in the returned vector.
                if (m_Debug != null) {
                    m_Debug.log("  error: " + e.getMessage(), e);
                }
                inputObject.addError(inputObject.getErrorMessageInvalid());
                errors.add(inputObject.getErrorMessageInvalid());
            }
        }
        return errors;
    }

    /**
     * Get the search info created from the last call to setFromRequest
     */
    public SearchInfo getSearchInfo() {
        // Returns null until setFromRequest has been called on this tag.
        return m_SearchInfo;
    }

    /**
     * Add the search results to the session and return them
     *
     */
    public SearchResults newSearchResults(HttpServletRequest aServletRequest, Vector aObjects, SearchInfo aSearchInfo) {
        InputObjectCache ioc = InputObjectCache.getInstance(aServletRequest);
        SearchResults searchresults = new SearchResults();
        // Takes every input object in the request's cache, not only those matched by a class id.
        // This lets the results carry the whole form state.
        searchresults.setInputObjects(ioc.getInputObjects());
        searchresults.setObjects(aObjects);
        searchresults.setSearchInfo(aSearchInfo);
        // Stored in the session so later requests can reach the results, as well as being returned
        // to the caller.
        searchresults.addInstanceToSession(aServletRequest.getSession());
        return searchresults;
    }
}
