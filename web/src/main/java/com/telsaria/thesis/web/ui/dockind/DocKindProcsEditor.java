/*
 * Edits which processes a document kind may use. An options group chooses between all processes
 * and only selected ones, and a token list edits the selected set. Adding a process puts it in
 * procDs and excludes it from processesDs; removing it reverses both, so the picker offers a
 * process only while it is not chosen. setItem maps the stored useAllProcs flag onto the option,
 * and commitAndClose maps the option back before saving.
 */
package com.telsaria.thesis.web.ui.dockind;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.TokenList;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.gui.components.ThesisWebTokenList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public class DocKindProcsEditor extends AbstractEditor {

    @Inject
    protected OptionsGroup<String, String> useAllProcsOption;
    @Inject
    protected TokenList<TsProc> listProcs;
    @Inject
    protected Label helpLabel;
    @Inject
    protected BoxLayout hboxOption;
    @Inject
    protected CollectionDatasource procDs;
    @Inject
    protected CollectionDatasource processesDs;

    /**
     * The localized captions also serve as the option values. They are loaded in init, and setItem
     * and commitAndClose compare against them.
     */
    protected String ALL_PROCESSES;
    protected String ONLY_SELECTED;

    @Override
    public void init(Map<String, Object> params){
        ALL_PROCESSES = getMessage("allProcesses");
        ONLY_SELECTED = getMessage("onlySelected");

        List<String> optionsList = new ArrayList<>();
        optionsList.add(ALL_PROCESSES);
        optionsList.add(ONLY_SELECTED);

        useAllProcsOption.setOptionsList(optionsList);
        // Only ONLY_SELECTED shows the list and help label; ALL_PROCESSES or null hides both.
        useAllProcsOption.addValueChangeListener(e -> {
            if (ONLY_SELECTED.equals(e.getValue())) {
                listProcs.setVisible(true);
                helpLabel.setVisible(true);
            } else {
                listProcs.setVisible(false);
                helpLabel.setVisible(false);
            }
        });

        listProcs.setItemChangeHandler(new TokenList.ItemChangeHandler() {

            @Override
            public void addItem(Object item) {
                procDs.addItem((Entity) item);
                processesDs.excludeItem((Entity) item);
            }

            @Override
            public void removeItem(Object item) {
                procDs.removeItem((Entity) item);
                processesDs.includeItem((Entity) item);
            }
        });
        ((ThesisWebTokenList)listProcs).getLookupPickerField().setId("docKindProcSelect");
    }

    @Override
    public void commitAndClose(){
        DocKind docKind = (DocKind) getItem();
        // ALL_PROCESSES stores TRUE, and any other chosen option stores FALSE.
        docKind.setUseAllProcs(useAllProcsOption.getValue().equals(ALL_PROCESSES)
                ? Boolean.TRUE
                : Boolean.FALSE);

        super.commitAndClose();
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        setCaption(((DocKind)getItem()).getName());
        // Only an explicit FALSE selects ONLY_SELECTED; TRUE and null both select ALL_PROCESSES.
        useAllProcsOption.setValue(BooleanUtils.isFalse(((DocKind)getItem()).getUseAllProcs()) ? ONLY_SELECTED : ALL_PROCESSES);

        if (useAllProcsOption.getValue().equals(ONLY_SELECTED)) {
            listProcs.setVisible(true);
        } else {
            listProcs.setVisible(false);
        }
        // The candidate processes are reloaded after the item is bound.
        processesDs.refresh();
    }
}
