/*
 * Loads YAML resource definitions from versioned directories into a static registry, then adds
 * segments for associations between resources. Lookups try the requested version and fall back
 * through lower version numbers. The request-aware lookup also attaches a macro context built from
 * the request's parameters and attributes. initializeAllAPIResources must run before any lookup,
 * because until then the registry is empty and every lookup returns null.
 */
package com.rennero.smart.api.core;

import com.rennero.smart.api.metamodel.Association;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIDefaults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public final class APIResource {
    private static final Logger                        logger                           = Logger.getLogger("APIResource.class");
    /**
     * The outer key is the directory path of a version with "/" separators, such as "v1" or
     * "custom/v1". The inner map goes from resource id to Resource.
     */
    private static final Map<String, HashMap<String, Resource>>      apiResources          = new HashMap<String, HashMap<String, Resource>>();
    private static final String[]                      VERSION_FILE_EXTENSIONS          = {"yml"};                                        // Possible File extensions for API Resource definitions
    private static final Pattern                       VERSION_PATTERN                  = Pattern.compile("v(\\d+)");                     // Regex to identify version folders like v1, v2, v3
    private static final Pattern                       SQL_INJECTION_PATTERN            = Pattern.compile("SELECT|CREATE|INSERT|MERGE|REPLACE|UPDATE|EXECUTE|DELETE|LIKE|%|'|;|--|/\\*|\\\\", Pattern.CASE_INSENSITIVE);

    private APIResource() {
    }

    /**
     * The registry is cleared first. A resource file with an empty id, or with an id already
     * registered in the same directory, aborts the whole load with an exception.
     */
    public static void initializeAllAPIResources(String configBasePath) throws Exception {
        logger.log(Level.INFO, "Initializing SmartAPI Resources - " + configBasePath);
        apiResources.clear();
        String[] apiVersions = APIResource.getVersionDirectories(configBasePath); // Fetch directories with versioned api like v1, v2, v3

        for (String versionDir : apiVersions) { // reads all directories like v1, v2, v3...
            String packageName = "";

            if (versionDir.equals("CVS"))
                continue; // ignore CVS directory

            // A top-level folder whose name has no vN is treated as a package folder, and
            // directoryPath finds the version folder nested inside it.
            Matcher pathMatcher = VERSION_PATTERN.matcher(versionDir);
            if (!pathMatcher.find()) {
                packageName = APIResource.directoryPath(configBasePath + File.separator + versionDir);
                packageName += File.separator;
            }
            String apiDirPath = configBasePath + File.separator + versionDir + File.separator + packageName + "resources";
            File apiDir = new File(apiDirPath);
            // Only files ending in .yml directly inside the resources folder are read; subfolders
            // are not searched.
            Collection<File> listFiles = FileUtils.listFiles(apiDir, VERSION_FILE_EXTENSIONS, false);
            HashMap<String, Resource> resources = new HashMap<String, Resource>();
            for (File resourceFile : listFiles) {
                InputStream input = null;
                try {
                    input = new FileInputStream(resourceFile);
                    // The type description makes SnakeYAML build the segments and attributes lists
                    // as Segment and Attribute objects instead of plain maps.
                    Constructor ctr = new Constructor(Resource.class);
                    TypeDescription resourceDesc = new TypeDescription(Resource.class);
                    resourceDesc.putListPropertyType("segments", Segment.class);
                    resourceDesc.putListPropertyType("attributes", Attribute.class);
                    ctr.addTypeDescription(resourceDesc);
                    Yaml yaml = new Yaml(ctr);
                    Resource resource = (Resource) yaml.load(input);

                    String resourceName = resource.getId();
                    if (resourceName == null || resourceName.length() <= 0) {
                        throw new Exception("Resource id is null or empty : " + resourceFile.getName());
                    } else if (resources.containsKey(resourceName)) {
                        throw new Exception(resourceName + "  already exists : " + resourceFile.getName());
                    } else {
                        // A mismatch between the id and the file name only logs a warning, because
                        // the id alone becomes the registry key.
                        String resourceFileName = resourceName + "." + VERSION_FILE_EXTENSIONS[0];
                        if (!resourceFileName.equalsIgnoreCase(resourceFile.getName()))
                            logger.log(Level.WARNING, "Resource name and Resource file name are not same : " + resourceName + " - " + resourceFileName);
                    }
                    // Only resources whose status is "Active", in any letter case, are registered.
                    // Because the duplicate check above looks only at registered resources, an
                    // inactive file never conflicts with an active one.
                    if ("Active".equalsIgnoreCase(resource.getStatus())) {
                        resources.put(resourceName, resource);
                    } else {
                        logger.log(Level.INFO, "INACTIVE Resource: " + " " + resourceName + " - " + resourceFile.getName());
                    }
                } finally {
                    if (input != null)
                        input.close();
                }
            }
            String dirKey = versionDir + File.separator + packageName;
            final String SLASH = Pattern.quote(System.getProperty("file.separator"));
            // The key drops the trailing separator and uses "/". For example, folder "v1" gives
            // "v1", and folder "custom" containing "v1" gives "custom/v1".
            apiResources.put(dirKey.substring(0, dirKey.length() - 1).replaceAll(SLASH, "/"), resources);
        }

        // Associations are expanded after every directory is loaded, because an associated
        // resource may live in another version directory.
        loadAssociations();
        if (apiResources.isEmpty()) {
            logger.log(Level.SEVERE, "ERROR : SmartAPI Resources initialization failed");
        } else {
            logger.log(Level.INFO, "SmartAPI Resources initialization completed");
        }

    }

    /**
     * Descends through folders without a version name until it reaches a version folder. For
     * example, "a" containing "b", which contains "v2", returns "b" + separator + "v2".
     */
    public static String directoryPath(String path) throws Exception {
        String[] apiVersions = APIResource.getVersionDirectories(path);
        String packageName = "";
        for (String versionDir : apiVersions) { // reads all directories like v1, v2, v3...
            Matcher pathMatcher = VERSION_PATTERN.matcher(versionDir);
            packageName += versionDir;
            if (!pathMatcher.find()) {
                packageName += File.separator + APIResource.directoryPath(path + File.separator + versionDir);
            }
        }
        return packageName;
    }

    public static Map<String, HashMap<String, Resource>> getApiResources() {
        return apiResources;
    }

    /**
     * File.list returns null when the path is not a directory or cannot be read.
     */
    protected static String[] getVersionDirectories(String path) {
        // This filter only returns directories
        File apiDir = new File(path);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (new File(dir, name)).isDirectory();
            }
        };
        return apiDir.list(filter);
    }

    /**
     * Takes only the first value of each request parameter. Servlet attributes are added
     * afterwards and overwrite any parameter with the same name. For example, ?status=open adds
     * status=open, while ?name=O'Brien is dropped because of the quote. Attributes that are not a
     * String, Integer or Double are skipped.
     */
    private static void addRequestParams(Map<String, String> getParams, APIRequest request) {
        Map<String, String[]> requestParams = request.getHttpServletRequest().getParameterMap();
        for (Map.Entry<String, String[]> entry : requestParams.entrySet()) {
            String key = entry.getKey();
            Object object = entry.getValue().length > 0 ? entry.getValue()[0] : null;
            if (object instanceof String && !SQL_INJECTION_PATTERN.matcher((String) object).find()) {
                getParams.put(key, (String) object);
            } else if (object instanceof Integer) {
                getParams.put(key, Integer.toString((Integer) object));
            } else if (object instanceof Double) {
                getParams.put(key, Double.toString((Double) object));
            }
        }

        Enumeration<String> attributeNames = request.getHttpServletRequest().getAttributeNames();
        while (attributeNames.hasMoreElements()) {
            String key = attributeNames.nextElement();
            Object attributeValue = request.getHttpServletRequest().getAttribute(key);
            if (attributeValue instanceof String) {
                getParams.put(key, (String) attributeValue);
            } else if (attributeValue instanceof Integer) {
                getParams.put(key, Integer.toString((Integer) attributeValue));
            } else if (attributeValue instanceof Double) {
                getParams.put(key, Double.toString((Double) attributeValue));
            }
        }
    }

    /**
     * Retrieves meta information about a resource based on defined model
     *
     * @param apiVersion
     * @param resourceName
     * @return Resource
     */
    public static Resource getResource(String apiVersion, String resourceName, APIRequest request) {
        Resource resource = APIResource.getResource(apiVersion, resourceName);
        Map<String, String> getParams = new HashMap<String, String>();
        if (resource != null && resource.isMacroExpansionEnabled()) {
            addRequestParams(getParams, request);
        }
        if (resource != null)
            resource = resource.withMacroContext(getParams);
        return resource;
    }

    /**
     * Retrieves meta information about a resource based on defined model
     *
     * @param apiVersion
     * @param resourceName
     * @return Resource
     */
    public static Resource getResource(String apiVersion, String resourceName) {
        logger.log(Level.INFO, "Get Resource : " + apiVersion + "/" + resourceName);
        // With more than one registered directory, the lookup walks down from the requested
        // version. For example, "v3" tries v3, v2, then v1, and "custom/v2" tries custom/v2, then
        // custom/v1. The first match is returned. With a single directory, only an exact key match
        // is found.
        if (apiResources.size() > 1) {
            int currentVersion = getVersionId(apiVersion);
            for (int version = currentVersion; version > 0; version--) {
                String apiKey = apiVersion.replaceAll("v(\\d+)", "v") + version;
                HashMap<String, Resource> resources = apiResources.get(apiKey);
                if (resources != null && resources.containsKey(resourceName)) {
                    return apiResources.get(apiKey).get(resourceName);
                }
            }
        } else if (apiResources.containsKey(apiVersion)) {
            return apiResources.get(apiVersion).get(resourceName);
        }
        return null;

    }

    /**
     * Returns the number from the first path part that contains vN, so "custom/v3" gives 3. It
     * returns 1 when no part matches.
     */
    protected static int getVersionId(String apiVersion) {
        String[] paths = apiVersion.split("/");
        for (int i = 0; i < paths.length; i++) {
            if (VERSION_PATTERN.matcher(paths[i]).find())
                return Integer.parseInt(paths[i].replace("v", ""));
        }
        return 1;
    }

    /**
     * Each association of type RESOURCE on a root segment adds a filtered copy of the associated
     * resource's root segment. The copy is renamed by the association alias and flagged by its
     * HAS_MANY type. Only the associated root segment is copied, which keeps the expansion to one
     * level.
     */
    private static void loadAssociations() throws Exception {
        // Logic for one-level association expansion
        for (String apiDir : apiResources.keySet()) {
            HashMap<String, Resource> resources = apiResources.get(apiDir);
            for (Map.Entry<String, Resource> entry : resources.entrySet()) {
                String resourceName = entry.getKey();
                Resource resource = entry.getValue();
                List<Association> associations = resource.getRootSegment().getAssociations();
                if (associations != null && !associations.isEmpty()) {
                    // Ids start past the existing segments. For example, a resource with 3
                    // segments gives its first association the id 5, because segId is incremented
                    // before use.
                    int segId = resource.getSegments().size() + 1;
                    for (Association association : associations) {
                        if ("RESOURCE".equals(association.getAssociatedWith())) {
                            // The lookup uses the versioned fallback, so the associated resource
                            // may come from a lower version. If it cannot be found, the whole load
                            // fails.
                            Resource associatedResource = getResource(apiDir,association.getName());
                            if (associatedResource == null) {
                                throw new Exception("Associated resource : " + association.getName() + " not available while loading resource : " + resourceName);
                            }
                            segId++;
                            Segment segment = Segment.createFilteredSegment(associatedResource.getRootSegment(), 0, 0);
                            segment.setId(segId);
                            if (!StringUtils.isEmpty(association.getAlias()))
                                segment.setName(association.getAlias());
                            if (!StringUtils.isEmpty(association.getType()) && "HAS_MANY".equalsIgnoreCase(association.getType())) {
                                segment.setHasMany(true);
                            } else {
                                segment.setHasMany(false);
                            }
                            segment.setIsRoot(false);
                            segment.setFilteredAttributes(association.getIncludeAttributes(), association.getExcludeAttributes());
                            resource.addSegment(segment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Command-line entry point: it loads the resources from the given path, configures defaults
     * from the same path and logs the registry. With no argument it prints usage and exits with
     * status 0.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 0) {
                logger.log(Level.INFO, "Usage : apiresource.sh <<filepath>>");
                System.exit(0);
            }
            initializeAllAPIResources(args[0]);
            APIDefaults.configureSmartAPI(args[0]);
            logger.log(Level.INFO, "API Resources :" + apiResources);
            System.exit(0);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : ", e);
        }
    }
}
