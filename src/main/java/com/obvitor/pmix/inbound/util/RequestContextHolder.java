/*
 * Keeps one MetaData per thread in a ThreadLocal: set it at request start, read it on that thread,
 * and call remove to clear it.
 */
package com.obvitor.pmix.inbound.util;

import com.obvitor.pmix.inbound.vo.MetaData;

public class RequestContextHolder {
    private static final ThreadLocal<MetaData> THREAD_LOCAL_META_DATA = new ThreadLocal<>();

    public static void setMetaData(MetaData metaData) {
        THREAD_LOCAL_META_DATA.set(metaData);
    }

    public static MetaData getMetaData() {
        return THREAD_LOCAL_META_DATA.get();
    }

    public static void remove() {
        THREAD_LOCAL_META_DATA.remove();
    }
}
