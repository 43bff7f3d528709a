/*
 * Holds the view names used when storing cards remotely and starting remote processes.
 */
package com.telsaria.thesis.core.remoting;

public class RemotingConstants {
    public static class Views {
        public static final String CARD_REMOTE_STORE = "card-remote-store" ;
        public static final String REMOTE_PROCESS_START = "card-remote-process-start";
    }
}
