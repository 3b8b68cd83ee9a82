package com.valdatra.struts.form;

/**
 * A DynaObjectForm for search pages: each field also keeps its search type.
 */
public class DynaSearchForm extends DynaObjectForm {

    public static final String S_FIELD_SEARCH_TYPE = "searchType";

    public void setSearchType(String fullPropertyName, String searchType) {
        setFieldSetting(fullPropertyName, S_FIELD_SEARCH_TYPE, searchType);
    }
}
