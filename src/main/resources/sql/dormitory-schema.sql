-- Dormitory tables of the service's own database (data source master).

-- swipe records pulled from the Dahua ICC platform (GET /v1/gdxy/combined); id is the ICC record id
CREATE TABLE IF NOT EXISTS m_dormitoryrecord (
  id BIGINT NOT NULL PRIMARY KEY,
  ecode VARCHAR(32),
  outid VARCHAR(64),
  scardsnr VARCHAR(64),
  opertime DATETIME,
  termname VARCHAR(128),
  iotype INT,
  updatedt DATETIME
);

-- room water/electricity module alarms (GET /v1/api/roomModuLeAlarmInfo/getRoomModuLeAlarmInfo);
-- a deployment fills it from its energy-management system
CREATE TABLE IF NOT EXISTS V_ROOM_MODULE_ALARM_ALL (
  room_name VARCHAR(128),
  mac VARCHAR(64),
  happenopdt DATETIME,
  alarm_status VARCHAR(32),
  alarm_status_desc VARCHAR(256),
  business_type VARCHAR(32),
  module_status VARCHAR(32)
);
