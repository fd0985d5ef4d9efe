/*
 * Defines the contract of the guide content provider: the authority, the content URIs that
 * DtvContentProvider matches, and the table, view and column names its queries use. Each URI is
 * the content scheme plus PROVIDER_AUTHORITY plus a path, and the provider registers the same
 * paths with its UriMatcher, so a path changed here must change there too. The nested column
 * classes extend BaseColumns, which supplies the _ID column the provider filters on, and each
 * carries the MIME strings getType returns. DAL.notifyChange posts changes on SHOWS_URI,
 * EPISODES_BY_SHOW_URI and EPISODE_URI after its background SQL batches.
 */
package com.solvolia.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DtvApi {
    private static final String PROTOCOL = "content://";
    /**
     * The provider registers every path under this string, so a URI with any other authority
     * matches nothing, and query and getType then throw UnsupportedOperationException.
     */
    public static final String PROVIDER_AUTHORITY = "com.solvolia.droidtv2.providers.guidecontentprovider";
    private static final String PROTOCOL_AUTHORITY = PROTOCOL+PROVIDER_AUTHORITY;
    /**
     * Prefixes for the MIME types getType returns: the dir form for URIs that can yield many rows,
     * the item form for single-row URIs; each column class appends its own lowercase name.
     */
    private static final String COLLECTION_MIME_BASE = "vnd.android.cursor.dir/vnd.com.nds.provider.";
    private static final String ITEM_MIME_BASE = "vnd.android.cursor.item/vnd.com.nds.provider.";

    /* ====================================================================
       Basic URIs defining base content provider access points.
       ==================================================================== */
    public static final Uri SHOWS_URI           = Uri.parse(PROTOCOL_AUTHORITY+"/shows");
    /**
     * The filtered show lists are fixed paths under /shows; a numeric segment after /shows instead
     * selects one show by _ID.
     */
    public static final Uri SHOWS_FAVORITES_URI = Uri.parse(PROTOCOL_AUTHORITY+"/shows/favorites");
    public static final Uri SHOWS_PRIMETIME_URI = Uri.parse(PROTOCOL_AUTHORITY+"/shows/primetime");
    public static final Uri SHOWS_CLASSIC_URI   = Uri.parse(PROTOCOL_AUTHORITY+"/shows/classic");
    public static final Uri SHOWS_FREE_URI      = Uri.parse(PROTOCOL_AUTHORITY+"/shows/free");
    public static final Uri SHOWS_NEW_URI       = Uri.parse(PROTOCOL_AUTHORITY+"/shows/new");
    public static final Uri SHOWS_RECORDINGS_URI= Uri.parse(PROTOCOL_AUTHORITY+"/shows/recordings");

    /**
     * Used as a prefix: the provider matches only episode/showid followed by a numeric show ID, so
     * callers append the ID before querying, while DAL.notifyChange posts on this bare prefix.
     */
    public static final Uri EPISODES_BY_SHOW_URI  = Uri.parse(PROTOCOL_AUTHORITY+"/episode/showid"); // e.g. content://com.solvolia.droidtv2.providers.guidecontentprovider/episode/showid/22
    public static final Uri EPISODES_BY_NOW_PLAYING_URI = Uri.parse(PROTOCOL_AUTHORITY+"/episode/nowplaying");
    public static final Uri EPISODES_BY_COMING_SOON_URI = Uri.parse(PROTOCOL_AUTHORITY+"/episode/comingsoon");
    public static final Uri EPISODES_BY_VIRTUAL_DVR_URI = Uri.parse(PROTOCOL_AUTHORITY+"/episode/virtualdvr");
    /**
     * Also a prefix: the provider matches episode followed by a numeric _ID, and the named
     * segments nowplaying, comingsoon and virtualdvr are not digits, so they never fall into that
     * ID match.
     */
    public static final Uri EPISODE_URI           = Uri.parse(PROTOCOL_AUTHORITY+"/episode"); // e.g. content://com.solvolia.droidtv2.providers.guidecontentprovider/episode/1

    /**
     * Single-row URI with no ID segment; the provider reads the user view without any filter.
     */
    public static final Uri USER_URI              = Uri.parse(PROTOCOL_AUTHORITY+"/user");
    
    /* ====================================================================
       Classes defining database columns for the provider.
       ==================================================================== */

    public static final class Show implements BaseColumns {
        /**
         * Queries read from the view, while _TABLE_NAME is used where the provider joins against
         * the Show table itself.
         */
        public static final String _TABLE_NAME                  = "Show";
        public static final String _VIEW_NAME                   = "vwShow";
        public static final String THUMBNAIL_MEDIA_ID           = "ThumbnailMediaID";
        public static final String TITLE                        = "Title";
        public static final String IS_FAVORITE                  = "IsFavorite";
        /**
         * The constant name differs from the column it holds; the stored column is
         * RecordAllEpisodesFlag, the same literal the provider's episode joins select.
         */
        public static final String RECORD_NEW_EPISODES_FLAG     = "RecordAllEpisodesFlag";
        public static final String SYNC_WITH_SERVER_FLAG        = "SyncWithServerFlag";
        public static final String IS_CLASSIC                   = "IsClassic";
        public static final String IS_SUBSCRIBER_ONLY           = "SubscriberOnly";
        /**
         * The new-shows query compares this column as text against a formatted cutoff date.
         */
        public static final String CREATION_DATE                = "CreationDtm";

        public static final String      COLLECTION_MIME_TYPE = COLLECTION_MIME_BASE + "show";
        public static String ITEM_MIME_TYPE = ITEM_MIME_BASE + "show";
    }

    public static final class Episode implements BaseColumns {
        public static final String _TABLE_NAME                  = "Episode";
        public static final String _VIEW_NAME                   = "vwEpisode";
        /**
         * Joins between the episode view and the Show table match on this column name on both
         * sides.
         */
        public static final String SHOW_ID                      = "ShowID";
        public static final String VIDEO_MEDIA_ID               = "VideoMediaID";
        public static final String TITLE                        = "Title";
        public static final String DESCRIPTION                  = "Description";
        public static final String AIR_DATE                     = "AirDate";
        public static final String AIR_DATE_TIME                = "AirDtm";
        public static final String UNAVAILABLE_DATE             = "UnavailableDate";
        public static final String SEASON_NUM                   = "SeasonNum";
        public static final String EPISODE_NUM                  = "EpisodeNum";
        public static final String VIDEO_POSITION               = "VideoPosition";
        /**
         * Numeric status code; the provider's now-playing, coming-soon and virtual-DVR lists each
         * select a different set of these codes.
         */
        public static final String STATUS                       = "Status";
        public static final String SYNC_WITH_SERVER_FLAG        = "SyncWithServerFlag";

        /**
         * The provider sorts several episode lists by SHOW_TITLE taken from vwEpisode, so that
         * view must expose it.
         */
        public static final String SEASON_AND_EPISODE           = "SeasonAndEpisode";
        public static final String SHOW_TITLE                   = "ShowTitle";
        public static final String SHOW_THUMBNAIL_MEDIA_ID      = "ShowThumbnailMediaID";

        public static final String      COLLECTION_MIME_TYPE = COLLECTION_MIME_BASE + "episode";
        public static String ITEM_MIME_TYPE = ITEM_MIME_BASE + "episode";
    }

    public static final class Media implements BaseColumns {
        public static final String _TABLE_NAME                  = "Media";
        public static final String _VIEW_NAME                   = "vwMedia";
        public static final String MEDIA_TYPE                   = "MediaType";
        public static final String FILE_NAME                    = "FileName";
        public static final String IS_ON_PHONE                  = "IsOnPhone";
        public static final String GALLERY_URI                  = "GalleryUri";
        public static final String RETRY_AFTER_DATE_TIME        = "RetryAfterDtm";

        public static final String      COLLECTION_MIME_TYPE = COLLECTION_MIME_BASE + "media";
        public static String ITEM_MIME_TYPE = ITEM_MIME_BASE + "media";
    }

    /**
     * Only an item MIME type is defined here because getType reports the user URI as a single
     * item.
     */
    public static final class User implements BaseColumns {
        public static final String _TABLE_NAME                    = "User";
        public static final String _VIEW_NAME                     = "vwUser";
        public static final String USER_GUID                      = "UserGuid";
        public static final String SUBSCRIPTION_ENDS_DATE_TIME    = "SubscriptionEndsDate";
        public static final String RELEASED_VERSION               = "ReleasedVersion";
        public static final String SYNC_SERVER_URL                = "SyncServerUrl";
        public static final String SYNC_SERVER_ID                 = "SyncServerID";
        public static final String FILE_SERVER_URL                = "FileServerUrl";
        public static final String FILE_SERVER_ID                 = "FileServerID";
        public static final String LAST_SERVER_SYNC_DATE_TIME     = "LastServerSyncDtm";
        public static final String SD_CARD_LIST                  = "SDCardList";
        public static final String MAX_PRIORITY_TO_LOG             = "MaxPriorityToLog";
        public static String ITEM_MIME_TYPE = ITEM_MIME_BASE + "user";
    }

}
