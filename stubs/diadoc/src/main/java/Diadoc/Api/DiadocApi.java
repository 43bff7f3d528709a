/*
 * The real Diadoc API exchanges protobuf-encoded bodies and passes identifiers such as boxId in
 * the query string. This stub instead sends each call as a JSON object keyed by the argument names
 * written in each method, so it and the operator's service do not share a wire format. Requests
 * and answers here match only a server that reads and writes this JSON.
 */
package Diadoc.Api;

import Diadoc.Api.Proto.AsyncMethodResultProtos.AsyncMethodResult;
import Diadoc.Api.Proto.CloudSignProtos.AutosignReceiptsResult;
import Diadoc.Api.Proto.CounteragentProtos.CounteragentList;
import Diadoc.Api.Proto.Docflow.DocflowApiProtos.GetDocflowBatchRequest;
import Diadoc.Api.Proto.Docflow.DocflowApiProtos.GetDocflowBatchResponse;
import Diadoc.Api.Proto.Docflow.DocflowApiProtos.GetDocflowEventsRequest;
import Diadoc.Api.Proto.Docflow.DocflowApiProtos.GetDocflowEventsResponse;
import Diadoc.Api.Proto.DocumentTypeProtos.DocumentType;
import Diadoc.Api.Proto.Documents.DocumentListProtos.DocumentList;
import Diadoc.Api.Proto.Documents.DocumentProtos.Document;
import Diadoc.Api.Proto.Events.DiadocMessage_GetApiProtos.Message;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MessagePatchToPost;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MessageToPost;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.PrepareDocumentsToSignRequest;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.PrepareDocumentsToSignResponse;
import Diadoc.Api.Proto.Invoicing.AcceptanceCertificate552InfoProtos.AcceptanceCertificate552BuyerTitleInfo;
import Diadoc.Api.Proto.Invoicing.SignatureRejectionInfoProtos.SignatureRejectionInfo;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.DocumentTitleType;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSignerDetails;
import Diadoc.Api.Proto.Invoicing.TovTorgInfoProtos.TovTorgBuyerTitleInfo;
import Diadoc.Api.Proto.Invoicing.UniversalTransferDocumentInfoProtos.UniversalTransferDocumentBuyerTitleInfo;
import Diadoc.Api.Proto.OrganizationProtos.Box;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

// Stand-in for the EDM operator SDK's client. The operator is a remote service: every call is posted as JSON to
// <url>/<method name> (the URL given to the constructor, the operator's API address from the settings) with the
// arguments by name, and the JSON answer is read into the result type (byte[] results come as the raw body).
// Answers other than 2xx throw HttpResponseException with the status code.
public class DiadocApi {
    private final String apiClientId;
    private final String url;
    private final Map<String, Object> httpParameters = new LinkedHashMap<>();
    private String token;

    public DiadocApi(String apiClientId, String url) throws NoSuchAlgorithmException, KeyManagementException {
        this.apiClientId = apiClientId;
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Names as in the HTTP client's parameters: "http.route.default-proxy", "http.connection.timeout",
     * "http.socket.timeout". */
    public void setHttpParameter(String name, Object value) {
        httpParameters.put(name, value);
    }

    public void Authenticate(String login, String password) throws IOException {
        token = call("Authenticate", String.class, "login", login, "password", password);
    }

    public Box GetBox(String boxId) throws IOException {
        return call("GetBox", Box.class, "boxId", boxId);
    }

    public CounteragentList GetCounteragents(String myOrgId, String counteragentStatus, String afterIndexKey)
            throws IOException {
        return call("GetCounteragents", CounteragentList.class, "myOrgId", myOrgId,
                "counteragentStatus", counteragentStatus, "afterIndexKey", afterIndexKey);
    }

    public DocumentList GetDocuments(DocumentsFilter filter) throws IOException {
        return call("GetDocuments", DocumentList.class, "filter", filter);
    }

    public Document GetDocument(String boxId, String messageId, String entityId) throws IOException {
        return call("GetDocument", Document.class, "boxId", boxId, "messageId", messageId, "entityId", entityId);
    }

    public byte[] GetEntityContent(String boxId, String messageId, String entityId) throws IOException {
        return call("GetEntityContent", byte[].class, "boxId", boxId, "messageId", messageId, "entityId", entityId);
    }

    public GetDocflowEventsResponse GetDocflowEvents(String boxId, GetDocflowEventsRequest request) throws IOException {
        return call("GetDocflowEvents", GetDocflowEventsResponse.class, "boxId", boxId, "request", request);
    }

    public GetDocflowBatchResponse GetDocflows(String boxId, GetDocflowBatchRequest request) throws IOException {
        return call("GetDocflows", GetDocflowBatchResponse.class, "boxId", boxId, "request", request);
    }

    public ExtendedSignerDetails GetExtendedSignerDetails(String boxId, String thumbprint,
                                                          DocumentTitleType documentTitleType) throws IOException {
        return call("GetExtendedSignerDetails", ExtendedSignerDetails.class, "boxId", boxId, "thumbprint", thumbprint,
                "documentTitleType", documentTitleType);
    }

    public String UploadFileToShelf(byte[] data) throws IOException {
        return call("UploadFileToShelf", String.class, "data", data);
    }

    public byte[] ShelfDownload(String nameOnShelf) throws IOException {
        return call("ShelfDownload", byte[].class, "nameOnShelf", nameOnShelf);
    }

    public Message PostMessage(MessageToPost message) throws IOException {
        return call("PostMessage", Message.class, "message", message);
    }

    public Message PostMessagePatch(MessagePatchToPost patch) throws IOException {
        return call("PostMessagePatch", Message.class, "patch", patch);
    }

    public Message SendDraft(String operationId, Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.DraftToSend draft)
            throws IOException {
        return call("SendDraft", Message.class, "operationId", operationId, "draft", draft);
    }

    public void RecycleDraft(String boxId, String draftId) throws IOException {
        call("RecycleDraft", String.class, "boxId", boxId, "draftId", draftId);
    }

    public PrepareDocumentsToSignResponse PrepareDocumentsToSign(PrepareDocumentsToSignRequest request)
            throws IOException {
        return call("PrepareDocumentsToSign", PrepareDocumentsToSignResponse.class, "request", request);
    }

    public GeneratedFile GenerateTitleXml(String boxId, String documentTypeNamedId, String documentFunction,
                                          String documentVersion, int titleIndex, byte[] userContractData,
                                          String editingSettingId, boolean disableValidation, String letterId,
                                          String documentId) throws IOException {
        return call("GenerateTitleXml", GeneratedFile.class, "boxId", boxId, "documentTypeNamedId", documentTypeNamedId,
                "documentFunction", documentFunction, "documentVersion", documentVersion, "titleIndex", titleIndex,
                "userContractData", userContractData, "editingSettingId", editingSettingId,
                "disableValidation", disableValidation, "letterId", letterId, "documentId", documentId);
    }

    public GeneratedFile GenerateUniversalTransferDocumentXmlForBuyer(UniversalTransferDocumentBuyerTitleInfo info,
                                                                      String boxId, String sellerTitleMessageId,
                                                                      String sellerTitleAttachmentId) throws IOException {
        return call("GenerateUniversalTransferDocumentXmlForBuyer", GeneratedFile.class, "info", info, "boxId", boxId,
                "sellerTitleMessageId", sellerTitleMessageId, "sellerTitleAttachmentId", sellerTitleAttachmentId);
    }

    public GeneratedFile GenerateAcceptanceCertificate552XmlForBuyer(AcceptanceCertificate552BuyerTitleInfo info,
                                                                     String boxId, String sellerTitleMessageId,
                                                                     String sellerTitleAttachmentId) throws IOException {
        return call("GenerateAcceptanceCertificate552XmlForBuyer", GeneratedFile.class, "info", info, "boxId", boxId,
                "sellerTitleMessageId", sellerTitleMessageId, "sellerTitleAttachmentId", sellerTitleAttachmentId);
    }

    public GeneratedFile GenerateTovTorg551XmlForBuyer(TovTorgBuyerTitleInfo info, String boxId,
                                                       String sellerTitleMessageId, String sellerTitleAttachmentId)
            throws IOException {
        return call("GenerateTovTorg551XmlForBuyer", GeneratedFile.class, "info", info, "boxId", boxId,
                "sellerTitleMessageId", sellerTitleMessageId, "sellerTitleAttachmentId", sellerTitleAttachmentId);
    }

    public GeneratedFile GenerateSignatureRejectionXml(String boxId, String messageId, String attachmentId,
                                                       SignatureRejectionInfo info) throws IOException {
        return call("GenerateSignatureRejectionXml", GeneratedFile.class, "boxId", boxId, "messageId", messageId,
                "attachmentId", attachmentId, "info", info);
    }

    public SignatureRejectionInfo ParseSignatureRejectionXml(byte[] xml) throws IOException {
        return call("ParseSignatureRejectionXml", SignatureRejectionInfo.class, "xml", xml);
    }

    public String GeneratePrintFormFromAttachment(String fromBoxId, DocumentType documentType, byte[] content)
            throws IOException {
        return call("GeneratePrintFormFromAttachment", String.class, "fromBoxId", fromBoxId,
                "documentType", documentType, "content", content);
    }

    public PrintFormResult GetGeneratedPrintForm(String printFormId) throws IOException {
        return call("GetGeneratedPrintForm", PrintFormResult.class, "printFormId", printFormId);
    }

    public DocumentZipResult GenerateDocumentZip(String boxId, String messageId, String documentId,
                                                 boolean fullDocflow) throws IOException {
        return call("GenerateDocumentZip", DocumentZipResult.class, "boxId", boxId, "messageId", messageId,
                "documentId", documentId, "fullDocflow", fullDocflow);
    }

    public AsyncMethodResult AutoSignReceipts(String boxId, String certificateThumbprint, String batchKey)
            throws IOException {
        return call("AutoSignReceipts", AsyncMethodResult.class, "boxId", boxId,
                "certificateThumbprint", certificateThumbprint, "batchKey", batchKey);
    }

    public AutosignReceiptsResult WaitAutosignReceiptsResult(String taskId, Integer timeoutInMillis) throws IOException {
        return call("WaitAutosignReceiptsResult", AutosignReceiptsResult.class, "taskId", taskId,
                "timeoutInMillis", timeoutInMillis);
    }

    /** The one HTTP exchange every method goes through. */
    private <T> T call(String method, Class<T> resultType, Object... namedArgs) throws IOException {
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i < namedArgs.length; i += 2) {
            args.put((String) namedArgs[i], namedArgs[i + 1]);
        }
        HttpPost post = new HttpPost(url + "/" + method);
        post.setHeader("Authorization", "DiadocAuth ddauth_api_client_id=" + apiClientId
                + (token == null ? "" : ",ddauth_token=" + token));
        post.setEntity(new ByteArrayEntity(ProtoSupport.GSON.toJson(args).getBytes(StandardCharsets.UTF_8),
                ContentType.APPLICATION_JSON));
        RequestConfig.Builder config = RequestConfig.custom();
        if (httpParameters.get("http.route.default-proxy") instanceof HttpHost) {
            config.setProxy((HttpHost) httpParameters.get("http.route.default-proxy"));
        }
        if (httpParameters.get("http.connection.timeout") instanceof Integer) {
            config.setConnectTimeout((Integer) httpParameters.get("http.connection.timeout"));
        }
        if (httpParameters.get("http.socket.timeout") instanceof Integer) {
            config.setSocketTimeout((Integer) httpParameters.get("http.socket.timeout"));
        }
        post.setConfig(config.build());
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            if (status < 200 || status >= 300) {
                throw new HttpResponseException(status, new String(body, StandardCharsets.UTF_8));
            }
            if (resultType == byte[].class) {
                return resultType.cast(body);
            }
            String text = new String(body, StandardCharsets.UTF_8);
            if (resultType == String.class) {
                return resultType.cast(text);
            }
            // An empty body gives null here for message results. A generated protobuf parseFrom on
            // an empty body gives the type's default instance instead.
            return text.isEmpty() ? null : ProtoSupport.GSON.fromJson(text, resultType);
        }
    }
}
