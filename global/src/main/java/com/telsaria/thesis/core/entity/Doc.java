/*
 * Persistent document card that extends the base card with registration, correspondence, money and
 * signing attributes, plus a set of named extra fields. Its setters all follow one pattern: keep
 * the previous value, assign, then call propertyChanged only when
 * InstanceUtils.propertyValueEquals reports a difference. Some pairs of fields are kept in step by
 * their setters: docKind with the inherited category, and date with dateTime. The copyFrom
 * overloads all end in one method that fills this document from another one, adding every entity
 * it creates to a caller-supplied commit set. Derived display properties read related data through
 * getIfAccessible or isPropertyAccessible and fall back to null or an empty string.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.MorphologyTools;
import com.telsaria.thesis.core.app.SecurityTools;
import com.telsaria.thesis.core.enums.DocLgiSigningStatus;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.enums.MorphologyCase;
import com.telsaria.thesis.core.global.CardRolesHelper;
import com.telsaria.thesis.core.global.HasVersion;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

import static com.telsaria.thesis.core.global.TsPersistenceHelper.getIfAccessible;
import static com.telsaria.thesis.core.global.TsPersistenceHelper.isPropertyAccessible;

/**
 * Rows live in DF_DOC and share their primary key with the card row through CARD_ID, while
 * discriminator 100 marks this card type. The instance name is built from getDescriptionIfLoaded,
 * so it does not read description directly.
 */
@Entity(name = "df$Doc")
@Table(name = "DF_DOC")
@DiscriminatorValue("100")
@PrimaryKeyJoinColumn(name = "CARD_ID", referencedColumnName = "ID")
@NamePattern("%s|descriptionIfLoaded")
public class Doc extends TsCard implements BelongOrganization, HasVersion, HasProject, Templatable, HasCustomScreenHistoryCaption {

    private static final long serialVersionUID = 8152910192913195923L;

    /**
     * Named key-value pairs owned by this document; they are cascaded with it and deleted with it.
     * Entries are looked up by fieldName, and putExtraField keeps at most one entry per name for
     * the names it writes.
     */
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "doc", targetEntity = DocExtraField.class, cascade = CascadeType.ALL)
    protected Collection<DocExtraField> extraFields = new HashSet<>();

    /**
     * Template flag, false by default; copyFrom branches on it for both the source and the target.
     */
    @Column(name = "IS_TEMPLATE")
    protected Boolean template = false;

    @Column(name = "TEMPLATE_NAME", length = 200)
    protected String templateName;

    /**
     * Document this one is a version of. When it is set before copyFrom runs, numbers, resolution
     * and dates are carried over from the source.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VERSION_OF_ID")
    protected Doc versionOf;

    /**
     * setDocKind also writes this value into the inherited category field, and
     * getFieldInfoContainer returns it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOC_KIND_ID")
    protected DocKind docKind;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CATEGORY_ID")
    protected DocCategory docCategory;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    /**
     * Starts as an empty string, not null.
     */
    @Column(name = "NUMBER_", length = 50)
    protected String number = "";

    /**
     * Full timestamp. setDateTime also derives date from it, and setDate copies its value here.
     */
    @Column(name = "DATETIME")
    protected Date dateTime;

    /**
     * Mapped as a DATE column, so only the day part is stored, even when the field holds a full
     * timestamp.
     */
    @Column(name = "DATE_")
    @Temporal(TemporalType.DATE)
    protected Date date;

    /**
     * Filled in postConstruct when the instance is created; only the day is persisted.
     */
    @Column(name = "CREATE_DATE")
    @Temporal(TemporalType.DATE)
    protected Date createDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OWNER_ID")
    protected Employee owner;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DEPARTMENT_ID")
    protected Department department;

    @Lob
    @Column(name = "COMMENT_", length = 65000)
    protected String comment;

    /**
     * Holds the enum id; getDocOfficeDocKind and setDocOfficeDocKind convert it to and from
     * DocOfficeDocKind.
     */
    @Column(name = "DOC_OFFICE_DOC_KIND")
    protected String docOfficeDocKind;

    @Column(name = "INCOME_DATE")
    @Temporal(TemporalType.DATE)
    protected Date incomeDate;

    @Column(name = "INCOME_NO", length = 50)
    protected String incomeNo;

    @Column(name = "OUTCOME_DATE")
    @Temporal(TemporalType.DATE)
    protected Date outcomeDate;

    @Column(name = "OUTCOME_NO", length = 50)
    protected String outcomeNo;

    @Column(name = "REGISTERED")
    protected Boolean registered = false;

    @Column(name = "DOUBLE_REGISTERED")
    protected Boolean doubleRegistered = false;

    @Lob
    @Column(name = "RESOLUTION", length = 10000)
    protected String resolution;

    @Column(name = "FINISH_DATE_PLAN")
    @Temporal(TemporalType.DATE)
    protected Date finishDatePlan;

    /**
     * Many-to-many link through the TM_CARD_PROJECT join table, keyed by this card's id and the
     * project's id.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "TM_CARD_PROJECT",
            joinColumns = @JoinColumn(name = "CARD_ID", referencedColumnName = "ID"),
            inverseJoinColumns = @JoinColumn(name = "PROJECT_ID", referencedColumnName = "ID")
    )
    @Composition
    protected Set<Project> projects;

    /**
     * Deleting a project is denied while this document still refers to it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROJECT_ID")
    @OnDeleteInverse(DeletePolicy.DENY)
    protected Project project;

    /**
     * Office data is mapped by its doc property, cascaded on all operations, and deleted together
     * with this document.
     */
    @OneToOne(fetch = FetchType.LAZY, mappedBy = "doc", cascade = {CascadeType.ALL})
    @OnDelete(DeletePolicy.CASCADE)
    protected DocOfficeData docOfficeData;

    @Column(name = "GLOBAL")
    protected Boolean global = Boolean.FALSE;

    @Column(name = "AVAILABLE_FOR_ALL")
    protected Boolean availableForAll = Boolean.FALSE;

    @Column(name = "OVERDUE")
    protected Boolean overdue = Boolean.FALSE;

    @Column(name = "REG_NO", length = 50)
    protected String regNo;

    @Column(name = "REG_DATE")
    @Temporal(TemporalType.DATE)
    protected Date regDate;

    @Column(name = "ENDORSEMENT_START_DATE")
    protected Date endorsementStartDate;

    @Column(name = "ENDORSEMENT_END_DATE")
    protected Date endorsementEndDate;

    @Column(name = "APPROVAL_DATE")
    protected Date approvalDate;

    @Column(name = "ENDORSED")
    protected Boolean endorsed = Boolean.FALSE;

    @Column(name = "IMPORTED")
    protected Boolean imported = false;

    @Column(name = "THEME", length = 650)
    protected String theme;

    @Column(name = "ARCHIVED")
    protected Boolean isArchivedDoc = false;

    @Column(name = "POST_TRACKING_NUMBER", length = 20)
    protected String postTrackingNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTRACTOR_ID")
    @OnDeleteInverse(DeletePolicy.DENY)
    protected Contractor contractor;

    /**
     * setAmount, setVatRate and setVatAmount all round to two decimals, half up, before storing.
     */
    @Column(name = "AMOUNT", length = 17)
    protected BigDecimal amount;

    @Column(name = "VAT_INCLUSIVE")
    protected Boolean vatInclusive;

    @Column(name = "VAT_RATE", length = 17)
    protected BigDecimal vatRate;

    @Column(name = "VAT_AMOUNT", length = 17)
    protected BigDecimal vatAmount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CURRENCY_ID")
    protected Currency currency;

    /**
     * Optional link to a package; deleting the package is denied while this document refers to it.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @OnDeleteInverse(DeletePolicy.DENY)
    @JoinColumn(name = "PACKAGE_DOC_ID")
    protected PackageDoc packageDoc;

    @SystemLevel
    @Column(name = "LGI_SIGN_REQUIRED")
    protected Boolean lgiSignRequired;

    /**
     * Stored as the integer id of DocLgiSigningStatus and exposed only as the enum through its
     * getter and setter.
     */
    @SystemLevel
    @Column(name = "LGI_SIGNING_IN_STATUS")
    protected Integer lgiSigningInStatus;

    @SystemLevel
    @Column(name = "LGI_SIGNING_OUT_STATUS")
    protected Integer lgiSigningOutStatus;

    /**
     * The timestamp comes from the TimeSource bean rather than the system clock directly.
     */
    @PostConstruct
    protected void postConstruct() {
        createDate = AppBeans.get(TimeSource.class).currentTimestamp();
    }

    public Collection<DocExtraField> getExtraFields() {
        return extraFields;
    }

    /**
     * All setters in this class share this shape: the old value is captured before assignment so
     * that listeners get both values, and no event is raised when the new value equals the old
     * one.
     */
    public void setExtraFields(Collection<DocExtraField> extraFields) {
        Collection __prev = getExtraFields();
        this.extraFields = extraFields;
        if (!InstanceUtils.propertyValueEquals(__prev, getExtraFields())) {
            propertyChanged("extraFields", __prev, getExtraFields());
        }
    }

    /**
     * True only when the value returned by getIfAccessible for "template" equals Boolean.TRUE; a
     * null or false result gives false.
     */
    @Override
    public boolean isTemplateInstance() {
        return Boolean.TRUE.equals(getIfAccessible(this, "template"));
    }

    /**
     * Joins the localized "Doc.template" message and the entity caption in the genitive case for
     * the given locale with one space between them.
     */
    @Override
    public String getTemplatePrefix(Locale locale) {
        Messages messages = AppBeans.get("cuba_Messages");
        return messages.getMessage(Doc.class, "Doc.template") + " " + AppBeans.get(MorphologyTools.class).getEntityCaption(getClass(), locale, MorphologyCase.GENITIVE);
    }

    /**
     * Linear scan that returns the value of the first entry whose name matches. It returns null
     * when there are no extra fields or no entry matches. fieldName must be non-null because
     * equals is called on it.
     */
    public String getExtraField(String fieldName) {
        if (extraFields == null || extraFields.isEmpty()) {
            return null;
        }
        for (DocExtraField f: extraFields) {
            if (fieldName.equals(f.getFieldName()))
                return f.getFieldValue();
        }
        return null;
    }

    /**
     * Only names are compared; the value of the argument is ignored. It returns false for a null
     * argument or a null collection.
     */
    public boolean containsExtraField(DocExtraField docExtraField) {
        boolean contains = false;
        if (extraFields != null && docExtraField != null)
            contains = containsKeyExtraField(docExtraField.getFieldName());
        return contains;
    }

    /**
     * Unlike containsExtraField, this does not check extraFields for null. Every stored entry must
     * have a non-null name, because equals is called on the stored name.
     */
    public boolean containsKeyExtraField(String key) {
        boolean containsKey = false;
        for (DocExtraField docExtraField : extraFields)
            if (docExtraField.getFieldName().equals(key)) {
                containsKey = true;
                break;
            }
        return containsKey;
    }

    /**
     * The passed entity is never stored itself. Only its name and value go to putExtraField, which
     * updates an existing entry with that name or creates a new one.
     */
    public void addExtraField(DocExtraField docExtraField) {
        String name = docExtraField.getFieldName();
        String value = docExtraField.getFieldValue();

        putExtraField(name, value);
    }

    /**
     * Upsert by name. A matching entry gets the new value and is taken out and put back; otherwise
     * a new DocExtraField bound to this document is created. Unlike extraCopyFrom, no commit set
     * is involved here.
     */
    public void putExtraField(String argName, String argValue) {

        DocExtraField docExtraField = null;
        for (DocExtraField f: extraFields) {
            if (argName.equals(f.getFieldName())) {
                docExtraField = f;
                docExtraField.setFieldValue(argValue);
                // Iteration stops right after the removal, so the loop never advances an iterator
                // over a collection it has just changed, which would throw
                // ConcurrentModificationException.
                extraFields.remove(f);
                break;
            }
        }
        if (docExtraField==null) {
            docExtraField = new DocExtraField (this, argName, argValue);
        }
        extraFields.add (docExtraField);
    }

    /**
     * setVersionOf must run before copyFrom, because copyFrom checks this.versionOf to decide
     * whether to carry over numbers, resolution and dates. Signatures are copied, all attachment
     * versions are kept, and the copied attachments keep their original creator and creation time.
     */
    public void createVersion(Doc srcDoc, Set<com.telsaria.cuba.core.entity.Entity> toCommit) {
        setVersionOf(srcDoc);
        setNumber(srcDoc.getNumber());
        setCreator(srcDoc.getCreator());
        setSubstitutedCreator(srcDoc.getSubstitutedCreator());
        copyFrom(srcDoc, toCommit, true, false, true);
    }

    /**
     * Uses a throwaway commit set, so the caller cannot see which new child entities were created.
     */
    public void copyFrom(Doc srcDoc) {
        copyFrom(srcDoc, new HashSet());
    }

    /**
     * Plain copy: no signatures, only the latest attachment versions, and new creator and
     * timestamps on the copied attachments.
     */
    public void copyFrom(Doc srcDoc, Set<com.telsaria.cuba.core.entity.Entity> toCommit) {
        copyFrom(srcDoc, toCommit, false, true, false);
    }

    public void copyFrom(Doc srcDoc, Set<com.telsaria.cuba.core.entity.Entity> toCommit, boolean copySignatures, boolean onlyLastAttachmentsVersion,
                         boolean useOriginalAttachmentCreatorAndCreateTs) {
        copyFrom(srcDoc, toCommit, copySignatures, onlyLastAttachmentsVersion, useOriginalAttachmentCreatorAndCreateTs, false);
    }

    /**
     * Defaults copyAllVersionMainAttachment to false.
     */
    public void copyFrom(Doc srcDoc, Set<com.telsaria.cuba.core.entity.Entity> toCommit, boolean copySignatures, boolean onlyLastAttachmentsVersion,
                         boolean useOriginalAttachmentCreatorAndCreateTs, boolean copyAllVersionMainAttachment) {
        copyFrom(srcDoc, toCommit, copySignatures, onlyLastAttachmentsVersion, useOriginalAttachmentCreatorAndCreateTs, copyAllVersionMainAttachment, true);
    }

    /**
     * Defaults copyAttachments to true. The method below does the whole copy.
     */
    public void copyFrom(Doc srcDoc, Set<com.telsaria.cuba.core.entity.Entity> toCommit, boolean copySignatures, boolean onlyLastAttachmentsVersion,
                         boolean useOriginalAttachmentCreatorAndCreateTs, boolean copyAllVersionMainAttachment, boolean copyAttachments) {
        // Both arguments are required; a null source or a null commit set throws
        // IllegalArgumentException before anything is changed.
        if (srcDoc == null) {
            throw new IllegalArgumentException("srcDoc is null");
        }

        if (toCommit == null) {
            throw new IllegalArgumentException("toCommit collection is null");
        }

        // The target itself goes into the commit set first, so the caller commits it together with
        // the children created below.
        toCommit.add(this);

        Metadata metadata = AppBeans.get(Metadata.NAME);
        SecurityTools securityTools = AppBeans.get("thesis_SecurityTools");

        // Processes, roles and a missing docKind are copied only when both documents have exactly
        // the same runtime class; a subclass instance does not qualify.
        if (this.getClass() == srcDoc.getClass()) {
            if (srcDoc.procs != null) {
                // The process list is replaced, so any processes already on this document are
                // dropped.
                procs = new ArrayList<>(srcDoc.procs.size());
                for (CardProc srcCardProc : srcDoc.getProcs()) {
                    Proc srcCardProcProc = srcCardProc.getProc();
                    // The original meta class is resolved so that, when the entity is extended,
                    // the card-type check uses the base entity's name.
                    MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(getMetaClass());
                    if (originalMetaClass == null) {
                        originalMetaClass = getMetaClass();
                    }
                    // A source process is copied when its cardTypes string is empty or contains
                    // the entity name, which is a plain substring test. For example, cardTypes
                    // "df$Contract" checked against "df$Doc" does not match, so that process is
                    // skipped.
                    if (srcCardProcProc != null && (StringUtils.isEmpty(srcCardProcProc.getCardTypes())
                            || srcCardProcProc.getCardTypes().contains(originalMetaClass.getName()))) {
                        CardProc cp = AppBeans.get(Metadata.class).create(CardProc.class);
                        cp.setCard(this);
                        cp.setProc(srcCardProcProc);
                        // Copied process links start inactive but keep the source sort order.
                        cp.setActive(false);
                        cp.setSortOrder(srcCardProc.getSortOrder());
                        getProcs().add(cp);
                        toCommit.add(cp);
                    }
                }
            }

            // Roles are replaced as well. Only the roles that SecurityTools reports as assignable
            // are copied, and each one is cast to TsCardRole.
            if (srcDoc.getRoles() != null) {
                roles = new ArrayList<>(srcDoc.getRoles().size());
                Collection<CardRole> assignableCardRoles = securityTools.getAssignable(srcDoc.getRoles());
                for (CardRole srcRole : srcDoc.getRoles()) {
                    if (assignableCardRoles.contains(srcRole)) {
                        TsCardRole role = metadata.create(TsCardRole.class);
                        role.setCard(this);
                        role.copyFrom((TsCardRole) srcRole);
                        getRoles().add(role);
                        toCommit.add(role);
                    }
                }
            }

            // An existing docKind on the target wins over the source's.
            if (docKind == null) {
                setDocKind(srcDoc.getDocKind());
            }
        }

        // Description and parentCardAccess are always taken. parentCard is taken only when the
        // inherited updateParentCardFromTemplate flag is set.
        description = srcDoc.description;
        if (updateParentCardFromTemplate) {
            parentCard = srcDoc.parentCard;
        }
        parentCardAccess = srcDoc.parentCardAccess;

        if (srcDoc.attachments != null && copyAttachments) {
            // Files already attached to this document; any source attachment whose file is among
            // them is skipped, so copying twice does not duplicate attachments.
            Set<FileDescriptor> thisFiles = new HashSet<>();
            if (this.attachments != null) {
                for (CardAttachment cardAttachment : this.attachments) {
                    thisFiles.add(cardAttachment.getFile());
                }
            } else {
                // Created only when this document had no list, which guarantees that the add calls
                // below have a list to add to.
                attachments = new ArrayList<>(srcDoc.attachments.size());
            }

            // Maps each head attachment (one with no versionOf) to its older versions. Example: A,
            // then A1 and A2 both with versionOf A, gives {A: [A1, A2]}; when
            // onlyLastAttachmentsVersion is set, it gives {A: []}. The null check keeps a head
            // that is met after its old versions from wiping their list.
            Map<Attachment, List<CardAttachment>> map = new HashMap<>();
            for (CardAttachment attachment : srcDoc.attachments) {
                Attachment lastVersion = attachment.getVersionOf();
                if (lastVersion == null || onlyLastAttachmentsVersion) {
                    if (lastVersion == null && map.get(attachment) == null) {
                        map.put(attachment, new ArrayList<>());
                    }
                } else {
                    List<CardAttachment> oldVersions = map.get(lastVersion);
                    if (oldVersions == null) {
                        oldVersions = new ArrayList<>();
                    }
                    oldVersions.add(attachment);
                    map.put(lastVersion, oldVersions);
                }
            }

            // An old version marked main drops its head's whole group and becomes its own entry
            // with no history, unless copyAllVersionMainAttachment is set. Example: with A1 main
            // and a version of A, {A: [A1, A2]} becomes {A1: []}.
            for (CardAttachment attachment : srcDoc.attachments) {
                if (attachment.getVersionOf() != null) {
                    if (attachment instanceof ThesisCardAttachment) {
                        ThesisCardAttachment thesisCardAttachment = (ThesisCardAttachment) attachment;
                        if (thesisCardAttachment.getMain() && !copyAllVersionMainAttachment) {
                            map.remove(attachment.getVersionOf());
                            map.put(attachment, new ArrayList<>());
                        }
                    }
                }
            }

            // Each group whose head file is not already present produces a new attachment copied
            // from the head. Its old versions are copied, linked to the new head through
            // setVersionOf, and each one is filtered by file the same way. Source attachments are
            // cast to ThesisCardAttachment.
            for (Map.Entry<Attachment, List<CardAttachment>> entry : map.entrySet()) {
                if (!thisFiles.contains(entry.getKey().getFile())) {
                    ThesisCardAttachment a = metadata.create(ThesisCardAttachment.class);
                    a.setCard(this);
                    a.copyFrom((ThesisCardAttachment) entry.getKey(), toCommit, copySignatures, useOriginalAttachmentCreatorAndCreateTs);
                    this.attachments.add(a);
                    toCommit.add(a);
                    for (CardAttachment oldVersion : entry.getValue()) {
                        if (!thisFiles.contains(oldVersion.getFile())) {
                            ThesisCardAttachment oldThesisAttach = metadata.create(ThesisCardAttachment.class);
                            oldThesisAttach.setCard(this);
                            oldThesisAttach.setVersionOf(a);
                            oldThesisAttach.copyFrom((ThesisCardAttachment) oldVersion, toCommit, copySignatures, useOriginalAttachmentCreatorAndCreateTs);
                            this.attachments.add(oldThesisAttach);
                            toCommit.add(oldThesisAttach);
                        }
                    }
                }
            }
        }
        docCategory = srcDoc.docCategory;

        // If either document is a template, both date fields are cleared, because setDate(null)
        // nulls dateTime too. Non-templates get them filled again further down.
        if (srcDoc.template || getTemplate()) {
            setDate(null);
            setDateTime(null);
        }
        // The owner is kept only when the linked user is absent or active; an inactive user's
        // employee is dropped.
        owner = srcDoc.owner;
        if (owner != null) {
            User user = owner.getUser();
            if (user != null && !user.getActive()) {
                owner = null;
            }
        }
        // These attributes go through getIfAccessible on the source, and whatever it returns,
        // including null, overwrites this document's value.
        department = (Department) getIfAccessible(srcDoc, "department");
        theme = (String) getIfAccessible(srcDoc, "theme");
        comment = (String) getIfAccessible(srcDoc, "comment");
        // The target's organization is saved before it is overwritten, because the office-data
        // copy below needs it.
        Organization targetOrganization = organization;
        organization = (Organization) getIfAccessible(srcDoc, "organization");
        projects = (Set<Project>) getIfAccessible(srcDoc, "projects");
        contractor = (Contractor) getIfAccessible(srcDoc, "contractor");
        setProject(srcDoc.getProject());
        setDocOfficeDocKind((srcDoc.getDocOfficeDocKind()));
        // Existing office data is reused, otherwise a new one bound to this document is created
        // and registered. changeDocOffice is true when the target had no organization or had the
        // source's one. For example, target organization X and source Y gives false.
        if (srcDoc.getDocOfficeData() != null) {
            DocOfficeData dod;
            if (this.docOfficeData != null) {
                dod = this.docOfficeData;
            } else {
                dod = metadata.create(DocOfficeData.class);
                dod.setDoc(this);
                toCommit.add(dod);
            }
            boolean changeDocOffice = targetOrganization == null || targetOrganization.equals(srcDoc.organization);
            dod.copyFrom(srcDoc.getDocOfficeData(), toCommit, changeDocOffice);
            setDocOfficeData(dod);
        }

        // Copying from a template clears the resolution, the finish date plan and the income and
        // outgoing numbers, but takes the template's post tracking number.
        if (srcDoc.getTemplate()) {
            resolution = null;
            finishDatePlan = null;
            incomeNo = null;
            outcomeNo = null;
            this.postTrackingNumber = srcDoc.postTrackingNumber;
        }
        // For a version, resolution and finishDatePlan are filled only if still empty, while the
        // numbers and the tracking number are always taken. Because this runs after the template
        // block, a version of a template ends up with the template's numbers.
        if (this.versionOf != null) {
            if (this.resolution == null) {
                this.resolution = srcDoc.resolution;
            }
            if (this.finishDatePlan == null) {
                this.finishDatePlan = srcDoc.finishDatePlan;
            }
            this.incomeNo = srcDoc.incomeNo;
            this.outcomeNo = srcDoc.outcomeNo;
            this.postTrackingNumber = srcDoc.postTrackingNumber;
            if (!this.getTemplate()) {
                this.incomeDate = srcDoc.incomeDate;
                this.outcomeDate = srcDoc.getOutcomeDate();
            }
        }
        // global is copied only from template to template; availableForAll is always copied.
        if (BooleanUtils.isTrue(srcDoc.getTemplate()) && BooleanUtils.isTrue(this.getTemplate())) {
            global = srcDoc.global;
        }
        availableForAll = srcDoc.availableForAll;

        // Extension point called before the date handling and the money fields; subclasses can
        // override it.
        extraCopyFrom(srcDoc, toCommit);

        // Non-templates that are versions inherit the source's dates, and other copies get the
        // current time. Templates keep their dates cleared.
        if (!this.getTemplate()) {
            if (this.versionOf != null) {
                date = srcDoc.getDate();
                dateTime = srcDoc.getDateTime();
            } else {
                fillDateAndDateTime();
            }
        }

        // Money goes through the setters so the two-decimal rounding applies; vatInclusive and
        // currency are assigned directly.
        setAmount(srcDoc.amount);
        this.vatInclusive = srcDoc.vatInclusive;
        setVatRate(srcDoc.vatRate);
        setVatAmount(srcDoc.vatAmount);
        this.currency = srcDoc.currency;
    }

    /**
     * Assigns the fields directly, so it bypasses the truncation in setDateTime and raises no
     * change events. The two timestamps come from separate calls.
     */
    protected void fillDateAndDateTime() {
        TimeSource timeSource = AppBeans.get(TimeSource.class);
        this.date = timeSource.currentTimestamp();
        this.dateTime = timeSource.currentTimestamp();
    }

    /**
     * Names of the extra fields that copying carries over, currently only "urgent". A new list is
     * built on each call.
     */
    public static List<String> getCopyExtraFields() {
        List<String> list = new ArrayList<>();
        list.add("urgent");
        return list;
    }

    /**
     * For each whitelisted source field, an existing entry with the same name on this document is
     * removed, then a fresh DocExtraField with the source's name and value is added and registered
     * for commit. Example: this has urgent=false and the source has urgent=true, so the old entry
     * goes and a new urgent=true entry is added.
     */
    protected void extraCopyFrom(Doc srcDoc, Set<com.telsaria.cuba.core.entity.Entity> toCommit) {
        if (isPropertyAccessible(srcDoc, "extraFields") && srcDoc.getExtraFields() != null) {
            List<String> includedExtraFields = getCopyExtraFields();

            for (DocExtraField srcExtraField : srcDoc.getExtraFields()) {
                if (includedExtraFields.contains(srcExtraField.fieldName)) {
                    for (Iterator<DocExtraField> iterator = this.extraFields.iterator(); iterator.hasNext(); ) {
                        DocExtraField docExtraField = iterator.next();
                        if (srcExtraField.getFieldName().equals(docExtraField.getFieldName())) {
                            iterator.remove();
                            break;
                        }
                    }

                    DocExtraField newExtraField = new DocExtraField(this, srcExtraField.fieldName, srcExtraField.fieldValue);
                    this.extraFields.add(newExtraField);
                    toCommit.add(newExtraField);
                }
            }
        }
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        Date __prev = getCreateDate();
        this.createDate = createDate;
        if (!InstanceUtils.propertyValueEquals(__prev, getCreateDate())) {
            propertyChanged("createDate", __prev, getCreateDate());
        }
    }

    public DocKind getDocKind() {
        return docKind;
    }

    /**
     * The inherited category field is written directly rather than through setCategory, because
     * setCategory itself calls this method and would recurse.
     */
    public void setDocKind(DocKind docKind) {
        DocKind __prev = getDocKind();
        this.docKind = docKind;
        this.category = docKind;
        if (!InstanceUtils.propertyValueEquals(__prev, getDocKind())) {
            propertyChanged("docKind", __prev, getDocKind());
        }
    }

    /**
     * Accepts only DocKind or null; null clears both docKind and category. setDocKind then writes
     * the same value into category again.
     */
    @Override
    public void setCategory(Category category) {
        if (category != null && !(category instanceof DocKind))
            throw new IllegalArgumentException("Category of documents must be instance of DocKind!");

        super.setCategory(category);

        setDocKind((DocKind) category);
    }

    public DocCategory getDocCategory() {
        return docCategory;
    }

    public void setDocCategory(DocCategory docCategory) {
        DocCategory __prev = getDocCategory();
        this.docCategory = docCategory;
        if (!InstanceUtils.propertyValueEquals(__prev, getDocCategory())) {
            propertyChanged("docCategory", __prev, getDocCategory());
        }
    }

    public Boolean getTemplate() {
        return template;
    }

    public void setTemplate(Boolean template) {
        Boolean __prev = getTemplate();
        this.template = template;
        if (!InstanceUtils.propertyValueEquals(__prev, getTemplate())) {
            propertyChanged("template", __prev, getTemplate());
        }
    }

    @Override
    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        String __prev = getTemplateName();
        this.templateName = templateName;
        if (!InstanceUtils.propertyValueEquals(__prev, getTemplateName())) {
            propertyChanged("templateName", __prev, getTemplateName());
        }
    }

    @Override
    public Doc getVersionOf() {
        return versionOf;
    }

    public void setVersionOf(Doc versionOf) {
        Doc __prev = getVersionOf();
        this.versionOf = versionOf;
        if (!InstanceUtils.propertyValueEquals(__prev, getVersionOf())) {
            propertyChanged("versionOf", __prev, getVersionOf());
        }
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        String __prev = getNumber();
        this.number = number;
        if (!InstanceUtils.propertyValueEquals(__prev, getNumber())) {
            propertyChanged("number", __prev, getNumber());
        }
    }

    public Date getDateTime() {
        return dateTime;
    }

    /**
     * Checks that the attribute was fetched, reports the change with its old and new values, then
     * assigns. Unlike setDateTime, it does not touch date.
     */
    protected Date _persistence_get_dateTime() {
        _persistence_checkFetched("dateTime");
        return dateTime;
    }

    protected void _persistence_set_dateTime(Date dateTime) {
        _persistence_checkFetchedForSet("dateTime");
        _persistence_propertyChange("dateTime", this.dateTime, dateTime);
        this.dateTime = dateTime;
    }

    protected Date _persistence_get_date() {
        _persistence_checkFetched("date");
        return date;
    }

    /**
     * Same steps for date; dateTime is left unchanged.
     */
    protected void _persistence_set_date(Date date) {
        _persistence_checkFetchedForSet("date");
        _persistence_propertyChange("date", this.date, date);
        this.date = date;
    }

    /**
     * date is derived by truncating to the start of the day, for example 15:42:10 becomes 00:00:00
     * of the same day. Only a dateTime event is raised, so the change to date is silent.
     */
    public void setDateTime(Date dateTime) {
        Date __prev = getDateTime();
        this.dateTime = dateTime;
        this.date = dateTime == null ? null : DateUtils.truncate(dateTime, Calendar.DATE);
        if (!InstanceUtils.propertyValueEquals(__prev, getDateTime())) {
            propertyChanged("dateTime", __prev, getDateTime());
        }
    }

    public Date getDate() {
        return date;
    }

    /**
     * dateTime receives the same untruncated value, and only a date event is raised.
     */
    public void setDate(Date date) {
        Date __prev = getDate();
        this.date = date;
        this.dateTime = date;
        if (!InstanceUtils.propertyValueEquals(__prev, getDate())) {
            propertyChanged("date", __prev, getDate());
        }
    }

    public Employee getOwner() {
        return owner;
    }

    public void setOwner(Employee owner) {
        Employee __prev = getOwner();
        this.owner = owner;
        if (!InstanceUtils.propertyValueEquals(__prev, getOwner())) {
            propertyChanged("owner", __prev, getOwner());
        }
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        Department __prev = getDepartment();
        this.department = department;
        if (!InstanceUtils.propertyValueEquals(__prev, getDepartment())) {
            propertyChanged("department", __prev, getDepartment());
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        String __prev = getComment();
        this.comment = comment;
        if (!InstanceUtils.propertyValueEquals(__prev, getComment())) {
            propertyChanged("comment", __prev, getComment());
        }
    }

    public Date getIncomeDate() {
        return incomeDate;
    }

    public void setIncomeDate(Date incomeDate) {
        Date __prev = getIncomeDate();
        this.incomeDate = incomeDate;
        if (!InstanceUtils.propertyValueEquals(__prev, getIncomeDate())) {
            propertyChanged("incomeDate", __prev, getIncomeDate());
        }
    }

    public String getIncomeNo() {
        return incomeNo;
    }

    public void setIncomeNo(String incomeNo) {
        String __prev = getIncomeNo();
        this.incomeNo = incomeNo;
        if (!InstanceUtils.propertyValueEquals(__prev, getIncomeNo())) {
            propertyChanged("incomeNo", __prev, getIncomeNo());
        }
    }

    public Date getOutcomeDate() {
        return outcomeDate;
    }

    public void setOutcomeDate(Date outcomeDate) {
        Date __prev = getOutcomeDate();
        this.outcomeDate = outcomeDate;
        if (!InstanceUtils.propertyValueEquals(__prev, getOutcomeDate())) {
            propertyChanged("outcomeDate", __prev, getOutcomeDate());
        }
    }

    public String getOutcomeNo() {
        return outcomeNo;
    }

    public void setOutcomeNo(String outcomeNo) {
        String __prev = getOutcomeNo();
        this.outcomeNo = outcomeNo;
        if (!InstanceUtils.propertyValueEquals(__prev, getOutcomeNo())) {
            propertyChanged("outcomeNo", __prev, getOutcomeNo());
        }
    }

    /**
     * The stored id is converted through DocOfficeDocKind.fromId on every call.
     */
    public DocOfficeDocKind getDocOfficeDocKind() {
        return DocOfficeDocKind.fromId(docOfficeDocKind);
    }

    /**
     * The previous value is read as an enum so that the change check compares enums, not ids.
     */
    public void setDocOfficeDocKind(DocOfficeDocKind docOfficeDocKind) {
        DocOfficeDocKind __prev = getDocOfficeDocKind();
        this.docOfficeDocKind = docOfficeDocKind == null ? null : docOfficeDocKind.getId();
        if (!InstanceUtils.propertyValueEquals(__prev, getDocOfficeDocKind())) {
            propertyChanged("docOfficeDocKind", __prev, getDocOfficeDocKind());
        }
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        String __prev = getResolution();
        this.resolution = resolution;
        if (!InstanceUtils.propertyValueEquals(__prev, getResolution())) {
            propertyChanged("resolution", __prev, getResolution());
        }
    }

    public Set<Project> getProjects() {
        return projects;
    }

    public void setProjects(Set<Project> projects) {
        Set __prev = getProjects();
        this.projects = projects;
        if (!InstanceUtils.propertyValueEquals(__prev, getProjects())) {
            propertyChanged("projects", __prev, getProjects());
        }
    }

    public Boolean getRegistered() {
        return registered;
    }

    public void setRegistered(Boolean registered) {
        Boolean __prev = getRegistered();
        this.registered = registered;
        if (!InstanceUtils.propertyValueEquals(__prev, getRegistered())) {
            propertyChanged("registered", __prev, getRegistered());
        }
    }

    public Boolean getDoubleRegistered() {
        return doubleRegistered;
    }

    public void setDoubleRegistered(Boolean doubleRegistered) {
        Boolean __prev = getDoubleRegistered();
        this.doubleRegistered = doubleRegistered;
        if (!InstanceUtils.propertyValueEquals(__prev, getDoubleRegistered())) {
            propertyChanged("doubleRegistered", __prev, getDoubleRegistered());
        }
    }

    public DocOfficeData getDocOfficeData() {
        return docOfficeData;
    }

    public void setDocOfficeData(DocOfficeData docOfficeData) {
        DocOfficeData __prev = getDocOfficeData();
        this.docOfficeData = docOfficeData;
        if (!InstanceUtils.propertyValueEquals(__prev, getDocOfficeData())) {
            propertyChanged("docOfficeData", __prev, getDocOfficeData());
        }
    }

    public Date getFinishDatePlan() {
        return finishDatePlan;
    }

    public void setFinishDatePlan(Date finishDatePlan) {
        Date __prev = getFinishDatePlan();
        this.finishDatePlan = finishDatePlan;
        if (!InstanceUtils.propertyValueEquals(__prev, getFinishDatePlan())) {
            propertyChanged("finishDatePlan", __prev, getFinishDatePlan());
        }
    }

    public Boolean getGlobal() {
        return global;
    }

    public void setGlobal(Boolean global) {
        Boolean __prev = getGlobal();
        this.global = global;
        if (!InstanceUtils.propertyValueEquals(__prev, getGlobal())) {
            propertyChanged("global", __prev, getGlobal());
        }
    }

    public Boolean getAvailableForAll() {
        return availableForAll;
    }

    public void setAvailableForAll(Boolean availableForAll) {
        Boolean __prev = getAvailableForAll();
        this.availableForAll = availableForAll;
        if (!InstanceUtils.propertyValueEquals(__prev, getAvailableForAll())) {
            propertyChanged("availableForAll", __prev, getAvailableForAll());
        }
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public void setOrganization(Organization organization) {
        Organization __prev = getOrganization();
        this.organization = organization;
        if (!InstanceUtils.propertyValueEquals(__prev, getOrganization())) {
            propertyChanged("organization", __prev, getOrganization());
        }
    }

    public Boolean getOverdue() {
        return overdue;
    }

    public void setOverdue(Boolean overdue) {
        Boolean __prev = getOverdue();
        this.overdue = overdue;
        if (!InstanceUtils.propertyValueEquals(__prev, getOverdue())) {
            propertyChanged("overdue", __prev, getOverdue());
        }
    }

    public String getRegNo() {
        return regNo;
    }

    public Date getRegDate() {
        return regDate;
    }

    public void setRegNo(String regNo) {
        String __prev = getRegNo();
        this.regNo = regNo;
        if (!InstanceUtils.propertyValueEquals(__prev, getRegNo())) {
            propertyChanged("regNo", __prev, getRegNo());
        }
    }

    public void setRegDate(Date regDate) {
        Date __prev = getRegDate();
        this.regDate = regDate;
        if (!InstanceUtils.propertyValueEquals(__prev, getRegDate())) {
            propertyChanged("regDate", __prev, getRegDate());
        }
    }

    /**
     * Returns null when office data is inaccessible or null, or when its addressee list is
     * inaccessible or empty. Otherwise it joins the names of entries that have an addressee with
     * ", ". Example: addressees named A and B plus an entry without an addressee give "A, B".
     */
    @MetaProperty(related = "docOfficeData")
    public String getAddressees() {
        if (!isPropertyAccessible(this, "docOfficeData") || docOfficeData == null || !CollectionUtils.isNotEmpty((Collection) getIfAccessible(docOfficeData, "docOfficeDataAddressees")))
            return null;

        List<String> names = docOfficeData.getDocOfficeDataAddressees().stream()
                .filter(a -> a.getAddressee() != null)
                .map(a -> a.getAddressee().getName())
                .collect(Collectors.toList());

        return StringUtils.join(names, ", ");
    }

    public Date getEndorsementStartDate() {
        return endorsementStartDate;
    }

    /**
     * Truncated to the minute, so 10:15:42.500 is stored as 10:15:00.000. The change check
     * compares the old value with the truncated one.
     */
    public void setEndorsementStartDate(Date endorsementStartDate) {
        Date __prev = getEndorsementStartDate();
        this.endorsementStartDate = endorsementStartDate == null ? null : DateUtils.truncate(endorsementStartDate, Calendar.MINUTE);
        if (!InstanceUtils.propertyValueEquals(__prev, getEndorsementStartDate())) {
            propertyChanged("endorsementStartDate", __prev, getEndorsementStartDate());
        }
    }

    public Date getEndorsementEndDate() {
        return endorsementEndDate;
    }

    /**
     * Same minute truncation as the start date.
     */
    public void setEndorsementEndDate(Date endorsementEndDate) {
        Date __prev = getEndorsementEndDate();
        this.endorsementEndDate = endorsementEndDate == null ? null : DateUtils.truncate(endorsementEndDate, Calendar.MINUTE);
        if (!InstanceUtils.propertyValueEquals(__prev, getEndorsementEndDate())) {
            propertyChanged("endorsementEndDate", __prev, getEndorsementEndDate());
        }
    }

    public Date getApprovalDate() {
        return approvalDate;
    }

    /**
     * Same minute truncation as the endorsement dates.
     */
    public void setApprovalDate(Date approvalDate) {
        Date __prev = getApprovalDate();
        this.approvalDate = approvalDate == null ? null : DateUtils.truncate(approvalDate, Calendar.MINUTE);
        if (!InstanceUtils.propertyValueEquals(__prev, getApprovalDate())) {
            propertyChanged("approvalDate", __prev, getApprovalDate());
        }
    }

    public Boolean getEndorsed() {
        return endorsed;
    }

    public void setEndorsed(Boolean endorsed) {
        Boolean __prev = getEndorsed();
        this.endorsed = endorsed;
        if (!InstanceUtils.propertyValueEquals(__prev, getEndorsed())) {
            propertyChanged("endorsed", __prev, getEndorsed());
        }
    }

    public Boolean getImported() {
        return imported;
    }

    public void setImported(Boolean imported) {
        Boolean __prev = getImported();
        this.imported = imported;
        if (!InstanceUtils.propertyValueEquals(__prev, getImported())) {
            propertyChanged("imported", __prev, getImported());
        }
    }

    /**
     * Income documents use the office executor; any other kind, including a null kind, uses the
     * employee executor. Returns an empty string when none is found.
     */
    @MetaProperty(related = {"docOfficeDocKind", "docOfficeData"})
    public String getExecutor() {
        DocOfficeDocKind docOfficeDocKind = getDocOfficeDocKind();
        StandardEntity executor = null;
        if (isPropertyAccessible(this, "docOfficeData") && getDocOfficeData() != null) {
            executor = DocOfficeDocKind.INCOME == docOfficeDocKind ?
                    (StandardEntity) getIfAccessible(getDocOfficeData(), "officeExecutor") :
                    (StandardEntity) getIfAccessible(getDocOfficeData(), "employeeExecutor");
        }
        return (executor == null) ? "" : executor.getInstanceName();
    }

    /**
     * The employee signer is used only for a non-null kind other than INCOME; INCOME and a null
     * kind both use the office signer. For a null kind this is the opposite of getExecutor's
     * choice.
     */
    @MetaProperty(related = {"docOfficeDocKind", "docOfficeData"})
    public String getSignedBy() {
        DocOfficeDocKind docOfficeDocKind = getDocOfficeDocKind();
        StandardEntity signedBy = null;
        if (isPropertyAccessible(this, "docOfficeData") && getDocOfficeData() != null) {
            signedBy = (DocOfficeDocKind.INCOME != docOfficeDocKind && docOfficeDocKind != null) ?
                    (StandardEntity) getIfAccessible(getDocOfficeData(), "employeeSignedBy") :
                    (StandardEntity) getIfAccessible(getDocOfficeData(), "officeSignedBy");
        }
        return (signedBy == null) ? "" : signedBy.getInstanceName();
    }

    /**
     * Needs an accessible attribute and a current process with a non-blank code. Roles with code
     * "Initiator" for that process are looked up; an IllegalStateException from the lookup gives
     * null, and otherwise the first role's user is returned.
     */
    @MetaProperty(related = {"proc", "roles"})
    public User getCardInitiator() {
        if (!isPropertyAccessible(this, "cardInitiator") || proc == null || StringUtils.isBlank(proc.getCode())) {
            return null;
        }
        List<CardRole> roles = null;
        try {
            roles = CardRolesHelper.findRolesByCode(this, proc.getCode(), "Initiator");
        } catch (IllegalStateException e) {
            // just ignore
        }
        CardRole initiatorCardRole = CollectionUtils.isEmpty(roles) ? null : roles.get(0);
        return initiatorCardRole == null ? null : initiatorCardRole.getUser();
    }

    /**
     * Same lookup as getCardInitiator, but for the "Approver" role code.
     */
    @MetaProperty(related = {"proc", "roles"})
    public User getCardApprover() {
        if (!isPropertyAccessible(this, "cardApprover") || proc == null || StringUtils.isBlank(proc.getCode())) {
            return null;
        }
        List<CardRole> roles = null;
        try {
            roles = CardRolesHelper.findRolesByCode(this, proc.getCode(), "Approver");
        } catch (IllegalStateException e) {
            // just ignore
        }
        CardRole approverCardRole = CollectionUtils.isEmpty(roles) ? null : roles.get(0);
        return approverCardRole == null ? null : approverCardRole.getUser();
    }

    @Override
    public String toString() {
        return this.getInstanceName() + " [" + super.toString() + "]";
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        String __prev = getTheme();
        this.theme = theme;
        if (!InstanceUtils.propertyValueEquals(__prev, getTheme())) {
            propertyChanged("theme", __prev, getTheme());
        }
    }

    public Boolean getIsArchivedDoc() {
        return isArchivedDoc;
    }

    public void setIsArchivedDoc(Boolean isArchivedDoc) {
        Boolean __prev = getIsArchivedDoc();
        this.isArchivedDoc = isArchivedDoc;
        if (!InstanceUtils.propertyValueEquals(__prev, getIsArchivedDoc())) {
            propertyChanged("isArchivedDoc", __prev, getIsArchivedDoc());
        }
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public void setProject(Project project) {
        Project __prev = getProject();
        this.project = project;
        if (!InstanceUtils.propertyValueEquals(__prev, getProject())) {
            propertyChanged("project", __prev, getProject());
        }
    }

    public String getPostTrackingNumber() {
        return postTrackingNumber;
    }

    public void setPostTrackingNumber(String postTrackingNumber) {
        String __prev = getPostTrackingNumber();
        this.postTrackingNumber = postTrackingNumber;
        if (!InstanceUtils.propertyValueEquals(__prev, getPostTrackingNumber())) {
            propertyChanged("postTrackingNumber", __prev, getPostTrackingNumber());
        }
    }

    /**
     * The document kind supplies the field info, so a document without a kind returns null here.
     */
    @Override
    public FieldInfoContainer getFieldInfoContainer() {
        return docKind;
    }

    public Contractor getContractor() {
        return contractor;
    }

    public void setContractor(Contractor contractor) {
        Contractor __prev = getContractor();
        this.contractor = contractor;
        if (!InstanceUtils.propertyValueEquals(__prev, getContractor())) {
            propertyChanged("contractor", __prev, getContractor());
        }
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Rounds half up to two decimals: 10.005 becomes 10.01 and 10.004 becomes 10.00. The change
     * check uses the rounded value, so setting 10.001 when 10.00 is stored raises no event.
     */
    public void setAmount(BigDecimal amount) {
        BigDecimal __prev = getAmount();
        if (amount != null) {
            this.amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            this.amount = amount;
        }
        if (!InstanceUtils.propertyValueEquals(__prev, getAmount())) {
            propertyChanged("amount", __prev, getAmount());
        }
    }

    public Boolean getVatInclusive() {
        return vatInclusive;
    }

    public void setVatInclusive(Boolean vatInclusive) {
        Boolean __prev = getVatInclusive();
        this.vatInclusive = vatInclusive;
        if (!InstanceUtils.propertyValueEquals(__prev, getVatInclusive())) {
            propertyChanged("vatInclusive", __prev, getVatInclusive());
        }
    }

    public BigDecimal getVatRate() {
        return vatRate;
    }

    /**
     * Same two-decimal half-up rounding as setAmount.
     */
    public void setVatRate(BigDecimal vatRate) {
        BigDecimal __prev = getVatRate();
        if (vatRate != null) {
            this.vatRate = vatRate.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            this.vatRate = vatRate;
        }
        if (!InstanceUtils.propertyValueEquals(__prev, getVatRate())) {
            propertyChanged("vatRate", __prev, getVatRate());
        }
    }

    public BigDecimal getVatAmount() {
        return vatAmount;
    }

    /**
     * Same two-decimal half-up rounding as setAmount.
     */
    public void setVatAmount(BigDecimal vatAmount) {
        BigDecimal __prev = getVatAmount();
        if (vatAmount != null) {
            this.vatAmount = vatAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            this.vatAmount = vatAmount;
        }
        if (!InstanceUtils.propertyValueEquals(__prev, getVatAmount())) {
            propertyChanged("vatAmount", __prev, getVatAmount());
        }
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        Currency __prev = getCurrency();
        this.currency = currency;
        if (!InstanceUtils.propertyValueEquals(__prev, getCurrency())) {
            propertyChanged("currency", __prev, getCurrency());
        }
    }

    public PackageDoc getPackageDoc() {
        return packageDoc;
    }

    public void setPackageDoc(PackageDoc packageDoc) {
        PackageDoc __prev = getPackageDoc();
        this.packageDoc = packageDoc;
        if (!InstanceUtils.propertyValueEquals(__prev, getPackageDoc())) {
            propertyChanged("packageDoc", __prev, getPackageDoc());
        }
    }

    public Boolean getLgiSignRequired() {
        return lgiSignRequired;
    }

    public void setLgiSignRequired(Boolean lgiSignRequired) {
        Boolean __prev = getLgiSignRequired();
        this.lgiSignRequired = lgiSignRequired;
        if (!InstanceUtils.propertyValueEquals(__prev, getLgiSignRequired())) {
            propertyChanged("lgiSignRequired", __prev, getLgiSignRequired());
        }
    }

    /**
     * Stores the enum's integer id; null clears it.
     */
    public void setLgiSigningInStatus(DocLgiSigningStatus lgiSigningInStatus) {
        DocLgiSigningStatus __prev = getLgiSigningInStatus();
        this.lgiSigningInStatus = lgiSigningInStatus == null ? null : lgiSigningInStatus.getId();
        if (!InstanceUtils.propertyValueEquals(__prev, getLgiSigningInStatus())) {
            propertyChanged("lgiSigningInStatus", __prev, getLgiSigningInStatus());
        }
    }

    /**
     * Null stays null; any other stored id is converted through fromId.
     */
    public DocLgiSigningStatus getLgiSigningInStatus() {
        return lgiSigningInStatus == null ? null : DocLgiSigningStatus.fromId(lgiSigningInStatus);
    }

    public void setLgiSigningOutStatus(DocLgiSigningStatus lgiSigningOutStatus) {
        DocLgiSigningStatus __prev = getLgiSigningOutStatus();
        this.lgiSigningOutStatus = lgiSigningOutStatus == null ? null : lgiSigningOutStatus.getId();
        if (!InstanceUtils.propertyValueEquals(__prev, getLgiSigningOutStatus())) {
            propertyChanged("lgiSigningOutStatus", __prev, getLgiSigningOutStatus());
        }
    }

    public DocLgiSigningStatus getLgiSigningOutStatus() {
        return lgiSigningOutStatus == null ? null : DocLgiSigningStatus.fromId(lgiSigningOutStatus);
    }

    /**
     * Empty string when there is no amount. The DecimalFormat is built without a locale, so the
     * separators follow the default locale. Under an English locale, 1234567.5 formats as
     * "1,234,567.50", then a space and the currency's instance name are appended when a currency
     * is set.
     */
    @MetaProperty
    public String getAmountString() {
        if (amount == null) {
            return "";
        }
        DecimalFormat format = new DecimalFormat("###,###,##0.00");
        String result = format.format(amount);

        if (currency != null)
            result += ' ' + currency.getInstanceName();

        return result;
    }

    /**
     * Backs the instance name pattern; it returns null instead of reading description when that
     * attribute is not accessible.
     */
    @MetaProperty(related = "description")
    public String getDescriptionIfLoaded() {
        if (isPropertyAccessible(this, "description")) {
            return getDescription();
        } else {
            return null;
        }
    }

    /**
     * Empty string when the contractor is inaccessible or null, or when this is a template.
     * Otherwise it returns the instance name, the contractor's name in brackets, and the entity
     * caption in parentheses.
     */
    @Override
    public String getCustomScreenHistoryCaption() {
        if (!isPropertyAccessible(this, "contractor") || contractor == null || isTemplateInstance()) {
            return "";
        }
        Messages messages = AppBeans.get(Messages.class);
        String cardType = messages.getTools().getEntityCaption(getMetaClass());
        return String.format("%s [%s] (%s)", getInstanceName(), contractor.name, cardType);
    }

    /**
     * Card-typed entry point for versioning; a card that is not a Doc makes the cast throw
     * ClassCastException.
     */
    @Override
    public void createVersion(Card card, Set set) {
        createVersion((Doc) card, set);
    }

    /**
     * Card-typed entry point; it casts to Doc and delegates to the typed setter.
     */
    @Override
    public void setVersionOf(Card card) {
        setVersionOf((Doc) card);
    }
}
