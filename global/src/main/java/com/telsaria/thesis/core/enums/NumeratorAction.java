/*
 * Actions a numerator can apply, each stored as a camelCase string id. getName returns that same
 * id, and fromId maps an id back to its constant.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum NumeratorAction implements EnumClass<String> {
    NUMBER("number"),
    MONTH_DAY("monthDay"),
    WORK_DAY("workDay"),
    MONTH_NUMBER("monthNumber"),
    YEAR_XX("yearXX"),
    YEAR_XXXX("yearXXXX"),
    CODE_KIND("codeKind"),
    PREFIX_CODE("prefixCode"),
    DEPARTMENT_CODE("departmentCode"),
    OFFICE_FILE_INDEX("officeFileIndex"),
    CODE_TASK_TYPE("codeTaskType");

    private String id;

    NumeratorAction(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the id unchanged, so YEAR_XXXX gives "yearXXXX" rather than the constant name.
     */
    public String getName() {
        return id;
    }

    public static NumeratorAction fromId(String id) {
        // A chain of exact, case-sensitive comparisons over all eleven ids. "Number" or null falls
        // through every branch to the final null.
        if ("number".equals(id))
            return NUMBER;
        else if ("monthDay".equals(id))
            return MONTH_DAY;
        else if ("workDay".equals(id))
            return WORK_DAY;
        else if ("monthNumber".equals(id))
            return MONTH_NUMBER;
        else if ("yearXX".equals(id))
            return YEAR_XX;
        else if ("yearXXXX".equals(id))
            return YEAR_XXXX;
        else if ("codeKind".equals(id))
            return CODE_KIND;
        else if ("prefixCode".equals(id))
            return PREFIX_CODE;
        else if ("departmentCode".equals(id))
            return DEPARTMENT_CODE;
        else if ("officeFileIndex".equals(id))
            return OFFICE_FILE_INDEX;
        else if ("codeTaskType".equals(id)) {
            return CODE_TASK_TYPE;
        }
        // Reached only when no branch matched, because every matching branch returns.
        return null;
    }
}
