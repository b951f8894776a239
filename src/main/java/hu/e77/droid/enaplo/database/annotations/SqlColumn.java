/*
 * Runtime-visible field annotation that maps a field to a database column: name gives the column,
 * order its position, and typeModifier optional constraints, empty by default.
 */
package hu.e77.droid.enaplo.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SqlColumn {
    String name();
    int order();
    String typeModifier() default "";
}
