/*
 * Puts the value of a named token from a session merge object onto the page. The merge object is
 * looked up by fromRows, which inside a row loop can be the name under which the current row is
 * registered. Without replaceText, doStartTag prints the token directly, or displayIfNull when the
 * token has no value. With replaceText, the body is buffered, and doAfterBody swaps replaceText in
 * it for the token's text, which is looked up only after the body has been evaluated.
 */
package com.valdatra.customtag;

import com.valdatra.template.TokenReplacer;
import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <META NAME="Description" CONTENT="Merge Token Custom Tag">
 */
public class MergeTokenTag extends BodyTagSupport {
        private String                m_Token;
        private String                m_ReplaceText;
        private String                m_FromRows;
        private String                m_DisplayIfNull;
        

        /**
         * Non-null only when debugging is on; the not-found logs check it directly instead of the
         * debug level.
         */
        JspDebug m_Debug = null;

        /**
         * @param p_ReplaceText the text in the body to be replaced with the token value
         */
        public void setReplaceText ( String p_ReplaceText ) {
                m_ReplaceText = p_ReplaceText;
        }

        /**
         * @param p_Token the token name
         */
        public void setToken ( String p_Token ) {
                m_Token = p_Token;
        }

        /**
         * @param p_FromRows merge tags from this merge object
         */
        public void setFromRows( String p_FromRows ) {
                m_FromRows = p_FromRows;
        }

        /**
         * @param p_DisplayIfNull if the token is not found display this message.
         */
        public void setDisplayIfNull( String p_DisplayIfNull ) {
                m_DisplayIfNull = p_DisplayIfNull;
        }

        public int doStartTag() throws JspException {
                if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug = new JspDebug(pageContext.getSession());

                try {
                        if ( m_ReplaceText != null ) {
                                // Replace mode: the token is looked up later in doAfterBody, not
                                // here.
                                return EVAL_BODY_BUFFERED;
                        } 
                        
                        JspMerge l_merge = JspMerge.getInstance ( pageContext.getSession(), m_FromRows );
                        
                        if ( l_merge != null ) {
                                Object l_token = l_merge.getToken(m_Token);
                
                                // When the token has no value, displayIfNull is printed if set;
                                // otherwise nothing is printed and the miss is only logged when
                                // debugging. A missing merge object likewise prints nothing.
                                if ( l_token != null ) {
                                        // At the highest debug level the value is wrapped in
                                        // blinking bracket links whose alert names the token, so
                                        // merged spots are visible on the page.
                                        if ( JspDebug.getDebugLevel() == JspDebug.DEBUG_HIGH ) {
                                                m_Debug.log ( "Merged Token: " + m_Token );
                                                pageContext.getOut().print("<blink><B><a href='javascript:alert(\"Token = " + m_Token + "\");'>[</a></B></blink>" + l_token + "<blink><B><a href='javascript:alert(\"Token = " + m_Token + "\");'>]</a></B></blink>");
                                        } else {
                                                // JspWriter prints the token object's string form.
                                                pageContext.getOut().print(l_token);
                                        }
                                } else if ( m_DisplayIfNull != null ) pageContext.getOut().print(m_DisplayIfNull); else if ( m_Debug != null ) m_Debug.log ( "Token not found: " + m_Token );
                        } else if ( m_Debug != null ) m_Debug.log ( "Merge tokens not defined: " + m_Token );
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

                        if ( l_strBody != null ) { 
                                // The replacement is never null when it reaches
                                // searchReplaceString: it is either the token's text or a visible
                                // marker naming what is missing.
                                String          l_strReplacement = null;
                                JspMerge        l_merge = JspMerge.getInstance(pageContext.getSession(), m_FromRows);
                                if ( l_merge != null ) {
                                        Object l_token = l_merge.getToken(m_Token);
                                        
                                        if ( l_token != null ) {
                                                l_strReplacement = l_token.toString();
                                                if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug.log ( "Replaced text with token: " + m_ReplaceText + ", " + m_Token );
                                        } else {
                                                // Example: with replaceText %NAME% and no value for
                                                // the token, the text written in place of %NAME% is
                                                // ----%NAME%: TOKEN NOT FOUND FOR REPLACEMENT----,
                                                // so the miss shows on the page instead of failing.
                                                l_strReplacement = "----" + m_ReplaceText + ": TOKEN NOT FOUND FOR REPLACEMENT----";
                                        }
                                } else {
                                        l_strReplacement = "----" + m_ReplaceText + "MERGE TOKENS NOT DEFINED----";
                                }
                                out.print ( TokenReplacer.searchReplaceString ( l_strBody, m_ReplaceText, l_strReplacement ) );
                        }
                        
                        
                } catch ( IOException io ) {
                        throw new JspException("Error:" + io.getMessage());
                }
                // One pass only, so the body is written once.
                return SKIP_BODY;
        }
}
