package com.telsaria.thesis.core.app;

/**
 * Содержит константы порядка согласования ЭД, отправляемого в СЭД.
 */
public class EdmSendingConstants {

    /** Переходы автоматически завершаются в случаях невалидности подписи отправителя */
    public final static String INVALID_SENDER_SIGNATURE_TRANSITION = "InvalidSenderSignature";
    /**
     * Transition names and state names below must match those used in the process definitions, or
     * the process will not find them.
     */
    public final static String RESPONSE_SIGNATURE_RECEIVED_TRANSITION = "Signed";
    /**
     * Transition taken when the counterparty refuses to sign.
     */
    public final static String RESPONSE_SIGNATURE_REFUSED_TRANSITION = "Refused";
    /**
     * Transition taken when the response signatures come back with different results.
     */
    public final static String VARIOUS_RESPONSE_SIGNATURE_RESULTS_TRANSITION = "VariousResponseSignatureResults";

    /** Финальное состояние, процесс завершается */
    public final static String SENDING_WAITING_STATE = "WaitingEdmSending";
    /**
     * State the process enters to retry sending.
     */
    public final static String RETRY_SENDING_STATE = "EdmSendingRetry";
    /**
     * State in which the process waits for the counterparty's signature.
     */
    public final static String RESPONSE_SIGNATURE_WAITING_STATE = "ResponseSignatureWaiting";
    /**
     * State in which the process waits for confirmation from the document exchange operator.
     */
    public final static String EDM_OPERATOR_CONFIRMATION_WAITING_STATE = "EdmOperatorConfirmationWaiting";
    /**
     * State in which the process waits for the recipient's receipt.
     */
    public final static String RECIPIENT_RECEIPT_WAITING_STATE = "RecipientReceiptWaiting";

    /** Состояния, активирующие переход в состояние SENDING_WAITING_STATE */
    public final static String EDM_SENDING_SIGNING_PREPARATION_STATE = "EdmSendingSigningPreparation";
    /**
     * Retry variant of the signing preparation state.
     */
    public final static String EDM_SENDING_SIGNING_PREPARATION_RETRY_STATE = "EdmSendingSigningPreparationRetry";
    /** Состояние отправки подписанного ЭЦП документа в СЭД. Состояние не переводится ни в одно другое -
     * предполагается внешнее исполнение процесса, в результате чего процесс прерывается или завершается. */
    public final static String EDM_SENDING_STATE = "EdmSending";

    /** Используется для сохранения состояния отработки переходов процесса отправки ЭД в СЭД. Содержит true, если
     * до этого в процессе вызывался метод prepareEdmDocSigning(). */
    public final static String PROC_VAR_EDM_SENDING_SIGNING_PREPARED = "edmSendingSigningPrepared";

    /**
     * Process variable names: changing them breaks values already stored in running processes.
     */
    public final static String PROC_VAR_SIGNER_ROLE = "signerRole";

    /**
     * These three variables hold document info for the response signature, the confirmation and
     * the recipient receipt.
     */
    public final static String PROC_VAR_RESPONSE_SIGNATURE_REQUESTED_DOCINFO = "responseSignatureRequestedDocInfo";
    public final static String PROC_VAR_NEED_TO_SIGN_CONFIRMATION_DOCINFO = "needToSignConfirmationDocInfo";
    public final static String PROC_VAR_NEED_TO_SIGN_RECIPIENT_RECEIPT_DOCINFO = "needToSignRecipientReceiptDocInfo";


    /**
     * Process variable that tells whether the document is to be sent.
     */
    public final static String PROC_VAR_SEND_TO_EDM = "sendToEdm";

    /** Указывает, требуется ли получение подписи контрагента. Если true, процесс переходит в
     * состояние RESPONSE_SIGNATURE_WAITING_STATE. Если false, последующие шаги пропускаются. */
    public final static String PROC_VAR_RESPONSE_SIGNATURE_REQUIRED = "responseSignatureRequired";

}
