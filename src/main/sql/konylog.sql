-- Log database: the reporting star schema read by the admin charts (ChartHandler and
-- admin.reporting). The fact table is METRICS, in upper case as long as
-- REPORTING_TABLE_NAMES_CASE=UPPER; the dimension tables are in lower case.
CREATE DATABASE IF NOT EXISTS konylog;
USE konylog;

CREATE TABLE IF NOT EXISTS dim_time (
  dimtime_id    INT NOT NULL PRIMARY KEY,
  dimtime_hour  INT,
  dimtime_day   INT,
  dimtime_month INT COMMENT 'zero-based: 0 is January',
  dimtime_year  INT
);

CREATE TABLE IF NOT EXISTS dim_components (
  dimcomponent_id INT NOT NULL PRIMARY KEY,
  app_id          VARCHAR(255),
  service_id      VARCHAR(255),
  type_def        VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS dim_geography (
  dimgeography_id INT NOT NULL PRIMARY KEY,
  country         VARCHAR(128),
  country_code    VARCHAR(8),
  continent       VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS dim_device (
  dimdevice_id       INT NOT NULL PRIMARY KEY,
  dimdevice_deviceid INT
);

CREATE TABLE IF NOT EXISTS METRICS (
  request_id      VARCHAR(64),
  duration        BIGINT,
  dimtime_id      INT,
  dimcomponent_id INT,
  dimgeography_id INT,
  dimdevice_id    INT
);
