/*
 * Maps the buyer's title of a universal transfer document to and from XML through JAXB
 * annotations, with one root class and nested static classes for its anonymous child types. Access
 * is by field, so the marshaller reads and writes the annotated fields directly, and the getters
 * and setters serve only application code. A caller builds a tree by setting the root's child
 * objects and filling the lazily created lists. Marshalling then writes each non-null field as the
 * element or attribute named in its annotation. Dates, codes and account numbers are held as plain
 * strings, so their text is written exactly as set.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "UniversalTransferDocumentBuyerTitle")
public class UniversalTransferDocumentBuyerTitle {

	// The class declares an empty propOrder, so no fixed order of these child elements is
	// declared. A field left null is simply omitted from the output.
	@XmlElement(name = "Employee")
	protected Employee employee;
	@XmlElement(name = "OtherIssuer")
	protected OtherIssuer otherIssuer;
	@XmlElement(name = "AdditionalInfoId")
	protected AdditionalInfoId additionalInfoId;
	// Marked required, but nothing in this class checks the flag, so the caller has to set a
	// Signers before marshalling.
	@XmlElement(name = "Signers", required = true)
	protected Signers signers;
	@XmlElement(name = "ContentOperCode")
	protected ContentOperCode contentOperCode;
	@XmlElement(name = "BuyerInfoCircumPublicProc")
	protected BuyerInfoCircumPublicProc buyerInfoCircumPublicProc;
	// DocumentCreator is the only attribute of the root declared required; the other four may stay
	// null and are then omitted.
	@XmlAttribute(name = "DocumentCreator", required = true)
	protected String documentCreator;
	@XmlAttribute(name = "DocumentCreatorBase")
	protected String documentCreatorBase;
	@XmlAttribute(name = "OperationCode")
	protected String operationCode;
	@XmlAttribute(name = "OperationContent")
	protected String operationContent;
	// Held as a string, so the caller supplies the date already in its final text form; no parsing
	// or formatting happens here.
	@XmlAttribute(name = "AcceptanceDate")
	protected String acceptanceDate;

	// Accessors only read or replace the field and validate nothing; setting null removes that
	// element or attribute from the output.
	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee value) {
		this.employee = value;
	}

	public OtherIssuer getOtherIssuer() {
		return otherIssuer;
	}

	public void setOtherIssuer(OtherIssuer value) {
		this.otherIssuer = value;
	}

	public AdditionalInfoId getAdditionalInfoId() {
		return additionalInfoId;
	}

	public void setAdditionalInfoId(AdditionalInfoId value) {
		this.additionalInfoId = value;
	}

	public Signers getSigners() {
		return signers;
	}

	public void setSigners(Signers value) {
		this.signers = value;
	}

	public ContentOperCode getContentOperCode() {
		return contentOperCode;
	}

	public void setContentOperCode(ContentOperCode value) {
		this.contentOperCode = value;
	}

	public BuyerInfoCircumPublicProc getBuyerInfoCircumPublicProc() {
		return buyerInfoCircumPublicProc;
	}

	public void setBuyerInfoCircumPublicProc(BuyerInfoCircumPublicProc value) {
		this.buyerInfoCircumPublicProc = value;
	}

	public String getDocumentCreator() {
		return documentCreator;
	}

	public void setDocumentCreator(String value) {
		this.documentCreator = value;
	}

	public String getDocumentCreatorBase() {
		return documentCreatorBase;
	}

	public void setDocumentCreatorBase(String value) {
		this.documentCreatorBase = value;
	}

	public String getOperationCode() {
		return operationCode;
	}

	public void setOperationCode(String value) {
		this.operationCode = value;
	}

	public String getOperationContent() {
		return operationContent;
	}

	public void setOperationContent(String value) {
		this.operationContent = value;
	}

	public String getAcceptanceDate() {
		return acceptanceDate;
	}

	public void setAcceptanceDate(String value) {
		this.acceptanceDate = value;
	}

	// Anonymous type nested under the root's BuyerInfoCircumPublicProc element. Its InfoFundsLiab
	// entries are its only child elements, and everything else is an attribute.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "infoFundsLiab" })
	public static class BuyerInfoCircumPublicProc {

		// Repeated InfoFundsLiab elements are written in list order. There is no setter, so
		// entries are added through the getter.
		@XmlElement(name = "InfoFundsLiab", required = true)
		protected List<InfoFundsLiab> infoFundsLiab;
		@XmlAttribute(name = "ProcCode")
		protected String procCode;
		// Four attributes of this block are declared required: PersonalAccountBuyer,
		// NameFinAuthority, BuyerRegistryEntryNumber and OKTMOBuy.
		@XmlAttribute(name = "PersonalAccountBuyer", required = true)
		protected String personalAccountBuyer;
		@XmlAttribute(name = "NameFinAuthority", required = true)
		protected String nameFinAuthority;
		@XmlAttribute(name = "BuyerRegistryEntryNumber", required = true)
		protected String buyerRegistryEntryNumber;
		@XmlAttribute(name = "BuyerLiabNumber")
		protected String buyerLiabNumber;
		@XmlAttribute(name = "BuyerTreasuryCode")
		protected String buyerTreasuryCode;
		@XmlAttribute(name = "BuyerTreasuryName")
		protected String buyerTreasuryName;
		// The field name differs in case from the attribute and the accessors. The XML name comes
		// only from the annotation, so renaming the field or accessors leaves the output
		// unchanged.
		@XmlAttribute(name = "OKTMOBuy", required = true)
		protected String oktmoBuy;
		@XmlAttribute(name = "OKTMOPlaceDelivery")
		protected String oktmoPlaceDelivery;
		@XmlAttribute(name = "PayDeadLine")
		protected String payDeadLine;
		@XmlAttribute(name = "NumberFundsLiab")
		protected String numberFundsLiab;
		@XmlAttribute(name = "PaymentPriority")
		protected String paymentPriority;
		@XmlAttribute(name = "PaymentType")
		protected String paymentType;

		// Creates the list on the first call and returns the live list, so changes to it go
		// straight into this object. An object whose list was never touched keeps a null field,
		// and no InfoFundsLiab element is written, the same as with an empty list.
		public List<InfoFundsLiab> getInfoFundsLiab() {
			if (infoFundsLiab == null) {
				infoFundsLiab = new ArrayList<>();
			}
			return this.infoFundsLiab;
		}

		public String getProcCode() {
			return procCode;
		}

		public void setProcCode(String value) {
			this.procCode = value;
		}

		public String getPersonalAccountBuyer() {
			return personalAccountBuyer;
		}

		public void setPersonalAccountBuyer(String value) {
			this.personalAccountBuyer = value;
		}

		public String getNameFinAuthority() {
			return nameFinAuthority;
		}

		public void setNameFinAuthority(String value) {
			this.nameFinAuthority = value;
		}

		public String getBuyerRegistryEntryNumber() {
			return buyerRegistryEntryNumber;
		}

		public void setBuyerRegistryEntryNumber(String value) {
			this.buyerRegistryEntryNumber = value;
		}

		public String getBuyerLiabNumber() {
			return buyerLiabNumber;
		}

		public void setBuyerLiabNumber(String value) {
			this.buyerLiabNumber = value;
		}

		public String getBuyerTreasuryCode() {
			return buyerTreasuryCode;
		}

		public void setBuyerTreasuryCode(String value) {
			this.buyerTreasuryCode = value;
		}

		public String getBuyerTreasuryName() {
			return buyerTreasuryName;
		}

		public void setBuyerTreasuryName(String value) {
			this.buyerTreasuryName = value;
		}

		public String getOKTMOBuy() {
			return oktmoBuy;
		}

		public void setOKTMOBuy(String value) {
			this.oktmoBuy = value;
		}

		public String getOKTMOPlaceDelivery() {
			return oktmoPlaceDelivery;
		}

		public void setOKTMOPlaceDelivery(String value) {
			this.oktmoPlaceDelivery = value;
		}

		public String getPayDeadLine() {
			return payDeadLine;
		}

		public void setPayDeadLine(String value) {
			this.payDeadLine = value;
		}

		public String getNumberFundsLiab() {
			return numberFundsLiab;
		}

		public void setNumberFundsLiab(String value) {
			this.numberFundsLiab = value;
		}

		public String getPaymentPriority() {
			return paymentPriority;
		}

		public void setPaymentPriority(String value) {
			this.paymentPriority = value;
		}

		public String getPaymentType() {
			return paymentType;
		}

		public void setPaymentType(String value) {
			this.paymentType = value;
		}

		// One funding line of the public procurement block, made up only of attributes.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class InfoFundsLiab {

			/**
			 * Typed as BigInteger, so the attribute text is the integer's decimal digits; for
			 * example, a value of 3 is written as NumberString="3".
			 */
			@XmlAttribute(name = "NumberString", required = true)
			protected BigInteger numberString;
			@XmlAttribute(name = "ObjectCodeFAIP")
			protected String objectCodeFAIP;
			@XmlAttribute(name = "FundsSourceType", required = true)
			protected String fundsSourceType;
			@XmlAttribute(name = "BuyerBudjetClassCode", required = true)
			protected String buyerBudjetClassCode;
			@XmlAttribute(name = "BuyerTargetCode")
			protected String buyerTargetCode;
			/**
			 * BigDecimal keeps the scale it was built with, so new BigDecimal("100.50") and new
			 * BigDecimal("100.5") may be written with different digits. No rounding or scaling is
			 * done here.
			 */
			@XmlAttribute(name = "AmountAdvance", required = true)
			protected BigDecimal amountAdvance;

			public BigInteger getNumberString() {
				return numberString;
			}

			public void setNumberString(BigInteger value) {
				this.numberString = value;
			}

			public String getObjectCodeFAIP() {
				return objectCodeFAIP;
			}

			public void setObjectCodeFAIP(String value) {
				this.objectCodeFAIP = value;
			}

			public String getFundsSourceType() {
				return fundsSourceType;
			}

			public void setFundsSourceType(String value) {
				this.fundsSourceType = value;
			}

			public String getBuyerBudjetClassCode() {
				return buyerBudjetClassCode;
			}

			public void setBuyerBudjetClassCode(String value) {
				this.buyerBudjetClassCode = value;
			}

			public String getBuyerTargetCode() {
				return buyerTargetCode;
			}

			public void setBuyerTargetCode(String value) {
				this.buyerTargetCode = value;
			}

			public BigDecimal getAmountAdvance() {
				return amountAdvance;
			}

			public void setAmountAdvance(BigDecimal value) {
				this.amountAdvance = value;
			}

		}

	}

	// Anonymous type for the operation code content. TotalCode is its only required attribute, and
	// the other five are optional and omitted when null.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ContentOperCode {

		@XmlAttribute(name = "TotalCode", required = true)
		protected String totalCode;
		@XmlAttribute(name = "NameDiscrepDocument")
		protected String nameDiscrepDocument;
		@XmlAttribute(name = "TypeDiscrepDocument")
		protected String typeDiscrepDocument;
		@XmlAttribute(name = "NumberDiscrepDocument")
		protected String numberDiscrepDocument;
		@XmlAttribute(name = "DateDiscrepDocument")
		protected String dateDiscrepDocument;
		@XmlAttribute(name = "IdDiscrepDocument")
		protected String idDiscrepDocument;

		public String getTotalCode() {
			return totalCode;
		}

		public void setTotalCode(String value) {
			this.totalCode = value;
		}

		public String getNameDiscrepDocument() {
			return nameDiscrepDocument;
		}

		public void setNameDiscrepDocument(String value) {
			this.nameDiscrepDocument = value;
		}

		public String getTypeDiscrepDocument() {
			return typeDiscrepDocument;
		}

		public void setTypeDiscrepDocument(String value) {
			this.typeDiscrepDocument = value;
		}

		public String getNumberDiscrepDocument() {
			return numberDiscrepDocument;
		}

		public void setNumberDiscrepDocument(String value) {
			this.numberDiscrepDocument = value;
		}

		public String getDateDiscrepDocument() {
			return dateDiscrepDocument;
		}

		public void setDateDiscrepDocument(String value) {
			this.dateDiscrepDocument = value;
		}

		public String getIdDiscrepDocument() {
			return idDiscrepDocument;
		}

		public void setIdDiscrepDocument(String value) {
			this.idDiscrepDocument = value;
		}

	}

	// Holds the signers as one mixed list, so references and full details can be interleaved in
	// any order the caller chooses.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "signerReferenceOrSignerDetails" })
	public static class Signers {

		// JAXB picks the element name from each entry's class: a SignerReference becomes
		// SignerReference, and an ExtendedSignerDetailsBuyerTitle820 becomes SignerDetails. On
		// unmarshalling, the mapping runs the other way.
		@XmlElements({
				@XmlElement(name = "SignerReference", type = SignerReference.class),
				@XmlElement(name = "SignerDetails", type = ExtendedSignerDetailsBuyerTitle820.class) })
		protected List<Object> signerReferenceOrSignerDetails;

		// Lazily created live list typed as Object, so the compiler accepts any entry, but only
		// the two classes named in the annotation have an element mapping.
		public List<Object> getSignerReferenceOrSignerDetails() {
			if (signerReferenceOrSignerDetails == null) {
				signerReferenceOrSignerDetails = new ArrayList<>();
			}
			return this.signerReferenceOrSignerDetails;
		}

	}

}
