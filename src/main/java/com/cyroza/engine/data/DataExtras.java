/*
 * Exposes a raw, untyped list of items through a getter only.
 */
package com.cyroza.engine.data;

import java.util.List;

// 资源额外要解压的条目
public final class DataExtras {
    private List items;

    public List getItems() {
        return items;
    }
}
