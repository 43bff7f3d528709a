/*
 * Helpers for the Diadoc API client. They cover a connection check that maps each failure to a
 * ConnectionToLdiServiceResult, conversions between Java epoch milliseconds and the tick counts in
 * protobuf timestamps, box id normalisation, title type selection by document format and side, and
 * hex encoding of box event index keys. Every member except tryConnection is static and keeps no
 * state.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos;
import Diadoc.Api.Proto.TimestampProtos;

import com.google.protobuf.ByteString;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.core.app.legaldoc.OperatorEdmTools;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.ConnectionToLdiServiceResult;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.params.ConnRoutePNames;

@ManagedBean(DiadocTools.NAME)
public class DiadocTools {

    public final static String NAME = "ts_DiadocTools";

    protected final static String BOX_ID_SEPARATOR = "@";

    protected final static String BOX_ID_DOMAIN_PART = "diadoc.ru";

    protected final static String BOX_ID_SUFFIX = BOX_ID_SEPARATOR + "diadoc.ru";

    /**
     * Offset in ticks added when converting from milliseconds; a time of 0 maps to exactly this
     * value.
     */
    protected static final long CS_UNIX_TICKS_DIFF = 621355968000000000L;

    /**
     * Checks the credentials and box id locally, then authenticates and fetches the box, returning
     * OK only when both calls succeed. Every failure is reported as a result code rather than
     * thrown.
     */
    public ConnectionToLdiServiceResult tryConnection(String apiClientId, String url,
                                                      String apiProxyHost, String apiProxyPort,
                                                      OperatorEdm operatorEdm) {
        String login = operatorEdm.getLogin();
        String password = operatorEdm.getPassword();
        String boxId = operatorEdm.getBoxId();
        if (StringUtils.isBlank(login) || StringUtils.isBlank(password)) {
            return ConnectionToLdiServiceResult.INCORRECT_CREDENTIALS_ERROR;
        }
        // A box id without the suffix is rejected before any network call.
        if (StringUtils.isBlank(boxId) || !StringUtils.endsWithIgnoreCase(boxId, BOX_ID_SUFFIX)) {
            return ConnectionToLdiServiceResult.ILLEGAL_BOX_ID_FORMAT_ERROR;
        }
        try {
            DiadocApi diadocApi = new DiadocApi(apiClientId, url);
            // A proxy is set only when a host is given; a null or non-numeric port then makes
            // Integer.valueOf throw, and the RuntimeException handler turns that into
            // UNKNOWN_ERROR.
            if (apiProxyHost != null) {
                HttpHost proxy = new HttpHost(apiProxyHost, Integer.valueOf(apiProxyPort), "http");
                diadocApi.setHttpParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
            // The stored password is decrypted only here, just before authentication.
            diadocApi.Authenticate(login, AppBeans.get(OperatorEdmTools.class).decryptPassword(password));
            diadocApi.GetBox(operatorEdm.getBoxId());
        } catch (KeyManagementException e) {
            return ConnectionToLdiServiceResult.KEY_ERROR;
        } catch (NoSuchAlgorithmException e) {
            return ConnectionToLdiServiceResult.UNSUPPORTED_CRYPTOGRAPHIC_ALGORITHM_ERROR;
        } catch (HttpResponseException e) {
            // This handler must come before the IOException one because HttpResponseException is a
            // kind of IOException. Status 400, 401 and 404 get specific codes, and any other
            // status gives UNKNOWN_ERROR.
            switch (e.getStatusCode()) {
                case HttpStatus.SC_BAD_REQUEST:
                    return ConnectionToLdiServiceResult.ILLEGAL_BOX_ID_FORMAT_ERROR;
                case HttpStatus.SC_UNAUTHORIZED:
                    return ConnectionToLdiServiceResult.INCORRECT_CREDENTIALS_ERROR;
                case HttpStatus.SC_NOT_FOUND:
                    return ConnectionToLdiServiceResult.UNKNOWN_BOX_ID_ERROR;
                default:
                    return ConnectionToLdiServiceResult.UNKNOWN_ERROR;
            }
        } catch (IOException e) {
            return ConnectionToLdiServiceResult.CONNECTION_PROBLEM_ERROR;
        } catch (RuntimeException e) {
            return ConnectionToLdiServiceResult.UNKNOWN_ERROR;
        } catch (Exception e) {
            return ConnectionToLdiServiceResult.UNKNOWN_ERROR;
        }
        return ConnectionToLdiServiceResult.OK;
    }


    /**
     * Converts epoch milliseconds to ticks by multiplying by 10000 and adding the offset; for
     * example, 1000 ms gives 621355968010000000.
     */
    public static long timeToCsTicks(long time) {
        return CS_UNIX_TICKS_DIFF + time * 10000;
    }

    public static long dateToCsTicks(Date date) {
        return timeToCsTicks(date.getTime());
    }

    /**
     * Inverse of timeToCsTicks; the long division drops the part finer than a millisecond, so
     * 621355968010009999 gives 1000.
     */
    public static long csTicksToTime(long ticks) {
        return (ticks - CS_UNIX_TICKS_DIFF) / 10000;
    }

    public static Date csTicksToDate(long ticks) {
        long time = csTicksToTime(ticks);
        return new Date(time);
    }

    public static Date csTimestampToDate(TimestampProtos.Timestamp timestamp) {
        return csTicksToDate(timestamp.getTicks());
    }

    public static long csTimestampToTime(TimestampProtos.Timestamp timestamp) {
        return csTicksToTime(timestamp.getTicks());
    }

    /**
     * Заменяет идентификатор в BoxId на строку, полученную из uuid
     *
     * @param boxId строка в формате {id}@{domain}, где первая часть - идентификатор
     * @return строку, где первая часть приведена к формату UUID через {@link UuidProvider#fromString}
     */
    public static String getUuidBoxId(String boxId) {
        // StringUtils.split treats adjacent separators as one and drops empty parts. A box id
        // without "@" gets the default domain, and anything after a second "@" is dropped.
        String[] parts = StringUtils.split(boxId, BOX_ID_SEPARATOR);
        String id = parts[0];
        String domain = parts.length > 1
                ? parts[1]
                : BOX_ID_DOMAIN_PART;
        UUID uuid = UuidProvider.fromString(id);
        return uuid.toString() + BOX_ID_SEPARATOR + domain;
    }

    /**
     * UCD_189_ORDER selects the Ucd title types, and every other format, including null, falls
     * back to Utd; buyer picks the buyer title, otherwise the seller title.
     */
    public static ExtendedSignerProtos.DocumentTitleType getDocumentTitleType(EdmDocumentFormat edmDocumentFormat, boolean buyer) {
        if (EdmDocumentFormat.UCD_189_ORDER.equals(edmDocumentFormat)) {
            if (buyer) {
                return ExtendedSignerProtos.DocumentTitleType.UcdBuyer;
            } else {
                return ExtendedSignerProtos.DocumentTitleType.UcdSeller;
            }
        } else {
            if (buyer) {
                return ExtendedSignerProtos.DocumentTitleType.UtdBuyer;
            } else {
                return ExtendedSignerProtos.DocumentTitleType.UtdSeller;
            }
        }
    }

    // Box Event Index Key кодируется в hex (0-9A-F) для представления в строковом виде,
    // а на входе декодируется обратно в байтовую последовательность.
    public static String encodeIndexKey(ByteString indexKey) {
        // Produces upper-case hex with two characters per byte, so the bytes 0x0A 0xFF give "0AFF"
        // and an empty key gives "".
        return new String (Hex.encodeHex(indexKey.toByteArray(), false));
    }

    /**
     * Reverses encodeIndexKey; an odd number of characters or a non-hex character throws
     * DecoderException.
     */
    public static ByteString decodeIndexKey(String indexKey) throws DecoderException {
        return ByteString.copyFrom(Hex.decodeHex(indexKey.toCharArray()));
    }

}
