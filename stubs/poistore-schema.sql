-- Stand-in schema of the door-access systems' databases (poistore, poistorea, poistoreb): the
-- tables this service writes resources, grants and room users into and reads swipe records from.
-- The door-access systems themselves are not part of this repository; stubs/start loads this
-- file into each of the three databases.
CREATE TABLE IF NOT EXISTS m_dormitory (
  ecode VARCHAR(32),
  code VARCHAR(64) NOT NULL,
  pcode VARCHAR(64),
  dormname VARCHAR(128),
  dormtype INT,
  levelnum INT,
  updateflag INT,
  updatedt DATETIME,
  KEY idx_m_dormitory_code (code)
);

CREATE TABLE IF NOT EXISTS m_dormitoryandoutid (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ecode VARCHAR(32),
  outid VARCHAR(64),
  buildingcode VARCHAR(64),
  dormcode VARCHAR(64),
  cardno VARCHAR(64),
  cardsnr VARCHAR(64),
  dormtype INT,
  iotype INT,
  starttime DATETIME,
  endtime DATETIME,
  updateflag INT,
  updatedt DATETIME,
  granttype INT,
  KEY idx_m_dormitoryandoutid_outid (outid)
);

-- swipe records the door terminals write; areacode is the area of the terminal, updateflag 1 until
-- this service marks the record processed (0)
CREATE TABLE IF NOT EXISTS m_dormitoryrecord (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ecode VARCHAR(32),
  outid VARCHAR(64),
  scardsnr VARCHAR(64),
  opertime DATETIME,
  termname VARCHAR(128),
  areacode VARCHAR(64),
  iotype INT,
  updateflag INT DEFAULT 1,
  updatedt DATETIME,
  KEY idx_m_dormitoryrecord_outid (outid)
);

-- beds of the room/bed mode (dorm_inout_type 1)
CREATE TABLE IF NOT EXISTS m_bed (
  bed_id VARCHAR(64) NOT NULL PRIMARY KEY,
  bed_name VARCHAR(64),
  room_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS m_roomuser (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  bed_name VARCHAR(64),
  room_chief VARCHAR(8),
  room_id VARCHAR(64),
  student_no VARCHAR(64),
  iotype INT,
  updatedt DATETIME
);

INSERT IGNORE INTO m_bed (bed_id, bed_name, room_id) VALUES ('3400000000000000001', '1床', '3300000000000000001');
