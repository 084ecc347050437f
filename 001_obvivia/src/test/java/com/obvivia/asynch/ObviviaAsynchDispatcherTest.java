package com.obvivia.asynch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvivia.TestDatabase;
import com.obvivia.api.ObviviaDisplayAPI;
import com.obvivia.api.ObviviaLoadAPI;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;

import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The server jobs as the dispatcher runs them, in the server's way, on the README's example:
 * the Book design, book.xml and the job records of book-jobs.sql.
 */
public class ObviviaAsynchDispatcherTest
{
   private static final String BOOK = "<book><title>Salt &amp; Stone</title><chapter id=\"c1\"><title>Beginnings</title>"
      + "<para type=\"intro\">A cat &amp; a mouse.<!-- and a dog --></para><para>They run.</para></chapter>"
      + "<chapter id=\"c2\"><title>Endings</title><para>They run.</para><para>The end.</para></chapter></book>";

   private Connection connection;

   @Before
   public void setUp() throws Exception
   {
      TestDatabase.reload();
      connection = TestDatabase.connect();
      connection.createStatement().execute(resource("/example/book-design.sql") + resource("/example/book-jobs.sql"));
      setBook(1);
      System.setProperty("oracle.jserver.version", "test");
   }

   @After
   public void tearDown() throws Exception
   {
      System.clearProperty("oracle.jserver.version");
      // the end of this thread's database session, which a call spec (display text) uses
      new oracle.jdbc.driver.OracleDriver().defaultConnection().close();
      connection.close();
   }

   /** The image is prepared for its load view, the root tied to its component. */
   @Test
   public void prepareImageForLoad() throws Exception
   {
      run(9, 1);
      assertEquals("0.0", parameter(1, "returnValue"));
      Element root = new SAXBuilder().build(new StringReader(value("SELECT convert_from(image_data, 'UTF8') FROM asynch_processes WHERE asynch_id = 1"))).getRootElement();
      assertEquals("1", root.getAttributeValue("obvivia.ruleRelationId"));
   }

   /** The load stores every component, its text once for equal texts, its attributes and client keys. */
   @Test
   public void load() throws Exception
   {
      loadBook();
      assertEquals("Load completed successfully 100", status(1));
      assertEquals("T 1", value("SELECT alpha_tag || ' ' || primary_seq_no FROM primary_prod_entity WHERE primary_entity_id = 1"));
      assertEquals("10", value("SELECT count(*) FROM prod_entity WHERE primary_entity_id = 1"));
      assertEquals("c1 c2", value("SELECT string_agg(client_key, ' ' ORDER BY entity_id) FROM prod_entity WHERE rule_relation_id = 3"));
      ObviviaEntityFactory factory = new ObviviaEntityFactory(connection);
      ObviviaEntity para = factory.getEntityFromId(5.0);
      assertEquals("A cat &amp; a mouse.<!-- and a dog -->", factory.getTextData(para));
      assertEquals("intro", ((ObviviaEntityAttribute) para.getAttributes().get(2.0)).getValue());
      assertEquals("1", value("SELECT count(DISTINCT raw_id) FROM prod_entity WHERE entity_id IN (6, 9)"));
   }

   /** The extract writes the book back as it was loaded. */
   @Test
   public void extract() throws Exception
   {
      loadBook();
      run(10, 2);
      assertEquals("1.0", parameter(2, "returnValue"));
      assertEquals(BOOK, value("SELECT convert_from(image_data, 'UTF8') FROM asynch_processes WHERE asynch_id = 2"));
   }

   /** A complete chapter validates and its id comes back. */
   @Test
   public void validate() throws Exception
   {
      loadBook();
      run(8, 3);
      assertEquals("3.0", parameter(3, "returnValue"));
      assertEquals("Successfully completed validation operation 100", status(3));
   }

   /** The book's drafts are approved. */
   @Test
   public void approveDescendants() throws Exception
   {
      loadBook();
      run(7, 4);
      assertEquals("0.0", parameter(4, "returnValue"));
      assertEquals("a", value("SELECT string_agg(DISTINCT entity_status_flag, '') FROM prod_entity"));
   }

   /** The book is copied as a new primary with its own sequence number and alpha tag. */
   @Test
   public void cloneAsPrimary() throws Exception
   {
      loadBook();
      run(2, 5);
      assertEquals("11.0", parameter(5, "returnValue"));
      assertEquals("U 2", value("SELECT alpha_tag || ' ' || primary_seq_no FROM primary_prod_entity WHERE primary_entity_id = 11"));
      assertEquals("10", value("SELECT count(*) FROM prod_entity WHERE primary_entity_id = 11"));
   }

   /** Chapter c1 is copied into the book as its third chapter. */
   @Test
   public void cloneAsComponent() throws Exception
   {
      loadBook();
      run(3, 6);
      assertEquals("11.0", parameter(6, "returnValue"));
      assertEquals("1 3 3", value("SELECT parent_entity_id || ' ' || rule_relation_id || ' ' || entity_seq_no FROM prod_entity WHERE entity_id = 11"));
      assertEquals("3", value("SELECT count(*) FROM prod_entity WHERE parent_entity_id = 11"));
   }

   /** Chapter c2 takes chapter c1's content. */
   @Test
   public void cloneOverwrite() throws Exception
   {
      loadBook();
      run(4, 7);
      assertEquals("7.0", parameter(7, "returnValue"));
      assertEquals("Beginnings|A cat &amp; a mouse.<!-- and a dog -->|They run.", value("SELECT string_agg(text, '|' ORDER BY entity_seq_no)"
         + " FROM prod_entity pe, raw_text rt WHERE pe.raw_id = rt.raw_id AND pe.parent_entity_id = 7"));
   }

   /** A clone whose record lacks the relinkPointers and validation flags takes them as off. */
   @Test
   public void cloneWithoutFlags() throws Exception
   {
      loadBook();
      connection.createStatement().execute("UPDATE asynch_processes SET parameters_xml = replace(parameters_xml,"
         + " '<relinkPointers>no</relinkPointers><validation>no</validation></parameters>', '</parameters>') WHERE asynch_id = 6");
      connection.commit();
      run(3, 6);
      assertEquals("11.0", parameter(6, "returnValue"));
   }

   /** A clone with relinking on copies a chapter that a pointer leads into; the pointer may not move, so the source stays. */
   @Test
   public void cloneWithRelink() throws Exception
   {
      loadBook();
      connection.createStatement().execute("INSERT INTO raw_pointer (raw_id, entity_id) SELECT raw_id, 5 FROM prod_entity WHERE entity_id = 8;"
         + "UPDATE asynch_processes SET parameters_xml = replace(parameters_xml, '<relinkPointers>no<', '<relinkPointers>yes<') WHERE asynch_id = 6");
      connection.commit();
      run(3, 6);
      assertEquals("11.0", parameter(6, "returnValue"));
      assertEquals("0", value("SELECT count(*) FROM prod_entity WHERE pending_flag = 'd'"));
   }

   /** generate_child_specific_clone on the book's clone_post gives the new primary a title of its own text. */
   @Test
   public void cloneGeneratesChild() throws Exception
   {
      connection.createStatement().execute("INSERT INTO custom_rule VALUES (5, 'generate_child_specific_clone'); INSERT INTO argument VALUES (5, 'text');"
         + "INSERT INTO custom_rule_use_arg VALUES (5, 2, '2', 1), (5, 5, 'Copy', 2);"
         + "INSERT INTO prod_rule_custom (prod_id, rule_relation_id, custom_rule_use_id, custom_rule_id, seq_no, use) VALUES (1, 1, 5, 5, 1, 'clone_post')");
      connection.commit();
      loadBook();
      run(2, 5);
      assertEquals("11.0", parameter(5, "returnValue"));
      assertEquals("Salt &amp; Stone|Copy", value("SELECT string_agg(text, '|' ORDER BY entity_seq_no)"
         + " FROM prod_entity pe, raw_text rt WHERE pe.raw_id = rt.raw_id AND pe.parent_entity_id = 11 AND pe.rule_relation_id = 2"));
   }

   /** add_sibling_attribute_simple on a cloned para's post_add sets the value on its siblings, on those with the attribute and on those without. */
   @Test
   public void cloneSetsSiblingAttribute() throws Exception
   {
      connection.createStatement().execute("UPDATE asynch_processes SET image_data = convert_to(replace(convert_from(image_data, 'UTF8'),"
         + " '<para>They run.</para></chapter>', '<para>They run.</para><para>They rest.</para></chapter>'), 'UTF8') WHERE asynch_id = 1;"
         + "INSERT INTO custom_rule VALUES (5, 'add_sibling_attribute_simple'); INSERT INTO argument VALUES (5, 'sibling_attribute'), (6, 'value');"
         + "INSERT INTO custom_rule_use_arg VALUES (5, 5, '2', 1), (5, 6, 'x', 2);"
         + "INSERT INTO prod_rule_custom (prod_id, rule_relation_id, custom_rule_use_id, custom_rule_id, seq_no, use) VALUES (1, 5, 5, 5, 1, 'post_add')");
      connection.commit();
      loadBook();
      run(3, 6);
      assertEquals("x x none", value("SELECT string_agg(coalesce(varchar2_var, 'none'), ' ' ORDER BY entity_id) FROM prod_entity pe"
         + " LEFT JOIN prod_entity_attribute pea USING (entity_id) WHERE pe.rule_relation_id = 5 AND pe.parent_entity_id = " + parameter(6, "returnValue")));
   }

   /** Chapter c2 and its descendants are gone. */
   @Test
   public void delete() throws Exception
   {
      loadBook();
      run(5, 8);
      assertEquals("8.0", parameter(8, "returnValue"));
      assertEquals("0", value("SELECT count(*) FROM prod_entity WHERE entity_id = 7 OR parent_entity_id = 7"));
      assertEquals("6", value("SELECT count(*) FROM prod_entity"));
   }

   /** A chapter's navigator text comes from its processing options. */
   @Test
   public void displayText() throws Exception
   {
      loadBook();
      assertEquals("chapter: Beginnings c1", ObviviaDisplayAPI.GetEntityDisplayText(3));
   }

   /** The code's version. */
   @Test
   public void codeVersion()
   {
      String[] version = new String[1];
      ObviviaLoadAPI.getObviviaJavaVersion(version);
      assertTrue(version[0].startsWith("ObviviaJava code version: "));
   }

   /** A job record without a parameter the job needs gets the job's own error, and -1. */
   @Test
   public void missingParameter() throws Exception
   {
      connection.createStatement().execute("UPDATE asynch_processes SET parameters_xml = '<parameters><user>ann</user></parameters>' WHERE asynch_id = 8");
      connection.commit();
      run(5, 8);
      assertEquals("-1.0", parameter(8, "returnValue"));
      assertTrue(parameter(8, "error").contains("Could not find EntityId parameter for asynchronous process."));
      assertEquals("Delete process could not complete 0", status(8));
   }

   /** An extract of an entity that does not exist answers -1, its status 0 %. */
   @Test
   public void extractOfMissingEntity() throws Exception
   {
      connection.createStatement().execute("UPDATE asynch_processes SET parameters_xml = replace(parameters_xml, '<entityId>1<', '<entityId>987654<') WHERE asynch_id = 2");
      connection.commit();
      run(10, 2);
      assertEquals("-1.0", parameter(2, "returnValue"));
      assertEquals("Extract could not process the submitted XML! 0", status(2));
   }

   /** A load cancelled at the user's request stores nothing and answers -2; its status stays, although the job rolls back. */
   @Test
   public void cancelledLoad() throws Exception
   {
      run(9, 1);
      connection.createStatement().execute("UPDATE asynch_processes SET cancel_flag = 'y' WHERE asynch_id = 1");
      connection.commit();
      run(1, 1);
      assertEquals("-2.0", parameter(1, "returnValue"));
      assertEquals("Load cancelled at user's request! 0", status(1));
      assertEquals("0", value("SELECT count(*) FROM prod_entity"));
   }

   /** A load into a hierarchy that another process has checked out waits, and runs when it is checked in. */
   @Test
   public void simultaneousLoadWaits() throws Exception
   {
      loadBook();
      connection.createStatement().execute("INSERT INTO asynch_processes (asynch_id, parameters_xml, image_data)"
         + " SELECT 9, replace(parameters_xml, '<user>', '<entityId>1</entityId><user>'), NULL FROM asynch_processes WHERE asynch_id = 1");
      setBook(9);
      run(9, 9);
      ObviviaLoadAPI other = new ObviviaLoadAPI(connection);
      ProcessSynchronizer synchronizer = new ProcessSynchronizer();
      String previousUser = synchronizer.CheckOut(other, 99.0, 1.0);
      connection.commit();

      ObviviaAsynchDispatcher dispatcher = new ObviviaAsynchDispatcher();
      dispatcher.dispatch(new ObviviaAsynchMessageType(new BigDecimal(9), new BigDecimal(1)));
      while (!"7".equals(value("SELECT percent_complete FROM asynch_status WHERE asynch_id = 9")))
         Thread.sleep(100);
      synchronizer.CheckIn(other, 99.0, 1.0, previousUser);
      connection.commit();
      dispatcher.quit();

      assertEquals("1.0", parameter(9, "returnValue"));
      assertEquals("0", value("SELECT count(*) FROM check_out"));
   }

   private void setBook(double _id) throws Exception
   {
      PreparedStatement image = connection.prepareStatement("UPDATE asynch_processes SET image_data = ? WHERE asynch_id = ?");
      image.setBytes(1, resource("/example/book.xml").getBytes(StandardCharsets.UTF_8));
      image.setDouble(2, _id);
      image.executeUpdate();
      connection.commit();
   }

   private void loadBook() throws Exception
   {
      run(9, 1);
      run(1, 1);
      assertEquals("1.0", parameter(1, "returnValue"));
   }

   static String resource(String _name) throws Exception
   {
      return new String(ObviviaAsynchDispatcherTest.class.getResourceAsStream(_name).readAllBytes(), StandardCharsets.UTF_8);
   }

   private void run(int _type, double _id) throws Exception
   {
      ObviviaAsynchDispatcher dispatcher = new ObviviaAsynchDispatcher();
      dispatcher.dispatch(new ObviviaAsynchMessageType(new BigDecimal(_id), new BigDecimal(_type)));
      dispatcher.quit();
   }

   private String parameter(double _id, String _name) throws Exception
   {
      return new SAXBuilder().build(new StringReader(value("SELECT parameters_xml FROM asynch_processes WHERE asynch_id = " + _id)))
         .getRootElement().getChildText(_name);
   }

   private String status(double _id) throws Exception
   {
      return value("SELECT status_message || ' ' || percent_complete FROM asynch_status WHERE asynch_id = " + _id);
   }

   private String value(String _sql) throws Exception
   {
      connection.commit();
      ResultSet results = connection.createStatement().executeQuery(_sql);
      results.next();
      return results.getString(1);
   }
}
