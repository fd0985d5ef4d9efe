/*
 * Exposes the guide database for reading through Android's content provider interface. A static
 * UriMatcher maps each DtvApi path to an integer code; query switches on that code to pick the
 * source view or derived table, a fixed WHERE fragment and, when the caller gives no sort order, a
 * default order plus the columns it sorts on, then runs the builder against the database
 * DAL.instance().open() returns. The cursor is registered for change notifications on the
 * requested URI, which DAL.notifyChange fires after queued SQL batches. getType maps the same
 * codes to DtvApi's MIME strings; insert, update and delete change nothing.
 */
package com.solvolia.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.solvolia.core.PLog;
import com.solvolia.utils.ArrayUtils;
import com.solvolia.utils.Utilities;

import java.util.Calendar;

public class DtvContentProvider extends ContentProvider {
    private static final String TAG = "DtvContentProvider";

    /**
     * NO_MATCH is the code match returns for the root and for any unregistered URI, which then
     * falls to the default branch in query and getType.
     */
    private static final UriMatcher _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    /**
     * Match codes; only their distinctness matters, since they serve solely as switch labels.
     */
    private static final int showsAll           = 1;
    private static final int showsFavorite      = 2;
    private static final int showsPrimetime     = 3;
    private static final int showsClassic       = 4;
    private static final int showsFree          = 5;
    private static final int showsNew           = 6;
    private static final int showsRecordings    = 7;
    private static final int showByID           = 8;
    private static final int episodeByID        = 9;
    private static final int episodesByShowID   = 10;
    private static final int episodesByNowPlaying   = 11;
    private static final int episodesByComingSoon   = 12;
    private static final int episodesByVirtualDvr   = 13;
    private static final int userRecord   = 14;
    
    static {
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "shows", showsAll);
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "shows/favorites", showsFavorite);
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "shows/primetime", showsPrimetime);
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "shows/classic", showsClassic);
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "shows/free", showsFree);
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "shows/new", showsNew);
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "shows/recordings", showsRecordings);
        // # matches only a segment of digits, so the named paths above never reach this rule and
        // query can put the last segment straight into SQL; for example shows/17 becomes the
        // filter _id=17.
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "shows/#", showByID);

        // The fixed showid segment keeps this apart from episode/#; a request for
        // episode/showid/22 gets code episodesByShowID and the filter ShowID=22.
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "episode/showid/#", episodesByShowID);
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "episode/nowplaying", episodesByNowPlaying);
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "episode/comingsoon", episodesByComingSoon);
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "episode/virtualdvr", episodesByVirtualDvr);
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "episode/#", episodeByID);
        
        _uriMatcher.addURI( DtvApi.PROVIDER_AUTHORITY, "user", userRecord);
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database is opened on demand through the DAL singleton when
        // the first query runs.
        return false;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String sortOrder) {
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        // Strict mode makes the builder check the caller's selection on its own, so it cannot
        // break out of the parentheses around the WHERE fragment each case appends.
        sqlBuilder.setStrict(true);
        // No case assigns these, so grouping is never applied.
        String groupBy = null;
        String having = null;

        switch(_uriMatcher.match(uri)) {
        case episodeByID:
            sqlBuilder.setTables(DtvApi.Episode._VIEW_NAME);
            // The appended text is combined with the caller's selection as (fragment) AND
            // (selection), so a caller can only narrow the per-URI filter.
            sqlBuilder.appendWhere(String.format("%s=%s", DtvApi.Episode._ID, uri.getLastPathSegment()));
            break;
        case episodesByShowID:
            sqlBuilder.setTables(DtvApi.Episode._VIEW_NAME);
            sqlBuilder.appendWhere(String.format("%s=%s", DtvApi.Episode.SHOW_ID, uri.getLastPathSegment()));
            // Default order is newest season first, then newest episode within it: season 3
            // episode 2, season 3 episode 1, then season 2 episode 10. The sort columns are added
            // to the projection only if it lacks them.
            if( TextUtils.isEmpty(sortOrder) ) {
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.SEASON_NUM);
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.EPISODE_NUM);
                sortOrder = DtvApi.Episode.SEASON_NUM+" desc,"+DtvApi.Episode.EPISODE_NUM+" desc";
            }
            break;
        case episodesByNowPlaying:
            // Derived table of every episode view column plus RecordAllEpisodesFlag and
            // ThumbnailMediaID from the Show table, joined on ShowID; the next two cases reuse the
            // same source and differ only in status filter and sort.
            sqlBuilder.setTables("(SELECT e.*, s.RecordAllEpisodesFlag,ThumbnailMediaID"+
                    " FROM "+DtvApi.Episode._VIEW_NAME+" AS e"+
                    " JOIN "+DtvApi.Show._TABLE_NAME+" AS s ON e."+DtvApi.Episode.SHOW_ID+"=s."+DtvApi.Episode.SHOW_ID+")");
            // Only Status codes 6, 7 and 8 qualify; the filter runs on the derived table's rows,
            // after the join.
            sqlBuilder.appendWhere(String.format("%s IN (6,7,8)",DtvApi.Episode.STATUS));
            if( TextUtils.isEmpty(sortOrder) ) {
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.SHOW_TITLE);
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.SEASON_NUM);
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.EPISODE_NUM);
                // Shows sort alphabetically without regard to case, then episodes within each show
                // newest first.
                sortOrder = DtvApi.Episode.SHOW_TITLE+" COLLATE NOCASE,"+DtvApi.Episode.SEASON_NUM+" desc,"+DtvApi.Episode.EPISODE_NUM+" desc";
            }
            break;
        case episodesByComingSoon:
            sqlBuilder.setTables("(SELECT e.*, s.RecordAllEpisodesFlag,ThumbnailMediaID"+
                    " FROM "+DtvApi.Episode._VIEW_NAME+" AS e"+
                    " JOIN "+DtvApi.Show._TABLE_NAME+" AS s ON e."+DtvApi.Episode.SHOW_ID+"=s."+DtvApi.Episode.SHOW_ID+")");
            // Five status codes qualify here, and the default order puts Status first so each
            // code's episodes come out as a group.
            sqlBuilder.appendWhere(String.format("%s IN (1,2,3,4,5)",DtvApi.Episode.STATUS));
            if( TextUtils.isEmpty(sortOrder) ) {
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.STATUS);
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.SHOW_TITLE);
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.SEASON_NUM);
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.EPISODE_NUM);
                sortOrder = DtvApi.Episode.STATUS+","+DtvApi.Episode.SHOW_TITLE+" COLLATE NOCASE,"+DtvApi.Episode.SEASON_NUM+" desc,"+DtvApi.Episode.EPISODE_NUM+" desc";
            }
            break;
        case episodesByVirtualDvr:
            sqlBuilder.setTables("(SELECT e.*, s.RecordAllEpisodesFlag,ThumbnailMediaID"+
                    " FROM "+DtvApi.Episode._VIEW_NAME+" AS e"+
                    " JOIN "+DtvApi.Show._TABLE_NAME+" AS s ON e."+DtvApi.Episode.SHOW_ID+"=s."+DtvApi.Episode.SHOW_ID+")");
            // A single status code, 9, so the leading Status sort key is constant and the order is
            // in effect by show title, season and episode.
            sqlBuilder.appendWhere(String.format("%s=9",DtvApi.Episode.STATUS));
            if( TextUtils.isEmpty(sortOrder) ) {
            	projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.STATUS);
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.SHOW_TITLE);
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.SEASON_NUM);
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Episode.EPISODE_NUM);
                sortOrder = DtvApi.Episode.STATUS+","+DtvApi.Episode.SHOW_TITLE+" COLLATE NOCASE,"+DtvApi.Episode.SEASON_NUM+" desc,"+DtvApi.Episode.EPISODE_NUM+" desc";
            }
            break;
        case showByID:
            sqlBuilder.setTables(DtvApi.Show._VIEW_NAME);
            // Same digit-only guarantee as for episodes: the matched ID goes into the WHERE text
            // unquoted.
            sqlBuilder.appendWhere(String.format("%s=%s", DtvApi.Show._ID, uri.getLastPathSegment()));
            break;
        case showsAll:
            sqlBuilder.setTables(DtvApi.Show._VIEW_NAME);
            if( TextUtils.isEmpty(sortOrder) ) {
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Show.TITLE);
                // COLLATE NOCASE makes 'apple' and 'Apple' sort together instead of all upper-case
                // titles coming first.
                sortOrder = DtvApi.Show.TITLE+" COLLATE NOCASE";
            }
            break;
        case showsClassic:
            sqlBuilder.setTables(DtvApi.Show._VIEW_NAME);
            // Classic and primetime split the shows on IsClassic=1 versus IsClassic=0.
            sqlBuilder.appendWhere(DtvApi.Show.IS_CLASSIC+"=1");
            if( TextUtils.isEmpty(sortOrder) ) {
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Show.TITLE);
                sortOrder = DtvApi.Show.TITLE+" COLLATE NOCASE";
            }
            break;
        case showsFavorite:
            sqlBuilder.setTables(DtvApi.Show._VIEW_NAME);
            sqlBuilder.appendWhere(DtvApi.Show.IS_FAVORITE+"=1");
            if( TextUtils.isEmpty(sortOrder) ) {
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Show.TITLE);
                sortOrder = DtvApi.Show.TITLE+" COLLATE NOCASE";
            }
            break;
        case showsFree:
            sqlBuilder.setTables(DtvApi.Show._VIEW_NAME);
            sqlBuilder.appendWhere(DtvApi.Show.IS_SUBSCRIBER_ONLY+"=0");
            if( TextUtils.isEmpty(sortOrder) ) {
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Show.TITLE);
                sortOrder = DtvApi.Show.TITLE+" COLLATE NOCASE";
            }
            break;
        case showsNew:
            sqlBuilder.setTables(DtvApi.Show._VIEW_NAME);
            {
                // The cutoff is 30 days before the current device time; Calendar.add on DATE
                // carries across month and year ends, so the result is a valid date.
                final int NEW_SHOW_PERIOD_DAYS = 30;
                Calendar today = Calendar.getInstance();
                today.add(Calendar.DATE, -NEW_SHOW_PERIOD_DAYS);
                // CreationDtm is compared as quoted text, so rows select correctly only if that
                // column is stored in the same format Utilities.dateToYmdhmsfString produces.
                sqlBuilder.appendWhere(String.format("%s>='%s'", DtvApi.Show.CREATION_DATE, Utilities.dateToYmdhmsfString(today.getTime())));
            }
            if( TextUtils.isEmpty(sortOrder) ) {
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Show.TITLE);
                sortOrder = DtvApi.Show.TITLE+" COLLATE NOCASE";
            }
            break;
        case showsPrimetime:
            sqlBuilder.setTables(DtvApi.Show._VIEW_NAME);
            sqlBuilder.appendWhere(DtvApi.Show.IS_CLASSIC+"=0");
            if( TextUtils.isEmpty(sortOrder) ) {
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Show.TITLE);
                sortOrder = DtvApi.Show.TITLE+" COLLATE NOCASE";
            }
            break;
        case showsRecordings:
            // One joined row per episode of each show, with the episode's status renamed
            // EpisodeStatus so it does not clash with the show columns; with no DISTINCT or
            // grouping, a show with three episodes of positive status comes back three times.
            sqlBuilder.setTables("(SELECT s.*, e."+DtvApi.Episode.STATUS+" AS EpisodeStatus"+
                    " FROM "+DtvApi.Show._VIEW_NAME+" AS s"+
                    " JOIN "+DtvApi.Episode._TABLE_NAME+" AS e on s."+DtvApi.Show._ID+"=e."+DtvApi.Episode.SHOW_ID+")");
            sqlBuilder.appendWhere("EpisodeStatus>0");
            if( TextUtils.isEmpty(sortOrder) ) {
                projection = ArrayUtils.insertIfMissing(projection, DtvApi.Show.TITLE);
                sortOrder = DtvApi.Show.TITLE+" COLLATE NOCASE";
            }
            break;
        case userRecord:
        	// The user view is read whole, with no fixed filter and no default order.
        	sqlBuilder.setTables(DtvApi.User._VIEW_NAME);
        	break;
        default:
            PLog.e(TAG,"Unexpected URI found: " + uri);
            // Unmatched URIs are logged, then rejected with UnsupportedOperationException, which
            // reaches the caller.
            throw new UnsupportedOperationException("Invalid URI: "+uri);
        }

        // The DAL singleton supplies the shared writable connection, the same one its background
        // SQL thread writes through.
        Cursor cursor = sqlBuilder.query(DAL.instance().open(), projection, selection, args,
                groupBy, having, sortOrder);
        // Registering the requested URI lets observers re-query when a change is posted for it;
        // DAL.notifyChange posts on the shows, episodes-by-show and episode URIs.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // Every code registered above has a branch here; show and episode lists map to the
        // collection type, and showByID, episodeByID and userRecord to the item type.
        switch(_uriMatcher.match(uri)) {
        case showsAll:
        case showsFavorite:
        case showsFree:
        case showsNew:
        case showsPrimetime:
        case showsClassic:
        case showsRecordings:
            return DtvApi.Show.COLLECTION_MIME_TYPE;
        case showByID:
            return DtvApi.Show.ITEM_MIME_TYPE;
        case episodesByShowID:
            return DtvApi.Episode.COLLECTION_MIME_TYPE;
        case episodeByID:
            return DtvApi.Episode.ITEM_MIME_TYPE;
        case episodesByNowPlaying:
        case episodesByComingSoon:
        case episodesByVirtualDvr:
            return DtvApi.Episode.COLLECTION_MIME_TYPE;
        case userRecord:
        	return DtvApi.User.ITEM_MIME_TYPE;
        default:
            PLog.e(TAG,"Unexpected URI found: " + uri);
            throw new UnsupportedOperationException("Invalid URI: "+uri);
        }

    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No row is inserted; returning null tells the caller nothing was created.
        return null;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Updates are not performed; zero rows are reported as changed.
        return 0;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes are not performed; zero rows are reported as removed.
        return 0;
    }

    
}
