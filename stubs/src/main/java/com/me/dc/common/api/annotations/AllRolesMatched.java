/* Stand-in for the host's REST annotation that requires every listed role set to match (the host server is not available). */
package com.me.dc.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.security.RolesAllowed;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface AllRolesMatched {
    RolesAllowed[] value();
}
