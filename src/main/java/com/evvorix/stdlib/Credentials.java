/*
 * Plain data holder for a credential type string and an untyped misc list.
 */
package com.evvorix.stdlib;

import java.util.List;

public class Credentials
{
//    Credentials

    public String type;
    public List<?> misc;
}
