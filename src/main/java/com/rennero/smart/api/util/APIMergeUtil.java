/*
 * Merges module-layer APIs into the product API tree: it reads an XML module config listing layer
 * elements, checks each layer's versioned api directories, copies their resource YAML files and
 * merges their routes into the product's routes.yml. main sets rootDir, parses the config and
 * calls processModuleLayer. processModuleLayer validates versions through getAPIVersion, loads
 * routes per version, copies resources, then merges the collected routes. All paths come from the
 * shared static rootDir, so it must be set before any processing.
 */
package com.rennero.smart.api.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.yaml.snakeyaml.Yaml;

/**
 * This util class contains methods for
 * -> merge the module layer api in product.
 * -> merge the resources in the product
 *
 */
public final class APIMergeUtil {

    private static final Logger    logger             = Logger.getLogger("APIMergeUtil.class");
    
    /**
     * Relative to rootDir; main prefixes it, so calling main twice in one JVM would prefix it
     * twice.
     */
    private static String moduleConfigFile = "web/WEB-INF/module_api_config.xml";
    private static String rootDir = ".";
    private static final String    fileSeparator    = File.separator;
    /**
     * Matches the first "api/v" followed by digits in a path with forward slashes; findAPIVersion
     * depends on it.
     */
    private static final Pattern   apiVersionPattern      = Pattern.compile("api/v(\\d+)");
    
    private APIMergeUtil() {
    }
    
    /**
     * This will take root_dir as a argument. And the config file will be present in root_dir + /web/WEB-INF/ directory
     * @param args
     */
    public static void main(String[] args) {
    	// Only "-root_dir <path>" is recognized; the index skips past the consumed value, and any
    	// other argument is ignored.
    	for(int i = 0; i < args.length; i++){
    		if("-root_dir".equals(args[i])){
    			rootDir = args[i + 1];
    			i++;
    		}
    	}
    	// Every failure is logged at INFO and the method returns normally, so a caller sees no
    	// error status.
    	try {
    		moduleConfigFile =  rootDir + fileSeparator + moduleConfigFile;
    		logger.log(Level.INFO, "MODULE CONFIG FILE NAME:::::" +moduleConfigFile);
			Document configFile = loadModuleLayer(moduleConfigFile);
			processModuleLayer(configFile);
		} catch (ParserConfigurationException e) {
			logger.log(Level.INFO, "Parse configuration Exception", e);
		} catch (SAXException e) {
			logger.log(Level.INFO, "SAX xml Exception", e);
		} catch (IOException e) {
			logger.log(Level.INFO, "IOException", e);
		}
    }

    /**
     * Load the module configuration file, not the resources/routes in the individual module layers
     * @throws IOException
     * @throws SAXException 
     * @throws ParserConfigurationException 
     */
	public static Document loadModuleLayer(String moduleFilePath) throws ParserConfigurationException, SAXException, IOException {
    	Document doc ;
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	// Do not resolve external entities or DTDs
    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	// Together with the disabled features above, entity references are kept as nodes rather
    	// than expanded while the config is parsed.
    	dbf.setExpandEntityReferences(false);
    	DocumentBuilder builder = dbf.newDocumentBuilder();
    	doc = builder.parse(moduleFilePath);
    	return doc;
    }

	/**
	 * Process the module configuration file layer by layer
	 * And for each layer take the resources and routes detail also
	 * @param configFile
	 * @throws IOException 
	 */
	public static void processModuleLayer(Document configFile) throws IOException {
		// Each layer element supplies a path attribute, relative to rootDir, and a destination
		// attribute; DOM returns "" for a missing attribute, which later means the product api
		// root.
		NodeList nList = configFile.getElementsByTagName("layer");
		Yaml yaml = new Yaml();
		Map<Integer, List<Map<String, Object>>> apiVersionToPathsMap = new HashMap<Integer, List<Map<String, Object>>>();
		for (int temp = 0; temp < nList.getLength(); temp++) {
			Node nNode = nList.item(temp);
			Element eElement = (Element) nNode;
			String layerPath = eElement.getAttribute("path");
			String destination = eElement.getAttribute("destination");
			// Traverse each layer and its api version
			logger.log(Level.INFO, "layerPath      : " + temp + layerPath);
				String layerApiDirName = rootDir + fileSeparator + layerPath + fileSeparator + "api" + fileSeparator;
				Set<Integer> apiVersionSet = getAPIVersion(layerApiDirName);
				logger.log(Level.INFO, "apiVersionSet       : " + apiVersionSet);
				// A layer with no valid version directory aborts the whole run, leaving the layers
				// before it already merged.
				if (apiVersionSet.isEmpty()) {
					throw new FileNotFoundException("Layer with id " + layerPath + " does not have any api version directory ["
					        + layerApiDirName + "]");
				}
				// Resources are copied as each version is found, but routes are only written after
				// every version of this layer is loaded.
				for (Integer vNumber : apiVersionSet) {
					// Load routes for each version
					apiVersionToPathsMap.put(vNumber, loadModuleRoutes(yaml, vNumber, layerApiDirName));
					mergeModuleResources(vNumber, layerApiDirName, destination);
				}
				mergeModuleRoutesToProduct(apiVersionToPathsMap, yaml, destination);
				// Cleared so each layer writes only its own routes to its own destination.
				apiVersionToPathsMap.clear();
		}
	}


	/**
	 * Merge the module routes to product in a particular path
	 * for ex Module layer1/api/v1/
	 * merge to Product/api/v<apiversion>/routes.yml
	 * 
	 * @param apiVersionToPathsMap
	 * @param yaml
	 * @param destination 
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	public static void mergeModuleRoutesToProduct(Map<Integer, List<Map<String, Object>>> apiVersionToPathsMap, Yaml yaml, String destination) throws IOException {
		// Product file is rootDir/api/[destination/]v<version>/routes.yml; for example,
		// destination "mod" and version 2 give ./api/mod/v2/routes.yml.
		if (null != apiVersionToPathsMap && !apiVersionToPathsMap.isEmpty()) {
			InputStream inputStream = null;
			String prefixPath = toPathPrefix(destination);
			for (Integer version : apiVersionToPathsMap.keySet()) {
				try {
					File routesFile = new File(rootDir + fileSeparator + "api" + fileSeparator + prefixPath + "v" + version + fileSeparator + "routes.yml");
					
					if (!routesFile.exists()) {
						// Only creates the directory; the file itself is first written by the
						// FileWriter below.
						routesFile.getParentFile().mkdirs();        
					}
					List<Map<String, Object>> routeList = null;
					if (routesFile.exists()) {
						inputStream = new FileInputStream(routesFile);
						routeList = (List<Map<String, Object>>) yaml.load(inputStream);
					}

					// An absent or empty product routes file becomes an empty list, so all module
					// routes are appended.
					if (routeList == null) {
						routeList = new ArrayList<Map<String, Object>>(1);
					}
					List<Map<String, Object>> moduleRoutesList = apiVersionToPathsMap.get(version);
					for (Iterator<Map<String, Object>> iterator2 = moduleRoutesList.iterator(); iterator2.hasNext();) {
						HashMap<String, Object> route = (HashMap<String, Object>) iterator2.next();
						String resource = (String) route.get("resource");
						Boolean isAvailable = false; 
						if(!routeList.isEmpty()){
							for (Iterator<Map<String, Object>> iterator = routeList.iterator(); iterator.hasNext();) {
								Map<String, Object> routes = iterator.next();
								// Routes are matched by their resource value; for a match, putAll
								// overwrites the product's keys with the module's and keeps keys
								// only the product has. A module route with no resource key never
								// matches and is appended.
								if (routes.containsKey("resource") && routes.get("resource").equals(resource)) {
									routes.putAll(route);
									isAvailable = true;
									break;
								}
							}
						}
						if(!isAvailable){
							routeList.add(route);
						}
					}
					// Rewrites the whole file with the merged list, replacing its previous
					// formatting and comments.
					FileWriter writer = new FileWriter(routesFile);
					yaml.dump(routeList, writer);
					writer.flush();
					writer.close();
				} finally {
					if (inputStream != null) 
						inputStream.close();
				}
			}
		}
	}
	
	/**
	 * Turns "" into "" and "mod" into "mod" plus the separator, so an empty destination merges
	 * into the product api root.
	 */
	private static String toPathPrefix(String destination) {
		String prefixPath = "";
		if(!"".equals(destination)){
			prefixPath = destination + fileSeparator;
		}
		return prefixPath;
	}
	/**
	 * Merge module resources to product path
	 * For ex Module layer1/api/v1/resources
	 * merge to Product/api/v<apiversion>/resources
	 * @param moduleRootPath - Path to the module rootDir
	 * @param vNumber - api version number
	 * @param destination 
	 * @throws IOException 
	 */
	public static void mergeModuleResources(int vNumber, String moduleRootPath, String destination) throws IOException {
		String prefixPath = toPathPrefix(destination);
		// moduleRootPath already ends with a separator, giving for example
		// layer1/api/v1/resources.
		File sourceDir = new File(moduleRootPath+"v"+vNumber + fileSeparator + "resources");
		File destinationDir = new File(rootDir + fileSeparator + "api" + fileSeparator + prefixPath + "v"+vNumber + fileSeparator + "resources");
		copyModuleResources(sourceDir,destinationDir);
	}


	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> loadModuleRoutes(Yaml yaml, int vNumber, String layerApiDirName) throws IOException {
		InputStream inputStream = null;
		String routeFileName = layerApiDirName + "v"+vNumber + fileSeparator + "routes.yml";
		try{
			inputStream = new BufferedInputStream(new FileInputStream(routeFileName));
			List<Map<String, Object>> routeList = (List<Map<String, Object>>) yaml.load(inputStream);
			if (routeList == null) {
				routeList = new ArrayList<Map<String, Object>>(1);
			}
			return routeList;
		} finally{
			if(inputStream != null)
				inputStream.close();
		}
	}

	
	/**
     * Traverse the file structure of the each layer with following conditions
     *  1. Each layer should have api directory
     *  2. Each version of api directory should have a routes.yml file and resources directory
     *  3. Resources directory should contain at least one yml file
     * 
     * @param path	- path of the module
     * @return Set of the API Version numbers for a module
     * @throws IOException
     */
    public static Set<Integer> getAPIVersion(String path) throws IOException {
        // Directories whose canonical path has no version number are ignored; every version
        // directory must pass all checks or the method throws.
        Set<Integer> vNumber = new HashSet<Integer>();
        File apiDir = new File(path);
        if (apiDir.exists()) {
            File subFiles[] = apiDir.listFiles();
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    if (subFile.isDirectory()) {
                    	// The canonical path is used so that findAPIVersion sees the real "api/vN"
                    	// text even when the given path holds "." or "..".
                    	String directoryPath  = subFile.getCanonicalPath();
                    	int tmpVNumber = findAPIVersion(directoryPath);
                        if (tmpVNumber > 0) { // api version present is a directory
                            File files[] = subFile.listFiles();
                            if (files != null) {
                                boolean resourceAvailable = false;
                                boolean routesAvailable = false;
                                for (File file : files) {
                                    // Any child whose canonical path contains the separator
                                    // followed by "resources" counts, whether it is a file or a
                                    // directory.
                                    if (file.getCanonicalPath().contains(fileSeparator + "resources")) {
                                        resourceAvailable = true;
                                    }
                                    if (file.isFile() && file.getCanonicalPath().contains("routes.yml")) {
                                        routesAvailable = true;
                                    }
                                }
                                if(!routesAvailable){
                                	throw new FileNotFoundException(directoryPath + " doesn't contain routes.yml");
                                }
                                if (resourceAvailable) { // resource directory
                                    File resourceDir = new File(directoryPath + fileSeparator + "resources");
                                    // Reassigning subFiles does not disturb the outer loop, since
                                    // an enhanced for keeps the array it began with.
                                    subFiles = resourceDir.listFiles();
                                    if (subFiles != null) {
                                    	boolean validResources = false;
                                    	for (File resource : subFiles) {
                                    		// One regular .yml file is enough; files with other
                                    		// extensions, including .yaml, don't count.
                                    		if(resource.isFile() && "yml".equals(FilenameUtils.getExtension(resource.getCanonicalPath()))){
                                    			validResources = true;
                                    			break;
                                    		}
                                        }
                                    	if(!validResources){
                                    		throw new FileNotFoundException(resourceDir.getCanonicalPath() + " doesn't have yaml files");
                                    	}
                                        vNumber.add(tmpVNumber);
                                    } else {
                                        throw new FileNotFoundException(resourceDir.getCanonicalPath() + " is an empty directory");
                                    }
                                } else {
                                    throw new FileNotFoundException(directoryPath + " doesn't have resource directory");
                                }
                            } else {
                                throw new FileNotFoundException(directoryPath + " is an empty directory");
                            }
                        }
                    }
                }
            } else {
                throw new FileNotFoundException(path + " is an empty directory");
            }
        } else {
            throw new FileNotFoundException(path);
        }
        return vNumber;
    }
    
    
    public static int findAPIVersion(String canonicalPath) {
        // Separators are normalized first so the pattern also matches Windows paths.
        Matcher m = apiVersionPattern.matcher(FilenameUtils.separatorsToUnix(canonicalPath));
        logger.log(Level.INFO, "path in findAPIVersion  : " + canonicalPath);

        if (m.find()) {
            String match = m.group();
            logger.log(Level.INFO, "match String  : " + match);
            // Skips the "/v" after the slash index; for example, "/opt/layer1/api/v12" matches
            // "api/v12", the slash is at 3, and parsing from 5 gives 12.
            int apiVersion = Integer.parseInt(match.substring(match.indexOf('/') + 2, match.length()));
            return apiVersion;
        }
        // 0 means no version and is never returned for a real match, since "v0" would give 0 as
        // well and so be treated as no version.
        return 0;
    }

	/**
	 * Copies only regular .yml files from the top level, not subdirectories; a missing or empty
	 * source directory throws FileNotFoundException.
	 */
	public static void copyModuleResources(File moduleResourcesPath, File productResourcesPath) throws IOException, IllegalStateException{
        logger.log(Level.INFO, "Copying the resources from layer ::: " +  moduleResourcesPath.getCanonicalPath());

		File files[] = moduleResourcesPath.listFiles();
		if(files != null){
			if(files.length != 0){
				for (File file : files) {
					if(!file.isDirectory() && "yml".equals(FilenameUtils.getExtension(file.getCanonicalPath()))){
						FileUtils.copyFileToDirectory(file, productResourcesPath);
					}
				}
			} else 
				throw new FileNotFoundException(moduleResourcesPath.getCanonicalPath() + " is an empty directory");
		} else {
			throw new FileNotFoundException(moduleResourcesPath.getCanonicalPath());
		}
	}
}
