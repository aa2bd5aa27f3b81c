/* Stand-in for the host's REST annotation asking for resource-id validation (the host server is not available). */
package com.me.dc.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ValidResource {
    boolean checkCustomerRel() default false;

    boolean validateType() default false;
}
