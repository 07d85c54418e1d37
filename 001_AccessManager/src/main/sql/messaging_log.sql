-- Schema of am_smime, in PostgreSQL, which stands in for Oracle here (see stubs/oracle).
CREATE TABLE IF NOT EXISTS messaging_log (
    mslo_id        numeric PRIMARY KEY,
    from_name      text,
    to_names       text,
    subject        text,
    message        text,
    filename       text,
    file_mime_type text,
    filecontents   oid  -- the attachment as a large object (Oracle's BLOB); NULL when there is none
);

-- Named configuration items, such as G_SMIME_KEYSTORE, G_SMIME_PASSWORD and SYSTEM_SMTP_SERVER.
CREATE TABLE IF NOT EXISTS system_configuration (
    item_name  text PRIMARY KEY,
    item_value text
);

CREATE SCHEMA IF NOT EXISTS cout_system_configuration;

CREATE OR REPLACE FUNCTION cout_system_configuration.get_configuration_item(p_name text) RETURNS text
    LANGUAGE sql STABLE
    AS 'SELECT item_value FROM system_configuration WHERE item_name = p_name';

GRANT USAGE ON SCHEMA cout_system_configuration TO db_user;
GRANT SELECT, INSERT, UPDATE, DELETE ON messaging_log, system_configuration TO db_user;
