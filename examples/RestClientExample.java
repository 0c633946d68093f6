// Example: run against the REST stand-in, as README.md shows.
import com.selmevia.rest.RestClient;
import com.selmevia.rest.RestClientFactory;
import com.selmevia.rest.client.RestClientInterceptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.aop.framework.ProxyFactory;

/**
 * A runnable demo that takes the service URL as its first argument and calls it two ways: through
 * the shared RestClient instance directly, then through a Spring AOP proxy of UserService.
 */
public class RestClientExample {

    public interface UserService {
        User getUser(Map<String, Object> parameters);

        List<User> getUsers(Map<String, Object> parameters);
    }

    public static class User {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String toString() {
            return "User(" + name + ")";
        }
    }

    /**
     * With args empty, args[0] throws before any request is made.
     */
    public static void main(String[] args) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(RestClient.PARAMETER_URL, args[0]);
        parameters.put("greeting", "hello world");
        String text = RestClientFactory.getRestClientInstance().invokeForObject(parameters);
        System.out.println("text: " + text);

        RestClientInterceptor interceptor = new RestClientInterceptor();
        interceptor.setServiceInterface(UserService.class);
        // afterPropertiesSet must come after setServiceInterface; the tests show it rejects an
        // interceptor with no interface.
        interceptor.afterPropertiesSet();
        UserService service = (UserService) new ProxyFactory(UserService.class, interceptor)
                .getProxy(RestClientExample.class.getClassLoader());

        parameters = new HashMap<String, Object>();
        parameters.put(RestClient.PARAMETER_URL, args[0]);
        parameters.put("json", "{\"name\":\"Ann\"}");
        System.out.println("bean: " + service.getUser(parameters));

        // Reuses the same map: put replaces the json value and keeps the URL.
        parameters.put("json", "[{\"name\":\"Ann\"},{\"name\":\"Bob\"}]");
        System.out.println("list: " + service.getUsers(parameters));
    }
}
