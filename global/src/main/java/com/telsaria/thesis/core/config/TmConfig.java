/*
 * Carries task-management settings under taskman keys: how tasks are numbered, how user names are
 * built, signature and certificate options, placement of category attributes and the artifact
 * types accepted on XPDL import. Values come from the DATABASE source named on the interface,
 * except where a method declares APP. Each property has a setter beside its getter.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInteger;
import com.telsaria.thesis.core.entity.NumeratorType;

@Source(type = SourceType.DATABASE)
public interface TmConfig extends Config {

    @Property("taskman.taskNumeratorName")
    String getTaskNumeratorName();
    void setTaskNumeratorName(String taskNumeratorName);

    /**
     * The default is given as the text ON_CREATE, naming a value of NumeratorType rather than a
     * typed constant.
     */
    @Default("ON_CREATE")
    @Property("taskman.taskNumeratorType")
    NumeratorType getTaskNumeratorType();
    void setTaskNumeratorType(NumeratorType taskNumeratorType);

    /**
     * This setting and the useUniqueInnKppCheck and usePositionInUserName settings below name APP
     * on the method instead of the interface's DATABASE source.
     */
    @Source(type = SourceType.APP)
    @DefaultBoolean(false)
    @Property("taskman.useDepartmentCodeInUserName")
    boolean getUseDepartmentCodeInUserName();
    void setUseDepartmentCodeInUserName(boolean useDepartmentCodeInUserName);

    @Property("taskman.isPersonInitialsFirst")
    @DefaultBoolean(false)
    boolean getIsPersonInitialsFirst();
    void setIsPersonInitialsFirst(boolean isPersonInitialsFirst);

    @Source(type = SourceType.APP)
    @DefaultBoolean(true)
    @Property("taskman.useUniqueInnKppCheck")
    boolean getUseUniqueInnKppCheck();
    void setUseUniqueInnKppCheck(boolean useCheck);

    @Source(type = SourceType.APP)
    @DefaultBoolean(true)
    @Property("taskman.usePositionInUserName")
    boolean getUsePositionInUserName();
    void setUsePositionInUserName(boolean usePositionInUserName);

    @DefaultBoolean(false)
    @Property("taskman.taskNumberFieldEnabled")
    boolean getTaskNumberFieldEnabled();
    void setTaskNumberFieldEnabled(boolean enabled);

    @DefaultBoolean(false)
    @Property("taskman.useSignature")
    boolean getUseSignature();
    void setUseSignature(boolean useSignature);

    @Default("ThesisCertificates")
    @Property("taskman.localCertificatesDir")
    String getLocalCertificatesDir();
    void setLocalCertificatesDir(String dir);

    @DefaultInteger(1)
    @Property("taskman.categoryAttrsPlace")
    Integer getCategoryAttrsPlace();
    void setCategoryAttrsPlace(Integer categoryAttrsPlace);

    /**
     * Defaults to the single character *, kept as a plain String.
     */
    @Default("*")
    @Property("taskman.importXPDLArtifactTypes")
    String getImportXPDLArtifactTypes();
    void setImportXPDLArtifactTypes(String type);
}
