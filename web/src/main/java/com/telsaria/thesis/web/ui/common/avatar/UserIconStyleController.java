/*
 * Gives Vaadin components CSS class names that show a user's avatar as a background image, adding
 * one CSS rule per user and avatar to the current page. Each of the four style variants has its
 * own session attribute, rule template and class-name template, and all of them go through the
 * same protected addStyle. The session attribute holds a cache keyed by the current UI's hash
 * code. That cache maps user ids to the last avatar key, which is the final URL segment, so a rule
 * is added only when that key changes. Formatted strings are memoised in a map shared by all
 * sessions.
 */
package com.telsaria.thesis.web.ui.common.avatar;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.entity.TsUser;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinSession;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(UserIconStyleController.NAME)
public class UserIconStyleController {

    public static final String NAME = "thesis_UserIconStyleController";

    public static final String DISPLAY_USER_ICON_STYLE = "displayusericon";
    public static final String DISPLAY_USER_ICON_USER_GROUP_ADD_FRAME_STYLE = "displayusericon-user-group-add-frame";

    /**
     * Session attribute names for the three variants. Keeping them separate means a user's rule is
     * added once per variant, because each template produces a different selector.
     */
    public static final String USER_ICON_STYLES_ATTRIBUTE = "addedStyles";
    /**
     * The first argument is the avatar key and the second the image URL. For a key k this yields a
     * `.user-k` rule, matching the ` user-k` class name returned by addStyle.
     */
    public static final String USER_ICON_STYLE = ".user-%s {background-image: url(%s);}";

    public static final String LOOKUP_DISPLAY_USER_ICON_STYLE = "lookup-displayusericon";

    public static final String USER_FILTER_SELECT_ICON_STYLES_ATTRIBUTE = "filterAddedStyles";
    public static final String USER_LOOKUP_ICON_STYLES_ATTRIBUTE = "lookupAddedStyles";
    public static final String USER_ICON_STYLE_FILTER_SELECT = ".user-%s {background-image: url(%s)!important;}";
    public static final String USER_ICON_STYLE_LOOKUP = ".lookup-user-%s .v-filterselect-input{background-image: url(%s)!important;}";

    /**
     * Equals the last segment of the default avatar path, so users whose URL ends there get their
     * class name but no rule is added for them.
     */
    public String userWithoutIconKey = "default-avatar.png"; // key for user without icon

    @Inject
    protected AvatarTools avatarTools;

    @Inject
    protected TimeSource timeSource;

    /**
     * Shared by all sessions; entries not used for an hour are dropped and formatted again on demand.
     */
    protected Map<List<String>, String> stringFormatCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .<List<String>, String>build()
            .asMap();

    /**
     * Returns the base style followed by the user class, for example `displayusericon user-k`. A
     * null user gives an empty string.
     */
    public String getStyle(TsUser user) {
        if (user != null)
            return DISPLAY_USER_ICON_STYLE + addStyle(user);
        return "";
    }

    public String getUserGroupAddStyle(TsUser user) {
        if (user != null)
            return DISPLAY_USER_ICON_USER_GROUP_ADD_FRAME_STYLE + addStyle(user);
        return "";
    }

    public String getFilterSelectOptionStyle(TsUser user) {
        if (user != null)
            return DISPLAY_USER_ICON_STYLE +
                    addStyle(user, USER_FILTER_SELECT_ICON_STYLES_ATTRIBUTE, USER_ICON_STYLE_FILTER_SELECT, " user-%s");
        return "";
    }

    public String getLookupFieldStyle(TsUser user) {
        if (user != null)
            return LOOKUP_DISPLAY_USER_ICON_STYLE +
                    addStyle(user, USER_LOOKUP_ICON_STYLES_ATTRIBUTE, USER_ICON_STYLE_LOOKUP, " lookup-user-%s");
        return "";
    }

    public String addStyle(TsUser user) {
        return addStyle(user, USER_ICON_STYLES_ATTRIBUTE, USER_ICON_STYLE, " user-%s");
    }

    /**
     * The user must not be null. The last key is read before getUserKey runs, because getUserKey
     * overwrites the stored key. Reading it afterwards would make the change check always see
     * equal keys, so no new rule would ever be added.
     */
    protected String addStyle(TsUser user, String cacheName, String dynamicStyle, String dynamicStyleName) {
        //Получить список всех ключей, инициализировать если не существует
        Map<UUID, String> usersStyles = getUserIconStylesOrInitialize(cacheName);

        String lastKey = usersStyles.get(user.getId());

        //если ответ клиенту уже формируется, новые стили добавить нельзя -
        //возвращаем имя стиля по последнему известному ключу
        if (AppUI.getCurrent().getConnectorTracker().isWritingResponse()) {
            return stringFormatCached(dynamicStyleName, lastKey);
        }

        // getUserKey records the new key for this UI, so the next call with an unchanged avatar
        // skips adding the rule.
        String userKey = getUserKey(user, cacheName);
        if ((lastKey == null || !lastKey.equals(userKey)) && !userKey.equals(userWithoutIconKey)) {
            // Passing false avoids a middleware lookup while styles are being built. The URL is
            // the same one getUserKey derived its key from.
            String imgURL = avatarTools.getUserAvatarUrl(user, false);
            String style = stringFormatCached(dynamicStyle, userKey, imgURL);
            Page.getCurrent().getStyles().add(style);
        }
        return stringFormatCached(dynamicStyleName, userKey);
    }

    /**
     * The first element is the format string and the rest are its arguments. The list is the cache
     * key and compares by content, so `(" user-%s", "k")` is formatted once and then reused.
     */
    protected String stringFormatCached(String... stringAndFormatArgs) {
        List<String> cacheKeyAsList = Arrays.asList(stringAndFormatArgs);

        String cached = stringFormatCache.get(cacheKeyAsList);

        if (cached == null) {
            cached = String.format(stringAndFormatArgs[0],
                    Arrays.copyOfRange(stringAndFormatArgs, 1, stringAndFormatArgs.length, Object[].class));
            stringFormatCache.put(cacheKeyAsList, cached);
        }

        return cached;
    }

    /**
     * Keeps the text after the last slash, for example `a/b/c.png` becomes `c.png`. A URL with no
     * slash is returned whole.
     */
    public String getKeyFromUrl(String avatarUrl) {
        return avatarUrl.substring(avatarUrl.lastIndexOf('/') + 1);
    }

    @SuppressWarnings("unchecked")
    protected Map<UUID, String> getUserIconStylesOrInitialize(String cacheName) {
        Cache<Integer, Map<UUID, String>> userIconStyles =
                (Cache<Integer, Map<UUID, String>>) VaadinSession.getCurrent().getAttribute(cacheName);
        if (userIconStyles == null) {
            userIconStyles = createStylesCache();
            VaadinSession.getCurrent().setAttribute(cacheName, userIconStyles);
        }
        Map<UUID, String> addedUsers = userIconStyles.getIfPresent(AppUI.getCurrent().hashCode());
        if (addedUsers == null) {
            addedUsers = new HashMap<>();
            userIconStyles.put(AppUI.getCurrent().hashCode(), addedUsers);
        }
        return addedUsers;
    }

    //возвращает ключ из Url по которому в стилях определяется фотография для пользователя
    protected String getUserKey(TsUser user, String cacheName) {
        Map<UUID, String> addedUsers = getUserIconStylesOrInitialize(cacheName);
        String lastKey = addedUsers.get(user.getId());
        String newKey = getKeyFromUrl(avatarTools.getUserAvatarUrl(user, false));
        if (lastKey == null || !lastKey.equals(newKey)) {
            addedUsers.put(user.getId(), newKey);
        }
        return newKey;
    }

    /**
     * Entries not read for an hour are dropped. That UI then starts with an empty map, so its
     * rules are added again on the next call.
     */
    protected Cache<Integer, Map<UUID, String>> createStylesCache() {
        return CacheBuilder.newBuilder()
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build();
    }
}
