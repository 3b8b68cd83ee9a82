package com.valdatra.util;

import com.valdatra.database.Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for text, numbers, dates and files. JDK classes only, since the Android code
 * uses it too.
 */
public class Util
{
  public static final Integer S_INTEGER_ONE = Integer.valueOf(1);
  public static final Integer S_INTEGER_ZERO = Integer.valueOf(0);
  public static final Long S_LONG_ZERO = Long.valueOf(0);

  private static final Random m_random = new Random();

  // Largest first, for formattedTime and isWithinThreshold.
  private static final String[] m_unitNames = { "year", "month", "week", "day", "hour", "minute", "second" };
  private static final long[] m_unitMillis = { 365L * 86400000, 30L * 86400000, 7L * 86400000, 86400000, 3600000, 60000, 1000 };

  private static final Pattern m_wikiLink = Pattern.compile("\\[([^\\s\\]]+)(?:\\s+([^\\]]*))?\\]");

  private Util()
  {
  }

  public static boolean isBlankOrNull(String s)
  {
    return s == null || s.trim().length() == 0;
  }

  /**
   * Null, an empty collection, or text that trims to empty.
   */
  public static boolean isBlankOrNull(Object o)
  {
    if (o instanceof Collection)
      return ((Collection) o).isEmpty();
    return o == null || isBlankOrNull(o.toString());
  }

  public static boolean isEmptyOrNull(Collection c)
  {
    return c == null || c.isEmpty();
  }

  public static boolean isZeroOrNull(Integer i)
  {
    return i == null || i.intValue() == 0;
  }

  public static String join(String sep, Collection c)
  {
    return (c == null) ? "" : join(sep, Collections.enumeration(c));
  }

  public static String join(String sep, Object[] a)
  {
    return (a == null) ? "" : join(sep, Arrays.asList(a));
  }

  public static String join(String sep, Enumeration e)
  {
    StringBuffer sb = new StringBuffer();
    for (boolean first = true; e != null && e.hasMoreElements(); first = false)
    {
      if (!first)
        sb.append(sep);
      sb.append(e.nextElement());
    }
    return sb.toString();
  }

  public static String getCommaStringFromArray(String[] a)
  {
    return join(", ", a);
  }

  /**
   * Splits on the literal delimiter. Empty items are kept and spaces around each item are
   * dropped, so "a, b," gives [a, b, ""]. Null gives null.
   */
  public static List<String> split(String delim, String s)
  {
    if (s == null)
      return null;
    List<String> items = new ArrayList<String>();
    int start = 0;
    for (int pos; (pos = s.indexOf(delim, start)) > -1; start = pos + delim.length())
      items.add(stripSpaces(s.substring(start, pos)));
    items.add(stripSpaces(s.substring(start)));
    return items;
  }

  private static String stripSpaces(String s)
  {
    int begin = 0, end = s.length();
    while (begin < end && s.charAt(begin) == ' ')
      begin++;
    while (end > begin && s.charAt(end - 1) == ' ')
      end--;
    return s.substring(begin, end);
  }

  /**
   * Items that are not whole numbers, such as the blank one a trailing delimiter leaves, are
   * skipped. Null gives null.
   */
  public static List<Long> splitLongValues(String delim, String s)
  {
    List<String> items = split(delim, s);
    if (items == null)
      return null;
    List<Long> values = new ArrayList<Long>();
    for (String item : items)
    {
      Long value = toLong(item, null);
      if (value != null)
        values.add(value);
    }
    return values;
  }

  public static Vector toVector(Object[] a)
  {
    return (a == null) ? new Vector() : new Vector(Arrays.asList(a));
  }

  /**
   * The multi-value format "~a~b~"; see Database.getVectorFromMVString.
   */
  public static Vector getVectorFromMVString(String s)
  {
    return Database.getVectorFromMVString(s);
  }

  /**
   * Replaces every occurrence of find, taken literally.
   */
  public static String replace(String src, String find, String repl)
  {
    if (src == null || find == null || find.length() == 0)
      return src;
    return src.replace(find, repl);
  }

  /**
   * Each run of whitespace, line breaks included, becomes one space.
   */
  public static String toSingleSpace(String s)
  {
    return (s == null) ? null : s.replaceAll("\\s+", " ");
  }

  /**
   * Drops spaces and tabs.
   */
  public static String removeSpaces(String s)
  {
    return (s == null) ? null : s.replaceAll("[ \t]", "");
  }

  public static String removeNewline(String s)
  {
    return (s == null) ? null : s.replaceAll("[\r\n]", "");
  }

  /**
   * The text after the first open up to the last close after it, so nested pairs stay whole:
   * "Formula((a + b) / 2)" gives "(a + b) / 2". Null when either is missing.
   */
  public static String substringBetween(String s, String open, String close)
  {
    if (s == null)
      return null;
    int start = s.indexOf(open);
    int end = s.lastIndexOf(close);
    if (start < 0 || end < start + open.length())
      return null;
    return s.substring(start + open.length(), end);
  }

  public static String limitSize(String s, int size)
  {
    return (s == null || s.length() <= size) ? s : s.substring(0, size);
  }

  public static String padLeft(int width, char pad, String s)
  {
    StringBuffer sb = new StringBuffer((s == null) ? "" : s);
    while (sb.length() < width)
      sb.insert(0, pad);
    return sb.toString();
  }

  public static String padRight(int width, char pad, String s)
  {
    StringBuffer sb = new StringBuffer((s == null) ? "" : s);
    while (sb.length() < width)
      sb.append(pad);
    return sb.toString();
  }

  public static String toString(String value, String defaultValue)
  {
    return (value == null) ? defaultValue : value;
  }

  /**
   * Tabs, double spaces and line breaks as HTML; the same tokens as HtmlUtil.textToHtml, without
   * the web classes that it loads.
   */
  public static String textToHtml(String s)
  {
    if (s == null)
      return "";
    return s.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").replace("  ", "&nbsp;&nbsp;").replace("\n", "<BR>");
  }

  /**
   * Wiki text to HTML: "[url label]" and "[url]" become links, with a url that names no scheme
   * taken relative to base; blank lines separate paragraphs and other line breaks become <br>.
   */
  public static String convertWikiToHtml(String base, String wiki)
  {
    if (wiki == null)
      return "";
    StringBuffer linked = new StringBuffer();
    Matcher m = m_wikiLink.matcher(wiki);
    while (m.find())
    {
      String href = m.group(1);
      if (href.indexOf(':') < 0 && !href.startsWith("/") && !href.startsWith("#"))
        href = base + "/" + href;
      String label = (m.group(2) == null) ? m.group(1) : m.group(2);
      m.appendReplacement(linked, Matcher.quoteReplacement("<a href=\"" + href + "\">" + label + "</a>"));
    }
    m.appendTail(linked);

    StringBuffer html = new StringBuffer();
    for (String paragraph : linked.toString().replace("\r\n", "\n").split("\n[ \t]*\n"))
    {
      if (!isBlankOrNull(paragraph))
        html.append("<p>").append(paragraph.trim().replace("\n", "<br>")).append("</p>");
    }
    return html.toString();
  }

  /**
   * "first_name" gives "FirstName".
   */
  public static String toBeanName(String s)
  {
    StringBuffer sb = new StringBuffer();
    for (String part : split("_", s))
    {
      if (part.length() > 0)
        sb.append(part.substring(0, 1).toUpperCase()).append(part.substring(1));
    }
    return sb.toString();
  }

  /**
   * "FirstName", "firstName" and "First Name" give "first_name".
   */
  public static String toUnderscore(String s)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (Character.isWhitespace(c))
        c = '_';
      else if (Character.isUpperCase(c) && i > 0 && Character.isLetterOrDigit(s.charAt(i - 1)) && !Character.isUpperCase(s.charAt(i - 1)))
        sb.append('_');
      sb.append(Character.toLowerCase(c));
    }
    return sb.toString();
  }

  /**
   * "first_name" and "firstName" give "First Name".
   */
  public static String toLabel(String s)
  {
    List<String> words = new ArrayList<String>();
    for (String word : split("_", toUnderscore(s)))
    {
      if (word.length() > 0)
        words.add(word.substring(0, 1).toUpperCase() + word.substring(1));
    }
    return join(" ", words);
  }

  /**
   * One "?" for each item: "?, ?, ?".
   */
  public static String bindParam(List l)
  {
    return join(", ", Collections.nCopies(l.size(), "?"));
  }

  public static Integer toInteger(String s, Integer defaultValue)
  {
    try
    {
      return Integer.valueOf(s.trim());
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  public static Long toLong(String s, Long defaultValue)
  {
    try
    {
      return Long.valueOf(s.trim());
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  public static Float toFloat(String s, Float defaultValue)
  {
    try
    {
      return Float.valueOf(s.trim());
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  public static Double toDouble(String s, Double defaultValue)
  {
    try
    {
      return Double.valueOf(s.trim());
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  public static BigDecimal toBigDecimal(String s, BigDecimal defaultValue)
  {
    try
    {
      return new BigDecimal(s.trim());
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  /**
   * true/false, yes/no, 1/0 and on/off in any case; null for other text, FALSE for null.
   */
  public static Boolean getBooleanFromString(String s)
  {
    if (s == null)
      return Boolean.FALSE;
    String v = s.trim().toLowerCase(Locale.ENGLISH);
    if (Arrays.asList("true", "yes", "1", "on").contains(v))
      return Boolean.TRUE;
    if (Arrays.asList("false", "no", "0", "off").contains(v))
      return Boolean.FALSE;
    return null;
  }

  /**
   * The sum of a property over a list of beans (read through its getter) or maps. Values that are
   * null or not numbers are skipped.
   */
  public static BigDecimal sum(List list, String property) throws Exception
  {
    BigDecimal total = new BigDecimal(0);
    if (list == null)
      return total;
    String getter = "get" + property.substring(0, 1).toUpperCase() + property.substring(1);
    for (Object item : list)
    {
      Object value = (item instanceof Map) ? ((Map) item).get(property) : item.getClass().getMethod(getter).invoke(item);
      BigDecimal number = (value == null) ? null : toBigDecimal(value.toString(), null);
      if (number != null)
        total = total.add(number);
    }
    return total;
  }

  public static Date getCurrentDate()
  {
    return new Date();
  }

  /**
   * Midnight of today, less the given days; -1 gives tomorrow.
   */
  public static Date getDateDaysAgo(int days)
  {
    return getDateDaysAgo(getCurrentDate(), days);
  }

  public static Date getDateDaysAgo(Date date, int days)
  {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    c.add(Calendar.DATE, -days);
    return c.getTime();
  }

  private static int unitIndex(String unit)
  {
    for (int i = 0; unit != null && i < m_unitNames.length; i++)
    {
      if (unit.equalsIgnoreCase(m_unitNames[i]) || unit.equalsIgnoreCase(m_unitNames[i] + "s"))
        return i;
    }
    return -1;
  }

  /**
   * The time from ref to to, as "3 hours". Format "highest" (or null) takes the largest whole
   * unit; a unit name such as "minutes" counts the whole time in that unit.
   */
  public static String formattedTime(Date ref, Date to, String format)
  {
    long millis = Math.abs(to.getTime() - ref.getTime());
    int unit = unitIndex(format);
    if (unit < 0)
    {
      unit = m_unitNames.length - 1;
      for (int i = m_unitNames.length - 1; i >= 0; i--)
      {
        if (millis >= m_unitMillis[i])
          unit = i;
      }
    }
    long count = millis / m_unitMillis[unit];
    return count + " " + m_unitNames[unit] + (count == 1 ? "" : "s");
  }

  /**
   * Whether to lies no more than amount units (such as "hours") after ref.
   */
  public static boolean isWithinThreshold(String amount, String unit, Date to, Date ref)
  {
    return to.getTime() - ref.getTime() <= toDouble(amount, Double.valueOf(0)).doubleValue() * m_unitMillis[unitIndex(unit)];
  }

  public static String getStackTrace(Throwable t)
  {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw, true));
    return sw.toString();
  }

  public static String generateUUID()
  {
    return UUID.randomUUID().toString();
  }

  public static Integer getRandomInteger()
  {
    return Integer.valueOf(m_random.nextInt(Integer.MAX_VALUE));
  }

  /**
   * A random day between 1970 and today; its text is "yyyy-mm-dd".
   */
  public static Date getRandomDate()
  {
    long days = getCurrentDate().getTime() / 86400000;
    return new java.sql.Date((long) (m_random.nextDouble() * days) * 86400000);
  }

  public static String readFileIntoString(String filename) throws IOException
  {
    return readFileIntoString(new File(filename));
  }

  public static String readFileIntoString(File file) throws IOException
  {
    InputStream in = new FileInputStream(file);
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > -1;)
        bytes.write(buffer, 0, n);
      return bytes.toString();
    }
    finally
    {
      in.close();
    }
  }

  public static void writeStringIntoFile(String filename, CharSequence text) throws IOException
  {
    writeFile(new FileWriter(filename), text);
  }

  public static void appendStringIntoFile(String filename, CharSequence text) throws IOException
  {
    writeFile(new FileWriter(filename, true), text);
  }

  private static void writeFile(Writer out, CharSequence text) throws IOException
  {
    try
    {
      out.write(text.toString());
    }
    finally
    {
      out.close();
    }
  }
}
