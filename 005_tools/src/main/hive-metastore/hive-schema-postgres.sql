CREATE TABLE "DBS" (
    "DB_ID" bigint PRIMARY KEY,
    "DESC" character varying(4000),
    "DB_LOCATION_URI" character varying(4000) NOT NULL,
    "NAME" character varying(128),
    "OWNER_NAME" character varying(128),
    "OWNER_TYPE" character varying(10)
);

CREATE TABLE "SERDES" (
    "SERDE_ID" bigint PRIMARY KEY,
    "NAME" character varying(128),
    "SLIB" character varying(4000)
);

CREATE TABLE "SDS" (
    "SD_ID" bigint PRIMARY KEY,
    "INPUT_FORMAT" character varying(4000),
    "IS_COMPRESSED" boolean NOT NULL,
    "LOCATION" character varying(4000),
    "NUM_BUCKETS" bigint NOT NULL,
    "OUTPUT_FORMAT" character varying(4000),
    "SERDE_ID" bigint REFERENCES "SERDES",
    "CD_ID" bigint,
    "IS_STOREDASSUBDIRECTORIES" boolean NOT NULL
);

CREATE TABLE "TBLS" (
    "TBL_ID" bigint PRIMARY KEY,
    "CREATE_TIME" bigint NOT NULL,
    "DB_ID" bigint REFERENCES "DBS",
    "LAST_ACCESS_TIME" bigint NOT NULL,
    "OWNER" character varying(767),
    "RETENTION" bigint NOT NULL,
    "SD_ID" bigint REFERENCES "SDS",
    "TBL_NAME" character varying(128),
    "TBL_TYPE" character varying(128),
    "VIEW_EXPANDED_TEXT" text,
    "VIEW_ORIGINAL_TEXT" text
);

CREATE TABLE "PARTITION_KEYS" (
    "TBL_ID" bigint NOT NULL REFERENCES "TBLS",
    "PKEY_COMMENT" character varying(4000),
    "PKEY_NAME" character varying(128) NOT NULL,
    "PKEY_TYPE" character varying(767) NOT NULL,
    "INTEGER_IDX" bigint NOT NULL,
    PRIMARY KEY ("TBL_ID", "PKEY_NAME")
);

CREATE TABLE "PARTITIONS" (
    "PART_ID" bigint PRIMARY KEY,
    "CREATE_TIME" bigint NOT NULL,
    "LAST_ACCESS_TIME" bigint NOT NULL,
    "PART_NAME" character varying(767),
    "SD_ID" bigint REFERENCES "SDS",
    "TBL_ID" bigint REFERENCES "TBLS"
);

CREATE TABLE "COLUMNS_V2" (
    "CD_ID" bigint NOT NULL,
    "COMMENT" character varying(4000),
    "COLUMN_NAME" character varying(767) NOT NULL,
    "TYPE_NAME" character varying(4000),
    "INTEGER_IDX" integer NOT NULL,
    PRIMARY KEY ("CD_ID", "COLUMN_NAME")
);

CREATE TABLE "TABLE_PARAMS" (
    "TBL_ID" bigint NOT NULL REFERENCES "TBLS",
    "PARAM_KEY" character varying(256) NOT NULL,
    "PARAM_VALUE" character varying(4000),
    PRIMARY KEY ("TBL_ID", "PARAM_KEY")
);

CREATE TABLE "PARTITION_PARAMS" (
    "PART_ID" bigint NOT NULL REFERENCES "PARTITIONS",
    "PARAM_KEY" character varying(256) NOT NULL,
    "PARAM_VALUE" character varying(4000),
    PRIMARY KEY ("PART_ID", "PARAM_KEY")
);

-- A small metastore to collect: databases sales and hr, each with a table and a view;
-- sales.orders is partitioned by day, hr.staff has table-level statistics.

INSERT INTO "DBS" VALUES
  (1, NULL, 'hdfs://nn:8020/apps/hive/warehouse/sales.db', 'sales', 'hive', 'USER'),
  (2, NULL, 'hdfs://nn:8020/apps/hive/warehouse/hr.db', 'hr', 'hive', 'USER');

INSERT INTO "SERDES" VALUES
  (1, NULL, 'org.apache.hadoop.hive.ql.io.orc.OrcSerde'),
  (2, NULL, 'org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe'),
  (3, NULL, NULL),
  (4, NULL, NULL),
  (5, NULL, 'org.apache.hadoop.hive.ql.io.orc.OrcSerde'),
  (6, NULL, 'org.apache.hadoop.hive.ql.io.orc.OrcSerde');

INSERT INTO "SDS" VALUES
  (1, 'org.apache.hadoop.hive.ql.io.orc.OrcInputFormat', false,
   'hdfs://nn:8020/apps/hive/warehouse/sales.db/orders', 4,
   'org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat', 1, 1, false),
  (2, 'org.apache.hadoop.mapred.TextInputFormat', true,
   'hdfs://nn:8020/data/hr/staff', -1,
   'org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat', 2, 2, false),
  (3, 'org.apache.hadoop.mapred.SequenceFileInputFormat', false, NULL, -1,
   'org.apache.hadoop.hive.ql.io.HiveSequenceFileOutputFormat', 3, 3, false),
  (4, 'org.apache.hadoop.mapred.SequenceFileInputFormat', false, NULL, -1,
   'org.apache.hadoop.hive.ql.io.HiveSequenceFileOutputFormat', 4, 4, false),
  (5, 'org.apache.hadoop.hive.ql.io.orc.OrcInputFormat', false,
   'hdfs://nn:8020/apps/hive/warehouse/sales.db/orders/day=2017-01-01', 4,
   'org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat', 5, 1, false),
  (6, 'org.apache.hadoop.hive.ql.io.orc.OrcInputFormat', false,
   'hdfs://nn:8020/apps/hive/warehouse/sales.db/orders/day=2017-01-02', 4,
   'org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat', 6, 1, false);

INSERT INTO "TBLS" VALUES
  (1, 1483228800, 1, 0, 'hive', 0, 1, 'orders', 'MANAGED_TABLE', NULL, NULL),
  (2, 1483228800, 2, 0, 'hive', 0, 2, 'staff', 'EXTERNAL_TABLE', NULL, NULL),
  (3, 1483228800, 1, 0, 'hive', 0, 3, 'big_orders', 'VIRTUAL_VIEW',
   'select `orders`.`id` from `sales`.`orders` where `orders`.`amount` > 100',
   'select id from orders where amount > 100'),
  (4, 1483228800, 2, 0, 'hive', 0, 4, 'managers', 'VIRTUAL_VIEW',
   'select `staff`.`name` from `hr`.`staff` where `staff`.`role` = ''manager''',
   'select name from staff where role = ''manager''');

INSERT INTO "COLUMNS_V2" VALUES
  (1, NULL, 'id', 'bigint', 0), (1, NULL, 'amount', 'double', 1), (1, NULL, 'customer', 'string', 2),
  (2, NULL, 'name', 'string', 0), (2, NULL, 'role', 'string', 1),
  (3, NULL, 'id', 'bigint', 0),
  (4, NULL, 'name', 'string', 0);

INSERT INTO "PARTITION_KEYS" VALUES (1, NULL, 'day', 'string', 0);

INSERT INTO "PARTITIONS" VALUES
  (1, 1483228800, 0, 'day=2017-01-01', 5, 1),
  (2, 1483315200, 0, 'day=2017-01-02', 6, 1);

INSERT INTO "TABLE_PARAMS" VALUES
  (1, 'transient_lastDdlTime', '1483228800'),
  (2, 'EXTERNAL', 'TRUE'),
  (2, 'COLUMN_STATS_ACCURATE', '{"BASIC_STATS":"true"}'),
  (2, 'numFiles', '3'),
  (2, 'numRows', '1200'),
  (2, 'rawDataSize', '48000'),
  (2, 'totalSize', '51200');

INSERT INTO "PARTITION_PARAMS" VALUES
  (1, 'numFiles', '2'), (1, 'numRows', '100'), (1, 'rawDataSize', '4000'), (1, 'totalSize', '2000'),
  (2, 'numFiles', '4'), (2, 'numRows', '300'), (2, 'rawDataSize', '12000'), (2, 'totalSize', '6000'),
  (2, 'transient_lastDdlTime', '1483315200');
