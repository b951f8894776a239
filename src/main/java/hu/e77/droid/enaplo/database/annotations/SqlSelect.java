/*
 * Runtime-visible class annotation carrying a select query string for a type; its single member is
 * required and has no default.
 */
package hu.e77.droid.enaplo.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface SqlSelect {
    String select();
}
