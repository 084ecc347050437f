package com.obvivia.design;

import static org.junit.Assert.assertEquals;

import com.obvivia.TestDatabase;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Trees walked down from an entity (CONNECT BY queries), as Oracle returns them. */
public class ObviviaEntityFactoryTest
{
   private Connection connection;

   @Before
   public void setUp() throws Exception
   {
      TestDatabase.reload();
      connection = TestDatabase.connect();
      // 10 -> 11 (approved) -> 12, 10 -> 13 -> 14 (pending delete), 10 -> 15 (approved, of no rule relation) -> 16
      connection.createStatement().execute(
           "INSERT INTO raw_type (raw_type_id, raw_class_id) VALUES (4, 4);"
         + "INSERT INTO rule (rule_id, rule_name, raw_type_id) VALUES (1, 'book', 4), (2, 'para', 4);"
         + "INSERT INTO rule_relation VALUES (1, NULL, 1), (2, 1, 2);"
         + "INSERT INTO prod_entity (entity_id, parent_entity_id, rule_relation_id, entity_status_flag, pending_flag, primary_entity_id, prod_id)"
         + " VALUES (10, NULL, 1, 'd', 'n', 10, 1), (11, 10, 2, 'a', 'n', 10, 1), (12, 11, 2, 'd', 'n', 10, 1), (13, 10, 2, 'i', 'n', 10, 1),"
         + " (14, 13, 2, 'd', 'd', 10, 1), (15, 10, 99, 'a', 'n', 10, 1), (16, 15, 2, 'd', 'n', 10, 1);"
         + "INSERT INTO check_out (entity_id, username) VALUES (12, 'bob')");
   }

   @After
   public void tearDown() throws Exception
   {
      connection.close();
   }

   /** Deepest first, the start entity at level 1; the filter drops rows but not their subtrees. */
   @Test
   public void unapprovedDescendantsComeDeepestFirst() throws Exception
   {
      // 11 and 15 are approved and 14 is pending delete, so those rows drop out. 12 and 16 stay,
      // although they sit under approved entities.
      Vector entities = new ObviviaEntityFactory(connection).getAllUnapprovedDescendantsSkeletal(10.0, false, null);
      List<Double> ids = new ArrayList<>();
      for (Object entity : entities) ids.add(((ObviviaEntity) entity).getId());
      // Level 3 (12, 16) comes before level 2 (13), and the start entity 10 comes last.
      assertEquals(List.of(12.0, 16.0, 13.0, 10.0), ids);
   }

   /** The joins come before the walk, so 15 (no rule relation) and its subtree are not reached. */
   @Test
   public void allChildrenFollowTheJoinedRows() throws Exception
   {
      Hashtable children = new ObviviaEntityFactory(connection).getAllChildren(10.0, false);
      // 15 has no rule relation, so it drops out with 16. 14 stays, because this walk does not
      // filter out pending deletes.
      assertEquals("{10.0=[11.0, 13.0], 11.0=[12.0], 13.0=[14.0]}", ids(children));
   }

   /** The outer join to check_out keeps every entity; the start entity comes under its own parent. */
   @Test
   public void skeletalChildrenCarryTheirCheckOutUser() throws Exception
   {
      Hashtable children = new ObviviaEntityFactory(connection).getAllChildrenSkeletal(10.0, false, null);
      // The start entity's null parent is keyed as 0.0. 15 and 16 appear here, so no rule relation
      // join cuts them off.
      assertEquals("{0.0=[10.0], 10.0=[11.0, 13.0, 15.0], 11.0=[12.0], 13.0=[14.0], 15.0=[16.0]}", ids(children));
      assertEquals("bob", ((ObviviaEntity) ((Vector) children.get(11.0)).get(0)).getCheckOutUser());
      // An entity with no check_out row reads as "", not null.
      assertEquals("", ((ObviviaEntity) ((Vector) children.get(10.0)).get(0)).getCheckOutUser());
   }

   /** The table's entity ids by parent, both sorted. */
   private static String ids(Hashtable children)
   {
      // Hashtable order is not fixed, so the parents and each list of ids are sorted to make the
      // string comparable.
      List<String> parts = new ArrayList<>();
      for (Object parent : children.keySet())
      {
         List<Double> ids = new ArrayList<>();
         for (Object entity : (Vector) children.get(parent)) ids.add(((ObviviaEntity) entity).getId());
         Collections.sort(ids);
         parts.add(parent + "=" + ids);
      }
      Collections.sort(parts);
      return "{" + String.join(", ", parts) + "}";
   }
}
