/*
 * Posts a batch of push notifications as JSON to an external push service and parses its reply.
 * Settings come from PushNotificationConfig on each call. The call returns null without any HTTP
 * traffic when sending is disabled, the batch is empty, or the host, login or password is blank.
 * Otherwise each entity is mapped to a PushNotificationData, the credentials and production flag
 * are wrapped around them in one request, and the body is sent in a single POST. The ObjectMapper
 * built in init() is used both ways, so JSON field names are snake_case.
 */
package com.telsaria.thesis.core.app.notification.push.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.core.app.notification.push.PushNotificationConfig;
import com.telsaria.thesis.core.app.notification.push.service.dto.PushNotificationData;
import com.telsaria.thesis.core.app.notification.push.service.dto.SendPushRequest;
import com.telsaria.thesis.core.app.notification.push.service.dto.SendPushResponse;
import com.telsaria.thesis.core.entity.mobile.MobileDevice;
import com.telsaria.thesis.core.entity.mobile.push.PushNotification;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

@ManagedBean(PushNotificationSenderAPI.NAME)
public class PushNotificationSender implements PushNotificationSenderAPI {

    /**
     * Joined to the configured host to form the endpoint URL.
     */
    protected static final String PATH = "app-portal/rest/push/send";

    /**
     * Set only in init(), so sendPushNotifications depends on the container having run init()
     * first.
     */
    protected ObjectMapper mapper;

    protected Log log = LogFactory.getLog(PushNotificationSender.class);


    @PostConstruct
    public void init() {
        mapper = new ObjectMapper();
        // Snake case turns a property such as deviceType into device_type, both when writing
        // requests and when reading the reply.
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
    }


    @Override
    public SendPushResponse sendPushNotifications(List<PushNotification> pushNotifications) {
        PushNotificationConfig config = AppBeans.get(Configuration.class).getConfig(PushNotificationConfig.class);
        if (!config.isEnabled()) {
            log.warn("Sending push notifications is disabled");
            return null;
        }

        if (pushNotifications.isEmpty()) {
            return null;
        }

        String url = config.getServiceHost();
        String login = config.getServiceLogin();
        String password = config.getServicePassword();

        // All three settings are needed, because the login and password travel in the request body
        // and the host builds the URL.
        if (StringUtils.isBlank(url) || StringUtils.isBlank(login) || StringUtils.isBlank(password)) {
            log.error("Push notifications could not send: check push service properties");
            return null;
        }


        // One data item per notification, in the order given.
        List<PushNotificationData> dataList = Lists.newArrayList();
        for (PushNotification pushNotification : pushNotifications) {
            dataList.add(createPushNotificationData(pushNotification));
        }

        SendPushRequest sendPushRequest = new SendPushRequest();
        sendPushRequest.setLogin(login);
        sendPushRequest.setPassword(password);
        sendPushRequest.setProduction(config.isProduction());
        sendPushRequest.setNotifications(dataList);

        StringEntity pushRequestEntity;
        try {
            String jsonRequestBody = mapper.writeValueAsString(sendPushRequest);
            // the request body carries the service credentials, so only the notifications are logged
            if (log.isDebugEnabled()) {
                log.debug("pushRequestEntity notifications =\n" + mapper.writeValueAsString(dataList));
            }
            // The body is encoded as UTF-8 to match the charset declared in the Content-type
            // header.
            pushRequestEntity = new StringEntity(jsonRequestBody, StandardCharsets.UTF_8.name());
        } catch (JsonProcessingException e) {
            log.error("Could not create push request json entity", e);
            return null;
        }

        // A slash is added only when the host lacks one, so a host value with or without a
        // trailing "/" gives exactly one slash before PATH.
        HttpPost post = new HttpPost(url + (url.endsWith("/") ? "" : "/") + PATH);
        ContentType jsonContentType = ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), StandardCharsets.UTF_8.name());
        post.setHeader("Content-type", jsonContentType.toString());
        post.setEntity(pushRequestEntity);

        SendPushResponse sendPushResponse = null;
        // A new client is built for each call and closed by try-with-resources. Any failure,
        // whether an I/O error or a reply that is not valid JSON, is logged and leaves the result
        // null.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()){
            HttpResponse httpResponse = client.execute(post);
            // The status code is only logged; the body of a non-2xx reply is still parsed as a
            // SendPushResponse.
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            log.debug("Thesis-ws send push response code = " + statusCode);

            HttpEntity httpEntity = httpResponse.getEntity();
            String response = EntityUtils.toString(httpEntity);
            log.debug("Thesis-ws send push response =\n" + response);

            sendPushResponse = mapper.readValue(response, SendPushResponse.class);
        } catch (Exception e) {
            log.error("", e);
        }
        return sendPushResponse;
    }

    /**
     * Copies the routing data (device type and token) from the notification's device. Card and
     * card info are optional, so their ids become null when they are absent.
     */
    protected PushNotificationData createPushNotificationData(PushNotification pushNotification) {
        MobileDevice mobileDevice = pushNotification.getMobileDevice();
        PushNotificationData data = new PushNotificationData();
        data.setId(pushNotification.getId());
        data.setDeviceType(mobileDevice.getType());
        data.setToken(mobileDevice.getNotificationToken());
        data.setType(pushNotification.getType());
        data.setMessage(pushNotification.getMessage());
        data.setCardId(pushNotification.getCard() != null ? pushNotification.getCard().getId() : null);
        data.setNotificationId(pushNotification.getCardInfo() != null ? pushNotification.getCardInfo().getId() : null);
        return data;
    }
}
