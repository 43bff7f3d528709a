/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A button of a message or option dialog; subclasses override {@link #actionPerform} to react. */
public class DialogAction extends com.telsaria.cuba.gui.components.actions.BaseAction {

    protected final Type type;

    public DialogAction(Type type) {
        this(type, Status.NORMAL);
    }

    public DialogAction(Type type, boolean primary) {
        this(type, primary ? Status.PRIMARY : Status.NORMAL);
    }

    public DialogAction(Type type, Status status) {
        super(type.getId());
        this.type = type;
        this.icon = type.getIconName();
        this.primary = status == Status.PRIMARY;
    }

    public Type getType() {
        return type;
    }

    @Override
    protected String getDefaultCaption() {
        com.telsaria.cuba.core.global.Messages messages =
                com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Messages.NAME);
        return messages.getMainMessage(type.getMsgKey());
    }

    public enum Type {
        OK("actions.Ok", "icons/ok.png"),
        CANCEL("actions.Cancel", "icons/cancel.png"),
        YES("actions.Yes", "icons/ok.png"),
        NO("actions.No", "icons/cancel.png"),
        CLOSE("actions.Close", "");

        private final String msgKey;
        private final String icon;

        Type(String msgKey, String icon) {
            this.msgKey = msgKey;
            this.icon = icon;
        }

        public String getId() {
            return name().toLowerCase();
        }

        public String getMsgKey() {
            return msgKey;
        }

        public String getIconName() {
            return icon;
        }
    }
}
