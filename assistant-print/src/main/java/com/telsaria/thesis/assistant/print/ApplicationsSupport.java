/*
 * Builds a lookup from file extension to the PrintProvider that should print files of that type.
 * getPrintProviders fills the instance map extToClassMap in a fixed order: HTML always, images
 * when ImagePrinter.check() passes, and then the office and PDF types. When the static useRegistry
 * flag is set, those office and PDF types are added only after probing the Windows registry;
 * otherwise they are added unconditionally. Each probe reads one value from each candidate key
 * under HKEY_LOCAL_MACHINE and accepts the first one whose path exists on disk. All the put
 * helpers write into the same map, so a later helper overwrites extensions that an earlier one
 * set.
 */
package com.telsaria.thesis.assistant.print;

import com.telsaria.thesis.assistant.print.printing.DefaultPrinter;
import com.telsaria.thesis.assistant.print.printing.HtmlPrinter;
import com.telsaria.thesis.assistant.print.printing.ImagePrinter;
import com.telsaria.thesis.assistant.print.printing.OpenOfficePrinter;
import com.telsaria.thesis.assistant.print.printing.PrintProvider;
import com.telsaria.thesis.reminder.ws.utils.WinRegistry;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class ApplicationsSupport {

    /**
     * Filled only by getPrintProviders and its helpers and never cleared, so a second call on the
     * same object rewrites the same keys and keeps any other earlier entries. It is created as a
     * HashMap, which is why the cast in getPrintProviders succeeds.
     */
    private Map<String, PrintProvider> extToClassMap = new HashMap<>();

    /* Искать установленные приложения в реестре Windows (ключи сначала 64битные, потом все) */
    public static boolean useRegistry = false;

    /**
     * Candidate keys for isMsOfficeInstalled, tried in array order; a key counts only if its value
     * named Path points at something that exists on disk.
     */
    private static String[] MsOfficePossibleKeys = new String[]{
            "SOFTWARE\\Wow6432Node\\Microsoft\\Office\\16.0\\Word\\InstallRoot",
            "SOFTWARE\\Wow6432Node\\Microsoft\\Office\\15.0\\Word\\InstallRoot",
            "SOFTWARE\\Wow6432Node\\Microsoft\\Office\\14.0\\Word\\InstallRoot",
            "SOFTWARE\\Wow6432Node\\Microsoft\\Office\\13.0\\Word\\InstallRoot",
            "SOFTWARE\\Wow6432Node\\Microsoft\\Office\\12.0\\Word\\InstallRoot",
            "SOFTWARE\\Wow6432Node\\Microsoft\\Office\\11.0\\Word\\InstallRoot",
            "SOFTWARE\\Wow6432Node\\Microsoft\\Office\\10.0\\Word\\InstallRoot",
            "SOFTWARE\\Microsoft\\Office\\16.0\\Word\\InstallRoot",
            "SOFTWARE\\Microsoft\\Office\\15.0\\Word\\InstallRoot",
            "SOFTWARE\\Microsoft\\Office\\14.0\\Word\\InstallRoot",
            "SOFTWARE\\Microsoft\\Office\\13.0\\Word\\InstallRoot",
            "SOFTWARE\\Microsoft\\Office\\12.0\\Word\\InstallRoot",
            "SOFTWARE\\Microsoft\\Office\\11.0\\Word\\InstallRoot",
            "SOFTWARE\\Microsoft\\Office\\10.0\\Word\\InstallRoot"
    };

    /**
     * Candidate keys for isOpenOfficeInstalled; here the value read is INSTALLLOCATION rather than
     * Path.
     */
    private static String[] OpenOfficePossibleKeys = new String[]{
            "SOFTWARE\\OpenOffice.org\\Layers\\OpenOffice.org\\3",
            "SOFTWARE\\OpenOffice.org\\Layers_\\OpenOffice.org\\3",
            "SOFTWARE\\Wow6432Node\\OpenOffice.org\\Layers\\OpenOffice.org\\3",
            "SOFTWARE\\Wow6432Node\\OpenOffice.org\\Layers_\\OpenOffice.org\\3",
            "SOFTWARE\\OpenOffice.org\\Layers\\OpenOffice\\4",
            "SOFTWARE\\OpenOffice.org\\Layers_\\OpenOffice\\4",
            "SOFTWARE\\Wow6432Node\\OpenOffice.org\\Layers\\OpenOffice\\4",
            "SOFTWARE\\Wow6432Node\\OpenOffice.org\\Layers_\\OpenOffice\\4",
    };

    /**
     * Candidate keys for isAdobeReaderInstalled, read the same way as MsOfficePossibleKeys,
     * through the Path value.
     */
    private static String[] PdfReaderPossibleKeys = new String[]{
            "SOFTWARE\\Wow6432Node\\Adobe\\Acrobat Reader\\11.0\\Installer",
            "SOFTWARE\\Wow6432Node\\Adobe\\Acrobat Reader\\10.0\\Installer",
            "SOFTWARE\\Wow6432Node\\Adobe\\Acrobat Reader\\9.0\\Installer",
            "SOFTWARE\\Wow6432Node\\Adobe\\Acrobat Reader\\8.0\\Installer",
            "SOFTWARE\\Adobe\\Acrobat Reader\\11.0\\Installer",
            "SOFTWARE\\Adobe\\Acrobat Reader\\10.0\\Installer",
            "SOFTWARE\\Adobe\\Acrobat Reader\\9.0\\Installer",
            "SOFTWARE\\Adobe\\Acrobat Reader\\8.0\\Installer",
    };

    /**
     * Returns the shared extToClassMap itself, not a copy, so changes the caller makes show up in
     * this object. The declared exceptions come from the registry reads and pass straight through,
     * since nothing here catches them.
     */
    public HashMap<String, PrintProvider> getPrintProviders() throws InvocationTargetException, IllegalAccessException {
        boolean isMSOfficeFound = false;
        boolean isOpenOfficeFound = false;
        PrintProvider imagePrinter = new ImagePrinter();
        PrintProvider openOfficePrinter = new OpenOfficePrinter();
        DefaultPrinter defaultPrinter = new DefaultPrinter();
        // HtmlPrinter is handed the same DefaultPrinter instance that later serves pdf.
        HtmlPrinter htmlPrinter = new HtmlPrinter(defaultPrinter);

        extToClassMap.put("htm", htmlPrinter);
        extToClassMap.put("html", htmlPrinter);

        // Image types are registered only when ImagePrinter.check() reports success; otherwise
        // png, jpg, jpeg, bmp and gif have no entry at all.
        if (ImagePrinter.check()) {
            extToClassMap.put("png", imagePrinter);
            extToClassMap.put("jpg", imagePrinter);
            extToClassMap.put("jpeg", imagePrinter);
            extToClassMap.put("bmp", imagePrinter);
            extToClassMap.put("gif", imagePrinter);
        }

        /* Если true заполняем map согласно данным с реестра Windows */
        if (useRegistry) {
            if (isOpenOfficeInstalled()) {
                isOpenOfficeFound = true;
                putOpenOfficeExtensions(openOfficePrinter);
            }
            if (isMsOfficeInstalled()) {
                isMSOfficeFound = true;
                putMSOfficeExtensions();
            }
            // doc, docx, xls, xlsx, ppt and pptx go to openOfficePrinter only when
            // isOpenOfficeInstalled succeeded and isMsOfficeInstalled did not; if both probes
            // fail, those six extensions stay unmapped. Example: with only an
            // OpenOfficePossibleKeys match, odt, ods, odp and the six all map to
            // openOfficePrinter.
            if (!isMSOfficeFound && isOpenOfficeFound) {
                putAlienOpenOfficeExtensions(openOfficePrinter);
            }
            // pdf is mapped only when a PdfReaderPossibleKeys path exists; otherwise PDF files get
            // no provider.
            if (isAdobeReaderInstalled()) {
                extToClassMap.put("pdf", defaultPrinter);
            }
        } else {
            // Without registry probing every group is registered, so order decides the winner.
            // putAlienOpenOfficeExtensions runs after putMSOfficeExtensions and replaces its six
            // DefaultPrinter entries, which leaves doc through pptx with openOfficePrinter.
            putOpenOfficeExtensions(openOfficePrinter);
            putMSOfficeExtensions();
            putAlienOpenOfficeExtensions(openOfficePrinter);
            extToClassMap.put("pdf", defaultPrinter);
        }
        return (HashMap<String, PrintProvider>) extToClassMap;
    }

    /**
     * Walks OpenOfficePossibleKeys in order and returns true at the first key whose
     * INSTALLLOCATION names an existing file or directory. A missing value or a path that no
     * longer exists just moves on to the next key, and false means none matched.
     */
    private boolean isOpenOfficeInstalled() throws InvocationTargetException, IllegalAccessException {
        for (String regPath : OpenOfficePossibleKeys) {
            // 0x80000002 - HKEY_LOCAL_MACHINE
            String value = WinRegistry.readString(0x80000002, regPath, "INSTALLLOCATION");
            if (value!=null) { //ключик есть на ПК где установлен
                File appDir = new File(value);
                if (appDir.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same first-match probe as isOpenOfficeInstalled, over MsOfficePossibleKeys and the Path
     * value.
     */
    private boolean isMsOfficeInstalled() throws InvocationTargetException, IllegalAccessException {
        for (String regPath : MsOfficePossibleKeys) {
            String value = WinRegistry.readString(0x80000002, regPath, "Path");
            if (value !=null) { //ключик есть на ПК где установлен
                File appDir = new File(value);
                if (appDir.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same first-match probe, over PdfReaderPossibleKeys and the Path value.
     */
    private boolean isAdobeReaderInstalled() throws InvocationTargetException, IllegalAccessException {
        for (String regPath : PdfReaderPossibleKeys) {
            String value = WinRegistry.readString(0x80000002, regPath, "Path");
            if (value!=null) { //ключик есть на ПК где установлен
                File appDir = new File(value);
                if (appDir.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each extension gets its own new DefaultPrinter rather than the one built in
     * getPrintProviders.
     */
    private void putMSOfficeExtensions() {
        extToClassMap.put("doc", new DefaultPrinter());
        extToClassMap.put("docx", new DefaultPrinter());
        extToClassMap.put("xls", new DefaultPrinter());
        extToClassMap.put("xlsx", new DefaultPrinter());
        extToClassMap.put("ppt", new DefaultPrinter());
        extToClassMap.put("pptx", new DefaultPrinter());
    }

    /**
     * Protected, so a subclass can change which extensions the given provider takes.
     */
    protected void putOpenOfficeExtensions(PrintProvider openOfficePrinter) {
        extToClassMap.put("odt", openOfficePrinter);
        extToClassMap.put("ods", openOfficePrinter);
        extToClassMap.put("odp", openOfficePrinter);
    }

    /**
     * Overwrites any entries putMSOfficeExtensions made for the same six keys, so the calling
     * order matters.
     */
    protected void putAlienOpenOfficeExtensions(PrintProvider openOfficePrinter) {
        extToClassMap.put("doc", openOfficePrinter);
        extToClassMap.put("docx", openOfficePrinter);
        extToClassMap.put("xls", openOfficePrinter);
        extToClassMap.put("xlsx", openOfficePrinter);
        extToClassMap.put("ppt", openOfficePrinter);
        extToClassMap.put("pptx", openOfficePrinter);
    }
}
