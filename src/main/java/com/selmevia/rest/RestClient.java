package com.selmevia.rest;

import java.util.Map;

/**
 * Rest Client.
 */
public interface RestClient {

    /** URL 参数值. */
    public static final String PARAMETER_URL = "url";

    /** 返回类型 参数值. */
    public static final String PARAMETER_RESPONSE_TYPE = "responseType";
    
    /** ResponseContent 参数值. */
    public static final String PARAMETER_RESPONSE_CONTENT = "responseContent";

    /**
     * 调用Rest URL,请求参数为parameters.
     *  
     * @param <T>
     *            响应消息的Java bean类型
     * @param parameters
     *            请求参数。{@value #PARAMETER_URL}：URL. {@value #PARAMETER_RESPONSE_TYPE}： 响应消息的ElementType, {@value #PARAMETER_RESPONSE_CONTENT}：如果有不再发送URL请求，作为返回结果。
     * @return Java bean，如果responseType返回类型为{@link java.lang.String String}，返回为String类型.
     */ 
    public <T> T invokeForObject(Map<String, Object> parameters);

  
}
