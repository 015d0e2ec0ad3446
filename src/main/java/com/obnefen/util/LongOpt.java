package com.obnefen.util;

/**
 * A long option for Getopt, as in GNU getopt: its name, whether it takes an argument, and the
 * value getopt returns for it (usually the matching short option character). has_arg is 0
 * (none), 1 (required) or 2 (optional). The flag buffer of GNU getopt is accepted but not used
 * by Getopt.
 */
public class LongOpt
{
    protected String name;
    protected int has_arg;
    protected StringBuffer flag;
    protected int val;

    public LongOpt(String name, int has_arg, StringBuffer flag, int val)
    {
        this.name = name;
        this.has_arg = has_arg;
        this.flag = flag;
        this.val = val;
    }

    public String getName()
    {
        return name;
    }

    public int getHasArg()
    {
        return has_arg;
    }

    public int getVal()
    {
        return val;
    }

    /**
     * Returns the text Getopt should take as this option's argument, or null when the text is
     * not one: an argument that starts with '-' is the next option, so "-server -domain d"
     * leaves -server without a value and still parses -domain.
     */
    public String validate(String arg)
    {
        if (arg == null || arg.startsWith("-"))
            return null;
        return arg;
    }
}
