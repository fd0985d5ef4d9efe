-- Version 1 schema of the prebuilt database (assets/droidtv2.db.zip). OpenHelper copies the
-- zipped file into place and InitDatabase.onUpgrade takes it to version 2.
-- Remade with: sqlite3 droidtv2.db < src/main/database/droidtv2.sql && zip -j src/main/assets/droidtv2.db.zip droidtv2.db
PRAGMA user_version = 1;

CREATE TABLE Server (
    ServerID INTEGER PRIMARY KEY,
    ServerUrl TEXT
);

CREATE TABLE [User] (
    UserID INTEGER PRIMARY KEY,
    UserGuid TEXT,
    SubscriptionEndsDate TEXT,
    LastServerSyncDtm TEXT DEFAULT '1900-01-01',
    SyncServerID INTEGER,
    FileServerID INTEGER,
    ReleasedVersion TEXT,
    SDCardList TEXT,
    MaxPriorityToLog INTEGER DEFAULT 0
);

CREATE TABLE Show (
    ShowID INTEGER PRIMARY KEY,
    Title TEXT,
    ThumbnailMediaID INTEGER DEFAULT 0,
    SubscriberOnly INTEGER DEFAULT 0,
    IsClassic INTEGER DEFAULT 0,
    RecordAllEpisodesFlag INTEGER DEFAULT 0,
    HideShow INTEGER DEFAULT 0,
    SyncWithServerFlag INTEGER DEFAULT 0
);

CREATE TABLE Episode (
    EpisodeID INTEGER PRIMARY KEY,
    ShowID INTEGER,
    Title TEXT,
    Description TEXT,
    AirDtm TEXT,
    UnavailableDate TEXT,
    SeasonNum INTEGER DEFAULT 0,
    EpisodeNum INTEGER DEFAULT 0,
    Status INTEGER DEFAULT 0,
    ThumbnailMediaID INTEGER DEFAULT 0,
    VideoMediaID INTEGER DEFAULT 0,
    VideoPosition INTEGER DEFAULT 0,
    SyncWithServerFlag INTEGER DEFAULT 0
);

CREATE TABLE Media (
    MediaID INTEGER PRIMARY KEY,
    MediaType INTEGER DEFAULT 0,
    FileName TEXT,
    IsOnPhone INTEGER DEFAULT 0,
    GalleryUri TEXT,
    RetryAfterDtm TEXT
);

CREATE TABLE Message (
    MessageID INTEGER PRIMARY KEY,
    Url TEXT,
    Priority INTEGER DEFAULT 0
);

CREATE TABLE PropertyBag (
    [Key] TEXT PRIMARY KEY,
    [Value] TEXT
);

CREATE TABLE Log (
    LogID INTEGER PRIMARY KEY,
    Timestamp TEXT,
    Priority INTEGER,
    Tag TEXT,
    Message TEXT
);

CREATE VIEW vwShow AS SELECT
    ShowID AS _id, ThumbnailMediaID, Title, SubscriberOnly, IsClassic, RecordAllEpisodesFlag, HideShow, SyncWithServerFlag
    FROM Show;

CREATE VIEW vwEpisode AS SELECT
    e.EpisodeID AS _id, e.ShowID, e.Title, e.Description,
    strftime('%m/%d/%Y', e.AirDtm) AS AirDate, e.AirDtm, e.UnavailableDate, e.SeasonNum, e.EpisodeNum,
    e.Status, e.VideoMediaID, e.VideoPosition,
    CASE WHEN e.SeasonNum = 0 THEN 'SPECIAL' ELSE printf('s%02de%02d', e.SeasonNum, e.EpisodeNum) END AS SeasonAndEpisode,
    s.Title AS ShowTitle, s.ThumbnailMediaID AS ShowThumbnailMediaID
    FROM Episode AS e JOIN Show AS s ON e.ShowID = s.ShowID;

CREATE VIEW vwUser AS SELECT
    u.UserID AS _id, u.UserGuid, u.SubscriptionEndsDate, u.ReleasedVersion, s.ServerUrl AS SyncServerUrl,
    u.SyncServerID, f.ServerUrl AS FileServerUrl, u.FileServerID, u.LastServerSyncDtm, u.SDCardList, u.MaxPriorityToLog
    FROM [User] AS u LEFT JOIN Server AS s ON u.SyncServerID = s.ServerID LEFT JOIN Server AS f ON u.FileServerID = f.ServerID;

INSERT INTO Server (ServerID, ServerUrl) VALUES (1, 'http://127.0.0.1:18080');
INSERT INTO [User] (UserID, LastServerSyncDtm, SyncServerID, FileServerID, SDCardList) VALUES (0, '1900-01-01', 1, 1,
    '/mnt/sdcard;/mnt/sdcard-ext;/mnt/external_sd;/mnt/sdcard/sd;/sd;/sd-ext;/sdcard;/mnt/sdcard/tflash;/sdcard/tflash/');
