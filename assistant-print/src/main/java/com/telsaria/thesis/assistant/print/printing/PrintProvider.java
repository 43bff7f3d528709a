package com.telsaria.thesis.assistant.print.printing;

import java.io.File;

/**
 * Common contract for the printing strategies; failures surface as unchecked exceptions.
 */
public interface PrintProvider {

    /**
     * Prints the given file.
     *
     * @param fileInfo file to print
     */
    void print(File fileInfo);
}
