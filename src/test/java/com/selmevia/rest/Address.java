package com.selmevia.rest;

/** Test bean: nested in {@link User}. */
public class Address {
    /**
     * This is filled from the nested "address" object and from each "addresses" element.
     */
    private String street;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}
