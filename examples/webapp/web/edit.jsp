<%@ taglib prefix="merge" uri="http://www.valdatra.com/tags/merge" %>
<%@ taglib prefix="zl" uri="http://www.valdatra.com/tags/zl" %>
<%@ taglib prefix="ex" uri="/WEB-INF/example.tld" %>
<html><head><title>New item</title></head><body>
<zl:errors/>
<p class="saved"><merge:token token="saved" displayIfNull="Nothing saved yet."/></p>
<form method="post" action="edit.do" enctype="multipart/form-data">
<p>Title <ex:edit id="item" property="title" required="true" errorMessageRequired="Please enter a title."><input type="text" size="30" maxlength="200"></ex:edit></p>
<p>Description <ex:edit id="item" property="body"><textarea rows="3" cols="40"></textarea></ex:edit></p>
<p>Category <ex:edit id="item" property="category" selectOptionsList="categories" selectOptionsMessage="Choose one"><select></select></ex:edit></p>
<p>Price <ex:edit id="item" property="price" filterType="currency"><input type="text" size="8"></ex:edit></p>
<p>In stock <ex:edit id="item" property="active" filterType="boolean"><input type="checkbox"></ex:edit></p>
<p>Attachment <ex:edit id="item" property="attachment"><input type="file"></ex:edit></p>
<p><input type="submit" value="Save"></p>
</form>
</body></html>
