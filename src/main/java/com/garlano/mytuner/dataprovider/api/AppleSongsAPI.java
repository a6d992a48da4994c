package com.garlano.mytuner.dataprovider.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import retrofit2.Retrofit;
import retrofit2.adapter.guava.GuavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class AppleSongsAPI {

	private static final String BASE_URL = System.getProperty("apple.api.endpoint", "https://itunes.apple.com/");
	/**
	 * The search request hardcodes limit=1 in its query string, so this constant is not sent.
	 */
	private static final long DEFAULT_LIMIT = 25;

	private static final int NETWORK_TIMEOUT_SECONDS = 30;

	/**
	 * The Guava call adapter is what allows the service methods to return ListenableFuture. Gson
	 * maps the JSON onto the SerializedName fields.
	 */
	private static final Retrofit sAppleRetrofit = new Retrofit.Builder()
			.baseUrl(BASE_URL)
			.addCallAdapterFactory(GuavaCallAdapterFactory.create())
			.addConverterFactory(GsonConverterFactory.create())
			.build();

	private static final AppleApiService sAppleService = sAppleRetrofit.create(AppleApiService.class);

	/**
	 * Asks the Apple API to search a song from the country provided
	 * and waits up to {@link #NETWORK_TIMEOUT_SECONDS} seconds for the answer.
	 * <p>
	 * Returns null in case of error, if query is empty or if the first result is incomplete.
	 *
	 * @param query a string with the query
	 * @param countryCode a code among the ones supported by Apple API
	 * @return the {@link AppleSongMetadata} of the first result, or null
	 */
	@Nullable
	public static AppleSongMetadata getSongInfo(@NonNull String query,
	                                            @NonNull String countryCode) {
		// An empty term skips the network call entirely and is reported the same way as a failure.
		if (query.isEmpty()) return null;

		// Puerto Rico ("pr") is searched as "us"
		final String validCountry = countryCode.equalsIgnoreCase("pr") ? "us" : countryCode;

		ListenableFuture<AppleSearch> futureAppleStructure = sAppleService.search(query, validCountry);

        try {
            // This blocks the calling thread for up to 30 seconds, so it must not be called on the
            // main thread.
            AppleSearch appleStruct = futureAppleStructure.get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (appleStruct != null &&
					appleStruct.results != null &&
					!appleStruct.results.isEmpty()) {
                // Only the first result is examined. The request asks for one result anyway.
                AppleSearchResult firstResult = appleStruct.results.get(0);
                String artworkUrl = firstResult.artwork;
                // Every field of the metadata is non-null, so a result missing any of them is
                // dropped rather than built with nulls.
                if (isSongInfoValid(firstResult, artworkUrl, validCountry)) {
	                return new AppleSongMetadata(
			                firstResult.trackId,
			                firstResult.trackName,
			                firstResult.artistName,
			                artworkUrl,
			                validCountry,
							firstResult.previewUrl);
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Errors are only logged, and the caller receives null just as it does for an empty
            // search.
            e.printStackTrace();
        }
	    return null;
	}

	/**
	 * countryCode is never null here because it comes from a NonNull parameter. It is checked
	 * anyway for completeness.
	 */
	private static boolean isSongInfoValid(AppleSearchResult searchResult, String artworkUrl, String countryCode) {
        return searchResult.trackId != null
				&& searchResult.trackName != null
				&& searchResult.artistName != null
				&& artworkUrl != null
				&& countryCode != null
				&& searchResult.previewUrl != null;
    }

	public interface AppleApiService {
		/**
		 * The fixed query restricts results to music tracks and a single result. The term and
		 * country are added per call.
		 */
		@GET("search?media=music&entity=musicTrack&limit=1")
		ListenableFuture<AppleSearch> search(@Query("term") String term, @Query("country") String country);
	}

	private AppleSongsAPI() {
	}

	/**
	 * Those inner static classes are {@link SerializedName}-annotated
	 * and only parse the fields that are needed.
	 */
	public static class AppleSearchResult {
		@SerializedName("trackId")
		public Long trackId;

		@SerializedName("trackName")
		public String trackName;

		@SerializedName("artistName")
		public String artistName;

		/**
		 * The 60px artwork URL is requested, and AppleSongMetadata rewrites its size token to 400.
		 */
		@SerializedName("artworkUrl60")
		public String artwork;

		@SerializedName("previewUrl")
		public String previewUrl;

		private AppleSearchResult() {
		}
	}

	public static class AppleSearch {
		@SerializedName("results")
        public List<AppleSearchResult> results;

		private AppleSearch() {
		}
    }

}
