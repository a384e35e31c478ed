/*
 * Configures a CLI session for a wireless model in the same way as its siblings: it reloads the
 * model's property file, applies the shared wireless patterns and sets the prompt start to a
 * newline plus a carriage return. commit sends no command and returns an empty string.
 */
package com.hp.nis.cli;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

public abstract class AbstractCli520Wireless extends AbstractCliWireless
{
    private static final String NAME = "520wl";

	private static final String WL_CLI_PROPERTYDB_NAME = "/config/devConfig/520WirelessCliProps.pdt";

    public AbstractCli520Wireless()
    {
    }

    public AbstractCli520Wireless(DevID devid, TracerIF t, PropertyDB privateData)
    {
        super(devid, t, privateData);
        resetPatterns();
    }

    public void init(DevID devId, TracerIF t) throws Exception
    {
        super.init(devId, t);
        resetPatterns();
    }

	protected void resetPatterns() 
	{
        populateCliProps(JCoreFramework.getWorkingFolder() + WL_CLI_PROPERTYDB_NAME);
	resetWirelessPatterns();
        m_startOfPrompt = "\n\r";
	}	


	public String commit() throws CfgMgrException
	{
		return "";
	}
}
