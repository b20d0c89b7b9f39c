/*
 * Keeps a class-wide registry of named property files, each backed by up to three sources: the
 * class path, the file name used as a path, and a file under a config directory. Reads fall back
 * per key from config directory to plain path to class path, and writes go to the highest-priority
 * source that loaded. Static helpers look instances up by file name, load them on demand, and
 * read, write, reload or save them. The static synchronized methods and the
 * synchronized(PropertiesConfig.class) blocks all lock the same class monitor.
 */
package org.apache.grape.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesConfig {
    
    private static final Log logger = LogFactory.getLog(PropertiesConfig.class);
    
    private static String configPathProperty = "configPath";
    /**
     * Read once at class initialisation; setConfigPathProperty re-reads it. Only instances created
     * afterwards through load or getPropertiesFromFile pick up the new value.
     */
    private static String defaultConfigPath = System.getProperty(configPathProperty);
    
    /**
     * Registry keyed by file name; an entry exists only after its instance's first reload found at
     * least one source.
     */
    private static final HashMap<String, PropertiesConfig> map = new HashMap<String, PropertiesConfig>();  
    
    public PropertiesConfig(String configPath, String fileName){
        this.configPath = configPath;
        this.fileName = fileName;
        // reload throws MissingResourceException when no source exists, so the constructor fails
        // and no instance is produced.
        reload();        
    }
    
    public PropertiesConfig(String fileName){
        // configPath stays null here, so only the class path and plain path sources are tried.
        this.fileName = fileName;
        reload();        
    }
    
    /**
     * Name of the system property holding the path to the configuration folder.
     * @param value 
     */
    public static void setConfigPathProperty(String value){
        configPathProperty = value;
        defaultConfigPath = System.getProperty(configPathProperty);
        
        if (logger.isDebugEnabled()) {
            logger.debug("ConfigPathProperty: key="+value+", value="+defaultConfigPath);
            logger.debug("user.dir: value="+System.getProperty("user.dir"));
        }
    }
    
    public static String[] getInstanceNames() {
        synchronized(PropertiesConfig.class){
            
            // Names come back in HashMap iteration order, which is unspecified.
            Set keys = map.keySet();            

            String[] result = new String[keys.size()];
            
            int i = 0;
            for(Iterator it = keys.iterator(); it.hasNext(); ) {
                result[i++] = (String)it.next();
            }
            return result;
        }   
    }
    
    public static PropertiesConfig[] getInstancies(){
        synchronized(PropertiesConfig.class){
            
            PropertiesConfig[] result = new PropertiesConfig[map.values().size()];
            
            int i = 0;
            for(Iterator it = map.values().iterator(); it.hasNext(); ) {
                result[i++] = (PropertiesConfig)it.next();
            }
            
            return result;
        }
    }
    /**
     * if store file doesn't contain in the map array, than this method call load method into instance
     * @param name file name to store source in hashmap for future possible usage.
     * @return null when error else result was found in hash map or in memory
     */    
    public static PropertiesConfig getInstance(String name){
        
        synchronized(PropertiesConfig.class) {
            
            PropertiesConfig result = null;
            
            if (map.containsKey(name)) {
                result = map.get(name);
            }
            else {
                try {
                    // If no source exists, the constructor inside load throws before map.put, so
                    // the failure is logged and the lookup below yields null.
                    load(name);
                }
                catch(MissingResourceException ex){
                    logger.fatal(ex.getMessage(), ex);
                }
                result = map.get(name);
            }    
            return result;
        }
    }

    /**
     * load from file to store
     * @param fileName
     */
    public static boolean load(String fileName){
        boolean result = false;

        synchronized(PropertiesConfig.class){
        
            // A name already registered is left untouched and false is returned; loading never
            // replaces an existing instance.
            if(!map.containsKey(fileName)) {
                PropertiesConfig prop = new PropertiesConfig(defaultConfigPath, fileName);
                map.put(fileName, prop);                
                result = true;
            }
        }
        return result;
    }
    
    public static void uload(String fileName){
        synchronized(PropertiesConfig.class){
            
            if(map.containsKey(fileName)) {
                map.remove(fileName);
            }
        }
    }    
    
    /**
     * used default resource must exists
     * all changes lost if all default resources will not refer into instance again
     * @param key name
     * @param value value
     */
    public static synchronized void setProperty(String key, String value) throws DuplicitPropertiesException{
        // Works only with exactly one registered instance; with zero or with two or more it throws
        // instead of choosing a target.
        if (map.values().size() == 1) {
            for(Iterator<PropertiesConfig> it = map.values().iterator(); it.hasNext(); ) {
                PropertiesConfig prop = it.next();
                prop.set(key, value);
            }
        }
        else {

            throw new DuplicitPropertiesException("There are more than one resource to set new property [key="+key+", value="+value+"]"); 
        }
        
    }
    
    /**
     * @param key 
     * @return the value found among all loaded resources, or null
     */
    public static synchronized String getProperty(String key) throws DuplicitPropertiesException {
        String result = null;
        
        String partialResult = null;
        // loop through elements of map
        
        for (Iterator<PropertiesConfig> it = map.values().iterator(); it.hasNext();) {
            PropertiesConfig pc = it.next();
            // Each instance applies its own per-key source priority. A key found in two registered
            // files throws, even when both values are equal.
            partialResult = pc.get(key);
            if (partialResult != null){
                if (result != null) {
                    throw new DuplicitPropertiesException("There are two different properties in different property categories with the same name '"+key+"'");
                }
                result = partialResult;
            }
        }
        return result;
    }

    /**
     * used the named resource
     * @param key name
     * @param value value
     */
    public static void setProperty(String key, String value, String fileName){
        // Unlike getInstance, this does not load an unregistered file; it throws instead.
        if (map.containsKey(fileName)) 
        {
            PropertiesConfig prop = map.get(fileName);
            prop.set(key, value);
        }
        else {
            throw new MissingResourceException("The resource '"+fileName+"' doesn't exists", fileName, "");
        }
    }
        
    public static String getProperty(String key, String fileName){
        String result = null;
        
        if (map.containsKey(fileName)) {
            PropertiesConfig prop = map.get(fileName);
            result = prop.get(key);
        }
        return result;
    }
    
    public static Properties getPropertiesFromFile(String fileName){
        // Builds a fresh, unregistered instance on every call and returns only its top-priority
        // source, not a merged view. It throws MissingResourceException when the file is found
        // nowhere.
        PropertiesConfig prop = new PropertiesConfig(defaultConfigPath, fileName);
        return prop.getPriorProperties();
    }
    
    public static Properties getProperties(String fileName){
        Properties result = null;
        
        if (map.containsKey(fileName)) {
            PropertiesConfig prop = map.get(fileName);
            // Returns the instance's own Properties object, so changes made through it change the
            // registered configuration.
            result = prop.getPriorProperties();
        }
        else {
            throw new SourceNotLoadedException("The properties file '"+fileName+"' has not been loaded.");
        }
        return result;
    }

    /**
     * 
     * @param key
     * @param fileName
     * @return result boolean if has been removed
     */
    public static boolean removeProperty(String key, String fileName) throws InvalidResourceNameException {
        boolean result = false;
        // getInstance loads the file if it is not registered yet, so null here means loading
        // failed.
        PropertiesConfig pc = PropertiesConfig.getInstance(fileName);
        if (pc != null){
            result = pc.remove(key);
        }
        else {
            throw new InvalidResourceNameException("The resource name='"+fileName+"' doesn't exists.");
        }
        return result;
    }

    public static synchronized void reloadAll(){
        // A MissingResourceException from one instance stops the loop, and the instances after it
        // are not reloaded.
        for(Iterator<PropertiesConfig> it = map.values().iterator(); it.hasNext(); ) {
            PropertiesConfig prop = it.next(); 
            prop.reload();
        }
    }
    
    public static void reload(String name) throws InvalidResourceNameException {
        // For a file not yet registered, getInstance loads it and it is then read a second time.
        // If that load failed, the load call below tries again and lets its
        // MissingResourceException propagate.
        PropertiesConfig pc = PropertiesConfig.getInstance(name);
        if (pc != null) {
            pc.reload();
        }
        else {
            load(name);
        }
    }
    
    public static synchronized void saveAll() throws IOException{
        // The first IOException stops the loop, so later instances stay unsaved.
        for(Iterator<PropertiesConfig> it = map.values().iterator(); it.hasNext(); ) {
            PropertiesConfig prop = it.next(); 
            prop.save();
        }
    }
    
    public static void save(String name) throws InvalidResourceNameException, IOException {
        // getInstance may load the file first, in which case the save writes back what was just
        // read.
        PropertiesConfig pc = PropertiesConfig.getInstance(name);
        if (pc != null) {
            pc.save();
        }
        else {
            throw new InvalidResourceNameException("The resource name='"+name+"' doesn't exists.");
        }        
    }
    
    private String fileName = null;
    private String configPath = null;
    
    /**
     * At most one of these three is non-null after any successful reload, with no limit on how
     * many; the ones null are sources that were missing.
     */
    private Properties classPathProperties = null;
    private Properties pathProperties = null;
    private Properties configPathProperties = null;
    
    /**
     * get property file name without any path
     * @return file name without path
     */
    public String getFileName(){
        return this.fileName;
    }
    
    public void setConfigPath(String value){
        this.configPath = value;
        reload();
    }
    
    public String getConfigPath(){
        return this.configPath;
    }
    
    /**
     * reload all file resource
     */
    public void reload(){
        // Each source is tried independently, and a missing one sets its field to null. The method
        // throws only when all three are missing, after having already cleared the fields.
        boolean loaded = false;
        try {
            classPathProperties = PropertiesHelper.loadFromClassPath(fileName);
            logger.info("Loaded from class path ==> "+fileName);
            loaded = true;
        }
        catch(MissingResourceException ex) {
            classPathProperties = null;
            logger.info("Missing in class path ==> "+fileName);
        }
        try {
            // The bare file name is treated as a filesystem path, so a relative name resolves
            // against the working directory.
            pathProperties = PropertiesHelper.loadFromFullPath(fileName);
            logger.info("Loaded from full path ==> "+fileName);
            loaded = true;
        }
        catch(MissingResourceException ex) {
            pathProperties = null;
            logger.info("Missing in full path ==> "+fileName);
        }            
        try {
            if (configPath != null){
                
                configPathProperties = PropertiesHelper.loadFromFullPath(configPath+File.separator+fileName);
                logger.info("Loaded from config path ['"+configPath+"'] ==> "+fileName);
                loaded = true;
            }
            else {
                configPathProperties = null;
                logger.info("Config path is not defined");
            }
        }
        catch(MissingResourceException ex) {
            configPathProperties = null;
            logger.info("Missing in config path ['"+configPath+"'] ==> "+fileName);
        }

        // there is not any resource despite of 3 places.
        if (!loaded) {
            throw new MissingResourceException("The resource '"+fileName+"' not found", fileName, "");
        }
    }
    
    /**
     * throw MissingResourceException when resource has not been loaded
     * @param key name
     * @param value value
     */
    public void set(String key, String value){
        // Only the highest-priority loaded source is written. For example, with the config and
        // class path sources loaded, the new value lands in the config source, which also wins on
        // later reads.
        if (configPathProperties != null) {
            configPathProperties.setProperty(key, value);
        }
        else {
            if (pathProperties != null) {
                pathProperties.setProperty(key, value);
            }
            else 
            {
                if (classPathProperties != null) {
                    classPathProperties.setProperty(key, value);
                }
                else {
                    throw new MissingResourceException("The resource '"+fileName+"' is not loaded", fileName, "");
                }
            }
        }
    }
    
    /**
     * get property with priority order if property contains in many sources
     * @param key string property name
     * @return string value or null
     */
    public String get(String key){
        // Falls back key by key. With config {a=1} and class path {a=2, b=3}, get("a") returns 1
        // and get("b") returns 3.
        String result = null;
        // 1) getting config path
        if (configPathProperties != null){
            result = configPathProperties.getProperty(key);
        }
        // 2) getting from full path
        if (result == null && pathProperties != null) {
            result = pathProperties.getProperty(key);
        }
        // 3) getting from class path
        if (result == null && classPathProperties != null){
            result = classPathProperties.getProperty(key);
        }
        
        return result;
    }
    
    public String getFromPriorProperties(String key){
        String result = null;
        // Unlike get, there is no per-key fallback. In the example above, get("b") finds 3 while
        // this returns null, because only the config source is consulted.
        Properties prop = getPriorProperties();
        
        if (prop != null){
            result = prop.getProperty(key);
        }
        return result;
    }

    public Properties getProperties(){
        // Returns a new merged copy; sources are added from highest to lowest priority, so earlier
        // sources keep their values.
        Properties result = new Properties();
        
        if (configPathProperties != null) {
            result = mergeProperties(result, configPathProperties);
        }

        if (pathProperties != null) {
            result = mergeProperties(result, pathProperties);
        }
        if (classPathProperties != null) {
            result = mergeProperties(result, classPathProperties);
        }
        return result;
    }

    private Properties mergeProperties(Properties main, Properties supplement){
        for (Enumeration e = supplement.keys(); e.hasMoreElements();) {
            
            String key = (String)e.nextElement();
            
            // Only absent keys are copied, which lets the first source to define a key win.
            if (main.get(key)==null){
                main.put(key, supplement.get(key));
            }
        }
        return main;
    }
        
    /**
     * get properties set with priority order
     * @return properties such as configPathProperties, pathProperties or classPathProperties
     */
    public Properties getPriorProperties(){
        Properties result = null;

        if (configPathProperties != null){
            result = configPathProperties;
        }
        if (result == null && pathProperties != null) {
            result = pathProperties;
        }
        if (result == null && classPathProperties != null){
            result = classPathProperties;
        }
        return result;
    }    
    
    /**
     * 
     * @param key name which must be removed
     * @return true ias successfully else false
     */
    public boolean remove(String key){
        boolean result = false;
        // Removes the key only from the first source that has it. A lower-priority source may
        // still hold it, so get can afterwards return that older value.
        if (configPathProperties != null && configPathProperties.containsKey(key)) {
            configPathProperties.remove(key);
            result = true;
        }
        else {
            if (pathProperties != null && pathProperties.containsKey(key)) {
                pathProperties.remove(key);
                result = true;
            }
            else {
                if (classPathProperties != null && classPathProperties.containsKey(key)) {
                    classPathProperties.remove(key);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * saves each loaded source back to the location it was loaded from
     */
    public void save() throws IOException {
        
        // 1) save to config path
        if (configPathProperties != null){
            OutputStream out = null;
            try {
                out = new FileOutputStream(configPath+File.separator+fileName);
                // Properties.store writes the comment line and a timestamp line ahead of the
                // entries.
                configPathProperties.store (out, "TYPE: configPathProperties");
            }
            finally {
                if (out != null){
                    out.close();
                }
            }
        }
        // 2) save to full path
        if (pathProperties != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(fileName);
                pathProperties.store(out, "TYPE: pathProperties");
            }
            finally {
                if (out != null){
                    out.close();
                }
            }
        }        
        // 3) save to bundle path
        if (classPathProperties != null) {
            
            String filePath = null;
            
            // A relative name resolves against this class's package directory on the class path;
            // the context class loader tried next resolves it from the class path root.
            URL url = PropertiesConfig.class.getResource(fileName);
            if (url != null) {
                filePath = url.getPath();
            }
            else{
                url = Thread.currentThread().getContextClassLoader().getResource(fileName);
                filePath = url != null ? url.getPath() : null;
            }
            
            if (filePath == null){
                throw new IOException("Cannot locate '"+fileName+"' for resource from classpath");
            }
            logger.info("saveProperties into "+filePath);
            

            FileOutputStream fout = null;
            try {
                // The resource URL's path is used directly as a filesystem path for writing.
                fout = new FileOutputStream(filePath);
                classPathProperties.store(fout, null);
            }
            finally {
                if (fout != null){
                    fout.close();
                    fout = null;
                }
            }
        }
    }
}
