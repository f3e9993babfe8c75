/*
 * Holds four role name string constants, implicitly static and final as interface fields.
 */
package com.dortedex.load.balancer.util;

public interface Role {
    public String ADMIN = "E_ADMIN";
    public String SUPER_ADMIN = "E_SUPER_ADMIN";
    public String SPOC = "E_SPOC_ADMIN";
    public String MOBILE_USER = "E_USER";
}
