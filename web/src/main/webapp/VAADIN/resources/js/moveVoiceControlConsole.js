/*
 * The client side of MoveVoiceControlConsoleExtension: the extended component (the voice control's console) floats
 * over the window and its dialogs, placed by the inline bottom/right the server applies; dragging it by a spot that is
 * no field or button moves it, and the distances from the window's bottom and right edges are sent to the server
 * ("moved").
 */
window.com_telsaria_thesis_web_app_mainwindow_MoveVoiceControlConsoleExtension = function () {
    var self = this;
    var element = this.getElement(this.getParentId());
    if (!element) {
        return;
    }

    if (!document.getElementById("voice-control-console-style")) {
        var style = document.createElement("style");
        style.id = "voice-control-console-style";
        style.textContent =
            ".voice-control-console{position:fixed;z-index:20000;box-sizing:border-box;padding:8px;background:#fff;" +
            "border:1px solid #c5c5c5;border-radius:4px;box-shadow:0 2px 8px rgba(0,0,0,.25);cursor:move}" +
            ".voice-control-console input,.voice-control-console textarea,.voice-control-console .v-button{cursor:auto}" +
            ".voice-control-console>*{margin-bottom:6px}" +
            ".voice-control-log{overflow-y:auto;cursor:auto}" +
            ".voice-control-log-record-box{padding:4px 0}" +
            ".voice-control-log-record-box.underlined{border-bottom:1px solid #e0e0e0}" +
            ".voice-control-log .thesis-gray{color:#888}.voice-control-log .font-12px{font-size:12px}" +
            ".voice-control-log .thesis-error{color:#d00}";
        document.head.appendChild(style);
    }

    element.addEventListener("mousedown", function (event) {
        if (event.button !== 0 || event.target.closest("input, textarea, .v-button, .voice-control-log")) {
            return;
        }
        event.preventDefault();
        var startX = event.clientX;
        var startY = event.clientY;
        var rect = element.getBoundingClientRect();
        var startRight = window.innerWidth - rect.right;
        var startBottom = window.innerHeight - rect.bottom;
        var right = startRight;
        var bottom = startBottom;

        function move(e) {
            right = startRight - (e.clientX - startX);
            bottom = startBottom - (e.clientY - startY);
            element.style.right = right + "px";
            element.style.bottom = bottom + "px";
        }

        function up() {
            document.removeEventListener("mousemove", move);
            document.removeEventListener("mouseup", up);
            if (right !== startRight || bottom !== startBottom) {
                self.moved(bottom, right);
            }
        }

        document.addEventListener("mousemove", move);
        document.addEventListener("mouseup", up);
    });
};
