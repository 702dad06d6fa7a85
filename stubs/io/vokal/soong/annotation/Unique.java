// Stand-in for io.vokal.soong.annotation.Unique (the Soong ORM, not served by any registry), written for this build:
// on a model class, the columns that together are unique; on a field, that its column is unique. Soong makes the
// table's UNIQUE constraints from it (a row with the same unique value replaces the old one).
package io.vokal.soong.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Unique {
    String[] columns() default {};
}
