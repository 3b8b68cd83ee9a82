//// Template for an entity class: "///" lines and /*** ***/ blocks are directives, "////" lines are not printed.
/*** <section tokengroups="entityInfo"> <token name="name" replaceText="ENTITY"/>
     <token name="table" replaceText="ENTITY_TABLE"/> <token name="package" replaceText="PACKAGE"/> ***/
package PACKAGE;

/** Rows of table ENTITY_TABLE. */
public class ENTITY
{
    public static final String TABLE = "ENTITY_TABLE";
/// <foreachEntityProperty> <token name="name" replaceText="PROPERTY"/> <token name="type" replaceText="TYPE"/>
    private TYPE m_PROPERTY;
/// </foreachEntityProperty>
/// <foreachEntityProperty where="type=String"> <token name="name" replaceText="PROPERTY"/>
/// <token name="column" replaceText="COLUMN" replaceTextPattern="&quot;TOKEN&quot;"/>
    public static final String COL_PROPERTY = COLUMN;
/// <if condition="name=lastName"> <token name="name" replaceText="PROPERTY"/>
/// <token name="name" replaceText="BEAN" replaceTextPattern="JAVA"/>
    public String getBEAN() { return m_PROPERTY; }
/// </if>
/// </foreachEntityProperty>
/// <loop times="2">
/*** <section tokengroups="entityInfo"> <token name="_SEQUENCE" replaceText="NUMBER"/> ***/
    public static final int SLOT_NUMBER = NUMBER;
/// </section>
/// </loop>
}
/// </section>
