/*
 * Looks up a postal tracking number through the injected operation-history client and maps the
 * response into a PostTrackerSearchResult holding PostTrackerOperation entries. The request is
 * built with the language taken from the session locale and credentials from ThesisConfig, then
 * sent. The first history record supplies a text summary. Every record is mapped through the put*
 * helpers into one operation each. Sender and recipient are collected onto the shared result
 * instead. Service faults are logged and rethrown as RussianPostLoaderException with a localized
 * message chosen per fault type.
 */
package com.telsaria.thesis.core.app.russianpost;

import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.RussianPostLoaderService;
import com.telsaria.thesis.core.app.russianpost.operationhistory.AuthorizationFault;
import com.telsaria.thesis.core.app.russianpost.operationhistory.LanguageFault;
import com.telsaria.thesis.core.app.russianpost.operationhistory.OperationHistoryFault;
import com.telsaria.thesis.core.app.russianpost.operationhistory.OperationHistoryInterface;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.Address;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.AddressParameters;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.AuthorizationHeader;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.FinanceParameters;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.ItemParameters;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.OperationHistoryData;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.OperationHistoryRecord;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.OperationHistoryRequest;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.OperationParameters;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.Rtm02Parameter;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.UserParameters;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.PostTrackerOperation;
import com.telsaria.thesis.core.entity.PostTrackerSearchResult;
import com.telsaria.thesis.core.exception.RussianPostLoaderException;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("thesis_RussianPostLoaderService")
public class RussianPostLoaderServiceBean implements RussianPostLoaderService {

    @Inject
    protected Messages messages;

    @Inject
    protected OperationHistoryInterface operationHistory;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Configuration configuration;

    protected Log log = LogFactory.getLog(RussianPostLoaderServiceBean.class);

    @Override
    public PostTrackerSearchResult loadPostTrackInfo(String trackId) throws RussianPostLoaderException {
        try {
            // just in case gives low letters
            String trackIdU = trackId.toUpperCase();

            OperationHistoryData historyData = getOperationHistoryData(trackIdU);
            List<OperationHistoryRecord> historyRecords = historyData.getHistoryRecord();

            // if no history records are found - returns null
            if (historyRecords == null || historyRecords.isEmpty()) {
                return null;
            }

            // Only the first record feeds the summary text and the result's item id.
            PostTrackerSearchResult trackerSearchResult = createPostTrackerSearchResult(trackIdU, historyRecords.get(0));

            LinkedList<PostTrackerOperation> resultOperations = new LinkedList<>();
            for (OperationHistoryRecord historyRecord : historyRecords) {
                PostTrackerOperation status = new PostTrackerOperation();

                putOperationParameters(status, historyRecord.getOperationParameters());
                putAddressParameters(status, historyRecord.getAddressParameters());
                putItemParameters(status, historyRecord.getItemParameters());
                putFinanceParameters(status, historyRecord.getFinanceParameters());
                // User parameters go onto the shared result, not the per-record operation. A later
                // record with a non-blank sender or recipient overwrites an earlier one, so the
                // last non-blank value wins.
                putUserParameters(trackerSearchResult, historyRecord.getUserParameters());

                // addFirst reverses the response order: records [A, B, C] become [C, B, A], so the
                // last record returned comes first.
                resultOperations.addFirst(status);
            }
            trackerSearchResult.setPostTrackerOperations(resultOperations);
            return trackerSearchResult;

        } catch (AuthorizationFault e) {
            log.error(e.getMessage());
            throw new RussianPostLoaderException(messages.getMessage(RussianPostLoaderException.class, "russianPostLoaderException.AuthorizationFault"));

        } catch (OperationHistoryFault e) {
            log.error(e.getMessage());
            throw new RussianPostLoaderException(messages.getMessage(RussianPostLoaderException.class, "russianPostLoaderException.OperationHistoryFault"));

        } catch (LanguageFault e) {
            log.error(e.getMessage());
            throw new RussianPostLoaderException(messages.getMessage(RussianPostLoaderException.class, "russianPostLoaderException.LanguageFault"));
        }
    }

    protected PostTrackerSearchResult createPostTrackerSearchResult(String trackId, OperationHistoryRecord firstRecord) {
        PostTrackerSearchResult trackerSearchResult = new PostTrackerSearchResult();

        trackerSearchResult.setItemId(trackId);

        StringBuilder received = new StringBuilder();

        // Like putAddressParameters, missing address or item parameters are tolerated and simply
        // contribute nothing to the summary.
        AddressParameters addressParameters = firstRecord.getAddressParameters();
        // Address and item data may be absent; each missing piece simply adds no line to the
        // summary.
        Address operationAddress = addressParameters != null ? addressParameters.getOperationAddress() : null;
        if (operationAddress != null && StringUtils.isNotBlank(operationAddress.getDescription())) {
            received.append(operationAddress.getDescription()).append('\n');
        }

        ItemParameters itemParameters = firstRecord.getItemParameters();
        if (itemParameters != null && StringUtils.isNotBlank(itemParameters.getComplexItemName())) {
            received.append(itemParameters.getComplexItemName()).append('\n');
        }
        Rtm02Parameter mailRank = itemParameters != null ? itemParameters.getMailRank() : null;
        if (mailRank != null && StringUtils.isNotBlank(mailRank.getName())) {
            received.append(mailRank.getName()).append('\n');
        }
        Rtm02Parameter postMark = itemParameters != null ? itemParameters.getPostMark() : null;
        if (postMark != null && StringUtils.isNotBlank(postMark.getName())) {
            received.append(postMark.getName()).append('\n');
        }

        // For removing last line feed
        if (received.length() > 0) {
            received.deleteCharAt(received.length() - 1);
        }

        trackerSearchResult.setReceived(received.toString());

        return trackerSearchResult;
    }

    protected OperationHistoryData getOperationHistoryData(String trackId) throws LanguageFault, AuthorizationFault, OperationHistoryFault {
        OperationHistoryRequest historyRequest = new OperationHistoryRequest();
        historyRequest.setBarcode(trackId);
        historyRequest.setMessageType(0);
        setLanguage(historyRequest);

        AuthorizationHeader authorizationHeader = new AuthorizationHeader();
        // Credentials are read from configuration on every call, so changed settings apply to the
        // next lookup.
        authorizationHeader.setLogin(configuration.getConfig(ThesisConfig.class).getRussianPostLogin());
        authorizationHeader.setPassword(configuration.getConfig(ThesisConfig.class).getRussianPostPassword());
        // In a SOAP header, mustUnderstand "1" requires the receiver to process this header or
        // fail, not ignore it.
        authorizationHeader.setMustUnderstand("1");

        return operationHistory.getOperationHistory(historyRequest, authorizationHeader);
    }

    protected void setLanguage(OperationHistoryRequest historyRequest) {
        String locale = userSessionSource.getLocale().getLanguage();
        // Any language code starting with "ru" selects RUS. Every other code, such as "en" or
        // "de", falls back to ENG.
        if (locale.startsWith("ru")) {
            historyRequest.setLanguage("RUS");
        } else {
            historyRequest.setLanguage("ENG");
        }
    }

    protected void putOperationParameters(PostTrackerOperation status, OperationParameters operationParameters) {
        if (operationParameters == null) {
            return;
        }

        XMLGregorianCalendar operDate = operationParameters.getOperDate();
        if (operDate != null) {
            // The XML calendar is converted through GregorianCalendar to a java.util.Date.
            status.setDate(operDate.toGregorianCalendar().getTime());
        }

        // Only the names of the operation type and attribute are kept. Missing ones leave the
        // fields unset.
        if (operationParameters.getOperType() != null) {
            status.setOperation(operationParameters.getOperType().getName());
        }
        if (operationParameters.getOperAttr() != null) {
            status.setAttribute(operationParameters.getOperAttr().getName());
        }
    }

    protected void putAddressParameters(PostTrackerOperation status, AddressParameters addressParameters) {
        if (addressParameters == null) {
            return;
        }

        Address operationAddress = addressParameters.getOperationAddress();
        // The index is stored as the zip code and the description as the post office name. The
        // destination address below fills the matching destination fields.
        if (operationAddress != null) {
            status.setPlaceZipCode(operationAddress.getIndex());
            status.setPlacePostOfficeName(operationAddress.getDescription());
        }
        Address destinationAddress = addressParameters.getDestinationAddress();
        if (destinationAddress != null) {
            status.setDestinationZipCode(destinationAddress.getIndex());
            status.setDestinationAddress(destinationAddress.getDescription());
        }
    }

    protected void putItemParameters(PostTrackerOperation status, ItemParameters itemParameters) {
        if (itemParameters == null) {
            return;
        }

        BigInteger mass = itemParameters.getMass();
        // Zero or negative masses are skipped, leaving weight unset. Otherwise the value is
        // divided by 1000, so 1250 becomes 1.25.
        if (mass != null && mass.longValue() > 0) {
            status.setWeight(mass.longValue() / 1000d);
        }
    }

    protected void putFinanceParameters(PostTrackerOperation status, FinanceParameters financeParameters) {
        if (financeParameters == null) {
            return;
        }

        BigInteger value = financeParameters.getValue();
        // Both finance amounts use the same rule: only positive values are stored, divided by
        // 1000. A value of 150000 becomes 150.0, and a zero payment leaves payment on delivery
        // unset.
        if (value != null && value.longValue() > 0) {
            status.setDeclaredValue(value.longValue() / 1000d);
        }
        BigInteger payment = financeParameters.getPayment();
        if (payment != null && payment.longValue() > 0) {
            status.setPaymentOnDelivery(payment.longValue() / 1000d);
        }
    }

    protected void putUserParameters(PostTrackerSearchResult trackerSearchResult, UserParameters userParameters) {
        if (userParameters == null) {
            return;
        }

        String sender = userParameters.getSndr();
        // Blank values (null, empty or whitespace) are skipped, so a value set from an earlier
        // record is kept.
        if (StringUtils.isNotBlank(sender)) {
            trackerSearchResult.setSender(sender);
        }

        String recipient = userParameters.getRcpn();
        if (StringUtils.isNotBlank(recipient)) {
            trackerSearchResult.setRecipient(recipient);
        }
    }
}
