package com.telsaria.thesis.core.app;

import com.telsaria.bali.datastruct.Tree;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.CardUserInfo;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.util.List;
import java.util.UUID;

/**
 * Card hierarchies, relations, actors and assignments; several trees are built from the same root
 * through different kinds of link.
 */
public interface CardService {

    /**
     * Bean name; it carries the "docflow_" prefix.
     */
    String NAME = "docflow_CardService";

    /**
     * Получение полной иерархии связанных документов
     * @param rootCard карточка, с которой осуществляется строительство дерева
     * @param login логин пользователя
     * @param role номер роли пользователя по отношению к карточке
     */
    Tree<Card> getFullCardHierarchy(Card rootCard, String login, String role);

    /**
     * Получение прямой последовательности связанных документов
     * @param rootCard карточка, с которой осуществляется строительство дерева
     */
    Tree<Card> getCorrespondenceHistory(Card rootCard);

    /**
     * Получение прямой последовательности связанных документов
     * @param rootCard карточка, с которой осуществляется строительство дерева
     */
    Tree<Card> getCorrespondenceHistory(Card rootCard, boolean cacheObjects);

    /**
     * Получение иерархии связанных документов (родитель/дочерняя карточка)
     * @param card карточка, с которой начинается построение дерева
     */
    Tree<Card> getCardHierarchy(Card card);

    /**
     * Получение последовательности зависимых от текущей карточки объектов
     * @param card карточка, для которой отбираются зависимые от неё объекты
     */
    Tree<Card> getCardDependents(Card card);
    
    /**
     * Получение иерархии связанных документов (родитель/дочерняя карточка - дочерние)
     * @param card карточка, с которой начинается построение дерева
     */
    Tree<Card> getFullCardHierarchy(Card card);

    /**
     * Проверяет является ли <tt>descendant</tt> прямым или косвенным потомком <tt>predecessor</tt>
     * @param descendant проверяемая дочерная карта
     * @param predecessor родительская карта, для которой осуществляется проверка наличия связи
     * @param view параметры, загяжаемые в экземпляры CardRelation при строительстве списка связей
     * @param tsDocCardRelationTypeEnum тип связи между карточками, используемый при проверке наличия связи
     */
    boolean isDescendant(Card descendant, Card predecessor, View view, String tsDocCardRelationTypeEnum);

    /**
     * Удаляет дочернюю карточку, связанную корреспондентски
     * @param childCard карточка, для которой осуществляется удаление
     */
    void removeCard(Card childCard);
    
    /**
     * Последовательно наполяет список связанных документов с карточкой
     * @param card карточка, для которой отбираются дочерние карточки
     */
    List<Card> loadChildCards(Card card);

    /**
     * Наполяет список связанных документов с карточкой по типам связи
     * @param parentCard карточка, для которой отбираются дочерние карточки
     * @param tsDocCardRelationTypeEnum тип связи между карточками, используемый при отборе дочерних карточек
     */
    List<Card> loadChildCards(Card parentCard, String tsDocCardRelationTypeEnum);

    /**
     * Получение количества связей карточки
     * @param card карточка, по которой отбираются связи
     */
    Integer getCardRelationsCount(Card card);

    /**
     * Формирование списка активных ответственных по карточке с учетом веток
     * @param card карточка
     */
    List<User> getCurrentActors(Card card);

    /**
     * Получение строкового представления списка актуальных ответственных по карточке с учетом веток
     * @param card карточка
     */
    String getCurrentActorsString(Card card);

    /**
     * Like getCurrentActorsString, but shows each actor by name, or by login where no name is set.
     */
    String getCurrentActorsNameOrLogin(Card card);

    /**
     * Получение списка карточек, у который текущий пользователь
     * является либо исполнителем, либо
     * непрочитанным ответственным
     */
    List<Card> getCardsForCurrentUserActor();
    
    /**
     * Получение количества напоминаний для карточки
     * @param card карточка, для которой количество напоминаний
     */
    Integer getCardRemindersCount(Card card);

    /**
     * Определение наличия единственного, актуального отчета об ознакомлении с карточкой конкретного пользователя
     * @param card карточка, для которой отслеживается наличие отчета об ознакомлении
     * @param user пользователь, с указанием которого отчет ищется
     */
    public CardUserInfo getImportantCardUserInfo(Card card, User user);

    /**
     * Создает процесс над переданной карточкой и пытается по данным из
     * ответственных заполнить роли процесс участниками.
     *
     * @param card Карточка, поумолчанию, над которой исполняется процесс
     * @param proc процесс, который создается
     * @return карточка, над которой запущен процесс
     */
    Card createCardProcAndFillRoles(Card card, Proc proc);

    /**
     * Находит последнее задание, по которому идет обработка
     *
     * @param card карточка, по которой идет поиск
     */
    Assignment findActiveAssignment(Card card);

    /**
     * Получает идентификаторы всех активных не на паузе заданий, по операции
     * согласования, связанных с карточкой.
     *
     * @param card карточка
     */
    List<UUID> getActiveAssignmentsIds(Card card);

    /**
     * Returns the assignment entities themselves rather than only their ids, as
     * getActiveAssignmentsIds does.
     */
    List<Assignment> getActiveAssignments(Card card);

    /**
     * Формирует строковое представление списка карточек, связанных
     * указанной с помощью transferredFrom, replyTo, затем развертывает
     * порожденные этим списком цепочки по parent
     *
     * @param rootCard карточка, с которой осуществляется строительство дерева
     */
    Tree<Card> getCorrespondenceDescendants(final Card rootCard);

    /**
     * Формирует строковое представление списка карточек, связанных
     * указанной с помощью transferredFrom, replyTo
     *
     * @param rootCard карточка, с которой осуществляется строительство дерева
     */
    Tree<Card> getCorrespondenceAncestors(final Card rootCard);

    /**
     * Формирует строковое представление списка карточек, связанных
     * указанной с помощью parent
     *
     * @param rootCard карточка, с которой осуществляется строительство дерева
     */
    Tree<Card> getHierarchyDescendants(final Card rootCard);

    /**
     * Формирует строковое представление списка карточек, связанных
     * указанной с помощью представителя
     *
     * @param rootCard карточка, с которой осуществляется строительство дерева
     */
    Tree<Card> getHierarchyAncestors(final Card rootCard);

    /**
     * Возвращает пометку об удалении для карточки
     *
     * @param card проверяемая карточка
     */
    boolean isCardDeleted(final Card card);

    /**
     * Checks by id only, so the card itself does not have to be loaded.
     */
    boolean cardHasAttachments(UUID cardId);

    /**
     * Returns important cards, restricted to the given card meta classes.
     */
    List<Card> getImportantCards(List<MetaClass> cardMetaClasses);

    /**
     * Reloads the card with the named view and returns it as cls; a wrong cls fails when cast.
     */
    public <T extends Card> T reloadCard(Card card, Class<T> cls, String view);
}
