/*
 * Extends the workflow card entity with signature text, ACL entries, an EDM sending link and an
 * inbound-EDM flag. It also adds transient, non-persisted values such as the current actors and
 * the card a copy was made from. Every setter except setUpdateParentCardFromTemplate first reads
 * the old value, then assigns, and fires propertyChanged only when InstanceUtils reports a
 * difference. Display helpers build text from the transient actor set, from a CardManager bean
 * whose result is cached on the first call, and from the process message pack for localized state
 * names. The transient fields hold only what callers set, so the helpers check for null or empty
 * first.
 */
package com.telsaria.thesis.core.entity;

import com.google.common.base.Joiner;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardManager;
import com.telsaria.thesis.core.app.CardTypeService;
import com.telsaria.thesis.core.global.HasSignatures;
import com.telsaria.workflow.core.entity.Card;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Maps onto the same WF_CARD table as its parent and is told apart by discriminator value 77; it
 * also implements HasSignatures through the signatures accessors.
 */
@Extends(Card.class)
@DiscriminatorValue("77")
@Listeners("thesis_CardJbpmProcessListener")
@Entity(name = "ts$Card")
@Table(name = "WF_CARD")
public class TsCard extends Card implements HasSignatures {

	private static final long serialVersionUID = 7810093943056394516L;

	/**
	 * Kept as a large text column rather than a bounded string, so signature data of any length
	 * fits.
	 */
	@Lob
	@Column(name = "SIGNATURES")
	protected String signatures;

	/**
	 * Lazily loaded inverse side of a one-to-one whose owning field is card on
	 * TsCardAdditionalInfo; the cascade policy deletes it together with this card.
	 */
	@SystemLevel
	@OnDelete(DeletePolicy.CASCADE)
	@OneToOne(fetch = FetchType.LAZY, mappedBy = "card")
	protected TsCardAdditionalInfo cardAdditionalInfo;

	/**
	 * Inverse side of the relation owned by CardAcl.card; no delete policy is declared here.
	 */
	@SystemLevel
	@OneToMany(mappedBy = "card")
	protected List<CardAcl> aclList;

	@SystemLevel
	@OneToOne(fetch = FetchType.LAZY, mappedBy = "card")
	protected EdmSending edmSending;

	/*
	 * Признак входящей карточки ЭДО.
	 */
	@SystemLevel
	@Column(name = "IS_EDM_INBOUND")
	protected Boolean edmInbound = false;

	/** Доп. информация по карточке из CardUserInfo **/
	@MetaProperty
	@Transient
	protected CardUserInfo cardUserInfo;

	// -----------------------------------------------
	// Transient-свойства карточки
	// -----------------------------------------------

	// идентификаторы текущих исполнителей
	@SystemLevel
	@Transient
	@MetaProperty
	protected Set<UUID> currentActorsIds;

	// идентификаторы пользователей из информации по карточке
	@SystemLevel
	@Transient
	@MetaProperty
	protected Set<UUID> cardInfoUsersIds;

	/**
	 * Filled by callers, not by persistence; getCurrentActorsString returns an empty string while
	 * it is null or empty.
	 */
	@MetaProperty
	@Transient
	protected Set<User> currentActors;

	@MetaProperty
	@Transient
	protected Card copyFrom;

/** Этот флаг указывает, нужно ли обновлять родительскую карточку
 * значениями из шаблона.
 **/
	@Transient
	protected Boolean updateParentCardFromTemplate = true;

	/**
	 * Cache for getCurrentActorsFullString; once non-null it is not recomputed in this class, so a
	 * later change of actors does not refresh it.
	 */
	@MetaProperty
	@Transient
	protected String currentActorsFullString;

	@MetaProperty
	@Transient
	protected User lastProcInitiator;

	@MetaProperty
	public Boolean getImportant() {
		// Yields false, never null, when no user info is attached or its flag is null, because
		// both the && short-circuit and isTrue give false there.
		return cardUserInfo != null && BooleanUtils.isTrue(cardUserInfo.getImportant());
	}

	public CardUserInfo getCardUserInfo() {
		return cardUserInfo;
	}

	public void setCardUserInfo(CardUserInfo cardUserInfo) {
		// Old and new values are read through the getter, so an overriding getter shapes the
		// comparison; setting the same value twice fires only once, e.g. null to X fires, then X
		// to X does not.
		CardUserInfo oldValue = getCardUserInfo();
		this.cardUserInfo = cardUserInfo;
		CardUserInfo newValue = getCardUserInfo();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("cardUserInfo", oldValue, newValue);
		}
	}

	public EdmSending getEdmSending() {
		return edmSending;
	}

	public void setEdmSending(EdmSending edmSending) {
		EdmSending oldValue = getEdmSending();
		this.edmSending = edmSending;
		EdmSending newValue = getEdmSending();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("edmSending", oldValue, newValue);
		}
	}

	@MetaProperty
	public String getCurrentActorsString() {
		StringBuilder result = new StringBuilder();
		// Returning early keeps the trim below off an empty builder, where length minus 2 would be
		// negative and delete would throw.
		if (CollectionUtils.isEmpty(getCurrentActors())) return "";
		for (User usr : getCurrentActors()) {
			// A user with a blank name falls back to the bracketed login, e.g. login admin with no
			// name gives [admin].
			result.append(StringUtils.isNotBlank(usr.getName()) ? usr.getName() : "[" + usr.getLogin() + "]").append(", ");
		}
		// Removes the trailing ", " left by the loop, so actors A and B give "A, B" in the set's
		// iteration order.
		result.delete(result.length() - 2, result.length());
		return result.toString();
	}

	public String getCurrentActorsFullString() {
		if (currentActorsFullString == null) {
			// The bean is looked up only on the first call while the cache is null.
			CardManager cardManager = AppBeans.get("thesis_CardManager");
			currentActorsFullString = cardManager.getCurrentActorsString(this);
		}
		return currentActorsFullString;
	}

	public String getLocState(Locale locale) {
		// A card with no state yields an empty string instead of null.
		if (getState() == null) return "";

		// Without a process or message pack the raw state string is returned untranslated.
		if (getProc() == null || getProc().getMessagesPack() == null) return getState();

		String messagesPack = getProc().getMessagesPack();

		// Matches runs of characters other than space and comma, so "Draft,Review Draft" yields
		// the tokens Draft, Review and Draft.
		String split = "[^ ,]+";
		Pattern pattern = Pattern.compile(split);
		Matcher matcher = pattern.matcher(getState());
		// The set collapses duplicate localized names, so the repeated Draft above appears once;
		// HashSet order means the joined names come in no fixed order.
		Set<String> states = new HashSet<>();

		Messages messages = AppBeans.get(Messages.NAME);
		while (matcher.find()) {
			// Each token is looked up in the process message pack for the given locale.
			states.add(messages.getMessage(messagesPack, matcher.group(), locale));
		}
		return Joiner.on(", ").join(states);
	}

	public Set<User> getCurrentActors() {
		return currentActors;
	}

	public void setCurrentActors(Set<User> currentActors) {
		Set<User> oldValue = getCurrentActors();
		this.currentActors = currentActors;
		Set<User> newValue = getCurrentActors();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("currentActors", oldValue, newValue);
		}
	}

	public List<CardAcl> getAclList() {
		return aclList;
	}

	public void setAclList(List<CardAcl> aclList) {
		List<CardAcl> oldValue = getAclList();
		this.aclList = aclList;
		List<CardAcl> newValue = getAclList();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("aclList", oldValue, newValue);
		}
	}

	public Set<UUID> getCurrentActorsIds() {
		return currentActorsIds;
	}

	public void setCurrentActorsIds(Set<UUID> currentActorsIds) {
		Set<UUID> oldValue = getCurrentActorsIds();
		this.currentActorsIds = currentActorsIds;
		Set<UUID> newValue = getCurrentActorsIds();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("currentActorsIds", oldValue, newValue);
		}
	}

	public Set<UUID> getCardInfoUsersIds() {
		return cardInfoUsersIds;
	}

	public void setCardInfoUsersIds(Set<UUID> cardInfoUsersIds) {
		Set<UUID> oldValue = getCardInfoUsersIds();
		this.cardInfoUsersIds = cardInfoUsersIds;
		Set<UUID> newValue = getCardInfoUsersIds();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("cardInfoUsersIds", oldValue, newValue);
		}
	}

	/**
	 * Карточка, из которой скопирована данная
	 */
	public Card getCopyFrom() {
		// Transient; set by callers when a card is created as a copy.
		return copyFrom;
	}

	public void setCopyFrom(Card copyFrom) {
		Card oldValue = getCopyFrom();
		this.copyFrom = copyFrom;
		Card newValue = getCopyFrom();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("copyFrom", oldValue, newValue);
		}
	}

	@Override
	public String getSignatures() {
		return signatures;
	}

	@Override
	public void setSignatures(String signatures) {
		String oldValue = getSignatures();
		this.signatures = signatures;
		String newValue = getSignatures();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("signatures", oldValue, newValue);
		}
	}

	@Override
	public FieldInfoContainer getFieldInfoContainer() {
		// Asks the card type service on every call; the result is not cached on the entity.
		return AppBeans.get(CardTypeService.class).getCardType(this);
	}

	/**
	 * Starts as true on each new instance; being only transient, it is not persisted and its
	 * setter fires no propertyChanged.
	 */
	public Boolean isUpdateParentCardFromTemplate() {
		return updateParentCardFromTemplate;
	}

	public void setUpdateParentCardFromTemplate(Boolean updateParentCardFromTemplate) {
		this.updateParentCardFromTemplate = updateParentCardFromTemplate;
	}

	public TsCardAdditionalInfo getCardAdditionalInfo() {
		return cardAdditionalInfo;
	}

	public void setCardAdditionalInfo(TsCardAdditionalInfo cardAdditionalInfo) {
		TsCardAdditionalInfo oldValue = getCardAdditionalInfo();
		this.cardAdditionalInfo = cardAdditionalInfo;
		TsCardAdditionalInfo newValue = getCardAdditionalInfo();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("cardAdditionalInfo", oldValue, newValue);
		}
	}

	public User getLastProcInitiator() {
		return lastProcInitiator;
	}

	public void setLastProcInitiator(User lastProcInitiator) {
		User oldValue = getLastProcInitiator();
		this.lastProcInitiator = lastProcInitiator;
		User newValue = getLastProcInitiator();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("lastProcInitiator", oldValue, newValue);
		}
	}

	/**
	 * Starts as false on construction, but the setter also accepts null.
	 */
	public Boolean getEdmInbound() {
		return edmInbound;
	}

	public void setEdmInbound(Boolean edmInbound) {
		Boolean oldValue = getEdmInbound();
		this.edmInbound = edmInbound;
		Boolean newValue = getEdmInbound();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("edmInbound", oldValue, newValue);
		}
	}
}
