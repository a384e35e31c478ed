package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * <p>CliUtil</p> 
 * File CliUtil.java is the utility program for all CLI packages.  It defined
 * all utility functions for Vector, PropertyDB, etc.
 */
 
public class CliUtil {
    /**
     * mergeAndEleminateDuplication merges the response array into
     * current array after eliminate duplication responses if any.
     * @param currentArray the current array of strings to merge with
     * @param errorResponseList the vector of strings to merge with
     * @return the newly merged array of strings
     */
    public static String[] mergeAndEliminateDuplication(String[] currentArray, Vector errorResponseList) {
        Vector currentList = convertToVector(currentArray);
        
        if (errorResponseList != null) {
            int nSize = errorResponseList.size();
            if (currentList == null || currentList.size() == 0) {
                // No current responses, use new responses
                currentList = errorResponseList;
            } else {
                // with current responses, need to eliminate duplication
                for (int i = 0; i < nSize; i++) {
                    if (!currentList.contains(errorResponseList.get(i))) {
                        // not exist in the current list
                        currentList.add(errorResponseList.get(i));
                    }   
                } 
            }
        }
        
        // Convert back to string[]
        return convertToStringArray(currentList);
    }

    /**
     * mergeAndEliminateDuplication: similar to the above function with
     * difference on the second parameter.
     * @param currentArray the current array of strings
     * @param array the response array of strings to be merged in
     * @return  the merged array of strings
     */
    public static String[] mergeAndEliminateDuplication(String[] currentArray,
                                                        String[] array) {
        Vector arrayList = convertToVector(array);
        return (mergeAndEliminateDuplication(currentArray, arrayList));
    }

    /**
     * mergeAndEliminateDuplication merges the response array into
     * current array after eliminate duplication responses if any.
     * @param currentPattern the current array of patterns to merge with
     * @param errorResponseList the vector of pattern strings to merge with
     * @return the newly merged array of patterns
     */
    public static Pattern[] mergeAndEliminateDuplication(Pattern[] currentPattern, 
            Vector errorResponseList) {
        Vector currentList = convertToVector(currentPattern);
        
        if (errorResponseList != null) {
            int nSize = errorResponseList.size();
            if (currentList == null || currentList.size() == 0) {
                // No current responses, use new responses
                currentList = errorResponseList;
            } else {
                // with current responses, need to eliminate duplication
                for (int i = 0; i < nSize; i++) {
	            	if (!currentList.contains(errorResponseList.get(i))) {
                    // not exist in the current list
                    currentList.add(errorResponseList.get(i));
                }
                }    
            }
        }
        
        // Convert back to Pattern[]
        return convertToPatternArray(currentList);
    }

    /**
     * mergeAndEliminateDuplication: similar to the above function with 
     * difference on the second parameter.
     * @param currentPattern the current array of patterns
     * @param patternArray the pattern array to be merged in
     * @return the merged array of pattern
     */
    public static Pattern[] mergeAndEliminateDuplication(Pattern[] currentPattern, 
            Pattern[] patternArray) {
        Vector arrayList = convertToVector(patternArray);
        return(mergeAndEliminateDuplication(currentPattern, arrayList));
    }

    /**
     * convertToVector converts the string array into vector with
     * null string taken out
     * @param array the array to be converted from
     * @return the converted vector of strings
     */
    public static Vector convertToVector(String[] array) {
        Vector list = new Vector();
        
        if (array != null) {
            // Put array into list
            int nSize = array.length;
            for (int i = 0; i < nSize; i++) {
                if (array[i] != null) {
                    list.add(array[i]);
                }   
            }
        }   
        
        return list;
    }

    /**
     * convertToVector converts the pattern array into a vector of
     * pattern strings with null pattern taken out.
     * @param array the array to be converted from
     * @return the converted vector of pattern strings
     */
    public static Vector convertToVector(Pattern[] array) {
        Vector list = new Vector();
        
        if (array != null) {
            // Put array into list
            int nSize = array.length;
            for (int i = 0; i < nSize; i++) {
                if ((array[i] != null) && (array[i].toString() != null)) {
                    list.add(array[i].toString());
                }   
            }
        }   
        
        return list;
    }
    
    /**
     * convertToStringArray converts the vector into string array
     * with null string taken out.
     * @param list the vector to be converted from
     * @return the converted string array
     */
    public static String[] convertToStringArray(Vector list) {
        // Convert list back to array and return it
        int nSize = list.size();
        if (nSize != 0) {
            String[] array = new String[nSize];
            int nCount = 0;
            
            for (int i = 0; i < nSize; i++) {
                String strVal = (String) list.get(i);
                if (strVal != null) {   
                    array[nCount++] = strVal;
                }    
            }
            
            return array;
        } else {
            return null;            
        }    
    }

    /**
     * convertToPatternArray converts the vector into pattern array 
     * with null pattern taken out.
     * @param list the vector to be converted from
     * @return the converted pattern array
     */
    public static Pattern[] convertToPatternArray(Vector list) {
        // Convert list back to array and return it
        int nSize = list.size();
        if (nSize != 0) {
            Pattern[] array = new Pattern[nSize];
            int nCount = 0;
            
            for (int i = 0; i < nSize; i++) {
                String strVal = (String) list.get(i);
                if (strVal != null) {   
                    array[nCount++] = Pattern.compile(strVal);
                }    
            }
            
            return array;
        } else {
            return null;            
        }    
    }

    /**
     * getSubValues gets the vector of strings from the propertydb
     * @param keyDb the propertydb
     * @return the vector of strings
     */
    public static Vector getSubValues(PropertyDB keyDb) {
        TreeMap map = new TreeMap();
        
        if (keyDb != null) {
            Vector namesVec = keyDb.getNames(null);
            Enumeration en = namesVec.elements();

            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                if (name != null) {
                    String strValue = keyDb.getString(null, name);
                    if (strValue != null) {
                        map.put(name, strValue);
                    }
                }
            }
        }
        
        return(getTreeMapValues(map));
    }

    /**
     * getSubKeyValues gets all the key/values from the two 
     * propertydbs and puts them into one hashtable.
     * @param patPdb the first propertydb
     * @param responsePdb the second propertydb
     * @return the hashtable of key/values
     */
    public static Hashtable getSubKeyValues(PropertyDB patPdb, PropertyDB responsePdb) {
        Hashtable map = new Hashtable();
        
        if ((patPdb != null) && (responsePdb != null)) {
            Vector namesVec = patPdb.getNames(null);
            
            // Put sub key/value to the map         
            Enumeration en = namesVec.elements();
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                if (name != null) {
                    String strPattern = patPdb.getString(null, name);
                    String strResponse = responsePdb.getString(null, name, "");
                    if ((strPattern != null) && (strResponse != null)) {
                        // Trim the pattern and the response first
                        map.put(strPattern.trim(), strResponse.trim());
                    }
                }
            }
        }       
        
        return(map);
    } 

    /**
     * getKeyValuePair puts the two object arrays into a hashtable
     * with one as key the other as value.
     * @param loginPatterns the pattern array
     * @param loginResponses the responses array
     * @return the hashtable with key value pairs
     */
    public static Hashtable getKeyValuePair(Pattern[] loginPatterns, String[] loginResponses) {
        Hashtable map = new Hashtable();
            
        if ((loginPatterns != null) && (loginResponses != null)) {
            // Put pattern and response to the map
            // Both arrays should have the same size
            int nSize = loginPatterns.length;
            for (int i = 0; i < nSize; i++) {
                String strKey = loginPatterns[i].toString();
                map.put(strKey, loginResponses[i]);
            }
        }
        
        return(map);
    }
   
    /**
     * getHashKeys converts the key set of the given hashtable to 
     * a vector of keys.
     * @param map the hashtable from which to get keys
     * @return the vector containing all keys in the hashtable
     */
    public static Vector getHashKeys(Hashtable map) {
        Vector keyList = new Vector();

        // Get all keys from the map
        Enumeration en = map.keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            if (key != null) {
                keyList.add(key);
            }   
        }
        
        return(keyList);
    } 

    /**
     * getHashValues converts the values of the given hashtable to
     * a vector of values.
     * @param map the hashtable from which to get values
     * @return the vector containing all values in the hashtable
     */
    public static Vector getHashValues(Hashtable map) {
        Vector list = new Vector();
        if (map != null) {
            Collection collection = map.values();
            if (collection != null) {
                list = new Vector(collection); 
            }      
        } 
        
        return(list);
    }

    /**
     * getTreeMapValues converts the values of the given treemap to 
     * a vector of values.
     * @param map the treemap from which to get values
     * @return the vector containing all values in the treemap
     */
    public static Vector getTreeMapValues(TreeMap map) {
        Vector list = new Vector();
        if (map != null) {
            Collection collection = map.values();
            if (collection != null) {
                list = new Vector(collection); 
            }      
        } 
        
        return(list);
    }
} // class CliUtil
