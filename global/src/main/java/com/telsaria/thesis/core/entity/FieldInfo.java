/*
 * Describes one field as a non-persistent metadata entity: its name, localized caption, order and
 * flags for document-kind presence, visibility, required, signed and virtual. Instances compare by
 * localized caption through compareTo, so a list of them can be sorted by caption, for example
 * with Collections.sort.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;

@MetaClass(name = "df$FieldInfo")
@SystemLevel
public class FieldInfo extends AbstractNotPersistentEntity implements Comparable<FieldInfo> {

    private static final long serialVersionUID = 7289558795044781590L;

    /**
     * Property names of the visible and inDocKind flags, for code that addresses these properties
     * by name.
     */
    public static String VISIBLE_FIELD_NAME = "visible";
    public static String IN_DOC_KIND_FIELD_NAME = "inDocKind";

    @MetaProperty
    protected String name;

    @MetaProperty
    protected String locName;

    /**
     * New instances start in the document kind and visible, with required, signed and virtual off.
     * The Boolean setters still accept null.
     */
    @MetaProperty
    protected Boolean inDocKind = true;

    @MetaProperty
    protected Boolean visible = true;

    @MetaProperty
    protected Boolean required = false;

    @MetaProperty
    protected Boolean signed = false;

    @MetaProperty
    protected Boolean virtual = false;

    /**
     * Order has no default and stays null until set; compareTo does not look at it.
     */
    @MetaProperty
    protected Integer order;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocName() {
        return locName;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getSigned() {
        return signed;
    }

    public void setSigned(Boolean signed) {
        this.signed = signed;
    }

    public Boolean getInDocKind() {
        return inDocKind;
    }

    public void setInDocKind(Boolean inDocKind) {
        this.inDocKind = inDocKind;
    }

    public Boolean getVirtual() {
        return virtual;
    }

    public void setVirtual(Boolean virtual) {
        this.virtual = virtual;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    @Override
    public int compareTo(FieldInfo o) {
        // A null argument compares as equal; a missing localized name sorts before any present one.
        if (o == null) return 0;
        if (locName == null) return o.getLocName() == null ? 0 : -1;
        if (o.getLocName() == null) return 1;
        // Both captions are present here, so plain String.compareTo decides by char value and is
        // case-sensitive: "Zeta" sorts before "alpha".
        return this.locName.compareTo(o.getLocName());
    }
}
