package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    @Test
    public void parsesAnInlineAd() throws Exception {
        String xml = "<VAST version=\" 4.1 \"><Ad><InLine>"
                + "<Impression>http://i/1</Impression><Impression><![CDATA[ http://i/2 ]]></Impression>"
                + "<Error>http://e?code=[ERRORCODE]</Error>"
                + "<AdVerifications><Verification vendor=\"vv\">"
                + "<JavaScriptResource apiFramework=\"omid\">http://v/om.js</JavaScriptResource>"
                + "<VerificationParameters>p=1</VerificationParameters></Verification></AdVerifications>"
                + "<Creatives><Creative><Linear><Duration>00:00:15</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">http://t/start</Tracking>"
                + "<Tracking event=\"progress\" offset=\"00:00:05\">http://t/5s</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>http://c/go</ClickThrough>"
                + "<ClickTracking>http://c/track</ClickTracking></VideoClicks><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" width=\"640\" height=\"360\">http://m/a.mp4</MediaFile>"
                + "<MediaFile delivery=\"progressive\" width=\"1\" height=\"1\" apiFramework=\"VPAID\">http://m/b.js</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        VastData vast = new VastParser(xml).parse(new VastAd());

        assertEquals("4.1", vast.version);
        assertEquals("00:00:15", vast.getDuration());
        List<VastData.MediaFile> files = vast.getMediaFiles();
        assertEquals(2, files.size());
        VastData.MediaFile first = files.get(0);
        assertEquals("progressive 640x360 http://m/a.mp4 null",
                first.delivery + " " + first.width + "x" + first.height + " " + first.url + " " + first.apiFramework);
        assertEquals("VPAID", files.get(1).apiFramework);
        assertEquals("http://t/start", vast.getTrackingUrls("start").get(0).url);
        assertEquals("00:00:05", vast.getTrackingUrls("progress").get(0).offset);
        assertEquals(List.of("http://i/1", "http://i/2"), vast.getImpressionUrls());
        assertEquals(List.of("http://c/track"), vast.getClickTrackingUrls());
        assertEquals("http://c/go", vast.getVideoClick());
        assertEquals(List.of("http://e?code=402"), vast.getErrorUrls(VastData.VastError.MEDIA_FILE_TIMEOUT));
        OmVendor vendor = vast.getVendors().get(0);
        assertEquals("vv p=1", vendor.name + " " + vendor.parameters);
        assertEquals(List.of("http://v/om.js"), vendor.trackers);
        assertEquals(List.of("http://v/om.js"), vast.getVerification().getJsResources());
    }

    @Test
    public void malformedDocumentGivesAFreshEmptyAd() throws Exception {
        VastAd given = new VastAd();
        VastAd parsed = new VastParser("<VAST version=\"4.1\"><Ad>").parse(given);
        assertNotSame(given, parsed);
        assertNull(parsed.version);
        assertTrue(parsed.getMediaFiles().isEmpty());
    }
}
