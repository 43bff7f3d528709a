/*
 * Imports semicolon-separated CSV files, read as UTF-8, into four kinds of records: users with
 * their employees, companies, individuals, and office file nomenclatures. It also checks file
 * headers, counts rows and builds blank templates. Each import takes column headings from the
 * second line. It maps every expected message key to the index of the heading that matches that
 * key's localized caption, ignoring case. It then handles the lines from the third onward and
 * skips blank ones. A rejected row adds an error with its line number to an ImportCsvResult; an
 * exception ends the import with one error at the current line. importEntity loads the stored file
 * and rebuilds the instance-field caches that the user and nomenclature imports read, because
 * those caches otherwise keep their contents between calls.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.security.global.UserUtils;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.EmployeeDepartmentPositionRelation;
import com.telsaria.thesis.core.entity.Individual;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.entity.OfficeFileNomenclatureRelation;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.Position;
import com.telsaria.thesis.core.entity.TsGroup;
import com.telsaria.thesis.core.enums.DocOfficeCategory;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.enums.SexEnum;
import com.telsaria.thesis.core.global.ImportCsvResult;
import com.telsaria.thesis.core.global.UserGroupRoleBinding;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service bean. Its lookup caches are instance fields, so one instance shares them across
 * calls; importEntity clears and reloads them before the imports that depend on them.
 */
@Service("thesis_ImporterService")
public class ImporterServiceBean implements ImporterService {

    /**
     * The log category is the service interface rather than this implementation class.
     */
    protected final Log log = LogFactory.getLog(ImporterService.class);

    /**
     * Column keys for individuals. Each key is used twice: as a message key in the entity message
     * pack, whose text is the expected heading caption, and as the key into the heading-index map.
     * The list order is the column order of the generated template.
     */
    protected final static List<String> INDIVIDUALS_COLUMN_HEADINGS_KEYS = Lists.newArrayList(
            "Individual.firstName",
            "Individual.middleName",
            "Individual.lastName",
            "Individual.birthDate",
            "Individual.passportNo",
            "Individual.passportSeries",
            "Individual.passportGivenBy",
            "Individual.passportGivenWhen",
            "Individual.egrip",
            "Contractor.nonResident",
            "Contractor.supplier",
            "Contractor.customer",
            "Contractor.inn",
            "Contractor.postalAddress",
            "Individual.legalAddress",
            "Contractor.phone",
            "Contractor.fax",
            "Contractor.email",
            "Contractor.comment",
            "Contractor.website");

    /**
     * Column keys for companies, used the same way as the individual keys; the Contractor.* keys
     * are shared with individuals through setContractorFields.
     */
    protected final static List<String> COMPANIES_COLUMN_HEADINGS_KEYS = Lists.newArrayList(
            "Company.name",
            "Company.fullName",
            "Company.kpp",
            "Company.okpo",
            "Company.ogrn",
            "Contractor.nonResident",
            "Contractor.supplier",
            "Contractor.customer",
            "Contractor.inn",
            "Contractor.postalAddress",
            "Company.legalAddress",
            "Contractor.phone",
            "Contractor.fax",
            "Contractor.email",
            "Contractor.comment",
            "Contractor.website");

    /**
     * Column keys for office file nomenclatures; the year, organization and department are not
     * columns but come from the import parameters.
     */
    protected final static List<String> OFFICE_FILE_NOMENCLATURES_COLUMN_HEADINGS_KEYS = Lists.newArrayList(
            "OfficeFileNomenclature.name",
            "OfficeFileNomenclature.index",
            "OfficeFileNomenclature.storagePeriod",
            "OfficeFileNomenclature.articlesList",
            "OfficeFileNomenclature.ecMark",
            "OfficeFileNomenclature.category",
            "OfficeFileNomenclature.comment",
            "OfficeFileNomenclature.docKind");

    /**
     * Column keys for users; the Employee.* columns are only read when a row has a last name, and
     * TsGroup holds a group caption in any available locale.
     */
    protected final static List<String> USER_COLUMN_HEADINGS_KEYS = Lists.newArrayList(
            "TmUser.firstName",
            "TmUser.middleName",
            "TmUser.lastName",
            "TmUser.login",
            "TmUser.password",
            "TmUser.email",
            "Employee.department",
            "Employee.position",
            "Employee.sex",
            "Employee.number",
            "TsGroup");

    @Inject
    protected Persistence persistence;

    @Inject
    protected Messages messages;

    @Inject
    protected Configuration configuration;

    @Inject
    protected Metadata metadata;

    @Inject
    protected PasswordEncryption passwordEncryption;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected OrgStructureWorker orgStructureWorker;

    /**
     * Lower-cased logins of all stored users plus each login created during the current user
     * import, so duplicates are rejected case-insensitively, both against the database and within
     * one file.
     */
    protected Set<String> loginLCCache = new HashSet<>();

    /**
     * Maps each group's caption, lower-cased, in every available locale to that group, so a CSV
     * group name written in any of those languages finds the same group.
     */
    protected Map<String, TsGroup> groupsCache = new HashMap<>();

    /**
     * Fallback group for rows whose group caption is not in groupsCache; it stays null if no
     * loaded group has the restrict-access id.
     */
    protected TsGroup restrictAccessGroup;

    /**
     * Name/year/organization triples of stored nomenclatures, plus each row seen during the
     * current nomenclature import; equality comes from NomenclatureInfo.equals.
     */
    protected Set<NomenclatureInfo> nomenclatureCache = new HashSet<>();

    /**
     * Roles flagged as default, loaded by initDefaultRolesCache; getUserRoles iterates it, so it
     * must be loaded before importUsers runs.
     */
    protected List<Role> defaultRolesCache;

    /**
     * Message pack whose texts are the expected column heading captions and template headings.
     */
    protected String entitiesMessagePack;

    @PostConstruct
    protected void init() {
        entitiesMessagePack = "com.telsaria.thesis.core.entity";
    }

    /**
     * Imports users row by row. A row with a last name also gets an employee, a position relation
     * and, when needed, a new department and position. The sentEmail, requestChangePassword and
     * useActiveDirectory flags are read as Boolean, and a missing key gives null, which
     * BooleanUtils.isTrue treats as false. Each accepted row is persisted and committed with
     * commitRetaining, so the rows before a later failure keep their commit. userPasswordMapping
     * collects the plain passwords for the welcome emails, which are sent only after the whole
     * file is processed.
     */
    @Override
    public ImportCsvResult importUsers(byte[] csvBytes, Map<String, Object> importParams) {
        int linesCount = 0;
        ImportCsvResult csvResult = new ImportCsvResult();
        Boolean sentEmail = (Boolean) importParams.get("sentEmail");
        Boolean requestChangePassword = (Boolean) importParams.get("requestChangePassword");
        Boolean useActiveDirectory = (Boolean) importParams.get("useActiveDirectory");
        Map<User, String> userPasswordMapping = new HashMap<>();
        try (Transaction tx = persistence.createTransaction()) {
            List<String> lines = IOUtils.readLines(new ByteArrayInputStream(csvBytes), "UTF-8");
            List<String> columnHeadings = getColumnHeadings(lines);
            Map<String, Integer> columnHeadingIndexes = initColumnHeadingKeyIndexMap(columnHeadings, USER_COLUMN_HEADINGS_KEYS);
            //use default pattern by default
            String pattern = AppContext.getProperty("cuba.user.fullNamePattern");
            if (StringUtils.isBlank(pattern)) {
                pattern = "{LL| }{F|. }{M|. }";
            }
            for (String line : lines) {
                linesCount++;
                if (linesCount <= 2) {
                    continue;
                }

                // Padding to the heading count keeps every heading index in range, even for short
                // rows.
                List<String> entityDataFields = getEntityDataFields(line, columnHeadings.size());

                //skip empty lines
                if (!isLineNotEmpty(entityDataFields)) {
                    continue;
                }

                String login = entityDataFields.get(columnHeadingIndexes.get("TmUser.login"));

                // A row without a login cannot become a user, so it gets an importError entry and
                // is skipped.
                if (StringUtils.isEmpty(login)) {
                    csvResult.addError(getMessage("importError"), linesCount);
                    continue;
                }

                EntityManager em = persistence.getEntityManager();

                //check duplicate
                if (loginLCCache.contains(login.toLowerCase())) {
                    em.flush();
                    log.warn(String.format("Found duplicate login '%s' in a row '%d'", login, linesCount));
                    csvResult.addError(getMessage("duplicateError"), linesCount);
                    continue;
                }

                // Collects every new entity of this row so they are all persisted together at the
                // end of the row; a row skipped earlier persists none of them.
                List<Entity<?>> toPersist = new ArrayList<>();

                // Besides building the user and its roles, createUser adds the login to
                // loginLCCache and puts the plain password into userPasswordMapping.
                User user = createUser(requestChangePassword, userPasswordMapping, columnHeadingIndexes, pattern, toPersist, entityDataFields, login);

                //create employee and department
                if (StringUtils.isNotBlank(user.getLastName())) {
                    Department department = null;

                    String departmentName = entityDataFields.get(columnHeadingIndexes.get("Employee.department"));

                    Organization organization = getOrganization();

                    // The default organization is needed only when a department name is given.
                    // Without it the row is rejected, and its password is removed from the mapping
                    // so that no welcome email goes out for a user that was never saved. The login
                    // stays in loginLCCache, so a later row with the same login in this file is
                    // reported as a duplicate.
                    if (StringUtils.isNotBlank(departmentName)) {
                        if (organization == null) {
                            csvResult.addError(getMessage("notFoundDefaultOrganization.msg"), linesCount);
                            userPasswordMapping.remove(user);
                            continue;
                        }
                        department = getOrCreateDepartment(toPersist, departmentName, organization);
                    }

                    //fill position in user
                    user.setPosition(entityDataFields.get(columnHeadingIndexes.get("Employee.position")));

                    Employee employee = createEmployee(columnHeadingIndexes, toPersist, entityDataFields, user, department, organization);

                    // The employee's first position relation gets the same department and position
                    // as the employee, and it is persisted next to the employee.
                    EmployeeDepartmentPositionRelation positionRelation = employee.getEmployeeDepartmentPositionRelations().get(0);
                    positionRelation.setDepartment(department);
                    positionRelation.setPosition(employee.getPosition());

                    toPersist.add(employee);
                    toPersist.add(positionRelation);
                }

                // The user is added last, after its roles, department, position, employee and
                // relation.
                toPersist.add(user);
                persist(em, toPersist);
                // Commits this row's entities but keeps the transaction open for the next row.
                tx.commitRetaining();
            }

            // Emails are sent after every row has been processed, and only for users still in
            // userPasswordMapping.
            if (BooleanUtils.isTrue(sentEmail)) {
                sendEmailUsers(userPasswordMapping, useActiveDirectory);
            }
            tx.commit();
            return csvResult;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return csvResult.addError(getMessage("uploadErrorLine"), linesCount);
        }
    }

    /**
     * Looks up a department by name within the organization, ignoring case. If none is found and
     * the name is not blank, a new department is created and only added to toPersist; the caller's
     * persist step saves it. It returns null for a blank name with no match.
     */
    protected Department getOrCreateDepartment(List<Entity<?>> toPersist, String departmentName, Organization organization) {
        EntityManager em = persistence.getEntityManager();
        Department department = em.createQuery("select d from df$Department d where d.organization.id = :orgn " +
                "and upper(d.name) = upper(:name)", Department.class)
                .setParameter("name", departmentName)
                .setParameter("orgn", organization)
                .getFirstResult();

        if (department == null && !StringUtils.isBlank(departmentName)) {
            department = metadata.create(Department.class);
            department.setOrganization(organization);
            department.setName(departmentName);
            toPersist.add(department);
        }
        return department;
    }

    /**
     * Builds an unsaved user from the row. The password is the CSV value or a random one when that
     * cell is empty; only its hash is stored on the user, while the plain value goes to
     * userPasswordMapping for the email. The group comes from the caption cache, and the roles
     * come from the default roles adjusted by group/role bindings. The display name is formatted
     * from the three name parts with the given pattern.
     */
    protected User createUser(Boolean requestChangePassword, Map<User, String> userPasswordMapping,
                              Map<String, Integer> columnHeadingIndexes, String pattern,
                              List<Entity<?>> toPersist, List<String> entityDataFields, String login) {
        User user = metadata.create(User.class);
        //add login field
        user.setLogin(login);
        // Registering the login here, when the user is built, lets a later row in the same file
        // with this login be caught by the duplicate check.
        loginLCCache.add(login.toLowerCase());

        user.setLoginLowerCase(login.toLowerCase());

        //add user firstName
        user.setFirstName(entityDataFields.get(columnHeadingIndexes.get("TmUser.firstName")));

        //add user lastName
        user.setLastName(entityDataFields.get(columnHeadingIndexes.get("TmUser.lastName")));

        //add user middleName
        user.setMiddleName(entityDataFields.get(columnHeadingIndexes.get("TmUser.middleName")));

        //setup password
        String csvPass = entityDataFields.get(columnHeadingIndexes.get("TmUser.password"));
        // An empty password cell is replaced by a generated password, so every imported user gets
        // a password that can be emailed.
        if (StringUtils.isEmpty(csvPass)) {
            csvPass = passwordEncryption.generateRandomPassword();
        }
        assignPasswordToUser(user, csvPass);

        //add email
        user.setEmail(entityDataFields.get(columnHeadingIndexes.get("TmUser.email")));

        // Every imported user gets the fixed interface language "ru".
        user.setLanguage("ru");

        // The group caption is matched lower-cased; an unknown caption falls back to
        // restrictAccessGroup.
        Group group = getGroupByName(entityDataFields.get(columnHeadingIndexes.get("TsGroup")));
        user.setGroup(group);

        setUserRoles(user, toPersist);

        //fill user name
        String displayedName;
        // If the pattern cannot be parsed, the user gets an empty display name instead of failing
        // the row.
        try {
            displayedName = UserUtils.formatName(pattern, user.getFirstName(), user.getLastName(), user.getMiddleName()).trim();
        } catch (ParseException pe) {
            displayedName = "";
        }

        user.setName(displayedName);

        // This must run after assignPasswordToUser, because that method resets the change-password
        // flag to false.
        if (BooleanUtils.isTrue(requestChangePassword)) {
            user.setChangePasswordAtNextLogon(true);
        }

        userPasswordMapping.put(user, csvPass);
        return user;
    }

    /**
     * Builds an unsaved employee that copies the user's names, email and display name, and links
     * it to the user, department and organization. Positions are matched by name, ignoring case,
     * across all stored positions with no organization filter. When there is no match and the name
     * is not blank, a new Position is created and added to toPersist; a blank name with no match
     * leaves the position unset.
     */
    protected Employee createEmployee(Map<String, Integer> columnHeadingIndexes, List<Entity<?>> toPersist,
                                      List<String> entityDataFields, User user, Department department, Organization organization) {
        EntityManager em = persistence.getEntityManager();
        Employee employee = metadata.create(Employee.class);
        if (department != null) {
            employee.setDepartment(department);
        }

        employee.setFirstName(user.getFirstName());

        employee.setLastName(user.getLastName());

        employee.setMiddleName(user.getMiddleName());

        employee.setEmail(user.getEmail());

        employee.setUser(user);

        employee.setNumber(entityDataFields.get(columnHeadingIndexes.get("Employee.number")));
        employee.setOrganization(organization);

        String positionName = entityDataFields.get(columnHeadingIndexes.get("Employee.position"));

        Position position = em.createQuery("select p from df$Position p " +
                "   where UPPER(p.name) = UPPER(:name)", Position.class)
                .setParameter("name", positionName)
                .getFirstResult();

        if (position == null) {
            if (StringUtils.isNotBlank(positionName)) {
                Position newPosition = metadata.create(Position.class);
                newPosition.setName(positionName);
                toPersist.add(newPosition);
                employee.setPosition(newPosition);
            }
        } else {
            employee.setPosition(position);
        }

        employee.setName(user.getName());

        String sex = entityDataFields.get(columnHeadingIndexes.get("Employee.sex"));

        // Sex is set only when the cell equals, with exact case, the localized text of message "M"
        // or "F"; any other value leaves it unset.
        if (getMessage("M").equals(sex)) {
            employee.setSex(SexEnum.MALE);
        } else if (getMessage("F").equals(sex)) {
            employee.setSex(SexEnum.FEMALE);
        }
        return employee;
    }

    /**
     * Persists in list order, so the order in which entities were added to toPersist is the order
     * the entity manager receives them.
     */
    protected void persist(EntityManager em, List<Entity<?>> toPersist) {
        for (Entity<?> entity : toPersist) {
            em.persist(entity);
        }
    }

    /**
     * Starts from an empty role list, then asks the group/role bindings which roles to add or
     * remove for this user. The resulting UserRole entities are both set on the user and queued
     * for persisting.
     */
    protected void setUserRoles(User user, List<Entity<?>> toPersist) {
        user.setUserRoles(new ArrayList<>());

        UserGroupRoleBinding userBinding = new UserGroupRoleBinding();
        UserGroupRoleBinding.BindingResult result = userBinding.findBindingRoles(user);
        List<UserRole> userRoles = getUserRoles(defaultRolesCache, user, result);
        toPersist.addAll(userRoles);
        user.setUserRoles(userRoles);
    }

    /**
     * Creates one UserRole for each default role. It then applies the binding map: a "REMOVE"
     * entry drops its UserRole if the list contains it, and an "ADD" entry appends its UserRole
     * unless the list already contains it or its role is already a default role. Other keys are
     * ignored. Because the map is keyed by these strings, at most one ADD and one REMOVE entry are
     * applied per user.
     */
    protected List<UserRole> getUserRoles(List<Role> defaultRoles, User user, UserGroupRoleBinding.BindingResult result) {
        List<UserRole> userRoles = new ArrayList<>();
        for (Role role : defaultRoles) {
            UserRole userRole = metadata.create(UserRole.class);
            userRole.setUser(user);
            userRole.setRole(role);
            userRoles.add(userRole);
        }

        //take into account roles and groups bindings
        for (Map.Entry<String, UserRole> entry : result.getUserRoleTypeMap().entrySet()) {
            if (entry.getKey().equals("REMOVE") && userRoles.contains(entry.getValue())) {
                userRoles.remove(entry.getValue());
            } else if (entry.getKey().equals("ADD") && !userRoles.contains(entry.getValue()) && !defaultRoles.contains(entry.getValue().getRole())) {
                userRoles.add(entry.getValue());
            }
        }
        return userRoles;
    }

    /**
     * Sends a welcome email for each entry that has both a non-blank password and a non-blank
     * email. Because of short-circuit evaluation, the missing-email warning is logged only when a
     * password exists. A null useActiveDirectory is passed on as false.
     */
    protected void sendEmailUsers(Map<User, String> userPasswordMapping, Boolean useActiveDirectory) {
        if (userPasswordMapping != null) {
            for (Map.Entry<User, String> entry : userPasswordMapping.entrySet()) {
                User user = entry.getKey();
                String password = entry.getValue();
                if (verifyValue(password, "warning: password is not defined") && verifyValue(user.getEmail(), "warning: email is not defined")) {
                    orgStructureWorker.sendWelcomeEmail(user, password, useActiveDirectory == null ? false : useActiveDirectory);
                }
            }
        }
    }

    /**
     * The hash is computed from the user's id and the plain password, so the user must already
     * have its id when this is called. The change-password flag is reset here.
     */
    protected void assignPasswordToUser(User user, String password) {
        String passwordHash = passwordEncryption.getPasswordHash(user.getId(), password);
        user.setPassword(passwordHash);
        user.setChangePasswordAtNextLogon(false);
    }

    /**
     * Logs the warning and returns false for a null, empty or whitespace-only value.
     */
    protected boolean verifyValue(String value, String warning) {
        if (StringUtils.isBlank(value)) {
            log.warn(warning);
            return false;
        }
        return true;
    }

    /**
     * Imports companies. Each row that passes validateCompany is persisted and committed
     * immediately with commitRetaining, so rows accepted before a failing row stay saved. A
     * duplicate row only adds an error.
     */
    @Override
    public ImportCsvResult importCompanies(byte[] csvBytes) {
        ImportCsvResult csvResult = new ImportCsvResult();
        int linesCount = 0;
        try (Transaction tx = persistence.createTransaction()) {
            List<String> lines = IOUtils.readLines(new ByteArrayInputStream(csvBytes), "UTF-8");
            List<String> columnTitles = getColumnHeadings(lines);
            Map<String, Integer> columnHeadingIndexes = initColumnHeadingKeyIndexMap(columnTitles, COMPANIES_COLUMN_HEADINGS_KEYS);
            for (String line : lines) {
                linesCount++;
                if (linesCount <= 2) {
                    continue;
                }

                List<String> entityDataFields = getEntityDataFields(line, columnTitles.size());

                //skip empty lines
                if (!isLineNotEmpty(entityDataFields)) {
                    continue;
                }

                EntityManager em = persistence.getEntityManager();
                Company company = createCompany(columnHeadingIndexes, entityDataFields);

                if (validateCompany(company, csvResult, linesCount)) {
                    em.persist(company);
                    tx.commitRetaining();
                }
            }
            tx.commit();
            return csvResult;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return csvResult.addError(getMessage("uploadErrorLine"), linesCount);
        }
    }

    /**
     * A company is a duplicate when a stored company has exactly the same name and inn. On a match
     * it logs a warning, adds duplicateError for the row and returns false.
     */
    protected boolean validateCompany(Company company, ImportCsvResult csvResult, int row) {
        EntityManager em = persistence.getEntityManager();
        String inn = company.getInn();
        String name = company.getName();
        List<Company> duplicates = em.createQuery("select c from df$Company c where c.name = :name and c.inn = :inn", Company.class)
                .setParameter("inn", inn).setParameter("name", name).getResultList();
        if (!duplicates.isEmpty()) {
            log.warn(String.format("Company with name '%s' and inn '%s' already exists", name, inn));
            csvResult.addError(getMessage("duplicateError"), row);
            return false;
        }
        return true;
    }

    /**
     * Imports individuals with the same row loop as importCompanies. A date that fails to parse in
     * createIndividual throws and ends the import through the catch block.
     */
    @Override
    public ImportCsvResult importIndividuals(byte[] csvBytes) {
        ImportCsvResult csvResult = new ImportCsvResult();
        int linesCount = 0;
        try (Transaction tx = persistence.createTransaction()) {
            List<String> lines = IOUtils.readLines(new ByteArrayInputStream(csvBytes), "UTF-8");
            List<String> columnTitles = getColumnHeadings(lines);
            Map<String, Integer> columnTitleIndexes = initColumnHeadingKeyIndexMap(columnTitles, INDIVIDUALS_COLUMN_HEADINGS_KEYS);
            for (String line : lines) {
                linesCount++;
                if (linesCount <= 2) {
                    continue;
                }

                List<String> entityDataFields = getEntityDataFields(line, columnTitles.size());

                //skip empty lines
                if (!isLineNotEmpty(entityDataFields)) {
                    continue;
                }

                EntityManager em = persistence.getEntityManager();
                Individual individual = createIndividual(columnTitleIndexes, entityDataFields);

                if (validateIndividual(individual, csvResult, linesCount)) {
                    em.persist(individual);
                    tx.commitRetaining();
                }
            }
            tx.commit();
            return csvResult;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return csvResult.addError(getMessage("uploadErrorLine"), linesCount);
        }
    }

    /**
     * The duplicate check compares the formatted display name, not the separate name parts,
     * together with the inn.
     */
    protected boolean validateIndividual(Individual individual, ImportCsvResult csvResult, int row) {
        String displayedName = individual.getName();
        String inn = individual.getInn();

        EntityManager em = persistence.getEntityManager();

        List<Individual> duplicates = em.createQuery("select i from df$Individual i where i.name = :name and i.inn = :inn", Individual.class)
                .setParameter("name", displayedName)
                .setParameter("inn", inn)
                .getResultList();
        if (!duplicates.isEmpty()) {
            log.warn(String.format("Individual with name '%s' and inn '%s' already exists", displayedName, inn));
            csvResult.addError(getMessage("duplicateError"), row);
            return false;
        }

        return true;
    }

    /**
     * Stores true for "1" or for anything BooleanUtils.toBoolean accepts ("true", "yes", "on",
     * ignoring case); null, blank and any other text give false.
     */
    protected void setBooleanProperty(Entity<?> entity, String property, String value) {
        entity.setValue(property, "1".equals(value) || BooleanUtils.toBoolean(value));
    }

    /**
     * Builds the duplicate key for a nomenclature row from its name cell and the import-wide year
     * and organization.
     */
    protected NomenclatureInfo createNomenclatureInfo(Integer year, Organization organization,
                                                      List<String> entityDataFields,
                                                      Map<String, Integer> columnHeadingIndexes) {
        final String nomenclatureName = entityDataFields.get(columnHeadingIndexes.get("OfficeFileNomenclature.name"));
        return new NomenclatureInfo(nomenclatureName, year, organization);
    }

    /**
     * Imports nomenclatures for the year, organization and department given in importParams. These
     * three values apply to every row. Each accepted row creates a nomenclature, one office file
     * volume and the relation between them. Unlike the other imports, nothing is committed until
     * the whole file has been read, at the single commit below.
     */
    @Override
    public ImportCsvResult importOfficeFileNomenclatures(byte[] file, Map<String, Object> importParams) {
        ImportCsvResult csvResult = new ImportCsvResult();
        Integer year = (Integer) importParams.get("year");
        Organization organization = (Organization) importParams.get("organization");
        Department department = (Department) importParams.get("department");
        int linesCount = 0;
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            List<String> lines = IOUtils.readLines(new ByteArrayInputStream(file), "UTF-8");
            List<String> columnHeadings = getColumnHeadings(lines);
            Set<String> newNomenclatureNames = new HashSet<>();
            Map<String, Integer> columnHeadingIndexes = initColumnHeadingKeyIndexMap(columnHeadings, OFFICE_FILE_NOMENCLATURES_COLUMN_HEADINGS_KEYS);
            for (String line : lines) {
                linesCount++;
                if (linesCount <= 2) {
                    continue;
                }

                List<String> entityDataFields = getEntityDataFields(line, columnHeadings.size());

                //skip empty lines
                if (!isLineNotEmpty(entityDataFields)) {
                    continue;
                }

                String nomenclatureName = entityDataFields.get(columnHeadingIndexes.get("OfficeFileNomenclature.name"));
                NomenclatureInfo nomenclatureInfo = createNomenclatureInfo(year, organization, entityDataFields,
                        columnHeadingIndexes);

                //check duplicate
                if (nomenclatureCache.contains(nomenclatureInfo)) {
                    csvResult.addError(getMessage("duplicateError"), linesCount);
                    continue;
                }

                // The key is cached before the blank-name and database checks, so a later row with
                // the same key is reported as a duplicate even when the first row was rejected.
                nomenclatureCache.add(nomenclatureInfo);

                if (StringUtils.isBlank(nomenclatureName)) {
                    log.error("Cannot import OfficeFileNomenclature with empty name");
                    csvResult.addError(getMessage("uploadErrorLine"), linesCount);
                    continue;
                }

                // This second database check matches on exact name, organization and year through
                // a separate query.
                if (isOfficeFileNomenclatureExists(nomenclatureName, organization, year)) {
                    log.error("OfficeFileNomenclature with name '" + nomenclatureName + "' already exists in the database");
                    csvResult.addError(getMessage("duplicateError"), linesCount);
                    continue;
                }

                // This catches repeated names within this file.
                if (newNomenclatureNames.contains(nomenclatureName)) {
                    log.error("OfficeFileNomenclature with name '" + nomenclatureName + "' already exists in the current csv file");
                    csvResult.addError(getMessage("duplicateError"), linesCount);
                    continue;
                }
                newNomenclatureNames.add(nomenclatureName);

                OfficeFileNomenclature nomenclature = metadata.create(OfficeFileNomenclature.class);
                nomenclature.setYear(year);
                nomenclature.setOrganization(organization);
                nomenclature.setDepartment(department);
                nomenclature.setName(nomenclatureName);
                nomenclature.setIndex(entityDataFields.get(columnHeadingIndexes.get("OfficeFileNomenclature.index")));

                // Integer.valueOf throws NumberFormatException on a non-numeric period, which ends
                // the whole import through the catch block.
                String storagePeriod = entityDataFields.get(columnHeadingIndexes.get("OfficeFileNomenclature" +
                        ".storagePeriod"));
                if (StringUtils.isNotBlank(storagePeriod)) {
                    nomenclature.setStoragePeriod(Integer.valueOf(storagePeriod));
                }

                nomenclature.setArticlesList(entityDataFields.get(columnHeadingIndexes.get("OfficeFileNomenclature" +
                        ".articlesList")));
                // Only the texts BooleanUtils.toBoolean accepts give true here; unlike
                // setBooleanProperty, "1" is not treated as true.
                nomenclature.setEcMark(BooleanUtils.toBoolean(entityDataFields.get(columnHeadingIndexes.get(
                        "OfficeFileNomenclature" +
                        ".ecMark"))));

                // The category cell holds the numeric id of the enum value; text that is not a
                // number throws and ends the import.
                String category = entityDataFields.get(columnHeadingIndexes.get("OfficeFileNomenclature.category"));
                if (StringUtils.isNotBlank(category)) {
                    nomenclature.setCategory(DocOfficeCategory.fromId(Integer.valueOf(category)));
                }

                nomenclature.setComment(entityDataFields.get(columnHeadingIndexes.get("OfficeFileNomenclature" +
                        ".comment")));

                // The doc kind cell is upper-cased before it is looked up by id, so the lookup
                // ignores the case of the cell.
                String docKind = entityDataFields.get(columnHeadingIndexes.get("OfficeFileNomenclature.docKind"));
                nomenclature.setDocKind(DocOfficeDocKind.fromId(docKind.toUpperCase()));

                // Every imported nomenclature gets exactly one office file, volume "1", in the
                // same organization. The two are linked through a relation entity, and the
                // relation is also set as the file's only nomenclature link.
                OfficeFile officeFile = metadata.create(OfficeFile.class);
                officeFile.setVolumeNo("1");
                officeFile.setNomenclature(nomenclature);
                officeFile.setOrganization(organization);

                OfficeFileNomenclatureRelation ofn = metadata.create(OfficeFileNomenclatureRelation.class);
                ofn.setNomenclature(nomenclature);
                ofn.setOfficeFile(officeFile);

                officeFile.setNomenclatures(Collections.singletonList(ofn));

                em.persist(nomenclature);
                em.persist(officeFile);
                em.persist(ofn);

            }
            tx.commit();
            return csvResult;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return csvResult.addError(getMessage("uploadErrorLine"), linesCount);
        }
    }

    /**
     * Runs in its own transaction and matches name, organization and year exactly through
     * positional parameters. It returns true when at least one row exists.
     */
    protected boolean isOfficeFileNomenclatureExists(String nomenclatureName, Organization organization,
                                                     Integer year) {
        try (Transaction tx = persistence.createTransaction()) {
            return persistence.getEntityManager()
                    .createQuery("select o from df$OfficeFileNomenclature o " +
                            "   where o.name = ?1 " +
                            "   and o.organization.id = ?2 " +
                            "   and o.year = ?3")
                    .setParameter(1, nomenclatureName)
                    .setParameter(2, organization)
                    .setParameter(3, year)
                    .getFirstResult() != null;
        }
    }

    /**
     * Normalizes a whole CSV line before it is split. It trims the line, shrinks runs of spaces to
     * one space, removes spaces on either side of ";", "-", "\" and "/", and removes spaces before
     * ".", "," and ":". For example, "Smith ;  John" becomes "Smith ; John", then "Smith ;John",
     * then "Smith;John". Spaces inside values are affected as well, so "a - b" becomes "a-b".
     */
    protected String removeExtraSymbols(String target) {
        //remove double spaces
        StringBuilder sbTarget = new StringBuilder(StringUtils.trim(target));
        sbTarget = removeExtraSymbol(sbTarget, "  ", " ");
        sbTarget = removeExtraSymbol(sbTarget, "; ", ";");
        sbTarget = removeExtraSymbol(sbTarget, " ;", ";");
        sbTarget = removeExtraSymbol(sbTarget, "- ", "-");
        sbTarget = removeExtraSymbol(sbTarget, " -", "-");
        sbTarget = removeExtraSymbol(sbTarget, "\\ ", "\\");
        sbTarget = removeExtraSymbol(sbTarget, " \\", "\\");
        sbTarget = removeExtraSymbol(sbTarget, "/ ", "/");
        sbTarget = removeExtraSymbol(sbTarget, " /", "/");
        sbTarget = removeExtraSymbol(sbTarget, " .", ".");
        sbTarget = removeExtraSymbol(sbTarget, " ,", ",");
        sbTarget = removeExtraSymbol(sbTarget, " :", ":");
        return sbTarget.toString();
    }

    /**
     * Replaces the first match again and again until indexOf no longer finds one after position 0.
     * Every replacement used by removeExtraSymbols is one character shorter than its target, so
     * the loop ends. For example, four spaces shrink to three, then to two, then to one.
     */
    protected StringBuilder removeExtraSymbol(StringBuilder source, String target, String replacement) {
        int index = source.indexOf(target);
        while (index > 0) {
            source.replace(index, index + target.length(), replacement);
            index = source.indexOf(target);
        }
        return source;
    }

    /**
     * The name is lower-cased to match how groupsCache keys were stored. An unknown name returns
     * restrictAccessGroup.
     */
    protected Group getGroupByName(String name) {
        return groupsCache.getOrDefault(name.toLowerCase(), restrictAccessGroup);
    }

    /**
     * Loads the stored file and runs the import for the given type. The user import runs inside a
     * lock on this instance, so clearing, reloading and reading the user caches happen for one
     * user import at a time. The nomenclature cache is reloaded before each nomenclature import.
     * An unknown type or a file storage failure returns null; other failures are handled inside
     * the individual imports.
     */
    @Override
    public ImportCsvResult importEntity(FileDescriptor file, ImportEntitiesTypes type, Map<String, Object> importParams) {
        try {
            byte[] csvBytes = fileStorageAPI.loadFile(file);
            ImportCsvResult result;
            switch (type) {
                case INDIVIDUALS:
                    return importIndividuals(csvBytes);
                case COMPANIES:
                    return importCompanies(csvBytes);
                case USERS:
                    synchronized (this) {
                        clearUserImportCaches();
                        initUserImportCaches();
                        return importUsers(csvBytes, importParams);
                    }
                case OFFICE_FILE_NOMENCLATURES:
                    nomenclatureCache.clear();
                    initNomenclatureCache();
                    result = importOfficeFileNomenclatures(csvBytes, importParams);
                    break;
                default:
                    return null;
            }
            return result;
        } catch (FileStorageException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * defaultRolesCache is not cleared here because initDefaultRolesCache replaces the whole list.
     */
    protected void clearUserImportCaches() {
        loginLCCache.clear();
        groupsCache.clear();
        restrictAccessGroup = null;
    }

    protected void initUserImportCaches() {
        initLoginCache();
        initGroupsCache();
        initDefaultRolesCache();
    }

    /**
     * Uses persistence.getTransaction rather than createTransaction, commits after loading all
     * lower-cased logins, and always ends the transaction in the finally block.
     */
    protected void initLoginCache() {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            List<String> loginList = em.createQuery("select u.loginLowerCase from sec$User u", String.class).getResultList();
            loginLCCache.addAll(loginList);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Loads all groups and keys each one by its caption in every available locale, lower-cased.
     * putIfAbsent keeps the first group loaded when two groups share a caption, and stores a group
     * once when its caption is the same in several locales. The group whose id equals the
     * restrict-access constant becomes the fallback group.
     */
    protected void initGroupsCache() {
        try (Transaction tx = persistence.createTransaction()) {
            List<TsGroup> groups = persistence.getEntityManager().createQuery("select g from ts$Group g", TsGroup.class).getResultList();
            tx.commit();
            List<String> localeTags = configuration.getConfig(GlobalConfig.class)
                    .getAvailableLocales().values().stream()
                    .map(Locale::toLanguageTag)
                    .collect(Collectors.toList());

            for (TsGroup group : groups) {
                localeTags.forEach(l -> groupsCache.putIfAbsent(group.getLocName().getLocalizedCaption(l).toLowerCase(),
                        group));
                if (ThesisConstants.SEC_GROUP_RESTRICT_ACCESS_ID.equals(group.getId())) {
                    restrictAccessGroup = group;
                }
            }
        }
    }

    /**
     * Replaces the list with all roles whose defaultRole flag is true; getUserRoles turns each of
     * them into a UserRole for every imported user.
     */
    protected void initDefaultRolesCache() {
        persistence.createTransaction().execute(em -> {
            defaultRolesCache = em.createQuery("select r from sec$Role r where r.defaultRole = true", Role.class).getResultList();
        });
    }

    /**
     * Fills nomenclatureCache with every stored nomenclature of every year and organization.
     * Callers clear the cache first, since this method only adds.
     */
    protected void initNomenclatureCache() {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            List<OfficeFileNomenclature> nomenclatures = em
                    .createQuery("select n from df$OfficeFileNomenclature n", OfficeFileNomenclature.class)
                    .getResultList();
            if (CollectionUtils.isNotEmpty(nomenclatures)) {
                for (OfficeFileNomenclature nomenclature : nomenclatures) {
                    NomenclatureInfo nomenclatureInfo = new NomenclatureInfo(nomenclature.getName(),
                            nomenclature.getYear(),
                            nomenclature.getOrganization());
                    nomenclatureCache.add(nomenclatureInfo);
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * getClass() is the runtime class, so a subclass looks up these keys in its own message pack.
     */
    protected String getMessage(String key) {
        return messages.getMessage(getClass(), key);
    }

    protected String getMessageFromEntitiesPack(String key) {
        return messages.getMessage(entitiesMessagePack, key);
    }

    /**
     * Counts every line of the stored file that has at least one non-blank field after
     * normalization and splitting. It returns 0 if the file cannot be read or parsed.
     */
    @Override
    public Integer getCountRecord(FileDescriptor file) {
        try (InputStream inputStream = fileStorageAPI.openStream(file)) {
            List<String> lines = IOUtils.readLines(inputStream, "UTF-8");
            List<String> columnTitles = getColumnHeadings(lines);
            int rowCount = 0;
            for (String line : lines) {
                List<String> entityDataFields = getEntityDataFields(line, columnTitles.size());
                if (isLineNotEmpty(entityDataFields)) {
                    rowCount++;
                }
            }
            return rowCount;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return 0;
        }
    }

    /**
     * A header is valid when the caption of every required key appears among the headings,
     * ignoring case. Extra columns and any column order are allowed. Any failure, such as a file
     * with fewer than two lines, gives false.
     */
    @Override
    public boolean checkFileValid(FileDescriptor file, ImportEntitiesTypes type) {
        try (InputStream input = fileStorageAPI.openStream(file)) {
            List<String> lines = IOUtils.readLines(input, "UTF-8");
            List<String> columnTitles = getColumnHeadings(lines);
            switch (type) {
                case INDIVIDUALS:
                    return isIndividualsFileHeaderValid(columnTitles);
                case COMPANIES:
                    return isCompaniesFileHeaderValid(columnTitles);
                case USERS:
                    return isUsersFileHeaderValid(columnTitles);
                case OFFICE_FILE_NOMENCLATURES:
                    return isOfficeFileNomenclaturesFileHeaderValid(columnTitles);
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Headings always come from the second line. String.split drops trailing empty strings, so
     * empty headings at the end of that line are not counted.
     */
    protected List<String> getColumnHeadings(List<String> lines) {
        String[] columnTitles = lines.get(1).split(String.valueOf(';'));
        return Arrays.asList(columnTitles);
    }

    /**
     * Normalizes the line, then splits it on ';' and keeps empty fields, so "a;;b" gives "a", ""
     * and "b". A line with fewer fields than expected is padded with nulls; for example, with an
     * expected size of 5, "x;y" gives "x", "y", null, null, null. Longer lines are returned as
     * they are.
     */
    protected List<String> getEntityDataFields(String sourceString, int expectedSize) {
        String cleanSourceString = removeExtraSymbols(sourceString);
        String[] entityFieldsData = StringUtils.splitPreserveAllTokens(cleanSourceString, ';');
        if (entityFieldsData.length >= expectedSize) {
            return Arrays.asList(entityFieldsData);
        } else {
            String[] entityFieldsDataWithExpectedSize = new String[expectedSize];
            System.arraycopy(entityFieldsData, 0, entityFieldsDataWithExpectedSize, 0, entityFieldsData.length);
            return Arrays.asList(entityFieldsDataWithExpectedSize);
        }
    }

    /**
     * Every key gets an entry; a key whose caption is not among the headings maps to -1.
     */
    protected Map<String, Integer> initColumnHeadingKeyIndexMap(List<String> columnHeadings,
                                                                List<String> columnHeadingsMessageKeys) {
        Map<String, Integer> columnHeadingIndexes = new HashMap<>(columnHeadings.size());
        for (String key : columnHeadingsMessageKeys) {
            columnHeadingIndexes.put(key, indexOfColumnHeadingIgnoreCase(columnHeadings, key));
        }
        return columnHeadingIndexes;
    }

    /**
     * Resolves the key to its caption in the entity message pack and returns the first heading
     * equal to it, ignoring case, or -1 when there is none.
     */
    protected int indexOfColumnHeadingIgnoreCase(List<String> columnHeadings, String columnHeadingKey) {
        String expectedColumnHeading = getMessageFromEntitiesPack(columnHeadingKey);
        for (int i = 0; i < columnHeadings.size(); i++) {
            if (StringUtils.equalsIgnoreCase(expectedColumnHeading, columnHeadings.get(i))) {
                return i;
            }
        }
        return -1;
    }

    protected boolean containsColumnHeadingIgnoreCase(List<String> columnHeadings, String columnHeadingKey) {
        return indexOfColumnHeadingIgnoreCase(columnHeadings, columnHeadingKey) != -1;
    }

    /**
     * Builds an unsaved company. The kpp, okpo and ogrn cells are trimmed to null so that blank
     * cells are stored as null; the other cells are used as read.
     */
    protected Company createCompany(Map<String, Integer> columnHeadingIndexes, List<String> fields) {
        Company company = metadata.create(Company.class);
        company.setName(fields.get(columnHeadingIndexes.get("Company.name")));
        company.setFullName(fields.get(columnHeadingIndexes.get("Company.fullName")));
        company.setKpp(StringUtils.trimToNull(fields.get(columnHeadingIndexes.get("Company.kpp"))));
        company.setOkpo(StringUtils.trimToNull(fields.get(columnHeadingIndexes.get("Company.okpo"))));
        company.setOgrn(StringUtils.trimToNull(fields.get(columnHeadingIndexes.get("Company.ogrn"))));
        company.setLegalAddress(fields.get(columnHeadingIndexes.get("Company.legalAddress")));
        setContractorFields(company, columnHeadingIndexes, fields);

        return company;
    }

    /**
     * Builds an unsaved individual. Dates must match dd.MM.yyyy strictly, because leniency is off,
     * so an impossible date such as 31.02.2020 throws ParseException to the caller. A blank cell
     * or the literal "00.00.0000" leaves the date unset. The display name uses the same pattern
     * fallback as importUsers.
     */
    protected Individual createIndividual(Map<String, Integer> columnHeadingIndexes, List<String> fields)
            throws ParseException {
        //use default pattern by default
        String pattern = AppContext.getProperty("cuba.user.fullNamePattern");
        if (StringUtils.isBlank(pattern)) {
            pattern = "{LL| }{F|. }{M|. }";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        dateFormat.setLenient(false);
        String nullDate = "00.00.0000";

        Individual individual = metadata.create(Individual.class);
        individual.setFirstName(fields.get(columnHeadingIndexes.get("Individual.firstName")));
        individual.setMiddleName(fields.get(columnHeadingIndexes.get("Individual.middleName")));
        individual.setLastName(fields.get(columnHeadingIndexes.get("Individual.lastName")));

        String displayedName;
        try {
            displayedName = UserUtils.formatName(pattern, individual.getFirstName(), individual.getLastName(), individual.getMiddleName()).trim();
        } catch (ParseException pe) {
            displayedName = "";
        }
        individual.setName(displayedName);

        String birthString = fields.get(columnHeadingIndexes.get("Individual.birthDate"));
        if (!StringUtils.isBlank(birthString) && !birthString.equals(nullDate)) {
            Date birthDate = dateFormat.parse(birthString);
            individual.setBirthDate(birthDate);
        }

        individual.setPassportNo(fields.get(columnHeadingIndexes.get("Individual.passportNo")));
        individual.setPassportSeries(fields.get(columnHeadingIndexes.get("Individual.passportSeries")));
        individual.setPassportGivenBy(fields.get(columnHeadingIndexes.get("Individual.passportGivenBy")));

        String passportGivenWhenString = fields.get(columnHeadingIndexes.get("Individual.passportGivenWhen"));
        if (!StringUtils.isBlank(passportGivenWhenString) && !passportGivenWhenString.equals(nullDate)) {
            Date passportGivenWhen = dateFormat.parse(passportGivenWhenString);
            individual.setPassportGivenWhen(passportGivenWhen);
        }

        individual.setEgrip(StringUtils.trimToNull(fields.get(columnHeadingIndexes.get("Individual.egrip"))));

        individual.setLegalAddress(fields.get(columnHeadingIndexes.get("Individual.legalAddress")));

        setContractorFields(individual, columnHeadingIndexes, fields);
        return individual;
    }

    /**
     * Fills the fields shared by companies and individuals; only inn is trimmed to null, which
     * also affects the duplicate checks that compare inn.
     */
    protected void setContractorFields(Contractor contractor, Map<String, Integer> columnHeadingIndexes, List<String> fields) {
        contractor.setPostalAddress(fields.get(columnHeadingIndexes.get("Contractor.postalAddress")));
        contractor.setPhone(fields.get(columnHeadingIndexes.get("Contractor.phone")));
        contractor.setFax(fields.get(columnHeadingIndexes.get("Contractor.fax")));
        contractor.setEmail(fields.get(columnHeadingIndexes.get("Contractor.email")));
        contractor.setInn(StringUtils.trimToNull(fields.get(columnHeadingIndexes.get("Contractor.inn"))));
        contractor.setComment(fields.get(columnHeadingIndexes.get("Contractor.comment")));
        contractor.setWebsite(fields.get(columnHeadingIndexes.get("Contractor.website")));

        // The three flags are set by property name through setBooleanProperty, so "1", "true",
        // "yes" or "on" mark them true.
        setBooleanProperty(contractor, "nonResident", fields.get(columnHeadingIndexes.get("Contractor.nonResident")));
        setBooleanProperty(contractor, "supplier", fields.get(columnHeadingIndexes.get("Contractor.supplier")));
        setBooleanProperty(contractor, "customer", fields.get(columnHeadingIndexes.get("Contractor.customer")));

    }

    /**
     * Null padding values count as blank, and an empty list returns false.
     */
    @Override
    public boolean isLineNotEmpty(List<String> lineValues) {
        for (String value : lineValues) {
            if (StringUtils.isNotBlank(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default organization comes from configuration and may be null, which importUsers checks
     * before creating departments.
     */
    @Override
    public Organization getOrganization() {
        return configuration.getConfig(DefaultEntityConfig.class).getOrganizationDefault();
    }

    /**
     * Returns false at the first required key whose caption is missing from the headings.
     */
    protected boolean isFileHeaderValid(List<String> columnTitles, List<String> messageKeys) {
        for (String messageKey : messageKeys) {
            if (!containsColumnHeadingIgnoreCase(columnTitles, messageKey)) {
                return false;
            }
        }
        return true;
    }

    protected boolean isIndividualsFileHeaderValid(List<String> columnTitles) {
        return isFileHeaderValid(columnTitles, INDIVIDUALS_COLUMN_HEADINGS_KEYS);
    }

    protected boolean isCompaniesFileHeaderValid(List<String> columnTitles) {
        return isFileHeaderValid(columnTitles, COMPANIES_COLUMN_HEADINGS_KEYS);
    }

    protected boolean isOfficeFileNomenclaturesFileHeaderValid(List<String> columnTitles) {
        return isFileHeaderValid(columnTitles, OFFICE_FILE_NOMENCLATURES_COLUMN_HEADINGS_KEYS);
    }

    protected boolean isUsersFileHeaderValid(List<String> columnTitles) {
        return isFileHeaderValid(columnTitles, USER_COLUMN_HEADINGS_KEYS);
    }

    /**
     * Returns an empty string for a type without a column list.
     */
    @Override
    public String getTemplateContent(ImportEntitiesTypes type) {
        switch (type) {
            case INDIVIDUALS:
                return generateTemplate(INDIVIDUALS_COLUMN_HEADINGS_KEYS);
            case COMPANIES:
                return generateTemplate(COMPANIES_COLUMN_HEADINGS_KEYS);
            case USERS:
                return generateTemplate(USER_COLUMN_HEADINGS_KEYS);
            case OFFICE_FILE_NOMENCLATURES:
                return generateTemplate(OFFICE_FILE_NOMENCLATURES_COLUMN_HEADINGS_KEYS);
            default:
                return "";
        }
    }

    protected String generateTemplate(final List<String> columnNameKeys) {
        final StringBuilder templateBuilder = new StringBuilder(columnNameKeys.size() * 32);
        final char[] firstString = new char[columnNameKeys.size() - 1];
        Arrays.fill(firstString, ';');
        templateBuilder.append(firstString).append('\n');

        for (String key : columnNameKeys) {
            templateBuilder.append(getMessageFromEntitiesPack(key)).append(';');
        }
        templateBuilder.deleteCharAt(templateBuilder.length() - 1);
        templateBuilder.append('\n');
        return templateBuilder.toString();
    }

    /**
     * Value key for duplicate detection of nomenclatures: two instances are equal when name, year
     * and organization are all equal. The fields have setters, so an instance already stored in
     * nomenclatureCache must not be changed, because its hash code would no longer match its
     * bucket.
     */
    protected static class NomenclatureInfo {

        private String name;
        private Integer year;
        private Organization organization;

        protected NomenclatureInfo(String name, Integer year, Organization organization) {
            this.name = name;
            this.year = year;
            this.organization = organization;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getYear() {
            return year;
        }

        public void setYear(Integer year) {
            this.year = year;
        }

        public Organization getOrganization() {
            return organization;
        }

        public void setOrganization(Organization organization) {
            this.organization = organization;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Comparing exact classes means an instance of a subclass is never equal to a plain
            // NomenclatureInfo.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            NomenclatureInfo that = (NomenclatureInfo) o;
            return Objects.equals(name, that.name) &&
                    Objects.equals(organization, that.organization) &&
                    Objects.equals(year, that.year);
        }

        @Override
        public int hashCode() {

            // Hashes the same three fields that equals compares, so equal instances always share a
            // hash code.
            return Objects.hash(name, year, organization);
        }
    }
}
