CREATE DATABASE IF NOT EXISTS servquick_t1;
CREATE DATABASE IF NOT EXISTS servquick_t2;
CREATE DATABASE IF NOT EXISTS servquick_t3;
DROP TABLE IF EXISTS servquick_t1.notes;
DROP TABLE IF EXISTS servquick_t2.notes;
DROP TABLE IF EXISTS servquick_t3.notes;
CREATE TABLE servquick_t1.notes (id INT PRIMARY KEY, text VARCHAR(50), created TIMESTAMP NULL, secret VARCHAR(20), extra VARCHAR(20));
CREATE TABLE servquick_t2.notes LIKE servquick_t1.notes;
CREATE TABLE servquick_t3.notes LIKE servquick_t1.notes;
INSERT INTO servquick_t1.notes VALUES (1, 'first tenant', '2026-01-01 10:00:00', 's1', 'e1');
INSERT INTO servquick_t2.notes VALUES (1, 'second tenant', '2026-01-01 10:00:00', 's2', 'e2');
INSERT INTO servquick_t3.notes VALUES (1, 'etcd tenant', '2026-01-01 10:00:00', 's3', 'e3');
DELETE FROM tenants WHERE domain_name LIKE '%.test';
INSERT INTO tenants (id, name, domain_name, db_catalog, status, time_zone_id, market_id, vertical_id) VALUES
  (41, 'One', 't1.test', 'servquick_t1', 1, 'Asia/Kolkata', 1, 2),
  (42, 'Two', 't2.test', 'servquick_t2', 1, 'UTC', 0, 0);
