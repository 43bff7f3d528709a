/*
 * Serves storage callbacks for an external document editor. One POST endpoint receives change
 * events for an editing session, and two GET endpoints return either a preview file or the
 * session's latest file revision. When the configuration marks inbound connections as secured,
 * each endpoint first verifies an HS256-signed JWT from a configured header: the POST takes its
 * event data from the token's "payload" claim, while the GETs require that claim's "url" to equal
 * the request URL. Each handler then parses UUIDs, runs its service calls under a security context
 * built from the anonymous web session, and logs out and clears that context in a finally block.
 * Runtime failures become 400, 403, 404 or 500 responses.
 */
package com.telsaria.thesis.web.controllers;

import com.google.gson.internal.LinkedTreeMap;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.FileTypesHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.core.config.OnlyOfficeConfig;
import com.telsaria.thesis.core.entity.ExternalDocEditingConnection;
import com.telsaria.thesis.core.entity.ExternalDocEditingFileRevision;
import com.telsaria.thesis.core.entity.ExternalDocEditingSession;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.EdeSessionState;
import com.telsaria.thesis.core.global.UuidUtils;
import com.telsaria.thesis.web.controllers.dto.EdeStorageChangeEvent;
import com.telsaria.thesis.web.controllers.dto.EdeStorageChangeEventResponse;
import com.telsaria.thesis.web.sys.security.WebAnonymousSessionHolder;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtParserBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.jackson.io.JacksonDeserializer;
import io.jsonwebtoken.lang.Maps;

import java.io.IOException;
import java.net.URL;
import java.security.Key;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * External document editing storage REST API
 *
 */
@Controller
public class EdeStorageController {

    /**
     * Content-Type value put on every response built by buildEdeStorageChangeEventResponseEntity,
     * including error responses.
     */
    protected static final String JSON_ACCEPT_HEADER = "application/json";

    /**
     * Claim that carries the data inside the token: the change event for the POST, or a map with
     * "url" for the GETs. It is also the key of the Jackson type mapping in parseJwt.
     */
    protected static final String PAYLOAD_TOKEN_CLAIM_NAME = "payload";

    protected static final String BEARER_TOKEN_PREFIX = "Bearer";

    /**
     * Only a prefix that includes the trailing space is stripped. For example, "Bearer abc" yields
     * "abc", while a header holding just "Bearer" is used whole as the token.
     */
    protected static final String BEARER_TOKEN_PREFIX_WITH_SEPARATOR = BEARER_TOKEN_PREFIX + " ";

    private static Log log = LogFactory.getLog(EdeStorageController.class);

    @Inject
    protected ExternalDocEditingService externalDocEditingService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected FileStorageService fileStorageService;

    @Inject
    protected AuthenticationService authenticationService;

    /**
     * Supplies the session that each handler wraps in a new UserSession before it calls the
     * services.
     */
    @Inject
    protected WebAnonymousSessionHolder webAnonymousSessionHolder;

    /**
     * Supplies the secured-connection flag, the HMAC secret and the name of the token header.
     */
    @Inject
    protected OnlyOfficeConfig onlyOfficeConfig;

    /**
     * Checks the token (if secured), the ids, the session and the connection, returning 403 on any
     * verification fault. It then runs up to four independent checks on the event's status and
     * first action. Because these checks are not chained with else, one event can trigger several
     * of them, in a fixed order: open the connection, store a revision, close the connection, then
     * close all connections.
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/ede_sessions/{id}/file_revisions", method = RequestMethod.POST)
    public ResponseEntity setDocFile(@RequestBody EdeStorageChangeEvent changeEvent,
                                     @RequestHeader HttpHeaders httpHeaders,
                                     @PathVariable(value = "id") String sessionIdString,
                                     @RequestParam(value = "c") String connectionIdString) throws IOException, FileStorageException {
        // Held in a local so that secured mode can replace the request body with the signed
        // payload, while unsecured mode keeps the body.
        EdeStorageChangeEvent changeEventInfo = changeEvent;

        if (onlyOfficeConfig.getConnectionInSecured()) {
            try {
                // Passing the event class makes the parser deserialize the "payload" claim into
                // that type, so the typed get on the claims below can return it directly.
                Jws<Claims> claims = getSecurityTokenClaims(httpHeaders, EdeStorageChangeEvent.class);

                // Override the change event info with the information in the security token
                changeEventInfo = claims.getBody().get(PAYLOAD_TOKEN_CLAIM_NAME, EdeStorageChangeEvent.class);
                // A token that verifies but lacks the claim is treated like a bad signature: the
                // catch below turns it into 403.
                if (changeEventInfo == null) {
                    throw new SecurityException("Security token claim payload not found");
                }
            } catch (RuntimeException e) {
                // Every runtime failure while reading or verifying the token ends here, including
                // a missing or duplicated header, an empty token or a bad signature. Each gives
                // 403 with error flag 1.
                log.warn("EDE session change event security verification fault", e);

                return buildEdeStorageChangeEventResponseEntity(true, HttpStatus.FORBIDDEN);
            }
        }

        final UUID edeSessionId;
        final UUID connectionId;

        try {
            // A null from either parse is handled like a parse exception: both fall into the catch
            // and give 400.
            edeSessionId = UuidUtils.fromStr(sessionIdString);
            connectionId = UuidUtils.fromStr(connectionIdString);

            if (edeSessionId == null || connectionId == null) {
                throw new IllegalArgumentException("session ID and connection ID must be specified");
            }
        } catch (RuntimeException e) {
            log.warn("EDE session change event illegal arguments error", e);

            return buildEdeStorageChangeEventResponseEntity(true, HttpStatus.BAD_REQUEST);
        }

        try {
            // The services below run as this session, not as the editor that made the call.
            final UserSession userSession = new UserSession(webAnonymousSessionHolder.getSession());

            try {
                // Set before any service call. The finally block undoes it on every exit path,
                // including the early 403 returns.
                AppContext.setSecurityContext(new SecurityContext(userSession));

                // A session that is missing and one that is not ACTIVE both give 403.
                ExternalDocEditingSession edeSession = externalDocEditingService.find(edeSessionId, "_local");
                if (edeSession == null) {
                    log.warn(String.format("EDE session change event security verification fault: session %s not found", edeSessionId));

                    return buildEdeStorageChangeEventResponseEntity(true, HttpStatus.FORBIDDEN);
                } else if (!EdeSessionState.ACTIVE.equals(edeSession.getSessionState())) {
                    log.warn(String.format("EDE session change event security verification fault: session %s not active", edeSessionId));

                    return buildEdeStorageChangeEventResponseEntity(true, HttpStatus.FORBIDDEN);
                }

                final ExternalDocEditingConnection edeConnection = externalDocEditingService.findConnection(connectionId, "with-session-id");
                // The connection must exist and belong to the session in the path. A valid
                // connection of a different session still gets 403.
                if (edeConnection == null || !edeConnection.getSession().getId().equals(edeSessionId)) {
                    log.warn(String.format("EDE session change event security verification fault: " +
                            "connection %s not found or not associated with session %s", connectionId, edeSessionId));

                    return buildEdeStorageChangeEventResponseEntity(true, HttpStatus.FORBIDDEN);
                }

                // Only the first action is examined. Status 1 with a first action of type 1 opens
                // the connection.
                if (changeEventInfo.getStatus() == 1 && changeEventInfo.getActions().size() > 0 &&
                        changeEventInfo.getActions().get(0).getType() == 1) {
                    externalDocEditingService.openConnection(connectionId);
                }

                // Statuses 2 and 6 store a new revision only when a non-blank URL is present. A
                // malformed URL throws MalformedURLException, an IOException, which is not caught
                // below. It leaves the method after the finally block has run.
                if ((changeEventInfo.getStatus() == 2 || changeEventInfo.getStatus() == 6) && StringUtils.isNotBlank(changeEventInfo.getUrl())) {
                    URL url = new URL(changeEventInfo.getUrl());
                    externalDocEditingService.updateFileRevision(edeSessionId, url, true);
                }

                // Status 1 with a first action of type 0 closes just this connection.
                if (changeEventInfo.getStatus() == 1 && changeEventInfo.getActions().size() > 0 &&
                        changeEventInfo.getActions().get(0).getType() == 0) {
                    externalDocEditingService.closeConnection(connectionId);
                }

                // For example, status 2 with a URL and a first action of type 0 first stores the
                // revision above and then closes every connection of the session. The
                // single-connection close above does not fire, because it needs status 1.
                if (Arrays.asList(2, 4).contains(changeEventInfo.getStatus()) && changeEventInfo.getActions().size() > 0 &&
                        changeEventInfo.getActions().get(0).getType() == 0) {
                    externalDocEditingService.closeAllConnections(edeSessionId);
                }
            }  finally {
                try {
                    // A failure on logout is only logged, so it can neither replace the response
                    // being returned nor hide an exception already thrown in the try block.
                    authenticationService.logout();
                } catch (Exception e) {
                    log.warn("EDE session change event processing error: Error on logout", e);
                }

                // Cleared after logout, which takes no arguments and so still runs while this
                // context is set.
                AppContext.setSecurityContext(null);
            }
        } catch (RuntimeException e) {
            // Runtime failures from service calls give 500 with error flag 1. IOException and
            // FileStorageException are declared by the method and pass through.
            log.error("EDE session change event processing internal server error", e);

            return buildEdeStorageChangeEventResponseEntity(true, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        // Reached only when no check has returned early: HTTP 200 with error flag 0.
        return buildEdeStorageChangeEventResponseEntity(false);
    }

    /**
     * Shorthand for HTTP 200. For example, false gives a body with error 0 and status 200.
     */
    protected ResponseEntity<EdeStorageChangeEventResponse> buildEdeStorageChangeEventResponseEntity(boolean error) {
        return buildEdeStorageChangeEventResponseEntity(error, HttpStatus.OK);
    }

    /**
     * Maps the flag to 1 for true and 0 for false. Every response, success or failure, carries
     * this JSON body with the status as passed.
     */
    protected ResponseEntity<EdeStorageChangeEventResponse> buildEdeStorageChangeEventResponseEntity(boolean error,
                                                                                                     HttpStatus httpStatus) {
        EdeStorageChangeEventResponse response = new EdeStorageChangeEventResponse();
        response.setError(error ? 1 : 0);

        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add(HttpHeaders.CONTENT_TYPE, JSON_ACCEPT_HEADER);

        return new ResponseEntity<>(response, headers, httpStatus);
    }

    /**
     * Builds an HMAC key from the bytes of the configured secret, encoded with the platform
     * default charset and named by the HS256 JCA algorithm. parseClaimsJws verifies the signature
     * and throws a runtime exception on failure, which callers turn into 403.
     */
    protected Jws<Claims> parseJwt(String jwtString, @Nullable Class payloadType) {
        final Key hmacKey = new SecretKeySpec(onlyOfficeConfig.getConnectionInSecretKey().getBytes(),
                SignatureAlgorithm.HS256.getJcaName());

        // Parse the JWS and retrieve payload with the verification of the signature
        final JwtParserBuilder parserBuilder = Jwts.parserBuilder().setSigningKey(hmacKey);
        // When a type is given, the "payload" claim is deserialized into it. Without one, the
        // claim's type depends on the parser's default deserializer.
        if (payloadType != null) {
            parserBuilder.deserializeJsonWith(new JacksonDeserializer(
                    Maps.of(PAYLOAD_TOKEN_CLAIM_NAME, payloadType).build())
            );
        }

        return parserBuilder
                .build()
                .parseClaimsJws(jwtString);
    }

    /**
     * Used by both GET handlers, which read the payload as a map rather than as a typed object.
     */
    protected Jws<Claims> getSecurityTokenClaims(HttpHeaders httpHeaders) {
        return getSecurityTokenClaims(httpHeaders, null);
    }

    /**
     * Reads the configured header, which must have exactly one value. It strips a "Bearer " prefix
     * and parses what remains. For example, "Bearer x.y.z" and "x.y.z" both parse the token
     * "x.y.z". Every failure is thrown as a SecurityException or a parser exception, both of them
     * runtime exceptions.
     */
    protected Jws<Claims> getSecurityTokenClaims(HttpHeaders httpHeaders, @Nullable Class payloadType) {
        final List<String> tokenHeaders = httpHeaders.get(onlyOfficeConfig.getConnectionInTokenHeaderName());
        // Two or more values of the header, or an empty list, go to the else branch.
        if (tokenHeaders.size() == 1) {
            final String tokenHeader = tokenHeaders.get(0);
            if (StringUtils.isEmpty(tokenHeader)) {
                throw new SecurityException("Security token not found");
            }

            final String token = tokenHeader.startsWith(BEARER_TOKEN_PREFIX_WITH_SEPARATOR) ?
                    tokenHeader.substring(BEARER_TOKEN_PREFIX_WITH_SEPARATOR.length()) : tokenHeader;

            // Catches a header that holds only "Bearer ", which leaves an empty string after
            // stripping.
            if (StringUtils.isEmpty(token)) {
                throw new SecurityException("Security token data not found");
            }

            final Jws<Claims> claims = parseJwt(token, payloadType);
            if (claims == null) {
                throw new SecurityException("Security token claims not found");
            }

            return claims;
        } else {
            throw new SecurityException("Security header not found");
        }
    }

    /**
     * Binds a signed GET token to one exact request. The "url" entry of the payload must equal the
     * request URL as a string, with the query string appended. There is no normalization, so
     * reordered query parameters or another host spelling fail.
     */
    protected void validateGetRequestTokenClaims(Jws<Claims> claims, HttpServletRequest request) {
        final LinkedTreeMap payload = claims.getBody().get(PAYLOAD_TOKEN_CLAIM_NAME, LinkedTreeMap.class);
        if (payload == null) {
            throw new SecurityException("Security token claim payload not found");
        }

        // A non-string "url" throws ClassCastException. Callers treat it like any other runtime
        // failure and return 403.
        final String url = (String) payload.get("url");

        // Validate url in the JWT payload with the request url
        final String requestUrl;
        // The "?" is added only for a non-blank query string. For example, a call to
        // /ede_sessions/S/file_revisions/last with query c=C must match a claim ending in
        // ".../last?c=C".
        if (StringUtils.isNotBlank(request.getQueryString())) {
            requestUrl = request.getRequestURL()
                    .append("?")
                    .append(request.getQueryString())
                    .toString();
        } else {
            requestUrl = request.getRequestURL().toString();
        }

        // A missing "url" is null and never equals the request URL, so it fails here.
        if (!requestUrl.equals(url)) {
            throw new SecurityException("Security token claims not valid");
        }
    }

    /**
     * Returns a preview file in one of two modes. With "a", the attachment must exist (else 404)
     * and its file id must match the path id (else 400). Without "a", the file descriptor is
     * looked up directly. The Content-Type is derived from the file's name and extension.
     */
    @RequestMapping(value = "/ede_preview_files/{id}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getPreviewFile(HttpServletRequest request, @RequestHeader HttpHeaders httpHeaders,
                                          @PathVariable(value = "id") String fileDescIdString,
                                          @RequestParam(value = "a", required = false, defaultValue = "") String attachmentIdString) throws FileStorageException {

        if (onlyOfficeConfig.getConnectionInSecured()) {
            try {
                Jws<Claims> claims = getSecurityTokenClaims(httpHeaders);

                validateGetRequestTokenClaims(claims, request);
            } catch (RuntimeException e) {
                log.warn("EDE attachment preview security verification fault", e);

                return new ResponseEntity<>(HttpStatus.FORBIDDEN);
            }
        }

        final UUID fileDescId;
        // Stays null when "a" is omitted or empty, because the default is "". That selects the
        // direct file lookup below.
        UUID attachmentId = null;

        try {
            fileDescId = UuidUtils.fromStr(fileDescIdString);
            if (fileDescId == null) {
                throw new IllegalArgumentException("file ID must be specified");
            }

            // A non-empty "a" that parses to null gives 400, just like a bad file id.
            if (StringUtils.isNotEmpty(attachmentIdString)) {
                attachmentId = UuidUtils.fromStr(attachmentIdString);
                if (attachmentId == null) {
                    throw new IllegalArgumentException("attachment ID must be specified");
                }
            }
        } catch (RuntimeException e) {
            log.warn("EDE attachment preview illegal arguments error", e);

            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        final FileDescriptor fileDescriptor;
        final byte[] content;

        try {
            final UserSession userSession = new UserSession(webAnonymousSessionHolder.getSession());

            try {
                AppContext.setSecurityContext(new SecurityContext(userSession));

                if (attachmentId != null) {
                    final ThesisCardAttachment cardAttachment = externalDocEditingService.getAttachmentForPreview(attachmentId);
                    if (cardAttachment == null) {
                        log.warn(String.format("EDE attachment preview upload file processing error: attachment %s not found", attachmentId));

                        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
                    } else if (cardAttachment.getFile() == null || !fileDescId.equals(cardAttachment.getFile().getId())) {
                        log.warn(String.format("EDE attachment preview upload file processing error: " +
                                "attachment %s file not equals %s", attachmentId, fileDescId));

                        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
                    }

                    fileDescriptor = cardAttachment.getFile();
                } else {
                    fileDescriptor = externalDocEditingService.getFileDescForPreview(fileDescId);
                    if (fileDescriptor == null) {
                        log.warn(String.format("EDE attachment preview upload file processing error: file %s not found", fileDescId));

                        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
                    }
                }

                // Loaded while the security context is still set. A FileStorageException is not
                // caught and leaves the method after the finally block.
                content = fileStorageService.loadFile(fileDescriptor);
            }  finally {
                try {
                    authenticationService.logout();
                } catch (Exception e) {
                    log.warn("EDE attachment preview upload file processing error: Error on logout", e);
                }

                AppContext.setSecurityContext(null);
            }
        } catch (RuntimeException e) {
            log.error("EDE attachment preview upload file processing internal server error", e);

            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }

        final MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        // The MIME lookup gets "name.extension". For example, name "report" and extension "docx"
        // gives "report.docx".
        headers.add(HttpHeaders.CONTENT_TYPE, FileTypesHelper.getMIMEType(
                String.format("%s.%s", fileDescriptor.getName(), fileDescriptor.getExtension())));

        return new ResponseEntity<>(content, headers, HttpStatus.OK);
    }

    /**
     * Applies the same token, id, session and connection checks as setDocFile, but failures return
     * bare status codes without a JSON body. On success it returns the bytes of the session's
     * current file revision with a MIME type taken from its name.
     */
    @RequestMapping(value = "/ede_sessions/{id}/file_revisions/last", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getDocFile(HttpServletRequest request, @RequestHeader HttpHeaders httpHeaders,
                                             @PathVariable(value = "id") String sessionIdString,
                                             @RequestParam(value = "c") String connectionIdString) throws FileStorageException {

        if (onlyOfficeConfig.getConnectionInSecured()) {
            try {
                Jws<Claims> claims = getSecurityTokenClaims(httpHeaders);

                validateGetRequestTokenClaims(claims, request);
            } catch (RuntimeException e) {
                log.warn("EDE session upload last file revision security verification fault", e);

                return new ResponseEntity<>(HttpStatus.FORBIDDEN);
            }
        }

        final UUID edeSessionId;
        final UUID connectionId;

        try {
            edeSessionId = UuidUtils.fromStr(sessionIdString);
            connectionId = UuidUtils.fromStr(connectionIdString);

            if (edeSessionId == null || connectionId == null) {
                throw new IllegalArgumentException("session ID and connection ID must be specified");
            }
        } catch (RuntimeException e) {
            log.warn("EDE session upload last file revision illegal arguments error", e);

            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        final FileDescriptor fileDescriptor;
        final byte[] content;

        try {
            final UserSession userSession = new UserSession(webAnonymousSessionHolder.getSession());

            try {
                AppContext.setSecurityContext(new SecurityContext(userSession));

                // Loaded with "full-info" because the session's file revision and its file are
                // read below.
                ExternalDocEditingSession edeSession = externalDocEditingService.find(edeSessionId, "full-info");
                if (edeSession == null) {
                    log.warn(String.format("EDE session upload last file revision security verification fault: session %s not found", edeSessionId));

                    return new ResponseEntity<>(HttpStatus.FORBIDDEN);
                } else if (!EdeSessionState.ACTIVE.equals(edeSession.getSessionState())) {
                    log.warn(String.format("EDE session upload last file revision security verification fault: session %s not active", edeSessionId));

                    return new ResponseEntity<>(HttpStatus.FORBIDDEN);
                }

                final ExternalDocEditingConnection edeConnection = externalDocEditingService.findConnection(connectionId, "with-session-id");
                if (edeConnection == null || !edeConnection.getSession().getId().equals(edeSessionId)) {
                    log.warn(String.format("EDE session upload last file revision security verification fault: " +
                            "connection %s not found or not associated with session %s",  connectionId, edeSessionId));

                    return new ResponseEntity<>(HttpStatus.FORBIDDEN);
                }

                final ExternalDocEditingFileRevision externalDocEditingFileRevision = edeSession.getExternalDocEditingFileRevision();
                // Checking existence first makes a revision whose stored content is gone give 404
                // instead of a FileStorageException from loadFile.
                if ( externalDocEditingFileRevision == null || externalDocEditingFileRevision.getFile() == null ||
                        !fileStorageService.fileExists(externalDocEditingFileRevision.getFile())) {
                    log.warn(String.format("EDE session upload last file revision processing error: last file revision for session %s not found", edeSessionId));

                    return new ResponseEntity<>(HttpStatus.NOT_FOUND);
                }

                fileDescriptor = externalDocEditingFileRevision.getFile();
                content = fileStorageService.loadFile(fileDescriptor);
            }  finally {
                try {
                    authenticationService.logout();
                } catch (Exception e) {
                    log.warn("EDE session upload last file revision processing error: Error on logout", e);
                }

                AppContext.setSecurityContext(null);
            }
        } catch (RuntimeException e) {
            log.error("EDE session upload last file revision processing internal server error", e);

            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }

        final MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add(HttpHeaders.CONTENT_TYPE, FileTypesHelper.getMIMEType(
                String.format("%s.%s", fileDescriptor.getName(), fileDescriptor.getExtension())));

        // Only reached after the file loaded, so the body is the full revision content with status
        // 200.
        return new ResponseEntity<>(content, headers, HttpStatus.OK);
    }
}
