/*
 * Plain mutable holder for one person, copied field by field between JSON replies and the cache
 * table.
 */
package com.evvorix.couponclub.person;

public class PersonModel {

    public String id;
    public String accountId;
    public String firstName;
    public String infix;
    public String lastName;
    public String email;
    public String IBAN;
    public int age;
    public String postalCode;
    public String gender;

}
