package com.obnefen.eas.ejb.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.ejb.EjbServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CMP entities of an EJB jar deployed on the server of EjbServer, kept in the server's embedded
 * database through jdbc/ObnefenDB.
 */
class CmpEntityTest
{
	// ------------------------------------------------------------------- the beans

	public interface ItemHome extends EJBLocalHome
	{
		Item create(Integer id, String name, int price) throws CreateException;
		Item findByPrimaryKey(Integer id) throws FinderException;
		Collection findByPrice(int low, int high) throws FinderException;
		Collection findCheapOrA(int price) throws FinderException;
		Collection findNamed() throws FinderException;
		Collection findNotInPurchase() throws FinderException;
		Collection findShortNamesIn(Purchase purchase) throws FinderException;
		Collection namesOf(Integer purchaseId) throws FinderException;
	}

	public interface Item extends EJBLocalObject
	{
		String getName();
		int getPrice();
		void setPrice(int price);
		void addTag(Tag tag);
	}

	public static abstract class ItemBean implements EntityBean
	{
		public abstract Integer getId();
		public abstract void setId(Integer id);
		public abstract String getName();
		public abstract void setName(String name);
		public abstract int getPrice();
		public abstract void setPrice(int price);

		public abstract Purchase getPurchase();
		public abstract void setPurchase(Purchase purchase);
		public abstract Collection getTags();
		public abstract void setTags(Collection tags);
		public abstract Collection ejbSelectNames(Integer purchaseId) throws FinderException;

		public void addTag(Tag tag) { getTags().add(tag); }
		public Collection ejbHomeNamesOf(Integer purchaseId) throws FinderException { return new ArrayList(ejbSelectNames(purchaseId)); }

		public Integer ejbCreate(Integer id, String name, int price) throws CreateException
		{
			setId(id);
			setName(name);
			setPrice(price);
			return null;
		}
		public void ejbPostCreate(Integer id, String name, int price) { }
		public void setEntityContext(EntityContext ctx) { }
		public void unsetEntityContext() { }
		public void ejbLoad() { }
		public void ejbStore() { }
		public void ejbRemove() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	public interface PurchaseHome extends EJBLocalHome
	{
		Purchase create(Integer id) throws CreateException;
		Collection findWithoutItems() throws FinderException;
		Collection findWithItemOver(int price) throws FinderException;
	}

	public interface Purchase extends EJBLocalObject
	{
		void addItem(Item item);
		int itemCount();
	}

	public static abstract class PurchaseBean implements EntityBean
	{
		public abstract Integer getId();
		public abstract void setId(Integer id);
		public abstract Collection getItems();
		public abstract void setItems(Collection items);

		public void addItem(Item item) { getItems().add(item); }
		public int itemCount() { return getItems().size(); }
		public Integer ejbCreate(Integer id) throws CreateException { setId(id); return null; }
		public void ejbPostCreate(Integer id) { }
		public void setEntityContext(EntityContext ctx) { }
		public void unsetEntityContext() { }
		public void ejbLoad() { }
		public void ejbStore() { }
		public void ejbRemove() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	public interface TagHome extends EJBLocalHome
	{
		Tag create(String id) throws CreateException;
		Collection findTagsOf(Item item) throws FinderException;
	}

	public interface Tag extends EJBLocalObject
	{
		int itemCount();
	}

	public static abstract class TagBean implements EntityBean
	{
		public abstract String getId();
		public abstract void setId(String id);
		public abstract Collection getItems();
		public abstract void setItems(Collection items);

		public int itemCount() { return getItems().size(); }
		public String ejbCreate(String id) throws CreateException { setId(id); return null; }
		public void ejbPostCreate(String id) { }
		public void setEntityContext(EntityContext ctx) { }
		public void unsetEntityContext() { }
		public void ejbLoad() { }
		public void ejbStore() { }
		public void ejbRemove() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	public interface NoteHome extends EJBLocalHome
	{
		Note create(Integer id, String text) throws CreateException;
		Note findByPrimaryKey(Integer id) throws FinderException;
	}

	public interface Note extends EJBLocalObject
	{
		String getText();
		void setText(String text);
	}

	/** CMP 1.1: container-managed public fields. */
	public static class NoteBean implements EntityBean
	{
		public Integer id;
		public String text;
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public Integer ejbCreate(Integer id, String text) throws CreateException { this.id = id; this.text = text; return null; }
		public void ejbPostCreate(Integer id, String text) { }
		public void setEntityContext(EntityContext ctx) { }
		public void unsetEntityContext() { }
		public void ejbLoad() { }
		public void ejbStore() { }
		public void ejbRemove() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	static final String T = CmpEntityTest.class.getName() + "$";

	static String finder(String name, String params, String ejbql)
	{
		return "<query><query-method><method-name>" + name + "</method-name><method-params>" + params
				+ "</method-params></query-method><ejb-ql>" + ejbql + "</ejb-ql></query>";
	}

	static String entity(String name, String pkClass, String cmpVersion, String fields, String queries)
	{
		return "<entity><ejb-name>" + name + "</ejb-name><local-home>" + T + name + "Home</local-home><local>" + T
				+ name + "</local><ejb-class>" + T + name + "Bean</ejb-class><persistence-type>Container</persistence-type>"
				+ "<prim-key-class>" + pkClass + "</prim-key-class><reentrant>false</reentrant><cmp-version>" + cmpVersion
				+ "</cmp-version>" + (cmpVersion.equals("2.x") ? "<abstract-schema-name>" + name + "</abstract-schema-name>" : "")
				+ fields + "<primkey-field>id</primkey-field>" + queries + "</entity>";
	}

	static String field(String name)
	{
		return "<cmp-field><field-name>" + name + "</field-name></cmp-field>";
	}

	static String role(String ejbName, String multiplicity, String field, String type)
	{
		return "<ejb-relationship-role><ejb-relationship-role-name>" + ejbName + "-" + field
				+ "</ejb-relationship-role-name><multiplicity>" + multiplicity + "</multiplicity><relationship-role-source><ejb-name>"
				+ ejbName + "</ejb-name></relationship-role-source><cmr-field><cmr-field-name>" + field + "</cmr-field-name>"
				+ (type == null ? "" : "<cmr-field-type>" + type + "</cmr-field-type>") + "</cmr-field></ejb-relationship-role>";
	}

	static final String EJB_JAR = "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.1\"><enterprise-beans>"
			+ entity("Item", "java.lang.Integer", "2.x", field("id") + field("name") + field("price"),
					finder("findByPrice", "<method-param>int</method-param><method-param>int</method-param>",
							"SELECT OBJECT(i) FROM Item i WHERE i.price BETWEEN ?1 AND ?2 ORDER BY i.name")
					+ finder("findCheapOrA", "<method-param>int</method-param>",
							"SELECT OBJECT(i) FROM Item i WHERE (i.price &lt; ?1 OR i.name LIKE 'a%') AND NOT i.name = 'awl' ORDER BY i.price DESC")
					+ finder("findNamed", "",
							"SELECT OBJECT(i) FROM Item i WHERE i.name IN ('cup', 'a_e') OR i.name LIKE 'a\\_%' ESCAPE '\\' ORDER BY i.name")
					+ finder("findNotInPurchase", "", "SELECT OBJECT(i) FROM Item i WHERE i.purchase IS NULL AND ABS(i.price) &lt; 6")
					+ finder("findShortNamesIn", "<method-param>" + T + "Purchase</method-param>",
							"SELECT OBJECT(i) FROM Item i WHERE i.purchase = ?1 AND SUBSTRING(i.name, 1, 1) = 'a' ORDER BY i.name")
					+ "<query><query-method><method-name>ejbSelectNames</method-name><method-params><method-param>java.lang.Integer</method-param></method-params></query-method>"
					+ "<ejb-ql>SELECT i.name FROM Purchase p, IN(p.items) i WHERE p.id = ?1 ORDER BY i.name</ejb-ql></query>")
			+ entity("Purchase", "java.lang.Integer", "2.x", field("id"),
					finder("findWithoutItems", "", "SELECT OBJECT(p) FROM Purchase p WHERE p.items IS EMPTY")
					+ finder("findWithItemOver", "<method-param>int</method-param>",
							"SELECT DISTINCT OBJECT(p) FROM Purchase p, IN(p.items) i WHERE i.price &gt; ?1"))
			+ entity("Tag", "java.lang.String", "2.x", field("id"),
					finder("findTagsOf", "<method-param>" + T + "Item</method-param>",
							"SELECT OBJECT(t) FROM Tag t WHERE ?1 MEMBER OF t.items ORDER BY t.id"))
			+ entity("Note", "java.lang.Integer", "1.x", field("id") + field("text"), "")
			+ "</enterprise-beans><relationships>"
			+ "<ejb-relation><ejb-relation-name>Purchase-Item</ejb-relation-name>" + role("Purchase", "One", "items", "java.util.Collection")
			+ role("Item", "Many", "purchase", null) + "</ejb-relation>"
			+ "<ejb-relation><ejb-relation-name>Item-Tag</ejb-relation-name>" + role("Item", "Many", "tags", "java.util.Collection")
			+ role("Tag", "Many", "items", "java.util.Collection") + "</ejb-relation>"
			+ "</relationships><assembly-descriptor>"
			+ "<container-transaction><method><ejb-name>Item</ejb-name><method-name>*</method-name></method><trans-attribute>Required</trans-attribute></container-transaction>"
			+ "<container-transaction><method><ejb-name>Purchase</ejb-name><method-name>*</method-name></method><trans-attribute>Required</trans-attribute></container-transaction>"
			+ "<container-transaction><method><ejb-name>Tag</ejb-name><method-name>*</method-name></method><trans-attribute>Required</trans-attribute></container-transaction>"
			+ "</assembly-descriptor></ejb-jar>";

	static final String APP_CONF = "<obnefen-app-conf><enterprise-beans>"
			+ "<cmp-resource><jndi-name>jdbc/ObnefenDB</jndi-name></cmp-resource>"
			+ "</enterprise-beans><relationships>"
			+ "<ejb-relation><ejb-relation-name>Purchase-Item</ejb-relation-name>" + column("Item", "id", "purchase_id") + "</ejb-relation>"
			+ "<ejb-relation><ejb-relation-name>Item-Tag</ejb-relation-name>" + column("Item", "id", "tag_id")
			+ column("Tag", "id", "item_id") + "</ejb-relation>"
			+ "</relationships></obnefen-app-conf>";

	/** The column of the foreign key a role holds. */
	static String column(String ejbName, String field, String column)
	{
		return "<ejb-relationship-role><relationship-role-source><ejb-name>" + ejbName + "</ejb-name></relationship-role-source>"
				+ "<destination-key><cmp-field><field-name>" + field + "</field-name><db-field-name>" + column
				+ "</db-field-name></cmp-field></destination-key></ejb-relationship-role>";
	}

	// ------------------------------------------------------------------- the server

	static NamingService naming;

	@BeforeAll
	static void deploy() throws Exception
	{
		naming = (NamingService) EjbServer.service(NamingService.class);
		EjbServer.deploy("store", EJB_JAR, APP_CONF);
	}

	static Object home(String ejbName) throws Exception
	{
		return naming.cossLookup("default/default/local_ejb/store.jar/" + ejbName);
	}

	static List rows(String sql) throws Exception
	{
		Connection c = ((DataSource) new InitialContext().lookup("jdbc/ObnefenDB")).getConnection();
		ResultSet rs = c.createStatement().executeQuery(sql);
		List rows = new ArrayList();
		while (rs.next())
			rows.add(rs.getObject(1));
		c.close();
		return rows;
	}

	static List names(Collection items)
	{
		List names = new ArrayList();
		for (Iterator i = items.iterator(); i.hasNext();)
			names.add(((Item) i.next()).getName());
		return names;
	}

	// ------------------------------------------------------------------- the jobs

	@Test
	void entityIsCreatedLoadedUpdatedFoundAndRemovedInItsTable() throws Exception
	{
		ItemHome home = (ItemHome) home("Item");
		Item pen = home.create(new Integer(1), "pen", 3);
		assertEquals(List.of("pen"), rows("SELECT name FROM Item WHERE id = 1"));
		pen.setPrice(4);
		assertEquals(List.of(new Integer(4)), rows("SELECT price FROM Item WHERE id = 1"));
		Item found = home.findByPrimaryKey(new Integer(1));
		assertEquals("pen", found.getName());
		assertEquals(4, found.getPrice());
		found.remove();
		assertEquals(List.of(), rows("SELECT name FROM Item WHERE id = 1"));
		assertThrows(ObjectNotFoundException.class, () -> home.findByPrimaryKey(new Integer(1)));
	}

	@Test
	void tablesAreCreatedOnDeploy() throws Exception
	{
		List tables = rows("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TABLE_SCHEM = 'PUBLIC'");
		assertTrue(tables.containsAll(List.of("ITEM", "PURCHASE", "TAG", "NOTE", "ITEM_TAGS_ITEMS_TAG")), tables.toString());
	}

	@Test
	void findersSelectsAndRelationsGiveTheRowsTheirQueriesMean() throws Exception
	{
		ItemHome items = (ItemHome) home("Item");
		PurchaseHome purchases = (PurchaseHome) home("Purchase");
		TagHome tags = (TagHome) home("Tag");
		Item cup = items.create(new Integer(10), "cup", 5);
		Item bowl = items.create(new Integer(11), "bowl", 7);
		Item axe = items.create(new Integer(12), "axe", 20);
		Item awl = items.create(new Integer(13), "awl", 6);
		Item a_e = items.create(new Integer(14), "a_e", 30);
		Purchase full = purchases.create(new Integer(1));
		Purchase empty = purchases.create(new Integer(2));
		full.addItem(bowl);
		full.addItem(axe);
		full.addItem(awl);
		Tag red = tags.create("red");
		Tag big = tags.create("big");
		axe.addTag(red);
		axe.addTag(big);
		bowl.addTag(red);

		assertEquals(List.of("awl", "bowl", "cup"), names(items.findByPrice(5, 7)));
		// (a OR b) AND NOT c: the brackets hold
		assertEquals(List.of("a_e", "axe", "cup"), names(items.findCheapOrA(6)));
		assertEquals(List.of("a_e", "cup"), names(items.findNamed()));
		assertEquals(List.of("cup"), names(items.findNotInPurchase()));
		assertEquals(List.of("awl", "axe"), names(items.findShortNamesIn(full)));
		assertEquals(List.of("awl", "axe", "bowl"), new ArrayList(items.namesOf(new Integer(1))));

		// one-to-many through a foreign key, many-to-many through a join table
		assertEquals(3, full.itemCount());
		assertEquals(2, red.itemCount());
		assertEquals(1, purchases.findWithoutItems().size());
		assertTrue(empty.isIdentical((Purchase) purchases.findWithoutItems().iterator().next()));
		assertEquals(1, purchases.findWithItemOver(10).size());
		assertTrue(full.isIdentical((Purchase) purchases.findWithItemOver(10).iterator().next()));
		Collection axeTags = tags.findTagsOf(axe);
		assertEquals(2, axeTags.size());
	}

	@Test
	void cmp11EntityKeepsItsPublicFields() throws Exception
	{
		NoteHome home = (NoteHome) home("Note");
		Note note = home.create(new Integer(1), "first");
		note.setText("second");
		assertEquals("second", home.findByPrimaryKey(new Integer(1)).getText());
		note.remove();
		assertThrows(ObjectNotFoundException.class, () -> home.findByPrimaryKey(new Integer(1)));
	}
}
