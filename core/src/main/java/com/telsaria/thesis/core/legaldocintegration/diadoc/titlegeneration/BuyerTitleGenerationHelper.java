/*
 * Builds the person and signer fragments shared by the buyer title generators, in two forms:
 * protobuf messages passed to Diadoc's generation calls, and objects for XML binding. The input is
 * either AcceptanceData, describing who accepted the goods, or the details of an ExtendedSigner.
 * The protobuf builders set optional fields only when they are not blank and set the rest
 * unconditionally. The XML-binding builders pass every string through trimToNull, so blank or
 * whitespace-only values become null. The component keeps no state, so one shared instance serves
 * every generator.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration;

import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos;
import Diadoc.Api.Proto.Invoicing.UniversalTransferDocumentInfoProtos;

import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.enums.AcceptedBy;
import com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer.ExtendedSignerDetailsCorrectionBuyerTitle;
import com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer.Employee;
import com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer.ExtendedSignerDetailsBuyerTitle820;
import com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer.OtherIssuer;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Вспомогательный класс, с помощью которого строятся общие части proto-классов и классов xml-привязки
 */
@Component(BuyerTitleGenerationHelper.NAME)
public class BuyerTitleGenerationHelper {

    public static final String NAME = "thesis_buyerTitleGenerationHelper";

    /**
     * Describes a person from another organization who accepted the goods. Patronymic,
     * organization base, employee info, organization name and position are copied only when
     * non-blank, so an absent value leaves the field unset rather than empty.
     */
    public UniversalTransferDocumentInfoProtos.OtherIssuer createOtherIssuerProto(AcceptanceData acceptanceData)  {
        UniversalTransferDocumentInfoProtos.OtherIssuer.Builder otherIssuerBuilder =
                UniversalTransferDocumentInfoProtos.OtherIssuer.newBuilder();
        if (StringUtils.isNotBlank(acceptanceData.getPatronymic())) {
            otherIssuerBuilder.setTransferPatronymic(acceptanceData.getPatronymic());
        }
        if (StringUtils.isNotBlank(acceptanceData.getOrganizationSourceOfAuthority())) {
            otherIssuerBuilder.setTransferOrganizationBase(acceptanceData.getOrganizationSourceOfAuthority());
        }
        if (StringUtils.isNotBlank(acceptanceData.getOtherData())) {
            otherIssuerBuilder.setTransferEmployeeInfo(acceptanceData.getOtherData());
        }
        if (StringUtils.isNotBlank(acceptanceData.getOrganization())) {
            otherIssuerBuilder.setTransferOrganizationName(acceptanceData.getOrganization());
        }
        if (StringUtils.isNotBlank(acceptanceData.getPosition())) {
            otherIssuerBuilder.setTransferEmployeePosition(acceptanceData.getPosition());
        }
        if (StringUtils.isNotBlank(acceptanceData.getOtherData())) {
            otherIssuerBuilder.setTransferEmployeeInfo(acceptanceData.getOtherData());
        }
        // These three are set without a blank check; generated protobuf setters throw
        // NullPointerException on null, so AcceptanceData must carry source of authority, first
        // name and last name here.
        otherIssuerBuilder.setTransferEmployeeBase(acceptanceData.getSourceOfAuthority())
                .setTransferFirstName(acceptanceData.getName())
                .setTransferSurname(acceptanceData.getLastName());
        return otherIssuerBuilder.build();
    }

    /**
     * Describes an employee of the buyer who accepted the goods but is not the signer. Patronymic
     * and other data are optional; source of authority, first name and last name are always set
     * and so must not be null.
     */
    public UniversalTransferDocumentInfoProtos.Employee createOtherEmployeeProto(AcceptanceData acceptanceData) {
        UniversalTransferDocumentInfoProtos.Employee.Builder employeeInfoBuilder =
                UniversalTransferDocumentInfoProtos.Employee.newBuilder();
        if (StringUtils.isNotBlank(acceptanceData.getPatronymic())) {
            employeeInfoBuilder.setTransferPatronymic(acceptanceData.getPatronymic());
        }
        if (StringUtils.isNotBlank(acceptanceData.getOtherData())) {
            employeeInfoBuilder.setEmployeeInfo(acceptanceData.getOtherData());
        }
        employeeInfoBuilder.setEmployeeBase(acceptanceData.getSourceOfAuthority())
                .setTransferFirstName(acceptanceData.getName())
                .setTransferSurname(acceptanceData.getLastName());
        // Position is left out only for AcceptedBy.INDIVIDUAL; a null acceptedBy fails the equals
        // check, so position is then set and must not be null.
        if (!AcceptedBy.INDIVIDUAL.equals(acceptanceData.getAcceptedBy())) {
            employeeInfoBuilder.setEmployeePosition(acceptanceData.getPosition());
        }
        return employeeInfoBuilder.build();
    }

    /**
     * Like the other builders, this one trims values with trimToNull. Blank strings therefore
     * reach the XML binding as null, so the element is omitted.
     */
    public Employee createOtherEmployeeForXmlBinding(AcceptanceData acceptanceData) {
        // Only position, employee info, base and the three name parts are filled; organization
        // data is copied only by the issuer variant below.
        Employee employee = new Employee();
        employee.setPosition(StringUtils.trimToNull(acceptanceData.getPosition()));
        employee.setEmployeeInfo(StringUtils.trimToNull(acceptanceData.getOtherData()));
        employee.setEmployeeBase(StringUtils.trimToNull(acceptanceData.getSourceOfAuthority()));
        employee.setLastName(StringUtils.trimToNull(acceptanceData.getLastName()));
        employee.setFirstName(StringUtils.trimToNull(acceptanceData.getName()));
        employee.setMiddleName(StringUtils.trimToNull(acceptanceData.getPatronymic()));
        return employee;
    }

    /**
     * Same mapping as the employee variant plus organization name and organization source of
     * authority, for a person from another organization.
     */
    public OtherIssuer createOtherIssuerForXmlBinding(AcceptanceData acceptanceData) {
        OtherIssuer otherIssuer = new OtherIssuer();
        otherIssuer.setPosition(StringUtils.trimToNull(acceptanceData.getPosition()));
        otherIssuer.setEmployeeInfo(StringUtils.trimToNull(acceptanceData.getOtherData()));
        otherIssuer.setEmployeeBase(StringUtils.trimToNull(acceptanceData.getSourceOfAuthority()));
        otherIssuer.setOrganizationName(StringUtils.trimToNull(acceptanceData.getOrganization()));
        otherIssuer.setOrganizationBase(StringUtils.trimToNull(acceptanceData.getOrganizationSourceOfAuthority()));
        otherIssuer.setLastName(StringUtils.trimToNull(acceptanceData.getLastName()));
        otherIssuer.setFirstName(StringUtils.trimToNull(acceptanceData.getName()));
        otherIssuer.setMiddleName(StringUtils.trimToNull(acceptanceData.getPatronymic()));
        return otherIssuer;
    }

    /**
     * Maps a signer into the XML employee shape: job title becomes position, signer info becomes
     * employee info, and signer powers base becomes employee base. Unset protobuf strings read as
     * empty and so end up null after trimToNull.
     */
    public Employee createSignerEmployeeForXmlBinding(ExtendedSignerProtos.ExtendedSigner signer) {
        ExtendedSignerProtos.ExtendedSignerDetails signerDetails = signer.getSignerDetails();
        Employee employee = new Employee();
        employee.setPosition(StringUtils.trimToNull(signerDetails.getJobTitle()));
        employee.setEmployeeInfo(StringUtils.trimToNull(signerDetails.getSignerInfo()));
        employee.setEmployeeBase(StringUtils.trimToNull(signerDetails.getSignerPowersBase()));
        employee.setLastName(StringUtils.trimToNull(signerDetails.getSurname()));
        employee.setFirstName(StringUtils.trimToNull(signerDetails.getFirstName()));
        employee.setMiddleName(StringUtils.trimToNull(signerDetails.getPatronymic()));
        return employee;
    }

    /**
     * Protobuf counterpart of the signer-to-employee mapping, but without signer info. Only the
     * patronymic is optional; job title, first name, powers base and surname are set
     * unconditionally and must not be null.
     */
    public UniversalTransferDocumentInfoProtos.Employee createSignerEmployeeProto(ExtendedSignerProtos.ExtendedSignerDetails signerDetails) {
        UniversalTransferDocumentInfoProtos.Employee.Builder employeeInfoBuilder =
                UniversalTransferDocumentInfoProtos.Employee.newBuilder();
        if (StringUtils.isNotBlank(signerDetails.getPatronymic())) {
            employeeInfoBuilder.setTransferPatronymic(signerDetails.getPatronymic());
        }
        employeeInfoBuilder.setEmployeePosition(signerDetails.getJobTitle())
                .setTransferFirstName(signerDetails.getFirstName())
                .setEmployeeBase(signerDetails.getSignerPowersBase())
                .setTransferSurname(signerDetails.getSurname());
        return employeeInfoBuilder.build();
    }

    /**
     * Copies every signer detail into the 820-format XML signer. Enum fields are carried by their
     * protobuf numbers: status and powers as BigInteger, signer type as a decimal string.
     */
    public ExtendedSignerDetailsBuyerTitle820 createExtendedSignerBuyerTitle820FromProto(ExtendedSignerProtos.ExtendedSignerDetails signerDetails) {
        ExtendedSignerDetailsBuyerTitle820 signerDetailsBuyerTitle820 = new ExtendedSignerDetailsBuyerTitle820();
        signerDetailsBuyerTitle820.setSignerStatus(BigInteger.valueOf(signerDetails.getSignerStatus().getNumber()));
        signerDetailsBuyerTitle820.setLastName(StringUtils.trimToNull(signerDetails.getSurname()));
        signerDetailsBuyerTitle820.setFirstName(StringUtils.trimToNull(signerDetails.getFirstName()));
        signerDetailsBuyerTitle820.setMiddleName(StringUtils.trimToNull(signerDetails.getPatronymic()));
        signerDetailsBuyerTitle820.setPosition(StringUtils.trimToNull(signerDetails.getJobTitle()));
        signerDetailsBuyerTitle820.setInn(StringUtils.trimToNull(signerDetails.getInn()));
        signerDetailsBuyerTitle820.setRegistrationCertificate(StringUtils.trimToNull(signerDetails.getRegistrationCertificate()));
        // String concatenation turns the enum number into text, e.g. 1 becomes "1"; that text is
        // never blank, so trimToNull never yields null here.
        signerDetailsBuyerTitle820.setSignerType(StringUtils.trimToNull(signerDetails.getSignerType().getNumber() + ""));
        signerDetailsBuyerTitle820.setSignerOrganizationName(StringUtils.trimToNull(signerDetails.getSignerOrganizationName()));
        signerDetailsBuyerTitle820.setSignerInfo(StringUtils.trimToNull(signerDetails.getSignerInfo()));
        signerDetailsBuyerTitle820.setSignerPowers(BigInteger.valueOf(signerDetails.getSignerPowers().getNumber()));
        signerDetailsBuyerTitle820.setSignerPowersBase(StringUtils.trimToNull(signerDetails.getSignerPowersBase()));
        signerDetailsBuyerTitle820.setSignerOrgPowersBase(StringUtils.trimToNull(signerDetails.getSignerOrgPowersBase()));
        return signerDetailsBuyerTitle820;
    }

    /**
     * Field-for-field the same mapping as the 820 variant, written into the correction buyer title
     * class instead.
     */
    public ExtendedSignerDetailsCorrectionBuyerTitle createUcdExtendedSignerCorrectionBuyerTitleFromProto(ExtendedSignerProtos.ExtendedSignerDetails signerDetails) {
        ExtendedSignerDetailsCorrectionBuyerTitle signerDetailsBuyerTitle = new ExtendedSignerDetailsCorrectionBuyerTitle();
        signerDetailsBuyerTitle.setSignerStatus(BigInteger.valueOf(signerDetails.getSignerStatus().getNumber()));
        signerDetailsBuyerTitle.setLastName(StringUtils.trimToNull(signerDetails.getSurname()));
        signerDetailsBuyerTitle.setFirstName(StringUtils.trimToNull(signerDetails.getFirstName()));
        signerDetailsBuyerTitle.setMiddleName(StringUtils.trimToNull(signerDetails.getPatronymic()));
        signerDetailsBuyerTitle.setPosition(StringUtils.trimToNull(signerDetails.getJobTitle()));
        signerDetailsBuyerTitle.setInn(StringUtils.trimToNull(signerDetails.getInn()));
        signerDetailsBuyerTitle.setRegistrationCertificate(StringUtils.trimToNull(signerDetails.getRegistrationCertificate()));
        signerDetailsBuyerTitle.setSignerType(StringUtils.trimToNull(signerDetails.getSignerType().getNumber() + ""));
        signerDetailsBuyerTitle.setSignerOrganizationName(StringUtils.trimToNull(signerDetails.getSignerOrganizationName()));
        signerDetailsBuyerTitle.setSignerInfo(StringUtils.trimToNull(signerDetails.getSignerInfo()));
        signerDetailsBuyerTitle.setSignerPowers(BigInteger.valueOf(signerDetails.getSignerPowers().getNumber()));
        signerDetailsBuyerTitle.setSignerPowersBase(StringUtils.trimToNull(signerDetails.getSignerPowersBase()));
        signerDetailsBuyerTitle.setSignerOrgPowersBase(StringUtils.trimToNull(signerDetails.getSignerOrgPowersBase()));
        return signerDetailsBuyerTitle;
    }
}
