-- Prebuilt database shipped as src/main/assets/databases/n0w.sqlite.
-- SQLiteAssetHelper (DatabaseHelper, version 3) copies it on first open.
-- Rebuild with:
--   rm -f src/main/assets/databases/n0w.sqlite
--   sqlite3 src/main/assets/databases/n0w.sqlite < src/main/sql/n0w.sql
--
-- Column order matters: MessageDbAdapter.GetPushMessage reads SELECT * by
-- index (0 ID .. 9 Read).

PRAGMA user_version = 3;

BEGIN TRANSACTION;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE tblMessage (
    ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    TagName TEXT,
    Description TEXT,
    PhotoPath TEXT,
    Latitude TEXT,
    Longitude TEXT,
    AddedOn TEXT,
    MessageId TEXT,
    Channel TEXT,
    Read INTEGER DEFAULT 0,
    UserName TEXT,
    ProfilePhoto TEXT,
    Thumbnail TEXT,
    Loc TEXT,
    annonymous INTEGER DEFAULT 0
);

CREATE TABLE tblBlockWords (
    ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    BlockWord TEXT,
    AddedOn TEXT
);

CREATE TABLE tblWhiteWords (
    ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    WhiteWord TEXT,
    AddedOn TEXT
);

CREATE TABLE tblChannelWords (
    ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    Channel TEXT,
    AddedOn TEXT
);

COMMIT;
