/*
 * Resolves a Field by name on a class or its nearest superclass that declares it, caching each
 * lookup, misses included, in a static map shared by all callers.
 */
package com.selmevia.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Java Bean 操作工具类
 * 
 */
public final class BeanUtil {
  
  private static final Map<String, Field> CLASS_FIELD_CACHE = new HashMap<String, Field>();
  
  public static final Field getBeanField(Class<?> cls, String propertyName) {
    Field field = null;
    
    if (null != cls && StringUtils.isNotBlank(propertyName)) {
      // Keys by class name and property, so a Foo class and a "name" property give
      // "com.x.Foo@name".
      final String key = new StringBuilder(cls.getName()).append("@").append(propertyName).toString();
      
      if (BeanUtil.CLASS_FIELD_CACHE.containsKey(key)) {
        field = BeanUtil.CLASS_FIELD_CACHE.get(key);
      } else {
        try {
          field = cls.getDeclaredField(propertyName);
        } catch (final NoSuchFieldException ex) {
          // Fall back to the superclass chain
          Class<?> superCls = cls.getSuperclass();
          // Recursion ends at a null superclass, which yields null.
          field = BeanUtil.getBeanField(superCls, propertyName);
        }
        // A null result is cached as well, so the containsKey check on later calls skips the
        // reflective search for absent fields.
        BeanUtil.CLASS_FIELD_CACHE.put(key, field);
      }

    }
    
    return field;
  }
  
}
