/* Stand-in for the host's REST annotation that asks for a check of the custom group named in the request
 * against the user's scope (the host server is not available). */
package com.me.smp.common.restapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ValidCGUser {

    boolean checkCustomerRel();

    String moduleName();

    /** Where the custom group id is: "body" (the default) or "query". */
    String paramType() default "body";
}
