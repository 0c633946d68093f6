package com.selmevia.util;

import org.apache.commons.lang.StringUtils;

public final class JsonUtil {
  
  public static final Object stringToObject(String json, Class<?> cls) {
    Object result = null;
    
    // Trims only non-blank input, so null or whitespace-only strings are left as they are.
    if (StringUtils.isNotBlank(json)) {
      json = json.trim();
    }
    
    return result;
  }
  
  private static final String trimJsonStr(String json) {
    String result = json;
    
    if (StringUtils.isNotBlank(json)) {
    }
    
    return result;
  }
}
