/*
 * Plain data holder for a user name, a password hash and a hash function id.
 */
package com.evvorix.stdlib;

public class CredentialsPassword
{
//    CredentialsPassword

    public Integer hashFunctionId;
    public String userName;
    public String passwordHash;
}
