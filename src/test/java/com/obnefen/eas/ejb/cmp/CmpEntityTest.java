/*
 * Deploys two EJB jars once for all tests and checks their CMP entities against the rows of the
 * server's database. The descriptors are built as strings by the helpers entity, field, finder,
 * role and column. deploy first compiles shop.jar from SHOP and THING and deploys it with archive
 * deploy, then hands the store jar of the nested bean classes to EjbServer.deploy. Tests get local
 * homes through the NamingService and call create, finders and business methods. They read the
 * stored rows back through rows() on jdbc/ObnefenDB. The shop beans are not on the test's class
 * path, so call() reaches them by reflection. All tests share one server and one database, so each
 * test creates entities under keys that no other test uses.
 */
package com.obnefen.eas.ejb.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.ejb.EjbServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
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
 * database through jdbc/ObnefenDB; and a relation of a jar deployed with archive deploy.
 */
public class CmpEntityTest
{
	// ------------------------------------------------------------------- the beans

	public interface ItemHome extends EJBLocalHome
	{
		/**
		 * Matched by ItemBean.ejbCreate with the same parameters. The key comes from the id field
		 * named as primkey-field, not from ejbCreate's return value.
		 */
		Item create(Integer id, String name, int price) throws CreateException;
		Item findByPrimaryKey(Integer id) throws FinderException;
		/**
		 * Both bounds are inclusive (BETWEEN) and results are ordered by name. For 5 and 7,
		 * cup(5), awl(6) and bowl(7) come back as awl, bowl, cup.
		 */
		Collection findByPrice(int low, int high) throws FinderException;
		/**
		 * The query is (price < ?1 OR name LIKE 'a%') AND NOT name = 'awl', ordered by price
		 * descending. For 6 that gives a_e(30), axe(20), cup(5).
		 */
		Collection findCheapOrA(int price) throws FinderException;
		/**
		 * In the query, the Java text a\\_% becomes a\_% with ESCAPE '\'. The underscore is
		 * therefore literal, so axe and awl do not match and a_e does.
		 */
		Collection findNamed() throws FinderException;
		Collection findNotInPurchase() throws FinderException;
		/**
		 * SUBSTRING(i.name, 1, 1) = 'a' keeps only names starting with a among the items whose
		 * purchase is ?1.
		 */
		Collection findShortNamesIn(Purchase purchase) throws FinderException;
		/**
		 * Home business method. By the EJB naming rule, the container runs it as
		 * ItemBean.ejbHomeNamesOf.
		 */
		Collection namesOf(Integer purchaseId) throws FinderException;
	}

	public interface Item extends EJBLocalObject
	{
		String getName();
		int getPrice();
		void setPrice(int price);
		void addTag(Tag tag);
	}

	/**
	 * CMP 2.x bean. The container implements the abstract accessors: id, name and price come from
	 * the cmp-field entries, and purchase and tags from the relationships in EJB_JAR.
	 */
	public static abstract class ItemBean implements EntityBean
	{
		public abstract Integer getId();
		public abstract void setId(Integer id);
		public abstract String getName();
		public abstract void setName(String name);
		public abstract int getPrice();
		public abstract void setPrice(int price);

		/**
		 * Single-valued side of Purchase-Item. APP_CONF maps this relation to the column
		 * purchase_id.
		 */
		public abstract Purchase getPurchase();
		public abstract void setPurchase(Purchase purchase);
		/**
		 * One side of the many-to-many Item-Tag relation, which tablesAreCreatedOnDeploy expects
		 * in the join table ITEM_TAGS_ITEMS_TAG.
		 */
		public abstract Collection getTags();
		public abstract void setTags(Collection tags);
		/**
		 * Select method whose EJB-QL is the last query of Item in EJB_JAR. It returns the item
		 * names of purchase ?1, ordered by name.
		 */
		public abstract Collection ejbSelectNames(Integer purchaseId) throws FinderException;

		/**
		 * Adds to the container-managed collection. The test then expects Tag.itemCount on the
		 * other side to count this item.
		 */
		public void addTag(Tag tag) { getTags().add(tag); }
		/**
		 * Copies the select result into an ArrayList, so callers get a java.util.List that equals
		 * a List.of with the same names in order.
		 */
		public Collection ejbHomeNamesOf(Integer purchaseId) throws FinderException { return new ArrayList(ejbSelectNames(purchaseId)); }

		/**
		 * Sets the persistent fields through the abstract setters. It returns null, as a CMP
		 * ejbCreate does, because the container derives the key.
		 */
		public Integer ejbCreate(Integer id, String name, int price) throws CreateException
		{
			setId(id);
			setName(name);
			setPrice(price);
			return null;
		}
		public void ejbPostCreate(Integer id, String name, int price) { }
		/**
		 * The callbacks are empty because the container does all loading and storing.
		 */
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

	/**
	 * One side of Purchase-Item. Its items collection is held through the purchase_id column of
	 * the Item rows.
	 */
	public static abstract class PurchaseBean implements EntityBean
	{
		public abstract Integer getId();
		public abstract void setId(Integer id);
		public abstract Collection getItems();
		public abstract void setItems(Collection items);

		/**
		 * Linking an item here is what sets that item's purchase. Afterwards findNotInPurchase no
		 * longer returns it.
		 */
		public void addItem(Item item) { getItems().add(item); }
		/**
		 * Size of the relation collection. For the test's purchase 1 holding bowl, axe and awl,
		 * this is 3.
		 */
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

	/**
	 * Its primary key is the String id, for example "red".
	 */
	public static abstract class TagBean implements EntityBean
	{
		public abstract String getId();
		public abstract void setId(String id);
		public abstract Collection getItems();
		public abstract void setItems(Collection items);

		/**
		 * Counts the Item side of the many-to-many relation.
		 */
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
		/**
		 * Under CMP 1.x the container persists these public fields directly. id is the
		 * primkey-field and text is the other cmp-field.
		 */
		public Integer id;
		public String text;
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		/**
		 * Assigns the public fields itself and returns null.
		 */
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

	/**
	 * Binary-name prefix of the nested classes, so T + "ItemHome" names CmpEntityTest$ItemHome in
	 * a form that can be loaded by class name.
	 */
	static final String T = CmpEntityTest.class.getName() + "$";

	/**
	 * params is the inner XML of method-params, or an empty string for none. ejbql is inserted
	 * unescaped, so callers write < and > as &lt; and &gt;.
	 */
	static String finder(String name, String params, String ejbql)
	{
		return "<query><query-method><method-name>" + name + "</method-name><method-params>" + params
				+ "</method-params></query-method><ejb-ql>" + ejbql + "</ejb-ql></query>";
	}

	/**
	 * t is the class-name prefix: entity(T, "Item", ...) names T+"ItemHome", T+"Item" and
	 * T+"ItemBean". Only "2.x" gets an abstract-schema-name, which EJB-QL names such as Item refer
	 * to. primkey-field id is always added, so callers strip it where no such field exists.
	 */
	static String entity(String t, String name, String pkClass, String cmpVersion, String fields, String queries)
	{
		return "<entity><ejb-name>" + name + "</ejb-name><local-home>" + t + name + "Home</local-home><local>" + t
				+ name + "</local><ejb-class>" + t + name + "Bean</ejb-class><persistence-type>Container</persistence-type>"
				+ "<prim-key-class>" + pkClass + "</prim-key-class><reentrant>false</reentrant><cmp-version>" + cmpVersion
				+ "</cmp-version>" + (cmpVersion.equals("2.x") ? "<abstract-schema-name>" + name + "</abstract-schema-name>" : "")
				+ fields + "<primkey-field>id</primkey-field>" + queries + "</entity>";
	}

	static String field(String name)
	{
		return "<cmp-field><field-name>" + name + "</field-name></cmp-field>";
	}

	/**
	 * The role name is ejbName-field, for example Purchase-items. cmr-field-type is written only
	 * when type is non-null, which marks the collection-valued sides; pass null for a
	 * single-valued side.
	 */
	static String role(String ejbName, String multiplicity, String field, String type)
	{
		return "<ejb-relationship-role><ejb-relationship-role-name>" + ejbName + "-" + field
				+ "</ejb-relationship-role-name><multiplicity>" + multiplicity + "</multiplicity><relationship-role-source><ejb-name>"
				+ ejbName + "</ejb-name></relationship-role-source><cmr-field><cmr-field-name>" + field + "</cmr-field-name>"
				+ (type == null ? "" : "<cmr-field-type>" + type + "</cmr-field-type>") + "</cmr-field></ejb-relationship-role>";
	}

	/**
	 * Item, Purchase and Tag are CMP 2.x entities with queries, and Note is CMP 1.x with none.
	 * There are two relations, and only Item, Purchase and Tag get Required transactions.
	 */
	static final String EJB_JAR = "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.1\"><enterprise-beans>"
			+ entity(T, "Item", "java.lang.Integer", "2.x", field("id") + field("name") + field("price"),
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
			+ entity(T, "Purchase", "java.lang.Integer", "2.x", field("id"),
					finder("findWithoutItems", "", "SELECT OBJECT(p) FROM Purchase p WHERE p.items IS EMPTY")
					+ finder("findWithItemOver", "<method-param>int</method-param>",
							"SELECT DISTINCT OBJECT(p) FROM Purchase p, IN(p.items) i WHERE i.price &gt; ?1"))
			+ entity(T, "Tag", "java.lang.String", "2.x", field("id"),
					finder("findTagsOf", "<method-param>" + T + "Item</method-param>",
							"SELECT OBJECT(t) FROM Tag t WHERE ?1 MEMBER OF t.items ORDER BY t.id"))
			+ entity(T, "Note", "java.lang.Integer", "1.x", field("id") + field("text"), "")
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

	/**
	 * jdbc/ObnefenDB is the same data source that rows() reads. The ejb-relation names must match
	 * those in EJB_JAR for the key columns to apply.
	 */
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
		// The ejb-relation-name around it, for example Basket-Fruit, and ejbName pick the role.
		// The test reads SHOP_APP_CONF's basket_id back from the Fruit table.
		return "<ejb-relationship-role><relationship-role-source><ejb-name>" + ejbName + "</ejb-name></relationship-role-source>"
				+ "<destination-key><cmp-field><field-name>" + field + "</field-name><db-field-name>" + column
				+ "</db-field-name></cmp-field></destination-key></ejb-relationship-role>";
	}

	/** The beans of a jar deployed with archive deploy: compiled apart, not on the server's class path. */
	public static final String SHOP = "package shop;\nimport java.util.*;\nimport javax.ejb.*;\npublic class S {\n"
			+ "public interface FruitHome extends EJBLocalHome { Fruit create(Integer id, String name, int price) throws CreateException;"
			+ " Collection findByPrice(int low, int high) throws FinderException; Collection namesOf(Integer basket) throws FinderException; }\n"
			+ "public interface Fruit extends EJBLocalObject { Basket getBasket(); int getPrice(); void setPrice(int price); }\n"
			+ "public static abstract class FruitBean extends Bean { public abstract Integer getId(); public abstract void setId(Integer id);"
			+ " public abstract String getName(); public abstract void setName(String name); public abstract int getPrice();"
			+ " public abstract void setPrice(int price); public abstract Basket getBasket(); public abstract void setBasket(Basket basket);"
			+ " public abstract Collection ejbSelectNames(Integer basket) throws FinderException;"
			+ " public Collection ejbHomeNamesOf(Integer basket) throws FinderException { return new ArrayList(ejbSelectNames(basket)); }"
			+ " public Integer ejbCreate(Integer id, String name, int price) { setId(id); setName(name); setPrice(price); return null; }"
			+ " public void ejbPostCreate(Integer id, String name, int price) { } }\n"
			+ "public interface BasketHome extends EJBLocalHome { Basket create(Integer id) throws CreateException;"
			+ " Collection findWithFruitOver(int price) throws FinderException; }\n"
			+ "public interface Basket extends EJBLocalObject { void add(Fruit fruit); int count(); }\n"
			+ "public static abstract class BasketBean extends Bean { public abstract Integer getId(); public abstract void setId(Integer id);"
			+ " public abstract Collection getFruits(); public abstract void setFruits(Collection fruits);"
			+ " public void add(Fruit fruit) { getFruits().add(fruit); } public int count() { return getFruits().size(); }"
			+ " public Integer ejbCreate(Integer id) { setId(id); return null; } public void ejbPostCreate(Integer id) { } }\n"
			+ "public static class Bean implements EntityBean { public void setEntityContext(EntityContext c) { } public void unsetEntityContext() { }"
			+ " public void ejbLoad() { } public void ejbStore() { } public void ejbRemove() { } public void ejbActivate() { } public void ejbPassivate() { } }\n}\n";

	/** The shop's beans, relation and transactions, also part of DeployedEjbJarTest's jar. */
	public static final String SHOP_BEANS = entity("shop.S$", "Fruit", "java.lang.Integer", "2.x", field("id") + field("name") + field("price"),
					finder("findByPrice", "<method-param>int</method-param><method-param>int</method-param>",
							"SELECT OBJECT(f) FROM Fruit f WHERE f.price BETWEEN ?1 AND ?2")
					+ finder("ejbSelectNames", "<method-param>java.lang.Integer</method-param>",
							"SELECT f.name FROM Basket b, IN(b.fruits) f WHERE b.id = ?1 ORDER BY f.name"))
			+ entity("shop.S$", "Basket", "java.lang.Integer", "2.x", field("id"), finder("findWithFruitOver", "<method-param>int</method-param>",
					"SELECT DISTINCT OBJECT(b) FROM Basket b, IN(b.fruits) f WHERE f.price &gt; ?1"));

	/**
	 * One-to-many: Basket.fruits is a Collection, and Fruit.basket is single-valued.
	 */
	public static final String SHOP_RELATIONS = "<relationships><ejb-relation><ejb-relation-name>Basket-Fruit</ejb-relation-name>"
			+ role("Basket", "One", "fruits", "java.util.Collection") + role("Fruit", "Many", "basket", null) + "</ejb-relation></relationships>";

	/**
	 * A single Required entry covering both beans. SHOP_EJB_JAR derives Thing's entry by renaming
	 * Fruit and dropping the Basket method element.
	 */
	public static final String SHOP_TX = "<container-transaction><method><ejb-name>Fruit</ejb-name><method-name>*</method-name></method>"
			+ "<method><ejb-name>Basket</ejb-name><method-name>*</method-name></method><trans-attribute>Required</trans-attribute>"
			+ "</container-transaction>";

	/** An entity of an unknown primary key class: the container makes its keys. */
	static final String THING = "package shop;\nimport javax.ejb.*;\npublic class U {\n"
			+ "public interface ThingHome extends EJBLocalHome { Thing create(String name) throws CreateException;"
			+ " Thing findByPrimaryKey(Object key) throws FinderException; }\n"
			+ "public interface Thing extends EJBLocalObject { String getName(); }\n"
			+ "public static abstract class ThingBean extends S.Bean { public abstract String getName(); public abstract void setName(String name);"
			+ " public Object ejbCreate(String name) { setName(name); return null; } public void ejbPostCreate(String name) { } }\n}\n";

	/**
	 * Thing uses java.lang.Object as its key class with the primkey-field removed, so its key
	 * class is unknown.
	 */
	static final String SHOP_EJB_JAR = "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd\" version=\"2.1\">"
			+ "<display-name>shop</display-name><enterprise-beans>" + SHOP_BEANS
			+ entity("shop.U$", "Thing", "java.lang.Object", "2.x", field("name"), "").replace("<primkey-field>id</primkey-field>", "")
			+ "</enterprise-beans>" + SHOP_RELATIONS + "<assembly-descriptor>" + SHOP_TX
			+ SHOP_TX.replace("Fruit", "Thing").replace("<method><ejb-name>Basket</ejb-name><method-name>*</method-name></method>", "")
			+ "</assembly-descriptor></ejb-jar>";

	/** Validated against lib/dtd/obnefen-app-conf_1_0.dtd of the install. */
	public static final String SHOP_APP_CONF = "<!DOCTYPE obnefen-app-conf PUBLIC \"-//Obnefen Technologies//DTD Obnefen Application Descriptor1.0//EN\""
			+ " \"http://obnefen.com/j2ee/dtds/obnefen-app-conf_1_0.dtd\">\n<obnefen-app-conf><enterprise-beans><cmp-resource>"
			+ "<jndi-name>jdbc/ObnefenDB</jndi-name></cmp-resource></enterprise-beans><relationships><ejb-relation>"
			+ "<ejb-relation-name>Basket-Fruit</ejb-relation-name>" + column("Fruit", "id", "basket_id") + "</ejb-relation></relationships></obnefen-app-conf>";

	// ------------------------------------------------------------------- the server

	static NamingService naming;

	/**
	 * The replace puts an ejb element before cmp-resource, giving Fruit the name shop/Fruit and a
	 * cmp cache of size 100 with timeout 10. sources come in pairs of file name and text.
	 */
	@BeforeAll
	static void deploy() throws Exception
	{
		// The first EjbServer.service call also boots the server.
		naming = (NamingService) EjbServer.service(NamingService.class);
		// first: archive deploy restarts the system container, which the container that
		// EjbServer.deploy swaps in does not survive; shop.jar's classes are compiled from SHOP
		EjbServer.deployJar(new File(Files.createTempDirectory(EjbServer.domainDir.getParentFile().toPath(), "shop").toFile(), "shop.jar"),
				SHOP_EJB_JAR, SHOP_APP_CONF.replace("<cmp-resource>", "<ejb><ejb-name>Fruit</ejb-name><jndi-name>shop/Fruit</jndi-name><cmp><cmp-cache><cmp-cache-size>100"
						+ "</cmp-cache-size><cmp-cache-timeout>10</cmp-cache-timeout></cmp-cache></cmp></ejb><cmp-resource>"),
				"shop/S.java", SHOP, "shop/U.java", THING);
		// The app name store becomes the jar name store.jar, which home() uses in its lookup path.
		EjbServer.deploy("store", EJB_JAR, APP_CONF);
	}

	/**
	 * Only for the store jar. The shop beans are looked up under shop/ instead.
	 */
	static Object home(String ejbName) throws Exception
	{
		return naming.cossLookup("default/default/local_ejb/store.jar/" + ejbName);
	}

	/**
	 * Returns column 1 of each row in result order, or an empty list when no row matches.
	 */
	static List rows(String sql) throws Exception
	{
		// Opens a new connection, so the rows are read outside any bean's transaction.
		Connection c = ((DataSource) new InitialContext().lookup("jdbc/ObnefenDB")).getConnection();
		ResultSet rs = c.createStatement().executeQuery(sql);
		List rows = new ArrayList();
		while (rs.next())
			rows.add(rs.getObject(1));
		c.close();
		return rows;
	}

	/**
	 * Keeps the collection's order, so a finder's ORDER BY shows in the list.
	 */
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
		// Each call runs in its own Required transaction, so the row is committed and visible to
		// rows() once create returns.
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
		// After remove, the finder throws ObjectNotFoundException instead of returning null.
		assertThrows(ObjectNotFoundException.class, () -> home.findByPrimaryKey(new Integer(1)));
	}

	@Test
	void tablesAreCreatedOnDeploy() throws Exception
	{
		// HSQLDB's system table lists table names in upper case, which is why the expected names
		// are ITEM, PURCHASE and so on.
		List tables = rows("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TABLE_SCHEM = 'PUBLIC'");
		assertTrue(tables.containsAll(List.of("ITEM", "PURCHASE", "TAG", "NOTE", "ITEM_TAGS_ITEMS_TAG")), tables.toString());
	}

	@Test
	void findersSelectsAndRelationsGiveTheRowsTheirQueriesMean() throws Exception
	{
		ItemHome items = (ItemHome) home("Item");
		PurchaseHome purchases = (PurchaseHome) home("Purchase");
		TagHome tags = (TagHome) home("Tag");
		// Keys 10 to 14 stay clear of key 1, which the first test uses. Prices are cup 5, bowl 7,
		// axe 20, awl 6 and a_e 30.
		Item cup = items.create(new Integer(10), "cup", 5);
		Item bowl = items.create(new Integer(11), "bowl", 7);
		Item axe = items.create(new Integer(12), "axe", 20);
		Item awl = items.create(new Integer(13), "awl", 6);
		Item a_e = items.create(new Integer(14), "a_e", 30);
		// Purchase 1 receives bowl, axe and awl. Purchase 2 receives nothing, and cup and a_e have
		// no purchase.
		Purchase full = purchases.create(new Integer(1));
		Purchase empty = purchases.create(new Integer(2));
		full.addItem(bowl);
		full.addItem(axe);
		full.addItem(awl);
		// red goes on axe and bowl, and big only on axe.
		Tag red = tags.create("red");
		Tag big = tags.create("big");
		axe.addTag(red);
		axe.addTag(big);
		bowl.addTag(red);

		// The bounds are inclusive, so prices 5, 6 and 7 are kept; the list is sorted by name.
		assertEquals(List.of("awl", "bowl", "cup"), names(items.findByPrice(5, 7)));
		// (a OR b) AND NOT c: the brackets hold
		assertEquals(List.of("a_e", "axe", "cup"), names(items.findCheapOrA(6)));
		// Only cup matches through IN, and only a_e through the escaped LIKE.
		assertEquals(List.of("a_e", "cup"), names(items.findNamed()));
		// cup(5) and a_e(30) have no purchase, and ABS(price) < 6 leaves only cup.
		assertEquals(List.of("cup"), names(items.findNotInPurchase()));
		// Of bowl, axe and awl, only names starting with a are kept.
		assertEquals(List.of("awl", "axe"), names(items.findShortNamesIn(full)));
		// These are the names in purchase 1, ordered by name by the select query.
		assertEquals(List.of("awl", "axe", "bowl"), new ArrayList(items.namesOf(new Integer(1))));

		// one-to-many through a foreign key, many-to-many through a join table
		assertEquals(3, full.itemCount());
		// red was added to axe and bowl from the Item side.
		assertEquals(2, red.itemCount());
		// Purchase 2 is the only purchase with no items.
		assertEquals(1, purchases.findWithoutItems().size());
		assertTrue(empty.isIdentical((Purchase) purchases.findWithoutItems().iterator().next()));
		// In purchase 1, only axe(20) is over 10. a_e(30) is in no purchase, and DISTINCT keeps
		// purchase 1 once.
		assertEquals(1, purchases.findWithItemOver(10).size());
		assertTrue(full.isIdentical((Purchase) purchases.findWithItemOver(10).iterator().next()));
		Collection axeTags = tags.findTagsOf(axe);
		// axe carries both red and big.
		assertEquals(2, axeTags.size());
	}

	/** Calls the method of that name on a bean of the deployed jar, whose classes the test does not see. */
	static Object call(Object o, String name, Object... args) throws Exception
	{
		// Picks the first public method with that name and argument count, so overloads with the
		// same count are not told apart. If none matches, the unbounded loop ends with
		// ArrayIndexOutOfBoundsException.
		Method[] methods = o.getClass().getMethods();
		for (int i = 0;; i++)
			if (methods[i].getName().equals(name) && methods[i].getParameterCount() == args.length)
			{
				// Needed because the class declaring the method may not be public to this package.
				methods[i].setAccessible(true);
				return methods[i].invoke(o, args);
			}
	}

	@Test
	void relationOfAJarDeployedWithArchiveDeployIsNavigatedBothWays() throws Exception
	{
		// Fruit's name comes from the jndi-name that the BeforeAll app conf sets.
		Object fruits = naming.cossLookup("default/default/local_ejb/shop/Fruit");
		Object baskets = naming.cossLookup("default/default/local_ejb/shop/Basket");
		// Keys 1 to 3 are Fruit keys, separate from the Item keys.
		Object basket = call(baskets, "create", new Integer(1));
		call(basket, "add", call(fruits, "create", new Integer(1), "fig", 5));
		call(basket, "add", call(fruits, "create", new Integer(2), "date", 20));
		Object lime = call(fruits, "create", new Integer(3), "lime", 7);
		assertEquals(2, call(basket, "count"));
		assertEquals(null, call(lime, "getBasket"));
		// Only date(20) lies between 10 and 30; fig(5), lime(7) and kiwi, created by another test,
		// do not.
		Object date = ((Collection) call(fruits, "findByPrice", 10, 30)).iterator().next();
		// Navigates from the Fruit side back to basket 1.
		assertEquals(new Integer(1), call(call(date, "getBasket"), "getPrimaryKey"));
		// The names of basket 1's fruits, ordered by name.
		assertEquals(List.of("date", "fig"), call(fruits, "namesOf", new Integer(1)));
		assertEquals(1, ((Collection) call(baskets, "findWithFruitOver", 10)).size());
		// fig and date hold basket 1 in basket_id; lime and kiwi have none, so they are left out.
		assertEquals(List.of(new Integer(1), new Integer(1)), rows("SELECT basket_id FROM Fruit WHERE basket_id IS NOT NULL"));
	}

	@Test
	void entityInTheGlobalCacheIsReadAsUpdatedInTheNextTransaction() throws Exception
	{
		// Fruit has the cmp cache, and create, setPrice and getPrice each run in their own
		// Required transaction. Key 4 avoids the relation test's fruits.
		Object kiwi = call(naming.cossLookup("default/default/local_ejb/shop/Fruit"), "create", new Integer(4), "kiwi", 2);
		call(kiwi, "setPrice", 3);
		assertEquals(3, call(kiwi, "getPrice"));
	}

	@Test
	void entitiesOfAnUnknownKeyClassGetKeysOfTheirOwnAndAreFoundByThem() throws Exception
	{
		Object things = naming.cossLookup("default/default/local_ejb/shop/Thing");
		// create passes no key, so getPrimaryKey returns the one the container made.
		Object one = call(call(things, "create", "one"), "getPrimaryKey");
		Object two = call(call(things, "create", "two"), "getPrimaryKey");
		assertNotEquals(one, two);
		assertEquals("one", call(call(things, "findByPrimaryKey", one), "getName"));
		assertEquals("two", call(call(things, "findByPrimaryKey", two), "getName"));
	}

	@Test
	void cmp11EntityKeepsItsPublicFields() throws Exception
	{
		// Note has no container-transaction entry in EJB_JAR.
		NoteHome home = (NoteHome) home("Note");
		Note note = home.create(new Integer(1), "first");
		note.setText("second");
		// A freshly found reference reads "second", so setText's change to the public field was
		// stored.
		assertEquals("second", home.findByPrimaryKey(new Integer(1)).getText());
		note.remove();
		// After remove, the key is gone and the finder throws.
		assertThrows(ObjectNotFoundException.class, () -> home.findByPrimaryKey(new Integer(1)));
	}
}
