package com.hp.nis.cli;

import com.hp.nis.doloader.CfgMgrException;

import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Allows creation of stream filters.
 */
public interface CliFilterIF
{
  /**
   * Filters the stream
   * 
   * @param source
   *          the input stream of arbitrary length
   * @param bufferSize
   *          the number of bytes being read from the source at a time.
   * @param searchPattern
   *          the array of Pattern object instances that match the prompts for
   *          the device being accessed.
   * @param skipBeforeLastChars
   *          the characters close to the end of the input stream.
   * @param timeout
   *          CLI timeout for reading prompt.
   * @return <code>String</code> string representing (filtered) contents of the
   *         input stream.
   * 
   * @throws CfgMgrException
   */
  String filterStream(InputStream source, int bufferSize, Pattern searchPattern[],
      String skipBeforeLastChars, int timeout) throws CfgMgrException;
}
