/*
 * Unit tests for JsonUtil and BeanUtil, called directly without HTTP.
 */
package com.selmevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selmevia.rest.User;

import java.util.List;

import org.junit.Test;

public class UtilTest {

    /**
     * No fields of its own, so lookups on it must climb to User.
     */
    public static class Admin extends User {
    }

    @Test
    public void stringToObjectReadsWrappedObjectsAndArrays() {
        User user = (User) JsonUtil.stringToObject("cb({\"name\":\"Ann\",\"address\":{\"street\":\"Main\"}});", User.class);
        assertEquals("Ann", user.getName());
        assertEquals("Main", user.getAddress().getStreet());
        // Surrounding spaces are accepted, and an array gives a List of beans.
        List<?> users = (List<?>) JsonUtil.stringToObject(" [{\"name\":\"Ann\"},{\"name\":\"Bob\"}] ", User.class);
        assertEquals("Bob", ((User) users.get(1)).getName());
        // Blank input gives null, not an error.
        assertNull(JsonUtil.stringToObject("  ", User.class));
    }

    @Test
    public void getBeanFieldSearchesSuperclasses() {
        assertEquals(User.class, BeanUtil.getBeanField(Admin.class, "name").getDeclaringClass());
        // An unknown field name gives null.
        assertNull(BeanUtil.getBeanField(Admin.class, "missing"));
    }
}
