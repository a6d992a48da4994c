/*
 * Converts PlayStartedBody values to and from a JSON object whose keys are snake_case names such
 * as play_type and foreground_time. The options table lists the 24 keys in a fixed order, and
 * fromJson uses each key's index in that table to choose which local variable receives the value.
 * Reading collects values into nullable locals and builds the body only once the object has ended,
 * throwing if a required key never appeared. Writing emits the keys in the same order as the table
 * through the delegate adapters, which are read-only fields, so one instance serves both
 * directions.
 */
package com.garlano.gamesapi.api.model.log

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Takes its delegate adapters from the given Moshi once, at construction; moshi itself is not kept
 * as a field.
 */
class PlayStartedBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PlayStartedBody>() {
  /**
   * Order matters: selectName returns the position of the matched key, so is_debug is 0, success
   * is 5, foreground_time is 6 and bottom_preferences_clicks is 23, and the when branches in
   * fromJson must use the same numbers. Adding a key means appending it here and adding a branch
   * with its new index.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("is_debug", "app_id", "platform",
      "play_type", "played_id", "success", "foreground_time", "app_version", "device_udid",
      "search_terms", "is_favorite", "interstitials_played", "top_stations_clicks",
      "top_recents_clicks", "top_favorites_clicks", "top_near_me_clicks", "top_customs_clicks",
      "bottom_home_clicks", "bottom_stations_clicks", "bottom_nationals_clicks",
      "bottom_regionals_clicks", "bottom_favorites_clicks", "bottom_podcasts_clicks",
      "bottom_preferences_clicks")
  /**
   * One adapter reads all 18 Int-valued keys; the third argument is only a property name handed to
   * Moshi and does not limit which keys use it.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "isDebug")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "appId")
  /**
   * foreground_time is the only key read as a Long, so values beyond the Int range are kept.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "foregroundBeforePlaySeconds")
  /**
   * Used only for search_terms, the one key whose value may be null or absent.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "searchTerms")

  /**
   * Capacity 37 is the exact length of the result: 21 characters for the prefix, 15 for
   * PlayStartedBody and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("PlayStartedBody").append(')') }

  /**
   * Keys may arrive in any order, and if a key repeats, the last value read replaces the earlier
   * one. Required keys are checked only after the whole object is consumed, so a missing key is
   * reported after the reader has reached the end of the object.
   */
  override fun fromJson(reader: JsonReader): PlayStartedBody {
    // Each local starts as null to mean not yet seen; the constructor call at the end turns a
    // required local that is still null into a missing-property error.
    var isDebug: Int? = null
    var appId: String? = null
    var platform: Int? = null
    var playableType: Int? = null
    var playableId: String? = null
    var playableSuccess: Int? = null
    var foregroundBeforePlaySeconds: Long? = null
    var appVersion: String? = null
    var deviceUdid: String? = null
    var searchTerms: String? = null
    var playableIsFavorite: Int? = null
    var interstitialsDisplayed: Int? = null
    var topStationsClicks: Int? = null
    var topRecentsClicks: Int? = null
    var topFavoritesClicks: Int? = null
    var topNearMeClicks: Int? = null
    var topCustomTabsClicks: Int? = null
    var bottomHomeClicks: Int? = null
    var bottomStationsClicks: Int? = null
    var bottomNationalsClicks: Int? = null
    var bottomRegionalsClicks: Int? = null
    var bottomFavoritesClicks: Int? = null
    var bottomPodcastsClicks: Int? = null
    var bottomPreferencesClicks: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName consumes a matching key and returns its index in options; for an unmatched key
      // it returns -1 without consuming it, which is why the -1 branch calls skipName before
      // skipValue.
      when (reader.selectName(options)) {
      // A JSON null for a required key fails here with unexpectedNull, which differs from the key
      // being absent; that case fails later with missingProperty.
      0 -> isDebug = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDebug",
          "is_debug", reader)
      1 -> appId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appId", "app_id",
          reader)
      2 -> platform = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
          "platform", reader)
      3 -> playableType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playableType",
          "play_type", reader)
      4 -> playableId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playableId",
          "played_id", reader)
      5 -> playableSuccess = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
          "playableSuccess", "success", reader)
      6 -> foregroundBeforePlaySeconds = longAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("foregroundBeforePlaySeconds", "foreground_time", reader)
      7 -> appVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appVersion",
          "app_version", reader)
      8 -> deviceUdid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceUdid",
          "device_udid", reader)
      // No null check: a JSON null stores null, the same result as the key never appearing.
      9 -> searchTerms = nullableStringAdapter.fromJson(reader)
      10 -> playableIsFavorite = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("playableIsFavorite", "is_favorite", reader)
      11 -> interstitialsDisplayed = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("interstitialsDisplayed", "interstitials_played", reader)
      12 -> topStationsClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("topStationsClicks", "top_stations_clicks", reader)
      13 -> topRecentsClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("topRecentsClicks", "top_recents_clicks", reader)
      14 -> topFavoritesClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("topFavoritesClicks", "top_favorites_clicks", reader)
      15 -> topNearMeClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("topNearMeClicks", "top_near_me_clicks", reader)
      16 -> topCustomTabsClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("topCustomTabsClicks", "top_customs_clicks", reader)
      17 -> bottomHomeClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("bottomHomeClicks", "bottom_home_clicks", reader)
      18 -> bottomStationsClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("bottomStationsClicks", "bottom_stations_clicks", reader)
      19 -> bottomNationalsClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("bottomNationalsClicks", "bottom_nationals_clicks", reader)
      20 -> bottomRegionalsClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("bottomRegionalsClicks", "bottom_regionals_clicks", reader)
      21 -> bottomFavoritesClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("bottomFavoritesClicks", "bottom_favorites_clicks", reader)
      22 -> bottomPodcastsClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("bottomPodcastsClicks", "bottom_podcasts_clicks", reader)
      23 -> bottomPreferencesClicks = intAdapter.fromJson(reader) ?:
          throw Util.unexpectedNull("bottomPreferencesClicks", "bottom_preferences_clicks", reader)
      -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value keeps the reader aligned on the next key, so extra keys do not
          // break parsing.
          reader.skipValue()
        }
      }
    }
    // Closes the object before the result is built, so the reader is left past this object even
    // when a later missingProperty check throws.
    reader.endObject()
    // Arguments are passed by name, so their order need not match the constructor; searchTerms is
    // the only one passed through without a null check.
    return PlayStartedBody(
        isDebug = isDebug ?: throw Util.missingProperty("isDebug", "is_debug", reader),
        appId = appId ?: throw Util.missingProperty("appId", "app_id", reader),
        platform = platform ?: throw Util.missingProperty("platform", "platform", reader),
        playableType = playableType ?: throw Util.missingProperty("playableType", "play_type",
            reader),
        playableId = playableId ?: throw Util.missingProperty("playableId", "played_id", reader),
        playableSuccess = playableSuccess ?: throw Util.missingProperty("playableSuccess",
            "success", reader),
        foregroundBeforePlaySeconds = foregroundBeforePlaySeconds ?:
            throw Util.missingProperty("foregroundBeforePlaySeconds", "foreground_time", reader),
        appVersion = appVersion ?: throw Util.missingProperty("appVersion", "app_version", reader),
        deviceUdid = deviceUdid ?: throw Util.missingProperty("deviceUdid", "device_udid", reader),
        searchTerms = searchTerms,
        playableIsFavorite = playableIsFavorite ?: throw Util.missingProperty("playableIsFavorite",
            "is_favorite", reader),
        interstitialsDisplayed = interstitialsDisplayed ?:
            throw Util.missingProperty("interstitialsDisplayed", "interstitials_played", reader),
        topStationsClicks = topStationsClicks ?:
            throw Util.missingProperty("topStationsClicks", "top_stations_clicks", reader),
        topRecentsClicks = topRecentsClicks ?:
            throw Util.missingProperty("topRecentsClicks", "top_recents_clicks", reader),
        topFavoritesClicks = topFavoritesClicks ?:
            throw Util.missingProperty("topFavoritesClicks", "top_favorites_clicks", reader),
        topNearMeClicks = topNearMeClicks ?:
            throw Util.missingProperty("topNearMeClicks", "top_near_me_clicks", reader),
        topCustomTabsClicks = topCustomTabsClicks ?:
            throw Util.missingProperty("topCustomTabsClicks", "top_customs_clicks", reader),
        bottomHomeClicks = bottomHomeClicks ?:
            throw Util.missingProperty("bottomHomeClicks", "bottom_home_clicks", reader),
        bottomStationsClicks = bottomStationsClicks ?:
            throw Util.missingProperty("bottomStationsClicks", "bottom_stations_clicks", reader),
        bottomNationalsClicks = bottomNationalsClicks ?:
            throw Util.missingProperty("bottomNationalsClicks", "bottom_nationals_clicks", reader),
        bottomRegionalsClicks = bottomRegionalsClicks ?:
            throw Util.missingProperty("bottomRegionalsClicks", "bottom_regionals_clicks", reader),
        bottomFavoritesClicks = bottomFavoritesClicks ?:
            throw Util.missingProperty("bottomFavoritesClicks", "bottom_favorites_clicks", reader),
        bottomPodcastsClicks = bottomPodcastsClicks ?:
            throw Util.missingProperty("bottomPodcastsClicks", "bottom_podcasts_clicks", reader),
        bottomPreferencesClicks = bottomPreferencesClicks ?:
            throw Util.missingProperty("bottomPreferencesClicks", "bottom_preferences_clicks",
                reader)
    )
  }

  /**
   * Writes all 24 keys in the same order as options, but that order comes from the sequence of
   * calls below, not from the table, so both must be edited together.
   */
  override fun toJson(writer: JsonWriter, value_: PlayStartedBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("is_debug")
    intAdapter.toJson(writer, value_.isDebug)
    writer.name("app_id")
    stringAdapter.toJson(writer, value_.appId)
    writer.name("platform")
    intAdapter.toJson(writer, value_.platform)
    writer.name("play_type")
    intAdapter.toJson(writer, value_.playableType)
    writer.name("played_id")
    stringAdapter.toJson(writer, value_.playableId)
    writer.name("success")
    intAdapter.toJson(writer, value_.playableSuccess)
    writer.name("foreground_time")
    // Written through longAdapter to match how fromJson reads it, so the full Long range
    // round-trips.
    longAdapter.toJson(writer, value_.foregroundBeforePlaySeconds)
    writer.name("app_version")
    stringAdapter.toJson(writer, value_.appVersion)
    writer.name("device_udid")
    stringAdapter.toJson(writer, value_.deviceUdid)
    writer.name("search_terms")
    // When searchTerms is null the JsonWriter drops both the name and the value unless
    // serializeNulls is enabled, so the key can be missing from output; fromJson accepts that.
    nullableStringAdapter.toJson(writer, value_.searchTerms)
    writer.name("is_favorite")
    intAdapter.toJson(writer, value_.playableIsFavorite)
    writer.name("interstitials_played")
    intAdapter.toJson(writer, value_.interstitialsDisplayed)
    writer.name("top_stations_clicks")
    intAdapter.toJson(writer, value_.topStationsClicks)
    writer.name("top_recents_clicks")
    intAdapter.toJson(writer, value_.topRecentsClicks)
    writer.name("top_favorites_clicks")
    intAdapter.toJson(writer, value_.topFavoritesClicks)
    writer.name("top_near_me_clicks")
    intAdapter.toJson(writer, value_.topNearMeClicks)
    writer.name("top_customs_clicks")
    intAdapter.toJson(writer, value_.topCustomTabsClicks)
    writer.name("bottom_home_clicks")
    intAdapter.toJson(writer, value_.bottomHomeClicks)
    writer.name("bottom_stations_clicks")
    intAdapter.toJson(writer, value_.bottomStationsClicks)
    writer.name("bottom_nationals_clicks")
    intAdapter.toJson(writer, value_.bottomNationalsClicks)
    writer.name("bottom_regionals_clicks")
    intAdapter.toJson(writer, value_.bottomRegionalsClicks)
    writer.name("bottom_favorites_clicks")
    intAdapter.toJson(writer, value_.bottomFavoritesClicks)
    writer.name("bottom_podcasts_clicks")
    intAdapter.toJson(writer, value_.bottomPodcastsClicks)
    writer.name("bottom_preferences_clicks")
    intAdapter.toJson(writer, value_.bottomPreferencesClicks)
    writer.endObject()
  }
}
