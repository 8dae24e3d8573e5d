/*
 * Loads the routes.yml file of each version folder into static tables. Those tables then answer
 * whether a request URI matches a route for its HTTP method, whether a resource needs
 * authentication or authorization for a method, and whether a role may call it.
 * initializeAPIRoutes clears every table and reads each file into a map keyed by version.
 * buildRoutePatterns then turns the route strings into regular expressions grouped by method. The
 * query methods only read these static tables, so their answers come from whatever the last
 * initialization left there.
 */
package com.rennero.smart.api.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("unchecked")
public final class APIRoutes {
    private final static Logger logger = Logger.getLogger("APIRoutes.class");

    /**
     * Compiled patterns keyed by upper-case HTTP method. Only GET, POST, PUT and DELETE are ever
     * filled, so any other method finds no entry and is rejected.
     */
    private static Map<String, List<Pattern>> routePatterns = new HashMap<String, List<Pattern>>();
    /**
     * Authentication, authorization and role settings are keyed by resource name alone, not by
     * version, so a later entry for the same resource replaces an earlier one.
     */
    private static Map<String, HashMap<String, Boolean>> authenticationSettings = new HashMap<String, HashMap<String, Boolean>>();
    private static Map<String, HashMap<String, Boolean>> authorizationSettings = new HashMap<String, HashMap<String, Boolean>>();
    private static Map<String, HashMap<String, List<String>>> rolePermissions = new HashMap<String, HashMap<String, List<String>>>();
    private static final Character pathSeparator = '/';
    /**
     * This pattern is used with find(), so a folder counts as a version folder when its name
     * contains v followed by digits anywhere.
     */
    private static final Pattern versionPattern = Pattern.compile("v(\\d+)");

    // PRIVATE CONSTRUCTOR
    private APIRoutes(){}
    /**
     * Initializes the ROUTES
     * @param path
     * @throws Exception
     */
    public static void initializeAPIRoutes(final String path) throws Exception {

        logger.log(Level.INFO, "Initializing SmartAPI Routes");

        // Clearing first lets a second call reload the routes without stacking patterns from the
        // previous run.
        routePatterns.clear();
        authenticationSettings.clear();
        authorizationSettings.clear();
        rolePermissions.clear();
        getPatterns.clear();
        postPatterns.clear();
        putPatterns.clear();
        deletePatterns.clear();

        final Map<String, HashMap<String,ArrayList<String>>> yamlRoutes = new LinkedHashMap<String, HashMap<String,ArrayList<String>>>();
        String currVersion;
        for (final String version : APIResource.getVersionDirectories(path)) {

            // SKIP CVS version dir
            if (version.equals("CVS")) {
                continue;
            }

            currVersion = "";
            // For a folder whose name has no v<digits> part, the path that
            // APIResource.directoryPath gives for it is inserted one level down, and routes.yml is
            // looked up there.
            if (!versionPattern.matcher(version).find()) {
                currVersion = APIResource.directoryPath(path + File.separator + version) + File.separator;
            }

            final File file = new File(path + File.separator + version + File.separator + currVersion + "routes.yml");
            if (file.exists()) {
                String dirKey = version + File.separator + currVersion;
                // This drops the trailing separator and turns separators into '/'. Folder v2 gives
                // key v2, and folder foo with inner path v1 gives foo/v1.
                String versionKey = dirKey.substring(0, dirKey.length() - 1).replaceAll(Pattern.quote(System.getProperty("file.separator")), "/");
                loadRoutesFile(versionKey, file, yamlRoutes);
            }
        }

        buildRoutePatterns(yamlRoutes);
        logger.log(Level.INFO, "SmartAPI Routes initialization completed");

    }

    private static void loadRoutesFile(String version, File file, final Map<String, HashMap<String,ArrayList<String>>> yamlRoutes) throws Exception {

        InputStream input = null;

        try {
            input = new FileInputStream(file);
            Yaml yaml = new Yaml();
            // The YAML must be a top-level list of maps. Each map has a resource name, optional
            // get, post, put and delete lists of route regexes, and optional authorization,
            // authentication and roles maps.
            List<HashMap<String, Object>> routesList = (List<HashMap<String, Object>>) yaml.load(input);
            Iterator<HashMap<String, Object>> iterator = routesList.iterator();
            HashMap<String, ArrayList<String>> keyValue = new HashMap<String, ArrayList<String>>();
            HashMap<String, Object> map = null;
            // These lists collect routes from every entry in the file, so a version's routes are
            // merged per method whichever resource declared them.
            ArrayList<String> getList =  new ArrayList<String>(), postList = new ArrayList<String>(), putList = new ArrayList<String>(), deleteList = new ArrayList<String>();
            String resource;
            while (iterator.hasNext()) {

                map = iterator.next();
                resource = (String) map.get("resource");
                if (map.get("get") != null && map.get("get") instanceof java.util.List) {
                    getList.addAll((List<String>) map.get("get"));
                }
                if (map.get("post") != null && map.get("post") instanceof java.util.List) {
                    postList.addAll((List<String>) map.get("post"));
                }
                if (map.get("put") != null && map.get("put") instanceof java.util.List) {
                    putList.addAll((List<String>) map.get("put"));
                }
                if (map.get("delete") != null && map.get("delete") instanceof java.util.List) {
                    deleteList.addAll((List<String>) map.get("delete"));
                }
                if (map.containsKey("authorization") && map.get("authorization") instanceof Map) {
                    HashMap<String, Boolean> authorizationSetting = (HashMap<String, Boolean>) map.get("authorization");
                    authorizationSettings.put(resource, authorizationSetting);
                }
                if (map.containsKey("authentication") && map.get("authentication") instanceof Map) {
                    HashMap<String, Boolean> authenticationSetting = (HashMap<String, Boolean>) map.get("authentication");
                    authenticationSettings.put(resource, authenticationSetting);
                }
                if (map.containsKey("roles") && map.get("roles") instanceof Map) {
                    HashMap<String, List<String>> rolePermission = (HashMap<String, List<String>>) map.get("roles");
                    rolePermissions.put(resource, rolePermission);
                }
            }

            // All four methods are stored even when their lists are empty, so compileRoutePatterns
            // finds a list for any version key present.
            keyValue.put("GET", getList);
            keyValue.put("POST", postList);
            keyValue.put("PUT", putList);
            keyValue.put("DELETE", deleteList);
            yamlRoutes.put(version, keyValue);
        } finally {
            if (input != null)
                input.close();
        }

    }

    /**
     * Per-method pattern lists that accumulate across all versions and are cleared in
     * initializeAPIRoutes. As static fields, they are initialized before any static method runs.
     */
    private static ArrayList<Pattern> getPatterns = new ArrayList<Pattern>();
    private static ArrayList<Pattern> postPatterns = new ArrayList<Pattern>();
    private static ArrayList<Pattern> putPatterns = new ArrayList<Pattern>();
    private static ArrayList<Pattern> deletePatterns = new ArrayList<Pattern>();

    /**
     * Creates the regex patterns from the yaml routes and adds them to the routePatterns map.
     * Each version folder also gets the routes of the version below it.
     */
    private static void buildRoutePatterns(final Map<String, HashMap<String,ArrayList<String>>> routesmap) throws Exception {
        String versionReplacement,folderPath;
        for(String version : routesmap.keySet()){
            folderPath = version;
            // Each version gets its own routes plus those of the version one below, in at most two
            // passes. For key v3 with id 3, the passes use the v3 and then the v2 routes, both
            // prefixed with /v3. Key v1 gets one pass because the id then reaches 0, and an id of
            // 0 gets none.
            int versionId = APIResource.getVersionId(version), count = 0;
            while (count < 2 && versionId != 0) {
                count++;
                // Rewrites the v<digits> part to the current pass's id to look up that version's
                // routes, so foo/v3 on its second pass gives foo/v2.
                versionReplacement = version.replaceAll("v(\\d+)", "v")+versionId;
                getPatterns.addAll(compileRoutePatterns("GET", versionReplacement, folderPath, routesmap));
                postPatterns.addAll(compileRoutePatterns("POST", versionReplacement, folderPath, routesmap));
                putPatterns.addAll(compileRoutePatterns("PUT", versionReplacement, folderPath, routesmap));
                deletePatterns.addAll(compileRoutePatterns("DELETE", versionReplacement, folderPath, routesmap));
                versionId--;
            }
        }
        routePatterns.put("GET", getPatterns);
        routePatterns.put("POST", postPatterns);
        routePatterns.put("PUT", putPatterns);
        routePatterns.put("DELETE", deletePatterns);
    }

    private static List<Pattern>compileRoutePatterns(final String method, final String version, String folder, final Map<String, HashMap<String,ArrayList<String>>> routesmap) {

        // A version key with no routes file gives no patterns rather than an error.
        final ArrayList<String> routes = routesmap.containsKey(version) ? routesmap.get(version).get(method) : new ArrayList<String>();
        ArrayList<Pattern> routePatterns = new ArrayList<Pattern>();
        String routeRegex;
        for (String route : routes) {
            // Route strings are regexes appended unchanged to /<folder>, so route /users/\d+ under
            // folder v2 becomes /v2/users/\d+. An invalid regex throws here and aborts
            // initialization.
            routeRegex = pathSeparator + folder + route;
            routePatterns.add(Pattern.compile(routeRegex));
        }
        return routePatterns;
    }

    /**
     * Checks if Route is valid for given HTTP Method and Request URI.
     */
    public static boolean isRouteValid(final String httpMethod, final String requestURI) {
        try{
        List<Pattern> routes = routePatterns.get(httpMethod);
        logger.log(Level.INFO, "isRouteValid "+httpMethod+"  "+requestURI);
        if (routes == null) {
            logger.log(Level.SEVERE,"Null routes found for : "+httpMethod+"  "+requestURI);
            return false;
        }

        for (Pattern pattern : routes) {
            // matches() requires the whole URI to fit, so trailing segments the regex does not
            // cover make the route invalid.
            if (pattern.matcher(requestURI).matches()) {
                return true;
            }
        }
        logger.log(Level.SEVERE,"Route INVALID : "+httpMethod+"  "+requestURI);
        return false;
        }catch(Exception ex){
            logger.log(Level.INFO, "Exception while validating API Route", ex);
        }
        return false;
    }

    /**
     * With no authentication entry for the resource, the answer falls back to
     * isAuthorizationRequired. With an entry, a listed lower-case method gives its stored value
     * and an unlisted one gives true.
     */
    public static boolean isAuthenticationRequired(final String resource, final String httpMethod) {

        HashMap<String, Boolean> authenticate = authenticationSettings.get(resource);
        if (authenticate == null) {
            return isAuthorizationRequired(resource, httpMethod);
        }
        if (authenticate.containsKey(httpMethod.toLowerCase()))
        {
            return authenticate.get(httpMethod.toLowerCase());
        }
        return true;
    }

    /**
     * Required unless the resource's authorization map explicitly sets the lower-cased method to
     * false.
     */
    public static boolean isAuthorizationRequired(final String resource, final String httpMethod) {
        HashMap<String, Boolean> authorize = authorizationSettings.get(resource);
        if (authorize == null) {
            return true;
        }
        if (authorize.containsKey(httpMethod.toLowerCase())) {
            return authorize.get(httpMethod.toLowerCase());
        }
        return true;
    }

    /**
     * Denied unless the resource's roles map lists the lower-cased role key with the lower-cased
     * method among its allowed methods. An empty role, or a resource without a roles map, is
     * denied.
     */
    public static boolean isRolePermitted(final String roleKey, final String resource, final String httpMethod) {
        if (StringUtils.isEmpty(roleKey)) {
            return false;
        }

        HashMap<String, List<String>> roleSpecifics = rolePermissions.get(resource);
        if (roleSpecifics != null && roleSpecifics.containsKey(roleKey.toLowerCase())) {
            List<String> allowedMethods = roleSpecifics.get(roleKey.toLowerCase());
            return allowedMethods.contains(httpMethod.toLowerCase());
        }

        return false;
    }


    /**
     * Command-line check that loads routes from the folder given as the first argument and logs
     * the compiled patterns. With no argument it logs the usage line and exits.
     */
    public static void main(String[] args) {
        try {


            if (args.length == 0) {
                logger.log(Level.INFO, "Usage : apiroutes.sh <<filepath>>");
                System.exit(0);
            } else {
                initializeAPIRoutes(args[0]);
            }

            logger.log(Level.INFO, "API Routes: " + routePatterns);
            System.exit(0);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : ",e);
        }
    }




}
