/*
 * Assembles an AppFolder entity from values set through chained setters and fills in anything left
 * unset with generated text. build() takes the folder given by setFolder or creates a new one. It
 * then applies the explicit quantity script, visibility script and filter component id when they
 * are non-empty, and generated ones otherwise; the filter XML is always regenerated. The generated
 * scripts and filter XML come from Groovy templates loaded as resources and filled with bindings
 * built from the entity, conditions, roles and filter query. The parent is resolved by looking up
 * a folder by name in a separate transaction.
 */
package com.telsaria.thesis.core.app.folder;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Scripting;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppFolderBuilder {
    protected String entity;
    protected String name;
    protected String quantityScript;
    protected String visibilityScript;
    protected String filterQuery;
    protected String filterJoin;
    protected int sortOrder;
    protected String parent;
    protected String filterComponentId;

    /**
     * Each condition adds one process-and-states clause to the generated filter query and is
     * passed whole to the quantity script template.
     */
    protected List<Condition> conditions = new ArrayList<>();
    /**
     * Filled only by setRoles; when it is empty, build uses the fixed return-true visibility
     * script instead of the template.
     */
    protected Set<String> roles = new HashSet<>();

    /**
     * When supplied through setFolder, build updates this instance instead of creating a new one.
     */
    protected AppFolder folder;

    protected static final String FILTER_XML_TEMPLATE_PATH = "/com/telsaria/thesis/core/app/folder/FilterXml.tmpl";
    public static final String QUANTITY_SCRIPT_TEMPLATE_PATH = "/com/telsaria/thesis/core/app/folder/QuantityScript.tmpl";
    protected static final String VISIBILITY_SCRIPT_TEMPLATE_PATH = "/com/telsaria/thesis/core/app/folder/VisibilityScript.tmpl";

    private static Log log = LogFactory.getLog(AppFolderBuilder.class);

    public AppFolder build() {
        if (folder == null) {
            // Created only when none is set yet, so repeated build calls on one builder mutate and
            // return the same instance.
            folder = AppBeans.get(Metadata.class).create(AppFolder.class);
        }
        folder.setName(name);
        folder.setQuantityScript(StringUtils.isNotEmpty(quantityScript) ? quantityScript : generateQuantityScript());
        folder.setVisibilityScript(StringUtils.isNotEmpty(visibilityScript) ? visibilityScript : generateVisibilityScript());
        folder.setFilterComponentId(StringUtils.isNotEmpty(filterComponentId) ? filterComponentId : generateFilterComponentId());
        // Unlike the other fields, the whole XML has no explicit override; only its query and join
        // parts can be set.
        folder.setFilterXml(generateFilterXml());
        folder.setSortOrder(sortOrder);
        // A name that matches no folder leaves the parent null, the same as an empty name.
        folder.setParent(StringUtils.isNotEmpty(parent) ? findFolder(parent) : null);
        return folder;
    }

    protected String generateFilterXml() {
        Map<String, Object> binding = Maps.newHashMap();
        // isNotBlank is used here, so a whitespace-only query is replaced by the generated one,
        // whereas build uses isNotEmpty for its fields.
        binding.put("filterQuery", StringUtils.isNotBlank(filterQuery) ? filterQuery : generateFilterQuery());
        binding.put("filterJoin", StringUtils.isNotBlank(filterJoin) ? filterJoin : "");

        return processTemplate(FILTER_XML_TEMPLATE_PATH, binding);
    }

    /**
     * Emits one clause per condition joined by or, wrapped in a single outer pair of parentheses;
     * with no conditions the result is just "()". For process P with states {S} it gives
     * (({E}.proc.code = 'P' and {E}.state in (',S,') and exists (...))).
     */
    protected String generateFilterQuery() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < conditions.size(); i++) {
            Condition condition = conditions.get(i);
            sb.append("({E}.proc.code = ")
              .append("'").append(condition.getProcess()).append("'")
              .append(" and {E}.state in (").append(condition.getCommaSeparatedStatesString()).append(")")
              .append(" and exists (select a from wf$Assignment a where a.card = {E} and a.user.id = :session$userId and a.finished is null)")
              .append(")");
            // The separator goes only between clauses, so two conditions give (A or B) with no
            // trailing or.
            if (i < conditions.size() - 1) {
                sb.append(" or ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    protected String generateQuantityScript() {
        // Without an entity or at least one condition, no script is produced and the folder's
        // quantity script stays null.
        if (StringUtils.isEmpty(entity) || conditions.isEmpty()) {
            return null;
        }

        Map<String, Object> binding = Maps.newHashMap();
        binding.put("entity", entity);
        binding.put("conditions", conditions);

        return processTemplate(QUANTITY_SCRIPT_TEMPLATE_PATH, binding);
    }

    protected String generateVisibilityScript() {
        if (roles.isEmpty()) {
            return "return true";
        }

        Map<String, Object> binding = Maps.newHashMap();
        binding.put("roles", roles);

        return processTemplate(VISIBILITY_SCRIPT_TEMPLATE_PATH, binding);
    }

    protected String generateFilterComponentId() {
        // For entity X this gives [X.browse].genericFilter; with no entity the id stays null.
        return StringUtils.isNotEmpty(entity) ? "[" + entity + ".browse].genericFilter" : null;
    }

    /**
     * Reads the template text through Scripting, renders it with Groovy's SimpleTemplateEngine
     * against the binding and returns the result. On ClassNotFoundException or IOException it logs
     * the stack trace and returns null, so callers get null rather than an exception.
     */
    public String processTemplate(String templatePath, Map<String, Object> binding) {
        String templateText = AppBeans.get(Scripting.class).getResourceAsString(templatePath);
        try {
            Template template = new SimpleTemplateEngine().createTemplate(templateText);
            return template.make(binding).toString();
        } catch (ClassNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Runs its own transaction and returns the first folder with the given name, ignoring any
     * further matches; returns null when none matches.
     */
    protected AppFolder findFolder(String name) {
        AppFolder folder = null;
        Transaction tx = AppBeans.get(Persistence.class).getTransaction();
        try {
            EntityManager em = AppBeans.get(Persistence.class).getEntityManager();
            List resultList = em.createQuery("select f from sys$AppFolder f where f.name = :name")
                    .setParameter("name", name).getResultList();
            if (!resultList.isEmpty()) {
                folder = (AppFolder) resultList.get(0);
            }

            // The commit happens only on the normal path; the finally block ends the transaction
            // whether or not the query throws.
            tx.commit();
        } finally {
            tx.end();
        }
        return folder;
    }

    public AppFolderBuilder setEntity(String entity) {
        this.entity = entity;
        return this;
    }

    public AppFolderBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public AppFolderBuilder setQuantitySript(String quantityScript) {
        this.quantityScript = quantityScript;
        return this;
    }

    public AppFolderBuilder setVisibilityScript(String visibilityScript) {
        this.visibilityScript = visibilityScript;
        return this;
    }

    public AppFolderBuilder setFilterQuery(String filterQuery) {
        this.filterQuery = filterQuery;
        return this;
    }

    public AppFolderBuilder setFilterJoin(String filterJoin) {
        this.filterJoin = filterJoin;
        return this;
    }

    public AppFolderBuilder setParent(String parent) {
        this.parent = parent;
        return this;
    }

    public AppFolderBuilder setFilterComponentId(String filterComponentId) {
        this.filterComponentId = filterComponentId;
        return this;
    }

    public AppFolderBuilder setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public AppFolderBuilder setFolder(AppFolder folder) {
        this.folder = folder;
        return this;
    }

    /**
     * Adds to any roles already set rather than replacing them, and repeated names collapse in the
     * set.
     */
    public AppFolderBuilder setRoles(String... roles) {
        Collections.addAll(this.roles, roles);
        return this;
    }

    /**
     * States are copied into a set, so duplicates collapse and their order in the generated text
     * follows set iteration.
     */
    public AppFolderBuilder addCondition(String process, String... states) {
        Set<String> statesSet = Sets.newHashSet(states);
        conditions.add(new Condition(process, statesSet));
        return this;
    }

    /**
     * One process code and the states that qualify a card under it, used both in the filter query
     * and in the quantity script binding.
     */
    public static class Condition {
        protected String process;
        protected Set<String> states;

        public Condition(String process, Set<String> states) {
            this.process = process;
            this.states = states;
        }

        public String getProcess() {
            return process;
        }

        public void setProcess(String process) {
            this.process = process;
        }

        public Set<String> getStates() {
            return states;
        }

        public void setStates(Set<String> states) {
            this.states = states;
        }

        /**
         * Wraps each state in commas inside a quoted literal, matching states stored with
         * surrounding commas: {A} gives ',A,' and {A, B} gives ',A,',',B,' in set iteration order.
         * The final delete drops the trailing comma separator; with no states the result is an
         * empty string.
         */
        public String getCommaSeparatedStatesString() {
            StringBuilder sb = new StringBuilder();
            for (String state : states) {
                sb.append("',").append(state).append(",'").append(",");
            }
            if (sb.length() > 0) {
                sb.delete(sb.length() - 1, sb.length());
            }
            return sb.toString();
        }
    }
}
