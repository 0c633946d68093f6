package com.selmevia.util;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public final class JsonUtil {
  
  public static final Object stringToObject(String json, Class<?> cls) {
    Object result = null;
    
    // Trims only non-blank input, so null or whitespace-only strings are left as they are.
    if (StringUtils.isNotBlank(json)) {
      json = trimJsonStr(json.trim());
      // A JSON object becomes a cls bean, a JSON array a List of cls beans.
      if (json.startsWith("{")) {
        result = JSONObject.toBean(JSONObject.fromObject(json), cls);
      } else {
        result = JSONArray.toCollection(JSONArray.fromObject(json), cls);
      }
    }
    
    return result;
  }
  
  private static final String trimJsonStr(String json) {
    String result = json;
    
    // Cuts off any text before the first '{' or '[' and after the last '}' or ']'.
    if (StringUtils.isNotBlank(json)) {
      int start = Math.max(StringUtils.indexOfAny(json, "{["), 0);
      int end = StringUtils.lastIndexOfAny(json, new String[] { "}", "]" });
      result = json.substring(start, end < start ? json.length() : end + 1);
    }
    
    return result;
  }
}
