/*
 * Runtime-visible class annotation naming the database table a type maps to, as UserInfo does with
 * USER_INFO.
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
public @interface SqlTable {
    String name();
}
