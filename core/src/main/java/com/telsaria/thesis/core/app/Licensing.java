/*
 * Reads license values by calling static methods of TaskHelper through reflection and exposes each
 * value as a typed getter. Most getters read one slot of the 16-element array that licenseInfo
 * fills. activationInfo and the current-count getters instead call their own no-argument methods.
 * Every getter catches any exception and returns a fixed fallback: an empty string for text, 0 for
 * counts, 3 for edition and false for flags.
 */
package com.telsaria.thesis.core.app;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("tm_Licensing")
public class Licensing implements LicensingAPI, LicensingMBean {

    /**
     * Each call allocates a fresh 16-slot array and looks up the declared method
     * licenseInfo(Object[]). It invokes that method with a null receiver, so the method must be
     * static, then returns the same array, holding whatever licenseInfo stored in it. The (Object)
     * cast passes the array as the single argument instead of spreading it as varargs. Nothing is
     * cached, so every getter repeats the reflective lookup and call.
     */
    protected Object[] getLicenseInfo() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Object[] info = new Object[16];
        Method method = TaskHelper.class.getDeclaredMethod("licenseInfo", info.getClass());
        method.invoke(null, (Object) info);
        return info;
    }

    /**
     * An index outside 0 to 15 throws ArrayIndexOutOfBoundsException, which each getter's catch
     * turns into its fallback.
     */
    protected Object getLicenseInfo(int index) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, IndexOutOfBoundsException {
        return getLicenseInfo()[index];
    }

    @Override
    public String getLicensedTo() {
        try {
            // A null slot is returned as null, not as an empty string, because casting null does
            // not throw.
            return (String) getLicenseInfo(0);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getUserLicenses() {
        try {
            @SuppressWarnings("unchecked")
            List<Object[]> list = (List<Object[]>) getLicenseInfo(4);
            return list.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int getUserCount() {
        try {
            // Unboxing a null slot, or casting a non-Integer one, throws, and the catch then
            // returns 0.
            return (Integer) getLicenseInfo(1);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getMobileUserCount() {
        try {
            return (Integer) getLicenseInfo(5);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getEdition() {
        try {
            return (Integer) getLicenseInfo(2);
        } catch (Exception e) {
            // The edition reported whenever the license info cannot be read is 3.
            return 3;
        }
    }

    @Override
    public String getLicensedUntil() {
        try {
            return (String) getLicenseInfo(3);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String activationInfo() {
        try {
            // Calls TaskHelper's static activationInfo directly instead of reading the licenseInfo
            // array.
            Method method = TaskHelper.class.getDeclaredMethod("activationInfo");
            return (String) method.invoke(null);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getCurrentUserLicensesCount() {
        try {
            Method method = TaskHelper.class.getDeclaredMethod("currentUserLicensesCount");
            return (String) method.invoke(null);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int getCurrentUserCount() {
        try {
            Method method = TaskHelper.class.getDeclaredMethod("currentUserCount");
            // The (int) cast unboxes the returned object, so a null result throws and becomes 0.
            return (int) method.invoke(null);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getCurrentMobileUserCount() {
        try {
            Method method = TaskHelper.class.getDeclaredMethod("currentMobileUserCount");
            return (int) method.invoke(null);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean getAppIntegrationEnabled() {
        try {
            // Slots 6 to 15 each hold one flag. A null or non-Boolean slot throws here and the
            // getter returns false.
            return (Boolean) getLicenseInfo(6);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean getPortalIntegrationEnabled() {
        try {
            return (Boolean) getLicenseInfo(7);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean getCryptoProIntegrationEnabled() {
        try {
            return (Boolean) getLicenseInfo(8);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean getComparisonAndRecognitionEnabled() {
        try {
            return (Boolean) getLicenseInfo(9);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean getLegalDocIntegrationEnabled() {
        try {
            return (Boolean) getLicenseInfo(10);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean getNativeMobAppEnabled() {
        try {
            return (Boolean) getLicenseInfo(11);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean getMobAppForAllEnabled() {
        try {
            return (Boolean) getLicenseInfo(12);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean getKazakhstanDSIntegrationEnabled() {
        try {
            return (Boolean) getLicenseInfo(13);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean getAppointmentMatrixEnabled() {
        try {
            return (Boolean) getLicenseInfo(14);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean getExternalDocEditingIntegrationEnabled() {
        try {
            return (Boolean) getLicenseInfo(15);
        } catch (Exception e) {
            return false;
        }
    }
}
