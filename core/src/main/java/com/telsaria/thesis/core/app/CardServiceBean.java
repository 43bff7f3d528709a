/*
 * Builds trees of related cards and answers lookups about cards, their actors, reminders,
 * relations and processes, as a Spring service behind CardService. Trees come from three links:
 * parentCard, docOfficeData.responseToDoc and a task's primaryTask. loadTree reads the card, hangs
 * its descendants below it through recursive loadDescendants queries, then has loadAncestors wrap
 * that node in one parent node per level. The public methods open their own transactions, while
 * the protected helpers expect the caller to hold an active EntityManager. removeCard runs three
 * transactions in a set order: it detaches the children, deletes the permits, then removes the
 * card.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewProperty;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.app.defaultprocactors.DefaultProcActorsTools;
import com.telsaria.thesis.core.entity.CardUserInfo;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.workflow.core.app.cardroles.CardRolesFrameWorker;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.DefaultProcActor;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("docflow_CardService")
public class CardServiceBean implements CardService {

    /**
     * Each descendant query takes the parent card's id as positional parameter 1 and skips
     * soft-deleted rows; the response-to-document query also drops document versions (versionOf
     * set).
     */
    protected static final String DESCENDANTS_PARENT_CARD_SELECT =
        "select c from wf$Card c where c.parentCard.id = ?1 and c.deleteTs is null" ;
    protected static final String DESCENDANTS_DEPENDENT_TASK_SELECT =
        "select t from tm$Task t where t.primaryTask.id = ?1 and t.deleteTs is null";
    protected static final String DESCENDANTS_RESPONSE_TO_DOC_SELECT =
        "select d from df$Doc d where d.docOfficeData.responseToDoc.id = ?1 and d.deleteTs is null and d.versionOf is null";

    /**
     * Format arguments: %1$s is the reference property and %2$s the entity name; loadAncestors
     * fills them from the property name followed by the view's meta-class name.
     */
    protected static final String ANCESTOR_SELECT_LVL1 =
        "select pc from %2$s pc where pc in (select c.%1$s from %2$s c where c.id = ?1) and pc.deleteTs is null" ;
    /**
     * Used for a two-part property: %1$s is the first part, joined as c2, %2$s is the reference
     * read from c2, and %3$s is the entity name. For example, "docOfficeData.responseToDoc" joins
     * c.docOfficeData and selects c2.responseToDoc.
     */
    protected static final String ANCESTOR_SELECT_LVL2 =
        "select pc from %3$s pc where pc in (select c2.%2$s from %3$s c join c.%1$s c2 where c.id = ?1) and pc.deleteTs is null";

    /**
     * %1$s is the entity name and %2$s the parent property; parameter 1 is the parent id. The
     * alias c is what queryTransformer extends with its version filter.
     */
    protected static final String HIERARCHY_SELECT =
        "select c from %1$s c where c.%2$s.id = ?1 and c.deleteTs is null";

    /**
     * Selects the card that the :card entity points to through property %2$s. The alias c again
     * names the returned parent, so a version filter appended by queryTransformer applies to the
     * parent, not to e.
     */
    protected static final String FIND_ROOT_SELECT = "select c from %1$s e join e.%2$s c where e.id = :card and c.deleteTs is null";

    @Inject
    protected Metadata metadata;
    @Inject
    protected Persistence persistence;
    @Inject
    protected ViewRepository viewRepository;
    @Inject
    protected ExtendedEntities extendedEntities;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected TaskWorker taskWorker;

    @Inject
    protected CardWorker cardWorker;
    @Inject
    protected CardSecurityAPI cardSecurityWorker;
    @Inject
    protected DefaultProcActorsTools defaultProcActorsTools;
    @Inject
    protected CardRolesFrameWorker cardRolesFrameWorker;
    @Inject
    protected DataManager dataManager;

    /**
     * Delegates with showSingleRoots false, so a card that has no correspondence links yields an
     * empty tree instead of a one-node tree.
     */
    @Override
    public Tree<Card> getCorrespondenceHistory(Card card) {
        return getCorrespondenceHistory(card, false);
    }

    @Override
    public Tree<Card> getCorrespondenceDescendants(Card card) {
        // Only the downward direction is loaded; the root node holds the card object exactly as
        // passed in, without a reload.
        View view = metadata.getViewRepository().getView(Doc.class, "_local");
        return loadDescendantsTree(card, view, DESCENDANTS_RESPONSE_TO_DOC_SELECT);
    }

    @Override
    public Tree<Card> getCorrespondenceAncestors(Card card) {
        // Only the upward chain is loaded, starting from a reloaded copy of the card, so the card
        // is the deepest node of the result.
        View view = metadata.getViewRepository().getView(Doc.class, "_local");
        return loadAncestorsTree(card, view, "docOfficeData.responseToDoc");
    }

    @Override
    public Tree<Card> getHierarchyDescendants(Card card) {
        View view = metadata.getViewRepository().getView(Card.class, "_local");
        return loadDescendantsTree(card, view, DESCENDANTS_PARENT_CARD_SELECT);
    }

    @Override
    public Tree<Card> getHierarchyAncestors(Card card) {
        View view = metadata.getViewRepository().getView(Card.class, "_local");
        return loadAncestorsTree(card, view, "parentCard");
    }

    @Override
    public Tree<Card> getCorrespondenceHistory(Card card, boolean showSingleRoots) {
        // A null card is answered with an empty tree and no transaction is opened.
        if (card == null) {
            return new Tree<>(new ArrayList<>());
        }
        View view = metadata.getViewRepository().getView(Doc.class, "_local");
        // The result is rooted at the topmost response-to ancestor, with the card's own replies
        // hanging below the card.
        return loadTree(card, view, DESCENDANTS_RESPONSE_TO_DOC_SELECT, "docOfficeData.responseToDoc", showSingleRoots);
    }

    @Override
    public Tree<Card> getCardHierarchy(Card card) {
        if (card == null) {
            return new Tree<>(new ArrayList<>());
        }
        // The card-tree-up view is used both to load the card and for every descendant and
        // ancestor lookup.
        View view = metadata.getViewRepository().getView(Card.class, "card-tree-up");
        return loadTree(card, view, DESCENDANTS_PARENT_CARD_SELECT, "parentCard");
    }

    @Override
    public Tree<Card> getCardDependents(Card card) {
        if (card == null) {
            return new Tree<>(new ArrayList<>());
        }
        // The dependent-tasks tree follows primaryTask, so the descendants are tasks created from
        // this card.
        View view = metadata.getViewRepository().getView(Task.class, "dependentTasks");
        return loadTree(card, view, DESCENDANTS_DEPENDENT_TASK_SELECT, "primaryTask");
    }

    /**
     * Generic form of the hierarchy: entity is a meta-class name and property the parent reference
     * on it. Descendants are found with HIERARCHY_SELECT, and the root is found by climbing
     * property with findRootNode.
     */
    @Override
    public Tree<Card> getFullCardHierarchy(Card card, String entity, String property) {
        if (card == null) {
            return new Tree<>(new ArrayList<>());
        }
        MetaClass entityClass = metadata.getSession().getClass(entity);
        metadata.getViewRepository().getView(entityClass, "card-tree");
        Node<Card> rootNode;

        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            // findRootNode climbs to the topmost card while this transaction is open; its queries
            // use the same EntityManager as em.
            rootNode = findRootNode(card, entity, property);
            // cardList records every card already placed in the tree, starting with the root, so
            // loadDescendants adds each card at most once.
            List<Card> cardList = new ArrayList<>();
            cardList.add(rootNode.data);

            String parentCardSelect = String.format(HIERARCHY_SELECT, entity, property);
            rootNode = loadDescendants(em, rootNode, parentCardSelect, entity, cardList);
            tx.commit();
        }
        // A card that the database query could not place (for example one not yet saved) is
        // attached as a child of the node holding its parent reference.
        if (card.getValueEx(property) != null && findNode(rootNode, card) == null) {
            Node<Card> node = findNode(rootNode, card.getValueEx(property));
            node.addChild(new Node<>(card));
        }
        Tree tree = new Tree(rootNode);

        // When only the root is present, the card has no relatives, and an empty tree is returned.
        if (tree.toList().size() == 1) {
            List<Node<Card>> emptyList = new ArrayList<>();
            return new Tree(emptyList);
        }
        return tree;
    }

    /**
     * Depth-first search by equals: it checks the node itself, then each child in order, and stops
     * at the first match; it returns null when no node holds the card.
     */
    private Node<Card> findNode(Node<Card> node, Card card) {
        if (card.equals(node.getData())) {
            return node;
        }
        Node<Card> result = null;
        int i = 0;
        List<Node<Card>> children = node.getChildren();
        while (i < children.size() && result == null) {
            result = findNode(children.get(i), card);
            i++;
        }
        return result;
    }

    /**
     * Climbs property upward, one query per level. Example chain C→B→A starting at C: the first
     * query gives B, the loop moves to B and gets A, moves to A and gets null, and returns a node
     * for A.
     */
    private Node<Card> findRootNode(Card card, String entity, String property) {
        Card rootCard = card;
        Card parentCard = null;
        MetaClass entityClass = metadata.getSession().getClass(entity);
        // Each query is built for the entity passed in and loads with that entity's card-tree
        // view; the parameter is the card entity itself.
        Function<Card, List<Card>> cardsLoader = c ->
            persistence.getEntityManager()
                .createQuery(this.queryTransformer(entity, String.format(FIND_ROOT_SELECT, entity, property)), Card.class)
                .setView(viewRepository.getView(entityClass, "card-tree"))
                .setParameter("card", c)
                .getResultList();


        // A new card has no row yet, so the search starts from the parent it already holds in
        // memory.
        if (PersistenceHelper.isNew(rootCard) && rootCard.getValueEx(property) != null) {
            rootCard = rootCard.getValueEx(property);
        }
        List<Card> result = cardsLoader.apply(rootCard);

        if (!result.isEmpty()) {
            parentCard = result.get(0);
        } else if (rootCard.getValueEx(property) != null) {
            rootCard = rootCard.getValueEx(property);
            result = cardsLoader.apply(rootCard);
            if (!result.isEmpty()) {
                parentCard = result.get(0);
            }

        }

        // The climb stops at a card with no parent or when it comes back to the starting card,
        // which ends a cyclic chain. Each step uses the current card's own meta-class name, so a
        // chain may mix entity types.
        while (parentCard != null && !parentCard.equals(card)) {
            rootCard = parentCard;
            parentCard = persistence.getEntityManager()
                .createQuery(queryTransformer(rootCard.getMetaClass().getName(), String.format(FIND_ROOT_SELECT, rootCard.getMetaClass().getName(), property)), Card.class)
                .setView(viewRepository.getView(rootCard.getMetaClass(), "card-tree"))
                .setParameter("card", rootCard)
                .getFirstResult();
        }
        return new Node<>(rootCard);
    }

    // For Doc subclasses, versions of documents are excluded from the query
    private String queryTransformer(String metaClassName, String queryString) {
        // The effective class replaces a base entity class with its registered extension, so the
        // Doc check sees the class that is really loaded.
        Class clazz = extendedEntities.getEffectiveClass(metaClassName);
        List superClasses = ClassUtils.getAllSuperclasses(clazz);
        if (superClasses != null && superClasses.contains(Doc.class)) {
            // The appended clause relies on the query naming its result alias c, as
            // HIERARCHY_SELECT and FIND_ROOT_SELECT both do.
            return queryString + " and c.versionOf is null";
        }
        return queryString;
    }

    /**
     * Follows parentCard only: it reloads the card, walks parent references in memory to the top,
     * then loads the whole subtree under that root with the card-tree-up view.
     */
    @Override
    public Tree<Card> getFullCardHierarchy(Card card) {
        if (card == null) {
            return new Tree<>(new ArrayList<>());
        }
        View view = metadata.getViewRepository().getView(Card.class, "card-tree-up");
        Node<Card> rootNode;

        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();

            // Reloading by id inside this transaction lets findRootNode follow parent references
            // on an attached entity.
            card = em.find(Card.class, card.getId());

            rootNode = findRootNode(card);

            // This overload filters out task patterns, document versions and templates, and it
            // keeps no list of visited cards.
            rootNode = loadDescendants(em, rootNode, view, DESCENDANTS_PARENT_CARD_SELECT);

            tx.commit();
        }

        Tree tree = new Tree(rootNode);

        if (tree.toList().size() == 1) {
            List<Node<Card>> emptyList = new ArrayList<>();
            return new Tree(emptyList);
        }
        return tree;
    }

    private Tree<Card> loadTree(Card card, View view, String descendantsSelect, String ancestorPropertyName) {
        return loadTree(card, view, descendantsSelect, ancestorPropertyName, false);
    }

    /**
     * Loads only the subtree below the card; tx.end in finally closes the transaction even when a
     * query throws.
     */
    protected Tree<Card> loadDescendantsTree(Card card, View view, String descendantsSelect) {
        Node<Card> descendantsNode = new Node<>(card);

        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            descendantsNode = loadDescendants(em, descendantsNode, view, descendantsSelect);

            tx.commit();
        } finally {
            tx.end();
        }

        return new Tree<>(descendantsNode);
    }

    protected Tree<Card> loadAncestorsTree(Card card, View view, String ancestorPropertyName) {
        Node<Card> ancestorNode;

        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Soft deletion is turned off for this EntityManager, so em.reload and em.find can
            // also return soft-deleted cards; the ancestor queries still filter deleteTs
            // themselves.
            em.setSoftDeletion(false);
            ancestorNode = loadAncestors(em, new Node<>(em.reload(card)), view, ancestorPropertyName);

            tx.commit();
        } finally {
            tx.end();
        }

        return new Tree<>(ancestorNode);
    }

    /**
     * Descendants are loaded before ancestors on purpose: the subtree is hung under the card node
     * first, and loadAncestors then wraps that node. For example, with A→B→C and card B, B gains
     * child C, then A wraps B, giving A/B/C with three nodes.
     */
    protected Tree loadTree(Card card, View view, String descendantsSelect, String ancestorPropertyName, boolean showSingleRoots) {
        Node<Card> ancestorNode;

        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // A new card is used as given, since it has no row to find; otherwise it is reloaded
            // by id with the view.
            ancestorNode = new Node<>(PersistenceHelper.isNew(card) ? card : em.find(Card.class, card.getId(), view));

            ancestorNode = loadDescendants(em, ancestorNode, view, descendantsSelect);

            ancestorNode = loadAncestors(em, ancestorNode, view, ancestorPropertyName);

            tx.commit();
        } finally {
            tx.end();
        }

        Tree tree = new Tree(ancestorNode);

        // A tree with only the card is treated as "no relations" unless the caller asks to keep
        // single roots.
        if (!showSingleRoots && tree.toList().size() == 1) {
            List<Node<Card>> emptyList = new ArrayList<>();
            return new Tree(emptyList);
        }
        return tree;
    }

    /**
     * Depth-first descendant loader for the entity-named hierarchy. A new card returns at once
     * because no stored row can reference it yet.
     */
    protected Node<Card> loadDescendants(EntityManager em, Node<Card> node, String queryStr, String entityName, List<Card> cards) {
        if (PersistenceHelper.isNew(node.getData())) {
            return node;
        }

        // queryTransformer adds the version filter when the entity is a Doc subclass; parameter 1
        // is the current node's id.
        Collection<Card> subCards = em.createQuery(queryTransformer(entityName, queryStr), Card.class)
            .setParameter(1, node.getData().getId())
            .getResultList();
        if (subCards != null) {
            for (Card subCard : subCards) {
                // Template documents and cards already placed are skipped. The card is recorded
                // before the recursion, so a cycle in the data reaches an already-listed card and
                // stops.
                if (subCard instanceof Doc && BooleanUtils.isTrue(((Doc) subCard).getTemplate()) ||
                    cards.contains(subCard)) {
                    continue;
                }
                cards.add(subCard);
                Node<Card> subNode = loadDescendants(em, new Node<>(subCard), queryStr, entityName, cards);
                node.addChild(subNode);
            }
        }
        return node;
    }

    /**
     * View-based descendant loader: each level runs queryStr with the view and the parent id, then
     * recurses into each kept child.
     */
    protected Node<Card> loadDescendants(EntityManager em, Node<Card> node, View view, String queryStr) {
        if (PersistenceHelper.isNew(node.getData())) {
            return node;
        }

        Collection<Card> subCards = em.createQuery(queryStr, Card.class)
            .setView(view)
            .setParameter(1, node.getData().getId())
            .getResultList();
        if (subCards != null) {
            for (Card subCard : subCards) {
                // Task patterns, document versions and template documents are left out, together
                // with everything below them.
                if (subCard instanceof TaskPattern ||
                    (subCard instanceof Doc && (((Doc) subCard).getVersionOf() != null || BooleanUtils.isTrue(((Doc) subCard).getTemplate())))) {
                    continue;
                }
                Node<Card> subNode = loadDescendants(em, new Node<>(subCard), view, queryStr);
                node.addChild(subNode);
            }
        }
        return node;
    }

    /**
     * Walks upward from node and returns the new top node, with the original node as the deepest
     * descendant. propertyName may have one or two dot-separated parts, to match the two
     * ANCESTOR_SELECT templates.
     */
    protected Node<Card> loadAncestors(EntityManager em, Node<Card> node, View view, String propertyName) {
        final String[] propertyNameParts = propertyName.split("\\.");
        if (propertyNameParts.length > 2) {
            throw new IllegalArgumentException("propertyName must contains no more than 2 parts");
        }

        // The meta-class always comes from the view's entity class, so each query in the walk
        // names that entity, whatever the class of the ancestors found.
        MetaClass metaClass = metadata.getSession().getClassNN(view.getEntityClass());

        Function<Node<Card>, List<Card>> cardsLoader = (n) -> {
            String queryStr;
            queryStr = propertyNameParts.length > 1 ? ANCESTOR_SELECT_LVL2 : ANCESTOR_SELECT_LVL1;
            // The meta-class name is appended after the property parts, so it lands on the last
            // format placeholder: %2$s for one part and %3$s for two.
            Object[] queryStrArgs = ArrayUtils.add(propertyNameParts, metaClass.getName());

            return em.createQuery(String.format(queryStr, queryStrArgs), Card.class)
                .setParameter(1, n.getData().getId())
                .getResultList();
        };

        Card ancestorCard;
        // A new card cannot be queried, so its in-memory reference is taken as the first ancestor,
        // without a reload with the view.
        if (PersistenceHelper.isNew(node.getData())) {
            ancestorCard = node.getData().getValueEx(propertyName);
        } else {
            List<Card> result = cardsLoader.apply(node);
            Card valueEx = node.getData().getValueEx(propertyName);
            // With no in-memory parent, the query result is used only when it holds exactly one
            // card; zero or several results end the walk here.
            if (valueEx == null) {
                ancestorCard = result.size() == 1 ?
                    em.find(Card.class, result.get(0).getId(), view) : null;
            } else {
                ancestorCard = em.find(Card.class, valueEx.getId(), view);
            }
        }

        //iterate through ancestors chain
        while (ancestorCard != null) {

            // Each ancestor becomes a new parent node over the current top, and then becomes the
            // top itself.
            Node<Card> ancestorNode = new Node<>(ancestorCard);
            ancestorNode.addChild(node);
            node = ancestorNode;

            List<Card> result = cardsLoader.apply(node);
            // The walk continues only while each level yields exactly one ancestor, which is
            // reloaded with the view before the next step.
            ancestorCard = result.size() == 1 ?
                em.find(Card.class, result.get(0).getId(), view) : null;
        }
        return node;
    }

    /**
     * Reloads the card, then follows getParentCard in memory to the top of the chain.
     */
    protected Node<Card> findRootNode(Card card) {
        Card rootCard = persistence.getEntityManager().reload(card);

        Card parentCard = rootCard.getParentCard();
        while (parentCard != null) {
            rootCard = parentCard;
            parentCard = parentCard.getParentCard();
        }
        // getProc is read while the caller's transaction is open; the value is discarded, so the
        // call only matters for reading the reference before the transaction ends.
        rootCard.getProc();
        return new Node<>(rootCard);
    }

    @Override
    public boolean isDescendant(Card card, Card descendantCard, View view, String propertyName) {
        // A new card cannot have stored descendants, so the answer is false without a query.
        if (PersistenceHelper.isNew(card)) {
            return false;
        }

        boolean result = false;
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            metadata.getSession().getClassNN(view.getEntityClass());

            Card loadedCard = em.reloadNN(descendantCard);

            // The walk starts at the descendant's parent, so a card is never reported as its own
            // descendant; it follows parentCard whatever view or propertyName is passed.
            loadedCard = loadedCard.getParentCard();
            while (loadedCard != null) {
                if (loadedCard.equals(card)) {
                    result = true;
                    break;
                }
                loadedCard = loadedCard.getParentCard();
            }
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Step one reloads the card, clears parentCard on each child and deletes the card's permits.
     * Step two deletes the parent-related permits. Step three merges and removes the card. Each
     * step commits before the next one starts.
     */
    @Override
    public void removeCard(Card card) {
        if (card == null) {
            throw new RuntimeException("Card null");
        }
        final Transaction tx1 = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            card = em.find(Card.class, card.getId(), viewRepository.getView(Card.class, "card-parent"));
            if (card == null) {
                throw new RuntimeException("Card not found");
            }

            // loadChildCards opens its own transaction; the children it returns are merged into
            // this transaction's EntityManager by processChildCard.
            List<Card> cards = loadChildCards(card);
            if (cards != null) {
                for (Card c : cards) {
                    processChildCard(c);
                }
            }

            // The second argument is handed to CardSecurityAPI unchanged.
            cardSecurityWorker.deletePermitsForCard(card, 5);
            tx1.commit();
        } finally {
            tx1.end();
        }

        final Transaction tx2 = persistence.createTransaction();
        try {
            // The card read in the first transaction is reused here; its parentCard comes from the
            // card-parent view.
            if (card.getParentCard() != null) {
                cardSecurityWorker.deletePermitsForParentCard(card);
            }
            tx2.commit();
        } finally {
            tx2.end();
        }

        final Transaction tx3 = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The card is detached after the first transaction ends, so it is merged before
            // removal.
            Card e = em.merge(card);
            em.remove(e);
            tx3.commit();
        } finally {
            tx3.end();
        }
    }

    /**
     * Clears the parent link so the child no longer references the card being removed; the merge
     * joins the caller's transaction.
     */
    protected void processChildCard(Card card) {
        card.setParentCard(null);
        persistence.getEntityManager().merge(card);
    }

    @Override
    public List<Card> loadChildCards(Card card) {
        return loadChildCards(card, "card-parent");
    }

    /**
     * Returns the non-deleted direct children loaded with the named view, with partial entities
     * allowed; a card without children gives an empty list.
     */
    public List<Card> loadChildCards(Card card, String viewName) {
        if (card == null) {
            throw new RuntimeException("Card null");
        }
        List<Card> reloadCards = null;
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            reloadCards = em.createQuery("select c from wf$Card c " +
                    "   where c.parentCard.id = ?1 " +
                    "   and c.deleteTs is null", Card.class)
                    .setParameter(1, card.getId())
                    .setView(viewRepository.getView(Card.class, viewName).setLoadPartialEntities(true))
                    .getResultList();
            tx.commit();
        }
        return reloadCards;
    }

    @Override
    public Integer getCardRelationsCount(Card card) {
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            // Counts links in either direction, ignoring relations where either side is
            // soft-deleted. The count arrives as Long and is narrowed to Integer.
            Query query = em.createQuery("select count(c) from wf$CardRelation c " +
                    "   where (c.card.id = :cardId " +
                    "       or c.relatedCard.id = :cardId) " +
                    "   and c.card.deleteTs is null " +
                    "   and c.relatedCard.deleteTs is null")
                    .setParameter("cardId", card);
            Integer result = ((Long) query.getSingleResult()).intValue();
            tx.commit();
            return result;
        }
    }

    @Override
    public List<User> getCurrentActors(Card card) {
        List<User> currentActors;
        try (Transaction tx = persistence.createTransaction()) {
            // Selects users that still hold an unfinished assignment on the card; each user
            // appears once because the assignment check is an exists subquery.
            currentActors =  persistence.getEntityManager().createQuery("select u from tm$User u " +
                    "   where exists (select a from wf$Assignment a " +
                    "       where a.user = u " +
                    "       and a.finished is null " +
                    "       and a.card.id = ?1)", User.class)
                    .setParameter(1, card).getResultList();
            tx.commit();
        }
        return currentActors;
    }

    @Override
    public String getCurrentActorsString(Card card) {
        return cardWorker.getCurrentActorsString(card);
    }

    /**
     * Joins the names of the current actors with ", ". A user with an empty name shows as the
     * lowercase login in brackets, so a user named Admin and an unnamed user with login clerk give
     * "Admin, [clerk]".
     */
    @Override
    public String getCurrentActorsNameOrLogin(Card card) {

        List<User> currentActors;
        try (Transaction tx = persistence.createTransaction()) {
            currentActors =  persistence.getEntityManager().createQuery("select u from tm$User u " +
                    "   where exists (select a from wf$Assignment a " +
                    "       where a.user = u " +
                    "       and a.finished is null " +
                    "       and a.card.id = ?1)", User.class)
                    .setParameter(1, card).getResultList();
            tx.commit();
        }
        // With no actors, an empty string is returned before the join, so the trailing-separator
        // trim below always has at least one name to work on.
        if (CollectionUtils.isEmpty(currentActors)) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (User user : currentActors) {
            String userName = user.getName();
            if (StringUtils.isEmpty(userName)) {
                    String loginLowerCase = user.getLoginLowerCase();
                    userName = "[" + loginLowerCase + "]";
            }
            stringBuilder.append(userName).append(", ");
        }
        // Removes the last ", " appended in the loop.
        stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        return stringBuilder.toString();
    }

    @Override
    public List<Card> getCardsForCurrentUserActor() {
        List<Card> result = Lists.newArrayList();
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            // Native SQL: for each card with an unfinished, non-deleted assignment of the current
            // or substituted user, it yields the family card id when one is set, otherwise the
            // card's own id, without duplicates.
            List resultIds = em.createNativeQuery("select distinct case when t1.family_card_id is null then t1.id else t1.family_card_id end" +
            " from wf_card t1" +
            "    where exists(select 1 from wf_assignment t2" +
            "        where t2.user_id = ?" +
            "        and t2.finished is null" +
            "        and t2.card_id = t1.id" +
            "        and t2.delete_ts is null)" +
            "    and t1.delete_ts is null")
            .setParameter(1, persistence.getDbTypeConverter()
                .getSqlObject(userSessionSource.currentOrSubstitutedUserId())).getResultList();

            if (CollectionUtils.isNotEmpty(resultIds)) {
                List<UUID> ids = new LinkedList();
                // Null ids are skipped, and each value is parsed from its string form so that any
                // id type returned by the driver becomes a UUID.
                for (Object rs : resultIds) {
                    if (rs != null) {
                        ids.add(UuidProvider.fromString(rs.toString()));
                    }
                }

                // The ids go to ThesisDbmsHelper under the parameter name "ids", along with a
                // factory for the card query; with no ids, the result stays an empty list.
                result = ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(em, s -> {
                    return s.createQuery("select c from wf$Card c    where c.id in :ids", Card.class);
                }, "ids", ids);
            }

            tx.commit();
        }
        return result;
    }

    @Override
    public Integer getCardRemindersCount(Card card) {
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            // Counts reminders on the card for the current or substituted user that are not yet
            // notified and not deleted.
            Query query = em.createQuery("select count(e) from tm$Reminder e " +
                                         "   where e.card.id = ?1 " +
                                         "   and e.user.id = ?2 " +
                                         "   and e.notified = false " +
                                         "   and e.deleteTs is null")
                                        .setParameter(1, card)
                                        .setParameter(2, userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
            Integer result = ((Long) query.getSingleResult()).intValue();
            tx.commit();
            return result;
        }
    }

    @Override
    public CardUserInfo getImportantCardUserInfo(Card card, User user) {
        try (Transaction tx = persistence.createTransaction()) {
            // Returns at most one row, since the query is limited to one result.
            CardUserInfo result =  persistence.getEntityManager().createQuery("select cu from wf$CardUserInfo cu " +
                                         "   where cu.card.id = :cardId " +
                                         "   and cu.user.id = :userId " +
                                         "   and cu.important = true " +
                                         "   and cu.deleteTs is null", CardUserInfo.class).setParameter("cardId", card.getId())
                                        .setParameter("userId", user.getId())
                                        .setMaxResults(1).getFirstResult();
            tx.commit();
            return result;
        }
    }

    @Override
    public Assignment findActiveAssignment(Card card) {
        return cardWorker.findActiveAssignment(card);
    }

    @Override
    public List<UUID> getActiveAssignmentsIds(Card card) {
        return cardWorker.getActiveAssignmentsIds(card);
    }

    @Override
    public List<Assignment> getActiveAssignments(Card card) {
        return cardWorker.getActiveAssignments(card);
    }

    /**
     * Attaches the process to the card as an inactive CardProc and creates the card roles for its
     * default actors, all in one transaction. card.getProcs() must not be null.
     */
    @Override
    public Card createCardProcAndFillRoles(Card card, Proc proc) {
        Transaction tx = persistence.createTransaction();

        try {
            EntityManager em = persistence.getEntityManager();
            // The process is reloaded so its roles can be read inside this transaction by
            // addProcActor.
            proc = em.find(Proc.class, proc.getId());

            List<CardProc> cardProcs = card.getProcs();
            CardProc cp = metadata.create(CardProc.class);
            cp.setCard(card);
            cp.setProc(proc);
            cp.setActive(false);

            int sortOrder = 0;
            // The new entry takes the largest existing sort order, with null counted as 0; for
            // orders 1, 3 and null it gets 3, and with no processes it gets 0.
            for (CardProc cardProc : cardProcs) {
                sortOrder = Math.max(sortOrder, cardProc.getSortOrder() == null ? 0 : cardProc.getSortOrder());
            }
            cp.setSortOrder(sortOrder);
            em.persist(cp);

            initDefaultActors(card, proc);

            tx.commit();
            // The new CardProc joins the in-memory list only after a successful commit; the card
            // itself is not merged here.
            card.getProcs().add(cp);
            return card;
        } finally {
            tx.end();
        }
    }

    /**
     * Each default actor is added with notifyByCardInfo set to true.
     */
    protected void initDefaultActors(Card card, Proc proc) {
        List<TsDefaultProcActor> defaultProcActors = defaultProcActorsTools.loadDefaultActors(card, proc);
        for (DefaultProcActor dpa : defaultProcActors) {
            addProcActor(card, proc, dpa.getProcRole().getCode(), dpa.getUser(), dpa.getSortOrder(),
                    dpa.getNotifyByEmail(), true);
        }
    }

    protected void addProcActor(Card card, Proc proc, String roleCode, User user, Integer sortOrder,
                                boolean notifyByEmail, boolean notifyByCardInfo) {
        ProcRole procRole = null;
        EntityManager em = persistence.getEntityManager();

        // The loop does not break, so when several roles share a code, the last one wins; an
        // unknown code adds nothing.
        for (ProcRole pr : proc.getRoles()) {
            if (roleCode.equals(pr.getCode()))
                procRole = pr;
        }
        if (procRole == null)
            return;

        // A multi-user role always gets a new CardRole; a single-user role goes to setProcActor,
        // which reuses any CardRole already bound to the same process role.
        if (BooleanUtils.isTrue(procRole.getMultiUser())) {
            CardRole cardRole = metadata.create(CardRole.class);
            cardRole.setProcRole(procRole);
            cardRole.setCode(roleCode);
            cardRole.setCard(card);
            cardRole.setNotifyByEmail(notifyByEmail);
            cardRole.setNotifyByCardInfo(notifyByCardInfo);
            cardRole.setUser(user);
            cardRole.setSortOrder(sortOrder);
            // The sort order is assigned before assignDurationAndTimeUnit, which copies settings
            // from a role with the same sort order.
            cardRolesFrameWorker.assignNextSortOrder(cardRole, card.getRoles());
            assignDurationAndTimeUnit(card, cardRole);
            em.persist(cardRole);
            card.getRoles().add(cardRole);
        } else {
            setProcActor(card, procRole, user, notifyByEmail, notifyByCardInfo);
        }
    }

    /**
     * Updates the first card role bound to procRole, or creates one when none exists. On update,
     * only the user and the notification flags change.
     */
    private void setProcActor(Card card, ProcRole procRole, User user, boolean notifyByEmail, boolean notifyByCardInfo) {
        CardRole cardRole = null;
        List<CardRole> cardRoles = card.getRoles();
        EntityManager em = persistence.getEntityManager();

        if (cardRoles != null) {
            for (CardRole cr : cardRoles) {
                if (procRole.equals(cr.getProcRole())) {
                    cardRole = cr;
                    break;
                }
            }
        }
        if (cardRole == null) {
            cardRole = this.metadata.create(CardRole.class);
            cardRole.setProcRole(procRole);
            cardRole.setCode(procRole.getCode());
            cardRole.setCard(card);
            cardRole.setNotifyByEmail(notifyByEmail);
            cardRole.setNotifyByCardInfo(notifyByCardInfo);
            cardRolesFrameWorker.assignNextSortOrder(cardRole, card.getRoles());
            assignDurationAndTimeUnit(card, cardRole);
            cardRole.setUser(user);
            em.persist(cardRole);
            card.getRoles().add(cardRole);
        } else {
            cardRole.setUser(user);
            cardRole.setNotifyByEmail(notifyByEmail);
            cardRole.setNotifyByCardInfo(notifyByCardInfo);
        }
    }

    /**
     * Copies duration, and the time unit when it is not null, from the first other role with the
     * same sort order and process role; with no such role, cardRole is left unchanged.
     */
    private void assignDurationAndTimeUnit(Card card, CardRole cardRole) {
        for (CardRole role : card.getRoles()) {
            if (role.equals(cardRole)
                    || role.getSortOrder() == null
                    || !role.getSortOrder().equals(cardRole.getSortOrder())
                    || role.getProcRole() == null
                    || !role.getProcRole().equals(cardRole.getProcRole())) {
                continue;
            }
            cardRole.setDuration(role.getDuration());
            TimeUnit timeUnit = role.getTimeUnit();
            if (timeUnit != null)
                cardRole.setTimeUnit(timeUnit);
            break;
        }
    }

    @Override
    public boolean isCardDeleted(Card card) {
        try(Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            // find uses the card's runtime class; true means no row was returned, whether the card
            // was never saved or is filtered as deleted.
            Card c = em.find(card.getClass(), card.getId());
            tx.commit();
            return Objects.isNull(c);
        }
    }

    @Override
    public boolean cardHasAttachments(UUID cardId) {
        // execute runs the lambda in a new transaction and returns its value; a missing card
        // counts as having no attachments.
        return persistence.createTransaction().execute(em -> {
            Card card = em.find(Card.class, cardId);
            return card != null && card.getHasAttachments();
        });
    }

    @Override
    public List<Card> getImportantCards(List<MetaClass> listMetaClasses) {
        List<Card> result = new ArrayList<>();
        for (MetaClass metaClass : listMetaClasses) {
            // A registered importantCard view is used as is; otherwise one is built from state,
            // the process with the TsProc _local view, and every property of the entity's _minimal
            // view.
            View view = metadata.getViewRepository().findView(metaClass, "importantCard");
            if (view == null) {
                Class entityClass = metaClass.getJavaClass();
                view = new View(entityClass, "importantCard")
                        .addProperty("state")
                        .addProperty("proc",
                                metadata.getViewRepository().getView(TsProc.class, "_local"), false);

                View minimalView = metadata.getViewRepository().getView(entityClass, "_minimal");
                for (ViewProperty property : minimalView.getProperties()) {
                    view.addProperty(property.getName(), property.getView(), property.isLazy());
                }
            }
            LoadContext importantCardsContext = new LoadContext(metaClass.getJavaClass());
            importantCardsContext.setView(view);
            // Selects cards of this meta-class that the current or substituted user has marked
            // important in a non-deleted CardUserInfo. The results are appended in the order of
            // listMetaClasses.
            importantCardsContext
                    .setQueryString("select ca from " + metaClass.getName() +
                            " ca where ca.id in (select cui.card.id from wf$CardUserInfo cui where cui.user.id =:userId and cui.important = TRUE and cui.deleteTs is null)")
                    .setParameter("userId", AppBeans.get(UserSessionSource.class).currentOrSubstitutedUserId());

            List<Card> importantCards = dataManager.loadList(importantCardsContext);
            result.addAll(importantCards);
        }
        return result;
    }

    @Override
    public <T extends Card> T reloadCard(Card card, Class<T> clz, String viewName) {
        try (Transaction tx = persistence.createTransaction()) {
            // Loads by id as the requested class with the named view, in its own transaction.
            T reloaded = persistence.getEntityManager().find(clz, card.getId(), viewName);
            tx.commit();
            return reloaded;
        }
    }

}
