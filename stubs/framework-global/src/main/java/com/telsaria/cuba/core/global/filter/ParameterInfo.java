/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

import java.util.Objects;

/** A query parameter named {@code prefix$path}, its kind taken from the prefix. */
public class ParameterInfo {

    public enum Type {
        DATASOURCE("ds"), COMPONENT("component"), PARAM("param"), SESSION("session"), CUSTOM("custom"), NONE("");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    private final Type type;
    private final String path;
    private final boolean caseInsensitive;
    private Class<?> javaClass;

    public ParameterInfo(String name, Type type, boolean caseInsensitive) {
        this.path = name;
        this.type = type;
        this.caseInsensitive = caseInsensitive;
    }

    static ParameterInfo parse(String name, boolean caseInsensitive) {
        int i = name.indexOf('$');
        String prefix = name.substring(0, i);
        for (Type t : Type.values()) {
            if (t.prefix.equals(prefix)) {
                return new ParameterInfo(name.substring(i + 1), t, caseInsensitive);
            }
        }
        return new ParameterInfo(name, Type.NONE, caseInsensitive);
    }

    public Type getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return (type.prefix + "$" + path).replace('.', '_');
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public void setJavaClass(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParameterInfo && ((ParameterInfo) o).type == type && ((ParameterInfo) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, path);
    }
}
