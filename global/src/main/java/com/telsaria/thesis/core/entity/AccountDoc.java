/*
 * Persists an accounting document on top of Doc, holding four money amounts and three optional
 * links to other AccountDoc records, each link with its own number and date columns. Public
 * setters call protected _persistence_ accessors, which check the fetch state and report the
 * change to EclipseLink change tracking. The setters then fire a CUBA propertyChanged event, but
 * only when the stored value really differs. The three links load lazily: each one is mirrored by
 * a transient ValueHolder, and every link read or write keeps the field and its holder in step.
 * The class also builds localized descriptions and gives a dedicated label to the
 * imported-from-accounting state.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Stored in its own table, joined to the parent row through CARD_ID and marked with discriminator
 * 140. Lifecycle events go through thesis_DocEntityListener, and the instance name is taken from
 * descriptionIfLoaded.
 */
@Entity(name = "df$AccountDoc")
@Table(name = "DF_ACCOUNT_DOC")
@DiscriminatorValue("140")
@PrimaryKeyJoinColumn(name = "CARD_ID", referencedColumnName = "ID")
@Listeners("thesis_DocEntityListener")
@NamePattern("%s|descriptionIfLoaded")
@EnableRestore
@TrackEditScreenHistory
public class AccountDoc
	extends Doc
	implements HasDetailedDescription, PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced
{
	private static final long serialVersionUID = 6523285481639556641L;

	/**
	 * Amount columns: the public setters always store these at scale 2 or as null, so a value set
	 * through them reads back with two decimals.
	 */
	@Column(name = "AMOUNT_INC", length = 17)
	protected BigDecimal amountInc;
	@Column(name = "AMOUNT_DEC", length = 17)
	protected BigDecimal amountDec;
	@Column(name = "VAT_AMOUNT_INC", length = 17)
	protected BigDecimal vatAmountInc;
	@Column(name = "VAT_AMOUNT_DEC", length = 17)
	protected BigDecimal vatAmountDec;
	/**
	 * Optional lazy link to another AccountDoc. With DENY on the inverse side, deleting the
	 * referenced document is refused while this one still points at it. The number and date
	 * columns that follow are plain columns, so they can be filled without the link.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	@OnDeleteInverse(DeletePolicy.DENY)
	@JoinColumn(name = "ORIGIN_DOC_ID")
	protected AccountDoc originalDoc;
	@Column(name = "ORIGIN_DOC_NO", length = 50)
	protected String originalDocNo;
	@Column(name = "ORIGIN_DOC_DATE")
	@Temporal(value = TemporalType.DATE)
	protected Date originalDocDate;
	/**
	 * Same lazy, delete-denying link pattern as originalDoc, with its own number and date columns.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	@OnDeleteInverse(DeletePolicy.DENY)
	@JoinColumn(name = "ORIGIN_REV_DOC_ID")
	protected AccountDoc originalRevisedDoc;
	@Column(name = "ORIGIN_REV_DOC_NO", length = 50)
	protected String originalRevisedDocNo;
	@Column(name = "ORIGIN_REV_DOC_DATE")
	@Temporal(value = TemporalType.DATE)
	protected Date originalRevisedDocDate;
	/**
	 * Same lazy, delete-denying link pattern as originalDoc, with its own number and date columns.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	@OnDeleteInverse(DeletePolicy.DENY)
	@JoinColumn(name = "ORIGIN_COR_DOC_ID")
	protected AccountDoc originalCorrectionDoc;
	@Column(name = "ORIGIN_COR_DOC_NO", length = 50)
	protected String originalCorrectionDocNo;
	@Column(name = "ORIGIN_COR_DOC_DATE")
	@Temporal(value = TemporalType.DATE)
	protected Date originalCorrectionDocDate;
	/**
	 * Transient holders for the lazy links; they are neither stored nor XML-serialized and are
	 * kept in step with the matching fields by the accessors below.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_originalCorrectionDoc_vh;
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_originalDoc_vh;
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_originalRevisedDoc_vh;

	/**
	 * Builds the kind name, then the number label and number, then the "from" label and date, then
	 * the state in brackets. The number part is left out when the number is blank, the date part
	 * when the date is null, and the state part unless includeState is set and the state text is
	 * non-blank. getDocKind() must be non-null or this throws NullPointerException.
	 */
	@Override
	public String getDetailedDescription(Locale locale, boolean includeState, boolean includeShortInfo) {
		Messages messages = AppBeans.get(Messages.NAME);
		// The date pattern comes from the locale's datatype format strings, and a new
		// SimpleDateFormat is created on every call.
		String dateFormat = Datatypes.getFormatStrings(locale).getDateFormat();
		String locState = getLocState(locale);
		// With number "17", no date and includeState false, the result is the kind name, a space,
		// the number label, a space, "17" and a trailing space. With a blank number and a null
		// date, only the kind name and one trailing space remain.
		String description = getDocKind().getName() + " "
				+ (StringUtils.isBlank(getNumber())
				? ""
				: (messages.getMessage(Doc.class, "notification.number", locale) + " " + getNumber() + " "))
				+ ((getDate() == null)
				? ""
				: (messages.getMessage(Doc.class, "notification.from", locale) + " " + new SimpleDateFormat(dateFormat).format(getDate())))
				+ ((includeState && StringUtils.isNotBlank(locState))
				? " ["
				+ locState
				+ "]"
				: "");
		// Short info is considered only when the caller asks for it and at least one of theme or
		// comment has text.
		if (includeShortInfo && (StringUtils.isNotBlank(getTheme()) || StringUtils.isNotBlank(getComment()))) {
			int length = description.length();
			// Short info is added only when the base description leaves room under a 100-character
			// budget. For example, a 70-character description leaves 30 characters for the separator
			// and the theme or comment, and a 95-character one leaves 5, which is under the floor of
			// 10, so no info is added.
			int infoLength = MAX_SUBJECT_LENGTH - length;
			if (infoLength < MIN_SHORT_INFO_LENGTH) {
				return description;
			}
			// The theme is used when it is non-blank; otherwise the comment is used.
			String shortInfo = StringUtils.defaultIfBlank(getTheme(), getComment());
			// abbreviate cuts the text to at most infoLength minus the separator length, ending with
			// an ellipsis, so the whole string stays within 100.
			return description + " - " + StringUtils.abbreviate(shortInfo, infoLength - 3);
		}
		return description;
	}

	/**
	 * The imported state is matched on the raw stored state and labelled from this class's own
	 * message pack; every other state falls back to the parent's label.
	 */
	@Override
	public String getLocState() {
		if ("ImportedFromAccountingSystem".equals(_persistence_get_state())) {
			Messages messages = AppBeans.get(Messages.NAME);
			return messages.getMessage(AccountDoc.class, "AccountingDoc.ImportedFromAccountingSystem");
		}
		return super.getLocState();
	}

	/**
	 * Locale-specific variant, used by getDetailedDescription; it applies the same imported-state
	 * rule but resolves the message in the given locale.
	 */
	@Override
	public String getLocState(Locale locale) {
		if ("ImportedFromAccountingSystem".equals(_persistence_get_state())) {
			Messages messages = AppBeans.get(Messages.NAME);
			return messages.getMessage(AccountDoc.class, "AccountingDoc.ImportedFromAccountingSystem", locale);
		}
		return super.getLocState(locale);
	}

	/**
	 * The parent copies the shared document data first. This override then adds only the four
	 * amounts, and only when the source is an AccountDoc. The origin links, numbers and dates are
	 * not copied by this method.
	 */
	@Override
	public void copyFrom(Doc srcDoc, Set<com.telsaria.cuba.core.entity.Entity> toCommit, boolean copySignatures, boolean onlyLastAttachmentsVersion, boolean useOriginalAttachmentCreatorAndCreateTs, boolean copyAllVersionMainAttachment, boolean copyAttachments) {
		super.copyFrom(srcDoc, toCommit, copySignatures, onlyLastAttachmentsVersion, useOriginalAttachmentCreatorAndCreateTs, copyAllVersionMainAttachment, copyAttachments);
		if (srcDoc instanceof AccountDoc) {
			AccountDoc src = (AccountDoc) srcDoc;
			// The values are read through the source's fetch-checked accessors and written through
			// this object's public setters, so they are rounded to scale 2 and change events fire.
			setAmountInc(src._persistence_get_amountInc());
			setAmountDec(src._persistence_get_amountDec());
			setVatAmountInc(src._persistence_get_vatAmountInc());
			setVatAmountDec(src._persistence_get_vatAmountDec());
		}
	}

	/**
	 * Reads through the fetch-checked accessor, as every public getter here does.
	 */
	public BigDecimal getAmountInc() {
		return _persistence_get_amountInc();
	}

	/**
	 * Rounds HALF_UP to two decimals, so 12.345 becomes 12.35, 12.344 becomes 12.34 and -1.005
	 * becomes -1.01. A null argument clears the value. The old value is read before the write so
	 * that the event can carry both values.
	 */
	public void setAmountInc(BigDecimal amountInc) {
		BigDecimal oldValue = getAmountInc();
		if (amountInc != null) {
			_persistence_set_amountInc(amountInc.setScale(2, RoundingMode.HALF_UP));
		} else {
			_persistence_set_amountInc(null);
		}
		// The value is read back after rounding, so the event reports what was stored rather than
		// the argument. No event fires when propertyValueEquals finds the two values equal.
		BigDecimal newValue = getAmountInc();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("amountInc", oldValue, newValue);
		}
	}

	public BigDecimal getAmountDec() {
		return _persistence_get_amountDec();
	}

	/**
	 * Same rounding and change-event rule as setAmountInc, applied to the decrease amount.
	 */
	public void setAmountDec(BigDecimal amountDec) {
		BigDecimal oldValue = getAmountDec();
		if (amountDec != null) {
			_persistence_set_amountDec(amountDec.setScale(2, RoundingMode.HALF_UP));
		} else {
			_persistence_set_amountDec(null);
		}
		BigDecimal newValue = getAmountDec();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("amountDec", oldValue, newValue);
		}
	}

	public BigDecimal getVatAmountInc() {
		return _persistence_get_vatAmountInc();
	}

	/**
	 * Same scale-2 HALF_UP rounding and change-event rule as setAmountInc, applied to the VAT
	 * increase.
	 */
	public void setVatAmountInc(BigDecimal vatAmountInc) {
		BigDecimal oldValue = getVatAmountInc();
		if (vatAmountInc != null) {
			_persistence_set_vatAmountInc(vatAmountInc.setScale(2, RoundingMode.HALF_UP));
		} else {
			_persistence_set_vatAmountInc(null);
		}
		BigDecimal newValue = getVatAmountInc();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("vatAmountInc", oldValue, newValue);
		}
	}

	public BigDecimal getVatAmountDec() {
		return _persistence_get_vatAmountDec();
	}

	/**
	 * Same scale-2 HALF_UP rounding and change-event rule as setAmountInc, applied to the VAT
	 * decrease.
	 */
	public void setVatAmountDec(BigDecimal vatAmountDec) {
		BigDecimal oldValue = getVatAmountDec();
		if (vatAmountDec != null) {
			_persistence_set_vatAmountDec(vatAmountDec.setScale(2, RoundingMode.HALF_UP));
		} else {
			_persistence_set_vatAmountDec(null);
		}
		BigDecimal newValue = getVatAmountDec();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("vatAmountDec", oldValue, newValue);
		}
	}

	/**
	 * Reading the link goes through its value holder and may load the referenced document.
	 */
	public AccountDoc getOriginalDoc() {
		return _persistence_get_originalDoc();
	}

	/**
	 * Stores the reference unchanged. The old value comes from the holder-backed getter, so a
	 * lazily loaded link is compared with its real value rather than with an unset field.
	 */
	public void setOriginalDoc(AccountDoc originalDoc) {
		AccountDoc oldValue = getOriginalDoc();
		_persistence_set_originalDoc(originalDoc);
		AccountDoc newValue = getOriginalDoc();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("originalDoc", oldValue, newValue);
		}
	}

	public AccountDoc getOriginalRevisedDoc() {
		return _persistence_get_originalRevisedDoc();
	}

	/**
	 * Same holder-backed comparison and event as setOriginalDoc, for the revised-document link.
	 */
	public void setOriginalRevisedDoc(AccountDoc originalRevisedDoc) {
		AccountDoc oldValue = getOriginalRevisedDoc();
		_persistence_set_originalRevisedDoc(originalRevisedDoc);
		AccountDoc newValue = getOriginalRevisedDoc();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("originalRevisedDoc", oldValue, newValue);
		}
	}

	public AccountDoc getOriginalCorrectionDoc() {
		return _persistence_get_originalCorrectionDoc();
	}

	/**
	 * Same holder-backed comparison and event as setOriginalDoc, for the correction-document link.
	 */
	public void setOriginalCorrectionDoc(AccountDoc originalCorrectionDoc) {
		AccountDoc oldValue = getOriginalCorrectionDoc();
		_persistence_set_originalCorrectionDoc(originalCorrectionDoc);
		AccountDoc newValue = getOriginalCorrectionDoc();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("originalCorrectionDoc", oldValue, newValue);
		}
	}

	public String getOriginalDocNo() {
		return _persistence_get_originalDocNo();
	}

	/**
	 * Number and date setters store the argument unchanged and fire propertyChanged only when the
	 * old and new values differ.
	 */
	public void setOriginalDocNo(String originalDocNo) {
		String oldValue = getOriginalDocNo();
		_persistence_set_originalDocNo(originalDocNo);
		String newValue = getOriginalDocNo();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("originalDocNo", oldValue, newValue);
		}
	}

	public Date getOriginalDocDate() {
		return _persistence_get_originalDocDate();
	}

	/**
	 * The Date object itself is stored, not a copy, so changing it afterwards changes this
	 * entity's value without firing an event.
	 */
	public void setOriginalDocDate(Date originalDocDate) {
		Date oldValue = getOriginalDocDate();
		_persistence_set_originalDocDate(originalDocDate);
		Date newValue = getOriginalDocDate();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("originalDocDate", oldValue, newValue);
		}
	}

	public String getOriginalRevisedDocNo() {
		return _persistence_get_originalRevisedDocNo();
	}

	public void setOriginalRevisedDocNo(String originalRevisedDocNo) {
		String oldValue = getOriginalRevisedDocNo();
		_persistence_set_originalRevisedDocNo(originalRevisedDocNo);
		String newValue = getOriginalRevisedDocNo();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("originalRevisedDocNo", oldValue, newValue);
		}
	}

	public Date getOriginalRevisedDocDate() {
		return _persistence_get_originalRevisedDocDate();
	}

	public void setOriginalRevisedDocDate(Date originalRevisedDocDate) {
		Date oldValue = getOriginalRevisedDocDate();
		_persistence_set_originalRevisedDocDate(originalRevisedDocDate);
		Date newValue = getOriginalRevisedDocDate();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("originalRevisedDocDate", oldValue, newValue);
		}
	}

	public String getOriginalCorrectionDocNo() {
		return _persistence_get_originalCorrectionDocNo();
	}

	/**
	 * Same store-then-compare pattern as setOriginalDocNo.
	 */
	public void setOriginalCorrectionDocNo(String originalCorrectionDocNo) {
		String oldValue = getOriginalCorrectionDocNo();
		_persistence_set_originalCorrectionDocNo(originalCorrectionDocNo);
		String newValue = getOriginalCorrectionDocNo();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("originalCorrectionDocNo", oldValue, newValue);
		}
	}

	public Date getOriginalCorrectionDocDate() {
		return _persistence_get_originalCorrectionDocDate();
	}

	/**
	 * Same store-then-compare pattern as setOriginalDocDate.
	 */
	public void setOriginalCorrectionDocDate(Date originalCorrectionDocDate) {
		Date oldValue = getOriginalCorrectionDocDate();
		_persistence_set_originalCorrectionDocDate(originalCorrectionDocDate);
		Date newValue = getOriginalCorrectionDocDate();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("originalCorrectionDocDate", oldValue, newValue);
		}
	}

	/**
	 * Finishes a clone after the parent's post-clone step has run.
	 */
	public Object _persistence_post_clone()
	{
		super._persistence_post_clone();
		// Each existing holder is replaced by a clone, so the copy and the original do not share
		// one holder, and setting a link on one does not change the other.
		if (_persistence_originalCorrectionDoc_vh!=null) {
			_persistence_originalCorrectionDoc_vh = (WeavedAttributeValueHolderInterface) _persistence_originalCorrectionDoc_vh.clone();
		}
		if (_persistence_originalDoc_vh!=null) {
			_persistence_originalDoc_vh = (WeavedAttributeValueHolderInterface) _persistence_originalDoc_vh.clone();
		}
		if (_persistence_originalRevisedDoc_vh!=null) {
			_persistence_originalRevisedDoc_vh = (WeavedAttributeValueHolderInterface) _persistence_originalRevisedDoc_vh.clone();
		}
		// Inherited tracking state is cleared, so the clone starts with no change listener, fetch
		// group, session or primary key.
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Factory for a fresh empty instance; the parent argument is not used.
	 */
	public Object _persistence_new(PersistenceObject parent)
	{
		return new AccountDoc();
	}

	/**
	 * Raw field read with no fetch check and no event. Names are compared by reference, so a name
	 * matches only when it is the same interned string; any other name falls through to the
	 * parent.
	 */
	public Object _persistence_get(String  attribute)
	{
		if (attribute == "amountDec") {
			return this.amountDec;
		}

		if (attribute == "amountInc") {
			return this.amountInc;
		}

		if (attribute == "originalCorrectionDocNo") {
			return this.originalCorrectionDocNo;
		}

		if (attribute == "vatAmountInc") {
			return this.vatAmountInc;
		}

		if (attribute == "originalCorrectionDoc") {
			return this.originalCorrectionDoc;
		}

		if (attribute == "vatAmountDec") {
			return this.vatAmountDec;
		}

		if (attribute == "originalDoc") {
			return this.originalDoc;
		}

		if (attribute == "originalRevisedDoc") {
			return this.originalRevisedDoc;
		}

		if (attribute == "originalCorrectionDocDate") {
			return this.originalCorrectionDocDate;
		}

		if (attribute == "originalDocDate") {
			return this.originalDocDate;
		}

		if (attribute == "originalDocNo") {
			return this.originalDocNo;
		}

		if (attribute == "originalRevisedDocNo") {
			return this.originalRevisedDocNo;
		}

		if (attribute == "originalRevisedDocDate") {
			return this.originalRevisedDocDate;
		}

		return super._persistence_get(attribute);
	}

	/**
	 * Raw field write with no fetch check, rounding or event. The value is cast to the field's
	 * type, so a value of the wrong type throws ClassCastException. Amounts written here keep
	 * whatever scale they already have.
	 */
	public void _persistence_set(String  attribute, Object value)
	{
		if (attribute == "amountDec") {
			this.amountDec = (BigDecimal) value;
			return;
		}

		if (attribute == "amountInc") {
			this.amountInc = (BigDecimal) value;
			return;
		}

		if (attribute == "originalCorrectionDocNo") {
			this.originalCorrectionDocNo = (String) value;
			return;
		}

		if (attribute == "vatAmountInc") {
			this.vatAmountInc = (BigDecimal) value;
			return;
		}

		if (attribute == "originalCorrectionDoc") {
			this.originalCorrectionDoc = (AccountDoc) value;
			return;
		}

		if (attribute == "vatAmountDec") {
			this.vatAmountDec = (BigDecimal) value;
			return;
		}

		if (attribute == "originalDoc") {
			this.originalDoc = (AccountDoc) value;
			return;
		}

		if (attribute == "originalRevisedDoc") {
			this.originalRevisedDoc = (AccountDoc) value;
			return;
		}

		if (attribute == "originalCorrectionDocDate") {
			this.originalCorrectionDocDate = (Date) value;
			return;
		}

		if (attribute == "originalDocDate") {
			this.originalDocDate = (Date) value;
			return;
		}

		if (attribute == "originalDocNo") {
			this.originalDocNo = (String) value;
			return;
		}

		if (attribute == "originalRevisedDocNo") {
			this.originalRevisedDocNo = (String) value;
			return;
		}

		if (attribute == "originalRevisedDocDate") {
			this.originalRevisedDocDate = (Date) value;
			return;
		}

		super._persistence_set(attribute, value);
	}

	/**
	 * The fetch check runs before the field is read, so an attribute outside the loaded fetch
	 * group is handled by that check instead of returning a stale null.
	 */
	protected BigDecimal _persistence_get_amountDec()
	{
		_persistence_checkFetched("amountDec");
		return amountDec;
	}

	/**
	 * The order is fetch check, then report of the old and new values to the change listener, then
	 * assignment. Assigning first would report the new value as the old one.
	 */
	protected void _persistence_set_amountDec(BigDecimal amountDec)
	{
		_persistence_checkFetchedForSet("amountDec");
		_persistence_propertyChange("amountDec", this.amountDec, amountDec);
		this.amountDec = amountDec;
	}

	protected BigDecimal _persistence_get_amountInc()
	{
		_persistence_checkFetched("amountInc");
		return amountInc;
	}

	/**
	 * Same check, report and assign order as _persistence_set_amountDec.
	 */
	protected void _persistence_set_amountInc(BigDecimal amountInc)
	{
		_persistence_checkFetchedForSet("amountInc");
		_persistence_propertyChange("amountInc", this.amountInc, amountInc);
		this.amountInc = amountInc;
	}

	protected String _persistence_get_originalCorrectionDocNo()
	{
		_persistence_checkFetched("originalCorrectionDocNo");
		return originalCorrectionDocNo;
	}

	protected void _persistence_set_originalCorrectionDocNo(String originalCorrectionDocNo)
	{
		_persistence_checkFetchedForSet("originalCorrectionDocNo");
		_persistence_propertyChange("originalCorrectionDocNo", this.originalCorrectionDocNo, originalCorrectionDocNo);
		this.originalCorrectionDocNo = originalCorrectionDocNo;
	}

	protected BigDecimal _persistence_get_vatAmountInc()
	{
		_persistence_checkFetched("vatAmountInc");
		return vatAmountInc;
	}

	protected void _persistence_set_vatAmountInc(BigDecimal vatAmountInc)
	{
		_persistence_checkFetchedForSet("vatAmountInc");
		_persistence_propertyChange("vatAmountInc", this.vatAmountInc, vatAmountInc);
		this.vatAmountInc = vatAmountInc;
	}

	/**
	 * Creates the holder only once, wrapping the field's current value and marking it as newly
	 * created so the next holder read re-syncs it.
	 */
	protected void _persistence_initialize_originalCorrectionDoc_vh()
	{
		if (_persistence_originalCorrectionDoc_vh == null) {
			_persistence_originalCorrectionDoc_vh = new ValueHolder(originalCorrectionDoc);
			_persistence_originalCorrectionDoc_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * When the holder is coordinated with the field or has just been created, the field value is
	 * read through the holder. If it differs from the holder's value, it is written back through
	 * the setter, which syncs both before the holder is returned.
	 */
	protected WeavedAttributeValueHolderInterface _persistence_get_originalCorrectionDoc_vh()
	{
		_persistence_initialize_originalCorrectionDoc_vh();
		if ((_persistence_originalCorrectionDoc_vh.isCoordinatedWithProperty() || _persistence_originalCorrectionDoc_vh.isNewlyWeavedValueHolder())) {
			AccountDoc originalCorrectionDoc = _persistence_get_originalCorrectionDoc();
			if (originalCorrectionDoc != _persistence_originalCorrectionDoc_vh.getValue()) {
				_persistence_set_originalCorrectionDoc(originalCorrectionDoc);
			}
		}
		return _persistence_originalCorrectionDoc_vh;
	}

	/**
	 * Installs a holder supplied from outside. If the holder is already instantiated, the field is
	 * synced to its value through the setter, which reports a change. Otherwise the field is
	 * nulled, so the next read pulls the value through the holder.
	 */
	protected void _persistence_set_originalCorrectionDoc_vh(WeavedAttributeValueHolderInterface valueHolder)
	{
		_persistence_originalCorrectionDoc_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			AccountDoc originalCorrectionDoc = _persistence_get_originalCorrectionDoc();
			Object value = valueHolder.getValue();
			if (originalCorrectionDoc != value) {
				_persistence_set_originalCorrectionDoc(((AccountDoc)value));
			}
		} else {
			this.originalCorrectionDoc = null;
		}
	}

	/**
	 * The field is overwritten from the holder on every read; this is where a lazy reference gets
	 * loaded.
	 */
	protected AccountDoc _persistence_get_originalCorrectionDoc()
	{
		_persistence_checkFetched("originalCorrectionDoc");
		_persistence_initialize_originalCorrectionDoc_vh();
		this.originalCorrectionDoc = ((AccountDoc)_persistence_originalCorrectionDoc_vh.getValue());
		return originalCorrectionDoc;
	}

	/**
	 * The field is first refreshed from the holder so that the change report carries the real old
	 * reference. Then both the field and the holder get the new one, keeping them equal.
	 */
	protected void _persistence_set_originalCorrectionDoc(AccountDoc originalCorrectionDoc)
	{
		_persistence_checkFetchedForSet("originalCorrectionDoc");
		_persistence_initialize_originalCorrectionDoc_vh();
		this.originalCorrectionDoc = ((AccountDoc)_persistence_originalCorrectionDoc_vh.getValue());
		_persistence_propertyChange("originalCorrectionDoc", this.originalCorrectionDoc, originalCorrectionDoc);
		this.originalCorrectionDoc = originalCorrectionDoc;
		_persistence_originalCorrectionDoc_vh.setValue(originalCorrectionDoc);
	}

	protected BigDecimal _persistence_get_vatAmountDec()
	{
		_persistence_checkFetched("vatAmountDec");
		return vatAmountDec;
	}

	protected void _persistence_set_vatAmountDec(BigDecimal vatAmountDec)
	{
		_persistence_checkFetchedForSet("vatAmountDec");
		_persistence_propertyChange("vatAmountDec", this.vatAmountDec, vatAmountDec);
		this.vatAmountDec = vatAmountDec;
	}

	/**
	 * Same one-time holder creation as for the correction link, here for originalDoc.
	 */
	protected void _persistence_initialize_originalDoc_vh()
	{
		if (_persistence_originalDoc_vh == null) {
			_persistence_originalDoc_vh = new ValueHolder(originalDoc);
			_persistence_originalDoc_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Same holder re-sync rule as _persistence_get_originalCorrectionDoc_vh.
	 */
	protected WeavedAttributeValueHolderInterface _persistence_get_originalDoc_vh()
	{
		_persistence_initialize_originalDoc_vh();
		if ((_persistence_originalDoc_vh.isCoordinatedWithProperty() || _persistence_originalDoc_vh.isNewlyWeavedValueHolder())) {
			AccountDoc originalDoc = _persistence_get_originalDoc();
			if (originalDoc != _persistence_originalDoc_vh.getValue()) {
				_persistence_set_originalDoc(originalDoc);
			}
		}
		return _persistence_originalDoc_vh;
	}

	/**
	 * Same install rule as _persistence_set_originalCorrectionDoc_vh: sync if instantiated,
	 * otherwise null the field.
	 */
	protected void _persistence_set_originalDoc_vh(WeavedAttributeValueHolderInterface valueHolder)
	{
		_persistence_originalDoc_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			AccountDoc originalDoc = _persistence_get_originalDoc();
			Object value = valueHolder.getValue();
			if (originalDoc != value) {
				_persistence_set_originalDoc(((AccountDoc)value));
			}
		} else {
			this.originalDoc = null;
		}
	}

	protected AccountDoc _persistence_get_originalDoc()
	{
		_persistence_checkFetched("originalDoc");
		_persistence_initialize_originalDoc_vh();
		this.originalDoc = ((AccountDoc)_persistence_originalDoc_vh.getValue());
		return originalDoc;
	}

	/**
	 * Refresh from holder, report, then update both the field and the holder, as for the
	 * correction link.
	 */
	protected void _persistence_set_originalDoc(AccountDoc originalDoc)
	{
		_persistence_checkFetchedForSet("originalDoc");
		_persistence_initialize_originalDoc_vh();
		this.originalDoc = ((AccountDoc)_persistence_originalDoc_vh.getValue());
		_persistence_propertyChange("originalDoc", this.originalDoc, originalDoc);
		this.originalDoc = originalDoc;
		_persistence_originalDoc_vh.setValue(originalDoc);
	}

	/**
	 * Same one-time holder creation as for the correction link, here for originalRevisedDoc.
	 */
	protected void _persistence_initialize_originalRevisedDoc_vh()
	{
		if (_persistence_originalRevisedDoc_vh == null) {
			_persistence_originalRevisedDoc_vh = new ValueHolder(originalRevisedDoc);
			_persistence_originalRevisedDoc_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	protected WeavedAttributeValueHolderInterface _persistence_get_originalRevisedDoc_vh()
	{
		_persistence_initialize_originalRevisedDoc_vh();
		if ((_persistence_originalRevisedDoc_vh.isCoordinatedWithProperty() || _persistence_originalRevisedDoc_vh.isNewlyWeavedValueHolder())) {
			AccountDoc originalRevisedDoc = _persistence_get_originalRevisedDoc();
			if (originalRevisedDoc != _persistence_originalRevisedDoc_vh.getValue()) {
				_persistence_set_originalRevisedDoc(originalRevisedDoc);
			}
		}
		return _persistence_originalRevisedDoc_vh;
	}

	/**
	 * Same install rule as the other link holders.
	 */
	protected void _persistence_set_originalRevisedDoc_vh(WeavedAttributeValueHolderInterface valueHolder)
	{
		_persistence_originalRevisedDoc_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			AccountDoc originalRevisedDoc = _persistence_get_originalRevisedDoc();
			Object value = valueHolder.getValue();
			if (originalRevisedDoc != value) {
				_persistence_set_originalRevisedDoc(((AccountDoc)value));
			}
		} else {
			this.originalRevisedDoc = null;
		}
	}

	protected AccountDoc _persistence_get_originalRevisedDoc()
	{
		_persistence_checkFetched("originalRevisedDoc");
		_persistence_initialize_originalRevisedDoc_vh();
		this.originalRevisedDoc = ((AccountDoc)_persistence_originalRevisedDoc_vh.getValue());
		return originalRevisedDoc;
	}

	/**
	 * Same refresh, report and dual update as the other two links.
	 */
	protected void _persistence_set_originalRevisedDoc(AccountDoc originalRevisedDoc)
	{
		_persistence_checkFetchedForSet("originalRevisedDoc");
		_persistence_initialize_originalRevisedDoc_vh();
		this.originalRevisedDoc = ((AccountDoc)_persistence_originalRevisedDoc_vh.getValue());
		_persistence_propertyChange("originalRevisedDoc", this.originalRevisedDoc, originalRevisedDoc);
		this.originalRevisedDoc = originalRevisedDoc;
		_persistence_originalRevisedDoc_vh.setValue(originalRevisedDoc);
	}

	protected Date _persistence_get_originalCorrectionDocDate()
	{
		_persistence_checkFetched("originalCorrectionDocDate");
		return originalCorrectionDocDate;
	}

	/**
	 * Plain fetch check, change report and assignment, in the same order as the amount accessors.
	 */
	protected void _persistence_set_originalCorrectionDocDate(Date originalCorrectionDocDate)
	{
		_persistence_checkFetchedForSet("originalCorrectionDocDate");
		_persistence_propertyChange("originalCorrectionDocDate", this.originalCorrectionDocDate, originalCorrectionDocDate);
		this.originalCorrectionDocDate = originalCorrectionDocDate;
	}

	protected Date _persistence_get_originalDocDate()
	{
		_persistence_checkFetched("originalDocDate");
		return originalDocDate;
	}

	protected void _persistence_set_originalDocDate(Date originalDocDate)
	{
		_persistence_checkFetchedForSet("originalDocDate");
		_persistence_propertyChange("originalDocDate", this.originalDocDate, originalDocDate);
		this.originalDocDate = originalDocDate;
	}

	protected String _persistence_get_originalDocNo()
	{
		_persistence_checkFetched("originalDocNo");
		return originalDocNo;
	}

	protected void _persistence_set_originalDocNo(String originalDocNo)
	{
		_persistence_checkFetchedForSet("originalDocNo");
		_persistence_propertyChange("originalDocNo", this.originalDocNo, originalDocNo);
		this.originalDocNo = originalDocNo;
	}

	protected String _persistence_get_originalRevisedDocNo()
	{
		_persistence_checkFetched("originalRevisedDocNo");
		return originalRevisedDocNo;
	}

	protected void _persistence_set_originalRevisedDocNo(String originalRevisedDocNo)
	{
		_persistence_checkFetchedForSet("originalRevisedDocNo");
		_persistence_propertyChange("originalRevisedDocNo", this.originalRevisedDocNo, originalRevisedDocNo);
		this.originalRevisedDocNo = originalRevisedDocNo;
	}

	protected Date _persistence_get_originalRevisedDocDate()
	{
		_persistence_checkFetched("originalRevisedDocDate");
		return originalRevisedDocDate;
	}

	/**
	 * Last plain accessor pair; it follows the same check, report and assign order as the others.
	 */
	protected void _persistence_set_originalRevisedDocDate(Date originalRevisedDocDate)
	{
		_persistence_checkFetchedForSet("originalRevisedDocDate");
		_persistence_propertyChange("originalRevisedDocDate", this.originalRevisedDocDate, originalRevisedDocDate);
		this.originalRevisedDocDate = originalRevisedDocDate;
	}

}
