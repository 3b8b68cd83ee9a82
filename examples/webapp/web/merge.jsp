<%@ taglib prefix="merge" uri="http://www.valdatra.com/tags/merge" %>
<%@ taglib prefix="ex" uri="/WEB-INF/example.tld" %>
<html><head><title>Merge tags</title></head><body>
<h1><merge:token token="title"/></h1>
<p><merge:token token="count" replaceText="COUNT">COUNT items below.</merge:token>
<merge:text replaceText="WHO" withValue="reader">Welcome, WHO.</merge:text></p>
<table id="items">
<merge:rows name="items" alternateColors="#eeeeee,#ffffff" replaceColor="ROWCOLOR" displayIfNull="<tr><td>No items.</td></tr>">
<tr bgcolor="ROWCOLOR"><td class="name"><merge:token token="name" fromRows="items"/></td>
<td class="price"><ex:display id="item" property="price" filterType="currency" fromRows="items"/></td>
<td class="words"><merge:rows name="words" fromRows="items">[<merge:token token="word" fromRows="words"/>]</merge:rows></td>
<td class="note"><merge:token token="note" fromRows="items"/></td></tr>
</merge:rows>
</table>
<merge:remove ifTokenExists="discount"><p>No discount today.</p></merge:remove>
<merge:remove ifTokenExists="title"><p>Hidden: the title is set.</p></merge:remove>

<h2>Item <ex:display id="item" property="title" replaceText="TITLE">&laquo;TITLE&raquo;</ex:display></h2>
<dl>
<dt>Date</dt><dd id="date"><ex:display id="item" property="created" filterType="date"/></dd>
<dt>Time</dt><dd id="time"><ex:display id="item" property="created" filterType="time"/></dd>
<dt>Date and time</dt><dd id="datetime"><ex:display id="item" property="created" filterType="datetime" filterDateFormat="medium"/></dd>
<dt>Price</dt><dd id="currency"><ex:display id="item" property="price" filterType="currency"/></dd>
<dt>Rate</dt><dd id="percentage"><ex:display id="item" property="rate" filterType="percentage" filterMinimumFractionDigits="1"/></dd>
<dt>In stock</dt><dd id="boolean"><ex:display id="item" property="active" filterType="boolean" filterDisplayIfTrue="In stock"/></dd>
<dt>Attachment</dt><dd id="null"><ex:display id="item" property="attachment" displayIfNull="(none)"/></dd>
<dt>Wrong filter</dt><dd id="wrong"><ex:display id="item" property="price" filterType="date"/></dd>
</dl>
<merge:flushDebugLogs/>
</body></html>
