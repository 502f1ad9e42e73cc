/*
 * Runtime retention keeps uriName readable through reflection on annotated declarations.
 */
package it.evroza.xpay.WebApi.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface URI {

    String uriName();
}
