/*
 * Downloads and caches the list of available updates, then picks the newest applicable update or
 * upgrade from it. loadUpdates resolves the server URL from preferences; two special values
 * fabricate a single test update, and any other value is fetched over HTTP and parsed with
 * UpdateSetFormat. The result, with nulls removed, replaces cachedUpdates, which both finder
 * methods read through filtered views. findLatestUpdate looks at non-major entries for the current
 * license level, and findLatestUpgrade at major entries for a higher level. Both keep only entries
 * available since the current build and choose among them with pickNewest.
 */
package bratenia.ccma.application.update;

import bratenia.ccma.application.AppVersion;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.update.UpdateSetFormat;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class UpdateChecker2
{
  /**
   * Empty until the first loadUpdates; each load replaces it as a whole.
   */
  private static Set<UpdateInfo> cachedUpdates = ImmutableSet.of();

  private UpdateChecker2()
  {
    throw new UnsupportedOperationException();
  }

  public static boolean loadUpdates(boolean allowInternalUpdates)
  {
    final String alwaysMinorUrl = "always.minor";
    final String alwaysMajorUrl = "always.major";
    final String defaultUrl =
      (Activation.getInstance().isUnlicensed()) ? "https://www.vendor.example/downloads/nmrsuite/updates-unlicensed.xml"
                                                : "https://www.vendor.example/downloads/nmrsuite/updates.xml";
    final String internalUrl = "https://www.vendor.example/downloads/nmrsuite/updates-internal.xml";

    FxThread.assertThread(false);

    String updatesXmlUrl = Prefs.getString("platform.updater.server.url");
    // This exact preference value means "use the built-in URL chosen below".
    if ("** use hardcoded default **".equals(updatesXmlUrl))
    {
      updatesXmlUrl = allowInternalUpdates ? defaultUrl : internalUrl;
    }

    Collection<UpdateInfo> updates = null;

    // "always.minor" and "always.major" are test servers that fabricate a single update
    if (alwaysMinorUrl.equals(updatesXmlUrl))
    {
      final String updateMessage = "<html><i>Update created by the <b>" + alwaysMinorUrl + "</b> server.</i></html>";
      // One update at the current license level whose build set is just the current build plus
      // one, e.g. build 1200 gives {1201}.
      updates =
        ImmutableSet.of(
          UpdateInfo.create(UUID.randomUUID(), AppVersion.getLicenseKey().getLevel(),
                            Sets.newHashSet(AppVersion.getBuildNumber() + 1L),
                            updateMessage,
                            ImmutableMap.of("default", URI.create("http://vendor.example/"))));
    }
    else if (alwaysMajorUrl.equals(updatesXmlUrl))
    {
      final String updateMsg = "<html><i>Update created by the <b>" + alwaysMajorUrl + "</b> server.</i></html>";
      // Same shape as above but one license level higher than the current one.
      updates =
        ImmutableSet.of(
          UpdateInfo.createDefault(UUID.randomUUID(), AppVersion.getLicenseKey().getLevel() + 1,
                                   Sets.newHashSet(AppVersion.getBuildNumber() + 1L), updateMsg,
                                   URI.create("http://vendor.example/")));
    }
    else
    {
      Set<UpdateInfo> serverUpdates = null;

      try
      {
        final URLConnection connection = URI.create(updatesXmlUrl).toURL().openConnection();
        // The User-Agent carries company, product name with spaces turned into hyphens, version,
        // Java version, OS name and architecture, edition and license key.
        connection.setRequestProperty("User-Agent", AppVersion.getCompanyName() + "-"
                                                    + AppVersion.getProductName().replace(" ", "-") + "/"
                                                    + AppVersion.getVersionString() + " (Java/"
                                                    + System.getProperty("java.version") + "; "
                                                    + System.getProperty("os.name") + "; "
                                                    + System.getProperty("os.arch") + ") "
                                                    + Activation.getInstance().getEditionName() + " "
                                                    + Activation.getInstance().getLicenseKey());
        // 15 s limits on connecting and on each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);

        final InputStream stream = connection.getInputStream();
        serverUpdates = new UpdateSetFormat().readStream(stream);
        stream.close();
      }
      catch (final Throwable e)
      {
        // Any failure, including parse errors, is only logged; serverUpdates stays null and
        // becomes an empty set below, so the cache is cleared.
        Log.logObjectWithThrowable("Unexpected error reading " + updatesXmlUrl + ": ", e);
      }

      updates = (serverUpdates == null) ? new HashSet<UpdateInfo>() : serverUpdates;
    }

    // Null entries are dropped and an immutable copy is stored; the method returns true even after
    // a failed download.
    cachedUpdates = ImmutableSet.copyOf(Collections2.filter(updates, Predicates.<UpdateInfo> notNull()));
    return true;
  }

  // ------------------------- Methods ------------------------------

  public static UpdateInfo findLatestUpdate()
  {
    final Set<UpdateInfo> updates = Sets.newHashSet();
    final long build = AppVersion.getBuildNumber();
    final int licenseVersion = AppVersion.getLicenseKey().getLevel();

    for (final UpdateInfo update : getUpdatesForVersion(licenseVersion))
    {
      if (update.isUpdateAvailableSince(build))
      {
        updates.add(update);
      }
    }

    return pickNewest(updates);
  }

  // ------------------------- Methods ------------------------------

  public static UpdateInfo findLatestUpgrade()
  {
    final Set<UpdateInfo> updates = Sets.newHashSet();
    final long build = AppVersion.getBuildNumber();
    final int licenseVersion = AppVersion.getLicenseKey().getLevel();

    for (final UpdateInfo upgrade : getSkippedUpdates())
    {
      if (upgrade.getLicense() > licenseVersion)
      {
        if (upgrade.isUpdateAvailableSince(build))
        {
          updates.add(upgrade);
        }
      }
    }

    return pickNewest(updates);
  }

  // ------------------------- Methods ------------------------------

  private static UpdateInfo pickNewest(final Collection<UpdateInfo> updates)
  {
    UpdateInfo newest = null;
    long latest = -1L;

    // Null or empty input both yield null.
    if (updates != null)
    {
      for (final UpdateInfo update : updates)
      {
        // last() takes the latest release time of each entry. Example: A with {100, 300} and B
        // with {250} gives A, since 300 > 250; on a tie the entry met first wins, and hash-set
        // order is unspecified.
        final long releaseTime = update.getReleaseTimes().last();

        if (newest == null)
        {
          newest = update;
          latest = releaseTime;
        }
        else if (releaseTime > latest)
        {
          newest = update;
          latest = releaseTime;
        }
      }
    }

    return newest;
  }

  // ------------------------- Methods ------------------------------

  private static Set<UpdateInfo> getUpdates()
  {
    return cachedUpdates;
  }

  // ------------------------- Methods ------------------------------

  private static Set<UpdateInfo> getSkippedUpdates()
  {
    // Sets.filter gives a live view of the set that cachedUpdates refers to at call time; a later
    // load replaces that field with a new set rather than changing this one.
    return Sets.filter(getUpdates(), new Predicate<UpdateInfo>()
    {
      @Override
      public boolean apply(final UpdateInfo update)
      {
        return update.isMajor();
      }
    });
  }

  // ------------------------- Methods ------------------------------

  private static Set<UpdateInfo> getUpdatesForVersion(final int version)
  {
    return Sets.filter(getUpdates(), new Predicate<UpdateInfo>()
    {
      @Override
      public boolean apply(final UpdateInfo update)
      {
        // Only non-major updates whose license level exactly matches the given version.
        return !update.isMajor() && update.getLicense() == version;
      }
    });
  }

}
