package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/* Stand-in of the platform's SdkDeprecated: marks an SDK type or member that is deprecated. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
    String since() default "";

    String forRemoval() default "";
}
