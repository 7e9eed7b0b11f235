-- The global temporary tables of db/schema.sql's schema, made anew by each connection of the H2 pools
-- (DataSourceConfig): H2 drops a temporary table when the database closes, where Oracle keeps it.
-- staging rows of one upload batch, merged into M_RESOURCE in the same transaction
CREATE GLOBAL TEMPORARY TABLE IF NOT EXISTS M_RESOURCE_TMP (
  MODULE_NAME VARCHAR2(80),
  REF VARCHAR2(255),
  FILENAME VARCHAR2(255),
  PREFIX VARCHAR2(255),
  SUFFIX VARCHAR2(20),
  DISPLAY VARCHAR2(80),
  PATH_NAME VARCHAR2(500),
  OBJECT_SIZE NUMBER(10),
  QUEUE_NO NUMBER(10),
  EXT_INFO VARCHAR2(4000),
  CREATIONDATE DATE,
  OWNERID NUMBER(10)
) ON COMMIT DELETE ROWS;
