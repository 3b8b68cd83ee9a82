<%@ taglib prefix="zl" uri="http://www.valdatra.com/tags/zl" %>
<%@ taglib prefix="ex" uri="/WEB-INF/example.tld" %>
<html><head><title>Display tags</title></head><body>
<zl:define id="total" name="items" sumProperty="price"/>
<p id="define">Total price: ${total}</p>
<p id="equal"><zl:equal name="member" property="color" value="red">Ann likes red.</zl:equal><zl:equal name="member" property="color" value="blue">Ann likes blue.</zl:equal></p>
<p id="notEqual"><zl:notEqual name="member" property="color" value="blue">Not blue.</zl:notEqual><zl:notEqual name="member" property="color" value="red">Not red.</zl:notEqual></p>
<p id="sameAge"><zl:equal name="member" property="age" zlIdName="other" value="age">Ann and Bob are the same age.</zl:equal></p>
<p id="noBean"><zl:equal name="nobody" zlIdName="other">Nobody is Bob.</zl:equal><zl:notEqual name="nobody" zlIdName="other">Nobody is not Bob.</zl:notEqual></p>
<p id="time">Posted <zl:formattedTime name="posted"/>.</p>
<div id="limit"><zl:limitTextSize name="text" maxLength="30" maxWordLength="8" convert="wikiToHtml" shortText="SHORT" fullText="FULL" showMoreText=" ..."><div class="short">SHORT</div><div class="full">FULL</div></zl:limitTextSize></div>
<p id="wordLimitOff"><zl:limitTextSize name="text" maxLength="200" maxWordLength="0">SHORT</zl:limitTextSize></p>
<div id="replace"><zl:replace name="member" property="about" replaceText="ABOUT" convert="wikiToHtml"><div>ABOUT</div></zl:replace></div>
<p id="replaceBean"><zl:replaceBean name="member">${member.name} likes ${member.color}.</zl:replaceBean></p>
<p id="replaceEntity"><zl:replaceEntity name="item">${item.title} costs ${item.price}.</zl:replaceEntity></p>
<p id="span">Balance <ex:span name="amount" styleClassIfNegative="negative" styleClassIfPositive="positive" scale="2"/></p>
<p id="write">Name <ex:span name="member" property="name"/></p>
</body></html>
