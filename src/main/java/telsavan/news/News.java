/*
 * Describes a serialisable news item whose targeting rules, display limits and interaction
 * counters sit in public fields, and runs its optional call to action. The constructor copies most
 * fields from its long argument list, and subclasses such as NetworkUsageNews supply fixed values
 * for them. executeCallToAction reports a tracking event first and then, given an activity, parses
 * callToActionIntentDefinition as comma-separated elements. The first element selects a broadcast,
 * an activity, a service, a screen of the home activity or a map overlay. The report methods each
 * send one legacy tracking event built from kind and name.
 */
package telsavan.news;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.brilevex.ViewerApplication;
import com.brilevex.activities.V3HomeActivity;

import java.io.Serializable;
import java.util.List;

import telsavan.common.BoundingBox;

/**
 * Because the class implements Serializable, every non-transient field, the BoundingBox included,
 * has to be serializable itself for an instance to be written out.
 */
public abstract class News implements Serializable {

    /**
     * NetworkUsageNews puts the end of its span here.
     */
    public long timestamp;

    public String name;
    public String language;
    public long validityStartTS;
    public long validityEndTS;

    public String kind;

    public String overlayIdMatch;
    public String overlayIdUnmatch;

    public String mccmncMatch;
    public String mccmncUnmatch;
    /**
     * Filled from the constructor's isRoaming argument; the separate isRoaming field below is not
     * set by the constructor.
     */
    public Boolean roaming;
    public String homemccmncMatch;
    public String homemccmncUnmatch;

    public double latitude;
    public double longitude;

    public String iconImage;
    public String speedtestBackground;
    public String newsBackground;

    public BoundingBox boundingBox;

    public String title;
    public String text;
    public String hint;
    public String caption;

    public String callToActionText;
    public String callToActionIntentDefinition;

    public int numberOfDisplays;
    public int numberOfTouches;
    public int numberOfCTATouches;

    public int maxDisplays;
    public int maxTouches;
    public int maxCTATouches;

    public int minAppLaunches;
    public int maxAppLaunches;
    public int minV3AppLaunches;
    public int maxV3AppLaunches;

    public long lastDisplayed;
    public long lastTouched;
    public long lastCTATouched;

    public Boolean isRoaming;
    public Boolean mustHaveSeenLTE = null;

    public String customExtra;

    public long minTimeSinceLastDisplay;
    public long minTimeSinceLastTouch;
    public long minTimeSinceLastCTATouch;

    /**
     * Serves as the label of every tracking event sent by the report methods.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Assigns fields one to one from the arguments, except that the isRoaming argument lands in
     * roaming. hint, caption, lastCTATouched, isRoaming and the four app-launch bounds are not
     * parameters and keep Java defaults (null or zero) here. Parameter order differs from field
     * order: the minimum intervals come before the maximum counts, so positional callers must
     * follow the signature.
     */
    public News(final String name, final long timestamp,
                final String language, final long validityStartTS,
                final long validityEndTS, final String kind, final String overlayIdMatch,
                final String overlayIdUnmatch, final String mccmncMatch, String mccmncUnmatch,
                Boolean isRoaming, String homemccmncMatch,
                String homemccmncUnmatch, Boolean mustHaveSeenLTE,
                final String iconImage, final String speedtestBackground, String newsBackground,
                final double latitude, final double longitude, final BoundingBox boundingBox,
                final String title, final String text, final String callToActionText,
                final String callToActionIntentDefinition,
                final int numberOfDisplays, final int numberOfTouches, int numberOfCTATouches,
                final long minTimeSinceLastDisplay, final long minTimeSinceLastTouch, long minTimeSinceLastCTATouch,
                final int maxDisplays, final int maxTouches,
                int maxCTATouches, final long lastDisplayed,
                final long lastTouched,
                final String customExtra) {

        this.timestamp = timestamp;
        this.name = name;
        this.mustHaveSeenLTE = mustHaveSeenLTE;
        this.language = language;
        this.validityStartTS = validityStartTS;
        this.validityEndTS = validityEndTS;
        this.kind = kind;
        this.overlayIdMatch = overlayIdMatch;
        this.overlayIdUnmatch = overlayIdUnmatch;
        this.mccmncMatch = mccmncMatch;
        this.mccmncUnmatch = mccmncUnmatch;
        this.homemccmncMatch = homemccmncMatch;
        this.homemccmncUnmatch = homemccmncUnmatch;
        this.roaming = isRoaming;
        this.latitude = latitude;
        this.longitude = longitude;
        this.iconImage = iconImage;
        this.speedtestBackground = speedtestBackground;
        this.newsBackground = newsBackground;
        this.boundingBox = boundingBox;
        this.title = title;
        this.text = text;
        this.callToActionText = callToActionText;
        this.callToActionIntentDefinition = callToActionIntentDefinition;
        this.numberOfDisplays = numberOfDisplays;
        this.numberOfTouches = numberOfTouches;
        this.numberOfCTATouches = numberOfCTATouches;
        this.maxDisplays = maxDisplays;
        this.maxTouches = maxTouches;
        this.maxCTATouches = maxCTATouches;
        this.lastDisplayed = lastDisplayed;
        this.lastTouched = lastTouched;
        this.minTimeSinceLastDisplay = minTimeSinceLastDisplay;
        this.minTimeSinceLastTouch = minTimeSinceLastTouch;
        this.minTimeSinceLastCTATouch = minTimeSinceLastCTATouch;
        this.customExtra = customExtra;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Lists nearly all fields for logging, including both roaming and isRoaming; name is not
        // among them.
        builder.append("News [timestamp=").append(timestamp)
                .append(", language=").append(language).append(", kind=")
                .append(kind).append(", overlayIdMatch=").append(overlayIdMatch)
                .append(", overlayIdUnmatch=").append(overlayIdUnmatch)
                .append(", mccmncMatch=").append(mccmncMatch)
                .append(", mccmncUnmatch=").append(mccmncUnmatch)
                .append(", isRoaming=").append(isRoaming)
                .append(", homemccmncMatch=").append(homemccmncMatch)
                .append(", homemccmncUnmatch=").append(homemccmncUnmatch)
                .append(", roaming=").append(roaming)
                .append(", latitude=").append(latitude)
                .append(", longitude=").append(longitude)
                .append(", mustHaveSeenLTE=").append(mustHaveSeenLTE)
                .append(", iconImage=").append(iconImage)
                .append(", speedtestBackground=").append(speedtestBackground)
                .append(", newsBackground=").append(newsBackground)
                .append(", boundingBox=").append(boundingBox)
                .append(", title=").append(title).append(", text=")
                .append(text).append(", hint=").append(hint)
                .append(", caption=").append(caption)
                .append(", callToActionText=").append(callToActionText)
                .append(", callToActionIntentDefinition=")
                .append(callToActionIntentDefinition)
                .append(", numberOfDisplays=")
                .append(numberOfDisplays).append(", numberOfTouches=")
                .append(numberOfTouches).append(", numberOfCTATouches=")
                .append(numberOfCTATouches).append(", maxDisplays=")
                .append(maxDisplays).append(", maxTouches=")
                .append(maxTouches).append(", maxCTATouches=").append(maxCTATouches).append(", minAppLaunches=")
                .append(minAppLaunches).append(", maxAppLaunches=")
                .append(maxAppLaunches).append(", minV3AppLaunches=")
                .append(minV3AppLaunches).append(", maxV3AppLaunches=")
                .append(maxV3AppLaunches).append(", lastDisplayed=").append(lastDisplayed).append(", lastTouched=").append(lastTouched)
                .append(", lastCTATouched=").append(lastCTATouched)
                .append(", customExtra=")
                .append(customExtra)
                .append(", validityStartTS=")
                .append(validityStartTS).append(", validityEndTS=")
                .append(validityEndTS).append(", minTimeSinceLastDisplay=")
                .append(minTimeSinceLastDisplay).append(", minTimeSinceLastTouch=")
                .append(minTimeSinceLastTouch).append(", minTimeSinceLastCTATouch=").append(minTimeSinceLastCTATouch).append("]");
        return builder.toString();
    }

    /**
     * Each constant carries the string resource id of its label; declaration order puts nine
     * months before one month, so ordinal order does not follow the span length.
     */
    public enum Timespan {
        PAST_WEEK(telsavan.res.Res.StringRes.v3_news_speedtests_timespan_1week),
        PAST_NINE_MONTHS(telsavan.res.Res.StringRes.v3_news_speedtests_timespan_9months),
        PAST_MONTH(telsavan.res.Res.StringRes.v3_news_speedtests_timespan_1month);

        public int labelResId;

        Timespan(final int labelResId) {
            this.labelResId = labelResId;
        }
    }

    /**
     * Runs the call to action encoded as a comma separated definition whose
     * first element selects the kind of action.
     */
    public void executeCallToAction(final ViewerApplication app, final V3HomeActivity activity) {
        // A null or empty definition ends the method without tracking anything. Otherwise the cta
        // event is sent before the activity is checked, so it is counted even when activity is
        // null and no action runs.
        if (this.callToActionIntentDefinition != null && !"".equals(this.callToActionIntentDefinition)) {
            reportCallToAction(app);
            if (activity != null) {
                final String[] callToActionParams = this.callToActionIntentDefinition
                        .split(",");
                // Only c, ps, ld and rd may stand alone; any other kind needs at least two
                // elements, so "ps" passes while a lone "w" returns here. A first element that
                // matches no branch below does nothing. A kind that reads more elements than
                // given, such as "m" with fewer than four, throws inside the try, and the catch
                // absorbs the exception.
                if (callToActionParams.length < 2
                        && !"c".equals(callToActionParams[0])
                        && !"ps".equals(callToActionParams[0])
                        && !"ld".equals(callToActionParams[0])
                        && !"rd".equals(callToActionParams[0])) {
                    return;
                } else {
                    try {
                        // rd and ld each send a broadcast with a fixed action string; any further
                        // elements are ignored.
                        if ("rd".equals(callToActionParams[0])) {
                            activity.sendBroadcast(new Intent(
                                    "com.brilevex.OPEN_RIGHT_SLIDER"));
                        } else if ("ld".equals(callToActionParams[0])) {
                            activity.sendBroadcast(new Intent(
                                    "com.brilevex.OPEN_LEFT_SLIDER"));
                        } else if ("ps".equals(callToActionParams[0])) {
                            // The store link is built from this application's own package name.
                            // FLAG_ACTIVITY_NEW_TASK is required because the intent is started
                            // from the application context rather than from an activity.
                            final Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + app.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            final PackageManager packageManager = app.getPackageManager();
                            // The intent starts only when at least one activity resolves it, so a
                            // device with no handler for the market scheme does nothing instead of
                            // throwing ActivityNotFoundException.
                            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                                    0);
                            boolean isIntentSafe = activities.size() > 0;

                            if (isIntentSafe) {
                                app.startActivity(intent);
                            }
                        } else if ("w".equals(callToActionParams[0])) {
                            String url = callToActionParams[1];
                            // default to http when no scheme is given
                            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                url = "http://" + url;
                            }
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } else if ("m".equals(callToActionParams[0])) {
                            // Elements 1 to 3 are recipient, subject and body. Since the
                            // definition is split on commas, none of them can contain a comma. The
                            // chooser lets the user pick the sending app.
                            final Intent emailIntent = new Intent(Intent.ACTION_SEND);

                            emailIntent.setType("text/plain");
                            emailIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{callToActionParams[1]});
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, callToActionParams[2]);
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, callToActionParams[3]);
                            activity.startActivity(Intent.createChooser(emailIntent, "Email"));
                        } else if ("a".equals(callToActionParams[0])) {
                            // "a", "s" and "b" load element 1 as a fully qualified class name by
                            // reflection and build an explicit intent to it, started as an
                            // activity, started as a service or sent as a broadcast. An unknown
                            // name throws ClassNotFoundException, which the catch absorbs.
                            final Class<?> c = Class.forName(callToActionParams[1]);
                            final Intent i = new Intent(activity, c);
                            activity.startActivity(i);
                        } else if ("s".equals(callToActionParams[0])) {
                            final Class<?> c = Class.forName(callToActionParams[1]);
                            final Intent i = new Intent(activity, c);
                            activity.startService(i);
                        } else if ("b".equals(callToActionParams[0])) {
                            final Class<?> c = Class.forName(callToActionParams[1]);
                            final Intent i = new Intent(activity, c);
                            activity.sendBroadcast(i);

                        } else if ("f".equals(callToActionParams[0])) {
                            // Maps element 1, a fragment tag name, to a left-menu entry of the
                            // home activity; any other tag leaves the screen unchanged.
                            if ("COMPARE_FRAGMENT_TAG".equals(callToActionParams[1])) {
                                activity.navigateTo((Bundle) null, telsavan.res.Res.IdRes.v3_leftmenu_id_compare);
                            } else if ("DETAILS_FRAGMENT_TAG".equals(callToActionParams[1])) {

                                activity.navigateTo((Bundle) null, telsavan.res.Res.IdRes.v3_leftmenu_id_details);

                            } else if ("MAPTRIP_FRAGMENT_TAG".equals(callToActionParams[1])) {
                                activity.navigateTo((Bundle) null, telsavan.res.Res.IdRes.v3_leftmenu_id_maptrip);

                            } else if ("SPEEDTEST_FRAGMENT_TAG".equals(callToActionParams[1])) {
                                activity.navigateTo((Bundle) null, telsavan.res.Res.IdRes.v3_leftmenu_id_speedtest);
                            }
                        } else if ("c".equals(callToActionParams[0])) {
                            // Element 1 is the overlay type and the optional element 2 its
                            // argument, in which semicolons stand for commas because commas
                            // already separate elements: "c,T,x;y" passes type T with "x,y".
                            // Without a non-empty type no overlay is selected, but the map screen
                            // is still opened below.
                            if (callToActionParams.length > 1 && !"".equals(callToActionParams[1])) {
                                if (callToActionParams.length > 2 && !"".equals(callToActionParams[2])) {
                                    activity.selectOverlayByType(null, callToActionParams[1],
                                            callToActionParams[2].replace(";", ","));
                                    activity.applyPendingOverlay();
                                } else {
                                    activity.selectOverlayByType(null, callToActionParams[1],
                                            null);
                                    activity.applyPendingOverlay();
                                }
                            }
                            // Runs for every "c" definition, after any overlay was selected and
                            // applied.
                            activity.navigateTo((Bundle) null,
                                    telsavan.res.Res.IdRes.v3_leftmenu_id_maps);
                        }
                    } catch (final Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Each report method sends one legacy event with category "news/" plus kind, the item's name
     * as label, an action word and a value of 1. For a roaming item built by NetworkUsageNews that
     * is category "news/network_usage" with label "myroaming".
     */
    public void reportShare(final ViewerApplication app) {
        app.trackEventLegacy("news/" + kind, this.getName(), "share", 1);
    }

    public void reportDisplay(final ViewerApplication app) {
        app.trackEventLegacy("news/" + kind, this.getName(), "display", 1);
    }

    public void reportTouch(final ViewerApplication app, final V3HomeActivity activity) {
        app.trackEventLegacy("news/" + kind, this.getName(), "touch", 1);
    }

    /**
     * Called by executeCallToAction before any action runs, with the action "cta".
     */
    public void reportCallToAction(final ViewerApplication app) {
        app.trackEventLegacy("news/" + kind, this.getName(), "cta", 1);
    }

}
