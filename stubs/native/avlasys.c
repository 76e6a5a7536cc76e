/*
 * Stand-in for the device's libavlasys.so, the maker's native engine library, which can't be had.
 * It only lets System.loadLibrary("avlasys") succeed; the engine itself is the Java stand-in
 * stubs/java/com/cyroza/engine/security/AVLA.java.
 */
int avlasys_loaded(void) { return 1; }
