package com.obvivia.design;

import static org.junit.Assert.assertEquals;

import com.obvivia.TestDatabase;
import com.obvivia.api.ObviviaExtractAPI;
import com.obvivia.api.ObviviaLoadAPI;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Markup the document factory hides before parsing comes back as written through a load and an extract. */
public class ObviviaDocumentFactoryTest
{
   private Connection connection;

   @Before
   public void setUp() throws Exception
   {
      TestDatabase.reload();
      connection = TestDatabase.connect();
      // collection 1: <doc> (primary) holds <para>text</para>; version 3 loads and extracts it
      connection.createStatement().execute(
           "INSERT INTO prod (prod_id, prod_name) VALUES (1, 'Docs');"
         + "INSERT INTO raw_type (raw_type_id, raw_class_id, text_allowed) VALUES (4, 4, 'y');"
         + "INSERT INTO wrapper (wrapper_id, begin_tag, end_tag) VALUES (1, 'doc', 'doc'), (2, 'para', 'para');"
         + "INSERT INTO rule (rule_id, rule_name, wrapper_id, raw_type_id) VALUES (1, 'doc', 1, 4), (2, 'para', 2, 4);"
         + "INSERT INTO rule_relation VALUES (1, NULL, 1), (2, 1, 2);"
         + "INSERT INTO prod_rule_relation (prod_id, rule_relation_id, nav_order, match_criteria) VALUES (1, 1, 1, 'ck'), (1, 2, 1, 'rm');"
         + "INSERT INTO version (version_id, prod_id) VALUES (3, 1);"
         + "INSERT INTO wrapper_relation VALUES (1, NULL, 1), (2, 1, 2);"
         + "INSERT INTO version_wrapper_relation (version_id, wrapper_relation_id, seq_no, placement, rule_relation_id)"
         + " VALUES (3, 1, 1, 'a', 1), (3, 2, 2, 'na', 2)");
   }

   @After
   public void tearDown() throws Exception
   {
      connection.close();
   }

   @Test
   public void commentComesBackAsWritten() throws Exception
   {
      assertEquals("<doc><para>a <!-- see \"b\" --> c</para></doc>", loadAndExtract("<doc><para>a <!-- see \"b\" --> c</para></doc>"));
   }

   @Test
   public void entityReferencesComeBackAsWritten() throws Exception
   {
      assertEquals("<doc><para>a &amp; b &mdash; c&#160;d</para></doc>", loadAndExtract("<doc><para>a &amp; b &mdash; c&#160;d</para></doc>"));
   }

   /** Prepares and loads the image as job 1, then extracts the primary it became. */
   private String loadAndExtract(String _xml) throws Exception
   {
      PreparedStatement insert = connection.prepareStatement("INSERT INTO asynch_processes (asynch_id, parameters_xml, image_data) VALUES (1, ?, ?)");
      insert.setString(1, "<parameters><user>ann</user><versionId>3</versionId><encoding>UTF-8</encoding></parameters>");
      insert.setBytes(2, _xml.getBytes(StandardCharsets.UTF_8));
      insert.executeUpdate();
      connection.commit();
      String[] errors = new String[1];
      ObviviaLoadAPI.prepareImageForLoad(1.0, 0.0, 0, errors);
      double primaryId = new ObviviaLoadAPI(connection).load(1.0, errors);
      return new ObviviaExtractAPI(connection).extract(primaryId, 3.0, null);
   }
}
