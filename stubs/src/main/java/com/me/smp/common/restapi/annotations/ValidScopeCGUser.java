/* Stand-in for the host's REST annotation that asks for a check of the custom group in the request
 * parameter paramKey against the user's scope (the host server is not available). */
package com.me.smp.common.restapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ValidScopeCGUser {

    boolean checkCustomerRel();

    String paramKey();

    String moduleName();
}
