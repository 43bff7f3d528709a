/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.DsContext;

import java.util.Map;

import org.dom4j.Element;

/** Builds one component from its XML element: createComponent, then loadComponent. */
public interface ComponentLoader<T extends Component> {

    /** What the loaders of one screen share. */
    interface Context {
        Map<String, Object> getParams();

        Context getParent();

        void setParent(Context parent);

        String getFullFrameId();
    }

    /** The context of a screen's components: its frame, datasources and the tasks run after loading. */
    interface ComponentContext extends Context {
        @Override
        ComponentContext getParent();

        Frame getFrame();

        void setFrame(Frame frame);

        DsContext getDsContext();

        void setDsContext(DsContext dsContext);

        void addPostInitTask(PostInitTask task);

        void executePostInitTasks();
    }

    /** Runs after the whole screen is loaded. */
    interface PostInitTask {
        void execute(ComponentContext context, Frame window);
    }

    interface InjectTask {
        void execute(ComponentContext context, Frame window);
    }

    interface InitTask {
        void execute(ComponentContext context, Frame window);
    }

    Context getContext();

    void setContext(Context context);

    ComponentsFactory getFactory();

    void setFactory(ComponentsFactory factory);

    void setLayoutLoaderConfig(LayoutLoaderConfig config);

    Element getElement();

    void setElement(Element element);

    String getMessagesPack();

    void setMessagesPack(String name);

    void createComponent();

    T getResultComponent();

    void loadComponent();
}
