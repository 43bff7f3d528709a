/*
 * Builds a TsProcAppFolder entity from values given through chained setters. It fills in scripts,
 * filter XML and a filter component id either from text supplied by the caller or by rendering
 * Groovy templates loaded as resources. Conditions keyed by process code feed the quantity and
 * cards-select templates and the filter query, and the role set feeds the visibility script.
 * build() first copies the base fields into the folder, creating one if none was set, and then
 * applies the initialization strategy. Prototype scope gives each bean lookup a fresh builder,
 * since every setting lives in instance fields.
 */
package com.telsaria.thesis.core.app.folders;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.thesis.core.app.ThesisFoldersService;
import com.telsaria.thesis.core.entity.TsProcAppFolder;
import com.telsaria.workflow.core.entity.ProcCondition;
import com.telsaria.workflow.core.entity.ProcState;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope(value = "prototype")
@Component(AppFolderBuilder.NAME)
public class AppFolderBuilder {
    public static final String NAME = "thesis_AppFolderBuilder";

    // templates
    public static final String QUANTITY_SCRIPT_TEMPLATE_PATH = "/com/telsaria/thesis/core/app/folders/QuantityScript.tmpl";
    public static final String CARDS_SELECT_SCRIPT_TEMPLATE_PATH = "/com/telsaria/thesis/core/app/folders/CardsSelectScript.tmpl";
    public static final String FILTER_XML_TEMPLATE_PATH = "/com/telsaria/thesis/core/app/folders/FilterXml.tmpl";
    public static final String VISIBILITY_SCRIPT_TEMPLATE_PATH = "/com/telsaria/thesis/core/app/folders/VisibilityScript.tmpl";

    // prefix to calc values
    public static final String PROCESS_CODE_IS_INCLUDE_STATES_PREFIX = "!!not!!";

    /**
     * build() has a case only for REPLACE_BY_GENERATED_VALUES and GENERATE_IF_NOT_INITIALISED, so
     * KEEP_ORIGINAL_VALUES sets only the base fields and leaves the five script and filter
     * properties of the folder untouched.
     */
    public static enum InitializationStrategy {
        GENERATE_IF_NOT_INITIALISED, REPLACE_BY_GENERATED_VALUES, KEEP_ORIGINAL_VALUES
    }

    private static Log log = LogFactory.getLog(AppFolderBuilder.class);

    /**
     * Target entity; if it is still null when build() runs, a new one is created through Metadata,
     * otherwise the folder given to setFolder is updated in place and returned.
     */
    protected TsProcAppFolder folder;

    /**
     * Takes precedence over the parent code: when set, parent is never looked up.
     */
    protected Folder parentFolder;

    public AppFolderBuilder() {
    }

    protected String entity;

    protected String name;

    protected String tabName;

    protected int sortOrder;

    /**
     * Defaults to true and is copied to the folder on every build.
     */
    protected boolean overwriteByInit = true;

    /**
     * Parent folder code, resolved through foldersService.findAppFolder only when parentFolder is
     * null; an empty code gives the folder a null parent.
     */
    protected String parent;

    /**
     * Caller-supplied scripts; they are used only under GENERATE_IF_NOT_INITIALISED, and only when
     * non-empty.
     */
    protected String quantityScript;

    protected String visibilityScript;

    protected String cardsSelectScript;

    // generation

    protected String procAppFolderXml;

    protected String filterXml;

    /**
     * When blank, generateFilterXml builds the query from the conditions instead.
     */
    protected String filterQuery;

    /**
     * When blank, an empty string is bound as filterJoin.
     */
    protected String filterJoin;

    protected String filterComponentId;

    protected InitializationStrategy initializationStrategy = InitializationStrategy.GENERATE_IF_NOT_INITIALISED;

    /**
     * One Condition per process code; adding the same process with the same include flag merges
     * the states, and adding it with the other flag replaces the entry.
     */
    protected Map<String, Condition> conditionsByProcess = new HashMap<>();

    /**
     * An empty set makes generateVisibilityScript return "return true".
     */
    protected Set<String> roles = Sets.newHashSet();

    protected ThesisFoldersService foldersService;
    protected AppFoldersXmlService appFoldersXmlService;

    {
        foldersService = (ThesisFoldersService) AppBeans.get("cuba_FoldersService");
        appFoldersXmlService = (AppFoldersXmlService) AppBeans.get(AppFoldersXmlService.NAME);
    }

    /**
     * Returns the folder after setting the base fields and then the generated or supplied scripts,
     * according to initializationStrategy.
     */
    public TsProcAppFolder build() {

        initBaseFolderParams();

        // initialize others
        switch (initializationStrategy) {
            // Generates all five values and ignores any scripts, filter XML or component id set on
            // the builder.
            case REPLACE_BY_GENERATED_VALUES: {
                folder.setQuantityScript(generateQuantityScript());
                folder.setVisibilityScript(generateVisibilityScript());
                folder.setCardsSelectScript(generateCardsSelectScript());
                folder.setFilterComponentId(generateFilterComponentId());
                folder.setFilterXml(generateFilterXml());
            }
                break;
            // Each property takes the builder's value when it is non-empty and is generated
            // otherwise; a generator may still yield null, for example when no entity or no
            // conditions were given.
            case GENERATE_IF_NOT_INITIALISED: {
                folder.setQuantityScript(StringUtils.isNotEmpty(quantityScript) ? quantityScript : generateQuantityScript());
                folder.setVisibilityScript(StringUtils.isNotEmpty(visibilityScript) ? visibilityScript : generateVisibilityScript());
                folder.setCardsSelectScript(StringUtils.isNotEmpty(cardsSelectScript) ? cardsSelectScript : generateCardsSelectScript());
                folder.setFilterComponentId(StringUtils.isNotEmpty(filterComponentId) ? filterComponentId : generateFilterComponentId());
                folder.setFilterXml(StringUtils.isNotEmpty(filterXml) ? filterXml : generateFilterXml());
            }
                break;
        }
        return folder;
    }


    /**
     * These setters run unconditionally, so a folder passed through setFolder has its name, tab,
     * sort order and descriptor XML overwritten, including with null or zero if they were never
     * set on the builder.
     */
    protected void initBaseFolderParams() {
        if (folder == null) {
            folder = AppBeans.get(Metadata.class).create(TsProcAppFolder.class);
        }

        folder.setName(name);
        folder.setTabName(tabName);

        if (parentFolder != null) {
            folder.setParent(parentFolder);
        }
        else {
            folder.setParent(StringUtils.isNotEmpty(parent) ? (Folder) foldersService.findAppFolder(parent) : null);
        }

        folder.setSortOrder(sortOrder);

        folder.setOverwriteByInit(overwriteByInit);

        folder.setProcAppFolderXml(procAppFolderXml);
    }

    /**
     * Renders the filter XML template with filterQuery and filterJoin bound; an empty condition
     * map with a blank filterQuery binds an empty query string.
     */
    public String generateFilterXml() {
        Map<String, Object> binding = Maps.newHashMap();
        binding.put("filterQuery", StringUtils.isNotBlank(filterQuery) ? filterQuery : generateFilterQuery());
        binding.put("filterJoin", StringUtils.isNotBlank(filterJoin) ? filterJoin : "");

        return processTemplate(getFilterXmlTemplatePath(), binding);
    }

    protected String getFilterXmlTemplatePath() {
        return FILTER_XML_TEMPLATE_PATH;
    }

    /**
     * Joins each condition clause with " or " and requires an open assignment for the current
     * user. For one condition with process P, included state S, the result is ((({E}.proc.code =
     * 'P' and ({E}.state like '%,S,%'))) and exists (select a from wf$Assignment a where a.card =
     * {E} and a.user.id = :session$userId and a.finished is null)). With no conditions it returns
     * an empty string.
     */
    protected String generateFilterQuery() {
        StringBuilder sb = new StringBuilder(conditionsByProcess.size() * 128 + 180);
        if (!conditionsByProcess.isEmpty()) {
            sb.append('(')
                    .append('(');

            for (Condition condition : conditionsByProcess.values()) {
                condition.appendConditionClause(sb);
                sb.append(" or ");
            }
            // Removes the trailing " or " of four characters; this is safe only because the map is
            // known to be non-empty here.
            sb.delete(sb.length() - 4, sb.length());

            sb
                    .append(")")
                    .append(" and exists (select a from wf$Assignment a where a.card = {E}")
                    .append(" and a.user.id = :session$userId and a.finished is null)")
                    .append(')');
        }
        return sb.toString();
    }

    /**
     * For entity abc this gives "[abc.browse].genericFilter"; an empty entity gives null.
     */
    public String generateFilterComponentId() {
        return StringUtils.isNotEmpty(entity) ? "[" + entity + ".browse].genericFilter" : null;
    }

    public String generateQuantityScript() {

        // Without an entity or any condition there is nothing to count, so the folder gets a null
        // quantity script.
        if (StringUtils.isEmpty(entity) || conditionsByProcess.isEmpty()) {
            return null;
        }

        Map<String, Object> binding = Maps.newHashMap();
        binding.put("entity", entity);
        binding.put("conditions", conditionsByProcess.values());
        binding.put("procPrefix", PROCESS_CODE_IS_INCLUDE_STATES_PREFIX);

        return processTemplate(getQuantityScriptTemplatePath(), binding);
    }

    protected String getQuantityScriptTemplatePath() {
        return QUANTITY_SCRIPT_TEMPLATE_PATH;
    }

    public String generateVisibilityScript() {
        // A folder with no role restriction is visible to everyone.
        if (roles.isEmpty()) {
            return "return true";
        }

        Map<String, Object> binding = Maps.newHashMap();
        binding.put("roles", roles);

        return processTemplate(getVisibilityScriptTemplatePath(), binding);
    }

    protected String getVisibilityScriptTemplatePath() {
        return VISIBILITY_SCRIPT_TEMPLATE_PATH;
    }

    /*
        TODO: Union this two methods (quantity and select by script) in the same (generic) one.
        The difference of that methods is in using: should they return count or select by same query.
    */
    public String generateCardsSelectScript() {
        // Same inputs and null cases as generateQuantityScript; only the template differs.
        if (StringUtils.isEmpty(entity) || conditionsByProcess.isEmpty()) {
            return null;
        }

        Map<String, Object> binding = Maps.newHashMap();
        binding.put("entity", entity);
        binding.put("conditions", conditionsByProcess.values());
        binding.put("procPrefix", PROCESS_CODE_IS_INCLUDE_STATES_PREFIX);

        return processTemplate(getCardsSelectScriptTemplatePath(), binding);
    }

    protected String getCardsSelectScriptTemplatePath() {
        return CARDS_SELECT_SCRIPT_TEMPLATE_PATH;
    }

    /**
     * Loads the template text through Resources and renders it with Groovy's SimpleTemplateEngine
     * using the binding as variables. It returns null when the text is blank or when template
     * creation fails with ClassNotFoundException or IOException, which is only logged, so callers
     * may store null in the folder.
     */
    public String processTemplate(String templatePath, Map<String, Object> binding) {
        String templateText = AppBeans.get(Resources.class).getResourceAsString(templatePath);
        if (StringUtils.isNotBlank(templateText)) {
            try {
                Template template = new SimpleTemplateEngine().createTemplate(templateText);
                return  template.make(binding).toString();
            } catch (ClassNotFoundException | IOException ex) {
                log.error(ExceptionUtils.getStackTrace(ex));
                return null;
            }
        }
        return null;

    }

    /**
     * Builds a folder element with entity, roles and conditions children, in that order. Each
     * condition carries an isIncludeStates attribute of "true" or "false" plus process and states
     * children. The addIntends flag is passed straight to Dom4j.writeDocument. This is the
     * descriptor format that addConditions reads back through AppFoldersXmlService.
     */
    public String generateProcAppFolderXml(boolean addIntends) {
        DocumentFactory factory = DOMDocumentFactory.getInstance();

        Element folderEl = factory.createElement("folder");
        Document doc = factory.createDocument(folderEl);

        Element entityEl = folderEl.addElement("entity");
        Element rolesEl = folderEl.addElement("roles");
        Element conditionsEl = folderEl.addElement("conditions");

        entityEl.setText(entity);

        for (String role : roles) {
            rolesEl.addElement("role").setText(role);
        }
        for (Condition condition : conditionsByProcess.values()) {
            Element conditionEl = conditionsEl.addElement("condition");
            conditionEl.addAttribute("isIncludeStates", Boolean.toString(condition.isIncludeStates()));
            conditionEl.addElement("process").setText(condition.getProcess());
            Element statesEl = conditionEl.addElement("states");
            for (String state : condition.getStates()) {
                statesEl.addElement("state").setText(state);
            }
        }

        return Dom4j.writeDocument(doc, addIntends);
    }

    public AppFolderBuilder setInitializationStrategy(InitializationStrategy generationStrategy) {
        this.initializationStrategy = generationStrategy;
        return this;
    }

    public AppFolderBuilder setProcAppFolderXml(String procAppFolderXml) {
        this.procAppFolderXml = procAppFolderXml;
        return this;
    }

    public AppFolderBuilder setEntity(String entity) {
        this.entity = entity;
        return this;
    }

    public AppFolderBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public AppFolderBuilder setTabName(String tabName) {
        this.tabName = tabName;
        return this;
    }

    public AppFolderBuilder setOverwriteByInit(boolean overwriteByInit) {
        this.overwriteByInit = overwriteByInit;
        return this;
    }

    public AppFolderBuilder setFilterXml(String filterXml) {
        this.filterXml = filterXml;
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


    /**
     * The only getter for the builder's inputs; it returns the supplied script, not a generated
     * one.
     */
    public String getCardsSelectScript() {
        return cardsSelectScript;
    }

    public AppFolderBuilder setCardsSelectScript(String cardsSelectScript) {
        this.cardsSelectScript = cardsSelectScript;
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

    public AppFolderBuilder setParent(String parentFolderCode) {
        this.parent = parentFolderCode;
        return this;
    }

    public AppFolderBuilder setParentFolder(Folder parent) {
        this.parentFolder = parent;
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

    public AppFolderBuilder setFolder(TsProcAppFolder folder) {
        this.folder = folder;
        return this;
    }

    /**
     * Adds to the roles already held, unlike the collection overload, which clears them first.
     */
    public AppFolderBuilder setRoles(String... roleNames) {
        Collections.addAll(roles, roleNames);
        return this;
    }

    public AppFolderBuilder setRoles(Collection<String> roleNames) {
        this.roles.clear();
        this.roles.addAll(roleNames);
        return this;
    }

    /**
     * States given this way are included states.
     */
    public AppFolderBuilder addCondition(String process, String... states) {
        return addCondition(process, true, states);
    }

    public AppFolderBuilder addCondition(String process, boolean isIncludeStates, String... states) {
        return addCondition(process, isIncludeStates, Arrays.asList(states));
    }

    /**
     * Merges by process code. For example, adding P with included A and then P with included B
     * leaves included {A, B}, and then adding P with excluded C replaces the entry with excluded
     * {C}. Null states become an empty set, which later produces a clause on the process code
     * alone.
     */
    public AppFolderBuilder addCondition(String process, boolean isIncludeStates, Collection<String> states) {
        Condition condition = conditionsByProcess.get(process);
        if (condition == null || condition.isIncludeStates() != isIncludeStates) {
            // States are copied into a new set, so the caller's collection is not shared with the
            // condition.
            condition = new Condition(process, (states != null) ? Sets.newHashSet(states) : new HashSet<String>(), isIncludeStates);
            conditionsByProcess.put(process, condition);
        } else {
            if (CollectionUtils.isNotEmpty(states)) {
                condition.getStates().addAll(states);
            }
        }
        return this;
    }

    /**
     * Keyed by the process code and compared on getInExpr; when merging, each ProcState is mapped
     * to its name, and a null state adds a null name.
     */
    public AppFolderBuilder addCondition(ProcCondition pc) {
        Condition condition = conditionsByProcess.get(pc.getProc().getCode());
        if (condition == null || condition.isIncludeStates() != pc.getInExpr()) {
            condition = new Condition(pc);
            conditionsByProcess.put(pc.getProc().getCode(), condition);
        } else {
            if (CollectionUtils.isNotEmpty(pc.getStates())) {
                condition.getStates().addAll(Collections2.transform(pc.getStates(), new Function<ProcState, String>() {
                    @Override
                    @Nullable
                    public String apply(@Nullable ProcState input) {
                        return (input != null) ? input.getName() : null;
                    }
                }));
            }
        }
        return this;
    }

    /**
     * A null condition is ignored. A new or flag-changing condition is stored as the same object
     * the caller passed, so later merges for that process add to that caller's states set.
     */
    public AppFolderBuilder addCondition(Condition condition) {
        if (condition != null) {
            Condition cond = conditionsByProcess.get(condition.getProcess());
            if (cond == null || cond.isIncludeStates() != condition.isIncludeStates()) {
                conditionsByProcess.put(condition.getProcess(), condition);
            } else {
                cond.getStates().addAll(condition.getStates());
            }
        }
        return this;
    }

    public AppFolderBuilder addConditions(Iterable<Condition> conditions) {
        for (Condition condition : conditions) {
            addCondition(condition);
        }
        return this;
    }

    /**
     * Reads ProcConditions from a descriptor element via the service and merges each one, as
     * addCondition(ProcCondition) does.
     */
    public AppFolderBuilder addConditions(Element folderXml) {
        Collection<ProcCondition> conditions = appFoldersXmlService.getConditions(folderXml);
        for (ProcCondition condition : conditions) {
            addCondition(condition);
        }
        return this;
    }

    /**
     * Same as the element variant, but parses descriptor text first.
     */
    public AppFolderBuilder addConditions(String folderXml) {
        Collection<ProcCondition> conditions = appFoldersXmlService.parseConditions(folderXml);
        for (ProcCondition condition : conditions) {
            addCondition(condition);
        }
        return this;
    }

    /**
     * A process code, a set of state names and whether those states are included or excluded. It
     * renders query fragments that use the literal token {E}, as generateFilterQuery does.
     */
    public static class Condition implements Serializable {

        protected String process;
        protected Set<String> states;
        protected boolean isIncludeStates;

        public Condition(String process, Set<String> states) {
            this(process, states, true);
        }

        public Condition(String process, Set<String> states, boolean isIncludeStates) {
            this.process = process;
            this.states = states;
            this.isIncludeStates = isIncludeStates;
        }

        /**
         * Copies the process code, the include flag and the state names; null or empty states give
         * an empty set.
         */
        public Condition(ProcCondition condition) {
            this.process = condition.getProc().getCode();
            this.isIncludeStates = condition.getInExpr();
            this.states = new HashSet<>();
            if (CollectionUtils.isNotEmpty(condition.getStates())) {
                for (ProcState state : condition.getStates()) {
                    this.states.add(state.getName());
                }
            }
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

        public boolean isIncludeStates() {
            return isIncludeStates;
        }

        public void setIncludeStates(boolean includeStates) {
            isIncludeStates = includeStates;
        }

        /**
         * Returns only the states part of the clause, or an empty string when there are no states.
         */
        @Deprecated
        public String getStatesQuery() {
            StringBuilder sb = new StringBuilder();
            appendStatesCondition(sb);
            return sb.toString();
        }

        /**
         * Appends a clause such as ({E}.proc.code = 'P' and ({E}.state like '%,S,%')), or
         * ({E}.proc.code = 'P') when there are no states.
         */
        public void appendConditionClause(StringBuilder sb) {
            sb.append("({E}.proc.code = ")
                    .append("'").append(process).append("'");
            if (CollectionUtils.isNotEmpty(states)) {
                sb.append(" and ");
                appendStatesCondition(sb);
            }
            sb.append(")");
        }

        /**
         * For excluded states {A, B} it appends not ({E}.state like '%,A,%' or {E}.state like
         * '%,B,%'). Each pattern matches the state name enclosed in commas, and the order of the
         * terms follows the set's iteration order.
         */
        public void appendStatesCondition(StringBuilder sb) {
            if (CollectionUtils.isNotEmpty(states)) {
                if (!isIncludeStates) {
                    sb.append("not ");
                }
                sb.append('(');
                for (String state : states) {
                    sb.append("{E}.state like '%,").append(state).append(",%' or ");
                }
                // Strips the final " or " of four characters; this is reached only with at least
                // one state.
                sb.delete(sb.length() - 4, sb.length());
                sb.append(')');
            }

        }
    }

}
