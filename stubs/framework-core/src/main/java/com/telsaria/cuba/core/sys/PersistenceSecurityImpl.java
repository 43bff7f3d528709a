/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.Constraint;
import com.telsaria.cuba.security.global.UserSession;
import org.eclipse.persistence.indirection.IndirectCollection;

import javax.inject.Inject;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Row-level security: the {@code sec$Constraint} rows of the user's access group and of its parent groups that the
 * user session holds, of check type {@code db} or {@code db_and_memory} and operation {@code read} or {@code all}, for the entity and its
 * ancestors.
 * A query gets their join fragments after its main entity and their where fragments and-ed to its condition
 * ({@code {E}} becomes the entity's alias; {@code :session$...} parameters are set from the session). On loaded
 * entities the elements of their loaded to-many collections that the constraints hide are removed, deeply.
 */
@org.springframework.stereotype.Component(PersistenceSecurity.NAME)
public class PersistenceSecurityImpl implements PersistenceSecurity {

    public static final String SESSION_PREFIX = "session$";

    /**
     * This stub takes the main entity and its alias from the first "from name alias" this pattern
     * finds in the text, and addCondition splices in the fragments by scanning the string; the
     * framework parses the JPQL with its query transformer and adds the join and where clauses
     * through it.
     */
    private static final Pattern MAIN_ENTITY = Pattern.compile("(?i)\\bfrom\\s+([\\w$]+)\\s+(?:as\\s+)?(\\w+)");
    private static final Pattern SESSION_PARAM = Pattern.compile(":(session\\$\\w+)");

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    /** An entity visited while applying constraints: its class and id. */
    protected static class EntityId {
        private final Class<?> entityClass;
        private final Object id;

        public EntityId(Entity entity) {
            this.entityClass = entity.getClass();
            this.id = entity.getId();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof EntityId && entityClass == ((EntityId) o).entityClass && Objects.equals(id, ((EntityId) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(entityClass, id);
        }
    }

    @Override
    public boolean applyConstraints(Query query) {
        String queryString = query.getQueryString();
        Matcher matcher = queryString != null ? MAIN_ENTITY.matcher(queryString) : null;
        if (matcher == null || !matcher.find())
            return false;
        List<Constraint> constraints = getConstraints(matcher.group(1));
        if (constraints.isEmpty())
            return false;
        String alias = matcher.group(2);
        StringBuilder joins = new StringBuilder();
        List<String> wheres = new ArrayList<>();
        for (Constraint constraint : constraints) {
            if (constraint.getJoinClause() != null && !constraint.getJoinClause().trim().isEmpty())
                joins.append(' ').append(constraint.getJoinClause().replace("{E}", alias));
            if (constraint.getWhereClause() != null && !constraint.getWhereClause().trim().isEmpty())
                wheres.add("(" + constraint.getWhereClause().replace("{E}", alias) + ")");
        }
        String result = queryString.substring(0, matcher.end()) + joins
                + addCondition(queryString.substring(matcher.end()), String.join(" and ", wheres));
        query.setQueryString(result);
        Set<String> params = new LinkedHashSet<>();
        Matcher paramMatcher = SESSION_PARAM.matcher(result);
        while (paramMatcher.find())
            params.add(paramMatcher.group(1));
        for (String param : params)
            setQueryParam(query, param);
        return true;
    }

    /** And-s the condition to the top-level where clause of the query's rest (after the main entity). */
    private static String addCondition(String rest, String condition) {
        if (condition.isEmpty())
            return rest;
        int where = -1;
        int end = rest.length();
        int depth = 0;
        String lower = rest.toLowerCase();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (depth == 0 && (i == 0 || Character.isWhitespace(rest.charAt(i - 1)))) {
                if (where < 0 && lower.startsWith("where", i) && boundary(lower, i + 5))
                    where = i;
                else if ((lower.startsWith("group", i) || lower.startsWith("order", i)) && lower.startsWith("by", skipSpaces(lower, i + 5))
                        || lower.startsWith("having", i) && boundary(lower, i + 6)) {
                    end = i;
                    break;
                }
            }
        }
        if (where < 0)
            return rest.substring(0, end) + " where " + condition + " " + rest.substring(end);
        return rest.substring(0, where) + "where " + condition + " and (" + rest.substring(where + 5, end) + ") " + rest.substring(end);
    }

    private static boolean boundary(String s, int i) {
        return i >= s.length() || !Character.isLetterOrDigit(s.charAt(i));
    }

    private static int skipSpaces(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        return i;
    }

    /** The session's db read constraints (of the user's group and its parents) for the entity or its ancestors. */
    protected List<Constraint> getConstraints(String entityName) {
        List<Constraint> result = new ArrayList<>();
        if (!userSessionSource.checkCurrentUserSession())
            return result;
        UserSession session = userSessionSource.getUserSession();
        List<String> entityNames = new ArrayList<>();
        entityNames.add(entityName);
        MetaClass metaClass = metadata.getClass(entityName);
        if (metaClass != null) {
            for (MetaClass ancestor : metaClass.getAncestors())
                entityNames.add(ancestor.getName());
        }
        for (String name : entityNames) {
            for (Constraint constraint : session.getConstraints(name)) {
                if ((constraint.getOperationType() == com.telsaria.cuba.security.entity.ConstraintOperationType.READ
                        || constraint.getOperationType() == com.telsaria.cuba.security.entity.ConstraintOperationType.ALL)
                        && (constraint.getCheckType() == com.telsaria.cuba.security.entity.ConstraintCheckType.DATABASE
                            || constraint.getCheckType() == com.telsaria.cuba.security.entity.ConstraintCheckType.DATABASE_AND_MEMORY))
                    result.add(constraint);
            }
        }
        return result;
    }

    @Override
    public void applyConstraints(Collection<Entity> entities) {
        Set<EntityId> handled = new HashSet<>();
        for (Entity entity : entities)
            applyConstraints(entity, handled);
    }

    @Override
    public void applyConstraints(Entity entity) {
        applyConstraints(entity, new HashSet<>());
    }

    /** Removes the hidden elements of the entity's loaded to-many collections, then goes on into the rest. */
    @SuppressWarnings("unchecked")
    protected void applyConstraints(Entity entity, Set<EntityId> handled) {
        if (entity == null || !handled.add(new EntityId(entity)))
            return;
        for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(OneToMany.class) && !field.isAnnotationPresent(ManyToMany.class))
                    continue;
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(entity);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    continue;
                }
                if (!(value instanceof Collection)
                        || value instanceof IndirectCollection && !((IndirectCollection) value).isInstantiated())
                    continue;
                for (Iterator<Object> it = ((Collection<Object>) value).iterator(); it.hasNext(); ) {
                    Object element = it.next();
                    if (!(element instanceof Entity))
                        continue;
                    if (isHidden((Entity) element))
                        it.remove();
                    else
                        applyConstraints((Entity) element, handled);
                }
            }
        }
    }

    /** Whether the constraints hide the entity: a query for it with them finds nothing. */
    protected boolean isHidden(Entity entity) {
        MetaClass metaClass = metadata.getClass(entity.getClass());
        if (metaClass == null || entity.getId() == null)
            return false;
        Transaction tx = persistence.getTransaction();
        try {
            Query query = persistence.getEntityManager()
                    .createQuery("select e.id from " + metaClass.getName() + " e where e.id = :entityId");
            query.setParameter("entityId", entity.getId());
            boolean hidden = applyConstraints(query) && query.getResultList().isEmpty();
            tx.commit();
            return hidden;
        } finally {
            tx.end();
        }
    }

    @Override
    public void setQueryParam(Query query, String paramName) {
        if (!paramName.startsWith(SESSION_PREFIX))
            return;
        String attrName = paramName.substring(SESSION_PREFIX.length());
        UserSession session = userSessionSource.getUserSession();
        Object value;
        if ("userId".equals(attrName))
            value = session.getCurrentOrSubstitutedUser().getId();
        else if ("userLogin".equals(attrName))
            value = session.getCurrentOrSubstitutedUser().getLogin();
        else
            value = session.getAttribute(attrName);
        query.setParameter(paramName, value);
    }
}
