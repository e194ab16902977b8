/*
 * Declares Retrofit calls that fetch member videos, lives and playlists, plus the nested classes
 * their JSON responses are mapped onto. Field names match the response keys exactly, and the keep
 * annotation stops shrinking from renaming them, which would leave them unfilled. Live and
 * Playlist extend Video, so each inherits the common video fields.
 */
package io.privobex.android.sdk.media.api;

import java.util.Map;

import proguard.annotation.KeepClassMembers;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface MediaApi {
    /**
     * The leading slash makes Retrofit resolve the path against the base URL's host root, dropping
     * any path the base URL carries; the other fixed paths behave the same way.
     */
    @GET("/api/v1/member/videos?sort=-created_at&listed=true&available=true")
    Call<Video[]> listVideos();

    /**
     * Takes a full or relative URL, such as a next-page link, in place of a fixed path.
     */
    @GET
    Call<Video[]> listVideosAt(@Url String page);

    @GET("/api/v1/member/videos/{id}?includes=ad_tag,monetizable_info,statistic_summary")
    Call<Video> getVideo(@Path("id") String id);

    @KeepClassMembers
    class AdTag {
        public String name;
        public String url;
    }

    @KeepClassMembers
    class Video {
        public String id;
        public String account_id;
        public String title;
        public String synopsis;
        public String duration;
        public boolean available;
        public String stream_url;
        public String poster_url;
        public AdTag ad_tag;
        public String created_at;
        public String projection;
        /**
         * Held as a loose map so any summary keys the server returns are accepted without a
         * matching class.
         */
        public Map<String, Object> statistic_summary;
    }

    @GET("/api/v1/member/lives/{id}?includes=ad_tag,monetizable_info,sync_status_url_anatomy,statistic_summary")
    Call<Live> getLive(@Path("id") String id);

    @GET("/api/v1/member/lives/{id}?includes=videos,monetizable_info,statistic_summary")
    Call<Live> getLiveWithVideos(@Path("id") String id);

    @KeepClassMembers
    class UrlAnatomy {
        public String host;
        public String path;
        public String query;
    }

    @KeepClassMembers
    class Live extends Video {
        public Video[] videos;
        public String status;
        public UrlAnatomy sync_status_url_anatomy;
    }

    @GET("/api/v1/member/playlists/{id}?includes=ad_tag")
    Call<Playlist> getPlaylist(@Path("id") String id);

    @KeepClassMembers
    class Playlist extends Video {
        public int videos_count;
        public String ad_play_mode;
    }

    /**
     * Asks for 100 items per page and sends no page argument.
     */
    @GET("/api/v1/member/playlists/{id}/playlist_items?per_page=100")
    Call<PlaylistItem[]> getPlaylistItems(@Path("id") String id);

    @KeepClassMembers
    class PlaylistItem {
        public Video video;
        public String playlist_id;
    }
}
