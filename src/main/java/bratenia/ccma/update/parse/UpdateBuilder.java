/*
 * Collects one update entry from parsed strings, storing null or -10 markers for bad input; build
 * then validates the whole entry and turns it into an UpdateInfo. validate checks each field
 * against its marker, then checks the download urls against the update type: a major update needs
 * exactly one url or a "default" key, and a minor one needs a "default" key. UpdateSetParser calls
 * build once per entry and rejects the whole set if any call returns null.
 */
package bratenia.ccma.update.parse;

import bratenia.ccma.application.update.UpdateInfo;
import bratenia.utils.log.Log;
import bratenia.utils.StringUtils2;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Collects the values of one update entry; invalid values are replaced by sentinels and reported on build.
 */
@KeepPublicClassMembers
public class UpdateBuilder {
    private static final UUID unsetUpdateId = null;
    private static final Set<Long> unsetBuildNumbers = null;
    private static final Map<String, URI> unsetDownloadUrls = null;
    private static final Boolean unsetUpdateType = null;

    private UUID updateId;
    /**
     * The key id is 0 until set, and validate rejects only -10, so an entry with no key id passes.
     */
    private int licenseKeyId;
    private Set<Long> buildNumbers = Sets.newHashSet();
    private String details;
    private Map<String, URI> downloadUrls = Maps.newHashMap();
    /**
     * TRUE means major and FALSE means minor; null means missing or not recognised.
     */
    private Boolean updateType;


    private boolean validate() {
        boolean okay = true;
        if (this.updateId == UpdateBuilder.unsetUpdateId) {
            Log.logObject(" * illegal update id");
            okay = false;
        }

        if (this.licenseKeyId == -10) {
            Log.logObject(" * illegal license key id");
            okay = false;
        }

        if (this.buildNumbers == UpdateBuilder.unsetBuildNumbers) {
            Log.logObject(" * illegal buildnumber (one or more)");
            okay = false;
        }

        if (this.downloadUrls == UpdateBuilder.unsetDownloadUrls) {
            Log.logObject(" * illegal download url (one of more)");
            okay = false;
        }

        if (this.updateType == UpdateBuilder.unsetUpdateType) {
            Log.logObject(" * illegal update type (not major/minor)");
            okay = false;
        }

        // The okay check comes first so that a null updateType is never unboxed. For a major
        // update the check fails only when there is neither exactly one url nor a "default" key:
        // urls {a, b} fail, {x} and {default, a, b} pass, and an empty map fails.
        if (okay && this.updateType) {
            if ((this.downloadUrls.size() != 1) && !this.downloadUrls.containsKey("default")) {
                Log.logObject(" * illegal download urls for major update");
                okay = false;
            }
        }
        else if (okay && !this.updateType) {
            if (!this.downloadUrls.containsKey("default")) {
                Log.logObject(" * illegal download urls for minor update");
                okay = false;
            }
        }

        return okay;
    }


    public void setUpdateID(final String value) {
        try {
            this.updateId = UUID.fromString(value);
        }
        catch (final IllegalArgumentException ex) {
            this.updateId = UpdateBuilder.unsetUpdateId;
        }
    }


    public void setLicenseKeyID(final String value) {
        try {
            this.licenseKeyId = Integer.parseInt(value);

            // Zero and negative ids become the -10 marker, so "0" and "-3" fail validation just as
            // "abc" does.
            if (this.licenseKeyId < 1) {
                this.licenseKeyId = -10;
            }
        }
        catch (final NumberFormatException ex) {
            this.licenseKeyId = -10;
        }
    }


    public void addBuildNumber(final String value) {
        // After a negative or unparseable number the set is null and later numbers are ignored;
        // repeated numbers collapse into one entry in the set.
        if (this.buildNumbers != null) {
            try {
                final Long item = Long.parseLong(value);

                if (item < 0) {
                    this.buildNumbers = UpdateBuilder.unsetBuildNumbers;
                }
                else {
                    this.buildNumbers.add(item);
                }
            }
            catch (final NumberFormatException ex) {
                this.buildNumbers = UpdateBuilder.unsetBuildNumbers;
            }
        }
    }


    public void setDetails(final String value) {
        // A null value is ignored, and the earlier details are kept.
        if (value != null) {
            this.details = value;
        }
    }


    public void addDownloadUrl(final String key, final String value) {
        if (this.downloadUrls == UpdateBuilder.unsetDownloadUrls) {
            return;
        }

        // The map is invalidated only when the key and the value are both blank; if only one is
        // blank the value is still parsed, and a repeated key replaces its earlier URI.
        if (StringUtils2.isBlank(key) && StringUtils2.isBlank(value)) {
            this.downloadUrls = UpdateBuilder.unsetDownloadUrls;
        }
        else {
            try {
                final URI url = new URI(value);
                this.downloadUrls.put(key, url);
            }
            catch (final URISyntaxException ex) {
                this.downloadUrls = UpdateBuilder.unsetDownloadUrls;
            }
        }
    }


    public void setUpdateType(final String value) {
        // Matching trims the value and ignores case, so " MAJOR " counts as major; anything else,
        // including null, resets the type to missing.
        if ((value != null) && "major".equalsIgnoreCase(value.trim())) {
            this.updateType = Boolean.TRUE;
        }
        else if ((value != null) && "minor".equalsIgnoreCase(value.trim())) {
            this.updateType = Boolean.FALSE;
        }
        else {
            this.updateType = UpdateBuilder.unsetUpdateType;
        }
    }

    /**
     * Returns null if the collected values are invalid. A major update uses the "default" download url, or its
     * only one.
     */
    UpdateInfo build() {
        UpdateInfo istinky = null;
        if (this.validate()) {
            if (this.updateType) {
                // Without a "default" key, a major update passed validate only by holding exactly
                // one url, so the iterator always has an element.
                URI temp = this.downloadUrls.containsKey("default") ? this.downloadUrls.get("default")
                                                                     : this.downloadUrls.values().iterator().next();

                istinky = UpdateInfo.createDefault(this.updateId, this.licenseKeyId, this.buildNumbers, this.details,
                                                   temp);
            }
            else {
                istinky = UpdateInfo.create(this.updateId, this.licenseKeyId, this.buildNumbers, this.details,
                                            this.downloadUrls);
            }
        }

        return istinky;
    }

}
