/*
 * Runs a hand-written SQL query against an entity component's table view. The constructor keeps
 * only the text after the first WHERE, strips the number after each '?' placeholder, and records
 * which argument each placeholder takes. execute then reorders the caller's arguments to match and
 * prepares the select on its first call.
 */
package com.obnefen.eas.cmp.ejbql;

import com.obnefen.eas.api.cmp.PreparedCall;
import com.obnefen.eas.api.cmp.ResultConverter;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableView;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.impl.DefaultQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;

public class SQLQuery extends DefaultQuery {

    private static final Category log = Category.getInstance(SQLQuery.class);

    EjbCmpEntityComponent component;

    String whereClause;

    /**
     * For each '?' in order of appearance, the zero-based argument index it takes; a number used
     * twice takes the same argument twice.
     */
    int[] paramIdx;

    /**
     * Highest paramIdx entry, or -1 with no placeholders; execute expects one more argument than
     * this.
     */
    int maxParamIdx = -1;

    TableView tableView;

    PreparedCall preparedCall;

    public SQLQuery(EjbCmpEntityComponent component, String sqlExpr) {
        this.component = component;
        this.tableView = component.getTableView();
        if (log.isDebugEnabled()) {
            log.debug("Untrimmed sql expression: \"" + sqlExpr + "\"");
        }
        // The search runs on an upper-cased copy, but the cut is made in the original text, so the
        // clause keeps its case and its leading space.
        int fidx = sqlExpr.toUpperCase().indexOf("WHERE");
        if (fidx != -1) {
            whereClause = sqlExpr.substring(fidx + "WHERE".length());
        } else {
            whereClause = "";
        }
        if (log.isDebugEnabled()) {
            log.debug("where clause: \"" + whereClause + "\"");
        }
        // Trim the statement of all parameter numbering
        new ArrayList();
        ArrayList pi = new ArrayList();
        StringBuffer result = new StringBuffer();
        int idx;
        int oldIdx = 0;
        // Example: " a = ?2 AND b = ?1" becomes " a = ? AND b = ?" with 2 and 1 recorded. Each '?'
        // needs at least one digit after it, since an empty string cannot be parsed as an Integer.
        while ((idx = whereClause.indexOf("?", oldIdx)) != -1) {
            result.append(whereClause.substring(oldIdx, idx + 1));
            int numIdx = idx + 1;
            while (numIdx < whereClause.length()
                    && Character.isDigit(whereClause.charAt(numIdx))) {
                numIdx++;
            }
            pi.add(new Integer(whereClause.substring(idx + 1, numIdx)));
            if (log.isDebugEnabled()) {
                log.debug(" param #" + whereClause.substring(idx + 1, numIdx));
            }
            oldIdx = numIdx;
        }
        result.append(whereClause.substring(oldIdx));
        whereClause = result.toString();
        paramIdx = new int[pi.size()];
        maxParamIdx = -1;
        for (int i = 0; i < pi.size(); i++) {
            // Turns the one-based numbers into array indexes, so the example gives paramIdx {1, 0}
            // and maxParamIdx 1.
            paramIdx[i] = ((Integer) pi.get(i)).intValue() - 1;
            if (paramIdx[i] > maxParamIdx) {
                maxParamIdx = paramIdx[i];
            }
        }
    }

    public Iterator execute(TableKey resultKey, Object[] args, ResultConverter converter) throws SQLException {
        // A count mismatch is only logged, and execution carries on.
        if (args.length != maxParamIdx + 1) {
            log.error("Wrong number of arguments, expected " + (maxParamIdx
                    + 1) + " but got " + args.length);
        }
        // Arrange the arguments in the order the parameters appear in the statement
        Object[] newArgs = new Object[paramIdx.length];
        // With paramIdx {1, 0}, args {x, y} becomes {y, x}, matching the placeholders' order in
        // the statement.
        for (int i = 0; i < paramIdx.length; i++) {
            newArgs[i] = args[paramIdx[i]];
        }

        // The call is built from the first call's resultKey and is reused by all later calls.
        if (preparedCall == null) {
            preparedCall = tableView.prepareSelect(null, resultKey.getFieldIndices(), whereClause);
        }
        return preparedCall.call(newArgs, converter).iterator();
    }
}
