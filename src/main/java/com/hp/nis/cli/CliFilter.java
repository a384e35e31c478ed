package com.hp.nis.cli;

import com.hp.nis.doloader.CfgMgrException;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class implements a stream filtering mechanism.
 */
public class CliFilter implements CliFilterIF
{
  private static final String LINE_SEPARATOR = "\n";
  private static final String OS = System.getProperties().getProperty("", "");

  public final int FAILED_COMMUNICATION = -2;
  public final int FAILED_LOGIN = -3;
  public final int FAILED_CONNECTION = -4;

  // ------------------------------------------------------------------------
  /**
   * Filters the console output of the target device. The end of the console
   * output is determined when any of the patterns in the searchPatterns list is
   * matched.
   * 
   * @param source
   *          data source
   * @param bufferSize
   *          bytes
   * @param searchPatterns
   *          array of regular expression Patterns used to detect end of stream.
   * @param startOfPrompt
   *          the last significant character of the prompt
   * @param cliTimeout
   *          timeout specified to wait for the prompt.
   * @return contents of the command line interface data filtered.
   */
  @Override
  public String filterStream(InputStream source, int bufferSize,
      Pattern searchPatterns[], String startOfPrompt, int cliTimeout) throws CfgMgrException
  {
    boolean removeStartOfPrompt = (startOfPrompt != null);
    String s = null;
    final Pattern PROCEEED_PATTERN[] =
    {
        Pattern.compile(""), Pattern.compile(""),
        Pattern.compile(""), Pattern.compile(""),
        Pattern.compile(""), Pattern.compile(""),
        Pattern.compile(""), Pattern.compile(""),
        Pattern.compile(""), Pattern.compile(""), Pattern.compile(""),
        Pattern.compile(""), Pattern.compile(""),
        Pattern.compile(""), Pattern.compile(""), Pattern.compile("") };
    final Pattern QUESTION_PATTERN =
        Pattern.compile("");

    byte arr[] = new byte[bufferSize];
    long totalReadBytes = 0;
    String entireString = "";
    int bytesRead = 0;
    boolean promptFound = false;
    try
    {
      long startTime = System.currentTimeMillis();
      long currTime = startTime;

      while (!promptFound && (currTime - startTime < cliTimeout))
      {
        bytesRead = source.read(arr);

        if(bytesRead > 0)
        {
          totalReadBytes += bytesRead;
          s = new String(arr, 0, bytesRead);
          entireString += s;

          // If we hit a prompt,end the read
          for (int i = 0; i < searchPatterns.length; i++)
          {
            Matcher m = searchPatterns[i].matcher(entireString);
            if (m.find())
            {
              promptFound = true;
              break;
            }
          }
          if(!promptFound)
          {
            Matcher m = QUESTION_PATTERN.matcher(entireString);
            if(m.find())
            {
              promptFound = true;
              removeStartOfPrompt = false;
            }
          }
        }
        currTime = System.currentTimeMillis();
      }
    }
    catch (IOException e)
    {
      // Reading from the input stream failed.
      System.err.println(""
          + totalReadBytes + "" + entireString
          + "");
      throw new CfgMgrException(e.getMessage(), 8);
    }
    entireString = entireString.trim();

    if(!promptFound)
    {
      // We timed out without getting to the end
      throw new CfgMgrException("", 8);
    }

    if (removeStartOfPrompt)
    {
      // Remove the last hostname prompt.
      if(OS.contains(""))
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
