package bratenia.ccma.core.io.update.parse.handler;

import bratenia.ccma.update.parse.UpdateBuilder;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Rules for digesting the update server's list of updates: each {@code updates/update} element becomes an
 * {@link UpdateBuilder}, added to the set at the root of the digester stack. Its children give the update's id,
 * licence key id, build numbers (one element each), details, download addresses (one element each, keyed by their
 * {@code key} attribute) and type (major or minor).
 */
public class UpdateHandler extends RuleSetBase {

    @Override
    public void addRuleInstances(final Digester digester) {
        digester.addObjectCreate("updates/update", UpdateBuilder.class);
        // The builder goes to the add method of the set below it when its update element ends, so
        // by then all of its children have been applied.
        digester.addSetNext("updates/update", "add", Object.class.getName());
        digester.addCallMethod("updates/update/id", "setUpdateID", 0);
        digester.addCallMethod("updates/update/licenseKey", "setLicenseKeyID", 0);
        // Each buildNumber element is its own call, so every build number of the update is kept.
        digester.addCallMethod("updates/update/buildNumber", "addBuildNumber", 0);
        digester.addCallMethod("updates/update/details", "setDetails", 0);
        digester.addCallMethod("updates/update/downloadUrl", "addDownloadUrl", 2);
        // The first argument of addDownloadUrl is the key attribute; the second, set by the next
        // rule, is the element's text.
        digester.addCallParam("updates/update/downloadUrl", 0, "key");
        digester.addCallParam("updates/update/downloadUrl", 1);
        digester.addCallMethod("updates/update/type", "setUpdateType", 0);
    }
}
