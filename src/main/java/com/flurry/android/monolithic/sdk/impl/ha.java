/*
 * Implements fr, keeping a gz, a key and a long value for later use by a.
 */
package com.flurry.android.monolithic.sdk.impl;

class ha implements fr {
    
    final gz c;
    
    final String a;
    
    final long b;
    
    ha(gz store, String key, long value) {
        this.c = store;
        this.a = key;
        this.b = value;
    }
    
    @Override
    public void a(fq config) throws Exception {
        gz.access$2800(c, config, a);
        // Passes the boxed value only after the access call returns without throwing.
        c.a(a, Long.valueOf(b));
    }
}
