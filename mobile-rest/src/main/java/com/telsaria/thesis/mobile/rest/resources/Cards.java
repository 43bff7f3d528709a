/*
 * Maps HTTP requests under /cards to the card and process services and to direct data loads,
 * turning request maps and path strings into UUIDs and service results into HTTP statuses. Card
 * creation validates type, metadata and properties before it checks whether the card already
 * exists. Attachments take two calls: a creation request, then a byte upload under the attachment
 * id, and both uploads and deletes check that the attachment belongs to the card in the path. The
 * process endpoints share one pattern: build an ActionRequest, call the process service, parse its
 * string status code, and choose the body by that code.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardsService;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientProcessService;
import com.telsaria.thesis.core.app.mobile.rest.dto.AttachmentCreationRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardSignDataPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ActionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ActionResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.TransitionHandlerExecutionResult;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardCreationException;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardValidationException;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.mobile.rest.app.MobileRestAPIAttachmentsManager;
import com.telsaria.thesis.mobile.rest.app.MobileRestAPIAttachmentsUploadingManager;
import com.telsaria.thesis.mobile.rest.app.MobileRestAPIAttachmentsUploadingManager.AttachmentCreationResponse;
import com.telsaria.thesis.mobile.rest.app.MobileRestAPICardsSearchManager;
import com.telsaria.thesis.mobile.rest.dto.CardsSearchResponse;
import com.telsaria.thesis.mobile.rest.json.parser.JsonPropertiesParser;
import com.telsaria.thesis.mobile.rest.resources.exception.FileUploadingException;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Mobile REST controller for cards: loading, creating, attachments, process actions and search.
 * Ids mostly arrive as strings, and a malformed one makes UUID.fromString throw before any lookup.
 */
@Controller(Cards.NAME)
@RequestMapping(value = "/cards", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
public class Cards {

    public static final String NAME = "thesis_CardsRestController";

    /**
     * Used by every process endpoint; each of its results carries the HTTP status as a string that
     * the handlers parse.
     */
    @Inject
    protected MobileClientProcessService mobileClientProcessService;
    /**
     * Supplies card payloads, sign data, default roles, type metadata, card creation and the
     * important flag.
     */
    @Inject
    protected MobileClientCardsService mobileClientCardsService;
    /**
     * Used directly for loads by id: cards and ThesisCardAttachment through the helpers, and
     * CardAttachment with a hand-built view in deleteCardAttachment.
     */
    @Inject
    protected DataService dataService;
    /**
     * Serves both attachment steps: processing the creation request and storing the uploaded
     * bytes.
     */
    @Inject
    protected MobileRestAPIAttachmentsUploadingManager attachmentsUploadingManager;
    /**
     * Used only to delete an attachment once its card ownership has been checked.
     */
    @Inject
    protected MobileRestAPIAttachmentsManager mobileRestAPIAttachmentsManager;
    @Inject
    protected MobileRestAPICardsSearchManager cardsSearchManager;
    /**
     * Turns the entity name from the card metadata into the metadata class that the properties
     * parser needs.
     */
    @Inject
    protected Metadata metadata;
    /**
     * Parses the raw properties list of createCard against the entity class of the requested type.
     */
    @Inject
    protected JsonPropertiesParser jsonPropertiesParser;

    /**
     * Written to only when property parsing fails in createCard.
     */
    protected Log log = LogFactory.getLog(Cards.class);

    @SuppressWarnings("unused")
    @RequestMapping(value = "/{cardId}", method = RequestMethod.GET)
    public ResponseEntity loadCard(@PathVariable String cardId) {
        // There is no null check here, so whatever the service returns is sent with 200, unlike
        // the sign-data endpoint.
        return new ResponseEntity(mobileClientCardsService.loadCardPayload(UUID.fromString(cardId)), HttpStatus.OK);
    }

    @SuppressWarnings("unused")
    @RequestMapping(value = "/load-request", method = RequestMethod.POST)
    public ResponseEntity loadCards(@RequestBody List<UUID> cardIds) {
        // Spring converts the JSON array to UUIDs before the call, and the list goes to the
        // service as is, so empty lists and duplicates are left to it.
        return new ResponseEntity(mobileClientCardsService.loadCardPayloads(cardIds), HttpStatus.OK);
    }

    @SuppressWarnings("unused")
    @RequestMapping(value = "/{cardId}/sign-data", method = RequestMethod.GET)
    public ResponseEntity loadSignData(@PathVariable String cardId, @RequestParam(value = "algorithm", required = false) String algorithmValue) {
        // algorithm is optional, so algorithmValue is null when the query parameter is absent, and
        // the service receives that null.
        CardSignDataPayload result = mobileClientCardsService.loadCardSignDataPayload(UUID.fromString(cardId), algorithmValue);
        // A null payload from the service is reported as 404, with no body.
        if (result == null) {
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity(result, HttpStatus.OK);
    }

    @SuppressWarnings("unused")
    @RequestMapping(value = "/{cardId}/default-actors/{procId}", method = RequestMethod.GET)
    public ResponseEntity loadDefaultActors(@PathVariable UUID cardId, @PathVariable UUID procId) {
        // Both ids are declared as UUID, so Spring converts the path segments before the method
        // runs, instead of UUID.fromString inside the method as in the other handlers.
        return new ResponseEntity(mobileClientCardsService.loadDefaultCardRoles(cardId, procId), HttpStatus.OK);
    }

    @SuppressWarnings("unused")
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity createCard(@RequestBody Map<String, Object> requestBody) {
        // Only CardCreationException and CardValidationException are turned into responses. An
        // IllegalArgumentException from a malformed id, or a ClassCastException when a field is
        // not a string, propagates out of the handler.
        try {
            String cardIdString = (String) requestBody.get("card_id");
            // A blank or missing card_id gives null, which skips the existence check below and
            // lets createCard receive no id.
            UUID cardId = StringUtils.isNotBlank(cardIdString) ? UUID.fromString(cardIdString) : null;
            String typeId = (String) requestBody.get("type_id");
            String kindId = (String) requestBody.get("kind_id");
            String parentCardId = (String) requestBody.get("parent_card_id");
            String assignmentId = (String) requestBody.get("assignment_id");
            // type_id is checked first because it selects the metadata, and that metadata supplies
            // the entity class used to parse the properties.
            if (StringUtils.isBlank(typeId)) {
                return new ResponseEntity("'type_id' request property is not set", HttpStatus.BAD_REQUEST);
            }
            // A malformed type_id throws here before any lookup. A well-formed id with no metadata
            // gets the 400 below.
            CardMobileClientMetadata cardMobileClientMetadata = mobileClientCardsService.loadCardMobileClientMetadata(UUID.fromString(typeId));
            if (cardMobileClientMetadata == null) {
                return new ResponseEntity("Specified type not found", HttpStatus.BAD_REQUEST);
            }
            // Unchecked cast: the value must be a JSON array of objects. Apart from the null check
            // it is left for the parser to validate.
            List<Map<String, Object>> properties = (List<Map<String, Object>>) requestBody.get("properties");
            if (properties == null) {
                return new ResponseEntity("'properties' request property is not set", HttpStatus.BAD_REQUEST);
            }
            Map<String, Object> parsedProperties;
            // Any parsing failure is logged and returned as 400, so a bad property list never
            // reaches the existence check or the create call.
            try {
                // The entity class is resolved by name through metadata, and the flag true goes to
                // the parser unchanged.
                parsedProperties = jsonPropertiesParser.parseProperties(metadata.getClass(cardMobileClientMetadata.getEntityName()), properties, true);
            } catch (Exception e) {
                log.error("Card creation failed - properties parsing error", e);
                return new ResponseEntity("Invalid 'properties' format", HttpStatus.BAD_REQUEST);
            }

            // This check runs only after validation, so a repeated request with an invalid body
            // still gets 400 rather than 208.
            if (cardId != null && loadCardById(cardId) != null) {
                // For a duplicate card_id the existing card's payload is returned with 208 and
                // createCard is never called, so the properties just parsed are discarded.
                return new ResponseEntity(mobileClientCardsService.loadCardPayload(cardId), HttpStatus.ALREADY_REPORTED);
            }

            // The kind, parent and assignment ids are each optional. Blank or missing becomes
            // null, but a malformed non-blank id throws before createCard runs.
            CardPayload cardPayload = mobileClientCardsService.createCard(
                    cardMobileClientMetadata,
                    cardId,
                    StringUtils.isNotBlank(kindId) ? UUID.fromString(kindId) : null,
                    parsedProperties,
                    StringUtils.isNotBlank(parentCardId) ? UUID.fromString(parentCardId) : null,
                    StringUtils.isNotBlank(assignmentId) ? UUID.fromString(assignmentId) : null);

            return new ResponseEntity(cardPayload, HttpStatus.CREATED);
        } catch (CardCreationException e) {
            // Each exception supplies its own status code, and HttpStatus.valueOf throws if that
            // code is not a known status. This branch sends the exception message as plain text.
            return new ResponseEntity(e.getMessage(), HttpStatus.valueOf(e.getHttpStatusCode()));
        } catch (CardValidationException e) {
            // Validation failures send the exception's response data object as the body instead of
            // a message.
            return new ResponseEntity(e.getResponseData(), HttpStatus.valueOf(e.getHttpStatusCode()));
        }
    }

    @SuppressWarnings("unused")
    @RequestMapping(value = "/{cardId}/attachments", method = RequestMethod.POST)
    public ResponseEntity storeAttachmentCreationRequest(@PathVariable String cardId, @RequestBody Map<String, Object> requestBody) {
        // attachment_id is optional, and blank or absent becomes null before it is passed to the
        // manager.
        String attachmentIdString = (String) requestBody.get("attachment_id");
        UUID attachmentId = StringUtils.isNotBlank(attachmentIdString) ? UUID.fromString(attachmentIdString) : null;
        // name, file_name and ext are required and read before the card is loaded, so a missing
        // one fails before any data access.
        String name = getRequiredStringProperty("name", requestBody);
        String fileName = getRequiredStringProperty("file_name", requestBody);
        String extension = getRequiredStringProperty("ext", requestBody);
        // A malformed cardId throws here. An unknown but well-formed one gets 404.
        Card card = loadCardById(UUID.fromString(cardId));
        if (card == null) {
            return new ResponseEntity("Card not found", HttpStatus.NOT_FOUND);
        }
        // comment is not checked for blank and goes into the request as read, so an absent comment
        // stays null.
        String comment = (String) requestBody.get("comment");
        String attachmentTypeIdString = (String) requestBody.get("attachment_type");
        String originalAttachmentIdString = (String) requestBody.get("original_attachment_id");
        String fileIdString = (String) requestBody.get("file_id");

        // The three optional ids follow one rule: blank or absent stays null, and a non-blank
        // value must parse as a UUID or the handler throws.
        UUID attachmentTypeId = null;
        UUID originalAttachmentId = null;
        UUID fileID = null;
        if (StringUtils.isNotBlank(attachmentTypeIdString)) {
            attachmentTypeId = UUID.fromString(attachmentTypeIdString);
        }
        if (StringUtils.isNotBlank(originalAttachmentIdString)) {
            originalAttachmentId = UUID.fromString(originalAttachmentIdString);
        }
        if (StringUtils.isNotBlank(fileIdString)) {
            fileID = UUID.fromString(fileIdString);
        }

        AttachmentCreationRequest request = new AttachmentCreationRequest();
        request.setAttachmentId(attachmentId);
        request.setCard(card);
        request.setName(name);
        request.setExt(extension);
        request.setComment(comment);
        request.setAttachmentType(attachmentTypeId);
        request.setFileName(fileName);
        request.setOriginalAttachmentId(originalAttachmentId);
        request.setFileId(fileID);

        // The manager returns the request id in both outcomes, and only the status differs.
        AttachmentCreationResponse response = attachmentsUploadingManager.processAttachmentCreationRequest(request);

        // 201 when the manager reports the attachment was built from an existing file. Otherwise
        // 202, meaning the request was accepted but not completed by this call.
        if (response.isAttachmentCreatedFromExistingFile()) {
            return new ResponseEntity(response.getAttachmentRequestId(), HttpStatus.CREATED);
        }
        return new ResponseEntity(response.getAttachmentRequestId(), HttpStatus.ACCEPTED);
    }

    @SuppressWarnings("unused")
    @RequestMapping(value = "/{cardId}/attachments/{attachmentId}/file", method = RequestMethod.POST)
    public ResponseEntity uploadAttachmentFile(@PathVariable String cardId, @PathVariable String attachmentId, @RequestBody byte[] fileData, @RequestHeader HttpHeaders httpHeaders) {
        // getContentLength returns -1 when the header is absent, and in that case 411 is returned.
        if (httpHeaders.getContentLength() == -1) {
            return new ResponseEntity(HttpStatus.LENGTH_REQUIRED);
        }
        // The byte count must equal the declared Content-Length. For example, a header of 1024
        // with a 1000-byte body gets 400.
        if (httpHeaders.getContentLength() != fileData.length) {
            return new ResponseEntity("File size does not match to Content-Length", HttpStatus.BAD_REQUEST);
        }
        try {
            // The card is loaded before the attachment, so an unknown card gives "Card not found"
            // even when the attachment id exists.
            Card card = loadCardById(UUID.fromString(cardId));
            if (card == null) {
                return new ResponseEntity("Card not found", HttpStatus.NOT_FOUND);
            }
            HttpStatus httpStatus;
            // A null attachment means nothing is stored under this id yet. That is the
            // first-upload case, not an error.
            ThesisCardAttachment attachment = loadAttachmentById(UUID.fromString(attachmentId));
            // An attachment that exists under another card gets 404 rather than the 208 of a
            // repeat.
            if (attachment != null && !card.equals(attachment.getCard())) {
                return new ResponseEntity("Card attachment not found", HttpStatus.NOT_FOUND);
            }
            // Repeated uploads are idempotent: an attachment that already exists under this id is
            // returned with 208, and the new data is ignored.
            if (attachment == null) {
                // The manager receives the path id and the bytes. A FileUploadingException from it
                // carries its own HttpStatus, which the catch below uses.
                attachment = attachmentsUploadingManager.uploadAttachmentToStorage(UUID.fromString(attachmentId), fileData);
                httpStatus = HttpStatus.CREATED;
            } else {
                httpStatus = HttpStatus.ALREADY_REPORTED;
            }
            // The body is the attachment entity itself: the one returned by the manager on first
            // upload, or the one loaded with the card-edit view on a repeat.
            return new ResponseEntity(attachment, httpStatus);
        } catch (FileUploadingException ex) {
            return new ResponseEntity(ex.getMessage(), ex.getHttpStatus());
        }
    }

    @SuppressWarnings("unused")
    @RequestMapping(value = "/{cardId}/attachments/{attachmentId}", method = RequestMethod.DELETE)
    public ResponseEntity deleteCardAttachment(@PathVariable String cardId, @PathVariable String attachmentId) {
        // Ownership can only be checked against a loaded card, so an unknown card gives 404 before
        // the attachment is looked at.
        Card card = loadCardById(UUID.fromString(cardId));
        if (card == null) {
            return new ResponseEntity("Card not found", HttpStatus.NOT_FOUND);
        }
        // Loads the base CardAttachment type with a minimal view, unlike the upload endpoint,
        // which loads ThesisCardAttachment through loadAttachmentById.
        LoadContext<CardAttachment> loadContext = new LoadContext<>(CardAttachment.class);
        loadContext.setId(UUID.fromString(attachmentId)).setView(new View(CardAttachment.class).addProperty("card"));

        CardAttachment attachment = dataService.load(loadContext);
        // The attachment must belong to the card in the path. The view loads "card" so that this
        // comparison can be made.
        if (attachment == null || !card.equals(attachment.getCard())) {
            return new ResponseEntity("Card attachment not found", HttpStatus.NOT_FOUND);
        }
        // The delete runs only after both the card and ownership checks have passed.
        boolean deleted = mobileRestAPIAttachmentsManager.deleteCardAttachment(attachment);
        // A false result from the manager is reported as 403.
        return new ResponseEntity(deleted ? HttpStatus.NO_CONTENT : HttpStatus.FORBIDDEN);
    }

    /**
     * No view is set, so the LoadContext default is used. A null result becomes 404 in the
     * attachment endpoints, and in createCard it means the card may be created.
     */
    protected Card loadCardById(UUID cardId) {
        return dataService.load(new LoadContext<>(Card.class).setId(cardId));
    }

    /**
     * Returns null for an unknown id, and the upload endpoint treats that as not yet uploaded.
     */
    protected ThesisCardAttachment loadAttachmentById(UUID attachmentId) {
        // Uses the "card-edit" view because the loaded entity is returned as the response body.
        return dataService.load(new LoadContext<>(ThesisCardAttachment.class).setId(attachmentId).setView("card-edit"));
    }

    /**
     * The action name is fixed to START_PROCESS_ACTION and the process id comes from the path.
     * Only handler_id and form_commit_data are read from the body.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/{cardId}/processes/{processId}/start-actions", method = RequestMethod.POST)
    public ResponseEntity startProcess(@PathVariable String cardId, @PathVariable String processId, @RequestBody Map<String, Object> requestBody) {
        ActionRequest actionRequest = new ActionRequest();
        actionRequest.setCardId(UUID.fromString(cardId));
        actionRequest.setActionName("START_PROCESS_ACTION");
        actionRequest.setHandlerId((String) requestBody.get("handler_id"));

        List<Map<String, Object>> formCommitData = (List<Map<String, Object>>) requestBody.get("form_commit_data");
        if (formCommitData == null) {
            // A missing form_commit_data throws out of the handler instead of returning a
            // response. An empty list passes and reaches the service.
            throw new IllegalArgumentException("form_commit_data element is not found");
        }

        ActionResult result = mobileClientProcessService.startProcess(actionRequest, UUID.fromString(processId), formCommitData);

        String httpCodeString = result.getHttpCode();
        // The service reports its status as a string. A non-numeric value throws
        // NumberFormatException, and an unknown code makes HttpStatus.valueOf throw.
        int httpCode = Integer.parseInt(httpCodeString);
        // 204 must be sent without a body. Every other code wraps the service message.
        if (HttpStatus.NO_CONTENT.value() == httpCode) {
            return new ResponseEntity(HttpStatus.NO_CONTENT);
        }
        // Example: a result with httpCode "409" and message m gives status 409 with an
        // ActionResponse wrapping m.
        return new ResponseEntity(new ActionResponse(result.getMessage()), HttpStatus.valueOf(httpCode));
    }

    /**
     * Same flow as startProcess, but with CANCEL_PROCESS_ACTION and the cancel service call.
     * Status parsing and the 204 rule are identical.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/{cardId}/processes/{processId}/cancel-actions", method = RequestMethod.POST)
    public ResponseEntity cancelProcess(@PathVariable String cardId, @PathVariable String processId, @RequestBody Map<String, Object> requestBody) {
        ActionRequest actionRequest = new ActionRequest();
        actionRequest.setCardId(UUID.fromString(cardId));
        actionRequest.setActionName("CANCEL_PROCESS_ACTION");
        actionRequest.setHandlerId((String) requestBody.get("handler_id"));

        List<Map<String, Object>> formCommitData = (List<Map<String, Object>>) requestBody.get("form_commit_data");
        if (formCommitData == null) {
            throw new IllegalArgumentException("form_commit_data element is not found");
        }

        ActionResult result = mobileClientProcessService.cancelProcess(actionRequest, UUID.fromString(processId), formCommitData);

        String httpCodeString = result.getHttpCode();
        // Integer.parseInt also throws NumberFormatException for a null code, so every result must
        // carry a numeric code string.
        int httpCode = Integer.parseInt(httpCodeString);
        if (HttpStatus.NO_CONTENT.value() == httpCode) {
            return new ResponseEntity(HttpStatus.NO_CONTENT);
        }
        return new ResponseEntity(new ActionResponse(result.getMessage()), HttpStatus.valueOf(httpCode));
    }

    @SuppressWarnings("unused")
    @RequestMapping(value = "/{cardId}", method = RequestMethod.PATCH)
    public ResponseEntity setImportant(@PathVariable String cardId, @RequestBody Map<String, Object> requestBody) {
        try {
            // A missing "important" key passes null to the service. An IllegalArgumentException
            // from the service, such as a malformed cardId, becomes 400.
            boolean result = mobileClientCardsService.setImportant(UUID.fromString(cardId), (Boolean) requestBody.get("important"));
            // The service's boolean chooses between 200 with no body and 404. Any false result is
            // reported as the card not existing.
            return result ?
                    new ResponseEntity(HttpStatus.OK) :
                    new ResponseEntity("Card not found", HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException e) {
            return new ResponseEntity(e.getMessage(), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Unlike start and cancel, the action name, state and assignment id all come from the body,
     * and no process id is passed to the service.
     */
    @Deprecated
    @SuppressWarnings("unused")
    @RequestMapping(value = "/{cardId}/process/actions", method = RequestMethod.POST)
    public ResponseEntity performProcessAction(@PathVariable String cardId, @RequestBody Map<String, Object> requestBody) {
        ActionRequest actionRequest = new ActionRequest();
        actionRequest.setCardId(UUID.fromString(cardId));
        actionRequest.setActionName((String) requestBody.get("action_name"));
        actionRequest.setHandlerId((String) requestBody.get("handler_id"));
        actionRequest.setState((String) requestBody.get("state"));
        actionRequest.setAssignmentId((String) requestBody.get("assignment_id"));

        List<Map<String, Object>> formCommitData = (List<Map<String, Object>>) requestBody.get("form_commit_data");
        if (formCommitData == null) {
            // Unlike the start and cancel endpoints, this exception carries no message.
            throw new IllegalArgumentException();
        }
        ActionResult result = mobileClientProcessService.performProcessAction(actionRequest, formCommitData);

        String httpCodeString = result.getHttpCode();
        // Same status handling as the start and cancel endpoints: a non-numeric code throws, and
        // 204 is sent without a body.
        int httpCode = Integer.parseInt(httpCodeString);
        if (HttpStatus.NO_CONTENT.value() == httpCode) {
            return new ResponseEntity(HttpStatus.NO_CONTENT);
        }
        return new ResponseEntity(new ActionResponse(result.getMessage()), HttpStatus.valueOf(httpCode));
    }

    /**
     * Builds the same ActionRequest fields as performProcessAction but reads no form_commit_data.
     * Success here is 200 rather than 204.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value = "/{cardId}/process/pre-conditional-handlers", method = RequestMethod.POST)
    public ResponseEntity executePreConditionalHandler(@PathVariable String cardId, @RequestBody Map<String, Object> requestBody) {
        ActionRequest actionRequest = new ActionRequest();
        actionRequest.setCardId(UUID.fromString(cardId));
        actionRequest.setActionName((String) requestBody.get("action_name"));
        actionRequest.setHandlerId((String) requestBody.get("handler_id"));
        actionRequest.setAssignmentId((String) requestBody.get("assignment_id"));
        actionRequest.setState((String) requestBody.get("state"));

        TransitionHandlerExecutionResult result = mobileClientProcessService.executeTransitionHandler(actionRequest);
        String httpCodeString = result.getHttpCode();
        int httpCode = Integer.parseInt(httpCodeString);
        // Only 200 returns the full handler result. Any other code returns just the message.
        if (HttpStatus.OK.value() == httpCode) {
            // Example: code "200" returns the whole TransitionHandlerExecutionResult with 200, and
            // code "400" returns only an ActionResponse holding its message.
            return new ResponseEntity(result, HttpStatus.valueOf(httpCode));
        }
        return new ResponseEntity(new ActionResponse(result.getMessage()), HttpStatus.valueOf(httpCode));
    }

    /**
     * Spring prefers the literal "process" segment of the mapping above, so a request whose second
     * segment is "process" never reaches this handler. Here the process id goes to the
     * two-argument executeTransitionHandler.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value = "/{cardId}/{processId}/pre-conditional-handlers", method = RequestMethod.POST)
    public ResponseEntity executeStartProcessPreConditionalHandler(@PathVariable String cardId, @PathVariable String processId, @RequestBody Map<String, Object> requestBody) {
        ActionRequest actionRequest = new ActionRequest();
        actionRequest.setCardId(UUID.fromString(cardId));
        actionRequest.setActionName((String) requestBody.get("action_name"));
        actionRequest.setHandlerId((String) requestBody.get("handler_id"));
        actionRequest.setAssignmentId((String) requestBody.get("assignment_id"));
        actionRequest.setState((String) requestBody.get("state"));

        // The card id is parsed first, so with both ids malformed it is the card id that throws.
        UUID procId = UUID.fromString(processId);
        TransitionHandlerExecutionResult result = mobileClientProcessService.executeTransitionHandler(actionRequest, procId);

        String httpCodeString = result.getHttpCode();
        int httpCode = Integer.parseInt(httpCodeString);
        if (HttpStatus.OK.value() == httpCode) {
            return new ResponseEntity(result, HttpStatus.valueOf(httpCode));
        }
        return new ResponseEntity(new ActionResponse(result.getMessage()), HttpStatus.valueOf(httpCode));
    }

    /**
     * search_term is required, so Spring rejects a request without it before the method runs.
     * offset and max_results arrive as null when absent.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value = "/search", method = RequestMethod.GET)
    public ResponseEntity<CardsSearchResponse> searchCards(@RequestParam("search_term") String searchTerm,
                                                           @RequestParam(value = "offset", required = false) String offsetString,
                                                           @RequestParam(value = "max_results", required = false) String maxResultsString) {
        // Offset and max_results are passed on as raw strings, and the search manager interprets
        // them.
        return new ResponseEntity(cardsSearchManager.searchCards(searchTerm, offsetString, maxResultsString), HttpStatus.OK);
    }

    /**
     * Throws IllegalArgumentException for a missing or blank value. The handlers shown do not
     * catch it.
     */
    protected String getRequiredStringProperty(String propertyName, Map<String, Object> requestProperties) {
        // A value that is present but not a string throws ClassCastException rather than the
        // IllegalArgumentException below.
        String propertyValue = (String) requestProperties.get(propertyName);
        if (StringUtils.isBlank(propertyValue)) {
            // Example: with "name" absent or "   ", the message is "'name' request property is not
            // set".
            throw new IllegalArgumentException(String.format("'%s' request property is not set", propertyName));
        }
        return propertyValue;
    }

    // JSON response model class
    @SuppressWarnings("unused")
    public static class ActionResponse {

        /**
         * A public field and a getter are both present; only the message is serialized into the
         * response body.
         */
        public String message;

        /**
         * Stores the message as given, with no null check. This is the only constructor, so every
         * instance starts with a message argument.
         */
        public ActionResponse(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

}
