/*
 * Persists a number series definition and derives from it the name of the counter for the current
 * period. getSequenceName joins the transliterated code with a postfix built from the
 * application's current time according to the periodicity. A new day, month, quarter or year
 * therefore gives a new name and so a separate counter. When a script formats the numbers, it
 * returns an empty string instead. Periodicity is stored as its string id and converted on each
 * get and set. init gives new instances yearly periodicity, no script and a start value of 1.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.telsaria.thesis.core.enums.PeriodicityType;
import com.telsaria.workflow.core.app.WfUtils;

import java.text.DecimalFormat;
import java.util.Calendar;

import javax.annotation.PostConstruct;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.apache.commons.lang.BooleanUtils;

/**
 * Entity for store number series data.
 * <ul>
 * <li>code - identifier of number series</li>
 * <li>locName - multilanguage name of number series</li>
 * <li>script - script used to format the result sequence</li>
 * <li>numeratorFormat - simple scheme used to format the result sequence</li>
 * <li>scriptEnabled - flag which show which method should be used to format the sequence</li>
 * </ul>
 */
@EnableRestore
@NamePattern("%s|locName")
@Table(name = "DF_NUMERATOR")
@Entity(name = "df$Numerator")
public class Numerator extends StandardEntity {

	private static final long serialVersionUID = 4181381247754902322L;

	@Column(name = "CODE")
	protected String code;

	@MetaProperty(datatype = "multiLanguageString")
	@Column(name = "LOC_NAME", length = 2000)
	protected MultiLanguageString locName;

	@Lob
	@Column(name = "SCRIPT", length = 4000)
	protected String script;

	@Lob
	@Column(name = "NUMERATOR_FORMAT", length = 4000)
	protected String numeratorFormat;

	/**
	 * Null counts as false in getSequenceName, so a null flag still yields a period-based name.
	 */
	@Column(name = "SCRIPT_ENABLED")
	protected Boolean scriptEnabled;

	/**
	 * Периодичность появления уникальной последовательности
	 */
	@Column(name = "PERIODICITY")
	protected String periodicity;

	@Column(name = "NUMBER_INITIAL_VALUE")
	protected Integer numberInitialValue;

	/**
	 * Runs when an instance is created. It sets the defaults that getSequenceName and numbering
	 * start from.
	 */
	@PostConstruct
	protected void init() {
		setPeriodicity(PeriodicityType.YEAR);
		setScriptEnabled(false);
		setNumberInitialValue(1);
	}

	/**
	 * Builds the name only when scriptEnabled is false or null; otherwise it returns an empty
	 * string.
	 */
	public String getSequenceName() {
		if (BooleanUtils.isNotTrue(getScriptEnabled())) {
			Calendar calendar = Calendar.getInstance();
			// Takes the time from TimeSource rather than the JVM clock, so the period follows the
			// application's notion of now.
			calendar.setTime(AppBeans.get(TimeSource.class).currentTimestamp());
			// "00" pads day and month to two digits and "0000" pads the year to four. The parts
			// keep fixed widths once the underscores are removed.
			DecimalFormat dformat = new DecimalFormat("00");
			DecimalFormat ddformat = new DecimalFormat("0000");
			String postfix = null;
			// A null periodicity, or one not handled below, gives an empty postfix. The name is
			// then the transliterated code alone and never changes with time.
			if (getPeriodicity() != null) {
				switch (getPeriodicity()) {
					case DAY: {
						postfix = dformat.format(calendar.get(Calendar.DAY_OF_MONTH)) + "_" + dformat.format(calendar.get(Calendar.MONTH)) + "_" + ddformat.format(calendar.get(Calendar.YEAR));
						break;
					}
					case MONTH: {
						postfix = dformat.format(calendar.get(Calendar.MONTH)) + "_" + ddformat.format(calendar.get(Calendar.YEAR));
						break;
					}
					case QUARTER: {
						// Months map three at a time to quarters 1 to 4. For example, any month
						// from April to June gives "2", then "2_" plus the four-digit year, which
						// becomes "2" followed by the year once underscores are stripped.
						switch (calendar.get(Calendar.MONTH)) {
							case Calendar.JANUARY:
							case Calendar.FEBRUARY:
							case Calendar.MARCH: {
								postfix = "1";
								break;
							}
							case Calendar.APRIL:
							case Calendar.MAY:
							case Calendar.JUNE: {
								postfix = "2";
								break;
							}
							case Calendar.JULY:
							case Calendar.AUGUST:
							case Calendar.SEPTEMBER: {
								postfix = "3";
								break;
							}
							case Calendar.OCTOBER:
							case Calendar.NOVEMBER:
							case Calendar.DECEMBER: {
								postfix = "4";
								break;
							}
						}
						postfix = postfix + "_" + ddformat.format(calendar.get(Calendar.YEAR));
						break;
					}
					case YEAR: {
						postfix = ddformat.format(calendar.get(Calendar.YEAR));
						break;
					}
					default: {
						postfix = "";
						break;
					}
				}
			} else {
				postfix = "";
			}
			// A null code is treated as empty. Every underscore in the joined result is removed,
			// including any in the transliterated code as well as the separators. For example, a
			// code with YEAR periodicity yields the code's transliteration followed directly by
			// the four-digit year.
			return (WfUtils.Translit.toTranslit(getCode() == null ? "" : getCode()) + postfix).replace("_", "");
		}
		return "";
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public MultiLanguageString getLocName() {
		return locName;
	}

	public void setLocName(MultiLanguageString name) {
		this.locName = name;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getNumeratorFormat() {
		return numeratorFormat;
	}

	public void setNumeratorFormat(String numeratorFormat) {
		// Keeps the previous value so that the change event fires only when the value actually
		// differs.
		String oldNumeratorFormat = this.numeratorFormat;
		this.numeratorFormat = numeratorFormat;
		// Reported as the enhanced entities' setters do: the numerator's editor shows the format
		// and its sample from this change.
		if (!InstanceUtils.propertyValueEquals(oldNumeratorFormat, numeratorFormat)) {
			propertyChanged("numeratorFormat", oldNumeratorFormat, numeratorFormat);
		}
	}

	public Boolean getScriptEnabled() {
		return scriptEnabled;
	}

	public void setScriptEnabled(Boolean scriptEnabled) {
		this.scriptEnabled = scriptEnabled;
	}

	public PeriodicityType getPeriodicity() {
		// Converts the stored string id back to the enum on every read; what an unknown id gives
		// depends on PeriodicityType.fromId.
		return PeriodicityType.fromId(periodicity);
	}

	public void setPeriodicity(PeriodicityType periodicity) {
		// Stores only the id; null clears the column.
		this.periodicity = periodicity == null ? null : periodicity.getId();
	}

	public Integer getNumberInitialValue() {
		return numberInitialValue;
	}

	public void setNumberInitialValue(Integer numberInitialValue) {
		this.numberInitialValue = numberInitialValue;
	}

}
