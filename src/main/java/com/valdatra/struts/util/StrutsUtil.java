package com.valdatra.struts.util;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * This utility class contains various methods that help in using Struts w/ custom tags, JSTL, and general Java.
 * 
 */
public class StrutsUtil 
{
	private static Logger m_log;
	
	/**
	 * Config.getInstance() is called before Config.getLogger, so the logger is requested only
	 * after Config has been created.
	 */
	static 
	{
		Config.getInstance();
		m_log = Config.getLogger(StrutsUtil.class);
	}

	/**
	 * This method is used to convert a form elements name to be one that when submitted, in Struts, will be properly updated into the 
	 * default form bean. For example, if you have a form like this:
	 * 
	 * <code>
		<html:errors/>
		<form method="post">
		<logic:iterate sizeVar="ctr" id="person" name="dl_people">
			<tr>
				<td><html:text name="dl_people" property='<%= com.valdatra.struts.util.StrutsUtil.convertPropertyNameToFormName(pageContext, "person.{xx1}.first_name") %>'/></td>
				<td><html:text name="dl_people" property='<%= com.valdatra.struts.util.StrutsUtil.convertPropertyNameToFormName(pageContext, "person.{xx2}.last_name") %>'/></td>
				<td><html:text name="dl_people" property='<%= com.valdatra.struts.util.StrutsUtil.convertPropertyNameToFormName(pageContext, "person.{xx3}.phone") %>'/></td>
			</tr>
			<% pageContext.setAttribute("xx1", "" + ctr.intValue()); %>
			<% pageContext.setAttribute("xx2", "" + ctr.intValue()); %>
			<% pageContext.setAttribute("xx3", "" + ctr.intValue()); %>
		</logic:iterate>
	 * 	</form>
	 * </code>
	 * 
	 * This method will allow you to have Struts work very much like the way back in the "JSP 1.0" days before the struts was used by using tags like <logic:iterate>. This method allows you to have
	 * tags like <logic:iterate> "count" properly even though the object that populates the logic:iterate is assigned to a unique form definition in struts-config.xml. If you were to prob the property
	 * name of the <html:text> element, you'd end up with something like this:
	 * <code>
	 * <input type="text" name="person.0.first_name"/>
	 * <input type="text" name="person.0.last_name"/>
	 * <input type="text" name="person.0.phone"/>
	 * <input type="text" name="person.1.first_name"/>
	 * <input type="text" name="person.1.last_name"/>
	 * <input type="text" name="person.1.phone"/>
	 * <input type="text" name="person.2.first_name"/>
	 * <input type="text" name="person.2.last_name"/>
	 * <input type="text" name="person.2.phone"/>
	 * </code>
	 * 
	 * Struts is smart enough to interpret this naming convention and will automatically create a "person" object make it part of a collection/array and then populate the values.  Nice!
	 * 
	 * You can also use this method to deal w/ populating two dimensional objects like so:
	 * 
	 * <code>
		<html:errors/>
		<form method="post">
		<logic:iterate sizeVar="ctr" id="person" name="dl_people">
			<tr>
			<logic:iterate id="p_name" name="person" property="phones">
				<td><html:text name="dl_people" property='<%= com.valdatra.struts.util.StrutsUtil.convertPropertyNameToFormName(pageContext, "person.{xx}.phones.{yy}.number") %>'/></td>
				<% pageContext.setAttribute("yy", "" + ctr2.intValue()); %>
			</tr>
		</logic:iterate>
		<% pageContext.setAttribute("xx", "" + ctr.intValue()); %>
		</logic:iterate>
	 * 	</form>
	 * </code>
	 * 
	 * If you were to prob the property name of the <html:text> elements, you'd end up with something like this:
	 * <code>
	 * <input type="text" name="person.0.phones.0.number"/>
	 * <input type="text" name="person.0.phones.1.number"/>
	 * <input type="text" name="person.0.phones.2.number"/>
	 * <input type="text" name="person.1.phones.0.number"/>
	 * <input type="text" name="person.1.phones.1.number"/>
	 * <input type="text" name="person.1.phones.2.number"/>
	 * <input type="text" name="person.2.phones.0.number"/>
	 * <input type="text" name="person.2.phones.1.number"/>
	 * <input type="text" name="person.2.phones.2.number"/>
	 * </code>
	 * 
	 * Struts is smart enough to interpret this naming convention and will automatically create a "person" object make it part of a collection/array and then populate the values.  Nice!
	 * 
	 * @param source
	 *            - The name of the property that iterates over the objects, such as "people" or "person.{xx}.phones".
	 * @return java.lang.String - The name of the field that should be used
	 */
	public static String convertPropertyNameToFormName(PageContext pageContext, String source)
	{
		// Replaces each {name} placeholder with the page attribute of that name and keeps the
		// braces. With attribute xx set to "2", "person.{xx}.phones.{0}.number" becomes
		// "person.{2}.phones.{0}.number". Every "{" must be followed by a "}", or the substring
		// call throws.
		int startIdx1 = source.indexOf("{");
		
		// With no placeholder the source is returned as given, without building a copy.
		if (startIdx1 < 0) {
			return source;
		}
		
		int tempIdx = 0;
		StringBuffer newString = new StringBuffer();
		
		while (startIdx1 > -1)
		{
			newString.append(source.substring(tempIdx, startIdx1));
			int startIdx2 = startIdx1 + 1;
			int endIdx = source.indexOf("}", startIdx2);
			String id = source.substring(startIdx2, endIdx);
			
			newString.append("{");

			// Numeric ids are copied as they are; anything else is looked up in page scope. An
			// attribute that is not set appends the text "null".
			if (Util.toInteger(id, null) == null)
			{
				String temp = pageContext.getAttribute(id) + "";
				m_log.debug("Counter: " + temp);
				newString.append(temp);
			}
			else
			{
				newString.append(id);
			}
			
			newString.append("}");
			// Resume the search after the closing brace. tempIdx marks the first character not yet
			// copied, so the literal text between placeholders is kept.
			startIdx1 = source.indexOf("{", endIdx);
			tempIdx = endIdx + 1;
		}
		
		// Copies whatever follows the last "}".
		newString.append(source.substring(tempIdx));

		return newString.toString();
	}
	
	
	/**
	 * Limits the length of the words (separated by spaces) provided to be a maximum number. How it is limited varies depending on what is entered. For example, if the word is a url like 
	 * http://www.foo.com then it will be included along with [http://www.foo.com http://www.f...]. For all other words, such as "do_you_like_pink?", any word, regardless what characters it 
	 * contains, longer than the maxLength parameter, will have a "-" inserted every maxLength.
	 * 
	 * In some cases you may also want to call the method from within anchor tags like so: <a href='<bean:write name="limit" filter="false"/>'><bean:write name="limit"/></a>
	 * 
	 * @param text
	 *            - The string to inspect
	 * @param maxLength
	 *            - The longest each "word" can be before having "-" inserted
	 * @param linkUrls
	 *            - A boolean flag indicating whether or not any URLs should be conerted.
	 * @return java.lang.String The adjusted string
	 */
	public static String limitMaxWordLength(String text, int maxLength, boolean linkUrls)
	{
		// A null text yields an empty string rather than an exception.
		if (text == null)
		{
			return "";
		}

		Vector responseHolder = new Vector();
		List words = Util.split(" ", text);
		int wordSize = words.size();
		
		for (int idx = 0; idx < wordSize; idx++)
		{
			String word = (String) words.get(idx);
			
			// A word holding line breaks is split again on "\n" and rejoined with "\n". Each line
			// piece is limited on its own and the breaks survive.
			if (word.indexOf("\n") < 0)
			{
				responseHolder.add(limitMaxWordLengthHelper(word, maxLength, linkUrls));
			}
			else
			{
				List nestedWords = Util.split("\n", word);
				int nestedWordSize = nestedWords.size();
				Vector responseHolder2 = new Vector();
				
				for (int idx2 = 0; idx2 < nestedWordSize;idx2++)
				{
					String word2 = (String)nestedWords.get(idx2);
					responseHolder2.add(limitMaxWordLengthHelper(word2,maxLength,linkUrls));
				}
				responseHolder.add(Util.join("\n", responseHolder2));
			}

		 }

		return Util.join(" ", responseHolder);
	}

	/**
	 * Applies the limit to one word. With linkUrls set, any word containing "http" in any case is
	 * treated as a link and never gets hyphens.
	 */
	protected static String limitMaxWordLengthHelper(String word, int maxLength, boolean linkUrls)
	{
		if (linkUrls && word.toLowerCase().indexOf("http") > -1)
		{
			// Text already holding "[http" is returned unchanged, so passing the output through
			// again does not wrap it twice.
			if (word.toLowerCase().indexOf("[http") > -1)
			{
				return word;
			}
			else
			{
				return "[" + word + " " + (maxLength > -1 && word.length() > maxLength ? word.substring(0, (maxLength > 3 ? maxLength - 3 : maxLength)) + "..." : word) + "]";
			}
		}
		
		// A maxLength below one switches hyphenation off.
		if (maxLength > 0)
		{
			if (word.length() > maxLength)
			{
				StringBuffer newString = new StringBuffer();
			
				while (word.length() > maxLength)
				{
					newString.append(word.substring(0, maxLength));
					// Each chunk ends with "- ", so the pieces become separate space-separated
					// words.
					newString.append("- ");
					word = word.substring(maxLength);
				}
				
				// The last chunk, shorter than maxLength or equal to it, follows the hyphenated ones.
				word = newString.toString() + word;
			}
		}
		
		return word;
	}
}
