/*
 * Memberless field marker kept at runtime, so code can check by reflection whether a field carries
 * it.
 */
package hu.e77.droid.enaplo.endpoint.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface GsonIgnore {
}
