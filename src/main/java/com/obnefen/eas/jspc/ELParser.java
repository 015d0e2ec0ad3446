package com.obnefen.eas.jspc;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.SemanticException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.lang.reflect.Method;

import javax.servlet.jsp.el.FunctionMapper;

import org.apache.log4j.Category;

/**
 * Translates a text with embedded EL expressions into Java code. NonELLexer hands the plain
 * text to emitText while it reads it, ELLexer the tokens of each expression. The output is a
 * sequence of parts: each starts with outputStart (the first) or outputCont (the others) and
 * ends with outputEnd, so the parts either become out.print statements or are joined into one
 * String expression.
 *
 * Expressions are translated to calls of com.obnefen.eas.servlet.JspHelper; variables are
 * resolved at run time through the variable resolver, functions at translation time through
 * the function mapper.
 */
public class ELParser extends LLkParser implements ELParserTokenTypes {

    private static final Category log = Category.getInstance(ELParser.class);

    protected FunctionMapper functionMapper;
    protected String defaultNameSpace;
    protected boolean useVariableResolver;
    protected int lineNoOffset;
    protected Class exprType;
    protected String outputStart = "";
    protected String outputCont = "";
    protected String outputEnd = "";

    /** The code produced so far; NonELLexer appends to it at the end of the input. */
    StringBuffer out = new StringBuffer();

    /** True while a text part is open, that is its string literal is not closed yet. */
    boolean emittingText = false;

    protected int parts = 0;
    protected boolean elSyntax = false;

    public ELParser(TokenStream lexer) {
        super(lexer, 4);
        tokenNames = _tokenNames;
    }

    public void setFunctionMapper(FunctionMapper functionMapper) {
        this.functionMapper = functionMapper;
    }

    public void setDefaultNameSpace(String defaultNameSpace) {
        this.defaultNameSpace = defaultNameSpace;
    }

    /**
     * With true, variables are read from a local variable "variableResolver" (the generated
     * Expression classes); otherwise from the resolver of the local "pageContext".
     */
    public void setUseVariableResolver(boolean useVariableResolver) {
        this.useVariableResolver = useVariableResolver;
    }

    public void setLineNoOffset(int lineNoOffset) {
        this.lineNoOffset = lineNoOffset;
    }

    /**
     * The type the result is wanted in. A lone expression is coerced to it; a composite text
     * is a String.
     */
    public void setExprType(Class exprType) {
        this.exprType = exprType;
    }

    public void setOutputStart(String outputStart) {
        this.outputStart = outputStart;
    }

    public void setOutputCont(String outputCont) {
        this.outputCont = outputCont;
    }

    public void setOutputEnd(String outputEnd) {
        this.outputEnd = outputEnd;
    }

    /**
     * True once an expression ("${") was seen, false for plain text.
     */
    public boolean isElSyntax() {
        return elSyntax;
    }

    public void reportError(RecognitionException ex) {
        log.error(getFilename() + ":" + (lineNoOffset + ex.getLine()) + ": " + ex.getMessage());
    }

    /**
     * Called by NonELLexer with each piece of plain text, already escaped for a Java string
     * literal.
     */
    void emitText(String text) {
        if (!emittingText) {
            beginOutput();
            out.append('"');
            emittingText = true;
        }
        out.append(text);
    }

    void beginOutput() {
        out.append(parts == 0 ? outputStart : outputCont);
        parts++;
    }

    void endOutput() {
        out.append(outputEnd);
        emittingText = false;
    }

    /**
     * multiExpr : ( EXPR_START expression EXPR_END )* EOF, with plain text anywhere around the
     * expressions.
     */
    public final TypedExpression multiExpr() throws RecognitionException, TokenStreamException {
        TypedExpression single = null;
        while (LA(1) == EXPR_START) {
            match(EXPR_START);
            elSyntax = true;
            if (emittingText) {
                out.append('"');
                endOutput();
            }
            TypedExpression te = expression();
            single = parts == 0 ? te : null;
            beginOutput();
            out.append(te.coerceTo(String.class));
            endOutput();
            match(EXPR_END);
        }
        match(Token.EOF_TYPE);
        if (single != null && parts == 1) {
            // A lone expression keeps its own value, coerced to the wanted type.
            String code = outputStart + single.coerceTo(exprType) + outputEnd;
            return new TypedExpression(code, exprType);
        }
        // A composite text is a String. It is typed so only when a String is wanted, as the
        // coercions to other types take their value as an Object.
        return new TypedExpression(out.toString(), exprType == String.class ? String.class : null);
    }

    /**
     * expression : orExpr ( QUESTION_MARK expression COLON expression )?
     */
    public final TypedExpression expression() throws RecognitionException, TokenStreamException {
        TypedExpression te = orExpr();
        if (LA(1) == QUESTION_MARK) {
            match(QUESTION_MARK);
            TypedExpression a = expression();
            match(COLON);
            TypedExpression b = expression();
            te = new TypedExpression("(JspHelper.coerceToboolean(" + te + ") ? (Object) " + a + " : (Object) " + b + ")");
        }
        return te;
    }

    final TypedExpression orExpr() throws RecognitionException, TokenStreamException {
        TypedExpression te = andExpr();
        while (LA(1) == OR || LA(1) == LITERAL_or) {
            consume();
            TypedExpression b = andExpr();
            te = new TypedExpression("Boolean.valueOf(JspHelper.coerceToboolean(" + te + ") || JspHelper.coerceToboolean(" + b + "))");
        }
        return te;
    }

    final TypedExpression andExpr() throws RecognitionException, TokenStreamException {
        TypedExpression te = eqExpr();
        while (LA(1) == AND || LA(1) == LITERAL_and) {
            consume();
            TypedExpression b = eqExpr();
            te = new TypedExpression("Boolean.valueOf(JspHelper.coerceToboolean(" + te + ") && JspHelper.coerceToboolean(" + b + "))");
        }
        return te;
    }

    final TypedExpression eqExpr() throws RecognitionException, TokenStreamException {
        TypedExpression te = relExpr();
        while (LA(1) == EQ || LA(1) == LITERAL_eq || LA(1) == NE || LA(1) == LITERAL_ne) {
            String not = (LA(1) == NE || LA(1) == LITERAL_ne) ? "!" : "";
            consume();
            TypedExpression b = relExpr();
            te = new TypedExpression("Boolean.valueOf(" + not + "JspHelper.equals(" + te + ", " + b + "))");
        }
        return te;
    }

    final TypedExpression relExpr() throws RecognitionException, TokenStreamException {
        TypedExpression te = addExpr();
        while (true) {
            String op;
            switch (LA(1)) {
            case LT: case LITERAL_lt: op = "<"; break;
            case GT: case LITERAL_gt: op = ">"; break;
            case LE: case LITERAL_le: op = "<="; break;
            case GE: case LITERAL_ge: op = ">="; break;
            default: return te;
            }
            consume();
            TypedExpression b = addExpr();
            te = new TypedExpression("Boolean.valueOf(JspHelper.compare(" + te + ", " + b + ", \"" + op + "\"))");
        }
    }

    final TypedExpression addExpr() throws RecognitionException, TokenStreamException {
        TypedExpression te = mulExpr();
        while (LA(1) == PLUS || LA(1) == MINUS) {
            String op = LA(1) == PLUS ? "add" : "subtract";
            consume();
            TypedExpression b = mulExpr();
            te = new TypedExpression("JspHelper." + op + "(" + te + ", " + b + ")");
        }
        return te;
    }

    final TypedExpression mulExpr() throws RecognitionException, TokenStreamException {
        TypedExpression te = unaryExpr();
        while (true) {
            String op;
            switch (LA(1)) {
            case MULT: op = "multiply"; break;
            case DIV: case LITERAL_div: op = "divide"; break;
            case MOD: case LITERAL_mod: op = "modulo"; break;
            default: return te;
            }
            consume();
            TypedExpression b = unaryExpr();
            te = new TypedExpression("JspHelper." + op + "(" + te + ", " + b + ")");
        }
    }

    final TypedExpression unaryExpr() throws RecognitionException, TokenStreamException {
        switch (LA(1)) {
        case MINUS:
            consume();
            return new TypedExpression("JspHelper.negate(" + unaryExpr() + ")");
        case NOT:
        case LITERAL_not:
            consume();
            return new TypedExpression("Boolean.valueOf(!JspHelper.coerceToboolean(" + unaryExpr() + "))");
        case LITERAL_empty:
            consume();
            return new TypedExpression("Boolean.valueOf(JspHelper.isEmpty(" + unaryExpr() + "))");
        default:
            return value();
        }
    }

    /**
     * value : primary ( DOT IDENT | LBRACKET expression RBRACKET )*
     */
    final TypedExpression value() throws RecognitionException, TokenStreamException {
        TypedExpression te = primary();
        while (true) {
            if (LA(1) == DOT) {
                match(DOT);
                // Any word, keywords included, is a property name after a dot.
                String name = LT(1).getText();
                if (LA(1) == STRING || name == null || name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
                    match(IDENT);
                }
                consume();
                te = new TypedExpression("JspHelper.getValue(" + te + ", " + javaString(name) + ")");
            } else if (LA(1) == LBRACKET) {
                match(LBRACKET);
                TypedExpression index = expression();
                match(RBRACKET);
                te = new TypedExpression("JspHelper.getValue(" + te + ", " + index + ")");
            } else {
                return te;
            }
        }
    }

    final TypedExpression primary() throws RecognitionException, TokenStreamException {
        Token t = LT(1);
        switch (LA(1)) {
        case LPAREN:
            match(LPAREN);
            TypedExpression te = expression();
            match(RPAREN);
            return new TypedExpression("(" + te + ")");
        case LITERAL_true:
            consume();
            return new TypedExpression("Boolean.TRUE");
        case LITERAL_false:
            consume();
            return new TypedExpression("Boolean.FALSE");
        case LITERAL_null:
            consume();
            return new TypedExpression("null");
        case STRING:
            consume();
            return new TypedExpression(javaString(t.getText()));
        case NUM_INT:
            consume();
            return new TypedExpression("Long.valueOf(" + Long.parseLong(t.getText()) + "L)");
        case NUM_FLOAT:
            consume();
            return new TypedExpression("Double.valueOf(" + Double.parseDouble(t.getText()) + ")");
        case IDENT:
            if (LA(2) == COLON && LA(3) == IDENT && LA(4) == LPAREN) {
                consume();
                consume();
                Token name = LT(1);
                consume();
                return function(t.getText(), name);
            }
            if (LA(2) == LPAREN) {
                consume();
                return function(defaultNameSpace == null ? "" : defaultNameSpace, t);
            }
            consume();
            String resolver = useVariableResolver ? "variableResolver" : "pageContext.getVariableResolver()";
            return new TypedExpression(resolver + ".resolveVariable(" + javaString(t.getText()) + ")");
        default:
            throw new NoViableAltException(t, getFilename());
        }
    }

    /**
     * A function call, bound at translation time to the static method the function mapper
     * gives for prefix:name. Each argument is coerced to its parameter type.
     */
    final TypedExpression function(String prefix, Token name) throws RecognitionException, TokenStreamException {
        Method method = functionMapper == null ? null : functionMapper.resolveFunction(prefix, name.getText());
        if (method == null) {
            throw new SemanticException("Unknown function " + prefix + ":" + name.getText(), getFilename(), name.getLine(), name.getColumn());
        }
        Class[] params = method.getParameterTypes();
        StringBuffer call = new StringBuffer();
        call.append(method.getDeclaringClass().getName().replace('$', '.'));
        call.append('.').append(method.getName()).append('(');
        match(LPAREN);
        int count = 0;
        if (LA(1) != RPAREN) {
            while (true) {
                TypedExpression arg = expression();
                if (count < params.length) {
                    call.append(count > 0 ? ", " : "").append(arg.coerceTo(params[count]));
                }
                count++;
                if (LA(1) != COMMA) {
                    break;
                }
                match(COMMA);
            }
        }
        match(RPAREN);
        if (count != params.length) {
            throw new SemanticException("Function " + prefix + ":" + name.getText() + " takes " + params.length + " arguments, not " + count, getFilename(), name.getLine(), name.getColumn());
        }
        call.append(')');
        return new TypedExpression(call.toString());
    }

    /**
     * The Java string literal for s.
     */
    static String javaString(String s) {
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Indexed by token type, in the order of ELParserTokenTypes.
     */
    public static final String[] _tokenNames = {
        "<0>", "EOF", "<2>", "NULL_TREE_LOOKAHEAD", "\"${\"", "\"}\"", "\"?\"", "\":\"",
        "\"or\"", "\"||\"", "\"and\"", "\"&&\"", "\"not\"", "\"!\"", "\"empty\"", "\"ne\"", "\"!=\"",
        "\"eq\"", "\"==\"", "\"gt\"", "\">\"", "\"ge\"", "\">=\"", "\"lt\"", "\"<\"", "\"le\"", "\"<=\"",
        "\"+\"", "\"-\"", "\"*\"", "\"div\"", "\"/\"", "\"mod\"", "\"%\"", "\"(\"", "\")\"", "IDENT",
        "\".\"", "\"[\"", "\"]\"", "\",\"", "\"true\"", "\"false\"", "STRING", "NUM_INT", "NUM_FLOAT",
        "\"null\"", "EXPONENT", "WS", "SINGLE_QUOTE_ESC", "DOUBLE_QUOTE_ESC"
    };
}
