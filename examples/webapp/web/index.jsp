<html><head><title>The valdatra example</title></head><body>
<h1>The valdatra web layer</h1>
<ul>
<li><a href="merge.do">Merge tags and entity display filters</a></li>
<li><a href="edit.do">Entity edit tag: a new item</a></li>
<li><a href="search.do">Entity search tag and paged results</a></li>
<li><a href="form.do">Struts form with the zl tags</a></li>
<li><a href="tags.do">zl display tags</a></li>
<li><a href="account.do">An action with a security step</a></li>
<li><a href="documents/guide.intro.txt">A stored document</a> (<a href="documents/guide.intro.txt?download=true">download</a>)</li>
</ul>
</body></html>
