/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.WindowManager;

import java.util.Collection;
import java.util.Map;

/** A field holding an entity, picked through its actions (lookup, open, clear). */
public interface PickerField<V extends Entity> extends Field<V>, ActionsHolder, Component.Focusable {

    String NAME = "pickerField";

    LookupAction addLookupAction();

    ClearAction addClearAction();

    OpenAction addOpenAction();

    MetaClass getMetaClass();

    void setMetaClass(MetaClass metaClass);

    void setCaptionMode(CaptionMode captionMode);

    String getCaptionProperty();

    void setCaptionProperty(String captionProperty);

    interface FieldListener {
        void actionPerformed(String text, Object prevValue);
    }

    enum ActionType {
        LOOKUP("lookup"), CLEAR("clear"), OPEN("open");

        private final String id;

        ActionType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public Action createAction(PickerField pickerField) {
            switch (this) {
                case LOOKUP:
                    return new LookupAction(pickerField);
                case CLEAR:
                    return new ClearAction(pickerField);
                default:
                    return new OpenAction(pickerField);
            }
        }
    }

    /** A picker action: belongs to one picker field. */
    abstract class StandardAction extends AbstractAction {
        protected PickerField pickerField;
        protected boolean editable = true;

        public StandardAction(String id, PickerField pickerField) {
            super(id);
            this.pickerField = pickerField;
        }

        public boolean isEditable() {
            return editable;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
            setVisible(editable);
        }

        @Override
        protected String getDefaultCaption() {
            return "";
        }
    }

    /** Opens the lookup screen of the field's entity and puts the picked instance into the field. */
    class LookupAction extends StandardAction {
        public static final String NAME = ActionType.LOOKUP.getId();

        protected String lookupScreen;
        protected WindowManager.OpenType lookupScreenOpenType = WindowManager.OpenType.THIS_TAB;
        protected Map<String, Object> lookupScreenParams;

        public LookupAction(PickerField pickerField) {
            super(NAME, pickerField);
            setShortcut("CTRL-ALT-L");
        }

        public String getLookupScreen() {
            return lookupScreen;
        }

        public void setLookupScreen(String lookupScreen) {
            this.lookupScreen = lookupScreen;
        }

        public WindowManager.OpenType getLookupScreenOpenType() {
            return lookupScreenOpenType;
        }

        public void setLookupScreenOpenType(WindowManager.OpenType lookupScreenOpenType) {
            this.lookupScreenOpenType = lookupScreenOpenType;
        }

        public Map<String, Object> getLookupScreenParams() {
            return lookupScreenParams;
        }

        public void setLookupScreenParams(Map<String, Object> lookupScreenParams) {
            this.lookupScreenParams = lookupScreenParams;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void actionPerform(Component component) {
            if (!pickerField.isEditable()) {
                return;
            }
            Frame frame = pickerField.getFrame();
            String screen = lookupScreen;
            if (screen == null) {
                com.telsaria.cuba.gui.config.WindowConfig windowConfig =
                        com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.gui.config.WindowConfig.NAME);
                screen = windowConfig.getLookupScreenId(pickerField.getMetaClass());
            }
            frame.openLookup(screen, items -> {
                if (!items.isEmpty()) {
                    Object item = items.iterator().next();
                    afterSelect(items);
                    pickerField.setValue(transformValueFromLookupWindow((Entity) item));
                }
            }, lookupScreenOpenType, lookupScreenParams == null ? java.util.Collections.emptyMap() : lookupScreenParams);
        }

        public void afterSelect(Collection items) {
        }

        public Entity transformValueFromLookupWindow(Entity valueFromLookupWindow) {
            return valueFromLookupWindow;
        }
    }

    /** Empties the field. */
    class ClearAction extends StandardAction {
        public static final String NAME = ActionType.CLEAR.getId();

        public ClearAction(PickerField pickerField) {
            super(NAME, pickerField);
            setShortcut("CTRL-ALT-C");
        }

        @Override
        public void actionPerform(Component component) {
            if (pickerField.isEditable()) {
                pickerField.setValue(null);
            }
        }
    }

    /** Opens the editor of the field's entity. */
    class OpenAction extends StandardAction {
        public static final String NAME = ActionType.OPEN.getId();

        protected String editScreen;
        protected WindowManager.OpenType editScreenOpenType = WindowManager.OpenType.THIS_TAB;
        protected Map<String, Object> editScreenParams;

        public OpenAction(PickerField pickerField) {
            super(NAME, pickerField);
            setShortcut("CTRL-ALT-O");
        }

        public WindowManager.OpenType getEditScreenOpenType() {
            return editScreenOpenType;
        }

        public void setEditScreenOpenType(WindowManager.OpenType editScreenOpenType) {
            this.editScreenOpenType = editScreenOpenType;
        }

        public Map<String, Object> getEditScreenParams() {
            return editScreenParams;
        }

        @Override
        public void actionPerform(Component component) {
            Entity entity = (Entity) pickerField.getValue();
            if (entity == null) {
                return;
            }
            Frame frame = pickerField.getFrame();
            Window.Editor editor = editScreen == null
                    ? frame.openEditor(entity, editScreenOpenType, editScreenParams == null ? java.util.Collections.emptyMap() : editScreenParams)
                    : frame.openEditor(editScreen, entity, editScreenOpenType, editScreenParams == null ? java.util.Collections.emptyMap() : editScreenParams);
            editor.addCloseListener(actionId -> {
                if (Window.COMMIT_ACTION_ID.equals(actionId)) {
                    afterWindowClosed(editor);
                    afterCommitOpenedEntity(editor.getItem());
                }
            });
        }

        /** Shows the committed entity in the field. */
        protected void afterCommitOpenedEntity(Entity item) {
            pickerField.setValue(item);
        }

        public void afterWindowClosed(Window window) {
        }
    }
}
