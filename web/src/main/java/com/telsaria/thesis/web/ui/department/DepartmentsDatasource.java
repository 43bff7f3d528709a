/*
 * Builds the tree shown by the department lookup from the departments of one organization, ordered
 * by name and optionally filtered by name. All matching departments are loaded in one query. The
 * method then turns each department into a node and links each node under its parent's node when
 * that parent is also in the loaded set. Departments whose parent is absent become roots.
 */
package com.telsaria.thesis.web.ui.department;

import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.data.impl.AbstractTreeTableDatasource;
import com.telsaria.thesis.core.entity.Department;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DepartmentsDatasource extends AbstractTreeTableDatasource {

    protected Tree loadTree(Map params) {

        LoadContext<Department> ctx = new LoadContext(metaClass).setView("browse");
        String queryString = "select d from df$Department d where d.organization.id = :organization";
        String departmentName = (String)params.get("departmentName");
        // The same isNotBlank check decides both the extra clause here and the parameter binding
        // below, so the query and its parameters stay in step.
        if (StringUtils.isNotBlank(departmentName)) {
            queryString += " and LOWER(d.name) like :name";
        }
        queryString += " order by d.name";
        LoadContext.Query query = new LoadContext.Query(queryString)
                .setParameter("organization", params.get("organization"));
        if (StringUtils.isNotBlank(departmentName)) {
            // For example, "Sales" becomes "%sales%" and matches "Regional Sales Office" through
            // LOWER(d.name).
            query.setParameter("name", "%" + departmentName.toLowerCase() + "%");
        }
        ctx.setQuery(query);

        List<Department> departments = AppBeans.get(DataService.class).loadList(ctx);

        Map<Department, Node<Department>> departmentNodesMap = new HashMap<>();
        List<Node<Department>> rootNodes = new ArrayList<>();

        for (Department department: departments){
            departmentNodesMap.put(department, new Node<>(department));
        }

        // Linking starts only after every node exists, so a child that is listed before its parent
        // still finds that parent's node.
        for (Department department: departments){
            Department parentDepartment = department.getParentDepartment();
            // A department whose parent was filtered out by the name search, or who has no parent,
            // becomes a root. contains relies on entity equality.
            if (parentDepartment != null && departments.contains(parentDepartment)) {
                Node<Department> parentDepNode = departmentNodesMap.get(parentDepartment);
                parentDepNode.addChild(departmentNodesMap.get(department));
            } else {
                rootNodes.add(departmentNodesMap.get(department));
            }
        }

        return new Tree(rootNodes);
    }

    /**
     * No item is treated as a caption row.
     */
    public boolean isCaption(Object itemId) {
        return false;
    }

    public String getCaption(Object itemId) {
        return null;
    }
}
