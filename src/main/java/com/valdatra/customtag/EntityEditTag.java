package com.valdatra.customtag;

import com.oreilly.servlet.MultipartRequest;
import com.valdatra.customtag.filter.Filter;
import com.valdatra.customtag.input.InputBooleanCheckbox;
import com.valdatra.customtag.input.InputFile;
import com.valdatra.customtag.input.InputObject;
import com.valdatra.customtag.input.InputSelect;
import com.valdatra.customtag.input.InputText;
import com.valdatra.customtag.input.InputTextArea;
import com.valdatra.entity.Entity;
import com.valdatra.util.Config;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.InputObjectCache;
import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.log4j.Logger;

/**
 * Generic Object Tag to figure out what type of field to display -
 * based on the output of the tag input types.
 * This is a generic for display edit fields.
 */
public abstract class EntityEditTag extends EntityBaseTag {
    private static Logger m_log = Config.getLogger(EntityEditTag.class);
    /**
     * Valid input types
     */
    public static final String INPUT_TYPE_AUTO = "auto";
    public static final String INPUT_TYPE_TEXT = "text";
    public static final String INPUT_TYPE_TEXTAREA = "textarea";
    public static final String INPUT_TYPE_FILE = "file";
    public static final String INPUT_TYPE_BOOLEAN_CHECKBOX = "checkbox";
    public static final String INPUT_TYPE_SELECT = "select";
    public final static String[] VALID_INPUT_TYPES = new String[]{INPUT_TYPE_AUTO, INPUT_TYPE_TEXT, INPUT_TYPE_TEXTAREA, INPUT_TYPE_SELECT, INPUT_TYPE_BOOLEAN_CHECKBOX};
    protected String m_Required;
    protected String m_ErrorMessageRequired;
    protected String m_ErrorMessageInvalid;
    protected String m_SelectOptionsMessage;
    protected String m_InputId;
    protected String m_InputType;
    protected String m_InputSettings;
    public MultipartRequest m_multipartRequest;

    /**
     * Whether or not an input is required or not
     */
    public void setRequired(String aRequired) {
        m_Required = aRequired;
    }

    public String getRequired() {
        return m_Required;
    }

    /**
     * Error message should the input be required and it isn't set
     *
     */
    public void setErrorMessageRequired(String aErrorMessageRequired) {
        m_ErrorMessageRequired = aErrorMessageRequired;
    }

    public String getErrorMessageRequired() {
        return m_ErrorMessageRequired;
    }

    /**
     * Error message should the input be invalid
     *
     */
    public void setErrorMessageInvalid(String aErrorMessageInvalid) {
        m_ErrorMessageInvalid = aErrorMessageInvalid;
    }

    public String getErrorMessageInvalid() {
        return m_ErrorMessageInvalid;
    }

    /**
     * Message Select should present to user
     *
     */
    public void setSelectOptionsMessage(String aSelectOptionsMessage) {
        m_SelectOptionsMessage = aSelectOptionsMessage;
    }

    public String getSelectOptionsMessage() {
        return m_SelectOptionsMessage;
    }

    public void setInputId(String aInputId) {
        m_InputId = aInputId;
    }
    /**
     *  If not set then attempt to guess the type based upon the HTML
     *
     */
    public void setInputType(String aInputType) {
        m_InputType = aInputType;
    }

    /**
     * If not set then auto, which guesses the input type based upon the raw HTML
     *
     */
    public String getInputType() {
        return (m_InputType == null) ? INPUT_TYPE_AUTO : m_InputType;
    }

    /**
     * Input Type specific settings
     *
     */
    public void setInputSettings(String aInputSettings) {
        m_InputSettings = aInputSettings;
    }

    public String getInputSettings() {
        return m_InputSettings;
    }

    /**
     * Get the InputObject cached in the session
     *
     */
    public InputObject getCachedInputObject() {
        // The cache is scoped by the merge URI and the session, so objects stored while rendering
        // stay available to setFromRequest on the later form submission.
        InputObjectCache ioc = InputObjectCache.getInstance(m_merge.m_uri, pageContext.getSession());
        return ioc.getInputObject(getCachedInputObjectName());
    }

    /**
     * Cache the InputObject in the session
     *
     */
    public void setCachedInputObject(InputObject aInputObject) {
        InputObjectCache ioc = InputObjectCache.getInstance(m_merge.m_uri, pageContext.getSession());
        ioc.setInputObject(getCachedInputObjectName(), aInputObject);
    }
    /**
     * Build cache name to store input object in cache
     * MergeId.Entity.Property
     * Or if InputId specified:
     * MergeId.Entity.Property.InputId
     *
     */
    public String getCachedInputObjectName() {
        // Example: merge id "m1", id "Page" and property "title" give "m1.Page.title". With
        // InputId "2" this becomes "m1.Page.title.2", which lets the same property appear twice on
        // a page without one entry overwriting the other.
        if (m_InputId == null) {
            return m_merge.getId() + "." + m_Id + "." + m_Property;
        }
        return m_merge.getId() + "." + m_Id + "." + m_Property + "." + m_InputId;
    }

    public int doStartTag()
            throws JspException {
        init();
        try {
            // A cached InputObject is printed as is and the body is skipped, so the body HTML is
            // parsed only once per cache entry. Later changes to the body or the attributes show
            // up only once that entry is replaced.
            InputObject io = getCachedInputObject();
            if (io != null) {
                pageContext.getOut().print(io.display());
                return SKIP_BODY;
            } else {
                // Verify the tag attributes, but only when debugging because its wasteful
                if (m_Debug != null) {
                    verifyArguments();
                }
            }
        } catch (Exception e) {
            // Errors are written into the page rather than thrown. A JspTagException is raised
            // only if writing the message fails, and the body is still evaluated afterwards.
            String msg = "[Edit Tag Error, start (" + m_Id + "." + m_Property + "): " + e.getMessage() + "]";
            if (m_Debug != null) {
                m_Debug.log(msg, e);
            }
            try {
                pageContext.getOut().print("<font color=red>" + msg + "</font>");
            } catch (Exception ie) {
                throw new JspTagException(msg);
            }
        }
        // The body must be buffered because getInputObject reads its raw HTML through
        // getBodyContent.
        return EVAL_BODY_BUFFERED;
    }

    /**
     * Get the output for display on the HTML form of the edit field
     *
     * @param aBody Raw html of the body from the custom tag
     */
    public String getResult(String aBody)
            throws JspException {
        // A null value is replaced by getDisplayIfNull before the filter prepares it for editing.
        Object object = getPropertyValue();
        if (object == null) {
            object = getDisplayIfNull();
        }
        InputObject inputObject = getInputObject();
        Filter filter = getFilter();
        inputObject.setFilter(filter);
        // The input name equals the cache name, so the submitted parameter carries the same name
        // as the cached object that reads it back.
        inputObject.setInputName(getCachedInputObjectName());
        inputObject.setOriginalValue(filter.prepareForEdit(this, object));
        inputObject.setPropertyName(getProperty());
        inputObject.setIsPropertyMultiValue(isPropertyMultiValue());
        // Only the exact, case-sensitive string "true" marks the field required. Any other value
        // leaves it optional and the required message is not passed on.
        if (getRequired() != null && getRequired().equals("true")) {
            inputObject.setIsRequired(true);
            inputObject.setErrorMessageRequired(getErrorMessageRequired());
        }
        inputObject.setErrorMessageInvalid(getErrorMessageInvalid());
        // The object is cached only after every setting is applied, so both setFromRequest and the
        // next doStartTag see it fully configured.
        setCachedInputObject(inputObject);
        return inputObject.display();
    }

    /**
     * If the Object is multi value then return true, else false
     */
    public abstract boolean isPropertyMultiValue()
            throws JspTagException;

    /**
     * Get the InputObject for this
     * Essentially if not set it tries to guess the input type from the given html in doBody
     * Else it uses the input type given.
     *
     * @throws JspException if the user misconfigured the tag painfully
     */
    public InputObject getInputObject()
            throws JspException {
        // Do the best guess work that we can to get the type of the InputObject we need
        String type = getInputType();
        // The body is lowercased, so the type detection below ignores case. Argument values parsed
        // from the body are lowercased too. Settings given through inputSettings are not.
        String raw = getBodyContent().getString().toLowerCase();
        Hashtable arguments;
        // Auto mode checks the type attribute first (text, checkbox, file) and only then looks for
        // textarea or select tags. If nothing matches, type stays "auto" and the final else
        // throws.
        if (type.equals(INPUT_TYPE_AUTO)) {
            arguments = getInputArguments(raw);
            if (m_Debug != null) {
                m_Debug.log("Auto Input Type: " + arguments.get("type") + "||" + Util.join(",", arguments.keys()) + "====" + Util.join(",", arguments.values()));
            }
            if (arguments.containsKey("type") && ((String) arguments.get("type")).equals("text")) {
                type = INPUT_TYPE_TEXT;
            } else if (arguments.containsKey("type") && ((String) arguments.get("type")).equals(INPUT_TYPE_BOOLEAN_CHECKBOX)) {
                type = INPUT_TYPE_BOOLEAN_CHECKBOX;
            } else if (arguments.containsKey("type") && ((String) arguments.get("type")).equals("file")) {
                type = INPUT_TYPE_FILE;
            } else if ((raw.indexOf("<textarea") > -1) || (raw.indexOf("< textarea") > -1)) {
                type = INPUT_TYPE_TEXTAREA;
            } else if ((raw.indexOf("<select") > -1) || (raw.indexOf("< select") > -1)) {
                type = INPUT_TYPE_SELECT;
            }
        } else {
            // With an explicit type, size, rows, cols and maxlength come from inputSettings, not
            // from the body. Null settings give an empty table, so no limits are set.
            arguments = getInputArguments(getInputSettings());
        }
        if (type.equals(INPUT_TYPE_TEXT)) {
            InputText inputText = new InputText();
            // Missing or unparseable values fall back to NEGATIVE_ONE and are not applied. Size
            // must be above zero, while maxlength zero is still applied.
            Integer size = Util.toInteger((String) arguments.get("size"), NEGATIVE_ONE);
            if (size.intValue() > 0) {
                inputText.setSize(size);
            }
            Integer maxLength = Util.toInteger((String) arguments.get("maxlength"), NEGATIVE_ONE);
            if (maxLength.intValue() >= 0) {
                inputText.setMaxLength(maxLength);
            }
            return inputText;
        } else if (type.equals(INPUT_TYPE_TEXTAREA)) {
            InputTextArea inputTextArea = new InputTextArea();
            Integer rows = Util.toInteger((String) arguments.get("rows"), NEGATIVE_ONE);
            if (rows.intValue() > 0) {
                inputTextArea.setRows(rows);
            }
            Integer cols = Util.toInteger((String) arguments.get("cols"), NEGATIVE_ONE);
            if (cols.intValue() > 0) {
                inputTextArea.setCols(cols);
            }
            return inputTextArea;
        } else if (type.equals(INPUT_TYPE_FILE)) {
            return new InputFile();
        } else if (type.equals(INPUT_TYPE_BOOLEAN_CHECKBOX)) {
            return new InputBooleanCheckbox();
        } else if (type.equals(INPUT_TYPE_SELECT)) {
            InputSelect inputSelect = new InputSelect();
            Integer size = Util.toInteger((String) arguments.get("size"), NEGATIVE_ONE);
            if (size.intValue() > 0) {
                inputSelect.setSize(size);
            }
            // The select's multiple flag follows the property, not the HTML. The HTML attribute is
            // only compared for the debug warnings below.
            boolean ismultiselect = isPropertyMultiValue();
            inputSelect.setIsMultiple(ismultiselect);
            if (m_Debug != null) {
                if (raw.indexOf("multiple") >= 0) {
                    // HTML says MULTIPLE, the object should be multi valued too
                    if (!ismultiselect) {
                        m_Debug.log("<FONT COLOR=red><B>Warning select list is multiple in html but not in real object<B></font>");
                    }
                } else {
                    // HTML says NOT Multiple, the object shouldn't be either
                    if (ismultiselect) {
                        m_Debug.log("<FONT COLOR=red><B>Warning select list is not multiple in html but multiple in real object<B></font>");
                    }
                }
            }
            if (m_Debug != null) {
                m_Debug.log("<FONT COLOR=red><B>Select list options: " + getSelectOptions());
            }
            inputSelect.setOptions(getSelectOptions());
            inputSelect.setSelectOptionsMessage(getSelectOptionsMessage());
            return inputSelect;
        } else {
            // Reached when auto mode recognised nothing, or when the explicit type is not one of
            // the five handled above.
            throw new JspException("Unable to determine Input Object Type: " + type);
        }
    }

    /**
     * Get the input tags <input></input> parsed into a hashtable
     * The string is parsed looking for:
     * 1. <space>name[spaces?]=[spaces?]['|"][stuff til space|'|"]
     * 2. name is what is before =
     * 3. value is the stuff from 1
     *
     */
    public Hashtable getInputArguments(String aString) {
        // A null string yields an empty table.
        Hashtable h = new Hashtable();
        if (aString == null) {
            return h;
        }
        // Collapsing runs of spaces leaves at most one space around each "=", which is why only
        // one space is skipped on either side.
        aString = Util.toSingleSpace(aString);
        int l = aString.length();
        int i = aString.indexOf("=", 0);
        // The loop ends when no "=" is left. An "=" at index 0 also ends it, since there is no
        // name before it.
        while (i > 0) {
            int n = i - 1;
            if (aString.charAt(n) == 32) {
                n--; // jump space
            }
            char c = aString.charAt(n);
            // reduce n on to the name
            while (n > 0 && c != 32 && c != '<') {
                n--;
                c = aString.charAt(n);
            }
            String name = aString.substring(n, i).trim();
            i++;
            int j = i;
            if (aString.charAt(i) == 32) {
                j++; // jump space
            }
            char c2 = aString.charAt(j);
            StringBuffer sb = new StringBuffer();
            j++;
            // An unquoted value ends at a space or ">". A value opened by a quote ends at the
            // matching quote or at ">". Example: size="20" maxlength=5> gives size 20 and
            // maxlength 5.
            char limit = 32;
            while (j < l && c2 != limit && c2 != '>') {
                if (limit == 32) {
                    if (c2 == '\'') {
                        limit = '\'';
                    } else if (c2 == '"') {
                        limit = '"';
                    } else {
                        sb.append(c2);
                    }
                } else {
                    sb.append(c2);
                }
                c2 = aString.charAt(j);
                j++;
            }
            // When the value runs to the end of the string, the last character read has not been
            // appended yet. Example: settings "rows=5" gives "5".
            if ((j == l) && (c2 != limit) && (c2 != '>')) {
                sb.append(c2);
            }
            // A repeated name overwrites the earlier value.
            h.put(name, sb.toString());
            if (m_Debug != null) {
                m_Debug.log("InputObject Arg: " + name + ", " + sb.toString());
            }
            // the next search starts right after the '='
            i = aString.indexOf("=", i);
        }
        return h;
    }

    public int doAfterBody()
            throws JspException {
        try {
            BodyContent bc = getBodyContent();
            if (bc != null) {
                String body = bc.getString();
                JspWriter out = bc.getEnclosingWriter();
                if (body != null) {
                    String result = getResult(body);
                    if (m_Debug != null) {
                        m_Debug.log(getClass() + ": id = " + m_Id + ", property = " + m_Property);
                    }

                    // The result goes to the enclosing writer, so the generated field replaces the
                    // raw body in the page.
                    out.print(result);
                }
            }
        } catch (Exception e) {
            String msg = "[Edit Tag Error, body (" + m_Id + "." + m_Property + "): " + e.getMessage() + "]";
            if (m_Debug != null) {
                m_Debug.log(msg, e);
            }
            try {
                getBodyContent().getEnclosingWriter().print(msg);
            } catch (Exception ie) {
                throw new JspTagException(msg);
            }
        }
        // The body is processed once only.
        return SKIP_BODY;
    }

    /**
     * Get cached names InputObjects
     * Basically all the input object objects that start with mergeid.id
     */
    public Collection getCachedInputObjects(HttpServletRequest aServletRequest, JspMerge aJspMerge, String aClassId) {
        // This is a prefix match on "mergeId.classId", so it picks up the names built by
        // getCachedInputObjectName when classId equals the tag's id.
        return InputObjectCache.getInstance(aServletRequest).getInputObjectsStartingWith(aJspMerge.getId() + "." + aClassId);
    }

    /**
     * Set all the entity properties provided by the InputObjects all the given objects' properties
     * If any of the InputObjects has errors then add them to the Vector and don't set the value for that property
     *
     * @param aEntity Object whose properties to set
     * @param aClassId If for example "ErrorPage" is passed to this function all the InputObjects starting with this string will be used.  This allows different forms to be submitted on the same page(mixed forms on the same page?)
     */
    public Vector setFromRequest(HttpServletRequest aServletRequest, JspMerge aJspMerge, String aClassId, Entity aEntity)
            throws Exception {
        Collection inputobjects = getCachedInputObjects(aServletRequest, aJspMerge, aClassId);
        int cachedDebugLevel = JspDebug.getDebugLevel();
        JspDebug cachedDebug = m_Debug;
        // When the global debug level is non-zero, a fresh JspDebug is built from this request.
        if (cachedDebugLevel != JspDebug.DEBUG_NONE) {
            m_Debug = new JspDebug(aServletRequest);
        }

        Vector errors = new Vector();
        boolean is_multipart = false;
        String method = aServletRequest.getMethod();
        boolean is_post = (method != null && method.equals("POST"));
        MultipartRequest multipartRequest = null;
        // Only a POST whose content type starts with multipart/form-data is parsed as multipart.
        // Everything else reads plain request parameters.
        if (is_post && aServletRequest.getContentType().trim().startsWith("multipart/form-data")) {
            is_multipart = true;
            if (m_Debug != null) {
                m_Debug.log("Handling file uploads");
            }
            try {
                Config.getInstance();
                String path = Config.getProperty("filesystem.upload");
                // Also kept in the public field, so callers can reach the uploaded data after this
                // method returns.
                multipartRequest = m_multipartRequest = new MultipartRequest(aServletRequest, path);
            } catch (Exception e) {
                // Upload failures are reported as error strings rather than thrown. An
                // ArrayIndexOutOfBoundsException is mapped to the size message.
                if (e instanceof ArrayIndexOutOfBoundsException) {
                    errors.add("Document too large<BR>Please keep the size of your document under 200k");
                } else {
                    errors.add("An error has occured, please make sure the file exists: " + e);
                }
                // Without the multipart request no input object can be set: only the error is returned.
                return errors;
            }
        }
        if (m_Debug != null) {
            m_Debug.log("Fetching cached input objects(" + aJspMerge.getId() + "." + aClassId + "): " + inputobjects.size());
        }
        Iterator i = inputobjects.iterator();
        while (i.hasNext()) {
            InputObject inputObject = (InputObject) i.next();
            if (is_multipart) {
                inputObject.setFromRequest(multipartRequest);
            } else {
                inputObject.setFromRequest(aServletRequest);
            }
            if (m_Debug != null) {
                m_Debug.log("Input Object: " + inputObject.getPropertyName() + ", " + inputObject.getInputName() + ", " + inputObject.getFilter() + ", " + inputObject.getOriginalValue() + ", " + inputObject.getNewValue());
            }
            // The returned Vector mixes each object's getErrors result with plain message strings.
            // An object with errors leaves its property untouched.
            if (inputObject.hasErrors()) {
                errors.add(inputObject.getErrors());
            } else {
                try {
                    setPropertyValue(aEntity, inputObject);
                } catch (Exception e) {
                    if (m_Debug != null) {
                        m_Debug.log("  error: " + e.getMessage(), e);
                    }
                    // The invalid message is recorded on the input object as well as returned, so
                    // it stays attached to that object.
                    inputObject.addError(inputObject.getErrorMessageInvalid());
                    errors.add(inputObject.getErrorMessageInvalid());
                }
            }
        }
        return errors;
    }

    /**
     * A cleaner, easier function to set the property, this is called by setFromRequest
     * It's done this way so we don't do a lot of generic work in a lot of places
     * When all we need to do is call one function that we must write.
     *
     * @return whatever the new value of the property will be
     */
    public abstract Object setPropertyValue(Entity aEntity, InputObject aInputObject)
            throws Exception;
}
