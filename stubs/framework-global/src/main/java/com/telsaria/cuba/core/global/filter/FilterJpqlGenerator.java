/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

/** The JPQL generator of the generic filter: a clause is its own content, case-insensitive markers resolved. */
public class FilterJpqlGenerator extends AbstractJpqlGenerator {

    @Override
    protected String generateClauseText(Clause clause) {
        String content = clause.getContent();
        return content == null ? "" : content.replace(":(?i)", ":");
    }
}
