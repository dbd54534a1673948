-- The app's database as shipped: build/android_res.py runs this script into the asset
-- phonedoctor.db, which LoadActivity.createDB copies on a new install.

-- The checkup items. LoadActivity fills it from assets/checkup.conf with an 11-value insert,
-- after adding the column is_adv (INTEGER default 0), which is therefore not here.
CREATE TABLE CHECKUP_INFO (
    item_id      INTEGER PRIMARY KEY,
    item_name    TEXT NOT NULL,
    item_group   INTEGER NOT NULL DEFAULT 0,
    item_pic     TEXT,
    item_result  INTEGER NOT NULL DEFAULT -1,   -- -1 = not tested yet
    item_score   INTEGER NOT NULL DEFAULT 0,    -- 100 = pass
    item_date    DATETIME,
    item_times   INTEGER NOT NULL DEFAULT 0,
    item_enabled INTEGER NOT NULL DEFAULT 1,
    item_support INTEGER NOT NULL DEFAULT 1
);

-- Settings and counters (KEY, VALUE). The rows below are only ever UPDATEd by the app, so they
-- must be here from the start; the other keys (VERSION, IS_TWM_UNLOCKED, IS_UPLOADED,
-- *_LAST_VALUE, POWER_*_RATE) are inserted by the app when missing.
CREATE TABLE APP_CONFIG (
    ID    INTEGER PRIMARY KEY AUTOINCREMENT,
    KEY   TEXT NOT NULL,
    VALUE                -- no type: counters stay numbers, dates stay text
);
INSERT INTO APP_CONFIG (KEY, VALUE) VALUES ('APP_STARTUP_TIMES', 0);
INSERT INTO APP_CONFIG (KEY, VALUE) VALUES ('WIFI_SIZE_RESET_DATE', CURRENT_TIMESTAMP);
INSERT INTO APP_CONFIG (KEY, VALUE) VALUES ('MOBILE_SIZE_RESET_DATE', CURRENT_TIMESTAMP);
INSERT INTO APP_CONFIG (KEY, VALUE) VALUES ('WIFI_UPLOAD_CUMSIZE', 0);
INSERT INTO APP_CONFIG (KEY, VALUE) VALUES ('WIFI_DOWNLOAD_CUMSIZE', 0);
INSERT INTO APP_CONFIG (KEY, VALUE) VALUES ('MOBILE_UPLOAD_CUMSIZE', 0);
INSERT INTO APP_CONFIG (KEY, VALUE) VALUES ('MOBILE_DOWNLOAD_CUMSIZE', 0);

-- What the tests learned about the phone (KEY, VALUE); only UPDATEd and read by the app.
CREATE TABLE PHONE_INFO (
    KEY   TEXT PRIMARY KEY,
    VALUE TEXT
);
INSERT INTO PHONE_INFO VALUES ('UUID', '-');
INSERT INTO PHONE_INFO VALUES ('phone_name', '-');
INSERT INTO PHONE_INFO VALUES ('phone_mach', '-');
INSERT INTO PHONE_INFO VALUES ('phone_model', '-');
INSERT INTO PHONE_INFO VALUES ('phone_OSVER', '-');
INSERT INTO PHONE_INFO VALUES ('phone_nCPU', '0');
INSERT INTO PHONE_INFO VALUES ('phone_cpuScore', '0');
INSERT INTO PHONE_INFO VALUES ('phone_memSpeed', '0');
INSERT INTO PHONE_INFO VALUES ('phone_phyMem', '0');
INSERT INTO PHONE_INFO VALUES ('phone_hddRead', '0');
INSERT INTO PHONE_INFO VALUES ('phone_hddWrite', '0');
INSERT INTO PHONE_INFO VALUES ('phone_diskSize', '0');
INSERT INTO PHONE_INFO VALUES ('phone_freeSize', '0');
INSERT INTO PHONE_INFO VALUES ('phone_carrierName', '-');
INSERT INTO PHONE_INFO VALUES ('phone_MCC', '-');
INSERT INTO PHONE_INFO VALUES ('phone_MNC', '-');
INSERT INTO PHONE_INFO VALUES ('phone_isoCode', '-');
INSERT INTO PHONE_INFO VALUES ('phone_GPS', '-');
INSERT INTO PHONE_INFO VALUES ('phone_Address', '-');

-- One row per test result (positional insert: NULL, time, item id, score).
CREATE TABLE PHONE_CHECK_HISTORY (
    ID         INTEGER PRIMARY KEY AUTOINCREMENT,
    check_date DATETIME,
    item_id    INTEGER,
    item_score INTEGER
);

-- One row per day of charging (positional insert: NULL, date, isPWRRecycle, 0, 0, 0).
CREATE TABLE battery_usage (
    ID             INTEGER PRIMARY KEY AUTOINCREMENT,
    date           DATETIME,
    isPWRRecycle   INTEGER DEFAULT 0,
    charge_times   INTEGER DEFAULT 0,
    charge_minutes INTEGER DEFAULT 0,
    use_minutes    INTEGER DEFAULT 0
);

-- Mobile operators by MCC/MNC (queried with unquoted numbers, so both are INTEGER).
CREATE TABLE CARRIER_INFO (
    MCC          INTEGER NOT NULL,
    MNC          INTEGER NOT NULL,
    NETWORK_NAME TEXT,
    BRAND_NAME   TEXT,
    PRIMARY KEY (MCC, MNC)
);
INSERT INTO CARRIER_INFO VALUES (466, 1,   'Far EasTone Telecommunications', 'FarEasTone');
INSERT INTO CARRIER_INFO VALUES (466, 5,   'Asia Pacific Telecom', 'Gt');
INSERT INTO CARRIER_INFO VALUES (466, 89,  'T Star Telecommunications', 'T Star');
INSERT INTO CARRIER_INFO VALUES (466, 92,  'Chunghwa Telecom', 'Chunghwa Telecom');
INSERT INTO CARRIER_INFO VALUES (466, 97,  'Taiwan Mobile', 'Taiwan Mobile');
INSERT INTO CARRIER_INFO VALUES (454, 0,   'Hong Kong Telecommunications', 'csl');
INSERT INTO CARRIER_INFO VALUES (454, 3,   'Hutchison Telephone', '3');
INSERT INTO CARRIER_INFO VALUES (454, 6,   'SmarTone Mobile Communications', 'SmarTone');
INSERT INTO CARRIER_INFO VALUES (454, 12,  'China Mobile Hong Kong', 'CMHK');
INSERT INTO CARRIER_INFO VALUES (460, 0,   'China Mobile', 'China Mobile');
INSERT INTO CARRIER_INFO VALUES (460, 1,   'China Unicom', 'China Unicom');
INSERT INTO CARRIER_INFO VALUES (460, 11,  'China Telecom', 'China Telecom');
INSERT INTO CARRIER_INFO VALUES (440, 10,  'NTT DOCOMO', 'docomo');
INSERT INTO CARRIER_INFO VALUES (440, 20,  'SoftBank', 'SoftBank');
INSERT INTO CARRIER_INFO VALUES (440, 50,  'KDDI', 'au');
INSERT INTO CARRIER_INFO VALUES (450, 5,   'SK Telecom', 'SKT');
INSERT INTO CARRIER_INFO VALUES (450, 6,   'LG Uplus', 'LG U+');
INSERT INTO CARRIER_INFO VALUES (450, 8,   'KT', 'olleh');
INSERT INTO CARRIER_INFO VALUES (310, 260, 'T-Mobile USA', 'T-Mobile');
INSERT INTO CARRIER_INFO VALUES (310, 410, 'AT&T Mobility', 'AT&T');
INSERT INTO CARRIER_INFO VALUES (311, 480, 'Verizon Wireless', 'Verizon');
INSERT INTO CARRIER_INFO VALUES (234, 10,  'Telefonica UK', 'O2');
INSERT INTO CARRIER_INFO VALUES (234, 15,  'Vodafone UK', 'Vodafone');
INSERT INTO CARRIER_INFO VALUES (234, 20,  'Hutchison 3G UK', '3');
INSERT INTO CARRIER_INFO VALUES (234, 30,  'EE', 'EE');
INSERT INTO CARRIER_INFO VALUES (262, 1,   'Telekom Deutschland', 'Telekom');
INSERT INTO CARRIER_INFO VALUES (262, 2,   'Vodafone GmbH', 'Vodafone');
INSERT INTO CARRIER_INFO VALUES (262, 3,   'Telefonica Germany', 'O2');
INSERT INTO CARRIER_INFO VALUES (208, 1,   'Orange', 'Orange');
INSERT INTO CARRIER_INFO VALUES (208, 10,  'SFR', 'SFR');
INSERT INTO CARRIER_INFO VALUES (208, 15,  'Free Mobile', 'Free');
INSERT INTO CARRIER_INFO VALUES (208, 20,  'Bouygues Telecom', 'Bouygues');
