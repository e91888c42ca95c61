package com.rsa.jsse.engine.util;

import com.rsa.jsse.JsseProvider;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The VersionInfo class holds static information regarding the current build
 * version and date of the RSA JSSE Provider.
 */
public final class VersionInfo {

    // Fully qualified path of JSSE provider resource. Used for reading the manifest file.
    private static final String providerResourcePath = "/com/rsa/jsse/JsseProvider.class";
    private static final String buildDate = "17 September 2019";
    private static final String version = "6.2.5";
    private static final String unknownAttributeMessage = "Attributes could not be determined, problem reading manifest.";
    /**
     * Static fields initialize in textual order, so this must stay above implementationTitle;
     * placed below it, getManifestAttribute would still see null and return the unknown-attribute
     * message.
     */
    private static final Attributes manifestAttributes = readManifestAttributes();
    /**
     * Null when the manifest was read but has no Implementation-Title entry.
     */
    private static final String implementationTitle = getManifestAttribute("Implementation-Title");

    /**
     * Returns the last build date of SSL-J.
     *
     * @return the last build date string
     */
    public static String getBuildDate() {
        return VersionInfo.buildDate;
    }

    /**
     * Retrieves an attribute from the manifest.
     *
     * @param attr the attribute name to be retrieved
     * @return the value of the attribute, or a default value if the manifest could not be read
     */
    private static String getManifestAttribute(String attr) {
        // The fallback message is returned only when the manifest could not be read; a readable
        // manifest without the attribute yields null from getValue.
        String ret = VersionInfo.unknownAttributeMessage;
        if (manifestAttributes != null) {
            ret = manifestAttributes.getValue(attr);
        }
        return ret;
    }

    /**
     * Returns the version string for BSAFE SSL-J.
     *
     * @return the BSAFE SSL-J version string
     */
    public static String getVersion() {
        return VersionInfo.version;
    }

    /**
     * Returns the version number for BSAFE SSL-J.
     *
     * @return the BSAFE SSL-J version number, or 0.0 if an exception is thrown
     */
    public static double getVersionNumber() {
        double versionNumber = 0.0; // failure value
        try {
            // For "6.2.5" the first dot is at index 1, giving "6." plus "25", which parses as
            // 6.25; any parse failure leaves 0.0.
            final String versionString = getVersion();
            // Index just past the first dot, or 0 when there is no dot.
            final int indexOfFirstDot = versionString.indexOf('.', 0) + 1;
            // get the major version number will be "6."
            final StringBuilder temp = new StringBuilder(versionString.substring(0, indexOfFirstDot));
            // append all numbering after the first dot and remove any periods
            temp.append(versionString.substring(indexOfFirstDot, versionString.length()).replace(".", ""));
            // parse string as a double
            versionNumber = Double.parseDouble(temp.toString());
        } catch (final Exception e) {
            // do nothing, return 0.0 as an invalid value
        }
        return versionNumber;
    }

    /**
     * Returns the product name, version, and build date.
     *
     * @return the product name, version, and build date
     */
    public static String getFullVersionString() {
        return "SSL-J " + VersionInfo.version + " " + VersionInfo.buildDate;
    }

    /**
     * This string is used to display the product version information (SSL-J, version).
     *
     * @return "SSL-J &lt;versionString&gt;"
     */
    public static String getProductVersion() {
        return "SSL-J " + getVersion();
    }

    /**
     * This string is used to label the product (version only).
     *
     * @return "SSL-J &lt;versionString&gt;"
     */
    public static String getVersionLabel() {
        return "SSL-J " + getVersion();
    }

    /**
     * Reads JAR file manifest to get additional info. This captures version, vendor, etc., but not build date.
     *
     * @return manifest attributes from JAR file manifest, or null if attributes could not be determined
     */
    private static Attributes readManifestAttributes() {
        try {
            // This runs from the static initializer, so every failure is caught below, including a
            // missing resource, to keep the class from failing to load.
            final String resourcePath = JsseProvider.class.getResource(providerResourcePath).toString();

            // Obtain resource path to MANIFEST.MF of JAR by trimming off fully qualified class name then tacking on
            // MANIFEST.MF
            final String myManifestPath = resourcePath.substring(0, resourcePath.indexOf(providerResourcePath))
                    + "/META-INF/MANIFEST.MF";

            // Read MANIFEST.MF to get version information
            try (InputStream manifestStream = new URL(myManifestPath).openStream()) {
                final Manifest manifest = new Manifest(manifestStream);
                return manifest.getMainAttributes();
            }
        } catch (final Throwable e) {
            // any failure while reading the manifest yields null
        }
        return null;
    }
}
