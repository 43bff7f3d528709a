/*
 * Runs QueryReplaceTools against query strings, with a minimal static application context put in
 * place of the global one. setUp registers a domain model over fresh metadata and a
 * prototype-scoped ThesisQueryTransformerAstBased under the name cuba_QueryTransformer. It then
 * installs that context through AppContext and hands the same metadata to the tool, and tearDown
 * restores the earlier context. Each test compares the rewritten string with an expected one.
 */
package com.telsaria.thesis.core.sys.jpql;

import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.jpql.DomainModel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.StaticApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The card-ACL department condition of a security query becomes a left join, in a subquery too, through
 * the project's query transformer over the parsed query.
 */
class QueryReplaceToolsTest {

    /** The context other tests of this JVM may have started, put back afterwards. */
    private org.springframework.context.ApplicationContext previousContext;

    /**
     * JUnit creates a new test object for every test method, so each test gets its own tool, and
     * setUp gives it its metadata.
     */
    private final QueryReplaceTools tools = new QueryReplaceTools();

    @BeforeEach
    void setUp() {
        MetadataImpl metadata = new MetadataImpl();
        StaticApplicationContext context = new StaticApplicationContext();
        // The domain model is built over the same metadata the tool receives, so both work from
        // one model.
        context.getBeanFactory().registerSingleton(DomainModel.NAME, new DomainModel(metadata));
        RootBeanDefinition transformer = new RootBeanDefinition(ThesisQueryTransformerAstBased.class);
        // Prototype scope makes every lookup of the transformer return a new instance rather than
        // one shared bean.
        transformer.setScope(BeanDefinition.SCOPE_PROTOTYPE);
        context.registerBeanDefinition("cuba_QueryTransformer", transformer);
        // The context is refreshed before it is installed, since a static context serves no beans
        // until it has been refreshed.
        context.refresh();
        previousContext = AppContext.getApplicationContext();
        AppContext.setApplicationContext(context);
        tools.metadata = metadata;
    }

    @AfterEach
    void tearDown() {
        AppContext.setApplicationContext(previousContext);
    }

    @Test
    void departmentConditionOfACardAclBecomesALeftJoin() {
        // Only the department condition inside the ts$CardAcl subquery is rewritten, and the rest
        // of the outer query must come back word for word.
        String query = "select c from df$Doc c where c.deleteTs is null and c.id in "
                + "(select ca.card.id from ts$CardAcl ca where ca.department.id in (:session$departmentIds))";

        assertEquals("select c from df$Doc c where c.deleteTs is null and c.id in "
                        + "(select ca.card.id from ts$CardAcl ca left join ca.department dep where dep.id in (:session$departmentIds))",
                tools.replaceCardAclDepartmentConditionsWithLeftJoin(query));
    }

    @Test
    void aQueryWithoutTheConditionStaysAsItWas() {
        // The query has joins, a where clause and an order by, but no card-ACL department
        // condition.
        String query = "select u from tm$User u join u.organization org, df$Doc c where c.id = :cardId order by u.name";

        assertEquals(query, tools.replaceCardAclDepartmentConditionsWithLeftJoin(query));
    }

    @Test
    void aQueryWithoutAWhereClauseStaysAsItWas() {
        // With no where clause there is no condition to rewrite.
        String query = "select c from df$Doc c order by c.createTs";

        assertEquals(query, tools.replaceCardAclDepartmentConditionsWithLeftJoin(query));
    }
}
