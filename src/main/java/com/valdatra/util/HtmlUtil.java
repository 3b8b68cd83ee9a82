/*
 * Static helpers for building web output: an anchor tag, cookies copied to each domain listed in
 * the cookie.domains property, and a marker-cookie check of which listed domain the browser
 * returns. Others encode and decode URL parameters, escape HTML and format null values with
 * defaults. The cookie methods read the domain list through Config on every call. The only shared
 * state is the token table for textToHtml, built on first use.
 */
package com.valdatra.util;

import com.valdatra.template.TokenReplacer;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
   This class is used to house utility functions related to HTML.
*/
public class HtmlUtil
{
    /**
     * Built on the first textToHtml call and reused by every later call.
     */
    protected static Hashtable m_textToHtmlTokens;
    
    public static String createLink(String href, String text)
    {
        StringBuffer buffer = new StringBuffer();
        // href and text are inserted as given, without escaping.
        buffer.append("<a href='").append(href).append("'>");
        buffer.append(text).append("</a>");
        return buffer.toString();
    }
    
    public static void addCookieAcrossAllDomains(Cookie c, HttpServletResponse response)
    {
        Config.getInstance();
        String domain = Config.getProperty("cookie.domains");
        Vector v = Util.getVectorFromMVString(domain);
        // Each configured domain gets its own clone of c, so setting the domain leaves the
        // caller's cookie unchanged; with no domains configured, c itself is added.
        if (v != null && v.size() > 0)
        {
            for(int i=0;i < v.size();i++)
            {
                Cookie cookie = (Cookie)c.clone();
                cookie.setDomain((String)v.elementAt(i));
                response.addCookie(cookie);
            }
        }
        else
            response.addCookie(c);
    }
    
    public static void initGetCookieDomain(HttpServletResponse response)
    {
        Config.getInstance();
        String domain = Config.getProperty("cookie.domains");
        Vector v = Util.getVectorFromMVString(domain);
        if (v != null && v.size() > 0)
        {
            for(int i=0;i < v.size();i++)
            {
                // Marker cookies are numbered by their position in the domain list
                // (auto_qualify_0, auto_qualify_1 and so on); getCookieDomain uses the same
                // numbering to map a returned marker back to its domain.
                Cookie cookie = new Cookie("auto_qualify_" + i , "blank");
                cookie.setDomain((String)v.elementAt(i));
                response.addCookie(cookie);
            }
        }
        else
        {
            Cookie cookie = new Cookie("auto_qualify" , "blank");
            response.addCookie(cookie);
        }    
    }

    public static String getCookieDomain(HttpServletRequest request) throws Exception
    {
        Config.getInstance();
        String domain = Config.getProperty("cookie.domains");
        Vector v = Util.getVectorFromMVString(domain);
        if (v != null && v.size() > 0)
        {
            for(int i=0;i < v.size();i++)
            {
                // The first marker found decides: if auto_qualify_0 is absent but auto_qualify_1
                // is present, the second configured domain is returned.
                Cookie cookie = getCookie(request, "auto_qualify_" + i);
                if (cookie != null)
                {
                    return (String)v.elementAt(i);
                }
            }
        }
        else
        {
            Cookie cookie = getCookie(request, "auto_qualify");
            if (cookie != null)
            {
                // Without a domain list, the domain attribute of the returned cookie is passed on
                // as received; null comes back when no marker was sent.
                return cookie.getDomain();
            }
        }
        return null;
    }

	/* Get the cookie from the request. */
    public static Cookie getCookie(HttpServletRequest request, String name)
    {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) return null;
        for(int i=0;i < cookies.length;i++)
        {
            // Returns the first exact, case-sensitive name match.
            if (cookies[i].getName().equals(name))
                return cookies[i];
        }
        return null;
    }
   
	/* Get the count of cookies by the name "name". */ 
    public static int getCookieCount(HttpServletRequest request, String name)
    {
        if (name == null) return 0;
        int count = 0;
        Cookie[] cookies = request.getCookies();
        if (cookies == null) return 0;
        for(int i=0;i < cookies.length;i++)
        {
            // Counts every cookie with this name, because a request can carry several with the
            // same name.
            if (name.equals(cookies[i].getName()))
                count++;
        }
        return count;
    }
    
    /**
     * Only ASCII letters and "$-_.," pass through unchanged, so digits are percent-encoded too.
     * For example, space gives "%20" and a newline gives "%0A"; a character above 0xFF gives
     * "%u" and four digits, such as "%u20AC".
     */
    public static String encodeUrlParam(String source)
    {
        StringBuffer buffer = new StringBuffer();
        for(int i=0;i < source.length();i++)
        {
            char c = source.charAt(i);
            if (c >= 'a' && c <= 'z')
                buffer.append(c);
            else if (c >= 'A' && c <= 'Z')
                buffer.append(c);
            else if ("$-_.,".indexOf(c) >= 0)
                buffer.append(c);
            else
            {
                buffer.append('%');
                // A single hex digit is padded with a leading zero so every escape has two digits,
                // or "u" and four above 0xFF.
                String hex = Integer.toHexString(c).toUpperCase();
                // Examples: U+0100 gives hex "100", which becomes "%u0100"; U+20AC gives "%u20AC";
                // a tab gives "%09".
                if (c > 0xFF)
                    buffer.append(hex.length() == 3 ? "u0" : "u");
                else if (hex.length() == 1)
                    buffer.append('0');
                buffer.append(hex);
            }
        }
        return buffer.toString();
    }
    
    /**
     * "+" becomes a space. "%" must be followed by two hex digits, or "u" and four, and non-hex
     * digits throw IllegalArgumentException.
     */
    public static String decodeUrlParam(String s)
    {
        StringBuffer buffer = new StringBuffer();
        for(int i=0; i < s.length();i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
                case '+':
                    buffer.append(' ');
                    break;
                case '%':
                    try
                    {
                        // The two characters after "%" (five after "%u") are consumed by skipping i
                        // forward, so they are not copied again.
                        boolean wide = s.startsWith("u", i + 1);
                        // A "%" too close to the end makes substring throw
                        // StringIndexOutOfBoundsException, which is not turned into
                        // IllegalArgumentException. Example: "a%20b+c" decodes to "a b c".
                        String hex = wide ? s.substring(i + 2, i + 6) : s.substring(i + 1, i + 3);
                        buffer.append((char)Integer.parseInt(hex, 16));
                        // Together with the loop's own increment, this moves past the whole
                        // escape: three characters for %20 and six for %u20AC.
                        i += wide ? 5 : 2;
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException();
                    }
                    break;
                default:
                    buffer.append(c);
                    break;
            }
        }
        return buffer.toString();        
    }
    
    public static String blankIfNull(Object s)
    {
        return s == null ? "" : s.toString();
    }
    
    public static String blankIfNull(Date d, DateFormat df)
    {
        return d == null ? "" : df.format(d);
    }
    
    public static String ifNull(Integer i, int defaultVal)
    {
        return i == null ? Integer.toString(defaultVal) : i.toString();
    }
    
    public static String ifNull(Object o, Object defaultVal)
    {
        // defaultVal is dereferenced only when o is null.
        return o == null ? defaultVal.toString() : o.toString();
    }

    public static String ifNull(Date d, DateFormat df, Object o)
    {
        // o is used only when d is null: a Date default is formatted with df, and anything else
        // goes through toString.
        if (d != null) return df.format(d);
        if (o instanceof Date) return df.format((Date)o);
        return o.toString();
    }
    
    public static String escapeHtml(String s)
    {
        // Null and empty input both return "". Each input character is replaced at most once, so
        // the entities produced here are not escaped again: "<a href='x'>" gives "&lt;a
        // href=&#146;x&#146;&gt;".
        if ((s != null) && (!s.equals("")))
        {
            StringBuffer buffer = new StringBuffer();
            for(int i=0; i < s.length();i++)
            {
                char c = s.charAt(i);
                if (c == '&')
                    buffer.append("&amp;");
                else if (c == '"')
                    buffer.append("&quot;");
                else if (c == '\'')
                    buffer.append("&#146;");
                else if (c == '>')
                    buffer.append("&gt;");
                else if (c == '<')
                    buffer.append("&lt;");
                else
                    buffer.append(c);
            }
            s = buffer.toString();
        }
        else
            s = "";
        return s;
    }
    
    public static String removeEscapeChars(String s)
    {    
        if ((s != null) && (!s.equals("")))
        {
            StringBuffer buffer = new StringBuffer();
            for(int i=0; i < s.length();i++)
            {
                char c = s.charAt(i);
                // The five characters that escapeHtml replaces are dropped here instead: "a<b>&c"
                // gives "abc".
                if (c == '&' || c == '"' || c == '\'' || c == '>' || c == '<')
                    ;
                else
                    buffer.append(c);
            }
            s = buffer.toString();
        }
        else
            s = "";
        return s;
    }
    
    public static String textToHtml(String s)
    {
        if (s == null) return "";
        
        // Maps a tab, a pair of spaces and a newline to non-breaking spaces and a line break, for
        // TokenReplacer to substitute.
        if (m_textToHtmlTokens == null)
        {
            m_textToHtmlTokens = new Hashtable();
            m_textToHtmlTokens.put("\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            m_textToHtmlTokens.put("  ", "&nbsp;&nbsp;");
            m_textToHtmlTokens.put("\n", "<BR>");
        }
        return TokenReplacer.searchReplaceString(s, m_textToHtmlTokens);
    }

	public static String getChecked(String setting, Boolean defalt)
	{
		// A setting read as true wins; otherwise defalt decides. A setting read as false therefore
		// still returns "checked" when defalt is true, and "" means unchecked.
		if (setting != null && Util.getBooleanFromString(setting))
			return "checked";
		if (defalt != null && defalt.booleanValue() == true)
			return "checked";
		return "";
	}
}
