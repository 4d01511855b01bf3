/*
 * Reads a license XML file held by the ExternalXmlFile base class and answers one of two
 * questions, chosen by the mode set before parsing. MODE_FINDPRODUCT asks whether a license list
 * exists for the app's tier and minimum tier. MODE_GETLICENSE asks which license hash applies to
 * this device or licensee. findProduct and loadLicense set the mode, call readXml, and then read
 * the flags and fields that the parse callbacks filled in. parseElement hands each license list to
 * parseLicensesForProduct or parseLicenses, and parseLicenses calls parseLicense for license
 * entries. The results live in mutable fields shared across calls, most of which reset clears.
 */
package license;

import app.log.Logger2;
import app.persist.ExternalXmlFile;
import com.milerio.android.TApplication;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LicenseFile extends ExternalXmlFile {

    /**
     * isModeSatisfied returns false for MODE_INVALID, and parseElement sends it down the same path
     * as MODE_GETLICENSE.
     */
    public enum LicenseMode {MODE_INVALID, MODE_GETLICENSE, MODE_FINDPRODUCT}

    public final TApplication app;
    /**
     * Starts as true after reset. parseLicense sets it to whether the accepted license named this
     * device, so it becomes false when a license was accepted only for its licensee id.
     */
    public boolean deviceMatch;
    public String deviceId;
    public String deviceKey;
    public String licenseKey;
    public String licenseeId;
    public boolean licenseFound;
    public boolean productFound;
    public LicenseMode mode;

    public LicenseFile(TApplication app, String deviceKey, Logger2 logger) {
        super(app, deviceKey, "state_license.pref", logger);
        this.app = app;
        this.deviceKey = deviceKey;
    }

    /**
     * Resets state first, then derives the file name and internal path from the key. Construction
     * alone leaves deviceKey as the raw key passed in.
     */
    public static LicenseFile create(TApplication app, String deviceKey, Logger2 logger) {
        LicenseFile file = new LicenseFile(app, deviceKey, logger);
        file.reset();
        file.initialize(deviceKey);
        return file;
    }

    /**
     * Builds an instance with no application, key or logger, and runs neither reset nor
     * initialize.
     */
    public static LicenseFile createEmpty() {
        return new LicenseFile(null, null, null);
    }

    @Override
    public SyncState copyExternal() throws IOException {
        SyncState state;
        // The external path is parsed in MODE_FINDPRODUCT. The base copy runs only when that file
        // lists this product; otherwise NotSynchronized is returned without copying.
        if (findProduct(getExternalPath())) {
            state = super.copyExternal();
        } else {
            state = SyncState.NotSynchronized;
            logDebug("LIC: MOASLicenseFile.synchronizeFile: license file NOT synchronized.");
        }

        return state;
    }


    public void refresh() {
        deleteInternalFile();
    }

    /**
     * Parse errors are not thrown: the message is stored through setRootName and false is
     * returned. productFound is not cleared here, so a true result from an earlier parse makes
     * parseElement skip every list and returns true again until reset.
     */
    public final boolean findProduct(String deviceKey) {
        logDebug("LIC: MOASLicenseFile.findProduct: IN");
        boolean found = false;

        try {
            setMode(LicenseMode.MODE_FINDPRODUCT);
            readXml(deviceKey);

            found = isProductFound();
            logFormat("LIC: MOASLicenseFile.findProduct: bProductFound='%b'", found);
        } catch (LicenseException e) {
            setRootName("Error occurred: " + e.getMessage() + "\n");
        }

        logDebug("LIC: MOASLicenseFile.findProduct: OUT");

        return found;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public final String getLicenseKey() {
        return licenseKey;
    }

    public String getLicenseeId() {
        return licenseeId;
    }

    public final LicenseMode getMode() {
        return this.mode;
    }

    public final boolean matchesDevice(String deviceId) {
        return app.isLicenseIdentifier(deviceId);
    }

    public boolean isDeviceMatch() {
        return deviceMatch;
    }

    /**
     * parseElement calls this to stop descending into further lists once the current mode's goal
     * is reached, for example after the first matching hash in MODE_GETLICENSE.
     */
    public final boolean isModeSatisfied(LicenseMode mode) {
        boolean satisfied;
        switch (mode) {
            case MODE_FINDPRODUCT:
                satisfied = isProductFound();
                break;
            case MODE_GETLICENSE:
                satisfied = isLicenseFound();
                break;
            default:
                satisfied = false;
                break;
        }

        return satisfied;
    }

    public boolean hasLicenseFile() {
        return hasAnyFile();
    }

    public boolean isLicenseFound() {
        return licenseFound;
    }

    public final boolean isNotEmpty(String s) {
        return s != null && !s.equals("");
    }

    public boolean isProductFound() {
        return productFound;
    }

    public String loadLicense() {
        return loadLicense(deviceKey);
    }

    /**
     * Returns the hash of the accepted license, or null when nothing matches or parsing fails.
     * Errors are stored through setRootName instead of being thrown. Because licenseFound survives
     * between calls, a repeat call without reset returns the earlier key.
     */
    public String loadLicense(String deviceKey) {
        logDebug("LIC: MOASLicenseFile.loadLicense: IN");
        String key = null;

        try {
            setMode(LicenseMode.MODE_GETLICENSE);
            readXml(deviceKey);
            if (isLicenseFound()) {
                key = getLicenseKey();
                logFormat("LIC: MOASLicenseFile.loadLicense: key='%s'", key);
            }
        } catch (LicenseException e) {
            setRootName("Error occurred: " + e.getMessage() + "\n");
        }

        logDebug("LIC: MOASLicenseFile.loadLicense: OUT");
        return key;
    }

    /**
     * A license entry is accepted when its device_id names this device or it carries a non-empty
     * licensee_id, and only if its hash attribute is non-empty. On acceptance the hash, device,
     * match flag and licensee are recorded. skipElement then moves past the entry either way, so
     * the caller's loop resumes after it.
     */
    public final void parseLicense(XmlPullParser parser) throws LicenseException {
        logDebug("LIC: MOASLicenseFile.parseLicense: IN");

        String device = getAttribute(parser, "device_id", "");
        logFormat("LIC: MOASLicenseFile.parseLicense: device='%s'", device);
        logFormat("LIC: MOASLicenseFile.parseLicense: systemid='%s'", app.getLicenseKey());

        String licensee = getAttribute(parser, "licensee_id", "");
        logFormat("LIC: MOASLicenseFile.parseLicense: licensee='%s'", licensee);

        boolean match = matchesDevice(device);
        boolean notEmpty = isNotEmpty(licensee);

        if (match || notEmpty) {
            String hash = getAttribute(parser, "hash", "");
            logFormat("LIC: MOASLicenseFile.parseLicense: hash='%s'", hash);
            if (hash.length() > 0) {
                logDebug("LIC: MOASLicenseFile.parseLicense: license found");
                setLicenseFound(true);
                setLicenseKey(hash);
                setDeviceId(device);
                setDeviceMatch(match);
                setLicenseeId(licensee);
            }
        }
        skipElement(parser);

        logDebug("LIC: MOASLicenseFile.parseLicense: OUT");
    }

    /**
     * The product and kind attributes default to 0 and 1 when absent or non-numeric. A list whose
     * values differ from the app's tier and minimum tier is skipped whole. For example,
     * product="7" kind="2" checked against tier 7 and minimum 1 is skipped.
     */
    public final void parseLicenses(XmlPullParser parser) throws LicenseException {
        logDebug("LIC: MOASLicenseFile.parseLicenses: IN");

        //Attribute "product"
        int nProdukt = 0;
        try {
            nProdukt = Integer.parseInt(getAttribute(parser, "product", "0"));
        } catch (NumberFormatException ignored) {
        }

        logFormat("LIC: MOASLicenseFile.parseLicensesForProduct: product=%d", nProdukt);

        int nKind = 1;
        try {
            nKind = Integer.parseInt(getAttribute(parser, "kind", "1"));
        } catch (NumberFormatException ignored) {
        }

        logFormat("LIC: MOASLicenseFile.parseLicenses: nKind=%d", nKind);

        //If Tag is not for our product look for the next one
        if ((nProdukt != app.getLicenseTier()) || (nKind != app.getMinLicenseTier())) {
            skipElement(parser);

        } else {
            boolean exit = false;

            try {
                int eventType = parser.getEventType();

                // Walks the list's children up to its end tag. Only the first accepted license
                // entry is kept: once licenseFound is true, later license entries are skipped like
                // other tags.
                while ((!exit) && (eventType != XmlPullParser.END_DOCUMENT)) {
                    eventType = parser.next();

                    if (eventType == XmlPullParser.START_TAG) {
                        if ((getElementId(parser) == 2) && (!isLicenseFound())) {
                            parseLicense(parser);

                            logDebug("LIC: MOASLicenseFile.parseLicenses: tag 'license' found");
                        } else {
                            skipElement(parser);

                            logDebug("LIC: MOASLicenseFile.parseLicenses: other tag found");
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Each child is consumed whole by parseLicense or skipElement, so an
                        // END_TAG seen here is the list's own closing tag.
                        exit = true;
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                throw new LicenseException(e.getMessage(), e);
            }
        }

        logDebug("LIC: MOASLicenseFile.parseLicenses: OUT");
    }

    @Override
    public void initMaps() {
        // getElementId maps names to these ids. Id 0 matches getRootId, 1 marks license lists in
        // parseElement, and 2 marks license entries in parseLicenses.
        putElement("license_file", 0);
        putElement("milerio_license_list", 1);
        putElement("license", 2);
    }

    /**
     * Uses the same attribute defaults and tier comparison as parseLicenses, but only sets
     * productFound and never looks inside the list.
     */
    public final void parseLicensesForProduct(XmlPullParser parser) throws LicenseException {
        logDebug("LIC: MOASLicenseFile.parseLicensesForProduct: IN");

        //Attribute "Product"
        int nProdukt = 0;
        try {
            nProdukt = Integer.parseInt(getAttribute(parser, "product", "0"));
        } catch (NumberFormatException ignored) {
        }

        logFormat("LIC: MOASLicenseFile.parseLicensesForProduct: product=%d", nProdukt);

        int nKind = 1;
        try {
            nKind = Integer.parseInt(getAttribute(parser, "kind", "1"));
        } catch (NumberFormatException ignored) {
        }

        logFormat("LIC: MOASLicenseFile.parseLicenses: nKind=%d", nKind);


        if ((nProdukt == app.getLicenseTier()) && (nKind == app.getMinLicenseTier())) {
            setProductFound(true);
            logDebug("LIC: MOASLicenseFile.parseLicensesForProduct: product found");
        }
        skipElement(parser);


        logDebug("LIC: MOASLicenseFile.parseLicensesForProduct: OUT");
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setDeviceMatch(boolean deviceMatch) {
        this.deviceMatch = deviceMatch;
    }

    @Override
    public void parseElement(XmlPullParser parser) throws LicenseException {

        logDebug("LIC: MOASLicenseFile.parseRoot: IN");
        try {
            boolean exit = false;
            int eventType = parser.getEventType();

            while ((!exit) && (eventType != XmlPullParser.END_DOCUMENT)) {
                eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    int elementId = getElementId(parser);
                    LicenseMode mode = getMode();
                    if ((elementId == 1) && (!isModeSatisfied(mode))) {
                        switch (mode) {
                            case MODE_FINDPRODUCT:
                                parseLicensesForProduct(parser);
                                break;
                            default:
                                parseLicenses(parser);
                        }
                        logDebug("LIC: MOASLicenseFile.parseRoot: tag 'licenses' found");
                    } else {
                        skipElement(parser);

                        logDebug("LIC: MOASLicenseFile.parseRoot: other tag found");
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    exit = true;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new LicenseException(e.getMessage(), e);
        }

        logDebug("LIC: MOASLicenseFile.parseRoot: OUT");
    }

    /**
     * The key passed in only names the file. Afterwards the deviceKey field holds the internal
     * path, which loadLicense() passes to readXml.
     */
    public final void initialize(String deviceKey) {
        applyFileName(deviceKey);
        this.deviceKey = getInternalPath();
    }

    public final void setLicenseFound(boolean licenseFound) {
        this.licenseFound = licenseFound;
    }

    @Override
    public void reset() {
        licenseFound = false;
        deviceMatch = true;
        productFound = false;
        licenseKey = null;
        licenseeId = null;

        super.reset();
    }

    public final void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public final void setLicenseeId(String licenseeId) {
        this.licenseeId = licenseeId;
    }

    public final void setMode(LicenseMode mode) {
        this.mode = mode;
    }

    public final void setProductFound(boolean productFound) {
        this.productFound = productFound;
    }

    @Override
    public int getRootId() {
        return 0;
    }

    @Override
    public double getAppVersion() {
        return 1.0D;
    }


}
