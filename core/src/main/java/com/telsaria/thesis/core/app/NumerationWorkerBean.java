/*
 * Produces document and task numbers from a Numerator. A numerator either runs its Groovy script,
 * or fills its format template by replacing bracketed tokens with values from getValue. The
 * counter part comes from a UniqueNumbersAPI sequence named by the numerator, and checkSequence
 * creates the backing database sequence on first use, starting at the numerator's initial value.
 * Results longer than the thesis.numerator.maxLength property are replaced by an error message.
 * The sequence maintenance methods first reject script-based numerators, because those have no
 * database counter.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.bali.util.Preconditions;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.UniqueNumbersAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.persistence.DbmsSpecificFactory;
import com.telsaria.cuba.core.sys.persistence.SequenceSupport;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.core.enums.NumeratorAction;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.workflow.core.app.WorkCalendarAPI;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;

@Component("docflow_NumerationWorker")
public class NumerationWorkerBean implements NumerationWorker {
    private Log log = LogFactory.getLog(getClass());

    @Inject
    protected Persistence persistence;
    @Inject
    protected Scripting scripting;
    @Inject
    protected Messages messages;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected UniqueNumbersAPI uniqueNumbersAPI;
    @Inject
    protected WorkCalendarAPI workCalendarAPI;

    @Inject
    protected TaskWorker taskWorker;

    protected Configuration configuration;
    protected TmConfig tmConfig;

    /**
     * Setter injection, so tmConfig is derived from the Configuration as soon as the bean is
     * wired; getNextNumber(Task) relies on it being set.
     */
    @Inject
    protected void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        tmConfig = configuration.getConfig(TmConfig.class);
    }

    @Override
    public String getNextNumber(@Nonnull String numeratorCode) {
        Preconditions.checkNotNullArgument(numeratorCode);

        return persistence.createTransaction().execute((Transaction.Callable<String>) em -> {
            // If several numerators share the code, the first row returned is used; the query sets
            // no ordering.
            Numerator numerator = em.createQuery("select e from df$Numerator e " +
                    "   where e.code = ?1", Numerator.class)
                    .setParameter(1, numeratorCode)
                    .getFirstResult();

            // An unknown code is an argument error, not a null result, so callers must handle the
            // exception.
            if (numerator == null)
                throw new IllegalArgumentException(String.format("Numerator with code %s not found", numeratorCode));

            return getNextNumberValue(numerator, new HashMap<>());
        });
    }

    @Override
    public String getNextNumber(Numerator numerator) {
        return getNextNumber(numerator, new HashMap());
    }

    @Override
    public String getNextNumber(Numerator numerator, Map<String, Object> params) {
        // The params map is passed unchanged to the script as its variables and to getValue, so
        // its keys (entity, doc, task, docOfficeData, reservationFileIndex) control the result.
        return persistence.createTransaction().execute((Transaction.Callable<String>) em -> getNextNumberValue(numerator, params));
    }

    /**
     * Builds the number string without opening a transaction, so callers wrap it in one. Each
     * NUMBER token substitution draws a new value from the numerator's sequence.
     */
    protected String getNextNumberValue(Numerator numerator, Map<String, Object> params) {
        Preconditions.checkNotNullArgument(numerator, "Numerator is not specified");

        String num;
        if (BooleanUtils.isTrue(numerator.getScriptEnabled())) {
            // Script numerators skip the template entirely; whatever the script returns is turned
            // into text with toString, and null becomes an empty string.
            Object result = scripting.evaluateGroovy(numerator.getScript(), params);
            num = result == null ? "" : result.toString();
        } else {
            // The entity may be absent, for example when called by numerator code; getValue then
            // returns empty text for entity-based tokens.
            Entity entity = (Entity) params.get("entity");

            num = numerator.getNumeratorFormat();
            // Tokens are substituted in the declaration order of NumeratorAction. For each action
            // both the plain form "[ID]" and the width form "[ID(n)]" are handled, where ID stands
            // for the action's id.
            for (NumeratorAction na : NumeratorAction.values()) {
                if (num.contains("[" + na.getId() + "(")) {
                    // When a format mixes "[ID]" and "[ID(n)]" for the same action, the plain form
                    // is replaced first. Each form then gets its own getValue call and so, for
                    // NUMBER, its own sequence value.
                    if (num.contains("[" + na.getId() + "]")) {
                        num = StringUtils.replace(num, "[" + na.getId() + "]",
                                getValue(numerator, entity, na, params, null));
                    }
                    // getCountSymbols returns only the first numeric width still present.
                    // Replacing that exact token removes every copy of it, so the loop moves on to
                    // the next width and ends when none remain.
                    String count = getCountSymbols(num, na.getId());
                    while (!"".equals(count)) {
                        // StringUtils.replace substitutes every occurrence at once. A format such
                        // as "[X(3)]-[X(3)]", with X being the NUMBER id and the sequence giving
                        // 7, becomes "007-007" and uses a single sequence value.
                        num = StringUtils.replace(num, "[" + na.getId() + "(" + count + ")]",
                                getValue(numerator, entity, na, params, Integer.parseInt(count)));
                        count = getCountSymbols(num, na.getId());
                    }

                } else if (num.contains("[" + na.getId() + "]")) {
                    num = StringUtils.replace(num, "[" + na.getId() + "]",
                            getValue(numerator, entity, na, params, null));
                }
            }
        }

        // The limit is optional; when it is set, it must parse as an integer, otherwise parseInt
        // throws NumberFormatException.
        final String maxLength = AppContext.getProperty("thesis.numerator.maxLength");
        if ((maxLength != null) && num.length() > Integer.parseInt(maxLength)) {
            log.error("Numerator '" + numerator.getLocName() + "' length is more than " + maxLength);
            // Sequence values drawn while building the over-long number are not returned to the
            // sequence, so the counter has still advanced.
            return messages.getMessage(NumerationWorkerBean.class, "getNumberOfError");
        }

        return num;
    }

    @Override
    public String getNextNumber(Task task) {
        // The task numerator comes from configuration. When that setting is blank, or names no
        // existing numerator, the number comes from TaskWorker instead.
        Transaction tx = persistence.createTransaction();
        try {
            String num;
            String numeratorCode = tmConfig.getTaskNumeratorName();
            if (StringUtils.isBlank(numeratorCode)) {
                num = getDefaultNextTaskNumber();
            } else {
                List<Numerator> list = persistence.getEntityManager()
                        .createQuery("select n from df$Numerator n " +
                                "   where n.code = ?1", Numerator.class)
                        .setParameter(1, numeratorCode)
                        .getResultList();
                if (list.isEmpty()) {
                    num = getDefaultNextTaskNumber();
                } else {
                    // The task is bound under both "entity" (read by getValue, for example
                    // CODE_TASK_TYPE) and "task" (a convenient name for scripts).
                    Map<String, Object> map = new HashMap<>();
                    map.put("entity", task);
                    map.put("task", task);
                    num = getNextNumberValue(list.get(0), map);
                }
            }
            // Commit happens only after the number is built. If formatting throws, the finally
            // block ends the transaction without committing.
            tx.commit();
            return num;
        } finally {
            tx.end();
        }
    }

    @Override
    public String getNextNumber(Doc doc) {
        // try-with-resources ends the transaction on every path, including the early null return,
        // which skips the commit.
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            // Uses the document kind's numerator if it is already loaded and accessible; otherwise
            // it reloads the DocKind by id through the entity manager to read the numerator.
            Numerator numerator = (Numerator) TsPersistenceHelper.getIfAccessible(doc.getDocKind(), "numerator");
            if (numerator == null) {
                DocKind docKind = em.find(DocKind.class, doc.getDocKind().getId());
                numerator = docKind.getNumerator();
            }

            // A document kind without a numerator yields null rather than an exception, so callers
            // must allow a missing number.
            if (numerator == null) {
                return null;
            } else {
                // The document is bound under "entity" for token lookups such as CODE_KIND,
                // PREFIX_CODE, DEPARTMENT_CODE and OFFICE_FILE_INDEX, and under "doc" for scripts.
                Map<String, Object> map = new HashMap<>();
                map.put("entity", doc);
                map.put("doc", doc);
                String num = getNextNumber(numerator, map);
                tx.commit();
                return num;
            }
        }
    }

    @Override
    public void resetSequence(Numerator numerator) {
        checkArgument(BooleanUtils.isNotTrue(numerator.getScriptEnabled()), "Script based numerators do not have database sequences");
        checkArgument(numerator.getNumberInitialValue() >= 1, "Numerator initial value can't be less than 1");

        log.info(String.format("Set numerator '%s' current number to '%s' value", numerator.getLocName(), numerator.getNumberInitialValue() - 1));
        uniqueNumbersAPI.setCurrentNumber(numerator.getSequenceName(), numerator.getNumberInitialValue() - 1);
    }

    @Override
    public void resetSequence(Numerator numerator, int value) throws IllegalArgumentException {
        checkArgument(BooleanUtils.isNotTrue(numerator.getScriptEnabled()), "Script based numerators do not have database sequences");
        checkArgument(value >= 1, "Numerator initial value can't be less than 1");

        log.info(String.format("Set numerator '%s' current number to '%s' value", numerator.getLocName(), value - 1));
        uniqueNumbersAPI.setCurrentNumber(numerator.getSequenceName(), value - 1);
    }

    @Override
    public void setCurrentNumber(Numerator numerator, long currentNumber) {
        checkArgument(BooleanUtils.isNotTrue(numerator.getScriptEnabled()), "Script based numerators do not have database sequences");

        log.info(String.format("Set numerator '%s' current number to '%s' value", numerator.getLocName(), currentNumber));
        uniqueNumbersAPI.setCurrentNumber(numerator.getSequenceName(), currentNumber);
    }

    @Override
    public long getCurrentNumber(Numerator numerator) {
        checkArgument(BooleanUtils.isNotTrue(numerator.getScriptEnabled()), "Script based numerators do not have database sequences");

        return wrappedGetCurrentNumber(numerator);
    }

    @Override
    public void deleteSequence(String sequenceDomain) {
        Transaction tx = persistence.createTransaction();
        try {
            uniqueNumbersAPI.deleteSequence(sequenceDomain);
            tx.commit();
        } catch (Exception ex) {
            log.warn("Failed to delete sequence with name '" + sequenceDomain + "'. Most likely it does not exist.");
        } finally {
            tx.end();
        }
    }

    protected String getValue(Numerator numerator, Entity entity, NumeratorAction numAction,
                              Map<String, Object> params, Integer count) {
        String result = null;
        Calendar calendar = Calendar.getInstance();
        Date currentDate = timeSource.currentTimestamp();
        calendar.setTime(currentDate);
        switch (numAction) {
            case NUMBER:
                // Without a width, or with width 0, numbers are padded to five digits. Width 3
                // builds the pattern "000", so 7 becomes "007". DecimalFormat only pads, so 1234
                // with width 3 stays "1234".
                String numFormat = "00000";
                if (count != null && count != 0) {
                    StringBuilder sb = new StringBuilder("");
                    for (int i = 0; i < count; i++) {
                        sb.append("0");
                    }
                    numFormat = sb.toString();
                }
                DecimalFormat decimalFormat = new DecimalFormat(numFormat);
                result = decimalFormat.format(wrappedGetNextNumber(numerator));
                break;
            case MONTH_DAY:
                result = new SimpleDateFormat("dd").format(currentDate);
                break;
            case WORK_DAY:
                // Counts work-calendar days from January 1 of the current year to now. Only year,
                // month and day are set on the fresh Calendar, so its time of day is left as it
                // was when the Calendar was created.
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                newCalendar.set(Calendar.MONTH, Calendar.JANUARY);
                newCalendar.set(Calendar.DAY_OF_MONTH, 1);
                result = String.valueOf(workCalendarAPI.getWorkPeriodDurationInDays(newCalendar.getTime(), timeSource.currentTimestamp()));
                break;
            case MONTH_NUMBER:
                result = new SimpleDateFormat("MM").format(currentDate);
                break;
            case YEAR_XX:
                result = new SimpleDateFormat("yy").format(currentDate);
                break;
            case YEAR_XXXX:
                result = new SimpleDateFormat("yyyy").format(currentDate);
                break;
            case CODE_KIND:
                // CODE_KIND, PREFIX_CODE and DEPARTMENT_CODE apply only to Doc entities; for tasks
                // or a null entity they give an empty string.
                if (entity instanceof Doc) {
                    Doc doc = (Doc) entity;
                    DocKind docKind = doc.getDocKind();
                    if (docKind != null) {
                        result = docKind.getCode();
                    }
                }
                break;
            case PREFIX_CODE:
                if (entity instanceof Doc) {
                    Doc doc = (Doc) entity;
                    DocKind docKind = doc.getDocKind();
                    if (docKind != null) {
                        result = docKind.getPrefix();
                    }
                }
                break;
            case DEPARTMENT_CODE:
                if (entity instanceof Doc) {
                    Doc doc = (Doc) entity;
                    Department department = doc.getDepartment();
                    if (department != null) {
                        result = department.getCode();
                    }
                }
                break;
            case OFFICE_FILE_INDEX:
                if (entity instanceof Doc) {
                    Doc doc = (Doc) entity;
                    // A "docOfficeData" entry in params takes precedence over the document's own
                    // office data, even when that entry maps to null, because only the key's
                    // presence is checked.
                    DocOfficeData dod = params.containsKey("docOfficeData") ?
                            (DocOfficeData) params.get("docOfficeData") :
                            doc.getDocOfficeData();
                    if (dod != null) {
                        result = dod.getOfficeFile() != null && dod.getOfficeFile().getNomenclature() != null ?
                                dod.getOfficeFile().getNomenclature().getIndex() : null;
                    }
                    // For documents the result comes only from the office file's nomenclature
                    // index. The "reservationFileIndex" parameter is consulted only when the
                    // entity is not a Doc, including a null entity.
                    break;
                } else if (params.containsKey("reservationFileIndex"))
                    result = (String) params.get("reservationFileIndex");
                break;
            case CODE_TASK_TYPE:
                if (entity instanceof Task) {
                    Task task = (Task) entity;
                    TaskType taskType = task.getTaskType();
                    result = taskType != null ? taskType.getCode() : null;
                }
                break;
            default:
                break;
        }
        // Null is normalised to an empty string, so a token whose value is missing simply
        // disappears from the number.
        return result != null ? result : "";
    }

    /**
     * Finds the first "[ID(" in the format and returns the text up to the following ")]" if it is
     * all digits. For example, "[X(12)]" gives "12", while "[X(ab)]" or a missing ")]" gives "".
     * Only the first occurrence of "[ID(" is examined.
     */
    protected String getCountSymbols(String numFormat, String idField) {
        String count = "";

        if (numFormat.contains("[" + idField + "(")) {
            int indexBegin = numFormat.indexOf("[" + idField + "(") + ("[" + idField + "(").length();
            int indexEnd = numFormat.indexOf(")]", indexBegin);

            if (indexEnd > 0 && numFormat.substring(indexBegin, indexEnd).matches("[0-9]+")) {
                count = numFormat.substring(indexBegin, indexEnd);
            }
        }
        return count;
    }

    protected String getDefaultNextTaskNumber() {
        return taskWorker.getNextTaskNum();
    }

    /**
     * Makes sure the database sequence exists, creating it at the numerator's initial value if
     * needed, before drawing the next value. The first number ever drawn therefore follows that
     * initial value.
     */
    protected long wrappedGetNextNumber(Numerator numerator) {
        String sequence = numerator.getSequenceName();
        checkSequence(sequence, numerator.getNumberInitialValue());
        return uniqueNumbersAPI.getNextNumber(sequence);
    }

    protected long wrappedGetCurrentNumber(Numerator numerator) {
        String sequence = numerator.getSequenceName();
        checkSequence(sequence, numerator.getNumberInitialValue());
        return uniqueNumbersAPI.getCurrentNumber(sequence);
    }

    /**
     * Guarantees the native database sequence exists before UniqueNumbersAPI uses it. Both the
     * existence check and the creation run in their own transactions, independent of any caller
     * transaction.
     */
    protected void checkSequence(String domain, int initialValue) {
        // The database name is the domain with a "seq_un_" prefix; the existence check and the
        // create statement must both use this same name.
        String dbSeqName = "seq_un_" + domain;
        SequenceSupport support = DbmsSpecificFactory.getSequenceSupport();

        // SequenceSupport supplies database-specific SQL, and any returned row means the sequence
        // exists.
        boolean exist = persistence.createTransaction().execute((Transaction.Callable<Boolean>) em -> {
            List seqList = em.createNativeQuery(support.sequenceExistsSql(dbSeqName)).getResultList();
            return !seqList.isEmpty();
        });

        // The new sequence starts at initialValue with a step of 1.
        if (!exist) {
            try {
                persistence.createTransaction()
                        .execute((Transaction.Runnable) em ->
                                em.createNativeQuery(support.createSequenceSql(dbSeqName, initialValue, 1L)).executeUpdate());
            } catch (RuntimeException e) {
                // A concurrent first call may have created the sequence in the meantime.
                boolean created = persistence.createTransaction().execute((Transaction.Callable<Boolean>) em ->
                        !em.createNativeQuery(support.sequenceExistsSql(dbSeqName)).getResultList().isEmpty());
                if (!created) {
                    throw e;
                }
            }
        }
    }
}
