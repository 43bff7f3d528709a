/*
 * Shared helpers that turn an expand action element into an ExpandAction for a group table or a
 * tree table.
 */
package com.telsaria.thesis.gui.xml.table;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.thesis.gui.actions.ExpandAction;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ThesisTableLoaderUtils {

    public static Action loadExpandCollapseAction(GroupTable groupTable, Element element) {
        // The id match is case-sensitive, so Expand does not qualify. A non-blank invoke names a
        // custom handler, and the null result tells the caller to use its normal action loading.
        if ("expand".equals(element.attributeValue("id"))) {
            if (StringUtils.isBlank(element.attributeValue("invoke"))) {
                return new ExpandAction(groupTable);
            }
        }

        return null;
    }

    public static Action loadExpandCollapseAction(TreeTable treeTable, Element element) {
        if ("expand".equals(element.attributeValue("id"))) {
            if (StringUtils.isBlank(element.attributeValue("invoke"))) {
                return new ExpandAction(treeTable);
            }
        }

        return null;
    }
}
