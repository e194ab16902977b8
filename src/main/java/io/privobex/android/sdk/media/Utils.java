/*
 * Converts backend video records into MediaMetadataCompat, then into browsable MediaItems,
 * carrying statistics, the ad tag and the render type through bundle extras. Lists and selects
 * ExoPlayer video tracks: buildVideoFormatBundle builds a list of formats with an optional AUTO
 * entry first, and applyVideoFormatSelection turns a position in that list back into a track
 * override. Also holds small helpers for layout params, pagination headers, exception messages and
 * random strings.
 */
package io.privobex.android.sdk.media;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import io.privobex.android.sdk.media.api.MediaApi;

import java.util.ArrayList;
import java.util.Random;

import retrofit2.Response;

public class Utils {

    /** The fixed track selection factory. */
    private static final TrackSelection.Factory fixedTrackSelectionFactory =
            new FixedTrackSelection.Factory();

    /**
     * Builds metadata from a Video record. Standard keys go through the builder. Custom values
     * (account, availability, ad tag, statistics, render type) are put into the built object's
     * bundle, so they are read back with getBundle() rather than the typed getters.
     */
    public static MediaMetadataCompat videoInfoMediaMetadataHelper(final MediaApi.Video info) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, info.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, info.synopsis)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, info.poster_url)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, info.id)
                .putString(MediaMetadataCompat.METADATA_KEY_DATE, info.created_at);

        if (!TextUtils.isEmpty(info.duration)) {
            // The duration text is taken as whole seconds and stored in milliseconds, so "95"
            // becomes 95000. Text that is not a whole number makes parseLong throw
            // NumberFormatException, and nothing here catches it.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                    Long.parseLong(info.duration) * 1000);
        }

        if (!TextUtils.isEmpty(info.stream_url)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, info.stream_url);
        }

        MediaMetadataCompat compat = builder.build();
        compat.getBundle().putString(VideoCustomMetadata.CUSTOM_METADATA_ACCOUNT, info.account_id);
        compat.getBundle().putBoolean(VideoCustomMetadata.CUSTOM_METADATA_IS_PUBLIC, info.available);

        // The ad tag is stored only when its URL is non-empty. That key's presence is what later
        // sends a URI play down the ad path in the session callback.
        if(info.ad_tag != null && !TextUtils.isEmpty(info.ad_tag.url)) {
            compat.getBundle().putString("AD_TAG", info.ad_tag.url);
        }

        // When a summary exists, all eight statistic keys are written, with 0 for any that is
        // missing. PLAY_COUNT_SUM and CUSTOM_METADATA_VIEWS_COUNT hold the same key string, so
        // that entry is written twice with the same value.
        if(info.statistic_summary != null) {
            copyStatisticSummary(compat, info, VideoCustomMetadata.PLAY_COUNT_SUM);
            copyStatisticSummary(compat, info, VideoCustomMetadata.CUSTOM_METADATA_VIEWS_COUNT);
            copyStatisticSummary(compat, info, VideoCustomMetadata.CUSTOM_METADATA_VIEWERS_COUNT);
            copyStatisticSummary(compat, info, VideoCustomMetadata.BASE_HIT_COUNT);
            copyStatisticSummary(compat, info, VideoCustomMetadata.HIT_COUNT_SUM);
            copyStatisticSummary(compat, info, VideoCustomMetadata.BASE_PLAY_DURATION);
            copyStatisticSummary(compat, info, VideoCustomMetadata.PLAY_DURATION_SUM);
            copyStatisticSummary(compat, info, VideoCustomMetadata.BASE_PLAY_COUNT);

            // The summary value is cast to String. A non-string value there throws
            // ClassCastException.
            String updatedAt = (String) info.statistic_summary.get(VideoCustomMetadata.UPDATED_AT);
            if(!TextUtils.isEmpty(updatedAt)) {
                compat.getBundle().putString(VideoCustomMetadata.UPDATED_AT, updatedAt);
            }
        }

        // Only "flat" (plain) and "equirectangular" (360) set the render type. Any other projection
        // leaves the key absent.
        if(!TextUtils.isEmpty(info.projection)) {
            switch (info.projection) {
                case "flat":
                    compat.getBundle().putInt("KEY_VIDEO_RENDER_TYPE", PrivobexMediaCore.VIDEO_RENDER_TYPE_PLAIN);
                    break;
                case "equirectangular":
                    compat.getBundle().putInt("KEY_VIDEO_RENDER_TYPE", PrivobexMediaCore.VIDEO_RENDER_TYPE_360);
                    break;
                default:
                    break;
            }

        }

        return compat;
    }

    /**
     * Each summary value must be a Double or null. A null becomes 0, and a fraction is cut off by
     * longValue, so 12.9 is stored as 12. Any other type throws ClassCastException.
     */
    private static void copyStatisticSummary(
            MediaMetadataCompat compat, final MediaApi.Video video, String customMetadata) {
        Double value = (Double) video.statistic_summary.get(customMetadata);
        compat.getBundle().putLong(customMetadata, value != null ? value.longValue() : 0);
    }

    private static void copyLongFromMetadata(
            MediaMetadataCompat src, Bundle dst, String key) {
        // Copies only keys that are present, so a missing statistic stays missing in the item
        // extras instead of turning into 0.
        if(src.containsKey(key)) {
            dst.putLong(key, src.getBundle().getLong(key));
        }
    }

    /**
     * Items made through this overload are always flagged playable.
     */
    static MediaBrowserCompat.MediaItem toMediaItem(MediaMetadataCompat metadata) {
        return toMediaItem(metadata, true);
    }

    /**
     * Builds a browser item from the metadata's title, description, media id, art and media URI.
     * Extras copy author, ad tag, statistics, updated time, duration and render type, each only if
     * present. With isPlayable false the item is flagged browsable instead.
     */
    static MediaBrowserCompat.MediaItem toMediaItem(MediaMetadataCompat metadata, boolean isPlayable) {
        Bundle extra = new Bundle();

        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_AUTHOR)) {
            extra.putString(MediaMetadataCompat.METADATA_KEY_AUTHOR
                    , metadata.getString(MediaMetadataCompat.METADATA_KEY_AUTHOR));
        }

        if(metadata.containsKey("AD_TAG")) {
            extra.putString("AD_TAG", metadata.getBundle().getString("AD_TAG"));
        }

        copyLongFromMetadata(metadata, extra, VideoCustomMetadata.PLAY_COUNT_SUM);
        copyLongFromMetadata(metadata, extra, VideoCustomMetadata.CUSTOM_METADATA_VIEWS_COUNT);
        copyLongFromMetadata(metadata, extra, VideoCustomMetadata.CUSTOM_METADATA_VIEWERS_COUNT);
        copyLongFromMetadata(metadata, extra, VideoCustomMetadata.BASE_HIT_COUNT);
        copyLongFromMetadata(metadata, extra, VideoCustomMetadata.HIT_COUNT_SUM);
        copyLongFromMetadata(metadata, extra, VideoCustomMetadata.BASE_PLAY_DURATION);
        copyLongFromMetadata(metadata, extra, VideoCustomMetadata.PLAY_DURATION_SUM);
        copyLongFromMetadata(metadata, extra, VideoCustomMetadata.BASE_PLAY_COUNT);

        if(metadata.containsKey(VideoCustomMetadata.UPDATED_AT)) {
            extra.putString(VideoCustomMetadata.UPDATED_AT, metadata.getBundle().getString(VideoCustomMetadata.UPDATED_AT));
        }

        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)) {
            extra.putLong(MediaMetadataCompat.METADATA_KEY_DURATION
                    , metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        }

        if (metadata.containsKey("KEY_VIDEO_RENDER_TYPE")) {
            extra.putInt("KEY_VIDEO_RENDER_TYPE"
                    , metadata.getBundle().getInt("KEY_VIDEO_RENDER_TYPE"));
        }

        String albumArtUriText = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        // Null or empty URI text gives a null Uri, so the item gets no icon or media URI rather
        // than an empty one.
        Uri albumArtUri = TextUtils.isEmpty(albumArtUriText)
                ? null : Uri.parse(albumArtUriText);

        String mediaUriText = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        Uri mediaUri = TextUtils.isEmpty(mediaUriText)
                ? null : Uri.parse(mediaUriText);

        return new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                        .setDescription(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION))
                        .setMediaId(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                        .setIconUri(albumArtUri)
                        .setMediaUri(mediaUri).setExtras(extra)
                        .build(),
                isPlayable ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        );
    }

    /**
     * Returns LayoutParams of the parent's own class, so params set on the child match what the
     * parent expects. Subclasses of the three layouts pass the instanceof checks. Any other
     * parent, including none at all, throws.
     */
    public static ViewGroup.LayoutParams getLayoutParamsBasedOnParent(
            View child, int width, int height) throws IllegalArgumentException {
        ViewParent parent = child.getParent();
        if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(width, height);
        } else if (parent instanceof RelativeLayout) {
            return new RelativeLayout.LayoutParams(width, height);
        } else if (parent instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(width, height);
        }
        throw new IllegalArgumentException("The PARENT of a FrameLayout container used by " +
                "the GoogleMediaFramework must be a LinearLayout, FrameLayout, or RelativeLayout. " +
                "Please ensure that the container is inside one of these three supported view " +
                "groups.");
    }

    /**
     * Returns the URL of the rel="next" entry in the Link header, or null. A missing header makes
     * links null, and the NullPointerException from trim() is caught and turned into null, like
     * any other failure here.
     */
    public static String nextFromPaginationHeaderLinks(Response response) {
        try {
            String links = response.headers().get("Link");
            /*
             * Parse pagination headers.
             * ex: link -- <...?page=1>; rel="previous",
             *             <...?page=5>; rel="last",
             *             <...?page=3>; rel="next",
             *             <...?page=1>; rel="first"
             */
            if(TextUtils.isEmpty(links.trim())) {
                return null;
            }

            // Entries are split on commas and the first one marked next wins. With no next entry,
            // such as on the last page, null is returned.
            for(String link:links.split(",")) {
                if(link.contains("rel=\"next\"")) {
                    // Takes the text between the first "<" and the last ">;". For <...?page=3>;
                    // rel="next" that gives ...?page=3.
                    return link.substring(link.indexOf("<")+1, link.lastIndexOf(">;"));
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Puts the exception first, then each cause in turn on its own "Caused by:" line, until
     * getCause returns null.
     */
    public static String message(Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.toString());
        Throwable cause = e.getCause();
        while (cause != null) {
            sb.append("\nCaused by: ").append(cause.toString());
            cause = cause.getCause();
        }
        return sb.toString();
    }

    /**
     * Builds a string of len characters, each drawn from lowercase letters and digits. A len of
     * zero or less gives an empty string.
     */
    public static String randomStr(int len) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < len; j++) {
            sb.append(randomCharacter());
        }
        return sb.toString();
    }

    private static char randomCharacter() {
        String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
        Random random = new Random();
        return chars.charAt(random.nextInt(chars.length()));
    }

    /**
     * Returns the index of the video renderer of {@code player}, or 0 if none is found.
     */
    static int findVideoRendererIndex(SimpleExoPlayer player, MappingTrackSelector trackSelector) {
        // A missing selector, or mapped info that is not there yet, such as before tracks are
        // known, also falls back to renderer 0.
        if(trackSelector == null) {
            return 0;
        }
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return 0;
        }
        int rendererCount = trackInfo.length;
        // Picks the first renderer that has track groups mapped to it and whose type is video.
        for (int rendererIndex = 0; rendererIndex < rendererCount; rendererIndex++) {
            TrackGroupArray trackGroupArray = trackInfo.getTrackGroups(rendererIndex);
            if (trackGroupArray.length != 0
                    && player.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO) {
                return rendererIndex;
            }
        }
        return 0;
    }

    /**
     * Lists the video formats the user can choose from and where the current selection sits in
     * that list. Returns renderIndex, groupIndex and canAdaptive for applyVideoFormatSelection,
     * plus ALL_VIDEO_FORMATS and CURRENT_VIDEO_FORMAT_INDEX. Example: one adaptive group of three
     * tracks gives [AUTO, t0, t1, t2]. An override on t1 gives index 2, and no override gives 0. A
     * single-track group gets no AUTO entry, so its track sits at 0.
     */
    static Bundle buildVideoFormatBundle(SimpleExoPlayer player, MappingTrackSelector trackSelector) {
        int rendererIndex = findVideoRendererIndex(player, trackSelector);

        Bundle b = new Bundle();
        ArrayList<Format> videoFormats;

        // Stays 0 unless a listed track matches the current override.
        int currentVideoFormatIndex = 0;

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        int rendererTrackGroupCount = trackGroups.length;
        videoFormats = new ArrayList<>(rendererTrackGroupCount);
        // The override is read for this renderer and its groups only. groupIndex and containsTrack
        // then tie it to one listed track.
        MappingTrackSelector.SelectionOverride override = trackSelector.getSelectionOverride(rendererIndex, trackGroups);

        b.putInt("renderIndex", rendererIndex);

        outer:
        for (int groupIndex = 0; groupIndex < rendererTrackGroupCount; groupIndex++) {
            TrackGroup trackGroup = trackGroups.get(groupIndex);
            // A group can adapt only if the renderer reports some adaptive support for it and it
            // has more than one track.
            int rendererTrackGroupAdaptiveSupport = mappedTrackInfo.getAdaptiveSupport(
                    rendererIndex, groupIndex, false);
            int trackGroupLength = trackGroup.length;
            boolean trackGroupCanAdaptive =
                    rendererTrackGroupAdaptiveSupport != 0 && trackGroupLength > 1;
            if (trackGroupCanAdaptive) {
                // The AUTO entry is built from the format playing now, with its container info
                // cleared.
                Format videoFormat = player.getVideoFormat();
                // to show AUTO in single stream, we insert format here as a shallow copy
                videoFormats.add(videoFormat.copyWithContainerInfo(null,
                        videoFormat.codecs, Format.NO_VALUE, videoFormat.width,
                        videoFormat.height, videoFormat.selectionFlags, videoFormat.language));
            }

            // Inside an adaptive group, tracks are listed only while their mime type matches the
            // playing format.
            for (int trackIndex = 0; trackIndex < trackGroupLength; trackIndex++) {

                // stop at a track whose mime type differs from the current video format
                if (trackGroupCanAdaptive && !TextUtils.equals(trackGroup.getFormat(trackIndex).sampleMimeType,
                        player.getVideoFormat().sampleMimeType)) {
                    // we already inserted shallow copy of format, before this group's tracks,
                    // so remove it from the list before we break this outer loop
                    videoFormats.remove(videoFormats.size() - 1 - trackIndex);
                    break outer;
                }
                // These are overwritten for every listed track, so the bundle ends up describing
                // the last group that added a track.
                b.putInt("groupIndex", groupIndex);
                b.putBoolean("canAdaptive", trackGroupCanAdaptive);
                videoFormats.add(trackGroup.getFormat(trackIndex));
                // body for handling current selection index
                if (override != null && override.groupIndex == groupIndex && override.containsTrack(trackIndex)) {
                    // The list position of the track just added: 3 for track 2 of group 0 after
                    // the AUTO entry. With no override the index stays 0, meaning AUTO.
                    currentVideoFormatIndex = videoFormats.size() - 1;
                }
            }
        }

        // Format is Parcelable, so the list can be sent in a Bundle to controllers.
        b.putParcelableArrayList("ALL_VIDEO_FORMATS", videoFormats);
        b.putInt("CURRENT_VIDEO_FORMAT_INDEX", currentVideoFormatIndex);

        return b;
    }

    /**
     * Applies a list position chosen by a controller, sent back under the same
     * CURRENT_VIDEO_FORMAT_INDEX key that buildVideoFormatBundle uses. The formats are rebuilt
     * first, so the position is read against the current tracks.
     */
    static void applyVideoFormatSelection(Bundle extras, SimpleExoPlayer player, MappingTrackSelector trackSelector) {
        Bundle videoFormatsBundle = Utils.buildVideoFormatBundle(player, trackSelector);

        // desired format index
        int desiredIndex = extras.getInt("CURRENT_VIDEO_FORMAT_INDEX");

        // load extra information from building bundle
        boolean canAdaptive = videoFormatsBundle.getBoolean("canAdaptive");
        // Keys the bundle lacks read as 0 or false, and then nothing is changed.
        int currentVideoFormatIndex = videoFormatsBundle.getInt("CURRENT_VIDEO_FORMAT_INDEX");
        int groupIndex = videoFormatsBundle.getInt("groupIndex");
        int rendererIndex = videoFormatsBundle.getInt("renderIndex");

        // Non-adaptive groups and a position equal to the current one are left alone.
        if (canAdaptive && desiredIndex != currentVideoFormatIndex) {
            // Position 0 is the AUTO entry. Clearing overrides hands the choice back to adaptive
            // selection.
            if (desiredIndex == 0) {
                // AUTO mode
                trackSelector.clearSelectionOverrides();
            } else {
                // Positions count the AUTO entry, so position 3 becomes track 2 of the recorded
                // group.
                MappingTrackSelector.SelectionOverride specificTrackSelectionOverride = new MappingTrackSelector.SelectionOverride(
                        fixedTrackSelectionFactory,
                        groupIndex,
                        new int[]{desiredIndex - 1});
                trackSelector.setSelectionOverride(
                        rendererIndex,
                        trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex),
                        specificTrackSelectionOverride);
            }
        }
    }
}
