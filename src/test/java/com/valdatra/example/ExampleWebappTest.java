/*
 * Starts the example web application in an embedded Jetty server once for the class and drives it
 * over HTTP. Browser keeps one session's cookie and the last connection, so tests can check
 * headers such as Location and Content-Type after a request. Each test requests or posts a page
 * and searches the returned HTML with assertHas; some also read the saved rows back through Item.
 * Tests that create rows put System.nanoTime in the title so their query finds only this run's
 * row.
 */
package com.valdatra.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web layer's jobs, run as page requests against the example web application in
 * Jetty; each page's HTML is read back.
 */
public class ExampleWebappTest {

    /**
     * Shared by all tests; started before the first and stopped after the last.
     */
    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; requests read it back through
        // ExampleServer.port.
        server = ExampleServer.start(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** One browser session: it keeps the session cookie and the last response's headers. */
    static class Browser {
        /**
         * Just the name=value part of the cookie, sent back on every later request so the server
         * sees one session.
         */
        String cookie;
        /**
         * Kept so a test can read headers of the response it just received.
         */
        HttpURLConnection last;

        String get(String path) throws Exception {
            return send(path, null, null);
        }

        /** Posts name, value pairs as a form. */
        String post(String path, String... fields) throws Exception {
            StringBuffer body = new StringBuffer();
            // Fields come as name, value pairs, so the count must be even; a repeated name, as in
            // the search test, posts several values.
            for (int i = 0; i < fields.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            return send(path, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"));
        }

        /** Posts name, value pairs as multipart/form-data; a value starting with @ is a file of that name. */
        String postMultipart(String path, String... fields) throws Exception {
            // Parts are divided by the boundary XyZ; a value starting with @ becomes a file part
            // named by the rest of the value, and its content is always "uploaded text".
            StringBuffer body = new StringBuffer();
            for (int i = 0; i < fields.length; i += 2) {
                body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append('"');
                if (fields[i + 1].startsWith("@")) {
                    body.append("; filename=\"").append(fields[i + 1].substring(1)).append("\"\r\nContent-Type: text/plain");
                }
                body.append("\r\n\r\n").append(fields[i + 1].startsWith("@") ? "uploaded text" : fields[i + 1]).append("\r\n");
            }
            // The closing boundary ends the body.
            body.append("--XyZ--\r\n");
            return send(path, "multipart/form-data; boundary=XyZ", body.toString().getBytes("UTF-8"));
        }

        String send(String path, String type, byte[] body) throws Exception {
            last = (HttpURLConnection) new URL("http://localhost:" + ExampleServer.port(server) + path).openConnection();
            // Redirects aren't followed, so the search tests can read the Location header
            // themselves.
            last.setInstanceFollowRedirects(false);
            if (cookie != null) {
                last.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                last.setDoOutput(true);
                last.setRequestProperty("Content-Type", type);
                OutputStream out = last.getOutputStream();
                out.write(body);
                out.close();
            }
            // Keeps the part before the first semicolon, dropping attributes such as the path.
            String setCookie = last.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                cookie = setCookie.split(";")[0];
            }
            // Statuses from 400 up are read from the error stream, because getInputStream throws
            // for them.
            InputStream in = last.getResponseCode() < 400 ? last.getInputStream() : last.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                bytes.write(b);
            }
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Fails on the first missing part and shows the whole page in the message.
     */
    static void assertHas(String page, String... parts) {
        for (int i = 0; i < parts.length; i++) {
            assertTrue("no " + parts[i] + " in:\n" + page, page.indexOf(parts[i]) >= 0);
        }
    }

    @Test
    public void mergeTagsRenderTheActionsTokensRowsAndDebugLog() throws Exception {
        String page = new Browser().get("/merge.do");
        assertHas(page, "<h1>Items</h1>", "2 items below.", "Welcome, reader.", "No discount today.",
            "<tr bgcolor=\"#eeeeee\"><td class=\"name\">Garden guide</td>", "<td class=\"price\">$1,234.50</td>",
            "<tr bgcolor=\"#ffffff\"><td class=\"name\">Pocket knife</td>",
            // a row's own tokens still merge after a nested rows tag
            "<td class=\"words\">[Garden][guide]</td>\n<td class=\"note\">end of Garden guide</td>",
            "<!-- ", " ms: ExampleAction: merge filled with 2 items-->");
        // Content marked as hidden must not reach the page.
        assertFalse(page.contains("Hidden"));
    }

    @Test
    public void displayTagFiltersFormatEachType() throws Exception {
        // One item shown through each display filter; the date, time, currency and percentage
        // texts fix the formats expected.
        String page = new Browser().get("/merge.do");
        assertHas(page, "<h2>Item &laquo;Garden guide&raquo;</h2>", "<dd id=\"date\">3/1/24</dd>",
            "<dd id=\"time\">9:30 AM</dd>", "<dd id=\"datetime\">Mar 1, 2024 9:30 AM</dd>",
            "<dd id=\"currency\">$12.50</dd>", "<dd id=\"percentage\">25.0%</dd>",
            "<dd id=\"boolean\">In stock</dd>", "<dd id=\"null\">(none)</dd>",
            // in debug mode a filter that doesn't fit the property's type is reported in the page
            "<dd id=\"wrong\"><font color=red>[Error (item.price): javax.servlet.jsp.JspTagException: Can not used filter on property with type: class java.lang.Float");
    }

    @Test
    public void editTagRendersInputsAndSavesThePostedItemWithItsUpload() throws Exception {
        Browser browser = new Browser();
        assertHas(browser.get("/edit.do"), "<input type=\"text\" name=\"root.item.title\" size=\"30\" MaxLength=\"200\"/>",
            "<textarea name=\"root.item.body\" rows=\"3\" cols=\"40\"></textarea>",
            "<option value=\"\">Choose one</option><option value=\"book\">Book</option>",
            "<option value=\"home &amp; garden\">Home &amp; garden</option>",
            "<input type=\"checkbox\" name=\"root.item.active\" value=\"1\"/>", "<input type=\"file\" name=\"root.item.attachment\"/>");
        // A unique title, so the query below finds only the row saved by this run.
        String title = "Lamp " + System.nanoTime();
        String page = browser.postMultipart("/edit.do", "root.item.title", title, "root.item.body", "Brass",
            "root.item.category", "tool", "root.item.price", "$1,250.00", "root.item.active", "1",
            "root.item.attachment", "@lamp-" + title.substring(5) + ".txt");
        assertHas(page, "Saved item ", ": " + title + "</p>");
        Vector saved = new Item().findBySQL("select * from example_item where title = ?", new Object[] { title });
        Item item = (Item) saved.get(0);
        assertEquals(Float.valueOf(1250), item.getPrice());
        assertEquals(Boolean.TRUE, item.getActive());
        assertEquals("tool", item.getCategory());
        assertEquals("lamp-" + title.substring(5) + ".txt", item.getAttachment());
        // Called before Config.getProperty reads the upload directory.
        Config.getInstance();
        assertEquals("uploaded text", Util.readFileIntoString(new File(Config.getProperty("filesystem.upload"), item.getAttachment())));
    }

    @Test
    public void editTagSendsBackEmptyRequiredAndInvalidFieldsAsTyped() throws Exception {
        Browser browser = new Browser();
        browser.get("/edit.do");
        // An empty required title and an unparsable price: both messages are shown, the typed
        // values are sent back, and nothing is saved.
        String page = browser.postMultipart("/edit.do", "root.item.title", "", "root.item.price", "abc", "root.item.category", "food");
        assertHas(page, "<li>Please enter a title.</li><li>Please enter a valid currency amount for: price</li>",
            "name=\"root.item.price\" size=\"8\" value=\"abc\"/>", "<option value=\"food\" selected>", "Nothing saved yet.");
    }

    @Test
    public void editTagShowsAFailedUploadAndSavesNothing() throws Exception {
        Browser browser = new Browser();
        browser.get("/edit.do");
        String title = "Heavy " + System.nanoTime();
        // A body of 1,100,000 characters makes the post too large; the page reports the error and
        // the query below finds no row with this title.
        String page = browser.postMultipart("/edit.do", "root.item.title", title, "root.item.body", new String(new char[1100000]).replace('\0', 'x'));
        assertHas(page, "<li>An error has occured, please make sure the file exists: java.io.IOException: Posted content length of ",
            "Nothing saved yet.");
        assertEquals(0, new Item().findBySQL("select * from example_item where title = ?", new Object[] { title }).size());
    }

    @Test
    public void searchTagBuildsTheSearchAndResultsPage() throws Exception {
        Browser browser = new Browser();
        browser.get("/search.do");
        // Two values for category; the results below list only book items.
        browser.post("/search.do", "root.search.title", "guide", "root.search.category", "book", "root.search.category", "food");
        // The search post answers with a redirect, and Location holds the results address with its
        // search id.
        String results = browser.last.getHeaderField("Location");
        assertHas(results, "/results.do?search_id=", "&current_page=1");
        // The host part is cut off because Browser adds it again.
        String page = browser.get(results.substring(results.indexOf("/results.do")));
        // Page 1 shows 2 of the 3 matches, so page 2 below shows only the third.
        assertHas(page, "Displaying 1 - 2 of 3", "<li>Garden guide (book)</li>\n<li>Bread guide (book)</li>",
            "<li class=\"pager-currentpage\">1</li>", "&current_page=2'>Next</a>");
        page = browser.get(results.substring(results.indexOf("/results.do")).replace("current_page=1", "current_page=2"));
        assertHas(page, "Displaying 3 - 3 of 3", "<li>Herb guide (book)</li>", "&current_page=1'>Previous</a>");
    }

    @Test
    public void searchTagParsesAValueThroughItsFilter() throws Exception {
        Browser browser = new Browser();
        browser.get("/search.do");
        // The currency text is parsed through the field's filter before searching, and only Herb
        // guide matches.
        browser.post("/search.do", "root.search.price", "$9.75");
        String results = browser.last.getHeaderField("Location");
        assertHas(browser.get(results.substring(results.indexOf("/results.do"))), "Displaying 1 - 1 of 1", "<li>Herb guide (book)</li>");
    }

    @Test
    public void strutsFormConvertsFieldsIntoTheBeanAndKeepsBadEntriesAsTyped() throws Exception {
        Browser browser = new Browser();
        browser.get("/form.do");
        String page = browser.post("/form.do", "vo(name)", "Ann", "vo(age)", "30", "vo(joined)", "01/02/2020",
            "vo(about)", "Gardens", "vo(secret)", "s3", "vo(color)", "green", "vo(size)", "L", "vo(subscribed)", "on",
            "_CHECKBOXES", "vo(subscribed);");
        assertHas(page, "<!--**Messages START**--><p class=\"message\">Saved Ann.</p><!--**Messages END**-->",
            "name=\"vo(age)\" size=\"3\" value=\"30\">",
            "name=\"vo(joined)\" value=\"01/02/2020\">", "<textarea name=\"vo(about)\" cols=\"30\" rows=\"3\">Gardens</textarea>",
            "<input type=\"password\" name=\"vo(secret)\" value=\"s3\">", "<option value=\"green\" selected>Green</option>",
            "value=\"L\" checked=\"checked\">", "<input type=\"checkbox\" name=\"vo(subscribed)\" value=\"on\" checked=\"checked\">");
        // The second post leaves the name empty, the age and date unparsable, and omits the
        // checkbox while still listing it in _CHECKBOXES.
        page = browser.post("/form.do", "vo(name)", "", "vo(age)", "12x", "vo(joined)", "13/45/2020", "_CHECKBOXES", "vo(subscribed);");
        assertHas(page, "<li>An entry is required for Name.</li>", "<li>Invalid entry for Age: Invalid number</li>",
            "<li>Invalid entry for Joined, value must be a date</li>", "name=\"vo(age)\" size=\"3\" value=\"12x\">",
            "name=\"vo(joined)\" value=\"13/45/2020\">",
            // a box missing from the post is cleared through the form's list of checkboxes
            "<input type=\"checkbox\" name=\"vo(subscribed)\" value=\"on\">");
    }

    @Test
    public void formFieldValidatorRejectsAValueThatParses() throws Exception {
        Browser browser = new Browser();
        browser.get("/form.do");
        // 200 parses as a number but is outside the validator's range of 0 to 130, and is sent
        // back as typed.
        String page = browser.post("/form.do", "vo(name)", "Ann", "vo(age)", "200");
        assertHas(page, "<li>Invalid entry for Age: must be from 0 to 130</li>", "value=\"200\">");
    }

    @Test
    public void displayTagsRenderTheirValues() throws Exception {
        // One page with many display tags; each expected fragment checks one tag's output.
        String page = new Browser().get("/tags.do");
        assertHas(page, "Total price: 1247.0", "<p id=\"equal\">Ann likes red.</p>", "<p id=\"notEqual\">Not blue.</p>",
            "Ann and Bob are the same age.", "<p id=\"noBean\">Nobody is not Bob.</p>", "<p id=\"time\">Posted 3 hours ago.</p>",
            "<div class=\"short\"><p>Abcdefgh- ijklmnop is a long w ...</p></div>",
            "runs on past its limit, see <a href=\"http://localhost/more\">more</a>.</p></div>",
            "<p id=\"wordLimitOff\">Abcdefghijklmnop is a long word",
            "<div><p>Likes <a href=\"http://localhost/garden\">gardens</a>.</p></div>",
            "<p id=\"replaceBean\">Ann likes red.</p>", "<p id=\"replaceEntity\">Garden guide costs 12.5.</p>",
            "<span class=\"negative\">-12.5</span>", "<p id=\"write\">Name <span>Ann</span></p>");
    }

    @Test
    public void baseActionRunsItsSecurityStepBeforeTheProcessStep() throws Exception {
        Browser browser = new Browser();
        // Without a signed-in user the security step stops the request with an error.
        assertHas(browser.get("/account.do"), "<ul class=\"errors\"><li>Please sign in to see your account.</li></ul>");
        assertHas(browser.get("/account.do?user=ann"), "Signed in as ann.");
        // The sign-in from the previous request is kept through the session cookie.
        assertHas(browser.get("/account.do"), "Signed in as ann.");
    }

    @Test
    public void documentServletServesAStoredDocumentInlineOrAsADownload() throws Exception {
        Browser browser = new Browser();
        // The same document is served inline as text/plain, and with download=true as
        // application/download.
        assertEquals("An introduction to the example documents.\n", browser.get("/documents/guide.intro.txt"));
        assertEquals("text/plain", browser.last.getContentType());
        browser.get("/documents/guide.intro.txt?download=true");
        assertEquals("application/download", browser.last.getContentType());
        assertEquals("The document was not found.", browser.get("/documents/guide.missing.txt"));
        // A name holding an encoded ".." gets the same not-found answer as a missing document.
        assertEquals("The document was not found.", browser.get("/documents/%2E%2E.storage.guide.intro.txt"));
        // each document served is closed again
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("/guide/intro"));
        }
    }
}
