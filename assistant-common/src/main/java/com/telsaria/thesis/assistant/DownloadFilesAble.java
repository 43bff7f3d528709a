package com.telsaria.thesis.assistant;

/**
 * Обработчик ошибок загрузки файлов
 */
public interface DownloadFilesAble {

  /**
   * @param e -ошибка загрузки
   */
  void handleException(RuntimeException e);
}
