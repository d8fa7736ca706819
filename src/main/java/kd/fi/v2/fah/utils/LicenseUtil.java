/*
 * Reports whether the module list returned by LicenseServiceHelper contains the fixed module code
 * of the accounting event library.
 */
package kd.fi.v2.fah.utils;

import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 会计事件库应用许可
 */
public class LicenseUtil {

    /** “财务+供应链+制造分组”中“会计事件库”应用许可 */
    private static final String FAH_LICENSE_MODULE = "2FMS=8GUFGGN";

    private LicenseUtil() {
    }

    public static boolean hasFahLicense() {
        return LicenseServiceHelper.getLicenseModules().contains(FAH_LICENSE_MODULE);
    }
}
