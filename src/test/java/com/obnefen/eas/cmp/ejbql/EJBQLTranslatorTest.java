/*
 * Builds a metamodel Product entity whose four CMP fields map one to one onto the columns of a
 * Product table keyed by id. It creates and fills that table in an in-memory HSQLDB database, then
 * judges EJBQLTranslator by the rows its SQL returns. schema must run first, because ids reads
 * both the shared product component and the db connection. Each call of ids attaches a fresh Query
 * to product, translates it, and builds SQL from the query's select, from and where clauses. The
 * rows are fixed: (1,'a',10,1), (2,'b',20,0), (3,"it's",30,5), (4,'d',5,2).
 */
package com.obnefen.eas.cmp.ejbql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.CMPField;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.Query;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * EJB QL text translated by EJBQLTranslator, as the container does, for an entity Product(id,
 * title, price, qty); the SQL is run on an in-memory HSQLDB table and checked by the rows it gives.
 */
class EJBQLTranslatorTest
{
	static Connection db;
	static EjbCmpEntityComponent product;

	@BeforeAll
	static void schema() throws Exception
	{
		DefaultMetaModelFactory factory = new DefaultMetaModelFactory();
		EjbJar jar = factory.createEjbJar();
		product = factory.createEjbCmpEntityComponent();
		product.setName("Product");
		product.setAbstractSchemaName("Product");
		jar.addModelElement(product);
		TableLayout table = factory.createTableLayout();
		product.addModelElement(table);
		table.setName("Product");
		TableKey pk = factory.createTableKey();
		pk.setTargetTable(table);
		table.setPrimaryKey(pk);
		// names and types are parallel arrays, and each name serves as CMP field, table field and
		// mangled column name, so they must match the CREATE TABLE columns below. Index 0, id,
		// becomes the only primary-key field.
		String[] names = { "id", "title", "price", "qty" };
		Class[] types = { Integer.class, String.class, Integer.class, Integer.class };
		for (int i = 0; i < names.length; i++) {
			CMPField cmp = factory.createCMPField();
			cmp.setName(names[i]);
			cmp.setType(types[i]);
			product.addModelElement(cmp);
			TableField field = factory.createTableField();
			field.setName(names[i]);
			field.setMangledName(names[i]);
			field.setJavaType(types[i]);
			table.addModelElement(field);
			cmp.addTableField(field);
			if (i == 0)
				pk.addField(field);
		}

		Class.forName("org.hsqldb.jdbcDriver");
		db = DriverManager.getConnection("jdbc:hsqldb:mem:ejbqltest", "sa", "");
		Statement st = db.createStatement();
		st.execute("CREATE TABLE Product (id INTEGER PRIMARY KEY, title VARCHAR(20), price INTEGER, qty INTEGER)");
		st.execute("INSERT INTO Product VALUES (1, 'a', 10, 1)");
		st.execute("INSERT INTO Product VALUES (2, 'b', 20, 0)");
		// The doubled quote is SQL's escape, so this title is it's; the literal test must produce
		// the same text from EJB QL's own '' escape.
		st.execute("INSERT INTO Product VALUES (3, 'it''s', 30, 5)");
		st.execute("INSERT INTO Product VALUES (4, 'd', 5, 2)");
		st.close();
	}

	@AfterAll
	static void close() throws Exception
	{
		// SHUTDOWN drops the in-memory database, so a later run with the same URL starts without
		// the Product table.
		db.createStatement().execute("SHUTDOWN");
		db.close();
	}

	/** Translates ejbql and returns the ids of the rows its SQL selects; ?n binds args[n-1]. */
	static String ids(String ejbql, Object[] args) throws Exception
	{
		Query query = new DefaultMetaModelFactory().createQuery();
		query.setEJBQLExpression(ejbql);
		// Each call adds another Query to product. translate must return true, and the EJB QL text
		// is the failure message.
		product.addModelElement(query);
		assertTrue(EJBQLTranslator.translate(query, new HashMap()), ejbql);
		String sql = "SELECT " + query.getSelectClause() + " FROM " + query.getFromClause()
				+ " WHERE " + query.getWhereClause();
		// Each ?n is rewritten to a plain ? in order of appearance and binds args[n-1]. For
		// example, '... OR p.price > ?1' with args {15} binds 15 to the single ?. args may be null
		// only when the text has no ?n.
		Matcher m = Pattern.compile("\\?(\\d+)").matcher(sql);
		StringBuffer jdbc = new StringBuffer();
		java.util.List bind = new java.util.ArrayList();
		while (m.find()) {
			bind.add(args[Integer.parseInt(m.group(1)) - 1]);
			m.appendReplacement(jdbc, "?");
		}
		m.appendTail(jdbc);
		PreparedStatement ps = db.prepareStatement(jdbc.toString());
		for (int i = 0; i < bind.size(); i++)
			ps.setObject(i + 1, bind.get(i));
		ResultSet rs = ps.executeQuery();
		// A TreeSet sorts the first column of each row, so the result does not depend on any ORDER
		// BY or on the order HSQLDB returns rows.
		TreeSet found = new TreeSet();
		while (rs.next())
			found.add(rs.getObject(1));
		ps.close();
		return found.toString();
	}

	@Test
	void findsTheRowsTheQueryMeans() throws Exception
	{
		// OR inside parentheses under AND; AND binds tighter than OR; * tighter than +
		assertEquals("[2]", ids("SELECT OBJECT(p) FROM Product p WHERE (p.price = 10 OR p.price = 20) AND p.qty = 0", null));
		// Trace: row 1 gives 10 + 1*2 = 12. Row 4 fails the sum (5 + 4 = 9), but NOT(qty 2 in
		// {1,0}) and 5 < 10 both hold. Rows 2 and 3 fail both sides. Reading + before * would give
		// (10+1)*2 = 22 and drop row 1.
		assertEquals("[1, 4]", ids("select object(p) from Product as p where p.price + p.qty * 2 = 12"
				+ " Or NoT (p.qty = 1 OR p.qty = 0) aNd p.price < 10", null));
		// Only row 1 matches: 10 - (1 - 1) = 10. Without the parentheses, 10 - 1 - 1 = 8 and no
		// row would match.
		assertEquals("[1]", ids("SELECT OBJECT(p) FROM Product p WHERE p.price - (p.qty - 1) = 10", null));
		// The AND inside NOT BETWEEN belongs to the range, not to the condition. Row 2's qty 0
		// lies outside 1..4, rows 1 and 4 (qty 1 and 2) lie inside, and row 3 fails price < 25.
		assertEquals("[2]", ids("SELECT OBJECT(p) FROM Product p WHERE p.price < 25 AND p.qty NOT BETWEEN 1 AND 4", null));
		// string literal with '' escape, input parameter, approximate numeric literal
		assertEquals("[2, 3]", ids("SELECT OBJECT(p) FROM Product p WHERE p.title = 'it''s' OR p.price > ?1",
				new Object[] { new Integer(15) }));
		// 1.5E1 is 15, so only prices 20 and 30 qualify.
		assertEquals("[2, 3]", ids("SELECT OBJECT(p) FROM Product p WHERE p.price >= 1.5E1", null));
	}

	@Test
	void acceptsThreeOrderByItems() throws Exception
	{
		// Rows with qty > 0 are 1, 3 and 4. Since ids sorts the ids, only the translation of a
		// three-item ORDER BY is under test, not the row order.
		assertEquals("[1, 3, 4]", ids("SELECT OBJECT(p) FROM Product p WHERE p.qty > 0 ORDER BY p.price, p.qty, p.title", null));
	}

	@Test
	void reportsSyntaxErrors()
	{
		// Each text must make translate return false rather than throw, whether the parser, the
		// lexer or the unterminated literal rejects it.
		String[] bad = { "SELECT OBJECT(p) FROM Product p WHERE p.price = = 1", // parser
				"SELECT OBJECT(p) FROM Product p WHERE p.price # 1", // lexer: no such token
				"SELECT OBJECT(p) FROM Product p WHERE p.title = 'open" }; // unterminated string
		for (int i = 0; i < bad.length; i++) {
			Query query = new DefaultMetaModelFactory().createQuery();
			query.setEJBQLExpression(bad[i]);
			product.addModelElement(query);
			assertFalse(EJBQLTranslator.translate(query, new HashMap()), bad[i]);
		}
	}
}
