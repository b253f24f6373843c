-- Stand-in schema, version 1: the table that holds the schema version.
CREATE TABLE db_property (name VARCHAR(64) PRIMARY KEY, value VARCHAR(255));
INSERT INTO db_property (name, value) VALUES ('db_version', '1');
