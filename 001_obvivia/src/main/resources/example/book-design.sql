-- The README's example: a small product design ("Book") as rows of the design tables.
-- <book> (primary) holds a <title> and <chapter id="..">s; a <chapter> holds <title> and <para type="..">s.
-- Load view 1 and extract view 2 show the same elements and attributes.
-- Processing options: a chapter shows its title and id in the navigator (child_text_display, attribute_nav_display),
-- a chapter's id becomes its client key on load (client_key_load) and comes back from it on extract (client_key).
DELETE FROM prod WHERE prod_id = 1;
DELETE FROM raw_type WHERE raw_type_id = 1;
DELETE FROM wrapper WHERE wrapper_id BETWEEN 1 AND 4;
DELETE FROM rule WHERE rule_id BETWEEN 1 AND 4;
DELETE FROM rule_relation WHERE rule_relation_id BETWEEN 1 AND 5;
DELETE FROM prod_rule_relation WHERE prod_id = 1;
DELETE FROM attribute_link WHERE attribute_link_id IN (1, 2);
DELETE FROM prod_rule_attribute WHERE prod_id = 1;
DELETE FROM custom_rule WHERE custom_rule_id BETWEEN 1 AND 4;
DELETE FROM custom_rule_table_use WHERE custom_rule_id BETWEEN 1 AND 4;
DELETE FROM argument WHERE argument_id IN (1, 2);
DELETE FROM custom_rule_use_arg WHERE custom_rule_use_id BETWEEN 1 AND 4;
DELETE FROM prod_rule_custom WHERE prod_id = 1;
DELETE FROM version WHERE version_id IN (1, 2);
DELETE FROM wrapper_relation WHERE wrapper_relation_id BETWEEN 1 AND 5;
DELETE FROM version_wrapper_relation WHERE version_id IN (1, 2);
DELETE FROM version_attribute_link WHERE version_id IN (1, 2);
DELETE FROM version_attribute_link_custom WHERE version_id IN (1, 2);

-- the collection and its components
INSERT INTO prod (prod_id, prod_name, prod_abbrev) VALUES (1, 'Book', 'BK');
INSERT INTO raw_type (raw_type_id, raw_class_id, text_allowed) VALUES (1, 4, 'y');
INSERT INTO wrapper (wrapper_id, begin_tag, end_tag) VALUES (1, 'book', 'book'), (2, 'title', 'title'), (3, 'chapter', 'chapter'), (4, 'para', 'para');
INSERT INTO rule (rule_id, rule_name, wrapper_id, raw_type_id) VALUES (1, 'book', 1, 1), (2, 'title', 2, 1), (3, 'chapter', 3, 1), (4, 'para', 4, 1);
INSERT INTO rule_relation (rule_relation_id, parent_rule_id, child_rule_id) VALUES (1, NULL, 1), (2, 1, 2), (3, 1, 3), (4, 3, 2), (5, 3, 4);
INSERT INTO prod_rule_relation (prod_id, rule_relation_id, nav_order, match_criteria) VALUES
  (1, 1, 1, 'ck'), (1, 2, 1, 'rm'), (1, 3, 2, 'ck'), (1, 4, 1, 'rm'), (1, 5, 2, 'rm');
INSERT INTO attribute_link (attribute_link_id, sgml_name) VALUES (1, 'id'), (2, 'type');
INSERT INTO prod_rule_attribute (prod_id, rule_relation_id, attribute_link_id, seq_no) VALUES (1, 3, 1, 1), (1, 5, 2, 1);

-- processing options
INSERT INTO custom_rule (custom_rule_id, custom_rule_name) VALUES (1, 'attribute_nav_display'), (2, 'client_key_load'), (3, 'client_key'), (4, 'child_text_display');
INSERT INTO custom_rule_table_use (custom_rule_id, use, element) VALUES (2, 'load_attribute', 'Attribute'), (3, 'extract_attribute', 'Attribute');
INSERT INTO argument (argument_id, argument_name) VALUES (1, 'attr'), (2, 'child_component');
INSERT INTO custom_rule_use_arg (custom_rule_use_id, argument_id, value, arg_seq_no) VALUES (1, 1, 'id', 1), (4, 2, '4', 1);
INSERT INTO prod_rule_custom (prod_id, rule_relation_id, custom_rule_use_id, custom_rule_id, seq_no, use) VALUES
  (1, 3, 4, 4, 1, 'navigator_display'), (1, 3, 1, 1, 2, 'navigator_display');

-- load view 1 and extract view 2
INSERT INTO version (version_id, prod_id) VALUES (1, 1), (2, 1);
INSERT INTO wrapper_relation (wrapper_relation_id, parent_wrapper_id, child_wrapper_id) VALUES (1, NULL, 1), (2, 1, 2), (3, 1, 3), (4, 3, 2), (5, 3, 4);
INSERT INTO version_wrapper_relation (version_id, wrapper_relation_id, seq_no, placement, rule_relation_id, wrapper_flag, allow_as_top_level)
  SELECT v, wr, wr, 'na', wr, 's', CASE WHEN wr = 3 THEN 'y' ELSE 'n' END FROM (VALUES (1), (2)) vs(v), generate_series(1, 5) wr;
INSERT INTO version_attribute_link (version_id, wrapper_relation_id, attribute_link_id, seq_no) VALUES (1, 3, 1, 1), (1, 5, 2, 1), (2, 3, 1, 1), (2, 5, 2, 1);
INSERT INTO version_attribute_link_custom (version_id, wrapper_relation_id, attribute_link_id, custom_rule_use_id, custom_rule_id) VALUES
  (1, 3, 1, 2, 2), (2, 3, 1, 3, 3);
