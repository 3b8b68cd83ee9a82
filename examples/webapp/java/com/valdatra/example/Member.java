/*
 * Plain bean holding a member's fields, used as the DynaObjectForm's value object on the form page
 * and as request attributes on the tags page. Every IDynaObject hook answers with its "no custom"
 * constant or does nothing. The form's own parsing, required checks and exception messages
 * therefore stay in place, and any field validator still runs after `validateObjectValue`. Select
 * options come from `ExampleAction.options`.
 */
package com.valdatra.example;

import com.valdatra.struts.form.IDynaObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * The bean that the example's Struts form (a DynaSearchForm) wraps; it keeps the form's own
 * parsing and checks, and supplies the select options.
 */
public class Member implements IDynaObject, Serializable {

    private String m_name, m_about, m_secret, m_color, m_size;
    /**
     * Boolean and Integer rather than boolean and int, so an unset field stays null instead of
     * false or 0.
     */
    private Boolean m_subscribed;
    private Integer m_age;
    private Date m_joined;

    public String getName() { return m_name; }
    public void setName(String name) { m_name = name; }
    public String getAbout() { return m_about; }
    public void setAbout(String about) { m_about = about; }
    public String getSecret() { return m_secret; }
    public void setSecret(String secret) { m_secret = secret; }
    public String getColor() { return m_color; }
    public void setColor(String color) { m_color = color; }
    public String getSize() { return m_size; }
    public void setSize(String size) { m_size = size; }
    public Boolean getSubscribed() { return m_subscribed; }
    public void setSubscribed(Boolean subscribed) { m_subscribed = subscribed; }
    public Integer getAge() { return m_age; }
    public void setAge(Integer age) { m_age = age; }
    public Date getJoined() { return m_joined; }
    public void setJoined(Date joined) { m_joined = joined; }

    public Object parseObjectValue(Class propertyType, String decodedKey, Object value) {
        // The constant tells the form to parse the value itself.
        return S_NO_CUSTOM_PARSE_OBJECT_VALUE;
    }

    public String handleParseObjectValueException(Class propertyType, String decodedKey, Object value, Exception ex) {
        return S_NO_CUSTOM_PARSE_EXCEPTION;
    }

    /**
     * Accepts every value; a field's own validator still runs after it.
     */
    public void validateObjectValue(Class propertyType, String decodedKey, Object value) {
    }

    public String handleValidateObjectValueException(Class propertyType, String decodedKey, Object value, Exception ex) {
        return S_NO_CUSTOM_VALIDATE_EXCEPTION;
    }

    public String checkIsRequired(Class propertyType, String decodedKey, Object value) {
        // The required check is left to the form.
        return S_NO_CUSTOM_CHECK_IS_REQUIRED;
    }

    public Vector getSelectOptionValues(String optionsList) {
        // Offers the same lists as the tags, so only "categories" and "colors" give options.
        return ExampleAction.options(optionsList);
    }
}
