/*
 * Reads a static field's value by class name and field name through reflection. Returns null when
 * the class cannot be loaded, when the field is not declared on that class itself (inherited
 * fields are not searched), or when access fails. A null result cannot be told apart from a field
 * that holds null.
 */
package com.cyroza.engine.data;


import java.lang.reflect.Field;

final class StaticFieldReader {
    public static Object getStaticFieldValue(String className, String fieldName) {
    	// 将类名对应的类对象取出

        Class<?> clz = null;
        try {
            // Class.forName also runs the static initializer; failures there raise
            // ExceptionInInitializerError, a subclass of LinkageError, so it must be caught first.
            clz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
        } catch (LinkageError e) {
            e.printStackTrace();
        }

        Object value = null;
        if (clz != null) {
            // 将字段名对应的Field取出
            Field field = findDeclaredField(clz, fieldName);

            if (field != null) { // 已得到Field
                try {
                    value = field.get(null);//取出该field的值
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        return value;
    }

    private static Field findDeclaredField(Class<?> clz, String fieldName) {
        Field field = null;
        try {
            field = clz.getDeclaredField(fieldName);
            // setAccessible(true) lets private and other non-public fields be read.
            field.setAccessible(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return field;
    }

}
