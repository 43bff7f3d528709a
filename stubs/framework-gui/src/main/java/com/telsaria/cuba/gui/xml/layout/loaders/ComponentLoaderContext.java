/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the loaders of one screen share: its frame, datasources, parameters and the tasks run after loading. */
public class ComponentLoaderContext implements ComponentLoader.ComponentContext {

    protected final Map<String, Object> params;
    protected ComponentLoader.ComponentContext parent;
    protected String fullFrameId;
    protected String currentFrameId;
    protected Frame frame;
    protected DsContext dsContext;
    protected final List<ComponentLoader.PostInitTask> postInitTasks = new ArrayList<>();
    /**
     * Nothing here adds or runs inject or init tasks, so these lists stay empty; the framework
     * context has add and execute methods for both.
     */
    protected final List<ComponentLoader.InjectTask> injectTasks = new ArrayList<>();
    protected final List<ComponentLoader.InitTask> initTasks = new ArrayList<>();

    public ComponentLoaderContext(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public ComponentLoader.ComponentContext getParent() {
        return parent;
    }

    @Override
    public void setParent(ComponentLoader.Context parent) {
        this.parent = (ComponentLoader.ComponentContext) parent;
    }

    @Override
    public String getFullFrameId() {
        // Nothing here sets fullFrameId, so this always gives null.
        return fullFrameId;
    }

    @Override
    public Frame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    @Override
    public DsContext getDsContext() {
        return dsContext;
    }

    @Override
    public void setDsContext(DsContext dsContext) {
        this.dsContext = dsContext;
    }

    @Override
    public void addPostInitTask(ComponentLoader.PostInitTask task) {
        postInitTasks.add(task);
    }

    @Override
    public void executePostInitTasks() {
        for (ComponentLoader.PostInitTask task : new ArrayList<>(postInitTasks)) {
            task.execute(this, frame);
        }
        postInitTasks.clear();
    }
}
