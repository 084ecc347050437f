package oracle.jdbc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle database's SQL dialect (part of the OracleDriver stand-in): turns the
 * Oracle-only forms this program sends into PostgreSQL's. Only these forms are handled: START WITH ...
 * CONNECT BY PRIOR walks and level, (+) outer joins, DELETE without FROM, SYSDATE and its day
 * arithmetic, name.nextval, ROWNUM, to_date, and '' (which Oracle reads as NULL).
 */
final class OracleSql
{
   private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");
   private static final Pattern MASK = Pattern.compile("\uE002(\\d+)\uE003");
   private static final Pattern CLAUSE = Pattern.compile("(?i)\\b(FROM|WHERE|START\\s+WITH|CONNECT\\s+BY|ORDER\\s+BY|LIMIT)\\b");
   private static final Pattern OUTER = Pattern.compile("(\\w+)\\.\\w+\\s*\uE001");
   private static final Pattern JOIN = Pattern.compile("\\s*(\\w+)\\.\\w+\\s*=\\s*(\\w+)\\.\\w+\\s*");
   private static final Pattern PRIOR = Pattern.compile("(?i)\\s*PRIOR\\s+(\\S+)\\s*=\\s*(\\S+)\\s*");
   private static final Pattern LEVEL = Pattern.compile("(?i)\\blevel\\b");
   private static final Pattern BLOB_BLOCK = Pattern.compile("(?is)\\s*BEGIN\\s+UPDATE\\s+(\\w+)\\s+SET\\s+(\\w+)\\s*=\\s*empty_blob(?:\\s*\\(\\s*\\))?"
      + "\\s+WHERE\\s+(.*?)\\s+RETURN\\s+\\w+\\s+INTO\\s+\\?\\s*;\\s*END\\s*;\\s*");
   private static final Pattern AUTONOMOUS = Pattern.compile("(?is)\\s*DECLARE\\s+PRAGMA\\s+AUTONOMOUS_TRANSACTION\\s*;\\s*BEGIN\\s+(.*?)\\s*;\\s*COMMIT\\s*;\\s*END\\s*;\\s*");

   private OracleSql() { }

   /** The PostgreSQL form of an SQL text; JDBC call escapes ({call ...}) are left to pgjdbc. */
   static String translate(String sql)
   {
      if (sql == null || sql.trim().startsWith("{")) return sql;
      // string literals are set aside, so that nothing below looks inside them
      List<String> literals = new ArrayList<>();
      Matcher m = LITERAL.matcher(sql);
      StringBuffer sb = new StringBuffer();
      while (m.find())
      {
         literals.add(m.group());
         m.appendReplacement(sb, m.group().equals("''") ? "NULL" : "\uE002" + (literals.size() - 1) + "\uE003");
      }
      String s = m.appendTail(sb).toString().replaceAll("\\s*\\(\\+\\)", " \uE001");

      // In Oracle, rownum is numbered before ORDER BY, and rownum = n with n above 1 gives no
      // rows. Here both forms become a LIMIT on the ordered rows.
      m = Pattern.compile("(?i)\\s+AND\\s+rownum\\s*(<=|=)\\s*(\\d+)").matcher(s);
      if (m.find()) s = s.substring(0, m.start()) + s.substring(m.end()) + " LIMIT " + m.group(2);
      for (int n = 1, p; (p = indexOf(s, "(?i)\\bSTART\\s+WITH\\b")) >= 0; n++) s = around(s, p, true, n);
      for (String t; s.indexOf('\uE001') >= 0 && !(t = around(s, s.indexOf('\uE001'), false, 0)).equals(s); ) s = t;
      s = s.replace(" \uE001", " (+)");
      s = s.replaceFirst("(?i)^(\\s*DELETE\\s+)(?!FROM\\b)", "$1FROM ")
         .replaceAll("(?i)\\bSYSDATE\\s*([-+])\\s*(\\d+(?:\\.\\d+)?)", "(SYSDATE $1 $2 * interval '1 day')")
         .replaceAll("(?i)\\bSYSDATE\\b", "CAST(statement_timestamp() AS timestamp(0))")
         .replaceAll("(?i)\\b(\\w+)\\.nextval\\b", "nextval('$1')")
         .replaceAll("(?i)\\bto_date\\s*\\(", "to_timestamp(");

      m = MASK.matcher(s);
      sb = new StringBuffer();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
      return m.appendTail(sb).toString();
   }

   /** For the BEGIN UPDATE ... SET c = empty_blob ... RETURN c INTO ?; END; block: the UPDATE that writes the column from parameter 1. */
   static String blobUpdate(String sql)
   {
      Matcher m = BLOB_BLOCK.matcher(sql);
      return m.matches() ? translate("UPDATE " + m.group(1) + " SET " + m.group(2) + " = ? WHERE " + m.group(3)) : null;
   }

   /** For the DECLARE PRAGMA AUTONOMOUS_TRANSACTION; BEGIN statement; COMMIT; END; block: its statement. */
   static String autonomous(String sql)
   {
      Matcher m = AUTONOMOUS.matcher(sql);
      return m.matches() ? m.group(1) : null;
   }

   private static int indexOf(String s, String regex)
   {
      Matcher m = Pattern.compile(regex).matcher(s);
      return m.find() ? m.start() : -1;
   }

   /** Rewrites the query around position p: the whole text, or the inside of the parentheses holding p. */
   private static String around(String s, int p, boolean walk, int n)
   {
      int b = p, e = p;
      for (int d = 0; b > 0; b--)
      {
         char c = s.charAt(b - 1);
         if (c == ')') d++;
         else if (c == '(' && d-- == 0) break;
      }
      for (int d = 0; e < s.length(); e++)
      {
         char c = s.charAt(e);
         if (c == '(') d++;
         else if (c == ')' && d-- == 0) break;
      }
      String q = s.substring(b, e);
      return s.substring(0, b) + (walk ? connectBy(q, n) : outerJoin(q)) + s.substring(e);
   }

   /** The query's text with everything inside parentheses blanked, so that only its own keywords show. */
   private static String flat(String q)
   {
      StringBuilder f = new StringBuilder(q);
      for (int i = 0, d = 0; i < q.length(); i++)
      {
         char c = q.charAt(i);
         if (c == ')') d--;
         if (d > 0) f.setCharAt(i, ' ');
         if (c == '(') d++;
      }
      return f.toString();
   }

   private static List<String> split(String text, String regex)
   {
      List<String> parts = new ArrayList<>();
      if (text == null) return parts;
      Matcher m = Pattern.compile(regex).matcher(flat(text));
      int from = 0;
      while (m.find())
      {
         parts.add(text.substring(from, m.start()).trim());
         from = m.end();
      }
      parts.add(text.substring(from).trim());
      return parts;
   }

   /** A query's parts: [0] SELECT and its list, [1] FROM, [2] WHERE, [3] START WITH, [4] CONNECT BY, [5] ORDER BY/LIMIT onwards. */
   private static String[] clauses(String q)
   {
      String[] c = new String[6];
      Matcher m = CLAUSE.matcher(flat(q));
      int from = 0;
      String last = null;
      while (m.find())
      {
         String k = m.group(1).toUpperCase().replaceAll("\\s+", " ");
         if (last == null) c[0] = q.substring(0, m.start());
         else put(c, last, q.substring(from, m.start()));
         if (k.equals("ORDER BY") || k.equals("LIMIT"))
         {
            c[5] = q.substring(m.start());
            return c;
         }
         last = k;
         from = m.end();
      }
      put(c, last, q.substring(from));
      c[5] = "";
      return c;
   }

   private static void put(String[] c, String k, String text)
   {
      c[k.equals("FROM") ? 1 : k.equals("WHERE") ? 2 : k.equals("START WITH") ? 3 : 4] = text.trim();
   }

   /** The FROM list with each table joined by (+) terms made a LEFT JOIN; those terms leave the list. */
   private static String joins(String from, List<String> terms)
   {
      List<String> items = split(from, ",");
      StringBuilder outer = new StringBuilder();
      for (Iterator<String> it = terms.iterator(); it.hasNext(); )
      {
         String t = it.next();
         Matcher m = OUTER.matcher(t);
         if (!m.find()) continue;
         it.remove();
         for (Iterator<String> i = items.iterator(); i.hasNext(); )
         {
            String item = i.next();
            if (item.matches("(?is).*\\b" + m.group(1)))
            {
               i.remove();
               outer.append(" LEFT JOIN ").append(item).append(" ON ").append(t.replace(" \uE001", ""));
            }
         }
      }
      return outer.length() == 0 ? from : String.join(" CROSS JOIN ", items) + outer;
   }

   private static String outerJoin(String q)
   {
      String[] c = clauses(q);
      List<String> terms = split(c[2], "(?i)\\bAND\\b");
      String from = joins(c[1], terms);
      return c[0] + " FROM " + from + (terms.isEmpty() ? "" : " WHERE " + String.join(" AND ", terms)) + " " + c[5];
   }

   /**
    * A hierarchical query as a recursive CTE, in Oracle's meaning: the FROM list and its join terms
    * are joined first and walked, the START WITH rows are at level 1, the other WHERE terms filter the
    * walked rows afterwards. Rows are followed by the ctid of the table the walk is over.
    */
   private static String connectBy(String q, int n)
   {
      String[] c = clauses(q);
      List<String> terms = split(c[2], "(?i)\\bAND\\b");
      String from = joins(c[1], terms);
      List<String> join = new ArrayList<>(), post = new ArrayList<>();
      for (String t : terms)
      {
         Matcher m = JOIN.matcher(t);
         (m.matches() && !m.group(1).equalsIgnoreCase(m.group(2)) ? join : post).add(t);
      }
      // Only PRIOR on the left of one equality is read. Oracle also takes PRIOR on the right and
      // further conditions, which throw IllegalStateException here.
      Matcher prior = PRIOR.matcher(c[4]);
      prior.matches();
      String x = prior.group(1), y = prior.group(2);
      String[] first = split(c[1], ",").get(0).split("\\s+");
      String a = x.contains(".") ? x.substring(0, x.indexOf('.')) : first[first.length - 1];
      String h = "hier" + n, j = join.isEmpty() ? "" : String.join(" AND ", join) + " AND ";
      // the filter comes first, so the parameters keep the order they have in the Oracle text
      StringBuilder w = new StringBuilder("WITH RECURSIVE ");
      if (!post.isEmpty()) w.append(h).append("f AS (SELECT ").append(a).append(".ctid AS hid FROM ").append(from)
         .append(" WHERE ").append(j).append(String.join(" AND ", post)).append("), ");
      // UNION ALL recursion does not end on a loop in the data, where Oracle raises an error. Its
      // rows also come without Oracle's depth-first order.
      w.append(h).append("(hid, hk, lvl) AS (SELECT ").append(a).append(".ctid, ").append(x).append(", 1 FROM ").append(from)
         .append(" WHERE ").append(j).append(c[3]).append(" UNION ALL SELECT ").append(a).append(".ctid, ").append(x).append(", ")
         .append(h).append(".lvl + 1 FROM ").append(from).append(", ").append(h).append(" WHERE ").append(j).append(y)
         .append(" = ").append(h).append(".hk) ");
      // Level is replaced only in the select list and from ORDER BY on, not in WHERE terms as
      // Oracle allows.
      w.append(LEVEL.matcher(c[0]).replaceAll(h + ".lvl AS level")).append(" FROM ").append(from).append(", ").append(h)
         .append(" WHERE ").append(j).append(a).append(".ctid = ").append(h).append(".hid");
      if (!post.isEmpty()) w.append(" AND ").append(a).append(".ctid IN (SELECT hid FROM ").append(h).append("f)");
      return w.append(" ").append(LEVEL.matcher(c[5]).replaceAll(h + ".lvl")).toString();
   }
}
