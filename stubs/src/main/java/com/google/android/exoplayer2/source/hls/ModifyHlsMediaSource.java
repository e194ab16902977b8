// Stand-in for the SDK's HLS media source on ExoPlayer r2.2: master playlist variants become one
// video track group; the selected variant's media playlist gives the duration.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UriMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the URI's playlist, which must start with #EXTM3U; each EXT-X-STREAM-INF line followed by
 * a URI becomes a video Format and a variant URI resolved against the master's, and a plain media
 * playlist gives one format. The formats go to onTracks as one group; the variant whose format the
 * last selection on that group picks has its playlist read. With EXT-X-ENDLIST, its EXTINF seconds
 * summed and rounded give the duration in ms (6.0 and 4.5 give 10500); otherwise TIME_UNSET.
 */
public final class ModifyHlsMediaSource extends UriMediaSource {

    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("[:,]RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern CODECS = Pattern.compile("[:,]CODECS=\"([^\"]*)\"");
    private static final Pattern EXTINF = Pattern.compile("#EXTINF:([\\d.]+)");

    public ModifyHlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory,
            Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, dataSourceFactory, eventHandler, eventListener);
    }

    @Override
    protected void load(Listener listener) throws IOException {
        String playlist = readPlaylist(uri);
        List<Format> formats = new ArrayList<>();
        List<Uri> variants = new ArrayList<>();
        String streamInf = null;
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = line;
            } else if (streamInf != null && !line.isEmpty() && !line.startsWith("#")) {
                formats.add(variantFormat(Integer.toString(formats.size()), streamInf));
                variants.add(Uri.parse(URI.create(uri.toString()).resolve(line).toString()));
                streamInf = null;
            }
        }
        if (formats.isEmpty()) {
            // A media playlist alone: one rendition whose codec is not given.
            formats.add(variantFormat("0", ""));
        }
        TrackGroup group = new TrackGroup(formats.toArray(new Format[0]));
        TrackSelectionArray selections = listener.onTracks(new TrackGroupArray(group));
        if (!variants.isEmpty()) {
            int selected = 0;
            for (int i = 0; i < selections.length; i++) {
                TrackSelection selection = selections.get(i);
                if (selection != null && selection.getTrackGroup() == group) {
                    selected = formats.indexOf(selection.getSelectedFormat());
                }
            }
            playlist = readPlaylist(variants.get(selected));
        }
        listener.onPrepared(durationMs(playlist));
    }

    private String readPlaylist(Uri playlistUri) throws IOException {
        String playlist = readText(playlistUri);
        if (!playlist.trim().startsWith("#EXTM3U")) {
            throw new ParserException("Not an HLS playlist: " + playlistUri);
        }
        return playlist;
    }

    // HLS video is H.264 (avc1/avc3) unless the codecs name HEVC; so is video without CODECS.
    private static Format variantFormat(String id, String streamInf) {
        Matcher bandwidth = BANDWIDTH.matcher(streamInf);
        Matcher resolution = RESOLUTION.matcher(streamInf);
        Matcher codecs = CODECS.matcher(streamInf);
        boolean sized = resolution.find();
        String codecList = codecs.find() ? codecs.group(1) : null;
        boolean hevc = codecList != null && (codecList.contains("hvc1") || codecList.contains("hev1"));
        return new Format(id, hevc ? "video/hevc" : "video/avc", codecList,
                bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : Format.NO_VALUE,
                sized ? Integer.parseInt(resolution.group(1)) : Format.NO_VALUE,
                sized ? Integer.parseInt(resolution.group(2)) : Format.NO_VALUE, 0, null);
    }

    // The sum of the segment durations of a finished playlist; a live one has no duration.
    private static long durationMs(String mediaPlaylist) {
        if (!mediaPlaylist.contains("#EXT-X-ENDLIST")) {
            return C.TIME_UNSET;
        }
        double seconds = 0;
        Matcher extinf = EXTINF.matcher(mediaPlaylist);
        while (extinf.find()) {
            seconds += Double.parseDouble(extinf.group(1));
        }
        return Math.round(seconds * 1000);
    }
}
