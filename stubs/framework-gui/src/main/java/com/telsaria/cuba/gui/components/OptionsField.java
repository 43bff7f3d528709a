/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A field whose value is picked from options: a datasource, a list, a map or an enum. */
public interface OptionsField<V, I> extends Field<V> {

    void setCaptionMode(CaptionMode captionMode);

    String getCaptionProperty();

    void setCaptionProperty(String captionProperty);

    CollectionDatasource getOptionsDatasource();

    void setOptionsDatasource(CollectionDatasource datasource);

    List<I> getOptionsList();

    void setOptionsList(List optionsList);

    Map<String, ?> getOptionsMap();

    void setOptionsMap(Map<String, ?> map);

    Class<? extends Enum> getOptionsEnum();

    void setOptionsEnum(Class<? extends Enum> optionsEnum);

    Options<I> getOptions();

    void setOptions(Options<I> options);

    void setOptionCaptionProvider(Function<? super I, String> captionProvider);

    Function<? super I, String> getOptionCaptionProvider();
}
