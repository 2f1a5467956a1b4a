-- Users database: the admin audit log written by AdminServlet.updateAdminAuditLog
-- (insert into admin_audit(actor,action,ts,ipaddress) values(?,?,?,?), all set as strings;
-- ts is formatted MM/dd/yy HH:mm:ss).
CREATE DATABASE IF NOT EXISTS konyusers;
USE konyusers;

CREATE TABLE IF NOT EXISTS admin_audit (
  actor     VARCHAR(255) NOT NULL,
  action    VARCHAR(255) NOT NULL,
  ts        VARCHAR(32)  NOT NULL,
  ipaddress VARCHAR(64)  NOT NULL
);
