/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.table;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.components.data.meta.EntityValueSource;
import com.telsaria.cuba.gui.components.data.options.DatasourceOptions;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;

import org.dom4j.Element;

/** Makes the editing fields of an editable table's cells, by the type of the column's property. */
public class WebTableFieldFactory {

    protected final Table table;
    protected final Security security;
    protected final MetadataTools metadataTools;

    public WebTableFieldFactory(Table table, Security security, MetadataTools metadataTools) {
        this.table = table;
        this.security = security;
        this.metadataTools = metadataTools;
    }

    @SuppressWarnings("unchecked")
    public Component createField(EntityValueSource valueSource, String property, Element xmlDescriptor) {
        Field field = createFieldOfType(valueSource.getMetaPropertyPath());
        field.setValueSource(valueSource);
        return field;
    }

    public Component createField(Datasource datasource, String property, Element xmlDescriptor) {
        Field field = createFieldOfType(datasource.getMetaClass().getPropertyPath(property));
        field.setDatasource(datasource, property);
        return field;
    }

    /**
     * Only three kinds of field are made here: a picker field for entity references, a date field
     * for Date types and a text field for everything else, so booleans and enums also get a text
     * field. The framework's generator chooses among more kinds, such as a check box for booleans.
     */
    protected Field createFieldOfType(MetaPropertyPath mpp) {
        ComponentsFactory factory = AppBeans.get(ComponentsFactory.NAME);
        String name;
        if (mpp != null && mpp.getRange().isClass()) {
            name = PickerField.NAME;
        } else if (mpp != null && java.util.Date.class.isAssignableFrom(mpp.getRangeJavaClass())) {
            name = DateField.NAME;
        } else {
            name = TextField.NAME;
        }
        return factory.createComponent(name);
    }

    /** The options of the column: the collection datasource its "optionsDatasource" attribute names. */
    @SuppressWarnings("unchecked")
    protected Options getOptions(EntityValueSource valueSource, String property) {
        Table.Column column = table.getColumn(property);
        Element columnElement = column == null ? null : column.getXmlDescriptor();
        String optionsDsId = columnElement == null ? null : columnElement.attributeValue("optionsDatasource");
        Frame frame = table.getFrame();
        if (optionsDsId == null || frame == null || frame.getDsContext() == null) {
            return null;
        }
        Datasource ds = frame.getDsContext().get(optionsDsId);
        return ds instanceof CollectionDatasource ? new DatasourceOptions((CollectionDatasource) ds) : null;
    }
}
