/*
 * Binds a Struts form to an arbitrary value object and reads and writes that object's nested
 * properties through keys of the form name(key). get reads a property with PropertyUtils and
 * applies any date format or select-option mapping registered for that field. set runs the reverse
 * path: parse the submitted value to the property's type, validate it, write it, then check the
 * required flag. Failures are added to the form's ActionErrors rather than thrown, and the raw
 * input is kept so the next get redisplays it. When the value object implements IDynaObject, its
 * hooks are consulted first at each stage.
 */
package com.valdatra.struts.form;

import com.valdatra.struts.taglib.ZFormTag;
import com.valdatra.util.Util;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Per-field settings, unique-id aliases and remembered input all belong to the current value
 * object, so setVo must come before any settings or reads.
 */
public class DynaObjectForm extends DynaActionForm implements DynaBean {

    public static final String S_FIELD_DATE_FORMAT = "dateFormat";

    public static final String S_FIELD_SELECT_OPTIONS = "selectOptions";

    public static final String S_FIELD_TRANSLATE_SELECT_OPTIONS = "translateSelectOptions";

    public static final String S_FIELD_IS_REQUIRED = "is_required";

    public static final String S_FIELD_VALIDATE = "validation";

    private static Logger m_log = Logger.getLogger(DynaObjectForm.class);

    /** map of validators that have been loaded */
    public static Hashtable m_validators = new Hashtable();

    /**
     * Target of every get and set; both throw NullPropertyException when it is null.
     */
    protected Object m_vo;
    protected ActionErrors m_errors;
    /**
     * Raw submitted values keyed "name.key", stored by set only when that call added errors; get
     * returns such an entry once and removes it, so a rejected entry is shown back to the user
     * instead of the object's stored value.
     */
    protected HashMap m_dataAsEntered = new HashMap();
    /**
     * Last value set successfully wrote to the value object, in its parsed form.
     */
    protected Object m_currentParsedValue;
    /**
     * Null means not yet checked; getDynaObject fills it in, and setVo resets it because the
     * answer depends on the object's class.
     */
    protected Boolean m_isVoDynaObject = null;

    /** map of unique id's  to the key property of a dyna bean */
    protected Hashtable m_uniqueIdMap = new Hashtable();

    /**
     * Maps a full property name such as "value(amount)" to a Hashtable of setting name to value
     * (date format, select options, required flag, validation).
     */
    protected Hashtable m_fieldSettings = new Hashtable();

    public Object getVo() {
        return m_vo;
    }

    public void setVo(Object vo) {
        m_vo = vo;
        // A new object invalidates the cached type check, remembered input and field settings, so
        // callers must register field settings again after this.
        m_isVoDynaObject = null;
        m_dataAsEntered.clear();
        m_fieldSettings.clear();
    }

    /**
     * Performs the instanceof test once per value object and reuses the cached answer; returns
     * null when the object does not implement IDynaObject, which every hook caller treats as "use
     * default behaviour".
     */
    protected IDynaObject getDynaObject() {
        if (m_isVoDynaObject == null) {
            if (getVo() instanceof IDynaObject) {
                m_isVoDynaObject = Boolean.TRUE;
            } else {
                m_isVoDynaObject = Boolean.FALSE;
            }
        }
        if (m_isVoDynaObject.equals(Boolean.FALSE)) {
            return null;
        }
        return (IDynaObject)getVo();
    }

    public ActionErrors getActionErrors() {
        return m_errors;
    }

    public void setActionErrors(ActionErrors errors) {
        m_errors = errors;
    }

    /**
     * Replaces the text between the first "(" and the last ")" with a uid and records uid to inner
     * text, e.g. registerUid("order", "value(items[0].name)") records "UID_order_items[0].name"
     * and returns "value(UID_order_items[0].name)"; a key with no ")" makes substring throw.
     */
    public String registerUid(String objectName, String key) {
        int start = 1 + key.indexOf("(");
        int end = key.lastIndexOf(")");
        String front = key.substring(0, start);
        String back = key.substring(end);
        key = key.substring(start, end);
        String uid = getUid(objectName, key);
        setUniqueId(uid, key);
        m_log.debug("register uid: " + key + " => " + uid);
        return front + uid + back;
    }

    /**
     * Combines the object name and the inner key, so the same key under two object names yields
     * two distinct uids.
     */
    public static String getUid(String objectName, String key) {
        return new StringBuffer().append("UID_" + objectName + "_").append(key).toString();
    }

    public void setUniqueId(String uid, String key) {
        m_uniqueIdMap.put(uid, key);
    }

    /**
     * Creates and stores an empty table on first access, so the getters below return null for
     * unset settings instead of failing.
     */
    protected Hashtable getFieldSettings(String fullPropertyName) {
        Hashtable h = (Hashtable)m_fieldSettings.get(fullPropertyName);
        if (h == null) {
            h = new Hashtable();
            m_fieldSettings.put(fullPropertyName, h);
        }
        return h;
    }

    public void setFieldSetting(String fullPropertyName, String name, Object value) {
        getFieldSettings(fullPropertyName).put(name, value);
    }

    public Object getFieldSetting(String fullPropertyName, String name) {
        return getFieldSettings(fullPropertyName).get(name);
    }

    public String getDateFormat(String fullPropertyName) {
        return (String)getFieldSetting(fullPropertyName, S_FIELD_DATE_FORMAT);
    }

    public void setDateFormat(String fullPropertyName, String dateFormat) {
        setFieldSetting(fullPropertyName, S_FIELD_DATE_FORMAT, dateFormat);
    }

    public Vector getSelectOptions(String fullPropertyName) {
        return (Vector)getFieldSetting(fullPropertyName, S_FIELD_SELECT_OPTIONS);
    }

    public void setSelectOptions(String fullPropertyName, Vector selectOptions) {
        setFieldSetting(fullPropertyName, S_FIELD_SELECT_OPTIONS, selectOptions);
    }

    public Boolean getTranslateSelectOptions(String fullPropertyName) {
        return (Boolean)getFieldSetting(fullPropertyName, S_FIELD_TRANSLATE_SELECT_OPTIONS);
    }

    public void setTranslateSelectOptions(String fullPropertyName, Boolean translateSelectOptions) {
        setFieldSetting(fullPropertyName, S_FIELD_TRANSLATE_SELECT_OPTIONS, translateSelectOptions);
    }

    public Boolean getIsRequired(String fullPropertyName) {
        return (Boolean)getFieldSetting(fullPropertyName, S_FIELD_IS_REQUIRED);
    }

    public void setIsRequired(String fullPropertyName, Boolean isRequired) {
        setFieldSetting(fullPropertyName, S_FIELD_IS_REQUIRED, isRequired);
    }

    public String getValidate(String fullPropertyName) {
        return (String)getFieldSetting(fullPropertyName, S_FIELD_VALIDATE);
    }

    public void setValidate(String fullPropertyName, String validate) {
        setFieldSetting(fullPropertyName, S_FIELD_VALIDATE, validate);
    }

    /**
     * Builds the key that field settings are stored under, e.g. ("value", "amount") gives
     * "value(amount)", matching what get and set look up.
     */
    public String getFullPropertyName(String name, String key) {
        return name + "(" + key + ")";
    }

    /**
     * The first argument is used as the message resource key and the second as its replacement
     * value; every error is filed under GLOBAL_ERROR.
     */
    public void addError(String property, String msg) {
        m_errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(property, msg));
    }

    /**
     * Reset the form - clears all errors.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // The error list must exist before the checkbox pass because set counts and adds to it;
        // without this, set would fail on a null list.
        m_errors = new ActionErrors();
        setFalseCheckboxes(request);
        resetRadioButtons(request);
        super.reset(mapping, request);
    }

    /**
     * Browsers do not submit unchecked checkboxes, so the form lists its checkbox fields in a
     * ";"-separated request parameter, and each listed field missing from the request is set to
     * "".
     */
    private void setFalseCheckboxes(HttpServletRequest request) {
        String s = request.getParameter(ZFormTag.FORM_CHECKBOXES);
        m_log.debug("Checkboxes (" + ZFormTag.FORM_CHECKBOXES + "): " + s);
        if (s == null) {
            return;
        }
        List l = Util.split(";", s);
        Iterator it = l.iterator();
        while (it.hasNext()) {
            String s2 = (String)it.next();
            if (Util.isBlankOrNull(s2)) {
                continue;
            }
            // Entries without "(" cannot be split into name and key and are skipped.
            if (s2.indexOf("(") < 0) {
                continue;
            }
            if (request.getParameter(s2) == null) {
                try {
                    // For "flag(active)" this yields name "flag" and key "active"; a failed set is
                    // logged and the next entry is still processed.
                    String name = s2.substring(0, s2.indexOf("("));
                    String key = s2.substring(name.length() + 1, s2.length()
                                                                 - 1);
                    m_log.debug("Setting checkbox to \"\": " + name + ", "
                                + key);
                    set(name, key, "");
                } catch (Exception e) {
                    m_log.debug("Unable to set checkbox", e);
                }
            }
        }
    }

    private void resetRadioButtons(HttpServletRequest request) {
        String s = request.getParameter(ZFormTag.FORM_RADIOBUTTONS);
        m_log.debug("Radiobuttons (" + ZFormTag.FORM_RADIOBUTTONS + "): " + s);
        if (s == null) {
            return;
        }
        List l = Util.split(";", s);
        Iterator it = l.iterator();
        while (it.hasNext()) {
            String s2 = (String)it.next();
            if (Util.isBlankOrNull(s2)) {
                continue;
            }
            request.getParameter(s2);
        }
    }

    /**
     * Resolves a registered uid back to its key, then rewrites braces to brackets and "-" to "."
     * so, for example, "items{0}-name" becomes the PropertyUtils path "items[0].name".
     */
    public String decodePropertyName(String key) {
        String result;
        if (m_uniqueIdMap.containsKey(key)) {
            result = (String)m_uniqueIdMap.get(key);
        } else {
            result = key;
        }
        result = Util.replace(result, "{", "[");
        result = Util.replace(result, "}", "]");
        result = Util.replace(result, "-", ".");
        return result;
    }

    public Object get(String name, String key) {
        // A value remembered after a failed set takes priority and is consumed here, so only the
        // first read after the failure shows it.
        if (m_dataAsEntered.get(name + "." + key) != null) {
            String value = (String)m_dataAsEntered.get(name + "." + key);
            m_log.debug("Using data as entered: " + name + "." + key + ", "
                       + value);
            m_dataAsEntered.remove(name + "." + key);
            return value;
        }
        String decodedKey = decodePropertyName(key);
        m_log.debug("Called get with name " + name + " key " + key
                    + " decoded " + decodedKey);
        Object vo = getVo();
        // Checked before the try block, so this exception is not wrapped in a RuntimeException.
        if (vo == null) {
            String msg = "Unable to get " + name + "(" + key
                         + "): object is null";
            addError("zl.errors.dynaobjectform", msg);
            m_log.error(msg);
            throw new NullPropertyException(msg);
        }
        try {
            Object o = PropertyUtils.getProperty(vo, decodedKey);
            String fullPropertyName = getFullPropertyName(name, key);
            // When a date format is registered the property value is cast to Date; a non-Date
            // value fails the cast and ends in the catch below.
            String s = getDateFormat(fullPropertyName);
            if (s != null && o != null) {
                m_log.debug("Formatting date: " + fullPropertyName + ", "
                            + s);
                SimpleDateFormat sdf = new SimpleDateFormat(s);
                o = sdf.format((Date)o);
            }
            // Select options are String[] pairs of stored value and display text; the stored value
            // is replaced by the text of the first pair whose stored value matches.
            if (Boolean.TRUE.equals(getTranslateSelectOptions(fullPropertyName))) {
                Vector v = getSelectOptions(fullPropertyName);
                if (v != null) {
                    m_log.debug("Mapping select options: "
                                + fullPropertyName + ", " + o);
                    Iterator it = v.iterator();
                    while (it.hasNext()) {
                        String[] s2 = (String[])it.next();
                        // Comparing with "" + o lets non-string values match their text form, e.g.
                        // Integer 3 matches "3".
                        if (s2[0].equals("" + o)) {
                            o = s2[1];
                            break;
                        }
                    }
                }
            }
            m_log.debug("Get with name " + name + " key " + key
                        + " decoded " + decodedKey + " returned " + o);
            return o;
        } catch (Throwable ex) {
            // Any failure, including from PropertyUtils, is both recorded as a form error and
            // rethrown as a RuntimeException carrying the cause.
            String msg = "Unable to get " + name + "(" + key + ")"
                         + ex;
            addError("zl.errors.dynaobjectform", msg);
            m_log.error("Error in get - " + name + "(" + key
                        + "):" + ex, ex);
            throw new RuntimeException(msg, ex);
        }
    }

    /**
     * Writes one submitted value through parse, validate, write and required check. Validation
     * receives the raw value, not the parsed one. Parse and validation failures only add form
     * errors; a missing property descriptor adds an error and returns; anything else is recorded
     * and rethrown.
     */
    public void set(String name, String key, Object value) {
        Object o = value;
        String fullPropertyName = getFullPropertyName(name, key);
        String decodedKey = decodePropertyName(key);
        Object vo = getVo();
        if (vo == null) {
            String msg = "Unable to set " + name + "(" + key + ") value ("
                         + value + "): object is null";
            addError("zl.errors.dynaobjectform", msg);
            m_log.error(msg);
            throw new NullPropertyException(msg);
        }
        try {
            PropertyDescriptor pd = PropertyUtils.getPropertyDescriptor(vo, decodedKey);
            // Returning here skips the remembered-input step, so the raw value is not kept for an
            // unknown property.
            if (pd == null) {
                String msg = "Unable to get PropertyDescriptor for property " + decodedKey;
                addError("zl.errors.dynaobjectform", msg);
                m_log.debug(msg);
                return;
            }
            Class cls = pd.getPropertyType();

            m_log.debug("Called set on object of type (" + cls + "): "
                        + vo.getClass() + ", " + name + " key " + key
                        + " decoded " + decodedKey + " value "
                        + (value == null ? null : value.getClass())
                        + "(" + value + ")");
            boolean ok = true;
            // Error count before this call; comparing it afterwards tells whether this call added
            // any errors, including the required-field error.
            int numErrors = m_errors.size();
            try {
                o = parseObjectValue(fullPropertyName, cls, decodedKey,
                                     value);
            } catch (Exception ex) {
                handleParseObjectValueException(fullPropertyName, cls,
                        decodedKey, value, ex);
                ok = false;
            }
            // validation runs even when parsing failed
            try {
                validateObjectValue(fullPropertyName, cls, decodedKey,
                                    value);
            } catch (Exception ex) {
                handleValidateObjectValueException(fullPropertyName, cls,
                        decodedKey, value, ex);
                ok = false;
            }
            if (ok) {
                m_currentParsedValue = o;
                // For an upload, the property receives the file name and the property named
                // decodedKey + "FileData" receives the input stream; an upload with a blank file
                // name leaves both untouched.
                if (o instanceof FormFile) {
                    FormFile ff = (FormFile)o;
                    if (!Util.isBlankOrNull(ff.getFileName())) {
                        m_log.debug("Saving file: " + decodedKey + ", "
                                    + ff.getFileName());
                        PropertyUtils.setProperty(vo, decodedKey,
                                                  ff.getFileName());
                        PropertyUtils.setProperty(vo, decodedKey
                                + "FileData", ff.getInputStream());
                    }
                } else {
                    PropertyUtils.setProperty(vo, decodedKey, o);
                }
                // Runs only when parsing and validation succeeded, so one bad field does not also
                // report a missing-value error.
                checkIsRequired(fullPropertyName, cls, decodedKey, value);
            }
            // Null input is stored as "" because get treats a null entry as absent and would fall
            // back to the object's value.
            if (numErrors < m_errors.size()) {
                if (value == null) {
                    value = "";
                }
                m_dataAsEntered.put(name + "." + key, value);
            } else {
                m_dataAsEntered.remove(name + "." + key);
            }
        } catch (Throwable ex) {
            String msg = "Unable to set " + name + "(" + key + ") value ("
                         + value + "): ";
            if (o != null) {
                msg += o + ", " + o.getClass();
            }
            addError("zl.errors.dynaobjectform", msg + ex);
            m_log.error(msg, ex);
            throw new RuntimeException(msg, ex);
        }
    }

    /**
     * Order: IDynaObject hook, reverse select-option lookup, then conversion by property type.
     * String and Date are handled before the blank check, so a blank string stays "" for String
     * properties but becomes null for Date and the other types.
     */
    protected Object parseObjectValue(String fullPropertyName,
                                      Class propertyType, String decodedKey,
                                      Object value) throws Exception {
        m_log.debug("parseObjectValue - " + decodedKey + " -> " + propertyType);
        IDynaObject dynaObject = this.getDynaObject();
        if (dynaObject != null) {
            Object o =
                    dynaObject.parseObjectValue(propertyType, decodedKey, value);
            // The hook returns the S_NO_CUSTOM_PARSE_OBJECT_VALUE marker to ask for default
            // parsing; any other result is used as is.
            if (!o.equals(IDynaObject.S_NO_CUSTOM_PARSE_OBJECT_VALUE)) {
                return o;
            }
        }
        // Maps the submitted display text back to its stored value, e.g. text "Red" in pair
        // {"R","Red"} becomes "R"; text with no matching pair raises an exception and becomes a
        // parse error.
        if (Boolean.TRUE.equals(getTranslateSelectOptions(fullPropertyName))) {
            Vector v = getSelectOptions(fullPropertyName);
            if (v != null) {
                m_log.debug("Reverse lookup of select options: "
                            + fullPropertyName + ", " + value);
                Iterator it = v.iterator();
                boolean found = false;
                while (it.hasNext()) {
                    String[] s2 = (String[])it.next();
                    if (s2[1].equals("" + value)) {
                        value = s2[0];
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new Exception("Can't find option value: " + value);
                }
            }
        }
        if (propertyType.equals(String.class)) {
            return value;
        }
        // A Date property with no registered format, or with blank input, is set to null.
        if (propertyType.equals(Date.class)) {
            String dateFormat = getDateFormat(fullPropertyName);
            if (dateFormat != null && !Util.isBlankOrNull(value)) {
                m_log.debug("Formatting date: " + fullPropertyName + ", "
                            + dateFormat);
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                // Strict parsing rejects out-of-range fields, such as a month of 13, instead of
                // rolling them into a later date.
                sdf.setLenient(false);
                return sdf.parse(value + "");
            } else {
                return null;
            }
        }
        if (value == null || value.toString().trim().length() == 0) {
            return null;
        }
        // Each converter signals bad input by returning null, which is turned into an exception;
        // the value is cast to String, so non-string input fails here with a ClassCastException.
        if (propertyType.equals(Boolean.class)) {
            value = Util.getBooleanFromString((String)value);
            if (value == null) {
                throw new Exception("Invalid boolean");
            }
        }
        if (propertyType.equals(Integer.class)) {
            value = Util.toInteger((String)value, null);
            if (value == null) {
                throw new Exception("Invalid number");
            }
        }
        if (propertyType.equals(Long.class)) {
            value = Util.toLong((String)value, null);
            if (value == null) {
                throw new Exception("Invalid number");
            }
        }
        if (propertyType.equals(Double.class)) {
            value = Util.toDouble((String)value, null);
            if (value == null) {
                throw new Exception("Invalid number");
            }
        }
        if (propertyType.equals(Float.class)) {
            value = Util.toFloat((String)value, null);
            if (value == null) {
                throw new Exception("Invalid number");
            }
        }
        if (propertyType.equals(BigDecimal.class)) {
            value = Util.toBigDecimal((String)value, null);
            if (value == null) {
                throw new Exception("Invalid number");
            }
        }
        // Multi-value input is joined with "~", so "a~b~c" becomes a Vector of "a", "b" and "c".
        if (propertyType.equals(Vector.class)) {
            m_log.debug("Setting multiple value (" + decodedKey + "): "
                        + value);
            if (Util.isBlankOrNull(value)) {
                return new Vector();
            }
            List s2 = Util.split("~", (String)value);
            Iterator it = s2.iterator();
            Vector v = new Vector();
            while (it.hasNext()) {
                v.add(it.next());
            }
            return v;
        }
        // Types not listed above are passed through unconverted for PropertyUtils to handle.
        m_log.debug("parseObjectValue: unknown type: " + propertyType);
        return value;
    }

    /**
     * Turns a parse failure into one form error: the IDynaObject hook's message if it gives one
     * other than S_NO_CUSTOM_PARSE_EXCEPTION, otherwise a message chosen by exception type.
     */
    protected void handleParseObjectValueException(String fullPropertyName,
                                                   Class propertyType,
                                                   String decodedKey,
                                                   Object value, Exception ex) {
        IDynaObject dynaObject = this.getDynaObject();
        if (dynaObject != null) {
            String s =
                    dynaObject.handleParseObjectValueException(propertyType,
                            decodedKey, value, ex);
            if (!s.equals(IDynaObject.S_NO_CUSTOM_PARSE_EXCEPTION)) {
                addError("zl.errors.dynaobjectform", s);
                return;
            }
        }
        String msg;
        // Failures from the converters above arrive as a plain Exception such as "Invalid number"
        // and take the last branch, giving "Invalid entry for <label>: Invalid number".
        if (ex instanceof NumberFormatException) {
            msg =
                    "Invalid entry for " + getFriendlyName(decodedKey)
                            + ", value must be a number.";
        } else if (propertyType.equals(Date.class)
                && ex instanceof ParseException) {
            msg =
                    "Invalid entry for " + getFriendlyName(decodedKey)
                            + ", value must be a date";
        } else {
            msg =
                    "Invalid entry for " + getFriendlyName(decodedKey) + ": "
                            + ex.getMessage();
        }
        addError("zl.errors.dynaobjectform", msg);
    }

    /**
     * Looks up the field's validation setting and runs the named Validate class on the raw value;
     * a field with no setting is not validated.
     */
    protected void validateObjectValue(String fullPropertyName,
                                       Class propertyType, String decodedKey,
                                       Object value) throws Exception {
        String v = getValidate(fullPropertyName);
        if (getValidate(fullPropertyName) == null) {
            return;
        }
        m_log.debug("Validating: " + decodedKey + ", " + v);
        String arg = null;
        // A setting "Range(1,10)" gives class name "Range" and argument "1,10"; the name must come
        // before the "(" for the argument to be split off.
        if (v.indexOf("(") > 0) {
            int pos = v.indexOf("(");
            arg = v.substring(pos + 1, v.indexOf(")"));
            v = v.substring(0, pos);
        }
        // A name without a package is taken from this package with the "Validate" prefix, so
        // "Range" loads com.valdatra.struts.form.ValidateRange.
        if (v.indexOf(".") < 0) {
            v = "com.valdatra.struts.form.Validate" + v;
        }
        Validate validator = null;
        IDynaObject dynaObject = this.getDynaObject();
        if (dynaObject != null) {
            dynaObject.validateObjectValue(propertyType, decodedKey, value);
        }
        // Validators are cached by class name in the static table, so one instance serves every
        // form in the class loader and must not hold per-request state.
        validator = (Validate)m_validators.get(v);
        if (validator == null) {
            try {
                // Prefers the thread's context class loader and falls back to the loader that
                // loaded this class when there is none.
                ClassLoader cl =
                        Thread.currentThread().getContextClassLoader();
                if (cl == null) {
                    cl = getClass().getClassLoader();
                }
                validator = (Validate)cl.loadClass(v).newInstance();
            } catch (Exception ex) {
                throw new Exception("No validator found: " + v + ", " + ex);
            }
            if (validator == null) {
                return;
            }
            m_validators.put(v, validator);
        }
        // A ValidateException passes through unchanged so its message reaches
        // handleValidateObjectValueException; other exceptions are wrapped with the validator's
        // class name.
        try {
            validator.validate(getVo(), decodedKey, value, arg);
        } catch (ValidateException ve) {
            throw ve;
        } catch (Exception ex) {
            throw new Exception("No validator found: " + v + ", " + ex);
        }
    }

    /**
     * The IDynaObject hook's message wins unless it returns S_NO_CUSTOM_VALIDATE_EXCEPTION;
     * otherwise the exception's message is shown after the field label.
     */
    protected void handleValidateObjectValueException(String fullPropertyName,
                                                      Class propertyType,
                                                      String decodedKey,
                                                      Object value,
                                                      Exception ex) {
        IDynaObject dynaObject = this.getDynaObject();
        if (dynaObject != null) {
            String s =
                    dynaObject.handleValidateObjectValueException(propertyType,
                            decodedKey, value, ex);
            if (!s.equals(IDynaObject.S_NO_CUSTOM_VALIDATE_EXCEPTION)) {
                addError("zl.errors.dynaobjectform", s);
                return;
            }
        }
        String msg =
                "Invalid entry for " + getFriendlyName(decodedKey) + ": "
                        + ex.getMessage();
        addError("zl.errors.dynaobjectform", msg);
    }

    /**
     * Adds a "required" error only when the value is blank and the field's required setting is
     * TRUE; an unset setting counts as not required.
     */
    protected void checkIsRequired(String fullPropertyName, Class propertyType,
                                   String decodedKey, Object value) {
        IDynaObject dynaObject = this.getDynaObject();
        if (dynaObject != null) {
            String s =
                    dynaObject.checkIsRequired(propertyType, decodedKey, value);
            // A null or S_NO_CUSTOM_CHECK_IS_REQUIRED result from the hook falls through to the
            // default check below.
            if (s != null && !s.equals(IDynaObject.S_NO_CUSTOM_CHECK_IS_REQUIRED)) {
                addError("zl.errors.dynaobjectform", s);
                return;
            }
        }
        String msg = null;
        if (Util.isBlankOrNull(value)) {
            if (Boolean.TRUE.equals(getIsRequired(fullPropertyName))) {
                msg =
                        "An entry is required for " + getFriendlyName(decodedKey)
                                + ".";
            }
        }
        if (msg != null) {
            addError("zl.errors.dynaobjectform", msg);
        }
    }

    /**
     * Label used in the parse, validation and required-field messages, derived from the decoded
     * property path by Util.toLabel.
     */
    public String getFriendlyName(String key) {
        return Util.toLabel(key);
    }

    /**
     * Files the error under GLOBAL_ERROR with shortDesc as the message key and error as its
     * replacement value.
     */
    public void doError(String code, String error, String shortDesc) {
        addError(shortDesc, error);
    }
}
