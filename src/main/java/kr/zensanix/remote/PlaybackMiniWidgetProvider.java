/*
 * Reuses PlaybackWidgetProvider's behavior unchanged under a separate provider class.
 */
package kr.zensanix.remote;

public final class PlaybackMiniWidgetProvider extends PlaybackWidgetProvider { }
