/*
 * Adds barcode-scanner support to every full Vaadin bootstrap page; fragment responses are left
 * unchanged. The injected script watches key events. A keydown whose keyCode equals the first
 * configured prefix starts recording and moves focus away from input fields. Printable keypresses
 * are collected, and Enter passes the collected string to the page function named by
 * BAR_CODE_FUNCTION_NAME. A hidden, zero-size div named barCodeBlur is appended to receive focus
 * during a scan, so the scanned characters are not typed into whatever field was focused.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.vaadin.server.BootstrapFragmentResponse;
import com.vaadin.server.BootstrapListener;
import com.vaadin.server.BootstrapPageResponse;

import org.jsoup.nodes.Element;

public class BarCodeBootstrapListener implements BootstrapListener {
    /**
     * The value is inserted verbatim into the script as a function call, so it must name a
     * function that exists in the page at scan time. The field is public and not final, so
     * reassigning it changes the script on later bootstraps.
     */
    public static String BAR_CODE_FUNCTION_NAME="com.telsaria.tezis.barcodeFind";

	@Override
	public void modifyBootstrapFragment(BootstrapFragmentResponse response) { }

    @SuppressWarnings("deprecation")
    @Override
	public void modifyBootstrapPage(BootstrapPageResponse response) {
        //read config to determine bar code prefix shortcut
        ThesisConfig thesisConfig = AppBeans.get(Configuration.class).getConfig(ThesisConfig.class);
        // The configured value is split on commas, but the script uses only prefix[0]. For
        // example, "113,114" yields a trigger keyCode of 113.
        String[] prefix = thesisConfig.getBarcodeShortcutPrefix().split(",");
        includeBarCodeScript(response, prefix);
	}

    protected void includeBarCodeScript(BootstrapPageResponse response, String[] prefix) {
        // Inside the script, characters with codes below 32 are dropped, and the IE branch reads
        // keyCode when event.which is null. Recording is abandoned and the buffer cleared once the
        // buffer exceeds 60 characters, so a stray prefix key does not capture typing
        // indefinitely.
        response.getDocument().body().prepend(
                "<script type=\"text/javascript\">var record = false;\n" +
                "var barCodeString = '';\n" +
                "document.onkeydown = function(e) {\n" +
                "    var kc = e.keyCode;\n" +
                "    if (kc == " + prefix[0] + ") {\n" +
                "            barCodeString = '';\n" +
                "            record = true;\n" +
                "            var barCodeBlur = document.getElementsByName('barCodeBlur')[0];\n" +
                "            if (barCodeBlur) {\n" +
                "                barCodeBlur.focus();\n" +
                "            } else {\n" +
                "                var focused = document.activeElement;\n" +
                "                if (focused)\n" +
                "                    focused.blur();\n" +
                "            }\n" +
                "    } else if (kc == 13 && record == true) {\n" +
                "        record = false;\n" +
                "        var result = barCodeString;\n" +
                "        barCodeString = '';\n" +
                "        " + BAR_CODE_FUNCTION_NAME + "(result);\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                "document.onkeypress = function(event) {\n" +
                "    if (record == true) {\n" +
                "        var keyChar = '';\n" +
                "        if (event.which == null) { // IE\n" +
                "            if (event.keyCode >= 32)\n" +
                "                keyChar = String.fromCharCode(event.keyCode) + '';\n" +
                "        } else if (event.which != 0 && event.charCode != 0) { // other\n" +
                "            if (event.which >= 32)\n" +
                "                keyChar = String.fromCharCode(event.which) + '';\n" +
                "        }\n" +
                "        \n" +
                "        if (keyChar)\n" +
                "            barCodeString = barCodeString + keyChar;\n" +
                "        if (barCodeString.length > 60) {\n" +
                "            record = false;\n" +
                "            barCodeString = '';\n" +
                "        }\n" +
                "    }\n" +
                "}</script>");

        // tabindex -1 lets the script focus the div programmatically while keeping it out of the
        // Tab order. The zero-size style keeps it invisible.
        Element barCodeBlurElement = response.getDocument().createElement("div")
                .attr("name", "barCodeBlur").attr("tabindex", "-1");
        barCodeBlurElement.attr("style", "width: 0; height: 0; padding: 0; margin: 0;");
        response.getDocument().body().appendChild(barCodeBlurElement);
    }
}
