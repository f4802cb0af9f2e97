/*
 * Pairs a display name with an integer id. toString gives the name alone or, when showId is set,
 * the id zero-padded to three digits before it: 7 and "Bass" give "007 - Bass".
 */
package com.torralia.misc;

public class NameId
{
    private String _name;
    private int _value;
    boolean _showId = false;

    public NameId(String name, int value)
    {
        _name = name;
        _value = value;
    }

    public NameId(String name, int value, boolean showId)
    {
        _name = name;
        _value = value;
        _showId = showId;
    }

    public String getName(){ return _name; }
    public int getId(){ return _value; }
    public String toString()
    {
    	return _showId ? String.format("%03d - %s", _value, _name) : _name;
    }
}
