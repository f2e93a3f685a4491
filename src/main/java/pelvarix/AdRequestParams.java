/*
 * Collects the targeting inputs for one ad request: keyword and content URL sets, location,
 * gender, birthday, an age range, a site keyword and a test-mode flag. Callers fill it through the
 * setters and add methods, then pass it to a controller's loadAd.
 */
package pelvarix;

import android.location.Location;

import com.vpon.ads.VponAdRequest;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AdRequestParams {
    /**
     * These are sets, so adding the same keyword or URL twice keeps one copy.
     */
    public Set<String> keywords = new HashSet<>();
    public Set<String> contentUrls = new HashSet<>();
    public Location location = null;
    public VponAdRequest.Gender gender = VponAdRequest.Gender.UNSPECIFIED;
    public Date birthday = null;
    /**
     * On by default. BannerController schedules its refresh timer only while this is true.
     */
    public boolean testMode = true;
    /**
     * Both age ends stay -1, and siteKeyword stays "-1", until their setters run.
     */
    public int ageRangeStart = -1;
    public int ageRangeEnd = -1;
    public String siteKeyword = "-1";

    /**
     * Goes through getKeywords, so it sees the live set that the add calls change.
     */
    public final boolean hasKeyword(String keyword) {
        return getKeywords().contains(keyword);
    }

    /**
     * Returns the field itself, not a copy, so changes made by the caller alter this request.
     */
    public Set<String> getKeywords() {
        return this.keywords;
    }

    public void addKeyword(String keyword) {
        this.keywords.add(keyword);
    }

    public void addAllKeywords(Set<String> keywords) {
        this.keywords.addAll(keywords);
    }

    public Set<String> getContentUrls() {
        return this.contentUrls;
    }

    public void addContentUrl(String contentUrl) {
        this.contentUrls.add(contentUrl);
    }

    public void addAllContentUrls(Set<String> contentUrls) {
        this.contentUrls.addAll(contentUrls);
    }

    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public VponAdRequest.Gender getGender() {
        return this.gender;
    }

    public void setGender(VponAdRequest.Gender gender) {
        this.gender = gender;
    }

    /**
     * Always returns 0, whatever the birthday or age range; getBirthday and the range getters hold
     * the actual values.
     */
    @Deprecated
    public int getAge() {
        return 0;
    }

    public Date getBirthday() {
        return this.birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public boolean isTestMode() {
        return this.testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public int getAgeRangeStart() {
        return this.ageRangeStart;
    }

    public void setAgeRangeStart(int ageRangeStart) {
        this.ageRangeStart = ageRangeStart;
    }

    public int getAgeRangeEnd() {
        return this.ageRangeEnd;
    }

    public void setAgeRangeEnd(int ageRangeEnd) {
        this.ageRangeEnd = ageRangeEnd;
    }

    public String getSiteKeyword() {
        return this.siteKeyword;
    }

    public void setSiteKeyword(String siteKeyword) {
        this.siteKeyword = siteKeyword;
    }
}
