/*
 * Holds a name with a value of any type. The int, long, float and boolean constructors box their
 * argument with the matching wrapper class, and toString returns only the name, so lists and combo
 * boxes show names.
 */
package com.torralia.misc;

public class NameValue
{
    private String _name;
    private Object _value;

    public NameValue(String name, Object value)
    {
        _name = name; 
        _value = value;
    }

    public NameValue(String name, int value)
    {
        this(name, new Integer(value));
    }

    public NameValue(String name, long value)
    {
        this(name, new Long(value));
    }

    public NameValue(String name, float value)
    {
        this(name, new Float(value));
    }

    public NameValue(String name, boolean value)
    {
        this(name, new Boolean(value));
    }

    public String getName(){ return _name; }
    public Object getValue(){ return _value; }
    /**
     * Calls toString on the stored value, so a null value throws NullPointerException here.
     */
    public String getValueString(){ return _value.toString(); }
    public String toString(){ return _name; }
}
