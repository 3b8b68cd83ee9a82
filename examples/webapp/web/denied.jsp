<%@ taglib prefix="zl" uri="http://www.valdatra.com/tags/zl" %>
<html><head><title>Sign in</title></head><body>
<zl:errors/>
<p><a href="account.do?user=ann">Sign in as ann</a></p>
</body></html>
