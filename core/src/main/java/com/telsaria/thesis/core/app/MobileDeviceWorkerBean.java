/*
 * Registers and maintains the mobile devices bound to users. validateDevice rejects payloads that
 * lack a device type or both identifiers. createOrUpdateMobileDevice finds an existing device
 * through loadMobileDevice by imei, deviceId and appId. If one is found, it copies the payload
 * onto it and merges it; if not, it builds a new entity with convert and persists it. Each
 * database step runs in its own transaction from Persistence, so loaded entities come back
 * detached and are written with merge. Other methods list a user's devices, clear a device's push
 * token or detach a device from its user.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.mobile.rest.dto.MobileDevicePayload;
import com.telsaria.thesis.core.app.mobile.rest.exception.DeviceValidationException;
import com.telsaria.thesis.core.entity.mobile.MobileDevice;

import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean("thesis_MobileDeviceWorker")
public class MobileDeviceWorkerBean implements MobileDeviceWorker {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected Authentication authentication;

    protected Log log = LogFactory.getLog(MobileDeviceWorkerBean.class);

    @Override
    public void validateDevice(MobileDevicePayload device) throws DeviceValidationException {
        if (device == null) {
            throw new DeviceValidationException(getMsg("deviceInfoRequired"));
        }
        // StringUtils.isEmpty treats null and "" the same, but a blank such as " " counts as
        // present.
        if (StringUtils.isEmpty(device.getDeviceId()) && StringUtils.isEmpty(device.getImei())) {
            throw new DeviceValidationException(getMsg("deviceIdentifierRequired"));
        }
        if (device.getType() == null) {
            throw new DeviceValidationException(getMsg("deviceTypeRequired"));
        }
    }

    @Override
    public MobileDevice createOrUpdateMobileDevice(MobileDevicePayload devicePayload, User user) {
        // The lookup runs in its own transaction before the write, so a found device is detached
        // and must be merged. If both identifiers are empty, loadMobileDevice returns null and a
        // new device is created.
        MobileDevice mobileDevice = loadMobileDevice(devicePayload.getDeviceId(), devicePayload.getImei(), devicePayload.getAppId());
        if (mobileDevice != null) {
            // imei and deviceId are not touched here because they are what matched. The payload
            // must not be null, since it is dereferenced above.
            updateMobileDevice(mobileDevice, devicePayload, user);
            return persistence.getTransaction().execute(new Transaction.Callable<MobileDevice>() {
                @Override
                public MobileDevice call(EntityManager em) {
                    // merge returns the managed copy, and that copy, not the passed instance, is
                    // returned to the caller.
                    return em.merge(mobileDevice);
                }
            });
        } else {
            return persistence.getTransaction().execute(new Transaction.Callable<MobileDevice>() {
                @Override
                public MobileDevice call(EntityManager em) {
                    // The new entity is built inside the transaction, so persist makes it part of
                    // this unit of work, and it is committed when execute returns.
                    MobileDevice newDevice = convert(devicePayload, user);
                    em.persist(newDevice);
                    return newDevice;
                }
            });
        }
    }

    @Override
    public List<MobileDevice> loadUserMobileDevices(User user) {
        return persistence.getTransaction().execute(new Transaction.Callable<List<MobileDevice>>() {
            @Override
            public List<MobileDevice> call(EntityManager em) {
                // Filters on the user's id, so the user passed in must not be null.
                return em.createQuery("select d from ts$MobileDevice d where d.user.id = :userId", MobileDevice.class)
                        .setParameter("userId", user.getId())
                        .getResultList();
            }
        });
    }

    @Override
    public void clearNotificationToken(MobileDevice mobileDevice) {
        persistence.getTransaction().execute(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                // The token is cleared on the caller's own instance before the merge, so the
                // caller sees the change even though merge works on a managed copy.
                mobileDevice.setNotificationToken(null);
                em.merge(mobileDevice);
            }
        });
    }

    @Override
    public void unlinkMobileDeviceFromUser(MobileDevicePayload devicePayload) {
        MobileDevice mobileDevice = loadMobileDevice(devicePayload.getDeviceId(), devicePayload.getImei(),
                devicePayload.getAppId());
        // When no device matches the payload, the method returns without any write and without an
        // error.
        if (mobileDevice != null) {
            persistence.getTransaction().execute(new Transaction.Runnable() {
                @Override
                public void run(EntityManager em) {
                    mobileDevice.setUser(null);
                    em.merge(mobileDevice);
                }
            });
        }
    }

    protected MobileDevice loadMobileDevice(final String deviceId, final String imei, final String appId) {
        // Refusing to query when neither identifier is given ensures the where clause always holds
        // an imei or deviceId condition. Otherwise a query on appId alone, or an empty "where",
        // could be built.
        if (StringUtils.isEmpty(deviceId) && StringUtils.isEmpty(imei)) {
            log.warn("call loadMobileDevice with empty deviceId and imei - return null");
            return null;
        }
        return persistence.getTransaction().execute(new Transaction.Callable<MobileDevice>() {
            @Override
            public MobileDevice call(EntityManager em) {
                // Only non-empty inputs become conditions, joined with "and". Example: imei "A1",
                // empty deviceId, appId "app" gives "d.imei = :imei and UPPER(d.appId) = :appId".
                // The parameter binding below uses the same tests, and the two must stay in step
                // or the query has an unbound or unknown parameter.
                String queryString = "select d from ts$MobileDevice d where ";
                List<String> whereClauses = Lists.newArrayList();
                if (StringUtils.isNotEmpty(imei)) {
                    whereClauses.add("d.imei = :imei");
                }
                if (StringUtils.isNotEmpty(deviceId)) {
                    whereClauses.add("d.deviceId = :deviceId");
                }
                if (StringUtils.isNotEmpty(appId)) {
                    // Matching on appId ignores case: the column is upper-cased here and the bound
                    // value at the appId binding below.
                    whereClauses.add("UPPER(d.appId) = :appId");
                }
                queryString = queryString + StringUtils.join(whereClauses, " and ");
                TypedQuery<MobileDevice> query = em.createQuery(queryString, MobileDevice.class);
                if (StringUtils.isNotEmpty(imei)) {
                    query.setParameter("imei", imei);
                }
                if (StringUtils.isNotEmpty(deviceId)) {
                    query.setParameter("deviceId", deviceId);
                }
                if (StringUtils.isNotEmpty(appId)) {
                    query.setParameter("appId", appId.toUpperCase());
                }
                // Loads the device with the "edit" view's attributes before it is changed and
                // merged by the caller.
                query.setViewName("edit");
                // getFirstResult yields the first match or null. The query has no ordering, so
                // when several rows match, which one comes back is not fixed.
                return query.getFirstResult();
            }
        });
    }

    protected MobileDevice convert(MobileDevicePayload devicePayload, User user) {
        // Copies every payload field, including both identifiers and the push token, and binds the
        // device to the given user, which may be null.
        MobileDevice mobileDevice = metadata.create(MobileDevice.class);
        mobileDevice.setImei(devicePayload.getImei());
        mobileDevice.setDeviceId(devicePayload.getDeviceId());
        mobileDevice.setOsId(devicePayload.getOsId());
        mobileDevice.setOsVersion(devicePayload.getOsVersion());
        mobileDevice.setAppId(devicePayload.getAppId());
        mobileDevice.setAppVersion(devicePayload.getAppVersion());
        mobileDevice.setType(devicePayload.getType());
        mobileDevice.setNotificationToken(devicePayload.getNotificationToken());
        mobileDevice.setUser(user);
        return mobileDevice;
    }

    /**
     * Unlike convert, this keeps imei and deviceId. Every other field, including nulls from the
     * payload, overwrites the stored value, and the device is reassigned to the given user.
     */
    protected void updateMobileDevice(MobileDevice mobileDevice, MobileDevicePayload devicePayload, User user) {
        mobileDevice.setOsId(devicePayload.getOsId());
        mobileDevice.setOsVersion(devicePayload.getOsVersion());
        mobileDevice.setAppId(devicePayload.getAppId());
        mobileDevice.setAppVersion(devicePayload.getAppVersion());
        mobileDevice.setType(devicePayload.getType());
        mobileDevice.setNotificationToken(devicePayload.getNotificationToken());
        mobileDevice.setUser(user);
    }

    protected String getMsg(String key) {
        // Messages are looked up by the runtime class, so a subclass resolves keys from its own
        // message pack.
        return messages.getMessage(getClass(), key);
    }
}
