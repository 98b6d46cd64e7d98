-- Stand-in for an HHDB server, which cannot be had here: makes a PostgreSQL database answer to
-- HHDB's names, whose catalogs and functions are named hh_ where PostgreSQL's are pg_. Schema
-- hh_catalog, on the database's search path, holds a view hh_X over pg_X for each catalog the code
-- reaches with the hh prefix, and the hh_ functions the code calls. Safe to run again.
CREATE SCHEMA IF NOT EXISTS hh_catalog;

DO $$
DECLARE
    name text;
BEGIN
    FOREACH name IN ARRAY ARRAY['class', 'constraint', 'description', 'index', 'indexes', 'language', 'locks',
        'namespace', 'partitioned_table', 'proc', 'rewrite', 'stat_activity', 'stat_database', 'trigger', 'type']
    LOOP
        EXECUTE format('CREATE OR REPLACE VIEW hh_catalog.%I AS SELECT * FROM pg_catalog.%I', 'hh_' || name, 'pg_' || name);
    END LOOP;
END $$;

CREATE OR REPLACE FUNCTION hh_catalog.format_type(oid, integer) RETURNS text
    AS 'SELECT pg_catalog.format_type($1, $2)' LANGUAGE sql STABLE;
CREATE OR REPLACE FUNCTION hh_catalog.hh_terminate_backend(integer) RETURNS boolean
    AS 'SELECT pg_catalog.pg_terminate_backend($1)' LANGUAGE sql VOLATILE;

DO $$
BEGIN
    EXECUTE format('ALTER DATABASE %I SET search_path = "$user", public, hh_catalog', current_database());
END $$;
