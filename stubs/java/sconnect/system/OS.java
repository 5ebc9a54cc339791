/*
 * Stand-in for the OS library: the kind and version of the running system, from os.name / os.version.
 */
package sconnect.system;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OS {
    public enum OSType {
        Windows, Mac, Linux, Other
    }

    private OS() {
    }

    public static OSType getType() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("windows")) {
            return OSType.Windows;
        }
        if (name.startsWith("mac")) {
            return OSType.Mac;
        }
        return name.contains("linux") ? OSType.Linux : OSType.Other;
    }

    /** Leading "major.minor" of os.version; 0 when it does not start with a number. */
    public static double getOSVersion() {
        Matcher m = Pattern.compile("^\\d+(\\.\\d+)?").matcher(System.getProperty("os.version", "").trim());
        return m.find() ? Double.parseDouble(m.group()) : 0;
    }
}
