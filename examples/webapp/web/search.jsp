<%@ taglib prefix="zl" uri="http://www.valdatra.com/tags/zl" %>
<%@ taglib prefix="ex" uri="/WEB-INF/example.tld" %>
<html><head><title>Search items</title></head><body>
<zl:errors/>
<form method="post" action="search.do">
<p>Title contains <ex:search id="search" property="title" searchType="like"><input type="text" size="20"></ex:search></p>
<p>Categories <ex:search id="search" property="category" searchType="multipleOr" selectOptionsList="categories"><select multiple size="3"></select></ex:search></p>
<p>Price is <ex:search id="search" property="price" searchType="exact" filterType="currency"><input type="text" size="8"></ex:search></p>
<p><input type="submit" value="Search"></p>
</form>
</body></html>
