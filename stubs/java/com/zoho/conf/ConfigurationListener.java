/*
 * Stand-in for the outside configuration library's listener type, which has no served package:
 * only the member this project calls.
 */
package com.zoho.conf;

public interface ConfigurationListener {

    void valueChanged(String key, String value);
}
