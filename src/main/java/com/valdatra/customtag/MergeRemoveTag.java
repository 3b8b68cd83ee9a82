/*
 * Decides from session merge data whether the tag body appears on the page. doStartTag looks up
 * the merge object stored under the fromRows key and keeps the body only when the token named by
 * ifTokenExists has no value there. In every other case, including an unset ifTokenExists or a
 * missing merge object, the body is skipped. A kept body is buffered, and doAfterBody copies it
 * once to the enclosing writer.
 */
package com.valdatra.customtag;

import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <META NAME="Description" CONTENT="Merge Remove Custom Tag">
 */
public class MergeRemoveTag extends BodyTagSupport {

        private String m_FromRows;
        private String m_IfTokenExists;
        
        /**
         * Created only when debugging is on; every log call below is guarded by the same
         * debug-level check.
         */
        JspDebug m_Debug = null;


        /**
         * @param p_IfTokenExists        the body is kept only while this token is undefined in the merge rows
         */
        public void setIfTokenExists ( String p_IfTokenExists ) {
                m_IfTokenExists = p_IfTokenExists;
        }

        /**
         * @param p_FromRows                merge rows key to look the token up in
         */
        public void setFromRows ( String p_FromRows ) {
                m_FromRows = p_FromRows;
        }

        public int doStartTag() throws JspException {
                if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug = new JspDebug(pageContext.getSession());

                try {
                        if ( m_IfTokenExists != null ) {
                                JspMerge l_merge = JspMerge.getInstance ( pageContext.getSession(), m_FromRows );
                                if ( l_merge != null ) {
                                        Object l_token = l_merge.getToken(m_IfTokenExists);
                
                                        if ( l_token == null ) {
                                                if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug.log ( "MergeRemove, not removing - token undefined: " + m_IfTokenExists );
                                                // Buffering the body is what keeps it, because
                                                // doAfterBody then writes the buffered text out.
                                                return EVAL_BODY_BUFFERED;
                                        }
                                        
                                        if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug.log ( "MergeRemove, removing - token defined: " + m_IfTokenExists + ", " + l_token );
                                }
                        } 
                } catch ( Exception e ) {
                        throw new JspTagException ( "Merge: " + e.getMessage() );
                }
                
                // Reached when the token has a value, when ifTokenExists is unset or when no merge
                // object is found, so in each of these cases the body is dropped.
                return SKIP_BODY;        
        }

        public int doAfterBody() throws JspException {
                try {
                        BodyContent l_bodyContent = getBodyContent();
        
                        if ( l_bodyContent == null ) return SKIP_BODY;
        
                        String l_strBody = l_bodyContent.getString();

                        // Buffered content is not written anywhere by itself; without this copy to
                        // the enclosing writer the kept body would vanish from the page.
                        JspWriter l_out = l_bodyContent.getEnclosingWriter();
                        
                        l_out.print(l_strBody);
                        
                        
                } catch ( IOException io ) {
                        throw new JspException("Error:" + io.getMessage());
                }
                // Returning SKIP_BODY ends after one pass, so the body is written once.
                return SKIP_BODY;
        }
}
