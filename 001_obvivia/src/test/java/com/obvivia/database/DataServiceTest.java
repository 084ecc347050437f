package com.obvivia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvivia.TestDatabase;
import com.obvivia.api.ObviviaLoadAPI;
import com.obvivia.design.ObviviaDocument;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The job record (asynch_processes) and the load, as the load API uses DataService. */
public class DataServiceTest
{
   private Connection connection;

   @Before
   public void setUp() throws Exception
   {
      TestDatabase.reload();
      connection = TestDatabase.connect();
   }

   @After
   public void tearDown() throws Exception
   {
      connection.close();
   }

   /** A job that fails still gets its return value and error written into its parameters. */
   @Test
   public void failedJobWritesResultAndErrorIntoItsParameters() throws Exception
   {
      addJob(1, "<entityId>7</entityId>", null);
      ObviviaLoadAPI api = new ObviviaLoadAPI(connection);
      String[] errors = new String[1];
      double retVal = api.load(1.0, errors);
      api.WriteRetValAndError(1.0, errors, retVal);

      Element parameters = parameters(1);
      assertEquals("7", parameters.getChildText("entityId"));
      assertEquals("-1.0", parameters.getChildText("returnValue"));
      assertTrue(parameters.getChildText("error").contains("Could not determine user for asynchronous process."));
   }

   /** The image of a job is read with the job's version, encoding, alpha tag, sequence number and file name. */
   @Test
   public void storedImageIsReadWithTheJobsSettings() throws Exception
   {
      addJob(1, "<user>ann</user><versionId>3</versionId><encoding>UTF-8</encoding><alphaTag>A</alphaTag>"
         + "<primarySequenceNumber>5</primarySequenceNumber><fileName>a.xml</fileName>", "<doc><para>x</para></doc>");
      ObviviaDocument document = new ObviviaLoadAPI(connection).getDataService().getObviviaDocument(1.0, false);

      assertEquals(3.0, document.getLoadId(), 0);
      assertEquals("UTF-8", document.getEncoding());
      assertEquals("para", ((Element) document.getRoot().getChildren().get(0)).getName());
      assertEquals("A", document.getRoot().getAttributeValue("obvivia.primaryAlphaTag"));
      assertEquals("5.0", document.getRoot().getAttributeValue("obvivia.primarySequenceNumber"));
      assertEquals("a.xml", document.getRoot().getAttributeValue("obvivia.fileName"));
   }

   /** An image prepared and loaded becomes a primary and a component with its text and attribute; the job ends at 100 %. */
   @Test
   public void preparedImageIsLoadedIntoComponents() throws Exception
   {
      // collection 1: <doc> (primary) holds <para title="..">text</para>; load view 3
      connection.createStatement().execute(
           "INSERT INTO prod (prod_id, prod_name) VALUES (1, 'Docs');"
         + "INSERT INTO raw_type (raw_type_id, raw_class_id, text_allowed) VALUES (4, 4, 'y');"
         + "INSERT INTO wrapper (wrapper_id, begin_tag, end_tag) VALUES (1, 'doc', 'doc'), (2, 'para', 'para');"
         + "INSERT INTO rule (rule_id, rule_name, wrapper_id, raw_type_id) VALUES (1, 'doc', 1, 4), (2, 'para', 2, 4);"
         + "INSERT INTO rule_relation VALUES (1, NULL, 1), (2, 1, 2);"
         + "INSERT INTO prod_rule_relation (prod_id, rule_relation_id, nav_order, match_criteria) VALUES (1, 1, 1, 'ck'), (1, 2, 1, 'rm');"
         + "INSERT INTO attribute_link VALUES (1, 'title');"
         + "INSERT INTO prod_rule_attribute (prod_id, rule_relation_id, attribute_link_id, seq_no) VALUES (1, 2, 1, 1);"
         + "INSERT INTO version (version_id, prod_id) VALUES (3, 1);"
         + "INSERT INTO wrapper_relation VALUES (1, NULL, 1), (2, 1, 2);"
         + "INSERT INTO version_wrapper_relation (version_id, wrapper_relation_id, seq_no, placement, rule_relation_id, wrapper_flag)"
         + " VALUES (3, 1, 1, 'a', 1, 's'), (3, 2, 2, 'a', 2, 's')");
      addJob(1, "<user>ann</user><versionId>3</versionId><encoding>UTF-8</encoding><alphaTag>A</alphaTag>"
         + "<primarySequenceNumber>5</primarySequenceNumber>", "<doc><para title=\"T1\">Hello world</para></doc>");
      String[] errors = new String[1];
      assertEquals(0.0, ObviviaLoadAPI.prepareImageForLoad(1.0, 0.0, 0, errors), 0);

      double rootId = new ObviviaLoadAPI(connection).load(1.0, errors);

      assertEquals(null, errors[0]);
      ResultSet job = connection.createStatement().executeQuery("SELECT status_message, percent_complete FROM asynch_processes WHERE asynch_id = 1");
      job.next();
      assertEquals("Load completed successfully", job.getString(1));
      assertEquals(100, job.getInt(2));
      ResultSet primary = connection.createStatement().executeQuery("SELECT alpha_tag, primary_seq_no FROM primary_prod_entity WHERE primary_entity_id = " + rootId);
      primary.next();
      assertEquals("A", primary.getString(1));
      assertEquals(5, primary.getInt(2));
      ObviviaEntityFactory factory = new ObviviaEntityFactory(connection);
      ObviviaEntity para = (ObviviaEntity) factory.getEntityChildren(rootId).get(0);
      assertEquals("Hello world", factory.getTextData(para));
      assertEquals("T1", ((ObviviaEntityAttribute) para.getAttributes().get(1.0)).getValue());
   }

   private void addJob(double _id, String _parameters, String _image) throws Exception
   {
      PreparedStatement insert = connection.prepareStatement("INSERT INTO asynch_processes (asynch_id, parameters_xml, image_data) VALUES (?, ?, ?)");
      insert.setDouble(1, _id);
      insert.setString(2, "<parameters>" + _parameters + "</parameters>");
      insert.setBytes(3, _image == null ? null : _image.getBytes(StandardCharsets.UTF_8));
      insert.executeUpdate();
      connection.commit();
   }

   private Element parameters(double _id) throws Exception
   {
      ResultSet job = connection.createStatement().executeQuery("SELECT parameters_xml FROM asynch_processes WHERE asynch_id = " + _id);
      job.next();
      return new SAXBuilder().build(new StringReader(job.getString(1))).getRootElement();
   }
}
