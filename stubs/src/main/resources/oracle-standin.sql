-- Stand-in for the Oracle database's own catalog objects that the server code reads, on PostgreSQL.
-- Re-runnable. Load it with psql (see README), together with obvivia-schema.sql.

SET client_min_messages = warning;
CREATE SCHEMA IF NOT EXISTS sys;
DROP VIEW IF EXISTS dual, user_source, sys.v_$instance;

-- DUAL: Oracle's one-row table
CREATE VIEW dual AS SELECT 'X'::varchar(1) AS dummy;

-- USER_SOURCE: the source lines of this user's routines; a package's routines show under the package
-- (schema) name
CREATE VIEW user_source AS
SELECT upper(CASE WHEN n.nspname = current_schema() THEN p.proname ELSE n.nspname END)::varchar AS name,
       src.line::integer AS line, src.text::varchar AS text
  FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace,
       regexp_split_to_table(pg_get_functiondef(p.oid), E'\n') WITH ORDINALITY AS src(text, line)
 WHERE p.proowner = (SELECT oid FROM pg_roles WHERE rolname = current_user) AND p.prokind IN ('f', 'p');

-- SYS.V_$INSTANCE: this database's name and the address of the server it runs on
CREATE VIEW sys.v_$instance AS
SELECT current_database()::varchar AS instance_name, coalesce(host(inet_server_addr()), 'localhost')::varchar AS host_name;
