/*
 * Implements fs by forwarding all four arguments of a, unchanged, to gr.access$2900.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;

final class gu implements fs {
    
    @Override
    public void a(fq config, fr reports, gx offsets, HashMap<String, Object> data) throws Exception {
        gr.access$2900(config, reports, offsets, data);
    }
}
