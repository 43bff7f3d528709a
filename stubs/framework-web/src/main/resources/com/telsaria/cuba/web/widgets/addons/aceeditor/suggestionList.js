/*
 * Stand-in for the framework's suggestion popup of the code editor (not the maker's code): SuggestionExtension sends
 * the suggestions of the text area being typed in, shown here as a list under it (above it at the window's bottom) in
 * their order; a click or Enter (Up and Down choose) picks one, which the server applies (aceSuggestionApply), Esc or
 * leaving the area closes it.
 */
var aceSuggestionList = (function () {
    var list = document.createElement("div"), area = null, connectorId, texts = [], selected = 0;
    list.style.cssText = "position:absolute;z-index:30000;background:#fff;border:1px solid #c5c5c5;cursor:pointer;"
        + "box-shadow:0 4px 10px rgba(0,0,0,.25);max-width:600px";
    list.className = "ace-suggestion-list";
    function close() {
        list.remove();
        area = null;
    }
    function select(index) {
        selected = index;
        for (var i = 0; i < list.children.length; i++) {
            list.children[i].style.background = i === index ? "#197de1" : "";
            list.children[i].style.color = i === index ? "#fff" : "";
        }
    }
    function pick(index) {
        var id = connectorId, text = texts[index];
        area.dispatchEvent(new Event("change")); // the text typed since the list came goes first
        close();
        window.aceSuggestionApply(id, text);
    }
    list.addEventListener("mousedown", function (event) {
        event.preventDefault(); // the area keeps the focus
        var item = event.target.closest("div[data-index]");
        if (item) {
            pick(Number(item.dataset.index));
        }
    });
    window.addEventListener("keydown", function (event) {
        if (!area || event.target !== area) {
            return;
        }
        if (event.key === "ArrowDown" || event.key === "ArrowUp") {
            select((selected + (event.key === "ArrowDown" ? 1 : texts.length - 1)) % texts.length);
        } else if (event.key === "Enter") {
            pick(selected);
        } else if (event.key === "Escape") {
            close();
        } else {
            return;
        }
        event.preventDefault();
        event.stopPropagation();
    }, true);
    window.addEventListener("focusout", function (event) {
        if (event.target === area) {
            close();
        }
    }, true);
    return function (id, suggestions) {
        var focused = document.activeElement;
        if (!suggestions.length || !focused || focused.tagName !== "TEXTAREA") {
            close();
            return;
        }
        area = focused;
        connectorId = id;
        texts = suggestions;
        list.textContent = "";
        suggestions.forEach(function (text, index) {
            var item = document.createElement("div");
            item.dataset.index = index;
            item.textContent = text;
            item.style.padding = "4px 10px";
            list.appendChild(item);
        });
        list.style.font = getComputedStyle(area).font;
        document.body.appendChild(list);
        var box = area.getBoundingClientRect(), below = box.bottom + list.offsetHeight <= window.innerHeight;
        list.style.left = (box.left + window.scrollX) + "px";
        list.style.top = ((below ? box.bottom : box.top - list.offsetHeight) + window.scrollY) + "px";
        select(0);
    };
})();
