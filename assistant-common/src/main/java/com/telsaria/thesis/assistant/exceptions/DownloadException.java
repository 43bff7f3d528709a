/*
 * Unchecked download failure, so it can be passed to DownloadFilesAble.handleException.
 */
package com.telsaria.thesis.assistant.exceptions;

public class DownloadException extends AppletRuntimeException {
  public DownloadException() {
    super();
  }

  public DownloadException(Throwable cause) {
    super(cause);
  }
}
