/*
 * Drives a CLI session for a wireless model with its own login loop. resetPatterns sets an erase
 * sequence of eight DEL characters, loads the model's property file, selects the manager login
 * responses, sets the prompt start to a newline plus a carriage return and installs a VT100
 * filter. authenticate reads prompts, stops on error markers and answers login prompts until an
 * empty response marks success. commit sends no command and returns an empty string.
 */
package com.hp.nis.cli;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.util.regex.Matcher;

public abstract class AbstractCli530Wireless extends AbstractCliWireless
{
    private static final String NAME = "530wl";

	private static final String WL_CLI_PROPERTYDB_NAME = "/config/devConfig/530WirelessCliProps.pdt";

	protected static final String STR_NOPAGE = "no page";

    public AbstractCli530Wireless()
    {
    }

    public AbstractCli530Wireless(DevID devid, TracerIF t, PropertyDB privateData)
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
        setSentinalErase("\u007F\u007F\u007F\u007F\u007F\u007F\u007F\u007F");
        populateCliProps(JCoreFramework.getWorkingFolder() + WL_CLI_PROPERTYDB_NAME);
        m_loginResponse = m_mgrLoginResponses;
        m_startOfPrompt = "\n\r";
		m_filter = new Vt100Filter();
	}	
	
    protected boolean authenticate()
        throws CfgMgrException
    {
        boolean loggedIn = false;
        String savedStartOfPrompt = m_startOfPrompt; // saved and restored after login
		// The prompt start is cleared while logging in and put back before every return.
		m_startOfPrompt = null;
		
        long start = System.currentTimeMillis();

        // The loop ends when a login completes or when m_cliTimeout milliseconds have passed since
        // start; on timeout false is returned with the prompt start restored.
        while(!loggedIn && (System.currentTimeMillis() - start) < m_cliTimeout)
        {
	      // A null read logs the session out and throws code 46 straight away.
	      String prompt = telnetRead(m_loginPattern);

	      if(prompt == null)
	      {
			logout();

			throw new CfgMgrException("There is either a mismatch between PCM and device CLI patterns or insufficient CLI timeout is configured in PCM for the device.", 46);
	      }
				
            trace(8, "DEBUG: (login) result of telnetRead: prompt={" + prompt + "}");
            // Stop on any error response.
            for (int i = 0; i<  m_errorResponse.length ; i++)
            {
              Matcher matcher = m_errorResponse[i].matcher( prompt);
              if (matcher.find())
              {
                  m_startOfPrompt = savedStartOfPrompt;
                  return loggedIn;
              }
            } 


            for (int j = 0; j<  m_loginPattern.length ; j++)
                {
                    Matcher matcher = m_loginPattern[j].matcher( prompt);
                    if (matcher.find())
                    {
                        // The response is taken at the matched pattern's index, so m_loginResponse
                        // must be at least as long as m_loginPattern. A non-empty entry is written
                        // and reading continues; an empty entry means login is complete, and only
                        // the first matching pattern counts.
                        if ( m_loginResponse[j].length() > 0 )
                            {
                                telnetWrite(m_loginResponse[j]);
                            }
                        if ( m_loginResponse[j].length() == 0 )
                            {
                                loggedIn = true;
                                m_loggedIn = true;
                            }

                        break;
                    }
                }
        }

        m_startOfPrompt = savedStartOfPrompt;
        return loggedIn;
    }	

	public String commit() throws CfgMgrException
	{
		return "";
	}
}
