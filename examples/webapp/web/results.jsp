<%@ taglib prefix="merge" uri="http://www.valdatra.com/tags/merge" %>
<%@ taglib prefix="zl" uri="http://www.valdatra.com/tags/zl" %>
<%@ taglib prefix="ex" uri="/WEB-INF/example.tld" %>
<html><head><title>Search results</title></head><body>
<zl:errors/>
<p class="summary"><merge:token token="summary"/></p>
<ul class="found">
<merge:rows name="found" displayIfNull="<li>No items found.</li>"><li><ex:display id="item" property="title" fromRows="found"/> (<ex:display id="item" property="category" fromRows="found"/>)</li>
</merge:rows></ul>
<ul class="pager"><merge:token token="pager"/></ul>
<p><a href="search.do">New search</a></p>
</body></html>
