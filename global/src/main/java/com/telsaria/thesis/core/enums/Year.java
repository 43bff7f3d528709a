/*
 * Lists a fixed, contiguous run of years as constants whose Integer id is the year in the
 * constant's name, for places that expect an EnumClass with numeric ids. fromId reverses the
 * mapping.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum Year implements EnumClass<Integer> {

    Y_2000(2000),
    Y_2001(2001),
    Y_2002(2002),
    Y_2003(2003),
    Y_2004(2004),
    Y_2005(2005),
    Y_2006(2006),
    Y_2007(2007),
    Y_2008(2008),
    Y_2009(2009),
    Y_2010(2010),
    Y_2011(2011),
    Y_2012(2012),
    Y_2013(2013),
    Y_2014(2014),
    Y_2015(2015),
    Y_2016(2016),
    Y_2017(2017),
    Y_2018(2018),
    Y_2019(2019),
    Y_2020(2020),
    Y_2021(2021),
    Y_2022(2022);

    /**
     * Boxed Integer, as EnumClass<Integer> requires.
     */
    private Integer id;

    Year(Integer value) {
        this.id = value;
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Uses an explicit switch rather than scanning values(), so adding a year needs both a new
     * constant and a new case. Any id not listed, such as one past the last constant, returns
     * null.
     */
    public static Year fromId(Integer id) {
        switch (id) {
            case 2000:
                return Y_2000;
            case 2001:
                return Y_2001;
            case 2002:
                return Y_2002;
            case 2003:
                return Y_2003;
            case 2004:
                return Y_2004;
            case 2005:
                return Y_2005;
            case 2006:
                return Y_2006;
            case 2007:
                return Y_2007;
            case 2008:
                return Y_2008;
            case 2009:
                return Y_2009;
            case 2010:
                return Y_2010;
            case 2011:
                return Y_2011;
            case 2012:
                return Y_2012;
            case 2013:
                return Y_2013;
            case 2014:
                return Y_2014;
            case 2015:
                return Y_2015;
            case 2016:
                return Y_2016;
            case 2017:
                return Y_2017;
            case 2018:
                return Y_2018;
            case 2019:
                return Y_2019;
            case 2020:
                return Y_2020;
            case 2021:
                return Y_2021;
            case 2022:
                return Y_2022;
            default:
                return null;
        }
    }
}
