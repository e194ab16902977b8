/*
 * Describes one Retrofit GET request that reports a playback event to the tracking endpoint,
 * sending every field as a query parameter and returning the raw response body unparsed.
 */
package io.privobex.android.sdk.media.api;

import android.support.annotation.NonNull;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AnalyticsApi {

    /**
     * Retrofit leaves out any query parameter passed as null, so optional boxed values such as
     * playlist, start, end and auto drop out of the URL when unset.
     */
    @GET("v1/t/1.gif")
    Call<ResponseBody> trackEvent(
            @Query("account") @NonNull String accountId,
            @Query("video") @NonNull String videoId,
            @Query("plist") String playlistId,
            @Query("event") @NonNull String eventName,
            @Query("start") Integer start,
            @Query("end") Integer end,
            @Query("auto") Integer auto,
            @Query("ts") @NonNull long timestamp,
            @Query("session") @NonNull String session,
            @Query("mode") @NonNull String mode,
            @Query("videoname") @NonNull String videoName,
            @Query("category") String category,
            @Query("tag") String tag,
            @Query("c") @NonNull String checksum
    );
}
