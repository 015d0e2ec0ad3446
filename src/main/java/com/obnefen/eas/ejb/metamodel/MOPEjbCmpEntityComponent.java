/*
 * Describes an entity bean with container-managed persistence and prepares its database access. It
 * records the CMP version, primary key, persistent fields with their default values, relationship
 * roles, optimistic lock column and validation settings. init() builds a stub subclass of the bean
 * class whose intercepted methods are routed to a CMPState or CMP1_1State "invoke" method. It then
 * gives every table column a consecutive index and sets up the optional global LRU data cache. The
 * insert, select, update, delete and count calls are prepared lazily and cached, with column-index
 * bitmasks as keys. Method handlers and the CMP version must be set before init(), and the call
 * getters need init() to have run.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.cmp.PreparedCall;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableView;
import com.obnefen.eas.api.metamodel.CMPCacheConfig;
import com.obnefen.eas.api.metamodel.CMPField;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.NamePredicate;
import com.obnefen.eas.api.metamodel.PolyReference;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.impl.DefaultPolyReference;
import com.obnefen.eas.ejb.cmp.CMP1_1State;
import com.obnefen.eas.ejb.cmp.CMPState;
import com.obnefen.eas.ejb.cmp.IdGenerator;
import com.obnefen.eas.ejb.cmp.MethodHandler;
import com.obnefen.eas.ejb.cmp.RelationView;
import com.obnefen.util.AggregateException;
import com.obnefen.util.cache.CacheMap;
import com.obnefen.util.cache.LRUCacheMap;
import com.obnefen.util.stub.MethodRef;
import com.obnefen.util.stub.StubClass;
import com.obnefen.util.stub.StubInitializer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;

import org.apache.log4j.Category;

/**
 * An entity bean with container managed persistence.
 */
public class MOPEjbCmpEntityComponent extends MOPEjbBmpEntityComponent
	implements EjbCmpEntityComponent {

	private static final Category log = Category.getInstance(MOPEjbCmpEntityComponent.class.getName());

	public boolean isContainerManagedPersistence() {
		return true;
	}

	protected String cmpVersion;

	/**
	 * Interning lets createStubClass and createPooledInstance compare the version to
	 * EjbCmpEntityComponent.CMP_VERSION_1 with == instead of equals. A null version stays null.
	 */
	public void setCMPVersion(String cmpVersion) {
		this.cmpVersion = (cmpVersion == null) ? null : cmpVersion.intern();
	}

	public String getCMPVersion() {
		return cmpVersion;
	}

	/**
	 * The columns of these fields are taken out of the update-validation set in
	 * getUpdateValidateFieldIndices.
	 */
	protected CMPField[] primaryKey;

	public void setPrimaryKey(CMPField[] primaryKey) {
		this.primaryKey = primaryKey;
	}

	public CMPField[] getPrimaryKey() {
		return primaryKey;
	}

	protected String abstractSchemaName;

	public void setAbstractSchemaName(String name) {
		this.abstractSchemaName = name;
	}

	public String getAbstractSchemaName() {
		return abstractSchemaName;
	}

	/**
	 * Holds the Class resolved on first use so that later calls skip the Class.forName lookup. The
	 * other static Class fields below work the same way.
	 */
	static Class cmpFieldType;

	/**
	 * Selects every child model element of type CMPField on each call. The MOPCMPField array
	 * returned by getMOPCMPFields is a separate array, filled once by init().
	 */
	public CMPField[] getCMPFields() {
		Class type = cmpFieldType;
		if (type == null) {
			try {
				type = Class.forName("com.obnefen.eas.api.metamodel.CMPField");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cmpFieldType = type;
		}
		return (CMPField[]) selectModelElements(new TypePredicate(type), new CMPField[0]);
	}

	/**
	 * Both arrays stay null until init() has run.
	 */
	public MOPCMPField[] getMOPCMPFields() {
		return cmpFields;
	}

	public MOPTableField[] getMOPTableFields() {
		return mopTableFields;
	}

	static Class ejbRelationshipRoleType;

	protected PolyReference roles = new DefaultPolyReference();

	public void addEjbRelationshipRole(EjbRelationshipRole r) {
		roles.addReferee(r);
	}

	public void setEjbRelationshipRoles(EjbRelationshipRole[] roles) {
		this.roles.setReferees(roles);
	}

	public EjbRelationshipRole[] getEjbRelationshipRoles() {
		return (EjbRelationshipRole[]) roles.getReferees(new EjbRelationshipRole[0]);
	}

	/**
	 * Returns the role whose name matches, as decided by NamePredicate.
	 */
	public EjbRelationshipRole getEjbRelationshipRoleNamed(String name) {
		return (EjbRelationshipRole) roles.selectReferee(new NamePredicate(name));
	}

	/**
	 * Matches on the role's field name rather than its role name. The name must not be null,
	 * because eval calls name.equals on each referee it tests.
	 */
	public EjbRelationshipRole getEjbRelationshipRoleByFieldName(final String name) {
		return (EjbRelationshipRole) roles.selectReferee(new Predicate() {
			public boolean eval(Object object) {
				if (object instanceof EjbRelationshipRole && name.equals(((EjbRelationshipRole)object).getFieldName())) {
					return true;
				}
				return false;
			}

			public Class baseType() {
				Class type = ejbRelationshipRoleType;
				if (type == null) {
					try {
						type = Class.forName("com.obnefen.eas.api.metamodel.EjbRelationshipRole");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					ejbRelationshipRoleType = type;
				}
				return type;
			}
		});
	}

	static Class tableLayoutType;

	/**
	 * Finds the layout by type among the child model elements. getTableView and every
	 * call-preparing method go through it each time.
	 */
	public TableLayout getTableLayout() {
		Class type = tableLayoutType;
		if (type == null) {
			try {
				type = Class.forName("com.obnefen.eas.api.cmp.TableLayout");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			tableLayoutType = type;
		}
		return (TableLayout) selectModelElement(new TypePredicate(type));
	}

	public TableView getTableView() {
		return getTableLayout().getTableView();
	}

	protected boolean primaryKeyIsSimple;

	public void setPrimaryKeyIsSimple(boolean primaryKeyIsSimple) {
		this.primaryKeyIsSimple = primaryKeyIsSimple;
	}

	public boolean getPrimaryKeyIsSimple() {
		return this.primaryKeyIsSimple;
	}

	/**
	 * These three lists run in parallel: index i in each one describes the same persistent field,
	 * in the order addPersistentField was called.
	 */
	protected ArrayList fieldNames = new ArrayList();

	protected ArrayList fieldTypes = new ArrayList();

	protected ArrayList fieldProtos = new ArrayList();

	public void addPersistentField(String name, Class type) {
		// Primitive fields start at their zero value, all others at null
		Object fieldProto = null;
		if (type == long.class)
			fieldProto = new java.lang.Long(0);
		else if (type == int.class)
			fieldProto = new java.lang.Integer(0);
		else if (type == short.class)
			fieldProto = new java.lang.Short((short) 0);
		else if (type == byte.class)
			fieldProto = new java.lang.Byte((byte) 0);
		else if (type == double.class)
			fieldProto = new java.lang.Double(0);
		else if (type == float.class)
			fieldProto = new java.lang.Float(0);
		else if (type == char.class)
			fieldProto = new java.lang.Character('\0');
		else if (type == boolean.class)
			fieldProto = new java.lang.Boolean(false);

		// All three lists are added to together, so they always have the same length.
		fieldNames.add(name);
		fieldTypes.add(type);
		fieldProtos.add(fieldProto);
	}

	public String[] getPersistentFieldNames() {
		String[] result = new String[fieldNames.size()];
		fieldNames.toArray(result);
		return result;
	}

	public Class[] getPersistentFieldTypes() {
		Class[] result = new Class[fieldTypes.size()];
		fieldTypes.toArray(result);
		return result;
	}

	/**
	 * Returns a fresh copy of the defaults. When init() created an id generator, the slot at
	 * autoIdFieldIndex is replaced by a new Integer id, so each call uses up one id. An
	 * SQLException from the generator is rethrown as an EJBException.
	 */
	public Object[] getPersistentFieldProtos() {
		Object[] result = new Object[fieldProtos.size()];
		fieldProtos.toArray(result);

		if (idGenerator != null) {
			try {
				Object id = new Integer(idGenerator.createId());
				if (log.isDebugEnabled())
					log.debug("Auto generated id: " + id + "(idx: " + autoIdFieldIndex + ")");
				result[autoIdFieldIndex] = id;
			} catch (SQLException ex) {
				throw new EJBException(ex);
			}
		}
		return result;
	}

	protected ArrayList cmp1_1Fields = new ArrayList();

	public void addCMP1_1Field(Field f) {
		cmp1_1Fields.add(f);
	}

	public Field[] getCMP1_1Fields() {
		Field[] result = new Field[cmp1_1Fields.size()];
		cmp1_1Fields.toArray(result);
		return result;
	}

	/**
	 * Read by createStubClass, so every handler must be added before init().
	 */
	protected ArrayList methodHandlerList = new ArrayList();

	protected Method isModifiedMethod;

	public void setIsModifiedMethod(Method isModifiedMethod) {
		this.isModifiedMethod = isModifiedMethod;
	}

	public Method getIsModifiedMethod() {
		return isModifiedMethod;
	}

	protected RelationView[] relationViews;

	public void setRelationViews(RelationView[] relationViews) {
		this.relationViews = relationViews;
	}

	public RelationView[] getRelationViews() {
		return relationViews;
	}

	public void addMethodHandler(MethodHandler methodHandler) {
		methodHandlerList.add(methodHandler);
	}

	/**
	 * Set only by init(), and only when a primary key column is auto-increment. Otherwise
	 * idGenerator stays null and no id is generated.
	 */
	protected int autoIdFieldIndex;
	protected IdGenerator idGenerator;

	/**
	 * Each of these is prepared on first request and reused from then on.
	 */
	protected PreparedCall insertCall;
	protected PreparedCall selectCall;
	protected PreparedCall deleteCall;

	/**
	 * Keyed by updateCallKey. It has no size limit and gains one entry for each distinct
	 * combination of update and validate columns.
	 */
	private HashMap cachedUpdateCalls = new HashMap();
	private boolean useSelectForUpdate;
	private boolean useFinderPrefetch;
	/**
	 * Computed once by getUpdateValidateFieldIndices and never recomputed.
	 */
	private int[] validateUpdateFieldIndices;

	private CMPCacheConfig cmpCacheConfig;
	/**
	 * Non-null only when the cache config found in init() has a positive size.
	 * getUseGlobalDataCache tests exactly this.
	 */
	private LRUCacheMap cmpCache;
	private boolean useTransactionLocalCache;

	protected MOPCMPField[] cmpFields;
	protected MOPTableField[] mopTableFields;
	/**
	 * Holds 0..n-1 for the n table columns, so that insert and select cover every column.
	 */
	protected int[] allDBFieldIndices;

	private CacheMap validateSelectCalls = new LRUCacheMap(100, 0);
	private CacheMap validateDeleteCalls = new LRUCacheMap(100, 0);;

	private String validateReads;
	private CMPField[] updateValidateFields;
	private TableField optimisticLockField;

	static Class cmpCacheConfigType;
	static Class mopCmpFieldType;

	private Object updateCallKey(int[] fieldsToUpdate, int[] fieldsToValidate) {
		// Builds a key from the column indices of both arrays, keeping update and validate
		// columns apart: one long for up to 32 columns (validate bits in the upper half) and two
		// bitmasks for up to 64. For example, update {0, 2} and validate {3} give 1 | 4 | (8 << 32).
		if (mopTableFields.length <= 32) {
			long key = 0;
			for (int i = 0; i < fieldsToUpdate.length; i++)
				key = key | (1L << fieldsToUpdate[i]);
			for (int i = 0; i < fieldsToValidate.length; i++)
				key = key | (1L << (fieldsToValidate[i] + 32));
			return new Long(key);
		} else if (mopTableFields.length <= 64) {
			long key = 0;
			long validateKey = 0;
			for (int i = 0; i < fieldsToUpdate.length; i++)
				key = key | (1L << fieldsToUpdate[i]);
			for (int i = 0; i < fieldsToValidate.length; i++)
				validateKey = validateKey | (1L << fieldsToValidate[i]);
			return key + ":" + validateKey;
		} else {
			// More than 64 fields do not fit in a key, so the call is not cached.
			return null;
		}
	}

	/**
	 * Looks up a cached call first. On a miss it prepares an update whose row is selected by the
	 * primary key and checked against the validate columns. It caches the result only when a key
	 * exists, so with more than 64 columns a new call is prepared every time.
	 */
	public PreparedCall getUpdateCall(int[] fieldsToUpdate, int[] fieldsToValidate) throws SQLException {
		Object key = updateCallKey(fieldsToUpdate, fieldsToValidate);
		PreparedCall result = null;
		if (key != null) {
			result = (PreparedCall) cachedUpdateCalls.get(key);
		}
		if (result == null) {
			TableView tableView = getTableView();
			TableLayout tableLayout = getTableLayout();
			result = tableView
				.prepareUpdate(fieldsToUpdate, tableLayout.getPrimaryKey(), fieldsToValidate);
			if (key != null) {
				cachedUpdateCalls.put(key, result);
			}
		}
		return result;
	}

	public void init() throws Throwable {
		// Stub problems are collected in aggEx rather than thrown at once, so that all of them are
		// reported together at the end.
		Class stubbedClass = createStubClass(getImplementationClass().getClassLoader());
		AggregateException aggEx = new AggregateException();

		if (log.isDebugEnabled()) {
			log.debug(
				"Setting implementation class: "
					+ stubbedClass);
		}

		// An abstract bean class only produces a debug message. An error is recorded only if the
		// generated stub is still abstract.
		if (Modifier.isAbstract(getImplementationClass().getModifiers())) {
			if (log.isDebugEnabled()) {
				log.debug("Bean provided class " + getImplementationClass().getName() + " is abstract");
			}
		}

		if (Modifier.isAbstract(stubbedClass.getModifiers())) {
			log.error(
				"Implementation class for "
					+ getImplementationClass().getName()
					+ " is abstract");
			aggEx.add(
				"Implementation class for "
					+ getImplementationClass().getName()
					+ " is abstract");
		}

		// getMethods includes inherited public methods, so any accessor that the stub left
		// abstract is reported here.
		Method[] abstractMethods = stubbedClass.getMethods();
		for (int i = 0; i < abstractMethods.length; i++) {
			if (Modifier.isAbstract(abstractMethods[i].getModifiers())) {
				log.error("Method " + abstractMethods[i] + " is abstract");
				aggEx.add("Method " + abstractMethods[i] + " is abstract");
			}
		}

		// From here on, super.init() and createPooledInstance work with the stub class, not the
		// bean's own class.
		setImplementationClass(stubbedClass);

		Class type = cmpCacheConfigType;
		if (type == null) {
			try {
				type = Class.forName("com.obnefen.eas.api.metamodel.CMPCacheConfig");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cmpCacheConfigType = type;
		}
		cmpCacheConfig = (CMPCacheConfig) super.selectModelElement(new TypePredicate(type));
		// The timeout is given in minutes. For example, size 200 and timeout 5 give an LRU cache
		// of 200 entries expiring after 300000 ms.
		if (cmpCacheConfig != null && cmpCacheConfig.getSize() > 0) {
			long millis = minutesToMillis(cmpCacheConfig.getTimeOut());
			cmpCache = new LRUCacheMap(cmpCacheConfig.getSize(), millis);
		}

		TableLayout layout = getTableLayout();
		TableField[] fields = layout.getPrimaryKey().getFields();
		// Stops at the first auto-increment key column. The generated id always goes to the key's
		// first column index. A composite key with such a column only logs an error and still goes
		// on.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isAutoIncrement()) {
				if (fields.length != 1)
					log.error("Unsupported combination: complex AND auto-generated primary key");

				autoIdFieldIndex = getTableLayout().getPrimaryKey().getFieldIndices()[0];
				try {
					idGenerator = new IdGenerator(getTableLayout());
				} catch (AggregateException e) {
					aggEx.add(e);
				}
				break;
			}
		}

		Class fieldType = mopCmpFieldType;
		if (fieldType == null) {
			try {
				fieldType = Class.forName("com.obnefen.eas.ejb.metamodel.MOPCMPField");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			mopCmpFieldType = fieldType;
		}
		cmpFields = (MOPCMPField[]) selectModelElements(new TypePredicate(fieldType), new MOPCMPField[0]);

		// Numbers the columns consecutively in cmp-field order. Aggregate fields contribute all
		// their columns, while plain fields contribute only their first. For example, plain a,
		// aggregate b with x and y, and a lock column give a=0, b.x=1, b.y=2, lock=3.
		ArrayList dbFieldList = new ArrayList();
		int fieldIndex = 0;
		for (int i = 0; i < cmpFields.length; i++) {
			TableField[] tfields = cmpFields[i].getTableFields();
			if (cmpFields[i].isAggregate()) {
				for (int j = 0; j < tfields.length; j++) {
					MOPTableField tf = (MOPTableField) tfields[j];
					tf.setIndex(fieldIndex++);
					dbFieldList.add(tf);
					String name = tf.getName();
					try {
						// Class.getField finds only public fields. Each aggregate column is bound
						// to the same-named field of the aggregate type.
						tf.setCMPSubField(cmpFields[i].getType().getField(name));
					} catch (NoSuchFieldException ex) {
						log.error(
							"Field \""
								+ name
								+ "\" not found inside aggregate "
								+ "cmp-field of type "
								+ cmpFields[i].getType().getName(),
							ex);
						// Unlike the other problems, a missing sub-field ends init() at once
						// instead of being collected.
						throw new IllegalArgumentException(
							"Field \""
								+ name
								+ "\" not found inside aggregate "
								+ "cmp-field of type "
								+ cmpFields[i].getType().getName()
								+ ": "
								+ ex);
					}
				}
			} else {
				MOPTableField tf = (MOPTableField) tfields[0];
				tf.setIndex(fieldIndex++);
				dbFieldList.add(tfields[0]);
			}
		}
		// The lock column always gets the last index, after every cmp column.
		if (hasOptimisticLock()) {
			MOPTableField lockField = (MOPTableField) getOptimisticLockField();
			lockField.setIndex(fieldIndex++);
			dbFieldList.add(lockField);
		}

		mopTableFields = new MOPTableField[dbFieldList.size()];
		dbFieldList.toArray(mopTableFields);

		allDBFieldIndices = new int[mopTableFields.length];
		for (int i = 0; i < mopTableFields.length; i++)
			allDBFieldIndices[i] = i;

		// super.init() runs after all indexes exist. Its failures join the earlier ones, and
		// everything collected is thrown as one AggregateException.
		try {
			super.init();
		} catch (AggregateException e2) {
			aggEx.add(e2);
		} catch (Exception e2) {
			aggEx.add(e2);
		} finally {
			if (!aggEx.isEmpty())
				throw aggEx;
		}
	}

	static Class cmpStateType;
	static Class objectType;
	static Class methodHandlerType;
	static Class objectArrayType;

	/**
	 * Creates a stubbed version of the implementation class.
	 */
	public Class createStubClass(ClassLoader sysLoader) {
		// Method refs and handlers keep the same list order, so position i in both arrays
		// describes the same intercepted method.
		MethodRef[] interceptedBridgeMethods = new MethodRef[methodHandlerList.size()];
		for (int i = 0; i < interceptedBridgeMethods.length; i++) {
			MethodHandler h = (MethodHandler) methodHandlerList.get(i);
			interceptedBridgeMethods[i] = h.getMethod();
		}

		MethodHandler[] handlers = new MethodHandler[methodHandlerList.size()];
		methodHandlerList.toArray(handlers);

		/*
		 * First we lookup the 'invoke' method of the CMPState class. We then
		 * install this method into the Stub class so the invocations of the intercepted methods
		 * are redirected to the CMPState (or CMP1_1State) class.
		 */
		Method invokeMethod = null;
		// Looks up CMPState.invoke(Object, MethodHandler, Object[]). If it is missing, the failure
		// is only logged and StubClass.make receives a null invoke method.
		try {
			Class cmpState = cmpStateType;
			if (cmpState == null) {
				try {
					cmpState = Class.forName("com.obnefen.eas.ejb.cmp.CMPState");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				cmpStateType = cmpState;
			}
			Class[] argTypes = new Class[3];
			Class type = objectType;
			if (type == null) {
				try {
					type = Class.forName("java.lang.Object");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				objectType = type;
			}
			argTypes[0] = type;
			type = methodHandlerType;
			if (type == null) {
				try {
					type = Class.forName("com.obnefen.eas.ejb.cmp.MethodHandler");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				methodHandlerType = type;
			}
			argTypes[1] = type;
			type = objectArrayType;
			if (type == null) {
				try {
					type = Class.forName("[Ljava.lang.Object;");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				objectArrayType = type;
			}
			argTypes[2] = type;
			invokeMethod = cmpState.getDeclaredMethod("invoke", argTypes);
		} catch (NoSuchMethodException ex) {
			log.error(ex);
		}

		Class[] defaultImplements = new Class[0];

		// Create an intiailizer for instantiating an appropriate CMPState object
		// in the stub.
		StubInitializer init;
		// This identity comparison relies on the interning done in setCMPVersion. Each call to
		// getStubHandler creates a new state object bound to this component.
		if (EjbCmpEntityComponent.CMP_VERSION_1 == cmpVersion) {
			init = new StubInitializer() {
				public Object getStubHandler() {
					return new CMP1_1State(MOPEjbCmpEntityComponent.this);
				}
			};
		} else {
			init = new StubInitializer() {
				public Object getStubHandler() {
					return new CMPState(MOPEjbCmpEntityComponent.this);
				}
			};
		}

		if (log.isDebugEnabled()) {
			for (int i = 0; i < interceptedBridgeMethods.length; i++) {
				log.debug("Method: " + interceptedBridgeMethods[i].getName());
			}
			for (int i = 0; i < handlers.length; i++) {
				log.debug(
					"Method: "
						+ handlers[i].getMethod().getName()
						+ ", type "
						+ handlers[i].getClass().getName());
			}
			log.debug("Super class: " + getImplementationClass());
			log.debug("Invoke method: " + invokeMethod);
		}

		String pkg;
		String name = getImplementationClass().getName();
		name = name.substring(name.lastIndexOf('.') + 1);
		name = getImplementationClass().getName();
		// Places the stub in a "cmp" subpackage of the bean's package. For example, "a.b.Bean"
		// gives "a.b.cmp", and a class in the default package gives "cmp".
		int index = name.lastIndexOf(".");
		if (index != -1) {
			pkg = name.substring(0, index) + ".cmp";
		} else {
			pkg = "cmp";
		}

		Class result =
			StubClass.make(
				sysLoader,
				getImplementationClass(),
				defaultImplements,
				interceptedBridgeMethods,
				new Method[0],
				handlers,
				invokeMethod,
				pkg,
				init);

		for (int i = 0; i < methodHandlerList.size(); i++) {
			MethodHandler handler = (MethodHandler) methodHandlerList.get(i);
		}

		return result;
	}

	/**
	 *
	 * Creates an instance; for CMP 1.1 beans the instance is also handed to its CMP1_1State.
	 */
	protected Object createPooledInstance() throws Throwable {
		// CMPState.getCMPState gets the state attached to the new instance. For CMP 1.1 the stub
		// initializer made it a CMP1_1State, so the cast matches, and the state is then given the
		// instance itself.
		Object result = super.createPooledInstance();
		if (EjbCmpEntityComponent.CMP_VERSION_1 == cmpVersion) {
			CMP1_1State cmp1_1State = (CMP1_1State) CMPState.getCMPState((EnterpriseBean) result);
			cmp1_1State.setBeanInstance((EnterpriseBean) result);
		}
		return result;
	}

	/**
	 * Inserts every column in index order, using allDBFieldIndices from init().
	 */
	public PreparedCall getInsertCall() throws SQLException {
		if (insertCall == null) {
			TableView tableView = getTableView();
			insertCall = tableView.prepareInsert(allDBFieldIndices);
		}
		return insertCall;
	}

	/**
	 * The select-for-update flag is read only when the call is first prepared, so a later
	 * setUseSelectForUpdate does not change the cached call.
	 */
	public PreparedCall getSelectCall() throws SQLException {
		if (selectCall == null) {
			TableView tableView = getTableView();
			TableLayout tableLayout = getTableLayout();
			selectCall =
				tableView.prepareSelectUnique(
					allDBFieldIndices,
					tableLayout.getPrimaryKey(),
					getUseSelectForUpdate());
		}
		return selectCall;
	}

	/**
	 * With no validate columns, one shared delete by primary key is used. Otherwise the columns
	 * form a bitmask key into an LRU cache; for example, {1, 3} gives key 10.
	 */
	public PreparedCall getDeleteCall(int[] validateFieldIndices) throws SQLException {
		if (validateFieldIndices == null || validateFieldIndices.length == 0) {
			if (deleteCall == null) {
				TableView tableView = getTableView();
				deleteCall = tableView.prepareDelete(getTableLayout().getPrimaryKey(), new int[] {});
			}
			return deleteCall;
		} else {
			long key = 0;
			for (int i = 0; i < validateFieldIndices.length; i++)
				key = key | (1L << validateFieldIndices[i]);
			Long cacheKey = new Long(key);
			PreparedCall call = (PreparedCall) validateDeleteCalls.lookup(cacheKey);
			if (call == null) {
				TableView tableView = getTableView();
				call =
					tableView.prepareDelete(getTableLayout().getPrimaryKey(), validateFieldIndices);
				validateDeleteCalls.put(cacheKey, call);
			}
			return call;
		}
	}

	/**
	 * Visits this component as an EjbCmpEntityComponent before its children.
	 */
	public void accept(MetaModelVisitor visitor) {
		visitor.visit((EjbCmpEntityComponent) this);
		visitChildren(visitor);
	}

	public void setUseSelectForUpdate(boolean useSelectForUpdate) {
		this.useSelectForUpdate = useSelectForUpdate;
	}

	public boolean getUseSelectForUpdate() {
		return useSelectForUpdate;
	}

	public void setUseFinderPrefetch(boolean useFinderPrefetch) {
		this.useFinderPrefetch = useFinderPrefetch;
	}

	public boolean getUseFinderPrefetch() {
		return useFinderPrefetch;
	}

	/**
	 * Collects the columns of the update-validate fields plus the lock column, then removes every
	 * primary key column. For example, validate columns 2 and 5, lock 7 and key 0 give {2, 5, 7}.
	 * The order of the result comes from a HashSet. The result is computed once and depends on the
	 * indexes assigned in init().
	 */
	public int[] getUpdateValidateFieldIndices() {
		if (this.validateUpdateFieldIndices == null) {
			Set fields = new HashSet();
			CMPField[] cmpFields = getUpdateValidateFields();
			TableField[] columns;
			MOPTableField mtf;

			if (cmpFields != null) {
				for (int i = 0; i < cmpFields.length; i++) {
					columns = cmpFields[i].getTableFields();
					for (int j = 0; j < columns.length; j++) {
						mtf = (MOPTableField) columns[j];
						fields.add(new Integer(mtf.getIndex()));
					}
				}
			}
			if (getOptimisticLockField() != null) {
				mtf = (MOPTableField) getOptimisticLockField();
				fields.add(new Integer(mtf.getIndex()));
			}
			cmpFields = getPrimaryKey();
			for (int i = 0; i < cmpFields.length; i++) {
				columns = cmpFields[i].getTableFields();
				for (int j = 0; j < columns.length; j++) {
					mtf = (MOPTableField) columns[j];
					fields.remove(new Integer(mtf.getIndex()));
				}
			}
			this.validateUpdateFieldIndices = new int[fields.size()];
			Integer[] fieldArray = (Integer[]) fields.toArray(new Integer[fields.size()]);
			for (int i = 0; i < fieldArray.length; i++) {
				this.validateUpdateFieldIndices[i] = fieldArray[i].intValue();
			}
		}

		return this.validateUpdateFieldIndices;
	}

	/**
	 * For example, 2 minutes give 2 * 60 * 1000 = 120000 ms.
	 */
	private long minutesToMillis(long minutes) {
		return (minutes * 60L * 1000L);
	}

	private CMPCacheConfig getCMPCacheConfig() {
		return cmpCacheConfig;
	}

	/**
	 * Returns -1 when no lock field is set, which is what hasOptimisticLock tests. Otherwise it
	 * returns the index the column received in init().
	 */
	public int getOptimisticLockFieldIndex() {
		MOPTableField field = (MOPTableField) getOptimisticLockField();
		if (field == null) {
			return -1;
		}
		return field.getIndex();
	}

	public boolean hasOptimisticLock() {
		if (getOptimisticLockFieldIndex() == -1) {
			return false;
		}
		return true;
	}

	public boolean getUseTransactionLocalDataCache() {
		return useTransactionLocalCache;
	}

	public void setUseTransactionLocalDataCache(boolean transactionLocalCache) {
		this.useTransactionLocalCache = transactionLocalCache;
	}

	public boolean getUseGlobalDataCache() {
		if (cmpCache != null)
			return true;
		return false;
	}

	public CacheMap getGlobalDataCache() {
		return cmpCache;
	}

	/**
	 * Bit i of the key is set when fields[i] is null, so value arrays with the same null pattern
	 * share one call. For example, [x, null, y] gives key 2. The values passed in are used only
	 * when the call is first prepared.
	 */
	public PreparedCall prepareValidateSelect(Object[] fields) throws SQLException {

		long key = 0;
		for (int i = 0; i < fields.length; i++)
			key = key | ((((fields[i]) == null) ? 1L : 0L) << i);
		Long cacheKey = new Long(key);
		PreparedCall call = (PreparedCall) validateSelectCalls.lookup(cacheKey);
		if (call != null)
			return call;

		call =
			getTableView().prepareCount(
				getTableLayout().getPrimaryKey(),
				getUpdateValidateFieldIndices(),
				getUseSelectForUpdate(),
				fields);
		validateSelectCalls.put(cacheKey, call);
		return call;
	}

	public void setValidateReads(String validateReads) {
		// Stores one of "None", "All" or "Cached" whatever the input's case, with null treated as
		// "None". Any other value leaves the previous setting in place.
		if ((validateReads == null) || "None".equalsIgnoreCase(validateReads)) {
			this.validateReads = "None";
		} else if ("All".equalsIgnoreCase(validateReads)) {
			this.validateReads = "All";
		} else if ("Cached".equalsIgnoreCase(validateReads)) {
			this.validateReads = "Cached";
		}
	}

	public String getValidateReads() {
		return validateReads;
	}

	public CMPField[] getUpdateValidateFields() {
		return updateValidateFields;
	}

	public void setUpdateValidateFields(CMPField[] updateValidateFields) {
		this.updateValidateFields = updateValidateFields;
	}

	/**
	 * Must be set before init(), which gives this column its index and adds it to the table
	 * fields.
	 */
	public void setOptimisticLockField(TableField optimisticLockField) {
		this.optimisticLockField = optimisticLockField;
	}

	public TableField getOptimisticLockField() {
		return optimisticLockField;
	}
}
