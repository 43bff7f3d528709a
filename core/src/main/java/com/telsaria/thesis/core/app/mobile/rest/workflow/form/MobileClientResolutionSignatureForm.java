/*
 * Extends the resolution form commit so that, when signatures are switched on globally, the mobile
 * client's signing data is passed to the workflow. The parent commit always runs first. If
 * SignatureWorker reports signatures as off, the method returns at once. Otherwise the first
 * commitData entry named sign_data is turned into a comma-separated signature string by
 * buildSignatureString and stored as a process variable keyed by the current user session id.
 * buildSignatureString resolves the certificate into a certificate path through
 * MobileClientCertPathBuilder, then appends the signed properties, the per-attachment signatures
 * and the card signature.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.form;

import com.google.common.collect.Maps;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.SignatureWorker;
import com.telsaria.thesis.core.app.mobile.rest.signature.MobileClientCertPathBuilder;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class MobileClientResolutionSignatureForm extends MobileClientResolutionForm {

    /**
     * Keys read from the commitData entry whose "name" equals sign_data; no other entry is
     * inspected for signing data.
     */
    protected static final String SIGN_DATA_FIELD = "sign_data";
    protected static final String CERTIFICATE = "certificate";
    protected static final String SIGNED_PROPERTIES = "signed_properties";
    protected static final String CARD_SIGN = "card_sign";
    protected static final String ATTACHMENTS_SIGNS = "attachments_signs";

    protected Log log = LogFactory.getLog(MobileClientResolutionSignatureForm.class);

    /**
     * Always true, which marks this form as one that offers signing.
     */
    @Override
    protected boolean isSignatureAvailable() {
        return true;
    }

    @Override
    @SuppressWarnings({"unchecked", "PointlessBooleanExpression"})
    public boolean handleFormCommit(HandlerExecutionVariables variables, Element screenElement) {
        // The parent's commit handling runs even when signing is disabled, so the ordinary
        // resolution data is still processed.
        super.handleFormCommit(variables, screenElement);

        boolean useSignature = AppBeans.get(SignatureWorker.class).getUseSignature();
        if (!useSignature) {
            return true;
        }

        // this is added necessary parameters to executing workflow action such as an electronic signature
        Map<String, Object> processVariables = Maps.newHashMap();

        Card card = variables.getCard();

        // commitData is a list of maps, one per submitted form field; a null or empty list leaves
        // processVariables empty.
        List<Map<String, Object>> commitData = (List<Map<String, Object>>) variables.getVariable("commitData");
        if(CollectionUtils.isNotEmpty(commitData)) {
            for (Map<String, Object> fieldDataMap : commitData) {
                String name = (String) fieldDataMap.get("name");
                // Only the first sign_data entry counts, because the break after it ends the loop.
                if(SIGN_DATA_FIELD.equals(name)) {
                    String certificate = (String) fieldDataMap.get(CERTIFICATE);
                    List<String> signedProperties = (List<String>) fieldDataMap.get(SIGNED_PROPERTIES);
                    String cardSign = (String) fieldDataMap.get(CARD_SIGN);
                    Map<String, String> attachmentSignMap = (Map<String, String>) fieldDataMap.get(ATTACHMENTS_SIGNS);

                    // With no signed properties the card signature is dropped, so the built string
                    // gets no "card:" part.
                    if(CollectionUtils.isEmpty(signedProperties)) {
                        cardSign = null;
                    }

                    // for sign the session id is used
                    UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.class);
                    // The variable name embeds the session id, and the signature string is handed
                    // over as a char array rather than a String.
                    processVariables.put("signature:session=" + userSessionSource.getUserSession().getId(),
                            buildSignatureString(certificate, signedProperties, cardSign, attachmentSignMap).toCharArray());

                    break;
                }
            }
        }

        // The map stays empty when no sign_data entry was found, and then no process variables are
        // set.
        if (!processVariables.isEmpty()) {
            setProcessVariables(card, processVariables);
        }

        return true;
    }

    /**
     * Builds "certChain:P,signedProperties:a;b,id1:s1,card:c" from certificate path P, properties
     * [a, b], attachment map {id1=s1} and card signature c. Attachment pairs follow the map's
     * iteration order.
     */
    protected String buildSignatureString(String certificateBase64, List<String> signedProperties, String cardSign, Map<String, String> attachmentSignMap) {

        StringBuilder sb = new StringBuilder();

        MobileClientCertPathBuilder certPathBuilder = AppBeans.get(MobileClientCertPathBuilder.class);
        String certPath = certPathBuilder.buildCertPathBase64(certificateBase64);
        sb.append("certChain:").append(certPath).append(',');

        // Signed properties are joined with ';' so they stay inside a single comma-separated part.
        sb.append("signedProperties:").append(StringUtils.join(signedProperties, ';')).append(',');

        if(attachmentSignMap != null) {
            for(Map.Entry<String, String> entry : attachmentSignMap.entrySet()) {
                String attachmentId = entry.getKey();
                String attachmentSign = entry.getValue();
                log.debug(String.format("Signature for attachment %s is %s ", attachmentId, attachmentSign));
                sb.append(attachmentId).append(':').append(attachmentSign).append(',');
            }
        }

        // An empty or null card signature adds nothing, which leaves the trailing comma from the
        // previous part.
        if (!StringUtils.isEmpty(cardSign)) {
            sb.append("card:").append(cardSign);
        }

        // Strips that trailing comma, turning "...,id1:s1," into "...,id1:s1". The builder is
        // never empty here because the certChain part is always appended.
        if(sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

}
