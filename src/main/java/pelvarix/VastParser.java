/*
 * Turns a VAST XML string into fields of a caller-supplied VastAd. The constructor stores the
 * string as UTF-8 bytes. parse builds a DOM, looks up each tag by name anywhere in the tree, and
 * passes trimmed text and attribute values to VastAd setters and adders through the helper
 * methods. Tags read once, such as the root version, InLine, Duration, VASTAdTagURI, Error and
 * ClickThrough, are used only when exactly one is present, while every MediaFile, Tracking,
 * Impression, ClickTracking and Verification is added.
 */
package pelvarix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses one VAST document into a VastAd. The input stream is single-use: parse closes it in its
 * finally block, so a second call on the same parser reads a closed stream.
 */
public class VastParser {
    /**
     * Set by the constructor and consumed once by parse; null if encoding failed.
     */
    public InputStream inputStream;

    /**
     * UTF-8 is a charset every Java platform supports, so the catch is not reached; a null vastStr
     * throws NullPointerException from getBytes.
     */
    public VastParser(String vastStr) {
        try {
            Logger.debug("VastUtility", "vastStr : " + vastStr);
            inputStream = new ByteArrayInputStream(vastStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Fills the given VastAd and returns it. getElementsByTagName matches at any depth, so where a
     * tag sits in the tree does not matter, and tags from several ads or creatives are merged.
     */
    public VastAd parse(VastAd vast) throws IOException {

        try {
            NodeList nl;
            Node el;

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // VAST comes from a remote server, so external entities are never resolved
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the platform parser does not offer these features
            }
            // Default factory settings leave namespace awareness off, so tag names match as
            // written, prefixes included.
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(inputStream);

            nl = doc.getElementsByTagName("VAST");
            // Zero or several VAST elements leave the version unset.
            if (nl != null && nl.getLength() == 1) {
                parseVersion(nl.item(0), vast);
            }

            nl = doc.getElementsByTagName("InLine");
            // Only a lone InLine marks the ad inline; a document with several marks nothing.
            if (nl != null && nl.getLength() == 1) {
                vast.setInLine();
            }

            nl = doc.getElementsByTagName("MediaFile");
            // Every MediaFile, across all creatives, is added in document order.
            if (nl != null && nl.getLength() > 0) {
                parseMediaFiles(nl, vast);
            }

            nl = doc.getElementsByTagName("Tracking");
            // All Tracking elements are added in document order, whatever their parent.
            if (nl != null && nl.getLength() > 0) {
                parseTrackings(nl, vast);
            }

            nl = doc.getElementsByTagName("Duration");
            // Duration text goes in as written, e.g. 00:00:30, with no conversion to seconds.
            if (nl != null && nl.getLength() == 1) {
                el = nl.item(0);
                vast.setDuration(getNodeText(el));
            }

            nl = doc.getElementsByTagName("VASTAdTagURI");
            if (nl != null && nl.getLength() == 1) {
                el = nl.item(0);
                vast.setAdTagUri(getNodeText(el));
            }

            nl = doc.getElementsByTagName("Error");
            // Only a lone Error is recorded; two or more add no error at all.
            if (nl != null && nl.getLength() == 1) {
                el = nl.item(0);
                vast.addError(getNodeText(el));
            }

            nl = doc.getElementsByTagName("Impression");
            // Each Impression is added, including one whose trimmed text is empty.
            if (nl != null && nl.getLength() > 0) {
                for (int i = 0; i < nl.getLength(); i++) {
                    el = nl.item(i);
                    vast.addImpression(getNodeText(el));
                }
            }

            nl = doc.getElementsByTagName("ClickTracking");
            if (nl != null && nl.getLength() > 0) {
                for (int i = 0; i < nl.getLength(); i++) {
                    el = nl.item(i);
                    vast.addClickTracking(getNodeText(el));
                }
            }

            nl = doc.getElementsByTagName("ClickThrough");
            // Several ClickThrough elements set nothing.
            if (nl != null && nl.getLength() == 1) {
                el = nl.item(0);
                vast.setClickThrough(getNodeText(el));
            }

            nl = doc.getElementsByTagName("Verification");
            // Each Verification element becomes one entry through parseVerifications.
            if (nl != null && nl.getLength() > 0) {
                parseVerifications(nl, vast);
            }

            Logger.debug("VastUtility", "vast.wrapper : " + vast.isWrapper());
            Logger.debug("VastUtility", "vast.errors.size : " + vast.getErrors().size());
            Logger.debug("VastUtility", "vast.duration : " + vast.getDuration());
            Logger.debug("VastUtility", "vast.videoClick : " + vast.getVideoClick());

            Logger.debug("VastUtility", "vast.impressions.size : " + vast.getImpressions().size());
            Logger.debug("VastUtility", "vast.mediaFiles.size : " + vast.getMediaFiles().size());
            Logger.debug("VastUtility", "vast.trackings.size : " + vast.getTrackings().size());
            Logger.debug("VastUtility", "vast.videoTrackings.size : " + vast.getVideoTrackings().size());
            Logger.debug("VastUtility", "vast.verification.size : " + vast.getVerifications().size());
            if (vast.getVerification() != null) {
                Logger.debug("VastUtility", "vast.verification.jsResources.size : " + vast.getVerification().getJsResources().size());
            }

        } catch (ParserConfigurationException | SAXException | IOException e) {
            Logger.error("VastUtility", e.getMessage(), e);
            // Replaces the partly filled argument with a new VastAd, so the caller must use the
            // return value rather than its own reference.
            vast = new VastAd();
        } finally {
            // Runs on success and on failure. A close that throws IOException propagates out of
            // parse despite the catch above.
            if (inputStream != null) inputStream.close();
        }

        return vast;
    }

    /**
     * Trims the version attribute of the node passed as nl, e.g. " 3.0 " becomes 3.0; without the
     * attribute, the VastAd is left unchanged.
     */
    public final void parseVersion(Node nl, VastAd vast) {
        NamedNodeMap attrs = nl.getAttributes();

        if (attrs.getNamedItem("version") != null) {
            String tmp = attrs.getNamedItem("version").getNodeValue();
            if (tmp != null) tmp = tmp.trim();
            vast.setVersion(tmp);
        }

    }

    /**
     * For each MediaFile, passes its trimmed text plus the delivery, width, height and
     * apiFramework attributes, each trimmed or null when absent; width and height stay strings.
     */
    public final void parseMediaFiles(NodeList nl, VastAd vast) {
        Logger.debug("VastUtility", "mediaFile.length : " + nl.getLength());

        Node node;
        NamedNodeMap attrs;
        for (int i = 0; i < nl.getLength(); i++) {
            node = nl.item(i);

            // getTextContent joins all descendant text, CDATA included, so a value wrapped in
            // CDATA with line breaks around it comes out trimmed.
            String value = node.getTextContent();
            if (value != null) value = value.trim();

            attrs = node.getAttributes();

            String delivery = null;
            if (attrs.getNamedItem("delivery") != null) {
                delivery = attrs.getNamedItem("delivery").getNodeValue();
                if (delivery != null) delivery = delivery.trim();
            }

            String width = null;
            if (attrs.getNamedItem("width") != null) {
                width = attrs.getNamedItem("width").getNodeValue();
                if (width != null) width = width.trim();
            }

            String height = null;
            if (attrs.getNamedItem("height") != null) {
                height = attrs.getNamedItem("height").getNodeValue();
                if (height != null) height = height.trim();
            }

            String apiFramework = null;
            if (attrs.getNamedItem("apiFramework") != null) {
                apiFramework = attrs.getNamedItem("apiFramework").getNodeValue();
                if (apiFramework != null) apiFramework = apiFramework.trim();
            }

            vast.addMediaFile(delivery, width, height, value, apiFramework);
        }
    }

    /**
     * Builds one VastVerification per Verification element from its vendor attribute, the text of
     * a VerificationParameters child, and the trimmed text of each JavaScriptResource child whose
     * apiFramework is omid.
     */
    public final void parseVerifications(NodeList nl, VastAd vast) {
        Node node;
        NamedNodeMap attrs;
        String vendorKey = null;
        String params = null;
        String jsResources;
        List<String> resources = new ArrayList<>();
        for (int i = 0, length = nl.getLength(); i < length; i++) {
            node = nl.item(i);
            NodeList children = node.getChildNodes();

            if (node.hasAttributes()) {
                attrs = node.getAttributes();

                if (attrs.getNamedItem("vendor") != null) {
                    vendorKey = attrs.getNamedItem("vendor").getNodeValue();
                    if (vendorKey != null) vendorKey = vendorKey.trim();
                    Logger.debug("VastUtility", "vendorKey : " + vendorKey);
                }
            }

            // Only direct children are examined; elements nested deeper are not seen.
            for (int j = 0; j < children.getLength(); j++) {
                node = children.item(j);

                // Parameters text is kept untrimmed, and with several such children the last one
                // wins.
                if (node.getNodeType() == Node.ELEMENT_NODE && "VerificationParameters".equals(node.getNodeName())) {
                    params = node.getTextContent();
                }

                if ("JavaScriptResource".equals(node.getNodeName()) && node.hasAttributes()) {
                    attrs = node.getAttributes();
                    if (attrs.getNamedItem("apiFramework") != null) {
                        String apiframework = attrs.getNamedItem("apiFramework").getNodeValue();
                        // apiFramework is compared untrimmed and case-sensitively, so only the
                        // exact value omid qualifies.
                        if ("omid".equals(apiframework)) {
                            jsResources = node.getTextContent();
                            if (jsResources != null) jsResources = jsResources.trim();
                            Logger.debug("VastUtility", "jsResources : " + jsResources);
                            resources.add(jsResources);
                        }
                    }
                }
            }
            vast.addVerification(new VastVerification(vendorKey, params, resources));
        }
    }

    /**
     * For each Tracking element, passes its event and offset attributes, trimmed or null when
     * absent, and its trimmed text; e.g. event="start" with no offset gives (start, null, text).
     */
    public final void parseTrackings(NodeList nl, VastAd vast) {
        Logger.info("VastUtility", "tracking.length : " + nl.getLength());

        Node node;
        NamedNodeMap attrs;
        for (int i = 0, length = nl.getLength(); i < length; i++) {
            node = nl.item(i);

            String value = node.getTextContent();
            if (value != null) value = value.trim();

            attrs = node.getAttributes();

            String event = null;
            if (attrs.getNamedItem("event") != null) {
                event = attrs.getNamedItem("event").getNodeValue();
                if (event != null) event = event.trim();
            }

            String offset = null;
            if (attrs.getNamedItem("offset") != null) {
                offset = attrs.getNamedItem("offset").getNodeValue();
                if (offset != null) offset = offset.trim();
            }

            vast.addTracking(event, offset, value);
        }
    }

    /**
     * Trimmed text of a node and its descendants. A null node gives an empty string, as does an
     * element with no text, while a node type whose getTextContent returns null, such as a
     * document, gives null.
     */
    public final String getNodeText(Node node) {
        String xmlText = "";

        if (node != null) {
            xmlText = node.getTextContent();
            if (xmlText != null) xmlText = xmlText.trim();
        }

        return xmlText;
    }
}
