-- Stand-in for an HHDB server, which cannot be had here: makes a PostgreSQL database answer to
-- HHDB's names, whose catalogs and functions are named hh_ where PostgreSQL's are pg_. Schema
-- hh_catalog, on the database's search path, holds a view hh_X over pg_X for each catalog the code
-- reaches with the hh prefix, and the hh_ functions the code calls. Safe to run again.
CREATE SCHEMA IF NOT EXISTS hh_catalog;

-- A view cannot show a column of type anyarray (pg_attribute.attmissingval): such columns are left out.
DO $$
DECLARE
    name text;
BEGIN
    FOREACH name IN ARRAY ARRAY['am', 'attrdef', 'attribute', 'auth_members', 'available_extensions', 'class',
        'constraint', 'database', 'depend', 'description', 'extension', 'index', 'indexes', 'inherits', 'language',
        'locks', 'namespace', 'partitioned_table', 'proc', 'rewrite', 'roles', 'sequence', 'shdescription',
        'stat_activity', 'stat_database', 'tablespace', 'trigger', 'type']
    LOOP
        EXECUTE format('CREATE OR REPLACE VIEW hh_catalog.%I AS SELECT %s FROM pg_catalog.%I', 'hh_' || name,
            (SELECT string_agg(quote_ident(attname), ', ' ORDER BY attnum) FROM pg_catalog.pg_attribute
             WHERE attrelid = ('pg_catalog.pg_' || name)::regclass AND attnum > 0 AND NOT attisdropped
               AND atttypid <> 'anyarray'::regtype),
            'pg_' || name);
    END LOOP;
END $$;

-- hh_catalog.hh_X(args) calls pg_catalog.pg_X with the same arguments.
DO $$
DECLARE
    f record;
BEGIN
    FOR f IN SELECT * FROM (VALUES ('get_userbyid', 'oid', 'name'), ('encoding_to_char', 'integer', 'name'),
        ('tablespace_location', 'oid', 'text'), ('get_expr', 'pg_node_tree, oid', 'text'),
        ('get_constraintdef', 'oid', 'text'), ('get_indexdef', 'oid', 'text'), ('get_ruledef', 'oid', 'text'),
        ('get_triggerdef', 'oid', 'text'), ('get_viewdef', 'oid', 'text'), ('get_functiondef', 'oid', 'text'),
        ('get_function_arguments', 'oid', 'text'), ('get_partkeydef', 'oid', 'text'),
        ('terminate_backend', 'integer', 'boolean')) AS t(name, args, result)
    LOOP
        EXECUTE format('CREATE OR REPLACE FUNCTION hh_catalog.%I(%s) RETURNS %s AS %L LANGUAGE sql VOLATILE',
            'hh_' || f.name, f.args, f.result,
            format('SELECT pg_catalog.%I(%s)', 'pg_' || f.name, CASE WHEN f.args LIKE '%,%' THEN '$1, $2' ELSE '$1' END));
    END LOOP;
END $$;

CREATE OR REPLACE FUNCTION hh_catalog.format_type(oid, integer) RETURNS text
    AS 'SELECT pg_catalog.format_type($1, $2)' LANGUAGE sql STABLE;

DO $$
BEGIN
    EXECUTE format('ALTER DATABASE %I SET search_path = "$user", public, hh_catalog', current_database());
END $$;
