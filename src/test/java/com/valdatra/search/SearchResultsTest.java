/*
 * Checks how SearchResults splits a list into pages and renders the summary, pager bar and hidden
 * request fields. `results` builds the integers 1..count as the objects, with search id 4 and page
 * results.jsp, so a page's contents show their positions directly. `pages` pulls the page numbers
 * out of a pager bar. `range` builds the expected number lists.
 */
package com.valdatra.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Search results paged for a web page.
 */
public class SearchResultsTest
{
    private static SearchResults results(int count, int currentPage)
    {
        Vector objects = new Vector();
        for (int i = 1; i <= count; i++)
            objects.add(i);
        SearchResults results = new SearchResults();
        results.setObjects(objects);
        results.setSearchId(4);
        results.setSearchResultsPage("results.jsp");
        results.setCurrentPage(currentPage);
        return results;
    }

    /** The page numbers a pager bar shows, the last-page link included. */
    private static List<Integer> pages(String bar)
    {
        List<Integer> pages = new ArrayList<Integer>();
        // Only page and current-page items match; the previous and next items use other classes.
        // The anchor is optional because the current page is rendered without a link.
        Matcher m = Pattern.compile("<li class=\"pager-(?:page|currentpage)\">(?:<a [^>]*>)?(\\d+)").matcher(bar);
        while (m.find())
            pages.add(Integer.valueOf(m.group(1)));
        return pages;
    }

    private static List<Integer> range(int from, int to)
    {
        List<Integer> pages = new ArrayList<Integer>();
        for (int i = from; i <= to; i++)
            pages.add(i);
        return pages;
    }

    @Test
    public void showsTheCurrentPageWithSummaryAndPagerBar() throws Exception
    {
        // Page 3 of 25 holding 21 to 25 means ten objects per page, so there are three pages.
        SearchResults results = results(25, 3);
        // The "&" in the value is encoded as %26 inside pager URLs and escaped as &amp; in the
        // hidden input.
        results.addRequestValue("q", "a&b");
        assertEquals(Arrays.asList(21, 22, 23, 24, 25), results.getCurrentPageObjects());
        assertEquals(3, results.getTotalSearchResultPages());
        assertEquals("Displaying 21 - 25 of 25", results.getSearchResultsSummary());
        // On the last page the bar ends with the current page and has no Next item.
        assertEquals("<li class=\"pager-previous\"><a href='results.jsp?q=a%26b&amp;search_id=4&current_page=2'>Previous</a></li>"
            + "<li class=\"pager-page\"><a href='results.jsp?q=a%26b&amp;search_id=4&current_page=1'>1</a></li>"
            + "<li class=\"pager-page\"><a href='results.jsp?q=a%26b&amp;search_id=4&current_page=2'>2</a></li>"
            + "<li class=\"pager-currentpage\">3</li>", results.getSearchResultsBar());
        assertEquals("<input type=\"hidden\" name=\"q\" value=\"a&amp;b\">", results.getRequestValuesHidden());
        assertEquals("No results found", results(0, 1).getSearchResultsSummary());
    }

    @Test
    public void pagerBarsShowTenPagesWhenTheWindowMeetsTheEnd() throws Exception
    {
        // 300 objects make 30 pages; near the end, the ten-page window is pinned to 21–30 rather
        // than centred on 29.
        SearchResults results = results(300, 29);
        assertEquals(range(21, 30), pages(results.getSearchResultsBar()));
        assertEquals(range(21, 30), pages(results.getSearchResultsBarSeoFriendly()));
        assertEquals(range(21, 30), pages(results.getSearchResultsBarSeoFriendlyNoParams()));
        results.setCurrentPage(15);
        // Mid-range the window runs 10–19 and is followed by a link to the last page, 30; the Next
        // link points to page 16.
        assertEquals(Arrays.asList(10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 30), pages(results.getSearchResultsBar()));
        assertTrue(results.getSearchResultsBar().endsWith("current_page=16'>Next</a></li>"));
    }
}
