/*
 * Prepares the example's pages: the mapping parameter picks one method, which fills a JspMerge or
 * request attributes, and `process` then forwards to "page". `init` stores a "user" request
 * parameter in the session, and `processSecurity` turns away the "account" page when the session
 * has no user. A posted search is the one case that skips the forward. It checks the search
 * through `ItemSearchTag`, stores paged `SearchResults` and redirects to results.do. The `results`
 * page later reads those stored results. `options` supplies the select lists that the tag classes
 * and `Member` all delegate to.
 */
package com.valdatra.example;

import com.valdatra.search.SearchInfo;
import com.valdatra.search.SearchOrderBy;
import com.valdatra.search.SearchResults;
import com.valdatra.struts.action.BaseAction;
import com.valdatra.struts.form.DynaObjectForm;
import com.valdatra.util.Config;
import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The example's one action: the mapping's parameter names the page it prepares, and its forward
 * "page" shows it.
 */
public class ExampleAction extends BaseAction {

    /**
     * Shared by every instance and returned by `getLogger`.
     */
    private static Logger m_log = Config.getLogger(ExampleAction.class);

    public Logger getLogger() {
        return m_log;
    }

    /**
     * The select options of the example's lists, as {value, label} pairs.
     */
    public static Vector options(String list) {
        // Only "categories" and "colors" have lists; any other name, null included, returns null.
        String[] values = "categories".equals(list) ? new String[] { "book", "tool", "food", "home & garden" }
                        : "colors".equals(list) ? new String[] { "red", "green", "blue" } : null;
        if (values == null) {
            return null;
        }
        Vector options = new Vector();
        for (int i = 0; i < values.length; i++) {
            // The label is the value with its first letter in upper case, so "home & garden"
            // becomes {"home & garden", "Home & garden"}.
            options.add(new String[] { values[i], Character.toUpperCase(values[i].charAt(0)) + values[i].substring(1) });
        }
        return options;
    }

    /**
     * A user parameter signs the session in.
     */
    public void init(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Any "user" parameter, even an empty one, replaces the session's user; without the
        // parameter the session is left as it was.
        if (request.getParameter("user") != null) {
            request.getSession().setAttribute("user", request.getParameter("user"));
        }
    }

    /**
     * The account page is for a signed-in session only.
     */
    public ActionForward processSecurity(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        // Only the account page is guarded. Every other page, and any session holding a user, gets
        // null here in place of a forward.
        if ("account".equals(mapping.getParameter()) && request.getSession().getAttribute("user") == null) {
            addErrorMessage(request, "Please sign in to see your account.");
            return mapping.findForward("denied");
        }
        return null;
    }

    /**
     * A page name not listed below runs no preparation and still forwards to "page".
     */
    public ActionForward process(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String page = mapping.getParameter();
        boolean post = "POST".equals(request.getMethod());
        if (page.equals("merge")) {
            merge(request);
        } else if (page.equals("edit")) {
            edit(request, post);
        } else if (page.equals("search")) {
            if (!post) {
                // A GET on the search page starts an empty merge for the blank form.
                JspMerge.newInstance(request);
            } else if (search(request, response)) {
                // The response was already redirected to results.do, so no forward is returned. A
                // search with errors falls through and shows the page again with its messages.
                return null;
            }
        } else if (page.equals("results")) {
            results(request);
        } else if (page.equals("form")) {
            form(request, (DynaObjectForm) form, post);
        } else if (page.equals("tags")) {
            tags(request);
        }
        return mapping.findForward("page");
    }

    /**
     * Tokens, one item for the display tags, and a row per item with a nested row per word
     * of its title.
     */
    void merge(HttpServletRequest request) throws Exception {
        JspDebug debug = new JspDebug(request, "ExampleAction");
        JspMerge merge = JspMerge.newInstance(request);
        // Takes items with keys up to 2 in key order. `items.get(0)` below throws if the table has
        // none.
        Vector items = new Item().findBySQL("select * from example_item where item_key <= ? order by item_key",
                new Object[] { new Long(2) });
        merge.setToken("title", "Items");
        merge.setToken("count", items.size());
        merge.setEntity("item", (Item) items.get(0));
        for (Iterator i = items.iterator(); i.hasNext();) {
            Item item = (Item) i.next();
            // Each item gets its own "items" row carrying the item as entity "item".
            JspMerge row = merge.addMergeRow("items");
            row.setToken("name", item.getTitle());
            row.setEntity("item", item);
            // Splitting on single spaces turns a title such as "Garden hose" into two "words"
            // rows, "Garden" and "hose". Two spaces in a row would give an empty word.
            String[] words = item.getTitle().split(" ");
            for (int w = 0; w < words.length; w++) {
                row.addMergeRow("words").setToken("word", words[w]);
            }
            // Set after the nested rows, so the row's token comes after its words have been added.
            row.setToken("note", "end of " + item.getTitle());
        }
        debug.log("merge filled with " + items.size() + " items");
    }

    /**
     * A new item's form; a post sets and saves it, or shows the errors over the form as
     * posted.
     */
    void edit(HttpServletRequest request, boolean post) throws Exception {
        // The merge already on the request, possibly null. Only a post whose merge still holds an
        // "item" entity is treated as a submission.
        JspMerge merge = JspMerge.getInstance(request);
        if (post && merge != null && merge.getEntity("item") != null) {
            Item item = (Item) merge.getEntity("item");
            // Parses each posted field into the item through `ItemEditTag.setPropertyValue`. An
            // error may be a single message or a collection; both are passed on as collections.
            Vector errors = new ItemEditTag().setFromRequest(request, merge, "item", item);
            if (errors.size() > 0) {
                for (Iterator i = errors.iterator(); i.hasNext();) {
                    Object error = i.next();
                    addErrorMessages(request, (error instanceof Collection) ? (Collection) error : Collections.singleton(error));
                }
                // Returning keeps the current merge, so the form is shown again over the item as
                // posted, with no fresh Item.
                return;
            }
            // The creation time comes from the server at save time, not from the form.
            item.setCreated(new Date());
            item.save();
            // A new merge drops the posted item, so the form after a save starts blank and only
            // carries the "saved" token.
            merge = JspMerge.newInstance(request);
            merge.setToken("saved", "Saved item " + item.getPK() + ": " + item.getTitle());
        } else {
            merge = JspMerge.newInstance(request);
        }
        merge.setEntity("item", new Item());
        merge.setSelectOptionsList("categories", options("categories"));
    }

    /**
     * The posted search, stored in the session, and a redirect to its first page of results;
     * false when the search has errors.
     */
    boolean search(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ItemSearchTag tag = new ItemSearchTag();
        JspMerge merge = JspMerge.getInstance(request);
        Vector errors = tag.setFromRequest(request, merge, "search", new Item());
        if (errors.size() > 0) {
            // All errors go into one message through `Vector.toString`, for example "[a, b]".
            addErrorMessage(request, errors.toString());
            return false;
        }
        SearchInfo info = tag.getSearchInfo();
        // Ordering by item_key keeps each page's rows the same between requests.
        SearchOrderBy order = new SearchOrderBy();
        order.setTable("example_item");
        order.setField("item_key");
        info.addSearchOrderBy(order);
        SearchResults results = tag.newSearchResults(request, new Item().findBySearchInfo(info), info);
        // Two per page, so five matches make pages of 2, 2 and 1.
        results.setResultsPerPage(2);
        results.sendRedirect(response, "results.do");
        return true;
    }

    /**
     * The current page of a stored search.
     */
    void results(HttpServletRequest request) {
        SearchResults results = SearchResults.getInstance(request);
        // The merge is created before the null check, so the page has one even when the stored
        // search is gone.
        JspMerge merge = JspMerge.newInstance(request);
        if (results == null) {
            addErrorMessage(request, "That search is no longer available.");
            return;
        }
        for (Iterator i = results.getCurrentPageObjects().iterator(); i.hasNext();) {
            merge.addMergeRow("found").setEntity("item", (Item) i.next());
        }
        merge.setToken("summary", results.getSearchResultsSummary());
        try {
            // A pager that fails becomes an error message instead of failing the whole page.
            merge.setToken("pager", results.displaySearchResultsBar("search.do", "results.do"));
        } catch (Exception e) {
            addErrorMessage(request, "No pager: " + e);
        }
    }

    /**
     * A new member on a get; a post was converted into the member by the form, which holds
     * any errors.
     */
    void form(HttpServletRequest request, DynaObjectForm form, boolean post) {
        if (!post) {
            // A GET gives the form a fresh Member to show.
            form.setVo(new Member());
        } else if (form.getActionErrors().size() > 0) {
            // On a post the form has already converted and checked the fields, so its errors only
            // need copying to the request.
            addErrorMessages(request, form.getActionErrors());
        } else {
            ActionMessages messages = new ActionMessages();
            // "msg.saved" is a message resource key, and the member's name is its one argument.
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("msg.saved", ((Member) form.getVo()).getName()));
            saveMessages(request, messages);
        }
    }

    /**
     * The beans the display tags show.
     */
    void tags(HttpServletRequest request) throws Exception {
        // "ann" fills every field the tags show; "bob" has only the same age.
        Member ann = new Member();
        ann.setName("Ann");
        ann.setColor("red");
        ann.setAge(new Integer(30));
        ann.setAbout("Likes [http://localhost/garden gardens].");
        Member bob = new Member();
        bob.setAge(new Integer(30));
        request.setAttribute("member", ann);
        request.setAttribute("other", bob);
        // The same query as the merge page, and `items.get(0)` fails the same way on an empty
        // table.
        Vector items = new Item().findBySQL("select * from example_item where item_key <= ? order by item_key",
                new Object[] { new Long(2) });
        request.setAttribute("items", items);
        request.setAttribute("item", items.get(0));
        // Three hours before now: 3 * 3600 * 1000 = 10,800,000 milliseconds.
        request.setAttribute("posted", new Date(System.currentTimeMillis() - 3 * 3600 * 1000L));
        request.setAttribute("text", "Abcdefghijklmnop is a long word in a text that runs on past its limit, see [http://localhost/more more].");
        request.setAttribute("amount", new BigDecimal("-12.5"));
    }
}
