package com.nordara.utilities;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

/**
 * Facts about the machine and the Java runtime.
 */
public class SystemCapabilities {

    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    public static String getOSArch() {
        return System.getProperty("os.arch");
    }

    public static String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public static int getNumberOfProc() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Total physical memory in bytes divided by the divisor (1024^3 gives GB), rounded to two
     * decimals.
     */
    public static double getPhysicalMemorySize(double divisor) {
        OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return Math.round(bean.getTotalMemorySize() / divisor * 100.0) / 100.0;
    }
}
