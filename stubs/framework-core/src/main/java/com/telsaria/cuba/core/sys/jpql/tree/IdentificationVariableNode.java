/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql.tree;

import com.telsaria.cuba.core.sys.jpql.DomainModel;

/** A range variable of the from clause ({@code df$CardAcl ca}); its children are its joins. */
public class IdentificationVariableNode extends TokenNode {

    protected final String entityName;
    protected final String variableName;
    protected final String text;
    protected final DomainModel model;

    /** @param text the declaration as written ("df$CardAcl ca", "df$CardAcl as ca") */
    public IdentificationVariableNode(String entityName, String variableName, String text, String space, DomainModel model) {
        this.entityName = entityName;
        this.variableName = variableName;
        this.text = text;
        this.space = space;
        this.model = model;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The name of the entity that stands for it (its extension, if any). */
    public String getEffectiveEntityName() {
        return model == null ? entityName : model.getEffectiveEntityName(entityName);
    }

    public String getVariableName() {
        return variableName;
    }

    @Override
    protected String ownText() {
        return space + text;
    }
}
