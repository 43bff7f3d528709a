/*
 * Remote contract that returns a reply string for each message it receives.
 */
package com.telsaria.thesis.core.remoting;

public interface EchoService {
    String NAME = "thesis_EchoService";

    String echo(String msg);
}
