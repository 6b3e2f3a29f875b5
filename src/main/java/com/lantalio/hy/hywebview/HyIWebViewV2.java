/*
 * Adds a string key/value store to the V1 web view contract.
 */
package com.lantalio.hy.hywebview;

import java.util.Map;

public interface HyIWebViewV2 extends HyIWebViewV1{

    void setData(String key, String value);
    String getData(String key);
    Map<String, String> getData();
    void remove(String key);
}
