/* Stand-in for the framework's reports GUI, written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.definition.edit;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewProperty;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.reports.app.EntityTree;
import com.telsaria.reports.app.EntityTreeNode;
import com.telsaria.reports.entity.DataSet;
import com.telsaria.reports.entity.DataSetType;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportInputParameter;
import com.telsaria.reports.entity.wizard.RegionProperty;
import com.telsaria.reports.entity.wizard.ReportRegion;

/**
 * Edits the view of an entity data set of the band editor as a report wizard region: the data set's view is
 * turned into a region over the entity tree of its parameter's entity, and an edited region back into a view.
 */
public abstract class EditViewAction extends AbstractAction {

    protected BandDefinitionEditor bandDefinitionEditor;

    public EditViewAction(BandDefinitionEditor bandDefinitionEditor) {
        super("editView");
        this.bandDefinitionEditor = bandDefinitionEditor;
    }

    /** The entity of the input parameter the data set reads (by its entity or list parameter alias). */
    protected MetaClass findMetaClassByAlias(DataSet dataSet) {
        String alias = dataSet.getType() == DataSetType.MULTI ? dataSet.getListEntitiesParamName() : dataSet.getEntityParamName();
        Report report = null;
        Datasource reportDs = bandDefinitionEditor.getDsContext() == null ? null : bandDefinitionEditor.getDsContext().get("reportDs");
        if (reportDs != null && reportDs.getItem() instanceof Report) {
            report = (Report) reportDs.getItem();
        } else if (dataSet.getBandDefinition() != null) {
            report = dataSet.getBandDefinition().getReport();
        }
        if (alias == null || report == null) {
            return null;
        }
        for (ReportInputParameter parameter : report.getInputParameters()) {
            if (alias.equals(parameter.getAlias()) && parameter.getEntityMetaClass() != null) {
                return AppBeans.get(Metadata.class).getClass(parameter.getEntityMetaClass());
            }
        }
        return null;
    }

    /** A region over the tree's root whose properties are those of the data set's view found in the tree. */
    protected ReportRegion dataSetToReportRegion(DataSet dataSet, EntityTree entityTree) {
        Metadata metadata = AppBeans.get(Metadata.class);
        ReportRegion region = metadata.create(ReportRegion.class);
        region.setIsTabulatedRegion(dataSet.getType() == DataSetType.MULTI);
        region.setBandNameFromReport(dataSet.getName());
        EntityTreeNode root = entityTree == null ? null : entityTree.getEntityTreeRootNode();
        region.setRegionPropertiesRootNode(root);
        if (root != null && dataSet.getView() != null) {
            addRegionProperties(region, root, dataSet.getView(), metadata);
        }
        return region;
    }

    protected void addRegionProperties(ReportRegion region, EntityTreeNode node, View view, Metadata metadata) {
        for (ViewProperty property : view.getProperties()) {
            for (EntityTreeNode child : node.getChildren()) {
                if (child.getName().equals(property.getName())) {
                    if (property.getView() != null) {
                        addRegionProperties(region, child, property.getView(), metadata);
                    } else {
                        RegionProperty regionProperty = metadata.create(RegionProperty.class);
                        regionProperty.setEntityTreeNode(child);
                        regionProperty.setOrderNum((long) region.getRegionProperties().size() + 1);
                        region.getRegionProperties().add(regionProperty);
                    }
                }
            }
        }
    }

    /** The view of the region's entity holding its properties (references with nested views). */
    protected View reportRegionToView(EntityTree entityTree, ReportRegion region) {
        EntityTreeNode root = region.getRegionPropertiesRootNode() != null
                ? region.getRegionPropertiesRootNode() : entityTree.getEntityTreeRootNode();
        View view = new View(root.getWrappedMetaClass().getJavaClass());
        for (RegionProperty property : region.getRegionProperties()) {
            addToView(view, property.getEntityTreeNode(), root);
        }
        return view;
    }

    protected View addToView(View view, EntityTreeNode node, EntityTreeNode root) {
        if (node == null || node == root) {
            return view;
        }
        View parentView = addToView(view, node.getParent(), root);
        if (node.getWrappedMetaProperty() != null && node.getWrappedMetaProperty().getRange().isClass()) {
            ViewProperty existing = parentView.getProperty(node.getName());
            if (existing != null && existing.getView() != null) {
                return existing.getView();
            }
            View nested = new View(node.getWrappedMetaProperty().getRange().asClass().getJavaClass());
            parentView.addProperty(node.getName(), nested);
            return nested;
        }
        if (parentView.getProperty(node.getName()) == null) {
            parentView.addProperty(node.getName());
        }
        return parentView;
    }
}
