<%@ taglib prefix="zl" uri="http://www.valdatra.com/tags/zl" %>
<%@ taglib prefix="ex" uri="/WEB-INF/example.tld" %>
<html><head><title>Member</title>
<script type="text/javascript">
// the names of the form's checkboxes and radio buttons, which zl:form posts
function getCheckboxes(form) { return "vo(subscribed);"; }
function getRadioButtons(form) { return "vo(size);"; }
</script></head><body>
<zl:errors/>
<zl:messages id="msg" message="true"><p class="message">${msg}</p></zl:messages>
<zl:form action="/form">
<p>Name <ex:text property="vo(name)" zlIsRequired="true" zlSearchType="like"/></p>
<p>Age <ex:text property="vo(age)" size="3" zlValidate="com.valdatra.example.ValidateRange(0-130)"/></p>
<p>Joined <ex:text property="vo(joined)" zlDateFormat="MM/dd/yyyy"/></p>
<p>About <zl:textarea property="vo(about)" rows="3" cols="30"/></p>
<p>Secret <zl:password property="vo(secret)"/></p>
<p>Colour <zl:select property="vo(color)" zlSelectOptionsList="colors" zlPrependOptions="=Pick one"/></p>
<p>Size <zl:radio property="vo(size)" value="S"/> S <zl:radio property="vo(size)" value="L"/> L</p>
<p>Newsletter <zl:checkbox property="vo(subscribed)"/></p>
<p><input type="submit" value="Save"></p>
</zl:form>
</body></html>
