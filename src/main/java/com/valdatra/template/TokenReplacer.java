/*
 * Literal text substitution helpers with no instance state. parseFile reads a file through
 * readLine, which drops lines starting with "#". It then replaces $"key" tokens from a table using
 * the three-argument searchReplaceString, one key per pass and longest key first. The Hashtable
 * overload of searchReplaceString follows the same longest-first order with bare keys. The
 * Collection overload applies String pairs in iteration order. escape puts a backslash before the
 * characters ! . [ ] ' ? ( ) through the shared Perl5Util, so "a.b" becomes "a\.b".
 */
package com.valdatra.template;

import com.valdatra.util.Config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.apache.oro.text.perl.Perl5Util;

public class TokenReplacer 
{
	static final String REPLACE_META_CHARACTERS = "s#(\\!|\\.|\\[|\\]|\\'|\\?|\\(|\\))#\\\\$1#g";
	private static Category m_log = Config.getLogger(TokenReplacer.class);
	static Perl5Util m_perlUtil = new Perl5Util();

	/* Reads the file, skipping comment lines, and replaces each $"key" token with its value from the hash. */
	public static String parseFile(String filename, Hashtable valuesHash)
	{
		String newString = "", buff = null;
		StringBuffer strBuff = new StringBuffer();

		try
		{
			BufferedReader inFile = new BufferedReader(new FileReader(filename));

			for (buff = readLine(inFile); buff != null; buff = readLine(inFile))
			{
				// readLine strips line terminators, so every kept line, the last included, ends
				// with a single '\n', and "\r\n" endings become "\n".
				strBuff.append(buff + '\n');
			}
			inFile.close();
			
			newString = strBuff.toString();
			
			// The clone is emptied as keys are used, which leaves the caller's table intact.
			Hashtable replace = (Hashtable)valuesHash.clone();
			String theKey = null;

			// Each pass runs on the previous result, so an inserted value can be expanded later.
			// With NAME mapped to $"ID" and ID mapped to 7, NAME goes first and its output then
			// becomes 7. A shorter key's value holding a longer key's token stays unexpanded.
			while (replace.size() > 0)
			{
				int big = 0;
				Enumeration keys = replace.keys();

				// The longest key goes first, so ENTITY does not replace the start of ENTITY_TABLE.
				while (keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();

					if (key.length() > big) { big = key.length(); theKey = key; }
				}

				// Keys and values are taken literally, so a "/", "$" or pattern character is kept as it is.
				newString = searchReplaceString(newString, "$\"" + theKey + "\"", (String)replace.get(theKey));
				replace.remove(theKey);
			}
		}
		catch (Exception e) 
		{
			// Errors come back as the returned text rather than as an exception, so callers get
			// the message in place of file content. A non-String value also ends up here, through
			// the ClassCastException its cast throws.
			if (e instanceof FileNotFoundException)
			{
				m_log.debug("File <" + filename + "> does not exist.");
				return "File <" + filename + "> does not exist.";
			}
			else
			{
				m_log.debug("Exception " + e.toString());
				return "Exception " + e.toString();
			}
		}

		return newString;
	}
	
	/**
	 * Literal, non-overlapping replacement, scanned left to right. Each key runs on the result of
	 * the earlier ones, one key per pass, longest key first. An empty table returns source unchanged.
	 */
	public static String searchReplaceString(String source, Hashtable replaceStrings)
	{
		Hashtable replace = (Hashtable)replaceStrings.clone();
	
		while (replace.size() > 0)
		{
			Enumeration keys = replace.keys();
			int beginIndex = 0;
			int big = 0; 
			String key = null;
	
			// The longest key goes first, so ENTITY does not replace the start of ENTITY_TABLE.
			while (keys.hasMoreElements())
			{
				String nextKey = (String)keys.nextElement();
		
				if (nextKey.length() > big)
				{
					big = nextKey.length();
					key = nextKey;
				}
			}
	
			String replacement = (String) replaceStrings.get(key);
			StringBuffer newString = new StringBuffer(source.length());		
	
			int replaceLength = key.length();
			int foundIndex = source.indexOf(key);
			
			// indexOf returns -1 once nothing is left, which ends the loop. Matches don't overlap:
			// "aaa" with key "aa" and replacement "b" becomes "ba".
			while (foundIndex >= beginIndex)
			{
				newString.append(source.substring(beginIndex, foundIndex));
				newString.append(replacement);
	
				beginIndex = foundIndex + replaceLength;
				foundIndex = source.indexOf(key, beginIndex);
			}
			
			newString.append(source.substring(beginIndex));
			source = newString.toString();
	
			replace.remove(key);
		}
	
		return source;
	}

	/**
	 * Each element must be a String array holding the key at index 0 and the replacement at index
	 * 1. Pairs run in the collection's iteration order with no length sorting, each on the result
	 * of the ones before.
	 */
	public static String searchReplaceString(String sourceOrg, Collection replaceStrings)
	{
		Iterator it = replaceStrings.iterator();
		String source = sourceOrg;
	
		while (it.hasNext())
		{
			String theRow[] = (String[])it.next();
			int beginIndex = 0;
			String key = theRow[0];
			String replacement = theRow[1];
			StringBuffer newString = new StringBuffer(source.length());		
	
			int replaceLength = key.length();
			int foundIndex = source.indexOf(key);
			
			while (foundIndex >= beginIndex)
			{
				newString.append(source.substring(beginIndex, foundIndex));
				newString.append(replacement);
	
				beginIndex = foundIndex + replaceLength;
				foundIndex = source.indexOf(key, beginIndex);
			}
			
			newString.append(source.substring(beginIndex));
			source = newString.toString();
		}
	
		return source;
	}

	public static String searchReplaceString(String source, String toReplace, String replacement) 
	{
		StringBuffer newString = new StringBuffer(source.length());

		int beginIndex = 0;
		int replaceLength = toReplace.length();
		int foundIndex = source.indexOf(toReplace);

		while (foundIndex >= beginIndex)
		{
			newString.append(source.substring(beginIndex, foundIndex));
			newString.append(replacement);

			beginIndex = foundIndex + replaceLength;
			foundIndex = source.indexOf(toReplace, beginIndex);
		}

		newString.append(source.substring(beginIndex));

		return newString.toString();
	}
	
	public static String escape(String toEscape)
	{
		if (toEscape == null)
		{
			return "";
		}

		return m_perlUtil.substitute(REPLACE_META_CHARACTERS, toEscape);
	}

	/**
	 * Any IOException is swallowed and returned as null, so parseFile treats a read failure like
	 * the end of the file.
	 */
	public static String readLine(BufferedReader inFile)
	{
		try
		{
			String buff = inFile.readLine();
	
			// Lines are skipped while their trimmed text starts with "#", so an indented "  #
			// note" counts as a comment too.
			while (buff != null && buff.trim().startsWith("#"))
			{
				buff = inFile.readLine();
			}
			
			return buff;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
