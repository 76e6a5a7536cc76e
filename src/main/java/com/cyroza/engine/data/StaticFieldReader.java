package com.cyroza.engine.data;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Field;

final class StaticFieldReader {
    public static Object getStaticFieldValue(String className, String fieldName) {
    	// 将类名对应的类对象取出

        Class<?> clz = null;
        try {
            clz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (ExceptionInInitializerError e) {
            ThrowableExtension.printStackTrace(e);
        } catch (LinkageError e) {
            ThrowableExtension.printStackTrace(e);
        }

        Object value = null;
        if (clz != null) {
            // 将字段名对应的Field取出
            Field field = findDeclaredField(clz, fieldName);

            if (field != null) { // 已得到Field
                try {
                    value = field.get(null);//取出该field的值
                } catch (IllegalArgumentException e) {
                    ThrowableExtension.printStackTrace(e);
                } catch (IllegalAccessException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }

        return value;
    }

    private static Field findDeclaredField(Class<?> clz, String fieldName) {
        Field field = null;
        try {
            field = clz.getDeclaredField(fieldName);
            field.setAccessible(true);
        } catch (SecurityException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (NoSuchFieldException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return field;
    }

}
