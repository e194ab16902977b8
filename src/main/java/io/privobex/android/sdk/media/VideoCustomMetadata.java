package io.privobex.android.sdk.media;

/**
 * The custom metadata used in {@link io.privobex.android.sdk.media.PrivobexMediaService}.
 */
public interface VideoCustomMetadata {

    /**
     * @deprecated Use {@link VideoCustomMetadata#PLAY_COUNT_SUM} instead.
     */
    @Deprecated
    String CUSTOM_METADATA_VIEWS_COUNT = "play_count_sum";
    /**
     * Deprecated with no replacement key named. Unlike the deprecated key above, whose value is
     * the same as PLAY_COUNT_SUM, this value aliases no other key here.
     */
    @Deprecated
    String CUSTOM_METADATA_VIEWERS_COUNT = "viewers_count_sum";
    /**
     * Utils writes the account id and the video's availability flag under these two keys for every
     * video, even when null or false.
     */
    String CUSTOM_METADATA_ACCOUNT = "ACCOUNT_ID";
    String CUSTOM_METADATA_IS_PUBLIC = "IS_PUBLIC";

    /**
     * The metadata key used to get the total number of a video has been played.
     * <p>
     * It could be displayed as the play count of a video.
     *
     * @see android.support.v4.media.MediaMetadataCompat#getLong(String)
     * @see android.support.v4.media.MediaMetadataCompat#getBundle()
     */
    String PLAY_COUNT_SUM = "play_count_sum";

    /**
     * The metadata key used to get the number that offset to the result
     * of {@link #PLAY_COUNT_SUM}.
     * <p>
     * It could be displayed with {@link #PLAY_COUNT_SUM} together. For example,
     * 1234 = 1200 + 34 means 1200 is base play count and 34 is the play count right now.
     *
     * @see android.support.v4.media.MediaMetadataCompat#getLong(String)
     * @see android.support.v4.media.MediaMetadataCompat#getBundle()
     */
    String BASE_PLAY_COUNT = "base_play_count";

    /**
     * The metadata key used to get the total play duration of a video.
     * <p>
     * It could be displayed as the view time of a video.
     *
     * @see android.support.v4.media.MediaMetadataCompat#getLong(String)
     * @see android.support.v4.media.MediaMetadataCompat#getBundle()
     */
    String PLAY_DURATION_SUM = "play_duration_sum";

    /**
     * The metadata key used to get the number that offset to the result
     * of {@link #PLAY_DURATION_SUM}.
     * <p>
     * It could be displayed with {@link #PLAY_DURATION_SUM} together. For example,
     * 1234 = 1200 + 34 means 1200 is base play duration and 34 is the play duration right now.
     *
     * @see android.support.v4.media.MediaMetadataCompat#getLong(String)
     * @see android.support.v4.media.MediaMetadataCompat#getBundle()
     */
    String BASE_PLAY_DURATION = "base_play_duration";

    /**
     * The metadata key used to get the total number of a channel (who the program belongs to) have
     * been viewed.
     * <p>
     * It could be displayed as the page view count of a channel.
     *
     * @see android.support.v4.media.MediaMetadataCompat#getLong(String)
     * @see android.support.v4.media.MediaMetadataCompat#getBundle()
     */
    String HIT_COUNT_SUM = "hit_count_sum";

    /**
     * The metadata key used to get the number that offset to the result
     * of {@link #HIT_COUNT_SUM}.
     * <p>
     * It could be displayed with {@link #HIT_COUNT_SUM} together. For example,
     * 1234 = 1200 + 34 means 1200 is base page view count and 34 is the page view count right now.
     *
     * @see android.support.v4.media.MediaMetadataCompat#getLong(String)
     * @see android.support.v4.media.MediaMetadataCompat#getBundle()
     */
    String BASE_HIT_COUNT = "base_hit_count";

    /**
     * The metadata key used to get the last updated time in string of the related statistics. The
     * related statistics are
     * {@link #PLAY_COUNT_SUM}, {@link #BASE_PLAY_COUNT}, {@link #PLAY_DURATION_SUM},
     * {@link #BASE_PLAY_DURATION}, {@link #HIT_COUNT_SUM}, and {@link #BASE_HIT_COUNT}.
     *
     * @see android.support.v4.media.MediaMetadataCompat#getString(String)
     * @see android.support.v4.media.MediaMetadataCompat#getBundle()
     */
    String UPDATED_AT = "updated_at";
}
