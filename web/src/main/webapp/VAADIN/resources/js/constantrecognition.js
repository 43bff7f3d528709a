/*
 * The client side of ConstantRecognitionJavaScriptComponent (an extension of the UI): commands handed back by the
 * server ("reSendResult": the variants, then the delay in ms) return to it after the delay as a result ("handleResult");
 * "toggleRec"/"startRec"/"stopRec" run the browser's speech recognition (where it has one) in the session's language
 * ("getLocale", answered by "setLocale"), each phrase heard sent with its alternatives.
 */
window.com_telsaria_thesis_web_voice_impl_ConstantRecognitionJavaScriptComponent = function () {
    var self = this;
    var lang = null;
    var recognition = null;
    var recording = false;

    this.setLocale = function (locale) {
        lang = locale ? String(locale).replace("_", "-") : null;
    };

    this.reSendResult = function () {
        var args = Array.prototype.slice.call(arguments);
        var delay = args.pop();
        setTimeout(function () {
            self.handleResult(args, null, true);
        }, delay || 0);
    };

    function createRecognition() {
        var Recognition = window.SpeechRecognition || window.webkitSpeechRecognition;
        if (!Recognition) {
            return null;
        }
        var r = new Recognition();
        r.continuous = true;
        r.interimResults = false;
        r.maxAlternatives = 5;
        r.onresult = function (event) {
            for (var i = event.resultIndex; i < event.results.length; i++) {
                if (event.results[i].isFinal) {
                    var variants = [];
                    for (var j = 0; j < event.results[i].length; j++) {
                        variants.push(event.results[i][j].transcript);
                    }
                    self.handleResult(variants, null, false);
                }
            }
        };
        r.onend = function () {
            // recognition stops by itself after a pause: it goes on until stopped
            if (recording) {
                r.start();
            }
        };
        return r;
    }

    this.startRec = function () {
        if (recording) {
            return;
        }
        recognition = recognition || createRecognition();
        if (!recognition) {
            return;
        }
        if (lang) {
            recognition.lang = lang;
        }
        recording = true;
        recognition.start();
    };

    this.stopRec = function () {
        recording = false;
        if (recognition) {
            recognition.stop();
        }
    };

    this.toggleRec = function () {
        if (recording) {
            self.stopRec();
        } else {
            self.startRec();
        }
    };

    this.getLocale();
};
