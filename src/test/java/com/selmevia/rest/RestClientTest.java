package com.selmevia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.selmevia.rest.client.RestClientInterceptor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class RestClientTest {

    /** A REST interface that {@link RestClientInterceptor} turns into a proxy. */
    public interface UserService {
        /**
         * No response type is passed through the proxy, so these methods test conversion driven by
         * the declared return type alone, including the wildcard list in getSomeUsers.
         */
        User getUser(Map<String, Object> parameters);

        List<User> getUsers(Map<String, Object> parameters);

        List<? extends User> getSomeUsers(Map<String, Object> parameters);
    }

    /**
     * Two objects, so index 1 ("Bob") checks that the second element is read as well as the first.
     */
    private static final String USERS = "[{\"name\":\"Ann\"},{\"name\":\"Bob\"}]";

    private static Process server;
    private static String url;

    /** Starts the REST stand-in, stubs/EchoServer.java, on a free loopback port. */
    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket closes at once so the child process can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EchoServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the child prints its first line, so no test connects before the server is
        // listening; with stderr merged, a failed start also ends the wait.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = "http://127.0.0.1:" + port + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** The url of the stand-in, then the given keys and values. */
    private static Map<String, Object> params(Object... keysAndValues) {
        // LinkedHashMap keeps insertion order, so the form body lists fields in the order given,
        // as the expected strings need.
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        parameters.put(RestClient.PARAMETER_URL, url);
        // Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException at i
        // + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return parameters;
    }

    @Test
    public void postsFormAndReturnsTrimmedText() {
        RestClient client = RestClientFactory.getRestClientInstance();
        assertEquals("name=%E5%BC%A0%E4%B8%89&city=a+b", client.invokeForObject(params("name", "\u5f20\u4e09",
                RestClient.PARAMETER_RESPONSE_TYPE, String.class, "city", "a b")));
        // The echoed text keeps its spaces and newline, so this checks that the client trims the
        // answer.
        assertEquals("hello", client.invokeForObject(params("json", "  hello \n")));
        // Only the url is sent, the echoed body is empty, and the client returns null for it.
        assertNull(client.invokeForObject(params()));
    }

    @Test
    public void convertsJsonAnswerToBeans() {
        // The object is wrapped in cb(...); and the two dates use different patterns, so the
        // converter must strip the wrapper and accept both forms.
        String json = "cb({\"name\":\"Ann\",\"birthday\":\"2020-01-31\",\"lastLogin\":\"2020-01-31 08:30:00\","
                + "\"home_city\":\"Oslo\",\"address\":{\"street\":\"Main\"},"
                + "\"addresses\":[{\"street\":\"A\"},{\"street\":\"B\"}],\"tags\":[\"x\",\"y\"]});";
        User user = RestClientFactory.getRestClientInstance()
                .invokeForObject(params("json", json, RestClient.PARAMETER_RESPONSE_TYPE, User.class));
        assertEquals("Ann", user.getName());
        assertEquals("2020-01-31", new SimpleDateFormat("yyyy-MM-dd").format(user.getBirthday()));
        assertEquals("2020-01-31 08:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(user.getLastLogin()));
        assertEquals("Oslo", user.getCity());
        assertEquals("Main", user.getAddress().getStreet());
        assertEquals("B", user.getAddresses().get(1).getStreet());
        assertEquals("y", user.getTags().get(1));

        // Same response type as above, but an array answer yields a List, which the generic return
        // type lets this line assign.
        List<User> users = RestClientFactory.getRestClientInstance()
                .invokeForObject(params("json", USERS, RestClient.PARAMETER_RESPONSE_TYPE, User.class));
        assertEquals("Bob", users.get(1).getName());
        assertNull(RestClientFactory.getRestClientInstance()
                .invokeForObject(params("json", " ", RestClient.PARAMETER_RESPONSE_TYPE, User.class)));
    }

    @Test
    public void responseContentIsConvertedWithoutRequest() {
        // The server would echo Server, but Kit is expected, so the response-content parameter
        // takes precedence over the server's answer.
        User user = RestClientFactory.getRestClientInstance().invokeForObject(params("json", "{\"name\":\"Server\"}",
                RestClient.PARAMETER_RESPONSE_CONTENT, "{\"name\":\"Kit\"}", RestClient.PARAMETER_RESPONSE_TYPE, User.class));
        assertEquals("Kit", user.getName());
    }

    @Test
    public void refusesNullParametersAndBlankUrl() {
        final RestClient client = RestClientFactory.getRestClientInstance();
        assertThrows(IllegalArgumentException.class, () -> client.invokeForObject(null));
        Map<String, Object> parameters = params();
        parameters.put(RestClient.PARAMETER_URL, " ");
        assertThrows(IllegalArgumentException.class, () -> client.invokeForObject(parameters));
    }

    @Test
    public void interceptorProxiesInterface() throws Exception {
        RestClientInterceptor interceptor = new RestClientInterceptor();
        // Called before setServiceInterface, so it must fail.
        assertThrows(IllegalArgumentException.class, interceptor::afterPropertiesSet);
        interceptor.setServiceInterface(UserService.class);
        interceptor.afterPropertiesSet();
        UserService service = (UserService) new ProxyFactory(UserService.class, interceptor).getProxy();
        assertEquals("Ann", service.getUser(params("json", "{\"name\":\"Ann\"}")).getName());
        assertEquals("Bob", service.getUsers(params("json", USERS)).get(1).getName());
        assertEquals("Bob", service.getSomeUsers(params("json", USERS)).get(1).getName());
    }
}
