package com.valdatra.template;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.valdatra.util.Util;
import com.valdatra.util.XmlUtil;

/**
 * JavaWriter generates files from XML definitions and templates.
 */
public class JavaWriterTest
{
    /**
     * JUnit creates a fresh temporary folder for each test and deletes it afterwards; generated
     * files go there.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * The exact file the example definitions and templates should produce, down to field order and
     * the COL_ and SLOT_ constants.
     */
    private static final String PERSON =
        "package com.example.entity;\n"
        + "/** Rows of table person. */\n"
        + "public class Person\n"
        + "{\n"
        + "    public static final String TABLE = \"person\";\n"
        + "    private String m_firstName;\n"
        + "    private String m_lastName;\n"
        + "    private Integer m_age;\n"
        + "    public static final String COL_firstName = \"first_name\";\n"
        + "    public static final String COL_lastName = \"last_name\";\n"
        + "    public String getLastName() { return m_lastName; }\n"
        + "    public static final int SLOT_1 = 1;\n"
        + "    public static final int SLOT_2 = 2;\n"
        + "}\n";

    @Test
    public void generatesTheReadmeExampleAndSkipsItOnTheSecondRun() throws Exception
    {
        File destination = m_tmp.newFolder();
        // JavaWriter.main takes its config folder, template folder and output folder from these
        // system properties.
        System.setProperty("config_xml", "examples/javawriter/config");
        System.setProperty("templates", "examples/javawriter/templates");
        System.setProperty("destination", destination.getPath());

        JavaWriter.main(new String[0]);
        File person = new File(destination, "Person.java");
        assertEquals(PERSON, Util.readFileIntoString(person));

        // Backdating the output by five seconds makes any rewrite detectable. An unchanged
        // timestamp after the second run shows the file was skipped.
        person.setLastModified(person.lastModified() - 5000);
        long written = person.lastModified();
        JavaWriter.main(new String[0]);
        assertEquals(written, person.lastModified());
    }

    private TemplateSection section(String definition, File templates) throws Exception
    {
        Element xml = XmlUtil.getXmlDocument(definition).getDocumentElement();
        // The two empty Hashtables start the section with no inherited values.
        return new TemplateSection(xml, m_tmp.getRoot().getPath(),
            Arrays.asList(new String[] { templates.getPath() }), new Hashtable(), new Hashtable());
    }

    @Test
    public void longestTokenIsReplacedFirst()
    {
        Hashtable tokens = new Hashtable();
        tokens.put("ENTITY", "Person");
        tokens.put("ENTITY_TABLE", "person");
        tokens.put("ENTITY_ID", "person_id");
        // If ENTITY were replaced first, it would eat the start of ENTITY_TABLE and ENTITY_ID and
        // leave "PersonTABLE"; replacing the longest key first keeps each token whole.
        assertEquals("Person person.person_id", TokenReplacer.searchReplaceString("ENTITY ENTITY_TABLE.ENTITY_ID", tokens));
    }

    @Test
    public void parsedFileTakesValuesLiterallyAndEscapeAddsOneBackslash() throws Exception
    {
        File file = m_tmp.newFile();
        // The "# note" line is dropped from the output, and $"DIR" is replaced by the value as it
        // stands, slashes included.
        Util.writeStringIntoFile(file.getPath(), "# note\ncd $\"DIR\"\n");
        Hashtable values = new Hashtable();
        values.put("DIR", "/srv/app");
        assertEquals("cd /srv/app\n", TokenReplacer.parseFile(file.getPath(), values));
        // Each "." "(" and ")" gets exactly one backslash in front.
        assertEquals("a\\.b\\(c\\)", TokenReplacer.escape("a.b(c)"));
    }

    @Test
    public void whereClauses() throws Exception
    {
        Hashtable property = new Hashtable();
        property.put("name", "age");
        property.put("type", "Integer");
        property.put("column", "");
        TemplateSection s = section("<d/>", m_tmp.getRoot());

        // "=" compares with the property's value, "!=" negates, and "||" lists alternatives for
        // one key.
        assertTrue(s.analyzeWhere(property, "type=Integer"));
        assertFalse(s.analyzeWhere(property, "type=String"));
        assertTrue(s.analyzeWhere(property, "type!=String"));
        assertTrue(s.analyzeWhere(property, "type=String||Integer"));
        // "null" matches a key whose value is empty ("column") and a key that is absent ("label"),
        // but not one that has a value ("type").
        assertTrue(s.analyzeWhere(property, "column=null"));
        assertTrue(s.analyzeWhere(property, "label=null"));
        assertFalse(s.analyzeWhere(property, "type=null"));
        // Comma-separated conditions must all hold; an empty clause always matches.
        assertTrue(s.analyzeWhere(property, "type=Integer, name=age"));
        assertFalse(s.analyzeWhere(property, "type=Integer, name=first"));
        assertTrue(s.analyzeWhere(property, ""));
    }

    @Test
    public void tokenValuesPatternsAndFallbacks() throws Exception
    {
        TemplateSection s = section("<d/>", m_tmp.getRoot());
        Element tokens = XmlUtil.getXmlDocument("<section tokengroups='g'>"
            + "<token name='name' replaceText='BEAN' replaceTextPattern='JAVA'/>"
            + "<token name='name' replaceText='COL' replaceTextPattern='UNDERSCORE'/>"
            + "<token name='name' replaceText='LABEL' replaceTextPattern='LABEL'/>"
            + "<token name='name' replaceText='GET' replaceTextPattern='getTOKEN()'/>"
            + "<token name='size' replaceText='SIZE' replaceTextIfNullValue='10' replaceTextIfNullPattern='[TOKEN]'/>"
            + "<token name='title' replaceText='TITLE' replaceTextIfNullField='name'/>"
            + "<token name='table' replaceText='TABLE'/>"
            + "<token name='_REMOVE' replaceText='GONE'/>"
            + "<token name='x' replaceText='DO_NOT_REPLACE'/>"
            + "</section>").getDocumentElement();
        Hashtable parent = new Hashtable();
        parent.put("table", "person");
        parent.put("DO_NOT_REPLACE", "kept");
        Hashtable set = new Hashtable();
        set.put("name", "firstName");

        // Token values come from the tokenset first and then from the parent values.
        Hashtable map = s.loadTokenData(parent, s.getChildTokenNames(tokens), set);

        // JAVA capitalises the first letter, UNDERSCORE turns camelCase into lower_case, and LABEL
        // splits the words and capitalises each.
        assertEquals("FirstName", map.get("BEAN"));
        assertEquals("first_name", map.get("COL"));
        assertEquals("First Name", map.get("LABEL"));
        // Any other pattern is used as text with TOKEN replaced by the raw value.
        assertEquals("getfirstName()", map.get("GET"));
        // size has no value, so the null fallback 10 is used and put through its own pattern.
        assertEquals("[10]", map.get("SIZE"));
        // With no title value, the value of the named field (name) is used instead.
        assertEquals("firstName", map.get("TITLE"));
        // table is not in the tokenset, so its value comes from the parent table.
        assertEquals("person", map.get("TABLE"));
        // A token named _REMOVE always maps its text to the empty string.
        assertEquals("", map.get("GONE"));
        // The DO_NOT_REPLACE token is left out of the map even though the parent holds a value
        // under that key.
        assertNull(map.get("DO_NOT_REPLACE"));
    }

    @Test
    public void overwriteNoKeepsTheFileAndANewerTemplateRewritesIt() throws Exception
    {
        File templates = m_tmp.newFolder();
        Util.writeStringIntoFile(templates + "/t.tpl", "//// not printed\n////**\nnor this\n**////\n/*** <section tokengroups='g'> <token name='v' replaceText='V'/> ***/\nvalue V\n/// </section>\n");
        String definition = "<d><tokengroup name='g'><tokenset v='1'/></tokengroup>"
            + "<createfile filename='kept.txt' template='t.tpl' overwrite='no'/>"
            + "<createfile filename='made.txt' template='t.tpl'/></d>";
        File kept = new File(m_tmp.getRoot(), "kept.txt");
        File made = new File(m_tmp.getRoot(), "made.txt");
        Util.writeStringIntoFile(kept.getPath(), "mine\n");
        Util.writeStringIntoFile(made.getPath(), "old\n");
        // made is backdated to a minute before the template, so the template is newer than the
        // file.
        made.setLastModified(new File(templates, "t.tpl").lastModified() - 60000);

        // The argument is a time a minute before made's timestamp, so it is earlier than both the
        // file and the template.
        section(definition, templates).process(made.lastModified() - 60000);

        // overwrite='no' leaves an existing file's content alone; made, with no such attribute, is
        // regenerated.
        assertEquals("mine\n", Util.readFileIntoString(kept));
        assertEquals("value 1\n", Util.readFileIntoString(made));
    }

    @Test
    public void templateEndingInCodeKeepsItsLastLines() throws Exception
    {
        File templates = m_tmp.newFolder();
        // Text after the closing section marker ("}") must still reach the output.
        Util.writeStringIntoFile(templates + "/t.tpl", "/*** <section tokengroups='g'> <token name='v' replaceText='V'/> ***/\nint V;\n/// </section>\n}\n");
        section("<d><tokengroup name='g'><tokenset v='x'/></tokengroup><createfile filename='end.txt' template='t.tpl'/></d>",
            templates).process(0);

        assertEquals("int x;\n}\n", Util.readFileIntoString(new File(m_tmp.getRoot(), "end.txt")));
    }
}
