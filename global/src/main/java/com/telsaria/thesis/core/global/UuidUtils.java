package com.telsaria.thesis.core.global;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * UUIDs in short text form: the 16 bytes in URL-safe Base64 without padding (22 characters), as
 * used for document keys and ids in links.
 */
public final class UuidUtils {

    private UuidUtils() {
    }

    public static String toBase64Str(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
    }

    /**
     * Reads a UUID written either in the usual form or by toBase64Str; null for a blank string or
     * one that is neither.
     */
    @Nullable
    public static UUID fromStr(@Nullable String str) {
        if (StringUtils.isBlank(str))
            return null;
        str = str.trim();
        try {
            if (str.length() == 36)
                return UUID.fromString(str);
            byte[] bytes = Base64.getUrlDecoder().decode(str);
            if (bytes.length != 16)
                return null;
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new UUID(buffer.getLong(), buffer.getLong());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
