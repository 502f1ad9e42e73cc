package it.evroza.xpay.WebApi.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//Viene usata in reflection, viene siulata come mai utilizzata
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MacGroup {
}
