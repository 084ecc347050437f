-- The content store's schema for PostgreSQL (15): tables, sequences and the stored routines the
-- server code calls. Re-runnable: it drops what it creates first. Load it with psql (see README),
-- together with the Oracle stand-in's catalog objects (stubs: oracle-standin.sql).
-- Ids: the Java binds every id with setDouble (float8), so ids are double precision; numeric or
-- bigint columns would not use their indexes for those binds.
-- No foreign keys: the code stores 0 in some reference columns and deletes in its own order.

SET client_min_messages = warning;
DROP SCHEMA IF EXISTS global_settings, asynchprocesses CASCADE;
DROP TABLE IF EXISTS prod_entity, prod_entity_attribute, prod_entity_version, primary_prod_entity,
  raw_material, raw_text, raw_text_index, raw_attribute, raw_inline, raw_pointer, raw_type, helper,
  mm, mm_blob, rule, rule_relation, prod, prod_rule_relation, prod_rule_pointer, prod_rule_transform,
  mand, prod_rule_mand, attribute_link, prod_rule_attribute, prod_attribute_mand, rule_attribute,
  rule_attribute_mand, raw_type_attribute, custom_rule, argument, custom_rule_use_arg,
  custom_rule_table_use, prod_rule_custom, version, wrapper_relation, version_wrapper_relation,
  version_attribute_link, version_custom, version_wrapper_rel_cust, version_attribute_link_custom,
  wrapper, global_change, global_change_log, check_out, asynch_checkout, asynch_processes,
  asynch_status, asynch_attachments, system_profile, global, variants, workflow, workflow_task, task, task_instance,
  task_instance_attribute, prod_rule_project CASCADE;
DROP SEQUENCE IF EXISTS seq_jload_image_id, seq_prod_entity_version_id, seq_raw_inline, seq_global_change_log_trans_id,
  seq_entity_id, seq_raw_id, seq_asynch_attachment_id;
DROP FUNCTION IF EXISTS child_checked_out, verify_ownership, refcheck, convert_legacy_conref, descendant_text,
  insert_text_raw_id, insert_raw_material, insert_ptr_raw_id, get_entity_hier_key, raw_text_index_row CASCADE;
DROP DOMAIN IF EXISTS obv_id CASCADE;

CREATE DOMAIN obv_id AS double precision;

CREATE SEQUENCE seq_jload_image_id;
CREATE SEQUENCE seq_prod_entity_version_id;
CREATE SEQUENCE seq_raw_inline;
CREATE SEQUENCE seq_global_change_log_trans_id;
CREATE SEQUENCE seq_entity_id;            -- prod_entity.entity_id (DataService.getNewEntityId, getEntityId)
CREATE SEQUENCE seq_raw_id;               -- raw_material.raw_id (INSERT_TEXT_RAW_ID, INSERT_RAW_MATERIAL, INSERT_PTR_RAW_ID)
CREATE SEQUENCE seq_asynch_attachment_id; -- asynch_attachments.attachment_id (DataService.writeAttachmentRow)

-- content instances
CREATE TABLE prod_entity (
  entity_id          obv_id PRIMARY KEY,
  rule_relation_id   obv_id NOT NULL,
  raw_id             obv_id,
  entity_seq_no      numeric,
  entity_status_flag varchar(1),          -- a / d / i
  entity_status_date timestamp(0),
  entity_username    varchar(255),
  primary_entity_id  obv_id,              -- -> prod_entity (self for primaries)
  parent_entity_id   obv_id,              -- -> prod_entity; NULL or 0 = top level
  raw_inline_id      obv_id,              -- 0 is stored: no FK
  client_key         varchar(4000),
  pending_flag       varchar(1),          -- 'd' = pending delete
  create_date        timestamp(0),
  prod_id            obv_id NOT NULL
);
CREATE INDEX prod_entity_parent_ix  ON prod_entity (parent_entity_id);
CREATE INDEX prod_entity_primary_ix ON prod_entity (primary_entity_id);
CREATE INDEX prod_entity_raw_ix     ON prod_entity (raw_id);
CREATE INDEX prod_entity_ck_ix      ON prod_entity (client_key, rule_relation_id, prod_id);

-- column ORDER matters (positional INSERT ... SELECT in add_sibling_attribute_simple)
CREATE TABLE prod_entity_attribute (
  entity_id         obv_id NOT NULL,
  attribute_link_id obv_id NOT NULL,
  seq_no            numeric NOT NULL DEFAULT 1,
  varchar2_var      varchar(4000),
  create_date       timestamp(0),
  varchar2_key      varchar(30),
  PRIMARY KEY (entity_id, attribute_link_id, seq_no)
);

CREATE TABLE prod_entity_version (
  transaction_id       obv_id NOT NULL,
  entity_id            obv_id NOT NULL,
  create_date          timestamp(0),
  create_username      varchar(255),
  version_reason       varchar(10),
  descendant_entity_id obv_id               -- NULL or 0
);
CREATE INDEX prod_entity_version_ix ON prod_entity_version (transaction_id, entity_id);

CREATE TABLE primary_prod_entity (
  primary_entity_id  obv_id PRIMARY KEY,
  prod_id            obv_id NOT NULL,
  primary_seq_no     numeric,             -- fractional midpoints
  alpha_tag          varchar(255),
  site_id            obv_id,
  target_language_id obv_id
);
CREATE INDEX primary_prod_entity_prod_ix ON primary_prod_entity (prod_id, primary_seq_no);

-- raw material
CREATE TABLE raw_material (
  raw_id      obv_id PRIMARY KEY,
  raw_type_id obv_id NOT NULL,
  new_flag    varchar(1),                  -- name unknown: 2nd arg of INSERT_RAW_MATERIAL ('y')
  language_id numeric                      -- in_language_id of the INSERT_* routines
);
CREATE TABLE raw_text (                    -- column ORDER matters (INSERT ... VALUES (?,?,?))
  raw_id     obv_id NOT NULL,
  raw_seq_no numeric NOT NULL,
  text       varchar(4000),                -- width >= Global_Settings.Get_Text_Width()
  PRIMARY KEY (raw_id, raw_seq_no)
);
CREATE TABLE raw_text_index (
  raw_id      obv_id PRIMARY KEY,
  raw_type_id obv_id NOT NULL,
  text_key    varchar(4000),               -- width >= Global_Settings.Get_TextKey_Width()
  text_length integer
);
CREATE INDEX raw_text_index_key_ix ON raw_text_index (text_key, raw_type_id, text_length);
CREATE TABLE raw_attribute (
  raw_id            obv_id NOT NULL,
  attribute_link_id obv_id NOT NULL,
  seq_no            numeric NOT NULL DEFAULT 1,
  varchar2_var      varchar(4000),
  varchar2_key      varchar(90),
  PRIMARY KEY (raw_id, attribute_link_id, seq_no)
);
CREATE TABLE raw_inline (                  -- 7 columns, ORDER matters; names of 5-7 unknown
  raw_inline_id obv_id PRIMARY KEY,
  rule_id       obv_id,
  parent_raw_id obv_id,
  inline_seq_no integer,
  unknown_col5  varchar(4000),
  unknown_col6  varchar(4000),
  unknown_col7  varchar(4000)
);
CREATE INDEX raw_inline_parent_ix ON raw_inline (parent_raw_id, rule_id, inline_seq_no);
CREATE TABLE raw_pointer (
  raw_id    obv_id NOT NULL,
  entity_id obv_id                          -- pointee; NULL allowed (text copy via INSERT_PTR_RAW_ID)
);
CREATE INDEX raw_pointer_raw_ix ON raw_pointer (raw_id);
CREATE INDEX raw_pointer_entity_ix ON raw_pointer (entity_id);
CREATE TABLE raw_type (
  raw_type_id  obv_id PRIMARY KEY,
  raw_class_id integer,                     -- 1 pointer, 4 text, 5 multimedia
  text_allowed varchar(1)
);
CREATE TABLE helper (file_extension varchar(30) PRIMARY KEY);
CREATE TABLE mm (
  raw_id         obv_id PRIMARY KEY,
  mm_description varchar(4000),
  mm_pathname    varchar(4000),
  file_extension varchar(30),
  mm_status_flag varchar(1)                 -- a = blob, m = external file
);
CREATE INDEX mm_desc_ix ON mm (mm_description);
CREATE TABLE mm_blob (raw_id obv_id PRIMARY KEY, mm_blob bytea);

-- design metadata
CREATE TABLE rule (
  rule_id     obv_id PRIMARY KEY,
  rule_name   varchar(255),
  wrapper_id  obv_id,
  raw_type_id obv_id
);
CREATE TABLE rule_relation (
  rule_relation_id obv_id PRIMARY KEY,
  parent_rule_id   obv_id,                  -- NULL = root
  child_rule_id    obv_id NOT NULL
);
CREATE TABLE prod (
  prod_id     obv_id PRIMARY KEY,
  prod_name   varchar(255),
  prod_abbrev varchar(255)
);
CREATE TABLE prod_rule_relation (
  prod_id              obv_id NOT NULL,
  rule_relation_id     obv_id NOT NULL,
  nav_order            integer,
  global_change_handle varchar(1),
  match_criteria       varchar(2),          -- ck / rm
  version_on_clone     varchar(1),
  version_on_approval  varchar(1),
  version_on_load      varchar(1),
  version_on_update    varchar(1),
  version_on_demand    varchar(1),
  version_on_delete    varchar(1),
  PRIMARY KEY (prod_id, rule_relation_id)
);
CREATE INDEX prod_rule_relation_rr_ix ON prod_rule_relation (rule_relation_id);
CREATE TABLE prod_rule_pointer (
  prod_id obv_id, rule_relation_id obv_id, pointee_prod_id obv_id, pointee_rule_relation_id obv_id,
  link_criteria varchar(255), same_primary varchar(1)
);
CREATE TABLE prod_rule_transform (
  prod_id obv_id, rule_relation_id obv_id, to_prod_id obv_id, to_rule_relation_id obv_id
);
CREATE TABLE mand (mand_id obv_id PRIMARY KEY, mand_flag varchar(10), description varchar(255));
CREATE TABLE prod_rule_mand (prod_id obv_id, rule_relation_id obv_id, mand_id obv_id, group_no obv_id);
CREATE TABLE attribute_link (attribute_link_id obv_id PRIMARY KEY, sgml_name varchar(255));
CREATE TABLE prod_rule_attribute (
  prod_id obv_id, rule_relation_id obv_id, attribute_link_id obv_id, seq_no integer, default_value varchar(4000)
);
CREATE TABLE prod_attribute_mand (
  prod_id obv_id, rule_relation_id obv_id, attribute_link_id obv_id, mand_id obv_id, group_no obv_id
);
CREATE TABLE rule_attribute (rule_id obv_id, attribute_link_id obv_id, seq_no integer, default_value varchar(4000));
CREATE TABLE rule_attribute_mand (rule_id obv_id, attribute_link_id obv_id, mand_id obv_id, group_no obv_id);
CREATE TABLE raw_type_attribute (raw_type_id obv_id, attribute_link_id obv_id, seq_no integer, default_value varchar(4000));
CREATE TABLE custom_rule (custom_rule_id obv_id PRIMARY KEY, custom_rule_name varchar(255));
CREATE TABLE argument (argument_id obv_id PRIMARY KEY, argument_name varchar(255));
CREATE TABLE custom_rule_use_arg (
  custom_rule_use_id obv_id, argument_id obv_id, value varchar(4000),
  arg_seq_no numeric                        -- or in argument; must exist in exactly one of the two
);
CREATE TABLE custom_rule_table_use (custom_rule_id obv_id, use varchar(255), element varchar(255));
CREATE TABLE prod_rule_custom (
  prod_id obv_id, rule_relation_id obv_id, custom_rule_use_id obv_id, custom_rule_id obv_id,
  seq_no numeric, use varchar(255), text_argument varchar(4000)
);

-- load/extract views
CREATE TABLE version (version_id obv_id PRIMARY KEY, prod_id obv_id, document_type varchar(255));
CREATE TABLE wrapper_relation (wrapper_relation_id obv_id PRIMARY KEY, parent_wrapper_id obv_id, child_wrapper_id obv_id);
CREATE TABLE version_wrapper_relation (
  version_id obv_id, wrapper_relation_id obv_id, seq_no integer, placement varchar(10),
  rule_relation_id obv_id, wrapper_flag varchar(1), allow_as_top_level varchar(1)
);
CREATE TABLE version_attribute_link (version_id obv_id, wrapper_relation_id obv_id, attribute_link_id obv_id, seq_no integer);
CREATE TABLE version_custom (
  version_id obv_id, custom_rule_use_id obv_id, custom_rule_id obv_id, use varchar(255),
  text_argument varchar(4000), seq_no numeric
);
CREATE TABLE version_wrapper_rel_cust (
  version_id obv_id, wrapper_relation_id obv_id, custom_rule_use_id obv_id, custom_rule_id obv_id,
  use varchar(255), seq_no numeric, text_argument varchar(4000)
);
CREATE TABLE version_attribute_link_custom (
  version_id obv_id, wrapper_relation_id obv_id, attribute_link_id obv_id, custom_rule_use_id obv_id,
  custom_rule_id obv_id, text_argument varchar(4000)
);
-- not named in SQL; needed by DataService.getWrapper (columns guessed from EditorTag/ObviviaWrapper)
CREATE TABLE wrapper (wrapper_id obv_id PRIMARY KEY, document_type varchar(255), begin_tag varchar(4000), end_tag varchar(4000));

-- global change
CREATE TABLE global_change (
  prod_id obv_id, rule_relation_id obv_id, change_prod_id obv_id, change_rule_relation_id obv_id,
  edit_flag varchar(1), resequence_flag varchar(1), add_flag varchar(1), delete_flag varchar(1),
  clone_flag varchar(1), clone_on_update varchar(1)
);
CREATE TABLE global_change_log (
  target_entity_id obv_id, global_change_date timestamp(0), source_entity_id obv_id,
  source_username varchar(255), orig_raw_id obv_id, new_raw_id obv_id, change_applied varchar(1),
  target_checkout_user varchar(255), transaction_id obv_id, source_action varchar(1), change_username varchar(255)
);

-- check-out and asynch
CREATE TABLE check_out (
  entity_id obv_id PRIMARY KEY, check_out_date timestamp(0), username varchar(255), additional_info varchar(4000)
);
CREATE TABLE asynch_checkout (primary_entity_id obv_id PRIMARY KEY, asynch_id obv_id, time_stamp timestamp(0));
CREATE TABLE asynch_processes (
  asynch_id        obv_id PRIMARY KEY,
  image_data       bytea,                   -- XML image (load input / extract output)
  parameters_xml   text,                    -- names below are guesses (DataService)
  cancel_flag      varchar(1)
);
-- a job's progress (0 % = error), written by the job in transactions of its own, apart from its row
CREATE TABLE asynch_status (asynch_id obv_id PRIMARY KEY, status_message varchar(4000), percent_complete integer);
CREATE TABLE asynch_attachments (
  attachment_id obv_id PRIMARY KEY,          -- guessed name
  asynch_id     obv_id NOT NULL,
  filename      varchar(4000),
  raw_id        obv_id,
  data          bytea                        -- guessed name
);
CREATE INDEX asynch_attachments_ix ON asynch_attachments (asynch_id, upper(filename));

-- configuration
CREATE TABLE system_profile (profile_id varchar(255) PRIMARY KEY, profile_value varchar(4000));
CREATE TABLE global (param_id varchar(255) PRIMARY KEY, param_value varchar(4000));

-- variants and conrefs
CREATE TABLE variants (
  variant_source_entity obv_id, variant_target_entity obv_id, variant_action_flag varchar(1),
  variant_username varchar(255), variant_date timestamp(0)   -- last two guessed (DataService passes a user)
);

-- workflow
CREATE TABLE workflow (workflow_id obv_id PRIMARY KEY, entity_id obv_id);
CREATE TABLE workflow_task (workflow_id obv_id);
CREATE TABLE task (task_id obv_id PRIMARY KEY, task_name varchar(255), project_id obv_id);
CREATE TABLE task_instance (instance_id obv_id PRIMARY KEY, task_id obv_id, workflow_id obv_id, status varchar(1));
CREATE TABLE task_instance_attribute (instance_id obv_id);
CREATE TABLE prod_rule_project (project_id obv_id, prod_id obv_id, rule_relation_id obv_id);

-- Stored routines. Oracle packages are schemas here; procedures with OUT parameters are functions
-- with OUT parameters. Parameter types are the JDBC types the callers bind and register.

CREATE SCHEMA global_settings;

-- the user name of this session (ObviviaBaseController.setDBUserName); 1 = stored
CREATE FUNCTION global_settings.set_username(in_username varchar) RETURNS integer AS $$
BEGIN
  PERFORM set_config('obvivia.username', in_username, false);
  RETURN 1;
END $$ LANGUAGE plpgsql;

-- the width of a raw_text chunk
CREATE FUNCTION global_settings.get_text_width() RETURNS integer AS $$ SELECT 4000 $$ LANGUAGE sql IMMUTABLE;

-- the width of raw_text_index.text_key, the leading part of a text
CREATE FUNCTION global_settings.get_textkey_width() RETURNS integer AS $$ SELECT 100 $$ LANGUAGE sql IMMUTABLE;

CREATE SCHEMA asynchprocesses;

-- the user a server process holds its check-outs under (ProcessSynchronizer, ObviviaBaseController)
CREATE FUNCTION asynchprocesses.server_process_user() RETURNS varchar AS $$ SELECT 'VASONTSERVERPROCESS'::varchar $$ LANGUAGE sql IMMUTABLE;

-- checks the entity's hierarchy (its primary) out to the server process; returns who held it before
CREATE FUNCTION asynchprocesses.process_checkout(in_entity_id double precision, OUT out_username varchar,
  OUT out_checkout_date date) AS $$
DECLARE
  primary_id double precision;
BEGIN
  SELECT primary_entity_id INTO STRICT primary_id FROM prod_entity WHERE entity_id = in_entity_id;
  SELECT username, check_out_date INTO out_username, out_checkout_date FROM check_out WHERE entity_id = primary_id;
  IF FOUND THEN
    UPDATE check_out SET username = asynchprocesses.server_process_user() WHERE entity_id = primary_id;
  ELSE
    INSERT INTO check_out (entity_id, check_out_date, username)
      VALUES (primary_id, localtimestamp(0), asynchprocesses.server_process_user());
  END IF;
END $$ LANGUAGE plpgsql;

-- ends the server process's check-out of the hierarchy, giving it back to in_username if there was one
CREATE FUNCTION asynchprocesses.process_checkin(in_entity_id double precision, in_username varchar) RETURNS void AS $$
DECLARE
  primary_id double precision;
BEGIN
  SELECT primary_entity_id INTO STRICT primary_id FROM prod_entity WHERE entity_id = in_entity_id;
  IF in_username IS NULL THEN
    DELETE FROM check_out WHERE entity_id = primary_id AND username = asynchprocesses.server_process_user();
  ELSE
    UPDATE check_out SET username = in_username
     WHERE entity_id = primary_id AND username = asynchprocesses.server_process_user();
  END IF;
END $$ LANGUAGE plpgsql;

-- a checked-out descendant of the entity (0 = none) and its user; in_username's own check-outs don't count
CREATE FUNCTION child_checked_out(in_entity_id double precision, in_username varchar, OUT out_entity_id numeric,
  OUT out_username varchar) AS $$
BEGIN
  WITH RECURSIVE below AS (
    SELECT entity_id FROM prod_entity WHERE parent_entity_id = in_entity_id
    UNION ALL
    SELECT pe.entity_id FROM prod_entity pe JOIN below ON pe.parent_entity_id = below.entity_id)
  SELECT co.entity_id, co.username INTO out_entity_id, out_username
    FROM check_out co JOIN below ON below.entity_id = co.entity_id
   WHERE in_username IS NULL OR upper(co.username) <> upper(in_username)
   LIMIT 1;
  out_entity_id := coalesce(out_entity_id, 0);
END $$ LANGUAGE plpgsql;

-- 1 when the user may update the entity: neither it nor an ancestor is checked out to anyone else
-- (the server process's own check-outs aside)
CREATE FUNCTION verify_ownership(in_entity_id double precision, in_username varchar) RETURNS integer AS $$
  WITH RECURSIVE above AS (
    SELECT entity_id, parent_entity_id FROM prod_entity WHERE entity_id = in_entity_id
    UNION ALL
    SELECT pe.entity_id, pe.parent_entity_id FROM prod_entity pe JOIN above ON pe.entity_id = above.parent_entity_id)
  SELECT CASE WHEN EXISTS (
    SELECT 1 FROM check_out co JOIN above ON above.entity_id = co.entity_id
     WHERE upper(co.username) NOT IN (upper(coalesce(in_username, '')), asynchprocesses.server_process_user()))
  THEN 0 ELSE 1 END;
$$ LANGUAGE sql;

-- a component outside the entity's subtree whose pointer points into it (0 = none)
CREATE FUNCTION refcheck(in_entity_id double precision, OUT out_entity_id numeric) AS $$
  WITH RECURSIVE subtree AS (
    SELECT entity_id FROM prod_entity WHERE entity_id = in_entity_id
    UNION ALL
    SELECT pe.entity_id FROM prod_entity pe JOIN subtree ON pe.parent_entity_id = subtree.entity_id)
  SELECT coalesce((
    SELECT pointer.entity_id FROM prod_entity pointer JOIN raw_pointer rp ON rp.raw_id = pointer.raw_id
     WHERE rp.entity_id IN (SELECT entity_id FROM subtree) AND pointer.entity_id NOT IN (SELECT entity_id FROM subtree)
     LIMIT 1), 0)::numeric;
$$ LANGUAGE sql;

-- a key that sorts entities in document order: nav order and sequence number of each level from the top
CREATE FUNCTION get_entity_hier_key(in_prod_id double precision, in_entity_id double precision) RETURNS varchar AS $$
  WITH RECURSIVE above AS (
    SELECT entity_id, parent_entity_id, rule_relation_id, entity_seq_no, 1 AS depth FROM prod_entity WHERE entity_id = in_entity_id
    UNION ALL
    SELECT pe.entity_id, pe.parent_entity_id, pe.rule_relation_id, pe.entity_seq_no, above.depth + 1
      FROM prod_entity pe JOIN above ON pe.entity_id = above.parent_entity_id)
  SELECT string_agg(to_char(coalesce(prr.nav_order, 0), 'FM00000') || '.' || to_char(coalesce(above.entity_seq_no, 0), 'FM0000000000.000'),
                    '/' ORDER BY above.depth DESC)::varchar
    FROM above LEFT JOIN prod_rule_relation prr ON prr.prod_id = in_prod_id AND prr.rule_relation_id = above.rule_relation_id;
$$ LANGUAGE sql;

-- the navigator text of the descendant_text_display option in_option_id (custom_rule_use_id): the
-- text of the first descendant_component below the entity (or below its first child_component),
-- with prefix and postfix, put before or after in_text with delimiter
CREATE FUNCTION descendant_text(in_option_id double precision, in_prod_id double precision, in_entity_id double precision,
  in_text varchar, OUT out_text varchar) AS $$
DECLARE
  arg record;
  descendant_rr varchar; child_rr varchar; place varchar; delimiter varchar; prefix varchar; postfix varchar;
  root_id double precision := in_entity_id;
  found_text varchar;
BEGIN
  out_text := in_text;
  FOR arg IN SELECT a.argument_name, crua.value FROM custom_rule_use_arg crua JOIN argument a ON a.argument_id = crua.argument_id
              WHERE crua.custom_rule_use_id = in_option_id LOOP
    CASE lower(arg.argument_name)
      WHEN 'descendant_component' THEN descendant_rr := arg.value;
      WHEN 'child_component' THEN child_rr := arg.value;
      WHEN 'position' THEN place := arg.value;
      WHEN 'delimiter' THEN delimiter := arg.value;
      WHEN 'prefix' THEN prefix := arg.value;
      WHEN 'postfix' THEN postfix := arg.value;
      ELSE NULL;
    END CASE;
  END LOOP;
  IF coalesce(child_rr, '') <> '' THEN
    SELECT coalesce((SELECT entity_id FROM prod_entity WHERE rule_relation_id = child_rr::double precision
                        AND parent_entity_id = in_entity_id ORDER BY entity_seq_no LIMIT 1), in_entity_id) INTO root_id;
  END IF;
  WITH RECURSIVE subtree AS (
    SELECT entity_id, rule_relation_id, raw_id FROM prod_entity WHERE entity_id = root_id
    UNION ALL
    SELECT pe.entity_id, pe.rule_relation_id, pe.raw_id FROM prod_entity pe JOIN subtree ON pe.parent_entity_id = subtree.entity_id)
  SELECT (SELECT string_agg(rt.text, '' ORDER BY rt.raw_seq_no) FROM raw_text rt WHERE rt.raw_id = subtree.raw_id) INTO found_text
    FROM subtree WHERE subtree.rule_relation_id = descendant_rr::double precision
   ORDER BY get_entity_hier_key(in_prod_id, subtree.entity_id) LIMIT 1;
  IF coalesce(found_text, '') = '' THEN RETURN; END IF;
  found_text := coalesce(prefix, '') || found_text || coalesce(postfix, '');
  delimiter := coalesce(nullif(delimiter, ''), ' ');
  IF coalesce(in_text, '') = '' THEN out_text := found_text;
  ELSIF lower(place) = 'before' THEN out_text := found_text || delimiter || in_text;
  ELSE out_text := in_text || delimiter || found_text;
  END IF;
END $$ LANGUAGE plpgsql;

-- legacy conrefs under the entity: "#key" or "#primarykey/key" get the file part ("key.xml#key"), and
-- each conref whose target is found gets its variants row (flag 'c')
CREATE FUNCTION convert_legacy_conref(in_entity_id double precision) RETURNS void AS $$
DECLARE
  conref record;
  conref_value varchar; target varchar; target_id double precision;
BEGIN
  FOR conref IN
    WITH RECURSIVE subtree AS (
      SELECT entity_id FROM prod_entity WHERE entity_id = in_entity_id
      UNION ALL
      SELECT pe.entity_id FROM prod_entity pe JOIN subtree ON pe.parent_entity_id = subtree.entity_id)
    SELECT pea.entity_id, pea.attribute_link_id, pea.varchar2_var
      FROM prod_entity_attribute pea JOIN attribute_link al ON al.attribute_link_id = pea.attribute_link_id
     WHERE lower(al.sgml_name) = 'conref' AND pea.varchar2_var IS NOT NULL
       AND pea.entity_id IN (SELECT entity_id FROM subtree)
  LOOP
    conref_value := conref.varchar2_var;
    IF left(conref_value, 1) = '#' THEN
      conref_value := split_part(substr(conref_value, 2), '/', 1) || '.xml' || conref_value;
      UPDATE prod_entity_attribute SET varchar2_var = conref_value
       WHERE entity_id = conref.entity_id AND attribute_link_id = conref.attribute_link_id;
    END IF;
    target := split_part(conref_value, '#', 2);
    IF position('/' IN target) > 0 THEN
      SELECT pe.entity_id INTO target_id FROM prod_entity pe JOIN prod_entity pr ON pr.entity_id = pe.primary_entity_id
       WHERE pr.client_key = split_part(target, '/', 1) AND pe.client_key = split_part(target, '/', 2) LIMIT 1;
    ELSE
      SELECT entity_id INTO target_id FROM prod_entity WHERE client_key = target AND entity_id = primary_entity_id LIMIT 1;
    END IF;
    IF target_id IS NOT NULL AND NOT EXISTS (SELECT 1 FROM variants WHERE variant_source_entity = conref.entity_id
                                              AND variant_target_entity = target_id AND variant_action_flag = 'c') THEN
      INSERT INTO variants (variant_source_entity, variant_target_entity, variant_action_flag, variant_username, variant_date)
        VALUES (conref.entity_id, target_id, 'c', current_setting('obvivia.username', true), localtimestamp(0));
    END IF;
  END LOOP;
END $$ LANGUAGE plpgsql;

-- a new raw_material row
CREATE FUNCTION insert_raw_material(in_raw_type_id double precision, in_new_flag varchar, in_language_id numeric,
  OUT out_raw_id numeric) AS $$
  INSERT INTO raw_material (raw_id, raw_type_id, new_flag, language_id)
    VALUES (nextval('seq_raw_id'), in_raw_type_id, in_new_flag, in_language_id) RETURNING raw_id::numeric;
$$ LANGUAGE sql;

-- raw_text_index keeps, for each stored text, its type, leading part and length (duplicate search);
-- kept by a trigger, so that the long texts the Java writes itself (WriteRawText) have their row too
CREATE FUNCTION raw_text_index_row() RETURNS trigger AS $$
BEGIN
  INSERT INTO raw_text_index (raw_id, raw_type_id, text_key, text_length)
    SELECT rm.raw_id, rm.raw_type_id, left(t.text, global_settings.get_textkey_width()), length(t.text)
      FROM raw_material rm, (SELECT string_agg(text, '' ORDER BY raw_seq_no) AS text FROM raw_text WHERE raw_id = NEW.raw_id) t
     WHERE rm.raw_id = NEW.raw_id
  ON CONFLICT (raw_id) DO UPDATE SET text_key = EXCLUDED.text_key, text_length = EXCLUDED.text_length;
  RETURN NULL;
END $$ LANGUAGE plpgsql;
CREATE TRIGGER raw_text_index_row AFTER INSERT ON raw_text FOR EACH ROW EXECUTE FUNCTION raw_text_index_row();

-- the raw_id of a text of the type: an identical stored one (out_dup_flag 'y'), else a new one ('n')
-- stored in chunks of Get_Text_Width; an empty text is a raw_material row without text
CREATE FUNCTION insert_text_raw_id(in_raw_type_id double precision, in_text varchar, in_language_id numeric,
  OUT out_raw_id numeric, OUT out_dup_flag varchar) AS $$
DECLARE
  width integer := global_settings.get_text_width();
BEGIN
  IF coalesce(in_text, '') = '' THEN
    SELECT rm.raw_id INTO out_raw_id FROM raw_material rm
     WHERE rm.raw_type_id = in_raw_type_id AND NOT EXISTS (SELECT 1 FROM raw_text_index rti WHERE rti.raw_id = rm.raw_id) LIMIT 1;
  ELSE
    SELECT rti.raw_id INTO out_raw_id FROM raw_text_index rti
     WHERE rti.raw_type_id = in_raw_type_id AND rti.text_key = left(in_text, global_settings.get_textkey_width())
       AND rti.text_length = length(in_text)
       AND (SELECT string_agg(text, '' ORDER BY raw_seq_no) FROM raw_text WHERE raw_id = rti.raw_id) = in_text
     LIMIT 1;
  END IF;
  IF out_raw_id IS NOT NULL THEN
    out_dup_flag := 'y';
    RETURN;
  END IF;
  out_raw_id := insert_raw_material(in_raw_type_id, 'y', in_language_id);
  INSERT INTO raw_text (raw_id, raw_seq_no, text)
    SELECT out_raw_id, n, substr(in_text, (n - 1) * width + 1, width) FROM generate_series(1, ceil(length(in_text)::numeric / width)::integer) n;
  out_dup_flag := 'n';
END $$ LANGUAGE plpgsql;

-- the raw_id of a pointer to in_entity_id (NULL: none) with its text: an identical stored pointer of
-- the type, else a new raw_material with its raw_pointer row and text
CREATE FUNCTION insert_ptr_raw_id(in_raw_type_id double precision, in_entity_id double precision, in_language_id numeric,
  in_text varchar, OUT out_raw_id double precision) AS $$
DECLARE
  width integer := global_settings.get_text_width();
BEGIN
  SELECT rm.raw_id INTO out_raw_id FROM raw_material rm JOIN raw_pointer rp ON rp.raw_id = rm.raw_id
   WHERE rm.raw_type_id = in_raw_type_id AND rp.entity_id IS NOT DISTINCT FROM in_entity_id
     AND (SELECT string_agg(text, '' ORDER BY raw_seq_no) FROM raw_text WHERE raw_id = rm.raw_id) IS NOT DISTINCT FROM nullif(in_text, '')
   LIMIT 1;
  IF out_raw_id IS NOT NULL THEN RETURN; END IF;
  out_raw_id := insert_raw_material(in_raw_type_id, 'y', in_language_id);
  INSERT INTO raw_pointer (raw_id, entity_id) VALUES (out_raw_id, in_entity_id);
  INSERT INTO raw_text (raw_id, raw_seq_no, text)
    SELECT out_raw_id, n, substr(in_text, (n - 1) * width + 1, width) FROM generate_series(1, ceil(length(in_text)::numeric / width)::integer) n;
END $$ LANGUAGE plpgsql;
