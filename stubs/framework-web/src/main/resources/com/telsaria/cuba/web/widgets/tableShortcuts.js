/*
 * Stand-in for the framework's table shortcuts (not the maker's code): a key pressed while the focus is in the table,
 * outside an editable cell's field, with the modifiers of one of the table's shortcut listeners (TableShortcuts) is
 * sent to the server and its browser default (Ctrl+A selecting the page's text) prevented.
 */
window.com_telsaria_cuba_web_widgets_TableShortcuts = function () {
    var connector = this;
    this.getElement(this.getParentId()).addEventListener("keydown", function (event) {
        var key = event.keyCode + (event.shiftKey ? ",16" : "") + (event.ctrlKey ? ",17" : "")
            + (event.altKey ? ",18" : "") + (event.metaKey ? ",91" : "");
        if (connector.getState().keys.indexOf(key) >= 0 && !/^(INPUT|TEXTAREA|SELECT)$/.test(event.target.tagName)) {
            event.preventDefault();
            connector.shortcut(key);
        }
    });
};
