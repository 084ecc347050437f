/*
 * Tests how ObviviaProcessorManager fires the processing options of load view 3. setUp fills a
 * fresh database with one collection and its options, then reads the load view through
 * DataService. It takes the manager from a new ObviviaLoadController and builds a para element
 * under a doc root. Each test fires one use on para or its src attribute and checks what changed,
 * or checks that an option naming no class raises ObviviaOptionNotFoundException.
 */
package com.obvivia.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obvivia.TestDatabase;
import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;

import java.sql.Connection;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Options of a load view from the test database, fired through the manager of a load controller. */
public class ObviviaProcessorManagerTest
{
   private Connection connection;
   private ObviviaLoadView loadView;
   private ObviviaProcessorManager manager;
   /**
    * The element the options act on; setUp builds it anew, so one test's changes do not reach the
    * next.
    */
   private Element para;

   @Before
   public void setUp() throws Exception
   {
      TestDatabase.reload();
      connection = TestDatabase.connect();
      // collection 1: <doc> holds <para type=".." src=".."> and <note>; load view 3, where para
      // changes to note on type="n" (load_component_pre), cuts the extension of src
      // (load_attribute) and names an option with no class (load_component)
      connection.createStatement().execute(
           "INSERT INTO prod (prod_id, prod_name) VALUES (1, 'Docs');"
         + "INSERT INTO raw_type (raw_type_id, raw_class_id, text_allowed) VALUES (4, 4, 'y');"
         + "INSERT INTO wrapper (wrapper_id, begin_tag, end_tag) VALUES (1, 'doc', 'doc'), (2, 'para', 'para'), (3, 'note', 'note');"
         + "INSERT INTO rule (rule_id, rule_name, wrapper_id, raw_type_id) VALUES (1, 'doc', 1, 4), (2, 'para', 2, 4), (3, 'note', 3, 4);"
         + "INSERT INTO rule_relation VALUES (1, NULL, 1), (2, 1, 2), (3, 1, 3);"
         + "INSERT INTO prod_rule_relation (prod_id, rule_relation_id, nav_order) VALUES (1, 1, 1), (1, 2, 1), (1, 3, 2);"
         + "INSERT INTO version (version_id, prod_id) VALUES (3, 1);"
         + "INSERT INTO wrapper_relation VALUES (1, NULL, 1), (2, 1, 2), (3, 1, 3);"
         + "INSERT INTO version_wrapper_relation (version_id, wrapper_relation_id, seq_no, placement, rule_relation_id)"
         + " VALUES (3, 1, 1, 'a', 1), (3, 2, 2, 'a', 2), (3, 3, 3, 'a', 3);"
         + "INSERT INTO attribute_link VALUES (1, 'type'), (2, 'src');"
         + "INSERT INTO version_attribute_link VALUES (3, 2, 1, 1), (3, 2, 2, 2);"
         + "INSERT INTO custom_rule VALUES (1, 'change_load_component'), (2, 'remove_file_extension'), (3, 'no_such_option');"
         + "INSERT INTO argument VALUES (1, 'attribute name'), (2, 'component'), (3, 'value');"
         + "INSERT INTO custom_rule_use_arg VALUES (1, 1, '1', 1), (1, 2, '3', 2), (1, 3, 'n', 3);"
         + "INSERT INTO version_wrapper_rel_cust (version_id, wrapper_relation_id, custom_rule_use_id, custom_rule_id, use, seq_no)"
         + " VALUES (3, 2, 1, 1, 'load_component_pre', 1), (3, 2, 3, 3, 'load_component', 2);"
         + "INSERT INTO custom_rule_table_use VALUES (2, 'load_attribute', 'Attribute');"
         + "INSERT INTO version_attribute_link_custom (version_id, wrapper_relation_id, attribute_link_id, custom_rule_use_id, custom_rule_id)"
         + " VALUES (3, 2, 2, 2, 2)");
      DataService dataService = new DataService(connection);
      // Version 3 is the version_id that the inserted rows give to every wrapper relation,
      // attribute link and option.
      loadView = dataService.getLoadView(connection, 3.0);
      manager = new ObviviaLoadController(dataService, connection).getManager();
      // type="n" matches the value 'n' that use 1 takes as its third argument; src carries an
      // extension for the attribute option.
      para = new Element("para").setAttribute("type", "n").setAttribute("src", "pic.png");
      // The Document is not kept; building it makes doc a document root with para as its child.
      new Document(new Element("doc").addContent(para));
   }

   @After
   public void tearDown() throws Exception
   {
      connection.close();
   }

   /** change_load_component renames the element to the tag the change elements of the load view are kept under. */
   @Test
   public void elementOptionChangesTheElement() throws Exception
   {
      manager.generateLoadViewChangeElements(loadView);
      manager.fireElementEvent("load_component_pre", loadView, para);

      // The new tag ends in 3, the component argument that use 1 takes.
      assertEquals("obvivia.change.comp.3", para.getName());
      // The element's former tag is kept in an attribute.
      assertEquals("para", para.getAttributeValue("obvivia.original.tagname"));
      // find resolves the renamed path to a component of rule relation 3, the note relation that
      // use 1's component argument names.
      assertEquals(3.0, loadView.find("<doc><obvivia.change.comp.3>").getComponent().getRuleRelationId(), 0);
   }

   /** remove_file_extension, held by the attribute, changes the attribute and its element. */
   @Test
   public void attributeOptionChangesTheAttribute() throws Exception
   {
      // load_attribute reaches use 2 through version_attribute_link_custom, which ties src
      // (attribute link 2) of wrapper relation 2 to remove_file_extension.
      manager.fireAttributeLoadViewEvent("load_attribute", loadView, para.getAttribute("src"));

      assertEquals("pic", para.getAttributeValue("src"));
      // The cut value is also written to the element as obvivia.mmDescription.
      assertEquals("pic", para.getAttributeValue("obvivia.mmDescription"));
   }

   @Test
   public void optionWithNoClassIsNotFound() throws Exception
   {
      try
      {
         // Use 3 on wrapper relation 2 names custom rule 3, no_such_option, for the load_component
         // use.
         manager.fireElementEvent("load_component", loadView, para);
         fail();
      }
      catch (ObviviaOptionNotFoundException ex)
      {
         // The message ends with the option's custom rule name.
         assertEquals("No such class for Processing Option no_such_option", ex.getMessage());
      }
   }
}
