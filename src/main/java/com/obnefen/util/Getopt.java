/*
 * Parses command-line arguments one call at a time: each getopt() call examines the argument at
 * _optIndex, returns an option character or a long option's value, advances _optIndex and leaves
 * any option argument in _optArg. Short options come from an option string in which a letter
 * followed by ':' takes an argument; long options are looked up by name among LongOpt entries.
 * Arguments that are not recognized options are stored aside and skipped, so callers loop until -1
 * and then read getOtherArguments().
 */
package com.obnefen.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Getopt
{
    public Getopt(final String progName, final String[] args,
                  final String options)
    {
        this(progName, args, options, null);
    }

    /**
     * _otherArguments gets one slot per argument, enough to hold every argument if none is an
     * option; _otherArgsIndex starts at zero.
     */
    public Getopt(final String progName, final String[] args,
                  final String options, final LongOpt[] longOptions)
    {
        _progName = progName;
        setArgv(args);
        setupOptions(options);
        setupLongOptions(longOptions);
        _optIndex = 0;
        _suppressErrorOutput = false;
        _otherArguments = new String[args.length];
    }

    public void setArgv(final String[] args)
    {
        _arguments = args;
    }

    public void setOptstring(final String options)
    {
        setupOptions(options);
    }

    public void setOptind(final int index)
    {
        _optIndex = index;
    }

    public int getOptopt()
    {
        return _illegalOption;
    }

    public void setOpterr(final boolean skipErr)
    {
        _suppressErrorOutput = skipErr;
    }

    public int getOptind()
    {
        return _optIndex;
    }

    public String getOptarg()
    {
        return _optArg;
    }

    /**
     * Returns the kept arguments trimmed and in order, dropping null and blank slots, e.g. {"a",
     * null, " "} gives {"a"}.
     */
    public String[] getOtherArguments()
    {
        final ArrayList tmp = new ArrayList();

        for (int i = 0; i < _otherArguments.length; i++)
        {
            if ((_otherArguments[i] != null)
                    && (_otherArguments[i].trim().length() > 0))
            {
                tmp.add(_otherArguments[i].trim());
            }
        }

        final String[] ret = new String[tmp.size()];
        tmp.toArray(ret);

        return ret;
    }

    /**
     * Splits the option string after each ':' and hands every piece to addRecognizedOptions. For
     * "ab:c", "ab:" is handled first, then "c"; a leading ':' stops the loop because indexOf
     * returns 0.
     */
    protected void setupOptions(final String options)
    {
        int index;
        String tmpstring = options;

        // Create some storage for the options information:
        _recognizedOptionsWithArguments = new HashSet();
        _recognizedOptionsWithNoArguments = new HashSet();

        // parse the options string for known options, and store for future
        // reference:

        while ((index = tmpstring.indexOf(":")) > 0)
        {
            addRecognizedOptions(tmpstring.substring(0, (index + 1)));
            tmpstring = tmpstring.substring(index + 1);
        }

        addRecognizedOptions(tmpstring);
    }

    /**
     * For "ab:", 'b' goes to the with-argument set and the rest, "a", to the no-argument set.
     */
    protected void addRecognizedOptions(final String o)
    {
        String tmpstring = o;

        if (tmpstring.length() == 0)
        {
            return;
        }

        if (tmpstring.endsWith(":"))
        {
            _recognizedOptionsWithArguments
            .add(tmpstring.substring(tmpstring.length() - 2,
                                     tmpstring.length() - 1));

            tmpstring = tmpstring.substring(0, tmpstring.length() - 2);

            addRecognizedOptions(tmpstring);
        }

        for (int i = 0; i < tmpstring.length(); i++)
        {
            _recognizedOptionsWithNoArguments.add(
                tmpstring.substring(i, (i + 1)));
        }
    }

    protected void setupLongOptions(final LongOpt[] longs)
    {
        _longOptions = new HashMap();

        if (longs == null || longs.length == 0)
        {
            return;
        }

        for (int i = 0; i < longs.length; i++)
        {
            _longOptions.put(longs[i].getName(), longs[i]);
        }
    }

    public int getopt()
    {
        String currentArg;

        // reset the internal state:
        _optArg = null;
        _illegalOption = -1;

        // there needs to be at least _optIndex+1 arguments for us to
        // have any work to do:
        if (_optIndex >= _arguments.length)
        {
            return -1;
        }

        // get the current argument for processing:
        currentArg = _arguments[_optIndex];

        // is it an option?
        if (currentArg.startsWith("-"))
        {
            // therefore, we have our work to do...

            // have we just got a ``-''?
            if (currentArg.length() == 1)
            {
                // A lone "-" is consumed and reported as '?'.
                _optIndex++;

                if (!_suppressErrorOutput)
                {
                    System.err.println("Illegal option: -");
                }

                return '?';
            }

            // handle long options:
            int retval = handleLongOpt(currentArg.substring(1));

            // Long names are tried before short letters, so with a long option "v" defined, "-v"
            // matches it and the short option 'v' is never consulted.
            if (retval != '?')
            {
                _optIndex++;
                return retval;
            }

            final String option = currentArg.substring(1, 2);

            if (_recognizedOptionsWithNoArguments.contains(option))
            {
                // strip the option from the command line argument,
                // and return it:

                if (currentArg.length() == 2)
                {
                    _optIndex++;
                    return option.charAt(0);
                }
                else
                {
                    // Bundled flags: "-ab" returns 'a' and rewrites the argument to "-b" without
                    // advancing, so the next call returns 'b'.
                    _arguments[_optIndex] = "-" + currentArg.substring(2);
                    return option.charAt(0);
                }
            }
            else if (_recognizedOptionsWithArguments.contains(option))
            {
                // The value may be attached ("-fname") or be the next argument ("-f name").
                if (currentArg.length() > 2)
                {
                    _optArg = trimArgument(currentArg.substring(2));
                    _optIndex++;
                }
                else
                {
                    // the option parameter must be the next argument:

                    _optIndex++;

                    // With no argument left, _optArg stays null but the option letter is still
                    // returned.
                    if (_optIndex < _arguments.length)
                    {
                        _optArg = trimArgument(_arguments[_optIndex]);
                        _optIndex++;
                    }
                }

                return option.charAt(0);
            }
        }

        // not a recognized option; keep it as an other argument:
        _otherArguments[_otherArgsIndex++] = currentArg;
        _optIndex++;
        // Recursion moves to the next argument, so an unrecognized "-z" is kept as an ordinary
        // argument rather than reported as '?'; at the end of the arguments -1 is returned.
        return getopt();
    }

    /**
     * _optIndex is left just before the consumed value, since getopt adds one more. For {"-file",
     * "x"} with "file" taking an argument, the index goes 0 to 1 here and to 2 in getopt, with
     * _optArg "x".
     */
    public int handleLongOpt(final String option)
    {
        String tmpOpt = option;
        String value = "";

        // is the option with "="?
        final int equ = tmpOpt.indexOf("=");

        // Splits at the first '=', so "file=a=b" gives name "file" and value "a=b".
        if (equ > -1)
        {
            value = tmpOpt.substring(equ + 1);
            tmpOpt = tmpOpt.substring(0, equ);
        }

        if (_longOptions.containsKey(tmpOpt))
        {
            final LongOpt longOpt = (LongOpt)_longOptions.get(tmpOpt);

            if (equ > -1)
            {
                _optArg = trimArgument(longOpt.validate(value));

                return longOpt.getVal();
            }

            _optIndex++;

            if (_optIndex < _arguments.length)
            {
                final String next = _arguments[_optIndex];

                if (longOpt.getHasArg() == 0)
                {
                    _optArg = null;
                    _optIndex--;
                }
                else
                {
                    _optArg = trimArgument(longOpt.validate(next));

                    if (_optArg == null)
                    {
                        _optIndex--;
                    }
                }

                return longOpt.getVal();
            }
            else
            {
                _optArg = null;
                _optIndex--;

                // is argument required?
                if (longOpt.getHasArg() == 1)
                {
                    // At the end of the arguments only hasArg 1 is an error; any other nonzero
                    // value is simply returned with a null _optArg.
                    throw new IllegalArgumentException("\"" + longOpt.getName()
                            + "\" requires argument");
                }

                return longOpt.getVal();
            }
        }

        // '?' tells getopt that no long option matched and short options should be tried.
        return '?';
    }

    private String trimArgument(final String arg)
    {
        // Remove surrounding double quotes.
        if ((arg != null) && (arg.length() >= 2) && (arg.charAt(0) == '"')
                && (arg.charAt(arg.length() - 1) == '"'))
        {
            // Requires at least two characters, so a lone '"' is returned unchanged.
            return arg.substring(1, arg.length() - 1);
        }

        return arg;
    }

    protected String _progName;
    protected String[] _arguments;
    protected int _optIndex;
    protected String _optArg;
    protected int _illegalOption;
    protected boolean _suppressErrorOutput;
    protected Set _recognizedOptionsWithArguments;
    protected Set _recognizedOptionsWithNoArguments;
    protected Map _longOptions;
    protected int _otherArgsIndex;
    protected String[] _otherArguments;
}
