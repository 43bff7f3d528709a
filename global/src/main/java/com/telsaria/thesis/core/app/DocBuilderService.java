package com.telsaria.thesis.core.app;

import java.io.File;
import java.util.List;

/**
 * Builds a single document out of a list of scanned source files.
 */
public interface DocBuilderService {

    /**
     * Bean name; it carries the "docflow_" prefix.
     */
    String NAME = "docflow_DocBuilderService";

    /**
     * Создает PDF-документ на основании
     * перечня скан-образов исходных файлов
     *
     * @param sources перечень файлов, из которых создается документ
     * @param target  целевой файл
     */
    void buildPDFDocument(List<File> sources, File target);

    /**
     * Создает распознанный документ на основании
     * перечня скан-образов исходных файлов
     *
     * @param sources перечень файлов, из которых создается документ
     * @param target  целевой файл
     */
    void buildRecognizedDocument(List<File> sources, File target);

}
