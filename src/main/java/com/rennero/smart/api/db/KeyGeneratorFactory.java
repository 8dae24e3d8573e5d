package com.rennero.smart.api.db;

import java.util.HashMap;
import java.util.Map;

public final class KeyGeneratorFactory {

  public static final String DEFAULT_GENERATOR = "default";
  
  private static Map<String, KeyGenerator> generators = new HashMap<String, KeyGenerator>();

  static {
    generators.put(DEFAULT_GENERATOR, new DefaultKeyGenerator());
  }

  /**
   * Instantiates a new key generator factory.
   */
  private KeyGeneratorFactory() {
    // NOP
  }

  /**
   * Adds the key generator.
   *
   * @param type the type
   * @param keyGenerator the key generator
   */
  public static void addKeyGenerator(String type, KeyGenerator keyGenerator) {
    generators.put(type, keyGenerator);
  }

  /**
   * Gets the key generator new instance.
   *
   * @param type the type
   * @return the key generator
   */
  public static KeyGenerator getKeyGenerator(String type) {
    return generators.get(type).getNewInstance();
  }

}
