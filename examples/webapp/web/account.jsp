<html><head><title>Account</title></head><body>
<p class="account">Signed in as <%= session.getAttribute("user") %>.</p>
</body></html>
