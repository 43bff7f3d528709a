/*
 * Contract for a two-column component registered under the name thesisTwinColumn. It pairs a group
 * datasource with an options group datasource, each with a caption property and a group property
 * that take a default caption. It adds required-value checking with a custom message, validation,
 * duplicate checking, applying group properties and a maximum caption text length.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.Validatable;
import com.telsaria.cuba.gui.data.GroupDatasource;

import javax.annotation.Nullable;

public interface ThesisTwinColumn<V> extends HasValue<V>, Component.Editable, Component.BelongToFrame, BoxLayout, Validatable {

    String NAME = "thesisTwinColumn";

    void setDatasource(GroupDatasource datasource);

    GroupDatasource getDatasource();

    void setOptionsDatasource(GroupDatasource optionsDatasource);

    GroupDatasource getOptionsDatasource();

    void setOptionsCaptionProperty(String optionsCaptionProperty, @Nullable String defaultCaption);

    String getOptionsCaptionProperty();

    void setOptionsGroupProperty(String optionsGroupProperty, @Nullable String defaultCaption);

    String getOptionsGroupProperty();

    void setCaptionProperty(String captionProperty, @Nullable String caption);

    String getCaptionProperty();

    void setGroupProperty(String groupProperty, @Nullable String caption);

    String getGroupProperty();

    boolean isRequired();

    void setRequired(boolean required);

    void setRequiredMessage(String msg);

    void applyGroupProperties();

    void checkForDuplicate();

    void setCaptionColumnMaxTextLength(Integer captionColumnMaxTextLength);
}
