package com.telsaria.thesis.core.notification;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Card;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Реализация этого интерфейса предназначена для построения параметров для шаблона сообщения.
 * На входе все методы получают карту, которую передавал вызывающий клиент при попытке отправить уведомление.
 */
public interface NotificationParamBuilderAPI {

    /**
     * Bean name under which the builder is looked up.
     */
    String NAME = "thesis_NotificationParamBuilder";

    /**
     * Этот метод возвращает тему письма.
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     * @return тема письма
     */
    String getSubject(Map<String, Object> parameters);

    /**
     * Этот метод отвечает за построение сообщения, которое является целью рассылки.
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     * @return сообщение
     */
    String getMainMessage(Map<String, Object> parameters);

    /**
     * Этот метод отвечает за построение локали для уведомления.
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     * @return локаль
     */
    Locale getLocale(Map<String, Object> parameters);

    /**
     * Этот метод отвечает за вычисление получателя уведомления.
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     * @return получатель
     */
    User getUser(Map<String, Object> parameters);

    /**
     * Этот метод отвечает за вычисление документа, по которому идет уведомление.
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     * @return документ
     */
    Card getCard(Map<String, Object> parameters);

    /**
     * Этот метод отвечает за формирование описания карты
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     * @param isLink - флаг, который показывает, будет ли включена в описание ссылка на карту
     * @param isThemeLink - флаг, который показывает, будет ли тема оформлена ссылкой на карту
     * @return строку - представление карты
     */
    String getCardDetailedDescription(Map<String, Object> parameters, boolean isLink, boolean isThemeLink);

    /**
     * Данный метод возвращает список пар <Участник, Роль участника>
     * @param params - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     */
    List<Pair<String, String>> getParticipants(Map<String, Object> params);

    /**
     * Данный метод возвращает список пар <Исполнитель, <Переход, Комментарий>>
     * @param params - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     */
    List<Pair<String, Pair<String,String>>> getAvailableProcessOutcomes(Map<String, Object> params);

    /**
     * Метод вычисляет список адресов электронной почты для рассылки.
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     * @return список пар, первый String - email, второй String - комментарий
     */
    List<Pair<String, String>> getMailList(Map<String, Object> parameters);

    /**
     * Этот метод возвращает текст, который будет расположен рядом со ссылкой для перехода в карту.
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     * @return текст, соответствующий смыслу "для открытия вкладки документа перейдите по ссылке"
     */
    String getOpenCardLinkMsg(Map<String, Object> parameters);

    /**
     * Метод генерирует веб-ссылку для перехода к карте
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     * @return веб-ссылка на карту
     */
    String getCardLink(Map<String, Object> parameters);

    /**
     * Этот метод вычисляет срок исполнения.
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     */
    @Nullable
    Date getFinishBeforeDate(Map<String, Object> parameters);

    /**
     * Метод возвращает признак необходимости комментария в уведомлении.
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     */
    String getNeedUserComment(Map<String, Object> parameters);

    /**
     * Метод возвращает комментарий, относящийся к уведомлению.
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     * @return строка с комментарием
     */
    String getUserComment(Map<String, Object> parameters);

    /**
     * Метод возвращает имя пользователя для комментария, относящегося к уведомлению.
     * @param parameters - параметры, переданные вызывающим клиентом при попытке отправить уведомление
     * @return строка с именем пользователя
     */
    String getCommentUserName(Map<String, Object> parameters);

    /**
     * Заполняет переданную карту параметрами групп задач
     *
     * @param parameters входящий набор параметров, по которым производится генерация
     */
    void buildTaskGroupTasks(Map<String, Object> parameters);

    /**
     * Fills the given map with meeting solution parameters, like the task group method above.
     */
    void buildMeetingSolutionParams(Map<String, Object> parameters);

    /**
     * Fills the given map with meeting question parameters.
     */
    void buildMeetingQuestionParams(Map<String, Object> parameters);

    /**
     * Wraps the text in a link to the card; the flag chooses the theme-link form.
     */
    String wrapWithCardLink(String text, Map<String, Object> parameters, boolean isThemeLink);

}
