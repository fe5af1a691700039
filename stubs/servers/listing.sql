-- Sample data of the campground listing stand-in (ListingServer builds a SQLite file from it).
CREATE TABLE locations(_id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE campgrounds(_id INTEGER PRIMARY KEY, name TEXT, latitude REAL, longitude REAL, location_id INTEGER, directions TEXT, address TEXT, city TEXT, postal_code TEXT, phone TEXT, email TEXT, website TEXT);
CREATE TABLE feature_categories(_id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE features(_id INTEGER PRIMARY KEY, name TEXT, category_id INTEGER);
CREATE TABLE campground_features(campground_id INTEGER, feature_id INTEGER);

INSERT INTO locations VALUES (1, 'Banff');
INSERT INTO locations VALUES (2, 'Jasper');
INSERT INTO locations VALUES (3, 'Edmonton');
INSERT INTO locations VALUES (4, 'Calgary');

INSERT INTO campgrounds VALUES (1, 'Tunnel Mountain Village', 51.1900, -115.5440, 1, 'East of Banff on Tunnel Mountain Road', '100 Tunnel Mountain Road', 'Banff', 'T1L 1K2', '403-555-0101', 'tunnel@camp.test', 'camp.test/tunnel');
INSERT INTO campgrounds VALUES (2, 'Two Jack Lakeside', 51.2310, -115.5080, 1, 'Lake Minnewanka Road', '', 'Banff', '', '403-555-0102', '', '');
INSERT INTO campgrounds VALUES (3, 'Johnston Canyon', 51.2450, -115.8390, 1, '', '', 'Banff', '', '', '', '');
INSERT INTO campgrounds VALUES (4, 'Whistlers', 52.8470, -118.0770, 2, 'Highway 93 south of Jasper', '', 'Jasper', 'T0E 1E0', '780-555-0104', '', 'camp.test/whistlers');
INSERT INTO campgrounds VALUES (5, 'Wapiti', 52.8400, -118.0600, 2, '', '', 'Jasper', '', '780-555-0105', '', '');
INSERT INTO campgrounds VALUES (6, 'Rainbow Valley', 53.4700, -113.5400, 3, 'Off Whitemud Drive', '13204 45 Avenue', 'Edmonton', 'T6H 5R1', '780-555-0106', 'rainbow@camp.test', '');
INSERT INTO campgrounds VALUES (7, 'Bow River Mountain View', 51.0500, -114.0700, 4, '', '', 'Calgary', '', '403-555-0107', '', '');

INSERT INTO feature_categories VALUES (1, 'Hookups');
INSERT INTO feature_categories VALUES (2, 'Facilities');

INSERT INTO features VALUES (3, 'Water', 1);
INSERT INTO features VALUES (6, 'Power', 1);
INSERT INTO features VALUES (7, 'Sewer', 1);
INSERT INTO features VALUES (12, 'Showers', 2);
INSERT INTO features VALUES (13, 'Flush Toilets', 2);
INSERT INTO features VALUES (14, 'Laundry', 2);
INSERT INTO features VALUES (22, 'Playground', 0);
INSERT INTO features VALUES (23, 'Firewood', 0);
INSERT INTO features VALUES (24, '', 0);

INSERT INTO campground_features VALUES (1, 3);
INSERT INTO campground_features VALUES (1, 6);
INSERT INTO campground_features VALUES (1, 12);
INSERT INTO campground_features VALUES (1, 22);
INSERT INTO campground_features VALUES (2, 3);
INSERT INTO campground_features VALUES (2, 13);
INSERT INTO campground_features VALUES (3, 23);
INSERT INTO campground_features VALUES (4, 3);
INSERT INTO campground_features VALUES (4, 6);
INSERT INTO campground_features VALUES (4, 7);
INSERT INTO campground_features VALUES (4, 14);
INSERT INTO campground_features VALUES (5, 13);
INSERT INTO campground_features VALUES (6, 6);
INSERT INTO campground_features VALUES (6, 12);
INSERT INTO campground_features VALUES (6, 24);
