/*
 * Reads a camera's UPnP device description from the SSDP LOCATION address and keeps its friendly
 * name, model, maker and the remote API services it lists. fromLocation pull-parses the XML,
 * remembering the local name of the element being read; an X_ScalarWebAPI_Service start opens a
 * ServiceEntry, its end adds it, and text goes to whichever field the current element names. The
 * getters and hasService only read what fromLocation stored, and getEndpoint takes the host from
 * the address the description came from.
 */
package app.camera.model;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import app.net.http.HttpFetcher;

/**
 * The camera's UPnP device description: its names, maker and the remote API services with their
 * action list URLs.
 */
public class ServiceRegistry {
    private String location;
    private String friendlyName = "";
    private String modelName = "";
    private String manufacturer = "";
    /**
     * Entries are kept in document order, duplicates included; getServices and getEntries hand out
     * this list itself.
     */
    private final List<ServiceEntry> services = new ArrayList<>();

    public static class ServiceEntry {
        /**
         * Stays empty until the matching element's text is read, so an entry lacking a type or URL
         * reports an empty string.
         */
        private String type = "";
        private String url = "";

        public String getServiceType() {
            return type;
        }

        public String getName() {
            return getServiceType();
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Fetches and reads the description at the SSDP LOCATION; null when it cannot be had.
     */
    public static ServiceRegistry fromLocation(String locationUrl) {
        try {
            String xml = HttpFetcher.fetchText(locationUrl);
            if (xml.isEmpty()) {
                return null;
            }
            ServiceRegistry registry = new ServiceRegistry();
            registry.location = locationUrl;
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            String tag = null;
            ServiceEntry entry = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Prefixes are stripped, so prefixed and unprefixed element names match alike.
                    tag = localName(parser.getName());
                    if (tag.equals("X_ScalarWebAPI_Service")) {
                        entry = new ServiceEntry();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (entry != null && localName(parser.getName()).equals("X_ScalarWebAPI_Service")) {
                        registry.services.add(entry);
                        entry = null;
                    }
                    // Any end tag clears the current element, so whitespace after a closing tag is
                    // not stored as a value.
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    String text = parser.getText().trim();
                    // Name, model and maker are taken wherever they appear; when the description
                    // has several, the last one read wins.
                    if (tag.equals("friendlyName")) {
                        registry.friendlyName = text;
                    } else if (tag.equals("modelName")) {
                        registry.modelName = text;
                    } else if (tag.equals("manufacturer")) {
                        registry.manufacturer = text;
                    } else if (entry != null && tag.equals("X_ScalarWebAPI_ServiceType")) {
                        entry.type = text;
                    } else if (entry != null && tag.equals("X_ScalarWebAPI_ActionList_URL")) {
                        entry.url = text;
                    }
                }
            }
            return registry;
        } catch (Exception e) {
            return null;
        }
    }

    private static String localName(String name) {
        // Without a colon indexOf gives -1 and the whole name is kept; "av:X" gives "X".
        return name.substring(name.indexOf(':') + 1);
    }

    public List<ServiceEntry> getServices() {
        return services;
    }

    public List<ServiceEntry> getEntries() {
        return getServices();
    }

    public boolean hasService(String type) {
        for (ServiceEntry entry : services) {
            // Exact, case-sensitive comparison with the stored type text.
            if (entry.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getVendorName() {
        return getManufacturer();
    }

    /**
     * The camera's host, taken from the description's address.
     */
    public String getEndpoint() {
        // The port and path of the location are dropped; only the host part is returned.
        return Uri.parse(location).getHost();
    }
}
