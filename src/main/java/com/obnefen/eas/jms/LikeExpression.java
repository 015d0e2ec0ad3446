/*
 * Evaluates a message-selector LIKE test. The constructor turns the LIKE pattern into an anchored
 * Perl5 regular expression once, and eval fetches the identifier's value from a JMSWireMessage and
 * matches it, inverting the result for NOT LIKE. typeCheck lets only a string-capable identifier
 * through and reports a boolean result.
 */
package com.obnefen.eas.jms;

import javax.jms.InvalidSelectorException;

import org.apache.log4j.Category;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

final class LikeExpression extends Expression {
    private static final Category log = Category.getInstance(LikeExpression.class.getName());
    
    final Expression ident;
    final String match;
    final String escape;
    final boolean negation;

    LikeExpression(String ident, String match, String escape, boolean negation) 
    {
        this.ident = new IdentifierExpression(ident);
        this.match = match;
        this.escape = escape;
        this.negation = negation;
        computePattern(match, escape);
    }

    int typeCheck() throws InvalidSelectorException 
    {
        int tt = ident.typeCheck();
        // The type is a bit set; the check passes when the STRING bit is among the identifier's
        // possible types.
        if((tt & Value.STRING) == 0) {
            throw new InvalidSelectorException("target of LIKE must be a string");
        }
        return Value.BOOLEAN;
    }

    Value eval(JMSWireMessage msg) throws SelectorException 
    {
        Value val = ident.eval(msg);

        switch(val.getType()) {
        case Value.STRING:
            String value = ((StringValue)val).value;
            log.debug((negation ? "NOT " : "") + "MATCH " + '\"' + value + '\"');
            // A new Perl5Matcher is made per call while the compiled pattern is reused; matches()
            // requires the whole value to match.
            boolean result = new Perl5Matcher().matches(value, pattern);
            if(negation) { result = !result; }
            log.debug("   => " + result);
            return BooleanValue.forValue(result);

        // A null identifier yields a null result even under NOT.
        case Value.NULL:
            return NullValue.VALUE;

        default:
            throw new SelectorTypeException("type mismatch in LIKE expression");
        }
    }
    
    
    /**
     * One compiler shared by all instances.
     */
    static PatternCompiler compiler = new Perl5Compiler();
    Pattern pattern;
    
    {
      // Runs before the constructor body, so the assignment made by computePattern is the one that
      // remains.
      pattern = null;
    }

    /**
     * Builds the regex one character at a time: % becomes (.)*, _ becomes ., regex metacharacters
     * get a backslash, and a character right after the escape character loses its wildcard
     * meaning. Only the first character of escape counts. Example: "a_b%" with no escape gives
     * ^a.b(.)*$; "10!%" with escape "!" gives ^10%$.
     */
    private void computePattern( String match, String escape ) {
        boolean escapeEnabled;
        char esc;
        if( escape != null ) {
            escapeEnabled = true;
            esc = escape.charAt(0);
        }
        else {
            escapeEnabled = false;
            esc = '\0';
        }
        StringBuffer sb = new StringBuffer();
        sb.append( '^' );
        boolean afterEscape = false;
        for( int i = 0; i < match.length(); i++ ) {
            char ch = match.charAt(i);
            // A second escape character right after the first fails the !afterEscape test and is
            // emitted as a literal.
            if( escapeEnabled && (ch == esc) && !afterEscape) {
                afterEscape = true;
                continue;
            }
            switch(ch)
            {
                case '$':
                case '(':
                case ')':
                case '*':
                case '+':
                case '.':
                case '?':
                case '[':
                case ']':
                case '{':
                case '}':
                case '|':
                case '\\':
                case '^':
                    sb.append('\\');
                    sb.append(ch);
                    break;
                case '%':
                    if(afterEscape)
                        sb.append('%');
                    else
                        sb.append("(.)*");
                    break;
                case '_':
                    if(afterEscape)
                        sb.append('_');
                    else
                        sb.append('.');
                    break;
                default:
                    sb.append(ch);
                    break;
            }
            afterEscape = false;
        }
        
        sb.append( '$' );
        String regex = sb.toString();
        log.debug("LIKE  " + match + " ESCAPE " + escape);
        log.debug("REGEX " + regex + " ESCAPE '" + esc + "'");
        try { pattern = compiler.compile(regex); }
        catch(MalformedPatternException ex) { 
          log.error("Error compiling regular expression", ex); 
        }
    }
}
