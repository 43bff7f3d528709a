/*
 * A thread that drains one input stream, typically a process's output, line by line into an
 * in-memory buffer. toString returns the text collected so far, so the full output is only
 * available after the thread has finished (for example after join).
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminder.ws.common.OSValidator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ProcessResultReader extends Thread {

  private static Logger log = LogManager.getLogger(ProcessResultReader.class);

  final InputStream is;
  final String type;
  final StringBuilder sb;

  public ProcessResultReader(InputStream is, String type) {
    this.is = is;
    this.type = type;
    this.sb = new StringBuilder();
  }

  @Override
  public void run() {
    try {
      // Windows console output is decoded as IBM866; output on other systems is decoded as UTF-8.
      String charset = OSValidator.isWindows() ? "IBM866" : "UTF-8";
      InputStreamReader isr = new InputStreamReader(is, charset);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while ((line = br.readLine()) != null) sb.append(line).append("\n");
    } catch (IOException ioe) {
      log.error(ioe.getMessage());
      // On a read failure the error is logged and rethrown unchecked, which ends the thread and
      // keeps whatever text was read before the failure.
      throw new RuntimeException(ioe);
    }
  }

  @Override
  public String toString() {
    // Each line read ends with "\n", including the last one.
    return this.sb.toString();
  }
}
