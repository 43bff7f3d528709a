/*
 * Exposes one POST endpoint that hands a card action request to the actions execution service. The
 * response carries the service's result together with the HTTP status code the result names. A
 * CardValidationException becomes that exception's data and status. Any other exception leaves the
 * method unhandled.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientActionsExecutionService;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionExecutionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionsExecutionResponse;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardValidationException;

import javax.inject.Inject;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(ActionExecutionRequests.NAME)
@RequestMapping(value = "/action-execution-requests", produces = "application/json;charset=UTF-8")
public class ActionExecutionRequests {

    public static final String NAME = "thesis_actionExecutionRequestsController";

    @Inject
    protected MobileClientActionsExecutionService mobileClientActionsExecutionService;

    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity processActionExecutionRequest(@RequestBody CardActionExecutionRequest
                                                                cardActionExecutionRequest) {
        try {
            CardActionsExecutionResponse response = mobileClientActionsExecutionService
                    .processRequest(cardActionExecutionRequest);
            // The status comes from the result itself, so HttpStatus.valueOf throws
            // IllegalArgumentException if the code is not a known HTTP status.
            return new ResponseEntity(response, HttpStatus.valueOf(response.getCode()));
        } catch (CardValidationException e) {
            // Validation failures are answered as normal responses carrying the exception's data,
            // not as errors.
            return new ResponseEntity(e.getResponseData(), HttpStatus.valueOf(e.getHttpStatusCode()));
        }
    }
}
