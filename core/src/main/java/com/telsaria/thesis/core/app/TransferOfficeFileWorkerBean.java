/*
 * Moves office files and their nomenclature hierarchies into a later year, by default the
 * nomenclature's year plus one. Each public operation resets a per-thread list of entities and
 * opens a transaction. Helpers then queue cloned nomenclatures, new file-to-nomenclature relations
 * and changed office files onto that list, and storeEntities persists or merges them before
 * commit; getTransferHierarchy instead returns the queued list unsaved. A hierarchy is loaded as a
 * tree and matched against the next-period tree by name and organization. Decision "create" clones
 * the whole tree, while a merge clones only the part missing from the next period; validation
 * methods check beforehand that such a merge fits and that the volume number is free.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.entity.OfficeFileNomenclatureRelation;
import com.telsaria.thesis.core.enums.OfficeFileState;
import com.telsaria.thesis.core.utils.PersistenceTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component("ts_TransferOfficeFileWorker")
public class TransferOfficeFileWorkerBean implements TransferOfficeFileWorker {

    @Inject
    protected TimeSource timeSource;
    @Inject
    protected PersistenceTools persistenceTools;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Messages messages;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Metadata metadata;

    // Entities collected during the current operation and stored together by storeEntities()
    protected ThreadLocal<List<Entity>> threadLocalToCommit = new ThreadLocal<>();

    /**
     * Loads only the direct children of one nomenclature, so createDescendantNode runs it once per
     * node to walk the whole subtree.
     */
    protected static final String DESCENDANTS = "select num from df$OfficeFileNomenclature num where num.parentNomenclature.id = :parentNomenclature";
    /**
     * Finds the parent of one nomenclature, ignoring a parent whose deleteTs is set, so the upward
     * walk in createRootNode stops below a deleted ancestor.
     */
    protected static final String ANCESTORS = "select num.parentNomenclature from df$OfficeFileNomenclature num " +
            "where num.id = :nomenclatureId and num.parentNomenclature is not null " +
            "and num.parentNomenclature.deleteTs is null";

    /**
     * A fresh list is created per call rather than cleared, so a list already handed out by
     * getTransferHierarchy is left intact.
     */
    protected void initToCommitList() {
        List<Entity> toCommit = new ArrayList<>();
        threadLocalToCommit.set(toCommit);
    }

    protected void resetToCommit() {
        initToCommitList();
    }

    @Override
    public String closeAndCreateNew(OfficeFile officeFile, String decision) {
        // Every public operation must start here, otherwise entities queued by an earlier call on
        // the same thread would be stored again.
        resetToCommit();
        Transaction tx = persistence.createTransaction();
        try {
            // processNewAction runs before doClose, so the clone copies the file's state as it
            // was, before the original is marked CLOSED.
            processNewAction(officeFile, decision);
            doClose(officeFile);
            storeEntities();
            tx.commit();
        } finally {
            tx.end();
        }
        return "";
    }

    @Override
    public String createNew(OfficeFile officeFile, String decision) {
        resetToCommit();
        Transaction tx = persistence.createTransaction();
        try {
            processNewAction(officeFile, decision);
            storeEntities();
            tx.commit();
        } finally {
            tx.end();
        }
        return "";
    }

    @Override
    public String extend(OfficeFile officeFile) {
        resetToCommit();
        Transaction tx = persistence.createTransaction();
        try {
            // The "merge" decision with a null year targets the nomenclature's year plus one and
            // returns the next-period nomenclature, reusing an existing one where the next period
            // already has it.
            OfficeFileNomenclature nomenclature = transferNomenclature(officeFile.getNomenclature(), "merge", null);
            // The relation is appended to the file's own list, so that list must be non-null and
            // modifiable.
            List<OfficeFileNomenclatureRelation> nomenclatures = officeFile.getNomenclatures();
            OfficeFileNomenclatureRelation relationNomenclature = createOfficeFileNomenclatureRelation(officeFile, nomenclature);
            nomenclatures.add(relationNomenclature);
            // The file keeps its identity and is re-pointed at the next-period nomenclature,
            // unlike createNew, which makes a copy of the file.
            officeFile.setNomenclature(nomenclature);
            threadLocalToCommit.get().add(relationNomenclature);
            threadLocalToCommit.get().add(officeFile);

            storeEntities();
            tx.commit();
        } finally {
            tx.end();
        }
        return "";
    }

    @Override
    public String close(OfficeFile officeFile) {
        resetToCommit();
        Transaction tx = persistence.createTransaction();
        try {
            doClose(officeFile);
            // Passing null as the new file detaches template documents from the closed file
            // instead of moving them.
            updateOfficeFileDocTemplate(null, officeFile);
            storeEntities();
            tx.commit();
        } finally {
            tx.end();
        }
        return "";
    }

    @Override
    public Map<OfficeFileNomenclature, List<Entity>> getTransferHierarchy(OfficeFile officeFile, Integer year) {
        resetToCommit();
        Transaction tx = persistence.createTransaction();
        OfficeFileNomenclature nomenclature;
        try {
            // The caller-supplied year replaces the default of nomenclature year plus one; a null
            // result is turned into an exception.
            nomenclature = transferNomenclature(officeFile.getNomenclature(), "merge", year);
            if (nomenclature == null) {
                throw new RuntimeException("something has gone wrong");
            }
            // storeEntities is not called, so clones queued during the transfer are not persisted
            // here and are handed back to the caller with the resulting nomenclature as key.
            tx.commit();
        } finally {
            tx.end();
        }
        Map<OfficeFileNomenclature, List<Entity>> result = new HashMap<>();
        result.put(nomenclature, threadLocalToCommit.get());
        return result;
    }

    /**
     * Queued entities are handled in queue order, which places parents before their children, and
     * new entities are persisted while existing ones are merged. An entity queued twice, such as
     * an office file, is simply processed twice.
     */
    protected void storeEntities() {
        EntityManager em = persistence.getEntityManager();
        List<Entity> toCommit = threadLocalToCommit.get();

        for (Entity entity : toCommit) {
            if (PersistenceHelper.isNew(entity)) {
                em.persist(entity);
            } else {
                em.merge(entity);
            }
        }
    }

    protected void doClose(OfficeFile officeFile) {
        // Only the in-memory state changes here; the change reaches the database when
        // storeEntities merges the queued file.
        officeFile.setState(OfficeFileState.CLOSED);
        threadLocalToCommit.get().add(officeFile);
    }

    /**
     * Builds a copy of the office file bound to the next-period nomenclature, with a single
     * relation to it, and moves the template documents to the copy. If cloning fails, the
     * exception is printed and nothing is queued for the copy.
     */
    protected void processNewAction(OfficeFile officeFile, String decision) {
        // Here decision is passed straight through, so "create" clones the whole hierarchy and any
        // other non-null value merges it.
        OfficeFileNomenclature nomenclature = transferNomenclature(officeFile.getNomenclature(), decision, null);
        if (nomenclature == null) {
            throw new RuntimeException("something has gone wrong");
        }
        try {
            OfficeFile cloneOfficeFile = (OfficeFile) simpleInstanceClone(officeFile);
            cloneOfficeFile.setNomenclature(nomenclature);
            OfficeFileNomenclatureRelation relationNomenclature = createOfficeFileNomenclatureRelation(cloneOfficeFile, nomenclature);
            cloneOfficeFile.setNomenclatures(Collections.singletonList(relationNomenclature));
            updateOfficeFileDocTemplate(cloneOfficeFile, officeFile);
            threadLocalToCommit.get().add(relationNomenclature);
            threadLocalToCommit.get().add(cloneOfficeFile);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    protected OfficeFileNomenclature transferNomenclature(OfficeFileNomenclature nomenclature, String decision, Integer year) {
        EntityManager em = persistence.getEntityManager();
        // Reloads the nomenclature with the "edit" view when it still exists; otherwise the passed
        // instance is used as is.
        OfficeFileNomenclature reloaded = em.find(OfficeFileNomenclature.class, nomenclature.getId(), "edit");
        if (reloaded != null) {
            nomenclature = reloaded;
        }
        Tree<OfficeFileNomenclature> tree = getHierarchy(nomenclature, em);
        // The next-period counterpart is looked up for the tree's root, not for the given
        // nomenclature, because the merge matches trees from the top down.
        OfficeFileNomenclature duplicateRootNomenclature = searchNomenclatureNextPeriod(tree.getRootNode().getData(), year);
        // decision must be non-null; any value other than "create" takes the merge path.
        if (decision.equals("create")) {
            return createNewStructure(tree, nomenclature);
        } else {
            return doTransfer(tree, nomenclature, duplicateRootNomenclature, em, year);
        }
    }

    protected OfficeFileNomenclature doTransfer(Tree<OfficeFileNomenclature> tree, OfficeFileNomenclature nomenclature,
                                                OfficeFileNomenclature duplicate, EntityManager em, Integer year) {
        return mergeTreeNomenclature(tree, nomenclature, duplicate, em, year);
    }

    protected OfficeFileNomenclature mergeTreeNomenclature(Tree<OfficeFileNomenclature> tree,
                                                           OfficeFileNomenclature nomenclature,
                                                           OfficeFileNomenclature duplicate,
                                                           EntityManager em,
                                                           Integer year) {
        // With no next-period root, getHierarchy returns null and the whole current tree is cloned
        // further on.
        Tree<OfficeFileNomenclature> nextPeriodTree = getHierarchy(duplicate, em);

        return transferAndCommitTree(tree, nextPeriodTree, nomenclature, year);
    }

    protected OfficeFileNomenclature createNewStructure(Tree<OfficeFileNomenclature> tree,
                                                        OfficeFileNomenclature nomenclature) {
        List<OfficeFileNomenclature> alreadyStored = new ArrayList<>();
        Map<OfficeFileNomenclature, OfficeFileNomenclature> numBindMap = new HashMap<>();
        OfficeFileNomenclature cloneCurNum = null;
        try {
            // The first pass creates all clones up front, so the second pass can link each clone
            // to its parent's clone whatever order toList yields.
            for (Node<OfficeFileNomenclature> node : tree.toList()) {
                // A null year makes each clone take its source's year plus one.
                OfficeFileNomenclature clone = cloneNomenclature(node.getData(), null);
                numBindMap.put(node.getData(), clone);
            }
            for (Node<OfficeFileNomenclature> node : tree.toList()) {
                OfficeFileNomenclature clone = numBindMap.get(node.getData());

                if (node.getParent() != null) {
                    OfficeFileNomenclature parentClone = numBindMap.get(node.getParent().getData());
                    clone.setParentNomenclature(parentClone);
                    // A parent clone is queued before its child, and alreadyStored stops a parent
                    // with several children from being queued more than once.
                    if (!alreadyStored.contains(parentClone)) {
                        threadLocalToCommit.get().add(parentClone);
                        alreadyStored.add(parentClone);
                    }
                }
                if (!alreadyStored.contains(clone)) {
                    threadLocalToCommit.get().add(clone);
                    alreadyStored.add(clone);
                }
                if (node.getData().equals(nomenclature)) {
                    cloneCurNum = clone;
                }
            }
            return cloneCurNum;
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected OfficeFileNomenclature transferAndCommitTree(Tree<OfficeFileNomenclature> tree,
                                                           Tree<OfficeFileNomenclature> nextPeriodTree,
                                                           OfficeFileNomenclature nomenclature,
                                                           Integer year) {
        // Without a next-period tree the root is the first node to clone, so the whole tree is
        // copied.
        Node<OfficeFileNomenclature> uniqueNode = tree.getRootNode();
        if (nextPeriodTree != null) {
            uniqueNode = findUniqueNode(tree, nextPeriodTree, nomenclature);
        }
        try {
            // A null unique node means the target nomenclature already exists in the next period,
            // so that existing nomenclature is looked up and returned and nothing is cloned.
            if (uniqueNode != null) {
                OfficeFileNomenclature clone = cloneNomenclatureAndSetUniqueName(uniqueNode.getData(),
                        nextPeriodTree, year);
                if (uniqueNode.getParent() != null) {
                    // For a merge this parent is the matching next-period node set by
                    // findUniqueNode, so the copied branch hangs under the existing structure.
                    clone.setParentNomenclature(uniqueNode.getParent().getData());
                }
                threadLocalToCommit.get().add(clone);
                return recursivelyCommit(uniqueNode, clone, nomenclature, nextPeriodTree, year);
            } else {
                return searchNomenclatureNextPeriod(nomenclature, year);
            }
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Walks the first tree in toList order and returns the first node whose name and organization
     * are absent from the second tree. Before returning it, the node's parent field is overwritten
     * with the last matched node of the second tree. It returns null if the target nomenclature is
     * matched before any unmatched node, or if every node matches.
     */
    protected Node<OfficeFileNomenclature> findUniqueNode(Tree<OfficeFileNomenclature> firstTree,
                                                          Tree<OfficeFileNomenclature> secondTree,
                                                          OfficeFileNomenclature nomenclature) {
        Node<OfficeFileNomenclature> prev = null;
        List<Node<OfficeFileNomenclature>> secondList = secondTree.toList();
        for (Node<OfficeFileNomenclature> node : firstTree.toList()) {
            Node<OfficeFileNomenclature> findingNode = findNodeFromNodeList(secondList, node);
            if (findingNode != null) {
                prev = findingNode;
                if (nomenclatureEquals(nomenclature, node.getData())) {
                    return null;
                }
            } else {
                // This changes the node in the first tree itself, so later reads of its parent see
                // the next-period node.
                node.parent = prev;
                return node;
            }
        }
        return null;
    }

    protected OfficeFileNomenclature recursivelyCommit(Node<OfficeFileNomenclature> startNode,
                                                       OfficeFileNomenclature cloneParent,
                                                       OfficeFileNomenclature toNomenclature,
                                                       Tree<OfficeFileNomenclature> nextPeriodTree,
                                                       Integer year)
            throws IllegalAccessException, InstantiationException {
        // The starting clone doubles as the default result, which is returned when the target is
        // never reached below it.
        return recursivelyCommit(startNode, cloneParent, toNomenclature, nextPeriodTree, cloneParent, year);
    }

    /**
     * Clones the subtree under startNode depth-first, attaching each child clone to its parent's
     * clone and queueing it. It returns the clone standing for the target nomenclature, carried
     * upward through the resulting parameter.
     */
    protected OfficeFileNomenclature recursivelyCommit(Node<OfficeFileNomenclature> startNode,
                                                       OfficeFileNomenclature cloneParent,
                                                       OfficeFileNomenclature toNomenclature,
                                                       Tree<OfficeFileNomenclature> nextPeriodTree,
                                                       OfficeFileNomenclature resulting,
                                                       Integer year)
            throws InstantiationException, IllegalAccessException {

        // Recursion stops at the target, so the target's own descendants are not cloned.
        if (nomenclatureEquals(toNomenclature, startNode.getData())) {
            return cloneParent;
        }
        if (CollectionUtils.isNotEmpty(startNode.getChildren())) {
            for (Node<OfficeFileNomenclature> children : startNode.getChildren()) {
                OfficeFileNomenclature childrenClone =
                        cloneNomenclatureAndSetUniqueName(children.getData(), nextPeriodTree, year);
                childrenClone.setParentNomenclature(cloneParent);
                threadLocalToCommit.get().add(childrenClone);

                // Each child's result replaces resulting, so the clone found in one branch passes
                // through later sibling calls that do not reach the target.
                resulting = recursivelyCommit(children, childrenClone, toNomenclature, nextPeriodTree, resulting, year);
            }
        }
        return resulting;
    }

    /**
     * Returns a new instance of the effective entity class with all values of the source except
     * its id; a null source gives null.
     */
    protected Instance simpleInstanceClone(Instance source) throws IllegalAccessException, InstantiationException {
        if (source == null)
            return null;

        Instance clone = (Instance) AppBeans.get(Metadata.class)
                .getExtendedEntities()
                .getEffectiveClass(source.getClass())
                .newInstance();
        // The id held by the new instance is saved because InstanceUtils.copy overwrites it with
        // the source id.
        UUID cloneId = (UUID) clone.getValue("id");


        InstanceUtils.copy(source, clone);

        // Restoring the new id makes the clone a separate entity, which PersistenceHelper.isNew
        // treats as new in storeEntities.
        clone.setValue("id", cloneId);
        return clone;
    }

    /**
     * Clones a nomenclature and, when a next-year tree exists, appends a counter until no node of
     * that tree has the same name and organization. For example, if "Sales" and "Sales(1)" exist
     * there, the first check renames the clone to "Sales(1)", the second to "Sales(2)", and the
     * third finds no match and stops.
     */
    protected OfficeFileNomenclature cloneNomenclatureAndSetUniqueName
            (OfficeFileNomenclature nomenclature, Tree<OfficeFileNomenclature> nextYearTree, Integer year)
            throws IllegalAccessException, InstantiationException {
        OfficeFileNomenclature clone = cloneNomenclature(nomenclature, year);
        String nomenclatureName = clone.getName();
        Integer nameSuffix = 1;
        boolean nameTaken = true;

        if (nextYearTree != null) {
            List<Node<OfficeFileNomenclature>> nodeList = nextYearTree.toList();
            while (nameTaken) {
                Node<OfficeFileNomenclature> finding = findNodeFromNodeList(nodeList, new Node<>(clone));
                if (finding != null) {
                    // The suffix is always added to the original name, so names grow to "(2)", not
                    // "(1)(2)".
                    clone.setName(nomenclatureName + "(" + nameSuffix.toString() + ")");
                    nameSuffix++;
                } else {
                    nameTaken = false;
                }
            }
        }
        return clone;
    }

    @Override
    public OfficeFileNomenclature cloneNomenclature(OfficeFileNomenclature nomenclature, Integer year) throws IllegalAccessException, InstantiationException {
        // Clones may belong to an extended entity class, so the cast relies on that class
        // extending OfficeFileNomenclature.
        OfficeFileNomenclature clone = (OfficeFileNomenclature) simpleInstanceClone(nomenclature);
        if (clone == null)
            return clone;

        if (year == null) {
            // The default year comes from the source nomenclature, e.g. a source year of 2023
            // gives a clone year of 2024.
            year = createNextYear(nomenclature);
        }
        clone.setYear(year);
        // A creator copied from the source is kept; only a missing one is filled with the current
        // or substituted user.
        if (clone.getSubstitutedCreator() == null) {
            clone.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        }
        return clone;
    }

    @Override
    public String validateOfficeFileForTransfer(OfficeFile officeFile) {
        // A null year makes every next-period lookup use each nomenclature's own year plus one.
        return validateOfficeFileForTransfer(officeFile, null);
    }

    @Override
    public String validateOfficeFileForTransfer(OfficeFile officeFile, Integer year) {
        Transaction tx = persistence.createTransaction();
        String res;
        try {
            // The file is reloaded so validation sees stored data, not the caller's copy.
            officeFile = persistence.getEntityManager().find(OfficeFile.class, officeFile.getId());
            if (officeFile == null) {
                return messages.getMessage(getClass(), "transfer.officeFileNotFound");
            }
            res = validateStructureNomenclatures(officeFile, year);
            // The volume number is checked only after the structure passes, so only one message is
            // ever returned.
            if (res.equals("permissible")) {
                res = validateVolumeNo(officeFile, year);
            }
            tx.commit();
            return res;
        } finally {
            tx.end();
        }
    }

    protected String validateStructureNomenclatures(OfficeFile officeFile, Integer year) {
        EntityManager em = persistence.getEntityManager();
        OfficeFileNomenclature nomenclature = officeFile.getNomenclature();
        Tree<OfficeFileNomenclature> hierarchy = getHierarchy(nomenclature, em);
        OfficeFileNomenclature rootNomenclature = hierarchy.getRootNode().getData();
        OfficeFileNomenclature duplicateRootNomenclature = searchNomenclatureNextPeriod(rootNomenclature, year);
        // getHierarchy returns null for a null root, so computing this before the null check below
        // does no harm.
        Tree<OfficeFileNomenclature> nextPeriodHierarchy = getHierarchy(duplicateRootNomenclature, em);

        if (duplicateRootNomenclature == null) {
            // Without a next-period root, no node of the current hierarchy may already exist in
            // the next period, or the structure is reported as incorrect.
            return compareDuplicate(hierarchy, year);
        } else if (compareOriginalTree(hierarchy, nextPeriodHierarchy, nomenclature))
            return "permissible";
        else return messages.getMessage(getClass(), "transfer.incorrectStructure");
    }

    /**
     * Matched nodes must come first in toList order and any unmatched nodes after them, up to
     * stopNom. For example, with original nodes A, B, C and second tree nodes A, B, C is unmatched
     * and equal to stopNom, so the result is true. With A, X, B and X missing, B matches after an
     * unmatched node and the result is false.
     */
    protected boolean compareOriginalTree(Tree<OfficeFileNomenclature> original,
                                          Tree<OfficeFileNomenclature> second, OfficeFileNomenclature stopNom) {
        boolean uniqueFound = false;

        List<Node<OfficeFileNomenclature>> secondList = second.toList();
        for (Node<OfficeFileNomenclature> originalNode : original.toList()) {
            Node<OfficeFileNomenclature> secondNode = findNodeFromNodeList(secondList, originalNode);
            if (secondNode == null) {
                uniqueFound = true;
            } else if (uniqueFound) {
                return false;
            }
            // A node present in both trees must also have a matching parent there, so a same-named
            // nomenclature under another parent fails.
            if (secondNode != null && (!compareParentNodes(originalNode, secondNode))) {
                return false;
            }
            if (originalNode.getData().equals(stopNom)) {
                return true;
            }
        }
        return true;
    }

    protected String compareDuplicate(Tree<OfficeFileNomenclature> tree, Integer year) {
        if (tree != null) {
            List<Node<OfficeFileNomenclature>> list = tree.toList();
            for (Node<OfficeFileNomenclature> ofn : list) {
                OfficeFileNomenclature nextNom = searchNomenclatureNextPeriod(ofn.getData(), year);
                if (nextNom != null) {
                    return messages.getMessage(getClass(), "transfer.incorrectStructure");
                }
            }
        }
        return "permissible";
    }

    /**
     * Two nodes match when their data match and either both are roots or their direct parents
     * match; grandparents are not compared.
     */
    protected boolean compareParentNodes(Node<OfficeFileNomenclature> first, Node<OfficeFileNomenclature> second) {
        boolean nodesMatch = compareNodes(first, second);
        if (!nodesMatch) {
            return false;
        } else if (first.getParent() == null) {
            return second.getParent() == null;
        } else {
            return (second.getParent() != null) && (compareNodes(first.getParent(), second.getParent()));
        }
    }

    protected boolean compareNodes(Node<OfficeFileNomenclature> first, Node<OfficeFileNomenclature> second) {
        return (nomenclatureEquals(first.getData(), second.getData()));
    }

    protected Node<OfficeFileNomenclature> findNodeFromNodeList(List<Node<OfficeFileNomenclature>> list,
                                                                Node<OfficeFileNomenclature> targetNode) {
        for (Node<OfficeFileNomenclature> node : list) {
            if (nomenclatureEquals(targetNode.getData(), node.getData())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Nomenclatures are treated as equal by name and organization alone, ignoring year and id,
     * which is what lets nodes of different periods be matched. Two nulls are equal, while a null
     * against a non-null is not.
     */
    protected boolean nomenclatureEquals(OfficeFileNomenclature first, OfficeFileNomenclature second) {
        if (first == null) {
            return second == null;
        }
        return (second != null) && (first.getName().equals(second.getName()) &&
                (first.getOrganization().equals(second.getOrganization())));
    }

    protected String validateVolumeNo(OfficeFile officeFile, Integer year) {
        OfficeFileNomenclature nextNomenclature = searchNomenclatureNextPeriod(officeFile.getNomenclature(), year);
        if (nextNomenclature == null) {
            return "permissible";
        }
        if (findDuplicateVolumeNo(officeFile, nextNomenclature)) {
            return messages.getMessage(getClass(), "transfer.foundDuplicate");
        } else {
            return "permissible";
        }
    }

    /**
     * Checks whether another office file linked to the given nomenclature already has the same
     * volume number; one row is enough to decide.
     */
    protected boolean findDuplicateVolumeNo(OfficeFile officeFile, OfficeFileNomenclature nomenclature) {
        Query query = persistence.getEntityManager().createQuery("select 1 from df$OfficeFile o join o.nomenclatures ofn " +
                "   where ofn.nomenclature.id = :nomenclature " +
                "   and o.volumeNo = :volumeNo " +
                "   and o.id <> :currentOfficeId")
                .setParameter("nomenclature", nomenclature)
                .setParameter("currentOfficeId", officeFile)
                .setParameter("volumeNo", officeFile.getVolumeNo())
                .setMaxResults(1);
        return CollectionUtils.isNotEmpty(query.getResultList());
    }

    /**
     * The tree holds the full subtree under the nomenclature, but only the direct chain of
     * ancestors above it, without their other children. A null nomenclature gives a null tree.
     */
    protected Tree<OfficeFileNomenclature> getHierarchy(OfficeFileNomenclature nomenclature, EntityManager em) {
        if (nomenclature != null) {
            Node<OfficeFileNomenclature> someNode = new Node<>(nomenclature);
            Node<OfficeFileNomenclature> descendantNode = createDescendantNode(someNode, em);
            Node<OfficeFileNomenclature> rootNode = createRootNode(descendantNode, em);
            return new Tree<>(rootNode);
        }
        return null;
    }

    protected Node<OfficeFileNomenclature> createRootNode(Node<OfficeFileNomenclature> node, EntityManager em){
        Node<OfficeFileNomenclature> parentNode = node;
        OfficeFileNomenclature parentNomenclature = em.createQuery(ANCESTORS, OfficeFileNomenclature.class)
                .setParameter("nomenclatureId", node.getData())
                .getFirstResult();
        if (parentNomenclature != null) {
            // When the query finds a parent, the reference already loaded on the entity is
            // preferred over the query result.
            if (node.getData().getParentNomenclature() != null) {
                parentNomenclature = node.getData().getParentNomenclature();
            }
            if (parentNomenclature != null) {
                parentNode = new Node<>(parentNomenclature);
                parentNode.addChild(node);
                // Each step wraps the current node in a new parent node and recurses, so the
                // returned node is the topmost ancestor.
                return createRootNode(parentNode, em);
            }
        }
        return parentNode;
    }


    protected Node<OfficeFileNomenclature> createDescendantNode(Node<OfficeFileNomenclature> node, EntityManager em) {
        List<OfficeFileNomenclature> list = em.createQuery(DESCENDANTS, OfficeFileNomenclature.class)
                .setParameter("parentNomenclature", node.getData())
                .addView(OfficeFileNomenclature.class, "edit")
                .getResultList();
        for (OfficeFileNomenclature ofn : list) {
            Node<OfficeFileNomenclature> childNode = new Node<>(ofn);
            childNode = createDescendantNode(childNode, em);
            node.addChild(childNode);
        }
        return node;
    }

    @Override
    public OfficeFileNomenclature searchNomenclatureNextPeriodByIndex(OfficeFileNomenclature nomenclature, Integer nextYear) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            OfficeFileNomenclature result = em.createQuery("select num from df$OfficeFileNomenclature num " +
                    "   where num.name = :name " +
                    "   and num.organization.id = :organization " +
                    "   and num.year = :nextYear " +
                    "   and num.index = :index", OfficeFileNomenclature.class)
                    .setParameter("name", nomenclature.getName())
                    .setParameter("organization", nomenclature.getOrganization())
                    .setParameter("nextYear", nextYear)
                    .setParameter("index", nomenclature.getIndex())
                    .getFirstResult();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    protected OfficeFileNomenclature searchNomenclatureNextPeriod(OfficeFileNomenclature nomenclature, Integer nextYear) {
        // A null year defaults to the given nomenclature's year plus one, so each node of a tree
        // is looked up relative to its own year.
        if (nextYear == null) {
            nextYear = createNextYear(nomenclature);
        }
        return persistence.getEntityManager().createQuery("select num from df$OfficeFileNomenclature num " +
                "   where num.name = :name " +
                "   and num.organization.id = :organization " +
                "   and num.year = :nextYear", OfficeFileNomenclature.class)
                .setParameter("name", nomenclature.getName())
                .setParameter("organization", nomenclature.getOrganization())
                .setParameter("nextYear", nextYear)
                .getFirstResult();
    }

    /**
     * Re-points the office data of template documents from the old office file to the new one; a
     * null new file detaches them. These entities are changed in place rather than queued for
     * storeEntities.
     */
    protected void updateOfficeFileDocTemplate(OfficeFile newOfficeFile, OfficeFile oldOfficeFile) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            List<DocOfficeData> dods = em
                    .createQuery("select dod from df$DocOfficeData dod " +
                            "   where dod.doc.template = true " +
                            "   and dod.officeFile.id = :oldOfficeFile", DocOfficeData.class)
                    .setParameter("oldOfficeFile", oldOfficeFile)
                    .getResultList();
            for (DocOfficeData dod : dods) {
                dod.setOfficeFile(newOfficeFile);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    protected OfficeFileNomenclatureRelation createOfficeFileNomenclatureRelation(OfficeFile officeFile,
                                                                                  OfficeFileNomenclature nomenclature) {
        // The relation is only built here; callers must add it to the file's list and queue it for
        // storing.
        OfficeFileNomenclatureRelation result = metadata.create(OfficeFileNomenclatureRelation.class);
        result.setOfficeFile(officeFile);
        result.setNomenclature(nomenclature);

        return result;
    }

    /**
     * Requires a non-null year on the nomenclature, since unboxing a null would throw.
     */
    protected Integer createNextYear(OfficeFileNomenclature nomenclature) {
        Integer numYear = nomenclature.getYear();
        return ++numYear;
    }
}
