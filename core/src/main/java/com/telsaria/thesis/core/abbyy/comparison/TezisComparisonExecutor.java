package com.telsaria.thesis.core.abbyy.comparison;

import com.telsaria.cuba.core.entity.FileDescriptor;

public interface TezisComparisonExecutor {

    String NAME = "ts_TezisComparisonExecutor";

    /**
     * Cравнивает два файла и возвращает результат сравнения.
     *
     * @param originalFile Первый файл для сравнения (оригинал)
     * @param versionFile  Второй файл для сравнения (версия)
     * @return Результат сравнения двух файлов.
     */
    String compareFiles(FileDescriptor originalFile, FileDescriptor versionFile);
}
