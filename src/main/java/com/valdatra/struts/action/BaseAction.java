/*
 * Base class for Struts actions that fixes the order of handling a request: execute calls the init
 * hook, then processSecurity, and only when that returns null runs the subclass's process and
 * returns its forward. Subclasses must supply process and the logger that debug writes to. The
 * error helpers read the ActionErrors already stored on the request, add global messages to them
 * and store the result back, so messages from several calls accumulate within one request.
 */
package com.valdatra.struts.action;

import com.valdatra.util.Util;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public abstract class BaseAction extends Action {

    /**
     * Same key that Struts' saveErrors stores under, so getErrors sees errors saved earlier in the
     * request.
     */
    public static final String S_ACTION_ERRORS_KEY = Globals.ERROR_KEY;

    /**
     * Message resource key; each added error text becomes its first replacement value.
     */
    public static final String S_BASIC_ERROR_MESSAGE = "errors.msg";

    public void debug(String msg) {
        getLogger().debug(msg);
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
			                    HttpServletRequest request,
                                HttpServletResponse response)
        throws Exception {

        ActionErrors actionErrors = new ActionErrors();

        init(mapping, form, request, response);

        // A non-null forward from the security hook ends the request here and process is never
        // called.
        ActionForward forward = processSecurity(mapping, form, request,
                                                response);

        if (forward != null) {
            return forward;
        }
        forward = process(mapping, form, request, response);

        if (actionErrors.size() > 0) {
            saveErrors(request, actionErrors);
        }

        // process may return null, so the path is only logged when there is a forward.
        if (forward != null) {
            debug("Forwarding to: " + forward.getPath());
        }

        return forward;
    }

    /**
     * Returns the request's stored errors, or a new empty set that is not stored on the request
     * until saveErrors is called.
     */
    public ActionErrors getErrors(HttpServletRequest request) {
        ActionErrors errs = (ActionErrors) request.getAttribute(S_ACTION_ERRORS_KEY);

        if (errs == null) {
            errs = new ActionErrors();
        }

        return errs;
    }
    
    
    
    /**
     * Every copied message is filed under GLOBAL_MESSAGE, whatever property it had in
     * actionErrors.
     */
    public void addErrorMessages(HttpServletRequest request,
            ActionErrors actionErrors) {
		ActionErrors errs = getErrors(request);
		Iterator iter = actionErrors.get();
		while (iter.hasNext()) {
		    ActionMessage m = (ActionMessage) iter.next();
		    errs.add(ActionErrors.GLOBAL_MESSAGE, m);
		    debug("Added errorMessage from actionErrors: "
		            + Util.join(", ", m.getValues()));
		}
		saveErrors(request, errs);

    }

    public void addErrorMessage(HttpServletRequest request, String errorToAdd) {
        ActionErrors errs = getErrors(request);
        errs.add(ActionErrors.GLOBAL_MESSAGE,
                 new ActionError(S_BASIC_ERROR_MESSAGE, errorToAdd));
        debug("Added errorMessage: " + errorToAdd);
        saveErrors(request, errs);
    }

    /**
     * Each element must be a String; any other type fails the cast.
     */
    public void addErrorMessages(HttpServletRequest request, Collection c) {
        ActionErrors errs = getErrors(request);
        for (Iterator i = c.iterator(); i.hasNext(); ) {
            String error = (String) i.next();
            errs.add(ActionErrors.GLOBAL_MESSAGE,
                     new ActionError(S_BASIC_ERROR_MESSAGE, error));
            debug("Added errorMessage from Collection: " + error);
        }
        saveErrors(request, errs);
    }

    /**
     * Runs before processSecurity on every request; does nothing unless overridden.
     */
    public void init(ActionMapping mapping, ActionForm form,
                             HttpServletRequest request,
                             HttpServletResponse response) throws Exception {
    }

    /**
     * Returning null lets the request continue to process.
     */
    public ActionForward processSecurity(ActionMapping mapping,
                                               ActionForm form,
                                               HttpServletRequest request,
                                               HttpServletResponse response)
        throws Exception {
        return null;
    }

    public abstract ActionForward process(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception;

    

    public abstract Logger getLogger();

}
