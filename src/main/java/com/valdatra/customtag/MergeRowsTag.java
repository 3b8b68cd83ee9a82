/*
 * Repeats its body once per merge row stored in the session. doStartTag finds the merge object
 * under fromRows, fetches its row list by name, and registers the first row with JspMerge under
 * that same name so tags in the body can read its tokens. Each call to doAfterBody writes the
 * finished row's body to the outer writer, optionally swapping a color marker for the next color
 * in a cycling list, then registers the next row and asks for another pass. After the last row,
 * null is registered under name.
 */
package com.valdatra.customtag;

import com.valdatra.template.TokenReplacer;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <META NAME="Description" CONTENT="Merge Rows Custom Tag">
 */
public class MergeRowsTag extends BodyTagSupport {

        private String                        m_Name;
        private String                        m_FromRows;
        private String                        m_DisplayIfNull;

        private String                        m_AlternateColors;
        private String                        m_ReplaceColor;
        
        /**
         * Iterator over the row list; whether it has more elements decides if doAfterBody asks for
         * another pass.
         */
        private Iterator                m_Iterator;
        
        JspDebug m_Debug = null;

        /**
         * One-based count of the row being processed, used only in debug log lines.
         */
        private int                                m_RowNumber = 1;
        

        /**
         * Colors to cycle through and the iterator over them; both are set only when replaceColor
         * is given, and doAfterBody uses them only under the same condition.
         */
        protected List m_colors;
        protected Iterator m_colorIterator;

        /**
         * @param p_Name                Search for merge rows by key
         */
        public void setName ( String p_Name ) {
                m_Name = p_Name;
        }

        /**
         * @param p_DisplayIfNull the text to display on the screen if there are not rows defined with this key.
         */
        public void setDisplayIfNull ( String p_DisplayIfNull ) {
                m_DisplayIfNull = p_DisplayIfNull;
        }

        /**
         * @param p_FromRows                Search for merge rows by key
         */
        public void setFromRows ( String p_FromRows ) {
                m_FromRows = p_FromRows;
        }

        /**
         * @param p_AlternateColors                a comma delimited list of color values
         */
        public void setAlternateColors ( String p_AlternateColors ) {
                m_AlternateColors = p_AlternateColors;
        }

        /**
         * @param p_ReplaceColor                the text in each row that is replaced by the next alternate color
         */
        public void setReplaceColor ( String p_ReplaceColor ) {
                m_ReplaceColor = p_ReplaceColor;
        }
        
        public int doStartTag() throws JspException {
                if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug = new JspDebug(pageContext.getSession());

                try {
                        JspMerge l_merge = JspMerge.getInstance ( pageContext.getSession(), m_FromRows );
                        
                        if ( m_ReplaceColor != null ) {
                                m_colors = Util.split(",", m_AlternateColors);
                                // When Util.split returns null the list falls back to the marker
                                // text itself, so each replacement writes the marker back
                                // unchanged.
                                if ( m_colors == null ) {
                                        m_colors = new Vector();
                                        m_colors.add(m_ReplaceColor);
                                }
                                m_colorIterator = m_colors.iterator();                            
                        }
                        
                        if ( l_merge == null ) {
                                if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug.log ( "MergeRows, merge object found: " + m_Name + ", " + l_merge );
                                return SKIP_BODY;
                        }
                        
                        Vector l_vector = l_merge.getMergeRows(m_Name);
                        
                        // No rows: print displayIfNull if set, otherwise nothing, and never
                        // evaluate the body.
                        if ( l_vector == null || l_vector.size() == 0 ) {
                                if ( m_DisplayIfNull != null ) pageContext.getOut().print(m_DisplayIfNull); else pageContext.getOut().print("");
                                if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug.log ( "MergeRows, no rows found: " + m_Name + ", " + l_vector );
                                return SKIP_BODY;
                        }
                        if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug.log ( "MergeRows, start: " + m_Name + ", " + l_vector.size() + " items" );
                        
                        m_Iterator = l_vector.iterator();
                        // The list is known to be non-empty here, so taking the first row cannot
                        // run out of elements; it is registered before the body is evaluated for
                        // the first time.
                        JspMerge l_JspMerge = (JspMerge) m_Iterator.next();
                        JspMerge.setInstance (pageContext.getSession(), m_Name, l_JspMerge);
                        
                } catch ( Exception e ) {
                        // With debugging off the failure ends the tag; with debugging on it is
                        // only logged, and execution falls through to evaluate the body anyway.
                        if ( JspDebug.getDebugLevel() == JspDebug.DEBUG_NONE ) throw new JspTagException ( "Merge: " + e );
                        m_Debug.log ( "Exception: MergeRows: " + e );
                }
                
                if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug.log ( "MergeRows, processing row: " + m_Name + ", " + m_RowNumber );
                return EVAL_BODY_BUFFERED;
        }
        public int doAfterBody() throws JspException {
                try {
                        if ( bodyContent != null ) {

                                JspWriter out = getPreviousOut();
        
                                String l_strBody = bodyContent.getString();
                                
                                if ( m_ReplaceColor != null ) {
                                        // Example: with two colors A and B and three rows, the
                                        // rows get A, B, A, because after B the iterator is
                                        // exhausted and is reset to the start of the list.
                                        l_strBody = TokenReplacer.searchReplaceString ( l_strBody, m_ReplaceColor, ( String )m_colorIterator.next());
                                        if ( !m_colorIterator.hasNext() ) m_colorIterator = m_colors.iterator();                            
                                }

                                out.print(l_strBody);
                                
                                // Clearing the buffer makes the next pass start empty; otherwise
                                // each row would be printed again together with all the rows
                                // before it.
                                bodyContent.clearBody();
                        }
                        
                        // After the last row, null is registered under name and the loop ends.
                        if ( !m_Iterator.hasNext() ) {
                                if ( JspDebug.getDebugLevel() != JspDebug.DEBUG_NONE ) m_Debug.log ( "MergeRows, end: " + m_Name + ", " + m_RowNumber );
                                JspMerge.setInstance(pageContext.getSession(), m_Name, null);
                                return SKIP_BODY;
                        } 
                        
                        // Registers the next row before returning EVAL_BODY_AGAIN, so the next
                        // evaluation of the body sees that row's tokens.
                        JspMerge l_merge = (JspMerge) m_Iterator.next();
                        JspMerge.setInstance ( pageContext.getSession(), m_Name, l_merge );
                        
                        m_RowNumber++;
                        
                } catch ( IOException io ) {
                        throw new JspException("Error:" + io.getMessage());
                }

                return EVAL_BODY_AGAIN;
        }
}
