/*
 * A bean for the JSON conversion tests, with fields of each kind the converter handles: a plain
 * string, two dates, a nested Address, a list of Address, a list of strings and a renamed key.
 */
package com.selmevia.rest;

import com.selmevia.rest.annotation.JsonToField;

import java.util.Date;
import java.util.List;

/** Test bean: a nested bean, a List of beans, dates and a {@link JsonToField} key. */
public class User {
    private String name;
    /**
     * Filled from a date-only value such as 2020-01-31.
     */
    private Date birthday;
    /**
     * Filled from a value with a time part, such as 2020-01-31 08:30:00.
     */
    private Date lastLogin;
    /**
     * The JSON key home_city, not city, fills this field; the test reads "Oslo" through getCity.
     */
    @JsonToField(jsonKey = "home_city")
    private String city;
    private Address address;
    /**
     * The element type Address comes only from the generic type of this field.
     */
    private List<Address> addresses;
    private List<String> tags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
