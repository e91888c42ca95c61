package com.rsa.mfasecuridlib.internal;

/**
 * Accessor for SDK settings.
 */
public class SettingsAccessor
{

	/*============================================================================*/
	/* MEMBERS
	/*============================================================================*/
	// Database store
	public DataStore store;

	/*============================================================================*/
	/* CONSTRUCTOR
	/*============================================================================*/
    /**
     * Sets field.
     * <p>
     * 
     * @param settings
     *            current database store.
     */
    public SettingsAccessor(final DataStore settings)
    {
        this.store = settings;
    }

	/*============================================================================*/
	/* PUBLIC METHODS
	/*============================================================================*/
    /**
     * Gets associated value.
     * <p>
     * 
     * @param id
     *            setting identifier.
     * @return value.
     */
    public String getValue(final int id)
    {
        final ServerSettings entity = this.store.settingsStore.getById(id);
        return entity != null ? entity.label : null;

    }

    /**
     * Sets value and saves in database.
     * <p>
     * 
     * @param id
     *            setting identifier.
     * @param value
     *            to set.
     */
    public void setValue(final int id, final String value)
    {
        ServerSettings entity = this.store.settingsStore.getById(id);

        if (entity == null)
        {
            entity = new ServerSettings();
            entity.priority = 1;
            entity.revision = id;
            entity.label = value;
            this.store.settingsStore.insert(entity);
        }
        else
        {
            entity.label = value;
            this.store.settingsStore.update(new ServerSettings[]{entity});
        }
    }

    /**
     * Sets boolean flag and saves in database.
     * <p>
     * 
     * @param id
     *            setting identifier.
     * @param enabled
     *            value to set.
     */
    public void setFlag(final int id, final boolean enabled)
    {
        ServerSettings entity = this.store.settingsStore.getById(id);

        if (entity == null)
        {
            entity = new ServerSettings();
            entity.priority = 1;
            entity.revision = id;
            entity.label = enabled ? "1" : "0";
            this.store.settingsStore.insert(entity);
        }
        else
        {
            entity.label = enabled ? "1" : "0";
            this.store.settingsStore.update(new ServerSettings[]{entity});
        }
    }

    /**
     * Gets boolean flag from database.
     * <p>
     * 
     * @param id
     *            setting identifier.
     * @return value.
     */
    public boolean getFlag(final int id)
    {
        boolean flag = false;
        final ServerSettings entity = this.store.settingsStore.getById(id);

        if (entity != null)
        {
            flag = "1".equalsIgnoreCase(entity.label);
        }

        return flag;
    }
}
