/*
 * The client side of ThesisSuggestionTextArea: an "@" typed there (e.g. Shift+2) stays in the text. Its key is kept
 * from the window's shortcut handler, which would take it as the bound suggestion key and type nothing.
 */
window.addEventListener("keydown", function (event) {
    if (event.key === "@" && event.target.classList && event.target.classList.contains("thesis-suggestion-textarea")) {
        event.stopPropagation();
    }
}, true);
