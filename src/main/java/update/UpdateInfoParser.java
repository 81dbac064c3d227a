/*
 * Reads an update-description XML stream into a VersionInfo and turns its display message into
 * lines. parse walks the pull-parser events once and fills a field each time a start tag with a
 * known local name appears; formatMessage does the line splitting for one of those fields.
 */
package update;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class UpdateInfoParser {
    public static VersionInfo parse(InputStream is) {
        VersionInfo info = new VersionInfo();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser work out the encoding from the stream itself.
            parser.setInput(is, null);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        // Names are compared case-sensitively as local names, because namespace
                        // awareness is on; unknown tags are skipped, and nextText consumes the
                        // element's text.
                        if ("version".equals(parser.getName())) {
                            info.setVersion(parser.nextText());
                        } else if ("versionCode".equals(parser.getName())) {
                            // A non-numeric value throws NumberFormatException, which ends parsing
                            // in the catch below; fields set before it are kept and later ones
                            // keep their defaults.
                            info.setVersionCode(Integer.parseInt(parser
                                    .nextText()));
                        } else if ("updateTime".equals(parser.getName())) {
                            info.setUpdateTime(parser.nextText());
                        } else if ("apkName".equals(parser.getName())) {
                            info.setApkName(parser.nextText());
                        } else if ("downloadURL".equals(parser.getName())) {
                            info.setDownloadUrl(parser.nextText());
                        } else if ("displayMessage".equals(parser.getName())) {
                            info.setDisplayMessage(formatMessage(parser.nextText(), "GS_Trade"));
                        } else if ("forceUpdata".equals(parser.getName())) {
                            info.setForceUpdate(Integer.parseInt(parser.nextText()));
                        }
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * split treats find as a regular expression and drops trailing empty pieces, then each piece
     * gets a newline: "aXbX" with find "X" gives "a\nb\n", and an empty message gives "\n".
     */
    public static String formatMessage(String message, String find) {
        StringBuffer sb = new StringBuffer();
        String[] messages = message.split(find);
        for (int i = 0; i < messages.length; i++) {
            sb.append(messages[i]).append("\n");
        }
        return sb.toString();
    }
}
