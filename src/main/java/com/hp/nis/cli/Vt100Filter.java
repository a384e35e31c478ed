package com.hp.nis.cli;

import com.hp.nis.doloader.CfgMgrException;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Vt100Filter class</p>
 * This class filters an inputStream for VT100 characters 
*/

public class Vt100Filter implements CliFilterIF
{
    /** 
     * Exception constant defined:  For communication failure
     * while a telnet session is established, while
     * waiting response from the device.
     */
    public final int FAILED_COMMUNICATION = -2; 

    /** For failed "LOGIN" procedure during a telnet session. */ 
    public final int FAILED_LOGIN = -3;

    /** For cannot establish a Connection or session,
     * using a communication protocal such as "telnet".
     */
    public final int FAILED_CONNECTION = -4;

    private static final String LINE_SEPARATOR = "\n"; 

    private static final String OS = System.getProperties().getProperty("", ""); 
 
    /**
    * This method filters the VT100 characters from the specified
    * inputStream until one of the terminate patterns or a question
    * prompt is found, or the timeout expires.
    * @param is an input stream of the buffer to be filtered
    * @param size the size of the read buffer
    * @param terminatePattern the pattern to check on the input stream 
    * @param startOfPrompt the string matching the starting part of the prompt
    * @param timeOut the time in miliseconds to wait for the prompt
    * @returns the filtered return string of the characters
    * @throws a CfgMgrException if an IO exception occurs or no prompt is found
    */

    @Override
    public String filterStream(InputStream is, int size, 
            Pattern[] terminatePattern, String startOfPrompt, int timeOut)
            throws CfgMgrException  
    {
        boolean removeStartOfPrompt = true;
        if (startOfPrompt == null)  
        {
            removeStartOfPrompt = false;         
        }
   
        Matcher m;
        String s = null;

        Pattern[] vt100Patterns = new Pattern[]
        {
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile(""),
            Pattern.compile("")
        };
        
        Pattern questionPattern = Pattern.compile("");

        byte buffer[] = new byte[size];
        int bytesRead = 0;
        String entireString = "";
        boolean promptFound = false;
        try
        {                
            long start = new java.util.Date().getTime();
            while ((promptFound == false) && (new java.util.Date().getTime() - start < timeOut))
            {
              bytesRead = is.read(buffer);
              if (bytesRead > 0)
              {
                s = new String(buffer, 0, bytesRead);
                entireString += s;
                for (int i = 0; i < vt100Patterns.length; i++)
                {
                    m = vt100Patterns[i].matcher(entireString);
                    entireString = m.replaceAll("");
                }    

                for (int i = 0; i < terminatePattern.length; i++)
                {
                    m = terminatePattern[i].matcher(entireString);
                    if (m.find())
                    {
                        promptFound = true;
                        break;
                    }
                }

                if (promptFound == false) 
                {
                    m = questionPattern.matcher(entireString);
                    if (m.find())
                    {
                        promptFound = true;
                        removeStartOfPrompt = false;
                    }
                }
            }
          }
        }
        catch (IOException ex) 
        {
              throw new CfgMgrException(ex.getMessage(), 8);   
        }

        entireString = entireString.trim();

        if (promptFound == false)
        {
            throw new CfgMgrException("", 
                  46);   
        }
        
        if (removeStartOfPrompt)
        {
            if (OS.contains("")) 
            {
                startOfPrompt = LINE_SEPARATOR;
            }
            int endStr = entireString.lastIndexOf(startOfPrompt);
            if (endStr > 0)
            {
                entireString = entireString.substring(0, endStr);
            }
            else 
            {
                entireString = "";
            }
        }
        
        return entireString;
    }
}
