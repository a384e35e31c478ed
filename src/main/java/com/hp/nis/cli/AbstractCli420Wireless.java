/*
 * Configures a CLI session for one wireless model. Each construction or init reloads the model's
 * CLI property file from the working folder, applies the shared wireless patterns and sets the
 * prompt start to a newline plus a carriage return. commit saves the configuration with "write
 * mem".
 */
package com.hp.nis.cli;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

public abstract class AbstractCli420Wireless extends AbstractCliWireless
{
    private static final String NAME = "420wl";

	private static final String WL_CLI_PROPERTYDB_NAME = "/config/devConfig/420WirelessCliProps.pdt";

    public AbstractCli420Wireless()
    {
    }

    public AbstractCli420Wireless(DevID devid, TracerIF t, PropertyDB privateData)
    {
        super(devid, t, privateData);
        resetPatterns();
    }

    public void init(DevID devId, TracerIF t) throws Exception
    {
        super.init(devId, t);
        // Runs after super.init, so the values that resetPatterns sets take effect once the
        // superclass has finished initializing.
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
		return sendCLICommand("write mem");
	}
}
