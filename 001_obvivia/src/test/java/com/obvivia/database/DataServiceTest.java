/*
 * Checks that DataService turns a job row of asynch_processes into an ObviviaDocument. Each test
 * gets a freshly reloaded database and its own connection, closed afterwards. The test writes a
 * row through addJob and commits it, then reads it back through the load API's DataService. It
 * then checks the document's load id, encoding and root content, and the obvivia.* attributes set
 * on the root.
 */
package com.obvivia.database;

import static org.junit.Assert.assertEquals;

import com.obvivia.TestDatabase;
import com.obvivia.api.ObviviaLoadAPI;
import com.obvivia.design.ObviviaDocument;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The job record (asynch_processes) as the load API reads its image through DataService. */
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

   /** The image of a job is read with the job's version, encoding, alpha tag, sequence number and file name. */
   @Test
   public void storedImageIsReadWithTheJobsSettings() throws Exception
   {
      addJob(1, "<user>ann</user><versionId>3</versionId><encoding>UTF-8</encoding><alphaTag>A</alphaTag>"
         + "<primarySequenceNumber>5</primarySequenceNumber><fileName>a.xml</fileName>", "<doc><para>x</para></doc>");
      // Job id 1.0 is the row addJob wrote with id 1.
      ObviviaDocument document = new ObviviaLoadAPI(connection).getDataService().getObviviaDocument(1.0, false);

      // The load id is the job's versionId, 3.
      assertEquals(3.0, document.getLoadId(), 0);
      assertEquals("UTF-8", document.getEncoding());
      assertEquals("para", ((Element) document.getRoot().getChildren().get(0)).getName());
      assertEquals("A", document.getRoot().getAttributeValue("obvivia.primaryAlphaTag"));
      // Sequence number 5 from the parameters comes back as the text of a double, 5.0.
      assertEquals("5.0", document.getRoot().getAttributeValue("obvivia.primarySequenceNumber"));
      assertEquals("a.xml", document.getRoot().getAttributeValue("obvivia.fileName"));
   }

   private void addJob(double _id, String _parameters, String _image) throws Exception
   {
      PreparedStatement insert = connection.prepareStatement("INSERT INTO asynch_processes (asynch_id, parameters_xml, image_data) VALUES (?, ?, ?)");
      insert.setDouble(1, _id);
      // The caller's elements are wrapped in a single <parameters> root element.
      insert.setString(2, "<parameters>" + _parameters + "</parameters>");
      // A null image is written as SQL NULL; text is stored as UTF-8 bytes, matching the encoding
      // the parameters name.
      insert.setBytes(3, _image == null ? null : _image.getBytes(StandardCharsets.UTF_8));
      insert.executeUpdate();
      connection.commit();
   }

}
