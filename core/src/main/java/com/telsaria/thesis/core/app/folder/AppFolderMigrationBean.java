/*
 * Migrates stored process app folders from the older generated layout to the structure produced by
 * AppFolderBuilder, and rewrites two script and filter fields in place. updateFolder parses
 * procAppFolderXml and decides whether it still uses the old proc/states tags. If it does, the
 * builder rebuilds the conditions, resolving bare state names to processes through a ProcState
 * query, and regenerates the XML. It then regenerates the quantity script and filter only when the
 * stored texts exactly equal what the old generator would produce from the original XML.
 * updateFilterXml and updateVisibilityScript each rewrite a single text field, and every public
 * update opens its own transaction, merges the folder and ends the transaction in finally.
 */
package com.telsaria.thesis.core.app.folder;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.thesis.core.app.folders.AppFolderBuilder;
import com.telsaria.thesis.core.entity.TsProcAppFolder;
import com.telsaria.workflow.core.entity.ProcState;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Mainly should be used for migration from <code>old-logic</code> generated folders to
 * simple {@link AppFolderBuilder}-structured format.
 *
 * @see AppFolderBuilder
 */

@Component(AppFolderMigrationBean.NAME)
public class AppFolderMigrationBean {

    public static final String NAME = "thesis_AppFolderMigrationBean";
    public static final Logger logger = LoggerFactory.getLogger(AppFolderMigrationBean.class);

    /**
     * The states are matched by name, restricted to processes that have no card types or whose
     * cardTypes text contains the entity name; the caller wraps entityName in % for the like
     * match.
     */
    protected static final String PROC_STATE_QUERY =
            "select s from wf$ProcState s where s.name in :stateNames " +
                    "and (s.proc.cardTypes is null or s.proc.cardTypes like :entityName)";
    /**
     * Custom filter condition that limits card ids to the appFolderInCacheCardIds parameter;
     * addInDbFilterClause inserts it into user-kept filters, and hasAppFolderInDBFilterClause
     * looks only for its opening c tag.
     */
    protected static final String APP_FOLDER_IN_CACHE_FILTER_CLAUSE = "\n    " +
            "<c name=\"appFolderInCache\" hidden=\"true\" class=\"java.util.UUID\" inExpr=\"true\" type=\"CUSTOM\" " +
            "locCaption=\"appFolderInCache\" entityAlias=\"t\"><![CDATA[{E}.id in (:component$genericFilter.appFolderInCacheCardIds)]]>\n" +
            "      <param name=\"component$genericFilter.appFolderInCacheCardIds\" " +
            "javaClass=\"java.util.UUID\">NULL</param>\n" +
            "    </c>";

    /**
     * updateFilterXml swaps this parenthesized in-list form for the unparenthesized form below,
     * e.g. "in (:component$genericFilter.appFolderInCacheCardIds)" becomes "in
     * :component$genericFilter.appFolderInCacheCardIds".
     */
    protected static final String APP_FOLDER_IN_CACHE_FILTER_XML_CLAUSE_TO_REPLACE = "![CDATA[{E}.id in (:component$genericFilter.appFolderInCacheCardIds)]]";
    protected static final String APP_FOLDER_IN_CACHE_FILTER_XML_CLAUSE_REPLACEMENT = "![CDATA[{E}.id in :component$genericFilter.appFolderInCacheCardIds]]";

    @Inject
    protected Persistence persistence;
    @Inject
    protected Scripting scripting;

    /**
     * Returns the instance produced by em.merge, so callers should continue with the returned
     * folder rather than the argument.
     */
    public TsProcAppFolder updateFolder(TsProcAppFolder folder) {
        Transaction tx = persistence.getTransaction();
        EntityManager em = persistence.getEntityManager();

        try {
            boolean canReplaceQuantityScript;
            boolean hasAppFolderInDBFilterClause;
            boolean canReplaceFilterXml;

            // A folder without procAppFolderXml is not migrated; only null scripts are turned into
            // empty strings before saving.
            if (StringUtils.isEmpty(folder.getProcAppFolderXml())) {
                if (folder.getCardsSelectScript() == null)
                    folder.setCardsSelectScript("");
                if (folder.getQuantityScript() == null)
                    folder.setQuantityScript("");
                TsProcAppFolder mergedFolder = em.merge(folder);
                tx.commit();
                return mergedFolder;
            }

            // The builder is looked up on each call and accumulates roles, entity and conditions
            // through the setters and add methods used below.
            AppFolderBuilder builder = (AppFolderBuilder) AppBeans.get("thesis_AppFolderBuilder");

            Document doc = Dom4j.readDocument(folder.getProcAppFolderXml());
            Element rootEl = doc.getRootElement();

            // A false result means the XML still holds proc tags or non-blank states, i.e. the old
            // layout that needs rebuilding.
            if (!isConformsToSchema(folder.getProcAppFolderXml(), rootEl)) {
                logger.info("name : {}\n" + "procAppFolderXml:\n{}" + "quantityScript:\n{}\n" + "filterXML:\n{}\n" + "filterComponentId:\n{}",
                        folder.getName(), folder.getProcAppFolderXml(), folder.getQuantityScript(), folder.getFilterXml(), folder.getFilterComponentId());
                Element entityEl = rootEl.element("entity");
                // Without a non-blank entity element nothing is rebuilt, but the folder is still
                // merged and committed at the end.
                if (entityEl != null && StringUtils.isNotBlank(entityEl.getTextTrim())) {
                    String entityName = entityEl.getTextTrim();
                    Element rolesEl = rootEl.element("roles");
                    List<String> roleNames = new ArrayList<>();
                    if (rolesEl != null) {
                        for (Element roleEl : Dom4j.elements(rolesEl, "role")) {
                            roleNames.add(roleEl.getTextTrim());
                        }
                        builder.setRoles(roleNames);
                    }
                    // An alias is found only when the quantity script starts with the exact old
                    // generated header; an empty alias makes both replace checks below return
                    // false.
                    String entityAlias = getEntityAlias(folder.getQuantityScript());
                    // These checks must run before procAppFolderXml is overwritten, because they
                    // regenerate old-logic output from the original XML and compare it with the
                    // stored texts.
                    canReplaceQuantityScript = canReplaceOldLogicGeneratedQuantityScript(folder.getQuantityScript(), folder.getProcAppFolderXml(), entityName, entityAlias);
                    hasAppFolderInDBFilterClause = hasAppFolderInDBFilterClause(folder.getFilterXml());
                    canReplaceFilterXml = canReplaceOldLogicGeneratedFilterXml(folder.getFilterXml(), folder.getProcAppFolderXml(), entityAlias);

                    builder.setEntity(entityName);
                    Element conditionsEl = rootEl.element("conditions");
                    if (conditionsEl != null) {
                        List<Element> conditions = Dom4j.elements(conditionsEl, "condition");
                        for (Element conditionEl : conditions) {
                            Element procEl = conditionEl.element("proc");
                            boolean inExprValue = getInExprValue(conditionEl);
                            String[] stateNames = getStateNames(conditionEl);
                            // A condition that names a process is passed straight to the builder
                            // with its states; one without a process but with states is resolved
                            // by querying which processes own those state names.
                            if (procEl != null && StringUtils.isNotBlank(procEl.getText())) {
                                builder.addCondition(procEl.getTextTrim(), inExprValue, stateNames);
                            } else if (ArrayUtils.isNotEmpty(stateNames)) {
                                List<ProcState> procStates = em.createQuery(PROC_STATE_QUERY, ProcState.class)
                                        .setParameter("stateNames", Arrays.asList(stateNames))
                                        .setParameter("entityName", "%" + entityName + "%")
                                        .setViewName("browse")
                                        .getResultList();
                                addConditionsFromStates(procStates, inExprValue, builder);
                            }
                        }
                    }
                    // The regenerated XML is handed back to the builder so the quantity,
                    // cards-select and filter scripts below are generated from the new structure.
                    folder.setProcAppFolderXml(builder.generateProcAppFolderXml(true));
                    logger.info("updated procAppFolderXml to:\n{}\n", folder.getProcAppFolderXml());
                    builder.setProcAppFolderXml(folder.getProcAppFolderXml());

                    // The quantity script is replaced only when it matches the old generator
                    // exactly, so a hand-edited script is kept.
                    if(canReplaceQuantityScript) {
                        folder.setQuantityScript(builder.generateQuantityScript());
                        logger.info("updated quantityScript to:\n{}\n", folder.getQuantityScript());
                    }
                    // An existing cards-select script is never overwritten.
                    if (folder.getCardsSelectScript() == null) {
                        folder.setCardsSelectScript(builder.generateCardsSelectScript());
                        logger.info("add card select script:\n{}\n", folder.getCardsSelectScript());
                    }

                    // An empty filter or an unchanged old-generated one is replaced together with
                    // its component id; a customized filter keeps its content and only gains the
                    // in-cache clause when it lacks it.
                    if(StringUtils.isEmpty(folder.getFilterXml()) || canReplaceFilterXml) {
                        folder.setFilterXml(builder.generateFilterXml());
                        folder.setFilterComponentId(builder.generateFilterComponentId());
                        logger.info("updated filterComponentId to:\n{}\n", folder.getFilterComponentId());
                        logger.info("updated filterXml to:\n{}\n", folder.getFilterXml());
                    } else if (!hasAppFolderInDBFilterClause) {
                        folder.setFilterXml(addInDbFilterClause(folder.getFilterXml()));
                        logger.info("updated filterXml to:\n{}\n", folder.getFilterXml());
                    }

                } else
                    logger.info("Can't check and/or update folder, cause <entity> tag is not present in ProcAppFolderXml");
            } else {
                // A folder already in the new layout only gets a cards-select script, and only
                // when it has none.
                if (folder.getCardsSelectScript() == null) {
                    String entity = rootEl.elementText("entity");
                    builder.addConditions(rootEl);
                    builder.setEntity(entity);
                    folder.setCardsSelectScript(builder.generateCardsSelectScript());
                }
            }
            TsProcAppFolder mergedFolder = em.merge(folder);
            tx.commit();

            return mergedFolder;

        } finally {
            tx.end();
        }
    }

    /**
     * Skips null folders, blank filters and filters without the parenthesized clause; failures
     * during the merge are logged and not rethrown.
     */
    public void updateFilterXml(TsProcAppFolder folder) {
        if(folder == null
           || StringUtils.isBlank(folder.getFilterXml())
           || !folder.getFilterXml().contains(APP_FOLDER_IN_CACHE_FILTER_XML_CLAUSE_TO_REPLACE)) {
            logger.debug("skip folder {}", folder);
            return;
        }

        Transaction tx = persistence.getTransaction();
        EntityManager em = persistence.getEntityManager();

        try {
            String oldFilterXml = folder.getFilterXml();
            folder.setFilterXml(oldFilterXml.replace(APP_FOLDER_IN_CACHE_FILTER_XML_CLAUSE_TO_REPLACE,
                                                     APP_FOLDER_IN_CACHE_FILTER_XML_CLAUSE_REPLACEMENT));
            em.merge(folder);
            logger.info("update folder {}.filterXml\n {}\nby\n{}\n", folder.getName(), oldFilterXml, folder.getFilterXml());
            tx.commit();
        } catch (Exception e) {
            logger.error("update of folder {} is failed due to exception:\n{}", folder, e);
        } finally {
            tx.end();
        }
    }

    /**
     * Replaces UserSessionProvider with AppBeans.get(UserSessionSource.class) in the visibility
     * script. The result is evaluated as Groovy first, and a script that fails to evaluate is
     * logged and left unchanged. When the wildcard import of com.telsaria.cuba.core.global is
     * present, no import lines are touched.
     */
    public void updateVisibilityScript(TsProcAppFolder folder) {
        final String importUserSessionProviderString = "import com.telsaria.cuba.core.global.UserSessionProvider";
        final String importUserSessionSourceString = "import com.telsaria.cuba.core.global.UserSessionSource";
        final String importAppBeansString = "import com.telsaria.cuba.core.global.AppBeans";
        final String importGlobalGroup = "import com.telsaria.cuba.core.global.*";

        if(folder == null
                || StringUtils.isBlank(folder.getVisibilityScript())
                || !folder.getVisibilityScript().contains("UserSessionProvider")) {
            logger.debug("skip folder {}", folder);
            return;
        }

        String oldVisibilityScript = folder.getVisibilityScript();

        String newVisibilityString = oldVisibilityScript;
        // The wildcard import already covers both UserSessionSource and AppBeans, so import lines
        // are left as they are.
        if(!newVisibilityString.contains(importGlobalGroup)) { // if contains then nothing to do
            if(newVisibilityString.contains(importUserSessionProviderString))
                newVisibilityString = newVisibilityString.replace(importUserSessionProviderString, importUserSessionSourceString);

            if(!newVisibilityString.contains(importAppBeansString)) {
                newVisibilityString = importAppBeansString + "\n" + newVisibilityString;
            }
        }

        // This replaces every remaining occurrence, so once the import line has been swapped, only
        // code references are rewritten here.
        newVisibilityString = newVisibilityString.replace("UserSessionProvider", "AppBeans.get(UserSessionSource.class)");

        // Evaluating runs the rewritten script with empty bindings; any exception aborts the
        // update so the stored script stays unchanged.
        try { // check replacement correctness
            scripting.evaluateGroovy(newVisibilityString, Collections.emptyMap());
        } catch (Exception ex) {
            logger.error("Error while updating folder {}.visibilityScript\n {}. Please update script manually.", folder.getName(), oldVisibilityScript);
            return;
        }

        Transaction tx = persistence.getTransaction();
        EntityManager em = persistence.getEntityManager();
        try {
            folder.setVisibilityScript(newVisibilityString);
            em.merge(folder);
            logger.info("update folder {}.visibilityScript\n {}\nby\n{}\n", folder.getName(), oldVisibilityScript, newVisibilityString);
            tx.commit();
        } catch (Exception e) {
            logger.error("update of folder {} is failed due to exception:\n{}", folder, e);
        } finally {
            tx.end();
        }
    }

    /**
     * The raw text is checked for a proc tag first; otherwise any condition with non-blank states
     * marks the XML as old layout.
     */
    protected boolean isConformsToSchema(String procAppFolderXml, Element rootEl) {
        if (StringUtils.contains(procAppFolderXml, "<proc>")) {
            return false;
        } else {
            Element conditionsEl = rootEl.element("conditions");
            if (conditionsEl != null) {
                List<Element> conditions = Dom4j.elements(conditionsEl, "condition");
                for (Element conditionEl : conditions) {
                    Element statesEl = conditionEl.element("states");
                    if (statesEl != null && StringUtils.isNotBlank(statesEl.getText())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A missing or blank inExpr defaults to true, while any text other than "true"
     * (case-insensitive) yields false.
     */
    protected boolean getInExprValue(Element conditionEl) {
        Element inExprEl = conditionEl.element("inExpr");
        if (inExprEl != null && StringUtils.isNotBlank(inExprEl.getText())) {
            return Boolean.parseBoolean(inExprEl.getTextTrim());
        }
        return true;
    }

    /**
     * Names are split on commas without trimming, so "A, B" yields "A" and " B".
     */
    protected String[] getStateNames(Element conditionEl) {
        Element oldStatesEl = conditionEl.element("states");
        if (oldStatesEl != null && StringUtils.isNotBlank(oldStatesEl.getText())) {
            return oldStatesEl.getTextTrim().split(",");
        }
        return new String[0];
    }

    /**
     * Groups the found states by process code and adds one condition per process; states without a
     * process are dropped. Example: Draft (P1), Review (P1), Draft (P2) gives P1 {Draft, Review}
     * and P2 {Draft}. HashMap order decides the order of the conditions.
     */
    protected void addConditionsFromStates(List<ProcState> procStates, boolean inExprValue, AppFolderBuilder builder) {
        HashMap<String, HashSet<String>> statesByProcCodeMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(procStates)) {
            for (ProcState procState : procStates) {
                if (procState.getProc() != null) {
                    HashSet<String> states = statesByProcCodeMap.computeIfAbsent(procState.getProc().getCode(), k -> new HashSet<>());
                    states.add(procState.getName());
                }
            }
            for (Map.Entry<String, HashSet<String>> entry : statesByProcCodeMap.entrySet()) {
                builder.addCondition(entry.getKey(), inExprValue, entry.getValue());
            }
        }
    }

    /**
     * The $ in the entity name is escaped because quantityScript escapes every $. For entity
     * wf$Card and alias c the probe is "from wf\$Card c"; a match then requires the whole
     * regenerated script to equal the stored one, ignoring case.
     */
    protected boolean canReplaceOldLogicGeneratedQuantityScript(String quantityScript, String procAppFolderXml,
                                                              String entityName, String entityAlias) {
        String stringToCheck = String.format("from %s %s", entityName.replace("$", "\\$"), entityAlias);
        if(StringUtils.isNotBlank(entityAlias) && quantityScript.contains(stringToCheck)){
            String generatedQuantityScript = generateOldLogicQuantityScript(procAppFolderXml, entityName, entityAlias);
            return quantityScript.equalsIgnoreCase(generatedQuantityScript);
        }
        return false;
    }

    /**
     * Returns the text between the fixed old header and ".id) from ", e.g. "c" for "select
     * count(c.id) from"; it returns "" when the header or the marker is missing.
     */
    protected String getEntityAlias(String quantityScript) {
        StringBuilder startBuilder = new StringBuilder()
                .append("import com.telsaria.cuba.core.Locator\n")
                .append("import com.telsaria.cuba.core.EntityManager\n")
                .append("import com.telsaria.cuba.core.PersistenceProvider\n")
                .append("import com.telsaria.cuba.core.global.UserSessionProvider\n")
                .append("import com.telsaria.cuba.core.Query\n")
                .append("EntityManager em = PersistenceProvider.getEntityManager()\n")
                .append("Query q = em.createQuery(\"\"\"select count(");
        String start = startBuilder.toString();

        if(StringUtils.startsWith(quantityScript, start)) {
            int indexOfLastEntityAliasCharacter = quantityScript.indexOf(".id) from ", start.length() - 1);
            if(indexOfLastEntityAliasCharacter >= start.length()) {
                return quantityScript.substring(start.length(), indexOfLastEntityAliasCharacter);
            }
        }
        return "";
    }

    protected String generateOldLogicQuantityScript(String procAppFolderXml, String entityName, String entityAlias) {
        Document doc = Dom4j.readDocument(procAppFolderXml);
        Element rootElem = doc.getRootElement();
        String procCondition = getProcCondition(rootElem, entityAlias);
        return quantityScript(entityName, procCondition, entityAlias);
    }

    /**
     * Each condition with a proc and/or states becomes a parenthesized clause joined by " or ". A
     * missing inExpr reads as false here through Boolean.valueOf, so states become "not like"
     * tests, unlike the true default of getInExprValue.
     */
    private String getProcCondition(Element element, String entityAlias) {
        StringBuilder sb = new StringBuilder();

        for (Element conditionEl : Dom4j.elements(element.element("conditions"), "condition")) {
            String proc = conditionEl.elementText("proc");
            String states = conditionEl.elementText("states");
            boolean inExpr = Boolean.valueOf(conditionEl.elementText("inExpr"));

            if (proc == null && states == null)
                continue;

            sb.append("(");
            if (proc != null)
                sb.append(entityAlias).append(".proc.code = '").append(proc).append("'");
            if (proc != null && states != null)
                sb.append(" and ");
            if (states != null) {
                sb.append("(");
                String[] ss = states.split(",");
                for (String state : ss) {
                    if (inExpr)
                        sb.append(entityAlias).append(".state like '%,").append(state).append(",%' or ");
                    else
                        sb.append(entityAlias).append(".state not like '%,").append(state).append(",%' and ");
                }
                // Drops the last four characters, i.e. the " or " or "and " left after the final
                // state test.
                sb.setLength(sb.length() - 4);
                sb.append(")");
            }
            sb.append(") or ");
        }

        // Example: a single condition with proc P and alias c gives "(c.proc.code = 'P') or ",
        // which is trimmed to "(c.proc.code = 'P')" and wrapped as "((c.proc.code = 'P'))".
        if (sb.toString().endsWith("or ")) {
            sb.setLength(sb.length() - 4);
            sb.insert(0, "(").insert(sb.length() - 1, ")");
        }

        if (sb.length() > 0) {
            sb.append(" and ");
        }
        // The assignment test for the current user is appended in every case, so the result is
        // never empty and always contains :session$userId.
        sb.append("exists (select a from wf$Assignment a where a.card = ").append(entityAlias)
                .append(" and ").append("a.user.id = :session$userId and a.finished is null)");

        return sb.toString();
    }

    /**
     * Rebuilds the Groovy text of the old generator with {E} as the alias placeholder. The second
     * query counts the user's non-deleted CardInfo rows to set style to 'cardremind'. The final
     * step substitutes the alias and escapes every $ so the triple-quoted Groovy strings do not
     * interpolate it.
     */
    private String quantityScript(String entityName, String procCondition, String entityAlias) {
        StringBuilder sb = new StringBuilder();
        sb.append("import com.telsaria.cuba.core.Locator\n")
                .append("import com.telsaria.cuba.core.EntityManager\n")
                .append("import com.telsaria.cuba.core.PersistenceProvider\n")
                .append("import com.telsaria.cuba.core.global.UserSessionProvider\n")
                .append("import com.telsaria.cuba.core.Query\n")
                .append("EntityManager em = PersistenceProvider.getEntityManager()\n")
                .append("Query q = em.createQuery(\"\"\"select count({E}.id) from ")
                .append(entityName)
                .append(" {E}\n")
                .append(procCondition != null ? " where " + procCondition : "")
                .append("\"\"\")\n");
        if (procCondition != null && procCondition.contains("session$userId"))
            sb.append("q.setParameter('session$userId', UserSessionProvider.currentOrSubstitutedUserId())\n");
        sb.append("def result = q.getSingleResult();\n")
                .append("q = em.createQuery(\"\"\"select count({E}.id) from wf$CardInfo ci\n")
                .append("join ci.card {E} where ci.deleteTs is null and ci.user.id = :session$userId ")
                .append(procCondition != null ? " and " + procCondition : "")
                .append("\"\"\")\n")
                .append("q.setParameter('session$userId', UserSessionProvider.currentOrSubstitutedUserId())\n")
                .append("def count = q.getSingleResult()\n")
                .append("style = (count != null && count > 0) ? 'cardremind' : null\n")
                .append("return result");

        return sb.toString().replace("{E}", entityAlias).replace("$", "\\$");
    }

    /**
     * The probe is the clause's opening tag with its attributes, from its first "<" to its first
     * ">" inclusive.
     */
    protected boolean hasAppFolderInDBFilterClause(String filterXml) {
        // looks for the opening <c ...> tag of the clause
        return StringUtils.contains(filterXml, APP_FOLDER_IN_CACHE_FILTER_CLAUSE.substring(APP_FOLDER_IN_CACHE_FILTER_CLAUSE.indexOf("<"), APP_FOLDER_IN_CACHE_FILTER_CLAUSE.indexOf(">")+1));
    }

    /**
     * Only filters carrying both marker strings of the old generated condition are regenerated and
     * compared in full, ignoring case.
     */
    public boolean canReplaceOldLogicGeneratedFilterXml(String filterXml, String procAppFolderXml, String entityAlias) {
       if(StringUtils.isNotBlank(entityAlias) && isOldLogicGeneratedFilterXml(filterXml)) {
           String generateOldLogicFilterXml = generateOldLogicFilterXml(procAppFolderXml, entityAlias);
           return filterXml.equalsIgnoreCase(generateOldLogicFilterXml);
       }
       return false;
    }

    protected boolean isOldLogicGeneratedFilterXml(String filterXml) {
        return StringUtils.contains(filterXml, "xVZxBACBsT") && StringUtils.contains(filterXml, "PROC_FOLDER");
    }

    protected String generateOldLogicFilterXml(String procAppFolderXml, String entityAlias) {
        Document doc = Dom4j.readDocument(procAppFolderXml);
        Element rootElem = doc.getRootElement();
        String procCondition = getProcCondition(rootElem, entityAlias);
        return createFilter(procCondition);
    }

    /**
     * Produces filter > and > c and writes it through Dom4j.writeDocument with the flag set to
     * true, which is the exact text the stored filter must equal.
     */
    private String createFilter(String procCondition) {
        Document doc = DocumentHelper.createDocument();
        Element filterEl = doc.addElement("filter");
        Element andEl = filterEl.addElement("and");

        andEl.add(createFilterCondition(procCondition));
        StringWriter writer = new StringWriter();
        Dom4j.writeDocument(doc, true, writer);

        return writer.toString();
    }

    /**
     * Every backslash is stripped from the condition text before it is stored as the element body.
     */
    private Element createFilterCondition(String procCondition) {
        Element cEl = DocumentHelper.createElement("c")
                .addAttribute("name", "xVZxBACBsT")
                .addAttribute("unary", "true")
                .addAttribute("hidden", "true")
                .addAttribute("type", "CUSTOM")
                .addAttribute("locCaption", "PROC_FOLDER")
                .addText(procCondition.replaceAll("\\\\", ""));
        cEl.addElement("param")
                .addAttribute("name", "component$genericFilter.xVZxBACBsT13577")
                .addText("true");
        return cEl;
    }

    /**
     * The clause goes right after the first "<and>"; when that tag is absent or sits at index 0,
     * the text is returned unchanged.
     */
    protected String addInDbFilterClause(String filterXml) {
        StringBuilder newFilterXmlBuilder = new StringBuilder(filterXml);
        final String andTagStart = "<and>";
        int insertAfterIndex = newFilterXmlBuilder.indexOf(andTagStart);
        if(insertAfterIndex > 0) {
            newFilterXmlBuilder.insert(insertAfterIndex + andTagStart.length(), APP_FOLDER_IN_CACHE_FILTER_CLAUSE);
        }
        return newFilterXmlBuilder.toString();
    }
}
