package com.rsa.mfasecuridlib.internal;

/**
 * SQLite Log Table Columns
 */
public enum LogColumn
{
	ID("_ID", 0, "integer"),
	MESSAGE("MESSAGE", 1, "text"),
	LEVEL("LEVEL", 2, "integer"),
	CREATED_ON("CREATED_ON", 3, "integer");

	/*============================================================================*/
	/* MEMBERS
	/*============================================================================*/

	// The column name
	public final String columnName;

	// The sequence in the table
	public final int position;

	// The type of the column value
	public final String sqlType;

    /**
     * Sets fields.
     * <p>
     * 
     * @param columnName
     *             column name.
     * @param position
     *            positional value.
     * @param sqlType
     *            type for the field.
     */
    private LogColumn(final String columnName, final int position, final String sqlType)
    {
        this.columnName = columnName;
		this.position = position;
		this.sqlType = sqlType;
	}
}
