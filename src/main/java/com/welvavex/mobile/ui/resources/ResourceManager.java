package com.welvavex.mobile.ui.resources;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.util.TextUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is the java based resource manager. It holds the key/value
 * resources used to provide messages or strings to the user
 *
 */
public class ResourceManager {
    
    /**
     * Shared by all callers and null until the first populate or addResource call; every lookup
     * reads this one table.
     */
    private static Hashtable resources;
    private static final char KEY_VALUE_DELIMITER = '=';

    
    /**
     * This method populates the resources with the content available
     * in the given file, read without an explicit encoding.
     * 
     * @param fullPathToFile The absolute path of the file from which
     * the resources need to be populated
     *
     * @throws IOException If the file cannot be read
     */
    public static void populateResources(String fullPathToFile)
            throws IOException {
        // Same as passing an empty encoding: the file is read and split without an explicit
        // encoding.
        populateResources(fullPathToFile, null);
    }

    /**
     * This method populates the resources with the content available
     * in the given file. This method uses the encoding parameter to
     * populate the resources.
     *
     * @param fullPathToFile The absolute path of the file from which
     * the resources need to be populated
     *
     * @param encoding The encoding used in the file
     *
     * @throws IOException If the file cannot be read
     *
     */
    public static void populateResources(String fullPathToFile,
            String encoding) throws IOException {
        populateResources(fullPathToFile, encoding, false);        
    }

    /**
     * This method populates the resources with the content available
     * in the given file, read without an explicit encoding.
     *
     * @param fullPathToFile The absolute path of the file from which
     * the resources need to be populated
     *
     * @param merge Not used; the resources are always populated without merging
     *
     * @throws IOException If the file cannot be read
     *
     */
    public static void populateResources(final String fullPathToFile, final boolean merge)
            throws IOException {
    	// The merge flag is passed on as false, so this overload always adds every entry of the
    	// file.
    	populateResources(fullPathToFile, null, false);
    }

    /**
     * This method populates the resources with the content available
     * in the given file. This method uses the encoding parameter to
     * populate the resources.
     *
     * @param fullPathToFile The absolute path of the file from which
     * the resources need to be populated
     *
     * @param encoding The encoding used in the file
     *
     * @param merge If true, only the values of keys that already exist
     * are replaced; if false, all entries of the file are added
     *
     * @throws IOException If the file cannot be read
     *
     */
    public static void populateResources(String fullPathToFile,
            String encoding, final boolean merge) throws IOException {
        String fileContents = null;

        // Only a NullPointerException while reading is caught here; any other exception, including
        // IOException, propagates to the caller.
        try {
            if (encoding == null || encoding.length() <= 0) {
                String toEncode = TextUtil.readUnicodeFile(fullPathToFile);
                if (toEncode != null) {
                    // Round-trips the text through the platform default charset.
                    fileContents = new String(toEncode.getBytes());
                }
            } else {
                String toEncode = TextUtil.readUnicodeFile(fullPathToFile,
                        encoding);
                if (toEncode != null) {
                    fileContents = new String(toEncode.getBytes(), encoding);
                }
            }
        } catch (NullPointerException npe) {
            Debug.debugWrite("RM::PSR Unable to populate the resouces from file "
                    + fullPathToFile + " -> caught: " + npe.toString(),
                    true);
            // A failed read is treated like an empty file: logged, and the table is left
            // unchanged.
            fileContents = null;
        }
        if (fileContents == null || fileContents.length() == 0) {
            Debug.debugWrite("RM::PSR Unable to populate the resouces from file "
                    + fullPathToFile, true);
            return;
        }

        Vector lines = TextUtil.split(fileContents, "\n", encoding);
        String[][] keyValues = null;
        final int nLines = lines.size();
        if(merge == false){ 
        	// An existing but empty table is kept as it is; only a non-empty table is rebuilt with
        	// room for the new lines.
        	if (resources == null) {
        		resources = new Hashtable(nLines);
        	} else if(resources.size() > 0){
        		// we need a bigger table and we copy from the previous one
        		Hashtable newHashTable = new Hashtable(resources.size()+nLines);
        		Enumeration hashKeys = resources.keys();
        		String k;
        		String v;
        		while(hashKeys.hasMoreElements()){
        			k = (String)hashKeys.nextElement();
        			v = (String)resources.get(k);
        			// Entries with an empty value are dropped while copying, so they fall back to
        			// the "#key#" form in getString.
        			if(v != null && v.length() > 0){
        				newHashTable.put(k, v);
        			}
        		}
        		resources = newHashTable;
        	}
        	for (int i =0; i < nLines; ++i) {
        		String line = (String)lines.elementAt(i);
        		if (line == null || line.length() <= 0) {
        			continue;
        		}
        		if (encoding == null || encoding.length() == 0) {
        			keyValues = TextUtil.splitString(line, KEY_VALUE_DELIMITER, true);
        		} else {
        			keyValues = TextUtil.splitString(line, KEY_VALUE_DELIMITER, encoding);
        		}

        		// Lines without a key or a value after splitting on '=' are skipped silently.
        		if (keyValues == null || keyValues[0][0] == null
        				|| keyValues[0][1] == null) {
        			continue;
        		}
        		// A key already in the table, or repeated later in the file, is overwritten, so
        		// the last occurrence wins.
        		resources.put(keyValues[0][0], processPropValue(keyValues[0][1]));
        	}
        }
        else if (merge == true){
        	// collect the entries of the file in a separate table
        	Hashtable newHashTable = new Hashtable(nLines);
        	// Moves in step with i, so it always equals i.
        	int indexToTest = 0;
			for (int i =0; i < nLines; ++i) {
        		String line = (String)lines.elementAt(indexToTest++);
        		if (line == null || line.length() <= 0) {
        			continue;
        		}
        		if (encoding == null || encoding.length() == 0) {
        			keyValues = TextUtil.splitString(line, KEY_VALUE_DELIMITER, true);
        		} else {
        			keyValues = TextUtil.splitString(line, KEY_VALUE_DELIMITER, encoding);
        		}
        		
        		if (keyValues == null || keyValues[0][0] == null
        				|| keyValues[0][1] == null) {
        			continue;
        		} else {
        			newHashTable.put(keyValues[0][0], processPropValue(keyValues[0][1]));
        		}
        	}
        	// now run trough all entries and replace the ones that exist in the global table
        	Enumeration enumHash = newHashTable.keys();
        	String k;
    		String v;
        	while (enumHash.hasMoreElements()){
        		k = (String)enumHash.nextElement();
        		v = (String)newHashTable.get(k);
        		// Merging only replaces values of keys already present; keys that appear only in
        		// the file are dropped.
        		if(resources != null && resources.containsKey(k) && v != null){
        			resources.put(k, v);
        		}
        	}
        	// we can destroy the table
        	newHashTable.clear();
        }

    }


    /**
     * This method adds an individual resource to the resource manager
     *
     * @param key The key for the resource
     *
     * @param value The value for the resource
     *
     */
    public static void addResource(String key, String value) {

        if (resources == null) {
            resources = new Hashtable();
        }

        // Hashtable.put throws NullPointerException for a null key or value.
        resources.put(key, value);
    }



    /*
     * This method processes a property value which may have new lines in it.
     */
    private static String processPropValue(String prop) {
        StringBuffer sb = new StringBuffer();
        // Looks for the two characters backslash and 'n' as written in the file, not a real
        // newline.
        int index = prop.indexOf("\\n");
        if (index == -1) {
            return prop;
        }
        sb.append(prop.substring(0, index)).append("\n");
        // Recurses once per escape, so the text "a\nb" with a literal backslash becomes "a", a
        // newline, then "b".
        return sb.append(processPropValue(prop.substring(index + 2))).toString();
    }


    /**
     * This method returns the value of resource corresponding to the given key
     *
     * @param key The key for the corresponding resource to look up
     *
     * @return The resource value for the corresponding key,
     * if it exists else a string with the key wrapped in "#" <br><br>
     * For example, if the value for the key mykey is "blahstring", then <br>
     *
     * <code>getString("mykey")</code> returns <code>blahstring</code>
     * <br><br> <code>getString("abc")</code> returns <code>#abc#</code>
     * <br><br> <code>getString("0123")</code> returns <code>#0123#</code>
     *
     */
    public static String getString(String key) {

        // A missing or empty table gives the same "#key#" marker as an unknown key, so missing
        // text stays visible.
        if ((resources == null || resources.size() == 0)) {
            return "#" + key + "#";
        }

        String value = (String)resources.get(key);

        if (value == null) {
            return "#" + key + "#";
        }
        return value;
    }

    /**
     * This method returns the value of resource corresponding to the given key,
     * where every "@name@" placeholder has been replaced by the given values.
     *
     * @param key The key for the corresponding resource to look up
     *
     * @param replacements The hashtable of key,value pairs where
     * key holds the placeholder name and value is the desired replacement.
     *
     * @return The resource value for the corresponding key with the
     * given replacements made. If there are no resources at all, the key
     * itself is returned; if the key is not present, the key wrapped in "#".
     */
    public static String getString(String key, Hashtable replacements) {

        if ((resources == null || resources.size() == 0)) {
            // Unlike the one-argument version, an empty table returns the bare key without '#'
            // markers.
            return key;
        }

        String value = (String)resources.get(key);
        String newValue = value;
        if (value == null) {
            return "#" + key + "#";
        } else {
            // Replacements must not be null once the key is found.
            Enumeration keys = replacements.keys();

            while (keys.hasMoreElements()) {
                String keyReplacement = (String)keys.nextElement();
                String valueReplacement = (String)replacements.get(keyReplacement);
                // Placeholders are replaced one after another in Hashtable order, so a replacement
                // value containing "@other@" may itself be replaced.
                newValue = TextUtil.replace(newValue,
                        "@" + keyReplacement + "@",
                        valueReplacement);
            }
        }
        return newValue;
    }


}
