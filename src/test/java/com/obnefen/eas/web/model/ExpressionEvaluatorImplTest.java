/*
 * Checks ExpressionEvaluatorImpl on an arithmetic EL expression and on a template that mixes a
 * resolved variable, a mapped function and the empty operator.
 */
package com.obnefen.eas.web.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import javax.servlet.jsp.el.FunctionMapper;
import javax.servlet.jsp.el.VariableResolver;

import org.junit.jupiter.api.Test;

class ExpressionEvaluatorImplTest {

    @Test
    void evaluatesElExpressionsWithVariablesAndFunctions() throws Exception {
        ExpressionEvaluatorImpl evaluator = new ExpressionEvaluatorImpl(null);
        // Precedence gives 2*3 = 6 and (4+5)*6 = 54, so 1 + 6 + 54 = 61, coerced to Integer.
        assertEquals(Integer.valueOf(61), evaluator.evaluate("${1 + 2 * 3 + (4 + 5) * 6}", Integer.class, null, null));
        VariableResolver variables = new VariableResolver() {
            public Object resolveVariable(String name) {
                return "x".equals(name) ? "ab" : null;
            }
        };
        FunctionMapper functions = new FunctionMapper() {
            public Method resolveFunction(String prefix, String name) {
                try {
                    // Prefix f looks up a public one-String method of that name on
                    // ExpressionEvaluatorImpl. Other prefixes, and names with no such method, map
                    // to null.
                    return "f".equals(prefix) ? ExpressionEvaluatorImpl.class.getMethod(name, new Class[] { String.class }) : null;
                } catch (NoSuchMethodException ex) {
                    return null;
                }
            }
        };
        // x resolves to "ab" and y to null, so empty y is true. The literal dashes join the
        // pieces: "AB" + "-" + "ab" + "-" + "true".
        assertEquals("AB-ab-true", evaluator.evaluate("${f:toUpperCase(x)}-${x}-${empty y}", String.class, variables, functions));
    }
}
