/*
 * Marks Preferences fields that are stored per user; runtime retention lets the reflective check
 * in getFieldName see it.
 */
package hu.e77.droid.enaplo.preferencesmanagement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface User {
}
