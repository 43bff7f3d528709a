/*
 * Declares the operations for working with cards on another, named server. These cover storing
 * cards and server state, checking card state, querying scheduled tasks and empty attachments, and
 * starting, signalling or cancelling processes. Most calls take a server name, and many also take
 * user credentials or a log id.
 */
package com.telsaria.thesis.core.remoting;

import com.telsaria.thesis.core.remoting.exception.RemotingException;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface CardRemoteService {
    /**
     * A single constant that implementations and callers share as this service's identifier.
     */
    String NAME = "ts_CardRemoteService";

    void ping(String logId);
    void storeRemoteServerState(UUID cardId, String serverName, String userLogin, String userPassword, String message) throws RemotingException;
    boolean checkCardState(String serverName, UUID serverCardId, String logId, String userLogin) throws RemotingException;
    void clearRemoteServerState(UUID cardId, String serverName, String userLogin, String userPassword) throws RemotingException;
    Card storeCard(Card card, String serverName, String userLogin, String userPassword) throws RemotingException;
    boolean isHaveActiveScheduledTask(UUID cardId, String serverName, String userLogin, String userPassword) throws RemotingException;
    List<CardAttachment> getEmptyAttachments(Card card, String serverName, String logId);
    String signalProcess(Card card, String processName, String signalName, String serverName)throws RemotingException;
    /**
     * This cancelProcess overload targets a server with a log id and returns nothing. The other
     * overload takes credentials and a description and returns a Card.
     */
    void cancelProcess(Card card, String serverName, String logId);
    boolean startProcess(Card card, String processName, String userLogin, String userPassword) throws RemotingException;
    Card cancelProcess(Card card, String userLogin, String userPassword, String description) throws RemotingException;
    List<Card> getCards(String cardLogin, Map<String, Object> params, String serverName, String logId, String message);
}
