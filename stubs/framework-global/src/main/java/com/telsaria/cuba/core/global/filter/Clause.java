/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A leaf condition: a JPQL fragment with its query parameters ({@code :prefix$name}, optionally {@code :(?i)...}). */
public class Clause extends Condition {

    private static final Pattern PARAM = Pattern.compile(":(\\(\\?i\\))?(\\w+\\$[\\w.]+)");

    protected String content;
    protected String join;
    protected String operationType;
    protected String caption;
    protected Set<ParameterInfo> parameters = new LinkedHashSet<>();

    public Clause(String name, String content, String join, String operationType, String caption) {
        super(name);
        this.content = content;
        this.join = join;
        this.operationType = operationType;
        this.caption = caption;
        if (content != null) {
            Matcher m = PARAM.matcher(content);
            while (m.find()) {
                parameters.add(ParameterInfo.parse(m.group(2), m.group(1) != null));
            }
        }
    }

    public String getContent() {
        return content;
    }

    public String getJoin() {
        return join;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getCaption() {
        return caption;
    }

    public Set<ParameterInfo> getQueryParameters() {
        return parameters;
    }
}
