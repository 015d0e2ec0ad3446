package com.obnefen.eas.cmp.ejbql;

import antlr.CharScanner;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;

import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.Query;
import com.obnefen.eas.cmp.ejbql.ast.ASTQuery;

import java.io.StringReader;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * The EJBQLTranslator class is the entry point for translating EJB QL queries
 * in the metamodel to direct SQL queries.
 */
public class EJBQLTranslator {

    private static final Category log = Category.getInstance(EJBQLTranslator.class);

    /**
     * Translates the given query, either from its EJB QL expression or from
     * its SQL expression.
     */
    public static boolean translate(Query query, Map cmpTypeMap) {

        String sqlExpr = query.getSQLExpression();
        String ejbqlExpr = query.getEJBQLExpression();

        if (log.isDebugEnabled()) {
            log.debug("SQL expr: " + sqlExpr);
            log.debug("EJBQL expr: " + ejbqlExpr);
        }

        // EJB QL takes precedence. The SQL expression is used only when no EJB QL expression is
        // set.
        if (ejbqlExpr != null) {
            return translateEJBQL(query, cmpTypeMap);
        } else if (sqlExpr != null) {
            return prepareSQL(query);
        } else {
            /* Neither an EJB QL nor an SQL expression is given */
            log.error("No EJBQL or SQL query specified for query \"" + query + "\"");
            return false;
        }
    }

    /**
     * Parses the EJB QL expression of 'mopQuery' with the ANTLR generated
     * lexer and parser, and lets the query generator update 'mopQuery' from
     * the resulting parse tree.
     */
    private static boolean translateEJBQL(Query mopQuery, Map cmpTypeMap) {

        String queryString = mopQuery.getEJBQLExpression();

        ASTQuery astQuery = null;

        /**
         * Antlr main code
         */
        StringReader in = new StringReader(queryString);
        EJBQLLexer lexer = new EJBQLLexer(in);
        EJBQLParser parser = new EJBQLParser(lexer);
        // Every parse failure is logged with a caret marker and turned into a false result. None
        // of them propagates to the caller.
        try {
            astQuery = parser.query();
        } catch (EJBQLParseError err) {
            translationError(err.getLinkedException().getLine(), err.getLinkedException().getColumn(), err.getLinkedException().getMessage(), queryString);
            return false;
        } catch (RecognitionException ex) {
            translationError(ex.getLine(), ex.getColumn(), ex.getMessage(), queryString);
            return false;
        } catch (TokenStreamRecognitionException ex) {
            // The wrapped recognition exception has more details, so print them too
            log.error("", ex.recog);
            translationError(((CharScanner) lexer).getLine(), lexer.getColumn(), ex.recog.getMessage(), queryString);
            int line = ex.recog.getLine();
            int column = ex.recog.getColumn();
            log.error(ex.getMessage() + "\n" + " line " + line + ", column " + column);
            return false;
        } catch (TokenStreamException ex) {
            translationError(((CharScanner) lexer).getLine(), lexer.getColumn(), ex.getMessage(), queryString);
            return false;
        }

        /**
         * Extract information from returned parse tree:
         */

        try {
            // A null tree still counts as success, with mopQuery left untouched.
            if (astQuery != null) {
                QueryGenerator queryGen = new QueryGenerator();
                queryGen.translate(mopQuery, astQuery, cmpTypeMap);
            }

            return true;
        } catch (IllegalQueryException ex) {
            log.error("EJB QL translation error: " + ex.getMessage());
            return false;
        }
    }

    /**
     * This method takes an SQL expression and prepares the query from it.
     * The component's table is used as the FROM clause, and everything after
     * the WHERE keyword is passed along as the WHERE clause.
     */
    static boolean prepareSQL(Query mopQuery) {
        // The owner must be an EjbCmpEntityComponent, or the cast throws ClassCastException.
        EjbCmpEntityComponent component = (EjbCmpEntityComponent) mopQuery.getOwner();

        /* All SQL expressions are hand-written, and can only be used to
         * load single beans.
         */
        mopQuery.setSelectedComponent(component);
        mopQuery.setObjectSelect(true);
        mopQuery.setSelectedField(null);
        mopQuery.setDistinct(false);
        String sql = mopQuery.getSQLExpression();
        // The upper-case copy is used only to find keywords. The clause is cut from the original
        // string, so literals keep their case.
        String usql = sql.toUpperCase();
        int start = -1;
        usql.indexOf("SELECT");
        start = usql.indexOf("FROM");
        // With no FROM, start is -1, which indexOf treats as 0. Example: "select * from T where a
        // = ?1" gives the where clause "a = ?1".
        int where = usql.indexOf("WHERE", start);
        String select_clause = null;
        String from_clause = component.getTableLayout().getName();
        // Skips the WHERE keyword and the character following it
        String where_clause = where == -1 ? "" : sql.substring(where + "WHERE".length() + 1);
        if (log.isDebugEnabled()) {
            log.debug("select clause: \"" + select_clause + "\"");
            log.debug("from clause: \"" + from_clause + "\"");
            log.debug("where clause: \"" + where_clause + "\"");
        }
        mopQuery.setSelectClause(select_clause);
        mopQuery.setFromClause(from_clause);
        mopQuery.setWhereClause(where_clause);
        return true;
    }

    /**
     * Log an error message with a caret marking the column of the
     * translation error
     */
    static void translationError(int line, int column, String msg, String stmt) {
        // Columns are 1-based: column 5 gives four spaces and then "^" under the fifth character.
        StringBuffer caret = new StringBuffer();
        for (int i = 0; i < column - 1; i++) {
            caret.append(" ");
        }
        caret.append("^");
        log.error("Translation error, line " + line + ", column " + column + " " + msg + "\n" + stmt + "\n" + caret);
    }

}
