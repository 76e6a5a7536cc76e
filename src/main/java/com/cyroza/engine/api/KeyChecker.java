package com.cyroza.engine.api;

import com.cyroza.engine.core.AvlContext;
import com.cyroza.engine.init.SdkEnvironment;
import com.cyroza.engine.security.AVLA;

/**
 * SdkEnvironment 的 AVL 实现。
 * <p>扩展 {@link SdkEnvironment} 并返回 AVLA.checkKey() 的结果。
 */
public final class KeyChecker extends SdkEnvironment {

    /**
     * The level comes from AVLA.checkKey() on every call and is not cached.
     */
    public KeyChecker(AvlContext context) {
        super(context);
    }

    @Override
    public final int getLevel() {
        return AVLA.checkKey();
    }

}
