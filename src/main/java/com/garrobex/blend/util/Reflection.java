/*
 * Reads field values by reflection and converts reflection exceptions into unchecked ones.
 * getFieldValue locates a field with findField, which walks from the class up through its
 * superclasses, then reads it through getValue; any failure on that path yields null. Each rethrow
 * method ends every path in a throw, so none returns normally.
 */
package com.garrobex.blend.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

public abstract class Reflection {
  public static AccessStrategy primaryStrategy = new DirectAccessStrategy();
  public static FallbackStrategy secondaryStrategy = new NullFallback();
  public static FallbackStrategy tertiaryStrategy = new LoggingFallback();

  public static Object getFieldValue(Class clazz, String fieldName, Class fieldType,
                                     Object object) {
    Object fieldValue = null;
    try {
      Field field = Reflection.findField(clazz, fieldName, fieldType);
      if (field != null) {
        // No setAccessible is called, so an inaccessible field ends in IllegalStateException from
        // getValue. A null object for an instance field raises NullPointerException, and the catch
        // below turns either into a null result.
        fieldValue = getValue(field, object);
      }
    } catch (Exception ignored) {

    }
    return fieldValue;
  }

  public static Object getValue(Field field, Object o) {
    try {
      return field.get(o);
    } catch (IllegalAccessException e) {
      rethrowChecked(e);
      // Never reached, since rethrowChecked always throws; it only lets the method end without a
      // return value.
      throw new IllegalStateException("Unexpected reflection exception - "+
                                      e.getClass().getName() +": "+ e.getMessage());
    }
  }

  public static Field findField(Class clazz, String name, Class type) {
    Class searchType = clazz;
    // Object's own fields are never searched, and the loop stops at a null superclass, as for
    // interfaces.
    while (!Object.class.equals(searchType) && (searchType != null)) {
      Field[] fields = searchType.getDeclaredFields();
      for (Field field : fields) {
        // A null name or type matches anything, so findField(c, null, String.class) returns the
        // first String field in getDeclaredFields order. Subclass fields are checked before
        // superclass fields.
        if (((name == null) || (name.equals(field.getName()))) &&
            ((type == null) || (type.equals(field.getType())))) {
          return field;
        }
      }

      searchType = searchType.getSuperclass();
    }
    return null;
  }

  public static void rethrowChecked(Exception e) {
    if (e instanceof NoSuchMethodException) {
      throw new IllegalStateException("Method not found: "+ e.getMessage());
    }
    if (e instanceof IllegalAccessException) {
      throw new IllegalStateException("Could not access method: "+ e.getMessage());
    }
    if (e instanceof InvocationTargetException) {
      rethrowTarget((InvocationTargetException) e);
    }
    if (e instanceof RuntimeException) {
      throw (RuntimeException) e;
    }

    // Any other checked exception is wrapped unchanged.
    throw new UndeclaredThrowableException(e);
  }

  public static void rethrowUnchecked(Throwable e) {
    if (e instanceof RuntimeException) {
      throw (RuntimeException) e;
    }
    if (e instanceof Error) {
      throw (Error) e;
    }

    throw new UndeclaredThrowableException(e);
  }

  public static void rethrowTarget(InvocationTargetException e) {
    rethrowUnchecked(e.getTargetException());
  }
}
