/*
 * Seeds a fixed set of complex voice commands in one transaction, each with a fixed UUID, a
 * display phrase and a command template containing ${...} placeholders.
 * initStandardComplexCommands calls createCommand once per command. createCommand looks the entity
 * up by id, deleted rows included, and persists a new one only when nothing is found. Running the
 * initializer again therefore adds nothing and leaves edited or deleted commands as they are.
 * Because the ids are fixed, changing an id here makes a second entity instead of updating the
 * first.
 */
package com.telsaria.thesis.core.voicecontrol;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.core.entity.ComplexVoiceCommand;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(VoiceControlInitializer.NAME)
public class VoiceControlInitializerBean implements VoiceControlInitializer {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    /**
     * All createCommand calls run in this single transaction, so each one gets an entity manager
     * from the same unit of work.
     */
    @Override
    @Transactional
    public void initStandardComplexCommands() {

        createCommand("5bbf5374-7c0e-4734-aaf6-2f266e3c3a90",
                "Создать должности",
                "должности создать ${(sw)Название должности} переключить ок закрыть создать должности"
        );

        createCommand("e24baa03-8963-492e-9b6d-649d098bca1b",
                "Создать письмо",
                "создать документ вид письмо переключить ок"
        );

        createCommand("1d5e3a0c-75a5-44d1-b4cf-4fbd3a8ef9f6",
                "Создать дело",
                "дела переключить создать ${(sw)Номер тома}"
        );

        createCommand("9d4bb3e4-569c-457e-9b86-e18d4b4b6593",
                "Создать новый документ",
                "создать документ вид ${(sw)Вид документа} переключить ок"
        );

        createCommand("3d26bf06-d112-48c0-b464-8f95c9a6d642",
                "Зарегистрировать входящее",
                "форма быстрой регистрации ${(sw)Вид документа} переключить канцелярский вид входящий переключить переключить исх ${Исх. №} переключить"
        );

        createCommand("c624e104-d3e6-4b10-b6e9-1617042366e9",
                "Сделать отчет",
                "создать задачу Необходимо подготовить отчет переключить выполнить до ${Выполнить до} переключить отправить исполнителю переключить исполнитель ${Исполнитель} переключить ок"
        );

        createCommand("42fe1124-33ed-442b-8839-6eea1b385961",
                "Открыть совещание по теме",
                "список совещаний расширенный режим добавить условие тема переключить тема ${Тема} переключить 1 изменить"
        );
    }

    /**
     * The id must be a UUID string that UuidProvider.fromString accepts; command and template are
     * used only when the entity does not exist yet.
     */
    protected void createCommand(String id, String command, String template) {
        EntityManager em = persistence.getEntityManager();
        // soft deletion is off so that a deleted command is also found and not recreated
        em.setSoftDeletion(false);
        ComplexVoiceCommand complexVoiceCommand;
        // The finally block turns soft deletion back on even if find throws, so later queries on
        // this entity manager skip deleted rows again.
        try {
            complexVoiceCommand = em.find(ComplexVoiceCommand.class, UuidProvider.fromString(id));
        } finally {
            em.setSoftDeletion(true);
        }
        if (complexVoiceCommand == null) {
            complexVoiceCommand = metadata.create(ComplexVoiceCommand.class);
            // The id is set explicitly so that the next run finds this row by the same UUID.
            complexVoiceCommand.setId(UuidProvider.fromString(id));
            complexVoiceCommand.setCommand(command);
            complexVoiceCommand.setCommandTemplate(template);
            em.persist(complexVoiceCommand);
        }
    }
}
