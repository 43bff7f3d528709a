/*
 * Rewrites JPQL conditions on a path of a matched "from" variable into a condition on the alias of
 * a new left join. The query is parsed into an ANTLR tree. The top-level query is processed first,
 * then every query node found under its where clause. In each query, a predicate picks the "from"
 * variable, a second predicate picks the path operand of a simple where condition, a supplier
 * gives the replacement path, and a function builds the join that is appended next to the
 * variable. The CardAcl department case is built on this general method.
 */
package com.telsaria.thesis.core.sys.jpql;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.core.sys.jpql.JPATreeNodes;
import com.telsaria.cuba.core.sys.jpql.QueryTree;
import com.telsaria.cuba.core.sys.jpql.tree.FromNode;
import com.telsaria.cuba.core.sys.jpql.tree.IdentificationVariableNode;
import com.telsaria.cuba.core.sys.jpql.tree.JoinVariableNode;
import com.telsaria.cuba.core.sys.jpql.tree.PathNode;
import com.telsaria.cuba.core.sys.jpql.tree.QueryNode;
import com.telsaria.cuba.core.sys.jpql.tree.SimpleConditionNode;
import com.telsaria.cuba.core.sys.jpql.tree.WhereNode;
import com.telsaria.thesis.core.entity.CardAcl;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.antlr.runtime.tree.CommonTree;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Component;

/**
 * Provides convenient API to replace conditions at a JPA query.
 * To replace a query condition, param must appear once only.
 */
@Component(QueryReplaceTools.NAME)
public class QueryReplaceTools {

    public static final String NAME = "thesis_queryReplaceTools";

    @Inject
    protected Metadata metadata;

    /**
     * Replaces conditions like 'ca.department.id in (:param$departmentList ...) or ...'
     * with left join and 'dep.id in (:param$departmentList...) or ...'.
     *
     * Relies on org.antlr.runtime.tree.CommonTree internal API.
     */
    public String replaceCardAclDepartmentConditionsWithLeftJoin(String queryString) {
        // The effective meta class name is used so that an entity extending CardAcl is still
        // recognised by the predicate below.
        String cardAclMetaClassName = metadata.getExtendedEntities().getEffectiveMetaClass(CardAcl.class).getName();
        // 1. Find node of card acl entity with name ca:
        // fromVariableNode ::= from CardAcl ca inner join ca.aclList
        Predicate<CommonTree> fromPredicate = node -> {
            if (node instanceof IdentificationVariableNode) {
                return cardAclMetaClassName.equals(((IdentificationVariableNode) node).getEffectiveEntityName());
            } else if (node instanceof JoinVariableNode) {
                List<?> children = node.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    for (Object child : children) {
                        if (child instanceof PathNode && ((PathNode) child).asPathString().endsWith("aclList")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        };

        // 2. find ca.department.id in conditionNode
        PathNodePredicate pathNodePredicate = (node, fromVariableName) ->
                (fromVariableName + ".department.id").equals(node.asPathString());

        // 3. replace where condition node with dep.id in param
        Supplier<PathNode> wherePathNodeSupplier = () -> JPATreeNodes.createPathNode("dep", "id");

        // 4. Create and add left join to fromVariableNode.department path
        Function<String, JoinVariableNode> joinVariableNodeFunction = fromVariableName -> {
            PathNode joinPathNode = JPATreeNodes.createPathNode(fromVariableName, "department");
            return JPATreeNodes.createLeftJoinByPath("dep", joinPathNode);
        };

        return replaceQueryPathWhereConditionsWithLeftJoin(queryString, fromPredicate, pathNodePredicate, wherePathNodeSupplier, joinVariableNodeFunction);
    }

    /**
     * Replaces conditions like 'A.B.C...= param' with left join for 'A.B.C' and Dc alias
     * 'Dc.D... = param' (i.e. 'app.department.id = :param$2' -> 'dep.id = :param$2'
     *
     * @param fromVariableNodePredicate predicate to get correct node like 'card' at 'from Card card' or
     *                                  from 'from CardAcl ca inner join ca.aclList'
     * @param wherePathNodePredicate predicate to get 'where node path' to replace
     * @param wherePathNodeSupplier should supply ready where path node, that will replace found 'wherePathNode' node
     * @param joinVariableNodeFunction new join node for 'from' variable
     */
    public String replaceQueryPathWhereConditionsWithLeftJoin(String queryString, Predicate<CommonTree> fromVariableNodePredicate,
                                                     PathNodePredicate wherePathNodePredicate,
                                                     Supplier<PathNode> wherePathNodeSupplier,
                                                     Function<String, JoinVariableNode> joinVariableNodeFunction) {
        // The transformer factory must return a ThesisQueryTransformerAstBased here, or this cast
        // throws ClassCastException.
        ThesisQueryTransformerAstBased transformer =
                (ThesisQueryTransformerAstBased) QueryTransformerFactory.createTransformer(queryString);
        QueryTree queryTree = transformer.getQueryTree();

        // The tree is changed in place, so the result read from the transformer below reflects
        // every replacement.
        replaceQueryPathConditionWithLeftJoin(queryTree.getAstTree(), fromVariableNodePredicate, wherePathNodePredicate,
                wherePathNodeSupplier, joinVariableNodeFunction);
        WhereNode astWhereNode = queryTree.getAstWhereNode();
        // Subqueries are looked for only under the top-level where clause, including nested ones,
        // and each is rewritten with the same predicates.
        List<CommonTree> queryNodes = Lists.newArrayList();
        if (astWhereNode != null) {
            collectSubQueryNodes(astWhereNode, queryNodes);
        }

        for (CommonTree queryNode : queryNodes) {
            replaceQueryPathConditionWithLeftJoin(queryNode, fromVariableNodePredicate, wherePathNodePredicate,
                    wherePathNodeSupplier, joinVariableNodeFunction);
        }

        return transformer.getResult();
    }


    /**
     * Does nothing when the query has no "from" node, no variable matches the predicate, or there
     * is no where clause. Example: in "from CardAcl ca ... where ca.department.id in (:p)", the
     * condition becomes "dep.id in (:p)" and "left join ca.department dep" is added beside the
     * "ca" node.
     */
    protected void replaceQueryPathConditionWithLeftJoin(CommonTree queryNode,
                                                         Predicate<CommonTree> fromNodePredicate,
                                                         PathNodePredicate wherePathNodePredicate,
                                                         Supplier<PathNode> wherePathNodeSupplier,
                                                         Function<String, JoinVariableNode> joinVariableNodeFunction) {
        List<?> children = queryNode.getChildren();
        FromNode fromNode = findNodeByType(children, FromNode.class);
        if (fromNode != null) {
            CommonTree fromVariableNode = recursivelySearchForNode(fromNode, fromNodePredicate);
            // Only identification and join variables carry a variable name that can be read, so
            // any other matched node type is rejected.
            boolean supported = fromVariableNode instanceof IdentificationVariableNode
                    || fromVariableNode instanceof JoinVariableNode;
            if (fromVariableNode != null && !supported) {
                throw new IllegalArgumentException("Found unsupported 'from' node by predicate");
            }
            if (fromVariableNode != null) {
                String fromClauseVariableName = fromVariableNode instanceof IdentificationVariableNode ?
                        ((IdentificationVariableNode) fromVariableNode).getVariableName() :
                        ((JoinVariableNode) fromVariableNode).getVariableName();
                CommonTree whereNode = findNodeByType(children, WhereNode.class);
                if (whereNode != null) {
                    // Only direct children of the where node that are simple conditions are
                    // inspected; conditions nested inside other conditions are not reached.
                    for (Object conditionNode : whereNode.getChildren()) {
                        if (conditionNode instanceof SimpleConditionNode) {
                            PathNode aclDepartmentPathNode = getPathNodeByPredicate((SimpleConditionNode) conditionNode,
                                    fromClauseVariableName, wherePathNodePredicate);
                            if (aclDepartmentPathNode != null) {
                                PathNode newPathNode = wherePathNodeSupplier.get();
                                // The new path takes the old path's position among the condition's
                                // children, so operand order is kept.
                                int childIndex = aclDepartmentPathNode.getChildIndex();
                                ((SimpleConditionNode) conditionNode).replaceChildren(childIndex, childIndex, newPathNode);

                                // One join is appended for each matching condition. This is why
                                // the matched param must appear only once: two matches would add
                                // two joins with the same alias.
                                fromVariableNode.getParent().addChild(joinVariableNodeFunction.apply(fromClauseVariableName));
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the first path-node child of the condition that the predicate accepts, or null when
     * the condition has no children or none match.
     */
    protected PathNode getPathNodeByPredicate(SimpleConditionNode simpleConditionNode, String fromVariableName, PathNodePredicate pathNodePredicate) {
        List<?> children = simpleConditionNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return null;
        }
        for (Object child : children) {
            if (child instanceof PathNode
                    && pathNodePredicate.checkNode((PathNode) child, fromVariableName)) {
                return ((PathNode) child);
            }
        }
        return null;
    }


    /**
     * Returns the first element of the list that is an instance of the given type, or null. The
     * unchecked cast holds because the filter keeps only instances of that type.
     */
    protected <T extends CommonTree> T findNodeByType(List<?> queryNodes, Class<T> nodeType) {
        return (T) queryNodes.stream()
                .filter(nodeType::isInstance)
                .findFirst()
                .orElse(null);
    }

    /**
     * Pre-order depth-first search: the node itself is tested before its children, and the first
     * match found in child order is returned, or null if nothing matches.
     */
    protected CommonTree recursivelySearchForNode(CommonTree node, Predicate<CommonTree> predicate) {
        if (predicate.test(node)) {
            return node;
        }

        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            for (Object child : node.getChildren()) {
                CommonTree fromVariableNode = recursivelySearchForNode(((CommonTree) child), predicate);
                if (fromVariableNode != null) {
                    return fromVariableNode;
                }
            }
        }

        return null;
    }

    /**
     * Walks the whole subtree and adds every query node it contains, including query nodes nested
     * inside other query nodes, in pre-order.
     */
    protected void collectSubQueryNodes(CommonTree node, List<CommonTree> result) {
        if (node instanceof QueryNode) {
            result.add(node);
        }
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            for (Object child : node.getChildren()) {
                if (child instanceof CommonTree) {
                    collectSubQueryNodes((CommonTree) child, result);
                }
            }
        }

    }

    /**
     * Tests a path node against the name of the "from" variable chosen for the query being
     * processed.
     */
    @FunctionalInterface
    public static interface PathNodePredicate {
        boolean checkNode(PathNode pathNode, String fromVariableName);
    }

}
