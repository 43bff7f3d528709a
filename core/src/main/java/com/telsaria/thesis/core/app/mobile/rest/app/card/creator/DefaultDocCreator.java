/*
 * Creates Doc cards for the mobile REST API, for any Doc entity except the three names in
 * isStandardEditionDocEntity. initializeNewCard loads the document kind, then fills office data,
 * department and organization, the creation time and, for ON_CREATE numerators, the number.
 * afterCreation assigns the number for ON_COMMIT numerators instead. The kind drives both which
 * fields are filled and which are required, and subclasses change behaviour by overriding the
 * small protected steps.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.creator;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.app.NumerationWorker;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.init.DocFieldsInitializer;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardCreationException;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.FieldInfoContainer;
import com.telsaria.thesis.core.entity.NumeratorType;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@SuppressWarnings("SpringJavaAutowiredMembersInspection")
@Component(DefaultDocCreator.NAME)
public class DefaultDocCreator<T extends Doc> extends BaseCardCreator<T> {

    public static final String NAME = "thesis_defaultDocCreator";

    @Inject
    protected Configuration configuration;

    @Inject
    protected NumerationWorker numerationWorker;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected DocFieldsInitializer docFieldsInitializer;

    @Override
    public boolean isApplicableTo(CardMobileClientMetadata cardMobileClientMetadata) {
        String entityName = cardMobileClientMetadata.getEntityName();
        // The match is by Java class assignability, so any Doc subclass entity qualifies unless
        // its name is one of the three excluded ones.
        return !isStandardEditionDocEntity(entityName) && Doc.class.isAssignableFrom(metadata.getClassNN(entityName).getJavaClass());
    }

    protected boolean isStandardEditionDocEntity(String entityName) {
        return Lists.newArrayList("df$SimpleDoc", "df$Contract", "df$MeetingDoc").contains(entityName);
    }

    @Override
    public void initializeNewCard(T card, UUID cardKindId) {
        super.initializeNewCard(card, cardKindId);

        DocKind docKind = null;
        // A null kind id and an id with no matching DocKind both end in the same 400 error, which
        // reuses TaskCreator's message key.
        if (cardKindId != null) {
            docKind = persistence.getEntityManager().find(DocKind.class, cardKindId, "browse");
        }
        if (docKind == null) {
            throw new CardCreationException(messages.getMessage(TaskCreator.class, "CardCreationException.cardKindNotFoundMsg"), 400);
        }
        // The kind must be set before the steps below, because needToFillDepartment,
        // needToFillOwner and setNumberOnCreate all read it from the card.
        card.setDocKind(docKind);

        initDocOfficeData(card);

        initDepartmentAndOrganization(card);
        setDateTime(card);
        setNumberOnCreate(card);
        postInitialize(card);

    }

    protected void initDepartmentAndOrganization(T card) {
        docFieldsInitializer.initDepartmentAndOrganization(this, card, needToFillDepartment(card), needToFillOwner(card));
    }

    protected void postInitialize(T card) {
        docFieldsInitializer.postInitialize(this,card);
    }

    protected void setDateTime(T card) {
        card.setDateTime(timeSource.currentTimestamp());
    }

    protected boolean needToFillDepartment(T card) {
        return isDocKindContainsAndVisibleField(card.getDocKind(), "department");
    }

    protected boolean needToFillOwner(T card) {
        return isDocKindContainsAndVisibleField(card.getDocKind(), "owner");
    }

    protected boolean isDocKindContainsAndVisibleField(DocKind kind, String fieldName) {
        // Returns the visible flag of the first field with that name. A field missing from the
        // kind counts as not visible.
        for (FieldInfo fieldInfo : kind.getFields()) {
            if (fieldName.equals(fieldInfo.getName())) {
                return fieldInfo.getVisible();
            }
        }
        return false;
    }

    protected void initDocOfficeData(T card){
        // Office data is persisted at once and linked in both directions before the remaining
        // initialization steps run.
        DocOfficeData officeData = metadata.create(DocOfficeData.class);
        officeData.setDoc(card);
        persistence.getEntityManager().persist(officeData);
        card.setDocOfficeData(officeData);
    }

    protected void setNumberOnCreate(T card){
        // A number already present, for example one sent by the client, is kept. Only ON_CREATE
        // kinds are numbered here; ON_COMMIT kinds wait for afterCreation.
        if(StringUtils.isBlank(card.getNumber())){
            if(NumeratorType.ON_CREATE.equals(card.getDocKind().getNumeratorType())){
                card.setNumber(numerationWorker.getNextNumber(card));
            }
        }
    }

    @Override
    protected List<String> getRequiredProperties(MetaClass metaClass, FieldInfoContainer kind) {
        List<String> requiredProperties = super.getRequiredProperties(metaClass, kind);
        List<FieldInfo> fields = kind.getFields(false);
        for (FieldInfo field : fields) {
            if(field.getRequired() && field.getVisible()){
                String fullPropertyName = field.getName();
                // A kind field may name a property of the document itself or of its office data,
                // so the direct name is tried first and the docOfficeData path second. Example: a
                // required visible field x that is missing on the card but present on office data
                // becomes docOfficeData.x. If neither property exists, the field is not added to
                // the required list.
                MetaProperty property = metaClass.getProperty(fullPropertyName);
                if(property == null){
                    fullPropertyName = "docOfficeData." + fullPropertyName;
                    property = metaClass.getProperty(fullPropertyName);
                }
                if(property != null){
                    requiredProperties.add(fullPropertyName);
                }
            }
        }
        return requiredProperties;
    }

    @Override
    protected void afterCreation(T card){
        if(StringUtils.isBlank(card.getNumber())){
            if(NumeratorType.ON_COMMIT.equals(card.getDocKind().getNumeratorType())){
                card.setNumber(numerationWorker.getNextNumber(card));
            }
        }
    }


}
