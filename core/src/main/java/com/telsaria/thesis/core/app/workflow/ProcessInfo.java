/*
 * Answers workflow questions about processes and cards. It reads process states, processes and a
 * card's active process through JPQL queries, tells single-user from multi-user process roles by a
 * fixed table, and runs Groovy decision scripts. It also rebuilds a process's activity graph from
 * the XML resources of its latest jBPM deployment. Building the graph takes two stages: fillStates
 * turns recognised XML elements into nodes, then getActivitiesGraph walks the parsed definition's
 * activities, bypasses those without a node through destination records resolved by getActualNode,
 * and prunes edges still touching them. Role codes per state are read from the same XML and cached
 * per jBPM key in a concurrent map shared by all callers.
 */
package com.telsaria.thesis.core.app.workflow;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph;
import com.telsaria.thesis.core.entity.processinfo.ActivityNode;
import com.telsaria.thesis.core.entity.processinfo.ActivityTransactionNodes;
import com.telsaria.thesis.core.entity.processinfo.StateType;
import com.telsaria.thesis.core.entity.processinfo.TaskActivityNode;
import com.telsaria.thesis.core.process.AcquaintanceConstants;
import com.telsaria.thesis.core.process.AgendaEndorsementConstants;
import com.telsaria.thesis.core.process.EdmPackageReceivingConstants;
import com.telsaria.thesis.core.process.EdmReceivingConstants;
import com.telsaria.thesis.core.process.EndorsementConstants;
import com.telsaria.thesis.core.process.ProtocolEndorsementConstants;
import com.telsaria.thesis.core.process.RegistrationConstants;
import com.telsaria.thesis.core.process.ResolutionConstants;
import com.telsaria.thesis.core.process.TaskManagementConstants;
import com.telsaria.thesis.utils.GetTx;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.entity.ProcState;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.RepositoryService;
import org.jbpm.api.model.Activity;
import org.jbpm.api.model.Transition;
import org.jbpm.jpdl.internal.model.JpdlProcessDefinition;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component(ProcessInfoAPI.NAME)
public class ProcessInfo implements ProcessInfoAPI {
    protected static final String PROPERTY_ELEMENT = "property";
    /**
     * Value of a property's name attribute that marks the role property of a custom element in
     * getRoleCodesByProcessStateMap.
     */
    protected static final String ROLE_ATTRIBUTE = "role";

    /**
     * Keys are process codes compared with Proc.getCode(). Each value lists the role codes that
     * isSingleUserProcRole treats as single-user in that process. The map is filled in the static
     * block below.
     */
    protected static final HashMap<String, List<String>> SINGLE_USER_PROC_ROLES_MAP = new HashMap<String, List<String>>(8);
    /**
     * Fallback for process codes missing from the map, so a role of an unlisted process is never
     * single-user.
     */
    protected static final List<String> DEFAULT_SINGLE_USER_PROC_ROLES_LIST = Collections.emptyList();

    static {
        SINGLE_USER_PROC_ROLES_MAP.put("Acquaintance", AcquaintanceConstants.SINGLE_USER_PROC_ROLE_CODES);
        SINGLE_USER_PROC_ROLES_MAP.put("Registration", RegistrationConstants.SINGLE_USER_PROC_ROLE_CODES);
        SINGLE_USER_PROC_ROLES_MAP.put("Endorsement", EndorsementConstants.SINGLE_USER_PROC_ROLE_CODES);
        SINGLE_USER_PROC_ROLES_MAP.put("Resolution", ResolutionConstants.SINGLE_USER_PROC_ROLE_CODES);
        SINGLE_USER_PROC_ROLES_MAP.put("ProtocolEndorsement", ProtocolEndorsementConstants.SINGLE_USER_PROC_ROLE_CODES);
        SINGLE_USER_PROC_ROLES_MAP.put("AgendaEndorsement", AgendaEndorsementConstants.SINGLE_USER_PROC_ROLE_CODES);
        SINGLE_USER_PROC_ROLES_MAP.put("EdmReceiving", EdmReceivingConstants.SINGLE_USER_PROC_ROLE_CODES);
        SINGLE_USER_PROC_ROLES_MAP.put("EdmPackageReceiving", EdmPackageReceivingConstants.SINGLE_USER_PROC_ROLE_CODES);
        SINGLE_USER_PROC_ROLES_MAP.put("TaskManagement", TaskManagementConstants.SINGLE_USER_PROC_ROLE_CODES);
    }

    /**
     * Records one activity left out of the graph (src) together with the names its outgoing
     * transitions lead to; getActualNode follows these records to replace a hidden name by the
     * names it leads to.
     */
    public static class ActivityTransactionChangeSetNodes {
        protected String src;
        protected Set<String> destinations;

        public ActivityTransactionChangeSetNodes(String src, Set<String> destinations) {
            this.src = src;
            this.destinations = destinations;
        }

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public Set<String> getDestinations() {
            return destinations;
        }

        public void setDestinations(Set<String> destinations) {
            this.destinations = destinations;
        }
    }

    @Inject
    protected ThesisWfEngineAPI thesisWfEngineAPI;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Scripting scripting;
    @Inject
    protected Resources resources;

    /**
     * Cache from jBPM process key to a map of state name to role code, filled lazily by
     * getRoleCodesByProcessStateMap. Nothing in this class removes entries, so a definition
     * deployed later under a cached key is not re-read. A key with no definition is cached with an
     * empty map.
     */
    protected Map<String, Map<String, String>> processRolesByJbpmKeyAndState = Maps.newConcurrentMap();
    protected Log log = LogFactory.getLog(ProcessInfo.class);

    /**
     * Resolves names through the hidden-activity records into names that have no record, returning
     * a set so that names reached by several paths appear once. Example: with records H1 -> {H2}
     * and H2 -> {B, C}, currents {H1, D} yields {B, C, D}.
     */
    protected Set<String> getActualNode(Collection<String> currents, List<ActivityTransactionChangeSetNodes> ignoredActivities) {
        HashSet<String> list = new HashSet<>();
        makeActualNodeList(currents, ignoredActivities, list, 0);

        return list;
    }

    protected void makeActualNodeList(Collection<String> currents,
                                    List<ActivityTransactionChangeSetNodes> ignoredActivities,
                                    Set<String> result,
                                    int i) {
        // Depth guard: after 20 nested hops (i runs from 0 to 20) the branch is abandoned and its
        // names are dropped without being added. This also ends cycles among records such as H1 ->
        // {H2} and H2 -> {H1}.
        if (i > 20) {
            return;
        }

        for (String current : currents) {
            boolean found = false;
            // Only the first record whose src matches is followed; a name with no record is kept
            // as it is.
            for (ActivityTransactionChangeSetNodes ignoredActivity : ignoredActivities) {
                if (ignoredActivity.getSrc().equals(current)) {
                    found = true;
                    makeActualNodeList(ignoredActivity.getDestinations(), ignoredActivities, result, i + 1);
                    break;
                }
            }
            if (!found) {
                result.add(current);
            }
        }
    }

    @Override
    public Boolean isDecisionTrue(ActivityNode node, Card card, Proc proc) {
        return persistence.createTransaction().execute(em -> {
            // The card is reloaded as the instance managed by this transaction, and that instance
            // is what the script receives.
            Card reloadedCard = em.find(Card.class, card.getId());
            String scriptName = node.getStringProperty("scriptName");
            Map<String, Object> params = new HashMap<>();
            params.put("card", reloadedCard);
            params.put("activity", node.getName());

            // The script path is the process messages pack with dots turned into slashes, then a
            // scripts folder, then the node's scriptName property; messages pack a.b with
            // scriptName check.groovy gives a/b/scripts/check.groovy.
            String fileName = proc.getMessagesPack().replace(".", "/") + "/" + "scripts" + "/" + scriptName;
            String scriptString = resources.getResourceAsString(fileName);
            if (scriptString == null) {
                throw new IllegalArgumentException("Script not found : " + fileName);
            }
            // The result is cast to Boolean, so the script has to return a Boolean or null.
            return (Boolean) scripting.evaluateGroovy(scriptString, params);
        });

    }

    @Override
    public String getProcStatesAsString(String procCode) {
        // Returns the raw states string stored on the process, or null when no process has this
        // code.
        Proc proc = loadProcByCode(procCode, View.LOCAL);
        return proc != null ? proc.getStates() : null;
    }

    @Override
    public List<String> getProcStateNames(Proc proc) {
        // A null process yields an immutable empty list without opening a transaction.
        if (proc == null) {
            return Collections.emptyList();
        }

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            TypedQuery<String> query = em.createQuery(
                    "select s.name from wf$ProcState s where s.proc.id = :proc", String.class).setParameter("proc", proc);
            List<String> procStates = query.getResultList();

            tx.commit();
            return procStates;
        } finally {
            tx.end();
        }
    }

    @Override
    public List<ProcState> getProcStates(Proc proc) {
        if (proc == null) {
            return Collections.emptyList();
        }

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Same filter as getProcStateNames, but it returns whole ProcState entities instead of
            // just their names.
            TypedQuery<ProcState> query = em.createQuery(
                    "select s from wf$ProcState s where s.proc.id = :proc", ProcState.class).setParameter("proc", proc);
            List<ProcState> procStates = query.getResultList();

            tx.commit();
            return procStates;
        } finally {
            tx.end();
        }
    }

    /**
     * Shared body of loadProcStatesInclusively and loadProcStatesExclusively. The name filter is
     * appended only for a non-empty list, so a null or empty list returns every state of the
     * process in both modes, not none. States are loaded with the procstate-with-proc-messagepack
     * view.
     */
    protected List<ProcState> loadProcStates(Proc proc, List<String> stateNames, boolean isIncludeStates) {
        if (proc == null) {
            return Collections.emptyList();
        }

        Transaction tx = persistence.createTransaction();
        try {
            StringBuilder queryString = new StringBuilder(160);
            queryString.append("select s from wf$ProcState s where s.proc.id = :proc");

            if (CollectionUtils.isNotEmpty(stateNames)) {
                if (isIncludeStates) {
                    queryString.append(" and s.name in :states");
                } else {
                    queryString.append(" and s.name not in :states");
                }
            }

            EntityManager em = persistence.getEntityManager();
            TypedQuery<ProcState> query = em.createQuery(queryString.toString(), ProcState.class)
                    .setParameter("proc", proc)
                    .setViewName("procstate-with-proc-messagepack");

            // The parameter is bound under the same condition that appended its clause, keeping
            // the query text and its parameters in step.
            if (CollectionUtils.isNotEmpty(stateNames)) {
                query.setParameter("states", stateNames);
            }

            List<ProcState> procStates = query.getResultList();
            tx.commit();
            return procStates;
        } finally {
            tx.end();
        }
    }

    @Override
    public List<ProcState> loadProcStatesInclusively(Proc proc, List<String> includedStateNames) {
        return loadProcStates(proc, includedStateNames, true);
    }

    @Override
    public List<ProcState> loadProcStatesExclusively(Proc proc, List<String> excludedStateNames) {
        return loadProcStates(proc, excludedStateNames, false);
    }

    @Override
    public Proc loadProcByCode(String procCode, String viewName) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            TypedQuery<Proc> query = em.createQuery("select p from wf$Proc p where p.code = :procCode", Proc.class)
                    .setParameter("procCode", procCode)
                    .setViewName(StringUtils.isBlank(viewName) ? View.LOCAL : viewName);
            // The query has no ordering, so if several processes share the code, whichever row
            // comes first is returned.
            Proc proc = query.getFirstResult();
            tx.commit();

            return proc;
        } finally {
            tx.end();
        }
    }

    @Override
    public boolean isSingleUserProcRole(@Nullable ProcRole procRole) {
        // True only when the role and its process are present and the process code maps to a list
        // containing the role code. Example: a role of the process with code Resolution is
        // single-user exactly when its code is in ResolutionConstants.SINGLE_USER_PROC_ROLE_CODES.
        return procRole != null && procRole.getProc() != null &&
                ((List) ObjectUtils.defaultIfNull(SINGLE_USER_PROC_ROLES_MAP.get(procRole.getProc().getCode()), DEFAULT_SINGLE_USER_PROC_ROLES_LIST))
                        .contains(procRole.getCode());
    }

    @Override
    public boolean isMultiUserProcRole(@Nullable ProcRole procRole) {
        // Plain negation, so a null role or a role without a process counts as multi-user.
        return !isSingleUserProcRole(procRole);
    }

    @Override
    @Nullable
    public Proc getActiveProcess(Card card) {
        return getActiveProcess(card, View.LOCAL);
    }

    @Override
    @Nullable
    public Proc getActiveProcess(Card card, String viewName) {
        // Read-only lookup: the transaction is ended without a commit.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Only links to the card marked active are considered; with more than one, the first
            // row returned wins.
            TypedQuery<Proc> query = em.createQuery("select cp.proc from wf$CardProc cp " +
                    "where cp.active = true and cp.card.id = :card", Proc.class);
            query.setParameter("card", card);
            query.setView(Proc.class, viewName);
            return query.getFirstResult();
        } finally {
            tx.end();
        }
    }

    @Override
    public boolean isActiveProcessExists(Card card) {
        // The minimal view is enough because only the presence of a result matters.
        return getActiveProcess(card, View.MINIMAL) != null;
    }

    @Override
    public List<String> getCurrentStateCardRoleCodes(final Card card) {
        // GetTx runs the callback with an EntityManager. Every exception inside is logged and
        // turned into an empty list, so callers see the same result for a failure and for a card
        // without states.
        return GetTx.call(new Transaction.Callable<List<String>>() {
            @Override
            public List<String> call(EntityManager em) {
                try {
                    List<String> roleCodes = Lists.newArrayList();
                    // The card's state and its process's jBPM key are both read below, so the
                    // withProcessKeyAndState view has to load them.
                    Card reloadedCard = em.find(Card.class, card.getId(), "withProcessKeyAndState");
                    if (reloadedCard == null) {
                        return roleCodes;
                    }
                    // The card state holds comma-separated state names and empty pieces are
                    // skipped, so ",Review,,Sign" gives Review and Sign. Each name is mapped to
                    // its role code, and a state without a role in the definition contributes null
                    // to the result.
                    List<String> states = Splitter.on(",").omitEmptyStrings().splitToList(reloadedCard.getState());
                    Map<String, String> roleCodesByProcessStateMap =
                            getRoleCodesByProcessStateMap(reloadedCard.getProc().getJbpmProcessKey());
                    for (String state : states) {
                        roleCodes.add(roleCodesByProcessStateMap.get(state));
                    }
                    return roleCodes;
                } catch (Exception e) {
                    log.error("Error while retrieving current state role codes for card " + card.getId(), e);
                }
                return Lists.newArrayList();
            }
        });
    }

    /**
     * On a cache miss, builds the state-to-role map for the latest definition of the key from the
     * custom elements of every resource in its deployment. The custom element's name attribute is
     * the key, and the value comes from the nested string element of its role property. Two
     * threads missing at once may both build the map; the later put wins.
     */
    protected Map<String, String> getRoleCodesByProcessStateMap(String processJbpmKey) throws Exception {
        Map<String, String> roleCodesByState = processRolesByJbpmKeyAndState.get(processJbpmKey);
        if (roleCodesByState != null) {
            return roleCodesByState;
        } else {
            roleCodesByState = Maps.newHashMap();
            RepositoryService rs = thesisWfEngineAPI.getProcessEngine().getRepositoryService();
            ProcessDefinition processDefinition =loadProcessDefinition(processJbpmKey);
            if (processDefinition != null) {
                String deploymentId = processDefinition.getDeploymentId();
                for (String resourceName : rs.getResourceNames(deploymentId)) {
                    // Every resource of the deployment is read and parsed as XML; a parse failure
                    // propagates as DocumentException, which getCurrentStateCardRoleCodes logs.
                    InputStream inputStream = rs.getResourceAsStream(deploymentId, resourceName);
                    String jpdl;
                    try {
                        jpdl = IOUtils.toString(inputStream);
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                    Document document = parseJpdl(jpdl);
                    Element root = document.getRootElement();
                    // local-name() ignores the element's namespace, so custom elements match at
                    // any depth whether or not the document declares a namespace.
                    String expression = "//*[local-name()='custom']";
                    List<Node> nodes = root.createXPath(expression).selectNodes(root);
                    for (Node node : nodes) {
                        for (Element element : Dom4j.elements((Element) node, "property")) {
                            if (ROLE_ATTRIBUTE.equals(element.attributeValue("name"))) {
                                String roleCodeString = element.element("string").attributeValue("value");
                                for (String roleCode : Splitter.on(",").omitEmptyStrings().split(roleCodeString)) {
                                    roleCodesByState.put(((Element) node).attributeValue("name"), roleCode);
                                }
                                // Only the first role property of each custom element is read.
                                break;
                            }
                        }
                    }
                }
            }
            // Empty maps are cached too, including when no definition was found.
            processRolesByJbpmKeyAndState.put(processJbpmKey, roleCodesByState);
            return roleCodesByState;
        }
    }

    protected ProcessDefinition loadProcessDefinition(String jbpmProcessKey) {
        RepositoryService rs = thesisWfEngineAPI.getProcessEngine().getRepositoryService();
        // Every deployed version of the key is fetched and the engine picks the one to use;
        // callers treat a null result as no definition.
        List<ProcessDefinition> definitions =  rs.createProcessDefinitionQuery().processDefinitionKey(jbpmProcessKey).list();
        return thesisWfEngineAPI.getLastProcessDefinition(definitions, jbpmProcessKey);
    }

    /**
     * Builds a graph of the activities that have nodes. Nodes come from fillStates and edges from
     * the parsed definition's transitions; every activity without a node is bypassed, so its
     * incoming edges run straight to the nodes it leads to. Returns an empty graph for a null
     * process or one without a jBPM key, and any failure is rethrown wrapped in a
     * RuntimeException.
     */
    @Override
    public ActivitiesGraph getActivitiesGraph(Proc proc) {
        ActivitiesGraph graph = new ActivitiesGraph();
        if (proc != null && proc.getJbpmProcessKey() != null) {
            // getTransaction may join a transaction the caller already has open instead of
            // starting a separate one.
            Transaction tx = persistence.getTransaction();
            try {
                RepositoryService rs = thesisWfEngineAPI.getProcessEngine().getRepositoryService();
                ProcessDefinition foundDefinition = loadProcessDefinition(proc.getJbpmProcessKey());
                if (foundDefinition != null) {
                    String deploymentId = foundDefinition.getDeploymentId();
                    for (String resourceName : rs.getResourceNames(deploymentId)) {
                        InputStream inputStream = rs.getResourceAsStream(deploymentId, resourceName);
                        String jpdl;
                        try {
                            jpdl = IOUtils.toString(inputStream);
                        } finally {
                            IOUtils.closeQuietly(inputStream);
                        }
                        // Nodes from all resources of the deployment accumulate in the same graph.
                        fillStates(jpdl, graph);
                    }
                }

                // Style keys have the form activityName.transitionName; a task node's own
                // transition styles are merged last and replace engine styles with the same key.
                Map<String, String> styles = thesisWfEngineAPI.getTransitionStyles(proc);
                for (ActivityNode node : graph.getNodeList()) {
                    if (node instanceof TaskActivityNode) {
                        styles.putAll(((TaskActivityNode) node).getTransactionStyles());
                    }
                }

                // Activities without a node are recorded in definition order. Each record sees
                // only the records made before it, which is why edges are rerouted when a later
                // record appears and pruned at the end.
                List<ActivityTransactionChangeSetNodes> ignoredActivities = new ArrayList<>();

                if (foundDefinition instanceof JpdlProcessDefinition) {
                    List<? extends Activity> activities = ((JpdlProcessDefinition) foundDefinition).getActivities();
                    for (Activity activity : activities) {
                        // An activity with no graph node is hidden: its destinations are resolved
                        // through earlier records, then it is recorded, and edges already pointing
                        // at it are redirected.
                        if (!graph.isGraphContainsActiviy(activity.getName())) {
                            Set<String> currents = new HashSet<>();

                            for (Transition transition : activity.getOutgoingTransitions()) {
                                currents.add(transition.getDestination().getName());
                            }

                            Set<String> actualNodes = getActualNode(currents, ignoredActivities);

                            // Recorded with its raw destinations, not the resolved ones, so later
                            // lookups resolve them again against the records known at that time.
                            ignoredActivities.add(new ActivityTransactionChangeSetNodes(activity.getName(), currents));

                            //Все входящие трнзашен ноды, становятся на прямую к конечным нодам от исходнойц
                            List<ActivityTransactionNodes> toAdd = new ArrayList<>();
                            // Example: an edge A -> H named go, where H leads to B and C, is
                            // replaced by A -> B and A -> C, both named go and keeping its style.
                            // New edges are collected apart and appended after iteration, so the
                            // list does not grow while its iterator is in use.
                            Iterator<ActivityTransactionNodes> iterator = graph.getTransactionNodesList().iterator();
                            while (iterator.hasNext()) {
                                ActivityTransactionNodes transaction = iterator.next();

                                if (transaction.getDestination().equals(activity.getName())) {
                                    for (String actualNode : actualNodes) {
                                        toAdd.add(new ActivityTransactionNodes(transaction.getSrc(),
                                                actualNode,
                                                transaction.getName(),
                                                transaction.getStyle()));
                                    }

                                    iterator.remove();
                                }
                            }

                            graph.getTransactionNodesList().addAll(toAdd);
                        } else {
                            // Visible activity: each outgoing transition is resolved through the
                            // records known so far and becomes one edge per resolved name,
                            // labelled with the transition's name.
                            for (Transition transaction : activity.getOutgoingTransitions()) {
                                for (String actualNode : getActualNode(Collections.singleton(
                                        transaction.getDestination().getName()), ignoredActivities)) {
                                    ActivityTransactionNodes transactionNodes = new ActivityTransactionNodes(
                                            transaction.getSource().getName(),
                                            actualNode,
                                            transaction.getName());

                                    // Style lookup key, e.g. Review.approve for transition approve
                                    // out of Review; with no match the style stays as the
                                    // constructor set it.
                                    String id = activity.getName() + "." + transaction.getName();

                                    if (styles.containsKey(id)){
                                        transactionNodes.setStyle(styles.get(id));
                                    }

                                    graph.getTransactionNodesList().add(transactionNodes);
                                }
                            }
                        }
                    }
                }

                // Final pass drops any edge whose source or destination still names a recorded
                // activity, such as an edge rerouted back onto the hidden activity it came from.
                Iterator<ActivityTransactionNodes> iterator = graph.getTransactionNodesList().iterator();
                while (iterator.hasNext()) {
                    ActivityTransactionNodes transaction = iterator.next();
                    for (ActivityTransactionChangeSetNodes activityTransactionChangeSetNodes : ignoredActivities) {
                        if (activityTransactionChangeSetNodes.getSrc().equals(transaction.getSrc())
                                || activityTransactionChangeSetNodes.getSrc().equals(transaction.getDestination())) {
                            iterator.remove();
                            break;
                        }
                    }
                }


                tx.commit();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                tx.end();

            }

        }
        return graph;
    }

    /**
     * Only direct children of the root are scanned. Named start and end elements always become
     * nodes; a named custom element becomes one only when its class maps to a node type. Any other
     * element name adds nothing, so getActivitiesGraph bypasses such activities.
     */
    protected void fillStates(String jpdl, ActivitiesGraph graph) throws DocumentException {
        Document document = parseJpdl(jpdl);
        List<Element> elements = document.getRootElement().elements();
        for (Element element : elements) {
            switch (element.getName()) {
                case "start": {
                    String elementKey = element.attributeValue("name");
                    if (elementKey != null) {
                        graph.addActionNode(new ActivityNode(elementKey, StateType.START));
                    }
                    break;
                }
                case "end": {
                    String elementKey = element.attributeValue("name");
                    if (elementKey != null) {
                        graph.addActionNode(new ActivityNode(elementKey, StateType.END));
                    }
                    break;
                }
                case "custom": {
                    String elementKey = element.attributeValue("name");
                    Attribute classAttr = element.attribute("class");
                    if (elementKey != null && classAttr != null) {
                        // The class attribute is loaded by name through scripting, so it has to
                        // name a class that scripting can load.
                        Class currentClass = scripting.loadClass(classAttr.getValue());
                        ActivityNode activityNode = null;
                        if (currentClass != null) {
                            activityNode = createActivityNode(currentClass, elementKey);
                        }
                        if (activityNode != null) {
                            for (Element property : element.elements(PROPERTY_ELEMENT)) {
                                addPropertyValue(activityNode, property);
                            }
                            // Task nodes enter the graph only when their waitCompletion property
                            // is true; every other recognised kind is always added.
                            if (!(activityNode instanceof TaskActivityNode) || (TaskActivityNode) activityNode != null &&
                                    (((TaskActivityNode) activityNode).isWaitCompletion())) {
                                graph.addActionNode(activityNode);
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Parses a process definition without resolving external entities or loading external DTDs.
     */
    protected Document parseJpdl(String jpdl) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // Wrapping the exception a reader throws for a rejected feature means callers handle
            // only DocumentException.
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(jpdl));
    }

    /**
     * Checks run in this order and the first assignable type wins, so a class extending both
     * Assigner and Decision becomes ASSIGNER. ReadCardPropertyActivity subclasses count as
     * decisions, and an unmatched class yields null, which leaves the activity out of the graph.
     * The six classes are looked up by name on every call.
     */
    protected ActivityNode createActivityNode(Class currentClass, String elementKey) {
        Class assignerClass = scripting.loadClass("com.telsaria.workflow.core.activity.Assigner");
        Class decisionClass = scripting.loadClass("com.telsaria.workflow.core.activity.Decision");
        Class isRoleAssignedDeciderClass = scripting.loadClass("com.telsaria.workflow.core.activity.IsRoleAssignedDecider");
        Class waitingActivityClass = scripting.loadClass("com.telsaria.thesis.core.activity.doc.WaitingActivity");
        Class readCardPropertyActivity = scripting.loadClass("com.telsaria.workflow.core.activity.ReadCardPropertyActivity");
        Class taskCreateActivityClass = scripting.loadClass("com.telsaria.thesis.core.activity.task.TaskCreateActivity");
        if (assignerClass.isAssignableFrom(currentClass)) {
            return new ActivityNode(elementKey, StateType.ASSIGNER);
        } else if (decisionClass.isAssignableFrom(currentClass) || readCardPropertyActivity.isAssignableFrom(currentClass)) {
            return new ActivityNode(elementKey, StateType.DECISION);
        } else if (isRoleAssignedDeciderClass.isAssignableFrom(currentClass)) {
            return new ActivityNode(elementKey, StateType.IS_ROLE_ASSIGNED);
        } else if (waitingActivityClass.isAssignableFrom(currentClass)) {
            return new ActivityNode(elementKey, StateType.WAITING_ACTIVITY);
        } else if (taskCreateActivityClass.isAssignableFrom(currentClass)) {
            return new TaskActivityNode(elementKey, StateType.TASK_ACTIVITY);
        }
        return null;
    }

    /**
     * Only string-valued properties are stored, plus waitCompletion, which is true when it has a
     * true child element: a true element gives true, a false element gives false. A property
     * without a name, or with any other kind of value element, is ignored.
     */
    protected void addPropertyValue(ActivityNode activityNode, Element property) {
        String propertyName = property.attributeValue("name");
        if (propertyName != null) {
            Element propertyValue = property.element("string");
            if (propertyValue != null) {
                activityNode.addProperty(propertyName, propertyValue.attributeValue("value"));
            } else if ("waitCompletion".equals(propertyName)) {
                activityNode.addProperty(propertyName, property.element("true") != null);
            }
        }
    }
}
