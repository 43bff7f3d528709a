package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.List;

/**
 * Card access control: reading, copying, granting and removing ACL entries, with propagation to
 * parent or child cards.
 */
public interface CardSecurityService {

    /**
     * Bean name; it carries the "docflow_" prefix.
     */
    String NAME = "docflow_CardSecurityService";

    /**
     * Получение перечня Acl карточки
     *
     * @param card карточка, для которой отбираются acl
     */
    List<SecurityItem> getSecurityItems(Card card);

    /**
     * Получение перечня Acl у родительских карточек в случае, если они существуют
     *
     * @param card карточка, для которой отбираются acl
     */
    List<SecurityItem> getTemplateSecurityItems(Card card);

    /**
     * Перебрасывает разрешения на доступ к карточке с карточки на карточку или с карточки на шаблон
     *
     * @param card            карточка, с которой надо скопировать разрешения
     * @param destinationCard карточка, на которую надо скопировать разрешения (или шаблон)
     * @param permitCodes     список разрешений, которые надо скоприовать
     * @param mode            CopyPermitsMode тип копирования (карточка - карточка, карточка - шаблон, шаблон - карточка, шаблон - шаблон)
     * @param force           копировать ли принудительно
     */
    List<CardAcl> copyPermits(Card card, TsCard destinationCard, Collection<Integer> permitCodes,
                              CopyPermitsMode mode, boolean force);

    /**
     * Сохраняет скопированные карточки в БД
     *
     * @param copiedAcls список скопированных разрешений
     */
    List<SecurityItem> createSecurityItems(List<CardAcl> copiedAcls);

    /**
     * Разрешает доступ к карточке
     *
     * @param card   карточка, для которой указывается доступ
     * @param worker пользователь, которому предоставляется доступ
     */
    List<SecurityItem> permitSecurityAccess(Card card, User worker);

    /**
     * Разрешает доступ к карточке и к либо к родительской либо к дочерним
     *
     * @param card     карточка, для которой указывается доступ
     * @param worker   пользователь, которому предоставляется доступ
     * @param isParent флаг, указывающий на необходимость (в значении false) предоставления доступа к дочерним карточкам,
     *                 использование (в значении true) предоставления доступа к родительским карточкам
     */
    List<SecurityItem> permitSecurityAccess(Card card, User worker, boolean isParent);

    /**
     * Разрешает доступ к карточке и к либо к родительской либо к дочерним
     *
     * @param card     карточка, для которой указывается доступ
     * @param worker   пользователь, которому предоставляется доступ
     * @param isParent флаг, указывающий на необходимость (в значении false) предоставления доступа к дочерним карточкам,
     *                 использование (в значении true) предоставления доступа к родительским карточкам
     * @param force    флаг, указывающий на необходимость простановки ACL
     */
    List<SecurityItem> permitSecurityAccess(Card card, User worker, boolean isParent, boolean force);

    /**
     * Удаляет права конкретного пользователя
     *
     * @param permitTableElement элемент из пермишн подчиненной таблицы, для которой удаляются права
     * @param card               карточка, для которой удаляются права
     * @param user               пользователь, для которого удаляются права
     * @param permit             номер пермиссии
     */
    void deletePermitsForUser(CardAcl permitTableElement, Card card, User user, int permit);

    /**
     * Удаляет права конкретного пользователя
     *
     * @param permitTableElement элемент из пермишн подчиненной таблицы, для которой удаляются права
     * @param card               карточка, для которой удаляются права
     * @param user               пользователь, для которого удаляются права
     * @param permit             номер пермиссии
     * @param isParent           флаг, указывающий на необходимость удаления прав для дочерних (false)
     *                           или родительских (true) карточках
     */
    void deletePermitsForUser(CardAcl permitTableElement, Card card, User user, int permit, boolean isParent);

    /**
     * Удаляет права конкретного пользователя
     *
     * @param permitTableElement элемент из пермишн подчиненной таблицы, для которой удаляются права
     * @param card               карточка, для которой удаляются права
     * @param user               пользователь, для которого удаляются права
     * @param permit             номер пермиссии
     * @param isParent           флаг, указывающий на необходимость удаления прав для дочерних (false)
     *                           или родительских (true) карточках
     * @param force              флаг, указывающий на необходимость установки ACL принудительно
     */
    void deletePermitsForUser(CardAcl permitTableElement, Card card, User user, int permit, boolean isParent, boolean force);

    /**
     * Добавляет доступ к связанным карточкам
     *
     * @param card    карточка, у которой доступ (см всегда true) исспользуется для определения списка карточек,
     *                к которым надо добавить доступ
     */
    void addParentCardAccessFromCard(Card card);

    /**
     * Возможные сочетания объектов, с которых копировать разрешения и на которые копирвать разрешения
     */
    public enum CopyPermitsMode {
        /**
         * На карточку
         */
        CARD_TO_CARD,
        /**
         * На шаблон
         */
        CARD_TO_TEMPLATE,
        /**
         * Из шаблона
         */
        TEMPLATE_TO_CARD,
        /**
         * Из шаблона в шаблон
         */
        TEMPLATE_TO_TEMPLATE
    }
}
