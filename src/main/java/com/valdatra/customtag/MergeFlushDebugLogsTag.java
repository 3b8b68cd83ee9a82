/*
 * Prints whatever JspDebug.flushLogs() returns for the current session into the page at the tag's
 * position, and never evaluates the tag body.
 */
package com.valdatra.customtag;

import com.valdatra.util.jsp.JspDebug;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <META NAME="Description" CONTENT="Flush any JSP debug messages to the page">
 */
public class MergeFlushDebugLogsTag extends BodyTagSupport {

        public int doStartTag() throws JspException {

                try {
                        JspDebug l_debug = new JspDebug(pageContext.getSession());
                        pageContext.getOut().print(l_debug.flushLogs());
                } catch ( Exception e ) {
                        // Any failure, including a write error on the page, surfaces as a
                        // JspTagException whose message is prefixed with the tag name.
                        throw new JspTagException ( "MergeFlushDebugLogs: " + e.getMessage() );
                }
                
                return SKIP_BODY;        
        }
}
