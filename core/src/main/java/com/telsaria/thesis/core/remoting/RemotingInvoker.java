/*
 * Declares the operations that store cards, drive their processes and upload their files on a
 * remote server at a given URL. Each of the five operations comes in a string form, which takes
 * raw ids, a user login, a session id and a callback server id and returns a string. Each also
 * comes in a card form, which takes a Card, may throw RemotingException and returns a Card, a
 * string or nothing, depending on the operation.
 */
package com.telsaria.thesis.core.remoting;

import com.telsaria.thesis.core.remoting.exception.RemotingException;
import com.telsaria.workflow.core.entity.Card;

public interface RemotingInvoker {

    /**
     * Constant bean name, in the same ts_ prefixed form that the file sender component uses.
     */
    String NAME = "ts_RemotingInvoker";

    String getServerId();

    String storeCard(String url, String cardId, String cardState,
                     String cardOwner, String cardType, String sessionId, String userLogin, String callbackServerId);
    String signalProcess(String url, String cardId, String action, String flag, String userLogin, String sessionId, String callbackServerId);
    String startProcess(String url, String cardId, String book, String parts, String userLogin, String sessionId, String callbackServerId);
    String cancelProcess(String url, String cardId, String book, String defType, String userLogin, String sessionId, String callbackServerId);
    String uploadFiles(String url, String cardId, String json, String userLogin, String sessionId, String callbackServerId);

    Card storeCard(Card card, String url, String userLogin, String cardType, String sessionId) throws RemotingException;
    Card cancelProcess(Card card, String url, String userLogin, String defType, String sessionId) throws RemotingException;
    void uploadFiles(Card card, String url, String userLogin, String sessionId) throws RemotingException;
    void startProcess(Card card, String url, String userLogin, String book, String sessionId) throws RemotingException;
    String signalProcess(Card card, String url, String userLogin, String flag, String sessionId) throws RemotingException;

    /**
     * These two calls return nothing, and clearing takes the same ids as storing except the card
     * state itself.
     */
    void storeCardStateOnRemoteServer(String url, String cardId, String cardState,
                                      String cardOwner, String sessionId, String callbackServerId, String userLogin);

    void clearCardStateOnRemoteServer(String url, String cardId, String cardOwner, String sessionId, String callbackServerId, String userLogin);
}
