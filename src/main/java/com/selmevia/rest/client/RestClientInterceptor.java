/*
 * Turns calls on a proxied service interface into REST calls. The first argument of each
 * intercepted method is cast to the request parameter map. The method's return type is added to
 * that map as the response type, and the map is handed to the shared client. afterPropertiesSet
 * must run before any call, since it checks serviceInterface and fetches the client from
 * RestClientFactory. For methods returning a collection, the element type is passed instead, so
 * the client maps each array element to it.
 */
package com.selmevia.rest.client;

import com.selmevia.rest.RestClient;
import com.selmevia.rest.RestClientFactory;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.ResolvableType;
import org.springframework.util.ClassUtils;

/**
 * RestClient interceptor.
 */
public class RestClientInterceptor implements MethodInterceptor,  BeanClassLoaderAware, InitializingBean {
    private Class<?> serviceInterface;
    private RestClient restClient;
    private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();

    public Class<?> getServiceInterface() {
        return this.serviceInterface;
    }

    public void setServiceInterface(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public void afterPropertiesSet() throws Exception {
        prepare();
    }

    private void prepare() {
        // Without a service interface the bean fails at initialisation rather than at its first
        // call.
        if (this.serviceInterface == null) {
            throw new IllegalArgumentException("Property 'serviceInterface' is required");
        }
        this.restClient = RestClientFactory.getRestClientInstance();
    }

    @SuppressWarnings("rawtypes")
    public Object invoke(MethodInvocation invocation) throws Throwable {
        return doInvoke(invocation);
    }

    /**
     * Example: a method declared List<User> find(Map p) sends responseType User.class, while
     * String get(Map p) sends String.class, which makes the client return the trimmed raw body.
     */
    protected Object doInvoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        Object[] args = invocation.getArguments();
        // 返回类型
        Class returnType = method.getReturnType();
        // 请求参数
        Map<String, Object> parameters = (Map<String, Object>) args[0];

        if (Collection.class.isAssignableFrom(returnType)) {
            // Assumes the declared return type is parameterized; a raw Collection return type
            // cannot be cast to ParameterizedType. A generic or wildcard element type is resolved
            // to its class.
            returnType = ResolvableType.forType(
                    ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0]).resolve();
        }

        // The caller's map is changed in place, and any responseType it already held is
        // overwritten.
        parameters.put(RestClient.PARAMETER_RESPONSE_TYPE, returnType);

        return restClient.invokeForObject(parameters);
    }

    public void setBeanClassLoader(ClassLoader classLoader) {
        this.beanClassLoader = classLoader;
    }

    public ClassLoader getBeanClassLoader() {
        return this.beanClassLoader;
    }
}
