/*
 * Exercises HtmlUtil, XmlUtil and StringCleaner through their static methods, with the servlet
 * request and response built as dynamic proxies, so no servlet container is needed. The response
 * proxy appends each cookie it is handed to m_added, and the tests then read those cookies back by
 * position. The request proxy answers every call with the cookie array it was built with. Cookie
 * behaviour depends on the cookie.domains setting in Config: domains() writes it at the start of a
 * test, and noDomains() clears it after each test.
 */
package com.valdatra.util;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * HtmlUtil (cookies over cookie.domains, URL parameters, escaping, text to HTML), XmlUtil and
 * StringCleaner.
 */
public class HtmlUtilTest
{
    /**
     * A fresh directory for each test, removed afterwards; it holds the XML file and the file
     * named by the external entity.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test method, so this list starts empty in every test
     * and fills in the order the response receives cookies.
     */
    private final List<Cookie> m_added = new ArrayList<Cookie>();

    /** A response that records the cookies added to it. */
    private HttpServletResponse response()
    {
        // The handler ignores which method was called and casts the first argument of any call to
        // Cookie, so the proxy only suits code that calls addCookie on it.
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletResponse.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    m_added.add((Cookie) args[0]);
                    return null;
                }
            });
    }

    /** A request that sends back the given cookies. */
    private static HttpServletRequest request(final Cookie... cookies)
    {
        // Every method returns the same array, so getCookies() yields the given cookies; with no
        // arguments the varargs array is empty, not null.
        return (HttpServletRequest) Proxy.newProxyInstance(HtmlUtilTest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    return cookies;
                }
            });
    }

    private static void domains(String value)
    {
        Config.getInstance();
        Config.setProperty("cookie.domains", value);
    }

    /**
     * Config is static shared state, so a domain list left set by one test would change the cookie
     * results of the tests that run after it.
     */
    @After
    public void noDomains()
    {
        domains("");
    }

    @Test
    public void htmlXmlAndStringHelpers() throws Exception
    {
        // With two domains, one cookie per domain is added, in list order, each carrying the value
        // "ann"; login itself keeps a null domain, so the added cookies are separate objects.
        domains("~.one.example~.two.example~");
        Cookie login = new Cookie("user", "ann");
        HtmlUtil.addCookieAcrossAllDomains(login, response());
        assertEquals(2, m_added.size());
        assertEquals(".one.example", m_added.get(0).getDomain());
        assertEquals(".two.example", m_added.get(1).getDomain());
        assertEquals("ann", m_added.get(1).getValue());
        assertNull(login.getDomain());

        // Encoding goes further than URLEncoder: the space becomes %20 and even the digit 1
        // becomes %31, while decoding also accepts + for a space.
        assertEquals("a%20b%2Fc%3D%31", HtmlUtil.encodeUrlParam("a b/c=1"));
        assertEquals("a b/c=1", HtmlUtil.decodeUrlParam("a+b%2Fc%3D%31"));
        // The expected output maps the apostrophe to &#146; and the other specials to named
        // entities.
        assertEquals("&lt;b title=&quot;x&quot;&gt;R&amp;D&#146;s&lt;/b&gt;", HtmlUtil.escapeHtml("<b title=\"x\">R&D's</b>"));
        // A tab becomes five &nbsp;, each space becomes one, and a newline becomes <BR>.
        assertEquals("a&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;b&nbsp;&nbsp;c<BR>d", HtmlUtil.textToHtml("a\tb  c\nd"));

        File xml = m_tmp.newFile("visit.xml");
        Util.writeStringIntoFile(xml.getPath(), "<visit id='7'><patient>Smith</patient></visit>");
        assertEquals("7", XmlUtil.getXmlDocument(xml).getDocumentElement().getAttribute("id"));
        Document doc = XmlUtil.getXmlDocument("<visit><patient>Smith</patient></visit>");
        assertEquals("Smith", doc.getElementsByTagName("patient").item(0).getTextContent());

        assertEquals("\"It's\" 'done'", StringCleaner.replaceSmartQuotes("\u201cIt\u2019s\u201d &#8216;done&#8217;"));
        assertEquals("it''s", StringCleaner.quoteQuotes("it's"));
    }

    @Test
    public void cookieDomainIsFoundFromTheProbeCookie() throws Exception
    {
        domains("~.one.example~.two.example~");
        // One probe cookie is sent per domain; the one at index 1 is named auto_qualify_1 and
        // carries .two.example, so the number in the name follows the list position counted from
        // 0.
        HtmlUtil.initGetCookieDomain(response());
        assertEquals("auto_qualify_1", m_added.get(1).getName());
        assertEquals(".two.example", m_added.get(1).getDomain());
        // The request's auto_qualify_1 cookie maps back to the domain at index 1, and the
        // unrelated cookie is ignored; a request with no cookies gives null.
        assertEquals(".two.example", HtmlUtil.getCookieDomain(request(new Cookie("other", "x"), new Cookie("auto_qualify_1", "blank"))));
        assertNull(HtmlUtil.getCookieDomain(request()));

        domains("");
        Cookie plain = new Cookie("user", "ann");
        HtmlUtil.addCookieAcrossAllDomains(plain, response());
        // With no domains the cookie is added unchanged as the same object, at index 2 after the
        // two probe cookies.
        assertSame(plain, m_added.get(2));
        // Cookies are counted by exact name: both "user" cookies count, and "u" does not.
        assertEquals(2, HtmlUtil.getCookieCount(request(plain, new Cookie("user", "bob"), new Cookie("u", "c")), "user"));
    }

    @Test
    public void urlParameterEdges()
    {
        // é encodes as the single escape %E9 and the newline as %0A; the higher characters on the
        // next lines still round-trip through encode and decode.
        assertEquals("%E9%0A", HtmlUtil.encodeUrlParam("\u00e9\n"));
        assertEquals("\u00e9\n", HtmlUtil.decodeUrlParam("%E9%0A"));
        assertEquals("\u20ac\u0101", HtmlUtil.decodeUrlParam(HtmlUtil.encodeUrlParam("\u20ac\u0101")));
        try
        {
            // A malformed escape makes decoding throw IllegalArgumentException instead of passing
            // the text through.
            HtmlUtil.decodeUrlParam("%zz");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        // Null input gives an empty string here, whereas the StringCleaner methods return null.
        assertEquals("", HtmlUtil.escapeHtml(null));
        assertEquals("", HtmlUtil.textToHtml(null));
    }

    @Test
    public void xmlExternalEntitiesAreNotRead() throws Exception
    {
        File secret = m_tmp.newFile("secret.txt");
        Util.writeStringIntoFile(secret.getPath(), "secret");
        // The DOCTYPE declares an external entity pointing at the temporary file; the parsed
        // element's text is empty, so the file's content is not pulled into the document.
        Document doc = XmlUtil.getXmlDocument("<!DOCTYPE v [<!ENTITY s SYSTEM '" + secret.toURI() + "'>]><v>&s;</v>");
        assertEquals("", doc.getDocumentElement().getTextContent());
    }

    @Test
    public void smartQuotesOfEveryKindAndNulls()
    {
        String smart = "\u0091a\u0092 \u0093b\u0094 \u2018c\u2019 \u201cd\u201d &#8220;e&#8221;";
        assertTrue(StringCleaner.containsSmartQuotes(smart));
        assertEquals("'a' \"b\" 'c' \"d\" \"e\"", StringCleaner.replaceSmartQuotes(smart));
        assertFalse(StringCleaner.containsSmartQuotes("'a' \"b\""));
        assertNull(StringCleaner.replaceSmartQuotes(null));
        assertNull(StringCleaner.quoteQuotes(null));
    }
}
