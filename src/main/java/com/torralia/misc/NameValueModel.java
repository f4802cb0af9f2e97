/*
 * Exposes NameValue pairs as a read-only two-column Swing table. Column 0 shows each name, column
 * 1 each value, and header names come from an optional titles pair.
 */
package com.torralia.misc;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class NameValueModel extends AbstractTableModel 
{
	private static final long serialVersionUID = 1L;
	
    private NameValue[] _data = new NameValue[0];
    private NameValue _titles;

    public NameValueModel(Vector<NameValue> data)
    {
        if (data != null)
        {
            // A null vector leaves the empty default array, so the table shows zero rows.
            _data = data.toArray(new NameValue[0]);
        }
    }

    public NameValueModel(NameValue[] data)
    {
        if (data != null)
        {
            // The array is kept by reference, so later changes to its elements appear in the
            // table.
            _data = data;
        }
    }

    public void setTitles(String name, String value)
    {
        _titles = new NameValue(name, value);
    }

	public int getRowCount() { return _data.length; } 
	public int getColumnCount() { return 2; }

	public String getColumnName(int col)
	{
		// Until setTitles is called, both columns get null header names.
		if (_titles == null) return null;
		return (col == 0 ? _titles.getName() : _titles.getValue().toString());
	}

	public Object getValueAt(int row, int col) 
	{
		return (col == 0 ? _data[row].getName() : _data[row].getValue());
	}
}
