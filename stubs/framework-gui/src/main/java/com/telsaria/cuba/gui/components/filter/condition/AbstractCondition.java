/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.condition;

/** A condition of the generic filter: its name, caption, operation and parameter. */
public abstract class AbstractCondition {

    protected String name;
    protected String caption;
    protected String locCaption;
    protected com.telsaria.cuba.gui.components.filter.Param param;
    protected boolean hidden;
    protected boolean group;
    protected boolean useModifiedLocCaption;
    protected com.telsaria.cuba.core.global.filter.Op operator;

    public com.telsaria.cuba.core.global.filter.Op getOperator() {
        return operator;
    }

    protected AbstractCondition() {
    }

    protected AbstractCondition(AbstractCondition other) {
        this.name = other.name;
        this.caption = other.caption;
        this.locCaption = other.locCaption;
        this.param = other.param;
        this.hidden = other.hidden;
        this.group = other.group;
        this.operator = other.operator;
        this.where = other.where;
        this.join = other.join;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getLocCaption() {
        return locCaption != null ? locCaption : caption;
    }

    public void setUseModifiedLocCaption(boolean useModifiedLocCaption) {
        this.useModifiedLocCaption = useModifiedLocCaption;
    }

    public com.telsaria.cuba.gui.components.filter.Param getParam() {
        return param;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isGroup() {
        return group;
    }

    public String getOperationCaption() {
        return "";
    }

    public abstract AbstractCondition createCopy();

    /** Hears changes of the condition's caption and of its parameter. */
    public interface Listener {
        void captionChanged();

        void paramChanged(com.telsaria.cuba.gui.components.filter.Param oldParam,
                          com.telsaria.cuba.gui.components.filter.Param newParam);
    }

    protected java.util.List<Listener> listeners = new java.util.ArrayList<>();
    /** The JPQL fragment of the condition ({@code {E}} is the entity alias) and the join it needs. */
    protected String where;
    protected String join;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public String getJoin() {
        return join;
    }

    public void setJoin(String join) {
        this.join = join;
    }

    public void setLocCaption(String locCaption) {
        this.locCaption = locCaption;
        for (Listener listener : new java.util.ArrayList<>(listeners)) {
            listener.captionChanged();
        }
    }
}
