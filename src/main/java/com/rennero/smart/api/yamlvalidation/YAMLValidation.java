/*
 * Checks the SmartAPI resource metadata loaded from an input directory, and ends the process with
 * status 1 if anything is wrong. main loads resources and routes through APIResource and
 * APIRoutes, then walks every version and resource. It checks resource-level fields itself, passes
 * each handler to validateHandler and each segment to validateSegment. Every check appends to the
 * shared static errors list instead of stopping, so one run reports all problems at once.
 * reportErrors then prints them and throws, and main turns that into exit status 1.
 */
package com.rennero.smart.api.yamlvalidation;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.smart.api.core.APIResource;
import com.rennero.smart.api.core.APIRoutes;
import com.rennero.smart.api.metamodel.Association;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.ForeignKey;
import com.rennero.smart.api.metamodel.Join;
import com.rennero.smart.api.metamodel.JoinCondition;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Segment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class YAMLValidation {
  private static final Logger logger = Logger.getLogger("YAMLValidation.class");
  /**
   * Collects every problem found across all versions and resources; it is never cleared, so
   * reportErrors sees the whole run.
   */
  private static List<YAMLValidationError> errors = new ArrayList<>();
  /**
   * Maps each version key to a map of resource key to Resource, as returned by
   * APIResource.getApiResources in main.
   */
  private static Map<String, HashMap<String, Resource>> resources;
  // "<version>.<segmentId>" -> segment name, used to detect duplicate segment ids
  private static Map<String, String> seenSegmentIds = new HashMap<>();
  /**
   * The attribute types accepted by isValidType; matching is exact and case-sensitive.
   */
  private static final String[] validTypes = {"Date", "Number", "Decimal", "Text", "List", "Boolean"};

  /**
   * Holds only static members; the constructor throws, so the class cannot be instantiated, even
   * through reflection.
   */
  private YAMLValidation() {
    throw new AssertionError("Should not create YAMLValidation class    ");
  }

  /**
   * Appends one error for each rule the segment breaks and never stops at the first. It reads the
   * resource to find association targets and the root segment, and relies on main having cleared
   * seenSegmentIds for the current resource.
   */
  private static void validateSegment(final Resource resource, final Segment segment, final String version) {
    String resourceId = resource.getId();
    Integer segmentId = segment.getId();
    String segmentName = segment.getName();

    // Ids must be positive; a null, zero or negative id gets the single "Invalid Segment Id" error
    // and skips the uniqueness check.
    if (segmentId != null && segmentId > 0) {
      // The key combines version and id, e.g. version v1 and id 2 give v1.2; the first segment to
      // claim a key keeps it, and later ones are reported as not unique.
      String segmentID = version + "." + segmentId.toString();
      Boolean uniqueSegmentId;
      if (seenSegmentIds.containsKey(segmentID)) {
        uniqueSegmentId = false;
      } else {
        seenSegmentIds.put(segmentID, segmentName);
        uniqueSegmentId = true;
      }
      if (!uniqueSegmentId) {
        errors.add(new YAMLValidationError(version, resourceId, segmentName, "", "id is Not Unique"));
      }
    } else {
      errors.add(new YAMLValidationError(version, resourceId, segmentName, "", "Invalid Segment Id"));
    }
    if (!CommonUtil.isNotNull(segment.getTableName())) {
      errors.add(new YAMLValidationError(version, resourceId, segmentName, "", "tableName is null or empty"));
    }
    if (!CommonUtil.isNotNull(segmentName)) {
      errors.add(new YAMLValidationError(version, resourceId, segmentName, "", "name is null or empty"));
    } else if (segmentId != null && segmentId == 1 && !segment.getIsRoot()) {
      errors.add(new YAMLValidationError(version, resourceId, segmentName, "", "main segment isRoot is false"));
    }
    List<Association> associations = segment.getAssociations();
    if (associations != null && !associations.isEmpty()) {
      for (Association association : associations) {
        String associationName = association.getName();
        // The association's name is looked up as a segment of the same resource; when none
        // matches, the fk columns are not checked against anything.
        Segment associationSegment = resource.getSegment(associationName);
        String associatedWith = association.getAssociatedWith();
        if (!CommonUtil.isNotNull(associatedWith)) {

          errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
              "associatedWith in association is null or empty"));
        }
        List<ForeignKey> foreignKeys = association.getForeignKeys();
        if (foreignKeys != null && !foreignKeys.isEmpty()) {
          for (ForeignKey foreignKey : foreignKeys) {
            if (!CommonUtil.isNotNull(foreignKey.getFk())) {
              errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
                  "fk in foreignKeys of association is null or empty"));
            } else {
              // fk must name a column of the associated segment, e.g. fk cust_id on association
              // orders needs an attribute with column cust_id in segment orders.
              if (associationSegment != null && associationSegment
                  .getAttributeByColumnName(foreignKey.getFk()) == null) {
                errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
                    "fk (" + foreignKey.getFk() + ") in foreignKeys of association does not exist in "+ associationName));
              }
            }
            if (!CommonUtil.isNotNull(foreignKey.getRefKey())) {
              errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
                  "refKey in foreignKeys of association is null or empty"));
            } else {
              // refKey must name a column of the resource's root segment; the check is skipped
              // when the resource has no root segment.
              if (resource.getRootSegment() != null && resource.getRootSegment()
                  .getAttributeByColumnName(foreignKey.getRefKey()) == null) {
                errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
                    "refKey (" + foreignKey.getRefKey() + ") in foreignKeys of association does not exist in " + resourceId));
              }
            }
          }
        } else {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
              "foreignKeys in association is null or empty"));
        }
        String associationType = association.getType();
        if (!CommonUtil.isNotNull(associationType)) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
              "type in association is null or empty"));
        } else if (!"HAS_MANY".equals(associationType) && !"HAS_ONE".equals(associationType)) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
              "type in association must be either HAS_ONE or HAS_MANY"));
        }
      }
    }
    List<Join> joins = segment.getJoins();
    if (joins != null && !joins.isEmpty()) {
      for (Join join : joins) {
        String joinType = join.getType();
        // Join types are compared ignoring case, so left_outer passes, unlike association types
        // above.
        if (!CommonUtil.isNotNull(joinType)) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, "", "type is null or empty"));
        } else if (!"LEFT_OUTER".equalsIgnoreCase(joinType)
            && !"RIGHT_OUTER".equalsIgnoreCase(joinType)
            && !"INNER".equalsIgnoreCase(joinType)) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
              "type defined must be either LEFT_OUTER,RIGHT_OUTER or INNER"));
        }
        if (!CommonUtil.isNotNull(join.getTable())) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, "", "table is null or empty"));
        }
        List<JoinCondition> joinConditions = join.getJoinConditions();
        if (joinConditions != null && !joinConditions.isEmpty()) {
          for (JoinCondition joinCondition : joinConditions) {
            if (!CommonUtil.isNotNull(joinCondition.getColumn())) {
              errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
                  "column in joinCondition of join  is null or empty"));
            }
            // A condition needs either a column to compare against or a fixed value; it is
            // reported only when both are missing.
            if (!CommonUtil.isNotNull(joinCondition.getWithColumn())
                && !CommonUtil.isNotNull(joinCondition.getWithValue())) {
              errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
                  "withColumn in joinCondition of join is null or empty"));
            }
          }
        } else {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, "",
              "joinCondition of join is null or empty"));
        }
      }
    }
    List<Attribute> attributes = segment.getAttributes();
    if (attributes != null && !attributes.isEmpty()) {
      // Once a segment has any attributes, at least one of them must be marked as the id.
      Attribute idAttribute = segment.getIdAttribute();
      if (idAttribute == null) {
        errors.add(new YAMLValidationError(version, resourceId, segmentName, "", "Attribute with 'isId: true' required"));
      }
      for (Attribute attribute : attributes) {
        // Stays null when the name is missing, so every error for a nameless attribute carries a
        // null attribute field.
        String attributeName = null;
        if (!CommonUtil.isNotNull(attribute.getName())) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "name is null or empty"));
        } else {
          attributeName = attribute.getName();
        }
        if (!CommonUtil.isNotNull(attribute.getColumnName())) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "columnName is null or empty"));
        }
        String type = attribute.getType();
        if (!CommonUtil.isNotNull(type)) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "type is null or empty"));
        } else if (!isValidType(type)) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "type is not valid"));
        } else {
          if ("List".equals(type)) {
            // A missing list counts as zero entries. Null listValues with an empty listId gives
            // only the null error, while 3 values against 2 ids gives the count mismatch.
            int listValuesCount = 0;
            int listIdCount = 0;
            if (attribute.getListValues() == null) {
              errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "listValues is null"));
            } else {
              listValuesCount = attribute.getListValues().size();
            }
            if (attribute.getListId() == null) {
              errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "listId is null"));
            } else {
              listIdCount = attribute.getListId().size();
            }
            if (!CommonUtil.isNotNull(attribute.getListIdDataType())) {
              errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "listIdDataType is null"));
            }
            if (listValuesCount != listIdCount) {
              errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName,
                  "Number of listvalues and listId are not same"));
            }
          }
          if ("Text".equals(type)) {
            // Text attributes need a positive length; null, 0 and negative values all fail.
            if (attribute.getDataLength() == null || attribute.getDataLength() <= 0) {
              errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "dataLength is mandatory"));
            }
          }
        }
        // The four flags below have no fallback here; each one is reported when absent.
        Boolean allowNull = attribute.getAllowNull();
        if (allowNull == null) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "Allow Null is null or empty"));
        }
        if (attribute.getEnabled() == null) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "enabled is null or empty"));
        }
        if (attribute.getAllowSearch() == null) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "allowSearch is null or empty"));
        }
        if (attribute.getAllowDuplicate() == null) {
          errors.add(new YAMLValidationError(version, resourceId, segmentName, attributeName, "allowDuplicate is null or empty"));
        }
      }
    } else {
      errors.add(new YAMLValidationError(version, resourceId, segmentName, "", "Segment must contain at least one Attribute"));
    }
  }

  /**
   * Runs a linear search over validTypes using exact equality, so "text" or "TEXT" is rejected.
   */
  private static Boolean isValidType(String type) {
    for (int i = 0; i < validTypes.length; i++) {
      if (type.equals(validTypes[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Confirms that the route a handler serves is registered in APIRoutes, then that the handler
   * class can be loaded. routes holds the collection path at index 0 and the single-item path at
   * index 1, as built in main.
   */
  private static void validateHandler(Map.Entry<String, String> handlerEntry, List<String> routes, String resourceId, String version) {
    String httpMethod = handlerEntry.getKey();
    Boolean isAPIRouteExist = false;
    // GET needs both the collection and the item route, POST only the collection route, PUT and
    // DELETE only the item route; any other key counts as having no route.
    if ("GET".equals(httpMethod) && APIRoutes.isRouteValid(httpMethod, routes.get(0))
        && APIRoutes.isRouteValid(httpMethod, routes.get(1))) {
      isAPIRouteExist = true;
    } else if ("POST".equals(httpMethod) && APIRoutes.isRouteValid(httpMethod, routes.get(0))) {
      isAPIRouteExist = true;
    } else if ("PUT".equals(httpMethod) && APIRoutes.isRouteValid(httpMethod, routes.get(1))) {
      isAPIRouteExist = true;
    } else if ("DELETE".equals(httpMethod) && APIRoutes.isRouteValid(httpMethod, routes.get(1))) {
      isAPIRouteExist = true;
    }

    if (isAPIRouteExist) {
      try {
      // Class.forName loads and initializes the named class; a missing class is recorded with the
      // exception text instead of failing the run.
      Class.forName(handlerEntry.getValue());
      } catch (ClassNotFoundException exception) {
       errors.add(new YAMLValidationError(version, resourceId, "", "",
          handlerEntry.getKey() + " Handler: " + handlerEntry.getValue() + "\n" +  exception.toString()));
      }
    } else {
      errors.add(new YAMLValidationError(version, resourceId, "", "", handlerEntry.getKey() + " route not available"));
    }
  }

  /**
   * Prints each collected error to standard output and throws when any exist; main catches this
   * and exits with status 1.
   */
  private static void reportErrors() throws Exception {
    if (!errors.isEmpty()) {
     logger.log(Level.INFO,
          "Errors found during SmartAPI meta-data validation :");
      for (YAMLValidationError error : errors) {
        System.out.println(new StringBuilder(" Error: ").append(error.getError())
                .append(", Resource: ").append(error.getResource())
                .append(", Version: ").append(error.getVersion())
                .append(", Segment: ").append(error.getSegment())
                .append(", Attribute: ").append(error.getAttribute()).toString());
      }
      logger.log(Level.INFO, new StringBuilder("Total Errors: ").append(errors.size()).toString());
      throw new Exception("SmartAPI meta-data validation failed");
    } else {
      logger.log(Level.INFO, "No errors found in SmartAPI meta-data");
    }
  }

  /**
   * Entry point, where args[0] is the metadata directory. The exit status is 0 when validation
   * passes, and 1 on a missing argument, on any collected error, or on any exception while
   * loading.
   */
  public static void main(String[] args) {

    try {

      long startTime = System.currentTimeMillis();
      if (args.length == 0) {
        logger.log(Level.INFO, "Usage : apivalidate.sh <<inputdir>>");
        System.exit(1);
      }
      // Resources and routes must both be loaded before any check runs, because validateHandler
      // queries APIRoutes.
      APIResource.initializeAllAPIResources(args[0]);
      APIRoutes.initializeAPIRoutes(args[0]);
      resources = APIResource.getApiResources();
      if (!resources.isEmpty()) {
        for (String version : resources.keySet()) {
          Map<String, Resource> versionResources = resources.get(version);
          for (String resourceKey : versionResources.keySet()) {
            Resource resource = versionResources.get(resourceKey);
            String resourceId = null;
            // resourceId stays null when the id is missing, so later resource-level errors carry
            // null, while handler errors read resource.getId() directly.
            if (!CommonUtil.isNotNull(resource.getId())) {
              errors.add(new YAMLValidationError(version, resourceId, "", "", "id is null or empty"));
            } else {
              resourceId = resource.getId();
            }
            if (!CommonUtil.isNotNull(resource.getName())) {
              errors.add(new YAMLValidationError(version, resourceId, "", "", "name is null or empty"));
            }
            // Handlers are keyed by HTTP method; HashMap iteration order is unspecified, so
            // handler errors may appear in any order.
            Map<String, String> handlerList = new HashMap<>();
            handlerList.put("GET", resource.getReadHandler());
            handlerList.put("PUT", resource.getUpdateHandler());
            handlerList.put("POST", resource.getCreateHandler());
            handlerList.put("DELETE", resource.getDeleteHandler());
            List<String> apiRouteList = new ArrayList<>();
            // Index 0 is the collection route, e.g. /v1/orders for version v1 and id orders; index
            // 1 appends /1 to form a sample item route.
            apiRouteList.add(new StringBuilder("/").append(version).append("/").append(resource.getId()).toString());
            apiRouteList.add(new StringBuilder("/").append(version).append("/").append(resource.getId()).append("/1").toString());
            for (Map.Entry<String, String> handler : handlerList.entrySet()) {
              // The read handler is mandatory; the other handlers are only validated when they are
              // set.
              if (handler.getKey().equals("GET")) {
                if (!CommonUtil.isNotNull(handler.getValue())) {
                  errors.add(new YAMLValidationError(version, resource.getId(),
                      "", "", handler.getKey() + " Handler is null or empty"));
                } else {
                  validateHandler(handler, apiRouteList,resource.getId(),version );
                }
              } else if (CommonUtil.isNotNull(handler.getValue())) {
                validateHandler(handler, apiRouteList,resource.getId(),version );
              }
            }
            if (!CommonUtil.isNotNull(resource.getStatus())) {
              errors.add(new YAMLValidationError(version, resourceId, "", "", "status is null or empty"));
            }
            List<Segment> segments = resource.getSegments();
            Segment rootSegment = resource.getRootSegment();
            if (rootSegment == null) {
              errors.add(new YAMLValidationError(version, resourceId, "", "",
                  "No root segments found, expected at least one"));

            } else {
              // Clearing here limits duplicate segment id detection to the segments of one
              // resource.
              seenSegmentIds.clear();
              // The root segment is validated first, so it claims its id before the segments list
              // is walked.
              validateSegment(resource, rootSegment, version);
              for (Segment segment : segments) {
                validateSegment(resource, segment, version);
              }
            }

            }
          }
        }
        // Runs only after every resource has been checked, so the report covers the whole
        // directory; when it throws, the timing log is skipped.
        reportErrors();
        long endTime = System.currentTimeMillis();
        long timeTaken = endTime - startTime;
       logger.log(Level.INFO, new StringBuilder("Total time taken: ").append(timeTaken).append(" ms").toString());
      } catch (Exception ex) {
        logger.log(Level.SEVERE, "Error : ", ex);
        System.exit(1);
      }
      // Reached only when no exception occurred, since the catch block exits with status 1 first.
      System.exit(0);
    }
  }
