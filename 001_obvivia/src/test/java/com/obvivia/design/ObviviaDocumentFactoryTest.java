/*
 * Round-trip tests for markup the document factory hides before parsing. setUp reloads the
 * database, connects and runs the example book design script. Each test stores its XML as job 1,
 * prepares and loads it, extracts the primary it became, and expects the exact input text back.
 */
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
      // The whole script runs as one statement string read from the classpath as UTF-8; it has to
      // follow reload so the design lands in the fresh database.
      connection.createStatement().execute(new String(getClass().getResourceAsStream("/example/book-design.sql").readAllBytes(), StandardCharsets.UTF_8));
   }

   @After
   public void tearDown() throws Exception
   {
      connection.close();
   }

   @Test
   public void commentComesBackAsWritten() throws Exception
   {
      assertEquals("<book><title>a <!-- see \"b\" --> c</title></book>", loadAndExtract("<book><title>a <!-- see \"b\" --> c</title></book>"));
   }

   @Test
   public void entityReferencesComeBackAsWritten() throws Exception
   {
      assertEquals("<book><title>a &amp; b &mdash; c&#160;d</title></book>", loadAndExtract("<book><title>a &amp; b &mdash; c&#160;d</title></book>"));
   }

   @Test
   public void cdataComesBackAsWritten() throws Exception
   {
      // The CDATA section holds & and a comment marker, and it must come back unchanged next to
      // the real comment before it.
      assertEquals("<book><title>a <!-- c --> <![CDATA[x & y <!--z-->]]></title></book>", loadAndExtract("<book><title>a <!-- c --> <![CDATA[x & y <!--z-->]]></title></book>"));
   }

   /** Prepares and loads the image as job 1 through the example's load view, then extracts the primary it became. */
   private String loadAndExtract(String _xml) throws Exception
   {
      // The job id is fixed at 1, so each test loads a single image into its freshly reloaded
      // database.
      PreparedStatement insert = connection.prepareStatement("INSERT INTO asynch_processes (asynch_id, parameters_xml, image_data) VALUES (1, ?, ?)");
      insert.setString(1, "<parameters><user>ann</user><versionId>1</versionId><encoding>UTF-8</encoding></parameters>");
      insert.setBytes(2, _xml.getBytes(StandardCharsets.UTF_8));
      insert.executeUpdate();
      connection.commit();
      String[] errors = new String[1];
      ObviviaLoadAPI.prepareImageForLoad(1.0, 0.0, 0, errors);
      // load returns the id of the primary the job became, and extract then reads that primary.
      double primaryId = new ObviviaLoadAPI(connection).load(1.0, errors);
      return new ObviviaExtractAPI(connection).extract(primaryId, 2.0, null);
   }
}
