/*
 * Turns an activation server reply into a response object according to its content type. A
 * text/xml reply must open with a fixed root element, and its first child, Error or License, picks
 * ErrorResponse or LicenseResponse; each reads the rest of the document from the same parser. Any
 * other text/ type becomes an ErrorResponse built from the raw body. Every other content type, and
 * any unexpected structure, throws.
 */
package license;

import app.log.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResponseParser {
    public static LicenseClient.Response2 parseResponse(String contentType, InputStream inputStream, XmlPullParserFactory parserFactory) throws Exception {
        LicenseClient.Response2 parsed = null;

        if (contentType.equals("text/xml")) {
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(inputStream, "UTF-8");

            // nextTag skips whitespace and throws if other content comes first. The root name must
            // match exactly.
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                throw new Exception("Invalid server response");
            }
            if (!parser.getName().equals("MILERIO_ActivationResponse")) {
                throw new Exception("Unknown server response");
            }
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                throw new Exception("Unknown server response");
            }
            String tag = parser.getName();
            switch (tag) {
                case "Error":
                    parsed = new ErrorResponse(parser);
                    break;
                case "License":
                    parsed = new LicenseResponse(parser);
                    break;
                default:
                    throw new Exception("Unknown server content response");
            }
        } else if (contentType.startsWith("text/")) {
            // Only what a single read returns, at most 4096 bytes, becomes the message. It is
            // decoded with the platform default charset.
            byte[] buffer = new byte[4096];
            int length = inputStream.read(buffer);
            parsed = new ErrorResponse(new String(buffer, 0, length));
        }
        if (parsed == null) {
            throw new Exception("Unknown server response");
        }
        return parsed;
    }

    public static class ErrorResponse implements LicenseClient.ErrorResponse {
        public final boolean error;
        public String description;

        public ErrorResponse(String desc) {
            // A plain-text body counts as informational when "OK" appears anywhere in it, as in
            // "OK activated"; a lower-case "ok" still counts as an error.
            this.error = !desc.contains("OK");
            this.description = desc;
        }

        /**
         * Reads to the end of the document, so the last Description element wins. description
         * stays null when there is none.
         */
        public ErrorResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
            this.error = true;
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if ((event == XmlPullParser.START_TAG) && parser.getName().equals("Description")) {
                    this.description = parser.nextText();
                }
            }
        }

        @Override
        public String getErrorMessage() {
            return this.description;
        }

        @Override
        public String toString() {
            return (this.error ? "ERROR> " : "INFO> ") + this.description;
        }
    }

    public static class LicenseResponse implements LicenseClient.SuccessResponse {
        public static final Logger2 LOG = LoggerFactory.getLogger("Moas License");

        public Date expiration;
        public String systemId;
        public String key;
        public String settings;
        public String licensee;

        /**
         * Scans every start tag to the end of the document. Each recognised child sets its field,
         * a later duplicate overwrites an earlier one, and unrecognised elements are logged with
         * their text. nextText expects text-only elements and throws XmlPullParserException on
         * nested markup.
         */
        public LicenseResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                switch (name) {
                    case "Key":
                        this.key = parser.nextText();
                        LOG.info("LIC: PARSED: %s = '%s'", name, this.key);
                        break;

                    case "Settings":
                        this.settings = parser.nextText();
                        LOG.info("LIC: PARSED: %s = '%s'", name, this.settings);
                        break;

                    case "SystemId":
                        this.systemId = parser.nextText();
                        LOG.info("LIC: PARSED: %s = '%s'", name, this.systemId);
                        break;

                    case "Licensee":
                        this.licensee = parser.nextText();
                        LOG.info("LIC: PARSED: %s = '%s'", name, this.licensee);
                        break;

                    default:
                        LOG.info("LIC: PARSED: %s = '%s'", name, parser.nextText());
                        break;
                }
            }

            // A temporary license carries its expiration date after the "TEMP:" prefix
            try {
                // A licensee longer than eleven characters that starts with "TEMP:" has the seven
                // characters after the prefix passed to parseDate. Any failure, including a
                // missing Licensee element, is only logged and leaves expiration null.
                if ((this.licensee.length() > 11) && (this.licensee.startsWith("TEMP:"))) {
                    String date = this.licensee.substring(5, 12);
                    this.expiration = LicenseValidator.parseDate(date);

                    LOG.info("LIC: PARSED: date = '%s'", date);
                    LOG.info("LIC: PARSED: expiration = '%s'", this.expiration);
                } else {
                    LOG.info("LIC: PARSED: NO TEMP");
                }
            } catch (Exception e) {
                LOG.info("LIC: PARSED: Exception: %s", e.getMessage());
            }
        }

        @Override
        public String getSystemId() {
            return this.systemId;
        }

        @Override
        public String getLicenseKey() {
            return this.key;
        }

        @Override
        public String getSettings() {
            return this.settings;
        }

        @Override
        public String toString() {
            return "{License " + this.key + " (" + this.systemId + "|" + this.expiration + ") to " + this.licensee + "}";
        }
    }

}
