/*
 * A checked exception whose message carries a numeric init step code; for example, 1001 reads "AVL
 * init failed. code:1001".
 */
package com.cyroza.engine.init;

public final class SdkInitException extends Exception {

    public SdkInitException(int code) {
        super(String.format("%s init failed. code:%s", "AVL", code));
    }
}
