package com.garlano.mytuner.dataprovider.api;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * Simple container class for Song info.
 * When instantiated, instance of this class contains
 * the provided artwork URL with its size set to {@link #DEFAULT_ARTWORK_SIZE_PX}.
 * <p>
 * Instances are immutable.
 */
public class AppleSongMetadata {

	public static final int DEFAULT_ARTWORK_SIZE_PX = 400;
	/**
	 * Matches a size token of the form "<digits>x<digits>b", e.g. "60x60b" in an artwork URL.
	 */
	private static final String SIZE_REGEX = "\\d+x\\d+b";
	/**
	 * Both placeholders reuse argument 1, so a single size gives a square token: 400 becomes
	 * "400x400b".
	 */
	private static final String SIZE_TARGET_FORMAT = "%1$dx%1$db";

	// instance of this class containing empty data
	public static final AppleSongMetadata EMPTY = new AppleSongMetadata(0L, "", "", "", "", "");

	private final long trackId;
	private final @NonNull String trackName;
	private final @NonNull String artist;
	private final @NonNull String artworkUrl;
	private final @NonNull String countryCode;
	private final @NonNull String previewUrl;

	/**
	 * Simple container class for Song info.
	 *
	 * @param trackId TrackId as on iTunes
	 * @param trackName Track name to show
	 * @param artist Artist name to show
	 * @param artworkUrl URL of the artwork provided from Apple API
	 * @param countryCode The country code passed
	 * @param previewUrl URL of the track preview
	 */
	public AppleSongMetadata(long trackId,
	                  @NonNull String trackName,
	                  @NonNull String artist,
	                  @NonNull String artworkUrl,
	                  @NonNull String countryCode,
	                  @NonNull String previewUrl) {
		this.trackId = trackId;
		this.trackName = trackName;
		this.artist = artist;
		// The stored URL is already rewritten to the default size, so the getter never returns the
		// size the caller passed in.
		this.artworkUrl = calculateArtworkUrl(artworkUrl, DEFAULT_ARTWORK_SIZE_PX);
		this.countryCode = countryCode;
		this.previewUrl = previewUrl;
	}

	public long getTrackId() {
		return trackId;
	}

	public @NonNull String getTrackName() {
		return trackName;
	}

	public @NonNull String getArtist() {
		return artist;
	}

	public @NonNull String getArtworkUrl() {
		return artworkUrl;
	}

	public @NonNull String getCountryCode() {
		return countryCode;
	}

	public @NonNull String getPreviewUrl() {
		return previewUrl;
	}

	/**
	 * Replaces every size part ("NNxNNb") of the given artwork URL with the desired size
	 * and returns the new string (old parameter isn't modified).
	 *
	 * @param oldArtworkUrl an artwork URL containing a size part
	 * @param desiredPixelSize the size in pixels to put in the URL
	 * @return the URL with the new size, or empty string if given parameter was null.
	 */
	private static @NonNull String calculateArtworkUrl(@NonNull String oldArtworkUrl, int desiredPixelSize) {
		// Locale.US keeps the digits ASCII whatever the device locale is, so the token stays
		// matchable in a URL.
		String target = String.format(Locale.US, SIZE_TARGET_FORMAT, desiredPixelSize);
		// Every match is replaced, not just the first. A URL with no size token comes back
		// unchanged.
		return oldArtworkUrl != null ? oldArtworkUrl.replaceAll(SIZE_REGEX, target) : "";
	}
}
