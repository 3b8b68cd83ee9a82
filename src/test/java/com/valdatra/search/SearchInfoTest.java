/*
 * Checks that criteria added to a SearchInfo pick the expected test_person rows through
 * PersonEntity.findBySearchInfo. setUp rebuilds three people before each test. `on` fills in the
 * table, field and value of any criterion. `names` wraps the criteria in a SearchInfo sorted by
 * name descending and returns the matching names in that order, so each expected list reads Carl,
 * Bob, Ann minus the rows filtered out.
 */
package com.valdatra.search;

import static org.junit.Assert.assertEquals;

import com.valdatra.entity.PersonEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Search SQL built from SearchInfo and its criteria, run through findBySearchInfo on test_person.
 */
public class SearchInfoTest
{
    @Before
    public void setUp() throws Exception
    {
        // Runs before every test, so each test starts from the same three rows no matter what
        // earlier tests saved.
        PersonEntity.resetTables();
        // The trailing strings are what the join test later matches in test_person_tag.tag: Ann
        // has "a" and "b", Bob has only "b", and Carl has none.
        PersonEntity ann = PersonEntity.create("Ann Lee", 5, new GregorianCalendar(1990, 0, 1).getTime(), "a", "b");
        // Colors are kept as one tilde-delimited string; the multi-value AND test relies on this
        // format. save() is needed because the value is set after create.
        ann.setColors("~red~blue~");
        ann.save();
        PersonEntity.create("Bob Stone", 7, new GregorianCalendar(1985, 5, 1).getTime(), "b");
        PersonEntity.create("Carl Lee", 9, new GregorianCalendar(2000, 2, 3).getTime());
    }

    /**
     * Generic in T so callers keep the concrete criterion type and can go on to call setValues or
     * setIsPropertyMultiValue on the result.
     */
    private static <T extends SearchCriteria> T on(T criteria, String table, String field, Object value)
    {
        criteria.setTable(table);
        criteria.setField(field);
        criteria.setValue(value);
        return criteria;
    }

    private static List<String> names(SearchCriteria... criteria) throws Exception
    {
        SearchInfo info = new SearchInfo();
        for (SearchCriteria c : criteria)
            info.addSearchCriteria(c);
        SearchOrderBy order = new SearchOrderBy();
        order.setTable("test_person");
        order.setField("name");
        // A fixed descending order makes every expected list deterministic.
        order.setOrderType(SearchOrderBy.SEARCH_ORDER_TYPE_DESC);
        info.addSearchOrderBy(order);
        List<String> names = new ArrayList<String>();
        for (Object p : new PersonEntity().findBySearchInfo(info))
            names.add(((PersonEntity) p).getName());
        return names;
    }

    @Test
    public void findsByEachSingleValueCriterion() throws Exception
    {
        assertEquals(Arrays.asList("Bob Stone"), names(on(new SearchCriteriaExact(), "test_person", "name", "Bob Stone")));
        // Like matches "Lee" inside the name, so both Lees match and Bob does not.
        assertEquals(Arrays.asList("Carl Lee", "Ann Lee"), names(on(new SearchCriteriaLike(), "test_person", "name", "Lee")));
        // with no order by items, the results come in the order of the primary key
        SearchInfo byDefault = new SearchInfo();
        // The call is made only to make the SearchInfo build its order-by SQL; its rows are
        // ignored.
        new PersonEntity().findBySearchInfo(byDefault);
        assertEquals(" order by test_person.person_id", byDefault.getOrderBySql());
        // Keywords match regardless of case and need every word: Carl Lee has "lee" but not "ann",
        // so only Ann matches.
        assertEquals(Arrays.asList("Ann Lee"), names(on(new SearchCriteriaKeywords(), "test_person", "name", "lee ANN")));
        // Ann was born exactly on the from date and is found, so the from bound is inclusive; Bob
        // (1985) and Carl (2000) fall outside the range.
        assertEquals(Arrays.asList("Ann Lee"), names(
            on(new SearchCriteriaDateFrom(), "test_person", "birth_dt", new GregorianCalendar(1990, 0, 1).getTime()),
            on(new SearchCriteriaDateTo(), "test_person", "birth_dt", new GregorianCalendar(1999, 0, 1).getTime())));
    }

    @Test
    public void findsByValueListsJoinsAndOrGroups() throws Exception
    {
        // The value stays null because list criteria take their values from setValues; scores 5
        // and 9 match Ann and Carl.
        SearchCriteriaIn in = on(new SearchCriteriaIn(), "test_person", "score", null);
        in.setValues(new Vector(Arrays.asList(5, 9)));
        assertEquals(Arrays.asList("Carl Lee", "Ann Lee"), names(in));

        // The join ties test_person.person_id to test_person_tag.person_id so the following Exact
        // criterion can filter on the tag column.
        SearchCriteriaJoinTables join = new SearchCriteriaJoinTables();
        join.setTable("test_person_tag");
        join.setTable1("test_person", "person_id");
        join.setTable2("test_person_tag", "person_id");
        assertEquals(Arrays.asList("Bob Stone", "Ann Lee"), names(join, on(new SearchCriteriaExact(), "test_person_tag", "tag", "b")));

        // With the property flagged multi-value, a row must hold every listed color; only Ann has
        // colors at all.
        SearchCriteriaMultipleAnd both = on(new SearchCriteriaMultipleAnd(), "test_person", "colors", null);
        both.setIsPropertyMultiValue(true);
        both.setValues(new Vector(Arrays.asList("red", "blue")));
        assertEquals(Arrays.asList("Ann Lee"), names(both));

        SearchCriteriaMultipleOr either = on(new SearchCriteriaMultipleOr(), "test_person", "score", null);
        // This criterion is given a plain List rather than a Vector.
        either.setValues(Arrays.asList(7, 9));
        assertEquals(Arrays.asList("Carl Lee", "Bob Stone"), names(either));

        SearchCriteriaMultipleLikeOr likes = on(new SearchCriteriaMultipleLikeOr(), "test_person", "name", null);
        // The patterns carry their own % wildcards: a suffix match for Stone and a prefix match
        // for Carl.
        likes.setValues(new Vector(Arrays.asList("%Stone", "Carl%")));
        // OR criteria stand beside the AND group: Stone or Carl, or else a score of 5
        SearchCriteria five = on(new SearchCriteriaExact(), "test_person", "score", 5);
        likes.setJoinType(SearchCriteria.JOIN_TYPE_OR);
        assertEquals(Arrays.asList("Carl Lee", "Bob Stone", "Ann Lee"), names(five, likes));
    }
}
