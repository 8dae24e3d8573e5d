/*
 * Holds one error found by YAMLValidation, with its message and where it was found: the version,
 * resource, segment and attribute. All five strings are final, are set once by the constructor and
 * are only read through the getters.
 */
package com.rennero.smart.api.yamlvalidation;

/*
 * One error found by YAMLValidation, with where it was found.
 */
public final class YAMLValidationError {
  private final String version;
  private final String resource;
  private final String segment;
  private final String attribute;
  private final String error;

  public YAMLValidationError(String version, String resource, String segment, String attribute, String error) {
    this.version = version;
    this.resource = resource;
    this.segment = segment;
    this.attribute = attribute;
    this.error = error;
  }

  public String getVersion() {
    return version;
  }

  public String getResource() {
    return resource;
  }

  public String getSegment() {
    return segment;
  }

  public String getAttribute() {
    return attribute;
  }

  public String getError() {
    return error;
  }
}
