/*
 * Outputs a fixed value in one of two ways. Without replaceText, doStartTag prints withValue
 * straight to the page and skips the body. With replaceText, the body is buffered, and doAfterBody
 * writes it to the enclosing writer with replaceText swapped for withValue.
 */
package com.valdatra.customtag;

import com.valdatra.template.TokenReplacer;
import com.valdatra.util.jsp.JspDebug;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <META NAME="Description" CONTENT="Merge Text Custom Tag">
 */
public class MergeTextTag extends BodyTagSupport {
        private String                                m_ReplaceText;
        private String                                m_WithValue;
        

        /**
         * Set only when debugging is on; each use below is reached only under a debug-level check.
         */
        JspDebug m_Debug = null;

        /**
         * @param p_ReplaceText the text in the body to be replaced
         */
        public void setReplaceText ( String p_ReplaceText ) {
                m_ReplaceText = p_ReplaceText;
        }

        /**
         * @param p_WithValue the value to print or to replace the text with
         */
        public void setWithValue ( String p_WithValue ) {
                m_WithValue = p_WithValue;
        }

        public int doStartTag() throws JspException {
                if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug = new JspDebug(pageContext.getSession());

                try {
                        if ( m_ReplaceText != null ) {
                                // Buffering defers all output to doAfterBody, so nothing is
                                // printed here in replace mode.
                                return EVAL_BODY_BUFFERED;
                        } 
                        
                        // At the highest debug level the value is framed by blinking bracket links
                        // that show the value in a JavaScript alert when clicked, which marks
                        // merged text on the page.
                        if ( JspDebug.getDebugLevel() == JspDebug.DEBUG_HIGH ) {
                                m_Debug.log ( "Merged With Value: " + m_WithValue );
                                pageContext.getOut().print("<blink><B><a href='javascript:alert(\"Value: " + m_WithValue + "\");'>[</a></B></blink>" + m_WithValue + "<blink><B><a href='javascript:alert(\"Value: " + m_WithValue + "\");'>]</a></B></blink>");
                        } else {
                                // A null withValue is printed by JspWriter as the text null.
                                pageContext.getOut().print(m_WithValue);
                        }
                } catch ( Exception e ) {
                        throw new JspTagException ( "Merge: " + e.getMessage() );
                }
                
                return SKIP_BODY;
        }

        public int doAfterBody() throws JspException {
                try {
                        BodyContent l_bodyContent = getBodyContent();
        
                        if ( l_bodyContent == null ) return SKIP_BODY;
        
                        String l_strBody = l_bodyContent.getString();
                        
                        JspWriter out = l_bodyContent.getEnclosingWriter();

                        // The replaced body goes to the enclosing writer; returning SKIP_BODY
                        // afterwards means the body is evaluated and written only once.
                        if ( l_strBody != null ) { 
                                if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug.log ( "Replaced text with value: " + m_ReplaceText + ", " + m_WithValue );
                                out.print ( TokenReplacer.searchReplaceString ( l_strBody, m_ReplaceText, m_WithValue ) );
                        }
                        
                        
                } catch ( IOException io ) {
                        throw new JspException("Error:" + io.getMessage());
                }
                return SKIP_BODY;
        }
}
