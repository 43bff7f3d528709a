/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.exception.SmsException;

/** A service that sends SMS messages: the project's provider talks to its gateway. */
public interface SmsProvider {

    /** Sends the message; answers the gateway's id of the SMS. */
    String sendSms(String phone, String message) throws SmsException;

    /** The delivery status of the SMS of that id. */
    String checkStatus(String smsId) throws SmsException;

    String getBalance() throws SmsException;
}
