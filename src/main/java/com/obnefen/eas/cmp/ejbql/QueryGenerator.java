package com.obnefen.eas.cmp.ejbql;

import com.obnefen.eas.api.cmp.ForeignKeyRelationRep;
import com.obnefen.eas.api.cmp.JXTableRelationRep;
import com.obnefen.eas.api.cmp.RelationRep;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.CMPField;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbRelation;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.Query;
import com.obnefen.eas.cmp.ejbql.ast.ASTBetweenExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTBinaryExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTFunctionInvocation;
import com.obnefen.eas.cmp.ejbql.ast.ASTInExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTInputParameter;
import com.obnefen.eas.cmp.ejbql.ast.ASTIsEmptyExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTIsMemberExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTIsNullExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTLikeExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTOrderByItem;
import com.obnefen.eas.cmp.ejbql.ast.ASTPathExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTQuery;
import com.obnefen.eas.cmp.ejbql.ast.ASTSelect;
import com.obnefen.eas.cmp.ejbql.ast.ASTStringValue;
import com.obnefen.eas.cmp.ejbql.ast.ASTUnaryExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTValue;
import com.obnefen.eas.cmp.ejbql.ast.ASTVarDeclaration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBLocalObject;

import org.apache.log4j.Category;
import org.omg.CORBA.BooleanHolder;

/**
 * Query generator. This class generates SQL queries using a set of primitives defined in
 * the jbMOP metamodel: {@link EjbJar}, {@link EjbRelation}, {@link EjbRelationshipRole},
 * {@link EjbCmpEntityComponent} and {@link CMPField}. After generation, the
 * {@link Query} instance associated with the query contains all information
 * needed to perform the query.
 */
public class QueryGenerator implements ASTVisitor {

  private static final Category log = Category.getInstance (QueryGenerator.class.getName ());

  /** Symbol table mapping identifiers to variable declarations. */
  Symtab symtab;

  /** Where clause. */
  public StringBuffer whereClause;

  /** SELECT clause. */
  public StringBuffer selectClause;

  /** FROM clause. */
  public StringBuffer fromClause;

  /** ORDER BY clause. */
  public StringBuffer orderByClause;

  /** The component from which navigation originates. */
  EjbCmpEntityComponent component;

  /**
   * Was this an object selection? I.e., {@code SELECT OBJECT(...) ...} or
   * {@code SELECT x ...}
   */
  boolean objectSelect;

  /** Distinct enforced? */
  boolean enforcedDistinct = false;

  /** The component whose fields are selected. */
  EjbCmpEntityComponent selectedComp;

  /** The field selected, only in the simple case. */
  TableField selectedField;

  /**
   * Join tree defining the portion of the database that participates in
   * (contributes to the result of) the query.
   */
  JoinTree joinTree;

  /**
   * Explicit join (ANSI SQL 92) or cartesian (ANSI SQL 89) product. Default is
   * cartesian.
   */
  static boolean useExplicitJoin = false;

  /** CMP/EJB-QL function mapping. */
  Map cmpTypeMap;

  /** Types of the arguments of the query. */
  Class[] parameterTypes = null;

  /** The type of the result of the query. */
  Class[] resultType = null;

  /**
   * Special part of FROM clause - it's used when we translate 'COUNT' queries,
   * to place the enclosing parentheses after the whole from clause, thus
   * surrounding a SELECT statement with parentheses.
   */
  String fromClauseExtra = "";

  /**
   * Aggregates whose query result type becomes long (only count). The lookup is case-sensitive.
   */
  static Set functionsReturningLong;

  static {
    functionsReturningLong = new HashSet ();
    functionsReturningLong.add ("count");
  }

  /**
   * Perform translation from EJB-QL to SQL. The generated clauses are stored in
   * {@code mopQuery}.
   */

  void translate (Query mopQuery, ASTQuery astQuery, Map cmpTypeMap) throws IllegalQueryException {

    // The owning component; its jar resolves abstract schema names and local interfaces.
    component = (EjbCmpEntityComponent) mopQuery.getOwner ();

    this.cmpTypeMap = cmpTypeMap;

    // set distinct
    enforcedDistinct = mopQuery.isDistinct ();

    // fetch information from query method
    Method queryMethod = mopQuery.getQueryMethod ();

    // Without a query method, parameterTypes stays null.
    if (null == queryMethod) {
      if (log.isDebugEnabled ()) {
        log.debug (new StringBuffer ("No query method found for query ").append (mopQuery).toString ());
      }
    }
    else {
      parameterTypes = queryMethod.getParameterTypes ();
    }

    // Initialize
    selectClause = new StringBuffer ();
    // The clauses, symbol table and join tree are created anew on each call.
    whereClause = new StringBuffer ();
    fromClause = new StringBuffer ();
    orderByClause = new StringBuffer ();
    symtab = new Symtab ();
    joinTree = new JoinTree ();

    // Go
    astQuery.acceptVisitor (this);

    // Must run after the visit, because path traversal adds the relation nodes and aliases the
    // joins are built from. fromClauseExtra must follow the complete table list.
    createGlobalJoin ();

    fromClause.append (fromClauseExtra);

    // Generate SQL output
    if (log.isDebugEnabled ()) {
      String sql = new StringBuffer ("SELECT ")
          .append (selectClause)
          .append (" FROM ")
          .append (fromClause)
          .append ((whereClause.length () > 0 ? " WHERE " + whereClause : ""))
          .append ((orderByClause.length () > 0 ? " ORDER BY " + orderByClause : ""))
          .toString ();

      log.debug ("sql: " + sql);
      log.debug (new StringBuffer ("Selected component; ").append (selectedComp).append (", selected field: ")
          .append (selectedField).toString ());
    }

    mopQuery.setSelectedComponent (selectedComp);
    mopQuery.setObjectSelect (objectSelect);
    mopQuery.setSelectedField (selectedField);

    mopQuery.setSelectClause (selectClause.toString ());
    mopQuery.setFromClause (fromClause.toString ());
    // Removes "NOT NOT" written when two negations end up next to each other; two unary NOTs, for
    // instance, give "NOT NOT ".
    mopQuery.setWhereClause (eliminateDoubleNegation (whereClause.toString ()));
    mopQuery.setOrderByClause (orderByClause.toString ());

    mopQuery.setResultType (resultType);
  }

  String eliminateDoubleNegation (String s) {
    int idx, oldIdx = 0;
    StringBuffer result = new StringBuffer ();

    // Matches the exact text "NOT NOT" with one space. Example: "x AND NOT NOT y = 1" becomes "x
    // AND  y = 1".
    while ((idx = s.indexOf ("NOT NOT", oldIdx)) != -1) {
      result.append (s.substring (oldIdx, idx));
      oldIdx = idx + "NOT NOT".length ();
    }
    result.append (s.substring (oldIdx));

    return result.toString ();
  }

  /**
   * Extract all roles related to the component {@code comp}, if any, from the
   * {@code Set relations} of role relations. The relations found are removed from
   * the set. The method returns the roles found.
   */
  EjbRelationshipRole[] getRelatedRoles (EjbCmpEntityComponent comp, Set relations) {
    // A relation in which comp is the source of both roles contributes both.
    ArrayList result = new ArrayList ();

    for (Iterator itor = relations.iterator (); itor.hasNext ();) {
      EjbRelation relation = (EjbRelation) itor.next ();
      EjbRelationshipRole[] roles = relation.getEjbRelationshipRoles ();
      boolean related = false;
      for (int i = 0; i < roles.length; i++) {
        if (roles[i].getRoleSource () == comp) {
          result.add (roles[i]);
          related = true;
        }
      }
      if (related) {
        itor.remove ();
      }
    }
    return (EjbRelationshipRole[]) result.toArray (new EjbRelationshipRole[0]);
  }

  /**
   * At this point in time we have already collected all references, so we can
   * generate the necessary SQL FROM clause using the information stored in
   * the join tree.
   */
  void createGlobalJoin () {
    // Each root is a range variable. Roots are separated by ", ", giving a product that the join
    // and query conditions restrict.
    ComponentNode[] roots = joinTree.getRoots ();

    for (int i = 0; i < roots.length; i++) {
      fromClause.append (roots[i].getComponent ().getTableLayout ().getName ());
      fromClause.append (" ");
      fromClause.append (roots[i].getAlias ());

      RelationNode[] relationNodes = roots[i].getRelationNodes ();
      for (int j = 0; j < relationNodes.length; j++) {
        createJoin (roots[i], relationNodes[j], fromClause, whereClause);
      }

      if (i < (roots.length - 1)) {
        fromClause.append (", ");
      }
    }
  }

  /**
   * Writes the join for relNode and then, recursively, for every step linked below its
   * destination. Unknown representations throw IllegalArgumentException.
   */
  void createJoin (ComponentNode sourceNode, RelationNode relNode, StringBuffer from, StringBuffer where) {

    if (log.isDebugEnabled ()) {
      log.debug (new StringBuffer ("Create join for role \"").append (relNode.getRole ().getName ()).append ("\"").toString ());
    }

    ComponentNode destinationNode = relNode.getDestination ();
    RelationRep rep = (((EjbRelation) relNode.getRole ().getOwner ()).getRepresentation ());
    EjbCmpEntityComponent destination = destinationNode.getComponent ();

    if (rep instanceof ForeignKeyRelationRep) {
      // One-to-many or one-to-one relation
      TableKey foreignKey = ((ForeignKeyRelationRep) rep).getTableKey ();
      TableKey primaryKey = foreignKey.getTargetTable ().getPrimaryKey ();
      TableKey sourceKey, destKey;

      // The source key is whichever side's table holds the primary key referenced by the foreign
      // key; otherwise the source table holds the foreign key. This lets one relation be navigated
      // from either end.
      if (primaryKey.getTableLayout () == sourceNode.getComponent ().getTableLayout ()) {
        sourceKey = primaryKey;
        destKey = foreignKey;
      }
      else {
        sourceKey = foreignKey;
        destKey = primaryKey;
      }

      appendJoin (from, where, sourceKey, destKey, sourceNode.getAlias (), destinationNode.getAlias ());
    }
    else if (rep instanceof JXTableRelationRep) {
      // Many-to-many-relation
      JXTableRelationRep jx_rep = (JXTableRelationRep) rep;
      EjbCmpEntityComponent source = relNode.getRole ().getRoleSource ();
      TableLayout jx_table = jx_rep.getJunctionTable ();
      TableKey key1 = jx_table.keyFor (source.getTableLayout ());
      TableKey key2 = jx_table.keyFor (destination.getTableLayout ());

      if (log.isDebugEnabled ()) {
        log.debug (new StringBuffer ("source key (").append (source.getTableLayout ()).append ("): ")
            .append (key1).append (", destination key (").append (destination.getTableLayout ())
            .append (": ").append (key2).toString ());
      }

      // Two conditions go through the junction table: the source primary key to its junction key,
      // then the other junction key to the destination primary key. The junction table gets no
      // alias, so its columns are qualified with the bare table name.
      appendJoin (from, where,
          source.getTableLayout ().getPrimaryKey (), key1,
          sourceNode.getAlias (), null);

      appendJoin (from, where, key2, destination.getTableLayout ().getPrimaryKey (),
          null, destinationNode.getAlias ());
    }
    else {
      throw new IllegalArgumentException ("Unexpected relation repr.: " + rep);
    }
    // Recursively join in referenced components
    RelationNode[] relationNodes = destinationNode.getRelationNodes ();
    // Depth-first, so each table is written after the table it joins to, which the INNER JOIN ...
    // ON form relies on.
    for (int i = 0; i < relationNodes.length; i++) {
      createJoin (destinationNode, relationNodes[i], from, where);
    }
  }

  /**
   * Create a nested select with destination alias on the left hand side and
   * source alias on the right hand side of an EXIST expression.
   */
  void createNestedSelect (ComponentNode sourceNode, RelationNode relNode, StringBuffer fromClause,
                           StringBuffer whereClause) {
    if (log.isDebugEnabled ()) {
      log.debug (new StringBuffer ("Create nested select for role \"").append (relNode.getRole ().getName ())
          .append ("\"").toString ());
    }
    // " WHERE " is written before any condition, so the first condition follows it directly. Any
    // later appendJoin or createJoin on the same buffer sees it non-empty and prefixes " AND ".
    // The source alias belongs to the outer query, which makes the subquery correlated.
    fromClause.append (" FROM ");
    whereClause.append (" WHERE ");

    ComponentNode destinationNode = relNode.getDestination ();
    RelationRep rep = (((EjbRelation) relNode.getRole ().getOwner ()).getRepresentation ());
    EjbCmpEntityComponent destination = destinationNode.getComponent ();
    TableKey sourceKey, destKey;

    if (rep instanceof ForeignKeyRelationRep) {
      // One-to-many or one-to-one relation
      TableKey foreignKey = ((ForeignKeyRelationRep) rep).getTableKey ();
      TableKey primaryKey = foreignKey.getTargetTable ().getPrimaryKey ();

      if (primaryKey.getTableLayout () == sourceNode.getComponent ().getTableLayout ()) {
        sourceKey = primaryKey;
        destKey = foreignKey;
      }
      else {
        sourceKey = foreignKey;
        destKey = primaryKey;
      }

      nestedJoin (fromClause, whereClause, sourceKey, destKey, sourceNode.getAlias (), destinationNode.getAlias ());
    }
    else if (rep instanceof JXTableRelationRep) {
      // Junction table (usually many-to-many)
      JXTableRelationRep jx_rep = (JXTableRelationRep) rep;
      EjbCmpEntityComponent source = relNode.getRole ().getRoleSource ();
      TableLayout junction_table = jx_rep.getJunctionTable ();
      TableKey source_key = junction_table.keyFor (source.getTableLayout ());
      TableKey dest_key = junction_table.keyFor (destination.getTableLayout ());

      if (log.isDebugEnabled ()) {
        log.debug ("key1: " + source_key + ", key2: " + dest_key);
      }

      // The junction table opens the subquery's FROM; the destination table is then added through
      // appendJoin, either as ", table alias" or as an INNER JOIN.
      nestedJoin (fromClause, whereClause, source.getTableLayout ().getPrimaryKey (),
          source_key, sourceNode.getAlias (), null);

      appendJoin (fromClause, whereClause, dest_key,
          destination.getTableLayout ().getPrimaryKey (), null,
          destinationNode.getAlias ());
    }
  }

  private void appendJoin (StringBuffer from, StringBuffer where, TableKey sourceKey,
                           TableKey destinationKey, String sourceAlias, String destinationAlias) {
    // useExplicitJoin is static, so the choice applies to every generator instance at once.
    if (useExplicitJoin) {
      from.append (" INNER JOIN ");
      from.append (destinationKey.getTableLayout ().getName ());

      if (destinationAlias != null) {
        from.append (" ");
        from.append (destinationAlias);
      }
      from.append (" ON ");
      joinCondition (from, sourceKey, destinationKey, sourceAlias, destinationAlias);
    }
    else {
      from.append (", ");
      from.append (destinationKey.getTableLayout ().getName ());

      if (destinationAlias != null) {
        from.append (" ");
        from.append (destinationAlias);
      }

      // In cartesian form the join condition is joined to any existing WHERE text with AND.
      if (where.length () > 0) {
        where.append (" AND ");
      }

      joinCondition (where, sourceKey, destinationKey, sourceAlias, destinationAlias);
    }
  }

  /**
   * Generate a nested select fragment in with source table on the outside
   * destination table on the inside of an EXISTS (...) expression.
   */
  private void nestedJoin (StringBuffer fromClause, StringBuffer whereClause, TableKey sourceKey,
                           TableKey destinationKey, String sourceAlias, String destinationAlias) {
    fromClause.append (destinationKey.getTableLayout ().getName ());

    if (destinationAlias != null) {
      fromClause.append (" ");
      fromClause.append (destinationAlias);
    }

    joinCondition (whereClause, sourceKey, destinationKey, sourceAlias, destinationAlias);
  }

  /**
   * Append a condition that is true if the collection objects are in a join
   * relation.
   */
  private void joinCondition (StringBuffer sb, TableKey sourceKey, TableKey destinationKey,
                              String sourceAlias, String destinationAlias) {
    TableField[] srcKeyFields = sourceKey.getFields ();
    TableField[] dstKeyFields = destinationKey.getFields ();

    // Field i of the source key is paired with field i of the destination key, so both keys need
    // the same number of fields in matching order. Two-column keys give "s.a=d.x AND s.b=d.y". A
    // null alias falls back to the table name.
    for (int i = 0; i < srcKeyFields.length; i++) {
      if (sourceAlias != null) {
        sb.append (sourceAlias);
      }
      else {
        sb.append (sourceKey.getTableLayout ().getName ());
      }
      sb.append (".");
      sb.append (srcKeyFields[i].getMangledName ());
      sb.append ("=");

      if (destinationAlias != null) {
        sb.append (destinationAlias);
      }
      else {
        sb.append (destinationKey.getTableLayout ().getName ());
      }
      sb.append (".");
      sb.append (dstKeyFields[i].getMangledName ());

      if (i < (srcKeyFields.length - 1)) {
        sb.append (" AND ");
      }
    }
  }

  /** Callback from the <code>SingleValuedPath</code> production. */
  class SingleValuedPathExprHandler extends PathExprHandler {
    /**
     * Writes a path used as a WHERE operand. The first new relation step opens a correlated
     * "(SELECT "; later new steps are joined into that subquery. The terminal CMP field or key
     * selection is written and the subquery closed, e.g. "(SELECT t1.name FROM T t1 WHERE
     * t0.fk=t1.pk)". handleCMRField returns false, so these steps never enter the outer FROM.
     */
    boolean nestedSelect = false;
    StringBuffer select = new StringBuffer ();
    StringBuffer from = new StringBuffer ();
    StringBuffer where = new StringBuffer ();

    void dumpResult () {
      if (nestedSelect) {
        where.append (")");
      }
      final String result = select.toString () + from.toString () + where.toString ();

      if (log.isDebugEnabled ()) {
        log.debug (new StringBuffer ("Nested select: \"").append (result).append ("\"").toString ());
      }
      whereClause.append (result);
    }

    public void handleCMPField (TableField field, ComponentNode compNode) {
      if (log.isDebugEnabled ()) {
        log.debug (new StringBuffer ("handleCMPField: ").append (compNode.getAlias ()).append (".")
            .append (field.getMangledName ()).toString ());
      }

      select.append (new StringBuffer (String.valueOf (compNode.getAlias ())).append (".").append (field.getMangledName ()).toString ());
      dumpResult ();
    }

    public boolean handleCMRField (RelationNode relNode, ComponentNode compNode, boolean n, boolean isTerminal) {
      if (log.isDebugEnabled ()) {
        log.debug (new StringBuffer ("handleCMRField: ")
            .append (compNode.getAlias ()).append (".").append (relNode.getRole ().getName ())
            .append (", new: ").append (n)
            .append (", terminal: ").append (isTerminal).toString ());
      }

      if (isTerminal) {
        if (log.isDebugEnabled ()) {
          log.debug ("Making key select");
        }

        makeKeySelect (select, compNode, relNode);

        dumpResult ();
      }
      else if (n) {
        if (this.nestedSelect) {
          createJoin (compNode, relNode, from, where);
        }
        else {
          this.nestedSelect = true;
          select.append ("(SELECT ");
          createNestedSelect (compNode, relNode, from, where);
        }
      }
      return false;
    }
  }

  /* Generation callbacks */
  public void visitASTQuery (ASTQuery query) {
  }

  public void visitASTSelect (ASTSelect select) throws IllegalQueryException {

    String aggregateFct = select.getAggregateFct ();
    objectSelect = true;

    // Invariant: One of id and pathExpr are always non-null
    String id = select.getId ();
    ASTPathExpression pathExpr = select.getPathExpr ();

    if (aggregateFct != null) {
      objectSelect = false;

      if (functionsReturningLong.contains (aggregateFct) && (resultType == null)) {
        resultType = new Class[] { Long.TYPE };
      }

      // COUNT writes no function prefix here, because it is rebuilt below as count(*) over a
      // derived table. Other aggregates wrap the selected column, e.g. "max(t0.price)".
      if (!("count".equalsIgnoreCase (aggregateFct))) {
        selectClause.append (aggregateFct);
        selectClause.append ("(");
      }
    }

    // See if distinct is needed
    if (select.isDistinct () || enforcedDistinct) {
      selectClause.append ("DISTINCT ");
    }

    if (id != null) {
      ComponentNode compNode = pathExprStart (id, null, true);
      selectedComp = compNode.getComponent ();
      makeKeySelect (selectClause, compNode);
    }
    else {
      // single valued path expression, follow steps and select the last component
      final QueryGenerator qg = this;

      ComponentNode ret = traversePathExpr (pathExpr, new PathExprHandler () {
        public void handleCMPField (TableField field, ComponentNode compNode) {
          qg.selectedComp = compNode.getComponent ();
          qg.selectedField = field;
          qg.selectClause.append (compNode.getAlias ());
          qg.selectClause.append (".");
          qg.selectClause.append (field.getMangledName ());
          qg.objectSelect = false;
        }

        // Non-terminal steps return true and so are joined into the outer FROM. On the last step
        // makeKeySelect decides; it returns true only for a non-local foreign key, whose
        // destination table must be joined for its primary key to be selected.
        public boolean handleCMRField (RelationNode relNode, ComponentNode compNode, boolean unused,
                                       boolean isTerminal) {
          // Make select if it is the last path segment
          if (isTerminal) {
            return makeKeySelect (qg.selectClause, compNode, relNode);
          }
          return true;
        }
      });

      // When the path ends in a CMP field, traversePathExpr returns null and the handler has
      // already set selectedComp, so ret is only read when a relation ended the path.
      if (selectedComp == null) {
        selectedComp = ret.getComponent ();
      }
    }
    if (aggregateFct != null) {
      if ("count".equalsIgnoreCase (aggregateFct)) {
        // The table list is appended only later by createGlobalJoin, so the inner SELECT is
        // inserted at position 0. translate then appends fromClauseExtra after the joins, which
        // closes the parenthesis and names the derived table with a fresh alias. With select
        // "DISTINCT t0.id" over table T, the FROM becomes "(SELECT DISTINCT t0.id FROM T t0) t1"
        // and the select list becomes "count(*)".
        fromClause.insert (0, new StringBuffer ("(SELECT ").append (selectClause.toString ())
            .append (" FROM ").toString ());

        fromClauseExtra = new StringBuffer (") ").append (joinTree.makeAliasName ()).toString ();

        selectClause.setLength (0);
        selectClause.append ("count(*)");
      }
      else {
        selectClause.append (")");
      }
    }

    if (log.isDebugEnabled ()) {
      log.debug (new StringBuffer ("visitASTSelect, selected component: ")
          .append (selectedComp).append (", objectSelect: ").append (objectSelect).toString ());
    }
  }

  void makeKeySelect (StringBuffer sb, ComponentNode compNode) {
    TableKey primaryKey = compNode.getComponent ().getTableLayout ().getPrimaryKey ();
    // fieldIndices index into the whole field array of the table layout, not into the key's own
    // fields.
    TableField[] fields = primaryKey.getTableLayout ().getFields ();

    createSelectClause (sb, compNode.getAlias (), fields, primaryKey.getFieldIndices ());
  }

  /**
   * For MOP query models, there are two representations for reference fields.
   * These are {@code ForeignKeyRelationRep} and
   * {@code JXTableRelationRep}. In this function we handle the case
   * where a foreign key relation is used.
   * 
   * @return Boolean indicating extra join introduced
   */

  boolean makeKeySelect (StringBuffer sb, ComponentNode compNode, RelationNode relNode) {
    // Reaching the else branch means the destination's primary key is selected from its alias, so
    // true tells the caller to link the destination into the join. Junction-table relations throw
    // IllegalArgumentException.
    boolean extendJoin = false;

    ComponentNode destinationNode = relNode.getDestination ();
    RelationRep rep = ((EjbRelation) relNode.getRole ().getOwner ()).getRepresentation ();
    EjbCmpEntityComponent destination = destinationNode.getComponent ();

    if (rep instanceof ForeignKeyRelationRep) {
      final TableKey foreign_key = ((ForeignKeyRelationRep) rep).getTableKey ();

      // If the relation is local, i.e. the foreign key is contained in the
      // current table layout, we can just select the foreign key directly
      // rather than using an extra join.
      if (foreign_key.getTableLayout () == compNode.getComponent ().getTableLayout ()) {
        extendJoin = false;

        TableField[] fields = foreign_key.getFields ();

        for (int i = 0; i < fields.length; i++) {
          sb.append (compNode.getAlias ());
          sb.append (".");
          sb.append (fields[i].getMangledName ());

          if (i < (fields.length - 1)) {
            sb.append (", ");
          }
        }
      }
      else {
        // Non-local foreign key...
        extendJoin = true;

        if (log.isDebugEnabled ()) {
          log.debug ("Non-local foreign key");
        }

        makeKeySelect (sb, relNode.getDestination ());
      }
    }
    else {
      throw new IllegalArgumentException ("Junction tables not yet supported: " + rep);
    }
    return extendJoin;
  }

  /**
   * For CMP queries, there are two ways to make a select clause. This method
   * implements <em>SelectOrder</em> where the fields are selected according to
   * their index in the table layout field array.
   */
  protected void createSelectClause (StringBuffer sb, String alias, TableField[] fields, int[] fieldIndices) {
    // Example: indices {0, 2} over fields a, b, c with alias t0 give "t0.a, t0.c". No separator
    // follows the last column.
    for (int i = 0; i < fieldIndices.length; i++) {
      // Only select the primary key fields.
      sb.append (alias);
      sb.append ('.');
      sb.append (fields[fieldIndices[i]].getMangledName ());

      if (i < (fieldIndices.length - 1)) {
        sb.append (", ");
      }
    }
  }

  /**
   * Retrieve the {@link TableField} object for a field named {@code name}, or
   * return null if no {@link CMPField} named {@code name} is defined on
   * {@code component}.
   */
  TableField getCMPFieldNamed (EjbCmpEntityComponent component, final String name) {
    // Both a CMPField in the model and a table field with the same unmangled name are needed. A
    // null result makes pathExprCont try the name as a relation field instead.
    CMPField field = (CMPField) component.selectModelElement (new NameTypePredicate (name, CMPField.class));

    if (field == null) {
      return null;
    }

    TableLayout table = component.getTableLayout ();
    TableField[] fields = table.getFields ();

    for (int f = 0; f < fields.length; f++) {
      if (fields[f].getName ().equals (name)) {
        return fields[f];
      }
    }

    return null;
  }

  /**
   * Retrieve the component corresponding to a certain abstract-schema-name.
   * The method raises IllegalQueryException if no such mapping exists.
   **/
  EjbCmpEntityComponent componentForAbstractSchemaName (String id) throws IllegalQueryException {
    EjbJar ejbJar = (EjbJar) component.getOwner ();

    EjbCmpEntityComponent result = ejbJar.getComponentForAbstractSchemaName (id);

    if (result == null) {
      throw new IllegalQueryException ("Undefined abstract-schema-name \"" + id + "\" used in query");
    }

    if (log.isDebugEnabled ()) {
      log.debug (new StringBuffer ("componentForAbstractSchemaName(")
          .append (id).append (") -> ").append (result).toString ());
    }

    return result;
  }

  /**
   * Retrieve the EJB component referenced by a certain local interface.
   * @throws IllegalQueryException is thrown if no such component could be found.
   */
  EjbCmpEntityComponent componentForLocalInterface (final Class localInterface)
      throws IllegalQueryException {
    EjbJar ejbJar = (EjbJar) component.getOwner ();

    EjbCmpEntityComponent result
        = (EjbCmpEntityComponent) ejbJar.selectModelElement (new Predicate () {
          public final Class baseType () {
            return EjbCmpEntityComponent.class;
          }

          public final boolean eval (Object arg) {
            EjbCmpEntityComponent comp = (EjbCmpEntityComponent) arg;

            return localInterface.equals (comp.getLocalInterfaceClass ());
          }
        });

    if (result == null) {
      throw new IllegalQueryException ("Could not find component for local interface \""
          + localInterface.getName () + "\"");
    }

    if (log.isDebugEnabled ()) {
      log.debug (new StringBuffer ("componentForLocalInterface(")
          .append (localInterface.getName ()).append (") -> ").append (result).toString ());
    }

    return result;
  }

  /**
   * Callbacks for <code>traversePathExpr</code>.
   */
  class PathExprHandler {

    /**
     * Called when a CMP field is encountered in the path expression.
     * @throws IllegalQueryException is thrown by overriding classes.
     */
    void handleCMPField (TableField field, ComponentNode compNode) throws IllegalQueryException {
    }

    /**
     * Called when a CMR field is encountered in the path expression.
     * This function should return a boolean which indicates if the caller should
     * link the nodes.
     * 
     * @throws IllegalQueryException is thrown by overriding classes.
     */
    boolean handleCMRField (RelationNode relNode, ComponentNode compNode, boolean isNew, boolean isTerminal)
        throws IllegalQueryException {
      return true;
    }
  }

  /**
   * Traverse the components and relations in a (single valued) path expression.
   * {@code handler} is a class that should implement {@code handleCMPField} and
   * {@code handleCMRField} methods. The last component reached is returned.
   * 
   * @throws IllegalQueryException if an illegal path expression is encountered.
   */
  ComponentNode traversePathExpr (ASTPathExpression pathExpr, PathExprHandler handler)
      throws IllegalQueryException {
    return traversePathExpr (pathExpr, handler, true);
  }

  /**
   * Internal version of the <code>traversePathExpr</code> function.
   * @param handler
   *          Handler used by path expression traversal.
   * @param isTerminal
   *          Indicates that the expression is the terminating part of the path
   *          expression of the <i>following</i> expression - not the expression
   *          at hand. This indication is necessary in order to provide an
   *          isTerminal boolean to the
   *          {@link PathExprHandler#handleCMRField handleCMRField} method. See
   *          also the {@code visitASTIsNullExpression} method.
   */
  ComponentNode traversePathExpr (ASTPathExpression pathExpr, PathExprHandler handler, boolean isTerminal)
      throws IllegalQueryException {
    // isTerminal reaches a handler only for the last identifier, and only if the caller's own path
    // is terminal. A variable used at the start of a longer path therefore walks its declared path
    // with isTerminal false.
    Iterator itor = pathExpr.getIdents ();
    String id = (String) itor.next ();
    ComponentNode next, prev;

    // Handle start of path expression
    next = prev = pathExprStart (id, handler, !itor.hasNext () && isTerminal);

    // Iterate over remaining part (if any) of path expression
    while (itor.hasNext ()) {
      id = (String) itor.next ();

      if (log.isDebugEnabled ()) {
        log.debug (new StringBuffer ("traversePathExpr, id: \"").append (id).append ("\"")
            .append (", hasNext: ").append (itor.hasNext ()).toString ());
      }

      next = pathExprCont (id, prev, handler, !itor.hasNext () && isTerminal);
      prev = next;
    }
    return next;
  }

  /**
   * Handle the start of a path expression. The caller process should set this
   * context information (first node, link node) and make whatever is appropriate
   * for the first node being processed.
   * @param id
   *          The first identifier in the path expression.
   * @param handler
   *          The handler class supplied as callback.
   * @param isTerminal
   *          Indicates if the path expression is the terminal part of the path
   *          expression. See documentation for the
   *          {@code traversePathExpr(ASTPathExpression, PathExprHandler, boolean) traversePathExpr}
   *          method.
   * @throws IllegalQueryException is thrown if illegal query structure is encountered.
   */
  ComponentNode pathExprStart (String id, PathExprHandler handler, boolean isTerminal)
      throws IllegalQueryException {
    ComponentNode next;
    ASTVarDeclaration varDecl;

    if (log.isDebugEnabled ()) {
      log.debug (new StringBuffer ("pathExprStart(").append (id).append (")").toString ());
    }

    // Check if the initial id of the path expression refers to a declared variable
    if ((next = joinTree.getRoot (id)) == null) {
      if ((varDecl = symtab.lookup (id)) == null) {
        // Id does not name a declared variable, check if it is an
        // abstract schema name.
        if (componentForAbstractSchemaName (id) != null) {
          // it was an abstract schema name
          throw new IllegalStateException ("Does this ever happen?");
        }
        else {
          throw new IllegalQueryException (this
              + ": Unexpected start of path expression: " + id);
        }
      }

      // A declared variable's path is walked again on every use. Steps already linked are found
      // through getRelationNode and keep their aliases.
      ASTPathExpression pathExpr = varDecl.getPathExpr ();

      if (log.isDebugEnabled ()) {
        log.debug (new StringBuffer ("Recursing into ").append (id).append (" --> ").append (pathExpr).toString ());
      }

      next = traversePathExpr (pathExpr, handler, isTerminal);
    }
    return next;
  }

  /**
   * Handle following parts of a path expression. The caller process should
   * update the link context and make whatever was appropriate for the first node
   * being processed.
   * 
   * @param id
   *          The following identifier in the path expression.
   * @param prev
   *          The previous node of the path expression.
   * @param handler
   *          The handler class supplied as callback.
   * @param isTerminal
   *          Indicates if the path expression is the terminal part of the path
   *          expression. See documentation for the
   *          {@code traversePathExpr(ASTPathExpression, PathExprHandler, boolean)
   * 
   *          traversePathExpr} method.
   */
  ComponentNode pathExprCont (String id, ComponentNode prev, PathExprHandler handler, boolean isTerminal)
      throws IllegalQueryException {
    ComponentNode next;
    EjbRelationshipRole r;
    EjbCmpEntityComponent comp;
    TableField field;

    if (log.isDebugEnabled ()) {
      log.debug (new StringBuffer ("pathExprCont(").append (id).append (")").toString ());
    }

    // A CMP field ends the path, so null is returned instead of a node.
    if ((field = getCMPFieldNamed (prev.component, id)) != null) {
      // The rest of the path expression refers to a CMP field. The CMP
      // handler is now called and the traversal ended.
      next = null;

      if (log.isDebugEnabled ()) {
        log.debug (new StringBuffer ("Field: ").append (id).append (", ")
            .append (field.getMangledName ()).toString ());
      }

      if (handler != null) {
        handler.handleCMPField (field, prev);
      }
    }
    else if (((r = prev.component.getEjbRelationshipRoleByFieldName (id)) == null)
        || ((comp = r.getOppositeRole ().getRoleSource ()) == null)) {
      throw new IllegalQueryException (this
          + ": Illegal navigation, " + id
          + " is not reachable from " + prev);
    }
    else {
      RelationNode relNode;
      boolean n;
      ComponentNode destination;

      if ((relNode = prev.getRelationNode (r)) == null) {
        n = true;

        // Every new step gets its own alias from the join tree.
        destination = new ComponentNode
            (comp,
                joinTree.makeAliasName ());

        relNode = new RelationNode (r, destination);
      }
      else {
        n = false;
      }

      next = relNode.getDestination ();

      if (log.isDebugEnabled ()) {
        log.debug (new StringBuffer ("Must include ")
            .append (next.getComponent ().getAbstractSchemaName ())
            .append (" in join").toString ());
      }

      boolean extendJoin = n;
      if (handler != null) {
        // A step joins the outer FROM only when it is new and the handler returns true; with a
        // null handler every new step is linked. A node not linked here is not kept, so the same
        // step in a later expression gets a fresh alias and isNew is true again.
        extendJoin = handler.handleCMRField (relNode, prev, n, isTerminal) && n;
      }

      if (extendJoin) {
        prev.addRelationNode (relNode);
      }
    }

    return next;
  }

  /**
   * Kind 1 becomes a join tree root. Any other declaration's path is walked with no handler, so
   * every new step it takes is joined into the outer FROM.
   */
  public void visitASTVarDeclaration (ASTVarDeclaration decl) throws IllegalQueryException {
    symtab.insert (decl.getIdent (), decl);

    // kind 1: identification variable ranging over an abstract schema
    if (decl.getKind () == 1) {
      ASTPathExpression pathExpr = decl.getPathExpr ();

      // determine which abstract schema that component is named
      Iterator itor = pathExpr.getIdents ();
      String abstractSchemaName = (String) itor.next ();

      // lookup component in JBMOP structure
      EjbCmpEntityComponent component = componentForAbstractSchemaName (abstractSchemaName);

      // insert root into join tree
      joinTree.createRoot (decl.getIdent (), component);
    }
    else {
      // Just lookup path expression in order to extract
      // necessary tables etc.
      traversePathExpr (decl.getPathExpr (), null);
    }
  }

  public void visitASTPathExpression (ASTPathExpression pathExpr) throws IllegalQueryException {
    // A plain path operand in a WHERE expression; relation steps become a correlated subquery.
    traversePathExpr (pathExpr, new SingleValuedPathExprHandler ());
  }

  public void visitASTInputParameter (ASTInputParameter inputParameter) throws IllegalQueryException {
    whereClause.append (inputParameter);
  }

  public void visitASTBinaryExpression (ASTBinaryExpression binExpr) throws IllegalQueryException {
    // Bracketed, so the SQL keeps the grouping of the EJB QL tree.
    whereClause.append ("(");
    binExpr.getLeft ().acceptVisitor (this);
    whereClause.append (new StringBuffer (" ").append (ASTBinaryExpression.opName[binExpr.getOperator ()]).append (" ").toString ());
    binExpr.getRight ().acceptVisitor (this);
    whereClause.append (")");
  }

  /**
   * Written as "(p = v1 OR p = v2) ", or when negated as "( NOT (p = v1 OR p = v2)) ". The path is
   * walked once per value, so its SQL, including any nested select, is repeated for each one.
   */
  public void visitASTInExpression (ASTInExpression inExpr) throws IllegalQueryException {
    Iterator list = inExpr.getList ();
    ASTPathExpression pathExpr = inExpr.getPathExpr ();

    whereClause.append ("(");

    if (inExpr.isNegated ()) {
      whereClause.append (" NOT (");
    }
    for (;;) {
      traversePathExpr (pathExpr, new SingleValuedPathExprHandler ());
      whereClause.append (" = ");

      ASTValue st = (ASTValue) list.next ();
      String value;

      if (st instanceof ASTStringValue) {
        // String literals are quoted; other values are written as their text.
        value = quoteString (st.toString ());
      }
      else {
        value = st.toString ();
      }
      whereClause.append (value);

      if (list.hasNext ()) {
        whereClause.append (" OR ");
      }
      else {
        break;
      }
    }

    if (inExpr.isNegated ()) {
      whereClause.append (") ");
    }
    whereClause.append (") ");
  }

  public void visitASTLikeExpression (ASTLikeExpression likeExpr) throws IllegalQueryException {
    traversePathExpr (likeExpr.getPathExpr (), new SingleValuedPathExprHandler ());
    whereClause.append (new StringBuffer (likeExpr.isNegated () ? " NOT" : "").append (" LIKE ").toString ());
    likeExpr.getMatch ().acceptVisitor (this);

    if (likeExpr.getEscape () != null) {
      whereClause.append (new StringBuffer (" ESCAPE '").append (likeExpr.getEscape ()).append ("'").toString ());
    }
  }

  public void visitASTBetweenExpression (ASTBetweenExpression betweenExpr) throws IllegalQueryException {
    final ASTExpression val = betweenExpr.getValue ();
    final ASTExpression low = betweenExpr.getLower ();
    final ASTExpression upp = betweenExpr.getUpper ();

    if (log.isDebugEnabled ()) {
      log.debug (new StringBuffer ("BETWEEN op, val = \"").append (val).append ("\": ").append (betweenExpr.getClass ().getName ())
          .append (", low = \"").append (low)
          .append ("\", upp = \"").append (upp).append ("\"").toString ());
    }
    if (betweenExpr.isNegated ()) {
      // "a not between b and c" == "(a < b OR a > c)"
      whereClause.append ("(");
      val.acceptVisitor (this);
      whereClause.append (" < ");
      low.acceptVisitor (this);
      whereClause.append (" OR ");
      val.acceptVisitor (this);
      whereClause.append (" > ");
      upp.acceptVisitor (this);
      whereClause.append (")");
    }
    else {
      // "a between b and c" == "(a >= b AND a <= c)"
      whereClause.append ("(");
      val.acceptVisitor (this);
      whereClause.append (" >= ");
      low.acceptVisitor (this);
      whereClause.append (" AND ");
      val.acceptVisitor (this);
      whereClause.append (" <= ");
      upp.acceptVisitor (this);
      whereClause.append (")");
    }
  }

  /**
   * Evaluating {@code pathExpr IS NULL} consists in navigating to the component
   * <em>preceding</em> the last component traversed (i.e. to join in the tables
   * needed to evaluate the expression, but not the table referred by the last
   * component), then adding the fields needed from this table to the select
   * clause. The state of the relation between the last two components (tables)
   * in the path expression is evaluated. If a foreign key relation is
   * encountered, it is checked whether it is local (i.e. the foreign key is in
   * the table at hand) or not. For local relations we just check the foreign
   * key fields in the table at hand. Remote relations are traversed one step
   * further, in order to select the primary keys in the destination table of
   * the relation.
   **/
  public void visitASTIsNullExpression (ASTIsNullExpression isNullExpr) throws IllegalQueryException {
    // A relation at the end of the path is tested through the key columns written by
    // makeKeySelect. A CMP field is tested directly, e.g. "t0.name IS NULL".
    final boolean negated = isNullExpr.isNegated ();
    ASTExpression operand = isNullExpr.getOperand ();

    if (operand instanceof ASTPathExpression) {
      traversePathExpr ((ASTPathExpression) operand, new PathExprHandler () {
        boolean nestedSelect = false;
        StringBuffer select = new StringBuffer ();
        StringBuffer from = new StringBuffer ();
        StringBuffer where = new StringBuffer ();

        void dumpResult () {
          final String result = select.toString () + from.toString () + where.toString ();

          if (log.isDebugEnabled ()) {
            log.debug (new StringBuffer ("Nested select: \"").append (result).append ("\"").toString ());
          }

          whereClause.append (result);
        }

        public void handleCMPField (TableField field, ComponentNode compNode) {
          if (log.isDebugEnabled ()) {
            log.debug (new StringBuffer ("handleCMPField: ").append (compNode.getAlias ()).append (".")
                .append (field.getMangledName ()).toString ());
          }

          select.append (compNode.getAlias ());
          select.append (".");
          select.append (field.getMangledName ());

          if (nestedSelect) {
            where.append (")");
          }
          if (negated) {
            where.append (" IS NOT NULL ");
          }
          else {
            where.append (" IS NULL ");
          }
          dumpResult ();
        }

        public boolean handleCMRField (RelationNode relNode, ComponentNode compNode, boolean n, boolean isTerminal) {
          if (log.isDebugEnabled ()) {
            log.debug (new StringBuffer ("handleCMRField: ")
                .append (compNode.getAlias ()).append (".").append (relNode.getRole ().getName ())
                .append (", new: ").append (n)
                .append (", terminal: ").append (isTerminal).toString ());
          }

          if (n) {
            if (nestedSelect) {
              createJoin (compNode, relNode, from, where);
            }
            else {
              nestedSelect = true;
              select.append ("(SELECT ");
              createNestedSelect (compNode, relNode, from, where);
            }
          }

          if (isTerminal) {
            makeKeySelect (select, compNode, relNode);

            if (nestedSelect) {
              where.append (") ");
            }
            if (negated) {
              where.append ("IS NOT NULL ");
            }
            else {
              where.append ("IS NULL ");
            }
            dumpResult ();
          }
          // Returning false keeps these steps out of the outer FROM; they exist only inside the
          // subquery.
          return false;
        }
      });
    }
    else {
      // This is not a path expression, so simply visit ...
      operand.acceptVisitor (this);

      if (negated) {
        whereClause.append (" IS NOT NULL ");
      }
      else {
        whereClause.append (" IS NULL ");
      }
    }
  }

  /**
   * Operator 0 writes "-", 2 writes "NOT", and every other code "+". Adjacent NOTs are removed
   * later in translate.
   */
  public void visitASTUnaryExpression (ASTUnaryExpression unaryExpr) {
    switch (unaryExpr.getOperator ()) {
      case ASTUnaryExpression.MINUS:
        whereClause.append ("- ");
        break;

      case ASTUnaryExpression.NOT:
        whereClause.append ("NOT ");
        break;

      default:
        whereClause.append ("+ ");
        break;
    }
  }

  public void visitASTValue (ASTValue value) {
    whereClause.append (value.toString ());
  }

  public void visitASTStringValue (ASTStringValue value) {
    whereClause.append (quoteString (value.toString ()));
  }

  private String quoteString (String value) {
    StringBuffer sb = new StringBuffer ("'");
    int idx, oldIdx = 0;

    // Each single quote is doubled, so it's becomes 'it''s'.
    while ((idx = value.indexOf ("'", oldIdx)) != -1) {
      sb.append (value.substring (oldIdx, idx));
      sb.append ("''");
      oldIdx = idx + 1;
    }

    sb.append (value.substring (oldIdx));
    sb.append ("'");

    if (log.isDebugEnabled ()) {
      log.debug (new StringBuffer ("Quoted string: \"").append (sb.toString ()).append ("\"").toString ());
    }

    return sb.toString ();
  }

  /**
   * IS EMPTY becomes "NOT EXISTS (SELECT 1 FROM ... WHERE ...)" and IS NOT EMPTY becomes "EXISTS
   * (...)", with the conditions taken from the relation keys. A CMP field at the end of the path
   * is rejected.
   */
  public void visitASTIsEmptyExpression (ASTIsEmptyExpression ex) throws IllegalQueryException {
    final ASTIsEmptyExpression isEmptyExpr = ex;

    traversePathExpr (ex.getPathExpr (), new PathExprHandler () {
      boolean nestedSelect = false;
      StringBuffer select = new StringBuffer ();
      StringBuffer from = new StringBuffer ();
      StringBuffer where = new StringBuffer ();

      void dumpResult () {
        if (nestedSelect) {
          where.append (")");
        }
        final String result = select.toString () + from.toString () + where.toString ();

        if (log.isDebugEnabled ()) {
          log.debug (new StringBuffer ("Nested select: \"").append (result).append ("\"").toString ());
        }

        whereClause.append (result);
      }

      public void handleCMPField (TableField field, ComponentNode compNode) throws IllegalQueryException {
        throw new IllegalQueryException
            ("CMP field " + field.getName () + " not a legal "
                + "collection for IS EMPTY expression");
      }

      public boolean handleCMRField (RelationNode relNode, ComponentNode compNode, boolean n, boolean isTerminal) {
        if (log.isDebugEnabled ()) {
          log.debug (new StringBuffer ("handleCMRField: ")
              .append (compNode.getAlias ()).append (".").append (relNode.getRole ().getName ())
              .append (", new: ").append (n)
              .append (", terminal: ").append (isTerminal).toString ());
        }

        if (n) {
          if (nestedSelect) {
            createJoin (compNode, relNode, from, where);
          }
          else {
            nestedSelect = true;

            if (isEmptyExpr.isNegated ()) {
              select.append ("EXISTS (SELECT ");
            }
            else {
              select.append ("NOT EXISTS (SELECT ");
            }
            createNestedSelect (compNode, relNode, from, where);
          }
        }

        if (isTerminal) {
          select.append ("1 ");
          dumpResult ();
        }
        return false;
      }
    });
  }

  public void visitASTIsMemberExpression (ASTIsMemberExpression ex) throws IllegalQueryException {
    final boolean negated = ex.isNegated ();

    StringBuffer select = new StringBuffer ();
    StringBuffer from = new StringBuffer ();
    StringBuffer where = new StringBuffer ();
    // The holder is shared by both anonymous handlers, so the member path joins into the subquery
    // opened by the collection path instead of opening a second one.
    BooleanHolder nestedSelect = new BooleanHolder (false);
    // A one-element array lets the anonymous handler hand back the destination of the collection's
    // last step.
    final ComponentNode[] collectionDestination = { null };

    traversePathExpr (ex.getCollection (), new PathExprHandler () {
      public void handleCMPField (TableField field, ComponentNode compNode) throws IllegalQueryException {
        throw new IllegalQueryException
            ("CMP field " + field.getName () + " not a legal "
                + "collection for MEMBER OF expression");
      }

      public boolean handleCMRField (RelationNode relNode, ComponentNode compNode, boolean n, boolean isTerminal) {
        if (log.isDebugEnabled ()) {
          log.debug (new StringBuffer ("handleCMRField: ").append (compNode.getAlias ()).append (".").append (relNode.getRole ().getName ())
              .append (", new: ").append (n).append (", terminal: ").append (isTerminal).toString ());
        }

        if (n) {
          if (nestedSelect.value) {
            createJoin (compNode, relNode, from, where);

          }
          else {
            nestedSelect.value = true;

            if (ex.isNegated ()) {
              select.append ("NOT EXISTS (SELECT ");
            }
            else {
              select.append ("EXISTS (SELECT ");
            }
            createNestedSelect (compNode, relNode, from, where);
          }
        }

        if (isTerminal) {
          select.append ("1 ");
          collectionDestination[0] = relNode.getDestination ();
        }

        return false;
      }
    });

    ASTExpression member = ex.getMember ();

    if (member instanceof ASTPathExpression) {
      traversePathExpr ((ASTPathExpression) member, new PathExprHandler () {
        public void handleCMPField (TableField field, ComponentNode compNode) throws IllegalQueryException {
          throw new IllegalQueryException
              ("CMP field " + field.getName () + " not a legal "
                  + "member for MEMBER OF expression");
        }

        public boolean handleCMRField (RelationNode relNode, ComponentNode compNode, boolean n, boolean isTerminal) {
          if (log.isDebugEnabled ()) {
            log.debug (new StringBuffer ("handleCMRField: ").append (compNode.getAlias ()).append (".").append (relNode.getRole ().getName ())
                .append (", new: ").append (n).append (", terminal: ").append (isTerminal).toString ());
          }

          if (n) {
            if (nestedSelect.value) {
              createJoin (compNode, relNode, from, where);
            }
            else {
              nestedSelect.value = true;

              if (negated) {
                select.append ("NOT EXISTS (SELECT ");
              }
              else {
                select.append ("EXISTS (SELECT ");
              }
              createNestedSelect (compNode, relNode, from, where);
            }
          }
          return false;
        }

      });
    }
    else {
      // member is an input parameter
      ASTInputParameter inputParameter = (ASTInputParameter) member;
      // Input parameters count from 1, so ?1 maps to parameterTypes[0].
      int index = inputParameter.getCount () - 1;

      if (index >= parameterTypes.length) {
        throw new IllegalQueryException
            ("Invalid input parameter " + inputParameter
                + " query is defined to take "
                + parameterTypes.length
                + " arguments");
      }

      Class parameterType = parameterTypes[index];

      if (log.isDebugEnabled ()) {
        log.debug ("Input parameter type: " + parameterType.getName ());
      }

      if (EJBLocalObject.class.isAssignableFrom (parameterType)) {
        EjbCmpEntityComponent comp;

        comp = componentForLocalInterface (parameterType);

        // The parameter's local interface must belong to the component the collection leads to.
        if (comp != collectionDestination[0].getComponent ()) {
          throw new IllegalQueryException ("Incompatible operands to MEMBER OF"
              + ", left operand component: " + comp
              + ", right operand component: " + collectionDestination[0].getComponent ());
        }
        else {
          TableField[] fields = comp.getTableLayout ().getPrimaryKey ().getFields ();

          if (where.length () > 0) {
            where.append (" AND ");
          }

          // One equality per primary key column, e.g. "?1 = t2.id", joined by AND into the
          // subquery's WHERE.
          for (int i = 0; i < fields.length; i++) {
            where.append (inputParameter.toString ());
            where.append (" = ");
            where.append (collectionDestination[0].getAlias ());
            where.append (".");
            where.append (fields[i].getMangledName ());

            if (i < (fields.length - 1)) {
              where.append (" AND ");
            }
          }
        }
      }
    }

    // Closes the EXISTS opened by whichever handler started the subquery.
    if (nestedSelect.value) {
      where.append (")");
    }

    final String result = select.toString () + from.toString () + where.toString ();

    if (log.isDebugEnabled ()) {
      log.debug (new StringBuffer ("Nested select: \"").append (result).append ("\"").toString ());
    }
    whereClause.append (result);
  }

  public void visitASTFunctionInvocation (ASTFunctionInvocation fct) throws IllegalQueryException {
    ASTExpression[] arguments = fct.getArguments ();

    String function = fct.getName ().toLowerCase ();
    // Mapping keys combine the lowercase name and the argument count, e.g. "substring(3)".
    String mappedFunction = (String) cmpTypeMap.get (new StringBuffer (function).append ('(')
        .append (arguments.length).append (')').toString ());

    if (mappedFunction == null) {
      mappedFunction = function;
    }

    if (log.isDebugEnabled ()) {
      log.debug (new StringBuffer ("Function: ").append (function).append (", mapped to: ")
          .append (mappedFunction).toString ());
    }

    int idx, oldIdx = 0;

    // Replace each ?n placeholder with the n-th argument
    while ((idx = mappedFunction.indexOf ("?", oldIdx)) != -1) {
      // Each "?n" in the template is replaced by the visited n-th argument, counting from 1.
      // Example: "substr(?1, ?2)" with arguments a and b writes "substr(", a, ", ", b, ")". A "?"
      // not followed by digits is dropped.
      whereClause.append (mappedFunction.substring (oldIdx, idx));

      int numIdx = idx + 1;
      while ((numIdx < mappedFunction.length ()) && Character.isDigit (mappedFunction.charAt (numIdx))) {
        ++numIdx;
      }

      if (numIdx > (idx + 1)) {
        int paramIdx = Integer.parseInt (mappedFunction.substring (idx + 1, numIdx));

        // Indices above the argument count are rejected.
        if (paramIdx > arguments.length) {
          throw new IllegalQueryException ("Insufficient arguments to function \""
              + function + "\" -> \"" + mappedFunction + "\"");
        }
        arguments[paramIdx - 1].acceptVisitor (this);
      }
      oldIdx = numIdx;
    }

    whereClause.append (mappedFunction.substring (oldIdx));
  }

  public void visitASTOrderByItem (ASTOrderByItem item) throws IllegalQueryException {

    // Items are separated by ", ".
    if (orderByClause.length () > 0) {
      orderByClause.append (", ");
    }

    ASTPathExpression pathExpr = item.getPathExpr ();

    final QueryGenerator qg = this;

    traversePathExpr (pathExpr, new PathExprHandler () {
      public void handleCMPField (TableField field, ComponentNode compNode)
      {
        String selectString = new StringBuffer (String.valueOf (compNode.getAlias ())).append (".").append (field.getMangledName ()).toString ();
        qg.orderByClause.append (selectString);

        // Also select this field, unless it is selected already
        if (qg.selectClause.indexOf (selectString) == -1) {
          qg.selectClause.append (", ");
          qg.selectClause.append (selectString);
        }
      }

      // Non-terminal steps return true and join into the outer FROM, so ORDER BY can refer to
      // their aliases. On the last step the key columns are both ordered on and selected.
      public boolean handleCMRField (RelationNode relNode, ComponentNode compNode, boolean n, boolean isTerminal) {
        boolean extendJoin = false;

        if (isTerminal) {
          StringBuffer selectSB = new StringBuffer ();

          extendJoin = makeKeySelect (selectSB, compNode, relNode);

          String selectString = selectSB.toString ();

          qg.orderByClause.append (selectString);

          if (qg.selectClause.indexOf (selectString) == -1) {
            qg.selectClause.append (", ");
            qg.selectClause.append (selectString);
          }
          return extendJoin;
        }
        return true;
      } // handleCMRField
    });

    if (!item.isAscending ()) {
      orderByClause.append (" DESC");
    }
  }

}
